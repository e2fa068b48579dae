/*
 * Handles the license requests that reach the client API: it applies uploaded product and
 * parent-app licenses, reports license details and counts active users. Requests for one shared
 * instance go through the lazily created singleton. Each upgrade path takes a snapshot of the
 * current license details and of the IS_ERP_LIMITED_FEATURE parameter before upgrading. After a
 * successful upgrade it refreshes promotion components, resets the expiry-mail flag and
 * re-evaluates the centralised technician feature. The admin dashboard layout is reset only when
 * the limited-feature flag has changed. Results go back either as the "RESPONSE" request attribute
 * with the "result" view name, or straight into the response text.
 */
package com.calvodex.erp.client.api;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.erp.client.admin.LicenseUpgradeAction;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LicenseMgr {
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static final String SUCCESS = "Success";
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile LicenseMgr instance = null;

    /**
     * The first null check avoids locking once the instance exists, and the second, inside the
     * class lock, stops two racing threads from each creating one.
     */
    public static LicenseMgr getInstance() {
        if (instance == null) {
            synchronized (LicenseMgr.class) {
                if (instance == null) {
                    instance = new LicenseMgr();
                }
            }
        }
        return instance;
    }


    /**
     * Applies the license text from the "license" parameter and returns "result" in every case. A
     * success key is turned into "Success"; any other status key is passed through as is, and a
     * thrown exception's message is set as RESPONSE instead.
     */
    public String unspecified(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            String upgradeStatusMsg = null;
            String licenseContent = request.getParameter("license");
            String parentAppLicense = request.getParameter("parentAppLicense");
            // Taken before the upgrade so the promotion handler receives the details as they were
            // prior to the new license.
            JSONObject licneseDetails = LicenseManager.getLicenseDetails();
            // The old value is kept so it can be compared with the value read after the upgrade.
            String oldLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
            LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", licenseContent);
            upgradeStatusMsg = LicenseUpgradeAction.upgradeLicense(request, licenseManager.getLicenseFileLocation());
            if (parentAppLicense != null) {
                // Store the parent application license supplied with the request
                try {

                    // The parameter must be JSON. The "PARENT_LICENSE" key wins, and otherwise the
                    // key named by the parent application's name is used. A parse failure is only
                    // logged and does not stop the upgrade result from being reported.
                    JSONObject parentLic = new JSONObject(parentAppLicense);
                    if (parentLic.has("PARENT_LICENSE")) {
                        LicenseManager.storeParentAppLicense(parentLic.optString("PARENT_LICENSE", null));
                    } else {
                        LicenseManager.storeParentAppLicense(parentLic.optString(com.calvodex.ads.fw.util.CommonUtil.getParentAppName(), null));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Invalid Parent App License");
                }

            }



            // Only this exact status key counts as success. Any other key skips the promotion,
            // expiry-mail and technician updates.
            if (upgradeStatusMsg.equals("erp.license.text_license_upgraded_successfully")) {
                upgradeStatusMsg = SUCCESS;
                LicensePromotionHandler.updatePromotionComponents(false, licneseDetails);
                LicenseManager.resetSentExpiryMail();

                LicenseUtil.enableOrDisableCentralisedTechnicianFeature();
            }
            String newLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
            // Runs whether or not the upgrade succeeded, so a type change from any cause resets
            // the admin layout.
            if (!oldLicenseType.equalsIgnoreCase(newLicenseType)) {
                DashboardUtil.resetAdminLayout();
            }

            request.setAttribute("RESPONSE", upgradeStatusMsg);
            logger.log(Level.INFO, "License upgrade staus - " + upgradeStatusMsg);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while applying license : " + e);
            request.setAttribute("RESPONSE", e.getMessage());
        }
        return "result";
    }

    /**
     * Adds a COMPONENT_DETAILS object to the license details. Server-based licenses report "No. of
     * Servers" and others report "No. of Mailboxes". Each count is read from a component entry
     * that holds a JSON string, so that string is parsed before the count is taken. Any failure
     * puts the exception message in RESPONSE instead.
     */
    public String getLicenseDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            LicenseManager licenseManager = new LicenseManager();
            JSONObject licenseDetails = licenseManager.getLicenseDetails();
            JSONObject componentDetails = new JSONObject();
            if(!LicenseUtil.isErpServerBasedLicense()) {
                componentDetails.put("No. of Mailboxes", new JSONObject(licenseManager.getComponentDetails().optString("Mailboxes", null)).get("NumberOfMailboxes"));
            }else{
                componentDetails.put("No. of Servers", new JSONObject(licenseManager.getComponentDetails().optString("Servers", null)).get("NumberOfServers"));
            }
            licenseDetails.put("COMPONENT_DETAILS", componentDetails);
            request.setAttribute("RESPONSE", licenseDetails.toString());
        } catch (Exception e) {
            request.setAttribute("RESPONSE", e.getMessage());
        }
        return "result";
    }

    /**
     * Takes the parent license embedded in the license file if there is one. Otherwise it looks up
     * the license section for the parent app, falling back to the DEFAULT_LIC_PARENT_APP product
     * parameter when no parent app name is set, and stores the whole file. If that lookup throws,
     * the stored parent license is purged. Both branches then update promotion components with
     * true. All errors are printed and not rethrown.
     */
    public static void handleParentAppLicense(String licenseFile, JSONObject licneseDetailss){
        try {
            boolean isParentAppLicense = false;
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
            String parentAppLicense = xmlParser.getParentAppLicense();
            // An empty string is treated the same as a missing embedded license.
            if (parentAppLicense != null && !"".equals(parentAppLicense)) {
                isParentAppLicense = true;
                LicenseManager.storeParentAppLicense(parentAppLicense);
            }else{
                try {
                    String parentApp = com.calvodex.ads.fw.util.CommonUtil.getParentAppName() !=null?com.calvodex.ads.fw.util.CommonUtil.getParentAppName(): com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("DEFAULT_LIC_PARENT_APP");
                    parentAppLicense = xmlParser.getProductLicense(parentApp);
                    isParentAppLicense = true;
                    LicenseManager.storeParentAppLicense(new File(licenseFile));
                } catch (Exception e){
                    LicenseManager.purgeParentAppLicenseFile();
                    LicensePromotionHandler.updatePromotionComponents(true, licneseDetailss);
                }
            }
            if(isParentAppLicense) {
                LicenseManager.applyParentAppLicense();
                LicensePromotionHandler.updatePromotionComponents(true, licneseDetailss);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Acts only when a "PARENT_LICENSE" parameter is present and upgrades through the AD360 path.
     * The response text is "Success" only when the upgrade returns the success key; otherwise
     * upgradeStatusMsg keeps its null value.
     */
    public void applyComponentLicense(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {

            String upgradeStatusMsg = null;
            String licenseContent = request.getParameter("license");
            String parentAppLicense = request.getParameter("PARENT_LICENSE");
            if (parentAppLicense != null) {
                try {

                    String oldLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
                    JSONObject licneseDetails = LicenseManager.getLicenseDetails();

                    LicenseManager licenseManager = new LicenseManager("CalvoDex Exchange Reporter Plus", parentAppLicense);
                    String status = LicenseUpgradeAction.upgradeAD360License(request, licenseManager.getLicenseFileLocation());
                    String successStatus = "erp.license.text_license_upgraded_successfully";
                    if (status.equals(successStatus)) {
                        upgradeStatusMsg = SUCCESS;
                        // The parent license is stored only after the upgrade has reported
                        // success.
                        LicenseManager.storeParentAppLicense(parentAppLicense);
                        LicensePromotionHandler.updatePromotionComponents(false, licneseDetails);
                        LicenseManager.resetSentExpiryMail();

                        String newLicenseType = CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE");
                        if (!oldLicenseType.equalsIgnoreCase(newLicenseType)) {
                            DashboardUtil.resetAdminLayout();
                        }
                        LicenseUtil.enableOrDisableCentralisedTechnicianFeature();

                    }
                } catch (Exception e) {

                    logger.log(Level.INFO, "Error while applying parent app license: ", e);
                    com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, e.getMessage());
                }
            }
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, upgradeStatusMsg);

        } catch (Exception e) {

            e.printStackTrace();
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, e.getMessage());
        }
    }

    /**
     * Reports the largest of three counts: on-premises mailboxes, online mailboxes and Skype
     * users. For example, counts of 120, 80 and 150 give NUMBER_OF_ACTIVE_USERS = 150. The JSON is
     * written directly to the response and the method returns null, and on an error nothing is
     * written.
     */
    public String getLicenseUsageDetails(HttpServletRequest request, HttpServletResponse response){
        JSONObject licenseDetails = new JSONObject();
        try {
            long onpremMailboxesCount = MBXLicenseUtil.getManagedMailboxCount(null);
            long onlineMailboxesCount = MBXLicenseUtil.getManagedO365MailboxCount();
            long skypeUsersCount = com.calvodex.skype.server.license.LicenseUtil.getManagedUserCount(null);
            Long maxCount = Math.max(onpremMailboxesCount, Math.max(onlineMailboxesCount, skypeUsersCount));
            licenseDetails.put("NUMBER_OF_ACTIVE_USERS", maxCount);
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, licenseDetails.toString());
        }catch (Exception e){
            logger.log(Level.INFO, "Error while getting license usage details..");
            e.printStackTrace();
        }
        return null;
    }
}
