/*
 * Serves the reports screens as Struts dispatch actions: each public action method reads request
 * parameters, calls report, configuration, delegation and audit handlers, writes a JSON or
 * handler-built body straight to the response, and returns the forward found for a null name. The
 * table path runs getReportData or generateReport into getTableData, which resolves the report,
 * normalises the request through processRequest, fetches rows through
 * ReportsActionHandler.getReport and records audit activity around that fetch. The delegation data
 * from HDTAuthHandler.getAuthObject decides which Office 365 accounts a caller may work with. In
 * that data, -1 is added for default administrators and for super-admin accounts, and
 * processRequest treats a delegated list holding -1 as covering any requested account. Most action
 * methods catch their own exceptions and only print the stack trace, so a failing call usually
 * returns an empty or partial body instead of raising an error.
 */
package com.calvodex.o365.client.reports;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.FormFile;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction subclass, Struts invokes the method named by the mapping's dispatch
 * parameter, so every action method here must keep the (mapping, form, request, response)
 * signature and return an ActionForward.
 */
public class ReportsAction extends DispatchAction {
	
	/**
	 * Among the shown methods only stopReport writes to this logger; the other failures are
	 * printed to standard error through printStackTrace.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");
    
	/**
	 * Turns the raw request into the JSON that ReportsActionHandler.getReport consumes, and also
	 * persists column and custom-parameter changes as a side effect before any report is fetched.
	 * Either REPORT_ID or REPORT_NAME must be sent; any parse or lookup failure is printed and
	 * rethrown as a RuntimeException, which getTableData turns into an HTTP 500.
	 */
	public JSONObject processRequest(HttpServletRequest request) {
		JSONObject requestDetails = new JSONObject();
		try {
            Long reportId;
            String reportName;
            if(request.getParameter("REPORT_ID") != null) {
                reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else {
                // Only three report names are reachable this way: GROUPS maps to ALL_GROUPS,
                // GROUP_MEMBERS maps to itself, and any other value, for example "USERS", falls
                // back to ALL_USERS.
                String report = request.getParameter("REPORT_NAME");
                if(report.equalsIgnoreCase("GROUPS")){
                    reportName = "ALL_GROUPS";
                } else if(report.equalsIgnoreCase("GROUP_MEMBERS")){
                    reportName = "GROUP_MEMBERS";
                } else {
                    reportName = "ALL_USERS";
                }
                reportId = ReportHandler.getReportId(reportName);
            }
            
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long userId =  AuthUtil.getUserCredential().getUserId();
            ArrayList delegatedAcounts = new ArrayList();
            // An explicit O365_ACCOUNT_ID must be numeric or parsing fails; without it the default
            // account configured in Office365Handler is used.
            Long accntId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId().longValue();
            
            // When the requested account is not a super-admin account and the report has a
            // delegated account list, a caller who asks for an account outside that list is
            // silently moved to the first delegated one. Example: delegated [12, 15], request 7
            // gives accntId 12; delegated [-1], request 7 keeps 7.
            if(authObject.superAdminAccounts.contains(accntId)){
            	delegatedAcounts.add(-1l);
            } else if(authObject.reportsVsAccountIds != null && authObject.reportsVsAccountIds.containsKey(reportId)){
            	delegatedAcounts = new ArrayList((Collection) authObject.reportsVsAccountIds.get(reportId));
                if(!delegatedAcounts.contains(accntId) && !delegatedAcounts.contains(-1L)){
                	accntId = (Long)delegatedAcounts.get(0);
                }
            }

            // COLUMN_DETAILS is saved per report and user before the report is read, so the
            // response already reflects the new column layout.
            if (request.getParameter("COLUMN_DETAILS") != null) {
            	String columnDetails = request.getParameter("COLUMN_DETAILS"); 
            	JSONObject json = new JSONObject(columnDetails);
                ReportsActionHandler.customizeColumns(reportId, userId, json);
            }
            
            // The reset runs after any customisation in the same request, so sending both
            // parameters ends with the reset state.
            if (request.getParameter("RESET_CUSTOMIZE_COLUMNS") != null) {
                ReportsActionHandler.restCustomizeColumn(reportId, userId);
            }

            if(request.getParameter("UPN_FILTER") != null) {
                requestDetails.put("UPN_FILTER", new JSONObject(request.getParameter("UPN_FILTER")));
            }
            
            // The account id stored here is the one after the delegation fallback above, not
            // necessarily the one the client sent.
            requestDetails.put("REPORT_ID", reportId);
            requestDetails.put("O365_ACCOUNT_ID", accntId);
            requestDetails.put("USER_ID", userId);
            // Paging defaults to 25 rows on page 1; a non-numeric value throws
            // NumberFormatException and aborts the whole request.
            int count = Integer.parseInt((request.getParameter("ROW_COUNT") != null) ? request.getParameter("ROW_COUNT") : "25");
            int page = Integer.parseInt((request.getParameter("PAGE") != null) ? request.getParameter("PAGE") : "1");
            requestDetails.put("ROW_COUNT", count);
            requestDetails.put("PAGE", page);
            
            if (request.getParameter("IS_BUSINESS_HOURS") != null) {
                requestDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                requestDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                requestDetails.put("FILTER_COLUMN_ID", request.getParameter("FILTER_COLUMN_ID"));
            }
            
            if(request.getParameter("SORT_COLUMN") != null){
                requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
            }
            // Sorting is ascending unless SORT_TYPE equals "desc" ignoring case: absent, "asc" or
            // "down" all give true, "DESC" gives false.
            boolean isSortAsc = (request.getParameter("SORT_TYPE") == null || !request.getParameter("SORT_TYPE").equalsIgnoreCase("desc")) ? true : false;
            requestDetails.put("IS_ASCENDING", isSortAsc);
            
            // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" leaves
            // the filter off; the flag is always written, true or false, so later getBoolean calls
            // find the key.
            if(request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))){
            	String filterTxt = request.getParameter("FILTER_ARRAY");
            	JSONArray filterArray = new JSONArray(filterTxt);
            	requestDetails.put("IS_FILTER", true);
                requestDetails.put("FILTER_ARRAY", filterArray);
            } else{
                requestDetails.put("IS_FILTER", false);
            }
            
            // DB_FILTER_ARRAY is kept separate from FILTER_ARRAY and is only parsed when
            // IS_DB_FILTER is true; malformed JSON in either aborts the request.
            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
            	String filterTxt = request.getParameter("DB_FILTER_ARRAY");
            	JSONArray filterObj = new JSONArray(filterTxt);
            	requestDetails.put("IS_DB_FILTER", true);
                requestDetails.put("DB_FILTER_ARRAY", filterObj);
            } else{
                requestDetails.put("IS_DB_FILTER", false);
            }

