/*
 * Serves the JSON endpoints behind the report pages. Each public method reads its parameters from
 * the servlet request, usually a "JSONString" JSON parameter, and calls report, custom-view,
 * filter, dependency and persistence helpers. It then writes one JSON body through JsonResponse. A
 * page typically calls getReportInputParams for report metadata and defaults, getReportElements
 * for the input form and dependency state, and getCustomView and getReportData for rows.
 * generateReport starts data gathering, and getTaskStatus and getDynamicUpdateDetails poll its
 * progress by generation id. checkDependency, shared by getReportElements and getReportData,
 * reports unmet dependencies by catching the DependencyException its own steps throw. Most
 * handlers catch every exception and only print its stack trace, so a failure before the send
 * writes no body from this class.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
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
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.TaskDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.export.JRDesignUtil;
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
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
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

import java.io.File;
import java.net.URLEncoder;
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

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request fields, so the single shared instance can serve concurrent requests; all
 * request data lives in method locals.
 */
public class ReportHandler {

    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Marked volatile so that a thread seeing a non-null reference in the unsynchronized first
     * check of getInstance also sees the fully constructed object.
     */
    private static volatile ReportHandler instance = null;

    /**
     * Double-checked locking: the outer check avoids taking the class lock once the instance
     * exists, and the inner check stops two threads that both saw null from each creating an
     * instance.
     */
    public static ReportHandler getInstance() {
        if(instance == null) {
            synchronized(ReportHandler.class) {
                if(instance == null) {
                    instance = new ReportHandler();
                }
            }
        }

        return instance;
    }
    
    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private ReportHandler(){
    }

    /**
     * Builds what a report page needs before any rows are fetched: the resolved input values, the
     * first custom view, filters, mandatory-input state and display details such as title,
     * empty-table message and dependency type. The response carries four keys: inputParams,
     * reportDetailsMap, inputValues and addToFavParam. For alerts reports it can also reset alerts
     * as a side effect when the request names a Severity filter. Any exception is only printed,
     * and no response body is sent.
     */
    public void getReportInputParams(HttpServletRequest request, HttpServletResponse response) {
        try
        {
            logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method started");
            ResourceBundle resourceBundle  = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            HashMap<String, Object> returnListMap = new HashMap();
            HashMap<String, Object> inputParams = new HashMap();
            
            JSONObject queryParams = null;
            Map<String, String> requestMap = new HashMap<>();
            // Copies queryParams into a flat string map. optString with a null default turns JSON
            // null values into Java null rather than the text "null", and non-string values become
            // their string form.
            if(reportReqData.has("queryParams")){
                queryParams = reportReqData.getJSONObject("queryParams");
                Iterator it = queryParams.keys();
                while(it.hasNext()){
                    String key = (String) it.next();
                    requestMap.put(key, queryParams.optString(key, null));
                }
            }
            
            // For the getObjectList call, the JSON inputValues are expanded by getObjectList. It
            // adds comma-joined objectName and mailboxId fields for every object of the requested
            // type and returns the updated JSON text, which replaces the original entry.
            if(requestMap.containsKey("methodToCall") && requestMap.get("methodToCall").equalsIgnoreCase("getObjectList")){
                JSONObject inputValues = new JSONObject(requestMap.get("inputValues"));
                String objectName = getObjectList(inputValues);
                requestMap.put("inputValues", objectName);
            }

            // Stored as the string "true" because requestMap only holds strings. It is added after
            // the object-list expansion so it reaches initializeInputValues together with the
            // other request values.
            requestMap.put("isEmberAPI", "true");
            
            Long reportId = reportReqData.getLong("reportId");
            // The org id from the custom-report configuration takes precedence. Only when that
            // lookup yields null is orgId read from the request, and getLong throws if the request
            // lacks it too, which ends the call in the catch block.
            Long orgId = AuditCategoryHandler.getcustomorgID(reportId);
            if(orgId == null) {
               orgId = reportReqData.getLong("orgId");
            }
            DataObject dataObject = ReportAPI.getReportDataObject(reportId,Boolean.TRUE);
            // The data object may hold rows of several tables, so the Reports row is picked out by
            // matching REPORT_ID rather than taken as the first row.
            Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            Row reportRow = dataObject.getRow("Reports",crit);
            Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle,reportId,orgId.toString(),reportRow,dataObject,requestMap,request);

            String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
            
            // O365 reports need an account rather than an org. The top-level accountId of the
            // request JSON is used when present (not a queryParams entry); otherwise the default
            // account id is filled in.
            if(reportType.equalsIgnoreCase("O365")){
                String accountId = reportReqData.optString("accountId", null);
                if(accountId == null) {
                   accountId = O365AccountUtil.getDefaultAccountId().toString();
                } 
                inputValues.put("accountId", accountId);
            }

            // selectedTab is only copied when queryParams were sent and contain the key. This
            // value later decides the alert reset for alerts reports.
            if(queryParams != null && queryParams.has("selectedTab") && queryParams.get("selectedTab") != null) {
                inputValues.put("selectedTab", (String) queryParams.get("selectedTab"));
            }
            
            JSONObject reportDetails = new JSONObject();
            // TITLE holds a resource key, resolved against the request bundle before it is sent.
            reportDetails.put("TITLE", ScheduledDetails.getString(resourceBundle,(String)reportRow.get("TITLE")));
            reportDetails.put("isBookmarked", MyFavRepHandler.isBookmarked(reportId.toString()));
            
            String dependency = null;
            // Kept for the ReportCategories lookup further down, and also returned to the client
            // in inputParams.
            long categoryId = (Long) reportRow.get("REPORT_CATEGORY_ID");
            // The dependency type is resolved only when the report row names one; otherwise the
            // client receives a null dependency.
            if(reportRow.get("DEPENDENCY") != null) {
                dependency = DependencyChecker.getInstance().getDependencyType((String)reportRow.get("DEPENDENCY"),orgId,null);
            }
            
            // The empty-table message is chosen by substrings of the title key. Titles containing
            // any of the three public-folder markers get the public-folder message, and titles
            // containing white_space get the white-space message. For example, a title key
            // containing "white_space" and none of the public-folder markers takes the second
            // branch; every other title gets the generic message.
            if(((String)reportRow.get("TITLE")).contains("public_folder_administrative_perm") || ((String)reportRow.get("TITLE")).contains("public_folder_client_perm") || ((String)reportRow.get("TITLE")).contains("public_folder_replicas")){
                reportDetails.put("emptyMessage", resourceBundle.getString("erp_report_pfpermission_empty_table_is_not_gathered"));
            }
            else if (((String)reportRow.get("TITLE")).contains("white_space")) {
                reportDetails.put("emptyMessage", resourceBundle.getString("erp_report_whitespace_empty_table_is_not_gathered"));
            } else {
                    reportDetails.put("emptyMessage", resourceBundle.getString("erp_report_empty_table_is_not_gathered"));
                }

            reportDetails.put("dependency", dependency);
            reportDetails.put("isInputNeeded", (Boolean) reportRow.get("IS_INPUT_NEEDED"));
            reportDetails.put("isStatusUpd", (Boolean) reportRow.get("IS_STATUSUPDATER"));
            // A report counts as instant when its HANDLER column is set; checkDependency and
            // getReportData use the same test.
            reportDetails.put("isInstant", reportRow.get("HANDLER") != null);
            reportDetails.put("forwardTo", (String) reportRow.get("TILE_NAME"));
            // DESCRIPTION is a resource key. ResourceBundle.getString throws
            // MissingResourceException for an unknown key, which aborts the whole response through
            // the outer catch.
            reportDetails.put("Description", resourceBundle.getString(reportRow.get("DESCRIPTION").toString()));
            String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
            if(taskDependency != null && !taskDependency.isEmpty()){
                // Turns the task name into a resource-key suffix. For example, "Inbox rules
                // Gathering" becomes "inbox_rules_gathering" and is looked up as
                // "erp.report.taskdependency.text_inbox_rules_gathering". checkDependency builds
                // the same key.
                taskDependency = taskDependency.replaceAll(" ", "_").toLowerCase();
                reportDetails.put("taskDependency", resourceBundle.getString("erp.report.taskdependency.text_" + taskDependency));
            }
            
            // Only the first entry of the returned view list is sent. get(0) needs at least one
            // entry, and an empty list throws and ends the request in the catch block.
            ArrayList<Map<String, Object>> cvIdList = (ArrayList<Map<String, Object>>)CustomViewAPI.getReportCvIdArray(dataObject, inputValues,true);
            inputParams.put("cvIdObj", cvIdList.get(0));
            
            // Filter priority: the report's EMBER_DEFAULT_FILTER wins, then a filterInputs JSON
            // string sent by the client, and only then filters that ReportFilterUtil derives from
            // the rest of the request map.
            if(reportRow.get("EMBER_DEFAULT_FILTER") != null) {
                inputParams.put("filterInputs", ReportHandlerUtil.getInstance().getDefaultFilter((String)reportRow.get("EMBER_DEFAULT_FILTER")));
            } else {
                if(requestMap.containsKey("filterInputs")){
                    inputParams.put("filterInputs", new JSONObject(requestMap.get("filterInputs")));
                } else {
                    inputParams.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
                }
            }
            
            // Loads the report's category row by id. Only Audit and Monitor categories set
            // gatheringType and attach newViewDetails; any other category, or a missing row,
            // leaves both unset.
            Criteria reportTypeCriteria = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Long.valueOf(categoryId), QueryConstants.EQUAL);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
            Column col = Column.getColumn("ReportCategories", "*");
            sq.addSelectColumn(col);
            sq.setCriteria(reportTypeCriteria);
            DataObject reportTypeObject = CommonUtil.getPersistence().get(sq);
            String gatheringType = null;
            
