/*
 * Serves the custom-report screens. Each public method parses the "JSONString" request parameter,
 * calls the audit category, report-config and schedule services, and writes one reply through
 * JsonResponse. getCustomReportCategories and createreport supply data for the report form.
 * modifyMonitor finds a report by REPORT_ID, resolves its REPORT_CONFIG_ID (called the monitor id
 * here) and gathers everything the edit form needs. saveMonitor and deleteMonitor persist changes.
 * One lazily created instance is shared by all callers. It keeps no per-request fields, so
 * concurrent requests do not interact through it.
 */
package com.calvodex.erp.client.ember.api.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomReportCreator
{
	/**
	 * Declared volatile so that the double-checked locking in getInstance never hands out a
	 * reference to a partly constructed object.
	 */
	private static volatile CustomReportCreator instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");

	private CustomReportCreator()
	{
	}

	/**
	 * The first null check skips the lock once the instance exists. The second check, made under
	 * the class lock, means that if two threads both pass the first check, only one of them
	 * constructs the instance.
	 */
	public static CustomReportCreator getInstance()
	{
		if (instance == null)
		{
			synchronized (CustomReportCreator.class)
			{
				if (instance == null)
				{
					instance = new CustomReportCreator();
				}
			}
		}
		return instance;
	}

	/**
	 * The "orgId" value is cast to String, so it must be sent as a JSON string: "5" works, but 5
	 * fails with a ClassCastException. That exception, like any other failure here, is printed and
	 * rethrown to the caller.
	 */
	public void getCustomReportCategories(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject retVal = new JSONObject();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			String reportCatId = (String)reqParams.get("reportCatId");
			String oId = (String)reqParams.get("orgId");
			Long orgId = Long.parseLong(oId);
			retVal.put("categories", AuditCategoryHandler.getParentCategoriesToDisplayEmber(Long.valueOf(2L), orgId));
			// The category that the form preselects is resolved from a resource key rather than
			// stored as a fixed id.
			retVal.put("defaultCategory", AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based"));
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Replies with the category's display name and its input objects. The input objects are filled
	 * only when getShowSelectObjects() equals "true" ignoring case; otherwise the reply carries an
	 * empty list.
	 */
	public void createreport(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			JSONObject retVal = new JSONObject();
			ArrayList inputObjects = new ArrayList();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			// categoryId must arrive as a JSON string, because the value is cast to String before
			// Long.parseLong.
			Long categoryId = Long.parseLong((String)reqParams.get("categoryId"));
			Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			if (category.getShowSelectObjects().equalsIgnoreCase("true"))
			{
				inputObjects = category.getCategoryInputObjects();
			}
			String categoryName = AuditCategoryHandler.getAUDCategoryName(categoryId);
			retVal.put("categoryName", categoryName);
			retVal.put("inputObjects", inputObjects);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Runs in two modes. If the request has a "checkStatus" key, the reply holds only monitorId,
	 * plus eSTATUS when the report's schedule has an instant task in progress, and the method
	 * returns early. Otherwise it builds the full edit payload from the config row, the category,
	 * the schedule, the period values and the content filters.
	 */
	public void modifyMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			JSONObject retVal = new JSONObject();
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			ArrayList inputObjects = new ArrayList();
			Long inputdataID = 0L;
			String folderSpanvalue = null;
			JSONArray filterList = new JSONArray();
			// Going through String.valueOf accepts both a JSON number and a JSON string, so 42 and
			// "42" both yield 42L.
			Long reportID = Long.parseLong(String.valueOf(reqParams.get("reportId")));
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, 0);
			DataObject monitorDataObject = AuditReportConfigView.getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
			retVal.put("monitorId", monitorId);
			HashMap monitorMap = AuditReportConfigView.getMonitorDetails(monitorId);
			Long scheduleID = (Long)monitorMap.get("TASK_SCHEDULE");
			if (reqParams.has("checkStatus"))
			{
				// eSTATUS is added only when checkInstantTaskStatus returns true. The front end
				// can then refuse to edit while that task is running.
				if (ScheduleUtil.checkInstantTaskStatus(scheduleID.toString(), null, true))
				{
					retVal.put("eSTATUS", rb.getString("erp.report.custom_report_edit_error"));
				}
				JsonResponse.getInstance().sendResponse(response, retVal.toString());
				return;
			}
			Long categoryId = (Long)monitorMap.get("CATEGORY_ID");
			retVal.put("reportName", (String)monitorMap.get("REPORT_NAME"));
			retVal.put("categoryId", categoryId);
			retVal.put("categoryName", AuditCategoryHandler.getAUDCategoryName(categoryId));
			// The organisation comes from the stored config, not from the request, so the
			// categories listed below belong to the report's own org.
			String oId = AuditCategoryHandler.getOrgIdFromConfId(monitorId);
			Long orgId = Long.parseLong(oId);
			retVal.put("categories", AuditCategoryHandler.getParentCategoriesToDisplayEmber(Long.valueOf(2L), orgId));
			retVal.put("orgId", orgId);
			Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
			if (category.getShowSelectObjects().equalsIgnoreCase("true"))
			{
				inputObjects = category.getCategoryInputObjects();
			}
			JSONObject json = AuditReportConfigView.getSelectedList(monitorId);
			retVal.put("inputObjects", inputObjects);
			retVal.put("selectedList", json);
			json = new JSONObject();
			// A failure while loading schedule details is tolerated. The empty JSONObject created
			// just above is sent instead, so the rest of the edit payload still goes out.
			try
			{
				json = CustomReport.getScheduleDetails(scheduleID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			retVal.put("scheduleDetails", json);
			JSONObject periodvalues = new JSONObject(CustomReport.getperiodvalues(monitorId, categoryId));
			retVal.put("periodValues", periodvalues);
			Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
			Long pfcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
			Long msgCountSizeCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.age_of_msg");
			Long inputId = (Long)monitorMap.get("INPUT_ID");
			// Only these three categories have a folder-span text input. For any other category,
			// inputdataID stays 0L and folderSpanvalue stays null. Because org.json's put removes
			// a key when the value is null, the reply then has no folderSpanvalue entry.
			if (categoryId.equals(mailboxcontentcatid) || categoryId.equals(msgCountSizeCatId))
			{
				inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9L);
				folderSpanvalue = CustomReport.getTextInput(inputdataID);
			}
			if (categoryId.equals(pfcontentcatid))
			{
				inputdataID = AuditCategoryHandler.getinputdataid(inputId, 10L);
				folderSpanvalue = CustomReport.getTextInput(inputdataID);
			}
			retVal.put("folderSpanvalue", folderSpanvalue);
			// The filter list and attachment-size details are always looked up by inputdataID,
			// which is still 0L for the categories not matched above.
			ArrayList filtrList = ContentUtil.getContentFilterList(inputdataID);
			Iterator itr = filtrList.iterator();
			// Each filter HashMap becomes a JSONObject and is appended in iteration order, so the
			// reply keeps the order that getContentFilterList returns.
			while (itr.hasNext())
			{
				HashMap map = (HashMap)itr.next();
				JSONObject obj = new JSONObject(map);
				filterList.put(obj);
			}
			retVal.put("filterList", filterList);
			JSONObject attsizedetails = new JSONObject(ContentUtil.getContentAttachmentFileSizeDetails(inputdataID));
			retVal.put("attsizedetails", attsizedetails);
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * In demo mode this returns before writing any reply. The orgId from the JSON body takes
	 * precedence over the session value. If neither is present, Long.parseLong(null) throws
	 * NumberFormatException, which is not caught here because only JSONException is caught and
	 * rethrown.
	 */
	public void saveMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String isDemoMode = String.valueOf(LicenseUtil.isDemo());
		if (isDemoMode.equals("true"))
		{
			return;
		}
		String paramString = request.getParameter("JSONString");
		HttpSession session = request.getSession();
		try
		{
			JSONObject json = new JSONObject(paramString);
			Long orgId;
			if (json.has("orgId"))
			{
				orgId = json.getLong("orgId");
			}
			else
			{
				orgId = Long.parseLong((String)session.getAttribute("orgId"));
			}
			// Writing the resolved org back to the session lets a later save that omits orgId
			// reuse it.
			session.setAttribute("orgId", orgId.toString());

			boolean ret = AuditReportConfigCreator.saveMonitor(json, orgId);
			// The reply body is the bare text "true" or "false" returned by saveMonitor, not a
			// JSON object.
			JsonResponse.getInstance().sendResponse(response, String.valueOf(ret));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Never throws. Any failure during lookup or deletion is printed and turned into the reply
	 * "false". In demo mode the method returns before any reply is written.
	 */
	public void deleteMonitor(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean status = true;
		try
		{
			String isDemoMode = String.valueOf(LicenseUtil.isDemo());
			if (isDemoMode.equals("true"))
			{
				return;
			}
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long reportID = Long.parseLong(String.valueOf(reqParams.get("reportId")));
			Criteria criteria = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, 0);
			DataObject monitorDataObject = AuditReportConfigView.getMonitorDO(criteria);
			Row monitorRow = monitorDataObject.getRow("AUDReportConfig");
			Long monitorId = (Long)monitorRow.get("REPORT_CONFIG_ID");
			AuditReportConfigView.deleteMonitor(monitorId, true);
		}
		catch (Exception e)
		{
			status = false;
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
	}
}