            if(request.getParameter("O365_ACCOUNT_NAME") != null){
                requestDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME"));
            }
            
            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
                String searchTxt = request.getParameter("SEARCH_ARRAY");
                requestDetails.put("IS_SEARCH", true);
                requestDetails.put("SEARCH_ARRAY", new JSONArray(searchTxt));
            } else{
                requestDetails.put("IS_SEARCH", false);
            }
            
            if(request.getParameter("IS_REAL_TIME") != null && Boolean.valueOf(request.getParameter("IS_REAL_TIME"))){
                requestDetails.put("IS_REAL_TIME", true);
            } else{
                requestDetails.put("IS_REAL_TIME", false);
            }
            
            if(request.getParameter("IS_GRAPH") != null && Boolean.valueOf(request.getParameter("IS_GRAPH"))) {
                requestDetails.put("IS_GRAPH", true);
            } else {
                requestDetails.put("IS_GRAPH", false);
            }
            
            // Unlike DB_CUSTOM_PARAMS below, which only travels in the returned JSON,
            // CUSTOM_PARAMS is persisted per report, user and resolved account.
            if (request.getParameter("CUSTOM_PARAMS") != null) {
            	String customParams = request.getParameter("CUSTOM_PARAMS"); 
            	JSONObject json = new JSONObject(customParams);
                ReportsActionHandler.setCustomParams(reportId, userId, accntId, json);
            }
            
            if (request.getParameter("DB_CUSTOM_PARAMS") != null) {
            	String customParams = request.getParameter("DB_CUSTOM_PARAMS"); 
            	JSONObject json = new JSONObject(customParams);
                requestDetails.put("DB_CUSTOM_PARAMS", json);
            }
            
            // IS_SAVED_REPORT is written only when sent, so readers must treat a missing key as
            // false.
            if (request.getParameter("IS_SAVED_REPORT") != null) {
                requestDetails.put("IS_SAVED_REPORT", Boolean.valueOf(request.getParameter("IS_SAVED_REPORT")));
            }
            
            // GET_PREV_REPORT and INIT_CALL follow the same true-only-for-"true" parsing as the
            // other flags and are always present in the result.
            if(request.getParameter("GET_PREV_REPORT")  != null && Boolean.valueOf(request.getParameter("GET_PREV_REPORT"))){
                requestDetails.put("GET_PREV_REPORT", true);
            } else {
                requestDetails.put("GET_PREV_REPORT", false);
            }
            
            if(request.getParameter("INIT_CALL")  != null && Boolean.valueOf(request.getParameter("INIT_CALL"))){
            	requestDetails.put("INIT_CALL", true);
            } else {
            	requestDetails.put("INIT_CALL", false);
            }
        } catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return requestDetails;
	}
	
    /**
     * Produces {REPORT_ID, TABLE_DATA} for one report page. It resolves the report id by the same
     * name mapping as processRequest, reads the user's column settings, and then fetches the data
     * through ReportsActionHandler.getReport. Any failure sets HTTP 500 and returns the object
     * built so far, usually empty, instead of throwing.
     */
    public JSONObject getTableData (HttpServletRequest request, HttpServletResponse response) {
        JSONObject tableData = new JSONObject();
        try {
            Long reportId;
            if(request.getParameter("REPORT_ID") != null) {
                reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            } else {
                String report = request.getParameter("REPORT_NAME").toString();
                String reportName;
                if(report.equalsIgnoreCase("GROUPS")){
                    reportName = "ALL_GROUPS";
                } else if(report.equalsIgnoreCase("GROUP_MEMBERS")){
                    reportName = "GROUP_MEMBERS";
                } else {
                    reportName = "ALL_USERS";
                }
                reportId = ReportHandler.getReportId(reportName);
            }
            
            Long userId =  AuthUtil.getUserCredential().getUserId();
            // processRequest runs before getColumnParams, so column customisations or resets sent
            // with this request are already stored when the columns are read.
            JSONObject requestDetails = processRequest(request);
            JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId);
            
            JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
            if (requestDetails.has("O365_ACCOUNT_NAME")) {
                activity.put("O365_ACCOUNT_NAME", requestDetails.getString("O365_ACCOUNT_NAME"));
            }
            
            // For a real-time run the GENERATE audit entry is not written here; it is attached as
            // ACTIVITY_DETAILS so the report handler receives it with the request. optBoolean
            // yields false for an absent key, so a missing USER_SELECTION counts as false.
            if (requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION")) {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.GENERATE);
                activity.put("TECHNICIAN_NAME", AuthUtil.getUserCredential().getLoginName());
                requestDetails.put("ACTIVITY_DETAILS", activity);
            }
            
            JSONObject reportData = ReportsActionHandler.getReport(requestDetails); 
            // A first, non-real-time load is audited as ACCESS only after the fetch, because the
            // target is the report's DISPLAY_NAME from the result; the status falls back to
            // "Started" when the result carries none.
            if (requestDetails.optBoolean("INIT_CALL") && !requestDetails.optBoolean("IS_REAL_TIME") && !requestDetails.optBoolean("USER_SELECTION")) {
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ACCESS);
                activity.put("TARGET", reportData.get("DISPLAY_NAME"));
                activity.put("STATUS", reportData.has("status") ? reportData.get("status") : "Started");
                HDTAuditHandler.updateHDDAudit(activity, false);
            }
            reportData.put("COLUMN_DETAILS", columnParams);
            
            JSONArray allRows = reportData.getJSONArray("ROWS");
            // A real-time run that returns no rows while PSNativeHandler reports no internet
            // connection gets a no-internet error key, so the client can tell an offline run from
            // an empty report. getBoolean is used because processRequest always sets IS_REAL_TIME.
            if (allRows.length() == 0 && requestDetails.getBoolean("IS_REAL_TIME") && !PSNativeHandler.hasInternetConnection()) {
                JSONObject status = new JSONObject();
                status.put("eSTATUS", "o365.application.no_internet");
                reportData.put("status", status);
            }
            
            tableData.put("REPORT_ID", reportId);
            tableData.put("TABLE_DATA", reportData);
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return tableData;
    }
    
    /**
     * Reports whether the application runs in demo mode as {"IS_DEMO": ...}.
     */
    public ActionForward getIsDemo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject resp = new JSONObject();
            resp.put("IS_DEMO", CommonUtil.isDemo());
            CommonUtil.setResponseText(response, resp.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

	/**
	 * getTableData already handles its own errors, so this writes whatever it returns, an empty
	 * object after a failure, with the status it set.
	 */
	public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    try {
	        JSONObject tableData = getTableData(request, response);
	        CommonUtil.setResponseText(response, tableData.toString());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return mapping.findForward(null);
	}
	
    /**
     * Same flow as getReportData; both names reach getTableData, which tells the cases apart by
     * the request flags.
     */
    public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            JSONObject tableData = getTableData(request, response);
            CommonUtil.setResponseText(response, tableData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
	/**
	 * Lists the accounts available to a task. Without TASK_ID the set stays empty and
	 * ReportConfiguration.getAccountsList receives no delegated accounts. With TASK_ID, a default
	 * admin gets -1, otherwise the accounts delegated for that task, and super-admin accounts are
	 * added in both cases; the HashSet drops duplicates. Exceptions are not caught here and reach
	 * Struts.
	 */
	public ActionForward getAccountsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashSet delegatedAcounts = new HashSet();
		AuthUtil.getUserCredential().getUserId();

		if(request.getParameter("TASK_ID") != null){
			Long taskId = Long.parseLong(request.getParameter("TASK_ID"));	
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			if(authObject.isDefaultAdmin){
				delegatedAcounts.add(new Long(-1));
			} else if(authObject.tasksVsAccountId.containsKey(taskId)){
				delegatedAcounts.addAll((Collection) authObject.tasksVsAccountId.get(taskId));
			}
			delegatedAcounts.addAll(authObject.superAdminAccounts);	
		}
        JSONArray accounts = ReportConfiguration.getAccountsList(delegatedAcounts);
		CommonUtil.setResponseText(response, accounts.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Returns report parameters plus the domains delegated for the selected account. REPORT_ID is
	 * required and exceptions propagate. A default admin, or a user for whom
	 * ReportHandler.ifUserSpecifiedReport holds, gets -1; anyone else gets the union of
	 * super-admin accounts and the accounts delegated for this report.
	 */
	public ActionForward getReportParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
        HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
        HashSet delegatedAcounts = new HashSet();
    	Long userId =  AuthUtil.getUserCredential().getUserId();
    	Long accountId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.valueOf(Long.parseLong(request.getParameter("O365_ACCOUNT_ID"))) : null;
        if(authObject.isDefaultAdmin || ReportHandler.ifUserSpecifiedReport(reportId, userId)){
        	delegatedAcounts.add(new Long(-1));
        } else{
    		if(authObject.superAdminAccounts.size() > 0){
         		delegatedAcounts.addAll(authObject.superAdminAccounts);
         	}
         	if(authObject.reportsVsAccountIds.containsKey(reportId)){
         		delegatedAcounts.addAll((Collection) authObject.reportsVsAccountIds.get(reportId));
         	}	
         }
        
		JSONObject reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, delegatedAcounts);
		// The account used for domain lookup is the SELECTED_ACCOUNT chosen by
		// ReportConfiguration, which may differ from the O365_ACCOUNT_ID sent, and domains are
		// keyed by account name, not id.
		String accountName = com.calvodex.o365.server.admin.Office365Handler.getAccountDetails(reportDetails.getJSONObject("REPORT_PARAMS").getLong("SELECTED_ACCOUNT")).getString("O365_ACCOUNT");
		// An account with no delegated domains gets an empty array, so the client can always read
		// DELEGATED_DOMAINS.
		if(authObject.accountVsDomains.containsKey(accountName)){
			reportDetails.put("DELEGATED_DOMAINS", new JSONArray((Collection) authObject.accountVsDomains.get(accountName)));
		} else{
			reportDetails.put("DELEGATED_DOMAINS", new JSONArray());
		}
		CommonUtil.setResponseText(response, reportDetails.toString());
		return mapping.findForward(null);
	}
	
	/**
	 * Builds a smaller request JSON than processRequest and hands it, together with the response,
	 * to ReportExportUtil.exportReport, which writes the export. There is no delegation fallback
	 * for the account and no paging, and IS_FILTER and IS_SEARCH are only present when true.
	 * Failures are only printed, so the client may receive an empty response.
	 */
	public ActionForward exportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
			Long userId =  AuthUtil.getUserCredential().getUserId();
            Long accountId = (request.getParameter("O365_ACCOUNT_ID") != null) ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : Office365Handler.getDefaultAccountId().longValue();
            JSONObject reportDetails = new JSONObject();
            reportDetails.put("REPORT_ID", reportId);
            reportDetails.put("O365_ACCOUNT_ID", accountId);
            reportDetails.put("USER_ID", userId);
            if(request.getParameter("O365_ACCOUNT_NAME") != null){
                reportDetails.put("O365_ACCOUNT_NAME", request.getParameter("O365_ACCOUNT_NAME"));
            }
            
            if(request.getParameter("SVG") != null) {
                reportDetails.put("SVG", request.getParameter("SVG"));
            }
            
            // IS_ASCENDING is set only together with SORT_COLUMN; without a sort column neither
            // key is present.
            if(request.getParameter("SORT_COLUMN") != null){
                reportDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
                
                String sortOrder = request.getParameter("SORT_TYPE");
                boolean isSortAsc = (sortOrder == null || !sortOrder.equalsIgnoreCase("DESC")) ? true : false;
                reportDetails.put("IS_ASCENDING", isSortAsc);
            }
            
            if(request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))){
            	JSONArray filterArray = new JSONArray(request.getParameter("FILTER_ARRAY"));
            	reportDetails.put("IS_FILTER", true);
            	reportDetails.put("FILTER_ARRAY", filterArray);
            }
            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
                String searchTxt = request.getParameter("SEARCH_ARRAY");
            	reportDetails.put("IS_SEARCH", true);
            	reportDetails.put("SEARCH_ARRAY", new JSONArray(searchTxt));
            }

            // An empty FILE_FORMAT is treated like a missing one, leaving the choice of format to
            // the export code.
            if(request.getParameter("FILE_FORMAT") != null && !request.getParameter("FILE_FORMAT").isEmpty()){
            	reportDetails.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
            }
            
            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
            	String filterTxt = request.getParameter("DB_FILTER_ARRAY");
            	JSONArray filterObj = new JSONArray(filterTxt);
            	reportDetails.put("IS_DB_FILTER", true);
                reportDetails.put("DB_FILTER_ARRAY", filterObj);
            } else{
                reportDetails.put("IS_DB_FILTER", false);
            }

            if (request.getParameter("IS_BUSINESS_HOURS") != null) {
                reportDetails.put("IS_BUSINESS_HOURS", request.getParameter("IS_BUSINESS_HOURS"));
                reportDetails.put("BUSINESS_HOURS", request.getParameter("BUSINESS_HOURS"));
                reportDetails.put("FILTER_COLUMN_ID", request.getParameter("FILTER_COLUMN_ID"));
            }

            if(request.getParameter("UPN_FILTER") != null) {
                reportDetails.put("UPN_FILTER", new JSONObject(request.getParameter("UPN_FILTER")));
            }
            
			ReportExportUtil.exportReport(reportDetails, request, response);
        } catch (Exception e) {
			e.printStackTrace();
		}
        return mapping.findForward(null);
	}
	
	/**
	 * Both REPORT_ID and O365_ACCOUNT_ID are required; a missing one makes parseLong throw, which
	 * is only printed, and the client gets no body in any case.
	 */
	public ActionForward stopReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            logger.log(Level.INFO, "Stop report called");
            ReportHandler.stopReport(Long.parseLong(request.getParameter("REPORT_ID")), Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
	
	/**
	 * Writes the graph model for a report; if REPORT_ID is missing or the lookup fails, nothing is
	 * written.
	 */
	public ActionForward getGraphModelForReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    JSONObject resp = null;
	    try {
	        resp = ReportsActionHandler.getGraphModelForReport(Long.parseLong(request.getParameter("REPORT_ID")));
	        CommonUtil.setResponseText(response, resp.toString());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return mapping.findForward(null);
	}
	
	/**
	 * Saves a filtered copy of a report. NEW_REPORT_DETAILS must be a JSON object; its USER_ID is
	 * always replaced by the logged-in user, and its account defaults to the default account. The
	 * new report is placed under FILTERED_REPORTS with the posted filters, and the response
	 * carries the new id on success.
	 */
	public ActionForward saveReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resp = new JSONObject();
		try {
		    Long userId = AuthUtil.getUserCredential().getUserId();
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
			JSONObject reportDetails = new JSONObject(request.getParameter("NEW_REPORT_DETAILS"));
			
			reportDetails.put("USER_ID", userId);
            // has() is checked so an account chosen by the client is kept; only a missing key gets
            // the default.
            if(!reportDetails.has("O365_ACCOUNT_ID")){
                reportDetails.put("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
            }
            
			// Filter criteria the saved report is built on
            JSONArray filterArray = new JSONArray(request.getParameter("FILTER_ARRAY"));
            reportDetails.put("FILTER_ARRAY", filterArray);
            reportDetails.put("NEW_REPORT_PARENT", "FILTERED_REPORTS");

			Long newReportId = ReportConfiguration.saveReport(userId, reportId, reportDetails);
			resp.put("sSTATUS", "o365.reports.save.success");
            resp.put("NEW_REPORT_ID", newReportId);
            
            // The ADDED audit entry is written only after saveReport returns. If writing it
            // throws, the catch adds eSTATUS next to the sSTATUS and NEW_REPORT_ID already set, so
            // the client receives both keys.
            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.get("NEW_REPORT_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            activity.put("EXTENDED_PROPERTIES", filterArray.toString());
            activity.put("STATUS", "o365.reports.save.success");
            HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception e) {
			resp.put("eSTATUS", "o365.reports.save.error");
			e.printStackTrace();
		}
        CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
	}
	
	/**
	 * Deletes a report by id and answers with a success or error status key; a missing or
	 * non-numeric REPORT_ID takes the error path.
	 */
	public ActionForward deleteReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject resp = new JSONObject();
		try {
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            ReportHandler.deleteReport(reportId);
			resp.put("sSTATUS", "o365.report.delete.success");
        } catch (Exception e) {
            resp.put("eSTATUS", "o365.report.delete.error");
			e.printStackTrace();
        }
        CommonUtil.setResponseText(response, resp.toString());
        return mapping.findForward(null);
	}
	
	/**
	 * Lists the user's report parent menus as SERVER_VALUE (menu id) and CLIENT_VALUE (display
	 * name translated through the resource bundle) pairs for a picker. The response is written
	 * only after the whole list is built, so a failure on any entry writes nothing.
	 */
	public ActionForward getParentMenus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray menuList = new JSONArray();
		try {
		    ADSResourceBundle rb = I18N.getInstance().getBundle();
		    Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject reportsMenus = TabHandler.getReportLHS(userId);
            JSONArray reportParentMenus = reportsMenus.getJSONArray("PARENT_MENUS");
            for (int i = 0; i < reportParentMenus.length(); i++) {
                JSONObject menuDetails = new JSONObject();
                JSONObject parentMenu = reportParentMenus.getJSONObject(i);
                menuDetails.put("SERVER_VALUE", parentMenu.getLong("MENU_ID"));
                menuDetails.put("CLIENT_VALUE", rb.getString(parentMenu.getString("MENU_DISPLAY_NAME")));
                menuList.put(menuDetails);
            }
            CommonUtil.setResponseText(response, menuList.toString());
		} catch (Exception e) {
            e.printStackTrace();
        }
		return mapping.findForward(null);
	}
	
    /**
     * Saves export personalisation for one report: custom description, whether to include all
     * headers, and an optional logo image, written into the O365Reports row matching REPORT_ID.
     * The failure message is looked up before the try, so a bundle lookup failure propagates
     * instead of producing a status.
     */
    public ActionForward exportSettings(ActionMapping actionmapping,ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject status = new JSONObject();
		JSONObject settings = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String msg =  rb.getString("o365.admin.personalize.failed_to_update");
	    try {
	    	// desc is required; without it toString throws and the catch answers with the
	    	// localized failure message.
	    	settings.put("CUSTOM_DESC", request.getParameter("desc").toString());
	        // Only the presence of include matters: include=false still sets ALL_HEADER to true.
	        if(request.getParameter("include") != null) {
	        	settings.put("ALL_HEADER", Boolean.TRUE);	
	        }else{
	        	settings.put("ALL_HEADER", Boolean.FALSE);
	        }
	        
            FormFile browsedFile = (FormFile)((DynaActionForm)actionform).get("UPLOADED_FILE");

            // A zero-size upload is read as no new logo, leaving LOGO_PATH out of the update.
            if(browsedFile.getFileSize() != 0){
                browsedFile.getContentType();
                String serverHome=System.getProperty("user.dir");      
                // The target directory is resolved relative to the JVM working directory: its
                // parent, then webapps/o365/webclient/images/reports.
                String directory = new String(serverHome + File.separator + ".." + File.separator + "webapps" + File.separator + "o365" + File.separator + "webclient" + File.separator + "images" + File.separator +"reports");  
                // Only the base name of the uploaded file is kept so it stays inside the reports directory
                String fileName = System.currentTimeMillis()+"_"+new File(browsedFile.getFileName()).getName();
                // matches() tests the whole name case-insensitively, so the extension must be
                // last: "<millis>_logo.PNG" passes, "<millis>_logo.png.txt" fails. The check runs
                // before storeFile, so a rejected upload writes no file and updates no row.
                if(!fileName.matches("(?i).*\\.(png|jpe?g|gif|bmp)")) {
                    throw new IllegalArgumentException("Invalid file type: "+browsedFile.getFileName());
                }
                    
                PersonalizeHandler.storeFile(browsedFile,directory,fileName);
                // The saved path is the web path under the application, not the disk path, and it
                // matches the directory used above.
                String fileDir = "/webclient/images/reports/"+fileName;
                settings.put("LOGO_PATH", fileDir);
            }
            
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            Criteria crit = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // The result of updateRow chooses the status: success key on true, failure key on
            // false; an exception instead yields the localized message from msg.
            if(CommonUtil.updateRow("O365Reports",crit,settings)) {
            	status.put("sSTATUS", "o365.admin.personalize.updated_success");	
            }else{
            	status.put("eSTATUS", "o365.admin.personalize.updated_failure");	
            }
	    } catch (Exception e) {
	    	status.put("eSTATUS", msg);
	        e.printStackTrace();
	    }
	    CommonUtil.setResponseText(response, status.toString());

        return actionmapping.findForward(null);
    }
    
    /**
     * Returns the report menu tree for a user, translated and reshaped for the client. A logged-in
     * caller is identified by the session credential. Without one, the user comes from userName
     * and domainName, and the locale parameter selects the bundle; isProductUser must then be
     * sent, or the resulting exception leaves the response empty.
     */
    public ActionForward getReportsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Credential cred = AuthUtil.getUserCredential();
            Long userId = null;
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            
            if (cred == null) {
                String userName = request.getParameter("userName");
                String domainName = request.getParameter("domainName");
                String isProductUser = request.getParameter("isProductUser");
                // For product users the sent domain is ignored and the application's own domain is
                // used, so "true" in any letter case overrides domainName.
                if (isProductUser.equalsIgnoreCase("true")) {
                    domainName = CommonUtil.getApplicationDomainName();
                }
                userId = AuthUtil.getUserId(userName, domainName);
                rb = I18N.getInstance().getBundle(I18NUtil.getLocale(request.getParameter("locale")));
            } else {
                userId = cred.getUserId();
            }

            DataObject dObj = TabHandler.getLHSMenuDO(userId, "REPORTS");
            JSONArray menus = TabHandler.getLHSMenu(dObj, -1);
            updateReportsList(menus, rb);
            CommonUtil.setResponseText(response, menus.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    /**
     * Rewrites each menu node in place: NAME becomes the translated MENU_DISPLAY_NAME, ROUTE is
     * LINK_TO with dots turned into slashes (for example "reports.users" becomes "reports/users"),
     * and SUB_MENU is renamed LIST and processed recursively.
     */
    private static void updateReportsList(JSONArray data, ADSResourceBundle rb) {
        try {
            // A failure on one node stops the remaining nodes of that level, while the recursive
            // call catches its own failures, so an error inside a sub-list leaves the parent
            // level's later entries still processed.
            for(int i = 0 ; i < data.length() ; i++) {
                JSONObject menu = data.getJSONObject(i);
                menu.put("NAME", rb.getString(menu.getString("MENU_DISPLAY_NAME")));
                if(menu.has("LINK_TO")){
                    menu.put("ROUTE", menu.getString("LINK_TO").replace(".", "/"));
                }
                if(menu.has("SUB_MENU")) {
                    // remove returns the array, and the same object is put back under LIST before
                    // the recursion, so the nested changes show up in the tree written to the
                    // response.
                    JSONArray subMenu = (JSONArray) menu.remove("SUB_MENU");
                    menu.put("LIST", subMenu);
                    updateReportsList(subMenu, rb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the choices for a selection pop-up as text from ReportHandler. Type (note the
     * casing) must be sent: LICENSES, in any letter case, asks for license choices with an
     * optional account id, and any other value asks for UI attributes. Navigation details are
     * passed through as the raw string.
     */
    public static ActionForward getPopUpSelection(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String navDetails = request.getParameter("NAVIGATION_DETAILS");
            String selectAttrVal = null;
            if(request.getParameter("Type").equalsIgnoreCase("LICENSES")) {
                Long accountId = null;
                if(request.getParameter("O365_ACCOUNT_ID") != null) {
                    accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                }
                selectAttrVal = ReportHandler.getSelectLicenses(reportId, accountId, navDetails);
            } else {
                    selectAttrVal = ReportHandler.getSelectUIAttributes(reportId, navDetails);
            }
            CommonUtil.setResponseText(response, selectAttrVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    
    /**
     * Stores the user's selection for a report and TYPE, then writes the string ReportHandler
     * returns. SEL_LIST must be a JSON array; on a parse or handler failure nothing is written.
     */
    public static ActionForward addOrUpdatedSelChoice(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
            String type = request.getParameter("TYPE");
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray selList = new JSONArray(request.getParameter("SEL_LIST"));
            String selectAttrVal = ReportHandler.addOrUpdatedSelChoice(reportId, userId, selList, type);
            CommonUtil.setResponseText(response, selectAttrVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
}
