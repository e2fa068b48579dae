/*
 * Answers license questions for the server and turns the answers into maps and JSON for the
 * license screens, alert mails and schedules. It reads the installed license through Wield and
 * Validation, product.conf and demo.conf under the server's conf folder, and system parameters.
 * Most checks follow one pattern: an Enterprise license string wins first, then the user type code
 * R, T or F picks a branch, and a server-based license swaps mailbox counts and labels for server
 * counts and labels. The static fields hold the last published license status message and style,
 * so checkForLicenseRelatedMessage only pushes a status update when one of them changes. Schedule
 * helpers store schedules and their filter parameters in ERPManageLicenseConfig or
 * O365ManageLicenseConfig rows, which getLicenseCriteriaMailboxIds, getScheduleDetails and
 * manageO365UsersTable read back later.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.dbsync.ERPPublisherImpl;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.scheduler.ERPLicenseManagementTask;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the mutable fields below are process-wide state shared by all callers
 * of these helpers.
 */
public class LicenseUtil {

	/**
	 * Loaded from the LICENSE_COUNT_STATUS system parameter when the class loads.
	 * setLicenseCountMsg rewrites it only after the parameter write succeeds, so the field follows
	 * the stored value.
	 */
	public static String licenseCountStatus = null;
	/**
	 * Last message that checkForLicenseRelatedMessage published. It starts as null, and
	 * equalsIgnoreCase(null) is false, so the first non-enterprise call always publishes or clears
	 * the status.
	 */
	public static String licenseStatusMessage = null;
	/**
	 * Style of the last published message. It is compared separately from the text, so a change
	 * from warning to error with the same text still triggers a new status update.
	 */
	public static String licenseStatusStyleType = "LICENSE_WARNING";

	/**
	 * Day counts offered as expiry notification choices. They pair by index with daysClientValue:
	 * the static block walks daysClientValue and indexes this array with the same i, so both
	 * arrays must keep the same length and order.
	 */
	public static String[] daysServerValue = { "45", "30", "15", "7", "5", "1", "-1" };
	/**
	 * Resource keys for the labels of the day choices. The entry at index i is shown for the day
	 * count at index i of daysServerValue.
	 */
	public static String[] daysClientValue = { "erp.admin.licenseMgmt.notification_period_45days",
			"erp.admin.licenseMgmt.notification_period_30days", "erp.admin.licenseMgmt.notification_period_15days",
			"erp.admin.licenseMgmt.notification_period_7days", "erp.admin.licenseMgmt.notification_period_5days",
			"erp.admin.licenseMgmt.notification_period_1day", "erp.admin.licenseMgmt.notification_period_0days" };

	/**
	 * Built once at class load. It holds one object per day choice, with CLIENT_VALUE set to the
	 * localized label and SERVER_VALUE set to the day count, e.g. SERVER_VALUE "45" paired with
	 * the label from the first key. getUIComponents sends it unchanged as DAYS_ARRAY.
	 */
	public static JSONArray daysArray = new JSONArray();
	/**
	 * Table of stored expiry notification rows. setAlertSettings deletes its rows whose IS_PRIMARY
	 * is false before saving new day settings.
	 */
	private static final String ADS_LICENSE_EXPIRATION = "ADSLicenseExpiration";

	/**
	 * Decrypted value of the IS_LOG360_CLOUD_USER parameter. It is cached on the first read and
	 * not reassigned afterwards, so a later change to the parameter is not seen by this process.
	 */
	private static String isLog360CloudUser = null;

	protected static Logger logger = Logger.getLogger("ERPLogger");

