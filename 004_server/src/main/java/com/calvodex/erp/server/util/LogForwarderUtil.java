/*
 * Manages log-forwarding profiles held by the shared LogForwardHandler and forwards audit events
 * through them. Forwarder names read from the handler are cached in a static set, and two flags on
 * a lazily created single instance record whether the "log360cloudForward" profile and the
 * remaining profiles are on. init runs at class load and again in getSettings; it refills that set
 * and those flags and refreshes the license parameter. getSettings groups configs by TYPE for
 * display, while updateSettings saves or disables one profile per settings section, applies the
 * flags through disableLogForwardProfiles and writes an audit entry. forwardToL3C filters and
 * escapes event fields into a queued JSON message, and its "Timestamp" marker tells sendMessage to
 * turn seconds back into milliseconds.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.erp.server.datalisteners.LogForwarderListener;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.logforward.ERPLogForwarderAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two flags are instance fields on one shared object while all other state is static, so
 * static methods read and change them through getInstance.
 */
public class LogForwarderUtil {
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Covers every cached profile except "log360cloudForward".
	 */
	public Boolean isEnabled = false;
	/**
	 * Covers only the "log360cloudForward" profile.
	 */
	public Boolean isL3CEnabled = false;

	private static LogForwardHandler adslogForwardHandler = LogForwardHandler.getInstance();
	/**
	 * Nothing in this class removes names from this set, so a name stays after its config is
	 * removed; getLogForwardStatus and disableLogForwardProfiles split it into the
	 * "log360cloudForward" profile and the rest.
	 */
	private static HashSet<String> profiles =  new HashSet<String>();
	/**
	 * init sets this formatter's zone to UTC.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
	
	private static LogForwarderUtil logForwarderHandler = null;
	
	/**
	 * Locking on the class object makes concurrent first calls create a single instance; init can
	 * already trigger that first creation through getLogForwardStatus.
	 */
	public static LogForwarderUtil getInstance() {
		synchronized(LogForwarderUtil.class) {
			if (logForwarderHandler == null) {
				logForwarderHandler = new LogForwarderUtil();
			}
		}
		return logForwarderHandler;
	}
	
	public Boolean getIsEnabled() {
		return isEnabled;
	}
	public void setIsEnabled(Boolean value) {
		// Null is ignored, keeping the current value.
		if(value != null) {
			this.isEnabled = value;
		}
	}
	
	public Boolean getIsL3CEnabled() {
		return isL3CEnabled;
	}
	public void setIsL3CEnabled(Boolean value) {
		if(value != null) {
			this.isL3CEnabled = value;
		}
	}
	
	static {
		// Runs once when the class loads; the static fields declared above are already set, since
		// static initializers run in textual order.
		init();
	}
	
	public static void init() {
		try {
			sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Must run before getLogForwardStatus, which reads the cached names this fills.
			getAllProfiles();
			getLogForwardStatus();
			// Called for its side effect of storing IS_LOGFORWARD_CONFIG_ALLOWED; the returned
			// text is dropped here.
			getLicenseDetails();
			adslogForwardHandler.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getSettings() - Exception : "+e.getMessage());
		}
	}
	
	public static JSONObject getSettings() {
		
		logger.log(Level.INFO,Thread.currentThread()+"LogForwarderUtil::getSettings() Starts...");
		
		JSONObject settings = new JSONObject();
		JSONArray syslogSettings = new JSONArray();
		JSONArray splunkSettings = new JSONArray();
		JSONArray l3cSettings = new JSONArray();
		
		try {
			// Re-running init refreshes the cached names, both flags and the license parameter
			// before the response is built.
			init();
			
			JSONArray allConfigs = adslogForwardHandler.getAllConfigs();
			// The loop stops at the first index where isNull is true, which in org.json includes
			// every index past the end.
			for(int index = 0; !allConfigs.isNull(index) ; index++) {
				JSONObject config = allConfigs.getJSONObject(index);
				// TYPE picks the bucket: "syslog" and "log360cloud" match regardless of case, and
				// any other type goes to SPLUNK_SETTINGS.
				if(config.optString("TYPE", null).equalsIgnoreCase("syslog")) {
					syslogSettings.put(config);
				}
				else if(config.optString("TYPE", null).equalsIgnoreCase("log360cloud")) {
					l3cSettings.put(config);
				}
				else {
					splunkSettings.put(config);
				}
			}
			
			settings.put("SYSLOG_SETTINGS", syslogSettings);
			settings.put("L3C_SETTINGS", l3cSettings);
			settings.put("SPLUNK_SETTINGS", splunkSettings);
			settings.put("IS_ENABLED", LogForwarderUtil.getInstance().getIsEnabled());
			String licenseText = getLicenseDetails();
			// getLicenseDetails returns text only when the license lacks audit, so null means
			// licensed; the same text is sent as lSTATUS, which putOpt omits when null.
			settings.put("IS_LICENSED", licenseText==null);
			settings.put("LICENSED_PRODUCT_NAME", LicenseUtil.getLicensedProductName());
			settings.putOpt("lSTATUS", licenseText);
			settings.put("CEF_DEVICE_VERSION", com.calvodex.ads.fw.util.CommonUtil.getProductVerion());
			
			logger.log(Level.INFO,Thread.currentThread()+"LogForwarderUtil::getSettings() Ends...");
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getSettings() - Exception : "+e.getMessage());
		}
		return settings;
	}
	
