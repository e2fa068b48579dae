/*
 * Struts dispatch actions that serve report data. processRequest turns request parameters into a
 * requestDetails JSON object with paging, sorting, filter, search and delegated-domain settings.
 * getTableData passes that object, with the column parameters, to ReportsActionHandler.getReport
 * and wraps the result. getReportData and generateReport both return the table data, and
 * getReportParams returns the report configuration. When COLUMN_DETAILS is sent, processRequest
 * also saves the column customization as a side effect.
 */
package com.calvodex.o365.client.management;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.management.reports.ReportsActionHandler;
import com.calvodex.o365.server.management.reports.config.ReportConfiguration;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.Collection;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsAction extends DispatchAction {

	/**
	 * Logger.getLogger returns the same named logger to every class that asks for "O365Logger".
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * REPORT_ID, O365_ACCOUNT_ID and TASK_ID are required. A missing or non-numeric value ends in
	 * a RuntimeException from the catch below.
	 */
	public JSONObject processRequest(HttpServletRequest request){
        JSONObject requestDetails = new JSONObject();

        try {
            Long reportId = Long.parseLong(request.getParameter("REPORT_ID")), userId = AuthUtil.getUserCredential().getUserId();
			Long accntId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID")), taskId = Long.parseLong(request.getParameter("TASK_ID"));

			// The customization is saved before the rest of the request is parsed, so it persists
			// even if a later step throws.
			if(request.getParameter("COLUMN_DETAILS") != null){
            	String columnDetails = request.getParameter("COLUMN_DETAILS");
            	JSONObject json = new JSONObject(columnDetails);
            	ReportsActionHandler.customizeColumns(reportId, userId, json);
			}

			JSONArray reportInputs; 

            // Inputs from the client take precedence. Otherwise the saved UI component
            // configuration for this report, user and account is loaded.
            if(request.getParameter("REPORT_INPUTS") != null){
                reportInputs = new JSONArray(request.getParameter("REPORT_INPUTS").toString());
            } else {
                reportInputs = ReportConfiguration.getUIComponentDetails(reportId, userId, accntId);
            }
                        
            requestDetails.put("REPORT_ID", reportId);
            requestDetails.put("O365_ACCOUNT_ID", accntId);
            requestDetails.put("USER_ID", userId);
            requestDetails.put("TASK_ID", taskId);

            JSONArray domains = new JSONArray();
            boolean isDomainScoped = false;

            // An account id of -1 skips the delegation lookup.
            if(accntId.longValue() != -1){
				HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
				String accountName = Office365Handler.getAccountDetails(accntId).getString("O365_ACCOUNT");
            	// When the logged-in technician's auth object lists domains for this account name,
            	// those domains are used. Any DELEGATED_DOMAINS sent by the client is then
            	// ignored.
            	if(authObject.accountVsDomains.containsKey(accountName)){
					domains = new JSONArray((Collection) authObject.accountVsDomains.get(accountName));
					isDomainScoped = true;
            	}
            }

			if(!isDomainScoped && request.getParameter("DELEGATED_DOMAINS") != null){
                domains = new JSONArray(request.getParameter("DELEGATED_DOMAINS"));
			}

            JSONArray columnIds = new JSONArray();
            
            // Collects the COLUMN_ID of each UPN_FILTERS component. The null check covers a
            // configuration lookup that yields nothing.
            for(int i = 0; reportInputs != null && i < reportInputs.length(); i++){
                JSONObject component = reportInputs.getJSONObject(i);
                if(component.getString("COMPONENT_TYPE").equalsIgnoreCase("UPN_FILTERS")){
                    columnIds.put(component.getLong("COLUMN_ID"));
                }
            }

            JSONObject upnFilter = new JSONObject();
            upnFilter.put("DELEGATED_DOMAINS", domains);
            upnFilter.put("COLUMN_IDS", columnIds);

            // UPN_FILTER is added only when at least one column exists, even if the domain list is
            // empty.
            if(columnIds.length() > 0){
				requestDetails.put("UPN_FILTER", upnFilter);
            }
            
            // Defaults are 25 rows and page 1. Non-numeric values throw NumberFormatException.
            int count = Integer.parseInt(request.getParameter("ROW_COUNT") != null ? request.getParameter("ROW_COUNT") : "25");
            int page = Integer.parseInt(request.getParameter("PAGE") != null ? request.getParameter("PAGE") : "1");

            requestDetails.put("ROW_COUNT", count);
            requestDetails.put("PAGE", page);

            if(request.getParameter("SORT_COLUMN") != null){
                requestDetails.put("SORT_COLUMN", request.getParameter("SORT_COLUMN"));
            }

            // Ascending unless SORT_TYPE equals "desc" in any case. So "DESC" gives false, while
            // "asc" or no parameter gives true.
            boolean isSortAsc = request.getParameter("SORT_TYPE") == null || !request.getParameter("SORT_TYPE").equalsIgnoreCase("desc");

            requestDetails.put("IS_ASCENDING", isSortAsc);
            
            // Boolean.valueOf is true only for "true" ignoring case. FILTER_ARRAY must then parse
            // as a JSON array.
            if(request.getParameter("IS_FILTER") != null && Boolean.valueOf(request.getParameter("IS_FILTER"))){
			    String filterTxt = request.getParameter("FILTER_ARRAY");
			    JSONArray filterArray = new JSONArray(filterTxt);
			    requestDetails.put("IS_FILTER", true);
			    requestDetails.put("FILTER_ARRAY" , filterArray);
            } else {
                requestDetails.put("IS_FILTER", false);
            }

            if(request.getParameter("IS_DB_FILTER") != null && Boolean.valueOf(request.getParameter("IS_DB_FILTER"))){
			    String filterTxt = request.getParameter("DB_FILTER_ARRAY");
			    JSONArray filterObj = new JSONArray(filterTxt);
			    requestDetails.put("IS_DB_FILTER" , true);
			    requestDetails.put("DB_FILTER_ARRAY" , filterObj);
			} else {
			    requestDetails.put("IS_DB_FILTER" , false);
			}

            if(request.getParameter("IS_SEARCH") != null && Boolean.valueOf(request.getParameter("IS_SEARCH"))){
			    String searchTxt = request.getParameter("SEARCH_ARRAY");
                requestDetails.put("IS_SEARCH" , true);
                requestDetails.put("SEARCH_ARRAY" , new JSONArray(searchTxt));
            } else {
                requestDetails.put("IS_SEARCH" , false);
            }

            if(request.getParameter("IS_REAL_TIME") != null && Boolean.valueOf(request.getParameter("IS_REAL_TIME"))){
                requestDetails.put("IS_REAL_TIME", true);
            } else {
                requestDetails.put("IS_REAL_TIME", false);
            }

            // IS_GRAPH is always false on this path.
            requestDetails.put("IS_GRAPH", false);

            if(request.getParameter("DB_CUSTOM_PARAMS") != null) {
                String customParams = request.getParameter("DB_CUSTOM_PARAMS");
                JSONObject json = new JSONObject(customParams);
                requestDetails.put("DB_CUSTOM_PARAMS", json);
            }
            // Unlike the flags above, IS_SAVED_REPORT is added only when the parameter is present.
            if(request.getParameter("IS_SAVED_REPORT") != null){
                requestDetails.put("IS_SAVED_REPORT", Boolean.valueOf(request.getParameter("IS_SAVED_REPORT")));
            }

            if(request.getParameter("GET_PREV_REPORT") != null && Boolean.valueOf(request.getParameter("GET_PREV_REPORT"))){
                requestDetails.put("GET_PREV_REPORT", true);
            } 
            else {
                requestDetails.put("GET_PREV_REPORT", false);
            }

			// An empty search string is left out.
			if(request.getParameter("SEARCH_STRING") != null && !request.getParameter("SEARCH_STRING").isEmpty()){
				requestDetails.put("SEARCH_STRING", request.getParameter("SEARCH_STRING"));
            }
            
        } catch (Exception e){
            e.printStackTrace();
            // Wrapping lets getTableData's catch turn any parsing failure into a 500 status.
            throw new RuntimeException(e);
        }
        
        return requestDetails;
    }

	/**
	 * On any failure this returns an empty object with status 500, because TABLE_DATA is added
	 * only at the end.
	 */
	public JSONObject getTableData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tableData = new JSONObject();

		try {
			Long reportId = Long.parseLong(request.getParameter("REPORT_ID")), userId = AuthUtil.getUserCredential().getUserId();
			JSONObject requestDetails = processRequest(request);
			JSONArray columnParams = ReportsActionHandler.getColumnParams(reportId, userId, requestDetails.getLong("TASK_ID"));
			JSONObject reportData = ReportsActionHandler.getReport(requestDetails, columnParams);
			reportData.put("COLUMN_DETAILS", columnParams);
			
			JSONArray allRows = null;
			JSONObject status;

			if(reportData.has("ROWS")){
				allRows = reportData.getJSONArray("ROWS");
			}

			// Adds a no-internet status only for a real-time report that returned zero rows. The
			// connectivity check runs only after the row checks pass.
			if(allRows != null && allRows.length() == 0 && !PSNativeHandler.hasInternetConnection() && requestDetails.getBoolean("IS_REAL_TIME")){
				status = new JSONObject();
				status.put("eSTATUS", "o365.application.no_internet");
				reportData.put("status", status);
			}
			
			tableData.put("TABLE_DATA", reportData);
		} catch(Exception e){
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return tableData;
	}

	/**
	 * Behaves the same as generateReport.
	 */
	public ActionForward getReportData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject tableData = getTableData(request, response);
			CommonUtil.setResponseText(response, tableData.toString());
		} catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward generateReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject tableData = getTableData(request, response);
			CommonUtil.setResponseText(response, tableData.toString());
		} catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

    /**
     * O365_ACCOUNT_ID is optional and becomes null when absent. Parse errors on REPORT_ID or
     * TASK_ID propagate out of the method.
     */
    public ActionForward getReportParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long reportId = Long.parseLong(request.getParameter("REPORT_ID")), taskId = Long.parseLong(request.getParameter("TASK_ID")), userId = AuthUtil.getUserCredential().getUserId();
		Long accountId = request.getParameter("O365_ACCOUNT_ID") != null ? Long.parseLong(request.getParameter("O365_ACCOUNT_ID")) : null;
		JSONObject reportDetails = ReportConfiguration.getReportDetails(reportId, accountId, userId, taskId);
        CommonUtil.setResponseText(response, reportDetails.toString());
		return mapping.findForward(null);
	}
}
