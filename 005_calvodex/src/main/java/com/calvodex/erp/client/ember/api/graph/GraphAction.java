/*
 * Answers chart and report requests by parsing the JSONString parameter and writing JSON through
 * JsonResponse. getGraphData passes the parsed request to GraphHandler and returns its result as
 * is. reportGraphData loads a report definition, works out its columns and filter criteria,
 * fetches the row count and one page of rows, and returns them with tab details and a flag telling
 * whether the report defines graph options. The class is a lazily created singleton without
 * request fields, and errors are printed and answered with status 500.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphAction {

    protected static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile GraphAction instance = null;

    public static GraphAction getInstance() {
        if (instance == null) {
            synchronized (GraphAction.class) {
                if (instance == null) {
                    instance = new GraphAction();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the action.
     */
    private GraphAction() {
    }

    public void getGraphData(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		JSONObject params = new JSONObject(request.getParameter("JSONString"));
    		JSONObject graph = GraphHandler.getGraph(request, params);
    		JsonResponse.getInstance().sendResponse(response, graph.toString());
    	}
        catch(Exception ex){
        	ex.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }    	
    }
    
    /**
     * The result maps are locals built fresh per call, so concurrent requests on the shared
     * singleton do not mix output. reportsList starts empty so that a report with no matching rows
     * still sends an empty reportRows list.
     */
    public void reportGraphData(HttpServletRequest request, HttpServletResponse response) {
    	long reportId = 1l;
    	long cvId = 1l;
    	long graphOptId = 0l;
    	List<JSONObject> reportsList = new ArrayList<JSONObject>();
    	HashMap<String, Object> returnListMap = new HashMap<String, Object>();
    	HashMap<String, Object> reportData = new HashMap<String, Object>();
    	HashMap<String, Object> tabDetails = new HashMap<String, Object>();
    	
    	try{
    		JSONObject reportReqData = new JSONObject(request.getParameter("JSONString"));
    		JSONObject reportInputParams = reportReqData.getJSONObject("reportInputParams");
    		ReportParams reportReqParams = new ReportParams(reportReqData);
    		String sortOrder=null;
    		String sortColumn=null;
    		sortColumn = reportReqParams.getSortColumn();
			sortOrder = reportReqParams.getSortOrder();
    		
    		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);	
    		reportId = reportReqParams.getReportId();
    		cvId = reportReqParams.getCurrentCvId();
    		DataObject dataObject = ReportAPI.getReportDataObject(reportId, true);
    		// columnList reflects the current sort and is used both for counting and for fetching
    		// rows. totalColumnsList holds every column of the view.
    		List<Map<String,Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId, sortColumn, sortOrder, true);
    		JSONArray totalColumnsList = CustomViewAPI.getAllColumns(dataObject, cvId);
    		int count = 0;
    		Map<String,Map<String,String>> filterInputs = reportReqParams.getFilterInputs();
    		// The filter string is built once and stored back on reportReqParams, so the in-memory
    		// path, which receives only the params object, sees the same filter as the direct
    		// queries.
    		String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject,filterInputs);
    		reportReqParams.setFilterCriteria(filterCriteria);
    		Map<String,String> inputValues = reportReqParams.getInputValues();
    		// In-memory reports get count and rows together from InMemoryUtil. The count arrives
    		// as an object under reportsCount and is parsed through its string form.
    		if(reportReqParams.getInMemory()) {
    			HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, reportReqParams);
    			count = Integer.parseInt(resultValues.get("reportsCount").toString());
    			reportsList = (List<JSONObject>) resultValues.get("reportsList");
    		} else {
    			String xColumnValue = reportReqParams.getXColumnValue();
    			count = ReportAPI.getRowsCount(dataObject, cvId, xColumnValue, inputValues, filterCriteria, columnList);
    			// Rows are fetched only for a positive count. With zero, reportsList keeps its
    			// empty initial value.
    			if(count > 0) {
    				reportsList = ReportAPI.getReportRowsEmber(resourceBundle,dataObject, reportId, cvId, reportReqParams.getSearchCriteria(),inputValues, filterCriteria, columnList, reportReqParams.getSortColumn(), reportReqParams.getSortOrder(), reportReqParams.getFromIndex(), reportReqParams.getRange());
    			}
    		}
    		String searchCriteria = reportReqParams.getSearchCriteria();
    		// A null searchCriteria gives isSearch false with an explicit null entry.
    		if(searchCriteria != null) {
    			tabDetails.put("isSearch", true);
    			tabDetails.put("searchCriteria", searchCriteria);
    		} else {
    			tabDetails.put("isSearch", false);
    			tabDetails.put("searchCriteria", null);
    		}
    		tabDetails.put("reportRowsCount", count);
    		tabDetails.put("sortOrder", reportReqParams.getSortOrder());
    		tabDetails.put("cvId", cvId);
    		tabDetails.put("sortColumn", reportReqParams.getSortColumn());
			reportData.put("reportRows", reportsList);
    		reportData.put("columnList", columnList);
    		reportData.put("totalColumnsList", totalColumnsList);
			boolean graphPresent = false;
    		// Any row in the definition's GraphOptions table marks the report as having a graph.
    		if(dataObject.getRows("GraphOptions").hasNext()){
    			graphPresent = true;
    		}
    		returnListMap.put("isGraph", graphPresent);
    		returnListMap.put("tabDetails", tabDetails);
    		// The request's top-level filterInputs are copied into the echoed reportInputParams,
    		// so the client gets its filter state back.
    		if(reportReqData.has("filterInputs")){
    			reportInputParams.put("filterInputs", reportReqData.getJSONObject("filterInputs"));
    		}
    		returnListMap.put("inputParams", reportInputParams);
    		returnListMap.put("REPORTDATA", reportData);
    		logger.log(Level.FINE, "ReportHandler::getReportData() Method completed, return value - "+returnListMap);
    		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object, Object>(returnListMap)));
		}catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }

}
