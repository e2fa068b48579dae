// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings): NTLM single sign-on settings. The
// switch is the product parameter SSO_SETTINGS ({"ntlm":"true"}); per domain, a row of ADSSSOConfig (DOMAIN_NAME,
// DOMAIN_DNS_NAME, DNS_SERVER, DNS_SITE, ACCOUNT_NAME, ACCOUNT_PASSWORD encrypted, IS_ENABLED) names the computer
// account NTLM uses. That account cannot be created in Active Directory from here (no domain controller is reachable):
// it must be given, and only for a configured domain.
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class NTLMSSOSettings {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final String T = "ADSSSOConfig";
    private static final String ERROR = "ads.admin.product_settings.general.sso.ntlm_computer_creation_error";

    private static Row row(String domain) throws Exception {
        if (domain == null) return null;
        DataObject d = DataAccess.get(T, (Criteria) null);
        for (Iterator<Row> it = d.getRows(T); it.hasNext(); ) {
            Row r = it.next();
            if (domain.equalsIgnoreCase(String.valueOf(r.get("DOMAIN_NAME"))) || domain.equalsIgnoreCase(String.valueOf(r.get("DOMAIN_DNS_NAME")))) return r;
        }
        return null;
    }

    private static JSONObject switches() {
        String v = CommonUtil.getProductParamValue("SSO_SETTINGS");
        return v == null ? new JSONObject() : new JSONObject(v);
    }

    public static void setSSOSettings(String type, String value) {
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "SSO_SETTINGS", switches().put(type, value).toString());
    }

    /** NTLM is on and at least one domain has it enabled. */
    public static boolean checkNTLMEnabled() {
        if (!"true".equalsIgnoreCase(switches().optString("ntlm"))) return false;
        try {
            return !DataAccess.get(T, new Criteria(Column.getColumn(T, "IS_ENABLED"), true, 0)).isEmpty();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading " + T + " failed", e);
            return false;
        }
    }

    /** Stores the domain's NTLM settings from the request (DOMAIN_NAME, DNS_SERVER, DNS_SITE, ACCOUNT_NAME, ACCOUNT_PASSWORD). */
    public static String setSSOProperties(HttpServletRequest request, boolean enable) throws Exception {
        Object attr = request.getAttribute("DOMAIN_NAME");
        String domain = attr != null ? attr.toString() : request.getParameter("DOMAIN_NAME");
        JSONObject details = ADSDomainHandler.getDomainDetails(domain);
        String account = request.getParameter("ACCOUNT_NAME"), password = request.getParameter("ACCOUNT_PASSWORD");
        if (details.length() == 0 || account == null || account.isEmpty() || password == null || password.isEmpty()) return ERROR;
        Row r = row(domain);
        boolean isNew = r == null;
        if (isNew) r = new Row(T);
        r.set("DOMAIN_NAME", details.optString("DOMAIN_NAME", domain));
        r.set("DOMAIN_DNS_NAME", details.optString("DOMAIN_DNS_NAME", domain));
        r.set("DNS_SERVER", request.getParameter("DNS_SERVER"));
        r.set("DNS_SITE", request.getParameter("DNS_SITE"));
        r.set("ACCOUNT_NAME", account);
        r.set("ACCOUNT_PASSWORD", AuthUtil.encryptString(password));
        r.set("IS_ENABLED", enable || Boolean.TRUE.equals(r.get("IS_ENABLED")));
        DataObject d = new WritableDataObject();
        if (isNew) { d.addRow(r); DataAccess.add(d); } else { d.updateRow(r); DataAccess.update(d); }
        return "success";
    }

    private static boolean setEnabled(String domain, boolean enabled) throws Exception {
        Row r = row(domain);
        if (r == null) return false;
        r.set("IS_ENABLED", enabled);
        DataObject d = new WritableDataObject();
        d.updateRow(r);
        DataAccess.update(d);
        return true;
    }

    /** Enables NTLM for a domain whose settings are stored; false when there are none. */
    public static boolean enableNTLMSSO(String domain) throws Exception { return setEnabled(domain, true); }

    public static boolean disableNTLMSSO(String domain) throws Exception { return setEnabled(domain, false); }

    /** The domain's settings as strings; IS_ENABLED is always present ("false" when nothing is stored). */
    public static Hashtable<String, String> getSSOProperties(String domain) throws Exception {
        Hashtable<String, String> h = new Hashtable<String, String>();
        Row r = row(domain);
        h.put("IS_ENABLED", String.valueOf(r != null && Boolean.TRUE.equals(r.get("IS_ENABLED"))));
        if (r == null) return h;
        for (String col : new String[]{"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DNS_SERVER", "DNS_SITE", "ACCOUNT_NAME"})
            if (r.get(col) != null) h.put(col, r.get(col).toString());
        if (r.get("ACCOUNT_PASSWORD") != null) h.put("ACCOUNT_PASSWORD", AuthUtil.decryptString(r.get("ACCOUNT_PASSWORD").toString()));
        return h;
    }

    /** For each domain of the list: DOMAIN_NAME and whether NTLM is enabled for it. */
    public static JSONArray getSSOSettings(JSONArray domainList) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < domainList.length(); i++) {
            String name = domainList.getJSONObject(i).optString("DOMAIN_NAME");
            Row r = row(name);
            out.put(new JSONObject().put("DOMAIN_NAME", name).put("IS_ENABLED", r != null && Boolean.TRUE.equals(r.get("IS_ENABLED"))));
        }
        return out;
    }
}
