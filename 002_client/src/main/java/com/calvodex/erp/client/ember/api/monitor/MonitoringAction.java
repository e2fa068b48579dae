/*
 * Serves the monitoring screens' JSON requests through one shared, stateless singleton. Each
 * public method reads a JSON parameter ("JSONString" or "params") from the servlet request, calls
 * the audit, report, scheduler and monitoring services, and writes a JSON body (or a plain "error"
 * string) through JsonResponse. Several handlers fall back to the session's "orgId" attribute when
 * the report or request gives no organization. Handlers that change state (configuration,
 * enable/disable, save, delete, schedule toggles) also write an activity record through
 * HDTAuditHandler after the work, whether it succeeded or failed. The private helpers
 * checkDependency, getColumnsList and formatTasksList shape the data that getReportElements and
 * getScheduledTasks return.
 */
package com.calvodex.erp.client.ember.api.monitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.client.ember.api.report.ReportHandlerUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.client.reports.CustomViewUtil;
import com.calvodex.erp.client.reports.ReportFilterUtil;
import com.calvodex.erp.client.reports.ReportInputUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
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

public class MonitoringAction {
	/**
	 * Shared logger used by the methods that log; most failures are written with printStackTrace
	 * instead of this logger.
	 */
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Held as volatile so the double-checked locking in getInstance publishes a fully built object
	 * to other threads.
	 */
	private static volatile MonitoringAction instance = null;

