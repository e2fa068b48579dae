// Stand-in for the maker's shared framework utility com.calvodex.ads.fw.util.CommonUtil: persistence
// look-ups, the response writer, this product's identity (conf/product.conf and the ADSProducts /
// ADSProductParams tables), AAA login look-ups and cookies. Only the members the program calls.
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class CommonUtil {
    private static final Logger LOG = Logger.getLogger("ADSLogger");
    private static volatile Long productId;

    // ---- persistence ----
    public static Persistence getPersistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    public static Persistence getPersistence(boolean... flags) {
        return getPersistence();
    }

    public static Persistence getPersistenceLite() {
        return getPersistence();
    }

    public static Persistence getCachedPersistence() {
        Object p = BeanUtil.lookup("PureCachedPersistence");
        return p instanceof Persistence ? (Persistence) p : getPersistence();
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        try {
            if (response.getContentType() == null) response.setContentType("text/html;charset=UTF-8");
            PrintWriter w = response.getWriter();
            w.write(text == null ? "" : text);
            w.flush();
        } catch (Exception e) {
            LOG.log(Level.INFO, "setResponseText", e);
        }
    }

    /** Sets the JSON's keys that are columns of table on every row that crit selects (a new row when none). */
    public static boolean updateRow(String table, Criteria crit, JSONObject values) {
        try {
            Persistence per = getPersistence();
            DataObject dobj = per.get(table, crit);
            Set<String> cols = columns(table);
            if (dobj.isEmpty()) {
                Row row = new Row(table);
                setColumns(row, cols, values);
                dobj.addRow(row);
                per.add(dobj);
                return true;
            }
            Iterator<?> rows = dobj.getRows(table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                setColumns(row, cols, values);
                dobj.updateRow(row);
            }
            per.update(dobj);
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, "updateRow " + table, e);
            return false;
        }
    }

    /** Adds one row made of the JSON's column keys and returns the new row's pkColumn value. */
    public static Object addJSONToTable(String table, String pkColumn, JSONObject values) throws Exception {
        Persistence per = getPersistence();
        Row row = new Row(table);
        JSONObject v = new JSONObject(values.toString());
        v.remove(pkColumn);
        setColumns(row, columns(table), v);
        DataObject dobj = per.constructDataObject();
        dobj.addRow(row);
        dobj = per.add(dobj);
        return dobj.getFirstRow(table).get(pkColumn);
    }

    private static Set<String> columns(String table) throws Exception {
        Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (JSONObject r : FwDb.query("SELECT column_name FROM information_schema.columns WHERE table_name = ?", table.toLowerCase()))
            cols.add(r.getString("COLUMN_NAME").toUpperCase());
        return cols;
    }

    private static void setColumns(Row row, Set<String> cols, JSONObject values) {
        for (String key : values.keySet()) {
            if (cols.contains(key)) row.set(key.toUpperCase(), values.isNull(key) ? null : values.get(key));
        }
    }

    // ---- this product ----
    public static Properties getProductDetails() {
        return FwDb.productConf();
    }

    public static String getProductName() {
        return getProductDetails().getProperty("product.name", "CalvoDex Exchange Reporter Plus");
    }

    public static String getProductName(String productId) {
        return productColumn(FwDb.toLong(productId), "PRODUCT_NAME");
    }

    public static String getProductVerion() {
        return getProductDetails().getProperty("product.version", "");
    }

    public static String getBuildNumber() {
        return getProductDetails().getProperty("product.build_number", "");
    }

    public static String getBuildArchitecture() {
        String arch = getProductDetails().getProperty("product.processor_architecture");
        if (arch == null) arch = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        return arch;
    }

    /** Domain name of the product's own (non-AD) user accounts in AaaLogin. */
    public static String getApplicationDomainName() {
        return getProductDetails().getProperty("product.auth_domain", "ERP Authentication");
    }

    public static boolean isDemo() {
        return "true".equals(FwDb.props(new java.io.File(FwDb.serverDir(), "conf/demo.conf")).getProperty("demo.isDemo"));
    }

    /** This product's ADSProducts id; the row is added on first use when the install has none yet. */
    public static Long getProductId() {
        if (productId == null) {
            synchronized (CommonUtil.class) {
                try {
                    Long id = getProductId(getProductName());
                    if (id == null) {
                        Properties conf = getProductDetails();
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("PRODUCT_NAME", getProductName());
                        row.put("DISPLAY_NAME", conf.getProperty("product.display_name", getProductName()));
                        row.put("TAG_NAME", conf.getProperty("product.tag_name", "ERP"));
                        row.put("IS_PRIMARY_PRODUCT", Boolean.TRUE);
                        row.put("IS_CUSTOM_APP", Boolean.FALSE);
                        id = FwDb.insert("ADSProducts", "PRODUCT_ID", row);
                    }
                    productId = id;
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "getProductId", e);
                }
            }
        }
        return productId;
    }

    public static Long getProductId(String productName) {
        try {
            return FwDb.toLong(FwDb.scalar("SELECT PRODUCT_ID FROM ADSProducts WHERE PRODUCT_NAME = ?", productName));
        } catch (Exception e) {
            LOG.log(Level.INFO, "getProductId " + productName, e);
            return null;
        }
    }

    private static String productColumn(Long id, String column) {
        try {
            Object v = FwDb.scalar("SELECT " + column + " FROM ADSProducts WHERE PRODUCT_ID = ?", id);
            return v == null ? null : v.toString();
        } catch (Exception e) {
            LOG.log(Level.INFO, "ADSProducts." + column, e);
            return null;
        }
    }

    public static String getProductDisplayName() {
        return getProductDisplayName(getProductId());
    }

    public static String getProductDisplayName(Long productId) {
        return productColumn(productId, "DISPLAY_NAME");
    }

    public static String getProductTagName() {
        return productColumn(getProductId(), "TAG_NAME");
    }

    /** The product's URL: ADSProducts.PRODUCT_URL, else (own product) this host and the http.port property. */
    public static String getProductURL(Long productId) {
        String url = productColumn(productId, "PRODUCT_URL");
        if (url == null && productId != null && productId.equals(getProductId())) {
            String host = "localhost";
            try { host = InetAddress.getLocalHost().getCanonicalHostName(); } catch (Exception e) { /* keep localhost */ }
            url = "http://" + host + ":" + System.getProperty("http.port", "8080");
        }
        return url;
    }

    /** Name of the integrated parent (primary) product, or null when this product stands alone. */
    public static String getParentAppName() {
        try {
            Object v = FwDb.scalar("SELECT PRODUCT_NAME FROM ADSProducts WHERE IS_PRIMARY_PRODUCT = ? AND PRODUCT_ID <> ?", Boolean.TRUE, getProductId());
            return v == null ? null : v.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isProductIntegrated() {
        return countOtherProducts(null, null) > 0;
    }

    public static boolean isProductIntegrated(String productName) {
        return countOtherProducts("PRODUCT_NAME", productName) > 0;
    }

    public static boolean isProductIntegrated(String column, String value) {
        return countOtherProducts(column, value) > 0;
    }

    private static long countOtherProducts(String column, String value) {
        try {
            String sql = "SELECT COUNT(*) FROM ADSProducts WHERE PRODUCT_ID <> ?" + (column == null ? "" : " AND " + column + " = ?");
            Object n = column == null ? FwDb.scalar(sql, getProductId()) : FwDb.scalar(sql, getProductId(), value);
            return FwDb.toLong(n);
        } catch (Exception e) {
            LOG.log(Level.INFO, "isProductIntegrated", e);
            return 0;
        }
    }

    // ---- product parameters (ADSProductParams) ----
    public static String getProductParamValue(String name) {
        return getProductParamValue(getProductId(), name);
    }

    public static String getProductParamValue(Long productId, String name) {
        try {
            Object v = FwDb.scalar("SELECT PARAM_VALUE FROM ADSProductParams WHERE PRODUCT_ID = ? AND PARAM_NAME = ?", productId, name);
            return v == null ? null : v.toString();
        } catch (Exception e) {
            LOG.log(Level.INFO, "getProductParamValue " + name, e);
            return null;
        }
    }

    public static JSONObject getProductParamValue(Long productId) {
        JSONObject params = new JSONObject();
        try {
            for (JSONObject r : FwDb.query("SELECT PARAM_NAME, PARAM_VALUE FROM ADSProductParams WHERE PRODUCT_ID = ?", productId))
                params.put(r.getString("PARAM_NAME"), r.opt("PARAM_VALUE"));
        } catch (Exception e) {
            LOG.log(Level.INFO, "getProductParamValue", e);
        }
        return params;
    }

    public static boolean setProductParamValue(String productId, String name, String value) {
        try {
            Long id = FwDb.toLong(productId);
            if (FwDb.update("UPDATE ADSProductParams SET PARAM_VALUE = ? WHERE PRODUCT_ID = ? AND PARAM_NAME = ?", value, id, name) == 0)
                FwDb.update("INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)", id, name, value);
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, "setProductParamValue " + name, e);
            return false;
        }
    }

    public static boolean removeProductParam(Long productId, String name) {
        try {
            return FwDb.update("DELETE FROM ADSProductParams WHERE PRODUCT_ID = ? AND PARAM_NAME = ?", productId, name) > 0;
        } catch (Exception e) {
            LOG.log(Level.INFO, "removeProductParam " + name, e);
            return false;
        }
    }

    /** Settings shared by the integrated products: kept as parameters of the parent product (own one when alone). */
    public static String getCentralizedSettings(String name) {
        return getProductParamValue(centralProductId(), name);
    }

    public static boolean setCentralizedSettings(String name, String value) {
        return setProductParamValue(String.valueOf(centralProductId()), name, value);
    }

    private static Long centralProductId() {
        String parent = getParentAppName();
        Long id = parent == null ? null : getProductId(parent);
        return id == null ? getProductId() : id;
    }

    // ---- users ----
    public static Long getLoginId(String userName, String domainName) {
        try {
            return FwDb.toLong(FwDb.scalar("SELECT LOGIN_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND LOWER(DOMAINNAME) = LOWER(?)", userName, domainName));
        } catch (Exception e) {
            LOG.log(Level.INFO, "getLoginId", e);
            return null;
        }
    }

    /** The login of the AaaUser userId in the domain. */
    public static Long getLoginId(Long userId, String domainName) {
        try {
            return FwDb.toLong(FwDb.scalar("SELECT LOGIN_ID FROM AaaLogin WHERE USER_ID = ? AND LOWER(DOMAINNAME) = LOWER(?)", userId, domainName));
        } catch (Exception e) {
            LOG.log(Level.INFO, "getLoginId", e);
            return null;
        }
    }

    public static Long getLoginId(String userName, String domainDnsName, String domainFlatName) {
        Long id = getLoginId(userName, domainDnsName);
        return id != null ? id : getLoginId(userName, domainFlatName);
    }

    public static Properties getUserDetails(Long loginId) {
        Properties p = new Properties();
        try {
            JSONObject r = FwDb.first("SELECT l.LOGIN_ID, l.NAME, l.DOMAINNAME, l.USER_ID, u.FIRST_NAME FROM AaaLogin l LEFT JOIN AaaUser u ON u.USER_ID = l.USER_ID WHERE l.LOGIN_ID = ?", loginId);
            if (r != null) for (String k : r.keySet()) p.setProperty(k, String.valueOf(r.get(k)));
        } catch (Exception e) {
            LOG.log(Level.INFO, "getUserDetails", e);
        }
        return p;
    }

    // ---- web ----
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) for (Cookie c : cookies) if (c.getName().equals(name)) return c.getValue();
        return null;
    }

    public static void setCookie(HttpServletResponse response, String name, String value) {
        Cookie c = new Cookie(name, value);
        c.setPath("/");
        c.setHttpOnly(true);
        response.addCookie(c);
    }

    public static void removeCookie(HttpServletRequest request, HttpServletResponse response, String name) {
        Cookie c = new Cookie(name, "");
        c.setPath("/");
        c.setMaxAge(0);
        response.addCookie(c);
    }

    public static String getJSONString(Properties props) {
        JSONObject json = new JSONObject();
        if (props != null) for (String k : props.stringPropertyNames()) json.put(k, props.getProperty(k));
        return json.toString();
    }
}
