/*
 * Serves the admin archive and restore screens as servlet handlers. Each handler reads request
 * parameters or the session, calls ArchiveUtil, RestoreUtil, Restore or CustomViewAPI, and writes
 * a JSON body through JsonResponse. Reading the configuration turns an integer archive status code
 * into a localized last-run message. Saving checks a changed storage path before persisting, and
 * run-now starts archiving and maps its result code; both write an audit entry through
 * HDTAuditHandler. Restore handlers list categories, page through archived files, queue a file for
 * loading and poll the load status. Handlers share only the singleton and logger and keep no state
 * between calls.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.APIUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.archive.ArchiveUtil;
import com.calvodex.erp.server.audit.archive.Restore;
import com.calvodex.erp.server.audit.archive.RestoreUtil;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveSettingsHandler {
	/**
	 * volatile makes the instance built inside the synchronized block visible to threads that read
	 * it in the unsynchronized first check.
	 */
	private static volatile ArchiveSettingsHandler instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	private ArchiveSettingsHandler() { }
	
	public static ArchiveSettingsHandler getInstance() {
		if (instance == null) {
			synchronized (ArchiveSettingsHandler.class) {
				if (instance == null) {
					instance = new ArchiveSettingsHandler();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Builds the archive settings view: the per-category data config, directory, retention and
	 * schedule time, plus last-run fields that are filled in only when at least one category is
	 * enabled.
	 */
	public void getArchiveConfiguration(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject retVal = new JSONObject();
    	try{
    		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        	retVal.put("archiveDataConfigList", ArchiveUtil.getArchiveDataConfig());
        	retVal.put("archiveLocation", ArchiveUtil.getArchiveDirectory());
        	retVal.put("retention", ArchiveUtil.getArchiveRetention());
        	JSONObject json = new JSONObject(ArchiveUtil.getArchiveScheduleTime(ArchiveUtil.getArchiveScheduleId()));
        	retVal.put("archiveScheduleTime", json);
        	String archiveLastRunStatus = "-";
        	// The config list is fetched a second time here; this copy is used only for the scan
        	// that decides whether anything is enabled.
        	JSONArray archiveDataConfigList = ArchiveUtil.getArchiveDataConfig();
        	boolean archieveConfiguredStatus = false;
        	// The break leaves only the inner loop, so the outer loop keeps going, but once the
        	// flag is true it stays true and the outcome is the same.
        	for(int itr1=0; itr1<archiveDataConfigList.length(); itr1++) {
        		JSONArray categoriesList = (JSONArray) ((JSONObject) archiveDataConfigList.get(itr1)).get("archiveDataList");
        		for(int itr2=0; itr2<categoriesList.length(); itr2++) {
        			// An entry counts as enabled when its "disable" value is anything other than
        			// "disabled" in any case, so "enabled" or an empty string sets the flag.
        			if(!((JSONObject) categoriesList.get(itr2)).get("disable").toString().equalsIgnoreCase("disabled")) {
        				archieveConfiguredStatus = true;
        				break;
        			}
        		}
        	}
        	
        	int archiveStatus = ArchiveUtil.getArchiveStatus();
        	
        	// With no enabled category both last-run fields become "-" and isRunning is left out
        	// of the response.
        	if(archieveConfiguredStatus) {
        		boolean isRunning = false;
                HttpSession session = request.getSession();
                Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
                retVal.put("archiveLastRunTime", ArchiveUtil.getArchiveLastRunTime((Long) ArchiveUtil.getArchiveScheduleId(), loginId));
	        	// Code mapping: 1 success, 0 success with no data, 10 running (the only case that
	        	// sets isRunning), 3 invalid path, 4 no write access, 5 no space, 2 failed. Any
	        	// other code keeps the "-" default.
	        	if(archiveStatus==1) {
	        		archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_success");
	        	} else if(archiveStatus==0) {
	        		archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_success_no_data");
		        } else if(archiveStatus==10){
		        	archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_running");
		        	isRunning = true;
		        } else if(archiveStatus==3) {
		        	archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_invalid_archive_path");
		        } else if(archiveStatus==4) {
		        	archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_no_write_access");
		        } else if(archiveStatus==5) {
		        	archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_no_space");
		        } else if(archiveStatus==2) {
		        	archiveLastRunStatus = rb.getString("erp_admin_archive_settings_run_now_failed");
		        } 
	        	retVal.put("archiveLastRunStatus", archiveLastRunStatus);
	        	retVal.put("isRunning", isRunning);
	        } else {
	        	retVal.put("archiveLastRunStatus", "-");
	        	retVal.put("archiveLastRunTime", "-");
	        }	        	
	        	
        	JsonResponse.getInstance().sendResponse(response, retVal.toString());
    	}catch(Exception e){
    		e.printStackTrace();
    		logger.log(Level.WARNING, "Exception while getting Archive Configuration : ", e);
    		JsonResponse.getInstance().sendResponse(response, retVal.toString());
    		throw new Exception("Exception while getting Archive Configuration");
    	}
	}
	
	/**
	 * Saves archive settings after validating the storage path, when it changed, and records an
	 * audit entry whether the save succeeds or fails.
	 */
	public void saveArchiveConfiguration(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject retVal = new JSONObject();
		// The audit action is built before the try so the catch block can record the failure with
		// the same category and activity type.
		JSONObject action = new JSONObject();
		action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_ARCHIVE_SETTINGS);
    	action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
    	action.put("MESSAGE", "Archive Settings Updated");
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    	try{
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			JSONObject status = new JSONObject();
			String archiveLocation = reqParams.optString("archiveDirectory",null);
			boolean check = true;
			// Appending the platform separator keeps the comparison with the stored value
			// consistent: "D:\arch" becomes "D:\arch\" on Windows, matching a stored "D:\arch\".
			if(!archiveLocation.endsWith(java.io.File.separator))
			{
			archiveLocation += java.io.File.separator;
			}
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "ARCHIVE_DIRECTORY", QueryConstants.EQUAL);
			// All SYSTEMPARAMS rows are loaded and then filtered in memory by the
			// ARCHIVE_DIRECTORY criteria.
			DataObject dataObject = DataAccess.get("SYSTEMPARAMS", (Criteria)null);
	        Row row = dataObject.getRow("SYSTEMPARAMS", criteria);
	        String tempStoragePath = (String)row.get("PARAM_VALUE");
			// An unchanged directory skips the storage check and is treated as success.
			if(tempStoragePath.equals(archiveLocation))
			{
				check = false;
			}
			if(check)
			{
				HttpSession session = request.getSession();
	            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
	            // checkStoragePath gets the session login id and returns a status object. Success
	            // is signalled only by the presence of an sSTATUS key, whatever its value.
	            status = ScheduleStatus.checkStoragePath(loginId,archiveLocation);
			}
			else
			{
				status.put("sSTATUS", "success");
			}
			if(status.has("sSTATUS"))
			{
				ArchiveUtil.saveArchiveDataConfig(reqParams);
				String msg =rb.getString("erp_admin_archive_settings_saved_successfull");
				retVal.put("sSTATUS", msg);
				action.put("STATUS", msg);
			}
			else
			{
				// On failure eSTATUS holds a resource key, not text, so it is looked up in the
				// bundle before being returned.
				String error = status.optString("eSTATUS",null);
				error = rb.getString(error);
				retVal.put("eSTATUS",error);
				action.put("STATUS", error);
			}
					
    	}catch(Exception e){
			e.printStackTrace();
			action.put("STATUS", e.getMessage());
    		logger.log(Level.WARNING, "Exception while saving Archive Configuration : ", e);
    		retVal.put("eSTATUS", rb.getString("erp_admin_archive_settings_saved_error"));
    		HDTAuditHandler.updateHDDAudit(action, false);
    		JsonResponse.getInstance().sendResponse(response, retVal.toString());
    		throw new Exception("Exception while saving Archive Configuration");
	   	}
    	HDTAuditHandler.updateHDDAudit(action, false);
    	JsonResponse.getInstance().sendResponse(response, retVal.toString());
    	
	}
	
	/**
	 * Runs archiving at once and reports the localized result with the schedule's last-run time.
	 */
	public void archiveRunNow(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject message = new JSONObject();
		String statusMessage = null;
		JSONObject activity = new JSONObject();
    	try{
        	activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_ARCHIVE_SETTINGS);
        	activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.GENERATE);
        	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        	activity.put("MESSAGE", rb.getString("erp.delegation.activity_type.archive_run"));
        	
    		// Unlike the configuration view, code 2 and any unknown code both map to "failed", and
    		// there is no running case here.
    		int result = ArchiveUtil.archiveData();
	        if(result == 1) {
	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_success");
	        } else if(result == 0) {
   	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_success_no_data");
   	        } else if(result == 3) {
   	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_invalid_archive_path");
   	        } else if(result == 4) {
   	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_no_write_access");
   	        } else if(result == 5) {
   	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_no_space");
   	        } else {
   	        	statusMessage = rb.getString("erp_admin_archive_settings_run_now_failed");
   	        }
	        
        	//record the run-now time of the archive schedule
   			ArchiveUtil.updateArchiveRunNowTime((Long) ArchiveUtil.getArchiveScheduleId());
        	// "Success" in the audit means the run call finished; it is recorded even when the
        	// result code reports a failure.
        	activity.put("STATUS", "Success");

    	}catch(Exception e){
    		activity.put("STATUS", "Failed");
    		e.printStackTrace();
    		logger.log(Level.WARNING, "Exception while running archive schedule : ", e);
    		HDTAuditHandler.updateHDDAudit(activity, false);
    		throw new Exception("Exception while running archive schedule ");
    	}
        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
        message.put("statusMessage", statusMessage);
    	// The last-run time is read after updateArchiveRunNowTime has been called for the same
    	// schedule id.
    	message.put("archiveLastRunTime", ArchiveUtil.getArchiveLastRunTime((Long) ArchiveUtil.getArchiveScheduleId(), loginId));
    	HDTAuditHandler.updateHDDAudit(activity, false);
    	
    	JsonResponse.getInstance().sendResponse(response, message.toString());
		
	}
	
	/**
	 * Sends the archive category list. On failure it logs at INFO, sends an empty object and does
	 * not rethrow.
	 */
	public void getRestoreHeader(HttpServletRequest request,HttpServletResponse response) throws Exception
    {
		JSONObject dataModel = new JSONObject(); 
		try{
			dataModel.put("CategoryList", ArchiveUtil.getCategoriesList());
			JsonResponse.getInstance().sendResponse(response, dataModel.toString());			
		}catch(Exception e){
			logger.log(Level.INFO,"Exception:"+e);	
			JsonResponse.getInstance().sendResponse(response, dataModel.toString());
		}
    }
	
	
	/**
	 * Returns one page of archived files for a category, with column settings for the
	 * "ArchivedFilesList" custom view and the total count for paging.
	 */
	public void getBackupDataDetails(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Long cvId = 0L;
		JSONObject retVal = new JSONObject();
		JSONObject tabInputParams = new JSONObject();
		try{
			Integer fromIndex=1;
			JSONObject queryParams = new JSONObject(request.getParameter("queryParams"));
			Long selectedCategory = queryParams.getLong("selectedCategory");
			if(queryParams.has("startValue") && queryParams.get("startValue") != null)
			{
				// The value is cast straight to Integer, so a non-integral startValue causes a
				// ClassCastException, which the catch below handles.
				fromIndex=(Integer)queryParams.get("startValue");
			}
			Integer range;
			if(queryParams.has("rangeValue") && queryParams.get("rangeValue") != null)
			{
				range=(Integer)queryParams.get("rangeValue");
				// A range supplied by the client is saved as the RANGE system parameter, so it
				// becomes the default for later requests that send no rangeValue.
				CommonUtil.updateSymParameter("RANGE", range.toString());
			}
			else
			{
				range=Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
				queryParams.put("rangeValue",range);
			}
			String searchText=queryParams.optString("searchText",null);
			// searchText may arrive as a JSON object or as a string holding JSON. Only its
			// FILE_NAME field is used as the filter.
			if(!searchText.equalsIgnoreCase("")){
				JSONObject searchJson = queryParams.get("searchText") instanceof JSONObject ? queryParams.getJSONObject("searchText"):new JSONObject(queryParams.getString("searchText"));
				searchText = searchJson.optString("FILE_NAME",null);
				tabInputParams.put("isSearch",true);
				retVal.put("searchText", searchText);
			}
			else
			{
				tabInputParams.put("isSearch",false);
			}
			cvId=CustomViewAPI.getCvIDfromCvName("ArchivedFilesList");
			DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);		
			JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getColumnList(dataObject, cvId, null, null, true));		
			JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);	
			// fromIndex is 1-based and converted to a 0-based offset: startValue 26 with range 25
			// asks for rows from offset 25, 25 rows.
			JSONArray backupListList = APIUtil.getInstance().listToJSONArray(RestoreUtil.getArchievedFileList(selectedCategory,searchText, fromIndex - 1, range));
			
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			retVal.put("tabInputParams", tabInputParams);
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("totalColumnsList", allColumns);
			retVal.put("backupList",backupListList);
			// The count uses the same category and search filter as the page so the client can
			// compute the page total.
			int count=	RestoreUtil.getArchievedFileListCount(selectedCategory, searchText);
			retVal.put("reportRowsCount",  count);
			JsonResponse.getInstance().sendResponse(response,retVal.toString());
		}catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception while getting Archived Files details list", e);
			e.printStackTrace();
			// Errors are returned in a Status field with the exception message; no exception
			// reaches the caller.
			retVal.put("Status",e.getMessage());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
	}
	
	
	/**
	 * Queues an archived file for restore with the client's action, audits the request and replies
	 * with an empty object, or with eSTATUS "Failure" on error.
	 */
	public void loadBackupData(HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject(); 
		 JSONObject activity = new JSONObject();
		 
		 try{
			 // This uses the default bundle, not the request's, so the audit message is not
			 // localized per request.
			 ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_ARCHIVE_SETTINGS);
		    	activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.MODIFIED);
		    	activity.put("MESSAGE",  rb.getString("erp.delegation.activity_type.archive_process"));
			 JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			 String fileName = reqParams.optString("fileName", null);
			 String action = reqParams.optString("action", null);			 			 
			 // STATUS is set before queuing. If addToQueue throws, the catch overwrites it with
			 // "Failed" before auditing.
			 activity.put("STATUS", "Success");
			 Restore.getInstance().addToQueue(fileName, action);			
			 HDTAuditHandler.updateHDDAudit(activity, false);
			 JsonResponse.getInstance().sendResponse(response, dataModel.toString());			
		 }catch(Exception e)
		 {
			 activity.put("STATUS", "Failed");
			 HDTAuditHandler.updateHDDAudit(activity, false);
			 logger.log(Level.INFO,"Exception:"+e);	
			 dataModel.put("eSTATUS", "Failure");
			 JsonResponse.getInstance().sendResponse(response, dataModel.toString());
		 }
	}
	
	/**
	 * Reports restore load status. eSTATUS "Failure" is always present, and sSTATUS is added only
	 * when the status JSON text contains "success" (case-sensitive), so clients must test sSTATUS
	 * first.
	 */
	public void checkLoadStatus(HttpServletRequest request, HttpServletResponse response)throws Exception
	{
		JSONObject dataModel = new JSONObject(); 
		 try{
			 JSONObject json = RestoreUtil.checkLoadStatus();  
			 dataModel.put("eSTATUS", "Failure");
			 if(json.toString().contains("success") )
			 {
				 dataModel.put("sSTATUS", "Success");
			 }
			 JsonResponse.getInstance().sendResponse(response, dataModel.toString());			
		 }catch(Exception e)
		 {
			 logger.log(Level.INFO,"Exception:"+e);	
			 dataModel.put("eSTATUS", "Failure");
			 JsonResponse.getInstance().sendResponse(response, dataModel.toString());
		 }
	}
	
}
