/*
 * Struts dispatch handlers for monitoring reports, custom report views, dashboards and
 * test-connection checks. Each public method reads request parameters and calls report,
 * custom-view, audit or persistence helpers. It then either stores results as request attributes
 * and returns a named forward, or writes JSON or XML straight to the response. Most report
 * handlers take a "params" JSON string that ReportParams wraps to supply the report id, input
 * values, filters, dependency and forward target. The methods keep no instance state; the
 * session's "orgId" attribute, which getDashBoard fills when missing, is what the test-user and
 * PowerShell handlers later read.
 */
package com.calvodex.erp.client.monitor;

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
import com.calvodex.erp.server.exception.DashboardDependencyHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has no fields, so one instance can serve concurrent requests; DispatchAction chooses which
 * public method runs from the dispatch parameter named in the action mapping.
 */
public class MonitoringAction extends DispatchAction {
	/**
	 * <p>This Method is used invoke the Report header page</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward getReportHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			String repIdStr = request.getParameter("reportId");
			if(repIdStr == null) {
				// With no reportId parameter the category default is used; the returned string
				// must parse as a long below, or the catch sets status 500.
				repIdStr = AuditCategoryHandler.getDefaultReport(3);
			}
			String inputDays = request.getParameter("inputDays");
			if(inputDays != null) {
				// inputDays is passed through only when present, so the header page sees no
				// attribute rather than a null one.
				request.setAttribute("inputDays", inputDays);
			}
			// A non-numeric report id throws NumberFormatException here, which the catch turns
			// into status 500 before the forward is still returned.
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(Long.parseLong(repIdStr)));
			Row reportRow = dataObject.getFirstRow("Reports");
			request.setAttribute("reportName", (String) reportRow.get("REPORT_NAME"));
			request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
			request.setAttribute("isBookmarked",MyFavRepHandler.isBookmarked(repIdStr));
			request.setAttribute("reportId", repIdStr);
			
			/**
			 * TreeId -> passed as 0
			 * reportType => "Monitor" for monitoring reports
			 * **/
			Long repId = Long.parseLong(repIdStr);
			request.setAttribute("TreeId", 0L);
			request.setAttribute("reportType", "Monitor");
			// Configuration and schedule ids are looked up by the same numeric report id, so the
			// header page gets them next to the report name and bookmark flag.
			request.setAttribute("repConfId",AuditReportConfigView.getReportConfigId(repId));
			request.setAttribute("scheduleId", AuditReportScheduler.getScheduleId(repId));
		} catch (Exception e) {
			e.printStackTrace();
			// The forward below is returned even after a failure, so the header page renders with
			// whatever attributes were set before the exception.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward("monitorReportHeader");
	}
	
	/**
	 * <p> This method is used to get the report elements from the request and give the response back to request page</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward getReportConfiguration(ActionMapping mapping, ActionForm form,
												HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject reportElements = new JSONObject();
			// When reportId is absent the method falls back to report 1 rather than failing.
			long reportId = request.getParameter("reportId") != null ? Long.parseLong(request.getParameter("reportId")) : Long.valueOf(1L);
			String orgId = AuditReportConfigView.getOrgId(reportId);
			// requestMap must be a JSON object string; a malformed value throws and ends in status
			// 500 with no body written.
			JSONObject requestJSON = new JSONObject(request.getParameter("requestMap"));
			Map<String, String> requestMap = new HashMap<String, String>();
			// Copies each top-level key of requestMap into a flat String map, which is the form
			// the report and filter utilities take.
			Iterator it = requestJSON.keys();
			while(it.hasNext()) {
				String key = (String) it.next();
				requestMap.put(key, requestJSON.getString(key));
			}
			
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId));
			Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			// The report row is chosen by matching REPORT_ID rather than taking the first row of
			// the data object.
			Row reportRow = dataObject.getRow("Reports", crit);
			// The resolved input values feed both the inputValues entry and the mandatory-input
			// check two lines below, so both use the same values.
			Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle, reportId, orgId, reportRow, dataObject, requestMap, request);
			reportElements.put("inputValues", new JSONObject(inputValues));
			reportElements.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
			reportElements.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues));
			reportElements.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject)));
			reportElements.put("dependency", (String) reportRow.get("DEPENDENCY"));
			reportElements.put("isInputNeeded", (Boolean) reportRow.get("IS_INPUT_NEEDED"));
			// isInstant is true exactly when the report row has a HANDLER value, whatever that
			// value is.
			reportElements.put("isInstant", reportRow.get("HANDLER") != null);
			reportElements.put("forwardTo", (String) reportRow.get("TILE_NAME"));
			// The JSON object is the whole response body; the client reads inputValues,
			// filterInputs, the mandatory flags, dependency and forwardTo from it.
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(reportElements.toString());
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return mapping.findForward(null);
	}

	/**
	 * <p> This method is used to invoke the input and filter window</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */

	public ActionForward getReportElements(ActionMapping mapping, ActionForm form,
												HttpServletRequest request, HttpServletResponse response) {
		// params carries the serialized ReportParams JSON built by the client from the
		// configuration response.
		String paramString = request.getParameter("params");
		try {
		JSONObject json = new JSONObject(paramString);
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		ReportParams reportReqParams = new ReportParams(json);
		Map<String, String> inputValues = reportReqParams.getInputValues();
		String orgIdStr = inputValues.get("orgId");
		// orgId must be present in the input values and numeric; otherwise the exception skips
		// every attribute below and only a stack trace is printed.
		long orgId = Long.parseLong(orgIdStr);
		// Input elements and filters are loaded only when checkDependency passes; otherwise the
		// page gets just the filter values, inputs and dependency details, plus any
		// DependencyException attribute set by the check.
		if(checkDependency(request, orgId, reportReqParams))
		{
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			request.setAttribute("inputElements", ReportInputUtil.getInputElements(resourceBundle, dataObject, inputValues));
			request.setAttribute("filterList", FilterUtil.getFilterDetails(dataObject, orgIdStr, null));
		}
		request.setAttribute("filterValues", reportReqParams.getFilterInputs());
		request.setAttribute("inputValues", inputValues);
		request.setAttribute("reportType", "Monitor");
		request.setAttribute("dependencyType", reportReqParams.getDependency());
		request.setAttribute("reportId", reportReqParams.getReportId());
		} catch(Exception e) {
			// No status code is set on failure, so the reportElements forward is rendered even
			// when parsing failed.
			e.printStackTrace();
		}
		return mapping.findForward("reportElements");
	}
	
	/**
	 * <p> This method is used to get the customising details of report</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward getCustomViewConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams reportReqParams = new ReportParams(json);
			JSONObject viewConfiguration = new JSONObject();
			// cvConfig and headerString are built from the same parsed params, so the header
			// matches the input values behind the view.
			viewConfiguration.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams));
			viewConfiguration.put("headerString", ReportUtil.getHeaderString(resourceBundle, reportReqParams.getInputValues()));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(viewConfiguration.toString());
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Returning null tells Struts the response is complete, so the JSON written above is all
		// the client receives.
		return null;
	}

	/**
	 * <p> This method is used to invoke the customising header window</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward getCustomViewHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		String forwardTo = "customViewHeader";
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			// The custom views listed depend on both the report's data object and the request's
			// input values.
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
		    request.setAttribute("cvList", cvList);
		    // The category id is resolved from the report id so the header page can place the
		    // report in its audit category.
		    request.setAttribute("categoryId", AuditReportConfigCreator.getCategoryId(reportReqParams.getReportId()));
		    request.setAttribute("reportId", reportReqParams.getReportId());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardTo);
	}
	
	/**
	 * <p> This method is used to invoke Custom view UI</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward getCustomViewUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		// The forward target comes from the params JSON, so the caller chooses the page; if
		// parsing fails before it is read, findForward is given null.
		String forwardTo = null;
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			forwardTo = reportReqParams.getForwardTo();
			DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()));
			// Loads the same custom-view list as getCustomViewHeader, and also passes the input
			// values through for the view page.
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
			request.setAttribute("cvList", cvList);
			request.setAttribute("inputValues", reportReqParams.getInputValues());
			request.setAttribute("reportId", reportReqParams.getReportId());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardTo);
	}
	
	/**
	 * <p> This method is used to save the configurations of customised column of report</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward saveView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		try {
			// With no params parameter nothing is saved and no error is reported.
			if(paramString != null) {
				ResourceBundleMgr.getInstance().getBundle(request.getLocale());
				JSONObject json = new JSONObject(paramString);	
				// The whole parsed JSON is handed to updateView, which takes the view definition
				// from it.
				AuditCVGenerator.getInstance().updateView(json);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * <p> This method is used delete the configuration of customised column of report</p>
	 * @param mapping struts mapping 
	 * @param form struts form
	 * @param request servlet request
	 * @param response servlet response
	 * @return ActionForward action forward action of this action mapping
	 */
	public ActionForward deleteView(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// cvId must be present and numeric; a missing or bad value throws
			// NumberFormatException, which is only printed, and nothing is deleted.
			Long cvId = Long.parseLong(request.getParameter("cvId"));
			if(cvId != null) {
				AuditCVGenerator.getInstance().deleteView(cvId);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Returns true when the report has no dependency or its handler's checkStatus passes. On
	 * DependencyException it stores the exception and a DataCollected flag on the request and
	 * returns that flag, so a report whose data was collected at least once still loads. Any other
	 * exception gives false.
	 */
	private boolean checkDependency(HttpServletRequest request, long orgId, ReportParams reportObj) {
		
		String dependency = reportObj.getDependency();
		if(dependency != null) {
			try {
				DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency);	
				// The type-id map for the report tells the dependency handler which object types
				// to check for this organization.
				HashMap typeIdMap = AuditMonitorProcessor.getTypeIdMap(reportObj.getReportId());
				handler.checkStatus(orgId, typeIdMap);
				return true;
			} catch(DependencyException de) {
				request.setAttribute("DependencyException", de);
				// isDataCollectedOnce gets the exception, dependency name and org, so the answer
				// is specific to that failure and organization.
				boolean dataCollectedOnce = DependencyChecker.getInstance().isDataCollectedOnce(de, dependency, orgId);
				request.setAttribute("DataCollected", dataCollectedOnce);
				return dataCollectedOnce;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		} else{
			return true;
		}
	}
	
	/**
	 * Resolves the organization into the session, copies the time-range and object parameters into
	 * request attributes, and looks up the layout's tab and optional report name and description
	 * before forwarding to one of two dashboard pages.
	 */
	public ActionForward getDashBoard(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
    {

    	  String LayoutName=request.getParameter("layoutName");
    	  String isExch=request.getParameter("isexchange");
          String duration=request.getParameter("duration");
          String inputDays = request.getParameter("inputDays");
          String timeduration = request.getParameter("timeduration");
          String fromduration=request.getParameter("from");
          String startTime=request.getParameter("startTime");
          String objectId=request.getParameter("selectedObjectId");
          String toduration=request.getParameter("to");
          String endTime=request.getParameter("endTime");
          String serverId=request.getParameter("serverId");
          String monitorName=request.getParameter("monitorName");
    	 try
    	   {
    		 HttpSession session=request.getSession();
    		 String selectedOrgId=request.getParameter("orgId");
             // An explicit orgId parameter always overwrites the session value; without one, an
             // existing session value is kept and the default org is stored only when none exists.
             if(selectedOrgId!=null)
             {
             	session.setAttribute("orgId",selectedOrgId);
             }
             else if(session.getAttribute("orgId") == null)
             {
             	selectedOrgId=OrgSettingsUtil.getDefaultOrgId().toString();
              session.setAttribute("orgId",selectedOrgId);
         }
          
    		   request.setAttribute("layoutName",LayoutName);
      		   if(objectId!=null)
    		   {
    	       request.setAttribute("objectId",objectId);
    		   }
    		   // Duration precedence is duration, then timeduration, then inputDays; for example
    		   // with no duration, timeduration "7" and inputDays "30", the attribute becomes "7".
    		   if(duration != null) {
    		     request.setAttribute("duration", duration);
    		     } else if(timeduration != null) {
    		       request.setAttribute("duration", timeduration);
    		     } else if(inputDays != null) {
    		       request.setAttribute("duration", inputDays);
    		     }
    		     // from prefers the "from" parameter over startTime, and the block below does the
    		     // same for "to" over endTime; with neither, no attribute is set.
    		     if(fromduration != null){
    		   request.setAttribute("from",fromduration);
      		   }else if(startTime!=null)
    		   {
    		   request.setAttribute("from",startTime);
    		   }
    		   if(toduration != null){
        	   request.setAttribute("to",toduration);
    		   }else if(endTime!=null)
    		   {
        	   request.setAttribute("to",endTime);
    		   }
    		   if(serverId!=null)
    		   {
    	       request.setAttribute("serverId",serverId);
    		   }
    		   if(monitorName!=null)
    		   {
    	       request.setAttribute("monitorName",monitorName);
    		   }
    		   // The layout is found by its name; any lookup failure here jumps to the catch, sets
    		   // status 500 and leaves tabId and the report details unset.
    		   DataObject dobj=CommonUtil.getPersistence().get("ADSLayout",new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"),LayoutName,QueryConstants.EQUAL)); 
               Row row=dobj.getFirstRow("ADSLayout");
               Long layoutId=(Long)row.get("LAYOUT_ID");
   		 	   
   		 	   dobj=CommonUtil.getPersistence().get("ADSLayoutTabs",new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),layoutId,QueryConstants.EQUAL)); 
               // Only the first tab row of the layout is used for tabId.
               row=dobj.getFirstRow("ADSLayoutTabs");	
               Long tabId=(Long)row.get("TAB_ID");
   		 	   request.setAttribute("tabId",tabId);
   		 	   request.setAttribute("TreeId", 0L);	 	   
   		
   		 	  dobj=CommonUtil.getPersistence().get("DashboardReports",new Criteria(Column.getColumn("DashboardReports", "LAYOUT_NAME"),LayoutName,QueryConstants.EQUAL)); 
              row=dobj.getRow("DashboardReports");
              // A dashboard with no DashboardReports row is still shown, just without a display
              // name or description.
              if(row!=null)
              {
              String displayName=(String)row.get("REPORT_NAME");
        	   String descr=(String)row.get("DESCRIPTION");
        	   request.setAttribute("displayName",displayName);
        	   request.setAttribute("description",descr);
              }
    		   }
    	
    	  catch(Exception e)
          {
          	e.printStackTrace();
          	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          }
    	 // Any non-null isexchange value, even after an error above, selects the alternate
    	 // dashboard forward.
    	 if(isExch!=null)
    		{
    		 return mapping.findForward("monitornigExcDashboard");
    		}
    	
    	return mapping.findForward("monitoringdashboard"); 
    } 
    
    
    public ActionForward getDashboardTabs(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
    {
    	try
  	   {
  		   
  		
       // The object and objectType parameters are exposed under the names objectId and
       // objectTypeSelected that the tabs page reads.
       String objectType=request.getParameter("objectType");
       String objectId=request.getParameter("object");
       
       request.setAttribute("objectTypeSelected",objectType);
       request.setAttribute("objectId",objectId);
    	   
  	   }
  	
  	  catch(Exception e)
        {
        	e.printStackTrace();
        }
  	return mapping.findForward("monitoringdashboardtabs"); 
    }
    public ActionForward getGraphDetails(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
    {
    	 // graph_opt_id is required and numeric; this method has no try block, so a missing or bad
    	 // value throws out of the action to Struts.
    	 Long graph_opt_id = Long.parseLong(request.getParameter("graph_opt_id"));
 	     String objectName = (request.getParameter("objectName"));
 	     String orgId = request.getParameter("orgId");
 	     String from = request.getParameter("from");
 	     String to = request.getParameter("to");
 	     String objectId = request.getParameter("objectId");
 	     // The remaining parameters are passed as raw strings, null when absent, and DashboardUtil
 	     // builds the table rows from them.
 	     ArrayList<LinkedHashMap<Object, Object>> tableData = DashboardUtil.getGraphDetails(graph_opt_id,
                objectName, orgId, from, to, objectId);
 	     request.setAttribute("graphtableData", tableData);
 	     return mapping.findForward("graphTableData");
    }
    
    /**
     * With actionType createTestUser it runs the dependency check and writes an XML status. With
     * createTestUserFailure it forwards to the dependency-checker page. Any other non-null
     * actionType writes an XML "failed" status. With no actionType it loads the organization's
     * test user name and forwards to the page.
     */
    public ActionForward testUserHandling(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response) 
    
    {
    	String actionType = request.getParameter("actionType");
    	String testUserName = "";
    	HttpSession session=request.getSession();
    	String status = "failed";
    	String message = "";
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        if(actionType != null) 
        {
        	if(actionType.equalsIgnoreCase("createTestUser") ) 
        	{
        		try{	
        			String paramString = request.getParameter("params");
        			JSONObject json = new JSONObject(paramString);
			
				HashMap<String, Object> inputs = new HashMap();
						 
				// The organization comes from the session attribute set by getDashBoard, not from
				// the request, so that handler must have run earlier in the session.
				String sessionOrgId = (String) session.getAttribute("orgId");
				inputs.put("orgId", sessionOrgId);
				// USERNAME and PASSWORD must both be in params; if either is missing json.get
				// throws, the catch runs and the status stays "failed".
				inputs.put("PASSWORD", json.get("PASSWORD"));
				inputs.put("USERNAME", json.get("USERNAME"));
				
				DashboardDependencyHandler exceptionhandler = new DashboardDependencyHandler();
				// checkActions gets the action type plus the org, user name and password map; only
				// a true result changes the status to "success".
				boolean returnvalue =  exceptionhandler.checkActions(actionType, inputs);	
				if(returnvalue) {
					status = "success";
				}
				else {
					request.setAttribute("type", "453");
					status = "failed";
					
					}	
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}	
        	else if(actionType.equalsIgnoreCase("createTestUserFailure")) 
        	{
        		request.setAttribute("testUserName", "");
				request.setAttribute("type", "453");
        	return mapping.findForward("testuserdependencychecker");	
        	}
        	// Reached for createTestUser and for unrecognised action types; in the second case the
        	// status is still the initial "failed".
        	setStatusXMLElement(response, status);
        	return mapping.findForward("null");
        }
		// Runs only when no actionType was given.
		String sessionOrgId = (String) session.getAttribute("orgId");	
		try {
		Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), sessionOrgId, QueryConstants.EQUAL);

    	DataObject dataDO = CommonUtil.getPersistence().get("Organizations", criteria);
    	Row orgRow = dataDO.getRow("Organizations");
    	// Any failure in the organization lookup, including a missing row or TEST_USERNAME value,
    	// leaves testUserName as the empty string set at the start.
    	testUserName = orgRow.get("TEST_USERNAME").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setAttribute("testUserName", testUserName);
		// The page gets type "452" here, while the createTestUser and createTestUserFailure
		// branches above use "453".
		request.setAttribute("type", "452");
		return mapping.findForward("page");
    }
    
    /**
     * Same dispatch pattern as testUserHandling, but for a PowerShell connection check. Only the
     * session org id is sent to checkActions, and the page is shown with an empty test user name
     * and type "499" without any database lookup.
     */
    public ActionForward remotePowershellError(ActionMapping mapping, ActionForm form,
    		HttpServletRequest request, HttpServletResponse response)
    {
    	String actionType = request.getParameter("actionType");
    	HttpSession session=request.getSession();
    	String status = "failed";
    	String message = "";
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        if(actionType != null) 
        {
        	if(actionType.equalsIgnoreCase("testPowershellConnection")) {
        		try{	
				HashMap<String, Object> inputs = new HashMap();
						 
				String sessionOrgId = (String) session.getAttribute("orgId");
				// As in testUserHandling, a null session orgId is passed on as is, since no
				// request parameter is consulted.
				inputs.put("orgId", sessionOrgId);
				
				DashboardDependencyHandler exceptionhandler = new DashboardDependencyHandler();
				boolean returnvalue =  exceptionhandler.checkActions(actionType, inputs);	
				if(returnvalue) {
					status = "success";
				}
				else {
					request.setAttribute("type", "499");
					status = "failed";
					}	
				}
				catch (Exception e) {
					e.printStackTrace();
				}}
        	else if(actionType.equalsIgnoreCase("testPowershellConnectionFailure")) {
        		request.setAttribute("testUserName", "");
				request.setAttribute("type", "499");
        		return mapping.findForward("testuserdependencychecker");
        	}
        	// Reached for testPowershellConnection and for unrecognised action types, which keep
        	// the initial "failed" status.
        	setStatusXMLElement(response, status);
        	return mapping.findForward("null");
        }
		// With no actionType the page is shown directly, without running any connection check.
		request.setAttribute("testUserName", "");
		request.setAttribute("type", "499");
		return mapping.findForward("page");
    }
    
    /**
     * Builds a DOM of a data element holding a single status element whose status attribute
     * carries the given value, and writes it to the response as text/xml. Failures are only
     * printed, so the caller still returns its forward.
     */
    private static void setStatusXMLElement(HttpServletResponse response, String status) {
		ByteArrayOutputStream outNode=null;
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
			factory.setValidating(true);
			DocumentBuilder builder=factory.newDocumentBuilder();	
			Document document = builder.newDocument();
			Element data = document.createElement("data");
			document.appendChild(data);
			Element statusElement=document.createElement("status");
			statusElement.setAttribute("status",status);
			data.appendChild(statusElement);

			response.setContentType("text/xml");
			// Only the data element is the transform source, and the default XML output adds a
			// declaration before it.
			DOMSource source = new DOMSource(data);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The declared encoding is taken from the JVM's file.encoding property rather than
			// from the response's character encoding.
			transformer.setOutputProperty("encoding",System.getProperty("file.encoding"));
			outNode=new ByteArrayOutputStream();
			StreamResult result = new StreamResult(outNode);
			transformer.transform(source, result);
			PrintWriter writer=response.getWriter();
			// print(Object) writes outNode.toString(), which decodes the buffered bytes with the
			// platform default charset before the writer re-encodes them.
			writer.print(outNode);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
