/*
 * Reads and writes alert profiles and their settings in the audit database: the profile row in
 * AUDAlertProfile, child rows for mail addresses, phone numbers and linked reports, and the raised
 * alerts in AUDAlerts. loadProfiles builds in-memory AlertProfile objects keyed by profile id.
 * updateTable, updateMailDetails and updateSMSDetails rewrite the profile row, then delete and
 * reinsert the matching child rows. Other lookups return counts and pages of raised alerts, report
 * selections and action rule trees as JSON, macro names, and the retention setting. No state is
 * kept between calls; most public methods catch their own exceptions, print them and return an
 * empty or default result, while the private readers getAlertMailIds and getMobNumbers pass
 * exceptions up to loadProfiles.
 */
package com.calvodex.erp.server.audit.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertProfileProcessor {

	/**
	 * This method loads all the alert profiles from the database into a 
	 * hashmap.
	 */
	public static HashMap loadProfiles() {
		HashMap alertProfileMap = new HashMap();

		try {
			DataObject alertDO = CommonUtil.getPersistence().get("AUDAlertProfile", (Criteria) null);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Iterator alertIterator = alertDO.getRows("AUDAlertProfile");
			while(alertIterator.hasNext()) {
				Row alertRow = (Row) alertIterator.next();
				AlertProfile alertProfile = new AlertProfile();
				String displayVersion = (String) alertRow.get("SUPPORTED_VERSION");
				// A row is skipped unless SUPPORTED_VERSION is NOT_APPLICABLE or
				// AuditCategoryHandler accepts that version; a null SUPPORTED_VERSION throws here
				// and ends the whole load.
				if (!displayVersion.equals("NOT_APPLICABLE") && !AuditCategoryHandler.checkCanShowCategory(displayVersion)) {
					continue;
				}
				Long profileId = (Long) alertRow.get("ALERT_PROFILE_ID");
				alertProfile.setProfileId(profileId);
				String alertName = (String) alertRow.get("ALERT_PROFILE_NAME");
				// The name and description columns hold resource-bundle keys, stored here
				// translated; a key missing from the bundle makes getString throw
				// MissingResourceException, which ends the load.
				alertProfile.setAlertName(rb.getString(alertName));

				String alertDesc = (String) alertRow.get("DESCRIPTION");
				alertProfile.setAlertDesc(rb.getString(alertDesc));

				Long alertType = (Long) alertRow.get("ALERT_PROFILE_TYPE");
				alertProfile.setAlertType(alertType);
				
				String msgMacro = (String) alertRow.get("MSG_MACRO"); 
				alertProfile.setAlertMsgMacro(msgMacro);
				
				Boolean isEnabled = (Boolean) alertRow.get("IS_ENABLED");
				alertProfile.setIsEnabled(isEnabled);

				Long maxQueue = (Long) alertRow.get("MAX_QUEUE_LENGTH");
				alertProfile.setMaxQueueLength(maxQueue);

				Boolean isAdvConfig = (Boolean) alertRow.get("IS_ADV_ENABLED");
				alertProfile.setIsAdvConfigEnabled(isAdvConfig);
				// A null IS_ADV_ENABLED unboxes to a NullPointerException; threshold and interval
				// are read only when advanced config is on and otherwise keep AlertProfile's own
				// values.
				if (isAdvConfig) {
					Long threshold = (Long) alertRow.get("THRESHOLD_VALUE");
					alertProfile.setThreshold(threshold);

					Long time = (Long) alertRow.get("TIME_IN_MINUTES");
					alertProfile.setTimeInterval(time);
				}
				Boolean isMailEnabled = (Boolean) alertRow.get("IS_MAIL_ENABLED");
				alertProfile.setIsNotificationEnabled(isMailEnabled);

				// The notification flag is always set, but mail ids, subject and the mail flag
				// only when mail is on; getAlertMailIds yields null when the DataObject reports
				// size -1.
				if (isMailEnabled) {
					alertProfile.setMailIds(getAlertMailIds(profileId));
					String subject = (String) alertRow.get("MAIL_SUBJECT");
					alertProfile.setMailSubject(subject);
					alertProfile.setIsMailEnabled(isMailEnabled);
				}
				
				Boolean isSMSEnabled = (Boolean) alertRow.get("IS_SMS_ENABLED");
				// Same pattern as mail: phone numbers and the SMS flag are set only when SMS is
				// enabled.
				if(isSMSEnabled) {
					alertProfile.setMobNos(getMobNumbers(profileId));
					alertProfile.setIsSMSEnabled(isSMSEnabled);
				}
				
				alertProfile.setMonitorIds(getMonitorList(profileId));
				alertProfile.setModuleName((String)alertRow.get("MODULE_NAME"));
				alertProfile.setAlertActionList(profileId);
				alertProfileMap.put(profileId, alertProfile);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return alertProfileMap;
	}

	/**
	 * Creates a profile when profile is null, otherwise edits the stored row; in both cases the id
	 * parameter is replaced by the ALERT_PROFILE_ID entry removed from values. Returns a one-entry
	 * map of id to profile, or an empty map on failure.
	 */
	public static HashMap updateTable(Long id, AlertProfile profile, Hashtable values) {
		HashMap alertProfileMap = new HashMap();
		try {
			// List-valued entries are removed before setAll so only column values reach the row;
			// they are written afterwards as child rows.
			String[] mailIds = (String[]) values.remove("MAIL_IDS");
			String[] mobNos = (String[]) values.remove("PHONE_NUMBERS");
			ArrayList<Long> monIds = (ArrayList)values.remove("REPORT_IDS");
			id = (Long) values.remove("ALERT_PROFILE_ID");
			DataObject dataObj = null;
			// add a new entry into the table
			if (profile == null) {
				profile = new AlertProfile();
				dataObj = CommonUtil.getPersistence().constructDataObject();
				Row alertRow = new Row("AUDAlertProfile");
				alertRow.setAll(values);
				// Copies the row's MAX_QUEUE_LENGTH back into values so setProps below receives
				// the value the row holds.
				values.put("MAX_QUEUE_LENGTH", alertRow.get("MAX_QUEUE_LENGTH"));
				DBUtil.fillGeneratedValues(alertRow);
				// The new id is read from the row after DBUtil.fillGeneratedValues, and the child
				// rows written below use it, so the profile row is added before them.
				id = (Long)alertRow.get("ALERT_PROFILE_ID");
				dataObj.addRow(alertRow);
				CommonUtil.getPersistence().add(dataObj);
			}
			// edit the existing values in the table
			else {
				Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"),id, QueryConstants.EQUAL);
				dataObj = CommonUtil.getPersistence().get("AUDAlertProfile", alertCriteria);
				// update notification details
				deleteAlertChildTable(id, "AUDAlertMailIds");
				deleteAlertChildTable(id, "AUDAlertMobNumbers");
				deleteAlertChildTable(id, "AUDAlertMonitorsMap");
				Row alertRow = dataObj.getRow("AUDAlertProfile");
				alertRow.setAll(values);
				values.put("MAX_QUEUE_LENGTH", alertRow.get("MAX_QUEUE_LENGTH"));
				dataObj.updateRow(alertRow);
				CommonUtil.getPersistence().update(dataObj);
			}
			// update profile details
			profile.setProps(id, values);
			profile.setMailIds(mailIds);
			profile.setMobNos(mobNos);
			profile.setMonitorIds(monIds);
			
			// Child arrays are read back through the profile's getters, so the rows written match
			// what the in-memory profile holds.
			updateMailMonitorMap(id, profile.getMailIds(), profile.getMonitorIds());
			updateSMSMap(id, profile.getMobNos());

			alertProfileMap.put(id, profile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return alertProfileMap;
	}

	public static void enableDisableAlert(Long id, boolean value) {
		try {
			Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"),id, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDAlertProfile", alertCriteria);
			Row alertRow = dataObj.getRow("AUDAlertProfile");
			alertRow.set("IS_ENABLED", value);
			dataObj.updateRow(alertRow);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * date holds the two bounds for BETWEEN on TIMESTAMP. profileType 0 counts every type;
	 * otherwise relOpt "equals" keeps that type and any other string excludes it, so profileType 3
	 * with "notequal" counts alerts in range whose type is not 3. Returns 0 on failure.
	 */
	public static int getAlertCount(Long profileType, String relOpt, String[] date) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), date, QueryConstants.BETWEEN);
			if (profileType.compareTo(Long.valueOf(0L)) != 0) {
				if (relOpt.equals("equals")) {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"), profileType, QueryConstants.EQUAL));
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"), profileType, QueryConstants.NOT_EQUAL));
				}
			}
			DataObject alertDO = CommonUtil.getPersistence().get("AUDAlerts", crit);
			int size = alertDO.size("AUDAlerts");
			// A size of -1 from the DataObject is treated as no rows.
			if (size == -1) {
				return 0;
			}
			return size;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Filters the same way as getAlertCount and returns one page keyed by ALERT_ID; a Hashtable
	 * keeps no order, so the query's row order is lost.
	 */
	public static Hashtable getAlerts(Long profileType, String relOpt, String[] date, Integer start, Integer rangeValue) {
		Hashtable alerts = new Hashtable();

		try {
			String[] columnList = { "ALERT_ID", "ALERT_PROFILE_NAME", "ALERT_PROFILE_ID", "ALERT_MESSAGE", "ALERT_PROFILE_TYPE", "TIMESTAMP" };
			Criteria crit = null;
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("AUDAlerts"));
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDAlerts", columnList));
			// construct criteria
			crit = new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"), date, QueryConstants.BETWEEN);
			if (profileType.compareTo(Long.valueOf(0L)) != 0) {
				if (relOpt.equals("equals")) {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"), profileType, QueryConstants.EQUAL));
				}
				else {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"), profileType, QueryConstants.NOT_EQUAL));
				}
			}
			selectQuery.setCriteria(crit);
			// start is 1-based: start 1 with rangeValue 25 gives Range(0, 24).
			Range range = new Range(start - 1, rangeValue - 1);
			selectQuery.setRange(range);
			DataObject alertDO = CommonUtil.getPersistence().get(selectQuery);
			Iterator alertIterator = alertDO.getRows("AUDAlerts");
			while(alertIterator.hasNext()) {
				Row alertRow = (Row) alertIterator.next();
				Hashtable details = new Hashtable();
				// Hashtable rejects null values and a null TIMESTAMP fails on toString, so a null
				// column here throws and the catch returns the alerts gathered so far.
				details.put("ALERT_PROFILE_NAME", (String) alertRow.get("ALERT_PROFILE_NAME"));
				details.put("ALERT_PROFILE_ID", (Long) alertRow.get("ALERT_PROFILE_ID"));
				details.put("ALERT_MESSAGE", (String) alertRow.get("ALERT_MESSAGE"));
				details.put("ALERT_PROFILE_TYPE", (Long) alertRow.get("ALERT_PROFILE_TYPE"));
				details.put("TIMESTAMP", ((Date) alertRow.get("TIMESTAMP")).toString());
				alerts.put((Long) alertRow.get("ALERT_ID"), details);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return alerts;
	}

	/**
	 * mailDetails must hold IS_MAIL_ENABLED, since a null unboxes to a NullPointerException before
	 * any write. Stored mail ids are always deleted; when mail is on, the new MAIL_IDS are
	 * inserted with null monitors so the monitor map is untouched. Remaining entries become column
	 * values through setAll.
	 */
	public static void updateMailDetails(Long alertId, Hashtable mailDetails) {
		try {
			// update notification details
			boolean isMail = (Boolean) mailDetails.get("IS_MAIL_ENABLED");
			Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"),alertId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDAlertProfile", alertCriteria);
			deleteAlertChildTable(alertId, "AUDAlertMailIds");
			Row alertRow = dataObj.getRow("AUDAlertProfile");
			if (isMail) {
				String[] mailIds = (String[]) mailDetails.remove("MAIL_IDS");
				updateMailMonitorMap(alertId, mailIds, null);
			}
			else { // clear the mail subject
				mailDetails.put("MAIL_SUBJECT", "");
			}
			alertRow.setAll(mailDetails);
			dataObj.updateRow(alertRow);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors updateMailDetails for phone numbers; here no other column is cleared when SMS is
	 * off.
	 */
	public static void updateSMSDetails(Long alertId, Hashtable smsDetails) {
		try {
			// update notification details
			boolean isSMS = (Boolean) smsDetails.get("IS_SMS_ENABLED");
			Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"),alertId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDAlertProfile", alertCriteria);
			deleteAlertChildTable(alertId, "AUDAlertMobNumbers");
			Row alertRow = dataObj.getRow("AUDAlertProfile");
			if (isSMS) {
				updateSMSMap(alertId, (String[]) smsDetails.remove("PHONE_NUMBERS"));
			}
			alertRow.setAll(smsDetails);
			dataObj.updateRow(alertRow);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes by ALERT_PROFILE_ID through the lite persistence using the criteria alone, without
	 * loading the row first.
	 */
	public static void deleteAlertProfile(Long id) {
		try {
			Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertProfile","ALERT_PROFILE_ID"),id, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(alertCriteria);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tableName must have an ALERT_PROFILE_ID column; failures are printed and swallowed, so
	 * callers go on to insert new child rows regardless.
	 */
	private static void deleteAlertChildTable(Long id, String tableName) {
		try {
			Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "ALERT_PROFILE_ID"), id, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(deleteCriteria);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects all mail and monitor rows into one DataObject and adds them in a single call; null
	 * arguments are skipped, and nothing is written when both give no rows.
	 */
	private static void updateMailMonitorMap(Long id, String[] mails, ArrayList<Long> monitorIds) {
		try {
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			if (mails != null) {
				for (int i = 0; i < mails.length; i++) {
					Row mailRow = new Row("AUDAlertMailIds");
					mailRow.set("ALERT_PROFILE_ID", id);
					mailRow.set("MAIL_ID", mails[i]);
					dataObj.addRow(mailRow);
				}
			}
			if(monitorIds != null){
				for(Long monId : monitorIds){
					Row monAlertRow = new Row("AUDAlertMonitorsMap");
					monAlertRow.set("REPORT_ID", monId);
					monAlertRow.set("ALERT_PROFILE_ID", id);
					dataObj.addRow(monAlertRow);
				}
			}
			if (!dataObj.isEmpty()) {
				CommonUtil.getPersistence().add(dataObj);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same batching as updateMailMonitorMap, for phone numbers only; a null or empty array writes
	 * nothing.
	 */
	private static void updateSMSMap(Long id,String[] mobNos){
		
		try{
			DataObject dob = CommonUtil.getPersistence().constructDataObject();
			if(mobNos != null){
				for(int i=0;i<mobNos.length;i++){
					Row smsRow = new Row("AUDAlertMobNumbers");
					smsRow.set("ALERT_PROFILE_ID", id);
					smsRow.set("PHONE_NUMBERS", mobNos[i]);
					dob.addRow(smsRow);
				}
			}
			
			if(!dob.isEmpty()){
				CommonUtil.getPersistence().add(dob);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null rather than an empty array when the DataObject reports size -1; otherwise the
	 * array is filled in row order.
	 */
	private static String[] getAlertMailIds(Long alertProfId) throws Exception {
		int i = 0;
		int size = 0; 
		Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertMailIds","ALERT_PROFILE_ID"),alertProfId, QueryConstants.EQUAL);
		DataObject mailDO = CommonUtil.getPersistence().get("AUDAlertMailIds", alertCriteria);
		size = mailDO.size("AUDAlertMailIds");
		if (size == -1) {
			return null;
		}
		String[] mailIds = new String[size];
		Iterator mailIterator = mailDO.getRows("AUDAlertMailIds");
		while(mailIterator.hasNext()) {
			Row mailRow = (Row) mailIterator.next();
			mailIds[i] = new String();
			mailIds[i] = (String) mailRow.get("MAIL_ID");
			i++;
		}
		return mailIds;
	}
	
	/**
	 * Takes a primitive long, so a null Long passed by a caller unboxes to a NullPointerException
	 * at the call.
	 */
	private static String[] getMobNumbers(long alertProfId)  throws Exception {
		int i = 0;
		int size = 0;
		Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertMobNumbers","ALERT_PROFILE_ID"),Long.valueOf(alertProfId), QueryConstants.EQUAL);
		DataObject smsDo = CommonUtil.getPersistence().get("AUDAlertMobNumbers", alertCriteria);
		size = smsDo.size("AUDAlertMobNumbers");
		if (size == -1) {
			return null;
		}
		String[] mobNos = new String[size];
		Iterator smsIterator = smsDo.getRows("AUDAlertMobNumbers");
		while(smsIterator.hasNext()) {
			Row smsRow = (Row) smsIterator.next();
			mobNos[i] = new String();
			mobNos[i] = (String) smsRow.get("PHONE_NUMBERS");
			i++;
		}
		return mobNos;
		
	}
	
	/**
	 * Returns the REPORT_ID values linked to the profile; the list is empty when there are none or
	 * the query fails.
	 */
	public static ArrayList getMonitorList(Long alertProfId){
		ArrayList alertIds = new ArrayList();
		
		try {
			Criteria alertCriteria = new Criteria(Column.getColumn("AUDAlertMonitorsMap","ALERT_PROFILE_ID"),alertProfId, QueryConstants.EQUAL);
			DataObject alertMonDO = CommonUtil.getPersistence().get("AUDAlertMonitorsMap", alertCriteria);
			Iterator monitorIterator = alertMonDO.getRows("AUDAlertMonitorsMap");
			while(monitorIterator.hasNext()){
				Row monRow = (Row)monitorIterator.next();
				Long monitorId = (Long)monRow.get("REPORT_ID");
				alertIds.add(monitorId);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return alertIds;
	}
	
	/**
	 * Loads the three tables whole, once, then matches each report id in memory instead of
	 * querying per id. selectedIDs and selectedValues are parallel, index k of both describing the
	 * same report. Keys are put only after the loop, so any exception inside it returns an empty
	 * object; the bundle lookup sits outside the try and can throw to the caller.
	 */
	public static JSONObject getSelectedInputs(ArrayList reportIds) throws Exception {
		JSONObject json = new JSONObject();
		JSONArray selectedIDs = new JSONArray();
		JSONArray selectedValues = new JSONArray();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			DataObject reportsDO = CommonUtil.getPersistence().get("Reports", (Criteria) null);
			DataObject reportConfigDO = null;
			DataObject categoriesDO = null;
			reportConfigDO = CommonUtil.getPersistence().get("AUDReportConfig", (Criteria) null);
			categoriesDO = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
			Iterator ridIterator = reportIds.iterator();
			
			while (ridIterator.hasNext()) {

				Long repId = (Long) ridIterator.next();
				Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), repId, QueryConstants.EQUAL);
				Row reportRow = reportsDO.getRow("Reports", crit);

				Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig", new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), repId, QueryConstants.EQUAL));
				// The category is reached through the report config's CATEGORY_ID; a report with
				// no config or category row gives a null row here and the resulting exception
				// empties the result.
				Row categoryRow = categoriesDO.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), reportConfigRow.get("CATEGORY_ID"), QueryConstants.EQUAL));
				String displayVersion = (String) categoryRow.get("SUPPORTED_VERSION");
				String orgID = reportConfigRow.get("ORG_ID").toString();
				// Visibility is checked against the report's own ORG_ID, unlike loadProfiles,
				// which uses the one-argument check.
				if (!displayVersion.equals("NOT_APPLICABLE")
						&& !AuditCategoryHandler.checkCanShowCategory(Long.valueOf(Long.parseLong(orgID)), displayVersion)) {
					continue;
				}
				selectedIDs.put(repId);
				selectedValues.put(ScheduledDetails.getString(rb, (String) reportRow.get("TITLE")));
			}
			json.put("popUpType", 7);
			json.put("selectedIDs", selectedIDs);
			json.put("selectedValues", selectedValues);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Issues a single UPDATE without reading first; if no Retention row exists, nothing changes.
	 */
	public static void updateRetention(String value) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AlertSettings","PARAMETER_NAME"), "Retention", QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AlertSettings");
			updateQuery.setUpdateColumn("PARAMETER_VALUE", value);
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update( updateQuery);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to "7" when no Retention row matches or the read fails.
	 */
	public static String getRetentionPeriod() {
		String retention = "7";
		try {
			Criteria crit = new Criteria(Column.getColumn("AlertSettings","PARAMETER_NAME"), "Retention", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AlertSettings", crit);
			retention = (String)dataObject.getRow("AlertSettings").get("PARAMETER_VALUE");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return retention;
	}
	
	/**
	 * Finds the report by the fixed name "Alerts Viewer"; returns 0L when it is absent or the
	 * query fails.
	 */
	public static Long getAlertReportId() {
		try {
			Criteria crit = new Criteria(Column.getColumn("Reports","REPORT_NAME"), "Alerts Viewer", QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Reports", crit);
			return (Long)dataObject.getRow("Reports").get("REPORT_ID");
		}catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
	}
	 
	/**
	 * Only the first AUDAlertActionsMap row for the profile is used. The three tables are
	 * inner-joined, since every join flag is false, so groups without rules and an action without
	 * groups drop out. Returns an empty object when the profile has no action mapping.
	 */
	public static JSONObject getActionDetails(Long alertId){
		JSONObject actionMap = new JSONObject();
		try{
			DataObject dobj = CommonUtil.getPersistence().get("AUDAlertActionsMap", new Criteria(Column.getColumn("AUDAlertActionsMap", "ALERT_PROFILE_ID"), alertId, QueryConstants.EQUAL));
			if(dobj.size("AUDAlertActionsMap") > 0){
				Long actionId = (Long)dobj.getFirstRow("AUDAlertActionsMap").get("ACTION_ID");
				List joinActionGroupAndRule = new ArrayList();
				joinActionGroupAndRule.add("AUDAction");
				joinActionGroupAndRule.add("AUDGroup");
				joinActionGroupAndRule.add("AUDRule");
				boolean[] isLeftJoins = new boolean[joinActionGroupAndRule.size()]; 
				Arrays.fill(isLeftJoins,false);
				dobj = CommonUtil.getPersistence().get(QueryConstructor.get(joinActionGroupAndRule, isLeftJoins, new Criteria(Column.getColumn("AUDAction", "ACTION_ID"), actionId, QueryConstants.EQUAL)));
				Iterator<Row> actionIterator = dobj.getRows("AUDAction");
				// Each action row writes the same actionMap keys, so with several rows the last
				// one wins.
				while(actionIterator.hasNext()){
					JSONObject actionGroupsMap = new JSONObject();
					Row actionrow = actionIterator.next();
					// Groups come from the joined result, which the criteria limits to the one
					// ACTION_ID, so they all belong to this action.
					Iterator<Row> groupIterator = dobj.getRows("AUDGroup");
					while(groupIterator.hasNext()){
						JSONObject group = new JSONObject();
						JSONObject actionGroup = new JSONObject();
	        			Row grouprow = groupIterator.next();
	        			// Rule keys restart at "0" for each group, and each group collects only
	        			// its own AUDRule rows.
	        			int i=0;
						Iterator<Row> rulesIterator = dobj.getRows("AUDRule", grouprow);
	            		while(rulesIterator.hasNext()){
	            			Row rulerow = rulesIterator.next();
	            			JSONObject rules = new JSONObject();
	            			rules.put("VALUE_TEXT", rulerow.get("VALUE"));
	            			rules.put("REL_OPERATOR", rulerow.get("OPERATOR"));
	            			rules.put("VARIABLE_ID", rulerow.get("VARIABLE_ID"));
	            			Object rule_index = rulerow.get("RULE_INDEX");
	            			if(rule_index != null){
	            				rules.put("RULE_INDEX", rule_index);
	            			}
	            			group.put(String.valueOf(i),rules );
	            			i++;
	            		}
	            		actionGroup.put("GROUP_NAME", grouprow.get("GROUP_NAME"));
	            		// The stored numeric operator is turned into words by CommonUtil; string
	            		// concatenation turns a null value into "null" first.
	            		String operator = CommonUtil.logicalNumbersToWords(""+grouprow.get("OPERATOR"));
	            		actionGroup.put("OPERATOR", operator);
                        actionGroup.put("GROUP_RULES", group);
                        actionGroup.put("IS_DEFAULT", grouprow.get("IS_DEFAULT"));
	            		// Group keys come from the map's current size, so two groups get keys "0"
	            		// and "1".
	            		actionGroupsMap.put(String.valueOf(actionGroupsMap.length()), actionGroup);
					}
					actionMap.put("CATEGORY_ID", actionrow.get("CATEGORY_ID"));
        			actionMap.put("ACTION_NAME", actionrow.get("ACTION_NAME"));
        			actionMap.put("ACTION_DESCRIPTION", actionrow.get("ACTION_DESCRIPTION"));
					actionMap.put("USE_ADV_CORRELATIONS", false);
					actionMap.put("IS_DEFAULT", actionrow.get("IS_DEFAULT"));
					actionMap.put("ACTION_GROUPS",actionGroupsMap);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return actionMap;
	}
	
	/**
	 * Maps each macro name of the category to its translated display name; the map is empty when
	 * none match, and a missing bundle key stops the loop with the entries added so far.
	 */
	public static HashMap getAlertsMacroMap(Long categoryId){
		HashMap macroMap = new HashMap();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria cri = new Criteria(Column.getColumn("AlertsMacroMap","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AlertsMacroMap",cri);
			if(dataObj != null && !dataObj.isEmpty()){
				Iterator iter = dataObj.getRows("AlertsMacroMap");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					macroMap.put((String)row.get("MACRO_NAME"), rb.getString((String)row.get("DISPLAY_NAME")));
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return macroMap;
	}
	/**
	 * Matches the raw ALERT_PROFILE_NAME as stored, which loadProfiles treats as a bundle key, not
	 * the translated name it puts on AlertProfile. Returns 0L when no row matches or the query
	 * fails.
	 */
	public static Long getalertId(String alertprofileName) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_NAME"),alertprofileName,QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AUDAlertProfile", crit);
			return (Long)dataObject.getRow("AUDAlertProfile").get("ALERT_PROFILE_ID");
		}catch (Exception e) {
		    e.printStackTrace();
		    return 0L;
		}
	}
}
