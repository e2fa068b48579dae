/*
 * Backs the custom report screens. Every handler except getInstance and getCustomReportDefaults
 * parses its input from the "JSONString" request parameter. Handlers take delegated categories or
 * organizations from the session's ERP_AUTH_OBJ, call the audit and report helpers, and write a
 * JSON string back through JsonResponse. Read handlers feed the list, defaults, create and edit
 * forms, while saveMonitor and deleteMonitor change stored reports; both return early in demo mode
 * and refresh the supported report set after answering. A report is found by its REPORT_ID, and
 * its AUDReportConfig row's REPORT_CONFIG_ID is the monitor id the config helpers take.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.APIUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared handler with no instance fields; every handler works only on locals, so one
 * instance can serve concurrent requests without carrying state between them.
 */
public class CustomReportCreator {
	/**
	 * volatile is what makes the double-checked locking in getInstance publish a fully constructed
	 * object to other threads.
	 */
	private static volatile CustomReportCreator instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");

	private CustomReportCreator() {
	}

	/**
	 * The outer null check skips the lock once the instance exists; the inner check stops two
	 * threads that both saw null from each creating one.
	 */
	public static CustomReportCreator getInstance() {
		if (instance == null) {
			synchronized (CustomReportCreator.class) {
				if (instance == null) {
					instance = new CustomReportCreator();
				}
			}
		}
		return instance;
	}

