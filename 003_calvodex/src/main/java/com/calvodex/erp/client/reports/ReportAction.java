/*
 * Serves the report and audit-monitor screens as a Struts dispatch action, with one public method
 * per request type. Each method reads request parameters or a JSON "params" string and calls the
 * report, category, custom-view and audit handlers. It then either stores results as request
 * attributes and forwards to a named view, or writes JSON to the response and returns null. The
 * chosen organisation id is kept in the session under "orgId": several methods read it as a
 * fallback and write it back, so later requests reuse the last organisation. generateReport may
 * start data gathering, and getTaskStatus and getDynamicUpdateDetails read a status updater back
 * by generation id.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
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
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.ObjectUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Struts DispatchAction, so a request parameter named in the action mapping chooses which
 * method runs, by name. Every handler keeps the four-argument ActionMapping, ActionForm, request,
 * response signature for that reason.
 */
public class ReportAction extends DispatchAction
{
	/**
	 * Fills the report header view with the category type, the id and name, the favourites
	 * category list and whether the report is bookmarked. Any failure, including a missing or
	 * non-numeric reportId, is only printed. The view is still forwarded, with whatever attributes
	 * were set before the failure.
	 */
	public ActionForward getReportHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			Long reportId = Long.parseLong(request.getParameter("reportId"));
			
			
			String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			request.setAttribute("reportType", reportType);
			request.setAttribute("reportId",reportId.toString());
			