	public static JSONObject updateSettings(JSONObject settings) {
		return updateSettings(settings, getDefaultADSResourceBundle());
	}
	
	/**
	 * All three sections follow one pattern: with IS_ENABLED false and a non-null CONFIG_ID, the
	 * section's FORWARDER_NAME is marked for disabling; otherwise the profile is saved and its
	 * host probed. profileToDisable, warningMessage and the audit MESSAGE each hold a single
	 * value, so when several sections are sent a later one (SYSLOG, then L3C, then SPLUNK)
	 * overwrites an earlier one. The returned status carries sSTATUS, wSTATUS or eSTATUS.
	 */
	public static JSONObject updateSettings(JSONObject settings, ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		JSONObject action = new JSONObject();
		String warningMessage = null;
		String disableMessage = null;
		
		try {
			String profileToDisable = null;
			// The audit entry defaults to an edit and is switched to DISABLE below only when both
			// flags end up off.
			action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOG_FORWARDER);
			action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
			
			if(settings.has("SYSLOG_SETTINGS")) {
				JSONObject syslogSettings = settings.getJSONObject("SYSLOG_SETTINGS");
				if(!syslogSettings.getBoolean("IS_ENABLED") && syslogSettings.has("CONFIG_ID") && !syslogSettings.isNull("CONFIG_ID")) {
					profileToDisable = syslogSettings.optString("FORWARDER_NAME",null);
				}else {
					action.put("MESSAGE","SYSLOG_SETTINGS : "+syslogSettings.optString("HOST",null));
					// A missing PARAMS object or protocol throws here, which lands in the outer
					// catch and reports update_error.
					if(syslogSettings.getJSONObject("PARAMS").optString("protocol",null).equalsIgnoreCase("udp")){
						adslogForwardHandler.setLogForwarderProfile(syslogSettings);
					}else {
						adslogForwardHandler.setValidLogForwarderProfile(syslogSettings);
					}
					// A failed probe only adds a warning; the profile stays saved. optInt gives
					// port 0 when PORT is absent.
					if(!checkAvailability(syslogSettings.optString("HOST"),syslogSettings.optInt("PORT"))) {
						warningMessage = rb.getString("erp.admin.log_forwarder.syslog_warning");
					}
				}
			}
			
			if(settings.has("L3C_SETTINGS")) {
				JSONObject l3cSettings = settings.getJSONObject("L3C_SETTINGS");
				if(!l3cSettings.getBoolean("IS_ENABLED") && l3cSettings.has("CONFIG_ID") && !l3cSettings.isNull("CONFIG_ID")) {
					profileToDisable = l3cSettings.optString("FORWARDER_NAME",null);
				}else {
					action.put("MESSAGE","L3C_SETTINGS : "+l3cSettings.optString("HOST",null));
					if(l3cSettings.getJSONObject("PARAMS").optString("protocol",null).equalsIgnoreCase("udp")){
						adslogForwardHandler.setLogForwarderProfile(l3cSettings);
					}else {
						adslogForwardHandler.setValidLogForwarderProfile(l3cSettings);
					}
					if(!checkAvailability(l3cSettings.optString("HOST"),l3cSettings.optInt("PORT"))) {
						warningMessage = rb.getString("erp.admin.log_forwarder.l3cForward_warning");
					}
					if(LicenseUtil.isLog360CloudLicense()) {
						ScheduleUtil.preponeEDGTask();
					}
				}
				// Set from the request even when the section is only being disabled, so the flag
				// follows the latest L3C submission.
				LogForwarderUtil.getInstance().setIsL3CEnabled(l3cSettings.getBoolean("IS_ENABLED"));
			}
			
			if(settings.has("SPLUNK_SETTINGS")) {
				JSONObject splunkSettings = settings.getJSONObject("SPLUNK_SETTINGS");
				if(!splunkSettings.getBoolean("IS_ENABLED") && splunkSettings.has("CONFIG_ID") && !splunkSettings.isNull("CONFIG_ID")) {
					profileToDisable = splunkSettings.optString("FORWARDER_NAME",null);
				}else {
					action.put("MESSAGE","SPLUNK_SETTINGS : "+splunkSettings.optString("HOST"));
					adslogForwardHandler.setValidLogForwarderProfile(splunkSettings);
				}
				// Unlike the other two sections, this probe also runs when the SPLUNK profile is
				// being disabled.
				if(!checkAvailability(splunkSettings.optString("HOST"),splunkSettings.optInt("PORT"))) {
					warningMessage = rb.getString("erp.admin.log_forwarder.splunk_warning");
				}
			}
			
			// Disabling happens after all sections are saved, and only for the single name kept in
			// profileToDisable.
			if(profileToDisable!=null) {
				String[] profile = {profileToDisable};
				adslogForwardHandler.enableDisableProfiles(profile, false);
			}
			
			if(settings.has("IS_ENABLED")) {
				LogForwarderUtil.getInstance().setIsEnabled(settings.getBoolean("IS_ENABLED"));
				Boolean checkIsEnabled = LogForwarderUtil.getInstance().getIsEnabled();
				Boolean checkIsL3CEnabled = LogForwarderUtil.getInstance().getIsL3CEnabled();
				
				// disableLogForwardProfiles pushes both flags to the handler, so if either flag is
				// off the state of every cached profile is rewritten to match; e.g. isEnabled
				// false with isL3CEnabled true disables the other profiles and enables
				// "log360cloudForward".
				if(!checkIsEnabled || !checkIsL3CEnabled) {
					disableLogForwardProfiles();
				}
				if(!checkIsEnabled && !checkIsL3CEnabled) {
					action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
				}
			}
			
			com.calvodex.o365.server.logforward.LogForwardHandler.updateLogForwardConfiguration(); 
			
			String msg = rb.getString("erp.admin.log_forwarder.update_success");
			if(warningMessage != null) {
				status.put("wSTATUS", msg+", "+warningMessage);
			}else {
				status.put("sSTATUS", msg);
			}
			action.put("STATUS", msg);
			// Refreshes the cache so names of newly saved profiles take part in later flag
			// handling.
			getAllProfiles();
		} catch(Exception e) {
			try {
				action.put("STATUS", e.getMessage());
				// If getMessage returns null this call throws, and the inner catch records the
				// generic update_error instead.
				if(e.getMessage().equalsIgnoreCase("HostNotFoundException")) {
					status.put("eSTATUS", rb.getString("erp.admin.log_forwarder.HostNotFoundError"));
				}
				else {
					status.put("eSTATUS", rb.getString("erp.admin.log_forwarder.update_error"));
				}
				e.printStackTrace();
				logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::updateSettings() - Exception 1 : "+e.getMessage());
			} catch(Exception ex) {
				status.put("eSTATUS", rb.getString("erp.admin.log_forwarder.update_error"));
				action.put("STATUS", rb.getString("erp.admin.log_forwarder.update_error"));
				ex.printStackTrace();
				logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::updateSettings() - Exception 2 : "+ex.getMessage());
			}
		}
		// Runs on success and failure alike, so every attempt is audited with the STATUS set
		// above.
		HDTAuditHandler.updateHDDAudit(action, false);
		return status;
	}
	
	/**
	 * Opens and at once closes a plain TCP connection with no timeout set, so the call waits as
	 * long as the connect does; any exception, an unknown host included, yields false.
	 */
	public static boolean checkAvailability(String ipaddress, int port) {
		
		boolean availability = true;
		 try {
			 Socket socket = new Socket(ipaddress, port);
			 socket.close();
	     } catch (Exception e) {
	    	availability = false;
			logger.log(Level.WARNING,Thread.currentThread()+"HOST AVAILABILITY CHECK EXCEPTION : "+e.getMessage());
	     } 
		 return availability;
	}
	
	public static JSONObject removeSettings(JSONObject params) {
		return removeSettings(params, getDefaultADSResourceBundle());
	}
	
	/**
	 * Needs a numeric CONFIG_ID; a missing one throws and is reported as update_error. The cached
	 * name set is not refreshed here.
	 */
	public static JSONObject removeSettings(JSONObject params, ADSResourceBundle rb) {
		JSONObject status = new JSONObject();
		
		try {
			boolean isRemoved = adslogForwardHandler.removeSyslogConfig(params.getLong("CONFIG_ID"));
			
			if(isRemoved) {
				status.put("sSTATUS", rb.getString("erp.admin.log_forwarder.remove_success")); 
			}else {
				status.put("eSTATUS", rb.getString("erp.admin.log_forwarder.update_error"));
			}
			
		} catch(Exception e) {
			try {
				status.put("eSTATUS", rb.getString("erp.admin.log_forwarder.update_error"));
				e.printStackTrace();
				logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::removeSettings() - Exception 1 : "+e.getMessage());
			} catch(Exception ex) {
				ex.printStackTrace();
				logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::removeSettings() - Exception 2 : "+ex.getMessage());
			}
		}
		return status;
	}
	
	/**
	 * Adds each config's FORWARDER_NAME without clearing the set first; being static synchronized,
	 * it shares the class lock with the other methods that walk the set.
	 */
	private static synchronized void getAllProfiles() {
		try {
			JSONArray allConfigs = adslogForwardHandler.getAllConfigs();
			for(int index = 0; !allConfigs.isNull(index) ; index++) {
				JSONObject config = allConfigs.getJSONObject(index);
				profiles.add(config.optString("FORWARDER_NAME",null));
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getAllProfiles() - Exception : "+e.getMessage());
		}
	}
	
	/**
	 * Example: cached names {a, b, log360cloudForward} give the two-slot array [a, b];
	 * isL3CEnabled comes from that one profile alone and isEnabled is true if either a or b is
	 * enabled. With only "log360cloudForward" cached, the array is empty and isEnabled keeps its
	 * previous value.
	 */
	private static synchronized void getLogForwardStatus() {
		try {
			int profileSize = profiles.size();
			if(profiles.contains("log360cloudForward")) {
				profileSize--;
			}
			String[] profile = new String[profileSize];
			String[] l3cProfile = {"log360cloudForward"};
			int index = 0;
			for(String element: profiles) {
				if(element.equalsIgnoreCase("log360cloudForward")) {
					LogForwarderUtil.getInstance().setIsL3CEnabled(adslogForwardHandler.isAnyProfileEnabled(l3cProfile));
				}
				else {
					profile[index++] = element;
				}
			}
			if(profileSize != 0) {
				LogForwarderUtil.getInstance().setIsEnabled(adslogForwardHandler.isAnyProfileEnabled(profile));
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getLogForwardStatus() - Exception : "+e.getMessage());
		}
	}
	
	/**
	 * Returns the license-restriction warning when audit is not licensed and null otherwise,
	 * storing IS_LOGFORWARD_CONFIG_ALLOWED as "false" or "true" for the current product id. A
	 * failure also returns null, which getSettings reports as licensed.
	 */
	public static String getLicenseDetails() {
		String licenseText = null;
		try {
			if(!LicenseUtil.isAuditEnabledLicense()) {
				ADSResourceBundle rb = getDefaultADSResourceBundle();
				licenseText = rb.getString("erp.admin.license_warning_text_license_restriction");
				com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId().toString(), "IS_LOGFORWARD_CONFIG_ALLOWED", "false");
			}
			else {
				com.calvodex.ads.fw.util.CommonUtil.setProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId().toString(), "IS_LOGFORWARD_CONFIG_ALLOWED", "true");
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getLicenseDetails() - Exception : "+e.getMessage());
		}
		return licenseText;
	}
	
	/**
	 * Despite the name this can also enable profiles: it splits the cache as getLogForwardStatus
	 * does and passes each group its matching flag, so a true flag switches that group on.
	 */
	public static synchronized void disableLogForwardProfiles() {
		try {
			int profileSize = profiles.size();
			if(profiles.contains("log360cloudForward")) {
				profileSize--;
			}
			String[] profile = new String[profileSize];
			String[] l3cProfile = {"log360cloudForward"};
			int index = 0;
			for(String element: profiles) {
				if(element.equalsIgnoreCase("log360cloudForward")) {
					adslogForwardHandler.enableDisableProfiles(l3cProfile, LogForwarderUtil.getInstance().getIsL3CEnabled());
				}
				else {
					profile[index++] = element;
				}
			}
			if(profileSize != 0) {
				adslogForwardHandler.enableDisableProfiles(profile, LogForwarderUtil.getInstance().getIsEnabled());
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::disableAllLogForwardProfiles() - Exception : "+e.getMessage());
		}
	}
	
	/**
	 * ERP_EVENT_DATE_COLUMN names the key that holds the event time, and it is removed so it is
	 * not forwarded; the time value itself must be a Long or the cast throws.
	 */
	public static void sendMessage(JSONObject message) {
		try {
			String eventDateColumn = message.optString("ERP_EVENT_DATE_COLUMN");
			message.remove("ERP_EVENT_DATE_COLUMN");
			Long timeGeneratedInMillis;
			// "Timestamp" values are in seconds, as written by forwardToL3C, so 1500 becomes
			// 1500000 ms; any other column is taken as milliseconds already. A missing marker
			// gives "", and get("") throws, so the message is logged and dropped.
			if(eventDateColumn.equalsIgnoreCase("Timestamp")) {
				timeGeneratedInMillis = ((Long)message.get(eventDateColumn)) * 1000;
			}
			else {
				timeGeneratedInMillis =  (Long) message.get(eventDateColumn);
			}
			ERPLogForwarderAPI erpLogForwarderAPI = ERPLogForwarderAPI.getInstance();
			erpLogForwarderAPI.sendMessage(message, timeGeneratedInMillis);
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::sendMessage() - Exception : "+e.getMessage());
		}
	}
	
	/**
	 * Returns null when the bundle cannot be loaded.
	 */
	public static ADSResourceBundle getDefaultADSResourceBundle() {
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle();
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getDefaultADSResourceBundle() - Exception : "+e.getMessage());
		}
		return rb;
	}
	
	// Returns the TYPE of the first enabled log forward config, or an empty string if none is enabled.
	public static String getLogForwrdConfigType() {
		// The empty string is also returned when the lookup fails.
		String type = "";
		try {
			DataObject obj=com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSLogForwardConfig", new Criteria(Column.getColumn("ADSLogForwardConfig","IS_ENABLED"), true, QueryConstants.EQUAL));
			if(!obj.isEmpty()) {
				Row row = obj.getFirstRow("ADSLogForwardConfig");
				type=row.get("TYPE").toString();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING,Thread.currentThread()+"LogForwarderUtil::getLogForwrdConfigType() - Exception : "+e.getMessage());
		}
		return type;
	}
	
	public static void forwardToL3C(Hashtable data) {
		// Events go out only when the L3C flag is on and at least one of the three folder or
		// cmdlet keys is present.
		if ((data.get("FolderPathName") != null || data.get("CmdletName") != null || data.get("SourceItemFolderPathNamesList") != null) && LogForwarderUtil.getInstance().getIsL3CEnabled()) {
			JSONObject logforwarder = new JSONObject();
			
			// Only these keys are copied, each value's string form passed through
			// CommonUtil.htmlEscape; every other field of data is dropped.
			List<String> hash_column_list = Arrays.asList("OriginatingServer", "MailboxResolvedOwnerName", "MailboxOwnerUPN", "LogonUserDisplayName", "LogonType", "ClientInfoString", "ClientIPAddress", "Operation", "OperationResult", "FolderPathName", "ObjectModified",  "Caller", "CmdletName", "Name", "Value", "SourceItemFolderPathNamesList", "DestFolderPathName", "SourceItemSubjectsList");
			for (Iterator<?> keys = (Iterator<?>) data.keys(); keys.hasNext();) {
				String key = keys.next().toString();
				if (hash_column_list.contains(key)) {
					logforwarder.put(key, CommonUtil.htmlEscape(data.get(key).toString()));
				}
			}

			// TIME_GENERATED is taken as milliseconds and cut to whole seconds by integer
			// division, e.g. 1500999 becomes 1500.
			Long time = ((Long) data.get("TIME_GENERATED")) / 1000;
			logforwarder.put("Timestamp", time);	
			logforwarder.put("ERP_EVENT_DATE_COLUMN", "Timestamp");
			logforwarder.put("CloudFlag", "TRUE");
			
			// The three fixed keys above account for the count of 3, so a message is queued under
			// "audit" only when at least one copied field is present.
			if(logforwarder.length() > 3) {
				LogForwarderListener.addToQueue(logforwarder, "audit");
			}
		}
	 }
	
}
