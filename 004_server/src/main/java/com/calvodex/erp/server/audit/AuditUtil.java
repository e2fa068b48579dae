/*
 * Builds popup data models and applies selections for two per-object flags: the bypass-auditing
 * flag on ADUsers rows of an organization and the audit-logging flag on mailboxes of a server.
 * Each flag has three methods that work together. A getter lists the popup's tabs with the
 * currently flagged objects preselected, plus table data from a data source. A column-params
 * method describes the two grid columns. A configure method turns the posted selected and
 * unselected ID lists into two flag updates. The class also counts an organization's users and
 * deletes the schedules referenced by an organization's server and org rows.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.PopupSelection;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datasource.MailboxDataSource;
import com.calvodex.erp.server.popup.datasource.UserDataSource;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditUtil {
	
	/**
	* Constants
	***/
	public static final String AUD_CATEGORY_TABLE = "AUDCategories";
	public static final String AUD_PARENT_CATEGORY_TABLE = "AUDParentCategories";
	public static final String AUD_ARCHIVE_TABLE = "ArchiveTableDetails";
	public static final String AUD_ARCHIVE_POLICY_TABLE = "ArchivePolicy";
	public static final String AUD_ARCHIVE_DATE_TABLE = "ArchiveTableDataDetails";
	public static final String AUD_BACKUP_CONFIG_TABLE = "AUDBackupDataConfig";
	public static final String AUD_BACKUP_FILE_TABLE = "AUDBackupedFileDetails";
	public static final String AUD_BACKUP_TABLE = "AUDBackupedTableDetails";
	public static final String AUD_MONITOR_TABLE = "AUDReportConfig";
	public static final String AUD_REPORT_TABLE = "Reports";
	public static final String AUD_ACTION_TABLE = "AUDAction";
	public static final String AUD_MON_ACT_MAP_TABLE = "AUDMonitorActionsMap";
	public static final String AUD_MON_INP_TABLE = "AUDMonitorInputs";
	public static final String AUD_CATEGORY_SEL_OBJ_TABLE = "CategoryInputMap";
	public static final String AUD_GROUP_TABLE = "AUDGroup";
	public static final String AUD_RULE_TABLE = "AUDRule";
	public static final String AUD_RULE_VAR_TABLE = "AUDRuleVariables";
	public static final String AUD_CATEGORY_VAR_TABLE = "AUDCategoryVariables";
	public static final String CORRELATION_RULES_TABLE = "AUDCorrelationRules";
	public static final String AUD_ALERT_PROFILE_TABLE = "AUDAlertProfile";
	public static final String AUD_ALERT_MAILS_TABLE = "AUDAlertMailIds";
	public static final String AUD_ALERT_SMS_TABLE = "AUDAlertMobNumbers";
	public static final String AUD_MON_ALERT_MAP_TABLE = "AUDAlertMonitorsMap";
	public static final String AUD_ALERTS = "AUDAlerts";
	public static final String AUD_EVT_VAR_MAP_TABLE = "AUDEvtVarMapping";
	public static final String AUD_SUB_REPORT_COL_TABLE = "AUDSubReportColName";
	public static final String AUD_SUB_REPORT_DISPLAY_COL_TABLE = "AUDSubReportDisplayCols";
	public static final String AUD_CMDLET_PARAMS = "AUDCmdletParams";
	public static final String AUD_CMDLET_PARAM_VALUE = "AUDCmdletParamValue";
	public static final String MAILBOX_TABLE = "Mailbox";
	public static final String MAILBOXPROP_TABLE = "MailboxProperties";
	public static final String PRIVATESTORES_TABLE = "PrivateStores";
	public static final String AUD_MONITOR_CMDLET_MAP = "AUDMonitorCmdletMap";
	public static final String AUD_MBX_CREDENTIALS = "AudMbxCredentials";
	public static final String AUD_CMDLET_CONFICT_PARAM_MAP = "AUDConflictParamMap";
	public static final String AUD_VARIABLES_OPTION = "AUDRuleVariableOptions";

	/**
	***Category table constants
	**/
	public static final long AUD_CAT_MONITORING = 3L;	
	public static final long AUD_CAT_AUDIT = 1L;
	public static final long AUD_CAT_CUSTOM_REPORTS = 2L;

	/**
	 * Builds the bypass popup model. For each popup tab it adds a localized displayName and an
	 * innerInputParams copy of queryParams, whose selected lists come from the users already
	 * configured for bypass in orgId. It then adds the user table data and the first tab's tabId
	 * and objectTypeId. queryParams must hold orgId and popupId. Any exception is printed and the
	 * partly filled model is returned.
	 */
	public static JSONObject getByPassAccountUsers(JSONObject queryParams)throws Exception{
		
		JSONObject dataModel = new JSONObject();
		try{
			Long orgId = queryParams.getLong("orgId");
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			// Tab definitions come from the PopupSelection registered for popupId; each tab object
			// from toJSONObject is modified in place and then collected into tabJsonArray.
			PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(queryParams.getLong("popupId"));
			JSONObject popupData = popupSelection.toJSONObject();
			JSONObject tab =null;
			JSONArray tabJsonArray = new JSONArray();
			for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); i++){
				tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
				tab.put("displayName",rb.getString(popupSelection.getPopupTab(tab.getLong("tabId")).getTabName()));
				// Parsing the string form gives each tab its own copy, so the per-tab keys put
				// below never reach queryParams or another tab.
				JSONObject innerInputParams = new JSONObject(queryParams.toString());
				
				// This is queried once per tab with the same orgId, so every tab gets the same
				// preselected IDs and names.
				JSONObject json = PowerShellServerDBHandler.getBypassConfiguredUsers(orgId);
				
				innerInputParams.put("selectedObjectIdList", json.get("selectedIDs"));
				innerInputParams.put("selectedObjectNameList", json.get("selectedValues"));
				
				innerInputParams.put("tabId",tab.getLong("tabId"));
				innerInputParams.put("objectTypeId",tab.getLong("objectTypeId"));
				tab.put("innerInputParams", innerInputParams);
				tab.put("backupInnerinputParams", new JSONObject());
				tabJsonArray.put(tab);
			}
			
			dataModel.put("tabArray", tabJsonArray);
			
			UserDataSource usrDataObj = new UserDataSource();			
			dataModel.put("data", usrDataObj.getTableData(queryParams));
			// get(0) throws when popupTabs is empty; the catch then returns a model that has
			// tabArray and data but no tabId or objectTypeId.
			dataModel.put("tabId", ((JSONObject)tabJsonArray.get(0)).getLong("tabId"));
			dataModel.put("objectTypeId", ((JSONObject)tabJsonArray.get(0)).getLong("objectTypeId"));
		}catch(Exception e){
			e.printStackTrace();
		}
			return dataModel;
	}

	/**
	 * Describes the two grid columns of the bypass popup, both on ADUSERS: NAME, which is
	 * searchable, and CANONICAL_NAME, which is not, each 46% wide.
	 */
	public static JSONArray getByPassColumnParams()throws Exception{

		JSONArray cols = new JSONArray();
		JSONObject columnParams = new JSONObject();

		JSONObject groupMemberColumn = new JSONObject();
		groupMemberColumn.put("MANDATORY",true);
		groupMemberColumn.put("COLUMN_NAME","NAME");
		groupMemberColumn.put("IS_SEARCH_COLUMN", true);
		groupMemberColumn.put("COLUMN_DISPLAY_NAME","User Name");
		groupMemberColumn.put("TABLE_NAME","ADUSERS");
		// columnParams is never filled, so this gives 1 for COLUMN_ID and INDEX; the second column
		// counts cols instead, which holds one entry by then, giving 2.
		groupMemberColumn.put("COLUMN_ID",columnParams.length() + 1);
		groupMemberColumn.put("INDEX",columnParams.length() + 1);
		groupMemberColumn.put("SIZE", "46%");
		cols.put(groupMemberColumn);

		groupMemberColumn = new JSONObject();
		groupMemberColumn.put("MANDATORY",true);
		groupMemberColumn.put("COLUMN_NAME","CANONICAL_NAME");
		groupMemberColumn.put("IS_SEARCH_COLUMN", false);
		groupMemberColumn.put("COLUMN_DISPLAY_NAME","Canonical Name ");
		groupMemberColumn.put("TABLE_NAME","ADUSERS");
		groupMemberColumn.put("COLUMN_ID",cols.length() + 1);
		groupMemberColumn.put("INDEX",cols.length() + 1);
		groupMemberColumn.put("SIZE", "46%");
		cols.put(groupMemberColumn);
		return cols;
	}

	/**
	 * Applies a bypass selection for one organization. queryParams carries selectedList and
	 * unSelectedList objects whose keys are ADUSER_IDs; their values are not read. Unselected
	 * users that currently bypass are cleared, and selected users that do not are set, each
	 * through PowerShellServerDBHandler.updateBoolean. The returned object is the unSelectedList
	 * object with status Success added. On an exception, the error is printed and whatever json
	 * holds at that point is returned without a status.
	 */
	public static JSONObject configureBypassAuditing(JSONObject queryParams,Long orgID)throws Exception{
		JSONObject json = new JSONObject();
		// Base filter for both updates: non-deleted users of this organization.
		Criteria c = new Criteria(Column.getColumn("ADUsers", "DELETED"), false, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgID, QueryConstants.EQUAL));
	
		try{
			json= queryParams.getJSONObject("selectedList");
			// Sized to the key count, so the loop below fills every slot.
			String[] selectedUserId = new String[json.length()];
			
			int i = 0;
			for(Iterator it = json.keys(); it.hasNext();){
				selectedUserId[i++] = (String)it.next();
			}
			
			json= queryParams.getJSONObject("unSelectedList");
			String[] unSelectedUserId = new String[json.length()];
			
			i = 0;
			for(Iterator it = json.keys(); it.hasNext();){
				unSelectedUserId[i++] = (String)it.next();
			}
		
			// only rows whose flag actually changes are updated
			Criteria unSelectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), true, QueryConstants.EQUAL);
			unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"), unSelectedUserId, QueryConstants.IN));
		
			Criteria selectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), false, QueryConstants.EQUAL);
			selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"), selectedUserId, QueryConstants.IN));
			
			// Clearing runs before setting, and each step does its own fetch of the matching rows.
			DataObject elsDAO = CommonUtil.getPersistence().get("ADUsers",c.and(unSelectedListCrit));
			PowerShellServerDBHandler.updateBoolean(elsDAO,false,"BYPASS_AUDITING","ADUsers",orgID);
			
			elsDAO = CommonUtil.getPersistence().get("ADUsers",c.and(selectedListCrit));
			PowerShellServerDBHandler.updateBoolean(elsDAO,true,"BYPASS_AUDITING","ADUsers",orgID);
			
			json.put("status","Success");
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Builds the audit-logging popup model for one server in the same shape as
	 * getByPassAccountUsers. It preselects mailboxes that are not deleted, belong to serverId, are
	 * managed and already have audit logging on, and takes its table data from MailboxDataSource.
	 * queryParams must hold orgId, serverId and popupId; a missing key throws, and the caught
	 * exception leaves the model empty.
	 */
	public static JSONObject getAuditLoggingStatus(JSONObject queryParams)throws Exception{
		
		JSONObject dataModel = new JSONObject();
		try{
			Long orgId = queryParams.getLong("orgId");
			Long serverId = queryParams.getLong("serverId");
			ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
			PopupSelection popupSelection = PopupSingleton.getInstance().getPopupSelection(queryParams.getLong("popupId"));
			JSONObject popupData = popupSelection.toJSONObject();
			JSONObject tab =null;
			JSONArray tabJsonArray = new JSONArray();
			for (int i = 0; i < popupData.getJSONArray("popupTabs").length(); i++){
				tab = popupData.getJSONArray("popupTabs").getJSONObject(i);
				JSONArray selectedIDs = new JSONArray();
				JSONArray selectedValues = new JSONArray();
				// The mailbox query is rebuilt and run for every tab with the same filters, so
				// each tab shows the same preselection.
				Criteria mbxCriteria = new Criteria(Column.getColumn(MAILBOX_TABLE,"DELETED"),false,QueryConstants.EQUAL);
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(MAILBOX_TABLE,"SERVER_ID"),serverId,QueryConstants.EQUAL));
				mbxCriteria = mbxCriteria.and(
						new Criteria(Column.getColumn(MAILBOX_TABLE,"AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL));
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn(MAILBOX_TABLE,"MANAGED"),true,QueryConstants.EQUAL));
				
				DataObject mailboxDO = CommonUtil.getPersistence().get(MAILBOX_TABLE, mbxCriteria);
				Iterator<Row> itr = mailboxDO.getRows(MAILBOX_TABLE);
				while(itr.hasNext())
				{
					Row mailboxRow = itr.next();
					// IDs and display names are appended in the same order, so index n of both
					// arrays describes the same mailbox.
					selectedIDs.put(mailboxRow.get("MAILBOX_ID"));
					selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
				}
				
				tab.put("displayName",rb.getString(popupSelection.getPopupTab(tab.getLong("tabId")).getTabName()));
				JSONObject innerInputParams = new JSONObject(queryParams.toString());
				innerInputParams.put("selectedObjectIdList", selectedIDs);
				innerInputParams.put("selectedObjectNameList", selectedValues);
				innerInputParams.put("tabId",tab.getLong("tabId"));
				innerInputParams.put("objectTypeId",tab.getLong("objectTypeId"));
				tab.put("innerInputParams", innerInputParams);
				tab.put("backupInnerinputParams", new JSONObject());
				tabJsonArray.put(tab);
			}
			
			dataModel.put("tabArray", tabJsonArray);
			
			MailboxDataSource mbDataObj = new MailboxDataSource();			
			dataModel.put("data", mbDataObj.getTableData(queryParams));
			dataModel.put("tabId", ((JSONObject)tabJsonArray.get(0)).getLong("tabId"));
			dataModel.put("objectTypeId", ((JSONObject)tabJsonArray.get(0)).getLong("objectTypeId"));
		}catch(Exception e){
			e.printStackTrace();
		}
			return dataModel;
	}
	
	/**
	 * Same layout as getByPassColumnParams, but on the Mailbox table with MAILBOX_DISPLAY_NAME as
	 * the searchable column; the IDs again come out as 1 and 2.
	 */
	public static JSONArray getAuditLoggingColumnParams()throws Exception{
		
		JSONArray cols = new JSONArray();
		JSONObject columnParams = new JSONObject();
		JSONObject groupMemberColumn = new JSONObject();
		groupMemberColumn.put("MANDATORY",true);
		groupMemberColumn.put("COLUMN_NAME","MAILBOX_DISPLAY_NAME");
		groupMemberColumn.put("IS_SEARCH_COLUMN", true);
		groupMemberColumn.put("COLUMN_DISPLAY_NAME","Mailbox");
		groupMemberColumn.put("TABLE_NAME",AuditUtil.MAILBOX_TABLE);
		groupMemberColumn.put("COLUMN_ID",columnParams.length() + 1);
		groupMemberColumn.put("INDEX",columnParams.length() + 1);
		groupMemberColumn.put("SIZE", "46%");
		cols.put(groupMemberColumn);
		
		groupMemberColumn = new JSONObject();
		groupMemberColumn.put("MANDATORY",true);
		groupMemberColumn.put("COLUMN_NAME","CANONICAL_NAME");
		groupMemberColumn.put("IS_SEARCH_COLUMN", false);
		groupMemberColumn.put("COLUMN_DISPLAY_NAME","Canonical Name ");
		groupMemberColumn.put("TABLE_NAME",AuditUtil.MAILBOX_TABLE);
		groupMemberColumn.put("COLUMN_ID",cols.length() + 1);
		groupMemberColumn.put("INDEX",cols.length() + 1);
		groupMemberColumn.put("SIZE", "46%");
		cols.put(groupMemberColumn);
		
		return cols;
	}
	
	/**
	 * Among non-deleted mailboxes of serverID, turns audit logging off for unselected mailboxes
	 * that have it on and on for selected mailboxes that have it off. The IDs are the keys of
	 * selectedList and unSelectedList. PSConfigurator.updateAuditLogging makes the change and also
	 * receives orgId. Like configureBypassAuditing, it returns the unSelectedList object with
	 * status Success, or after a printed exception the json held at that point; it declares no
	 * checked exception.
	 */
	public static JSONObject configureManagedMailboxes(JSONObject queryParams,Long orgId,Long serverID)
	{
		JSONObject json = new JSONObject();
		
		Criteria c = new Criteria(Column.getColumn(MAILBOX_TABLE, "DELETED"), false, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn(MAILBOX_TABLE, "SERVER_ID"), serverID, QueryConstants.EQUAL));
	
		try{
			json= queryParams.getJSONObject("selectedList");
			String[] selectedMailboxId = new String[json.length()];
			
			int i = 0;
			for(Iterator it = json.keys(); it.hasNext();){
				selectedMailboxId[i++] = (String)it.next();
			}
			
			json= queryParams.getJSONObject("unSelectedList");
			String[] unSelectedMailboxId = new String[json.length()];
			
			i = 0;
			for(Iterator it = json.keys(); it.hasNext();){
				unSelectedMailboxId[i++] = (String)it.next();
			}
		
			Criteria unSelectedListCrit = new Criteria(Column.getColumn(MAILBOX_TABLE, "AUDIT_LOGGING_STATUS"), true, QueryConstants.EQUAL);
			unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn(MAILBOX_TABLE, "MAILBOX_ID"), unSelectedMailboxId, QueryConstants.IN));
		
			Criteria selectedListCrit = new Criteria(Column.getColumn(MAILBOX_TABLE, "AUDIT_LOGGING_STATUS"), false, QueryConstants.EQUAL);
			selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn(MAILBOX_TABLE, "MAILBOX_ID"), selectedMailboxId, QueryConstants.IN));
			
			// The turn-off step runs first, then the turn-on step.
			DataObject elsDAO = CommonUtil.getPersistence().get(MAILBOX_TABLE,c.and(unSelectedListCrit));
			PSConfigurator.updateAuditLogging(elsDAO,false,orgId,serverID);
			
			elsDAO = CommonUtil.getPersistence().get(MAILBOX_TABLE,c.and(selectedListCrit));
			PSConfigurator.updateAuditLogging(elsDAO,true,orgId,serverID);
			
			json.put("status","Success");
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Counts non-deleted ADUsers rows of orgId that also match the caller's criteria c.
	 */
	public static int getADUsersCount(Long orgId,Criteria c){
		Criteria crit = new Criteria(Column.getColumn("ADUsers","ORG_ID"),orgId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers","DELETED"),false,QueryConstants.EQUAL));
		crit = crit.and(c);
		
		return CommonUtil.getCount("ADUsers", crit);
	}
	
	/**
	 * Deletes through ScheduleHandler the schedule named by SCHEDULE_ID in every PowerShellServer,
	 * EventLogServer and PowerShellOrg row of orgId, in that table order. Returns true when all
	 * three loops finish. The first exception is printed and gives false, and schedules already
	 * deleted by then stay deleted.
	 */
	public static boolean deleteAuditSchedules(Long orgId){
	  try{
		   String tableName = "PowerShellServer";
           Criteria crit = new Criteria(Column.getColumn(tableName,"ORG_ID") ,orgId , QueryConstants.EQUAL);
           DataObject dob = CommonUtil.getPersistence().get(tableName,crit);
           Iterator itr = dob.getRows(tableName);
           while (itr.hasNext()) {
               Row row = (Row) itr.next();
               // The cast expects SCHEDULE_ID to hold a Long; a value of another type throws
               // ClassCastException and ends the method with false.
               ScheduleHandler.deleteSchedule((Long)row.get("SCHEDULE_ID"));
           }
           
           tableName = "EventLogServer";
           crit = new Criteria(Column.getColumn(tableName,"ORG_ID") ,orgId , QueryConstants.EQUAL);
           dob = CommonUtil.getPersistence().get(tableName,crit);
           Iterator itr1 = dob.getRows(tableName);
           while (itr1.hasNext()) {
               Row row = (Row) itr1.next();
               ScheduleHandler.deleteSchedule((Long)row.get("SCHEDULE_ID"));
           }
           
           tableName = "PowerShellOrg";
           crit = new Criteria(Column.getColumn(tableName,"ORG_ID") ,orgId , QueryConstants.EQUAL);
           dob = CommonUtil.getPersistence().get(tableName,crit);
           Iterator itr2 = dob.getRows(tableName);
           while (itr2.hasNext()) {
               Row row = (Row) itr2.next();
               ScheduleHandler.deleteSchedule((Long)row.get("SCHEDULE_ID"));
           }
		  return true;
	  }catch(Exception exp){
			exp.printStackTrace();
			return false;
		}
	}
}
