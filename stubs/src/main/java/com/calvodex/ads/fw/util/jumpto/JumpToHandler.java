// Stand-in for the maker's product integration ("jump to") settings com.calvodex.ads.fw.util.jumpto.JumpToHandler:
// the address of each integrated product in ADSProductSettings (PRODUCT_ID, INTEGRATED_PRODUCT_NAME,
// PROTOCOL, HOST, PORT), mirrored into ADSProducts.PRODUCT_URL, and a plain HTTP reachability test.
package com.calvodex.ads.fw.util.jumpto;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class JumpToHandler {

    /** {PRODUCT_ID, INTEGRATED_PRODUCT_NAME, PROTOCOL, HOST, PORT} */
    public static void updateSettings(JSONObject s) throws Exception {
        long id = s.getLong("PRODUCT_ID");
        FwDb.update("DELETE FROM ADSProductSettings WHERE PRODUCT_ID = ?", id);
        FwDb.update("INSERT INTO ADSProductSettings (PRODUCT_ID, INTEGRATED_PRODUCT_NAME, PROTOCOL, HOST, PORT) VALUES (?, ?, ?, ?, ?)", id,
                s.optString("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName()), s.getString("PROTOCOL"), s.getString("HOST"), s.getInt("PORT"));
        FwDb.update("UPDATE ADSProducts SET PRODUCT_URL = ? WHERE PRODUCT_ID = ?", s.getString("PROTOCOL") + "://" + s.getString("HOST") + ":" + s.getInt("PORT"), id);
    }

    public static void removeSettings(String productName) throws Exception {
        Long id = CommonUtil.getProductId(productName);
        FwDb.update("DELETE FROM ADSProductSettings WHERE PRODUCT_ID = ?", id);
        FwDb.update("UPDATE ADSProducts SET PRODUCT_URL = NULL WHERE PRODUCT_ID = ?", id);
    }

    /** {product name: settings}; the settings of an integrated product carry URL and IS_INTEGRATED. */
    public static JSONObject getProductSettings(String productName) throws Exception {
        return products("p.PRODUCT_NAME = ?", productName);
    }

    /** Every known product, this one included. */
    public static JSONObject getProductSettingsWPC(HttpServletRequest request) throws Exception {
        return products("TRUE");
    }

    /** Every known product but this one. */
    public static JSONObject getProductSettingsWOP(HttpServletRequest request) throws Exception {
        return products("p.PRODUCT_ID <> ?", CommonUtil.getProductId());
    }

    private static JSONObject products(String where, Object... args) throws Exception {
        JSONObject all = new JSONObject();
        for (JSONObject p : FwDb.query("SELECT p.PRODUCT_ID, p.PRODUCT_NAME, p.DISPLAY_NAME, p.TAG_NAME, s.PROTOCOL, s.HOST, s.PORT "
                + "FROM ADSProducts p LEFT JOIN ADSProductSettings s ON s.PRODUCT_ID = p.PRODUCT_ID WHERE " + where + " ORDER BY p.PRODUCT_ID", args)) {
            if (p.has("HOST")) p.put("URL", p.getString("PROTOCOL") + "://" + p.getString("HOST") + ":" + p.get("PORT")).put("IS_INTEGRATED", true);
            else if (p.getLong("PRODUCT_ID") == CommonUtil.getProductId()) p.put("URL", CommonUtil.getProductURL(p.getLong("PRODUCT_ID"))).put("IS_INTEGRATED", true);
            all.put(p.getString("PRODUCT_NAME"), p);
        }
        return all;
    }

    /** Whether a web server answers at url. */
    public static boolean testConnection(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            c.disconnect();
            return code > 0 && code < 500;
        } catch (Exception e) {
            return false;
        }
    }

    /** Tests the settings' URL; when throwOnFailure, a failure throws {"STATUS_MESSAGE": key} as the message. */
    public static boolean testConnection(JSONObject settings, boolean throwOnFailure) throws Exception {
        boolean ok = settings != null && settings.has("URL") && testConnection(settings.getString("URL"));
        if (!ok && throwOnFailure) throw new Exception(new JSONObject().put("STATUS_MESSAGE", "erp.admin.omp_product_not_running").toString());
        return ok;
    }
}
