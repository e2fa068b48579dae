/*
 * DispatchAction whose two handlers are chosen by method name: one renders a chart for one graph,
 * the other fetches a page of report rows. Both parse the JSON "params" parameter into
 * ReportParams and load the report's DataObject. They then build a filter criteria string with
 * FilterUtil and add the resulting parameterizedTable JSON to the input values before querying.
 * Exceptions inside each try block are printed and swallowed, so each handler still forwards to
 * its view, with request attributes set only if the whole block completed.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.util.FilterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ReportGraphAction extends DispatchAction{
	
	public ActionForward getReportGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String graphURL = "";
		String forwardTo = new String("graphFrame");
		String paramString = request.getParameter("params");
		// graphId is parsed outside the try, so a missing or non-numeric value throws
		// NumberFormatException out of the handler instead of being swallowed.
		long graphId = Long.parseLong(request.getParameter("graphId"));
		
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale()); 
			ReportParams reportReqParams = new ReportParams(json); 
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));	
			JSONObject parameterizedTable = new JSONObject();
			// FilterUtil fills parameterizedTable as a side effect; the serialized table must be
			// put into inputValues before getGraphDetails and generateGraph, which both receive
			// that map.
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, reportReqParams.getFilterInputs(), false, parameterizedTable);
			Map<String, String> inputValues = reportReqParams.getInputValues();
			inputValues.put("parameterizedTable", parameterizedTable.toString());
			Map<String, Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, reportReqParams.getCurrentCvId(), graphId,inputValues,null,filterCriteria);
			graphURL = DefaultGraphGenerator.generateGraph(rb, graphMap,false,inputValues);
			
			// Set only on success, so after a failure the graphFrame view gets no graphURL
			// attribute.
			request.setAttribute("graphURL", graphURL);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return mapping.findForward(forwardTo);
	}
	
	public ActionForward reportGraphData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		
		String paramString = request.getParameter("params");
		// The defaults are replaced from ReportParams before any use; if parsing fails, the catch
		// skips every setAttribute, so they never reach the view.
		long reportId = 1L;
		long cvId = 1L;
		long graphOptId = 0L;
		List<List<Object>> reportsList = new ArrayList<List<Object>>();

		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());			
			ReportParams reportReqParams = new ReportParams(json);
			reportId = reportReqParams.getReportId();
			cvId = reportReqParams.getCurrentCvId();		
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));		
			List<Map<String,Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
			int count = 0;
			
			Map<String, Map<String, String>> filterInputs = reportReqParams.getFilterInputs();
			JSONObject parameterizedTable = new JSONObject();
			String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, false, parameterizedTable);
			// Stored back on reportReqParams because the in-memory path receives only that object
			// and must see the same criteria.
			reportReqParams.setFilterCriteria(filterCriteria);
			Map<String, String> inputValues = reportReqParams.getInputValues();
			inputValues.put("parameterizedTable", parameterizedTable.toString());
			inputValues.put("orgId",String.valueOf(reportReqParams.getOrgId()));
			// The in-memory path takes count and rows from one result map; the count is read
			// through toString and parseInt, so any value whose text is an integer works.
			if(reportReqParams.getInMemory()){			
				HashMap inmemoryMap = InMemoryUtil.getResultValues(dataObject,cvId,reportReqParams);
				count = Integer.parseInt(inmemoryMap.get("reportsCount").toString());
				reportsList = (List<List<Object>>)inmemoryMap.get("reportsList");
			}
			else{
				String xColumnValue = reportReqParams.getXColumnValue();
				
				// The count query runs first, and rows are fetched, paged by fromIndex and range,
				// only when it is positive; otherwise reportsList stays the empty list created
				// above.
				count = ReportAPI.getRowsCount(dataObject, cvId,xColumnValue,inputValues,filterCriteria,columnList);
				if(count>0){
					reportsList = ReportAPI.getReportRows(rb, dataObject, reportId, cvId,xColumnValue,inputValues,filterCriteria, columnList,reportReqParams.getSortColumn(),reportReqParams.getSortOrder(),reportReqParams.getFromIndex(),reportReqParams.getRange());
				}
			}
		
			// These attributes are set together after both paths, so the view receives either all
			// of them or none.
			request.setAttribute("count", count);
			request.setAttribute("sortOrder", reportReqParams.getSortOrder());
			request.setAttribute("columnList", columnList);
			request.setAttribute("sortColumn", reportReqParams.getSortColumn());
			request.setAttribute("reportsList", reportsList);
			request.setAttribute("cvId", cvId);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return mapping.findForward("reportPageFrame");
	}
}