			DataObject dataObject = ReportAPI.getReportDataObject(Long.parseLong(request.getParameter("reportId")));
			Row reportRow = dataObject.getFirstRow("Reports");
			request.setAttribute("reportName", (String) reportRow.get("REPORT_NAME"));
			request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
			// The bookmark lookup takes the raw reportId string, not the parsed Long.
			request.setAttribute("isBookmarked", MyFavRepHandler.isBookmarked(request.getParameter("reportId")));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return mapping.findForward("reportHeader");
	}

	/**
	 * Builds the JSON the client uses to set up a report run: resolved input values, filter
	 * inputs, mandatory-input status, the dependency type and flags from the report row. It writes
	 * straight to the response and returns null, so no view is forwarded. On any exception it sets
	 * status 500 instead.
	 */
	public ActionForward getReportConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

			JSONObject reportElements = new JSONObject();
			// Without a reportId the report with id 1 is used; the boxed value from new Long(1) is
			// unboxed into the primitive.
			long reportId = (request.getParameter("reportId") != null) ? Long.parseLong(request.getParameter("reportId")) : new Long(1);
			HttpSession session = request.getSession();
			// The organisation id is taken from the request first, then from the session; it stays
			// null if neither has one.
			String orgId = (request.getParameter("orgId") != null) ? request.getParameter("orgId") : (String) session.getAttribute("orgId");
			Long customorg = null;
			customorg = AuditCategoryHandler.getcustomorgID(reportId);
			// A report bound to a custom organisation overrides any org the caller asked for. The
			// overriding id is then what gets saved to the session just below.
			if (customorg != null)
			{
				orgId = customorg.toString();
			}
			session.setAttribute("orgId", orgId);
			// Flattens the JSON object in the requestMap parameter into a string map. If the
			// parameter is missing or malformed, parsing fails and the request ends with status
			// 500.
			JSONObject requestJSON = new JSONObject(request.getParameter("requestMap"));
			Map<String, String> requestMap = new HashMap<String, String>();
			for (Iterator it = requestJSON.keys();it.hasNext();) {
				String key = (String) it.next();
				requestMap.put(key, requestJSON.getString(key));
			}
			
			
			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			// Picks the row whose REPORT_ID matches, rather than taking the first row of the
			// Reports table.
			Criteria crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			Row reportRow = dataObject.getRow("Reports", crit);
			Map<String, String> inputValues = ReportUtil.initializeInputValues(resourceBundle,reportId,orgId,reportRow,dataObject,requestMap,request);

			String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			// For the "O365" category type, the account id is resolved like orgId: request, then
			// session, then the default account. It is added to the inputs and saved back to the
			// session.
			if (reportType.equalsIgnoreCase("O365")) {
				String accountId = (request.getParameter("accountId") != null) ? request.getParameter("accountId") : (String) session.getAttribute("accountId");
				if (accountId == null) {
					accountId = O365AccountUtil.getDefaultAccountId().toString();
				}
				inputValues.put("accountId", accountId);
				session.setAttribute("accountId",accountId.toString());
			}
			// A searchText sent by the client overrides any searchText value that initialisation
			// produced.
			if(requestMap.get("searchText")!=null){
				inputValues.put("searchText", requestMap.get("searchText"));
			}

			reportElements.put("inputValues", new JSONObject(inputValues));
			reportElements.put("filterInputs", new JSONObject(ReportFilterUtil.getFilterInputs(requestMap)));
			// Reports whether every mandatory input already has a value; the mandatory parameter
			// list itself is sent alongside it.
			reportElements.put("isMandatoryInputsAvailable", ReportUtil.checkForMandatoryInputs(dataObject, inputValues));
			reportElements.put("mandatoryInputs", new JSONArray(ReportParamsAPI.getMandatoryInputParams(dataObject)));

			String dependency = null;
			// The dependency type is only looked up when the report row names a dependency.
			// JSONObject.put with a null value removes the key, so the client then gets no
			// "dependency" field at all.
			if (reportRow.get("DEPENDENCY") != null) {
				dependency = DependencyChecker.getInstance().getDependencyType((String) reportRow.get("DEPENDENCY"), Long.parseLong(orgId));
			}
			reportElements.put("dependency", dependency);
			reportElements.put("isInputNeeded", (Boolean) reportRow.get("IS_INPUT_NEEDED"));
			reportElements.put("isStatusUpd", (Boolean) reportRow.get("IS_STATUSUPDATER"));
			// isInstant is true when the report row names a handler class; generateReport loads
			// and runs that same HANDLER value.
			reportElements.put("isInstant", (reportRow.get("HANDLER") != null));
			reportElements.put("forwardTo",(String) reportRow.get("TILE_NAME"));

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(reportElements.toString());
		}catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Prepares the report input and filter view from the params JSON wrapped in ReportParams. For
	 * "O365" reports, the orgId from its inputs is replaced by accountId before the dependency
	 * check. Input elements and filters are only added when checkDependency passes; the remaining
	 * attributes are set either way. Any exception skips the rest of the method but the view is
	 * still forwarded.
	 */
	public ActionForward getReportElements(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		String selectedTab = request.getParameter("tab");
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams reportReqParams = new ReportParams(json);
			Map<String, String> inputValues = reportReqParams.getInputValues();
			
			String orgIdStr = inputValues.get("orgId");
			
			// A missing orgId input makes parseLong throw, so the view is forwarded with none of
			// the attributes set.
			long orgId = Long.parseLong(orgIdStr);
			
			DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId());
			Row reportRow = dataObject.getFirstRow("Reports");
			String dependency = (String) reportRow.get("DEPENDENCY");
			String taskDependency = (String) reportRow.get("TASK_DEPENDENCY");
			boolean isInstant = (reportRow.get("HANDLER") != null);
			
			String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportReqParams.getReportId()).get("CATEGORY_TYPE");
			orgId = (reportType.equalsIgnoreCase("O365")) ? Long.parseLong(inputValues.get("accountId")) : orgId;

			if (checkDependency(request, orgId, dependency, taskDependency, isInstant)) {
				request.setAttribute("inputElements", ReportInputUtil.getInputElements(resourceBundle, dataObject, inputValues));
				
				// FilterUtil receives the original orgId string and the accountId separately, not
				// the substituted numeric orgId.
				List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(dataObject, orgIdStr, inputValues.get("accountId"));
				
				// k records the index of the "Alert Object Type" filter when the Audit tab is
				// selected; if several filters match, the last one wins. It is removed only after
				// the loop, so indexes stay valid while iterating.
				int k = -1;
				for (int i = 0; i < filterList.size(); i++) {
					Map filterMap = filterList.get(i);
					String filterName = (String)filterMap.get("filterName");
					
					if(selectedTab.equalsIgnoreCase("Audit")){
						if(filterName.equalsIgnoreCase("Alert Object Type")){
							k = i;
						}
					}
					// Alert Profile values are narrowed to profiles whose MODULE_NAME equals the
					// selected tab, ignoring case. All profiles are loaded once with a null
					// criteria, and each filter value is matched to a profile row by its "id".
					if(filterName.equalsIgnoreCase("Alert Profile")){
						DataObject dobj = CommonUtil.getPersistence().get("AUDAlertProfile", (Criteria)null);
						List filterValues = (List)filterMap.get("filterValues");
						List tempfilterValues = new ArrayList();
						for(int j = 0;j < filterValues.size();j++) {
							Map valueMap = (Map) filterValues.get(j);
							Criteria crt = new Criteria(Column.getColumn("AUDAlertProfile", "ALERT_PROFILE_ID"), valueMap.get("id"), QueryConstants.EQUAL);
							Row row = dobj.getRow("AUDAlertProfile",crt);
							if(((String)row.get("MODULE_NAME")).equalsIgnoreCase(selectedTab)){
								tempfilterValues.add(valueMap);
							}
						}
						// The narrowed list replaces the original inside the same map, so
						// filterList passes the filtered values to the view.
						filterMap.put("filterValues", tempfilterValues);
					}
				}
				if(k!=-1)
					filterList.remove(k);
				
				request.setAttribute("filterList", filterList);
			}

			// Filter inputs and input values are set even when the dependency check failed, so the
			// view can still show what was requested.
			request.setAttribute("filterValues", reportReqParams.getFilterInputs());

			request.setAttribute("inputValues", inputValues);
			// Category details are fetched again, using the REPORT_ID taken from the loaded row.
			Map<String, Object> categoryDetail = ReportCategoryHandler.getReportCategoryDetails((Long) reportRow.get("REPORT_ID"));
			request.setAttribute("reportType", categoryDetail.get("CATEGORY_TYPE"));
			request.setAttribute("dependencyType", reportReqParams.getDependency());
			request.setAttribute("reportId", reportRow.get("REPORT_ID"));
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("reportElements");
	}

	/**
	 * Returns JSON holding the custom-view configuration, a localised header string and the
	 * processed input values for the report in params. Errors are only printed, which leaves an
	 * empty body with the default status.
	 */
	public ActionForward getCustomViewConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		try {
			JSONObject json = new JSONObject(paramString);
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ReportParams reportReqParams = new ReportParams(json);

			JSONObject viewConfiguration = new JSONObject();
			
			viewConfiguration.put("cvConfig", CustomViewUtil.getCustomViewConfig(reportReqParams));
			viewConfiguration.put("headerString", ReportUtil.getHeaderString(resourceBundle, reportReqParams.getInputValues()));
			viewConfiguration.put("inputValues", new JSONObject(ReportUtil.getProcessedInputValues(reportReqParams.getInputValues())));

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(viewConfiguration.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Forwards to the action list of an audit category, with its available actions and whether
	 * object selection is shown. Nothing is caught here, so a missing categoryId or a failed
	 * lookup reaches Struts as an exception.
	 */
	public ActionForward getCategoryActions(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		String forwardPath = "actionList";
		Long categoryId = Long.parseLong(req.getParameter("categoryId"));
		ArrayList availableActionsList = AuditCategoryHandler.getInstance().getActionsForCategory(categoryId);
		Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
		req.setAttribute("showObjectSelect", category.getShowSelectObjects());
		req.setAttribute("availableActionsList", availableActionsList);
		req.setAttribute("CategoryId", categoryId);
		return mapping.findForward(forwardPath);
	}


	/**
	 * Lists the custom views of the report described in params and forwards to the fixed
	 * customViewHeader view.
	 */
	public ActionForward getCustomViewHeader(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		String forwardTo = "customViewHeader";
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);

			DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId());
		
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
			request.setAttribute("cvList", cvList);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardTo);
	}


	/**
	 * Does the same custom-view lookup but forwards to the view named by forwardTo in params,
	 * adding the input values and the report id. If parsing fails, forwardTo stays null and
	 * findForward is given null.
	 */
	public ActionForward getCustomViewUI(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("params");
		String forwardTo = null;
		try {
			ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			
			forwardTo = reportReqParams.getForwardTo();

			DataObject dataObject = ReportAPI.getReportDataObject(reportReqParams.getReportId());
			
			List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues());
			request.setAttribute("cvList", cvList);
			request.setAttribute("inputValues", reportReqParams.getInputValues());
			request.setAttribute("reportId", reportReqParams.getReportId());
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardTo);
	}

	/**
	 * Reads the progress of a running report from the status updater registered under
	 * generationId: the row count, the column list and the rows gathered so far. The literal
	 * "undefined" is treated like a missing id. In that case the frame view renders without these
	 * attributes.
	 */
	public ActionForward getDynamicUpdateDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("generationId");
		String cvIdStr = request.getParameter("cvId");
		try{
			if(paramString != null && !paramString.equalsIgnoreCase("undefined")){
				Long generationId = Long.parseLong(paramString);
				StatusUpdater statUpd = ReportController.getInstance().getStatusUpdater(generationId);
				// cvId must be present and numeric whenever a generation id is given; otherwise
				// parsing throws and the remaining attributes are skipped.
				Long cvId = Long.parseLong(cvIdStr);
				request.setAttribute("count",new Integer((statUpd.getCount()).intValue()));
				request.setAttribute("columnList",statUpd.getColumnList());
				request.setAttribute("reportsList",statUpd.getRowLists());
				request.setAttribute("cvId",cvId);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return mapping.findForward("reportPageFrame");
	}
 
	/**
	 * Writes {"isCompleted": ...} for the status updater of the given generation id. With no id,
	 * or "undefined", nothing is written and the response body stays empty.
	 */
	public ActionForward getTaskStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		String paramString = request.getParameter("generationId");
		try{
			if(paramString != null && !paramString.equalsIgnoreCase("undefined")){
				Long generationId = Long.parseLong(paramString);
				StatusUpdater statUpd = ReportController.getInstance().getStatusUpdater(generationId);
				JSONObject json = new JSONObject();
				json.put("isCompleted", statUpd.isCompleted());
				response.setContentType("application/json");
				PrintWriter writer = response.getWriter();
				writer.print(json.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts data gathering for a report and writes JSON with "status" and "isStatusUpd".
	 * Gathering is skipped, giving status false, while the organisation's "Essential Data
	 * Gathering" task is INPROGRESS or when the report row has no HANDLER. Any exception sets
	 * status 500 and writes no body.
	 */
	public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String paramString = request.getParameter("params");
		long reportId=1;
		long cvId=1;
		try {
			JSONObject json = new JSONObject(paramString);
			ReportParams reportReqParams = new ReportParams(json);
			JSONObject status = new JSONObject();
			
			Map<String, String> inputValues = reportReqParams.getInputValues();
			reportId = reportReqParams.getReportId();
			cvId = reportReqParams.getCurrentCvId();
			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			
			String reportType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
			// For "O365" reports the id passed to the handler as orgId is the accountId input. For
			// example, inputs {orgId:"5", accountId:"12"} give orgId 12.
			String key = (reportType.equalsIgnoreCase("O365")) ? "accountId" : "orgId";
			String orgIdStr = inputValues.get(key);
			long orgId = Long.parseLong(orgIdStr);
			
			Row reportRow = dataObject.getFirstRow("Reports");
			String reportHandlerClass = (String) reportRow.get("HANDLER");
			Boolean isStatus = (Boolean) reportRow.get("IS_STATUSUPDATER");
			HttpSession session = request.getSession();
			boolean dataGathered = false;
			String statusString = TaskGatheringStatus.getTaskStatus(orgId, "Essential Data Gathering");
			// A null status means no gathering task is recorded, which is treated like any state
			// other than INPROGRESS, so gathering may proceed.
			if ((statusString == null) || (!statusString.equalsIgnoreCase("INPROGRESS"))) {
				if (reportHandlerClass != null) {
					// HANDLER holds a fully qualified class name. It is trimmed, loaded and
					// created through its no-argument constructor, and the instance must implement
					// ReportHandler or the cast throws.
					Class classToInvoke = Class.forName(reportHandlerClass.trim());
					ReportHandler reportHandler = (ReportHandler) classToInvoke.newInstance();
					// isStatus is a Boolean read from the row; if the row holds null, unboxing it
					// throws and the request ends with status 500.
					if (isStatus) {
						Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
						// Status-updater reports hand gathering to data listeners, passing the
						// logged-in user's id from the session. They report dataGathered true at
						// once, and the JSON returned by the handler becomes the base of the
						// response.
						status = reportHandler.triggerDataListeners(reportId, orgId, loginId);
						status.put("isStatusUpd", true);
						dataGathered = true;
					}
					else {
						// Other reports gather synchronously, and "status" carries the handler's
						// success result.
						dataGathered = reportHandler.gatherReportData(reportId, orgId);
						status.put("isStatusUpd", false);
					}
				}
			}
			status.put("status", dataGathered);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(status.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Tells the client whether a custom listener is in use for a report. This is only checked when
	 * the task dependency is "Custom"; otherwise the answer is false. A missing reportId defaults
	 * to 1.
	 */
	public ActionForward getReportStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			long reportId = (request.getParameter("reportId") != null) ? Long.parseLong(request.getParameter("reportId")) : new Long(1);
			String taskDependency = ReportCategoryHandler.getTaskDependency(reportId);
			boolean listenerInUse = false;
			if((taskDependency != null) && (taskDependency.equalsIgnoreCase("Custom"))) {
				listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportId);
			}
			JSONObject repStatus = new JSONObject();
			repStatus.put("listenerInUse", listenerInUse);

			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(repStatus.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Decides whether report inputs and filters may be shown. It returns true when there is no
	 * dependency, or when the handler's status check passes or is not needed. A
	 * DependencyException, from checkStatus or from the unscheduled-task path, is stored on the
	 * request with the task name. The result is then true only if data was collected at least
	 * once; any other exception gives false.
	 */
	private boolean checkDependency(HttpServletRequest request, long orgId , String dependency, String taskDependency, boolean isInstant) {

		if(dependency == null) {
			return true;
		}

		try {

			DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependency, orgId);
			boolean dataCollectedStatus = false;
			// Only for the "Inbox rules Gathering" task does this ask whether inbox rule details
			// were ever collected from the server provider. For every other task the flag stays
			// false.
			if((taskDependency!=null) && taskDependency.equals("Inbox rules Gathering"))
				dataCollectedStatus = DataProviderManager.getInstance().isDataCollectedOnce("Inbox_Rule_Details", ProviderType.SERVER, orgId);
			
			// Non-instant reports with a task dependency need that task to be scheduled. If it is
			// not, schedule attributes are set and showTaskDependencyUI throws, so control moves
			// to the DependencyException handler.
			if ((!isInstant) && (taskDependency!=null)) {
				boolean isTaskScheduled = TaskGatheringStatus.checkIfTaskScheduled(taskDependency, orgId);

				if(!isTaskScheduled)
				{
					request.setAttribute("ScheduleTask","ScheduleTask");
					request.setAttribute("TaskName",taskDependency);
					showTaskDependencyUI(orgId);
				}
				else
				{
					// The handler may be null for a dependency name, in which case no status check
					// runs and the method returns true.
					if(handler != null) {
						handler.checkStatus(orgId, null);
					}
				}
			}
			else if (!dataCollectedStatus) 
			{
				if(handler != null)
					handler.checkStatus(orgId, null);
			}
			return true;
		}
		catch(DependencyException de) {
			request.setAttribute("DependencyException", de);
			request.setAttribute("TaskDependency", taskDependency);
			// The checker decides from the exception whether earlier data exists. The view
			// receives that answer as DataCollected, and it lets the report open with the warning
			// attached.
			boolean dataCollectedOnce = DependencyChecker.getInstance().isDataCollectedOnce(de,dependency,orgId);
			request.setAttribute("DataCollected",dataCollectedOnce);
			if(dataCollectedOnce)
				return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	/**
	 * Never returns normally. It wraps a single "ScheduleTask" module exception with status
	 * "NOT_SCHEDULED" for the organisation in a TaskDependencyException marked as never collected,
	 * and throws it.
	 */
	private void showTaskDependencyUI(long orgId) throws DependencyException {
		ModuleException me = ModuleExceptionFactory.getException("ScheduleTask","SCHEDULE","NOT_SCHEDULED","-1",null,null, new Long(orgId));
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
	 * Builds header attributes for an object list by fetching every object of the given type: the
	 * count first, then one page of that size from offset 0. Ids and names are joined with commas;
	 * ids 4 and 9 named A and B give "4,9" and "A,B". It forwards to the same reportHeader view as
	 * getReportHeader.
	 */
	public ActionForward getObjectList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			request.setAttribute("reportType","Reports");
			request.setAttribute("reportId",request.getParameter("reportId"));
			Long orgId = Long.parseLong(request.getParameter("orgId").toString());
			String objectType = request.getParameter("objectType");
		int count = (int)ObjectUtil.getObjectCount(orgId, objectType, "");
			
			// The mailbox filter is optional and null when the parameter is absent.
			Long mailboxID = (request.getParameter("mailboxId")!=null) ? Long.parseLong(request.getParameter("mailboxId").toString()) : null;	
			
			List<Map<String, Object>> objectList = ObjectUtil.getObjectList(orgId, objectType, "", 0, count,mailboxID);
			
			// Both strings stay null for an empty list, so the view then gets null rather than
			// empty strings.
			String mailboxId = null;
			String objectName = null;
			for(int i = 0;i<objectList.size();i++){
				Map objectMap = (Map)objectList.get(i);
				if(mailboxId != null) {
					mailboxId = mailboxId +","+objectMap.get("Id").toString();
				}
				else {
					mailboxId = objectMap.get("Id").toString();
				}
				if(objectName != null) {
					objectName = objectName + "," + (String)objectMap.get("Name");
				}
				else {
						objectName = (String) objectMap.get("Name");
				}
			}
				

			
			DataObject dataObject = ReportAPI.getReportDataObject(Long.parseLong(request.getParameter("reportId")));
			Row reportRow = dataObject.getFirstRow("Reports");
			request.setAttribute("reportName",(String) reportRow.get("REPORT_NAME"));
			request.setAttribute("objectName",objectName);
			request.setAttribute("mailboxId",mailboxId);
			request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
			request.setAttribute("isBookmarked", MyFavRepHandler.isBookmarked(request.getParameter("reportId")));
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return mapping.findForward("reportHeader");
	}
	
	
	/**
	 * Sets up the custom reports header around the room-usage category found by its resource key.
	 * That category is the default Catid when CategoryId is absent. Its parent category is always
	 * sent as CategoryId, whatever was requested. TreeId 3 and CategoryType "2" are fixed values
	 * passed to the view.
	 */
	public ActionForward getCustomreportsHeader(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		String catId = request.getParameter("CategoryId");
		request.setAttribute("TreeId", 3L);
		Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
		if(catId == null)
		{
			catId = roomusagecatid.toString();
		}
		Long parcatid = AuditCategoryHandler.getParentCategoryId(roomusagecatid);
		request.setAttribute("CategoryId",parcatid.toString());
		request.setAttribute("Catid", catId);
		request.setAttribute("CategoryType", "2");
		request.setAttribute("reportsHierarchy",ReportCategoryHandler.getReportsHierarchy("Reports"));
	request.setAttribute("toCall", "List");
        return mapping.findForward("customheader");
    }
	
	/**
	 * Shows the data header of a monitor category. orgId comes from the request, then the session,
	 * and parsing fails if neither has it. For category type 1, a category not among the displayed
	 * parent categories is replaced by the organisation's default. For type 2, Catid is the
	 * room-usage category; otherwise it is the chosen category.
	 */
	public ActionForward viewMonitor(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		final String forwardPath = "dataHeader";
		try {
			Long categoryId = Long.parseLong(req.getParameter("SubCategoryId"));
			Long orgId = null;
			final HttpSession session = req.getSession();
			Long categoryType = AuditCategoryHandler.getCattype(categoryId);
			if (req.getParameter("orgId") != null) {
				orgId = Long.parseLong(req.getParameter("orgId"));
			}
			else {
				orgId = Long.parseLong((String) session.getAttribute("orgId"));
			}
			Map<Long,Map<String,Object>> relatedReports = AuditCategoryHandler.getParentCategoriesToDisplay(categoryType,orgId);
			req.setAttribute("relatedReports",relatedReports);
			// Comparing the Long with a long literal unboxes it, so the comparison is by value,
			// not by reference.
			if(!relatedReports.containsKey(categoryId) && categoryType==1L)
			{
				categoryId = AuditReportConfigView.getDefaultCategoryId(orgId);
			}
			session.setAttribute("orgId", orgId.toString());
			req.setAttribute("CategoryId", categoryId);
			if (categoryType == 2L) {
				Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
				req.setAttribute("Catid", roomusagecatid);
			}
			else {
				req.setAttribute("Catid", categoryId);
			}
			req.setAttribute("categoryType", categoryType);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardPath);
    }
	
	/**
	 * Lists audit report monitors for an organisation and category, sorted by sortColumn and
	 * sortOrder from params, defaulting to MODIFIED_TIME and DESC. orgId is taken from the request
	 * parameter first, then the params JSON, then the session. categoryId comes from the params
	 * JSON, else the categoryId parameter.
	 */
	public ActionForward getMonitorList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		final HttpSession session = req.getSession();
		final String forwardPath = "dataList";
		String sortColumn = null;
		String sortOrder = null;
		Long orgId = null;
		Long categoryId = null;
		try {
			final String paramString = req.getParameter("params");
			if (paramString != null) {
				final JSONObject json = new JSONObject(paramString);
				// optString with a null default returns null for absent keys, which lets the
				// defaults below apply.
				sortColumn = json.optString("sortColumn", null);
				sortOrder = json.optString("sortOrder", null);
				// getLong throws when params lacks orgId or SubCategoryId, so every attribute is
				// skipped and only the bare view is forwarded.
				orgId = json.getLong("orgId");
				categoryId = json.getLong("SubCategoryId");
			}
			if (sortColumn == null) {
				sortColumn = "MODIFIED_TIME";
			}
			if (sortOrder == null) {
				sortOrder = "DESC";
			}
			HashMap addnParamsMap = new HashMap();
			addnParamsMap.put("sortColumn", sortColumn);
			addnParamsMap.put("sortOrder", sortOrder);
			if (req.getParameter("orgId") != null) {
				orgId = Long.parseLong(req.getParameter("orgId"));
			}
			if (orgId == null) {
				orgId = Long.parseLong((String) session.getAttribute("orgId"));
			}
			if (categoryId == null) {
				categoryId = Long.parseLong(req.getParameter("categoryId"));
			}
			// The monitors come back as a collection that is converted to a list and copied into a
			// new ArrayList for the view.
			final ArrayList monitorsList = new ArrayList(AuditReportConfigView.getReportMonitorsList(orgId,categoryId,addnParamsMap).toList());
			req.setAttribute("monitorsList", monitorsList);

			req.setAttribute("sortOrder", sortOrder);
			req.setAttribute("sortColumn", sortColumn);
			req.setAttribute("orgId", orgId);
			session.setAttribute("orgId", orgId.toString());
			req.setAttribute("CategoryId", categoryId);
			Long categoryType = AuditCategoryHandler.getCattype(categoryId);
			req.setAttribute("CategoryType", categoryType);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardPath);
    }
	
	/**
	 * Loads a saved monitor for editing. The category type comes from the parent of the monitor's
	 * category. Type 2 uses the createreport view and adds period values from CustomReport.
	 * Nothing is caught here, so any failure reaches Struts.
	 */
	public ActionForward modifyMonitor(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		String forwardPath = "create";
		Long monitorId = Long.parseLong(req.getParameter("monitorId"));
		String isSelectedReport=req.getParameter("isSelectedReport");
		HashMap monitorMap=AuditReportConfigView.getMonitorDetails(monitorId);
		Long categoryId = (Long)monitorMap.get("CATEGORY_ID");
		 AuditCategoryHandler.getInstance();
		Long parentCatId = AuditCategoryHandler.getParentCategoryId(categoryId);
		Long categoryType = AuditCategoryHandler.getCattype(parentCatId);
		if(categoryType == 2L)
		forwardPath = "createreport";
		Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
		monitorMap.put("showObjectSelect", category.getShowSelectObjects());
		monitorMap.put("CategoryId", categoryId);
		monitorMap.put("operation", "modify");
		monitorMap.put("CategoryType", categoryType);	
		if(categoryType == 2L){
			HashMap periodvalues = CustomReport.getperiodvalues(monitorId,categoryId);
			monitorMap.put("periodvalues",periodvalues);
		}
		req.setAttribute("monitorMap", monitorMap);
		req.setAttribute("isSelectedReport", isSelectedReport);
		return mapping.findForward(forwardPath);
	}
	
	/**
	 * Writes the monitor's selected-object JSON. A missing or non-numeric monitorId throws before
	 * the try block and is not caught here.
	 */
	public ActionForward getSelectedList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		Long monitorId = Long.parseLong(request.getParameter("monitorId"));
		try {
			JSONObject json = AuditReportConfigView.getSelectedList(monitorId);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(json.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes a selection template whose "CallerUser" array holds one entry of type "user" with
	 * empty selectedIDs and selectedValues arrays.
	 */
	public ActionForward getDefaultSelectedList(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		try {
			JSONObject json = new JSONObject();
			JSONArray userArray = new JSONArray();
			JSONObject userObj= new JSONObject();
			userObj.put("selectedIDs",new JSONArray());
			userObj.put("selectedValues",new JSONArray());
			userObj.put("type","user");
			userArray.put(userObj);
			json.put("CallerUser",userArray);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(json.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves a monitor from the params JSON unless the licence is in demo mode, where it returns at
	 * once without saving. orgId comes from the JSON or else the session, and is saved back. Only
	 * JSONException is caught; other failures propagate because the method declares throws
	 * Exception.
	 */
	public ActionForward saveMonitor(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		// String.valueOf of the boolean gives "true" or "false", so the check below matches demo
		// mode exactly.
		final String isDemoMode = String.valueOf(LicenseUtil.isDemo());
		if (isDemoMode.equals("true")) {
			return null;
		}
		final String paramString = req.getParameter("params");
		final HttpSession session = req.getSession();
		try {
			final JSONObject json = new JSONObject(paramString);
			Long orgId;
			if (json.has("orgId")) {
				orgId = json.getLong("orgId");
			}
			else {
				orgId = Long.parseLong((String) session.getAttribute("orgId"));
			}
			session.setAttribute("orgId", orgId.toString());
			AuditReportConfigCreator.saveMonitor(json,orgId);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Writes the schedule details JSON for the scheduleID parameter; a missing or non-numeric id
	 * is printed and leaves the body empty.
	 */
	public ActionForward getCustomscheduledetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		try {
			String scheduleID = request.getParameter("scheduleID");
			JSONObject json = CustomReport.getScheduleDetails(Long.parseLong(scheduleID));
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(json.toString());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;	
	}
    
	/**
	 * Opens the creation form for a custom report with type fixed to 2, operation "create", the
	 * requested category and the report hierarchy.
	 */
	public ActionForward getCustomreportsMonitor(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		final Long categoryId = Long.parseLong(req.getParameter("categoryId"));
		final Long categoryType = 2L;
		final HashMap monitorMap = new HashMap();
		monitorMap.put("operation", "create");
		monitorMap.put("CategoryId", categoryId);
		monitorMap.put("CategoryType", categoryType);	
		monitorMap.put("reportsHierarchy",ReportCategoryHandler.getReportsHierarchy("Reports"));
		req.setAttribute("monitorMap", monitorMap);
		return mapping.findForward("custommonitor");
    }
    
    /**
     * Resolves orgId from the request or the session, saves it back to the session and forwards to
     * the category list with the catId parameter.
     */
    public ActionForward getCategory(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		String forwardPath = "categoryList";
		try {
			Long orgId = null;
			final HttpSession session = req.getSession();
			if (req.getParameter("orgId") != null) {
				orgId = Long.parseLong(req.getParameter("orgId"));
			}
			else {
				orgId = Long.parseLong((String) session.getAttribute("orgId"));
			}
			session.setAttribute("orgId", orgId.toString());
			req.setAttribute("CategoryId", req.getParameter("catId"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardPath);
    }
   
   /**
    * Applies the enable or disable action to a monitor, then reads its AUDReportConfig row back.
    * Because it reads after the update, the written IS_SCHEDULED (under the key "scheduleStaus")
    * and SCHEDULE_ID show the new state. Nothing is caught here.
    */
   public ActionForward enableDisable(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
	   final String paramString = req.getParameter("params");
	   JSONObject json = new JSONObject(paramString);
	   Long monitorId =  json.getLong("monitorId");
	   String action = (String) json.get("action");
	   AuditReportConfigView.enableDisableReport(monitorId, action);
	   json = new JSONObject();
	   DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
	   // getRow without a criteria returns the first AUDReportConfig row of the monitor's data
	   // object.
	   Row reportRow = reportConfigDO.getRow("AUDReportConfig");
	   json.put("scheduleStaus", reportRow.get("IS_SCHEDULED"));
	   json.put("scheduleId", reportRow.get("SCHEDULE_ID"));
	   res.setContentType("application/json");
	   PrintWriter writer = res.getWriter();
	   writer.print(json.toString());
	   return null;
   }
   
   /**
    * Opens the create-report form for a category with its actions, its object-selection flag and
    * the report hierarchy. CategoryType is parsed from the category's string type; a non-numeric
    * value throws and the form gets no monitorMap.
    */
   public ActionForward createreport(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		String forwardPath = "createreport";
		try {
			Long categoryId = Long.parseLong(req.getParameter("categoryId"));
			ArrayList availableActionsList = AuditCategoryHandler.getInstance().getActionsForCategory(categoryId);
			Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			String catType = category.getCategoryType();
			final HashMap monitorMap = new HashMap();
			monitorMap.put("operation", "create");
			monitorMap.put("CategoryId", categoryId);
			monitorMap.put("Catid", categoryId);
			monitorMap.put("CategoryType", Long.parseLong(catType));
			monitorMap.put("availableActionsList", availableActionsList);
			monitorMap.put("showObjectSelect", category.getShowSelectObjects());
			monitorMap.put("reportsHierarchy", ReportCategoryHandler.getReportsHierarchy("Reports"));
			req.setAttribute("monitorMap", monitorMap);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forwardPath);
    }
    
   /**
    * Returns the category name as an XML status element through ScheduleUtil, with the single pair
    * categoryName and its name, then forwards to the mapping named "null".
    */
   public ActionForward getCategoryName(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		final String catId = request.getParameter("catId");
		final String categoryName = AuditCategoryHandler.getAUDCategoryName(Long.parseLong(catId));
		String[] key = new String[1];
		key[0] = "categoryName";
		String[] value = new String[1];
		value[0] = categoryName;
		ScheduleUtil.setStatusXMLElement(response, key, value);
		return mapping.findForward("null");
    }
    
   /**
    * Clears IS_DEFAULT in one update for AUDReportConfig rows matching both orgId and reportId.
    * Nothing is written to the response, and failures are only printed.
    */
   public ActionForward changeIsDefaultFlag(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("IS_DEFAULT", "false");
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), Long.parseLong(request.getParameter("orgId")),QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), request.getParameter("reportId") , QueryConstants.EQUAL));
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
   /**
    * Fills popup data. Only type "ageOfMessage" with a non-empty cvId produces data: the table
    * name resolved from cvId, three column heading keys, and folder rows for the object within the
    * time range. Any other type forwards with data null. getString throws for any missing key, so
    * all five params keys are required.
    */
   public ActionForward loadCustomPopUp(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) {
	   try {
		   String jsonString = req.getParameter("params");
		   JSONObject json = new JSONObject(jsonString);
           String type = json.getString("type");		  
		   String objectId = json.getString("objectId");
		   String cvId = json.getString("cvId");
		   String startTime = json.getString("startTime");
		   String endTime = json.getString("endTime");
		   HashMap data = null;
		   if(type != null && type.equalsIgnoreCase("ageOfMessage") && cvId != null && !cvId.equals("")) {
			   String tableName = AuditCategoryHandler.getTableNameFromCvId(Long.parseLong(cvId));
			   data = new HashMap();
			   data.put("columnList", new ArrayList(java.util.Arrays.asList("erp.report.common.column_heading_folder_name", "erp.report.common.column_heading_text_message_count", "erp.report.common.column_heading_text_message_size_MB")));
			   data.put("dataList", new ArrayList(ContentUtil.getAgeOfMessageFolderData(tableName, objectId, startTime, endTime).toList()));
		   }
		   req.setAttribute("data", data);
		   req.setAttribute("type", type);
	   }
	   catch(Exception ex) {
		   ex.printStackTrace();
	   }
	   return mapping.findForward("AttributesModified");
   }
    
}