	public void getCustomReportCategories(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			ArrayList delegatedCategories = authObject.getDelgatedCategories();
			JSONObject retVal = new JSONObject();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			String reportCatId = (String) reqParams.get("reportCatId");
			// toString before parseLong lets orgId arrive as a JSON number or a numeric string;
			// anything else throws and is reported under Status.
			String oId = reqParams.get("orgId").toString();
			Long orgId = Long.parseLong(oId);
			// The 2L category type here is the same value saveMonitor stores as categoryType for
			// these reports.
			retVal.put("categories", AuditCategoryHandler.getParentCategoriesToDisplayEmber(2L,
					orgId, delegatedCategories));
			// The default category id is resolved from a resource key at each call rather than
			// held as a constant.
			retVal.put("defaultCategory", AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based"));
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// The error reply is a fresh object carrying only the exception message.
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("Status", e.getMessage()).toString());
		}
	}

	/**
	 * Returns one page of custom reports plus the visible columns and a total count, so the client
	 * can draw a paged table.
	 */
	public void getCustomReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// cvId starts at zero on every call, so the check below always resolves the
		// "CustomReports" view id.
		Long cvId = new Long(0);
		JSONObject retVal = new JSONObject();
		JSONObject tabInputParams = new JSONObject();
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		ArrayList delegatedCategories = authObject.getDelgatedCategories();
		JSONObject extraDetails = new JSONObject();
		try {
			String inputParamsStr;
			JSONObject queryParams;
			Integer range;
			// startValue is 1-based; it is converted to a 0-based offset before querying. With
			// startValue 21 and rangeValue 20 the helpers get offset 20 and limit 20.
			Integer fromIndex = 1;
			String selectedCategory = null;
			String selectedOrgId = null;
			inputParamsStr = request.getParameter("JSONString");
			queryParams = new JSONObject(inputParamsStr);
			if (queryParams.has("startValue") && queryParams.get("startValue") != null) {
				// The cast needs a JSON integer; a string value raises ClassCastException, which
				// the catch turns into a Status reply.
				fromIndex = (Integer) queryParams.get("startValue");
			}
			if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
				range = (Integer) queryParams.get("rangeValue");
				// A page size sent by the client is saved as the RANGE parameter, so later
				// requests that omit rangeValue reuse it.
				CommonUtil.updateSymParameter("RANGE", range.toString());
			} else {
				range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
				queryParams.put("rangeValue", range);
			}
			if (queryParams.has("selectedCategory")) {
				selectedCategory = String.valueOf(queryParams.get("selectedCategory"));
			}
		    if (queryParams.has("selectedOrgId")) {
				selectedOrgId = String.valueOf(queryParams.get("selectedOrgId"));
		    }
		    // isContent reaches the helpers only through extraDetails, and only when present and
		    // true.
		    if (queryParams.has("isContent") && queryParams.getBoolean("isContent")) {
		        extraDetails.put("isContent", true);
		    }
			if (cvId.longValue() == 0) {
				cvId = CustomViewAPI.getCvIDfromCvName("CustomReports");
			}
		    
			DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
			JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(
					CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
			JSONArray customFieldsList = APIUtil.getInstance()
					.listToJSONArray(
							CustomReport.getAttributes(fromIndex - 1, range, 
							    selectedCategory, selectedOrgId, delegatedCategories, extraDetails));
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			retVal.put("tabInputParams", tabInputParams);
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("customFieldsList", customFieldsList);
            // The count takes the same filters as the page query, so reportRowsCount matches the
            // filtered list rather than the unfiltered table.
            int rowsCount = CustomReport.getAttributesCount(fromIndex - 1,
                    range, selectedCategory, selectedOrgId, delegatedCategories, extraDetails);
			retVal.put("reportRowsCount", rowsCount);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// The error reply reuses retVal, so any keys already set before the failure are sent
			// along with Status.
			retVal.put("Status", e.getMessage());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
	}

	/**
	 * Builds the initial filter defaults: delegated organizations and report sub-categories,
	 * preselecting the first of each. It has no catch, so any failure propagates to the caller and
	 * no JSON is sent.
	 */
	public void getCustomReportDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception {
		int flag = 0;
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
		ArrayList delegatedCategories = authObject.getDelgatedCategories();
		JSONObject orgName = new JSONObject();
		List<Map<String, Object>> orgList = OrgSettingsUtil.getDelegatedOrgDetails(loginId);
		for (int i = 0; i < orgList.size(); i++) {
			Map org = orgList.get(i);
			String organizationId = org.get("OrgId").toString();
			String organizationName = org.get("DisplayName").toString();
			// flag marks the first organization seen, which becomes selectedOrgId; it is reset
			// later and reused for the first sub-category.
			if (flag == 0) {
				retVal.put("selectedOrgId", organizationId);
				flag = 1;
			}
			// Keys are organization ids, so a repeated id keeps only the last display name.
			orgName.put(organizationId, organizationName);
		}
		retVal.put("organizations", orgName);
		// Sub-categories are inner-joined to AUDCategories on SUB_CATEGORY_ID, limited to report
		// category 11 and to the user's delegated CATEGORY_IDs, and sorted ascending by
		// SUB_CATEGORY_ID.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		SortColumn sortColumn = new SortColumn("ReportsSubCategory", "SUB_CATEGORY_ID", true);
		query.addSortColumn(sortColumn);
		Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),
				Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), QueryConstants.EQUAL);
		Join join1 = new Join("ReportsSubCategory", "AUDCategories", c1, Join.INNER_JOIN);
		query.addJoin(join1);
		Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), Integer.valueOf(11), QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
		query.setCriteria(c);
		DataObject obj = CommonUtil.getPersistence().get(query);
		// With no matching rows, selectedCategory, reportsCategory and showOrgList are all left
		// out of the reply.
		if (!obj.isEmpty()) {
			flag = 0;
			JSONObject category = new JSONObject();
			for (Iterator it = obj.getRows("ReportsSubCategory"); it.hasNext();) {
				String categoryId;
				Row r = (Row) it.next();
				categoryId = String.valueOf(r.get("SUB_CATEGORY_ID"));
				// SUB_CATEGORY_NAME holds a resource key; a key missing from the bundle throws
				// MissingResourceException.
				String categoryName = rb.getString((String) r.get("SUB_CATEGORY_NAME"));
				if (flag == 0) {
					retVal.put("selectedCategory", categoryId);
					flag = 1;
				}
				category.put(categoryId, categoryName);
			}
			// showOrgList is true only with two or more sub-categories: one gives false, three
			// give true.
			if (category.length() > 1) {
				retVal.put("showOrgList", true);
			} else {
				retVal.put("showOrgList", false);
			}
			retVal.put("reportsCategory", category);
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}

	/**
	 * Supplies the create form for one category: its display name and, when the category asks for
	 * object selection, its input objects.
	 */
	public void createreport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			JSONObject retVal = new JSONObject();
			ArrayList inputObjects = new ArrayList<>();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// categoryId must be sent as a JSON string, since the value is cast to String before
			// parsing.
			Long categoryId = Long.parseLong((String) reqParams.get("categoryId"));
			Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			
			// The "true" comparison ignores case; any other value leaves inputObjects as an empty
			// list.
			if (category.getShowSelectObjects().equalsIgnoreCase("true")) {
					inputObjects = category.getCategoryInputObjects(); 
			} 
			String categoryName = AuditCategoryHandler.getAUDCategoryName(categoryId);
			retVal.put("categoryName", categoryName);
			retVal.put("inputObjects", inputObjects);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {
            e.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, new JSONObject().put("Status", e.getMessage()).toString());
        }
	}

	/**
	 * Loads an existing report for editing. With checkStatus present, it only reports whether the
	 * report's scheduled task is running and skips the full edit payload.
	 */
	public void modifyMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
			ArrayList delegatedCategories = authObject.getDelgatedCategories();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject retVal = new JSONObject();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			ArrayList inputObjects = new ArrayList<>();
			Long inputdataID = 0L;
			String folderSpanvalue = null;
			JSONArray filterList = new JSONArray();
			// String.valueOf lets reportId arrive as a number or a numeric string.
			Long reportID = (new Long(String.valueOf(reqParams.get("reportId"))));
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			DataObject monitorDataObject = AuditReportConfigView.getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			// REPORT_CONFIG_ID is the monitor id that every later lookup in this method takes.
			Long monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
			retVal.put("monitorId", monitorId);
			HashMap monitorMap = AuditReportConfigView.getMonitorDetails(monitorId);
			Long scheduleID = (Long) monitorMap.get("TASK_SCHEDULE");
			// Only the key's presence matters. The reply then holds monitorId, plus eSTATUS when
			// the task is running.
			if(reqParams.has("checkStatus")){
				if(ScheduleUtil.checkInstantTaskStatus(scheduleID.toString(), null, true) == true) {	
					retVal.put("eSTATUS", rb.getString("erp.report.custom_report_edit_error"));				
				}
				JsonResponse.getInstance().sendResponse(response, retVal.toString());
				return;
			}
			
			Long categoryId = (Long) monitorMap.get("CATEGORY_ID");
			retVal.put("reportName", (String) monitorMap.get("REPORT_NAME"));			
			retVal.put("categoryId", categoryId);
			retVal.put("categoryName", AuditCategoryHandler.getAUDCategoryName(categoryId));
			// The organization comes from the stored config, not from the request.
			String oId = AuditCategoryHandler.getOrgIdFromConfId(monitorId);
			Long orgId = Long.parseLong(oId);
			retVal.put("categories", AuditCategoryHandler.getParentCategoriesToDisplayEmber(2L,
					orgId, delegatedCategories));
			retVal.put("orgId", orgId);			
			Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			if (category.getShowSelectObjects().equalsIgnoreCase("true")) {
				inputObjects = category.getCategoryInputObjects(); 
			}
			JSONObject json = AuditReportConfigView.getSelectedList(monitorId);		
			retVal.put("inputObjects", inputObjects);
			retVal.put("selectedList", json);
			json = new JSONObject();
			// A failure reading schedule details is ignored, leaving scheduleDetails as an empty
			// object.
			try{
				json = CustomReport.getScheduleDetails(scheduleID);
			}catch(Exception e){
				
			}	
			retVal.put("scheduleDetails", json);		
			json = new JSONObject(
					CustomReport.getperiodvalues(monitorId, categoryId));
			retVal.put("periodValues", json);
			// These category ids come from resource keys at each call; comparing them with
			// categoryId picks which input data type holds the folder text.
			Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
			Long pfcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
			Long msgCountSizeCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.age_of_msg");
			Long maiboxContentFolderCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
			Long unreadmailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
			Long readMailBoxContentCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
			Long unreadmailscatid = AuditCategoryHandler
					.getcategoryid("erp.audit.categories.category_name.Unread_Mails_Folder");
			Long folderpermissioncatId = AuditCategoryHandler
					.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
			Long contentsearch = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports");
			Long inputId = (Long) monitorMap.get("INPUT_ID");
			// The seven listed categories read their folder text from input data type 9. The
			// bitwise | evaluates every comparison but yields the same result as ||.
			if (categoryId.equals(contentsearch) | categoryId.equals(maiboxContentFolderCatId) | categoryId.equals(mailboxcontentcatid) | categoryId.equals(msgCountSizeCatId) | categoryId.equals(unreadmailboxcontentcatid) | categoryId.equals(unreadmailscatid) 
			        | categoryId.equals(readMailBoxContentCatId)) {
				inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9L);
				folderSpanvalue = CustomReport.getTextInput(inputdataID);
			} 
			
			if (categoryId.equals(folderpermissioncatId)) {
				// Folder permission reports prefer input type 13 and fall back to type 9 when it
				// is null or zero. The null test comes first, so unboxing for the zero test cannot
				// fail.
				inputdataID = AuditCategoryHandler.getinputdataid(inputId, 13L);
				if(inputdataID == null || inputdataID == 0){
					inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9L);
				}
				folderSpanvalue = CustomReport.getTextInput(inputdataID);
			} 
			if (categoryId.equals(pfcontentcatid)){
				// Public folder content search reads type 10.
				inputdataID = AuditCategoryHandler.getinputdataid(inputId, 10L);
				folderSpanvalue = CustomReport.getTextInput(inputdataID);
			}			
			if (categoryId.equals(contentsearch)) {
				// The limit is sent only for content search, and only when the custom property is
				// set and non-empty.
				String contentSearchLimit = CommonUtil.getCustomProp("ERP.CONTENT_SEARCH_LIMIT");
				if (contentSearchLimit != null && !contentSearchLimit.isEmpty()) {
					retVal.put("isLimit", contentSearchLimit);
				}
			}						
			// For other categories folderSpanvalue stays null and inputdataID stays 0, so the
			// filter list and attachment details below are fetched for id 0.
			retVal.put("folderSpanvalue", folderSpanvalue);			
			// Each filter map becomes one JSON object, in the order the helper returns them.
			ArrayList filtrList = ContentUtil.getContentFilterList(inputdataID);
			Iterator itr = filtrList.iterator();
			while (itr.hasNext()) {
				HashMap<String, String> map = (HashMap<String, String>) itr.next();
				JSONObject obj = new JSONObject(map);
				filterList.put(obj);
			}
			retVal.put("filterList", filterList);
			JSONObject attsizedetails = new JSONObject(
					ContentUtil.getContentAttachmentFileSizeDetails(inputdataID));
			retVal.put("attsizedetails", attsizedetails);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("Status", e.getMessage()).toString());
		}
	}

	/**
	 * Creates or updates a report from the posted JSON and writes a help desk audit entry. In demo
	 * mode it returns before sending any response or audit entry.
	 */
	public void saveMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String isDemoMode = String.valueOf(LicenseUtil.isDemo());
		JSONObject activity =new JSONObject();
		JSONObject retVal =new JSONObject();
		boolean result = false;
		if (isDemoMode.equals("true")) {
			return;
		}
		String paramString = request.getParameter("JSONString");
		HttpSession session = request.getSession();
        Long orgId;
		// Only JSONException is caught; other exceptions propagate, and the audit write at the end
		// is skipped.
		try
		{
		    JSONObject json =  new JSONObject(paramString);
            // orgId from the payload wins. Otherwise the session's orgId string is parsed and must
            // be numeric.
            if (json.has("orgId"))
                orgId = json.getLong("orgId");
            else
                orgId = Long.parseLong((String)session.getAttribute("orgId"));
		    HashMap<String, Boolean> taskStatusMap = TaskGatheringStatus.getTaskExecutionStatusMap(orgId, "Essential Data Gathering");
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_CUSTOM_REPORTS);
            activity.put("ORGANIZATION_ID",orgId);
            if (json.has("monitorName"))
            	activity.put("MESSAGE",json.get("monitorName")); 
            // Storing orgId lets later requests that omit it fall back to this organization.
            session.setAttribute("orgId", orgId.toString());
            // categoryType is set before the duplicate check, so the check and the save see the
            // same JSON.
            json.put("categoryType",2L);
            boolean isDuplicate = AuditReportConfigCreator.isDuplicateReportName(json);
            // Saving happens only when the status map's isFirstTime is false. Otherwise result
            // stays false and the activity gets no type or status.
            if(taskStatusMap.get("isFirstTime") == false) {			
                // A duplicate name skips the save, leaving result false.
                if(!isDuplicate) {
                    result = AuditReportConfigCreator.saveMonitor(json,orgId);
                }
                // A monitorId in the payload marks an edit; without it the save is a create.
                if(json.has("monitorId")){
                	activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED); 
        		    activity.put("STATUS","Successfully updated custom report");
                }else{
            	  activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED); 
            	  activity.put("STATUS","Successfully created custom report");
                }
                // Failure overrides the success status, including the duplicate case. A new report
                // with a duplicate name is audited as ADDED with "Error in creating custom
                // reports".
                if(!result) {
                    activity.put("HDT_ACTIVITY_TYPE_ID",json.has("monitorId") ? HDTAuditHandler.EDITED : HDTAuditHandler.ADDED);
                    activity.put("STATUS",json.has("monitorId") ? "Error in updating custom report" : "Error in creating custom reports");
                }
			}
            // The duplicate flag is sent under both keys.
            retVal.put("isDuplicateName", isDuplicate);
            retVal.put("isDuplicate", isDuplicate);
            retVal.put("result", result);
            retVal.put("isFirstTime", taskStatusMap.get("isFirstTime"));
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
			// The supported report set is refreshed only after the response has been written.
			AuditCategoryHandler.updateSupportedAUDReports();
		}
		catch(JSONException e)
		{
			activity.put("STATUS", e.getMessage());
			e.printStackTrace();
			JsonResponse.getInstance().sendResponse(response, new JSONObject().put("Status", e.getMessage()).toString());
		}
		// The audit runs after a JSONException too, carrying that exception's message as STATUS.
		HDTAuditHandler.updateHDDAudit(activity, false);
	}

	/**
	 * Deletes a report after checking that it is among the user's delegated custom reports and
	 * that its organization is delegated. The reply body is the plain text "true" or "false", not
	 * a JSON object.
	 */
	public void deleteMonitor(HttpServletRequest request, HttpServletResponse response) {
		JSONObject activity = new JSONObject();
		Boolean status = true;
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		try {
			String isDemoMode = String.valueOf(LicenseUtil.isDemo());
			// This return exits before any response is written and before the supported report set
			// is refreshed.
			if (isDemoMode.equals("true"))
				return;
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long monitorId = null;
			Long reportID = (new Long(String.valueOf(reqParams.get("reportId"))));
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			DataObject monitorDataObject = AuditReportConfigView.getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			monitorId = (Long) monitorRow.get("REPORT_CONFIG_ID");
			DataObject reportsDO = AuditReportConfigView.getReportsDO(reportID);
			Row reportConfigRow = reportsDO.getRow("AUDReportConfig");
			Row reportRow = reportsDO.getRow("Reports");
			ERPAuthObject authObject = (ERPAuthObject) request.getSession().getAttribute("ERP_AUTH_OBJ");
			// Failing either check throws. Nothing is deleted, no audit entry is written, and the
			// reply is "false".
			if (!ReportSchedulerList.getDelegatedCustomReports(authObject.getDelgatedCategories()).contains(reportID)
					|| !authObject.getDelgatedOrganizations().contains(reportConfigRow.get("ORG_ID"))) {
				throw new Exception("Report " + reportID + " is not delegated to this user");
			}
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_CUSTOM_REPORTS); 
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
			activity.put("ORGANIZATION_ID",reportConfigRow.get("ORG_ID")); 
			activity.put("MESSAGE",reportRow.get("REPORT_NAME")); 
			// The success status is prepared before the delete; if deleteMonitor throws, the catch
			// skips the audit write.
			activity.put("STATUS",RB.getString("erp.custom_reports.alerts.status_msg_successfully_deleted_the_profile"));
			AuditReportConfigView.deleteMonitor(monitorId, true);
			// Content search deletions are audited under the content reports category with their
			// own status message.
			if(reqParams.has("type") && reqParams.getString("type").equalsIgnoreCase("contentSearch")){
				activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_CONTENT_REPORTS);
				activity.put("STATUS",RB.getString("erp_audit_audmonitor_successfully_deleted_content_report"));
			}
			HDTAuditHandler.updateHDDAudit(activity, false);
		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		// status is "true" only when every step in the try block completed.
		JsonResponse.getInstance().sendResponse(response, status.toString());
		AuditCategoryHandler.updateSupportedAUDReports();
	}
}
