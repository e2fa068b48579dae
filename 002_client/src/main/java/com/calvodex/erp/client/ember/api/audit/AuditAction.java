/*
 * Serves the audit-report endpoints of a browser client. Each public method parses the JSON text
 * in the "JSONString" request parameter, loads what it needs from the report services, builds a
 * map and writes it out as JSON through JsonResponse, or sends HTTP 500 when its main work throws.
 * getReportInputParams supplies report details, the first custom-view id, filter defaults and
 * mandatory-input status. getReportElements adds dependency status through checkDependency, along
 * with input elements and filters, and getCustomView returns the view config. saveView and
 * deleteView change saved views through AuditCVGenerator. The class is a lazily built singleton
 * with no instance fields.
 */
package com.calvodex.erp.client.ember.api.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.client.ember.api.report.ReportHandlerUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.client.reports.CustomViewUtil;
import com.calvodex.erp.client.reports.ReportFilterUtil;
import com.calvodex.erp.client.reports.ReportInputUtil;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class AuditAction {
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Declared volatile so that under double-checked locking no thread can read a reference to an
     * instance whose construction is not yet visible to it.
     */
    private static volatile AuditAction instance = null;

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads that both saw null from each building an instance.
     */
    public static AuditAction getInstance() {
        // Double check locking pattern
        if (instance == null) {
            synchronized (AuditAction.class) {
                if (instance == null) {
                    instance = new AuditAction();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the shared object.
     */
    private AuditAction() {

    }

    /**
     * API for returning report details, input parameters and input values of an
     * audit report.
     * Parameter - {"reportId" : "10000", "queryParams":
     * {"SCH_NAME":"Test!*Report", "ESTIMATED" : "false"}}
     *
     * @param request
     */
    public void getReportInputParams(HttpServletRequest request, HttpServletResponse response) {
        // Every failure, from a bad payload to a missing report row, falls through to the catch
        // block and ends as a bare 500 with no partial JSON.
        try {
            logger.log(Level.INFO, "ReportHandler::getReportInputParams() Method started");
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            HashMap<String, Object> returnListMap = new HashMap<>();
            HashMap<String, Object> inputParams = new HashMap<>();
            JSONObject queryParams = null;
            Map<String, String> requestMap = new HashMap<>();
            if (reportReqData.has("queryParams")) {
                queryParams = reportReqData.getJSONObject("queryParams");
                // Copies each query parameter as text. optString gives null for a JSON null value,
                // so such keys end up in requestMap with null values.
                Iterator it = queryParams.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    requestMap.put(key, queryParams.optString(key, null));
                }
            }
            // getLong throws when "reportId" is absent or not numeric, which aborts the request.
            Long reportId = reportReqData.getLong("reportId");
            String configOrgId = AuditReportConfigView.getOrgId(reportId);
            // The org id stored in the report config takes priority. Only when it is missing does
            // the session attribute below supply it.
            Long orgId = configOrgId != null ? Long.valueOf(configOrgId) : null;
            // Put after the query parameters are copied, so it overwrites any client value sent
            // under the same key.
            requestMap.put("isEmberAPI", "true");
            if(orgId == null) {
                HttpSession session = request.getSession();
                // A session without an "orgId" attribute makes parseLong fail with a
                // NumberFormatException, which yields a 500.
                orgId = Long.parseLong((String) session.getAttribute("orgId"));
            }

            DataObject dataObject = ReportAPI.getReportDataObject(reportId, true);
            Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // If no Reports row matches the id, reportRow is null and the reads below end in the
            // catch block.
            Row reportRow = dataObject.getRow("Reports", crit);
            Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle,reportId,orgId.toString(), reportRow, dataObject, requestMap, request);

            JSONObject reportDetails = new JSONObject();
            // The TITLE column holds a key that ScheduledDetails.getString resolves against the
            // request's bundle. Description, by contrast, goes straight to
            // ResourceBundle.getString, which throws MissingResourceException for an unknown key.
            reportDetails.put("TITLE", ScheduledDetails.getString(resourceBundle, (String) reportRow.get("TITLE")));
            reportDetails.put("isBookmarked", MyFavRepHandler.isBookmarked(reportId.toString()));
            reportDetails.put("TreeId", 0L);
            reportDetails.put("reportType", "Audit");
            reportDetails.put("repConfId", AuditReportConfigView.getReportConfigId(reportId));
            reportDetails.put("scheduleId", AuditReportScheduler.getScheduleId(reportId));
            reportDetails.put("Description", resourceBundle.getString((String) reportRow.get("DESCRIPTION")));
            final String dependency;

            // The dependency type is computed for this org only when the report row names a
            // DEPENDENCY. Otherwise the client receives null.
            dependency = reportRow.get("DEPENDENCY") == null ? null
                    : DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), orgId, "audit");
            reportDetails.put("dependency", dependency);
            reportDetails.put("isInputNeeded",
                    (Boolean) reportRow.get("IS_INPUT_NEEDED"));
            reportDetails.put("isStatusUpd", (Boolean) reportRow.get("IS_STATUSUPDATER"));
            // A report counts as instant exactly when its HANDLER column is set.
            reportDetails.put("isInstant", reportRow.get("HANDLER") != null);

            ArrayList<Map<String, Object>> cvIdList = (ArrayList<Map<String, Object>>) CustomViewAPI
                    .getReportCvIdArray(dataObject, inputValues, true);
            // Only the first custom-view entry is sent. An empty list throws
            // IndexOutOfBoundsException and the request fails.
            inputParams.put("cvIdObj", cvIdList.get(0));
            Long categoryId = AuditReportConfigCreator.getCategoryId(reportId);
            inputParams.put("categoryId", categoryId);
            JSONObject newViewDetails = AuditCVGenerator.getInstance().getNewViewDetails(categoryId);
            inputParams.put("newViewDetails", newViewDetails);

            // Filter inputs are chosen in order of precedence: the report's EMBER_DEFAULT_FILTER,
            // then a "filterInputs" query parameter parsed as JSON, then filters derived from all
            // the query parameters by ReportFilterUtil.
            if(reportRow.get("EMBER_DEFAULT_FILTER") != null) {
                inputParams.put("filterInputs", ReportHandlerUtil.getInstance().getDefaultFilter((String) reportRow.get("EMBER_DEFAULT_FILTER")));
            } else if(requestMap.containsKey("filterInputs")) {
                inputParams.put("filterInputs", new JSONObject(requestMap.get("filterInputs")));
            } else {
                inputParams.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
            }
            inputParams.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues, true));
            inputParams.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject,true)));
            inputParams.put("reportId",reportId);
            inputParams.put("orgId",orgId);
            returnListMap.put("inputParams", inputParams);
            returnListMap.put("reportDetailsMap", reportDetails);
            returnListMap.put("inputValues", new JSONObject(inputValues));


            // The bookmark parameters are serialised with toString below, so the client receives
            // them as a JSON string nested inside the response, not as an object.
            JSONObject param =new JSONObject();
            long product_Id = CommonUtil.getProductId(CommonUtil.getProductName());
            param.put("reportId",reportId.toString());
            param.put("productId",Long.toString(product_Id));
            param.put("selectedTab","audit");
            param.put("methodToCall","getReportHeader");
            returnListMap.put("addToFavParam",param.toString());

            logger.log(Level.CONFIG, "ReportHandler::getReportInputParams() Method completed, return value - " + returnListMap);
            // The map is copied into a raw HashMap to match the argument type of mapToJSONString.
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));

        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse(response);
        }
    }

    /**
     * API for returning dependency details, input elements and filter list of an
     * audit report.
     * Parameter - {"reportId" : "10000", "inputValues" :
     * {"orgId":"1234", ...}, "filterInputs" : {"filterName1":"value1", ...}, "dependency" : "..."}
     *
     * @param request
     */
    public void getReportElements(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.INFO, "ReportHandler::getReportElements() Method started");
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            reportReqData.put("isEmberAPI", true);
            ReportParams reportReqParams = new ReportParams(reportReqData);
            Map<String, String> inputValues = reportReqParams.getInputValues();

            String orgIdStr = inputValues.get("orgId");
            // inputValues must carry a numeric "orgId". A missing value makes parseLong throw, and
            // the request fails.
            long orgId = Long.parseLong(orgIdStr);

            DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), true);
            // Takes the first Reports row, relying on the data object having been loaded for this
            // single report id.
            Row reportRow = dataObject.getFirstRow("Reports");

            String dependency = null;
            // The dependency type comes from the client as it stands and is not recomputed from
            // the report row. A non-string value fails the cast.
            if(reportReqData.has("dependency")) {
                dependency = (String) reportReqData.get("dependency");
            }
            String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
            boolean isInstant = reportRow.get("HANDLER") != null;

            HashMap<String, Object> returnListMap = new HashMap<>();
            HashMap<String, Object> inputParams = new HashMap<>();

            // Writes "dependencyDetails" into returnListMap on the normal path and on both
            // exception paths. An exception thrown before its try block, such as a null
            // SUB_CATEGORY_ID, propagates here instead.
            checkDependency(returnListMap, orgId, dependency, reportRow, reportReqParams.getReportId());

            JSONObject inputEle = ReportInputUtil.getInputElementsJSON(resourceBundle, dataObject, inputValues, false);
            JSONArray arr = inputEle.getJSONArray("inputElements");
            // "inputElementsJson" is left out entirely when the report has no input elements, so
            // the client must handle the missing key.
            if (arr.length() > 0) {
                inputParams.put("inputElementsJson", arr);
            }
            // Filters are looked up with the org id in its original string form.
            JSONArray filterList = FilterUtil.getFilterDetailsEmber(dataObject, orgIdStr, null);
            inputParams.put("filterList", filterList);

            inputParams.put("filterValues", reportReqParams.getFilterInputs());


            returnListMap.put("inputParams", inputParams);


            logger.log(Level.CONFIG, "ReportHandler::getReportElements() Method completed, returnListMap - " + returnListMap);
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));

        } catch (Exception ex) {
            ex.printStackTrace();
            sendErrorResponse(response);
        }
    }

    /*
     * Checks for dependency if needed by the report and puts the dependency
     * details into the return map. If the dependency check fails, the data
     * collected once value is returned.
     */
    private boolean checkDependency(HashMap<String, Object> returnListMap, long orgId, String dependency, Row reportRow, long reportId) {
        // The result is true when there is no dependency or the handler's check passes. It is the
        // handler's data-collected-once flag when a DependencyException is thrown, and false for
        // any other exception.
        JSONObject dependencyDetails = new JSONObject();
        String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
        // The cast unboxes the column value, so a null SUB_CATEGORY_ID throws NullPointerException
        // here, outside the try, and the exception reaches the caller.
        long sub_catId = (long) reportRow.get("SUB_CATEGORY_ID");
        boolean result;
        try {
            dependencyDetails.put("taskDependency", taskDependency);
            // Defaults to true, so reports with no dependency or with a passing check are shown as
            // having data.
            dependencyDetails.put("dataCollectedOnce", true);
            if (dependency == null) {
                returnListMap.put("dependencyDetails", dependencyDetails);
                return result = true;
            }
            DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);
            HashMap typeIdMap = AuditMonitorProcessor.getTypeIdMap(reportId);
            // checkStatus reports a failed dependency by throwing DependencyException, not by
            // returning a value.
            handler.checkStatus(orgId, typeIdMap);
            returnListMap.put("dependencyDetails", dependencyDetails);
            result = true;
        } catch (DependencyException de) {
            // A failed check can still allow the report when data was collected at least once for
            // this org and dependency type.
            boolean flag = DependencyChecker.getInstance().isDataCollectedOnce(de, dependency, orgId);
            try {
                dependencyDetails.put("dataCollectedOnce", flag);
                dependencyDetails.put("taskDependency", taskDependency);
                dependencyDetails.put("orgId",orgId);
                dependencyDetails.put("reportId",reportId);
                dependencyDetails.put("dependencyType",dependency);
                dependencyDetails.put("subCatID",sub_catId);
                // getDeDetails receives the details object already filled with org, report, type
                // and sub-category, then nests its result back into that same object.
                JSONObject dependencyExceptionDetails = DependencyChecker.getInstance().getDeDetails(de, dependencyDetails ,"audit");
                dependencyDetails.put("dependencyExceptionDetails", dependencyExceptionDetails);
                returnListMap.put("dependencyDetails", dependencyDetails);
                result = flag;
            } catch (JSONException e) {
                e.printStackTrace();
                result = flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dependencyDetails.put("dataCollectedOnce", false);
                dependencyDetails.put("taskDependency", taskDependency);
                returnListMap.put("dependencyDetails", dependencyDetails);
                result = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        } finally {
            // Runs on every path, the early return for a null dependency included. The map already
            // holds a reference to dependencyDetails, so the subCatID added here appears in the
            // response.
            try {
                dependencyDetails.put("subCatID",sub_catId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * API for returning CV config and processed input values of an audit report.
     * Parameter - { "reportId": 10003, "orgId": 14, "inputValues": { "specificTestID" : 12, ...} }
     * @param request
     */
    public void getCustomView(HttpServletRequest request, HttpServletResponse response) {
        // The report's CV config and the processed input values are built from the same
        // ReportParams parsed out of the request.
        try {
            logger.log(Level.INFO, "ReportHandler::getCustomView() Method started");
            HashMap<String, Object> returnListMap = new HashMap<>();
            Map<String, String> inputValues = new HashMap<>();
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            reportReqData.put("isEmberAPI", true);
            ReportParams reportReqParams = new ReportParams(reportReqData);
            DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId(), true);
            returnListMap.put("cvConfig",CustomViewUtil.getCustomViewConfig(reportReqParams, true));
            // Wraps the processed input map in a JSONObject, which converts the map's entries into
            // JSON members.
            returnListMap.put("inputValues", new JSONObject(ReportUtil.getProcessedInputValues(reportReqParams.getInputValues())));
            logger.log(Level.CONFIG, "ReportHandler::getCustomView() Method completed, return value - " + returnListMap);
            JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(new HashMap(returnListMap)));

        } catch (Exception ex) {
            ex.printStackTrace();
            sendErrorResponse(response);
        }
    }

    /**
     * An empty JSON object skips the update. On success the response body is an empty JSON object.
     */
    public void saveView(HttpServletRequest request, HttpServletResponse response) {
        JSONObject map = new JSONObject();
        try {
            JSONObject paramString = new JSONObject(request.getParameter("JSONString"));
            if(paramString.length() > 0) {
                // Save view table data
                AuditCVGenerator.getInstance().updateView(paramString);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            sendErrorResponse(response);
            // Returns right after sendError so that no second response is written to the same
            // request.
            return;
        }

        JsonResponse.getInstance().sendResponse(response, map.toString());
    }

    public void deleteView(HttpServletRequest request, HttpServletResponse response) {
        JSONObject map = new JSONObject();
        try {
            JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
            // A missing cvId makes parseLong(null) throw NumberFormatException, so the request
            // ends as a 500.
            Long cvId = Long.parseLong(reportReqData.optString("cvId",null));
            if(cvId != null) {
                AuditCVGenerator.getInstance().deleteView(cvId);
                map.put("STATUS_MESSAGE","Successfully dateled the view");
            }
        } catch(Exception e) {
            e.printStackTrace();
            sendErrorResponse(response);
            return;
        }
        // On success the body carries STATUS_MESSAGE. It is reached only when no exception was
        // thrown above.
        JsonResponse.getInstance().sendResponse(response,map.toString());
    }

    /**
     * Sends a bare 500 with no body. If sendError itself fails, for example because the response
     * is already committed, the exception is only printed.
     */
    private void sendErrorResponse(HttpServletResponse response) {
        try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