	/**
	 * The first check skips the lock once the instance exists; the second check, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static MonitoringAction getInstance() {
		if (instance == null) {
			synchronized (MonitoringAction.class) {
				if (instance == null) {
					instance = new MonitoringAction();
				}
			}
		}
		return instance;
	}

	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private MonitoringAction() {
	}

	/**
	 * Builds the data needed to open one monitoring report: title, bookmark flag, schedule and
	 * config ids, dependency type, the first custom view, filters, mandatory inputs and enabled
	 * state. Any exception during the build makes the response the plain string "error".
	 */
	public void getReportInputParams(HttpServletRequest request, HttpServletResponse response) {
		try {
			logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method started");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportReqData = new JSONObject(request.getParameter("JSONString")); 
			HashMap<String,Object> returnListMap = new HashMap<String,Object>();
			HashMap<String,Object> inputParams = new HashMap<String,Object>();
			JSONObject queryParams = null;
			Map<String,String> requestMap = new HashMap<String, String>(); 
			// Every queryParams entry is copied as a string into requestMap, which later drives
			// input initialisation and the fallback filter choice.
			if(reportReqData.has("queryParams")) {
				queryParams = reportReqData.getJSONObject("queryParams");
				Iterator it = queryParams.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					requestMap.put(key, queryParams.optString(key,null));
				}
			}
			
			
			Long reportId = reportReqData.getLong("reportId");
			String orgIdStr = AuditReportConfigView.getOrgId(reportId);
			Long orgId = orgIdStr != null ? Long.valueOf(orgIdStr) : null;
			// Put after the queryParams copy, so a client-sent "isEmberAPI" value is always
			// replaced with "true".
			requestMap.put("isEmberAPI", "true");
			// The organization comes from the report's configuration first; only when that lookup
			// yields null is the session's "orgId" string parsed, which throws if the session has
			// none.
			if (orgId == null) {
				HttpSession session = request.getSession();
				orgId = Long.parseLong((String) session.getAttribute("orgId"));   //Get orgId from session.
			}
			DataObject dataObject = ReportAPI.getReportDataObject(reportId,true);
			Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			// The report row is picked by REPORT_ID from the data object loaded above; its TITLE,
			// DESCRIPTION, DEPENDENCY, IS_INPUT_NEEDED, IS_STATUSUPDATER and HANDLER columns feed
			// reportDetails.
			Row reportRow= dataObject.getRow("Reports", crit);

			Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle, reportId, orgId.toString(), reportRow, dataObject,requestMap,request);
			JSONObject reportDetails = new JSONObject();
			String reportTitle  = ScheduledDetails.getString(resourceBundle,(String) reportRow.get("TITLE"));
			reportDetails.put("TITLE", reportTitle);	
			reportDetails.put("isBookmarked", MyFavRepHandler.isBookmarked(reportId.toString()));
			reportDetails.put("TreeId", 0L);
			reportDetails.put("reportType", "Monitor");
			reportDetails.put("repConfId", AuditReportConfigView.getReportConfigId(reportId));
			reportDetails.put("scheduleId",AuditReportScheduler.getScheduleId(reportId));
			// DESCRIPTION holds a resource key, so getString throws MissingResourceException when
			// the key is absent from the bundle.
			reportDetails.put("Description", resourceBundle.getString((String)reportRow.get("DESCRIPTION")));
			String dependency = null;
			if (reportRow.get("DEPENDENCY") != null) {
				dependency = DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), orgId,"monitor");
			}
			reportDetails.put("dependency",dependency);
			reportDetails.put("isInputNeeded", (Boolean)reportRow.get("IS_INPUT_NEEDED"));
			reportDetails.put("isStatusUpd", (Boolean) reportRow.get("IS_STATUSUPDATER"));
			// A report counts as instant when its HANDLER column is set.
			reportDetails.put("isInstant", reportRow.get("HANDLER") != null);
			// Reads the report's non-deleted AUDReportConfig row to find whether this report is
			// enabled; the first matching row is used.
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"),false, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistenceLite().get("AUDReportConfig", criteria);
			Row row =dataObj.getFirstRow("AUDReportConfig");
			boolean isReportEnabled  = (boolean) row.get("IS_ENABLED");
			boolean isMonitoringEnabled = MonitoringManager.isMonitoringEnabled(orgId);
			ArrayList<Map<String,Object>> cvIdList = (ArrayList<Map<String,Object>>)CustomViewAPI.getReportCvIdArray(dataObject, inputValues,true);
			// Only the first custom view entry is sent, so getReportCvIdArray must return at least
			// one element for this request to succeed.
			inputParams.put("cvIdObj", cvIdList.get(0));
			
			Long categoryId  = AuditReportConfigCreator.getCategoryId(reportId);
			inputParams.put("categoryId", categoryId);
			
			JSONObject newViewDetails = AuditCVGenerator.getInstance().getNewViewDetails(categoryId);
			inputParams.put("newViewDetails", newViewDetails);
			
			// Filter precedence: a stored EMBER_DEFAULT_FILTER wins, then a "filterInputs" string
			// sent in queryParams (parsed as JSON), and only then filters derived from the whole
			// requestMap.
			if (reportRow.get("EMBER_DEFAULT_FILTER")!=null) {
				inputParams.put("filterInputs", ReportHandlerUtil.getInstance().getDefaultFilter((String)reportRow.get("EMBER_DEFAULT_FILTER")));
			}
			else if(requestMap.containsKey("filterInputs")) {
				inputParams.put("filterInputs",new JSONObject(requestMap.get("filterInputs")));
			}
			else {
				inputParams.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
			}

			inputParams.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues, true));
			inputParams.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject, true)));
			inputParams.put("reportId", reportId);
			inputParams.put("orgId", orgId);

			// Monitoring being off for the organization takes priority over the report being off:
			// if both are off, only the monitoring warning is shown. For example, report enabled
			// but monitoring disabled gives the monitoring warning and isEnabled false.
			if(!isMonitoringEnabled) {
				inputParams.put("warnMsg",resourceBundle.getString("erp.monitoring.report.monitor_disabled_warn_msg"));
			}else if(!isReportEnabled){
				// The report-disabled message carries a %ReportName% placeholder that is replaced
				// with the localized title.
				inputParams.put("warnMsg",resourceBundle.getString("erp.monitoring.report.report_disabled_warn_msg").replace("%ReportName%", reportTitle));
			}
			
			// The report is usable only when both the report itself and monitoring for its
			// organization are enabled.
			inputParams.put("isEnabled",isReportEnabled && isMonitoringEnabled);
			returnListMap.put("inputParams",inputParams);
			returnListMap.put("reportDetailsMap",reportDetails);
			returnListMap.put("inputValues", new JSONObject(inputValues));
			// addToFavParam is sent as a JSON string, not a nested object, describing how to
			// reopen this report on the monitoring tab for bookmarks.
			JSONObject param = new JSONObject();
			
			long product_Id = com.calvodex.ads.fw.util.CommonUtil.getProductId(com.calvodex.ads.fw.util.CommonUtil.getProductName());
		    param.put("reportId", reportId.toString());   
		    param.put("productId", Long.toString(product_Id));
		    param.put("selectedTab", "monitoring");
		    param.put("methodToCall", "getReportHeader");
		    returnListMap.put("addToFavParam", param.toString());
			logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method completed, return value - "+returnListMap);		
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String,Object>(returnListMap)));
			
		}catch(Exception e){
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "error");
		}
	}

	/**
	 * Returns the input elements, filter list and current filter values for a report, plus
	 * dependencyDetails from checkDependency. Exceptions are only printed, and no response body is
	 * written in that case.
	 */
	public void getReportElements(HttpServletRequest request, HttpServletResponse response) {
		try {
			logger.log(Level.FINE, "ReportHandler::getReportElements() Method started");
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
			// Marked as an Ember request before ReportParams is built, so the parsed parameters
			// see the flag.
			reportReqData.put("isEmberAPI", true);
			ReportParams reportReqParams = new ReportParams(reportReqData);
			Map<String,String> inputValues = reportReqParams.getInputValues();
			String orgIdStr = inputValues.get("orgId");
			// The organization must be present in the input values; a missing or non-numeric orgId
			// throws and ends the method through the catch block.
			long orgId = Long.parseLong(orgIdStr); 

			DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), true);		
			Row reportRow = dataObject.getFirstRow("Reports");

			String dependency = null;
			// The dependency type comes from the client request here, not from the report row as
			// in getReportInputParams.
			if (reportReqData.has("dependency")) {
				dependency = (String) reportReqData.get("dependency");
			}
			String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
			boolean isInstant = reportRow.get("HANDLER") != null;
			
			HashMap<String,Object> returnListMap = new HashMap<String,Object>();
			HashMap<String,Object> inputParams = new HashMap<String,Object>();

			// The boolean result is not used here; only the dependencyDetails entry that
			// checkDependency places in returnListMap matters.
			checkDependency(returnListMap, orgId, dependency, reportRow,reportReqParams.getReportId());
			JSONObject inputEle = ReportInputUtil.getInputElementsJSON(resourceBundle, dataObject, inputValues, false);
			JSONArray arr = inputEle.getJSONArray("inputElements");
			// inputElementsJson is included only when the report has at least one input element,
			// so clients must treat the key as optional.
			if (arr.length()>0) {
				inputParams.put("inputElementsJson", arr);
			}


			JSONArray filterList = FilterUtil.getFilterDetailsEmber(dataObject,orgIdStr, null);
			inputParams.put("filterList",filterList);
			inputParams.put("filterValues", reportReqParams.getFilterInputs());

			
			returnListMap.put("inputParams",inputParams);
			logger.log(Level.FINE, "ReportHandler::getReportElements() Method completed, returnListMap - "+returnListMap);
			JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap<String,Object>(returnListMap)));
		}catch(Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Runs the dependency check for one report and stores the outcome under "dependencyDetails" in
	 * returnListMap. Returns true when there is no dependency or the handler's check passes, the
	 * isDataCollectedOnce result when a DependencyException is thrown, and false for any other
	 * exception.
	 */
	private boolean checkDependency(HashMap<String,Object> returnListMap, long orgId, String dependency, Row reportRow,long reportId) {
		JSONObject dependencyDetails = new JSONObject();
		String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
		// The cast needs SUB_CATEGORY_ID to be non-null; a null value throws before the try block,
		// so that exception reaches the caller.
		long sub_catId =(long) reportRow.get("SUB_CATEGORY_ID");
		try {
			dependencyDetails.put("taskDependency", taskDependency);
			// dataCollectedOnce starts as true and keeps that value only on the no-dependency and
			// passing paths.
			dependencyDetails.put("dataCollectedOnce", true);
			dependencyDetails.put("subCatID", sub_catId);
			// With no dependency type there is nothing to check, so the default details are stored
			// and the report is treated as ready.
			if(dependency == null) {
				returnListMap.put("dependencyDetails", dependencyDetails);
				return true;
			}
			DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);
			HashMap typeIdMap = AuditMonitorProcessor.getTypeIdMap(reportId);
			// checkStatus signals an unmet dependency by throwing DependencyException; returning
			// normally means the dependency is met.
			handler.checkStatus(orgId, typeIdMap);
		}
		catch(DependencyException de) {
			// Decides, from the exception and dependency type, whether data was gathered at least
			// once, which becomes both the stored flag and the return value.
			boolean dataCollectedOnce = DependencyChecker.getInstance().isDataCollectedOnce(de, dependency,orgId);
			try {
				dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
				dependencyDetails.put("taskDependency", taskDependency);
				dependencyDetails.put("orgId", orgId);
				dependencyDetails.put("reportId",reportId);
				dependencyDetails.put("dependencyType",dependency);
				dependencyDetails.put("subCatID", sub_catId);
				// The full details built so far are passed in so getDeDetails can produce the
				// client-facing description for the "monitor" context.
				JSONObject dependencyExceptionDetails = DependencyChecker.getInstance().getDeDetails(de, dependencyDetails, "monitor");
				dependencyDetails.put("dependencyExceptionDetails", dependencyExceptionDetails);
				returnListMap.put("dependencyDetails", dependencyDetails);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dataCollectedOnce;
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				dependencyDetails.put("dataCollectedOnce", false);
				dependencyDetails.put("taskDependency", taskDependency);
				returnListMap.put("dependencyDetails", dependencyDetails);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
		returnListMap.put("dependencyDetails", dependencyDetails);
		return true;
		
	}
	
	/**
	 * Returns the custom view configuration and processed input values for a report. As in
	 * getReportElements, a failure is only printed and no response is written.
	 */
	public void getCustomView(HttpServletRequest request, HttpServletResponse response) {
		try {
			logger.log(Level.FINE, "ReportHandler::getCustomView() Method started");
			HashMap<String,Object> returnListMap = new HashMap<String,Object>();
			HashMap<String,Object> inputParams = new HashMap<String,Object>();
			JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
			reportReqData.put("isEmberAPI", true);
			ReportParams reportReqParams = new ReportParams(reportReqData);
			DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), true);		
			returnListMap.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams, true));
			returnListMap.put("inputValues", new JSONObject(ReportUtil.getProcessedInputValues(reportReqParams.getInputValues())));

			logger.log(Level.FINE, "ReportHandler::getCustomView() Method completed, return value - "+returnListMap);
			JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap<String,Object>(returnListMap)));
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Passes a non-empty JSON view definition to AuditCVGenerator.updateView. The response is
	 * always an empty JSON object, so the client cannot tell success from failure by the body.
	 */
	public void saveView(HttpServletRequest request,HttpServletResponse response) {
		JSONObject map = new JSONObject();
		try {
			JSONObject paramString = new JSONObject(request.getParameter("JSONString"));
			if (paramString.length() > 0) {
				AuditCVGenerator.getInstance().updateView(paramString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JsonResponse.getInstance().sendResponse(response, map.toString());
	}
	
	/**
	 * Deletes a custom view by cvId. On success the response holds a STATUS_MESSAGE entry; on any
	 * exception it is an empty JSON object.
	 */
	public void deleteView(HttpServletRequest request, HttpServletResponse response) {
		JSONObject map= new JSONObject();
		try {
			JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
			Long cvId = Long.parseLong(reportReqData.optString("cvId",null));
			if(cvId != null) {
				AuditCVGenerator.getInstance().deleteView(cvId);
				map.put("STATUS_MESSAGE", "Successfully dateled the view");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, map.toString());
	}
	
	/**
	 * Returns the paged, filtered list of monitors for the task scheduling table, together with
	 * column definitions, formatted task rows with dependency details, the alert mail address, the
	 * row count and whether a mail server is set up. The session must hold an ERP_AUTH_OBJ, since
	 * its delegated categories limit the monitors listed.
	 */
	public void getScheduledTasks(HttpServletRequest request, HttpServletResponse response) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		ArrayList delegatedCategories = authObject.getDelgatedCategories();
		String forwardPath = "dataList";
		String sortColumn = null;
		String sortOrder = null;
		Long orgId = null;
		Long[] subCategoryIds = null;
		String showFilter = "All";
		String fetchType = "fullData";
		String scheduleName = null;
		Long scheduleCategory = null;
		JSONObject searchFilter = null;
		// selMonitorId and selScheduleId start at 1 and are replaced only when a selReportId
		// request parameter is given.
		Long selMonitorId = 1L;
		Long selScheduleId = 1L;
		try {
			int fromIndex = 1;
			// The page size defaults to the stored RANGE system parameter, which must parse as an
			// integer.
			int range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);

			if (paramString != null) {
				// SubCategoryIds is required in the params JSON; getJSONArray throws if it is
				// missing.
				JSONArray CategoryIds = json.getJSONArray("SubCategoryIds");
				subCategoryIds = new Long[CategoryIds.length()];
				for (int i = 0; i < CategoryIds.length(); i++) {
					subCategoryIds[i] = (Long) CategoryIds.getLong(i);
				}				
			}
			// Sort column and order are always defaulted here to REPORT_NAME descending before
			// being handed to the monitor query.
			if (sortColumn == null) {
				sortColumn = "REPORT_NAME";
			}
			if (sortOrder == null) {
				sortOrder = "DESC";
			}
			if(json.has("showFilter") && json.get("showFilter") != null) {
				showFilter = json.get("showFilter").toString();
			}
			if(json.has("searchText")) {
				// searchText is itself a JSON-encoded string that may carry scheduleCategory and
				// scheduleName filters.
				searchFilter = new JSONObject(json.getString("searchText"));
				if(searchFilter.has("scheduleCategory")) {
					scheduleCategory =  searchFilter.getLong("scheduleCategory");
				}
				if(searchFilter.has("scheduleName")) {
					scheduleName =  searchFilter.getString("scheduleName");
				}
			}	
			if(json.has("startValue")) {
				fromIndex = json.getInt("startValue");
			}
			// A range sent by the client is written back to the RANGE system parameter, so it
			// becomes the default page size for every later call that sends none.
			if (json.has("range") && json.get("range") != null) {
				range = json.getInt("range");
				CommonUtil.updateSymParameter("RANGE", String.valueOf(range));
			}
			if(json.has("fetchType")) {
				fetchType = json.getString("fetchType") ;
			}

			

			HashMap addnParamsMap = new HashMap();
			addnParamsMap.put("sortColumn", sortColumn);
			addnParamsMap.put("sortOrder", sortOrder);
			addnParamsMap.put("showFilter", showFilter);
			addnParamsMap.put("scheduleName", scheduleName);
			addnParamsMap.put("startValue", fromIndex);
			addnParamsMap.put("range", range);
			if (json.has("orgId") && json.get("orgId") != null) {
				orgId = Long.parseLong(json.get("orgId").toString());
			}
			String selectedReportId = request.getParameter("selReportId");
			// A selected report overrides the request's orgId with that report's organization; the
			// literal string "null" is treated the same as an absent parameter.
			if(selectedReportId != null && !selectedReportId.equalsIgnoreCase("null")) {
				Long selReportId = Long.parseLong(request.getParameter("selReportId"));
				selMonitorId = AuditReportConfigView.getReportConfigId(selReportId);
				selScheduleId = AuditReportConfigView.getScheduleId(selReportId);
				orgId = Long.parseLong(AuditReportConfigView.getOrgId(selReportId));
			}
			JSONArray monitorsList;
			// A scheduleCategory other than -1 selects the single-category query; otherwise the
			// monitors are filtered by the SubCategoryIds list.
			if(scheduleCategory != null && scheduleCategory != -1) {
				monitorsList = AuditReportConfigView.getAllMonitorsList(orgId,scheduleCategory,addnParamsMap,delegatedCategories);
			}else {
				monitorsList = AuditReportConfigView.getAllMonitorsList(orgId,subCategoryIds,addnParamsMap,delegatedCategories);
			}

			JSONObject tabInputParams = new JSONObject();
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			JSONObject retVal = new JSONObject();
			retVal.put("colsList", getColumnsList());
			retVal.put("monitorsList",monitorsList);
			retVal.put("scheduledTasksList", formatTasksList(rb,monitorsList,orgId));
			retVal.put("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
			retVal.put("searchText", searchFilter);
			// reportRowsCount is read back from addnParamsMap after the list query, so it is
			// non-null only if getAllMonitorsList stored it there.
			retVal.put("reportRowsCount", addnParamsMap.get("reportRowsCount"));
			retVal.put("tabInputParams", tabInputParams);
			retVal.put("fetchType", fetchType);
			retVal.put("selectedLabel",showFilter);
			Map<String, Object> settings = MailServerUtil.getMailServerSettings();
			// Mail is reported as configured whenever any settings map is returned, without
			// looking at its contents.
			if (settings != null) {
				retVal.put("isMailConfigured", true);
			} else {
				retVal.put("isMailConfigured", false);
			}
			JsonResponse.getInstance().sendResponse(response, retVal.toString());

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the scheduling table's column definitions from three parallel lists that must stay
	 * the same length and order; index i of each list describes one column. A failure returns the
	 * columns built so far.
	 */
	private static JSONArray getColumnsList() {
		JSONArray retVal = new JSONArray();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject colObj = new JSONObject();
			List<String> colDisplayNames = Arrays.asList(
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_name"), 
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_category"),
					rb.getString("erp.audit.common.text.gatheringInterval"),
					rb.getString("erp.audit.common.text.report.gatheredTime"),
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathered_status"),
					rb.getString("erp.audit.common.text.schedule"));
			List<String> colNames = Arrays.asList("scheduleName","scheduleCategory","scheduleFrequency","scheduleTime","taskStatus","schedule");
			// Only the schedule name and schedule category columns are searchable.
			List<Boolean> searchEnabled = Arrays.asList(true,true,false, false,false,false);
			for (int i=0; i<colDisplayNames.size();i++){
				colObj.put("COLUMNNAME",colNames.get(i));
				colObj.put("DISPLAYNAME",colDisplayNames.get(i));
				colObj.put("SEARCHENABLED",searchEnabled.get(i));
				retVal.put(colObj);
				// A fresh object is created after each put because the array keeps a reference to
				// the object; reusing it would make every entry show the last column's values.
				colObj = new JSONObject();
			}	

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Converts each monitor row from AuditReportConfigView into the field names the scheduling
	 * table uses, adds schedule display data, and attaches dependency details from
	 * checkDependency. An exception stops the loop but still returns the rows formatted up to that
	 * point.
	 */
	private JSONArray formatTasksList(ResourceBundle rb, JSONArray tasksList,Long orgId) {
		JSONArray retVal = new JSONArray();
		try {

			for (int i=0;i<tasksList.length();i++) {
				JSONObject finalObj = new JSONObject();
				JSONObject obj = (JSONObject)tasksList.get(i) ;
				String scheduleName = obj.optString("REPORT_NAME", null);
				String scheduleFrequency = obj.optString("GATHERING_INTERVAL", null);
				String scheduleTime = obj.optString("GATHERED_TIME", null);
				String taskStatus = obj.optString("ERROR_MESSAGE", null);

				finalObj.put("scheduleName", scheduleName);
				finalObj.put("scheduleFrequency", scheduleFrequency);
				finalObj.put("scheduleTime", scheduleTime);
				finalObj.put("taskStatus", taskStatus);
				// "name" carries the same ERROR_MESSAGE value as taskStatus.
				finalObj.put("name", taskStatus);
				finalObj.put("enabled", obj.optString("IS_ENABLED", null));
				finalObj.put("isScheduleEnabled", obj.optString("IS_SCHEDULE_ENABLED", null));
				finalObj.put("scheduleDescription", obj.optString("DESCRIPTION", null));
				finalObj.put("isScheduled", obj.optString("IS_SCHEDULED", null));
				finalObj.put("isDefault", obj.optString("IS_DEFAULT", null));
				finalObj.put("scheduleId", obj.optString("REPORT_CONFIG_ID", null));
				String isScheduled = obj.optString("IS_SCHEDULED", null);
				// IS_SCHEDULED must be present in every row, since a missing value leaves
				// isScheduled null and the comparison throws, ending the loop.
				if (isScheduled.equalsIgnoreCase("true")) {
					// Scheduled monitors show the stored schedule time and status and the
					// scheduler history for their SCHEDULE_ID; unscheduled ones show the localized
					// "configure" label and an empty history object.
					JSONObject scheduleTimeDetails = obj.getJSONObject("scheduleTimeDetails");
					String scheduleDisplayTime = (String) scheduleTimeDetails.get("scheduleTime");
					finalObj.put("schedule", scheduleDisplayTime);
					finalObj.put("scheduleStatus", obj.optString("scheduleStatus", null));
					finalObj.put("scheduleHistory", ReportSchedulerList.getReportSchedulerUtil(Long.valueOf(Long.parseLong(obj.optString("SCHEDULE_ID", null)))));
				}else {
					finalObj.put("schedule",rb.getString("erp.audit.common.text.configure"));
					finalObj.put("scheduleHistory", new JSONObject());
				}
				// The report definition is loaded per row so checkDependency can read
				// TASK_DEPENDENCY and SUB_CATEGORY_ID; this costs one report lookup per monitor on
				// the page.
				DataObject dataObject = ReportAPI.getReportDataObject(obj.getLong("REPORT_ID"), true);	
				Row reportRow = dataObject.getFirstRow("Reports");
				String dependency= null;
				if(obj.has("DEPENDENCY"))
				{
					dependency = (String) obj.get("DEPENDENCY");
				}
				String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
				boolean isInstant = reportRow.get("HANDLER") != null;

				HashMap<String,Object> returnListMap = new HashMap<String,Object>();
				HashMap<String,Object> inputParams = new HashMap<String,Object>();
				// The map is converted to JSON so the nested dependencyDetails entry can be copied
				// onto the task row; rows whose check stored nothing get no dependencyDetails key.
				boolean depCheck = checkDependency(returnListMap, orgId, dependency, reportRow,obj.getLong("REPORT_ID"));
				JSONObject dependencyDetails = APIUtil.getInstance().mapToJSONObject(new HashMap<String,Object>(returnListMap));
				if (dependencyDetails.has("dependencyDetails")){
					JSONObject finalJsonObject =  dependencyDetails.getJSONObject("dependencyDetails");
					finalObj.put("dependencyDetails",finalJsonObject);
				}



				retVal.put(finalObj);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Turns monitoring on or off for one organization, or marks it configured, and records the
	 * change in the activity audit. The response is the request JSON with a "status" field added,
	 * or the exception message as status on failure.
	 */
	public void updateMonitoringConfiguration(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		HttpSession session = request.getSession();
		JSONObject activity  = new JSONObject();
		Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
		try {
			String paramString = request.getParameter("params");
			json = new JSONObject(paramString);
			Long orgId = Long.parseLong(json.optString("orgId", null));
			String action = json.optString("action");

			activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ORGANIZATION_ID", orgId);
			activity.put("MESSAGE", RB.getString("erp_hdt_monitoring_message"));
			// Without an audit-enabled license nothing changes, the status is "licenseError" and a
			// disable activity is still audited.
			if(LicenseUtil.isAuditEnabledLicense()) {
				// "configure" flags the organization's ERPMonitorConfiguration row as configured,
				// enables monitoring, then reports the configured flag of each organization
				// delegated to the current login so the client can refresh them all.
				if (action.equalsIgnoreCase("configure")) {

					Criteria crit = new Criteria(Column.getColumn("ERPMonitorConfiguration", "ORG_ID"), orgId, QueryConstants.EQUAL);
					UpdateQuery updateQuery = new UpdateQueryImpl("ERPMonitorConfiguration");
					updateQuery.setCriteria(crit);
					updateQuery.setUpdateColumn("MONITOR_CONFIGURED", true);
					CommonUtil.getPersistenceLite().update(updateQuery);
					MonitoringManager.EnableDisableMonitoring(orgId, "enable");
					List orgDetails = OrgSettingsUtil.getDelegatedOrgDetails(loginId);
					JSONArray monitorConfiguredList = new JSONArray();
					for (int i = 0; i < orgDetails.size(); i++) {
						Map<String, Object> map = (Map<String, Object>) orgDetails.get(i);
						JSONObject monitorConfigured = new JSONObject();
						monitorConfigured.put("orgId",map.get("OrgId").toString());
						monitorConfigured.put("configured",MonitoringManager.isMonitoringConfigured(Long.valueOf(map.get("OrgId").toString())));
						monitorConfiguredList.put(monitorConfigured);
					}
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
					activity.put("STATUS", RB.getString("erp_monitoring_feature_successfully_enabled"));
					json.put("status", "SuccessfullyConfigured");
					json.put("monitorConfiguredList",monitorConfiguredList);
				}
				else {
					// Any other action is passed as-is to EnableDisableMonitoring; only the exact
					// result "SuccessfullyEnabled" (ignoring case) is audited as an enable, and
					// every other result as a disable.
					String status = MonitoringManager.EnableDisableMonitoring(orgId, action);
					if(status.equalsIgnoreCase("SuccessfullyEnabled")) {
						activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
						activity.put("STATUS", RB.getString("erp_monitoring_feature_successfully_enabled"));
					}else {
						activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
						activity.put("STATUS", RB.getString("erp_monitoring_feature_successfully_disabled"));
					}
					json.put("status", status);
				}
			}else {
				activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
				activity.put("STATUS", RB.getString("erp_monitoring_feature_successfully_disabled"));
				json.put("status", "licenseError");
			}

		}
		catch (Exception e) {
			json.put("status", e.getMessage());
		}
		// The audit entry is written even after an exception, with whatever fields were set before
		// the failure.
		HDTAuditHandler.updateHDDAudit(activity, false);
		JsonResponse.getInstance().sendResponse(response, json.toString());
	}

	/**
	 * Reports whether monitoring is enabled for the given orgId by echoing the request JSON with a
	 * boolean "status"; any parse or lookup failure gives false.
	 */
	public void getMonitoringConfiguration(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		boolean status;
		try {
			String paramString = request.getParameter("JSONString");
			json = new JSONObject(paramString);
			Long orgId = Long.parseLong(json.optString("orgId", null));
			status = MonitoringManager.isMonitoringEnabled(orgId);

		}
		catch (Exception e) {
			e.printStackTrace();
			status = false; 
		}
		json.put("status", status);
		JsonResponse.getInstance().sendResponse(response, json.toString());
	}

	/**
	 * Flattens the monitor reports hierarchy visible to the user's delegated categories into a
	 * list of sub-category id and localized name pairs. On failure the list built so far is sent.
	 */
	public void getMonitoringCategories(HttpServletRequest request,HttpServletResponse response) {
		JSONArray returnMap = new JSONArray();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			HttpSession session  = request.getSession();
			ERPAuthObject authObject  = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");

			ArrayList delegatedCategories = authObject.getDelgatedCategories();
			JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
			Long orgId  = Long.parseLong(reportReqData.optString("orgId",null));
			AuditReportConfigView.getDefaultSubCategoryId(orgId,3L);
			// The hierarchy maps category ids to details whose SUBCATEGORIES entry is itself a map
			// of sub-category details; only the sub-category level reaches the response.
			Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy("Monitor",orgId,delegatedCategories);
			Iterator categoriesIterator = reportsHierarchy.values().iterator();
			while (categoriesIterator.hasNext()) {
				Map<String, Object> categoryDetails = (Map<String, Object>) categoriesIterator.next();
				Map<Long, Map<String, Object>> subCategories = (Map<Long, Map<String, Object>>) categoryDetails.get("SUBCATEGORIES");
				Iterator subCategoryiterator = subCategories.values().iterator();

				while (subCategoryiterator.hasNext()) {
					JSONObject map = new JSONObject();
					Map<String, Object> subcategoryDetails = (Map<String, Object>) subCategoryiterator.next();
					// SUB_CATEGORY_NAME is a resource key, so a missing key throws and ends the
					// listing.
					String categoryName = rb.getString((String)subcategoryDetails.get("SUB_CATEGORY_NAME"));
					Long categoryID = (Long)subcategoryDetails.get("SUB_CATEGORY_ID");
					map.put("subCategoryId", categoryID);
					map.put("subCategoryName", categoryName);
					returnMap.put(map);					
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, returnMap.toString());
	}

	/**
	 * Enables or disables one monitor by monitorId, then audits the change using the monitor's
	 * organization and report name. The action string is passed through unchanged, but only the
	 * exact, case-sensitive "Enable" is reported and audited as an enable; any other value counts
	 * as a disable.
	 */
	public void enableDisable(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject json = new JSONObject();
		JSONObject activity = new JSONObject();
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		try {
			String paramString = request.getParameter("params");
			json = new JSONObject(paramString);
			Long monitorId = json.getLong("monitorId");
			String action = (String) json.get("action");
			
			
			
			AuditReportConfigView.enableDisableReport(monitorId, action);
			// The request JSON is replaced with a fresh object so the response carries only the
			// status and schedule fields.
			json = new JSONObject();
			
			// The config is read after the change so IS_SCHEDULED and SCHEDULE_ID in the response
			// reflect the stored state.
			DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
			Row reportRow = reportConfigDO.getRow("AUDReportConfig");
			Row audReportRow = reportConfigDO.getRow("Reports");
			 
			activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ORGANIZATION_ID", reportRow.get("ORG_ID"));
			activity.put("MESSAGE",(audReportRow.get("REPORT_NAME")));
			if (action.equals("Enable")) {
				activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
				activity.put("STATUS",RB.getString("erp.audit.Success"));
				json.put("status", "SuccessfullyEnabled");
			} else {
				activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
				activity.put("STATUS",RB.getString("erp.audit.Success"));
				json.put("status", "SuccessfullyDisabled");
			}
			
			json.put("scheduleStaus", reportRow.get("IS_SCHEDULED"));
			json.put("scheduleId", reportRow.get("SCHEDULE_ID"));
		}
		catch (Exception e) {
			e.printStackTrace();
			activity.put("STATUS", e.getMessage());
			json = new JSONObject();
			json.put("errorMessage", "failure");
		}
		HDTAuditHandler.updateHDDAudit(activity, false);
		JsonResponse.getInstance().sendResponse(response, json.toString());
	}
	
	/**
	 * Deletes a monitor and audits the deletion. Parsing the request and loading the config happen
	 * outside the try block, so those failures propagate to the caller with no response and no
	 * audit entry.
	 */
	public void deleteMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject json = new JSONObject();
	    JSONObject activity = new JSONObject();
	    ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
	  
	  
	    String paramString = request.getParameter("params");
	    json = new JSONObject(paramString);
	    Long monitorId = json.getLong("monitorId");
	    // The organization and report name are read before the delete call, so the audit entry has
	    // them regardless of what deleteMonitor removes.
	    DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
		Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
		Row reportRow = reportConfigDO.getRow("Reports");
	    activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
	    activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
	    activity.put("ORGANIZATION_ID", reportConfigRow.get("ORG_ID"));
	    activity.put("MESSAGE",reportRow.get("REPORT_NAME"));
	    activity.put("STATUS", RB.getString("erp.monitoring.alerts.status_msg_successfully_deleted_the_profile"));
	    
	    
	    try {
	    	AuditReportConfigView.deleteMonitor(monitorId,true);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	activity.put("STATUS", e.getMessage());
	    	// On delete failure the audit status is replaced with the exception message and the
	    	// client gets errorMessage "failure".
	    	json = new JSONObject();
	    	json.put("errorMessage", "failure");
	    }
	    HDTAuditHandler.updateHDDAudit(activity, false);
	    JsonResponse.getInstance().sendResponse(response, json.toString());
		// The supported report list is refreshed after the response is sent; an exception here
		// reaches the caller after the client already has its answer.
		AuditCategoryHandler.updateSupportedAUDReports();
	}
	
	/**
	 * Starts data collection at once for a monitor that is currently loaded in MonitoringManager.
	 * If the monitor is not in the loaded map, nothing runs and the response is the request JSON
	 * unchanged, the same body as a successful trigger.
	 */
	public void runNow(HttpServletRequest request, HttpServletResponse response)throws Exception
	{
	  JSONObject json = new JSONObject();
	  try
	  {
	    String paramString = request.getParameter("params");
	    json = new JSONObject(paramString);
	    Long monitorId = json.getLong("monitorId");
	    if (monitorId != null)
	    {
	      HashMap monitorList = MonitoringManager.getInstance().getMonitors();
	      // The monitors map is keyed by the Long monitorId, so the lookup only matches when the
	      // keys are Long values.
	      NewMonitor elm = (NewMonitor)monitorList.get(monitorId);
	      if (elm != null)
	      {

	        PowerShellTaskUtil.triggerDataCollection(monitorId, elm);
	      }
	    }
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	    json = new JSONObject();
	    json.put("errorMessage", "error");
	  }
	  JsonResponse.getInstance().sendResponse(response, json.toString());
	}
	
	/**
	 * Builds the category picker for creating a monitor: groups of options per sub-category, the
	 * selected category, and the ids of categories grouped by gathering interval type. The session
	 * must hold an ERP_AUTH_OBJ; failures after that leave the response object partly filled.
	 */
	public void getReportHierarchy(HttpServletRequest request, HttpServletResponse response) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject reportCategories = new JSONObject();
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		ArrayList delegatedCategories = authObject.getDelgatedCategories();
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			String paramString = request.getParameter("params");
			JSONArray retVal = new JSONArray();
			JSONObject json = new JSONObject(paramString);
			Long orgId = json.getLong("orgId");
			Long catId = 0L;
			// When no categoryId is sent, or it is 0, the first AUD category met while walking the
			// hierarchy becomes the selected one.
			if (json.has("categoryId")) {
				catId = json.getLong("categoryId");
			}
			Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy("Monitor",orgId,delegatedCategories);
			Iterator categoriesIterator = reportsHierarchy.values().iterator();
			while (categoriesIterator.hasNext()) {
				Map<String, Object> categoryDetails = (Map<String, Object>) categoriesIterator.next();
				Map<Long, Map<String, Object>> subCategories = (Map<Long, Map<String, Object>>) categoryDetails.get("SUBCATEGORIES");
				Iterator subCategoryiterator = subCategories.values().iterator();
				while (subCategoryiterator.hasNext()) {
					Map<String, Object> subcategoryDetails = (Map<String, Object>) subCategoryiterator.next();
					ArrayList audList = (ArrayList) subcategoryDetails.get("AUD_CAT_LIST");
					String categoryName = (String)subcategoryDetails.get("SUB_CATEGORY_NAME");
					JSONObject groups = new JSONObject();					
					int AUDCategoriesSize = audList.size();
					// A group label is added only when the sub-category has at least one AUD
					// category; empty sub-categories still add a group with an empty option list.
					if(AUDCategoriesSize >= 1) {
						groups.put("group", rb.getString(categoryName));
					}
					Iterator catIterator = audList.iterator();
					JSONArray options = new JSONArray();
					while (catIterator.hasNext()) {
						HashMap AUDCategoryDetails = (HashMap)catIterator.next();
						String subCategoryName = (String)AUDCategoryDetails.get("AUD_CAT_NAME");
						Long subCategoryId = (Long)AUDCategoryDetails.get("AUD_CAT_ID");
						if (catId == 0L) {
							catId = subCategoryId;
						}
						JSONObject option = new JSONObject();
						// Option labels join the localized category name and the localized
						// "Reports" tab name with a space, using the request's locale bundle.
						option.put("name", resourceBundle.getString(subCategoryName)+" "+resourceBundle.getString("erp.popup.common.tabname_Reports"));
						option.put("value", subCategoryId);
						options.put(option);
					}
					groups.put("option", options);
					retVal.put(groups);					
				}
			}
			
			// Each category id is looked up by its resource key, so a key unknown to
			// AuditCategoryHandler adds whatever getcategoryid returns for it to the groups below.
			Long monitorMbxSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
			Long monitorMbxDbSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
			Long  	monitorPfDbSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size");
			Long monitorServerVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume");
			Long monitorDriveVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume");
			Long monitorCpuUsageCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization");
			Long monitorMemUsageCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization");
			Long monitorEcpCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_ecp_connectivity");
			Long monitorWebCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_web_connectivity");
			Long monitorImapCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_imap_connectivity");
			Long monitorPopCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_pop_connectivity");
			Long monitorActiveSyncCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_activesync_connectivity");
			Long monitorMailboxSpaceCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailboxspace_health");
			Long monitorHubTransportCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.hubtransport_health");
			Long monitorStoreHealthCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.store_health");	
			
			// Four fixed groups tell the client which categories share a gathering interval
			// layout; the key names, including their spelling, are what the client reads.
			JSONObject categoriesSplitUp = new JSONObject();
			JSONArray categorieData = new JSONArray();
						
			//New Storage Monitor
			categorieData.put(monitorMbxSizeCatId);
			categorieData.put(monitorMbxDbSizeCatId);
			categorieData.put(monitorPfDbSizeCatId);			
			categoriesSplitUp.put("newStorageMonitorCat", categorieData);
						
			//Existing Storage Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorServerVolCatId);
			categorieData.put(monitorDriveVolCatId);			
			categoriesSplitUp.put("firstStorageMonitorCat", categorieData);
			
			//CPU Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorCpuUsageCatId);
			categorieData.put(monitorMemUsageCatId);			
			categoriesSplitUp.put("cupMonitorCat", categorieData);
			
			//Server Health Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorEcpCatId);
			categorieData.put(monitorWebCatId);
			categorieData.put(monitorImapCatId);
			categorieData.put(monitorPopCatId);
			categorieData.put(monitorActiveSyncCatId);			
			categorieData.put(monitorMailboxSpaceCatId);
			categorieData.put(monitorHubTransportCatId);			
			categorieData.put(monitorStoreHealthCatId);			
			categoriesSplitUp.put("serverHealthMonitorCat", categorieData);
			
			reportCategories.put("gatheringIntervalSpliUp", categoriesSplitUp);

			
			reportCategories.put("reportCategories", retVal);
			reportCategories.put("selectedCategory", catId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, reportCategories.toString());
	}

	/**
	 * Returns the cmdlet parameter definition for a category and organization as produced by
	 * AuditReportConfigView, or the string "error" on any failure.
	 */
	public void getCatCmdletParameters(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);
			Long categoryId = json.getLong("categoryId");
			Long orgId = json.getLong("orgId");
			json = AuditReportConfigView.getCatCmdletParameters(categoryId,orgId);
			JsonResponse.getInstance().sendResponse(response, json.toString());
			
		}catch (Exception e) {
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "error");

		}
	}
	
	/**
	 * Returns name and display name data for a category's input objects. Tooltips are resolved
	 * through the bundle, so a missing UI_DESCRIPTION key throws like a missing DISPLAY_NAME key.
	 * Failures are only printed, with no response written.
	 */
	public void getInputObject(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);
			Long categoryId = json.getLong("categoryId");
			ArrayList inputObjects = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getCategoryInputObjects();
			for (int i = 0; i < inputObjects.size(); i++) {
				HashMap inputDetails = (HashMap) inputObjects.get(i);
				String inputName = (String) inputDetails.get("NAME");
				String inputToolTip = rb.getString((String) inputDetails.get("UI_DESCRIPTION"));
				String displayName = rb.getString((String) inputDetails.get("DISPLAY_NAME"));
				json = new JSONObject();
				json.put("name", inputName);
				json.put("displayName", displayName);
			}
			JsonResponse.getInstance().sendResponse(response, json.toString());
			return;

		} catch (Exception e) {
			e.printStackTrace();

		}
		
	}
	
	/**
	 * Creates or updates a monitor from the request JSON and audits the result. The organization
	 * comes from the request or, failing that, the session, and is stored back into the session's
	 * "orgId" for later requests. The response is the request JSON with isDuplicateName added,
	 * written straight to the response writer.
	 */
	public void saveMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String paramString = request.getParameter("params");
		JSONObject activity  = new JSONObject();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		HttpSession session = request.getSession();
		boolean isDuplicateName = false;
		try {
			JSONObject json = new JSONObject(paramString);
			Long orgId;
			if(json.has("orgId")) {
				orgId = json.getLong("orgId");
			}else {
				orgId = (Long.parseLong((String)session.getAttribute("orgId")));
			}
			activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			activity.put("ORGANIZATION_ID", orgId);
			if(json.has("monitorName")) {
				activity.put("MESSAGE",json.get("monitorName"));
			}
			session.setAttribute("orgId", orgId.toString());
			boolean ret = false;
			// categoryType is forced to 3L before both the duplicate-name check and the save read
			// the JSON.
			json.put("categoryType", 3L);
			// A duplicate report name skips the save, leaves ret false and sets a name-exists
			// audit status.
			if (!AuditReportConfigCreator.isDuplicateReportName(json)) {
				ret = AuditReportConfigCreator.saveMonitor(json,orgId);
			}
			else {
				activity.put("STATUS", resourceBundle.getString("erp_hdt_monitor_report_name_already_exist"));
				isDuplicateName = true;
			}
			if(ret) {
				// A monitorId in the request marks an edit: after the new config is saved, the old
				// monitor is removed with deleteMonitor(..., false). A new monitor instead
				// refreshes the monitor parameter map.
				if(json.has("monitorId")) {
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
					activity.put("STATUS", "Successfully updated monitoring report profile");
					AuditReportConfigView.deleteMonitor(json.getLong("monitorId"),false);
				}else {
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
					activity.put("STATUS", "Successfully created monitoring report profile");
					AuditCategoryHandler.getInstance().setMonitorParamMap();
				}
			}
			json.put("isDuplicateName", isDuplicateName);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(json.toString());
			// Supported reports are refreshed after the body is written, on both the saved and the
			// duplicate path.
			AuditCategoryHandler.updateSupportedAUDReports();
			
		}catch(Exception e) {
			activity.put("STATUS", e.getMessage());
			e.printStackTrace();
		}
		HDTAuditHandler.updateHDDAudit(activity, false);
	}
	
	/**
	 * Loads an existing monitor for editing: the same grouped category picker as
	 * getReportHierarchy, with the monitor's own category selected, plus its gathering interval,
	 * name and the gathering interval groups. Any failure sends "error".
	 */
	public void modifyMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(); 
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reportCategories = new JSONObject();
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			ArrayList delegatedCategories = authObject.getDelgatedCategories();
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);
			Long monitorId = Long.parseLong(json.optString("monitorId", null));
			HashMap monitorMap = AuditReportConfigView.getMonitorDetails(monitorId);
			// The organization is taken from the monitor's own record, not from the request or
			// session.
			Long orgId = (Long)monitorMap.get("ORG_ID");
			JSONArray retVal = new JSONArray();
			Long categoryId = 0L;
			Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy("Monitor",orgId,delegatedCategories);
			categoryId = (Long)monitorMap.get("CATEGORY_ID");
			Iterator categoriesIterator = reportsHierarchy.values().iterator();
			while (categoriesIterator.hasNext()) {
				Map<String, Object> categoryDetails = (Map<String, Object>) categoriesIterator.next();
				Map<Long, Map<String, Object>> subCategories = (Map<Long, Map<String, Object>>) categoryDetails.get("SUBCATEGORIES");
				Iterator subCategoryiterator = subCategories.values().iterator();
				while (subCategoryiterator.hasNext()) {
					Map<String, Object> subcategoryDetails = (Map<String, Object>) subCategoryiterator.next();
					ArrayList audList = (ArrayList) subcategoryDetails.get("AUD_CAT_LIST");
					String categoryName = (String)subcategoryDetails.get("SUB_CATEGORY_NAME");
					JSONObject groups = new JSONObject();					
					int AUDCategoriesSize = audList.size();
					if(AUDCategoriesSize >= 1) {
						groups.put("group", rb.getString(categoryName));
					}
					Iterator catIterator = audList.iterator();
					JSONArray options = new JSONArray();
					while (catIterator.hasNext()) {
						HashMap AUDCategoryDetails = (HashMap)catIterator.next();
						String subCategoryName = rb.getString((String)AUDCategoryDetails.get("AUD_CAT_NAME"));
						Long subCategoryId = (Long)AUDCategoryDetails.get("AUD_CAT_ID");
						// The first AUD category is used only when the monitor's CATEGORY_ID is 0.
						if (categoryId == 0L) {
							categoryId = subCategoryId;
						}
						JSONObject option = new JSONObject();
						// Here the category name is resolved with the default bundle while the
						// "Reports" suffix uses the request's bundle.
						option.put("name", subCategoryName+" "+resourceBundle.getString("erp.popup.common.tabname_Reports"));
						option.put("value", subCategoryId);
						options.put(option);
					}
					groups.put("option", options);
					retVal.put(groups);					
				}
			}
			reportCategories.put("reportCategories", retVal);
			reportCategories.put("selectedCategory", categoryId);
			reportCategories.put("gatheringInterval",(Long)monitorMap.get("GATHERING_INTERVAL"));
			reportCategories.put("monitorName", (String)monitorMap.get("REPORT_NAME"));
			
			
			Long monitorMbxSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
			Long monitorMbxDbSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
			Long  	monitorPfDbSizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size");
			Long monitorServerVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume");
			Long monitorDriveVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume");
			Long monitorCpuUsageCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.cpu_utilization");
			Long monitorMemUsageCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.memory_utilization");	
			Long monitorEcpCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_ecp_connectivity");
			Long monitorWebCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_web_connectivity");
			Long monitorImapCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_imap_connectivity");
			Long monitorPopCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_pop_connectivity");
			Long monitorActiveSyncCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.test_activesync_connectivity");
			Long monitorMailboxSpaceCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailboxspace_health");
			Long monitorHubTransportCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.hubtransport_health");
			Long monitorStoreHealthCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.store_health");	
			
			JSONObject categoriesSplitUp = new JSONObject();
			JSONArray categorieData = new JSONArray();
						
			//New Storage Monitor
			categorieData.put(monitorMbxSizeCatId);
			categorieData.put(monitorMbxDbSizeCatId);
			categorieData.put(monitorPfDbSizeCatId);			
			categoriesSplitUp.put("newStorageMonitorCat", categorieData);
						
			//Existing Storage Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorServerVolCatId);
			categorieData.put(monitorDriveVolCatId);			
			categoriesSplitUp.put("firstStorageMonitorCat", categorieData);
			
			//CPU Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorCpuUsageCatId);
			categorieData.put(monitorMemUsageCatId);			
			categoriesSplitUp.put("cupMonitorCat", categorieData);
			
			//Server Health Monitor
			categorieData = new JSONArray();
			categorieData.put(monitorEcpCatId);
			categorieData.put(monitorWebCatId);
			categorieData.put(monitorImapCatId);
			categorieData.put(monitorPopCatId);
			categorieData.put(monitorActiveSyncCatId);			
			categorieData.put(monitorMailboxSpaceCatId);
			categorieData.put(monitorHubTransportCatId);			
			categorieData.put(monitorStoreHealthCatId);			
			categoriesSplitUp.put("serverHealthMonitorCat", categorieData);
			
			reportCategories.put("gatheringIntervalSpliUp", categoriesSplitUp);
			
			JsonResponse.getInstance().sendResponse(response, reportCategories.toString());

		}
		catch(Exception e) {
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "error");
		}
	}
	
	/**
	 * Returns the cmdlet parameters stored for an existing monitor. The category and organization
	 * are looked up from the monitor's config id, with the session's orgId as fallback; "error" is
	 * sent on failure.
	 */
	public void getCmdletParameters(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);
			Long monitorId = Long.parseLong(json.optString("monitorId", null));
			Long categoryId = AuditCategoryHandler.getCategoryIdFromMonitorId(monitorId);
			String orgIdStr = AuditCategoryHandler.getOrgIdFromConfId(monitorId);
			Long orgId = null;
			if(orgIdStr != null) {
				orgId = Long.parseLong(orgIdStr);
			}else {
				HttpSession session = request.getSession();
				orgId = Long.parseLong((String) session.getAttribute("orgId"));
			}
			json = AuditReportConfigView.getCmdletParameters(categoryId,monitorId,false,orgId);
			JsonResponse.getInstance().sendResponse(response, json.toString());
			
		}catch (Exception e) {
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, "error");

		}
	}
	
	/**
	 * Returns the saved selection for a monitor, with name and displayName fields added from the
	 * category's input objects. The early return on success keeps the trailing "error" response
	 * for failures only.
	 */
	public void getSelectedList(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String paramString = request.getParameter("params");
			JSONObject json = new JSONObject(paramString);
			Long monitorId =  Long.parseLong(json.optString("monitorId", null));
			try {
				json = AuditReportConfigView.getSelectedList(monitorId);
				Long categoryId = AuditCategoryHandler.getCategoryIdFromMonitorId(monitorId);
				ArrayList inputObjects = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getCategoryInputObjects();
				for(int i=0 ; i<inputObjects.size() ;i++) {
						HashMap inputDetails = (HashMap)inputObjects.get(i);
						String inputName = (String)inputDetails.get("NAME");
						String inputToolTip = rb.getString((String)inputDetails.get("UI_DESCRIPTION"));
						String displayName  = rb.getString((String)inputDetails.get("DISPLAY_NAME"));
						json.put("name", inputName);
						json.put("displayName", displayName);
				}
				JsonResponse.getInstance().sendResponse(response, json.toString());
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, "error");
	}
	
	/**
	 * Dispatches schedule operations for a monitor by "action": create, modify, delete, getHistory
	 * and getDetails. Create, modify and delete answer with statustype and a localized statusmsg;
	 * an unknown action, or a missing one, writes no response.
	 */
	public void scheduleAction(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String paramString = request.getParameter("params");
			json = new JSONObject(paramString);
			String action = json.optString("action",null);
			JSONObject status;
			if((action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) && paramString!=null){
				try {
					// For "modify" the storage path is checked again only when it differs from the
					// one already stored for this monitor's schedule.
					Boolean update = action.equalsIgnoreCase("modify")?true:false;
					String storagePath = json.optString("storagePath",null);
					status = new JSONObject();
					boolean check = true;
					if(update) {
						Long monitorId = json.getLong("monitorId");
						// The stored schedule is found by joining REPORTSCHEDULER to
						// AUDReportConfig on REPORT_ID and filtering on the monitor's
						// REPORT_CONFIG_ID.
						Criteria criteria = new Criteria(new Column("REPORTSCHEDULER","REPORT_ID"),new Column("AUDReportConfig","REPORT_ID"),QueryConstants.EQUAL);
						Criteria criteria1 = new Criteria(new Column("AUDReportConfig","REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL);
						Join join = new Join("REPORTSCHEDULER","AUDReportConfig",criteria,Join.LEFT_JOIN);
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("REPORTSCHEDULER"));
						selectQuery.addSelectColumn(Column.getColumn("REPORTSCHEDULER", "*"));
						selectQuery.addJoin(join);
						selectQuery.setCriteria(criteria1);
						DataObject dao = CommonUtil.getPersistence().get(selectQuery);
						Row row = dao.getRow("REPORTSCHEDULER");
						String tempStoragePath = (String) row.get("FILE_STORAGE_PATH");
						// An unchanged path sets check to false, which skips checkStoragePath and
						// records success directly.
						if(tempStoragePath.equals(storagePath)) {
							check = false;
						}					
					}
					if(check) {
						HttpSession session = request.getSession();
						Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
						// checkStoragePath validates the path for the logged-in user; its result
						// signals success by containing "sSTATUS" and failure through an "eSTATUS"
						// resource key.
						status = ScheduleStatus.checkStoragePath(loginId, storagePath);				
					}
					else {
						status.put("sSTATUS", "success");
					}
					// Only the presence of the sSTATUS key is tested, not its value, before the
					// schedule is created or updated.
					if(status.has("sSTATUS")) {
						AuditReportScheduler.createSchedule(json,update);
						json = new JSONObject();
						json.put("statustype", "success");
						String statusMsg = action.equalsIgnoreCase("create")? "erp.monitoring.report_configuration_successfully_created_the_schedule" : "erp.monitoring.report_configuration_successfully_updated_the_schedule";
						json.put("statusmsg", rb.getString(statusMsg));
					}
					else {
						// eSTATUS holds a resource key, translated here into the patherror
						// message.
						String error = rb.getString(status.optString("eSTATUS", null));
						json = new JSONObject();
						json.put("statustype", "patherror");
						json.put("statusmsg", error);
					}
					JsonResponse.getInstance().sendResponse(response, json.toString());
				}
				catch(Exception e) {
					e.printStackTrace();
					json = new JSONObject();
					json.put("statustype", "error");
					json.put("statusmsg", rb.getString("erp.monitoring.report_configuration_failed_create_the_schedule"));
					JsonResponse.getInstance().sendResponse(response, json.toString());
				}
			}
			else if(action.equalsIgnoreCase("delete")){
				try {
					Long monitorId = Long.parseLong(json.optString("monitorId", null));					
					AuditReportScheduler.deleteSchedule(monitorId);
					json = new JSONObject();
					json.put("statustype", "success");
					json.put("statusmsg", rb.getString("erp.admin.reportscheduling.schedule_successful_deleted_text"));
					JsonResponse.getInstance().sendResponse(response, json.toString());
				}
				catch(Exception e) {
					e.printStackTrace();					
					json = new JSONObject();
					json.put("statustype", "error");
					json.put("statusmsg", rb.getString("erp.monitoring.report_configuration_failed_delete_the_schedule"));
					JsonResponse.getInstance().sendResponse(response, json.toString());
				}
			}
			else if(action.equalsIgnoreCase("getHistory")) {
				// getHistory reads scheduleID from a plain request parameter rather than the JSON,
				// and only sets a request attribute without writing a response.
				String scheduleID = request.getParameter("scheduleID");
				JSONObject reportSchedulerHistory = ReportSchedulerList.getReportSchedulerUtil(Long.parseLong(scheduleID));
				request.setAttribute("schedulerHistory", reportSchedulerHistory);	
			}
			else if(action.equalsIgnoreCase("getDetails")) {
				// getDetails maps the monitor's config id to its schedule id and returns that
				// schedule's stored details.
				Long monitorId = Long.parseLong(json.optString("monitorId", null));
				Long scheduleID = AuditReportScheduler.getScheduleIdWithReportConfig(monitorId);
				json = AuditReportScheduler.getScheduleDetails(scheduleID);
				JsonResponse.getInstance().sendResponse(response, json.toString());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Toggles a monitor's schedule between enabled and disabled and audits the change with the
	 * monitor's organization and report name. The response status stays "failure" unless the whole
	 * try block completes.
	 */
	public void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resultJson = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject action = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try {
			action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_MONITORING);
			resultJson.put("status", "failure");
			String paramString = request.getParameter("params");
			json = new JSONObject(paramString);
			Long monitorId = Long.parseLong(json.optString("monitorId", null));
			// The schedule id is resolved from the monitor's config id before the toggle, and its
			// current admin status decides the direction.
			Long scheduleIDLong = AuditReportScheduler.getScheduleIdWithReportConfig(monitorId);
			
			DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
			Row reportRow = reportConfigDO.getRow("Reports");
			Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
			Long reportId = (Long) reportConfigRow.get("REPORT_ID");
			Long orgId = (Long) reportConfigRow.get("ORG_ID");
			action.put("MESSAGE",(reportRow.get("REPORT_NAME")));
			action.put("ORGANIZATION_ID", orgId);
			
			// Toggle the schedule: status 3 disables it, status 4 enables it
			if(ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong)==ScheduleStatus.ADMIN_STATUS_ENABLE) {
				AuditReportScheduler.disableSchedule(scheduleIDLong,true);
				action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
				action.put("STATUS", rb.getString("erp_hdt_monitor_report_schedule_disable_success"));
			}
			else if(ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong)==ScheduleStatus.ADMIN_STATUS_DISABLE) {
				AuditReportScheduler.enableSchedule(scheduleIDLong,true);
				action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
				action.put("STATUS", rb.getString("erp_hdt_monitor_report_schedule_enable_success"));
			}
			resultJson.put("status", "success");
			
		}catch (Exception e) {
			action.put("STATUS", e.getMessage());
			e.printStackTrace();
		}
		// The audit runs on every path; after a failure it carries the exception message as
		// STATUS.
		HDTAuditHandler.updateHDDAudit(action, false);
		JsonResponse.getInstance().sendResponse(response, resultJson.toString());
	}

}
