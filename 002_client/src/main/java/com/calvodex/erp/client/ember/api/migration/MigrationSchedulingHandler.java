/*
 * Serves the migration-scheduling screens: each handler reads its input from the request (mostly a
 * JSONString parameter, sometimes plain parameters or queryParams), calls the server-side
 * migration, schedule, license and audit helpers, and writes a JSON reply. matchSearchValue
 * creates a random generation ID for a set of temporary source-to-target mappings.
 * getSearchMapData, updateSelectedUser, updateUserCreationDetails, redefineSearch,
 * checkScheduleCanBeSaved and saveMigrationSchedule then address that set through the same
 * generationID. The list handlers share one paging pattern: built-in defaults, optional client
 * overrides, and a stored RANGE symbol parameter that any request sending rangeValue overwrites
 * for later requests. Column layouts come from a custom view found by CV_NAME and its
 * ColumnConfiguration rows, and most handlers turn failures into an error or status field instead
 * of throwing.
 */
package com.calvodex.erp.client.ember.api.migration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.migration.MigrationConstants;
import com.calvodex.erp.server.migration.MigrationHandler;
import com.calvodex.erp.server.migration.MigrationSchedulerCreator;
import com.calvodex.erp.server.migration.MigrationSchedulerList;
import com.calvodex.erp.server.migration.MigrationUtil;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.CleanupTask;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.ReportSchedulerUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.PasswordGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state apart from the shared logger and the lazily created singleton; nearly every
 * handler is static, and only getTargetMailboxes and checkScheduleCanBeSaved need an instance from
 * getInstance.
 */
public class MigrationSchedulingHandler {

	/**
	 * Every handler logs its caught exceptions here at INFO level, with the handler name in the
	 * message.
	 */
	protected static Logger logger = Logger.getLogger("ERPMigrationLogger");

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile MigrationSchedulingHandler instance = null;
	
