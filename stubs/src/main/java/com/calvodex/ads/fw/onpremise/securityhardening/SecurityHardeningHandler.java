// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler): the
// security checklist. Mandatory: default admin password changed, HTTPS on (server.xml). Recommended: the product's
// checks GDPR_COMPLIANCE and LDAP_SSL through its SecurityHardeningInterface (class named by the product parameter
// SECURITY_HARDENING_CLASS, default the ERP one). SECURE_PERCENTAGE is the share of checks passed.
package com.calvodex.ads.fw.onpremise.securityhardening;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityHardeningHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static boolean productCheck(SecurityHardeningInterface impl, String name) {
        return impl != null && impl.getSettings(new JSONObject().put("SETTING_NAME", name)).optBoolean("IS_CONFIGURED");
    }

    private static boolean httpsEnabled() {
        try {
            return new XMLHandler("server.xml").getConnectionDetails().optBoolean("IS_SSL_ENABLED");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Cannot read the connection settings", e);
            return false;
        }
    }

    /** {"SETTINGS":[{"SETTING_NAME","IS_MANDATORY","IS_CONFIGURED"}], "SECURE_PERCENTAGE", "IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED"}. */
    public static JSONObject getSecuritySettings() {
        SecurityHardeningInterface impl = null;
        String cls = CommonUtil.getProductParamValue("SECURITY_HARDENING_CLASS");
        try {
            impl = (SecurityHardeningInterface) Class.forName(cls != null ? cls : "com.calvodex.erp.server.adsimpl.ADSSecurityHardeningImpl").getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No product security checks", e);
        }
        Object[][] checks = {
            {"DEFAULT_PASSWORD", true, ForcePasswordResetHandler.isDefaultAdminPasswordChanged()},
            {"HTTPS", true, httpsEnabled()},
            {"GDPR_COMPLIANCE", false, productCheck(impl, "GDPR_COMPLIANCE")},
            {"LDAP_SSL", false, productCheck(impl, "LDAP_SSL")}};
        JSONArray list = new JSONArray();
        int passed = 0;
        boolean mandatoryOk = true;
        for (Object[] c : checks) {
            boolean ok = (Boolean) c[2];
            list.put(new JSONObject().put("SETTING_NAME", c[0]).put("IS_MANDATORY", c[1]).put("IS_CONFIGURED", ok));
            if (ok) passed++;
            else if ((Boolean) c[1]) mandatoryOk = false;
        }
        return new JSONObject().put("SETTINGS", list).put("SECURE_PERCENTAGE", passed * 100 / checks.length)
                .put("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED", mandatoryOk);
    }

    /** Mails the administrator the security checks that are not passed. */
    public static void sendSecurityAlertMail() {
        try {
            if (!MailHandler.isMailConfigured()) return;
            JSONArray settings = getSecuritySettings().getJSONArray("SETTINGS");
            StringBuilder body = new StringBuilder("The following security settings of " + CommonUtil.getProductName() + " are not configured:");
            for (int i = 0; i < settings.length(); i++) {
                JSONObject s = settings.getJSONObject(i);
                if (!s.getBoolean("IS_CONFIGURED")) body.append("\n- ").append(s.getString("SETTING_NAME")).append(s.getBoolean("IS_MANDATORY") ? " (mandatory)" : "");
            }
            MailAction.sendMail(new JSONObject().put("SUBJECT", CommonUtil.getProductName() + ": security settings need attention").put("MESSAGE", body.toString()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Security alert mail not sent", e);
        }
    }
}