            if(reportTypeObject.size("ReportCategories") > 0) {
                Row newReportRow = reportTypeObject.getRow("ReportCategories");
                String categoryType = newReportRow.get("CATEGORY_TYPE").toString();
                if (categoryType.equalsIgnoreCase("Audit") || categoryType.equalsIgnoreCase("Monitor")) {
                    // Lower-cased category name, for example "audit". It is used only to select
                    // the AlertProfileManager in the alerts branch below and stays null for other
                    // categories.
                    gatheringType = categoryType.toLowerCase();
                    JSONObject newViewDetails = AuditCVGenerator.getInstance().getNewViewDetails(AuditReportConfigCreator.getCategoryId(reportId));
                    inputParams.put("newViewDetails",newViewDetails);
                }
            }

            // Checked against the inputValues resolved above, so defaults filled in by
            // initializeInputValues count as provided.
            inputParams.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues,true));
            inputParams.put("mandatoryInputs",new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject, true)));
            inputParams.put("reportId", reportId);
            inputParams.put("orgId", orgId);
            inputParams.put("categoryId", categoryId);
            // Filled only for non-alerts reports, so for alerts reports addToFavParam is sent as
            // an empty JSON object.
            JSONObject param = new JSONObject();
             
            returnListMap.put("inputParams", inputParams);
            returnListMap.put("reportDetailsMap", reportDetails);
            returnListMap.put("inputValues", new JSONObject(inputValues));
            
            // Non-alerts reports get the parameters the client needs to bookmark the report.
            // Alerts reports instead may reset alerts, but only when the first filter slot,
            // filterValue_0, is present.
            if( !reportType.equalsIgnoreCase("alerts")){
                long product_Id = CommonUtil.getProductId(CommonUtil.getProductName());
                param.put("reportId", reportId.toString());
                param.put("productId", Long.toString(product_Id));
                param.put("selectedTab", "reports");
                param.put("methodToCall", "getReportHeader");
            } else if(requestMap.containsKey("filterValue_0")){

                 // filterValue_0 is JSON text of an object. The loop leaves filter holding the
                 // last key in the object's iteration order, so with a single key such as {"3":
                 // "x"} filter becomes "3". That key is parsed as a long for resetAlert.
                 String filter = requestMap.get("filterValue_0");
                 if(filter != null){
                     AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
                     JSONObject json = new JSONObject(filter);            
                     Iterator<?> keyItr = json.keys();

                     while(keyItr.hasNext()){
                         filter = (String)keyItr.next();
                     }
                     String filterName = requestMap.get("filterName_0");
                     // The reset happens only when the first filter is named exactly "Severity"
                     // (case-sensitive), and it is scoped by org and the selected tab.
                     if(filterName.equals("Severity")){
                         alm.resetAlert(orgId, Long.parseLong(filter),inputValues.get("selectedTab"));
                     }
                 }
            }
            returnListMap.put("addToFavParam", param.toString());
            logger.log(Level.FINE, "ReportHandler::getReportInputParams() Method completed, return value - " + returnListMap);
            // Copied into a fresh HashMap and serialized by APIUtil; the nested JSONObjects and
            // JSONArrays are embedded as values.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the input form for a report together with its dependency and running state. The
     * response has four keys: inputParams with the form elements, dependencyDetails written by
     * checkDependency, and isReportRunning plus generationId, which the client uses to start
     * polling an ongoing generation.
     */
    public void getReportElements(HttpServletRequest request, HttpServletResponse response) {
        try{
            logger.log(Level.FINE, "ReportHandler::getReportElements() Method started");
            ResourceBundle resourceBundle  = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            reportReqData.put("isEmberAPI", true);
            ReportParams reportReqParams = new ReportParams(reportReqData);
            HashMap<String, Object> returnListMap = new HashMap();
            Map<String, String> inputValues = reportReqParams.getInputValues();

            // orgId must be present in the parsed input values; a missing or non-numeric value
            // makes parseLong throw, and the request ends in the catch block.
            String orgIdStr = inputValues.get("orgId");
            long orgId = Long.parseLong(orgIdStr);

            DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(),Boolean.TRUE);
            Row reportRow = dataObject.getFirstRow("Reports");

            // A non-zero generation id means a generation is in progress for this report and org;
            // it feeds isReportRunning below.
            Long generationId = ReportController.getInstance().getGenerationId(reportReqParams.getReportId(), reportReqParams.getOrgId());

            String dependency = null;
            // The dependency type comes from the client, normally the value getReportInputParams
            // returned, and is not looked up again here.
            if(reportReqData.has("dependency")){
                dependency = (String)reportReqData.get("dependency");
            }
            String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
            boolean isInstant = (reportRow.get("HANDLER") != null);
            String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportReqParams.getReportId()).get("CATEGORY_TYPE");
            // For O365 reports the account id takes the org id's place in the dependency check, so
            // accountId must be in the input values for those reports.
            orgId = reportType.equalsIgnoreCase("O365") ? Long.parseLong(inputValues.get("accountId")) : orgId;
            HashMap<String, Object> inputParams = new HashMap();
            // Writes dependencyDetails into returnListMap as a side effect; its boolean result is
            // not used by this caller.
            checkDependency(returnListMap, orgId, dependency, taskDependency, isInstant, reportReqParams.getReportId());
            JSONObject inputEle = ReportInputUtil.getInputElementsJSON(resourceBundle, dataObject, inputValues, false);
            JSONArray arr = inputEle.getJSONArray("inputElements");
            
            // inputElementsJson is omitted rather than sent empty when the report has no input
            // elements.
            if (arr.length() > 0) { 
                inputParams.put("inputElementsJson", arr);
            }
            returnListMap.put("inputParams", inputParams);
            returnListMap.put("isReportRunning", generationId != 0 ? true : false);
            returnListMap.put("generationId", generationId);
            logger.log(Level.FINE, "ReportHandler::getReportElements() Method completed, returnListMap - " + returnListMap);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Puts a dependencyDetails JSON object into returnListMap describing whether the report's data
     * can be shown. It returns true when there is no dependency or all checks pass, the computed
     * dataCollectedOnce when a DependencyException is raised, and false on any other error. Unmet
     * dependencies are signalled by throwing DependencyException from the private helpers below,
     * and possibly from handler.checkStatus. The first catch turns the exception into
     * dependencyExceptionDetails. Details are written on every path except when building them
     * inside that first catch itself fails.
     */
    public boolean checkDependency(HashMap<String, Object> returnListMap, long orgId, String dependency, String taskDependency, boolean isInstant, long reportId) {
        // Obtained without the request, unlike the request handlers above, so resource keys here
        // are resolved against the bundle ResourceBundleMgr returns by default.
        ResourceBundle resourceBundle  = ResourceBundleMgr.getInstance().getBundle();
        JSONObject dependencyDetails = new JSONObject();
        String task = taskDependency;
        if(taskDependency != null) {
            // Same normalization as in getReportInputParams: spaces become underscores and the
            // text is lower-cased to form the resource-key suffix.
            task = taskDependency.replaceAll(" ", "_").toLowerCase();
        }
        try {
            dependencyDetails.put("taskDependency", task != null ? resourceBundle.getString("erp.report.taskdependency.text_" + task) : null);
            dependencyDetails.put("dataCollectedOnce", true);
            dependencyDetails.put("orgId", orgId);
            dependencyDetails.put("reportId", reportId);
            dependencyDetails.put("isInstant", isInstant);

            // With no dependency type the method returns early with only the base details:
            // dataCollectedOnce true and no taskStatus.
            if (dependency == null) {
                returnListMap.put("dependencyDetails", dependencyDetails);
                return true;
            }
            DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency, orgId, null);
            boolean dataCollectedStatus = false;
            // Only the inbox-rules task checks whether provider data was ever collected. For every
            // other task dataCollectedStatus stays false, so the else-if below runs the handler
            // check whenever a handler exists.
            if(taskDependency != null && taskDependency.equals("Inbox rules Gathering")) {
                dataCollectedStatus = DataProviderManager.getInstance().isDataCollectedOnce("Inbox_Rule_Details", ProviderType.SERVER, orgId);
            }
            // Non-instant reports with a task dependency check in this order: first an unscheduled
            // task, then a disabled archive state (mailbox-properties task only), and otherwise
            // the handler's own status. The first two always throw. The ScheduleTask keys written
            // just before survive because the catch block adds to the same dependencyDetails
            // object.
            if(!isInstant && taskDependency != null) {
                boolean enableArchiveState = false;
                if(taskDependency.equals("Mailbox Account Properties")) {
                    enableArchiveState = ReportAPI.getArchiveState(reportId, orgId);
                }
                boolean isTaskScheduled = TaskGatheringStatus.checkIfTaskScheduled(taskDependency, orgId);
                if(!isTaskScheduled) {
                    dependencyDetails.put("ScheduleTask", "ScheduleTask");
                    dependencyDetails.put("taskDependency", resourceBundle.getString("erp.report.taskdependency.text_" + task));
                    showTaskDependencyUI(orgId);
                } else if (enableArchiveState) {
                    showArchiveMailboxStorageDependency(orgId);
                } else if(handler != null) {
                        handler.checkStatus(orgId, null);
                }
            }
            else if(!dataCollectedStatus && handler != null) {
                handler.checkStatus(orgId, null);
            }

            // Queried even when taskDependency is null; the result is then whatever
            // TaskGatheringStatus returns for a null task name.
            String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, taskDependency);

            if (taskDependency != null) {
                String essentialDataGathering = TaskGatheringStatus.getTaskStatus(orgId, "Essential Data Gathering");
                // Once Essential Data Gathering is PROCESSED, a default report with the Custom
                // task and no recorded status is shown as "Custom Scheduled Once" rather than
                // having no status.
                if (essentialDataGathering != null && essentialDataGathering.equalsIgnoreCase("PROCESSED") && taskDependency.equalsIgnoreCase("Custom")) {
                    Boolean isDefault = AuditCategoryHandler.getIsDefault(reportId);
                    if (taskStatus == null && isDefault) {
                        taskStatus = "Custom Scheduled Once";
                    }
                }
            }

            // Statuses prefixed SERVER_DEFAULT_ are sent only when the org has more than one
            // server id. With a single server, taskStatus is left out entirely; any other status
            // is sent as is.
            if (taskStatus != null && taskStatus.startsWith("SERVER_DEFAULT_")) {
                List<Long> serverIdList = ExchangeServerUtil.getServerIds(orgId);
                if (serverIdList.size() > 1) {
                    dependencyDetails.put("taskStatus", taskStatus);
                }
            } else {
                dependencyDetails.put("taskStatus", taskStatus);
            }

        } catch (DependencyException de) {
            // The value comes from DependencyChecker given the exception, the dependency type and
            // the org. It is both stored in the details and returned to the caller.
            boolean dataCollectedOnce = DependencyChecker.getInstance().isDataCollectedOnce(de, dependency, orgId);
            try {
                dependencyDetails.put("dataCollectedOnce", dataCollectedOnce);
                // These keys are rewritten because the catch can be reached before the try put
                // them, for example when the first getString throws a DependencyException-free
                // error path is not taken but the lookup order differs; reusing the object keeps
                // any keys added before the throw.
                dependencyDetails.put("taskDependency", task != null ? resourceBundle.getString("erp.report.taskdependency.text_" + task) : null);
                dependencyDetails.put("orgId", orgId);
                dependencyDetails.put("reportId", reportId);
                dependencyDetails.put("dependencyType", dependency);
                // The exception's details are built from the details collected so far and nested
                // under dependencyExceptionDetails, so the client receives both the base fields
                // and the exception specifics.
                JSONObject dependencyExceptionDetails = DependencyChecker.getInstance().getDeDetails(de,dependencyDetails,null);
                dependencyDetails.put("dependencyExceptionDetails", dependencyExceptionDetails);
                returnListMap.put("dependencyDetails", dependencyDetails);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return dataCollectedOnce;
        } catch (Exception e){
            // Any other failure sends dataCollectedOnce false and the raw, untranslated task name
            // instead of its resource text.
            e.printStackTrace();
            try {
                dependencyDetails.put("dataCollectedOnce", false);
                dependencyDetails.put("taskDependency", taskDependency);
                returnListMap.put("dependencyDetails", dependencyDetails);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        
        // Reached when every check passed without throwing; taskStatus, where present, was already
        // added above.
        returnListMap.put("dependencyDetails", dependencyDetails);
        return true;
    }

    /**
     * Never returns normally. It throws a TaskDependencyException wrapping one ModuleException for
     * the disabled archive state, marked with setDataCollectedOnce(true), and is caught by
     * checkDependency.
     */
    private void showArchiveMailboxStorageDependency(long orgId) throws DependencyException {
        ModuleException me = ModuleExceptionFactory.getException("RETRIEVE_ARCHIVE_STATE_DISABLED", "Archive Mailbox Size", "RETRIEVE_ARCHIVE_STATE_DISABLED", "-1", null, null, orgId, null);
        ArrayList<ModuleException> depArrayList = new ArrayList<ModuleException>();
        depArrayList.add(me);

        DependencyException de = new TaskDependencyException(depArrayList);
        de.setDataCollectedOnce(true);
        throw de;
    }

    /**
     * Never returns normally. It throws a TaskDependencyException for an unscheduled gathering
     * task, marked with setDataCollectedOnce(false), and is caught by checkDependency, which by
     * then has already added the ScheduleTask marker.
     */
    private void showTaskDependencyUI(long orgId) throws DependencyException {
        ModuleException me = ModuleExceptionFactory.getException("ScheduleTask", "SCHEDULE", "NOT_SCHEDULED", "-1", null, null, orgId, null);

        ArrayList<ModuleException> depArrayList = null;
        if(depArrayList == null) {
            depArrayList = new ArrayList<ModuleException>();
        }
        depArrayList.add(me);

        if(depArrayList != null) {
            DependencyException de = new TaskDependencyException(depArrayList);
            de.setDataCollectedOnce(false);
            throw de;
        }
    }

    /**
     * Returns the custom-view configuration for the requested report and the processed input
     * values; the isEmberAPI flag is set on the request JSON before ReportParams parses it.
     */
    public void getCustomView(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.FINE, "ReportHandler::getCustomView() Method started");
            HashMap<String, Object> returnListMap = new HashMap();
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            reportReqData.put("isEmberAPI", true);
            ReportParams reportReqParams = new ReportParams(reportReqData);
            ReportAPI.getReportDataObject(reportReqParams.getReportId(), Boolean.TRUE);
            returnListMap.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams,true));
            returnListMap.put("inputValues", new JSONObject(ReportUtil.getProcessedInputValues(reportReqParams.getInputValues())));
            logger.log(Level.FINE, "ReportHandler::getCustomView() Method completed, return value - " + returnListMap);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one page of report rows with its column lists, paging and sort state, filters and
     * graph flag. When a generation is in progress for this report and org it only returns
     * isReportRunning true. Rows come from the in-memory result, Elasticsearch or the database,
     * checked in that order. Instant reports also get dependencyDetails through checkDependency.
     */
    public void getReportData(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.FINE, "ReportHandler::getReportData() Method started");
        String viewName = "GROUPING";
        List<JSONObject> reportsList = new ArrayList<JSONObject>();
        List<String> groupingColumnList = new ArrayList<String>();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            reportReqData.put("isEmberAPI", true);
            ReportParams reportReqParams = new ReportParams(reportReqData);
            HashMap<String, Object> returnListMap = new HashMap();
            // While a generation runs, no data is read, so the client shows the running state
            // instead of a partial table.
            if (!com.calvodex.erp.server.reports.reporthandler.ReportHandler.isReportRunning(reportReqParams.getReportId(), reportReqParams.getOrgId())) {
                HashMap<String, Object> reportData = new HashMap<String, Object>();
                HashMap<String, Object> tabDetails = new HashMap<String, Object>();
                DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), Boolean.TRUE);
                ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
                long reportId = reportReqParams.getReportId();
                long cvId = reportReqParams.getCurrentCvId();
                // A non-zero id means the current view has a GROUPING view row; it later turns on
                // groupByView and loads the grouping columns.
                Long uniqueID = AuditCVGenerator.getInstance().getGroupingViewRow(cvId, viewName);
                // The requested page size is stored as the RANGE parameter before any query runs.
                com.calvodex.erp.server.util.CommonUtil.updateSymParameter("RANGE", String.valueOf(reportReqParams.getRange()));
                String sortOrder = null;
                String sortColumn = null;
                sortColumn = reportReqParams.getSortColumn();
                sortOrder = reportReqParams.getSortOrder();
                List columnList = CustomViewAPI.getColumnList(dataObject, cvId, sortColumn, sortOrder, true);
                JSONArray totalColumnsList = CustomViewAPI.getAllColumns(dataObject, cvId);
                int count = 0;
                Map<String, Map<String, String>> filterInputs = reportReqParams.getFilterInputs();
                JSONObject parameterizedTable = new JSONObject();
                // Builds the SQL filter text and, as a side effect, fills parameterizedTable. That
                // object is passed on to the data queries as a JSON string inside inputValues.
                String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, true, parameterizedTable);
                reportReqParams.setFilterCriteria(filterCriteria);
                Map<String, String> inputValues = ReportParamsUtil.getRetrivedInputValues(reportReqParams.getInputValues());
                // loginId comes from the session attribute AAA_LOGIN_ID, and toString requires it
                // to be set. The updated map is written back into reportReqParams so every later
                // call sees these values.
                inputValues.put("loginId", loginId.toString());
                inputValues.put("isEmberAPI", "true");
                inputValues.put("parameterizedTable", parameterizedTable.toString());
                reportReqParams.setInputValues(inputValues);
                AlertProfileManager alm = AlertProfileManager.getInstance(null);

                // With a selected tab, the alert profiles delegated to the user's role are added
                // as the list's toString text, for the row queries to use.
                if (inputValues.containsKey("selectedTab")) {
                    ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
                    ArrayList delegatedCategories = authObject.getDelgatedCategories();
                    ArrayList delgatedReports = ReportSchedulerList.getDelegatedCustomReports(delegatedCategories);
                    ArrayList delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delgatedReports, authObject.getADSRoleId());
                    inputValues.put("delegatedAlertProfiles", delegatedAlertProfiles.toString());
                }

                Boolean groupByView = false;
                // Count and rows always come from the same source. The in-memory result wins over
                // Elasticsearch, which wins over the database query.
                if (reportReqParams.getInMemory()) {
                    HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, reportReqParams);
                    count = Integer.parseInt(resultValues.get("reportsCount").toString());
                    List<ArrayList> tempList = (List<ArrayList>)resultValues.get("reportsList");
                    reportsList = ReportHandlerUtil.getInstance().formatResult(tempList, columnList);
                } else if (ESDataHandler.getInstance().isESEnabledReport(reportId)) {
                    HashMap<String , Object> resultMap = ReportAPI.getESReportRows(resourceBundle, dataObject, reportId, cvId, reportReqParams.getSearchCriteria(), inputValues, filterCriteria, columnList, reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange(),reportReqParams);
                    count = Integer.parseInt(resultMap.get("count").toString());
                    if (resultMap.get("resultList") != null) {
                        reportsList = (List)resultMap.get("resultList");
                        // Elasticsearch paging returns an afterKey, which is passed back to the
                        // client in tabDetails so the next request can continue from it.
                        if (resultMap.get("afterKey") != null) {
                            tabDetails.put("afterKey", resultMap.get("afterKey"));
                        }
                    }
                } else {
                    count = ReportAPI.getRowsCount(dataObject, Long.valueOf(cvId), inputValues, filterCriteria, columnList,reportReqParams);
                    // The database rows are fetched only when the count is positive, so an empty
                    // result skips the row query and sends the empty list.
                    if (count > 0)
                        reportsList = ReportAPI.getReportRowsEmber(resourceBundle, dataObject, reportId, cvId, reportReqParams.getSearchCriteria(), inputValues, filterCriteria, columnList, reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange());
                }

                if (uniqueID != 0) {
                    reportData.put("groupByCol", ReportAPI.getGroupingColumn(uniqueID));
                    groupByView = true;
                    groupingColumnList = ReportAPI.getGroupingColumnList(uniqueID, dataObject, cvId, reportReqParams.getSearchCriteria(), inputValues, filterCriteria,
                            reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange());
                }
                String searchCriteria = reportReqParams.getSearchCriteria();
                String esSearchCriteria = reportReqParams.getEsSearchCriteria();
                // isSearch is false only when neither a database nor an Elasticsearch search
                // criterion is set; searchText is sent back parsed as JSON when present.
                if (searchCriteria == null && esSearchCriteria == null) {
                    tabDetails.put("isSearch", false);
                    tabDetails.put("searchCriteria", null);
                } else {
                    tabDetails.put("isSearch", true);
                    tabDetails.put("searchCriteria", searchCriteria);
                    if (inputValues.get("searchText") != null) {
                        tabDetails.put("searchText", new JSONObject(inputValues.get("searchText")));
                    }
                }
                tabDetails.put("reportRowsCount", count);
                tabDetails.put("sortOrder", reportReqParams.getSortOrder());
                tabDetails.put("cvId", cvId);
                tabDetails.put("sortColumn", reportReqParams.getSortColumn());
                tabDetails.put("lastSortColumn", reportReqParams.getLastSortColumn());
                tabDetails.put("lastSortOrder", reportReqParams.getLastSortOrder());
                tabDetails.put("fromIndex", reportReqParams.getFromIndex());
                tabDetails.put("previousIndex", reportReqParams.getPreviousIndex());
                // The range goes through its string form to become an Integer for the JSON output.
                tabDetails.put("range", Integer.valueOf(String.valueOf(reportReqParams.getRange())));
                reportData.put("reportRows", reportsList);
                reportData.put("groupByView", groupByView);
                reportData.put("columnList", columnList);
                reportData.put("totalColumnsList", totalColumnsList);
                reportData.put("groupingColumnList", groupingColumnList);
                boolean graphPresent = false;
                // The graph flag only checks whether any GraphOptions row exists for the report.
                if (dataObject.getRows("GraphOptions").hasNext()) {
                    graphPresent = true;
                }
                returnListMap.put("isGraph", graphPresent);
                returnListMap.put("tabDetails", tabDetails);
                returnListMap.put("REPORTDATA", reportData);
                returnListMap.put("headerString", ReportUtil.getHeaderString(resourceBundle, reportReqParams.getInputValues()));
                // orgId is read from the top-level request JSON here, not from the parsed input
                // values, and accountId is taken from the input values.
                JSONArray filterList = FilterUtil.getFilterDetailsEmber(dataObject, Long.toString(reportReqData.getLong("orgId")), inputValues.get("accountId"));
                // With a selected tab, only the first filter group is pruned. On the Audit tab
                // "Alert Object Type" is dropped, and "Alert Profile" values are narrowed to
                // profiles delegated to the user whose MODULE_NAME equals the tab. Every other
                // filter is kept unchanged.
                if (filterList.length() != 0 && inputValues.containsKey("selectedTab")) {
                    JSONArray tempFilters = new JSONArray();

                    JSONArray filters = filterList.getJSONObject(0).getJSONArray("filtersList");
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filterMap = filters.getJSONObject(i);
                        String filterName = filterMap.optString("filterName", null);
                        if(!(inputValues.get("selectedTab").equalsIgnoreCase("Audit") && filterName.equalsIgnoreCase("Alert Object Type"))){
                            if(filterName.equalsIgnoreCase("Alert Profile")){
                                ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
                                ArrayList delegatedCategories = authObject.getDelgatedCategories();
                                ArrayList delgatedReports = ReportSchedulerList.getDelegatedCustomReports(delegatedCategories);
                                ArrayList delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delgatedReports, authObject.getADSRoleId());
                                
                                // All alert-profile rows are loaded once, so each filter value
                                // below is matched in memory rather than by a query per value.
                                DataObject dobj = CommonUtil.getPersistence().get("AUDAlertProfile", (Criteria) null);
                                JSONArray filterValues = filterMap.getJSONArray("filterValues");
                                JSONArray tempfilterValues = new JSONArray();
                                // Starts at index 1, so the first value entry is neither checked
                                // nor copied and is absent from the replacement list.
                                for(int j = 1; j < filterValues.length(); j++){
                                    JSONObject valueMap = filterValues.getJSONObject(j);                             
                                    Long alertProfileId = Long.parseLong(valueMap.optString("id", null));
                                    // contains uses equals, so the delegated list must hold Long
                                    // ids for a match; a profile not delegated to the user is left
                                    // out.
                                    if(delegatedAlertProfiles.contains(alertProfileId)){
                                        Criteria crt = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), alertProfileId, QueryConstants.EQUAL);
                                        Row row = dobj.getRow("AUDAlertProfile",crt);
                                         if(((String)row.get("MODULE_NAME")).equalsIgnoreCase(inputValues.get("selectedTab"))){
                                              tempfilterValues.put(valueMap);
                                         }
                                    }
                                }
                                filterMap.put("filterValues", tempfilterValues);                               
                            }
                            tempFilters.put(filterMap);
                        }
                    }
                    filterList.getJSONObject(0).put("filtersList",tempFilters);
                }    
                returnListMap.put("filterValues", filterInputs);
                // The client's selected values are merged into the filter list only when at least
                // one filter input was sent.
                if (reportReqParams.getFilterInputs().size() != 0) {
                    filterList = ReportSchedulingUtil.getFilterDetailsWithSelectedVals(filterInputs, filterList);
                }
                returnListMap.put("filterList", filterList);
                Row reportRow = dataObject.getRow("Reports");
                // Only reports with a HANDLER get dependency details here; their instant flag is
                // therefore always true in this call.
                if (reportRow != null && reportRow.get("HANDLER") != null) {
                    String dependency = null;
                    if (reportRow.get("DEPENDENCY") != null) {
                        dependency = DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), reportReqParams.getOrgId(), null);
                    }
                    checkDependency(returnListMap, reportReqParams.getOrgId(), dependency, (String) reportRow.get("TASK_DEPENDENCY"), reportRow.get("HANDLER") != null, reportReqParams.getReportId());
                }
            } else {
                returnListMap.put("isReportRunning", true);
            }
            logger.log(Level.FINE, "ReportHandler::getReportData() Method completed, return value - " + returnListMap);
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<String, Object>(returnListMap)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Replaces the visible columns of a custom view with the ids in inputParams.columnIds,
      * keeping their order. It always answers with msgTxt and msgType: true with a success
      * message, or false with a failure message when anything in the try throws.
      */
     public  void  saveAddOrRemoveColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String message = "Successfully updated report columns";
        Boolean type = true;
        try {
            logger.log(Level.FINE, "ReportHandler::saveAddOrRemoveColumns() Method started");
            
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            JSONObject reportInputParams = null; 
            reportInputParams = reportReqData.getJSONObject("inputParams");
            Long cvId = reportInputParams.getLong("cvId");
            ArrayList colIdList =(ArrayList) APIUtil.getInstance().JSONArrayToList(reportInputParams.getJSONArray("columnIds"));
            Long[] visibleColumns = new Long[colIdList.size()];

            for(int i=0;i<colIdList.size();i++)
            {
            // Each element goes through toString and then Long.valueOf, so both numbers and
            // numeric strings are accepted. For example, ["12", 7] becomes {12, 7}.
            visibleColumns[i] = Long.valueOf(colIdList.get(i).toString()).longValue();
            }
           CustomViewAPI.updateColumnList(cvId, visibleColumns);
        } catch (Exception e) {e.printStackTrace(); message = "Unable to update report columns"; type = false;}
        JSONObject returnListMap = new JSONObject();
     returnListMap.put("msgTxt", message);
     returnListMap.put("msgType", type);
     logger.log(Level.FINE, "ReportHandler::saveAddOrRemoveColumns() Method completed, return value - " + returnListMap);
     JsonResponse.getInstance().sendResponse(response, returnListMap.toString());
    }

    /**
     * Checks the user's "Export" entry in AaaUserProperty before handing the request to
     * ExportUtil. A missing row or empty value allows export; any other value is parsed as a
     * boolean, and false answers with status 420 "Access Denied" without exporting.
     */
    public void exportReport(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            AuthUtil.getUserCredential().getLoginId();
            DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("AaaUserProperty", new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "Export", QueryConstants.EQUAL)));
            Iterator iterator = dataObject.getRows("AaaUserProperty");
            boolean isExportAllowed = true;
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Boolean.parseBoolean yields true only for "true" in any case, so a stored value
                // such as "yes" also blocks export.
                if (row.get("PROP_VALUE").toString() != null && !row.get("PROP_VALUE").toString().equalsIgnoreCase("")) {
                    isExportAllowed = Boolean.parseBoolean(row.get("PROP_VALUE").toString());
                }
            }
            if (!isExportAllowed) {
                response.sendError(420,"Access Denied");
                return;
            }
            logger.log(Level.FINE, "ReportHandler::exportReport() Method started");
            ExportUtil.exportReport(request, response, true);
            logger.log(Level.FINE, "ReportHandler::exportReport() Method completed");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
            
    /**
     * Matches the query, case-insensitively, as a substring against reports allowed by the user's
     * actions. Title matches come first, then description matches, then searchTag matches. Each
     * matched report is removed from the working copy, so it appears at most once, in its first
     * matching pass. Without a query the result is an empty array.
     */
    public void searchReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONArray resultantList = new JSONArray();
            String searchString = request.getParameter("query");
            String type = request.getParameter("type");
            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> actionList = authObject.getUserActions();
            ArrayList<HashMap<String, Object>> reportsDetails = ReportAPI.getReportsDetails(type, actionList);
            // Shallow clone: removing entries from the copy leaves reportsDetails unchanged, while
            // the maps themselves are shared.
            ArrayList<HashMap<String, Object>> reportsDetailsClone = (ArrayList<HashMap<String, Object>>)reportsDetails.clone();
            
            String reportName = null;
            String desc = null;
            String searchTag = null;
            if(searchString != null) {
                searchString = searchString.toLowerCase();
                int i = 0;
                while(i<reportsDetailsClone.size()) {
                    HashMap<String, Object> reportMap = reportsDetailsClone.get(i);
                    reportName = reportMap.get("reportTitle").toString();
                    reportName = reportName.toLowerCase();
                    // On a match the entry is removed and i is not advanced, because the next
                    // entry shifts into index i. For example, with [A, B, C] and A matching, B
                    // moves to index 0 and is examined next.
                    if (reportName.indexOf(searchString) != -1) {
                        JSONObject map = new JSONObject();
                        map.put("value", reportMap.get("reportTitle").toString());
                        map.put("routeName", reportMap.get("routeName").toString());
                        map.put("modelId", reportMap.get("reportId"));
                        reportsDetailsClone.remove(reportMap);
                        resultantList.put(map);
                        continue;
                    }
                    i++;
                }
                i = 0;
                while(i<reportsDetailsClone.size()){
                    HashMap<String, Object> reportMap = reportsDetailsClone.get(i);
                    desc = reportMap.get("description").toString();
                    desc = desc.toLowerCase();
                    // Runs only over reports whose titles did not match, using the same
                    // remove-without-advancing pattern as the title pass.
                    if (desc.indexOf(searchString) != -1) {
                            JSONObject map = new JSONObject();
                            map.put("value", reportMap.get("reportTitle").toString());
                            map.put("routeName", reportMap.get("routeName").toString());
                            map.put("modelId", reportMap.get("reportId"));
                            resultantList.put(map);
                            reportsDetailsClone.remove(reportMap);
                            continue;
                    } 
                    i++;
                }
                for(i=0;i<reportsDetailsClone.size();i++){
                    
                    HashMap<String, Object> reportMap = reportsDetailsClone.get(i);
                    // searchTag is optional; reports without it cannot match in this last pass.
                    if(reportMap.containsKey("searchTag")) {
                        searchTag = reportMap.get("searchTag").toString();
                        searchTag = searchTag.toLowerCase();
                        if (searchTag.indexOf(searchString) != -1) {
                            JSONObject map = new JSONObject();
                            map.put("value", reportMap.get("reportTitle").toString());
                            map.put("routeName", reportMap.get("routeName").toString());
                            map.put("modelId", reportMap.get("reportId"));
                            resultantList.put(map);
                            reportsDetailsClone.remove(reportMap);
                            // the next entry has shifted into this index
                            i--;
                       }
                    }  
                } 
            }
            JSONObject returnListMap = new JSONObject();
            returnListMap.put("resultList", resultantList);
            // The body is the bare array of value, routeName and modelId objects, not wrapped in
            // an object.
            JsonResponse.getInstance().sendResponse(response, resultantList.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
    }
    
    /**
     * Polled while a status-updater generation runs. With a live updater it sends the current
     * count, columns, rows so far and the cv id; once the updater is gone it sends isCompleted
     * true. A missing generationId, or the literal "undefined" from the client, sends nothing.
     */
    public void getDynamicUpdateDetails(HttpServletRequest request, HttpServletResponse response){
        String paramString = request.getParameter("generationId");
        String cvIdStr = request.getParameter("cvId");
        JSONObject retVal= new JSONObject();
        try {
            if(paramString!=null&&!paramString.equalsIgnoreCase("undefined")){
                Long generationId=Long.parseLong(paramString);
                StatusUpdater statUpd=ReportController.getInstance().getStatusUpdater(generationId);
                if(statUpd!=null){
                    Long cvId= Long.parseLong(cvIdStr);
                    retVal.put("count",new Integer(statUpd.getCount().intValue()));
                    retVal.put("columnList", statUpd.getColumnList());
                    retVal.put("reportsList", statUpd.getRowLists());
                    retVal.put("cvId", cvId);
                }
                else
                    retVal.put("isCompleted", true);
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports whether generation generationId has finished. A missing updater is treated as
     * finished, and a missing or "undefined" id sends no body.
     */
    public void getTaskStatus(HttpServletRequest request, HttpServletResponse response){
        String paramString = request.getParameter("generationId");
        try {
            if(paramString!=null &&!paramString.equalsIgnoreCase("undefined")){
                Long generationId=Long.parseLong(paramString);
                StatusUpdater statUpd=ReportController.getInstance().getStatusUpdater(generationId);
                JSONObject json = new JSONObject();
                if(statUpd!=null){
                    json.put("isCompleted", statUpd.isCompleted());
                }
                else{
                    json.put("isCompleted", true);	
                }
                JsonResponse.getInstance().sendResponse(response, json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs a report's data gathering for one org or account and answers with status (whether data
     * was gathered), isStatusUpd, and isEDGRunning when gathering could not start. While it runs,
     * the key reportId_orgId marks the report as running, and the finally block removes it.
     */
    public void generateReport(HttpServletRequest request, HttpServletResponse response) {
        String paramString = request.getParameter("params");
        // These starting values only matter in the finally block, and it acts only after
        // reportStarted is set, which happens after the real ids are assigned.
        long reportId = 1;
        long cvId = 1;
        long orgId = 0;
        boolean reportStarted = false;
        try
        {
            JSONObject json = new JSONObject(paramString);
            ReportParams reportReqParams = new ReportParams(json);
            JSONObject status = new JSONObject();
            Map<String, String> inputValues = reportReqParams.getInputValues();
            reportId = reportReqParams.getReportId();
            cvId = reportReqParams.getCurrentCvId();
            DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
            String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
            // For O365 reports the account id is used wherever the org id would be, including the
            // running-report key.
            String key = reportType.equalsIgnoreCase("O365") ? "accountId" : "orgId";
            String orgIdStr = inputValues.get(key);
            orgId = Long.parseLong(orgIdStr);
            
            Row reportRow = dataObject.getFirstRow("Reports");
            String reportHandlerClass = (String)reportRow.get("HANDLER");
            Boolean isStatus = (Boolean)reportRow.get("IS_STATUSUPDATER");
            HttpSession session = request.getSession();
            boolean dataGathered = false;

            String statusString = TaskGatheringStatus.getTaskStatus(orgId, "Essential Data Gathering");
            // Because && binds tighter than ||, gathering is refused when Essential Data Gathering
            // is INPROGRESS, when the report has no handler class, when default gathering is
            // running, or when this report is already running for the org. In each case the answer
            // is isEDGRunning true with status false.
            if (statusString != null && (statusString.equalsIgnoreCase("INPROGRESS")) || reportHandlerClass == null || com.calvodex.erp.server.reports.reporthandler.ReportHandler.getDefaultGatheringRunningStatus() || com.calvodex.erp.server.reports.reporthandler.ReportHandler.isReportRunning(reportId, orgId)) {
                status.put("isEDGRunning", true);
            } else {
                // The handler class named in HANDLER is loaded by reflection and must have a
                // no-argument constructor.
                Class classToInvoke = Class.forName(reportHandlerClass.trim());
                com.calvodex.erp.server.reports.reporthandler.ReportHandler reportHandler = (com.calvodex.erp.server.reports.reporthandler.ReportHandler)classToInvoke.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                reportHandler
                        .setLogGatheringPeriodInfo(inputValues.get("startTime"), inputValues.get("endTime"));
                // The running marker is registered before gathering starts. For example, report 42
                // and org 3 give the key "42_3", the same key the finally block passes to
                // completeReport.
                com.calvodex.erp.server.reports.reporthandler.ReportHandler.addReportRunning(reportId + "_" + orgId);
                reportStarted = true;
                // Status-updater reports start listeners and return their status JSON at once,
                // with status true. Other reports gather synchronously, and status carries
                // gatherReportData's result.
                if (isStatus.booleanValue())
                {
                    Long loginId = (Long)session.getAttribute("AAA_LOGIN_ID");
                    status = reportHandler
                            .triggerDataListeners(reportId, orgId, loginId);
                    status.put("isStatusUpd", true);
                    dataGathered = true;
                    com.calvodex.erp.server.reports.reporthandler.ReportHandler.completeReport(reportId + "_" + orgId);
                } else {
                    dataGathered = reportHandler
                            .gatherReportData(reportId, orgId);
                    status.put("isStatusUpd", false);
                }
            }
            status.put("status", dataGathered);
            JsonResponse.getInstance().sendResponse(response, status.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the running marker whenever this request set it, including when gathering
            // throws, so a failed run does not leave the report marked as running.
            if (reportStarted) {
                com.calvodex.erp.server.reports.reporthandler.ReportHandler.completeReport(reportId + "_" + orgId);
            }
        }
    }
    
    /**
     * Reports whether the custom listener of a Custom-task report is in use. A missing reportId
     * falls back to id 1, and reports with any other task dependency always get false.
     */
    public void getReportStatus(HttpServletRequest request, HttpServletResponse response){
            
        try {
            long reportId = request.getParameter("reportId") != null ? Long.parseLong(request.getParameter("reportId")) : new Long(1L);
            String taskDependency = ReportCategoryHandler.getTaskDependency(reportId);
            boolean listenerInUse = false;
            if(taskDependency != null && taskDependency.equalsIgnoreCase("Custom")) 
            {
                        listenerInUse =  AuditCategoryHandler.checkCustomListenerStatus(reportId);      
            }
            
            JSONObject repStatus = new JSONObject();
            repStatus.put("listenerInUse", listenerInUse);
            JsonResponse.getInstance().sendResponse(response, repStatus.toString());
        } catch(Exception e){
             e.printStackTrace();
        }
        
    }
    
    /**
     * Builds the organization traffic summary: two graphs rendered into chartData, orgStatistics,
     * the organizationSummary values and a header string. All of them are limited to the FROM–TO
     * range and, when requested, to business hours.
     */
    public void getOrgTrafSummary(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal= new JSONObject();
        try {
            
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            
            ResourceBundle resourceBundle  = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            Map inputValues =  APIUtil.getInstance().JSONObjectToMap(reportReqData.getJSONObject("inputValues"));
            inputValues.put("loginId", loginId.toString());
            String fromValue = (String) inputValues.get("FROM");
            String toValue = (String) inputValues.get("TO");
            
            String queryTimeZone = (String) inputValues.get("QUERY_TIME_ZONE");
            String businessHoursQuery = "";
            // With businessHours present, processBusinessHours stores a criteria string in
            // businessHoursCri. Any ${QUERY_TIME_ZONE} placeholder in it is replaced by the query
            // generator's expression for the request's QUERY_TIME_ZONE.
            if(inputValues.containsKey("businessHours")){
                ReportParamsUtil.processBusinessHours(inputValues);
                businessHoursQuery = (String) inputValues.get("businessHoursCri");
                String qTimeZone ="${QUERY_TIME_ZONE}";
                if (businessHoursQuery.contains("${QUERY_TIME_ZONE}")) {
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    String value = queryGenerator.getQueryTimeZone((String) inputValues.get("QUERY_TIME_ZONE"));
                    businessHoursQuery = businessHoursQuery.replace(qTimeZone, value);
                }
            }
            
            Long cvId = reportReqData.getLong("cvId");
            Long reportId = reportReqData.getLong("reportId");
            // orgId is kept as text. Long.parseLong below throws NumberFormatException when it is
            // absent, which ends the request in the catch block.
            String orgId = reportReqData.optString("orgId", null);
            
            JSONObject dataModel = new JSONObject();
            dataModel.put("organizationNoTrafficGraph",
                    OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(resourceBundle,Long.valueOf(Long.parseLong(orgId)), new Long(1L),
                            fromValue, toValue, inputValues, businessHoursQuery));
            dataModel.put("organizationVolTrafficGraph",
                    OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(resourceBundle,Long.valueOf(Long.parseLong(orgId)), new Long(2L),
                            fromValue, toValue, inputValues, businessHoursQuery));
            retVal.put("chartData", OrgTrafficGraphGenerator.getInstance().generate(dataModel));
            
            HashMap<Object, Object> organizationSummaryMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId, fromValue, toValue,businessHoursQuery,inputValues);
            
            Map<Object, Object> orgStatisticsMap = OrgTrafficSummaryUtil.getOrgStatistics(orgId, fromValue, toValue, queryTimeZone,businessHoursQuery,inputValues);
            JSONObject orgStatistics = APIUtil.getInstance().mapToJSONObject(orgStatisticsMap);
            retVal.put("orgStatistics", orgStatistics);
            
            DataObject dataObject = ReportAPI.getReportDataObject(reportId);
            List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
            // For summary values whose column has a TRANSFORMER, the rendered form is stored under
            // the column name plus "_params", and the raw value is kept. Values that are null or
            // "0" are not rendered. For example, column X with value 5 gains an X_params entry.
            if(!(columnList == null || columnList.isEmpty())){
                for (Map columnMap : columnList) {
                    String columnName = (String) columnMap.get("COLUMNNAME");
                    if(organizationSummaryMap.containsKey(columnName)) {
                        String transformerclass = (String) columnMap.get("TRANSFORMER");
                        Object value = organizationSummaryMap.get(columnName);
                        if (transformerclass != null && value != null&&!value.toString().equals("0")) {
                            Class classToInvoke = Class.forName(transformerclass.trim());
                            // The transformer class is created reflectively and needs an
                            // accessible no-argument constructor.
                            Transformer transformer = (Transformer) classToInvoke.newInstance();
                            value = transformer
                            .renderCell(resourceBundle, null, (Map<String, Object>)columnMap, inputValues, value, false, true);
                            organizationSummaryMap.put(columnName+"_params",value.toString());
                        }
                        
                    }
                }
            }

            JSONObject organizationSummary = APIUtil.getInstance().mapToJSONObject(organizationSummaryMap);
            retVal.put("organizationSummary", organizationSummary);
            retVal.put("headerString", ReportUtil.getHeaderString(resourceBundle, inputValues));

            JsonResponse.getInstance().sendResponse(response, retVal.toString());
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Expands an object-list request into explicit names and ids. The object count is fetched
     * first and used as the page size, so one call returns every object of the type. The names and
     * ids are comma-joined into objectName and mailboxId, and the updated JSON text is returned.
     * For example, objects (5, "a") and (9, "b") give mailboxId "5,9" and objectName "a,b". On
     * error the JSON is returned with whatever fields were written before the failure.
     */
    private String getObjectList(JSONObject inputValues){
        try{
            Long orgId = Long.parseLong(inputValues.get("orgId").toString());
            String objectType = (String)inputValues.get("objectType");

            int count = (int)ObjectUtil.getObjectCount(orgId, objectType, "", new JSONObject());
            Long mailboxID =null;
            if(inputValues.has("mailboxId")){
                // An explicit JSON null mailboxId is passed to ObjectUtil as null, the same as a
                // missing key.
                mailboxID = !inputValues.isNull("mailboxId") ? Long.valueOf(Long.parseLong(inputValues.get("mailboxId").toString())) : null;
            }
            List<Map<String, Object>> objectList = ObjectUtil.getObjectList(orgId, objectType, "", 0, count,mailboxID);
            String mailboxId = null;
            String objectName = null;

            // Built by appending with a comma only after the first item. With no objects both
            // strings stay null, and the null name is what gets unescaped and stored.
            for(int i=0; i<objectList.size(); i++){
                Map objectMap = objectList.get(i);
                if(mailboxId != null)
                    mailboxId = mailboxId + "," + (objectMap.get("Id")).toString();
                else
                    mailboxId = (objectMap.get("Id")).toString();
                    

                if(objectName != null)
                    objectName = objectName + "," + (String)objectMap.get("Name");
                else
                    objectName = (String) objectMap.get("Name");
            }
            inputValues.put("objectName", com.calvodex.erp.server.util.CommonUtil.unEscapeHtml(objectName));
            inputValues.put("mailboxId", mailboxId);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        
        return inputValues.toString();
    }
    
    /**
     * Returns the statistics identified by statisticsId for a report view. Elasticsearch-enabled
     * reports get the ES statistics object as the whole response; otherwise the response holds
     * Granularity, rowLabels and rowValues computed from the database.
     */
    public void getReportStatistics(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
             String paramString = request.getParameter("params");
             long statisticsId = Long.parseLong(request.getParameter("statisticsId"));
             JSONObject json = new JSONObject(paramString);
             ReportParams reportReqParams = new ReportParams(json);
             DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
             Map<String, String> inputValues = ReportParamsUtil.getRetrivedInputValues(reportReqParams.getInputValues());
             JSONObject parameterizedTable = new JSONObject();
             String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject,
                        reportReqParams.getFilterInputs(), false,parameterizedTable);
            // These additions feed the database branch, which receives inputValues. The
            // Elasticsearch branch is given reportReqParams instead.
            inputValues.put("parameterizedTable", parameterizedTable.toString());
            inputValues.put("orgId", String.valueOf(reportReqParams.getOrgId()));
            JSONObject rowValues = null;
            if(ESDataHandler.getInstance().isESEnabledReport(reportReqParams.getReportId())) {
             retVal = ReportStatisticsUtil
             .getESReportStatistics(dataObject, reportReqParams, reportReqParams.getCurrentCvId(), statisticsId );
            
            }
            else {
            
               Map<String, Object> statisticsMap = ReportStatisticsUtil
             .getStatisticsDetails(dataObject, reportReqParams.getCurrentCvId(), statisticsId, (Map)inputValues, null, filterCriteria);

            rowValues = ReportStatisticsUtil.getStatisticalValues(statisticsMap, inputValues);
            retVal.put("Granularity", statisticsMap.get("Granularity"));
            retVal.put("rowLabels", statisticsMap.get("rowLabels"));
            retVal.put("rowValues", rowValues);
            }
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets IS_DEFAULT to false on the AUDReportConfig rows of the given org and report. It answers
     * with an empty JSON object, and on failure with status 500 and the same empty body.
     */
    public void changeIsDefault(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
            updateQuery.setUpdateColumn("IS_DEFAULT", "false");
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), Long.valueOf(Long.parseLong(queryParams.get("orgId").toString())), QueryConstants.EQUAL);
            // reportId is passed as whatever type the JSON held, while orgId is first converted to
            // a Long.
            c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), queryParams.get("reportId"), QueryConstants.EQUAL));
            updateQuery.setCriteria(c);
            CommonUtil.getPersistence().update(updateQuery);

        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
            return;
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    
    /**
     * Tells the client whether to show the export option for the logged-in user, as render from
     * isShowExport. On any failure it sends an empty object without the key.
     */
    public void renderExport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            String loginName = UserHandler.getLoginName(loginId);
            UserHandler.getRoleName(loginName);
            boolean result = true;
            result = UserHandler.isShowExport(loginId);
            retVal.put("render", result);
        } catch (Exception e) {
            e.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
            return;
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    
    /**
     * Returns the org id stored for a custom report, taken from the params JSON's reportId; a null
     * result is simply not added to the object.
     */
    public void getOrgIdForReport(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            String paramString = request.getParameter("params");
            JSONObject json = new JSONObject(paramString);
            Long orgId = AuditCategoryHandler.getcustomorgID((Long.parseLong(json.get("reportId").toString())));
            retVal.put("orgId", orgId);
        } catch (Exception e) {
            e.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
            return;
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    
    /**
     * Converts a posted SVG chart to an image file, optionally stamps the title on it, streams it
     * as an attachment and then deletes the file. Nothing is written when no file is produced.
     */
    public void exportGraphAsImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String contentType = request.getContentType();
        String svg = request.getParameter("SVG");
        if (svg != null) {
            // When the request declares charset=utf-8, the SVG text is turned back into its
            // ISO-8859-1 bytes and decoded again with the platform charset; otherwise it is
            // re-decoded from the platform charset bytes.
            svg = (contentType.toLowerCase().contains("charset=utf-8")) ? new String(svg.getBytes("8859_1")) : new String(svg.getBytes());
        }
        String title = request.getParameter("TITLE");
        String file = JRDesignUtil.exportSVGAsImage(svg,title);
        if (file != null && new File(file).exists()) {
            title = request.getParameter("TITLE");
            if (title != null) {
                // The title's platform-charset bytes are decoded again as UTF-8 before being drawn
                // onto the image.
                title = new String(title.getBytes(), "UTF-8");
                JRDesignUtil.addTitleToImage(file, title);
            }
            File imageFile = new File(file);
            response.setContentType("image/jpg");
            // The file name is URL-encoded in UTF-8 so that names with spaces or non-ASCII
            // characters fit into the header.
            response.addHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(imageFile.getName(), "UTF-8"));
            FileUtils.copyFile(imageFile, response.getOutputStream());
            // Removed after copying so that each export's generated file does not stay on disk
            // once it has been sent.
            FileUtils.deleteQuietly(imageFile);
        }
    }
}