	/**
	 * The outer null check avoids locking once the instance exists; the inner one, under the class
	 * lock, stops two threads that both saw null from each creating an instance.
	 */
	public static MigrationSchedulingHandler getInstance() {
		if (instance == null) {
			synchronized (MigrationSchedulingHandler.class) {
				if (instance == null) {
					instance = new MigrationSchedulingHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Looks up the trimmed text as a bundle key; when it is not a key, the original text comes
	 * back unchanged, surrounding spaces included. For example ' Daily ' resolves through key
	 * 'Daily' if that key exists, otherwise it is returned as ' Daily '.
	 */
	private static String getLocalizedText(ResourceBundle rb, String text) {
		String key = text.trim();
		return rb.containsKey(key) ? rb.getString(key) : text;
	}

	public static void deleteMigrationSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject activity = new JSONObject();
		// The category is set before the try, so any audit entry written from this handler is
		// filed under migration.
		activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MIGRATION);
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// An absent scheduleId skips the deletion entirely and the reply is an empty {}
			// object.
			String scheduleID = reqParams.optString("scheduleId",null);
			if(scheduleID != null)
			{
				// A non-numeric scheduleId throws here and is reported to the client through
				// errorMessage.
				Long scheduleIDLong = new Long(scheduleID);
				String status = rb.getString("erp.migration.schedule_successful_deleted_text");
				// The name is read before deleteSchedule runs, so the audit message can still
				// carry it after the schedule is gone.
				String scheduleName = ScheduleUtil.getScheduleName(Long.parseLong(scheduleID));
				ReportSchedulerList.deleteSchedule(scheduleIDLong);
				retVal.put("statusMessage",status);
				activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
				activity.put("MESSAGE", scheduleName);
				activity.put("STATUS", status);
				// The audit entry is written only after the delete succeeds.
				HDTAuditHandler.updateHDDAudit(activity, false);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler deleteMigrationSchedule Exception : ",e);
			activity.put("STATUS", e.getMessage());
			// Failures use the errorMessage key instead of statusMessage, so the client can tell
			// the outcomes apart by key.
			retVal.put("errorMessage",e.getMessage());
			
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	public static void enableDisableMigration(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try
		{
			JSONObject activity = new JSONObject();
			activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MIGRATION);
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			String scheduleID = reqParams.optString("scheduleId",null);
			// The stored name is first localized as a whole; a missing scheduleId gives an empty
			// name, which skips the split below and the toggle block.
			String scheduleName = scheduleID == null ? "" : getLocalizedText(rb, ScheduleUtil.getScheduleName(Long.parseLong(scheduleID)));
			// Names made of dash-joined parts are localized piece by piece and rejoined with
			// dashes. Example: 'Mail-Weekly' becomes localized('Mail') + '-' +
			// localized('Weekly'). String.split drops trailing empty pieces, so 'Mail-' comes back
			// as just localized('Mail').
			if(scheduleName.contains("-")) {
			String splitString[] = scheduleName.split("-");
			scheduleName = "";
			for(int i=0; i<splitString.length; i++)
				{
				scheduleName +=  getLocalizedText(rb, splitString[i]) +"-";
				}
			// Removes the dash appended after the last piece.
			scheduleName = scheduleName.substring(0,scheduleName.length()-1);
			}
			activity.put("MESSAGE",scheduleName);
			if(scheduleID != null)
			{
				Long scheduleIDLong = new Long(scheduleID);
				// Toggles the admin status: an enabled schedule is disabled and a disabled one is
				// enabled. A status matching neither constant changes nothing and leaves
				// statusMessage out of the reply, while the audit call below still runs.
				if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleIDLong)==ScheduleStatus.ADMIN_STATUS_ENABLE)
				{
					ScheduleStatus.disableSchedule(scheduleIDLong);
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
					activity.put("STATUS",rb.getString("erp.migration.schedule_successful_disabled_text"));
					retVal.put("statusMessage",rb.getString("erp.migration.schedule_successful_disabled_text"));
					
				}
				else if(ScheduleStatus.getEnableDisableScheduleStatus(scheduleIDLong)==ScheduleStatus.ADMIN_STATUS_DISABLE)
				{
					ScheduleStatus.enableSchedule(scheduleIDLong);
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
					activity.put("STATUS",rb.getString("erp.migration.schedule_successful_enabled_text"));
					retVal.put("statusMessage",rb.getString("erp.migration.schedule_successful_enabled_text"));
				}
				HDTAuditHandler.updateHDDAudit(activity, false);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler enableDisableMigration Exception : ",e);
			retVal.put("errorMessage",e.getMessage());
			
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	public static void editMigrationSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			// The ERP_AUTH_OBJ session attribute supplies the delegated tenants that
			// getCreateMigDetails turns into per-tenant domain lists.
			ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// String.valueOf lets scheduleID and migrationType arrive either as JSON numbers or as
			// numeric strings before they are parsed.
			String scheduleId = String.valueOf(reqParams.get("scheduleID"));
			Long migTypeID = Long.parseLong(String.valueOf(reqParams.get("migrationType")));
			Long scheduleID = Long.parseLong(scheduleId);
			JSONObject migDetails =  getCreateMigDetails(authObject, migTypeID, rb);
			JSONObject editMigDetails = MigrationSchedulerList.getEditDetails(scheduleID);
			// The reply carries the same setup data getMigrationSettings sends, plus the stored
			// values of the schedule, with isEditMigration set to true.
			JSONObject migObj = new JSONObject();
			migObj.put("isEditMigration",true);
			migObj.put("editMigDetails",editMigDetails);
			migObj.put("createMigDetails",migDetails);
			JsonResponse.getInstance().sendResponse(response, migObj.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler editMigrationSchedule Exception : ",e);
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", e.getMessage()).toString());
		}
	}
	public static void getMigrationHistory(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HttpSession session = request.getSession();
			// The session login ID goes only to the page query below, not to the count.
			Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long scheduleID = new Long(String.valueOf(reqParams.get("scheduleID")));
			// Paging defaults: start at index 1, page size from the stored RANGE symbol parameter,
			// ascending by END_TIME.
			Integer fromIndex = 1;
			Integer range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			String sortOrder = "ASC";
			String sortColumn = "END_TIME";
			JSONObject tabInputParams = new JSONObject();
			JSONObject searchText = new JSONObject();
			// startValue and rangeValue must be JSON integers; a long or string value fails the
			// Integer cast and the reply becomes an errorMessage.
			if(reqParams.has("startValue") && reqParams.get("startValue") != null ) {
					fromIndex =(Integer) reqParams.get("startValue");
				}
				if(reqParams.has("rangeValue") && reqParams.get("rangeValue") != null ) {
					range =(Integer) reqParams.get("rangeValue");
					// A client-chosen page size is saved back to RANGE, so it becomes the default
					// for every handler here that reads RANGE, not only this one.
					CommonUtil.updateSymParameter("RANGE",range.toString());
				}
				// searchText, when present, is echoed in tabInputParams and narrows both the count
				// and the page; otherwise an empty object is passed down.
				if(reqParams.has("searchText")){
					searchText=(JSONObject)reqParams.get("searchText");
					tabInputParams.put("searchText", searchText);
				}
				if(reqParams.opt("sortOrder") != null ) {
					sortOrder=(String)reqParams.get("sortOrder");
				}
				if(reqParams.opt("sortColumn") != null ) {
					sortColumn= (String) reqParams.get("sortColumn");
				}
				// cvId stays 0 when no CVConfig row is named MigrationScheduleHistory or its CV_ID
				// is null; the ColumnConfiguration query then runs with CV_ID 0.
				Long cvId = 0L;
				 Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME")  , "MigrationScheduleHistory", QueryConstants.EQUAL);
				DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig",cvNameCriteria);
				if(!cvConfigDataObject.isEmpty()){
					Row row = cvConfigDataObject.getRow("CVConfig");
					if(row.get("CV_ID")!=null){
						cvId = (Long)row.get("CV_ID");
					}
				}
				// Selects all columns of the view's ColumnConfiguration rows from the cached
				// persistence, ordered ascending by COLUMNINDEX.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
				Column col =Column.getColumn(null, "*");
				sq.addSelectColumn(col);
				Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID") ,cvId, QueryConstants.EQUAL);
				sq.setCriteria(cvIdCriteria);
				SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
				sq.addSortColumn(columnConfigSortCol);
				DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
				// colsList is built with the current sort column and order, while totalColumnsList
				// lists every configured column of the view.
				JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getColumnList(dataObject,cvId,sortColumn,sortOrder,true));
				JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject,cvId);
				// The count uses only the schedule and the search filter, so it is the total
				// across all pages rather than the size of this page.
				Long migHistoryCount = MigrationSchedulerList.getMigHistoryCount(scheduleID, searchText);
				JSONArray migHistory = MigrationSchedulerList.getMigHistory(scheduleID, loginId,fromIndex,range,searchText,sortOrder,sortColumn);
				
				tabInputParams.put("range",range);
				tabInputParams.put("fromIndex", fromIndex);
				tabInputParams.put("cvId", cvId);
				tabInputParams.put("sortOrder", sortOrder);
				tabInputParams.put("sortColumn", sortColumn);
				// scheduleID is echoed exactly as it arrived, number or string.
				tabInputParams.put("scheduleID",reqParams.get("scheduleID"));
				JSONObject migObj = new JSONObject();
				migObj.put("mappingList",migHistory);
				migObj.put("colsList", customColumnMap);
				migObj.put("tabInputParams", tabInputParams);
				migObj.put("totalColumnsList", allColumns);
				migObj.put("migrationListCount", migHistoryCount);
				JsonResponse.getInstance().sendResponse(response, migObj.toString());
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"MigrationSchedulingHandler getMigrationHistory Exception : ",e);
				JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", e.getMessage()).toString());
			}
	}
	public static void viewMigrationItemsDetails(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			// Returns per-folder details for one mapping within one audited run of a schedule; all
			// three IDs are required, and on failure the exception is logged and no reply body is
			// written.
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long migMapID =  new Long(String.valueOf(reqParams.get("migMapID")));
			Long scheduleID  = new Long (String.valueOf(reqParams.get("scheduleID")));
			Long auditID  = new Long(String.valueOf(reqParams.get("auditID")));
			JSONArray folderWiseMigDetails = MigrationSchedulerList.getFolderWiseMigDetails(scheduleID,migMapID, auditID);
			JSONObject migObj = new JSONObject();
			migObj.put("mappingList",folderWiseMigDetails);
			JsonResponse.getInstance().sendResponse(response, migObj.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler viewMigrationItemsDetails Exception : ",e);
		}
	}
	public static void migrateNow(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject jsonObject= new JSONObject();
		try
		{
		
		Long scheduleId = 0L;
		// Reads a plain scheduleId request parameter, not the JSONString used elsewhere; a missing
		// or non-numeric value throws and the reply is status false.
		scheduleId = Long.parseLong(request.getParameter("scheduleId"));
		Long task_input_id = 0L;
		// Task_Input rows for the schedule are read through the uncached persistence, and each
		// row's INSTANCE_ID identifies one task instance.
		Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject taskprofile =  CommonUtil.getPersistence().get("Task_Input",c);
		if(taskprofile.size("Task_Input") > 0) {
			Iterator<Row> iterator = taskprofile.getRows("Task_Input");
			while(iterator.hasNext()){
				Row taskRow= iterator.next();
				task_input_id = (Long)taskRow.get("INSTANCE_ID");
				SchedulerBean schedulebean = new SchedulerBean();
				// preponeTask is called for every matching task instance, each through a fresh
				// SchedulerBean.
				schedulebean.preponeTask(task_input_id);
			}
		}
		
		// status is true even when no Task_Input row matched, since an empty result just skips the
		// loop.
		jsonObject.put("status", true);
		}
		catch(Exception e)
		{
			jsonObject.put("status", false);
			logger.log(Level.INFO,"MigrationSchedulingHandler migrateNow Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
	}
	
	public static void triggerFailedItems(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject jsonObject=new JSONObject();
		Long failedMigScheduleID = 0L;
		// Parsed before the try, so a missing or malformed JSONString propagates out of the method
		// instead of producing a scheduleCreated false reply.
		JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
		JSONObject scheduleProps = new JSONObject();
		try
		{
			Long scheduleId = new Long (String.valueOf(reqParams.get("scheduleID")));
			Long migMapID = new Long(String.valueOf(reqParams.get("migMapID")));
			Long auditId = new Long(String.valueOf(reqParams.get("auditID")));
			String folderType = (String)reqParams.get("folderType");
			// Receives scheduleProps before the name, task and pool keys are added, so
			// createUserSchedule sees whatever this call sets together with them.
			MigrationHandler.getExecutionTimeOnlyOnce(scheduleProps,0,5);
			String taskName = "Migration";
			// These values identify the run, folder type and mapping to retry; they go to
			// populateDependencyTable, not into scheduleProps.
			JSONObject params = new JSONObject();
			params.put("auditId" , auditId);
			params.put("folderType",folderType);
			params.put("migMapID",migMapID);
			// The name embeds the parent schedule ID and name, the folder type and the audit ID;
			// for schedule 7 named Sales, folder Inbox and audit 30 it ends '...schedule_ID :7
			// folder type :Inbox schedule Name :Sales AuditID_30'.
			String scheduleName =  "Migrate Failed items , triggered for schedule_ID :" + scheduleId + " folder type :" + folderType + " schedule Name :"+ ScheduleUtil.getScheduleName(scheduleId)+ " AuditID_"+auditId;
			scheduleProps.put("SCHEDULE_NAME",scheduleName);
			scheduleProps.put("TASK_NAME",taskName);
			scheduleProps.put("POOL_NAME","MigrationThreadPool");
			// The new schedule runs in MigrationThreadPool and its ID is then linked to the parent
			// scheduleId; if creation throws, no dependency row is attempted.
			failedMigScheduleID = MigrationSchedulerCreator.createUserSchedule(scheduleProps);
			MigrationUtil.populateDependencyTable(failedMigScheduleID,scheduleId,params,2L);
			jsonObject.put("scheduleCreated",true);
		}
		catch(Exception e)
		{
			jsonObject.put("scheduleCreated",false);
			logger.log(Level.INFO,"MigrationSchedulingHandler triggerFailedItems Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
	}
	
	public static void getTargetLicenseDetails(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean status = false;
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long accountId = new Long(String.valueOf(reqParams.get("accountId")));
			// The account ID may arrive as a JSON number or a numeric string, since it passes
			// through String.valueOf.
			status = MigrationSchedulerList.generateO365LicenseDetailsReport(accountId);
		}
		catch(Exception e)
		{
			status=false;
			logger.log(Level.INFO,"MigrationSchedulingHandler getTargetLicenseDetails Exception : ",e);
		}
		// The reply is the bare text true or false, not a JSON object, and is false whenever
		// parsing or report generation throws.
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
	
	public static void viewMigrationDetails(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long scheduleID = new Long(String.valueOf(reqParams.get("scheduleID")));
			// auditID defaults to 0 when the request names no run; it drives the count, the page
			// and the summary below.
			Long auditID = 0L;
			Integer fromIndex = 1;
			Integer range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			String sortOrder = "ASC";
			// Same paging and sorting pattern as getMigrationHistory, but the default sort is by
			// MAILBOX_EMAIL.
			String sortColumn = "MAILBOX_EMAIL";
			JSONObject tabInputParams = new JSONObject();
			JSONObject searchText = new JSONObject();
			if(reqParams.has("startValue") && reqParams.get("startValue") != null ) {
					fromIndex =(Integer) reqParams.get("startValue");
				}
				if(reqParams.has("rangeValue") && reqParams.get("rangeValue") != null ) {
					range =(Integer) reqParams.get("rangeValue");
					CommonUtil.updateSymParameter("RANGE",range.toString());
				}
				if(reqParams.has("searchText")){
					searchText=(JSONObject)reqParams.get("searchText");
					tabInputParams.put("searchText", searchText);
				}
				if(reqParams.opt("sortOrder") != null ) {
					sortOrder=(String)reqParams.get("sortOrder");
				}
				if(reqParams.opt("sortColumn") != null ) {
					sortColumn= (String) reqParams.get("sortColumn");
				}
				if(reqParams.has("auditID")) {
					// getLong accepts either a JSON number or a numeric string for auditID.
					auditID = reqParams.getLong("auditID");
				}
				Long cvId = 0L;
				 // The column layout for this screen comes from the view named
				 // MigrationScheduleView.
				 Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME")  , "MigrationScheduleView", QueryConstants.EQUAL);
				DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig",cvNameCriteria);
				if(!cvConfigDataObject.isEmpty()){
					Row row = cvConfigDataObject.getRow("CVConfig");
					if(row.get("CV_ID")!=null){
						cvId = (Long)row.get("CV_ID");
					}
				}
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
				Column col =Column.getColumn(null, "*");
				sq.addSelectColumn(col);
				Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID") ,cvId, QueryConstants.EQUAL);
				sq.setCriteria(cvIdCriteria);
				SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
				sq.addSortColumn(columnConfigSortCol);
				DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
				JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getColumnList(dataObject,cvId,sortColumn,sortOrder,true));
				JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject,cvId);
				MigrationSchedulerUtil.getGenerationID(scheduleID);
				Long migrationViewListCount = MigrationSchedulerList.getViewListCount(auditID,searchText);
				JSONArray migrationViewList = new JSONArray();
				// The page is fetched only when the count is positive; otherwise mappingList is
				// sent as an empty array.
				if(migrationViewListCount > 0)
				{
					migrationViewList = MigrationSchedulerList.getViewList(scheduleID,auditID,fromIndex,range,sortColumn,sortOrder,searchText);
				}
				
				tabInputParams.put("range",range);
				tabInputParams.put("fromIndex", fromIndex);
				tabInputParams.put("cvId", cvId);
				tabInputParams.put("sortOrder", sortOrder);
				tabInputParams.put("sortColumn", sortColumn);
				// Unlike getMigrationHistory, scheduleID is echoed as a long through getLong.
				tabInputParams.put("scheduleID", reqParams.getLong("scheduleID"));
				tabInputParams.put("auditID",auditID);
				JSONObject migObj = new JSONObject();
				migObj.put("mappingList",migrationViewList);
				migObj.put("colsList", customColumnMap);
				migObj.put("tabInputParams", tabInputParams);
				// The run summary and the schedule name are added alongside the list, so one reply
				// carries both the header data and the rows.
				migObj.put("scheduleSummaryDetails",MigrationSchedulerList.summaryDetails(scheduleID, loginId, auditID));
				migObj.put("scheduleName",ScheduleUtil.getScheduleName(scheduleID));
				migObj.put("totalColumnsList", allColumns);
				migObj.put("migrationListCount", migrationViewListCount);
				JsonResponse.getInstance().sendResponse(response, migObj.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler viewMigrationDetails Exception : ",e);
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", e.getMessage()).toString());
		}
	}
	
	public static void matchSearchValueCSV(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject req = new JSONObject();
		JSONObject retVal= new JSONObject();
		try
		{
			
			// Takes plain request parameters and a multipart file field UPLOADED_FILE rather than
			// JSONString; sourceID and targetID must parse as longs.
			req.put("sourceID", Long.parseLong(request.getParameter("sourceID")));
			req.put("targetID", Long.parseLong(request.getParameter("targetID")));
			JSONObject fileObject = FileUtil.getFileFromRequest(request, "UPLOADED_FILE");
			JSONArray autoMatchFilters =  new JSONArray(request.getParameter("autoMatchFilters"));
			// matchCSV produces the whole reply object; on any failure retVal stays empty and {}
			// is sent.
			retVal=MigrationSchedulerUtil.matchCSV(req,fileObject,autoMatchFilters);
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler matchSearchValueCSV Exception : ",e);
		}
		
		// Written through the framework's setResponseText rather than JsonResponse.
		com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, retVal.toString());
	}
	
	public static void matchSearchValue(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			int gID = 0;
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// The double cast needs an Integer in the JSON: an ID of 42 unboxes to int 42 and
			// widens to Long 42, while a value beyond int range, held as a Long, fails the cast.
			Long sourceID = (long) (int) reqParams.get("sourceID");
			Long targetID = (long) (int) reqParams.get("targetID");
			String initialDomain = Office365Handler.getAccountInitialDomain(targetID.longValue());
			String nameSearch = (String) reqParams.get("nameSearchVal");
			String[] searchNames = nameSearch.split(",");
			// Each search gets a new random generation ID; the client sends it back as
			// generationID to page, edit, discard or save this set of temporary mappings.
			gID = RandomNumberGenerator.GetRandomInteger();
			JSONArray autoMatchFilters = (JSONArray) reqParams.get("autoMatchFilters");
			JSONArray totalMatchedItems = new JSONArray();
			JSONArray totalUnMatchedItems = new JSONArray();
			// The two empty arrays are handed to autoMatchObject and then returned unchanged by
			// this method, so whatever it adds to them is what the client receives.
			MigrationSchedulerList.autoMatchObject(sourceID,targetID,gID,autoMatchFilters,searchNames,initialDomain,totalMatchedItems,totalUnMatchedItems);
			JSONObject migObj = new JSONObject();
			migObj.put("generationID",gID);
			migObj.put("totalMatchedItems",totalMatchedItems);
			migObj.put("totalUnMatchedItems",totalUnMatchedItems);
			JsonResponse.getInstance().sendResponse(response, migObj.toString());
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler matchSearchValue Exception : ",e);
		}
	}
	
	public static void getSearchMapData(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// sourceID, targetID and generationID must be JSON integers for the int casts, and
			// isMatched a JSON boolean; any other type ends in the catch.
			int sourceID = (int) reqParams.get("sourceID");
			int targetID = (int) reqParams.get("targetID");
			Boolean isMatched = (Boolean) reqParams.get("isMatched");
			int generationID = (int) reqParams.get("generationID");
			Integer fromIndex = 1;
			Integer range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			String sortOrder = "ASC";
			String sortColumn = "MAILBOX_EMAIL";
			JSONObject tabInputParams = new JSONObject();
			JSONObject searchText = new JSONObject();
			if (reqParams.has("startValue") && reqParams.get("startValue") != null) {
				fromIndex = (Integer) reqParams.get("startValue");
			}
			if (reqParams.has("rangeValue") && reqParams.get("rangeValue") != null) {
				range = (Integer) reqParams.get("rangeValue");
				CommonUtil.updateSymParameter("RANGE", range.toString());
			}
			if (reqParams.has("searchText")) {
				searchText = (JSONObject) reqParams.get("searchText");
				tabInputParams.put("searchText", searchText);
			}
			if (reqParams.opt("sortOrder") != null) {
				sortOrder = (String) reqParams.get("sortOrder");
			}
			if (reqParams.opt("sortColumn") != null) {
				sortColumn = (String) reqParams.get("sortColumn");
			}
			Long cvId = 0L;
			// The column layout for this screen comes from the view named MigrationObjects.
			Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"), "MigrationObjects", QueryConstants.EQUAL);
			DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig", cvNameCriteria);
			if (!cvConfigDataObject.isEmpty()) {
				Row row = cvConfigDataObject.getRow("CVConfig");
				if (row.get("CV_ID") != null) {
					cvId = (Long) row.get("CV_ID");
				}
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			sq.setCriteria(cvIdCriteria);
			SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getColumnList(dataObject, cvId, sortColumn, sortOrder, true));
			JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);
			JSONArray mappingList = new JSONArray();
			// The count is filtered by source, generation, match state and search text, giving the
			// total behind the paged mappingList.
			Long totalCount = MigrationSchedulerList.getMappingCount(sourceID, generationID, isMatched,searchText);
			mappingList = MigrationSchedulerList.getMigrationMapList(sourceID,targetID,generationID,searchText,isMatched,fromIndex,range,sortOrder);

			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			tabInputParams.put("sortOrder", sortOrder);
			tabInputParams.put("sortColumn", sortColumn);
			// The match state, IDs and generation ID are echoed back together with the paging
			// values.
			tabInputParams.put("isMatched", isMatched);
			tabInputParams.put("sourceID", sourceID);
			tabInputParams.put("targetID", targetID);
			tabInputParams.put("generationID", generationID);

			JSONObject migObj = new JSONObject();
			migObj.put("mappingList", mappingList);
			migObj.put("colsList", customColumnMap);
			migObj.put("tabInputParams", tabInputParams);
			migObj.put("totalCount", totalCount);
			migObj.put("totalColumnsList", allColumns);
			JsonResponse.getInstance().sendResponse(response, migObj.toString());
		
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler getSearchMapData Exception : ",e);
		}
	}
	
	public static void redefineSearch(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject migObj = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			int gID = (int) reqParams.get("generationID");
			// Discards the temporary mappings of the given generation; a later matchSearchValue
			// call creates a fresh generation ID.
			MigrationSchedulerList.deleteTempMapValues(gID);
			migObj.put("isDeleted",true);
			
		}
		catch(Exception e) 
		{
			migObj.put("isDeleted",false);
			logger.log(Level.INFO,"MigrationSchedulingHandler redefineSearch Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, migObj.toString());
	}
	
	public static void updateUserCreationDetails(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject migObj = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			int gID =  (int) reqParams.get("generationID");
			int mappingSourceID = (int) reqParams.get("mappingSourceID");
			JSONObject userDetails = new JSONObject();
			// firstName, lastName, displayName and UPN are required keys; a missing one throws and
			// the reply is isUpdated false.
			userDetails.put("firstName",reqParams.get("firstName"));
			userDetails.put("lastName",reqParams.get("lastName"));
			userDetails.put("displayName",reqParams.get("displayName"));
			userDetails.put("UPN",reqParams.get("UPN"));
			Boolean hasOverridden = (Boolean) reqParams.get("hasOverridden");
			userDetails.put("hasOverridden",reqParams.get("hasOverridden"));
			// Password fields are read only when hasOverridden is true; isRandom is then required,
			// and password as well when isRandom is false.
			if(hasOverridden)
			{
				String password = null;
				Boolean isRandom = (Boolean) reqParams.get("isRandom");
				if(isRandom)
				{
					// The password is generated here on the server, so any password sent by the
					// client is ignored in this branch.
					password = PasswordGenerator.getInstance().generatePassword(8, 12, 2, 2, true,false, "mixed", "iloO10LI");
				}
				else
				{
					password = (String) reqParams.get("password");
				}
				userDetails.put("isRandom",isRandom);
				userDetails.put("password",password);
				userDetails.put("forcePasswordReset",reqParams.get("forcePasswordReset"));
			}
				Long action = 3L;//For updating UPN, Password details.
				MigrationSchedulerList.updateTempUserCreationDetails(gID,mappingSourceID,userDetails,action);
				migObj.put("isUpdated",true);
		}
		catch(Exception e) 
		{
			migObj.put("isUpdated",false);
			logger.log(Level.INFO,"MigrationSchedulingHandler updateUserCreationDetails Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, migObj.toString());
	}
	
	public static void updateSelectedUser(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject migObj = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			int gID = (int) reqParams.get("generationID");
			int mappingSourceID = (int) reqParams.get("mappingSourceID");
			// selectedID must be a JSON string; a numeric value fails the cast and the reply is
			// isUpdated false.
			String selectedID = (String) reqParams.get("selectedID");
			Long action = 2L;//SelectedUser
			MigrationSchedulerList.updateSelectUserDetails(gID,mappingSourceID,selectedID,action);
			migObj.put("isUpdated",true);
		}
		catch(Exception e) 
		{
			migObj.put("isUpdated", false);
			logger.log(Level.INFO,"MigrationSchedulingHandler updateSelectedUser Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, migObj.toString());
	}
	
	public static void updateAdvanceSetting(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject migObj = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// org.json gives a whole number such as 10 as an Integer; any other type falls to the
			// BigDecimal cast, and a value that is neither ends in the outer catch.
			Float maxSize = 0.0f;
			try{
				maxSize = ((Integer) reqParams.get("maxSize")).floatValue();
				
			}
			catch(ClassCastException e) 
			{
				maxSize = ((BigDecimal) reqParams.get("maxSize")).floatValue();
			}
			
			// The limit is stored under the fixed migration type name that getScheduledMigrations
			// reads back.
			MigrationSchedulerList.updateMaxSize(maxSize,"Exchange Server to Online Migration");
			// statusMessage holds a message key here, not localized text.
			migObj.put("statusMessage","erp_migration_updates_successfully");
		}
		catch(Exception e) 
		{
			migObj.put("statusMessage","erp_migration_failed_to_update");
			migObj.put("errorMessage",e.getMessage());
			logger.log(Level.INFO,"MigrationSchedulingHandler updateAdvanceSetting Exception : ",e);
		}
		JsonResponse.getInstance().sendResponse(response, migObj.toString());
	}
	
	/**
	 * Builds the setup data shared by getMigrationSettings and editMigrationSchedule: per-tenant
	 * domains, usage locations, folder exclusions, time periods, auto-match filters, a time filter
	 * list and a trial flag.
	 */
	public static JSONObject getCreateMigDetails(ERPAuthObject authObject, Long migTypeID, ResourceBundle rb) throws Exception
	{
		JSONObject migObj = new JSONObject();
		JSONObject accountsDomainsDetails = new JSONObject();
		JSONArray tenantDetails =authObject.getDelegatedTenantsDetails();
		for(int i=0;i<tenantDetails.length();i++)
		{
			JSONObject domains = new JSONObject();
			JSONObject tenant = tenantDetails.getJSONObject(i);
			// Each delegated tenant's SERVER_VALUE is its account ID and becomes its key under
			// targetDomains.
			Long accountID = tenant.getLong("SERVER_VALUE");
			JSONArray accountDomains = Office365Handler.getAccountDomains(accountID);
			String initialDomain = Office365Handler.getAccountInitialDomain(accountID);
			domains.put("domainsList",accountDomains);
			for(int j=0;j<accountDomains.length();j++)
			{
				JSONObject domainDetails = (JSONObject) accountDomains.get(j);
				String domainName = (String) domainDetails.get("DOMAIN_NAME");
				// The domain whose DOMAIN_NAME matches the account's initial domain, case ignored,
				// supplies initialDomain; with no match the key is absent, and with several
				// matches the last one wins.
				if(domainName.equalsIgnoreCase(initialDomain))
				{
					domains.put("initialDomain",domainDetails.get("SERVER_VALUE"));
				}
			}
			accountsDomainsDetails.put(String.valueOf(accountID),domains);
		}
		JSONArray usageLocations = MigrationSchedulerUtil.getUsageLocation();
		JSONArray excludeFolders = MigrationSchedulerUtil.getExcludelist(rb,migTypeID);
		JSONObject timePeriods = MigrationSchedulerUtil.getMigrationTimePeriods();
		JSONArray autoMatchReqDetails = MigrationSchedulerUtil.getAutoMatchDetails();
		JSONObject autoMatchFilters = new JSONObject();
		autoMatchFilters.put("filterDetails",autoMatchReqDetails);
		// The first auto-match entry is the default; an empty list makes get(0) throw, so the
		// whole method fails.
		autoMatchFilters.put("defaultFilter",autoMatchReqDetails.get(0));
		
		JSONObject migFilter = new JSONObject();
		JSONArray timeFilter = new JSONArray();
		// Builds three entries with SERVER_VALUE 0, 1 and 2, labelled from the bundle keys ending
		// filter_0, filter_1 and filter_2.
		for(int i=0;i<3;i++)
		{
			JSONObject filters = new JSONObject();
			filters.put("CLIENT_VALUE",rb.getString("erp.admin.migrationScheduling.timeFilter.filter_"+i));
			filters.put("SERVER_VALUE",i);
			timeFilter.put(filters);
		}
		
		String licenseType = LicenseUtil.getLicenseTypeString();
		// Only an Enterprise or Professional license, case ignored, clears the trial flag; a null
		// license type counts as trial.
		if((licenseType!= null) && (licenseType.equalsIgnoreCase("Enterprise") || licenseType.equalsIgnoreCase("Professional"))) {
			migObj.put("isTrailLicense", false);
		}
		else {
			migObj.put("isTrailLicense", true);
		}
		migFilter.put("TimeBasedFilter",timeFilter);
		
		migObj.put("usageLocations",usageLocations);
		migObj.put("migFilters",migFilter);
		migObj.put("excludeFolders",excludeFolders);
		migObj.put("autoMatchReqDetails",autoMatchFilters);
		migObj.put("TIME_PERIODS", timePeriods);
		migObj.put("targetDomains",accountsDomainsDetails);

		return migObj;
	}
	
	public static void getMigrationSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject retVal = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			// On failure the exception is logged and no reply is sent.
			Long migTypeID = Long.parseLong(String.valueOf(reqParams.get("migrationType")));
			retVal = getCreateMigDetails(authObject,migTypeID,rb);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler getMigrationSettings Exception : ",e);
		}
	}

	public static void getScheduledMigrations(HttpServletRequest request, HttpServletResponse response)
	{

	    try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Integer fromIndex = 1;
			Integer range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			String sortOrder = "ASC";
			// Default sort is by MIGRATION_JOB_NAME ascending, with the same paging overrides and
			// RANGE update as the other list handlers.
			String sortColumn = "MIGRATION_JOB_NAME";
			JSONObject tabInputParams = new JSONObject();
			JSONObject searchText = new JSONObject();
			if(reqParams.has("startValue") && reqParams.get("startValue") != null ) {
					fromIndex =(Integer) reqParams.get("startValue");
				}
				if(reqParams.has("rangeValue") && reqParams.get("rangeValue") != null ) {
					range =(Integer) reqParams.get("rangeValue");
					CommonUtil.updateSymParameter("RANGE",range.toString());
				}
				if(reqParams.has("searchText")){
					searchText=(JSONObject)reqParams.get("searchText");
					tabInputParams.put("searchText", searchText);
				}
				if(reqParams.opt("sortOrder") != null ) {
					sortOrder=(String)reqParams.get("sortOrder");
				}
				if(reqParams.opt("sortColumn") != null ) {
					sortColumn= (String) reqParams.get("sortColumn");
				}
				HttpSession session = request.getSession();
				ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
			 	// The session user's delegated organizations and tenants limit both the schedule
			 	// page and the schedule list.
			 	ArrayList<Long> delegatedOrg = authObject.getDelgatedOrganizations();
			 	ArrayList<Long> delegatedTenant = authObject.getDelegatedTenants();
			 	// The total is computed from searchText alone, without the delegation lists.
			 	Long migrationScheduleCount = MigrationSchedulerList.getMigrationListCount(searchText);
				JSONArray migrationList = MigrationSchedulerList.getMigrationList(fromIndex,range,searchText,sortOrder,sortColumn,delegatedOrg,delegatedTenant,rb);
				JSONArray getScheduleList = MigrationSchedulerList.getScheduleList(delegatedOrg,delegatedTenant);
				Long cvId = 0L;
				 Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME")  , "MigrationScheduleList", QueryConstants.EQUAL);
				DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig",cvNameCriteria);
				if(!cvConfigDataObject.isEmpty()){
					Row row = cvConfigDataObject.getRow("CVConfig");
					if(row.get("CV_ID")!=null){
						cvId = (Long)row.get("CV_ID");
					}
				}
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
				Column col =Column.getColumn(null, "*");
				sq.addSelectColumn(col);
				Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID") ,cvId, QueryConstants.EQUAL);
				sq.setCriteria(cvIdCriteria);
				SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
				sq.addSortColumn(columnConfigSortCol);
				DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
				JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getColumnList(dataObject,cvId,sortColumn,sortOrder,true));
				JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject,cvId);
				// maxSize is added to the reply only when positive, so an unset limit leaves the
				// key out.
				Float maxSize = MigrationSchedulerList.getMaxSize("Exchange Server to Online Migration");
			    tabInputParams.put("range", range);
				tabInputParams.put("fromIndex", fromIndex);
				tabInputParams.put("cvId", cvId);
				tabInputParams.put("sortOrder", sortOrder);
				tabInputParams.put("sortColumn", sortColumn);
				JSONObject migObj = new JSONObject();
				migObj.put("migList",migrationList);
				if(maxSize > 0){
					migObj.put("maxSize",maxSize);
				}
				migObj.put("scheduleList",getScheduleList);
				migObj.put("colsList", customColumnMap);
				migObj.put("tabInputParams", tabInputParams);
				migObj.put("totalColumnsList", allColumns);
				migObj.put("migScheduleTotalCount", migrationScheduleCount);
				JsonResponse.getInstance().sendResponse(response, migObj.toString());
		}
		catch(Exception e) 
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler getScheduledMigrations Exception : ",e);
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("errorMessage", e.getMessage()).toString());
		}
		
	}

	public static void saveMigrationSchedule(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject migObj = new JSONObject();
		try
		{
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			JSONObject activity = new JSONObject();
			activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MIGRATION);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// SCHEDULE_NAME is the name checked for uniqueness and written to the audit entry.
			JSONObject scheduleProps = reqParams.getJSONObject("scheduleProps");
			String migrationName = scheduleProps.getString("SCHEDULE_NAME");
			boolean isUpdateSchedule = false;
			if(reqParams.has("isUpdateSchedule")) {
				isUpdateSchedule = reqParams.getBoolean("isUpdateSchedule");
			}
			Long editScheduleID = 0L;
			Long duplicateGenerationID = 0L;
			Boolean flag = false;
			// On update the name check leaves out the schedule being edited, so keeping its own
			// name is not a clash; on create any existing schedule with that name counts.
			// SCHEDULE_ID and duplicateGenerationID are required only for updates.
			if(isUpdateSchedule){
				editScheduleID = scheduleProps.getLong("SCHEDULE_ID");
				duplicateGenerationID = reqParams.getLong("duplicateGenerationID");
				if(ReportSchedulerUtil.scheduleNameExists(migrationName,editScheduleID))
				{
					flag = true;
				}
			}	
			else if(ScheduleStatus.checkIfScheduleNameExists(migrationName)){
				flag = true;
			}
			JSONArray selectedMappings = reqParams.getJSONArray("selectedMappings");
			// An empty search object counts every migration schedule for the license limit.
			Long migrationScheduleCount = MigrationSchedulerList.getMigrationListCount(new JSONObject());
			String licenseType = LicenseUtil.getLicenseTypeString();
			Long selectedValueCount = (long)selectedMappings.length();
			// Enterprise and Professional licenses pass without limits. Otherwise the mapping
			// count must not exceed migrationObjectCountLimit and, unless updating, the schedule
			// count must be below migrationScheduleCountLimit.
			if(((licenseType!= null) && (licenseType.equalsIgnoreCase("Enterprise") || licenseType.equalsIgnoreCase("Professional")))
			|| ((selectedValueCount <= MigrationConstants.migrationObjectCountLimit )&& ((migrationScheduleCount < MigrationConstants.migrationScheduleCountLimit) || isUpdateSchedule)) )
			{
				if(!flag)
				{
					Long generationID = reqParams.getLong("generationID");
					JSONObject passwordDetails = reqParams.getJSONObject("migrationParams").getJSONObject("PASSWORD_DETAILS");
					// Set before createOrUpdateSchedule, which receives the whole reqParams, so
					// every schedule saved here carries the server-to-online type.
					reqParams.put("migTypeID",MigrationConstants.SERVER_TO_ONLINE_MIGRATION_TYPE);
					MigrationSchedulerCreator migrationSchedulerCreator = new MigrationSchedulerCreator();
					AuthUtil.getUserCredential().getLoginId();
					activity.put("MESSAGE", migrationName);
					String statusMessage = null;
					if(!isUpdateSchedule)
					{
						Long scheduleID = migrationSchedulerCreator.createOrUpdateSchedule(reqParams);
						// Password details and the success reply follow only when a schedule ID
						// comes back; with null, migObj gets no status and the audit entry carries
						// no activity type.
						if(scheduleID != null)
						{
							migrationSchedulerCreator.updatePasswordDetails(passwordDetails.toString(),generationID);
							statusMessage = rb.getString("erp.migration.schedule_created_successfully");
							activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
							activity.put("STATUS", statusMessage);
							migObj.put("scheduleID",scheduleID);
							migObj.put("status","Success");
							migObj.put("message",statusMessage);
						}
					}
					else{
						// Updates apply the schedule first, then drop the mapping rows of
						// duplicateGenerationID, then store the passwords against the current
						// generationID.
						migrationSchedulerCreator.createOrUpdateSchedule(reqParams);
						MigrationSchedulerCreator.deleteDuplicateMapping(duplicateGenerationID);
						migrationSchedulerCreator.updatePasswordDetails(passwordDetails.toString(),generationID);
						statusMessage = rb.getString("erp.migration.schedule_updated_successfully");
						activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
						activity.put("STATUS", statusMessage);
						migObj.put("scheduleID",editScheduleID);
						migObj.put("status","Success");
						migObj.put("message",statusMessage);
					}
					// Create and update both reach this single audit write.
					HDTAuditHandler.updateHDDAudit(activity, false);
				}
				else{
					// A name clash is reported as a message key, not localized text.
					migObj.put("status","Failed");
					migObj.put("error","erp_migration_schedule_name_already_exist");
				}
			}
			else
			{
				migObj.put("status","Failed");
				// The schedule-count check comes first, so its message wins when both limits are
				// exceeded.
				if(migrationScheduleCount >= MigrationConstants.migrationScheduleCountLimit) {
					migObj.put("error","erp_migration_upgrade_your_license_to_create_more_schedules");
				}
				else if(selectedValueCount > MigrationConstants.migrationObjectCountLimit) {
					migObj.put("error","erp_admin_migration_more_than_25_mailbox_is_not_allowed_upgrade_your_license");
				}
			}
		}
		catch(Exception e) 
		{
			migObj.put("status","Failed");
			migObj.put("error",e.getMessage());
			migObj.put("message","erp_migration_schedule_failed_to_create_or_update");
			logger.log(Level.INFO,"MigrationSchedulingHandler saveMigrationSchedule Exception : ",e);
		}
		// Runs after every save attempt, including failed ones and exceptions, before the reply is
		// sent.
		CleanupTask cleanupTask = new CleanupTask();
		cleanupTask.deleteMappingTemp();
		JsonResponse.getInstance().sendResponse(response, migObj.toString());
	}

	public void getTargetMailboxes(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			// Reads a queryParams request parameter, not JSONString.
			JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
			// Either saves the client's page size to RANGE or fills rangeValue from it, so
			// getMailboxes always receives a rangeValue.
			if(queryParams.has("rangeValue") && queryParams.get("rangeValue") != null )
			{
				CommonUtil.updateSymParameter("RANGE",String.valueOf(queryParams.getInt("rangeValue")));
			}
			else
			{
				queryParams.put("rangeValue",Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			jsonObject.put("result",MigrationUtil.getMailboxes(queryParams));
			jsonObject.put("status", "SUCCESS");
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"MigrationSchedulingHandler getTargetMailboxes Exception : ",e);
			// The failure reply has status FAILURE and no result key.
			jsonObject.put("status", "FAILURE");
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}
	}

	public void checkScheduleCanBeSaved(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject jsonObject = new JSONObject();
		String errorMessage = null;
		boolean failed = false;
		int licenseLength = 0;
		int generationID = 0;
		try
		{
			JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
			boolean isUpdateSchedule = false;
			Long editScheduleID = 0L;
			JSONArray selectedMappings = new JSONArray();
			String migrationName = queryParams.getString("scheduleName");
			// With canProceedSearch present only the name is checked: selectedMappings stays
			// empty, generationID and licenseLength stay 0, and isUpdateSchedule stays false.
			if(!queryParams.has("canProceedSearch"))
			{
				generationID = (int) queryParams.get("generationID");
				licenseLength = (int) queryParams.get("licenseLength");
				selectedMappings = queryParams.getJSONArray("selectedMappings");
				if(queryParams.has("isUpdateSchedule")) {
					isUpdateSchedule = queryParams.getBoolean("isUpdateSchedule");
				}
			}
			// The name check matches saveMigrationSchedule: an update leaves out its own schedule
			// ID, a create checks against all schedules.
			if(isUpdateSchedule)
			{
				editScheduleID = queryParams.getLong("scheduleID");
				if(ReportSchedulerUtil.scheduleNameExists(migrationName,editScheduleID))
				{
					failed = true;
				}
			}
			else if(ScheduleStatus.checkIfScheduleNameExists(migrationName))
			{
				failed = true;
			}
			if(!failed)
			{
				Long migrationScheduleCount = MigrationSchedulerList.getMigrationListCount(new JSONObject());
				String licenseType = LicenseUtil.getLicenseTypeString();
				Long selectedValueCount = (long) selectedMappings.length();
				// && binds tighter than ||, so the first clause means the license type is null or
				// neither Enterprise nor Professional. Example on such a license: 26 mappings fail
				// with the 25-mailbox message; 10 mappings with 2 existing schedules fail for a
				// new schedule but pass for an update.
				if((licenseType == null || (!licenseType.equalsIgnoreCase("Enterprise")) && !licenseType.equalsIgnoreCase("Professional"))
						&& (selectedValueCount > 25L || (migrationScheduleCount >= 2L && !isUpdateSchedule)))
				{
					if(selectedValueCount > 25L)
					{
						failed = true;
						errorMessage = "erp_admin_migration_more_than_25_mailbox_is_not_allowed_upgrade_your_license";
					}
					else if(migrationScheduleCount >= 2L) {
						failed = true;
						errorMessage = "erp_migration_upgrade_your_license_to_create_more_schedules";
					}
				}
				// When licenseLength is 0 or less, isApplyLicensePresent decides, and a true
				// result fails the check with the select-license message.
				if(!failed && licenseLength <= 0)
				{
					failed = MigrationSchedulerList.isApplyLicensePresent(selectedMappings,generationID);
					if(failed){
						errorMessage = "erp_admin_migration_select_License";
					}
				}
			}
			else
			{
				errorMessage = "erp_migration_schedule_name_already_exist";
			}
			// status is the inverse of failed; errorMessage is a message key, or null when the
			// schedule can be saved.
			jsonObject.put("status", !failed);
			jsonObject.put("errorMessage", errorMessage);
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}
		catch(Exception e)
		{ 
			logger.log(Level.INFO,"MigrationSchedulingHandler checkScheduleCanBeSaved Exception : ",e);
			// An exception gives status false without an errorMessage key.
			jsonObject.put("status", false);
			JsonResponse.getInstance().sendResponse(response, jsonObject.toString());
		}
	}
}
