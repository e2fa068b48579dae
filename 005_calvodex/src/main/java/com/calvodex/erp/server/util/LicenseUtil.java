/*
 * Reads license state from the Wield and Validation singletons and from product.conf and demo.conf
 * under server.dir/conf, and turns it into type codes, validity and expiry checks, mailbox counts
 * and localized detail maps for display. getLicenseType reduces the user type to "T" (trial), "R"
 * (registered) or "F" (free), and most other methods branch on that code. calculateDaysToExpire
 * and getMailboxLicenseCount feed the detail builders and the banner logic in
 * checkForLicenseRelatedMessage. That banner logic keeps the last message and style it pushed in
 * static fields, so StatusMessageHandler is only called when either changes.
 * sendLicenseExpiryAlert mails warnings and keeps a stored count of free-license notices.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Validation;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class LicenseUtil {
	/**
	 * Loaded once at class initialisation from the LICENSE_COUNT_STATUS parameter and kept in step
	 * by setLicenseCountMsg.
	 */
	public static String licenseCountStatus = null;
	/**
	 * Last message pushed to StatusMessageHandler by checkForLicenseRelatedMessage. It starts
	 * null, and an empty message never equals null, so the first call always pushes.
	 */
	public static String licenseStatusMessage = null;
	/**
	 * Last banner style pushed; it starts with the same LICENSE_WARNING default that
	 * checkForLicenseRelatedMessage uses.
	 */
	public static String licenseStatusStyleType = "LICENSE_WARNING";
	static {
		licenseCountStatus = CommonUtil.getSymParameter("LICENSE_COUNT_STATUS");
	}

	/**
	 * Any user type other than R or T, null included, is reported as F, so callers only ever
	 * compare against these three codes.
	 */
	public static String getLicenseType() {
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		if ((licenseType == null)||(!(licenseType.equals("R") || licenseType.equals("T")))){
				licenseType = "F";
		}
		return licenseType;
	}

	public static String getLicenseTypeString() {
		Wield wield = Wield.getInstance();
		return wield.getLicenseTypeString();
	}

	public static long getDaysToExpire() {
		Wield wield = Wield.getInstance();
		return wield.getEvaluationDays();
	}

	public static String getExpiryDate() {
		Wield wield = Wield.getInstance();
		return wield.getEvaluationExpiryDate();
	}
	
	/**
	 * A null user type gives false. Otherwise the license passes only if it is a trial or
	 * professional one and its expiry is "never" or not yet past; a day count of 0 on the last day
	 * still counts as valid.
	 */
	public static boolean getAuditLicenseStatus() {
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		if(licenseType!= null) {
			// trial licenses pass; others need the professional edition (type 1)
			if(!licenseType.equalsIgnoreCase("T") && wield.getLicenseType() != 1) {
               return false;
			}
			// The literal "never" skips the date arithmetic entirely and counts as unexpired.
			String expiryDate = getExpiryDate();
	        if(!expiryDate.equalsIgnoreCase("never")) {
	        	long daysToExpire = calculateDaysToExpire(expiryDate);
	           if(daysToExpire >= 0) {
	        	   return true;
	           }
	           return false;
	        }
	        return true;
		}
		return false;
	}
	
	public static boolean isAuditEnabledLicense() {
		boolean retVal = Boolean.parseBoolean(CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE"));
		return retVal;
	}
	
	public static boolean isProfessionalLicense() {
		Wield wield = Wield.getInstance();
		// license type 1 is the professional edition
		return wield.getLicenseType() == 1;
	}
	
	/**
	 * Three checks run in order: an expiry of "never", then a non-negative evaluation day count,
	 * and only then a parse of the expiry in "yyyy MM dd" form compared with the clock. A date
	 * that cannot be parsed is logged and the license counts as valid.
	 */
	public static boolean isLicenseValid() {
		Wield wield = Wield.getInstance();
		String expiryDate = wield.getEvaluationExpiryDate();
		if (expiryDate != null) {
			if (expiryDate.equalsIgnoreCase("never")) {
				return true;
			}
		}
		if(wield.getEvaluationDays() >= 0) {
			return true;
		}
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
			Date expDate = sdf.parse(expiryDate);
			long expiryTime = expDate.getTime();
			// The parsed time is local midnight at the start of the expiry day, so the license
			// turns invalid from the first moment of that day.
			if(System.currentTimeMillis() >= expiryTime)
			{
				return false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public static boolean isOWALicensed() {
		Wield wield = Wield.getInstance();
		Properties owa = wield.getModuleProperties("OWA");
		// If the OWA module properties hold no "OWA" entry, parseBoolean receives null and the
		// result is false.
		boolean owaLicensed = Boolean.parseBoolean((String) owa.get("OWA"));
		return owaLicensed;
	}

	public static String getProductVersion() {
		// Reads product.version from server.dir/conf/product.conf on every call. The result is
		// null when the file or key is missing or reading fails, and the stream is closed in
		// finally either way.
		FileInputStream fileInputStr = null;
		String version = null;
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

	public static String getBuildNumber() {
		// Same read as getProductVersion but for the product.build_number key; the file is read
		// again on each call.
		FileInputStream fileInputStr = null;
		String buildNumber = null;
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

	public static boolean isDemo() {
		// True only when demo.isDemo in demo.conf equals "true" with exact case. A missing file or
		// key leaves the value null, the comparison throws, and the method ends in the catch and
		// returns false. The finally block still closes the stream after the early returns.
		FileInputStream fileInputStream = null;
		String isDemo = null;
		try {
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if (installFile.exists()) {
				fileInputStream = new FileInputStream(installFile);
				installProp.load(fileInputStream);
				isDemo = installProp.getProperty("demo.isDemo");
			}
			if (isDemo.equals("true")) {
				return true;
			} else {
				return false;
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
		return false;
	}

	public static boolean isOperatorOnlyDemo() {
		// Same flow as isDemo, but reads demo.isOperatorOnlyDemo and accepts "true" in any case.
		FileInputStream fileInputStr = null;
		String isOperatorOnlyDemo = null;
		try {
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if (installFile.exists()) {
				fileInputStr = new FileInputStream(installFile);
				installProp.load(fileInputStr);
				isOperatorOnlyDemo = installProp.getProperty("demo.isOperatorOnlyDemo");
			}
			if (isOperatorOnlyDemo.equalsIgnoreCase("true")) {
				return true;
			} else {
				return false;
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
		return false;
	}

	public static String getMailboxLicenseCount() {
		// Falls back to "25" when the license is not valid or there is no Mailboxes module.
		// Otherwise it returns whatever NumberOfMailboxes holds, which may be a number,
		// "unlimited", or null if the key is absent.
		String licenseCount = "25";//No I18N
		if (isLicenseValid()) {
			Wield wield = Wield.getInstance();
			Properties mailbox = wield.getModuleProperties("Mailboxes");
			if (mailbox != null) {
				licenseCount = (String) mailbox.get("NumberOfMailboxes");
			}
		}
		return licenseCount;
	}

	/**
	 * A trial is always unlimited, a registered license only when its count is "unlimited" in any
	 * case, and a free license never.
	 */
	public static boolean isUnlimited() {
		boolean unlimited = false;
		if (getLicenseType().equals("T")) {
			unlimited = true;
		} else if (getLicenseType().equals("R")) {
			String licenseCount = getMailboxLicenseCount();
			if (licenseCount.equalsIgnoreCase("unlimited")) {
				unlimited = true;
			}
		}
		return unlimited;
	}

	public static void changeStatus(DataObject dataObject) throws Exception {
		// Marks every Servers row in the given object Managed and writes the whole object in one
		// persistence update after the loop.
		Iterator<Row> it = dataObject.getRows("Servers");//No I18N
		while (it.hasNext()) {
			Row r = it.next();
			r.set("STATUS", "Managed");//No I18N
			dataObject.updateRow(r);
		}
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Builds an insertion-ordered map keyed by localized labels so display order follows put
	 * order. Example: a registered count of "100" with 40 managed mailboxes gives 100, 40 and 60.
	 * An "unlimited" count shows the localized unlimited text and "-" as remaining. The
	 * licenseType entry is always added last.
	 */
	public static Map<String, Object> getLicenseDetails(ResourceBundle resourceBundle) {
		long usedLicense;
		Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();
		usedLicense = MBXLicenseUtil.getManagedMailboxCount(null); //no i18N

		String licenseType = getLicenseType();
		if (licenseType.equals("R")) {
			String license = getMailboxLicenseCount();//No I18N
			Object remaining = null;

			if (license.equalsIgnoreCase("unlimited")) {//No I18N
				license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");//No I18N
				remaining = new String("-");//NO i18N
			}
			else {
				long totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
			}

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"), license);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		} else if (licenseType.equals("T")) {
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"), resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"), getDaysToExpire());
		} else if (licenseType.equals("F")) {
			String license = getMailboxLicenseCount();//No i18N
			Object remaining = null;
			// The free count also comes from getMailboxLicenseCount, so an invalid license reads
			// as 25. Remaining is not clamped: 25 allowed with 30 managed gives -5.
			long totalLicense = Long.parseLong(license);
			remaining = totalLicense - usedLicense;
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"), getMailboxLicenseCount());
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		}
		licenseDetails.put("licenseType", licenseType);//No i18N
		return licenseDetails;
	}

	/**
	 * Same branches and values as getLicenseDetails, but the result is a JSONObject, so keys are
	 * unordered and a repeated put replaces the earlier value.
	 */
	public static JSONObject getLicenseDetailsjson(ResourceBundle resourceBundle) throws Exception {
		long usedLicense;
		JSONObject licenseDetails = new JSONObject();
		usedLicense = MBXLicenseUtil.getManagedMailboxCount(null); //no i18N
		String licenseType = getLicenseType();
		if (licenseType.equals("R")) {
			String license = getMailboxLicenseCount();//No I18N
			Object remaining = null;

			if (license.equalsIgnoreCase("unlimited")) {//No I18N
				license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");//No I18N
				remaining = new String("-");//NO i18N
			}
			else {
				long totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
			}

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"), license);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		} else if (licenseType.equals("T")) {
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"), resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"), getDaysToExpire());
			// These trial puts repeat the managed count, fill the availed key with the trial text,
			// and fill the remaining key with the days to expire. Trial output therefore carries
			// the same three keys as R and F.
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"), resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), getDaysToExpire());
		} else if (licenseType.equals("F")) {
			String license = getMailboxLicenseCount();//No i18N
			Object remaining = null;
			long totalLicense = Long.parseLong(license);
			remaining = totalLicense - usedLicense;
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"), getMailboxLicenseCount());
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"), usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		}
		licenseDetails.put("licenseType", licenseType);
		return licenseDetails;
	}

	/**
	 * Works in two passes. Servers in Processing status are switched to Managed through
	 * changeStatus. Then, for each UnManaged server, its Mailbox rows are fetched by SERVER_ID and
	 * passed to manageCacheMbxTable with false. Any failure is logged and ends the remaining work.
	 */
	public static void updateServerProcessStatus() {
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Servers", "STATUS"), "Processing", QueryConstants.EQUAL, false);//No i18N
			DataObject dataObject = per.get("Servers", c);//No i18N
			changeStatus(dataObject);
			c = new Criteria(Column.getColumn("Servers", "STATUS"), "UnManaged", QueryConstants.EQUAL, false);//No i18N
			dataObject = per.get("Servers", c);//No i18N
			Iterator<Row> itr = dataObject.getRows("Servers");//No i18N
			while (itr.hasNext()) {
				Row r = itr.next();
				//excluding unmanaged mailbox count.
				MBXLicenseUtil.manageCacheMbxTable(CommonUtil.getPersistence().get("Mailbox", new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), r.get("SERVER_ID"), QueryConstants.EQUAL)), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Chooses the banner text and style and returns the type plus the button flags. Free always
	 * shows the expired error. A trial warns under 15 days left and a registered license under 30;
	 * a negative count means expired, with the error style. An expiry of "never" leaves the
	 * message empty.
	 */
	public static Map<String, Object> checkForLicenseRelatedMessage(ResourceBundle resourceBundle) {
		Map<String, Object> licenseProps = new HashMap<String, Object>();
		String licenseExpiryMessage = "";
		String licenseStyleType = "LICENSE_WARNING";
		long daysToExpire = 0l;
		try {
			String licenseType = getLicenseType();
			licenseProps.put("licenseType", licenseType);//NO I18N
			if (licenseType.equalsIgnoreCase("F")) {
				licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");//No I18N
				licenseProps.put("purchaseButton", true);//No i18N
				licenseProps.put("getQuoteButton", true);//No i18N
				licenseStyleType = "LICENSE_ERROR";//No i18N
				daysToExpire = 0l;
			}
			else {
				String expiryDate = getExpiryDate();
				if (!expiryDate.equalsIgnoreCase("never")) {//No i18N
					daysToExpire = calculateDaysToExpire(expiryDate);
					if (licenseType.equalsIgnoreCase("T")) {
						licenseProps.put("purchaseButton", true);//No i18N
						licenseProps.put("getQuoteButton", true);//No i18N
						// Example: a trial with 10 days left gets the countdown message. At 20
						// days the message stays empty with the warning style, which hides any
						// banner shown before.
						if ((daysToExpire >= 0) && (daysToExpire < 15)) {
							licenseExpiryMessage = MessageFormat.format(resourceBundle.getString("erp.common.license_status_text_evaluation_copy_expires_in_days"), daysToExpire);
						}
						else if (daysToExpire < 0) {
							licenseStyleType = "LICENSE_ERROR";
							licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");//No I18N
						}

					}
					else if (licenseType.equalsIgnoreCase("R")) {    //R
						if ((daysToExpire >= 0) && (daysToExpire < 30)) {
							licenseProps.put("purchaseButton", true);//No i18N
							licenseProps.put("getQuoteButton", true);//No i18N
							licenseExpiryMessage = MessageFormat.format(resourceBundle.getString("erp.common.license_status_text_license_expires_in_days"), daysToExpire);
						}
						else if (daysToExpire < 0) {
							licenseProps.put("purchaseButton", true);//No i18N
							licenseProps.put("getQuoteButton", true);//No i18N
							licenseStyleType = "LICENSE_ERROR";
							licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");
						}
					}
				}
			}
			// Pushes only when the message or style differs from the last push, ignoring case. An
			// empty message hides LICENSE_MESSAGE; any other message shows it with the style as
			// BOX_NAME. The statics are updated after the push, so if the push throws they keep
			// their old values and the next call tries again.
			if ((!licenseExpiryMessage.equalsIgnoreCase(licenseStatusMessage)) || (!licenseStyleType.equalsIgnoreCase(licenseStatusStyleType))) {
				if (licenseExpiryMessage.equalsIgnoreCase("")) {
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", false, true, new JSONObject());
				}
				else {
					licenseProps.put("errorMsg", licenseExpiryMessage);//No i18N
					JSONObject statusParams = new JSONObject();
					statusParams.put("MESSAGE", licenseExpiryMessage);//No i18N
					statusParams.put("BOX_NAME", licenseStyleType);//No i18N
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", true, true, statusParams);
				}
				licenseStatusMessage = licenseExpiryMessage;
				licenseStatusStyleType = licenseStyleType;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return licenseProps;
	}

	/**
	 * Prefers the evaluation day count when it is zero or more and computes from the date only
	 * when that count is negative. Epoch milliseconds are divided down to whole hours, then to
	 * whole UTC days, and subtracted. Example: expiry on UTC day 20000 with today on day 20003
	 * gives -3. A parse failure yields 0, which the banner logic treats as inside its warning
	 * window.
	 */
	private static long calculateDaysToExpire(String expiryDate) {
		long daysToExpire = 0l;
		try {
			long toExpire = getDaysToExpire();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");//no i18N
			Date dt = sdf.parse(expiryDate);
			long expiryTime = dt.getTime();
			if (toExpire >= 0) {
				daysToExpire = toExpire;
			}
			else {
				long currentTime = System.currentTimeMillis();
				int hr1 = (int) (currentTime / (60 * 60 * 1000));
				int hr2 = (int) (expiryTime / (60 * 60 * 1000));
				int day1 = hr1 / 24;
				int day2 = hr2 / 24;
				daysToExpire = day2 - day1;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return daysToExpire;
	}

	/**
	 * The stored parameter is written first; if that throws, the static field keeps its old value.
	 */
	public static void setLicenseCountMsg(String status) {
		try {
			CommonUtil.updateSymParameter("LICENSE_COUNT_STATUS", status);
			licenseCountStatus = status;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A free license produces a notice at most six times. NOTIFIED_COUNT is read as 0 when unset,
	 * and sends at counts 0 through 5 raise it to 6, after which the message stays empty. A
	 * registered license alerts only with 1 to 20 days left, and a trial never does.
	 */
	public static void sendLicenseExpiryAlert(JSONObject serverProps) throws Exception{ 
		String message = "";
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Long expirationDays = LicenseUtil.getDaysToExpire();
        if(LicenseUtil.getLicenseType().equals("F")){ // No I18N
			message = rb.getString("erp.admin.licensemgmt.notify_you_are_using_free_text");
			String count = CommonUtil.getSymParameter("NOTIFIED_COUNT");
			Long notifiedCount = count == null ? 0 : Long.parseLong(count);
			if(notifiedCount >= 6){	
				message = "";
			}else{
				CommonUtil.updateSymParameter("NOTIFIED_COUNT", (notifiedCount+1)+"");
			}
		}
		else if(LicenseUtil.getLicenseType().equals("R")){ // No I18N
                       if(expirationDays <= 20 && expirationDays > 0) {
				message = MessageFormat.format(rb.getString("erp.admin.licensemgmt.notify_subscription_expires_in"), expirationDays);
			}
		}
		EmpUtil.emplog(2, "LicenseUtil sendLicenseExpiryAlert message:"+message);
		if(!message.equals("")){
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			String toAddress = null;
			if(licenseDetails.has("LICENSE_MAIL_ID")){ //NO I18N
				toAddress = licenseDetails.getString("LICENSE_MAIL_ID"); //NO I18N
			}
			// The admin address is added only when it differs from the license mail ID, and each
			// recipient then gets a separate mail. Example: distinct license and admin addresses
			// give two mails, matching ones give one.
			if(serverProps.has("ADMIN_MAIL_ID")){ //NO I18N
				if(!serverProps.getString("ADMIN_MAIL_ID").equals(toAddress)){ //NO I18N
					toAddress = toAddress == null ? serverProps.getString("ADMIN_MAIL_ID") : (toAddress + ","+serverProps.getString("ADMIN_MAIL_ID")); //NO I18N
				}
			}
			String toAddr[] = toAddress.split(",");
			for(String toAddress1 : toAddr){
				SendMailAPI.sendAlertMail(new String[] {toAddress1},rb.getString("erp.admin.licensemgmt_notify_subject_license_expiry_alert"),message);
			}
		}
	}
	
	/**
	 * Reads through Validation instead of Wield. T adds noOfDaysToGo; F adds numberOfMailboxes; R
	 * adds productExpiryDate, licensedTo and numberOfMailboxes. The common keys are put last, so
	 * an exception in a type branch returns a map without them.
	 */
	public static Map<String, Object> loadLicenseDetails(ResourceBundle resourceBundle){
		Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();;
		try{
	        Validation validation = Validation.getInstance();
	        
			String licenseType = validation.getUserType();
			String productName = validation.getProductName();
			long noOfDays = validation.getEvaluationDays();
			String productExpiryDate = validation.getEvaluationExpiryDate();
			String licenseTypeStr = getLicenseTypeString();
			String productVersion = LicenseUtil.getProductVersion();
			String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE") ;
	        productArchitecture = productArchitecture+" Bit";
			String upgradeMsg = "";
			String noOfDaysToGo = String.valueOf(noOfDays);
			String licensedTo = validation.getCompanyName();
				
			// Enterprise and Professional both display with the localized professional label.
			if (licenseTypeStr.equalsIgnoreCase("Enterprise")||licenseTypeStr.equalsIgnoreCase("Professional")) { 
				licenseTypeStr = resourceBundle.getString("erp.license.text_professional");
			}
			
			if(licenseType != null && licenseType.equals("T")){
				licenseType = resourceBundle.getString("erp.license.text_evaluation_edition_trial_version");	
				upgradeMsg = resourceBundle.getString("erp.license.text_extend_your_trial_period_or_upgrade_to_the_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from")+" ";	
				licenseDetails.put("noOfDaysToGo",noOfDaysToGo);
			} 
			else if(licenseType != null && licenseType.equals("F")){
				licenseType = resourceBundle.getString("erp.license.text_free_license");
				noOfDaysToGo =resourceBundle.getString("erp.license.text_never");
				Properties props = validation.getModuleProperties("Mailboxes"); //NO I18N  //NO I18N 
				String numberOfMailboxes = props.getProperty("NumberOfMailboxes"); //No I18N
				upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_to_registered_version_of_this_software_by_supplying_a_valid_license_file_obtained_from")+" ";
				licenseDetails.put("numberOfMailboxes", numberOfMailboxes);//NO I18N
			} 
			else if(licenseType != null && licenseType.equals("R")){
				
				// The registered label joins the edition string and the registered-version text
				// with " - ".
				licenseType = licenseTypeStr+" - " + resourceBundle.getString("erp.license.text_registered_version");
				Properties props = validation.getModuleProperties("Mailboxes"); //NO I18N 
				String numberOfMailboxes = props.getProperty("NumberOfMailboxes"); //No I18N
				
				// An exact "unlimited" count gets the renew-only text; any other count gets the
				// upgrade-or-renew text.
				if(numberOfMailboxes.equals("unlimited")){
					upgradeMsg = resourceBundle.getString("erp.license.text_renew_the_subscription_by_supplying_a_valid_license_file_obtained_from")+" ";
				}
				else{
					upgradeMsg = resourceBundle.getString("erp.license.text_upgrade_exchange_reporter_plus_to_manage_more_mailboxes_or_renew_the_subscription_supply_a_valid_license_file_obtained_from")+" ";
				}
				
				Calendar cal  = Calendar.getInstance();;
				// Rewrites a "yyyy MM dd" expiry as "MMM dd, yyyy". A value that does not split
				// into exactly three space-separated tokens is shown unchanged.
				StringTokenizer stt = new StringTokenizer(productExpiryDate, " ");
				if(stt.countTokens() == 3){
					int yyyy = Integer.parseInt(stt.nextToken());
					int mm = Integer.parseInt(stt.nextToken());
					int dd = Integer.parseInt(stt.nextToken());
					// Calendar months are zero-based
					cal.set(yyyy, mm - 1, dd);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					productExpiryDate = sdf.format(cal.getTime()) ;
				}
				
				licenseDetails.put("productExpiryDate", productExpiryDate);//No i18N
				licenseDetails.put("licensedTo", licensedTo);//No i18N
				licenseDetails.put("numberOfMailboxes", numberOfMailboxes);//No i18N
			}
				
			// The demo flag is stored as the string "true" or "false", not as a boolean, and the
			// restricted-mode message is added only for "true".
			String isDemoMode = String.valueOf(LicenseUtil.isDemo());
			licenseDetails.put("isDemoMode",isDemoMode); //no I18N
			if (isDemoMode.equals("true")){//no i18N
				licenseDetails.put("demoModeMessage", resourceBundle.getString("erp.license.text_running_in_restricted_mode"));
			}
	        licenseDetails.put("licenseType", licenseType); //no i18N
	        licenseDetails.put("upgradeMsg", upgradeMsg); //no i18N
	        licenseDetails.put("productName", productName);//NO I18N
	        licenseDetails.put("productVersion", productVersion);//NO I18N
	        licenseDetails.put("productArchitecture",productArchitecture);//NO I18N
	        licenseDetails.put("buildNumber", LicenseUtil.getBuildNumber());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return licenseDetails;
	}
}
