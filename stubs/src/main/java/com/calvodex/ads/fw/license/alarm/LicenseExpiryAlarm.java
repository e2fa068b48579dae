// Stand-in for the maker's licence expiry alert com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm.
// LICENCE: stays in force. Mails the admin when the licence's days to expiry reach a configured
// notification day not yet mailed; a licence without an expiry (as every install here is) sends nothing.
package com.calvodex.ads.fw.license.alarm;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import java.text.MessageFormat;
import org.json.JSONObject;

public class LicenseExpiryAlarm {

    public static JSONObject constructMail() throws Exception {
        JSONObject status = new JSONObject().put("IS_MAIL_SENT", false);
        JSONObject details = LicenseManager.getLicenseDetails();
        JSONObject intervals = LicenseManager.getNotificationInterval();
        if (!details.has("DAYS_TO_EXPIRE") || intervals == null || !MailHandler.isMailConfigured()) return status;
        long left = details.getLong("DAYS_TO_EXPIRE");
        Integer due = null;
        for (String k : intervals.keySet()) {
            int day = Integer.parseInt(k);
            if (left <= day && !intervals.getBoolean(k) && (due == null || day < due)) due = day;
        }
        if (due == null) return status;
        String to = CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
        if (to == null) to = details.optString("LICENSE_MAIL_ID", MailHandler.getMailSettings().optString("ADMIN_MAIL_ID", null));
        if (to == null) return status;
        String product = CommonUtil.getProductName();
        JSONObject mail = new JSONObject().put("TO_ADDRESSES", to)
                .put("SUBJECT", MessageFormat.format("{0}: licence expires in {1} day(s)", product, left))
                .put("MESSAGE", MessageFormat.format("The licence of {0} expires on {1}.", product, details.optString("EXPIRY_DATE", "")));
        MailAction.sendMail(mail);
        markSent(due);
        return status.put("IS_MAIL_SENT", true);
    }

    private static void markSent(int day) throws Exception {
        com.calvodex.ads.fw.util.FwDb.update("UPDATE ADSLicenseExpiration SET IS_MAIL_SENT = ? WHERE EXPIRY_DAYS = ?", Boolean.TRUE, day);
    }
}
