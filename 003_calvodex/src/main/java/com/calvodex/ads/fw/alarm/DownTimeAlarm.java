/*
 * Sends a "server went down" mail and stores the settings that control it. main starts a
 * standalone persistence server, calls triggerMail, then stops the database. triggerMail reads
 * this product's row through getDownTimeSettings and picks a recipient: the admin mail id from the
 * mail settings, otherwise the license mail id. It fills the subject and body resource keys with
 * the product and host names and hands them to MailAction. updateDownTimeSettings writes the same
 * table from a JSON object. Every method logs exceptions at INFO and swallows them.
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Stores the down time notification settings and mails the administrator
 * when the server has gone down.
 */
public class DownTimeAlarm {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Fetches ADSDownTimeSettings joined with ADSProducts for the product name and copies the
     * first row into a JSON object keyed by column name. Returns null when no row matches or when
     * anything throws, so callers must null-check, as triggerMail does.
     */
    public static JSONObject getDownTimeSettings(String productName) {
        JSONObject downTimeSettings = null;
        try {
            Persistence per = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
            DataObject obj = per.get(Arrays.asList("ADSDownTimeSettings", "ADSProducts"), c);
            // With no matching rows the table is absent, so the result stays null rather than an
            // empty object.
            if (obj.containsTable("ADSDownTimeSettings")) {
                downTimeSettings = new JSONObject();
                Row row = obj.getFirstRow("ADSDownTimeSettings");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    // Null columns are left out, so a later has() or getBoolean() on that key
                    // behaves as if the column were missing.
                    if (row.get(col) != null) {
                        downTimeSettings.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return downTimeSettings;
    }

    /**
     * Requires a PRODUCT_NAME key; without it getString throws and nothing is saved. Each value is
     * read as a string and converted to the column's type, e.g. "true" for a boolean column. Keys
     * that are not columns of the table are ignored.
     */
    public static void updateDownTimeSettings(JSONObject downTimeSettings) {
        try {
            String productName = downTimeSettings.getString("PRODUCT_NAME");
            Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSDownTimeSettings", c);
            // A fresh row is built only when the product has no settings yet; otherwise the first
            // stored row is edited.
            Row row = (dO.isEmpty()) ? new Row("ADSDownTimeSettings") : dO.getRow("ADSDownTimeSettings");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                // Columns absent from the JSON keep their stored values, or their defaults on a
                // new row.
                if (downTimeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(downTimeSettings.getString(col), row.getColumnType(col)));
                }
            }
            // isEmpty is still checked before addRow here, so it still tells whether the row
            // existed when fetched.
            if (dO.isEmpty()) {
                dO.addRow(row);
            } else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
    }

    public static void triggerMail() {
        String toAddress = null;
        String selfProductName = CommonUtil.getProductName();
        try {
            JSONObject downTimeSettings = getDownTimeSettings(selfProductName);
            // Resolved before the enabled check; if the local host lookup fails, the catch logs it
            // and no mail is sent.
            String hostName = InetAddress.getLocalHost().getHostName();
            // getBoolean throws if IS_ENABLED is missing, including when it was null and so
            // omitted by getDownTimeSettings; the catch then logs it.
            if (downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED")) { // No I18N
                // SUBJECT and CONTENT hold resource bundle keys, not text; they are resolved when
                // the mail is built.
                String downTimeSubject = downTimeSettings.getString("SUBJECT"); // No I18N
                String downTimeBody = downTimeSettings.getString("CONTENT"); // No I18N
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailSettings = MailHandler.getMailSettings();
                // Only an explicit false switches the body to the plain-text key, e.g. key "X"
                // becomes "X_plain_text"; when the flag is absent the HTML key stays.
                if (mailSettings.has("ENABLE_HTML_FORMAT") && !mailSettings.getBoolean("ENABLE_HTML_FORMAT")) { // No I18N
                    downTimeBody = downTimeBody + "_plain_text"; // No I18N
                }
                if (mailSettings.has("ADMIN_MAIL_ID")) {
                    toAddress = mailSettings.getString("ADMIN_MAIL_ID"); // No I18N
                } else {
                    JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                    toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null; // No I18N

                }
                // With no recipient from either source, the outage is only logged.
                if (toAddress != null) {
                    JSONObject settings = new JSONObject();
                    settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
                    settings.put("TO_ADDRESSES", toAddress);
                    // The bundle text is a MessageFormat pattern: {0} is the product name and {1}
                    // the host name.
                    settings.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject), selfProductName, hostName));
                    settings.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName, hostName));
                    MailAction.sendMail(settings);
                } else {
                    Date date = new Date();
                    out.log(Level.INFO, "Accidently shutdown on " + date.toString());
                }
            } else {
                out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Standalone entry point. The database must be started first so the persistence lookups in
     * triggerMail can work. triggerMail swallows its own exceptions, so stopDB still runs after
     * it. If startServer throws, stopDB is skipped.
     */
    public static void main(String[] args) {
        try {
            StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
            standAlonePersistence.startServer();
            triggerMail();
            StandAlonePersistence.stopDB();
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
}
