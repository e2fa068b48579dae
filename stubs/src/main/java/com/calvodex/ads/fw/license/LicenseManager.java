// Stand-in for the maker's licence manager com.calvodex.ads.fw.license.LicenseManager. LICENCE: stays
// in force. No licence can be verified here (no key is made), so an uploaded licence is kept on disk
// but never validated or applied, and the details answer as an install without a licence: type code
// "F" (free edition), no components, no expiry. The program's own rules decide what follows.
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseManager {
    private static final Logger LOG = Logger.getLogger("ADSLogger");
    private static final String REFUSED = "ads.license.invalid_license_file";
    private final File licenseFile;

    public LicenseManager() {
        this.licenseFile = new File(FwDb.home(), "license" + File.separator + "license.xml");
    }

    /** Keeps the uploaded licence text in server.home/license for the program's validation. */
    public LicenseManager(String productName, String licenseContent) throws Exception {
        this.licenseFile = new File(FwDb.home(), "license" + File.separator + "license.xml");
        licenseFile.getParentFile().mkdirs();
        Files.write(licenseFile.toPath(), String.valueOf(licenseContent).getBytes(StandardCharsets.UTF_8));
    }

    public String getLicenseFileLocation() {
        return licenseFile.getAbsolutePath();
    }

    /** No licence signature can be checked here: every licence is refused. */
    public boolean isValidateLicense() throws Exception {
        throw new Exception(REFUSED);
    }

    public void applyLicense() throws Exception {
        throw new Exception(REFUSED);
    }

    public static JSONObject getLicenseDetails() {
        JSONObject d = new JSONObject();
        d.put("LICENSE_TYPE_CODE", getLicenseCode());
        d.put("LICENSE_TYPE", "ads.license.type.free");
        d.put("PRODUCT_NAME", CommonUtil.getProductName());
        d.put("COMPONENT_DETAILS", getComponentDetails());
        return d;
    }

    public static String getLicenseCode() {
        return "F";
    }

    public static JSONObject getComponentDetails() {
        return new JSONObject();
    }

    /** A property of the installed licence; there is none. */
    public static String getPropertyValue(String section, String property) {
        return null;
    }

    // ---- parent application licence (kept on disk, never applied) ----
    private static File parentFile() {
        return new File(FwDb.home(), "license" + File.separator + "parent-app-license.xml");
    }

    public static void storeParentAppLicense(String license) throws Exception {
        if (license == null) return;
        parentFile().getParentFile().mkdirs();
        Files.write(parentFile().toPath(), license.getBytes(StandardCharsets.UTF_8));
    }

    public static void storeParentAppLicense(File license) throws Exception {
        storeParentAppLicense(new String(Files.readAllBytes(license.toPath()), StandardCharsets.UTF_8));
    }

    public static void purgeParentAppLicenseFile() {
        parentFile().delete();
    }

    public static JSONObject applyParentAppLicense() {
        return new JSONObject().put("STATUS", false).put("MESSAGE", REFUSED);
    }

    // ---- expiry notification days (ADSLicenseExpiration: EXPIRY_DAYS, IS_PRIMARY, IS_MAIL_SENT) ----
    /** Days before expiry at which a mail goes out, each with whether it was sent; null on failure. */
    public static JSONObject getNotificationInterval() {
        try {
            JSONObject days = new JSONObject();
            for (JSONObject r : FwDb.query("SELECT EXPIRY_DAYS, IS_MAIL_SENT FROM ADSLicenseExpiration ORDER BY EXPIRY_DAYS"))
                days.put(String.valueOf(r.get("EXPIRY_DAYS")), r.optBoolean("IS_MAIL_SENT", false));
            return days;
        } catch (Exception e) {
            LOG.log(Level.INFO, "getNotificationInterval", e);
            return null;
        }
    }

    public static void setLicenseExpiryDays(JSONArray days) throws Exception {
        for (int i = 0; i < days.length(); i++) {
            int d = Integer.parseInt(String.valueOf(days.get(i)).trim());
            FwDb.update("DELETE FROM ADSLicenseExpiration WHERE EXPIRY_DAYS = ? AND IS_PRIMARY = ?", d, Boolean.FALSE);
            FwDb.update("INSERT INTO ADSLicenseExpiration (EXPIRY_DAYS, IS_PRIMARY, IS_MAIL_SENT) VALUES (?, ?, ?)", d, Boolean.FALSE, Boolean.FALSE);
        }
    }

    public static void resetSentExpiryMail() {
        try {
            FwDb.update("UPDATE ADSLicenseExpiration SET IS_MAIL_SENT = ?", Boolean.FALSE);
        } catch (Exception e) {
            LOG.log(Level.INFO, "resetSentExpiryMail", e);
        }
    }
}
