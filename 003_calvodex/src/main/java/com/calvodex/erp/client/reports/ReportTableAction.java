/*
 * Serves the report table screen through three handlers that Struts picks by the dispatch request
 * parameter. getReportData parses the JSON "params" into ReportParams, loads the report's
 * DataObject and the custom view's columns, and builds the filter criteria. It then gets a row
 * count and one page of rows, either from InMemoryUtil or from ReportAPI with an optional column
 * search. If the view has a grouping row, it also fetches grouping columns and switches to the
 * grouping page. customColumns shows a view's selectable columns, and saveTable stores a new
 * visible-column list for that view.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.util.SearchUtil;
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

/**
 * This class is used to view a table with some basic properties like sorting, 
 * renaming the column headers, etc. The table has the selected columns in the <code>Custom View</code>
 * of the sub-module.
 *
 */
public class ReportTableAction extends DispatchAction {
	
	/**
     * This method generates the HTML for the table with the application specific data depending on the <code>Custom View</code>.
     * 
     * @param	mapping
     *                The <code>ActionMapping</code> used to select this instance.
     * @param	form
     *                The <code>ActionForm</code> which is connected to this action class.
     * @param	request
     *                The <code>HttpServletRequest</code> made.
     * @param	response
     *                The <code>HttpServletResponse</code> returned.
     * @return	The <code>ActionForward</code> instance describing where and how to continue.
     */
	public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// The JSON text that ReportParams reads; every later value comes from it.
		String paramString = request.getParameter("params"); 
		// Names the grouping view that is looked up for the current custom view; a non-zero id
		// found for it turns on grouping below.
		String viewName = "GROUPING"; 
		String forwardTo = "reportPageFrame";
		long reportId = 1;
		long cvId=1;
		int count = 0;
		// Both lists start empty so the page still gets valid lists when no rows are fetched or no
		// grouping applies.
		List<List<Object>> reportsList = new ArrayList<List<Object>>();
		List<String> groupingColumnList = new ArrayList<String>();

		try{
			
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams reportReqParams = new ReportParams(json);
			reportId= reportReqParams.getReportId();
			cvId = reportReqParams.getCurrentCvId();
		   
		   AuditCVGenerator.getInstance();
		   Long uniqueID = AuditCVGenerator.getGroupingViewRow(cvId, viewName);
		   DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
		   
		   // The same column list is used for counting, fetching rows and rendering, so all three
		   // agree on the columns.
		   List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject,cvId);
		   
