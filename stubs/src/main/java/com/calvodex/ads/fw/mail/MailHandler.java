// Stand-in for the maker's framework mail settings com.calvodex.ads.fw.mail.MailHandler: the SMTP
// server settings kept in the one row of table ADSMailSettings (SERVER_NAME, PORT, USER_NAME,
// PASSWORD, FROM_MAIL_ID, ADMIN_MAIL_ID, CONNECTION_SECURITY_ID, ENABLE_HTML_FORMAT).
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.util.FwDb;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MailHandler {
    private static final Logger LOG = Logger.getLogger("ADSLogger");
    private static final String[] COLUMNS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD", "FROM_MAIL_ID", "ADMIN_MAIL_ID", "CONNECTION_SECURITY_ID", "ENABLE_HTML_FORMAT"};

    /** The stored settings; keys of empty values are left out, so an unconfigured server gives {}. */
    public static JSONObject getMailSettings() {
        JSONObject settings = new JSONObject();
        try {
            JSONObject row = FwDb.first("SELECT * FROM ADSMailSettings");
            if (row != null) for (String c : COLUMNS) {
                Object v = row.opt(c);
                if (v != null && !"".equals(v.toString())) settings.put(c, v);
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, "getMailSettings", e);
        }
        return settings;
    }

    public static boolean isMailConfigured() {
        return getMailSettings().has("SERVER_NAME");
    }

    /** Connection security ids and their names. */
    public static JSONObject getConnectionSecurity() {
        return new JSONObject().put("0", "None").put("1", "SSL").put("2", "TLS");
    }

    /** Replaces the stored settings with the given ones (the known keys; a blank password keeps the stored one). */
    public static boolean setMailSettings(JSONObject settings) throws Exception {
        JSONObject old = getMailSettings();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (String c : COLUMNS) {
            Object v = settings.has(c) && !settings.isNull(c) ? settings.get(c) : null;
            if ("PASSWORD".equals(c) && (v == null || v.toString().isEmpty())) v = old.opt("PASSWORD");
            if (v == null) continue;
            cols.add(c);
            vals.add("PORT".equals(c) || "CONNECTION_SECURITY_ID".equals(c) ? Integer.valueOf(v.toString().trim())
                    : "ENABLE_HTML_FORMAT".equals(c) ? Boolean.valueOf(v.toString()) : v.toString());
        }
        FwDb.update("DELETE FROM ADSMailSettings");
        FwDb.update("INSERT INTO ADSMailSettings (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
        return true;
    }
}
