/*
 * Decides how many mailboxes the installed licence allows and keeps the Servers table in line with
 * it. Licence facts come from the Wield singleton, and product or demo flags come from properties
 * files under the server.dir conf folder. The server-changing methods move Servers rows between
 * Managed and UnManaged, persist the whole DataObject, and keep the EXCEEDED_LICENSE parameter in
 * step with the managed mailbox total. licenseCheck unmanages servers until that total fits the
 * tolerance. checkForLicenseRelatedMessage caches the last banner in static fields and publishes
 * to StatusMessageHandler only when the banner changes.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class LicenseUtil
{

	/**
	 * Loaded from the LICENSE_COUNT_STATUS parameter when the class loads; setLicenseCountMsg
	 * keeps it equal to the stored value after each successful write.
	 */
	public static String licenseCountStatus = null;
	/**
	 * Starts null, so the first checkForLicenseRelatedMessage call always publishes, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static String licenseStatusMessage = null;
	/**
	 * Matches the default style in checkForLicenseRelatedMessage, so an unchanged warning style
	 * alone does not force a republish.
	 */
	public static String licenseStatusStyleType = "LICENSE_WARNING";

	/**
	 * Runs once at class load; later changes reach the field only through setLicenseCountMsg.
	 */
	static
	{
		licenseCountStatus = CommonUtil.getSymParameter("LICENSE_COUNT_STATUS");
	}

	/**
	 * Folds every user type other than "R" or "T", including null, into "F", so callers branch on
	 * exactly these three codes.
	 */
	public static String getLicenseType()
	{
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		if (licenseType == null || (!licenseType.equals("R") && !licenseType.equals("T")))
		{
			licenseType = "F";
		}
		return licenseType;
	}

	public static String getLicenseTypeString()
	{
		Wield wield = Wield.getInstance();
		return wield.getLicenseTypeString();
	}

	/**
	 * Callers treat a negative value as a signal to compute days from the expiry date string
	 * instead.
	 */
	public static long getDaysToExpire()
	{
		Wield wield = Wield.getInstance();
		return wield.getEvaluationDays();
	}

	/**
	 * Callers compare this text with "never" and otherwise parse it with the pattern "yyyy MM dd".
	 */
	public static String getExpiryDate()
	{
		Wield wield = Wield.getInstance();
		return wield.getEvaluationExpiryDate();
	}

	/**
	 * True for user type "T" or licence type code 1, but only while the expiry is "never" or the
	 * computed days remaining are zero or more. For example, -2 days returns false. A null user
	 * type returns false without reading the expiry.
	 */
	public static boolean isAuditEnabledLicense()
	{
		Wield wield = Wield.getInstance();
		String licenseType = wield.getUserType();
		if ((licenseType != null))
		{
			if (licenseType.equalsIgnoreCase("T") || wield.getLicenseType() == 1)
			{
				String expiryDate = getExpiryDate();
				if (!expiryDate.equalsIgnoreCase("never"))
				{
					long daysToExpire = calculateDaysToExpire(expiryDate);
					if (daysToExpire >= 0)
					{
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return false;

	}

	/**
	 * Same licence-code check as the second condition in isAuditEnabledLicense.
	 */
	public static boolean isProfessionalLicense()
	{
		Wield wield = Wield.getInstance();
		return wield.getLicenseType() == 1;
	}

	/**
	 * Checks in order: a "never" expiry, then non-negative Wield evaluation days, then the parsed
	 * expiry date against the clock. Returns false only when parsing succeeds and the current time
	 * has reached the expiry instant. A parse failure is printed and the licence counts as valid.
	 */
	public static boolean isLicenseValid()
	{
		Wield wield = Wield.getInstance();
		String expiryDate = wield.getEvaluationExpiryDate();
		if (expiryDate != null && expiryDate.equalsIgnoreCase("never"))
		{
			return true;
		}
		long toExpire = wield.getEvaluationDays();
		if (toExpire >= 0)
		{
			return true;
		}
		try
		{
			// Reached only when getEvaluationDays is negative; the pattern matches the one in
			// calculateDaysToExpire.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
			Date expDate = sdf.parse(expiryDate);
			long expiryTime = expDate.getTime();
			if (System.currentTimeMillis() >= expiryTime)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public static boolean isOWALicensed()
	{
		Wield wield = Wield.getInstance();
		Properties owa = wield.getModuleProperties("OWA");
		// A missing "OWA" key gives null, which Boolean.parseBoolean turns into false.
		boolean owaLicensed = Boolean.parseBoolean((String) owa.get("OWA"));
		return owaLicensed;
	}

	/**
	 * Returns product.version from conf/product.conf, or null when the file is absent or cannot be
	 * read.
	 */
	public static String getProductVersion()
	{
		String version = null;
		FileInputStream fileInputStr = null;
		try
		{
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "product.conf");
			if (installFile.exists())
			{
				fileInputStr = new FileInputStream(installFile);
				installProp.load(fileInputStr);
				version = installProp.getProperty("product.version");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// The stream is set only after the file exists, so this close runs only when it was
			// actually opened.
			if (fileInputStr != null)
			{
				try
				{
					fileInputStr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}
		return version;
	}

	/**
	 * Same file and flow as getProductVersion, reading product.build_number instead.
	 */
	public static String getBuildNumber()
	{
		String buildNumber = null;
		FileInputStream fileInputStr = null;
		try
		{
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "product.conf");
			if (installFile.exists())
			{
				fileInputStr = new FileInputStream(installFile);
				installProp.load(fileInputStr);
				buildNumber = installProp.getProperty("product.build_number");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fileInputStr != null)
			{

				try
				{
					fileInputStr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
					
				}
			
		}
		return buildNumber;
	}

	/**
	 * Only the exact lowercase "true" for demo.isDemo counts; a missing file or key returns false.
	 * Returning from inside the try still runs the finally close.
	 */
	public static boolean isDemo()
	{
		String isDemo = null;
		FileInputStream fileInputStream = null;

		try
		{
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if (installFile.exists())
			{
				fileInputStream = new FileInputStream(installFile);
				installProp.load(fileInputStream);
				isDemo = installProp.getProperty("demo.isDemo");
			}
			if ("true".equals(isDemo))
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
			
			}
		}
		return false;
	}

	/**
	 * Unlike isDemo, the flag is compared case-insensitively.
	 */
	public static boolean isOperatorOnlyDemo()
	{

		String isOperatorOnlyDemo = null;
		FileInputStream fileInputStr = null;

		try
		{
			String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "demo.conf");
			if (installFile.exists())
			{
				fileInputStr = new FileInputStream(installFile);
				installProp.load(fileInputStr);
				isOperatorOnlyDemo = installProp.getProperty("demo.isOperatorOnlyDemo");
			}
			if ("true".equalsIgnoreCase(isOperatorOnlyDemo))
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fileInputStr != null)
			{
				try
				{
					fileInputStr.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}
		return false;
	}

	/**
	 * "25" is the result when the licence is invalid or the Mailboxes module properties are null.
	 * Otherwise it is the NumberOfMailboxes text, which callers treat as either a number or
	 * "unlimited", and which is null if the key is absent.
	 */
	public static String getMailboxLicenseCount()
	{
		String licenseCount = "25";
		if (isLicenseValid())
		{
			Wield wield = Wield.getInstance();
			Properties mailbox = wield.getModuleProperties("Mailboxes");
			if (mailbox != null)
			{
				licenseCount = (String) mailbox.get("NumberOfMailboxes");
			}
		}
		return licenseCount;
	}

	/**
	 * "T" is always unlimited. "R" is unlimited only when the mailbox count text is "unlimited" in
	 * any case. "F" never is.
	 */
	public static boolean isUnlimited()
	{
		boolean unlimited = false;
		if (getLicenseType().equals("T"))
		{
			unlimited = true;
		}
		else if (getLicenseType().equals("R"))
		{
			String licenseCount = getMailboxLicenseCount();
			if (licenseCount.equalsIgnoreCase("unlimited"))
			{
				unlimited = true;
			}
		}
		return unlimited;
	}

	/**
	 * Marks every Servers row in the given object Managed and persists the whole object. Callers
	 * pass objects already limited to the rows they want flipped.
	 */
	public static void changeStatus(DataObject dataObject) throws Exception {
		Iterator<Row> it = dataObject.getRows("Servers");
		while (it.hasNext()) {
			Row r = it.next();
			r.set("STATUS", "Managed");

			dataObject.updateRow(r);
		}
		CommonUtil.getPersistence().update(dataObject);
	}

	/**
	 * Builds a display map keyed by localized labels. LinkedHashMap keeps insertion order for
	 * rendering. Used mailboxes are the sum of both managed counts; for example, with "R", a count
	 * of "100" and 30 used, the remaining entry is 70.
	 */
	public static Map<String, Object> getLicenseDetails(ResourceBundle resourceBundle)
	{
		Map<String, Object> licenseDetails = new LinkedHashMap<String, Object>();

		long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null)
				+ O365LicenseUtil.getManagedMailboxCount(null);
		String licenseType = LicenseUtil.getLicenseType();

		if (licenseType.equals("R"))
		{

			String license = LicenseUtil.getMailboxLicenseCount();
			long totalLicense = 0;
			Object remaining = null;
			// Unlimited licences show the localized "unlimited" text and "-" instead of a number.
			if (license.equalsIgnoreCase("unlimited"))
			{
				license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");
				remaining = new String("-");

			}
			else
			{
				// Not caught here, so non-numeric count text makes the whole call throw
				// NumberFormatException.
				totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
			}
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"),
					license);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);

		}
		else if (licenseType.equals("T"))
		{

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"),
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"),
					getDaysToExpire());

		}
		else if (licenseType.equals("F"))
		{

			String license = LicenseUtil.getMailboxLicenseCount();
			long totalLicense = 0;
			Object remaining = null;
			// Remaining goes negative when used mailboxes exceed the count; for example, 25 - 30
			// gives -5.
			totalLicense = Long.parseLong(license);
			remaining = totalLicense - usedLicense;

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"),
					LicenseUtil.getMailboxLicenseCount());
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		}
		// The raw type code is added under a fixed, non-localized key for callers to branch on.
		licenseDetails.put("licenseType", licenseType);
		return licenseDetails;
	}

	/**
	 * Same computation as getLicenseDetails, producing a JSONObject and declaring Exception
	 * instead of a map.
	 */
	public static JSONObject getLicenseDetailsjson(ResourceBundle resourceBundle) throws Exception
	{
		JSONObject licenseDetails = new JSONObject();

		long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null)
				+ O365LicenseUtil.getManagedMailboxCount(null);
		String licenseType = LicenseUtil.getLicenseType();

		if (licenseType.equals("R"))
		{

			String license = LicenseUtil.getMailboxLicenseCount();
			long totalLicense = 0;
			Object remaining = null;
			if (license.equalsIgnoreCase("unlimited"))
			{
				license = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_unlimited");
				remaining = new String("-");

			}
			else
			{
				totalLicense = Long.parseLong(license);
				remaining = totalLicense - usedLicense;
			}
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"),
					license);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);

		}
		else if (licenseType.equals("T"))
		{

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type"),
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_days_to_expire"),
					getDaysToExpire());

			// JSONObject.put overwrites existing keys, so repeated keys keep the later value. For
			// a trial, the availed entry holds the trial text and the remaining entry holds the
			// days to expire.
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"),
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_license_type_text_trial"));
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), getDaysToExpire());

		}
		else if (licenseType.equals("F"))
		{

			String license = LicenseUtil.getMailboxLicenseCount();
			long totalLicense = 0;
			Object remaining = null;
			totalLicense = Long.parseLong(license);
			remaining = totalLicense - usedLicense;

			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_mailbox_license_availed"),
					LicenseUtil.getMailboxLicenseCount());
			licenseDetails.put(resourceBundle.getString("erp.admin.licenseMgmt.status_msg_managed_mailbox"),
					usedLicense);
			licenseDetails.put(
					resourceBundle.getString("erp.admin.licenseMgmt.status_msg_remaining_mailbox_license"), remaining);
		}
		licenseDetails.put("licenseType", licenseType);

		return licenseDetails;
	}

	/**
	 * Manages the given servers only if they fit. When unlimited, all selected UnManaged rows
	 * become Managed. Under a limited "R" licence, the selected UnManaged mailbox counts are
	 * summed and compared with the unused licences as a whole. For example, a count of 100 with 60
	 * managed leaves 40, so servers of 25 and 10 (35) are all managed. Returns null for a limited
	 * "F" licence or on exception.
	 */
	public static String updateManagedServers(ResourceBundle resourceBundle, Long[] servers)
	{
		String statusMessage = null;
		try
		{
			Persistence per = CommonUtil.getPersistence();
			// The criteria is on SERVER_ID and built from the servers array, so only the requested
			// rows are loaded.
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), servers, 8);
			DataObject dataObject = per.get("Servers", c);
			boolean unlimited = isUnlimited();
			if (unlimited)
			{
				Iterator<Row> iterator = dataObject.getRows("Servers");
				while (iterator.hasNext())
				{
					Row serverRow = iterator.next();
					if (serverRow.get("STATUS").equals("UnManaged"))
					{
						serverRow.set("STATUS", "Managed");
						dataObject.updateRow(serverRow);
					}
				}
				per.update(dataObject);
				// Reports the number of IDs passed in, including rows that were already Managed.
				statusMessage = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_servers_managed") + " : "
						+ servers.length;
			}
			else if (LicenseUtil.getLicenseType().equals("R"))
			{
				long mailboxCount = 0;
				long licenseCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				// The unused count subtracts only the MBXLicenseUtil managed count.
				long unUsedLicenseCount = licenseCount - MBXLicenseUtil.getManagedMailboxCount(null);

				Iterator<Row> iterator = dataObject.getRows("Servers");
				while (iterator.hasNext())
				{
					Row serverRow = iterator.next();
					if (serverRow.get("STATUS").equals("UnManaged"))
					{
						mailboxCount = mailboxCount + (Long) serverRow.get("MAILBOX_COUNT");
					}
				}
				if (unUsedLicenseCount >= mailboxCount)
				{
					// The first pass used up the iterator, so a fresh one is needed to apply the
					// changes.
					iterator = dataObject.getRows("Servers");
					while (iterator.hasNext())
					{
						Row serverRow = iterator.next();
						if (serverRow.get("STATUS").equals("UnManaged"))
						{
							serverRow.set("STATUS", "Managed");
							dataObject.updateRow(serverRow);
						}
					}
					per.update(dataObject);
					statusMessage = resourceBundle.getString("erp.admin.licenseMgmt.status_msg_servers_managed") + " : "
							+ servers.length;
				}
				else
				{
					statusMessage = resourceBundle
							.getString("erp.admin.licenseMgmt.status_msg_do_not_have_license_to_manage_more_servers");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return statusMessage;
	}

	/**
	 * Marks the given servers UnManaged. If any row matched, it resets EXCEEDED_LICENSE from
	 * "true" to "false". Failures are printed and swallowed.
	 */
	public static void updateUnManagedServers(Long[] servers)
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			boolean isUpdated = false;
			DataObject dataObject = per.get("Servers", (Criteria) null);
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), servers, 8);
			// The whole table is loaded and the ID criteria is applied to the in-memory rows.
			Iterator<Row> iterator = dataObject.getRows("Servers", c);
			while (iterator.hasNext())
			{
				isUpdated = true;
				Row serverRow = iterator.next();
				serverRow.set("STATUS", "UnManaged");
				dataObject.updateRow(serverRow);
			}
			per.update(dataObject);
			if (isUpdated)
			{
				String isLicenseExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
				if (isLicenseExceeded != null && isLicenseExceeded.equals("true"))
				{
					CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Acts only for "R". Every server is first written as UnManaged, then changeStatus marks the
	 * same rows Managed and writes again, so all servers end Managed. After that the exceeded flag
	 * is cleared and the default schedules are enabled.
	 */
	public static void licenseUpdate()
	{
		try
		{
			if (getLicenseType().equals("R"))
			{
				Persistence per = CommonUtil.getPersistence();
				DataObject dataObject = per.get("Servers", (Criteria) null);
				Iterator<Row> it = dataObject.getRows("Servers");
				while (it.hasNext()) {
					Row r = it.next();
					r.set("STATUS", "UnManaged");
					dataObject.updateRow(r);
				}

				per.update(dataObject);
				changeStatus(dataObject);

				String isLicenseExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
				if (isLicenseExceeded != null && isLicenseExceeded.equals("true"))
				{
					CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
				}
				ScheduleStatus.enableDefaultSchedules();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Rows in Processing are made Managed. Then, for each UnManaged server, its Mailbox rows are
	 * loaded, one query per server, and passed to MBXLicenseUtil.manageCacheMbxTable with false.
	 */
	public static void updateServerProcessStatus()
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("Servers", "STATUS"), "Processing", 0, false);
			DataObject dataObject = per.get("Servers", c);
			changeStatus(dataObject);
			c = new Criteria(Column.getColumn("Servers", "STATUS"), "UnManaged", 0, false);
			dataObject = per.get("Servers", c);
			for (Iterator<Row> itr = dataObject.getRows("Servers"); itr.hasNext();)
			{
				Row r = (Row) itr.next();
				DataObject mbxdo = CommonUtil.getPersistence().get("Mailbox",
						new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), r.get("SERVER_ID"), 0));
				MBXLicenseUtil.manageCacheMbxTable(mbxdo, false);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs for a limited "R" licence, or a "T" licence whose count text is not "unlimited". It
	 * repeatedly unmanages one server until the Managed mailbox total is at most the tolerance
	 * limit. Then it sets EXCEEDED_LICENSE to "true" if the total is still above the licence
	 * count, or to "false" otherwise.
	 */
	public static void licenseCheck()
	{
		try
		{
			boolean unLimited = isUnlimited();
			String licenseStatus = getMailboxLicenseCount();
			if ((!unLimited && getLicenseType().equals("R"))
					|| (getLicenseType().equals("T") && (!licenseStatus.equalsIgnoreCase("unlimited"))))
			{
				long mailboxCount = 0;
				long maxLicenseCount = 0;
				// The count text cannot be "unlimited" here; null or other text throws
				// NumberFormatException, which is printed by the outer catch.
				long licenseCount = Long.parseLong(getMailboxLicenseCount());
				// Servers are unmanaged only once the count goes 20% beyond the licensed limit
				maxLicenseCount = licenseCount + (Math.round(licenseCount * 0.2));
				Persistence per = CommonUtil.getPersistence();
				Criteria c = new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0,
						false);
				DataObject dataObject = per.get("Servers", c);
				boolean checkLicenseCount = true;
				do
				{
					mailboxCount = 0;
					// The criteria is evaluated against the in-memory rows, so a row just set to
					// UnManaged drops out of the next pass. The loop ends once the total is at
					// most the limit, and an empty set sums to 0.
					Iterator<Row> iterator = dataObject.getRows("Servers", c);
					while (iterator.hasNext())
					{
						Row serverRow = iterator.next();
						mailboxCount = mailboxCount + (Long) serverRow.get("MAILBOX_COUNT");
					}
					if (mailboxCount > maxLicenseCount)
					{
						// The excess is measured against the licence count, not the tolerance.
						// Example: count 100 and managed servers of 50, 40 and 45 give 135, above
						// 120, so the excess is 35. The candidates leave 15, 5 and 10, so the 40
						// server is unmanaged, leaving 95.
						long exceededLicense = mailboxCount - licenseCount;
						long smallestDifference = Long.MAX_VALUE;
						Row serverRowToUnmanage = null;
						iterator = dataObject.getRows("Servers", c);
						while (iterator.hasNext())
						{
							Row serverRow = iterator.next();
							long count = (long) serverRow.get("MAILBOX_COUNT");
							// Only a server that alone covers the excess is a candidate; the
							// smallest surplus wins.
							if (count >= exceededLicense)
							{
								long difference = count - exceededLicense;
								if (difference < smallestDifference)
								{
									smallestDifference = difference;
									serverRowToUnmanage = serverRow;
								}
							}
						}
						if (serverRowToUnmanage != null)
						{
							serverRowToUnmanage.set("STATUS", "UnManaged");
							dataObject.updateRow(serverRowToUnmanage);
							// The whole object is persisted after each single change, so progress
							// survives a later failure in the loop.
							per.update(dataObject);
							String isLicenseExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
							if (isLicenseExceeded != null && isLicenseExceeded.equals("true"))
							{
								CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
							}
						}
						else
						{
							// No single server covers the excess, so the first Managed row is
							// unmanaged and the loop re-sums.
							Row serverRow = dataObject.getRow("Servers", c);
							if (serverRow != null)
							{
								serverRow.set("STATUS", "UnManaged");
								dataObject.updateRow(serverRow);
								per.update(dataObject);
								String isLicenseExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
								if (isLicenseExceeded != null && isLicenseExceeded.equals("true"))
								{
									CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
								}
							}
						}
					}
					else
					{
						checkLicenseCount = false;
					}
				}
				while (checkLicenseCount);

				// Between the licence count and the tolerance, for example 110 with a count of
				// 100, servers stay Managed but the flag becomes "true". A null parameter is never
				// written.
				String exceededLicense = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
				if (mailboxCount > licenseCount)
				{
					if (exceededLicense != null && exceededLicense.equals("false"))
					{
						CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "true");
					}
				}
				else
				{
					if (exceededLicense != null && exceededLicense.equals("true"))
					{
						CommonUtil.updateSymParameter("EXCEEDED_LICENSE", "false");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Chooses a banner from the licence type and days left. "F" is always shown as expired. "T"
	 * warns from 0 to 14 days, "R" warns from 0 to 29 days, and a negative value is an error. An
	 * expiry of "never" gives no message. The returned map holds only the button flags the page
	 * should show.
	 */
	public static Map<String, Object> checkForLicenseRelatedMessage(ResourceBundle resourceBundle)
	{
		Map<String, Object> licenseProps = new HashMap<>();
		String licenseExpiryMessage = "";
		String licenseStyleType = "LICENSE_WARNING";
		long daysToExpire = 0;
		try
		{
			String licenseType = getLicenseType();
			if (licenseType.equalsIgnoreCase("F"))
			{
				licenseExpiryMessage = resourceBundle.getString("erp.common.license_status_text_license_has_expired");
				licenseProps.put("purchaseButton", true);
				licenseProps.put("getQuoteButton", true);
				licenseStyleType = "LICENSE_ERROR";
				daysToExpire = 0;
			}
			else
			{
				String expiryDate = getExpiryDate();
				if (!expiryDate.equalsIgnoreCase("never"))
				{
					daysToExpire = calculateDaysToExpire(expiryDate);

					if (licenseType.equalsIgnoreCase("T"))
					{
						licenseProps.put("purchaseButton", true);
						licenseProps.put("getQuoteButton", true);
						// A trial with 15 or more days left keeps an empty message, but the
						// buttons are still offered.
						if (daysToExpire >= 0 && daysToExpire < 15)
						{
							licenseExpiryMessage = MessageFormat.format(
									resourceBundle.getString("erp.common.license_status_text_evaluation_copy_expires_in_days"),
									daysToExpire);
						}
						else if (daysToExpire < 0)
						{
							licenseStyleType = "LICENSE_ERROR";
							licenseExpiryMessage = resourceBundle
									.getString("erp.common.license_status_text_license_has_expired");
						}
					}
					else if (licenseType.equalsIgnoreCase("R"))
					{
						if (daysToExpire >= 0 && daysToExpire < 30)
						{
							licenseProps.put("purchaseButton", true);
							licenseProps.put("getQuoteButton", true);
							licenseExpiryMessage = MessageFormat.format(
									resourceBundle.getString("erp.common.license_status_text_license_expires_in_days"),
									daysToExpire);
						}
						else if (daysToExpire < 0)
						{
							licenseProps.put("purchaseButton", true);
							licenseProps.put("getQuoteButton", true);
							licenseStyleType = "LICENSE_ERROR";
							licenseExpiryMessage = resourceBundle
									.getString("erp.common.license_status_text_license_has_expired");
						}
					}
				}
			}
			// The comparison ignores case, so differences only in letter case do not republish.
			if ((!licenseExpiryMessage.equalsIgnoreCase(licenseStatusMessage))
					|| (!licenseStyleType.equalsIgnoreCase(licenseStatusStyleType)))
			{
				// An empty message hides the banner through the false flag instead of publishing
				// empty text.
				if (licenseExpiryMessage.equalsIgnoreCase(""))
				{
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", false, true,
							new JSONObject());
				}
				else
				{
					JSONObject statusParams = new JSONObject();
					statusParams.put("MESSAGE", licenseExpiryMessage);
					statusParams.put("BOX_NAME", licenseStyleType);
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_MESSAGE", true, true, statusParams);
				}

				// The cache is updated only after publishing succeeds, so an exception before this
				// point makes the next call try again.
				licenseStatusMessage = licenseExpiryMessage;
				licenseStatusStyleType = licenseStyleType;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return licenseProps;
	}

	/**
	 * The expiry string is parsed first, so a parse failure returns 0 even when Wield reports
	 * days. Non-negative Wield days are used as they are. Otherwise the result is whole-day
	 * difference of epoch millis truncated to hours and then to days, so the day boundaries follow
	 * UTC. For example, expiry day 19000 and current day 19003 give -3.
	 */
	private static long calculateDaysToExpire(String expiryDate)
	{
		long daysToExpire = 0;
		try
		{
			long toExpire = getDaysToExpire();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd");
			Date dt = sdf.parse(expiryDate);
			long expiryTime = dt.getTime();
			if (toExpire >= 0)
			{
				daysToExpire = toExpire;
			}
			else
			{
				long currentTime = System.currentTimeMillis();
				int hr1 = (int) (currentTime / (1000 * 60 * 60));
				int hr2 = (int) (expiryTime / (1000 * 60 * 60));
				int day1 = (hr1 / 24);
				int day2 = (hr2 / 24);
				daysToExpire = day2 - day1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return daysToExpire;
	}

	/**
	 * Sums MAILBOX_COUNT over Managed Servers rows. A null count on a Managed row would fail the
	 * unboxing.
	 */
	public static Long getMailboxCount() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Criteria crit = new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0);
		DataObject dataObject = per.get("Servers", crit);
		long mailboxCount = 0;
		Iterator<Row> iterator = dataObject.getRows("Servers", crit);
		while (iterator.hasNext())
		{
			Row serverRow = iterator.next();
			mailboxCount = mailboxCount + (Long) serverRow.get("MAILBOX_COUNT");
		}
		return mailboxCount;
	}

	/**
	 * Builds the HTML or plain warning text. It is empty when there are no servers, when any
	 * server is Processing, or when unlimited with servers managed. Unlimited with nothing managed
	 * returns the "stopped" text with a link to the licence page.
	 */
	private static String getLicenseWarningMessage(ResourceBundle rb) throws Exception
	{
		String message = "";
		boolean flag = false;
		boolean isProcessing = false;
		long mailboxCount = getMailboxCount();
		DataObject serverDataObject = CommonUtil.getPersistence().get("Servers", (Criteria) null);
		if (serverDataObject != null && serverDataObject.size("Servers") <= 0)
		{
			return message;
		}
		for (Iterator<Row> iterator = serverDataObject.getRows("Servers"); iterator.hasNext();)
		{
			Row serverRow = iterator.next();
			String status = (String) serverRow.get("STATUS");
			if (status.equalsIgnoreCase("Processing"))
			{
				isProcessing = true;
				break;
			}
		}
		if (isProcessing)
		{
			return message;
		}
		if (isUnlimited() && mailboxCount == 0)
		{
			message = rb.getString("erp.common.license_warning_text_data_gathering_stopped_as_servers_have_been_unmanaged") + "<span class='greenlinktxt'> <a href='"
					+ "License.do?selectedTab=admin&selectedTile=License" + "'>"
					+ rb.getString("erp.support.supportPage.click_here_text") + "</a></span>";
			return message;
		}
		else if (isUnlimited())
		{
			return message;
		}
		String isExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
		long licenseCount = Long.parseLong(getMailboxLicenseCount());
		// These derive the near-limit warning. Example: count 100 and 85 managed give a minimum of
		// 80 and a limit of 16, so the warning says 16 more mailboxes would exceed the licence.
		long minLicenseCount = licenseCount - (Math.round(licenseCount * 0.2));
		long limitCount = licenseCount - mailboxCount + 1;
		if (mailboxCount == 0)
		{
			for (Iterator<Row> iterator = serverDataObject.getRows("Servers"); iterator.hasNext();)
			{
				Row serverRow = iterator.next();
				long count = (long) serverRow.get("MAILBOX_COUNT");
				// With nothing managed, the text depends on whether at least one server alone fits
				// within the licence count.
				if (count <= licenseCount)
				{
					flag = true;
					break;
				}
			}
			if (flag)
			{
				message = rb.getString("erp.common.license_warning_text_data_gathering_stopped_as_servers_have_been_unmanaged") + "<span class='greenlinktxt'> <a href='"
						+ "License.do?selectedTab=admin&selectedTile=License" + "'>"
						+ rb.getString("erp.support.supportPage.click_here_text") + "</a></span>";
				return message;
			}
			else
			{
				message = rb.getString(
						"erp.common.license_warning_text_data_gathering_stopped_as_your_license_limit_exceeded_please_upgrade_your_license");
				return message;
			}
		}
		else if (mailboxCount >= minLicenseCount && (!isExceeded.equals("true")) && limitCount < 200 && limitCount > 0)
		{
			message = MessageFormat.format(
					rb.getString("erp.common.license_warning_text_license_count_will_exceed_if_an_additional_mailboxes_are_created"),
					limitCount);
		}
		else if (isExceeded.equals("true"))
		{
			message = rb.getString("erp.common.license_warning_text_license_count_reached_upgrade_your_license");
		}
		return message;
	}

	/**
	 * Gives the severity for the same cases as getLicenseWarningMessage, without the Processing
	 * check. INFO means unlimited with nothing managed, or a server that fits. SEVERE means no
	 * server fits, or the flag is "true". WARNING covers any other limited case with mailboxes
	 * managed, even when the warning text is empty.
	 */
	private static String getLicenseMessageStyle() throws Exception
	{
		String message = "";
		long mailboxCount = getMailboxCount();
		String isExceeded = CommonUtil.getSymParameter("EXCEEDED_LICENSE");
		DataObject serverDataObject = CommonUtil.getPersistence().get("Servers", (Criteria) null);
		if (isUnlimited() && mailboxCount == 0)
		{
			return "INFO";
		}
		else if (isUnlimited())
		{
			return message;
		}
		long licenseCount = Long.parseLong(getMailboxLicenseCount());
		if (mailboxCount == 0)
		{
			boolean flag = false;
			for (Iterator<Row> iterator = serverDataObject.getRows("Servers"); iterator.hasNext();)
			{
				Row serverRow = iterator.next();
				long count = (long) serverRow.get("MAILBOX_COUNT");
				if (count <= licenseCount)
				{
					flag = true;
					break;
				}
			}
			if (flag)
			{
				return "INFO";
			}
			else
			{
				return "SEVERE";
			}
		}
		else if (!isExceeded.equals("true"))
		{
			return "WARNING";
		}
		else if (isExceeded.equals("true"))
		{
			return "SEVERE";
		}
		return message;
	}

	/**
	 * The parameter is written before the field, so a failed write leaves the cached field
	 * unchanged.
	 */
	public static void setLicenseCountMsg(String status)
	{
		try
		{
			CommonUtil.updateSymParameter("LICENSE_COUNT_STATUS", status);
			licenseCountStatus = status;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