		   Map<String, Map<String, String>> filterInputs = reportReqParams.getFilterInputs();
		   String filterCriteria ="";
		   JSONObject parameterizedTable = new JSONObject();
		    	// parameterizedTable goes in empty and its string form is stored in inputValues
		    	// afterwards, so whatever the call puts into it reaches the later queries.
		    	filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, false, parameterizedTable);
		    // Stored on the params object because the in-memory path gets reportReqParams but not
		    // filterCriteria itself.
		    reportReqParams.setFilterCriteria(filterCriteria);
		   
		   Map <String,String> inputValues= reportReqParams.getInputValues();
		   inputValues.put("parameterizedTable", parameterizedTable.toString());
		   String searchCriteria= reportReqParams.getSearchCriteria();
		   // The in-memory result is one map; reportsCount is read through toString, so it may
		   // hold a number or a string.
		   if(reportReqParams.getInMemory()){
			   
			   HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, reportReqParams);
			   count = Integer.parseInt(resultValues.get("reportsCount").toString());
			   reportsList = (List<List<Object>>)resultValues.get("reportsList");
			   
		   }else{
					// A column search is built only when the params give no search criteria but
					// inputValues has searchText; the search adds to a copy of the parameterized
					// table, which then replaces the stored one.
					if (searchCriteria == null && inputValues.get("searchText") != null){
						JSONObject searchTable = new JSONObject(inputValues.get("parameterizedTable"));
						searchCriteria = SearchUtil.getColumnSearchCriteria(inputValues.get("searchText"), reportId, cvId, null, null, false, searchTable);
						inputValues.put("parameterizedTable", searchTable.toString());
					}
					// Counting comes first; rows are fetched only when count is positive,
					// otherwise reportsList stays empty.
					count = ReportAPI.getRowsCount(dataObject, 
						cvId,searchCriteria,inputValues, filterCriteria, columnList); 
				   
					if(count>0){
						// Fetches one sorted page that starts at fromIndex and holds at most range
						// rows.
						reportsList = ReportAPI.getReportRows(resourceBundle,dataObject,
								reportId,cvId,
								searchCriteria,
								  inputValues, filterCriteria,
								  columnList,
								  reportReqParams.getSortColumn(),
								  reportReqParams.getSortOrder(),reportReqParams.getFromIndex(),reportReqParams.getRange());
					}
				
		   }

		   
		   // Applies to both branches; a non-zero grouping id adds the grouping columns and sends
		   // the request to the grouping page instead of reportPageFrame.
		   if(uniqueID != 0){
			   	groupingColumnList = ReportAPI.getGroupingColumnList(uniqueID,dataObject,
					  cvId,searchCriteria, 
					  inputValues,
					  filterCriteria,
					  reportReqParams.getSortColumn(), reportReqParams.getSortOrder(),reportReqParams.getFromIndex(),reportReqParams.getRange());
			   	forwardTo="groupingPageFrame";
		   }
		   
		   
		   
		   // These attributes feed whichever page forwardTo names.
		   request.setAttribute("count", count);
		   request.setAttribute("sortOrder",reportReqParams.getSortOrder());
		   request.setAttribute("columnList", columnList);

		   request.setAttribute("sortColumn",reportReqParams.getSortColumn());
		   request.setAttribute("reportsList", reportsList);
		   request.setAttribute("groupingColumnList", groupingColumnList);
		   request.setAttribute("cvId", cvId);

		}catch(Exception e){
			e.printStackTrace();
			// Unlike the other handlers here, a failure is rethrown wrapped, so no forward
			// happens.
			throw new RuntimeException(e);
		}
		
		return mapping.findForward(forwardTo);
	}
	
	
	public ActionForward customColumns(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String forward=new String("customColumns");
		
		try{
			request.getSession();
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			DataObject dataObject = null;
			
			// reportId and cvId must be numeric; otherwise the exception is printed and the page
			// opens without any attributes.
			long reportId = Long.parseLong(request.getParameter("reportId"));
			dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
			long cvId = 0;
			cvId = Long.parseLong(request.getParameter("cvId"));
			
			Map<String, List<Map<String, Object>>> customColumnMap = ReportAPI.getCustomVisibleList(dataObject, cvId);
			
			request.setAttribute("customColumnMap", customColumnMap);
			request.setAttribute("reportId", reportId);
			request.setAttribute("cvId", cvId);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward(forward);
	}

	/**
	 * substring holds comma-separated column ids, for example "12,15,20", which becomes {12, 15,
	 * 20} in the same order. A bad entry fails before updateColumnList runs, so nothing is saved
	 * and no message is set.
	 */
	public ActionForward saveTable(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String forward=new String("customColumns");
		try{
			request.getSession();
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());

			Long reportId = Long.parseLong(request.getParameter("reportId"));
			long cvId = Long.parseLong(request.getParameter("cvId"));
			String substring=request.getParameter("substring");
			String[] col_id=substring.split(",");
			Long[] visibleColumns=new Long[col_id.length];
			for(int i=0;i<col_id.length;i++){
				visibleColumns[i]=new Long(col_id[i]);
			}

			CustomViewAPI.updateColumnList(cvId,visibleColumns);

			
						request.setAttribute("reportId", reportId);
						request.setAttribute("cvId", cvId);
						
						// Set only after updateColumnList returns normally.
						request.setAttribute("message", "Successfully Saved");
				
		}catch(Exception e){
		e.printStackTrace();
		}

		return mapping.findForward(forward);
		}
	
}
