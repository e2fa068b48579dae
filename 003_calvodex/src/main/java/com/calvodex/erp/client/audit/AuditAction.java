/*
 * Serves the audit report screens. The header call decides which report to show. The configuration
 * call returns the report's resolved inputs and flags as JSON. The elements call builds input and
 * filter widgets once a data-collection dependency check passes. The custom view calls list, save
 * and delete saved views. Most calls wrap the params JSON in ReportParams and load the report's
 * DataObject through ReportAPI by its id.
 */
package com.calvodex.erp.client.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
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
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.FilterUtil;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatch action for the audit report pages. Methods returning null write JSON straight to the
 * response, and the others fill request attributes and forward to a tile. Every method prints
 * exceptions; the header, configuration, custom view UI, save and delete calls also answer a
 * failure with status 500.
 */
public class AuditAction extends DispatchAction {

	/**
	 * Resolves the report for the header. It uses the reportId parameter, or else the default
	 * audit report. If neither exists, it forwards to createReport with TreeId 3 and a category id
	 * taken from the CategoryId parameter or the org's default sub-category. Otherwise it loads
	 * the report row and sets the name, bookmark state, config id and schedule id, with TreeId 0,
	 * for the header tile.
	 */
	public ActionForward getReportHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {			
			String repIdStr = request.getParameter("reportId");
			if(repIdStr == null) {		
				repIdStr = AuditCategoryHandler.getDefaultReport(1);
				if(repIdStr == null) {
					String catId = request.getParameter("CategoryId");
					request.setAttribute("TreeId", 3L);
					if(catId == null) {		
						HttpSession session = request.getSession();
						// Needs a numeric orgId string in the session. If it is absent, parseLong
						// throws, and the request ends at the header forward with status 500.
						catId = AuditReportConfigView.getDefaultSubCategoryId(Long.parseLong((String) session.getAttribute("orgId")), 1L).toString();
					}
					request.setAttribute("CategoryId", catId);	
					return mapping.findForward("createReport");	
				}	
			}
			// A non-numeric reportId throws here. The header forward then goes out with status 500
			// and no report attributes.
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(Long.parseLong(repIdStr)));
			Row reportRow = dataObject.getFirstRow("Reports");
			request.setAttribute("reportName", (String) reportRow.get("REPORT_NAME"));		
			request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
			request.setAttribute("isBookmarked", MyFavRepHandler.isBookmarked(repIdStr));
			request.setAttribute("reportId", repIdStr);		
			Long repId = Long.parseLong(repIdStr);
			request.setAttribute("TreeId", 0L);
			request.setAttribute("reportType", "Audit");
			request.setAttribute("repConfId", AuditReportConfigView.getReportConfigId(repId));
			request.setAttribute("scheduleId", AuditReportScheduler.getScheduleId(repId));
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward("auditReportHeader");
	}

	/**
	 * Returns JSON describing the report: the resolved input values, filter inputs, whether all
	 * mandatory inputs are present, the mandatory input list, and the dependency, input-needed,
	 * instant and tile fields from the report row. isInstant is true whenever the row has a
	 * handler.
	 */
	public ActionForward getReportConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());                                                       
			JSONObject reportElements = new JSONObject();		
			// Without a reportId parameter, the report defaults to id 1. The Long in the ternary
			// is unboxed, so reportId is a primitive.
			long reportId = request.getParameter("reportId") != null ? Long.parseLong(request.getParameter("reportId")) : new Long(1L);
			String orgId = AuditReportConfigView.getOrgId(reportId);
			// requestMap must be a JSON object. Each of its keys is copied into a plain string map
			// that the report utilities take.
			JSONObject requestJSON = new JSONObject(request.getParameter("requestMap"));
			Map<String, String> requestMap = new HashMap<String, String>();
			Iterator it = requestJSON.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				requestMap.put(key, requestJSON.getString(key));
			}
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
			Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			Row reportRow = dataObject.getRow("Reports", crit);
			// Input values are resolved from the request map together with the report row and the
			// report's organisation. The mandatory-input check just below depends on them.
			Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle, reportId, orgId, reportRow, dataObject, requestMap, request);
			reportElements.put("inputValues", new JSONObject(inputValues));
			reportElements.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
			reportElements.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues));
			reportElements.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject)));
			reportElements.put("dependency", (String) reportRow.get("DEPENDENCY"));
			reportElements.put("isInputNeeded", (Boolean) reportRow.get("IS_INPUT_NEEDED"));
			reportElements.put("isInstant", reportRow.get("HANDLER") != null);
			reportElements.put("forwardTo", (String) reportRow.get("TILE_NAME"));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(reportElements.toString());     
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Fills the report elements tile. The input and filter widgets are built only when
	 * checkDependency passes. The org, filter, input, report type and dependency attributes are
	 * set either way, so the tile can show a dependency state instead of widgets.
	 */
	public ActionForward getReportElements(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString  = request.getParameter("params");
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams reportReqParams = new ReportParams(json);
			Map<String, String> inputValues = reportReqParams.getInputValues();
			String orgIdStr = inputValues.get("orgId");
			// A missing or non-numeric orgId throws here. The exception is only printed, and the
			// forward still happens with none of the attributes set.
			long orgId = Long.parseLong(orgIdStr);
			if (checkDependency(request, orgId, reportReqParams)) {
				DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
				request.setAttribute("inputElements", ReportInputUtil.getInputElements(resourceBundle, dataObject, inputValues));
				request.setAttribute("filterList", FilterUtil.getFilterDetails(dataObject, orgIdStr, null));
			}
			request.setAttribute("organisationId", orgIdStr);
			request.setAttribute("filterValues", reportReqParams.getFilterInputs());
			request.setAttribute("inputValues", inputValues);
			request.setAttribute("reportType", "Audit");
			request.setAttribute("dependencyType", reportReqParams.getDependency());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("reportElements");
	}

	/**
	 * Returns JSON holding the custom view configuration and a header string built from the input
	 * values. Failures are only printed, so the client gets an empty body with the default status.
	 */
	public ActionForward getCustomViewConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString  = request.getParameter("params");
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());                                                       
			ReportParams reportReqParams = new ReportParams(json);
			JSONObject viewConfiguration = new JSONObject();
			viewConfiguration.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams));
			viewConfiguration.put("headerString", ReportUtil.getHeaderString(resourceBundle, reportReqParams.getInputValues()));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(viewConfiguration.toString());         
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets the report's custom view list, its category id and its id for the customViewHeader
	 * tile. The forward target is fixed, so a failure still reaches that tile, with whatever
	 * attributes were set before it.
	 */
	public ActionForward getCustomViewHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString  = request.getParameter("params");
		String forwardTo = "customViewHeader";
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			// The views are chosen from the report's DataObject together with the current input
			// values.
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
			request.setAttribute("cvList", cvList);
			request.setAttribute("categoryId", AuditReportConfigCreator.getCategoryId(reportReqParams.getReportId()));
			request.setAttribute("reportId", reportReqParams.getReportId());   
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardTo);
	}


	/**
	 * Forwards to the tile named by the forwardTo field inside params, with the report's custom
	 * views, input values and id. If parsing fails before that field is read, forwardTo stays
	 * null, and that null is what findForward receives.
	 */
	public ActionForward getCustomViewUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString  = request.getParameter("params");
		String forwardTo = null;
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());  
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			forwardTo = reportReqParams.getForwardTo();
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
			request.setAttribute("cvList", cvList);
			request.setAttribute("inputValues", reportReqParams.getInputValues());
			request.setAttribute("reportId", reportReqParams.getReportId());
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward(forwardTo);
	}

	/**
	 * Stores a custom view by passing the whole params JSON to AuditCVGenerator.updateView.
	 */
	public ActionForward saveView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString  = request.getParameter("params");
		try {
			// Without params nothing is saved. The response body stays empty; a failure answers 500.
			if(paramString != null) {
				ResourceBundleMgr.getInstance().getBundle(request.getLocale());  
				JSONObject json = new JSONObject(paramString);                                                        
				AuditCVGenerator.getInstance();                                                        
				AuditCVGenerator.updateView(json);                                                    
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Deletes the custom view whose id is in the cvId parameter. The response body is always
	 * empty.
	 */
	public ActionForward deleteView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try{
			// A missing or non-numeric cvId throws here, nothing is deleted and the answer is 500.
			Long cvId = Long.parseLong(request.getParameter("cvId"));
			if(cvId != null){
				AuditCVGenerator.getInstance();
				AuditCVGenerator.deleteView(cvId);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Tells whether the report's data dependency is met for the org, and returns true when the
	 * report has none. The handler registered for the dependency name checks the org against the
	 * report's type-id map. A DependencyException is stored on the request with a DataCollected
	 * flag, and the return value is the exception's own data-collected flag. Any other failure
	 * counts as not met.
	 */
	private boolean checkDependency(HttpServletRequest request, long orgId, ReportParams reportObj)
	{
		String dependency = reportObj.getDependency();
		if(dependency == null)
		{
			return true;
		}
		try
		{
			DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);
			HashMap typeIdMap = AuditMonitorProcessor.getTypeIdMap(reportObj.getReportId());
			handler.checkStatus(orgId,typeIdMap);
			return true;
		} catch(DependencyException de)
		{
			request.setAttribute("DependencyException", de);
			boolean dataCollectedOnce =DependencyChecker.getInstance().isDataCollectedOnce(de,dependency, orgId);
			request.setAttribute("DataCollected", dataCollectedOnce);
			// The request attribute comes from the checker, but the return value comes from the
			// exception. The two can differ, and only the return value decides whether widgets are
			// built.
			return de.getDataCollectedOnce();
		} catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
