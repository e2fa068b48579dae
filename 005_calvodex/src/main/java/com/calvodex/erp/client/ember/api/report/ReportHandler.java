/*
 * Serves the report pages of a JSON-driven web client. Each public method reads one request
 * parameter (mostly "JSONString", otherwise "params", "query", "generationId" or "reportId"),
 * collects report metadata, input values, rows, filters or gathering status from the report,
 * custom view and dependency helpers, and writes one JSON string through JsonResponse. A page
 * typically calls getReportInputParams for the resolved input values and first view id, then
 * getReportElements for input widgets and dependency state, then getReportData for rows, columns,
 * grouping and filters. generateReport, getTaskStatus and getDynamicUpdateDetails serve reports
 * that gather their data on demand. checkDependency is shared by getReportElements and
 * getReportData and leaves its result under "dependencyDetails" in the caller's map.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.admin.ReportSchedulingUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.client.home.OrgTrafficGraphGenerator;
import com.calvodex.erp.client.reports.CustomViewUtil;
import com.calvodex.erp.client.reports.ExportUtil;
import com.calvodex.erp.client.reports.ReportFilterUtil;
import com.calvodex.erp.client.reports.ReportInputUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.TaskDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.ReportStatisticsUtil;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.ObjectUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportHandler {

	/**
	 * Shared logger; each method logs its start and, at FINE level, the full map it returns.
	 */
	private static Logger logger 				= Logger.getLogger("ERPLogger");
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands another thread a
	 * partly built instance.
	 */
	private static volatile ReportHandler 		instance 					= null;

	/**
	 * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
	 * second check inside the lock stops two threads that both saw null from each creating one.
	 * The handler keeps no per-request fields, so one shared instance serves all requests.
	 */
	public static ReportHandler getInstance() {
		if(instance == null) {
			synchronized (ReportHandler.class) {
				if(instance == null) {
					instance = new ReportHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain a handler.
	 */
	private ReportHandler(){}

	/**
	 * Builds the first-load payload for a report page: "inputParams" (first custom view id, filter
	 * inputs, mandatory-input state, reportId, orgId), "reportDetailsMap" (title, bookmark flag,
	 * dependency type, empty-table message, report flags), the resolved "inputValues" and
	 * "addToFavParam". The request JSON must hold "reportId"; "orgId" is needed only when the
	 * report has no custom org id. Any exception is printed and no response is written.
	 */
	public void getReportInputParams(HttpServletRequest request, HttpServletResponse response){
		try{
			logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method started");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportReqData				= new JSONObject(request.getParameter("JSONString"));
			HashMap<String, Object> returnListMap 	  = new HashMap<String, Object>();
			HashMap<String, Object> inputParams		  = new HashMap<String, Object>();
			JSONObject queryParams = null;
			Map<String, String> requestMap 			  = new HashMap<String, String>();

			// Every query parameter is copied as a string, because initializeInputValues takes a
			// string-to-string request map.
			if(reportReqData.has("queryParams")) {
				queryParams = reportReqData.getJSONObject("queryParams");
				Iterator it = queryParams.keys();

				while(it.hasNext()) {
					String key 	= (String) it.next();
					requestMap.put(key, queryParams.getString(key));
				}
			}
			// When the client asks for "getObjectList", the "inputValues" entry is replaced by
			// getObjectList's output, which adds the comma-joined names and ids of every object of
			// the requested type.
			if(requestMap.containsKey("methodToCall") && requestMap.get("methodToCall").equalsIgnoreCase("getObjectList")) {
				requestMap.put("inputValues", getObjectList(new JSONObject(requestMap.get("inputValues"))));
			}
			// The same "isEmberAPI" marker is set in each method of this class that builds inputs
			// from the request.
			requestMap.put("isEmberAPI", "true");

			Long reportId  = reportReqData.getLong("reportId");
			// The org id stored for the report wins. The request's "orgId" is read only when
			// getcustomorgID returns null, and getLong throws if it is absent in that case.
			Long orgId =	AuditCategoryHandler.getcustomorgID(reportId);	

			if(orgId == null){
				 orgId = reportReqData.getLong("orgId");
			}
								
			DataObject dataObject		= ReportAPI.getReportDataObject(reportId, true);
			Criteria crit				= new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, 0);
			Row reportRow 				= dataObject.getRow("Reports", crit);
			// This map is later extended with "accountId" and "selectedTab", drives the choice of
			// custom view and is returned to the client as "inputValues".
			Map<String, String> inputValues 		  = ReportUtil.initializeInputValues(resourceBundle, reportId, orgId.toString(), reportRow, dataObject, requestMap, request);

			String reportType 	= (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");

			// Reports of category "O365" are keyed by account rather than org: the request's
			// "accountId" is used, otherwise the default account id.
			if(reportType.equalsIgnoreCase("O365")) {
				String accountId = (reportReqData.has("accountId")) ? reportReqData.getString("accountId") : null;
				if(accountId == null) {
					accountId = O365AccountUtil.getDefaultAccountId().toString();
				}
				inputValues.put("accountId", accountId);
			}

			if(queryParams != null && queryParams.has("selectedTab") && queryParams.get("selectedTab") != null) {
				inputValues.put("selectedTab", (String) queryParams.get("selectedTab")); 
			}

			JSONObject reportDetails 			= new JSONObject();
			reportDetails.put("TITLE", ScheduledDetails.getString(resourceBundle,(String)reportRow.get("TITLE")));
			reportDetails.put("isBookmarked", MyFavRepHandler.isBookmarked(reportId.toString()));
			String dependency = null;
			// The dependency type is resolved only when the report row names a DEPENDENCY;
			// otherwise it stays null.
			if(reportRow.get("DEPENDENCY") != null){
				dependency = DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), orgId);
			}
			// Reports whose title key contains either public-folder permission marker get their
			// own empty-table message; every other report gets the generic one.
			if(((String)reportRow.get("TITLE")).contains("public_folder_administrative_perm") || ((String)reportRow.get("TITLE")).contains("public_folder_client_perm")){
				reportDetails.put("emptyMessage",resourceBundle.getString("erp_report_pfpermission_empty_table_is_not_gathered"));	
			}
			else{
				reportDetails.put("emptyMessage",resourceBundle.getString("erp_report_empty_table_is_not_gathered"));
			}
			reportDetails.put("dependency", dependency);
			reportDetails.put("isInputNeeded", (Boolean)reportRow.get("IS_INPUT_NEEDED"));
			reportDetails.put("isStatusUpd", (Boolean)reportRow.get("IS_STATUSUPDATER"));
			// A report counts as instant exactly when its HANDLER column is set; getReportElements
			// and getReportData use the same rule, and generateReport loads that class.
			reportDetails.put("isInstant",((reportRow.get("HANDLER") != null)) ? true : false);
			reportDetails.put("forwardTo", (String)reportRow.get("TILE_NAME"));
			// DESCRIPTION holds a bundle key, not text; a key missing from the bundle throws and
			// aborts the whole response.
			reportDetails.put("Description", resourceBundle.getString(reportRow.get("DESCRIPTION").toString()));
			String taskDependency = (String)reportRow.get("TASK_DEPENDENCY");
			// The task name is normalised to a bundle-key suffix, the same way checkDependency
			// does it. For example "Inbox rules Gathering" becomes "inbox_rules_gathering" and is
			// looked up as "erp.report.taskdependency.text_inbox_rules_gathering".
			if(taskDependency != null && !taskDependency.isEmpty()){
				taskDependency = taskDependency.replaceAll(" ", "_").toLowerCase();
				reportDetails.put("taskDependency",resourceBundle.getString("erp.report.taskdependency.text_"+taskDependency));
			}

			// Only the first entry of the view id list is sent as "cvIdObj"; an empty list would
			// throw IndexOutOfBoundsException.
			ArrayList cvIdList = (ArrayList) CustomViewAPI.getReportCvIdArray(dataObject, inputValues, true);
			inputParams.put("cvIdObj", cvIdList.get(0));
			// Filter precedence: the report's EMBER_DEFAULT_FILTER first, then "filterInputs" sent
			// by the client, then filters derived from the request map.
			if(reportRow.get("EMBER_DEFAULT_FILTER") != null) {
				inputParams.put("filterInputs", ReportHandlerUtil.getInstance().getDefaultFilter((String) reportRow.get("EMBER_DEFAULT_FILTER")));
			} else {
				if(requestMap.containsKey("filterInputs")) {
					inputParams.put("filterInputs", new JSONObject(requestMap.get("filterInputs")));
				} else {
					inputParams.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
				}
			}
			inputParams.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues, Boolean.TRUE));
			inputParams.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject, Boolean.TRUE)));
			inputParams.put("reportId", reportId);
			inputParams.put("orgId", orgId);

			returnListMap.put("inputParams", inputParams);	
			returnListMap.put("reportDetailsMap", reportDetails);
			returnListMap.put("inputValues", new JSONObject(inputValues));
			JSONObject param = new JSONObject();
			// For category "alerts" the favourites parameter stays an empty object and is sent as
			// "{}".
			if(!reportType.equalsIgnoreCase("alerts")) {
				long product_Id= CommonUtil.getProductId(CommonUtil.getProductName());
				param.put("reportId", reportId.toString());
				param.put("productId",Long.toString(product_Id));
				param.put("selectedTab", "reports");
				param.put("methodToCall", "getReportHeader");
			}
			returnListMap.put("addToFavParam", param.toString());
			logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method completed, return value - " + returnListMap);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the input widgets and dependency state for a report once ReportParams has resolved
	 * the request. inputValues must contain a numeric "orgId", otherwise parsing throws and
	 * nothing is sent. The dependency type is taken from the client, which got it from
	 * getReportInputParams, rather than being resolved again.
	 */
	public void getReportElements(HttpServletRequest request, HttpServletResponse response){
		try{
			logger.log(Level.FINE, "ReportHandler::getReportElements() Method started");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportReqData				= new JSONObject(request.getParameter("JSONString"));
			reportReqData.put("isEmberAPI", true);
			ReportParams reportReqParams 			= new ReportParams(reportReqData);
			Map<String, String> inputValues 	= reportReqParams.getInputValues();
			String orgIdStr				= (String)inputValues.get("orgId");
			long orgId					= Long.parseLong(orgIdStr);
			DataObject dataObject		= ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()), true);
			Row reportRow =					dataObject.getFirstRow("Reports");
			String dependency 			= null;
			if(reportReqData.has("dependency")){
				dependency = (String)reportReqData.get("dependency");
			}
				String taskDependency = (String)reportRow.get("TASK_DEPENDENCY");
				boolean isInstant = ((reportRow.get("HANDLER") != null)) ? true : false;
				String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportReqParams.getReportId()).get("CATEGORY_TYPE");
				// For "O365" reports the account id replaces the org id in the dependency check,
				// e.g. accountId "12" makes checkDependency run against 12.
				orgId = reportType.equalsIgnoreCase("O365") ? Long.parseLong(inputValues.get("accountId")) : orgId; 
				HashMap<String, Object> returnListMap 	  = new HashMap<String, Object>();
				HashMap<String, Object> inputParams		  = new HashMap<String, Object>();
				// The boolean result is not needed here; only the "dependencyDetails" entry that
				// checkDependency puts into returnListMap reaches the client.
				checkDependency(returnListMap, orgId, dependency, taskDependency, isInstant, reportReqParams.getReportId());
				JSONObject inputEle			= ReportInputUtil.getInputElementsJSON(resourceBundle, dataObject, inputValues, false);
				JSONArray arr = inputEle.getJSONArray("inputElements");
				// "inputElementsJson" is added only when the report has at least one input
				// element, so a report without inputs sends no such key.
				if(arr.length()>0){
					inputParams.put("inputElementsJson", (JSONArray) arr);
				}
					returnListMap.put("inputParams", inputParams);
					logger.log(Level.FINE, "ReportHandler::getReportElements() Method completed, returnListMap - " + returnListMap);
					JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Puts a "dependencyDetails" object into returnListMap on every path and returns whether data
	 * has been collected at least once. With no dependency it returns true at once. A
	 * DependencyException, from a handler's checkStatus or from showTaskDependencyUI, yields the
	 * checker's details and its dataCollectedOnce as the result. Any other exception yields
	 * dataCollectedOnce false and returns false. Otherwise the task status is added and true is
	 * returned.
	 */
	public boolean checkDependency(HashMap<String, Object> returnListMap,long orgId, String dependency,String taskDependency,boolean isInstant, long reportId){
		// Uses the bundle obtained without a request, unlike the request handlers above.
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        JSONObject dependencyDetails = new JSONObject();
        // task stays null when taskDependency is null, so the lookup key then ends in "null"; if
        // that key is missing, the exception lands in the generic catch and the method returns
        // false.
        String task=taskDependency;
        if(taskDependency != null){
        	task = taskDependency.replaceAll(" ", "_").toLowerCase();
		}
        try{
          dependencyDetails.put("taskDependency",resourceBundle.getString("erp.report.taskdependency.text_"+task));
          dependencyDetails.put("dataCollectedOnce", true);
          dependencyDetails.put("orgId", orgId);
          dependencyDetails.put("reportId", reportId);
          dependencyDetails.put("isInstant", isInstant);
          // No dependency: details are returned with dataCollectedOnce true, without any status
          // check and without "taskStatus".
          if(dependency == null){
              returnListMap.put("dependencyDetails",dependencyDetails);
              return true;
          }
          DependencyHandler handler=DependencyChecker.getInstance().getHandler(dependency, orgId);
          boolean dataCollectedStatus = false;
          // Only the "Inbox rules Gathering" task checks whether Inbox_Rule_Details was ever
          // collected from the server provider; for every other task dataCollectedStatus stays
          // false.
          if(taskDependency != null && taskDependency.equals("Inbox rules Gathering")){
        	  dataCollectedStatus = DataProviderManager.getInstance().isDataCollectedOnce("Inbox_Rule_Details", ProviderType.SERVER, orgId);
          }
          // For a non-instant report with a task, an unscheduled task leads to the scheduling
          // prompt and a scheduled one to the handler's status check. Otherwise (instant report or
          // no task) the status check runs unless inbox-rule data was already collected.
          // checkStatus may throw DependencyException, handled below.
          if(!isInstant && taskDependency!=null){
              boolean isTaskScheduled = TaskGatheringStatus.checkIfTaskScheduled(taskDependency,orgId);
              if(!isTaskScheduled){
                  // These entries survive into the DependencyException catch, which keeps adding
                  // to the same dependencyDetails object.
                  dependencyDetails.put("ScheduleTask","ScheduleTask");
                  dependencyDetails.put("taskDependency",resourceBundle.getString("erp.report.taskdependency.text_"+task));
                  // Always throws, so control jumps straight to the DependencyException catch.
                  showTaskDependencyUI(orgId);
              }else{
                if(handler != null){
                  //fetch the de from the data providers
                  handler.checkStatus(orgId,null);
                }
              }
          }else if(!dataCollectedStatus){
            if(handler != null){
              handler.checkStatus(orgId,null);
            }
          }

          
          	// The status is read even when taskDependency is null.
          	String taskStatus = TaskGatheringStatus.getTaskStatus(orgId,taskDependency);

		  	if(taskDependency != null){
                String essentialDataGateringStatus=TaskGatheringStatus.getTaskStatus(orgId,"Essential Data Gathering");
                // For a "Custom" task, once Essential Data Gathering is PROCESSED and no task
                // status exists, a default report is shown as "Custom Scheduled Once".
                if(essentialDataGateringStatus!= null && essentialDataGateringStatus.equalsIgnoreCase("PROCESSED") && taskDependency.equalsIgnoreCase("Custom")){
                Boolean isDefault=AuditCategoryHandler.getIsDefault(reportId);
				if(taskStatus == null && isDefault){
                	taskStatus = "Custom Scheduled Once";
				}
				}
		  	}

		  	// Statuses starting with "SERVER_DEFAULT_" are reported only when the org has more
		  	// than one server id; with a single server "taskStatus" is left out. Every other
		  	// status, null included, is put directly.
		  	if(taskStatus != null && taskStatus.startsWith("SERVER_DEFAULT_")){
          	if(ExchangeServerUtil.getServerIds(orgId).size() > 1){
              	dependencyDetails.put("taskStatus",taskStatus);
          	}
          	}else{
              dependencyDetails.put("taskStatus",taskStatus);
          	}
        }catch(DependencyException de){
      	// The returned value equals the dataCollectedOnce the checker derives from the exception.
      	// The details also gain the dependency type and the exception details from getDeDetails.
      	boolean dataCollectedOnce = DependencyChecker.getInstance().isDataCollectedOnce(de,dependency,orgId);
              try{
                dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
                dependencyDetails.put("taskDependency",resourceBundle.getString("erp.report.taskdependency.text_"+task));
                dependencyDetails.put("orgId", orgId);
                dependencyDetails.put("reportId", reportId);
                dependencyDetails.put("dependencyType", dependency);
                JSONObject dependencyExceptionDetails = DependencyChecker.getInstance().getDeDetails(de, dependencyDetails);
				dependencyDetails.put("dependencyExceptionDetails", dependencyExceptionDetails);
                returnListMap.put("dependencyDetails",dependencyDetails);
              }catch(JSONException e){
                e.printStackTrace();
              }
              return dataCollectedOnce;
      }catch(Exception e){
      	// On any other failure the details carry the raw task name, not the localised text the
      	// other paths use.
      	e.printStackTrace();
              try{
                dependencyDetails.put("dataCollectedOnce", false);
                dependencyDetails.put("taskDependency",taskDependency);
                returnListMap.put("dependencyDetails",dependencyDetails);
              }catch(Exception ex){
                ex.printStackTrace();
              }
              return false;
      }
        returnListMap.put("dependencyDetails",dependencyDetails);
        return true;
    }

    /**
     * Builds a "ScheduleTask" / "SCHEDULE" / "NOT_SCHEDULED" module exception for the org, wraps
     * it in a TaskDependencyException marked as never collected, and throws it. It never returns
     * normally; checkDependency's catch turns the exception into the details the client uses to
     * prompt for scheduling.
     */
    private void showTaskDependencyUI(long orgId) throws DependencyException {
        ModuleException me = ModuleExceptionFactory.getException("ScheduleTask", "SCHEDULE", "NOT_SCHEDULED", "-1" , null, null, new Long(orgId));
        ArrayList<ModuleException> depArrayList = null;
        if(depArrayList == null){
          depArrayList = new ArrayList<ModuleException>();
        }
        depArrayList.add(me);
        if(depArrayList != null){
          DependencyException de = new TaskDependencyException(depArrayList);
          de.setDataCollectedOnce(false);
          throw de;
      }
    }
	

	/**
	 * Returns the custom view configuration and the processed input values for the report named in
	 * the request JSON.
	 */
	public void getCustomView(HttpServletRequest request, HttpServletResponse response)
	{
		try{
			logger.log(Level.FINE, "ReportHandler::getCustomView() Method started");
			HashMap<String, Object> returnListMap 	  = new HashMap<String, Object>();
			Map<String, Object> inputParams		= new HashMap<String, Object>();
			JSONObject reportReqData				= new JSONObject(request.getParameter("JSONString"));
			reportReqData.put("isEmberAPI", true);
			ReportParams reportReqParams 			= new ReportParams(reportReqData);
			DataObject dataObject				= ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()), true);
			returnListMap.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams, true));
			returnListMap.put("inputValues", new JSONObject(ReportUtil.getProcessedInputValues(reportReqParams.getInputValues())));
			logger.log(Level.FINE, "ReportHandler::getCustomView() Method completed, return value - " + returnListMap);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}


	/**
	 * Main data endpoint for a report page. It sends the row count and one page of rows, the
	 * visible and full column lists, grouping columns when the view has a grouping row, search
	 * state, graph presence, the header string, and the filter list trimmed for the selected tab
	 * and marked with selected values. Instant reports also get dependency details. Any exception
	 * is printed and no response is written.
	 */
	public void getReportData(HttpServletRequest request, HttpServletResponse response){
		logger.log(Level.FINE, "ReportHandler::getReportData() Method started");
		String viewName = "GROUPING";
		List<JSONObject> reportsList = new ArrayList();
		List groupingColumnList = new ArrayList();
		try
		{
			JSONObject reportReqData			= new JSONObject(request.getParameter("JSONString"));
			reportReqData.put("isEmberAPI", true);
			ReportParams reportReqParams 		= new ReportParams(reportReqData);
			HashMap<String, Object> returnListMap 	  = new HashMap<String, Object>();
			HashMap<String, Object> reportData 		  = new HashMap<String, Object>();
			HashMap<String, Object> tabDetails 		  = new HashMap<String, Object>();
			DataObject dataObject =	ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()), true);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			List<Map<String, Object>> columnList 					= null;
			JSONArray totalColumnsList 								= null;
			long reportId 					= reportReqParams.getReportId();
			long cvId 						= reportReqParams.getCurrentCvId();
			AuditCVGenerator.getInstance();
			// Id of the view's GROUPING row; the value 0 means the view is not grouped, which is
			// checked further down.
			Long uniqueID 						= AuditCVGenerator.getGroupingViewRow(cvId, viewName);
			Integer range = Integer.valueOf(reportReqParams.getRange());
			// The page size is stored as the "RANGE" system parameter, and "tabDetails.range" is
			// later read back from that parameter rather than from the request.
			com.calvodex.erp.server.util.CommonUtil.updateSymParameter("RANGE", String.valueOf(reportReqParams.getRange()));
			String sortOrder = null;
			String sortColumn = null;
			sortColumn = reportReqParams.getSortColumn();
			sortOrder = reportReqParams.getSortOrder();	
			columnList = CustomViewAPI.getColumnList(dataObject, Long.valueOf(cvId), sortColumn, sortOrder, true);
			totalColumnsList = CustomViewAPI.getAllColumns(dataObject, cvId);
			int count = 0;
		
			Map<String, Map<String,String>> filterInputs = reportReqParams.getFilterInputs();
		
			// The criteria string is stored back into the params so later helpers that read them
			// see the same filter.
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, true);
			reportReqParams.setFilterCriteria(filterCriteria);
			Map<String, String> inputValues = reportReqParams.getInputValues();
			inputValues.put("isEmberAPI", "true");
			Boolean groupByView = false;
			// In-memory reports get both count and rows from InMemoryUtil and format the rows
			// against columnList. Otherwise the count is queried first and a page starting at
			// fromIndex with range rows is fetched only when the count is positive, so an empty
			// report sends an empty list.
			if(reportReqParams.getInMemory()){
				HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, reportReqParams);
				count = Integer.parseInt(resultValues.get("reportsCount").toString());
				List<ArrayList> tempsList = (List)resultValues.get("reportsList");
				reportsList = ReportHandlerUtil.getInstance().formatResult(tempsList,columnList);
			}else{
				count = ReportAPI.getRowsCount(dataObject, cvId, reportReqParams.getSearchCriteria(),inputValues,filterCriteria,columnList);
				if(count>0){
					reportsList = ReportAPI.getReportRowsEmber(resourceBundle,dataObject, reportId, cvId, reportReqParams.getSearchCriteria(), inputValues, filterCriteria, columnList, reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange());
				}
			}
			// Grouping columns are fetched with the same search, filter, sort and paging as the
			// rows.
			if(uniqueID.longValue()!=0){
				reportData.put("groupByCol", ReportAPI.getGroupingColumn(uniqueID));
				groupByView = true;
				groupingColumnList = ReportAPI.getGroupingColumnList(uniqueID, dataObject, cvId, reportReqParams.getSearchCriteria(), inputValues, filterCriteria, reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange());
			}
			String searchCriteria = reportReqParams.getSearchCriteria();
			
			// With no search criteria the flag is false and the criteria is sent as null;
			// "searchText" is parsed as JSON only when present.
			if(searchCriteria !=null){
				tabDetails.put("isSearch", true);
				tabDetails.put("searchCriteria", searchCriteria);
				if(inputValues.get("searchText") != null) {
					tabDetails.put("searchText", new JSONObject(inputValues.get("searchText")));
				}
			}else{
				tabDetails.put("isSearch", false);
				tabDetails.put("searchCriteria", null);
			}

				tabDetails.put("reportRowsCount",count);
				tabDetails.put("sortOrder", reportReqParams.getSortOrder());
				
				tabDetails.put("cvId",cvId);
				tabDetails.put("sortColumn",reportReqParams.getSortColumn());
				tabDetails.put("range", new Integer(com.calvodex.erp.server.util.CommonUtil.getSymParameter("RANGE")));
				reportData.put("reportRows",  reportsList);
				reportData.put("groupByView", groupByView);
				reportData.put("columnList",  columnList );
				reportData.put("totalColumnsList", totalColumnsList);
				reportData.put("groupingColumnList",  groupingColumnList );
				
				boolean graphPresent = false;
				// A report has a graph when its data object holds at least one GraphOptions row.
				if(dataObject.getRows("GraphOptions").hasNext())
				{
					graphPresent = true;
				}
				returnListMap.put("isGraph",graphPresent);
				returnListMap.put("tabDetails", tabDetails);
				returnListMap.put("REPORTDATA", reportData);

			returnListMap.put("headerString", ReportUtil.getHeaderString(resourceBundle, reportReqParams.getInputValues()));
			// The org id here comes from the raw request JSON, and getLong throws if it is absent.
			JSONArray filterList = FilterUtil.getFilterDetailsEmber(dataObject, Long.toString(reportReqData.getLong("orgId")), inputValues.get("accountId"));
			// Only the first filter group is edited, and only when a tab is selected. The "Audit"
			// tab drops the "Alert Object Type" filter. The "Alert Profile" filter keeps only
			// profiles whose MODULE_NAME matches the tab ignoring case; for tab "Audit", profiles
			// of module "Audit" stay and the others go.
			if(filterList.length() != 0 && inputValues.containsKey("selectedTab")) {
				JSONArray tempFilters = new JSONArray();
				JSONArray filters = filterList.getJSONObject(0).getJSONArray("filtersList");
				for(int i=0;i < filters.length();i++) {
					JSONObject filterMap = filters.getJSONObject(i);
					String filterName = filterMap.getString("filterName");
					if(!(inputValues.get("selectedTab").equalsIgnoreCase("Audit") && filterName.equalsIgnoreCase("Alert Object Type"))) { //Filter means, don't insert Alert Object Type filter for "Audit" tab 
						if(filterName.equalsIgnoreCase("Alert Profile")) {
							DataObject dobj = CommonUtil.getPersistence().get("AUDAlertProfile",(Criteria) null);
							JSONArray filterValues = filterMap.getJSONArray("filterValues");
							JSONArray tempfilterValues = new JSONArray();
							// The loop starts at index 1, so the first entry of filterValues is
							// never copied into the trimmed list.
							for(int j=1;j < filterValues.length();j++) {
								JSONObject valueMap = filterValues.getJSONObject(j);
								Criteria crt = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), (Object)valueMap.getString("id"), 0);
 								Row row = dobj.getRow("AUDAlertProfile", crt);
 								if(((String)row.get("MODULE_NAME")).equalsIgnoreCase(inputValues.get("selectedTab"))) {
 									tempfilterValues.put(valueMap);
 								}
							}
							filterMap.put("filterValues", (JSONArray)tempfilterValues);
						}
						tempFilters.put(filterMap);
 					}
				}
				filterList.getJSONObject(0).put("filtersList",(JSONArray)tempFilters);
			}
			returnListMap.put("filterValues", filterInputs);
			// When any filter input was sent, the list is replaced by one that marks the selected
			// values.
			if(reportReqParams.getFilterInputs().size() != 0){
				filterList = ReportSchedulingUtil.getFilterDetailsWithSelectedVals(filterInputs,filterList);
			}
			returnListMap.put("filterList", filterList);

			// The dependency check runs only for reports with a HANDLER, so the instant flag
			// passed below is true whenever it runs.
			Row reportRow =					dataObject.getRow("Reports");
				if(reportRow != null && reportRow.get("HANDLER") != null)
				{				
				String dependency = null;
					if(reportRow.get("DEPENDENCY") != null){
							dependency = DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), reportReqParams.getOrgId());
					}
				checkDependency(returnListMap,reportReqParams.getOrgId(),dependency,(String)reportRow.get("TASK_DEPENDENCY"),((reportRow.get("HANDLER") != null)) ? true : false, reportReqParams.getReportId());
				}
			
			logger.log(Level.FINE, "ReportHandler::getReportData() Method completed, return value - " + returnListMap);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the view's visible columns with "columnIds" from "inputParams", passing the ids in
	 * request order. A response is written in every case: success sends msgType true, and any
	 * failure sends msgType false with a failure message instead of an error status.
	 */
	public void saveAddOrRemoveColumns(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String message = "Successfully updated report columns";
		Boolean type = true;
		try{
			logger.log(Level.FINE, "ReportHandler::saveAddOrRemoveColumns() Method started");
			JSONObject reportReqData			= new JSONObject(request.getParameter("JSONString"));
			JSONObject reportInputParams 		= null;
			reportInputParams 			= reportReqData.getJSONObject("inputParams");
			Long cvId 					= reportInputParams.getLong("cvId");
			ArrayList<Object> id = (ArrayList<Object>) APIUtil.getInstance().JSONArrayToList(reportInputParams.getJSONArray("columnIds"));
			Long[] visibleColumns = new Long[id.size()];
			// Each id goes through toString before Long.valueOf, so both JSON numbers and numeric
			// strings work; anything else throws NumberFormatException and yields the failure
			// message.
			for(int i=0; i<id.size(); i++){
				visibleColumns[i] = Long.valueOf(id.get(i).toString());
			}
			CustomViewAPI.updateColumnList(cvId, visibleColumns);
		}
		catch(Exception e){
			e.printStackTrace();
			message = "Failed to update report columns";
			type = false;
		}
		JSONObject returnListMap 	  = new JSONObject();	
		returnListMap.put("msgTxt", message);
		returnListMap.put("msgType", type);
		logger.log(Level.FINE, "ReportHandler::saveAddOrRemoveColumns() Method completed, return value - " + returnListMap);
		JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
	}

	/**
	 * Export is handed entirely to ExportUtil, which gets the request and response; failures are
	 * only printed.
	 */
	public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
			logger.log(Level.FINE, "ReportHandler::exportReport() Method started");
			ExportUtil.exportReport(request, response, true);
			logger.log(Level.FINE, "ReportHandler::exportReport() Method completed");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Case-insensitive substring search: report titles are matched first, then the descriptions of
	 * reports not already matched, so title hits come first and no report appears twice. Each hit
	 * carries the title as "value", plus "routeName" and the report id as "modelId". A missing
	 * "query" sends an empty array.
	 */
	public void searchReports(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try
		{  
			JSONArray resultantList = new JSONArray();
			String searchString = request.getParameter("query");
			String type = request.getParameter("type");
	
			ArrayList<HashMap<String, Object>> reportsDetails = ReportAPI.getReportsDetails(type);
			// ArrayList.clone is shallow, so removing matched entries does not change the list
			// returned by ReportAPI.
			ArrayList<HashMap<String, Object>> reportsDetailsClone = (ArrayList)reportsDetails.clone();
			String reportName = null;
			String desc = null;
			String searchTag = null;

			if (searchString != null)
			{
				searchString = searchString.toLowerCase();
				for (int i = 0; i < reportsDetailsClone.size(); i++) {
					HashMap<String, Object> reportMap = (HashMap)reportsDetailsClone.get(i);
					reportName = reportMap.get("reportTitle").toString();
					reportName = reportName.toLowerCase();
					if (reportName.indexOf(searchString) != -1) {
						JSONObject map = new JSONObject();
						map.put("value", reportMap.get("reportTitle").toString());
						map.put("routeName", reportMap.get("routeName").toString());
						map.put("modelId", reportMap.get("reportId"));
						// After a removal the next entry shifts into slot i, so i-- makes the loop
						// look at slot i again. For example, removing the match at index 2 moves
						// the old index 3 to 2, and the loop checks index 2 next.
						reportsDetailsClone.remove(reportMap);
						resultantList.put(map);
						i--;
					}
				}
				for (int i = 0; i < reportsDetailsClone.size(); i++) {
					HashMap<String, Object> reportMap = (HashMap)reportsDetailsClone.get(i);
					desc = reportMap.get("description").toString();
					desc = desc.toLowerCase();
					if (desc.indexOf(searchString) != -1) {
						JSONObject map = new JSONObject();
						map.put("value", reportMap.get("reportTitle").toString());
						map.put("routeName", reportMap.get("routeName").toString());
						map.put("modelId", reportMap.get("reportId"));
						resultantList.put(map);
						reportsDetailsClone.remove(reportMap);
						i--;
						continue;
					}
				}
			}
			JSONObject returnListMap 	  = new JSONObject();	
			returnListMap.put("resultList", resultantList);
			// The body is the bare result array, not an object wrapping it.
			JsonResponse.getInstance().sendResponse(response, resultantList.toString());
			}
			catch(Exception ex){
					ex.printStackTrace();
			}
	}

	/**
	 * Polls the status updater registered under "generationId" and sends its current count,
	 * columns and gathered rows, together with the echoed "cvId". A missing generationId, or the
	 * text "undefined", writes no response at all.
	 */
	public void getDynamicUpdateDetails(HttpServletRequest request, HttpServletResponse response){
		String paramString = request.getParameter("generationId");
		String cvIdStr = request.getParameter("cvId");
		JSONObject retVal = new JSONObject();

		try{
			if(paramString != null && !paramString.equalsIgnoreCase("undefined")){
				Long generationId = Long.parseLong(paramString);
				StatusUpdater statUpd = ReportController.getInstance().getStatusUpdater(generationId);
				// cvId is parsed only to echo it back; a missing value throws
				// NumberFormatException and nothing is sent.
				Long cvId = Long.parseLong(cvIdStr);
				retVal.put("count", new Integer(statUpd.getCount().intValue()));
				retVal.put("columnList", statUpd.getColumnList());
				retVal.put("reportsList", statUpd.getRowLists());
				retVal.put("cvId", cvId);
				JsonResponse.getInstance().sendResponse(response, retVal.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Same status-updater lookup as getDynamicUpdateDetails, but only "isCompleted" is sent; a
	 * missing or "undefined" generationId writes nothing.
	 */
	public void getTaskStatus(HttpServletRequest request, HttpServletResponse response){
		String paramString = request.getParameter("generationId");
		try{
			if(paramString != null && !paramString.equalsIgnoreCase("undefined")){
				Long generationId = Long.parseLong(paramString);
				StatusUpdater statUpd = ReportController.getInstance().getStatusUpdater(generationId);
				
				JSONObject json = new JSONObject();
				json.put("isCompleted",statUpd.isCompleted());
				JsonResponse.getInstance().sendResponse(response, json.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Starts data gathering for a report that names a HANDLER class. It is skipped while Essential
	 * Data Gathering is INPROGRESS or when no handler is set; the response is then just status
	 * false. Status-updater reports trigger data listeners with the session's login id and always
	 * report status true with isStatusUpd true. Other reports run gatherReportData and report its
	 * result.
	 */
	public void generateReport(HttpServletRequest request, HttpServletResponse response){
		String paramString = request.getParameter("params");
		// These starting values are overwritten from the params before they are used.
		long reportId = 1;
		long cvId = 1;

		try{
			JSONObject json =new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);


			JSONObject status = new JSONObject();

			Map inputValues =  reportReqParams.getInputValues();
			reportId = reportReqParams.getReportId();
			cvId = reportReqParams.getCurrentCvId();
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
			String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			// "O365" reports read the account id from inputValues, all others the org id; either
			// must parse as a long.
			String key = reportType.equalsIgnoreCase("O365") ? "accountId" : "orgId";
			String orgIdStr = (String)inputValues.get(key);
			long orgId = Long.parseLong(orgIdStr);

			Row reportRow = dataObject.getFirstRow("Reports");
			String reportHandlerClass = (String)reportRow.get("HANDLER");
			Boolean isStatus = ((Boolean)reportRow.get("IS_STATUSUPDATER")).booleanValue();
			HttpSession session = request.getSession();
			boolean dataGathered = false;
			String statusString=TaskGatheringStatus.getTaskStatus(orgId,"Essential Data Gathering");
			if((statusString == null || !statusString.equalsIgnoreCase("INPROGRESS")) && reportHandlerClass != null)
			{
				// The class is loaded by name and built with its no-argument constructor; it must
				// extend the server-side ReportHandler, a different type with the same simple
				// name.
				Class class_to_invoke = Class.forName(reportHandlerClass.trim());
				com.calvodex.erp.server.reports.reporthandler.ReportHandler reportHandler = (com.calvodex.erp.server.reports.reporthandler.ReportHandler)class_to_invoke.newInstance();
				if(isStatus)
				{
					Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
					// The status object is replaced by the one the listeners return, and
					// "isStatusUpd" and "status" are then added to it.
					status = reportHandler.triggerDataListeners(reportId, orgId, loginId);	
					status.put("isStatusUpd", true);
					dataGathered = true;
				}
				else
				{
					dataGathered = reportHandler.gatherReportData(reportId,orgId);
					status.put("isStatusUpd", false);
				}	
			}
			status.put("status", dataGathered);
			JsonResponse.getInstance().sendResponse(response, status.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether a "Custom" task report's listener is in use; for any other task, or no task,
	 * "listenerInUse" is false. A missing "reportId" falls back to 1.
	 */
	public void getReportStatus(HttpServletRequest request, HttpServletResponse response){
		try{
			long reportId = request.getParameter("reportId")!=null ? Long.parseLong(request.getParameter("reportId")) : new Long(1L).longValue();
			String taskDependency = ReportCategoryHandler.getTaskDependency(reportId);
			boolean listenerInUse=false;
			if(taskDependency != null && taskDependency.equalsIgnoreCase("Custom")){
				listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportId);
			}
			JSONObject repStatus = new JSONObject();

			repStatus.put("listenerInUse",listenerInUse);
			 JsonResponse.getInstance().sendResponse(response, repStatus.toString());

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the org traffic summary page: two graph models (requested with ids 1 and 2) rendered
	 * by OrgTrafficGraphGenerator, org statistics, and a summary map whose values may gain
	 * rendered "_params" companions. All parts use the same FROM/TO range and optional
	 * business-hours criteria.
	 */
	public void getOrgTrafSummary(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		try
		{
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportReqData 	= new JSONObject(request.getParameter("JSONString"));
			Map inputValues		 		= APIUtil.getInstance().JSONObjectToMap(reportReqData.getJSONObject("inputValues"));
			String fromValue = (String)inputValues.get("FROM");
			String toValue 	 = (String)inputValues.get("TO");
			String queryTimeZone 	 = (String)inputValues.get("QUERY_TIME_ZONE");
			String businessHoursQuery = "";
			// With "businessHours" present, processBusinessHours leaves a "businessHoursCri"
			// string in inputValues. Any ${QUERY_TIME_ZONE} placeholder in it is replaced by the
			// query generator's expression for the request's time zone. Without business hours the
			// criteria stays an empty string.
			if(inputValues.containsKey("businessHours")) {
				ReportParamsUtil.processBusinessHours(inputValues);
				businessHoursQuery = (String)inputValues.get("businessHoursCri");
				String qTimeZone = "${QUERY_TIME_ZONE}";
				if(businessHoursQuery.contains("${QUERY_TIME_ZONE}")) {
					QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
					String value = queryGenerator.getQueryTimeZone((String)inputValues.get("QUERY_TIME_ZONE"));
					businessHoursQuery = businessHoursQuery.replace(qTimeZone,value);
				}
			}
			Long cvId = reportReqData.getLong("cvId");
			Long reportId = reportReqData.getLong("reportId");
			String orgId    = reportReqData.getString("orgId");
			JSONObject dataModel = new JSONObject();
			dataModel.put("organizationNoTrafficGraph", OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(resourceBundle, Long.valueOf(Long.parseLong(orgId)), new Long(1L),fromValue,toValue,inputValues,businessHoursQuery));
			dataModel.put("organizationVolTrafficGraph", OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(resourceBundle, Long.valueOf(Long.parseLong(orgId)), new Long(2L),fromValue,toValue,inputValues,businessHoursQuery));
			retVal.put("chartData", OrgTrafficGraphGenerator.getInstance().generate(dataModel));
			HashMap<Object,Object> organizationSummaryMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId,fromValue,toValue,businessHoursQuery);

			Map orgStatisticsMap = OrgTrafficSummaryUtil.getOrgStatistics(orgId,fromValue,toValue,queryTimeZone,businessHoursQuery);
			JSONObject orgStatistics = APIUtil.getInstance().mapToJSONObject(orgStatisticsMap);
			retVal.put("orgStatistics",orgStatistics);

			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			List<Map<String,Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
			// For each view column found in the summary that has a transformer and a value that is
			// neither null nor "0", the rendered value is stored under the column name plus
			// "_params" and the raw value is kept. For example, column TOTAL with value 12 also
			// gets TOTAL_params.
			if(columnList != null && !columnList.isEmpty())
			{
				for(Map columnMap : columnList){
					String columnName = (String)columnMap.get("COLUMNNAME");
					if(organizationSummaryMap.containsKey(columnName))
					{
						String transformerclass = (String)columnMap.get("TRANSFORMER");
						Object value = organizationSummaryMap.get(columnName);
						if(transformerclass != null && value != null && !value.toString().equals("0"))
						{
							Class class_to_invoke = Class.forName(transformerclass.trim());
							Transformer transformer = (Transformer)class_to_invoke.newInstance();
							value = transformer.renderCell(resourceBundle,null,columnMap,inputValues,value,false,true);
							organizationSummaryMap.put(columnName+"_params",value.toString());			
						}
					}
				}
			}
			JSONObject organizationSummary = APIUtil.getInstance().mapToJSONObject(organizationSummaryMap);
			retVal.put("organizationSummary",organizationSummary);
			retVal.put("headerString", ReportUtil.getHeaderString(resourceBundle, inputValues));
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fetches every object of "objectType" for "orgId", optionally limited to "mailboxId", and
	 * writes the comma-joined ids to "mailboxId" and the names to "objectName". It returns the
	 * updated JSON as a string. With no objects both stay null, and on an exception the JSON is
	 * returned as it stands.
	 */
	private String getObjectList(JSONObject inputValues){
		try {
			Long orgId 		= Long.parseLong(inputValues.get("orgId").toString());
			String objectType   = (String)inputValues.get("objectType");
			// The count is taken first so that a single list call from index 0 covers every
			// object.
			int count = (int)ObjectUtil.getObjectCount(orgId, objectType, "");
			Long mailboxID = null;
			// A JSON null "mailboxId" means no mailbox limit.
			if(inputValues.has("mailboxId")){
				mailboxID = (!inputValues.isNull("mailboxId")) ? Long.valueOf(Long.parseLong(inputValues.get("mailboxId").toString())) : null;
			}
			List<Map<String,Object>> objectList = ObjectUtil.getObjectList(orgId, objectType, "", 0, count,mailboxID);
			String mailboxId = null;
			String objectName = null;
			for(int i=0; i<objectList.size(); i++)
			{
				Map objectMap = objectList.get(i);
				// The ids are joined with commas, e.g. ids 7 and 9 give "7,9"; this list
				// overwrites the incoming "mailboxId" key.
				if(mailboxId != null) {
					mailboxId = mailboxId+","+objectMap.get("Id").toString();
				}
				else {
					mailboxId = objectMap.get("Id").toString();
				}
				if(objectName != null) {
					objectName = objectName+","+(String)objectMap.get("Name");
				}
				else {
					objectName = (String)objectMap.get("Name");
				}
			}
			inputValues.put("objectName", objectName);
			inputValues.put("mailboxId", mailboxId);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return inputValues.toString();
	}

	/**
	 * Computes one statistics block ("statisticsId") for the current view. Filter inputs become a
	 * criteria string, the org id is put into inputValues, and ReportStatisticsUtil supplies the
	 * details and the values. The response carries "Granularity", "rowLabels" and "rowValues".
	 */
	public void getReportStatistics(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		try
		{
			String paramString = request.getParameter("params");
			long statisticsId = Long.parseLong(request.getParameter("statisticsId"));
			JSONObject json =new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			//Get filter Criteria
			Map inputValues		=reportReqParams.getInputValues();
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, reportReqParams.getFilterInputs());	
			// The org id from the params overrides any "orgId" already present in inputValues.
			inputValues.put("orgId",String.valueOf(reportReqParams.getOrgId()));
			Map<String, Object> statisticsMap = ReportStatisticsUtil.getStatisticsDetails(dataObject, reportReqParams.getCurrentCvId(), statisticsId, inputValues, null, filterCriteria );
			JSONObject rowValues = ReportStatisticsUtil.getStatisticalValues(statisticsMap);

			retVal.put("Granularity", statisticsMap.get("Granularity"));
			retVal.put("rowLabels", statisticsMap.get("rowLabels"));
			retVal.put("rowValues", rowValues);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets IS_DEFAULT to "false" on the AUDReportConfig rows matching the request's orgId and
	 * reportId. An empty JSON object is always sent, and on failure status 500 is set first.
	 */
	public void changeIsDefault(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject retVal = new JSONObject();
		try{
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("IS_DEFAULT",String.valueOf(false));
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), Long.valueOf(Long.parseLong(queryParams.get("orgId").toString())),0);
			// reportId is passed as the raw JSON value, while orgId is parsed into a Long above.
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), queryParams.get("reportId") , 0));
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		}catch (Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}




}
