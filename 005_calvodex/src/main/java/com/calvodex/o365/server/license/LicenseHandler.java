/*
 * Reads the installed license and turns it into static flags, counts and a module-to-service map
 * that the rest of the server queries. At class load a static block sorts the license into one of
 * three cases: one for this product, an integrated setup, or one issued for another product. In
 * the last two cases it loads the permitted modules and services from the database. The count
 * getters read component details from LicenseManager and use -1 for unlimited. upgrade saves an
 * uploaded file, picks the product entry in it and calls applyLicense, which recomputes the same
 * static fields and pushes tenant, technician, user and audit changes before any parent
 * application license is applied.
 */
package com.calvodex.o365.server.license;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHandler {
    private static Logger out = Logger.getLogger("O365Logger");
    /**
     * Value a license component holds instead of a number when there is no cap; the count getters
     * turn it into -1.
     */
    public static final String UNLIMITED = "unlimited";
    /**
     * Name of the running product, read at class load; applyLicense has a parameter of the same
     * name, so its assignments do not touch this field.
     */
    public static String productName = null;
    /**
     * Canonical name of the product the license was issued for; purchasedTechniciansCount checks
     * it by substring, and it is the key passed to getModuleService.
     */
    public static String licenseName = null;
    /**
     * Short display name for a license of another product, or the full license name when no short
     * form is matched; the static block leaves it null for a license of this product.
     */
    public static String modifiedProductName = null;
    /**
     * True when the license belongs to another product or the setup is integrated; applyLicense
     * skips manageAllUsers while it is set.
     */
    public static Boolean nonProductLicense = false;
    /**
     * Whether services outside the licensed module map may be enabled; applyLicense persists it as
     * ALLOW_ALL_SERVICES so the static block can read it back on the next start.
     */
    public static Boolean allowAllServices = false;
    /**
     * Module name mapped to the set of service names allowed for the licensed product;
     * applyLicense checks it for the AUDIT_ALERT key to decide how auditing is restricted.
     */
    public static HashMap<String, HashSet<String>> moduleVsService = new HashMap<String, HashSet<String>>();
    static {
        try {
            productName = CommonUtil.getProductName();
            if (licenseName == null || modifiedProductName == null) {
                // Reads the product named by the installed license; if this read throws, the catch
                // below leaves the fields as they were set up to that point.
                licenseName = LicenseManager.getLicenseDetails().getString("PRODUCT_NAME");
                // Integrated setups are classified by the running product name rather than by the
                // license name, and they never allow all services.
                if (ProductHandler.isIntegratedProduct) {
                    allowAllServices = false;
                    nonProductLicense = true;
                    if (productName.contains("ADManager Plus")) {
                        licenseName = "AdventNet CalvoDex ADManager Plus";
                        modifiedProductName = "ADManager Plus";
                    } else if (productName.contains("Exchange Reporter Plus")) {
                        licenseName = "CalvoDex Exchange Reporter Plus";
                        modifiedProductName = "Exchange Reporter Plus";
                    } else {
                        modifiedProductName = licenseName;
                    }
                    // Here the map is keyed by the running product name, whereas the other branch
                    // keys it by the canonical license name.
                    moduleVsService = getModuleService(productName);
                } else if (licenseName == null || licenseName.equalsIgnoreCase(productName)) {
                    nonProductLicense = false;
                    licenseName = productName;
                    allowAllServices = true;
                } else {
                    nonProductLicense = true;
                    if (licenseName.contains("ADManager Plus")) {
                        licenseName = "AdventNet CalvoDex ADManager Plus";
                        modifiedProductName = "ADManager Plus";
                        allowAllServices = false;
                    } else if (licenseName.contains("Exchange Reporter Plus")) {
                        licenseName = "CalvoDex Exchange Reporter Plus";
                        modifiedProductName = "Exchange Reporter Plus";
                        // The stored ALLOW_ALL_SERVICES parameter decides; a missing value counts
                        // as allowed.
                        String productId = CommonUtil.getProductId().toString();
                        String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");
                        allowAllServices = isAllow == null || isAllow.equalsIgnoreCase("true");
                    } else if (licenseName.contains("Office365 Manager Plus")) {
                        nonProductLicense = false;
                        licenseName = productName;
                    } else {
                        modifiedProductName = licenseName;
                    }
                    moduleVsService = getModuleService(licenseName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isLicensePurchased() {
        return "R".equals(LicenseManager.getLicenseCode());
    }

    /**
     * The Mailboxes component takes precedence over Users, and each component is a JSON string
     * nested inside the details, so it is parsed a second time. For example, a Users value whose
     * NumberOfUsers is "250" yields 250. The method returns -1 for unlimited, and 0 when neither
     * component exists or any parse step throws.
     */
    public static Long getUserLicenseCount() {
        try {
            JSONObject componenetDetails = LicenseManager.getComponentDetails();
            JSONObject userComponent = null;
            if(componenetDetails.has("Mailboxes")) {
                userComponent = new JSONObject(componenetDetails.getString("Mailboxes"));
                if (UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOfMailboxes"))) {
                    return -1L;
                }
                return userComponent.getLong("NumberOfMailboxes");
            }
            else if (componenetDetails.has("Users")) {
                userComponent = new JSONObject(componenetDetails.getString("Users"));
                if (UNLIMITED.equalsIgnoreCase(userComponent.getString("NumberOfUsers"))) {
                    return -1L;
                }
                return userComponent.getLong("NumberOfUsers");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * An explicit HelpDeskUsers component wins. Otherwise the count follows the license type code:
     * trial gives 3, free gives 0, and R gives 5 unless the restricted case below applies. Unknown
     * codes and any error give 0.
     */
    public static Long purchasedTechniciansCount() {
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            JSONObject componentDetails = licenseDetails.getJSONObject("COMPONENT_DETAILS");
            JSONObject userComponent = null;
            if(componentDetails.has("HelpDeskUsers")) {
                userComponent = new JSONObject(componentDetails.getString("HelpDeskUsers"));
                return userComponent.getLong("NumberOfUsers");
            }
            else if (licenseCode.equalsIgnoreCase("T")) { //Trial
                return 3L;
            }
            else if (licenseCode.equalsIgnoreCase("F")) { //Free
                return 0L;
            }
            else if(licenseCode.equalsIgnoreCase("R")) {
                if(licenseName.contains("Exchange Reporter Plus") && !allowAllServices) { //Restricted Exchange Reporter Plus licenses get no technicians
                    return 0L;
                }
                return 5L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Domains takes precedence over Tenants. Unlike the user count, a missing component or an
     * error also gives -1, so it reads as unlimited; applyLicense pushes a count to manageTenants
     * only when it is nonzero.
     */
    public static Long getTenantLicenseCount() {
        try {
            JSONObject componentDetails = LicenseManager.getComponentDetails();
            JSONObject tenantComponent = null;
            if(componentDetails.has("Domains")) {
                tenantComponent = new JSONObject(componentDetails.getString("Domains"));
                if (UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfDomains"))) {
                    return -1L;
                }
                return tenantComponent.getLong("NumberOfDomains");
            }
            else if (componentDetails.has("Tenants")) {
                tenantComponent = new JSONObject(componentDetails.getString("Tenants"));
                if (UNLIMITED.equalsIgnoreCase(tenantComponent.getString("NumberOfTenants"))) {
                    return -1L;
                }
                return tenantComponent.getLong("NumberOfTenants");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1L;
    }

    /**
     * Validation and apply run first so that the details read afterwards describe the new license.
     * The old name and expiry are read before being overwritten because the second product-family
     * branch compares against them.
     */
    public static void applyLicense(LicenseManager licenseManager, String productName) throws Exception {
        try {
            licenseManager.isValidateLicense();
            licenseManager.applyLicense();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
            String productId = CommonUtil.getProductId().toString();
            String oldLicenseName = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_NAME");
            String expiryDate = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
            CommonUtil.setProductParamValue(productId, "LICENSED_PRODUCT_NAME", productName); //Store the licensed product name
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            // This assigns the parameter, so from here on productName holds the product named
            // inside the applied license.
            productName = licenseDetails.getString("PRODUCT_NAME");
            Long tenantCount = getTenantLicenseCount();
            licenseName = productName;
            Boolean updateStatus = true;
            if (!licenseName.equalsIgnoreCase(CommonUtil.getProductName())) { //License of another product, license name and product name differ
                if (licenseName.contains("ADManager Plus")) {
                    licenseName = "AdventNet CalvoDex ADManager Plus";
                    modifiedProductName = "ADManager Plus";
                    allowAllServices = false;
                    // A nonzero count is passed through, including -1 for an unlimited or missing
                    // component.
                    if (tenantCount != 0L) {
                        ManageLicenseHandler.manageTenants(tenantCount);
                    }
                } else if (licenseName.contains("Exchange Reporter Plus")) {
                    licenseName = "CalvoDex Exchange Reporter Plus";
                    modifiedProductName = "Exchange Reporter Plus";
                    String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES"); //Check if any other services can also be enabled
                    allowAllServices = isAllow == null || isAllow.equalsIgnoreCase("true");
                    // Expiry dates are compared only when the previous license was of the same
                    // family and both dates are known. A later new expiry turns off all services.
                    // An identical expiry, or a never-expiring new license, counts as a re-apply,
                    // so the name and date are not stored again. A date that fails to parse aborts
                    // the whole apply.
                    if (oldLicenseName != null && oldLicenseName.contains("Exchange Reporter Plus") && expiryDate != null && licenseDetails.has("EXPIRY_DATE")) {
                        String newExpiry = licenseDetails.getString("EXPIRY_DATE");
                        if(!newExpiry.equalsIgnoreCase("never")) {
                            Date oldExpiryDate = sdf.parse(expiryDate);
                            Date newExpiryDate = sdf.parse(newExpiry);
                            if (oldExpiryDate.before(newExpiryDate)) { //If the current expiry date is lesser than the newly applied expiry date
                                allowAllServices = false;
                            } else if (oldExpiryDate.equals(newExpiryDate)) { //Ignore if the same license is being re-applied.
                                updateStatus = false;
                            }
                        } else {
                            updateStatus = false;
                        }
                    }
                    // This family always gets unlimited tenants.
                    ManageLicenseHandler.manageTenants((long) -1);
                } else {
                    modifiedProductName = productName;
                }
                if(updateStatus) { //Ignore if the same license is being re-applied.
                    CommonUtil.setProductParamValue(productId, "LICENSE_NAME", productName); //Store the license name
                    if(licenseDetails.has("EXPIRY_DATE")) {
                        expiryDate = licenseDetails.getString("EXPIRY_DATE");
                        // A never-expiring license is stored as one year from today, in the same
                        // pattern that the comparison above parses.
                        if(expiryDate.equalsIgnoreCase("never")) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(new Date());
                            calendar.add(Calendar.YEAR, 1);
                            expiryDate = sdf.format(calendar.getTime());
                        }
                        CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expiryDate);
                    }
                }
                // This is written on every apply to another product, even when updateStatus is
                // false, so the static block sees the latest decision on the next start.
                CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", allowAllServices.toString());
                nonProductLicense = true;
                // Lookups use the canonical name, which must equal the PRODUCT_NAME stored in
                // O365SupportedProducts.
                moduleVsService = getModuleService(licenseName);
                if (!moduleVsService.containsKey("AUDIT_ALERT")) { //If audit profiles are not enabled, then disable the audit module
                    AuditHandler.disableAudit();
                } else if (!allowAllServices) {
                    AuditHandler.updateProfileStatus(moduleVsService.get("AUDIT_ALERT")); //Disable services which are not allowed
                }
            } else {
                // A license for this product: unlimited tenants and all services allowed.
                modifiedProductName = productName;
                ManageLicenseHandler.manageTenants((long) -1);
                nonProductLicense = false;
                allowAllServices = true;
            }
            // Technicians are recalculated for every license, whichever branch was taken above.
            ManageLicenseHandler.manageTechnicians();
            try {
                // Users are reassigned only for this product's own license; a failure here is
                // printed and does not fail the apply.
                if (!nonProductLicense) {
                    ManageLicenseHandler.manageAllUsers(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            // Only the message reaches the caller; the cause and stack trace are in the log entry
            // above.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The file is saved under user.dir/license, and the product entry is chosen from it before the
     * license is applied. An unmatched product surfaces as the "Unsupported product license"
     * message. The parent application step runs only after a successful apply and never throws.
     */
    public static void upgrade(FormFile browsedLicenseFile) throws Exception {
        try {
            String serverHome = System.getProperty("user.dir");
            String directory = new String(serverHome + File.separator + "license");
            String licenseFileDir = storeFile(browsedLicenseFile, directory);
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFileDir);
            String productName = getProductName(xmlParser);
            String productLicense = xmlParser.getProductLicense(productName);
            LicenseManager licenseManager = new LicenseManager(productName, productLicense);
            applyLicense(licenseManager, productName);
            handleParentAppLicense(licenseFileDir);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception while upgrading the license file ", e);
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Writes the upload into the directory, creating the directory if needed and overwriting any
     * file with the same name, then returns its absolute path. Open and write failures become
     * message keys that callers pass on as the exception text.
     */
    private static String storeFile(FormFile formFile, String directory) throws Exception {
        FileOutputStream fOut = null;
        try {
            // Keep only the last path element so the upload stays inside the directory
            final String fileName = new File(String.valueOf(formFile.getFileName())).getName();
            final byte[] file = formFile.getFileData();
            final File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            final File saveFile = new File(directory + File.separator + fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(file);
            return saveFile.getAbsolutePath();
        } catch (final FileNotFoundException ex) {
            throw new Exception("o365.header.tab_component.license.file_not_found");
        } catch (final IOException ex) {
            throw new Exception("o365.header.tab_component.license.io_excep");
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the status shown in the UI: eLSTATUS for expired, wLSTATUS for a warning, cLSTATUS
     * for the trial note, and display. Only trial licenses and time-limited R licenses are
     * checked; a free license always gets the expired message, and a never-expiring R license gets
     * an empty object.
     */
    public static JSONObject getLicenseMessage(){
        JSONObject licenseStatus = new JSONObject();
        try {
            JSONObject licenseDetails = LicenseManager.getLicenseDetails();
            String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
            String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
            // A missing DAYS_TO_EXPIRE counts as 0, so the license lands in the expiry-day branch.
            long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0L;
            CommonUtil.isProductIntegrated();
            if (licenseCode.equals("T") || (licenseCode.equals("R") && !("never".equalsIgnoreCase(expiryDate)))){
                if (daysToExpire <= 0L) { //ON EXPIRY DAY AND BEYOND THE EXPIRY DATE
                    licenseStatus.put("display", true);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                    String todaysDate = sdf.format(new Date());
                    // With 0 days left, the expired message appears only if today's formatted date
                    // equals the stored expiry text; otherwise the expire-today warning appears.
                    // Any negative count is always expired.
                    if(todaysDate.equals(expiryDate) || (daysToExpire<0)){
                        String temp = licenseCode.equals("T") ? "eval_license_expired_moving_free_edition" : "license_expired_moving_free_edition";
                        licenseStatus.put("eLSTATUS","o365.header.tab_component.license." + temp);
                    }else{
                        String temp = licenseCode.equals("T") ? "eval_license_going_to_expire_today" : "license_going_to_expire_today";
                        licenseStatus.put("wLSTATUS","o365.header.tab_component.license." + temp);
                    }
                }
                else if (0L < daysToExpire && daysToExpire <= 15) { //WITHIN THE NEXT 15 DAYS
                    licenseStatus.put("display", true);
                    String temp = licenseCode.equals("T") ? "eval_license_expire_x_days" : "license_going_expire_x_days";
                    temp = "o365.header.tab_component.license." + temp;
                    licenseStatus.put("wLSTATUS", temp);
                }
                else if (licenseCode.equalsIgnoreCase("T")) {  // For Trail License
                    licenseStatus.put("cLSTATUS", "o365.header.tab_component.trail_edition");
                }
            }else if(licenseCode.equals("F")){
                licenseStatus.put("eLSTATUS", "o365.header.tab_component.license.common_license_expired_moving_free_edition");
                licenseStatus.put("display", true);
            }

        } catch (Exception e) {
            // Logged at FINE, so failures are silent at default log levels and the caller gets
            // whatever was put so far.
            out.log(Level.FINE,  "", e);
        }
        return licenseStatus;
    }

    /**
     * An exact match with the running product name returns at once. Otherwise a name containing
     * the first family's marker sets that family's canonical name on every hit, while the second
     * family fills the result only if it is still empty. For example, entries for both families in
     * either order resolve to the first family.
     */
    private static String getProductName(LicenseXMLParser xmlParser) throws Exception {
        String productName = CommonUtil.getProductName();
        JSONArray productNames = xmlParser.getAllProductNames();
        supportedProducts();
        String product = null;
        for (int i = 0; i < productNames.length(); i++) {
            if (productName.equals(productNames.getString(i))) {
                product = productName;
                break;
            }
            if (productNames.getString(i).contains("ADManager Plus")) {
                product = "AdventNet CalvoDex ADManager Plus";
            } else if (productNames.getString(i).contains("Exchange Reporter Plus") && product == null) {
                product = "CalvoDex Exchange Reporter Plus";
            }
        }
        if (product != null) {
            return product;
        }
        // No usable entry means the upload is rejected, and upgrade rethrows this message.
        throw new Exception("Unsupported product license");
    }

    /**
     * The parent application license comes either from a dedicated element or from a product entry
     * under the parent application's name. In the second case the whole file is stored. The
     * license is applied only when one of the two was found, and every failure is printed rather
     * than thrown.
     */
    public static void handleParentAppLicense(String licenseFile) {
        try {
            boolean isParentAppLicense = false;
            LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
            String parentAppLicense = xmlParser.getParentAppLicense();
            if (parentAppLicense == null || parentAppLicense.isEmpty()) {
                try {
                    parentAppLicense = xmlParser.getProductLicense(CommonUtil.getParentAppName());
                    isParentAppLicense = true;
                    LicenseManager.storeParentAppLicense(new File(licenseFile));
                } catch (Exception e) {
                    out.log(Level.INFO, "ParentApp License not found, ", e.getMessage());
                }
            } else {
                isParentAppLicense = true;
                LicenseManager.storeParentAppLicense(parentAppLicense);
            }
            if (isParentAppLicense) {
                JSONObject status = LicenseManager.applyParentAppLicense();
                out.log(Level.INFO, "ParentApp License Apply Status: ", status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects every PRODUCT_NAME in O365SupportedProducts; an empty table or any error gives an
     * empty set.
     */
    public static HashSet supportedProducts(){
        HashSet supportedProducts = new HashSet();
        try {
            DataObject dObj = CommonUtil.getPersistence().get("O365SupportedProducts", (Criteria) null);
            if(dObj.size("O365SupportedProducts") > 0) {
                Iterator<Row> iterator = dObj.getRows("O365SupportedProducts");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    supportedProducts.add(row.get("PRODUCT_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supportedProducts;
    }

    /**
     * Joins the four product, module and service tables, filtered on the product name, and groups
     * each row's service under its module, so duplicate pairs collapse into one entry. An unknown
     * product gives an empty map, and an error part way through returns the rows read so far.
     */
    public static HashMap getModuleService(String productName) {
        HashMap<String, HashSet<String>> moduleService = new HashMap<String, HashSet<String>>();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            ArrayList tables = new ArrayList();
            tables.add("O365ProductsModuleMap");
            tables.add("O365SupportedProducts");
            tables.add("O365SupportedModules");
            tables.add("O365SupportedServices");
            SelectQuery query = QueryConstructor.get(tables, new Criteria(Column.getColumn("O365SupportedProducts", "PRODUCT_NAME"), productName, 0));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                String module = (String) dataSet.getAsString("MODULE_NAME");
                String service = (String) dataSet.getAsString("SERVICE_NAME");
                // The first service seen for a module creates its set.
                if (!moduleService.containsKey(module)) {
                    moduleService.put(module, new HashSet<String>());
                }
                moduleService.get(module).add(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection and data set are closed on every path, including failure.
            DBUtil.safeClose(connection, dataSet);
        }
        return moduleService;
    }
}
