/*
 * Reads and writes the admin server settings: the mail server configuration, the downtime alarm
 * switch and the license-expiry notification task. getSettings builds a JSON view for the client
 * from MailHandler, DownTimeAlarm and the Scheduled_Task row, and returns whatever it managed to
 * build if a step fails. updateSettings takes that same shape back and sends a test mail with the
 * submitted mail settings first. It then toggles the alarm and the task, and finally refreshes the
 * AlertMailer session. Because sendTestMail throws on failure, a failed mail leaves the alarm and
 * task unchanged.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.alert.AlertMailer;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerHandler {
	
	public static final String LICENSE_EXPIRY_NOTIFY_TASK = "LicenseExpiryTask";
	
	/**
	 * Values of the ADMIN_STATUS column of the license-expiry Scheduled_Task row. Only 3 is read
	 * as enabled, and 4 is what disabling writes.
	 */
	public static final int ADMIN_STATUS_ENABLE = 3;
	public static final int ADMIN_STATUS_DISABLE = 4;
	
	private static Logger logger = Logger.getLogger("O365Logger");

	public static JSONObject getSettings() {
		JSONObject settings = new JSONObject();
		try {
			I18N.getInstance().getBundle();
			JSONObject mailSettings = MailHandler.getMailSettings();
			
			JSONArray connectionSecurity = new JSONArray();
			JSONObject connSecurities = MailHandler.getConnectionSecurity();
			Iterator secs = connSecurities.keys();
			// Stays -1 when no option's label equals "none", ignoring case. If several match, the
			// last one iterated wins.
			int DEF_CONNECTION_SECURITY_ID = -1;
			while(secs.hasNext()) 
			{
			    String sec = secs.next().toString();
			    JSONObject secObject = new JSONObject();
			    secObject.put("CLIENT_VALUE", connSecurities.get(sec));
			    // Keys are parsed as ints here. A non-numeric key whose label is "none" throws,
			    // and the catch then returns settings without MAIL_SETTINGS.
			    if(connSecurities.getString(sec).equalsIgnoreCase("none")) {
			    	DEF_CONNECTION_SECURITY_ID = Integer.parseInt(sec);
			    }
			    secObject.put("SERVER_VALUE", sec);
			    connectionSecurity.put(secObject);
			    }
			
			// Fills in the default only when the stored settings have no security choice of their
			// own.
			if(!mailSettings.has("CONNECTION_SECURITY_ID")) {
				mailSettings.put("CONNECTION_SECURITY_ID", DEF_CONNECTION_SECURITY_ID);
			}
			
			// Never send the stored mail password back to the client
			if(mailSettings.has("PASSWORD")) {
				mailSettings.put("PASSWORD", "");
			}
			
			settings.put("MAIL_SETTINGS", mailSettings);
			settings.put("ENABLE_DOWNTIME_ALARM", isDowntimeAlarmEnabled());
			settings.put("ENABLE_LICENSE_EXPIRY", isLicenseExpiryEnabled());
			settings.put("CONNECTION_SECURITIES",connectionSecurity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return settings;
	}
	
	public static void updateSettings(JSONObject serverSettings) throws Exception {
		JSONObject mailSettings = serverSettings.getJSONObject("MAIL_SETTINGS");
		sendTestMail(mailSettings);
		// A missing key throws after the mail settings are already stored. Any text other than
		// "true", in any case, disables the feature.
		updateDowntimeAlarm(Boolean.parseBoolean(serverSettings.getString("ENABLE_DOWNTIME_ALARM")));
		updateLicenseExpiry(Boolean.parseBoolean(serverSettings.getString("ENABLE_LICENSE_EXPIRY")));
		AlertMailer.updateSession();
	}
	
	public static void sendTestMail(JSONObject mailSettings) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		JSONObject testMailProps = new JSONObject();
		testMailProps.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
		testMailProps.put("SUBJECT", rb.getString("o365.admin.server_settings.mail_settings.subject"));
		// Only the presence of IS_TEST_MAIL counts, not its value, when picking the test message.
		testMailProps.put("MESSAGE", mailSettings.has("IS_TEST_MAIL") ? rb.getString("o365.admin.server_settings.mail_settings.test_message") : rb.getString("o365.admin.server_settings.mail_settings.message"));
		testMailProps.put("ENABLE_HTML_FORMAT", true);
		
		// Settings are saved only after the mail went out successfully
		MailAction.sendMail(testMailProps, mailSettings);
		MailHandler.setMailSettings(mailSettings);
	}
	
	public static Boolean isDowntimeAlarmEnabled() {
		try {
			JSONObject downTimeSettings = DownTimeAlarm.getDownTimeSettings(CommonUtil.getProductName());
			// Absent settings, or a lookup error, both report the alarm as disabled.
			if(downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static Boolean isLicenseExpiryEnabled() {
		try {
			long taskId = PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task", c);
			// No row for the task means the feature reports disabled. updateLicenseExpiry likewise
			// changes nothing in that case.
			if(!dO.isEmpty()) {
				Row row = dO.getFirstRow("Scheduled_Task");
				// Unboxes the column value. A non-Integer value throws, is caught, and yields
				// false.
				return (int)row.get("ADMIN_STATUS") == ServerHandler.ADMIN_STATUS_ENABLE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void updateDowntimeAlarm(Boolean isDTAEnabled) {
		try {
			JSONObject downTimeSettings = new JSONObject();
			downTimeSettings.put("IS_ENABLED", isDTAEnabled);
			downTimeSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
			DownTimeAlarm.updateDownTimeSettings(downTimeSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void updateLicenseExpiry(Boolean isLENEnabled) {
		try {
			// Starts as enabled and switches to disabled only for false. A null argument fails on
			// unboxing and is caught.
			int enable = new Integer(ADMIN_STATUS_ENABLE);
			long taskId = PersistenceUtil.getIDByNameForTask(LICENSE_EXPIRY_NOTIFY_TASK);
			if(!isLENEnabled) {
				enable = new Integer(ADMIN_STATUS_DISABLE);
			}
			
			Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("Scheduled_Task", c);
			if(!dO.isEmpty()) {
				Row r = dO.getFirstRow("Scheduled_Task");
				r.set("ADMIN_STATUS", enable);
				// The row change is marked in the data object first, and the following persistence
				// update then writes it out.
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