	static {
		// Read before the try block, so a failure while loading the resource bundle still leaves
		// the count status loaded.
		licenseCountStatus = CommonUtil.getSymParameter("LICENSE_COUNT_STATUS");
		try {
			// A key missing from the bundle makes getString throw. The catch then leaves daysArray
			// partly filled and skips the feature synchronization below.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			for (int i = 0; i < daysClientValue.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("CLIENT_VALUE", rb.getString(daysClientValue[i]));
				obj.put("SERVER_VALUE", daysServerValue[i]);
				daysArray.put(obj);
			}
			// Runs after the array is built, once per class load. The centralised technician
			// features therefore follow the installed license type from the first use of this
			// class.
			enableOrDisableCentralisedTechnicianFeature();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Normalizes the user type to one of three codes. R and T pass through unchanged, while null
	 * or any other value becomes F, so callers can use equals without null checks.
	 */
	public static String getLicenseType() {
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		if (licenseType == null || !licenseType.equals("R") && !licenseType.equals("T")) {
			licenseType = "F";
		}
		return licenseType;
	}

	/**
	 * Callers compare this text case-insensitively with Enterprise and Professional to override
	 * the type code checks.
	 */
	public static String getLicenseTypeString() {
		Wield wield = Wield.getInstance();
		return wield.getLicenseTypeString();
	}

	/**
	 * Evaluation days reported by the license. isLicenseValid and calculateDaysToExpire accept
	 * this value whenever it is zero or more, without looking at the date.
	 */
	public static long getDaysToExpire() {
		Wield wield = Wield.getInstance();
		return wield.getEvaluationDays();
	}

	/**
	 * Expiry text of the license. Code in this class treats never specially and otherwise parses
	 * it with the pattern yyyy MM dd.
	 */
	public static String getExpiryDate() {
		Wield wield = Wield.getInstance();
		return wield.getEvaluationExpiryDate();
	}

	/**
	 * Checks whether the installed license allows the audit features.
	 * 
	 * @return boolean - true for enterprise licenses and for unexpired trial or
	 *         professional licenses, false otherwise
	 */
	public static boolean getAuditLicenseStatus() {
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();

		// Enterprise returns true before the type code is looked at, so even a null user type
		// passes for an enterprise license.
		if(getLicenseTypeString().equalsIgnoreCase("Enterprise")){
			return true;
		}

		// A null user type is only possible here for non-enterprise licenses, and it falls through
		// to false.
		if (licenseType != null) {
			// only trial and professional (license type code 1) licenses are considered further
			if(!(licenseType.equalsIgnoreCase("T")) && !(wield.getLicenseType() == 1)){
				return false;
			}
			
			// A never expiry skips the date check and returns true.
			String expiryDate = getExpiryDate();
			if (!expiryDate.equalsIgnoreCase("never")) {
				// calculateDaysToExpire returns the evaluation days when they are not negative,
				// else the whole days between today and the expiry. For example, an expiry two
				// days ago gives -2 and false, while an expiry today gives 0 and true.
				long daysToExpire = calculateDaysToExpire(expiryDate);
				if(daysToExpire < 0) {
					return false;
				}else {
					return true;
				}
					
			}
			return true;
			
		}

		return false;
	}

	public static boolean isAuditEnabledLicense() {
		// The stored flag is read first, but Enterprise overrides it. A missing parameter parses
		// to false.
		boolean retVal = Boolean.parseBoolean(CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE"));
		if(getLicenseTypeString().equalsIgnoreCase("Enterprise")){
			return true;
		}
		return retVal;
	}
	/**
	 * A professional license is one whose type code is 1, as the audit check also assumes. An
	 * enterprise license counts as professional too.
	 */
	public static boolean isProfessionalLicense() {
		Wield wield = Wield.getInstance();
		if(getLicenseTypeString().equalsIgnoreCase("Enterprise")){
			return true;
		}
		return wield.getLicenseType() == 1;

	}
	public static boolean isLog360CloudLicense() {
		// Decrypts once and caches the text. Boolean.parseBoolean gives true only for the text
		// true in any case, and false for null or anything else.
		if(isLog360CloudUser == null){
			isLog360CloudUser =  CryptoUtil.decrypt(CommonUtil.getSymParameter("IS_LOG360_CLOUD_USER"));
		}
		return Boolean.parseBoolean(isLog360CloudUser);
	}

		public static boolean isLicenseValid () {
			// The checks run in order: enterprise, a never expiry, non-negative evaluation days,
			// and only then the date. Only a parsed expiry instant at or before now returns false.
			String expiryDate = getExpiryDate();
			if(getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				return true;
			}
			if (expiryDate != null && expiryDate.equalsIgnoreCase("never")) {
				return true;
			}

			if (getDaysToExpire() >= 0) {
				return true;
			}

			// Reached only when the evaluation days are negative. The expiry text is parsed as
			// midnight of that day in the default time zone.
			try {

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");

				Date expDate = sdf.parse(expiryDate);
				long expiryTime = expDate.getTime();

				// For example, an expiry date earlier than today gives an instant already passed,
				// so the license is invalid.
				if (System.currentTimeMillis() >= expiryTime) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null or unparseable expiry text is printed and treated as valid, not expired.
				return true;
			}

			return true;
		}

		/**
		 * this method is used to check the license is OWA licensed or not
		 * 
		 * @return owaLicensed boolean
		 */

		public static boolean isOWALicensed () {
			{
				// Reads the OWA key of the OWA module properties. A missing module or key, or any
				// value other than true, gives false.
				boolean owaLicensed = false;
				Wield wield = Wield.getInstance();
				Properties owa = wield.getModuleProperties("OWA");
				if (owa != null) {
					owaLicensed = Boolean.parseBoolean((String) owa.get("OWA"));
				}
				return owaLicensed;
			}
		}

		public static boolean isErpServerBasedLicense () {
			{
				// A license is server-based when the LicensedProductName of the LicenseDetails
				// module equals one fixed product name, ignoring case. Many methods below use this
				// to switch from mailbox counts to server counts.
				boolean erpServerBasedLicense = false;
				Wield wield = Wield.getInstance();
				Properties prop = wield.getModuleProperties("LicenseDetails");
				if (prop != null && prop.getProperty("LicensedProductName") != null) {
					if (prop.getProperty("LicensedProductName").equalsIgnoreCase("CalvoDex Log360")) {
						erpServerBasedLicense = true;
					}
				}
				return erpServerBasedLicense;
			}
		}

		public static String getLicensedProductName () {
			{
				// Default name returned when the LicenseDetails module or its LicensedProductName
				// key is absent.
				String licensedProductName = "Exchange Reporter Plus";
				Wield wield = Wield.getInstance();
				Properties prop = wield.getModuleProperties("LicenseDetails");
				if (prop != null && prop.getProperty("LicensedProductName") != null) {
					licensedProductName = prop.getProperty("LicensedProductName");
				}
				return licensedProductName;
			}
		}

		public static String getProductVersion () {
			{
				// Reads product.version from server.dir/conf/product.conf on every call. It
				// returns null when the file or key is absent or reading fails, and the stream is
				// closed in finally either way.
				String version = null;
				FileInputStream fileInputStr = null;
				try {
					String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
					Properties installProp = new Properties();
					File installFile = new File(fileHome + File.separator + "product.conf");
					if (installFile.exists()) {
						fileInputStr = new FileInputStream(installFile);
						installProp.load(fileInputStr);
						version = installProp.getProperty("product.version");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fileInputStr != null) {
						try {
							fileInputStr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return version;
			}
		}

		public static String getBuildNumber () {
			{
				// Same file and handling as getProductVersion, reading the product.build_number
				// key instead. The file is read again on each call.
				String buildNumber = null;
				FileInputStream fileInputStr = null;
				try {
					String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
					Properties installProp = new Properties();
					File installFile = new File(fileHome + File.separator + "product.conf");
					if (installFile.exists()) {
						fileInputStr = new FileInputStream(installFile);
						installProp.load(fileInputStr);
						buildNumber = installProp.getProperty("product.build_number");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fileInputStr != null) {
						try {
							fileInputStr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				return buildNumber;
			}
		}

		/**
		 * checks if the product is in demo mode
		 * 
		 * @return
		 */
		public static boolean isDemo () {
			{
				// Reads demo.isDemo from server.dir/conf/demo.conf. Only the exact lowercase text
				// true enables demo mode, because equals is used here and not equalsIgnoreCase.
				String isDemo = null;
				FileInputStream fileInputStream = null;
				try {
					String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
					Properties installProp = new Properties();
					File installFile = new File(fileHome + File.separator + "demo.conf");
					if (installFile.exists()) {
						fileInputStream = new FileInputStream(installFile);
						installProp.load(fileInputStream);
						isDemo = installProp.getProperty("demo.isDemo");
					}
					// When the file or key is absent, isDemo is still null and this call throws.
					// The catch prints it and the method falls through to return false, so any
					// failure means not demo.
					if (isDemo.equals("true")) {
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return false;
		}

		public static boolean isOperatorOnlyDemo () {
			{
				// Same file and failure path as isDemo, reading demo.isOperatorOnlyDemo instead.
				String isOperatorOnlyDemo = null;
				FileInputStream fileInputStr = null;
				try {
					String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
					Properties installProp = new Properties();
					File installFile = new File(fileHome + File.separator + "demo.conf");
					if (installFile.exists()) {
						fileInputStr = new FileInputStream(installFile);
						installProp.load(fileInputStr);
						isOperatorOnlyDemo = installProp.getProperty("demo.isOperatorOnlyDemo");
					}
					// Unlike isDemo, the value is matched ignoring case, so TRUE also enables it.
					if (isOperatorOnlyDemo.equalsIgnoreCase("true")) {
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (fileInputStr != null) {
						try {
							fileInputStr.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return false;
		}

		/**
		 * this method is used to gets the number of mailboxes which is configured in
		 * the license file.
		 * 
		 * @return string
		 */

		public static String getMailboxLicenseCount () {

			// Returns 25 when the license is not valid, and also when it is valid but has no
			// Mailboxes module. When the module exists without a NumberOfMailboxes key, the result
			// is null. The value can also be the text unlimited.
			String licenseCount = "25";
			if (isLicenseValid()) {

				Wield wield = Wield.getInstance();

				Properties mailbox = wield.getModuleProperties("Mailboxes");
				if (mailbox != null) {
					licenseCount = (String) mailbox.get("NumberOfMailboxes");
				}
			}
			return licenseCount;
		}

		public static String getServerLicenseCount () {
			// Same pattern as the mailbox count, but the default is 0 and the count comes from the
			// Servers module's NumberOfServers key.
			String serverLicenseCount = "0";
			if (isLicenseValid()) {

				Wield wield = Wield.getInstance();
				Properties server = wield.getModuleProperties("Servers");
				if (server != null) {
					serverLicenseCount = (String) server.get("NumberOfServers");
				}
			}
			return serverLicenseCount;
		}

		/**
		 * this method is used to know whether the license file installed has unlimited
		 * mailboxes or limited set of mailboxes
		 * 
		 * @return boolean - true is for unlimited mailboxes and false is for limited
		 *         set of mailboxes
		 */

		public static boolean isUnlimited () {

			// Trial, free and server-based licenses always count as unlimited. A registered
			// license counts as unlimited only when its mailbox count text is unlimited, and
			// Enterprise overrides everything at the end. For example, R with a count of 100 gives
			// false.
			boolean unlimited = false;

			if (getLicenseType().equals("T") || getLicenseType().equals("F") || isErpServerBasedLicense()) {
				unlimited = true;
			} else if (getLicenseType().equals("R")) {
				String licenseCount = getMailboxLicenseCount();
				if (licenseCount.equalsIgnoreCase("unlimited")) {
					unlimited = true;
				}
			}

			if(getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				unlimited = true;
			}
			return unlimited;
		}

		/**
		 * This Method sets the status of every server row in the given data object to
		 * "Managed" and saves it
		 * 
		 * @param dataObject
		 * @throws Exception
		 */
		public static void changeStatus (DataObject dataObject) throws Exception {
			{
				// Sets each Servers row to Managed in memory and then writes them all in one
				// persistence update. The caller's DataObject must hold Servers rows; an empty one
				// changes nothing.
				Iterator<Row> it = dataObject.getRows("Servers");
				while (it.hasNext()) {
					Row r = it.next();
					r.set("STATUS", "Managed");
					dataObject.updateRow(r);
				}
				CommonUtil.getPersistence().update(dataObject);
			}
		}

		public static Map<String, Object> getLicenseDetails (ResourceBundle resourceBundle){
			// Builds an ordered map whose keys are localized labels, for display. For example, R
			// with a count of 100 and 40 managed mailboxes gives availed 100, managed 40 and
			// remaining 60. An unlimited count gives the unlimited label and a dash. T gives the
			// type label, the managed count and the days to expire.
			Map<String, Object> licenseDetails = new LinkedHashMap<>();
			// Mailbox count by default. It is replaced below when the license is server-based.
			long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null);
			String licenseType = LicenseUtil.getLicenseType();

			String licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed");
			String managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox");
			String remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license");

			// The count and all three labels are swapped before the type branches, so the branches
			// only need to pick which license count to read.
			if(isErpServerBasedLicense()) {
				usedLicense = MBXLicenseUtil.getManagedServerCount(null);
				licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_server_license_availed");
				managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_server");
				remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_server_license");
			}
			if(licenseType.equals("R")){
				String license = LicenseUtil.getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = LicenseUtil.getServerLicenseCount();
				}
				Object remaining = null;
				if(license.equalsIgnoreCase("unlimited")){
					license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");
					remaining = new String("-");
				} else {
					// A count text that is not a number, such as null, makes Long.parseLong throw
					// out of this method.
					long totalLicense = Long.parseLong(license);
					remaining = totalLicense - usedLicense;
				}
				licenseDetails.put(licenseAvailedKey, license);
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(remainingCountKey, remaining);
			}else if(licenseType.equals("T")){
				licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"), resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"), LicenseUtil.getDaysToExpire());
			}else if(licenseType.equals("F")){
				// The free branch has no unlimited case, so a count text of unlimited here makes
				// the parse below throw.
				String license = LicenseUtil.getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = LicenseUtil.getServerLicenseCount();
				}
				Object remaining = null;
				long totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
				licenseDetails.put(licenseAvailedKey, license);
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(remainingCountKey, remaining);
			}

			// Added last under a fixed key. LinkedHashMap keeps insertion order, so the labelled
			// entries come first in display order.
			licenseDetails.put("licenseType",licenseType);
			return licenseDetails;
		}

		public static JSONObject getLicenseDetailsjson (ResourceBundle resourceBundle) throws Exception {
			// Same computation as getLicenseDetails, but the result is a JSONObject, which keeps
			// no order. For a trial license it also fills the availed and remaining labels, with
			// remaining holding the days to expire.
			JSONObject licenseDetails = new JSONObject();
			long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null);
			String licenseType = LicenseUtil.getLicenseType();

			String licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed");
			String managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox");
			String remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license");

			if(isErpServerBasedLicense()) {
				usedLicense = MBXLicenseUtil.getManagedServerCount(null);
				licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_server_license_availed");
				managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_server");
				remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_server_license");
			}
			if(licenseType.equals("R")){
				String license = LicenseUtil.getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = LicenseUtil.getServerLicenseCount();
				}
				Object remaining = null;
				if(license.equalsIgnoreCase("unlimited")){
					license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");
					remaining = new String("-");
				} else {
					long totalLicense = Long.parseLong(license);
					remaining = totalLicense - usedLicense;
				}
				licenseDetails.put(licenseAvailedKey, license);
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(remainingCountKey, remaining);
			}else if(licenseType.equals("T")){
				// A trial license has no purchased count, so the availed label gets the trial text
				// and the remaining label gets the days to expire.
				licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"), resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"), LicenseUtil.getDaysToExpire());
				licenseDetails.put(licenseAvailedKey, resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(remainingCountKey, LicenseUtil.getDaysToExpire());
			}else if(licenseType.equals("F")){
				String license = LicenseUtil.getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = LicenseUtil.getServerLicenseCount();
				}
				Object remaining = null;
				long totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
				licenseDetails.put(licenseAvailedKey, license);
				licenseDetails.put(managedCountKey, usedLicense);
				licenseDetails.put(remainingCountKey, remaining);
			}

			licenseDetails.put("licenseType",licenseType);
			return licenseDetails;
		}

		/**
		 * This Method marks the "Processing" servers as "Managed" and refreshes the
		 * cached mailbox table for the "UnManaged" servers
		 */
		public static void updateServerProcessStatus () {
			// Works in two phases: first servers in Processing become Managed, then the cached
			// mailbox table is refreshed for each UnManaged server. An exception in either phase
			// stops the remaining work and is only printed.
			try {
				Persistence per = CommonUtil.getPersistence();
				Criteria c = new Criteria(Column.getColumn("Servers", "STATUS"), "Processing", 0, false);
				DataObject dataObject = per.get("Servers", c);
				// changeStatus writes Managed on every row matched by the Processing criteria and
				// saves them.
				changeStatus(dataObject);
				// For each UnManaged server, its Mailbox rows, matched by SERVER_ID, are passed
				// with false to MBXLicenseUtil.manageCacheMbxTable, one server at a time.
				c = new Criteria(Column.getColumn("Servers", "STATUS"), "UnManaged", 0, false);
				dataObject = per.get("Servers", c);
				Iterator<Row> itr = dataObject.getRows("Servers");
				while (itr.hasNext()) {
					Row r = itr.next();
					MBXLicenseUtil.manageCacheMbxTable(
							CommonUtil.getPersistence().get("Mailbox",
									new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), r.get("SERVER_ID"), 0)),
							false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds the license related UI properties and updates the license status
		 * message whenever it changes
		 * 
		 * @param resourceBundle
		 * @return
		 */
		public static Map<String, Object> checkForLicenseRelatedMessage (ResourceBundle resourceBundle){
			// Returns UI properties: licenseType, the purchaseButton and getQuoteButton flags, and
			// errorMsg when the status changes. As a side effect it publishes the license status
			// message. For example, a trial with 10 days left gives the expires-in-10-days
			// warning, 0 gives the today text, and -3 gives the expired text with LICENSE_ERROR
			// style.
			Map<String, Object> licenseProps = new HashMap<>();
			String licenseExpiryMessage = "";
			String licenseStyleType = "LICENSE_WARNING";

			long daysToExpire = 0;

			// Computed once and used three times: it bypasses the free branch, skips all date
			// checks, and stops any status publishing.
			Boolean isEnterprise = getLicenseTypeString().equalsIgnoreCase("Enterprise");
			try {
				String licenseType = getLicenseType();
				licenseProps.put("licenseType", licenseType);
				// Free, non-enterprise license: the buttons are hidden for the cloud user and
				// shown otherwise. Only non-cloud users get the license-expired error.
				if (licenseType.equalsIgnoreCase("F") && !isEnterprise) {
					{
						licenseProps.put("purchaseButton", !isLog360CloudLicense());
						licenseProps.put("getQuoteButton", !isLog360CloudLicense());
						if(!isLog360CloudLicense()){
							licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");
							licenseStyleType = "LICENSE_ERROR";
						}
						daysToExpire = 0;
					}
				}else{
					String expiryDate = getExpiryDate();

					// A never expiry or Enterprise skips date parsing. Only a registered,
					// non-enterprise license with a never expiry is then checked against
					// DAYS_TO_EXPIRE from LicenseManager, using the AMS message keys.
					if (expiryDate.equalsIgnoreCase("never") || isEnterprise) {

						if(licenseType.equalsIgnoreCase("R") && expiryDate.equalsIgnoreCase("never")
								&& !isEnterprise) {
							daysToExpire = LicenseManager.getLicenseDetails().getLong("DAYS_TO_EXPIRE");
							// For example, 12 days gives the in-12-days warning and 45 days gives
							// no message. An empty message clears the published status.
							if(daysToExpire > 0 && daysToExpire < 30){
								licenseExpiryMessage = MessageFormat.format(resourceBundle.getString("erp.common.license_status_text_ams_license_expires_in_days"),daysToExpire);
							}else if(daysToExpire == 0){
								licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_ams_license_expires_today");
							}else if(daysToExpire < 0){
								licenseStyleType = "LICENSE_ERROR";
								licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_ams_license_has_expired");

							}
						}
					}else{
						// Dated licenses get their day count from calculateDaysToExpire. A trial
						// warns inside 15 days and a registered license inside 30 days.
						daysToExpire = calculateDaysToExpire(expiryDate);
						if(licenseType.equalsIgnoreCase("T"))
						{
							licenseProps.put("purchaseButton", true);
							licenseProps.put("getQuoteButton", true);
							// For example, a trial with 14 days left gets the warning, while 15
							// days leaves the message empty.
							if(daysToExpire > 0 && daysToExpire < 15){
								licenseExpiryMessage = MessageFormat.format(resourceBundle.getString("erp.common.license_status_text_evaluation_copy_expires_in_days"),daysToExpire);
							}
							// Zero and negative counts pick their own text. A negative count also
							// switches to LICENSE_ERROR style.
							if(daysToExpire == 0){
								licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_evaluation_copy_expires_today");
							}else if(daysToExpire < 0){
								licenseStyleType = "LICENSE_ERROR";
								licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");
							}

						}else if(licenseType.equalsIgnoreCase("R")) {
							if(!expiryDate.equalsIgnoreCase("never")){
								// For a registered license the buttons appear only when a message
								// applies: inside 30 days, on the last day, or after expiry.
								if(daysToExpire > 0 && daysToExpire < 30){
									licenseProps.put("purchaseButton", true);
									licenseProps.put("getQuoteButton", true);
									licenseExpiryMessage = MessageFormat.format(resourceBundle.getString("erp.common.license_status_text_license_expires_in_days"),daysToExpire);
								}
								if(daysToExpire == 0){
									licenseProps.put("purchaseButton", true);
									licenseProps.put("getQuoteButton", true);
									licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_expires_today");
								}else if(daysToExpire < 0){
									licenseProps.put("purchaseButton", true);
									licenseProps.put("getQuoteButton", true);
									licenseStyleType = "LICENSE_ERROR";
									licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");
								}
							}
						}
					}
				}
				// Publishes only when the text or style differs from the last published pair, and
				// never for Enterprise. The cached pair is updated only after updateStatusMessage
				// returns, so a failure there is retried on the next call.
				if ((!licenseExpiryMessage.equalsIgnoreCase(licenseStatusMessage)
						|| !licenseStyleType.equalsIgnoreCase(licenseStatusStyleType)) && !isEnterprise) {
					// An empty message is sent with the first flag false and empty parameters. A
					// non-empty one is sent with the flag true, MESSAGE and BOX_NAME.
					if (licenseExpiryMessage.equalsIgnoreCase("")) {
						StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", false, true,
								new JSONObject());
					} else {
						// errorMsg is set only when the status changed. Repeated calls with the
						// same message return properties without errorMsg.
						licenseProps.put("errorMsg", licenseExpiryMessage);
						JSONObject statusParams = new JSONObject();
						statusParams.put("MESSAGE", licenseExpiryMessage);
						statusParams.put("BOX_NAME", licenseStyleType);
						StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", true, true, statusParams);
					}
					licenseStatusMessage = licenseExpiryMessage;
					licenseStatusStyleType = licenseStyleType;
				}
			}catch(Exception e){e.printStackTrace();}
			return licenseProps;
		}

		/**
		 * This method is used to calculate the remaining days when the product expire.
		 * 
		 * @param expiryDate
		 * @return
		 */
		private static long calculateDaysToExpire (String expiryDate){
			// Returns 0 when the expiry text cannot be parsed. The parse happens before the
			// branch, so a bad date gives 0 even when the evaluation days are known.
			long daysToExpire = 0;
			try
			{
				long toExpire = getDaysToExpire();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
				Date dt = sdf.parse(expiryDate);
				long expiryTime = dt.getTime(); // the time when the product will expire in millis

				// Non-negative evaluation days are returned unchanged, and the date is used only
				// for already-expired licenses.
				if(toExpire>=0){ // if the remaining days to the product is greater than or equal to zero then return the remaining date
					daysToExpire=toExpire;
				}
				else{ // if the remaining days to the product is less than zero then return the remaining date by calculate the days between the expiry days and current days.
					long currentTime = System.currentTimeMillis();
					// Whole days since the epoch are compared through integer division of
					// milliseconds into hours and then days, in UTC. For example, now at hour 480
					// gives day 20 and expiry at hour 432 gives day 18, so the result is -2.
					int hr1 = (int)(currentTime/(1000 * 60 * 60));
					int hr2 = (int)(expiryTime/(1000 * 60 * 60));
					int day1 = (int) (hr1/24);
					int day2 = (int) (hr2/24);
					daysToExpire = (long) (day2 - day1);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return daysToExpire;
		}

		public static void setLicenseCountMsg (String status){
			try {
				// The field is updated only when the parameter write succeeds. On failure the
				// field keeps its old value.
				CommonUtil.updateSymParameter("LICENSE_COUNT_STATUS", status);
				licenseCountStatus = status;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static void sendLicenseExpiryAlert (JSONObject serverProps) throws Exception {
			// Enterprise licenses get no mail. A free license gets a notice at most six times,
			// counted in NOTIFIED_COUNT. A registered license gets one when 1 to 20 days remain.
			// Any other case leaves the message empty and sends nothing.
			String message = "";
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Long expirationDays = LicenseUtil.getDaysToExpire();
			if(!getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				if (LicenseUtil.getLicenseType().equals("F")) {
					message = rb.getString("erp.admin.licensemgmt.notify_you_are_using_free_text");
					String count = CommonUtil.getSymParameter("NOTIFIED_COUNT");
					// A missing parameter counts as 0. A non-numeric value makes Long.parseLong
					// throw out of this method.
					Long notifiedCount = count == null ? 0 : Long.parseLong(count);
					// For example, a stored count of 5 sends the notice and stores 6, while a
					// count of 6 clears the message, so no mail goes out.
					if (notifiedCount >= 6) {
						message = "";
					} else {
						// The counter is stored before any mail is sent, so a failed send still
						// uses up one of the six notices.
						CommonUtil.updateSymParameter("NOTIFIED_COUNT", (notifiedCount += 1) + "");
					}
				} else if (LicenseUtil.getLicenseType().equals("R") && expirationDays <= 20 && expirationDays > 0) {
					message = MessageFormat.format(rb.getString("erp.admin.licensemgmt.notify_subscription_expires_in"), expirationDays);
				}
				EmpUtil.emplog(2, "LicenseUtil sendLicenseExpiryAlert message:" + message);
				if (!message.equals("")) {
					JSONObject licenseDetails = LicenseManager.getLicenseDetails();
					String toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
					// The admin address is appended only when it differs from the license address
					// as a whole string. For example, license address A and admin address B give
					// the list A,B, and a missing license address gives B alone.
					if (serverProps.has("ADMIN_MAIL_ID") && !serverProps.optString("ADMIN_MAIL_ID", null).equals(toAddress)) {
						toAddress = toAddress == null ? serverProps.optString("ADMIN_MAIL_ID", null) : toAddress + "," + serverProps.optString("ADMIN_MAIL_ID", null);
					}
					if (toAddress != null) {
						// The joined list is split on commas again, and each address gets its own
						// mail with a single recipient.
						for (String toAddr : toAddress.split(",")) {
							SendMailAPI.sendAlertMail(new String[]{toAddr}, rb.getString("erp.admin.licensemgmt_notify_subject_license_expiry_alert"), message);
						}
					}
				}
			}
		}

		public static Map<String, Object> loadLicenseDetails (ResourceBundle resourceBundle){
			// Reads the license through Validation and builds display entries per type. A trial
			// adds the days left. A free license adds never and the counts. A registered license
			// adds the counts, a formatted expiry and licensedTo. Any exception is printed and the
			// map built so far is returned.
			Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();
			try {
				Validation validation = Validation.getInstance();
				String licenseType = validation.getUserType();
				String productName = validation.getProductName();
				long noOfDays = validation.getEvaluationDays();
				String productExpiryDate = validation.getEvaluationExpiryDate();
				String licenseTypeStr = LicenseUtil.getLicenseTypeString();
				String productVersion = LicenseUtil.getProductVersion();
				Properties props;
				String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
				// The parameter value gets a Bit suffix, for example 64 becomes 64 Bit.
				productArchitecture = productArchitecture + " Bit";
				String upgradeMsg = "";
				String noOfDaysToGo = String.valueOf(noOfDays);
				String licensedTo = validation.getCompanyName();

				// Only the Enterprise and Professional type strings are localized. Any other
				// string is shown as stored.
				if (licenseTypeStr.equalsIgnoreCase("Enterprise")) {
					licenseTypeStr = resourceBundle.getString("erp.license.text_enterprise");
				}
				if (licenseTypeStr.equalsIgnoreCase("Professional")) {
					licenseTypeStr = resourceBundle.getString("erp.license.text_professional");
				}

				// The raw type code is replaced by display text here, so the licenseType entry
				// written near the end holds that text and not R, T or F.
				if (licenseType != null && licenseType.equals("T")) {
					licenseType = resourceBundle.getString("erp.license.text_evaluation_edition_trial_version");
					upgradeMsg = resourceBundle.getString("erp.license.text_extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from")
							+ " ";
					licenseDetails.put("noOfDaysToGo", noOfDaysToGo);
				}

				else if (licenseType != null && licenseType.equals("F")) {
					licenseType = resourceBundle.getString("erp.license.text_free_license");
					noOfDaysToGo = resourceBundle.getString("erp.license.text_never");
					props = validation.getModuleProperties("Mailboxes");
					if (props != null) {
						String numberOfMailboxes = props.getProperty("NumberOfMailboxes");
						licenseDetails.put("numberOfMailboxes", numberOfMailboxes);
					}
					Properties server = validation.getModuleProperties("Servers");
					if (server != null) {
						String serverLicenseCount = server.getProperty("NumberOfServers");
						licenseDetails.put("numberOfServers", serverLicenseCount);
					}
					upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_to_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from")
							+ " ";
				}

				else if (licenseType != null && licenseType.equals("R")) {
					// The registered text combines the localized type string with the
					// registered-version label, e.g. the professional text followed by a dash and
					// the registered label.
					licenseType = licenseTypeStr + " - " + resourceBundle.getString("erp.license.text_registered_version");
					String numberOfMailboxes = null;
					props = validation.getModuleProperties("Mailboxes");
					if (props != null) {
						numberOfMailboxes = props.getProperty("NumberOfMailboxes");
						licenseDetails.put("numberOfMailboxes", numberOfMailboxes);
					}
					Properties server = validation.getModuleProperties("Servers");
					if (server != null) {
						String serverLicenseCount = server.getProperty("NumberOfServers");
						licenseDetails.put("numberOfServers", serverLicenseCount);
					}

					if (numberOfMailboxes != null) {
						// Matched exactly, in lowercase. An unlimited count gets the renewal text,
						// and a numeric count gets the upgrade text. With no Mailboxes module,
						// upgradeMsg stays empty.
						if (numberOfMailboxes.equals("unlimited")) {
							upgradeMsg = resourceBundle.getString("erp.license.text_renew_the_subscription_by_supplying_a_valid_license_file_obtained_from")
									+ " ";
						} else {
							upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_exchange_reporter_plus_to_manage_more_mailboxes_or_renew_the_subscription_supply_a_valid_license_file_obtained_from")
									+ " ";
						}
					}

					Calendar cal = Calendar.getInstance();
					StringTokenizer stt = new StringTokenizer(productExpiryDate, " ");
					// The expiry is reformatted only when the text has exactly three
					// space-separated tokens. Other text, such as never, is stored unchanged.
					if (stt.countTokens() == 3) {
						int yyyy = Integer.parseInt(stt.nextToken());
						int mm = Integer.parseInt(stt.nextToken());
						int dd = Integer.parseInt(stt.nextToken());

						cal.set(yyyy, mm, dd);

						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

						productExpiryDate = sdf.format(cal.getTime());
					}
					licenseDetails.put("productExpiryDate", productExpiryDate);
					licenseDetails.put("licensedTo", licensedTo);
				}
				// Stored as the text true or false. The restricted-mode message is added only for
				// true.
				String isDemoMode = String.valueOf(LicenseUtil.isDemo());
				licenseDetails.put("isDemoMode", isDemoMode);
				if (isDemoMode.equals("true")) {
					licenseDetails.put("demoModeMessage", resourceBundle.getString("erp.license.text_running_in_restricted_mode"));
				}
				licenseDetails.put("licenseType", licenseType);
				licenseDetails.put("supportType", LicenseManager.getPropertyValue("SupportType", "Type"));
				licenseDetails.put("upgradeMsg", upgradeMsg);
				licenseDetails.put("productName", productName);
				licenseDetails.put("productVersion", productVersion);
				licenseDetails.put("productArchitecture", productArchitecture);
				licenseDetails.put("buildNumber", LicenseUtil.getBuildNumber());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return licenseDetails;
		}

		public static Object getUIComponents () {
			// Builds the settings page data: the day choices, the expiry label key, the unlimited
			// flag and whether mail settings exist. On failure the entries written so far are
			// returned.
			JSONObject uiComponents = null;
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			try {
				uiComponents = new JSONObject();
				uiComponents.put("DAYS_ARRAY", daysArray);
				String key = rb.getString("erp.admin.licenseMgmt.notification_key");
				// The AMS label key is used only when IS_AMS_ENABLED exists and parses to true.
				if (CommonUtil.getSymParameter("IS_AMS_ENABLED") != null
						&& Boolean.valueOf(Boolean.parseBoolean(CommonUtil.getSymParameter("IS_AMS_ENABLED")))) {
					key = rb.getString("erp.admin.licenseMgmt.notification_key_ams");
				}
				// Enterprise licenses get no EXPIRY_KEY entry at all.
				if(!getLicenseTypeString().equalsIgnoreCase("Enterprise")){
					uiComponents.put("EXPIRY_KEY", key);
				}
				uiComponents.put("IS_UNLIMITED", LicenseUtil.isUnlimited());
				boolean isMailConfigured = false;
				HashMap mailServerProperties = (HashMap) MailServerUtil.getMailServerSettings();
				// Mail counts as configured whenever the settings lookup returns a map, whatever
				// its contents.
				if (mailServerProperties != null) {
					isMailConfigured = true;
				}
				uiComponents.put("IS_MAIL_CONFIGURED", isMailConfigured);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uiComponents;
		}

		public static JSONObject getAlertSettings () {
			// Reports the current alert setup. DAYS_NOTIFICATION is false when no day intervals
			// are stored. COUNT_NOTIFICATION is true exactly when MAILBOX_ALERT_COUNT exists. The
			// license admin mail defaults to an empty string.
			JSONObject alertSettings = null;
			try {
				boolean isLicenseExpNotifReqDays = true, isLicenseExpNotifReqCount = false;
				alertSettings = new JSONObject();
				JSONArray settings = getDaysBasedAlertSettings();
				if (settings.length() == 0) {
					isLicenseExpNotifReqDays = false;
				}
				alertSettings.put("DAYS_BASED_EXPIRY", settings);
				alertSettings.put("DAYS_NOTIFICATION", isLicenseExpNotifReqDays);
				String countSettings = "";
				if (CommonUtil.getSymParameter("MAILBOX_ALERT_COUNT") != null) {
					countSettings = CommonUtil.getSymParameter("MAILBOX_ALERT_COUNT");
					isLicenseExpNotifReqCount = true;
				}
				alertSettings.put("COUNT_BASED_EXPIRY", countSettings);
				alertSettings.put("COUNT_NOTIFICATION", isLicenseExpNotifReqCount);
				String licenseMailId = "";
				if (com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL") != null) {
					licenseMailId = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue("LICENSE_ADMIN_MAIL");
				}
				alertSettings.put("LICENSE_ADMIN_MAIL", licenseMailId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return alertSettings;
		}

		private static JSONArray getDaysBasedAlertSettings () {
			// Only the keys of the stored notification interval object are returned, and their
			// values are dropped. A null object or any failure gives an empty array.
			JSONArray result = new JSONArray();
			try {
				JSONObject daysBasedSettings = new JSONObject();
				daysBasedSettings = LicenseManager.getNotificationInterval();
				if (daysBasedSettings != null) {
					Iterator<String> keys = daysBasedSettings.keys();
					while (keys.hasNext()) {
						String k = keys.next().toString();
						result.put(k);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		public static void setAlertSettings (JSONObject alertSettings) throws Exception {
			// Replaces the settings rather than merging: the stored day rows and the count
			// parameter are deleted first and written again only when their flags are true. A
			// missing flag therefore turns that alert off.
			com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0])
					.delete(new Criteria(Column.getColumn(ADS_LICENSE_EXPIRATION, "IS_PRIMARY"), false, 0));
			// Expects a boolean DAYS_NOTIFICATION and a DAYS array. A non-boolean value makes the
			// cast throw after the earlier delete has already run.
			if (alertSettings.has("DAYS_NOTIFICATION") && (Boolean) alertSettings.get("DAYS_NOTIFICATION")) {
				LicenseManager.setLicenseExpiryDays(alertSettings.getJSONArray("DAYS"));
			}
			com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).delete(
					new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "MAILBOX_ALERT_COUNT", 0));
			// The count comes from COUNT_BASED_EXPIRY and is stored as text.
			if (alertSettings.has("COUNT_NOTIFICATION") && (Boolean) alertSettings.get("COUNT_NOTIFICATION")) {
				CommonUtil.updateSymParameter("MAILBOX_ALERT_COUNT", alertSettings.get("COUNT_BASED_EXPIRY").toString());
			}
			// The license mail is changed only when LICENSE_MAIL_ID is present. When absent, the
			// earlier value stays.
			if (alertSettings.has("LICENSE_MAIL_ID")) {
				com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(
						com.calvodex.ads.fw.util.CommonUtil.getProductId().toString(), "LICENSE_ADMIN_MAIL",
						alertSettings.get("LICENSE_MAIL_ID").toString());
			}
		}

		public static JSONObject getTabsData () {
			// Builds OrgData when Organizations has rows. It builds accData when the o365 account
			// table has rows and the license is not server-based. Both carry license details as
			// LicenseKey1-3 and LicenseValue1-3 pairs, the shape getLicenseDetailsJSON produces.
			JSONObject tabsData = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			try {
				if (!DBUtil.isTableEmpty("Organizations", (Criteria) null)) {
					JSONObject orgData = new JSONObject();
					orgData.put("LicenseDetails", getLicenseDetailsJSON(rb));
					orgData.put("OrgDetails", getOrganizationMap(null));
					tabsData.put("OrgData", orgData);
				}
				if (!DBUtil.isTableEmpty("O365AccountConfiguration", (Criteria) null) && !isErpServerBasedLicense()) {
					JSONObject accData = ManageLicenseHandler.getAccountsDetails();
					JSONObject LicenseDetails = (JSONObject) accData.get("LICENSE_DETAILS");
					String licenseType = getLicenseType();
					String license;
					Object remaining;

					String licenseAvailedKey = rb
							.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed");
					String managedCountKey = rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox");
					String remainingCountKey = rb
							.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license");

					license = "0";
					remaining = null;
					// The managed count comes from the account details returned by
					// ManageLicenseHandler, not from the local mailbox tables.
					String usedLicense = LicenseDetails.get("MANAGED_USER_COUNT").toString();
					// Only R and T change the defaults. For F, LicenseValue1 stays 0 and
					// LicenseValue3 becomes the text null through String.valueOf.
					if (licenseType.equals("R")) {

						license = LicenseDetails.get("PURCHASED_USER_COUNT").toString();
						remaining = LicenseDetails.get("REMAINING_USER_COUNT").toString();
						if (license.equalsIgnoreCase("unlimited")) {
							license = rb.getString("erp.admin.licenseMgmt.status_msg_unlimited");
							remaining = new String("erp.admin.licenseMgmt.status_msg_unlimited");
						}
					} else if (licenseType.equals("T")) {
						licenseAvailedKey = rb.getString("erp.admin.licenseMgmt.status_msg_license_type");
						license = rb.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial");
						remainingCountKey = rb.getString("erp.admin.licenseMgmt.status_msg_days_to_expire");
						remaining = LicenseUtil.getDaysToExpire();

					}

					LicenseDetails.put("LicenseKey1", licenseAvailedKey);
					LicenseDetails.put("LicenseKey2", managedCountKey);
					LicenseDetails.put("LicenseKey3", remainingCountKey);
					LicenseDetails.put("LicenseValue1", license);
					LicenseDetails.put("LicenseValue2", String.valueOf(usedLicense));
					LicenseDetails.put("LicenseValue3", String.valueOf(remaining));
					LicenseDetails.put("licenseType", licenseType);

					// The entry is moved from LICENSE_DETAILS to LicenseDetails, the key the org
					// data uses.
					accData.remove("LICENSE_DETAILS");
					accData.put("LicenseDetails", LicenseDetails);
					tabsData.put("accData", accData);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return tabsData;
		}

		public static JSONArray getOrganizationMap (Criteria criteria){
			// Returns one entry per organization with ID, NAME, DISPLAY_NAME, total and managed
			// counts, and a scheduler icon class. If the persistence lookup throws, the result is
			// null, because the array is created after the lookup.
			JSONArray accountsDetails = null;
			try {
				Criteria c = null;
				DataObject dao = CommonUtil.getPersistence().get("Organizations", criteria);
				accountsDetails = new JSONArray();
				Iterator<Row> iterator = dao.getRows("Organizations");
				while (iterator.hasNext()) {
					JSONObject accountMap = new JSONObject();
					Row orgRow = (Row) iterator.next();

					accountMap.put("ID", orgRow.get("ORG_ID"));
					accountMap.put("NAME", orgRow.get("ORG_NAME"));
					accountMap.put("DISPLAY_NAME", orgRow.get("DISPLAY_NAME"));
					// Server-based licenses put server counts under the mailbox key names, so the
					// UI reads the same keys in both cases.
					if (isErpServerBasedLicense()) {
						accountMap.put("TOTAL_MAILBOX_COUNT",
								MBXLicenseUtil.getServerCount((Long) orgRow.get("ORG_ID"), null));
						accountMap.put("MANAGED_MAILBOX_COUNT",
								MBXLicenseUtil.getManagedServerCount((Long) orgRow.get("ORG_ID")));
					} else {
						accountMap.put("TOTAL_MAILBOX_COUNT", getTotalMailboxCount((Long) orgRow.get("ORG_ID")));
						accountMap.put("MANAGED_MAILBOX_COUNT", getManagedMailboxCount((Long) orgRow.get("ORG_ID"), true));
					}
					String schedulerClass = "icn-scheduler";
					// An organization with a row in ERPManageLicenseConfig shows icn-scheduled.
					// All others show icn-scheduler.
					if (isLicensescheduleExists((Long) orgRow.get("ORG_ID"), "ERPManageLicenseConfig", "ORG_ID")) {
						schedulerClass = "icn-scheduled";
					}
					accountMap.put("SCHEDULER_CLASS", schedulerClass);

					accountsDetails.put(accountMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return accountsDetails;
		}

		private static boolean isLicensescheduleExists (Long orgId, String tableName, String columName){
			// Returns true when a row matches and false when none does. A lookup failure also
			// returns true, so the UI then shows the scheduled icon.
			boolean retVal = true;
			try {
				Criteria orgCrit = new Criteria(Column.getColumn(tableName, columName), orgId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, orgCrit);
				if (!dataObject.isEmpty()) {
					return retVal;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return retVal;
		}

		public static JSONObject getLicenseDetailsJSON (ResourceBundle resourceBundle) throws Exception {
			Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();
			JSONObject LicenseDetails = new JSONObject();
			// Same counting as getLicenseDetails, reshaped into numbered key and value pairs with
			// the values as strings. For example, R with a count of 100 and 40 used gives
			// LicenseValue1 100, LicenseValue2 40 and LicenseValue3 60.
			long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null);
			String licenseType = getLicenseType();
			String license = "0";
			Object remaining = null;

			String licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed");
			String managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox");
			String remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license");

			if(isErpServerBasedLicense()) {
				usedLicense = MBXLicenseUtil.getManagedServerCount(null);
				licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_server_license_availed");
				managedCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_server");
				remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_server_license");
			}
			if (licenseType.equals("R")) {

				license = getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = getServerLicenseCount();
				}
				if (license.equalsIgnoreCase("unlimited")) {
					license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");
					// An unlimited count has no remaining number, so a dash is shown.
					remaining = new String("-");
				} else {
					long totalLicense = Long.parseLong(license);
					remaining = totalLicense - usedLicense;
				}

			} else if (licenseType.equals("T")) {
				// For a trial, the first and third labels change to the license type and
				// days-to-expire texts, and the remaining value is the evaluation days.
				licenseAvailedKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type");
				license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial");
				remainingCountKey = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire");
				remaining = LicenseUtil.getDaysToExpire();

			} else if (licenseType.equals("F")) {
				license = LicenseUtil.getMailboxLicenseCount();
				if(isErpServerBasedLicense()){
					license = LicenseUtil.getServerLicenseCount();
				}
				long totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
			}
			LicenseDetails.put("LicenseKey1", licenseAvailedKey);
			LicenseDetails.put("LicenseKey2", managedCountKey);
			LicenseDetails.put("LicenseKey3", remainingCountKey);
			LicenseDetails.put("LicenseValue1", license);
			LicenseDetails.put("LicenseValue2", String.valueOf(usedLicense));
			LicenseDetails.put("LicenseValue3", String.valueOf(remaining));
			LicenseDetails.put("licenseType", licenseType);
			// Tells the UI whether the counts above are server counts or mailbox counts.
			LicenseDetails.put("isErpServerBasedLicense", isErpServerBasedLicense());

			licenseDetails.put("licenseType", licenseType);
			return LicenseDetails;
		}

		public static JSONArray getTabsDataJSONArray (JSONObject tabs){
			// Builds up to three tabs from the ids in the exchangeServer, exchangeOnline and
			// skypeServer arrays of tabs. Each tab is added only when its table has matching rows.
			// TAB_ID counts only the tabs actually added, so if no organization matches but
			// tenants do, the tenant tab gets TAB_ID 1.
			JSONArray tabList = new JSONArray();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			try {
				int i = 0;
				boolean isErpServerBasedLicense = LicenseUtil.isErpServerBasedLicense();
				// The organization filter is built from the exchangeServer ids. A missing array
				// key makes getJSONArray throw, and the tabs built so far are returned.
				Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"),
						APIUtil.getInstance().JSONArrayToList(tabs.getJSONArray("exchangeServer")).toArray(),
						8);
				if (!DBUtil.isTableEmpty("Organizations", criteria)) {
					i++;
					JSONObject tabData = new JSONObject();
					tabData.put("TAB_ID", i);
					tabData.put("TAB_NAME", rb.getString("erp.report.common.text_organization"));
					tabData.put("IS_TENANT", false);
					tabData.put("IS_SKYPE", false);
					tabData.put("IS_SERVER_LICENSE", isErpServerBasedLicense);
					JSONArray columnNameArray = new JSONArray();
					// Server-based tabs drop the action column and use the managed server heading.
					if(!isErpServerBasedLicense) {
						columnNameArray.put(rb.getString("erp.report.common.column_heading_action"));
						columnNameArray.put(rb.getString("erp.home.layout.header.heading_organisation"));
						columnNameArray.put(rb.getString("erp.admin.orgSettings.column_heading_text_display_name"));
						columnNameArray.put(rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"));
					} else {
						columnNameArray.put(rb.getString("erp.home.layout.header.heading_organisation"));
						columnNameArray.put(rb.getString("erp.admin.orgSettings.column_heading_text_display_name"));
						columnNameArray.put(rb.getString("erp.admin.licenseMgmt.status_msg_managed_server"));
					}
					tabData.put("COLUMN_NAMES", columnNameArray);
					tabData.put("LICENSE_DETAILS", getLicenseDetailsJSON(rb));
					tabData.put("EXPIRY_DATE", getDaysToExpire());
					// The same criteria limit the organization rows, so only the requested
					// organizations are listed.
					tabData.put("ACCOUNT_DETAILS", getOrganizationMap(criteria));
					tabData.put("METHOD", "/exchange/api/json/licensemgmt/manageCSVUsers");
					tabData.put("EXCLUDE_DISABLE_METHOD", "excludeDisabledMailbox");
					tabList.put(tabData);
				}
				criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"),
						APIUtil.getInstance().JSONArrayToList(tabs.getJSONArray("exchangeOnline")).toArray(),
						8);
				// Tenant and forest tabs are skipped for server-based licenses.
				if (!DBUtil.isTableEmpty("O365AccountConfiguration", criteria) && !isErpServerBasedLicense()) {
					i++;
					JSONObject tabData = new JSONObject();
					tabData.put("TAB_ID", i);
					tabData.put("TAB_NAME", rb.getString("erp.home.layout.header.heading_tenant"));
					tabData.put("IS_TENANT", true);
					tabData.put("IS_SKYPE", false);
					tabData.put("IS_SERVER_LICENSE", false);
					JSONArray columnNameArray = new JSONArray();
					columnNameArray.put(rb.getString("erp.report.common.column_heading_action"));
					columnNameArray.put(rb.getString("erp.home.layout.header.heading_tenant"));
					columnNameArray.put(rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"));
					tabData.put("COLUMN_NAMES", columnNameArray);
					JSONObject accData = ManageLicenseHandler.getAccountsDetails();
					JSONObject LicenseDetails = (JSONObject) accData.get("LICENSE_DETAILS");
					JSONArray accountData = (JSONArray) accData.get("ACCOUNT_DETAILS");
					JSONArray accountDetails = new JSONArray();
					// Keeps only accounts whose O365_ACCOUNT_ID is in the exchangeOnline list.
					// Their counts and name are copied into the ID, NAME and mailbox count keys
					// that the organization tab uses.
					for (int j = 0; j < accountData.length(); j++) {
						JSONObject AccData = accountData.getJSONObject(j);
						Long accId = (Long) AccData.get("O365_ACCOUNT_ID");
						if (APIUtil.getInstance().JSONArrayToList(tabs.getJSONArray("exchangeOnline"))
								.contains(accId)) {
							AccData.put("TOTAL_MAILBOX_COUNT", AccData.get("TOTAL_USER_COUNT").toString());
							AccData.put("MANAGED_MAILBOX_COUNT", AccData.get("MANAGED_USER_COUNT").toString());
							AccData.put("ID", accId);
							AccData.put("NAME", AccData.get("O365_ACCOUNT").toString());
							String schedulerClass = "icn-scheduler";
							if (isLicensescheduleExists((Long) AccData.get("O365_ACCOUNT_ID"),
									"O365ManageLicenseConfig", "O365_ACCOUNT_ID")) {
								schedulerClass = "icn-scheduled";
							}
							AccData.put("SCHEDULER_CLASS", schedulerClass);
							accountDetails.put(AccData);
						}
					}
					String licenseType = getLicenseType();
					String licenseAvailedKey = rb
							.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed");
					String managedCountKey = rb.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox");
					String remainingCountKey = rb
							.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license");

					String license = "0";
					Object remaining = null;
					String usedLicense = LicenseDetails.get("MANAGED_USER_COUNT").toString();
					// Here both R and F read the purchased and remaining counts from the account
					// details. getTabsData gives F no counts.
					if (licenseType.equals("R") || licenseType.equals("F")) {
						license = LicenseDetails.get("PURCHASED_USER_COUNT").toString();
						remaining = LicenseDetails.get("REMAINING_USER_COUNT").toString();

						// The remaining value is set to the resource key text itself, not a
						// translated string.
						if (license.equalsIgnoreCase("unlimited")) {
							license = rb.getString("erp.admin.licenseMgmt.status_msg_unlimited");
							remaining = new String("erp.admin.licenseMgmt.status_msg_unlimited");
						}
					} else if (licenseType.equals("T")) {
						licenseAvailedKey = rb.getString("erp.admin.licenseMgmt.status_msg_license_type");
						license = rb.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial");
						remainingCountKey = rb.getString("erp.admin.licenseMgmt.status_msg_days_to_expire");
						remaining = LicenseUtil.getDaysToExpire();

					}
					LicenseDetails.put("LicenseKey1", licenseAvailedKey);
					LicenseDetails.put("LicenseKey2", managedCountKey);
					LicenseDetails.put("LicenseKey3", remainingCountKey);
					LicenseDetails.put("LicenseValue1", license);
					LicenseDetails.put("LicenseValue2", String.valueOf(usedLicense));
					LicenseDetails.put("LicenseValue3", String.valueOf(remaining));
					LicenseDetails.put("licenseType", licenseType);
					tabData.put("LICENSE_DETAILS", LicenseDetails);
					tabData.put("ACCOUNT_DETAILS", accountDetails);
					tabData.put("METHOD", "/o365/RestAPI/WC/ManageLicense?operation=manageCSVUsers");
					tabData.put("EXPIRY_DATE", getDaysToExpire());
					tabList.put(tabData);
				}
				criteria = new Criteria(Column.getColumn("SkypeForest", "FOREST_ID"),
						APIUtil.getInstance().JSONArrayToList(tabs.getJSONArray("skypeServer")).toArray(),
						8);
				if (!DBUtil.isTableEmpty("SkypeForest", criteria) && !isErpServerBasedLicense()) {
					i++;
					JSONObject tabData = new JSONObject();
					tabData.put("TAB_ID", i);
					tabData.put("TAB_NAME", rb.getString("skype.common.tab_name_skype_forest"));
					tabData.put("IS_TENANT", false);
					tabData.put("IS_SKYPE", true);
					tabData.put("IS_SERVER_LICENSE", false);
					JSONArray columnNameArray = new JSONArray();
					columnNameArray.put(rb.getString("erp.report.common.column_heading_action"));
					columnNameArray.put(rb.getString("skype_common_forest"));
					columnNameArray.put(rb.getString("erp.admin.orgSettings.column_heading_text_display_name"));
					columnNameArray.put(rb.getString("skype_licensemgmt_header_skype_users_count"));
					// The forest tab takes its license values from the forest license utility and
					// maps its b1-b3 texts and values into the common LicenseKey and LicenseValue
					// names.
					JSONObject LicenseDetails = com.calvodex.skype.server.license.LicenseUtil
							.getLicenseDetails(rb);
					LicenseDetails.put("LicenseKey1", LicenseDetails.get("b1_txt"));
					LicenseDetails.put("LicenseKey2", LicenseDetails.get("b2_txt"));
					LicenseDetails.put("LicenseKey3", LicenseDetails.get("b3_txt"));
					LicenseDetails.put("LicenseValue1", LicenseDetails.get("b1_val"));
					LicenseDetails.put("LicenseValue2", LicenseDetails.get("b2_val"));
					LicenseDetails.put("LicenseValue3", LicenseDetails.get("b3_val"));
					LicenseDetails.put("licenseType", LicenseDetails.get("licenseType"));
					tabData.put("LICENSE_DETAILS", LicenseDetails);
					tabData.put("COLUMN_NAMES", columnNameArray);
					tabData.put("ACCOUNT_DETAILS",
							com.calvodex.skype.server.license.LicenseUtil.getForestDetailsLicIncluded(criteria));
					tabData.put("METHOD", "/o365/RestAPI/WC/ManageLicense?operation=manageCSVUsers");
					tabData.put("EXPIRY_DATE", getDaysToExpire());
					tabData.put("EXCLUDE_DISABLE_METHOD", "excludeDisabledUsers");
					tabList.put(tabData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return tabList;
		}

		public static String checkRemainingCount (String licenseCount, String account){
			// Builds a low-count alert body only for registered, mailbox-based, limited licenses,
			// and returns an empty string otherwise or for other account values. For example, a
			// license of 100 with 92 used leaves 8. A threshold of 10 gives the body, because 10
			// is at least 8, while 5 gives an empty string.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String mailBody = "";
			String licenseType = getLicenseType();
			String license = getMailboxLicenseCount();
			long usedLicense = 0;
			if (licenseType.equals("R") && !isErpServerBasedLicense() && !license.equalsIgnoreCase("unlimited")) {
				if (account.equalsIgnoreCase("Organization")) {
					usedLicense = MBXLicenseUtil.getManagedMailboxCount(null);
					Long remainingCount = Long.parseLong(license) - usedLicense;

					// A non-numeric threshold or license count makes Long.parseLong throw out of
					// this method.
					mailBody = Long.parseLong(licenseCount) >= remainingCount
							? MessageFormat.format(rb.getString("erp.admin.license.count.expiry_body_org"), licenseCount)
							: "";
				} else if (account.equalsIgnoreCase("Tenant")) {
					// Tenants are counted against the same mailbox license count, but their used
					// count is the managed o365 mailbox count.
					usedLicense = MBXLicenseUtil.getManagedO365MailboxCount();
					Long remainingCount = Long.parseLong(license) - usedLicense;
					mailBody = Long.parseLong(licenseCount) >= remainingCount ? MessageFormat
							.format(rb.getString("erp.admin.license.count.expiry_body_tenant"), licenseCount) : "";
				}
			}
			return mailBody;
		}

		public static void addSchedule (JSONObject scheduleProps, String scheduleName, String tableName,
										String columnName) throws Exception {
			// Saves a new schedule, removes the old one when SCHEDULE_ID is given, and stores the
			// link row in tableName keyed by columnName with the filter parameters. It changes
			// scheduleProps and ends by writing the new SCHEDULE_ID back into it.
			DataObject newDo = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			// The caller's name is read before it is overwritten, so DESCRIPTION keeps the plain
			// name. For example, Weekly gives SCHEDULE_NAME Weekly_ followed by the current
			// milliseconds.
			String tempScheduleName = scheduleProps.optString("SCHEDULE_NAME", scheduleName);
			scheduleProps.put("TASK_NAME", scheduleName);
			scheduleProps.put("SCHEDULE_FREQUENCY", scheduleProps.optString("SCHEDULE_FREQUENCY", null));
			scheduleProps.put("SCHEDULE_NAME", tempScheduleName + "_" + System.currentTimeMillis());
			scheduleProps.put("DESCRIPTION", tempScheduleName);
			ScheduleUtil.getScheduleTimeByTimeZone(scheduleProps, false);
			SchedulerUtil.populateScheduleTables(scheduleProps, newDo);
			// The old schedule is deleted before the new one is saved. If the save then fails,
			// neither schedule remains.
			if (scheduleProps.has("SCHEDULE_ID")) {
				com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).delete(
						new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleProps.getLong("SCHEDULE_ID"), 0));
			}
			com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).update(newDo);
			// The new schedule id is read back from newDo after the update and stored as a Long in
			// the link row below.
			String scheduleId = newDo.getFirstValue("Schedule", "SCHEDULE_ID").toString();
			Long accountId = scheduleProps.getLong(columnName);
			Criteria accountCrit = new Criteria(Column.getColumn(tableName, columnName), accountId, 0);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get(tableName, accountCrit);
			Row row;
			// One link row per account: an existing row is updated, otherwise a new row is added.
			if (dataObject.isEmpty()) {
				row = new Row(tableName);
			} else {
				row = dataObject.getFirstRow(tableName);
			}
			row.set(columnName, scheduleProps.get(columnName));
			row.set("SCHEDULE_ID", Long.parseLong(scheduleId));
			JSONObject filterParams;
			String params = scheduleProps.optString("FILTER_PARAMS", null);
			filterParams = new JSONObject();
			if (params != null) {
				filterParams = new JSONObject(params);
				// Both containers are converted so that type 10 filter values are stored as JSON
				// arrays instead of text.
				changeFilterValue("ML_CONTAINER", filterParams);
				changeFilterValue("UML_CONTAINER", filterParams);
				row.set("FILTER_PARAMS", filterParams);
			} else {
				// Without FILTER_PARAMS the column is set to null. getScheduleDetails and
				// getLicenseCriteriaMailboxIds call toString on this column when they read it.
				row.set("FILTER_PARAMS", null);
			}
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
			} else {
				dataObject.updateRow(row);
			}
			com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).update(dataObject);
			scheduleProps.put("SCHEDULE_ID", Long.parseLong(scheduleId));
		}

		public static void deleteSchedule (Long scheduleId) throws Exception {
			com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0])
					.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0));
		}

		public static void changeFilterValue (String param, JSONObject filterParams){
			// Changes filterParams in place. For each container entry whose COLUMN_TYPE text is
			// 10, the FILTER_VALUE text is parsed into an array, e.g. the text [1,2] becomes a
			// two-element array. COLUMN_TYPE must be a String, or the cast throws.
			if (filterParams.has(param)) {
				JSONArray mlContainer = (JSONArray) filterParams.get(param);
				for (int i = 0; i < mlContainer.length(); i++) {
					JSONObject containerObj = (JSONObject) mlContainer.get(i);
					Long columnType = Long.parseLong((String) containerObj.get("COLUMN_TYPE"));
					// column type 10 holds its filter value as a JSON array string
					if (columnType == 10L) {
						String filterValue = (String) containerObj.get("FILTER_VALUE");
						JSONArray filterValueArray = new JSONArray(filterValue);
						containerObj.put("FILTER_VALUE", filterValueArray);
					}
				}
			}
		}

		public static JSONArray getScheduleDetails (String reportName){
			// Uses one query that joins Organizations with their license config, schedule,
			// scheduled task, periodic and calendar rows. For each organization with a config row
			// whose REPORT_NAME matches reportName ignoring case, it adds the filters and the
			// schedule details. Any failure returns the entries collected so far.
			JSONArray jsonArray = new JSONArray();
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("Organizations"));
				Join accDetailJoin = new Join("Organizations", "ERPManageLicenseConfig",
						new String[] { "ORG_ID" }, new String[] { "ORG_ID" }, 1);
				Join scheduleDetailJoin = new Join("ERPManageLicenseConfig", "Schedule",
						new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
				Join periodicJoin = new Join("Schedule", "Periodic", new String[] { "SCHEDULE_ID" },
						new String[] { "SCHEDULE_ID" }, 1);
				Join scheduleJoin = new Join("Schedule", "Scheduled_Task", new String[] { "SCHEDULE_ID" },
						new String[] { "SCHEDULE_ID" }, 2);
				Join calendarJoin = new Join("Schedule", "Calendar", new String[] { "SCHEDULE_ID" },
						new String[] { "SCHEDULE_ID" }, 1);
				query.addJoin(accDetailJoin);
				query.addJoin(scheduleDetailJoin);
				query.addJoin(scheduleJoin);
				query.addJoin(periodicJoin);
				query.addJoin(calendarJoin);
				query.addSelectColumn(Column.getColumn((String) null, "*"));
				DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get(query);
				if (!dataObject.isEmpty()) {
					Iterator rows = dataObject.getRows("Organizations");
					while (rows.hasNext()) {
						JSONObject scheduleDetails = new JSONObject();
						Row row = (Row) rows.next();

						Long accId = (Long) row.get("ORG_ID");

						Criteria accCriteria = new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"),
								accId, 0);

						// The config row is found in the already fetched DataObject, so no further
						// database call is made per organization.
						Row scheduleRow = dataObject.getRow("ERPManageLicenseConfig", accCriteria);

						if (scheduleRow != null) {
							Long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
							scheduleDetails.put("ORG_ID", accId);
							JSONObject filterParams = new JSONObject(scheduleRow.get("FILTER_PARAMS").toString());
							if (filterParams.has("REPORT_NAME")) {
								if (filterParams.optString("REPORT_NAME",null).equalsIgnoreCase(reportName)) {

									scheduleDetails.put("FILTER_PARAMS", filterParams);
									scheduleDetails.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
									scheduleDetails.put("IS_SCHEDULED", true);
									// Schedule timing is filled from the same joined DataObject by
									// passing the schedule id.
									SchedulerUtil.getScheduleTableDetails(scheduleId, dataObject, scheduleDetails);
									jsonArray.put(scheduleDetails);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonArray;
		}

		public static JSONArray getColumnParams() throws Exception {
			// The default variant includes the four scheduler-only columns.
			return getColumnParams(false);
		}

		public static JSONArray getColumnParams(boolean isNotScheduler) throws Exception{
			// Builds filter column descriptors. COLUMN_ID and INDEX both take the array length
			// plus one before each put, numbering the columns 1 to n in order. With the scheduler
			// columns, server is 1 and the mailbox database column is 5. Without them, the mailbox
			// database column is 1.
			JSONArray cols = new JSONArray();
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
			JSONObject columnParams = new JSONObject();

			if(!isNotScheduler){
				columnParams = new JSONObject();
				columnParams.put("COLUMN_NAME", "SERVER_NAME");
				columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.server.display_name"));
				columnParams.put("TABLE_NAME", "SERVERS");
				columnParams.put("JOIN_TABLE", "SERVERS");
				columnParams.put("JOIN_COLUMN", "SERVER_ID");
				columnParams.put("INDEX", cols.length() + 1);
				columnParams.put("COLUMN_ID", cols.length() + 1);
				columnParams.put("COLUMN_TYPE", "1");
				columnParams.put("IS_SEARCH_COLUMN", true);
				cols.put(columnParams);

				columnParams = new JSONObject();
				columnParams.put("COLUMN_NAME", "DOMAIN_NAME");
				columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.domain.display_name"));
				columnParams.put("TABLE_NAME", "DOMAINS");
				columnParams.put("JOIN_TABLE", "DOMAINS");
				columnParams.put("JOIN_COLUMN", "DOMAIN_ID");
				columnParams.put("INDEX", cols.length() + 1);
				columnParams.put("COLUMN_ID", cols.length() + 1);
				columnParams.put("COLUMN_TYPE", "1");
				columnParams.put("IS_SEARCH_COLUMN", true);
				cols.put(columnParams);

				columnParams = new JSONObject();
				columnParams.put("COLUMN_NAME", "HIDDEN");
				columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.ishidden.display_name"));
				columnParams.put("TABLE_NAME", "MailboxProperties");
				columnParams.put("INDEX", cols.length() + 1);
				columnParams.put("COLUMN_ID", cols.length() + 1);
				columnParams.put("COLUMN_TYPE","2");
				columnParams.put("IS_SEARCH_COLUMN", true);
				cols.put(columnParams);

				columnParams = new JSONObject();
				columnParams.put("COLUMN_NAME", "IS_DISABLED");
				columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.isdisabled.display_name"));
				columnParams.put("TABLE_NAME", "MAILBOX");
				columnParams.put("INDEX", cols.length() + 1);
				columnParams.put("COLUMN_TYPE","2");
				columnParams.put("COLUMN_ID", cols.length() + 1);
				columnParams.put("IS_SEARCH_COLUMN", true);
				cols.put(columnParams);
			}

			columnParams = new JSONObject();
			columnParams.put("COLUMN_NAME", "PRIVATE_STORE_ID");
			columnParams.put("COLUMN_DISPLAY_NAME",
					RB.getString("erp.admin.licencemgmt.mailbox_database.display_name"));
			columnParams.put("TABLE_NAME", "PrivateStores");
			columnParams.put("JOIN_TABLE", "PrivateStores");
			columnParams.put("JOIN_COLUMN", "PRIVATE_STORE_ID");
			columnParams.put("INDEX", cols.length() + 1);
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("COLUMN_TYPE", "5");
			columnParams.put("IS_SEARCH_COLUMN", true);
			cols.put(columnParams);


			JSONObject groupMemberColumn = new JSONObject();
			groupMemberColumn.put("COLUMN_TYPE","5");
			groupMemberColumn.put("MANDATORY",false);
			groupMemberColumn.put("COLUMN_NAME", "CANONICAL_NAME");
			groupMemberColumn.put("IS_SEARCH_COLUMN", true);
			groupMemberColumn.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.organization_unit.display_name"));
			groupMemberColumn.put("TABLE_NAME","OrganizationalUnits");
			groupMemberColumn.put("JOIN_TABLE","OrganizationalUnits");
			groupMemberColumn.put("JOIN_COLUMN","CANONICAL_NAME");
			groupMemberColumn.put("COLUMN_ID", cols.length() + 1);
			groupMemberColumn.put("INDEX", cols.length()+1);
			cols.put(groupMemberColumn);

			columnParams = new JSONObject();
			columnParams.put("COLUMN_TYPE","0");
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "LAST_LOGON_TIME");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.report.mailboxes.inactiveMailboxes.report_title_inactive_mailboxes_by_last_logon_time"));
			columnParams.put("TABLE_NAME","Mailbox");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length()+1);
			cols.put(columnParams);

			columnParams = new JSONObject();
			columnParams.put("COLUMN_TYPE","0");
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "LAST_MAIL_SENT_ON");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.report.mailboxes.inactiveMailboxes.report_title_inactive_mailboxes_by_last_sent_mail"));
			columnParams.put("TABLE_NAME","Mailbox");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length()+1);
			cols.put(columnParams);

			columnParams = new JSONObject();
			columnParams.put("COLUMN_TYPE","0");
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "LAST_MAIL_RECEIVED_ON");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.report.mailboxes.inactiveMailboxes.report_title_inactive_mailboxes_by_last_received_mail"));
			columnParams.put("TABLE_NAME","Mailbox");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length()+1);
			cols.put(columnParams);

			columnParams = new JSONObject();
			columnParams.put("COLUMN_TYPE","10");
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "TYPE_ID");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.recipient_type.display_name"));
			columnParams.put("PARENT_COLUMN_NAME", "RECIPIENT_TYPE_DETAILS");
			columnParams.put("TABLE_NAME","RecipientType");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length()+1);
			cols.put(columnParams);

			columnParams = new JSONObject();
			columnParams.put("COLUMN_TYPE","1");
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "MAILBOX_DISPLAY_NAME");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.display_name"));
			columnParams.put("TABLE_NAME","Mailbox");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length()+1);
			cols.put(columnParams);


			columnParams = new JSONObject();
			columnParams.put("MANDATORY",false);
			columnParams.put("COLUMN_NAME", "DEPARTMENT_ID");
			columnParams.put("IS_SEARCH_COLUMN", true);
			columnParams.put("COLUMN_DISPLAY_NAME", RB.getString("erp.admin.licencemgmt.department_name.display_name"));
			columnParams.put("TABLE_NAME", "Departments");
			columnParams.put("COLUMN_ID", cols.length() + 1);
			columnParams.put("INDEX", cols.length() + 1);
			columnParams.put("JOIN_TABLE", "Departments");
			columnParams.put("JOIN_COLUMN", "DEPARTMENT_ID");
			columnParams.put("COLUMN_TYPE", "5");
			cols.put(columnParams);

			// Custom fields are appended after the fixed columns. A field whose type converts to
			// 9, a DATETIME field, is skipped and takes no number.
			ArrayList customList = CustomAttributeUtil.getFieldList();
			for (int i = 0; i < customList.size(); i++) {
				Properties customProp = (Properties) customList.get(i);
				columnParams = new JSONObject();

				String columnType = convertCustomFieldDataType(customProp.getProperty("DATA_TYPE"));
				if ("9".equalsIgnoreCase(columnType)) {
					continue;
				}

				columnParams.put("COLUMN_TYPE", convertCustomFieldDataType(customProp.getProperty("DATA_TYPE")));
				columnParams.put("MANDATORY", false);
				columnParams.put("COLUMN_NAME",
						CustomAttributeUtil.getColumnName(customProp.getProperty("DISPLAY_NAME")));
				columnParams.put("IS_SEARCH_COLUMN", true);
				columnParams.put("COLUMN_DISPLAY_NAME", customProp.getProperty("DISPLAY_NAME"));
				columnParams.put("TABLE_NAME", "Mailbox");
				columnParams.put("COLUMN_ID", cols.length() + 1);
				columnParams.put("INDEX", cols.length() + 1);

				cols.put(columnParams);
			}
			return cols;
		}

		public static String convertCustomFieldDataType(String dataType){
			// Maps a database type to a filter column type: NCHAR gives 1, BIGINT and INTEGER give
			// 0, BOOLEAN gives 2 and DATETIME gives 9. Any other type falls back to 1, and a null
			// type throws.
			if(dataType.equalsIgnoreCase("NCHAR")){
				return "1";
			}else if(dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")){
				return "0";
			}else if(dataType.equalsIgnoreCase("BOOLEAN")){
				return "2";
			} else if (dataType.equalsIgnoreCase("DATETIME")) {
				return "9";
			}
			return "1";
		}

		public static String getValidity(){
			// A never expiry becomes Forever. Any other text is reparsed from yyyy MM dd into MMM
			// dd yyyy. If parsing fails, the raw expiry text is returned, because it was assigned
			// before the parse.
			String expiryDate = "";
			try {
				expiryDate = getExpiryDate();
				if (expiryDate.equalsIgnoreCase("never")) {
					expiryDate = "Forever";
				} else {
					Date date = new SimpleDateFormat("yyyy MM dd").parse(expiryDate);
					expiryDate = new SimpleDateFormat("MMM dd yyyy").format(date.getTime());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return expiryDate;
		}

		public static String getManagedMailboxCount(Long id, boolean isOrg) {
			// Counts non-deleted, managed mailboxes. With an id, it counts only those of that
			// organization when isOrg is true, or that server otherwise. A null id counts all of
			// them.
			Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0);
			if(id != null){
				c = c.and(new Criteria(Column.getColumn("Mailbox", isOrg ? "ORG_ID" : "SERVER_ID"), id, 0));
			}
			c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
			return String.valueOf(CommonUtil.getCount("Mailbox", c));
		}

		public static String getTotalMailboxCount(Long org_id){
			// Counts non-deleted mailboxes, managed or not, limited to one organization when
			// org_id is given.
			Criteria c = new Criteria(Column.getColumn("Mailbox","DELETED"), false, 0);
			if(org_id != null){
				c = c.and(new Criteria(Column.getColumn("Mailbox","ORG_ID"), org_id, 0));
			}
			return String.valueOf(CommonUtil.getCount("Mailbox", c));
		}

		public static JSONArray getRecipientTypes() throws Exception {
			// Each recipient type becomes an entry with id and value both set to TYPE_ID.
			// TYPE_DISPLAY_NAME is used as a resource key, so a key missing from the bundle makes
			// getString throw.
			DataObject dObj = DataAccess.get("RecipientType", (Criteria) null);
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
			JSONArray jsonArray = new JSONArray();
			Iterator iterator = dObj.getRows("RecipientType");
			while (iterator.hasNext()) {
				Row recRow = (Row) iterator.next();
				Long type_id = (Long) recRow.get("TYPE_ID");
				String displayName = (String) recRow.get("TYPE_DISPLAY_NAME");
				JSONObject jObject = new JSONObject();
				jObject.put("id",type_id);
				jObject.put("name",RB.getString(displayName));
				jObject.put("value",type_id);
				jsonArray.put(jObject);
			}
			return jsonArray;
		}

		public static long getLicenseManageScheduleId(Long orgId) throws Exception{
			// Returns the schedule of the first config row for the organization, or -1 when it has
			// none.
			Criteria paramCriteria = new Criteria(Column.getColumn("ERPManageLicenseConfig","ORG_ID"), orgId, 0);
			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0])
					.get("ERPManageLicenseConfig", paramCriteria);
			if (!dataObject.isEmpty()) {
				Row scheduleRow = dataObject.getFirstRow("ERPManageLicenseConfig");
				return (Long) scheduleRow.get("SCHEDULE_ID");
			}

			return -1L;
		}

		public static void manageLicenseBasedOnCriteria(){
			// Runs the license management task at once for each stored config's schedule. An
			// exception stops the remaining schedules and is only printed.
			try{
				DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0])
						.get("ERPManageLicenseConfig", (Criteria) null);
				Iterator iterator = dataObject.getRows("ERPManageLicenseConfig");
				while (iterator.hasNext()) {
					Row recRow = (Row) iterator.next();
					Long scheduleId = (Long) recRow.get("SCHEDULE_ID");

					ERPLicenseManagementTask.runNow(scheduleId);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		public static ArrayList getLicenseCriteriaMailboxIds(boolean isManage) throws Exception {
			// Returns ids of mailboxes matched by the stored filters: the ML filters when isManage
			// is true, the UML filters otherwise. A server-based license always gives an empty
			// list. Ids matched by more than one config appear more than once.
			ResourceBundleMgr.getInstance().getBundle();
			ArrayList mailboxIds = new ArrayList();

			if(isErpServerBasedLicense()){
				return mailboxIds;
			}

			DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0])
					.get("ERPManageLicenseConfig", (Criteria) null);
			Iterator iterator = dataObject.getRows("ERPManageLicenseConfig");
			while (iterator.hasNext()) {
				Row scheduleRow = (Row) iterator.next();
				String filterParams = scheduleRow.get("FILTER_PARAMS").toString();
				JSONObject params = new JSONObject(filterParams);
				String tableName = "Mailbox";
				Criteria manageCrit = null;
				DataObject columns = null;
				// The custom criteria text, when present, is passed to formCriteria together with
				// the container. Otherwise getFilterCriteria builds the criteria from the
				// container alone.
				if (params.has("UML_CONTAINER") && !isManage) {
					if (params.has("UML_CUSTOM_CRIT")) {
						manageCrit = FilterUtil.formCriteria(params.getJSONArray("UML_CONTAINER"), columns,
								params.optString("UML_CUSTOM_CRIT",null));
					} else {
						manageCrit = FilterUtil.getFilterCriteria(params.getJSONArray("UML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - unmanege crit " + manageCrit);
					DataObject dObj = DataAccess.get("Mailbox", manageCrit);
					Iterator mailboxRows = dObj.getRows(tableName);
					while (mailboxRows.hasNext()) {
						Row row = (Row) mailboxRows.next();
						Long mailboxId = (Long) row.get("MAILBOX_ID");
						mailboxIds.add(mailboxId);
					}
				}
				// Mirrors the unmanage block above, using the ML container and ML custom criteria
				// instead.
				if (params.has("ML_CONTAINER") && isManage) {
					if (params.has("ML_CUSTOM_CRIT")) {
						manageCrit = FilterUtil.formCriteria(params.getJSONArray("ML_CONTAINER"), columns,
								params.optString("ML_CUSTOM_CRIT",null));
					} else {
						manageCrit = FilterUtil.getFilterCriteria(params.getJSONArray("ML_CONTAINER"), columns);
					}
					logger.log(Level.FINE, "ManageLicense Task - manege crit " + manageCrit);
					DataObject dObj = DataAccess.get("Mailbox", manageCrit);
					Iterator mailboxRows = dObj.getRows("Mailbox");
					while (mailboxRows.hasNext()) {
						Row row = (Row) mailboxRows.next();
						Long mailboxId = (Long) row.get("MAILBOX_ID");
						mailboxIds.add(mailboxId);
					}
				}
			}
			return mailboxIds;
		}

		public static void manageO365Users(Long accountId) {
			// Rebuilds the managed flags of one account's o365 users in two statements. The first
			// clears all flags, and the second sets them only for users whose OBJECT_ID matches a
			// non-deleted managed mailbox's EXT_OBJECT_ID. The order matters: reversing the steps
			// would leave every user unmanaged. Failures are only logged.
			logger.log(Level.INFO, "LicenseUtil::Manageo365Users-- Started");
			try {
				logger.log(Level.INFO, "LicenseUtil:: Manageo365Users -- unmanaging all the users");
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				String query = "update o365users set MANAGED=false where O365_ACCOUNT_ID=" + accountId
						+ " and MANAGED=true";
				relationalAPI.execute(query);
				logger.log(Level.INFO,
						"LicenseUtil:: Manageo365Users -- excution for unmanaging done -- updating managed users started");
				query = "update o365users set MANAGED=true where OBJECT_ID in (select EXT_OBJECT_ID from o365Mailboxes where O365_ACCOUNT_ID="
						+ accountId + " and DELETED=false and MANAGED=true)";
				relationalAPI.execute(query);
				logger.log(Level.INFO, "LicenseUtil:: Manageo365Users -update COMPLETED");
			} catch (Exception ex) {
				logger.log(Level.INFO, "Manageo365Users has issue " + ex);
			}
		}

		public static Long getO365AccountId(Long scheduleId) {
			// Returns the account linked to the schedule, or 0 when no config row matches or the
			// lookup fails.
			Long accountId = 0L;
			try {
				logger.log(Level.INFO,"LicenseUtil::getO365AccountId started");
				Criteria cri = new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("O365ManageLicenseConfig", cri);
				if (!dataObject.isEmpty()) {
					Row scheduleRow = dataObject.getFirstRow("O365ManageLicenseConfig");
					accountId = (Long) scheduleRow.get("O365_ACCOUNT_ID");
				}
				logger.log(Level.INFO,"LicenseUtil::getO365AccountId finished");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return accountId;
		}

		public static void manageO365UsersTable() {
			// Rebuilds the managed user flags of each account that has an o365 license config row,
			// one account at a time.
			try {
				logger.log(Level.INFO,"LicenseUtil::manageO365UsersTable started");
				DataObject o365manageLicenseDob = CommonUtil.getPersistence().get("O365ManageLicenseConfig", (Criteria) null);
				if (!o365manageLicenseDob.isEmpty()) {
					Iterator iterator = o365manageLicenseDob.getRows("O365ManageLicenseConfig");
					while (iterator.hasNext()) {
						Row manageLicenseRow = (Row) iterator.next();
						Long accountId = (Long) manageLicenseRow.get("O365_ACCOUNT_ID");
						logger.log(Level.FINE,"LicenseUtil::manageO365UsersTable managing accountId " + accountId + " started");
						manageO365Users(accountId);
						logger.log(Level.FINE,"LicenseUtil::manageO365UsersTable managing accountId " + accountId + " ended");
					}
				}
				logger.log(Level.INFO,"LicenseUtil::manageO365UsersTable ended");
			} catch (Exception ex) {
				logger.log(Level.INFO,"LicenseUtil::manageO365UsersTable have Exception: " + ex);
			}
		}


	public static void enableOrDisableCentralisedTechnicianFeature() {
		// Server-based licenses turn off the full technician feature and turn on the limited one.
		// Free licenses turn both off. All other licenses turn the full one on and leave the
		// limited one as it is. Each flag is changed only when its state differs, so unchanged
		// licenses skip the sync below.
		boolean isLicenseChanged = false;

		if (isErpServerBasedLicense() || getLicenseType().equals("F")) {
			if(isErpServerBasedLicense()) {
				if (FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED")) {

					FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
					isLicenseChanged = true;
				}
				if (!FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").getBoolean("IS_ENABLED")) {
					FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
					isLicenseChanged = true;
				}
			} else {
				if (FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED")) {

					FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
					isLicenseChanged = true;
				}
				if (FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED").getBoolean("IS_ENABLED")) {

					FeatureUtil.disableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT_LIMITED");
					isLicenseChanged = true;
				}
			}
		} else {

			if (!FeatureUtil.getFeatureDetails("CENTRALISED_TECHNICIAN_MANAGEMENT").getBoolean("IS_ENABLED")) {
				FeatureUtil.enableFeature("CENTRALISED_TECHNICIAN_MANAGEMENT");
				isLicenseChanged = true;
			}
		}
		// After any change, delegation details are published with 3 for server-based licenses or 1
		// otherwise, and a user synchronization is started.
		if (isLicenseChanged) {
			ERPPublisherImpl.updateDelegationDetails(isErpServerBasedLicense()?3:1);
			UserHandler.synchronizeNow("Centralized Tech ADSFeatures Sync", true);
		}
	}

}
