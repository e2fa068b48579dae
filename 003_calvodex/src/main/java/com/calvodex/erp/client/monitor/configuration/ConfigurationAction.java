/*
 * Serves the monitor configuration screens through Struts dispatch, where each public method
 * handles one request type. Each handler reads plain request parameters or a JSON "params" string
 * and calls static helpers in the audit, monitoring and scheduler classes. It then either forwards
 * to a named view with request attributes set, or writes a JSON or text body itself and returns
 * null. The organisation id comes from a request parameter, the JSON params, a report, a monitor
 * or the "orgId" session attribute. Several handlers store the resolved id back in the session as
 * a string, so later calls without an explicit id fall back to it. Many handlers catch and print
 * exceptions, so a failed lookup can still forward to the view with only some attributes set.
 */
package com.calvodex.erp.client.monitor.configuration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
 * Declares no instance fields; state passed between handlers travels only through request
 * attributes and the session's "orgId" string.
 */
public class ConfigurationAction extends DispatchAction {
  public ActionForward getMonitorHeader(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {

    /*
     * General data for all the need for reportHeader jsp is fetched and
     * placed here
     */
    String subCatId = request.getParameter("SubCategoryId");
    // The constant 3 used for TreeId is also the second argument to getDefaultSubCategoryId, both
    // here and in viewMonitor.
    request.setAttribute("TreeId", 3L);
    String reportId = request.getParameter("reportId");
    String orgId = null;
    // A reportId takes priority over the session: with reportId=42 the organisation comes from
    // OrgSettingsUtil for report 42 and the session attribute is not read.
    if (reportId != null) {
      orgId = OrgSettingsUtil.getReportOrgId(Long.parseLong(reportId));
    } else {
      HttpSession session = request.getSession();
      orgId = (String) session.getAttribute("orgId");
    }
    // Sub-category resolution order is: an explicit SubCategoryId, else the one derived from
    // CategoryId, else the organisation's default; only the default branch parses orgId, so it
    // needs an org from the report or the session.
    if (subCatId == null) {
      String audCatId = request.getParameter("CategoryId");
      if (audCatId == null) {
        HttpSession session = request.getSession();
        subCatId =
            AuditReportConfigView.getDefaultSubCategoryId(
                    Long.parseLong(orgId),
                    3L)
                .toString();
      } else {
        subCatId = AuditCategoryHandler.getSubCategoryId(Long.parseLong(audCatId)).toString();
      }
    }
    request.setAttribute("organisationId", orgId);
    request.setAttribute("SubCategoryId", subCatId);
    // "Monitor" matches the report type key that the other handlers pass to getReportsHierarchy.
    request.setAttribute("reportType", "Monitor");
    request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    return mapping.findForward("header");
  }

  /**
   * Prepares the create form by mapping the sub-category to its first category, loading that
   * category's actions and object-select flag, and bundling them in monitorMap with operation
   * "create"; modifyMonitor fills the same map shape and forwards to the same "create" view.
   */
  public ActionForward create(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String forwardPath = "create";
    try {
      // A missing or non-numeric SubCategoryId throws here, is caught below, and the view is still
      // forwarded but with no monitorMap attribute.
      Long subCategoryId = Long.parseLong(request.getParameter("SubCategoryId"));
      AuditCategoryHandler auditCategory = AuditCategoryHandler.getInstance();
      Long audCatId = AuditCategoryHandler.getFirstCategoryId(subCategoryId);
      ArrayList availableActionsList = auditCategory.getActionsForCategory(audCatId);
      Category category = auditCategory.getCategoryObject(audCatId);
      HashMap monitorMap = new HashMap();
      Long orgId = null;
      HttpSession session = request.getSession();
      // The request parameter wins over the session value; unlike getCategory and viewMonitor,
      // this handler does not write the org back to the session.
      if (request.getParameter("orgId") != null) {
        orgId = Long.parseLong(request.getParameter("orgId"));
      } else {
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      Map<Long, Map<String, Object>> reportsHierarchy =
          AuditCategoryHandler.getReportsHierarchy("Monitor", orgId);
      monitorMap.put("operation", "create");
      monitorMap.put("SubCategoryId", subCategoryId);
      request.setAttribute("reportsHierarchy", reportsHierarchy);
      monitorMap.put("audCatId", audCatId);
      monitorMap.put("availableActionsList", availableActionsList);
      monitorMap.put("showObjectSelect", category.getShowSelectObjects());
      request.setAttribute("selectedTab", request.getParameter("selectedTab"));
      request.setAttribute("monitorMap", monitorMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mapping.findForward(forwardPath);
  }

  /**
   * Loads the "Monitor" report hierarchy for the organisation and saves the org id in the session,
   * which later handlers read when no orgId parameter is sent.
   */
  public ActionForward getCategory(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String forwardPath = "categoryList";
    try {
      Long orgId = null;
      HttpSession session = request.getSession();
      if (request.getParameter("orgId") != null) {
        orgId = Long.parseLong(request.getParameter("orgId"));
      } else {
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      Map<Long, Map<String, Object>> reportsHierarchy =
          AuditCategoryHandler.getReportsHierarchy("Monitor", orgId);
      session.setAttribute("orgId", orgId.toString());
      request.setAttribute("reportsHierarchy", reportsHierarchy);
      // The incoming catId parameter is republished under the attribute name CategoryId for the
      // view.
      request.setAttribute("CategoryId", request.getParameter("catId"));
      request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mapping.findForward(forwardPath);
  }

  /**
   * Works like getCategory, but also settles which sub-category the data header shows, falling
   * back to the organisation default when none is given.
   */
  public ActionForward viewMonitor(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String forwardPath = "dataHeader";
    try {
      // Uses a null check before Long.valueOf, so an absent parameter leaves subCategoryId null
      // instead of throwing, and the default lookup below can run.
      Long subCategoryId =
          request.getParameter("SubCategoryId") != null
              ? Long.valueOf(request.getParameter("SubCategoryId"))
              : null;
      Long orgId = null;
      HttpSession session = request.getSession();
      if (request.getParameter("orgId") != null) {
        orgId = Long.parseLong(request.getParameter("orgId"));
      } else {
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      Map<Long, Map<String, Object>> reportsHierarchy =
          AuditCategoryHandler.getReportsHierarchy("Monitor", orgId);
      request.setAttribute("reportsHierarchy", reportsHierarchy);
      if (subCategoryId == null) {
        subCategoryId =
            AuditReportConfigView.getDefaultSubCategoryId(orgId, 3L);
      }
      session.setAttribute("orgId", orgId.toString());
      request.setAttribute("SubCategoryId", subCategoryId);
      request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mapping.findForward(forwardPath);
  }

  /**
   * Builds the sorted monitor list for one organisation and sub-category. Sort settings come only
   * from the JSON params, but a request orgId parameter overrides the JSON orgId. For example,
   * params {"orgId":5,"SubCategoryId":7} with request orgId=9 lists org 9, sub-category 7, sorted
   * by REPORT_NAME DESC.
   */
  public ActionForward getMonitorList(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    HttpSession session = request.getSession();
    String forwardPath = "dataList";
    String sortColumn = null;
    String sortOrder = null;
    Long orgId = null;
    Long subCategoryId = null;
    try {
      String paramString = request.getParameter("params");
      if (paramString != null) {
        JSONObject json = new JSONObject(paramString);
        // opt yields null for absent sort keys, so they take the defaults below; getLong throws
        // when orgId or SubCategoryId is missing, which skips straight to the catch and forwards
        // without a list.
        sortColumn = (String) json.opt("sortColumn");
        sortOrder = (String) json.opt("sortOrder");
        orgId = json.getLong("orgId");
        subCategoryId = json.getLong("SubCategoryId");
      }
      if (sortColumn == null) {
        sortColumn = "REPORT_NAME";
      }
      if (sortOrder == null) {
        sortOrder = "DESC";
      }
      // Only the sort column and order travel to getAllMonitorsList through this map.
      HashMap addnParamsMap = new HashMap();
      addnParamsMap.put("sortColumn", sortColumn);
      addnParamsMap.put("sortOrder", sortOrder);
      if (request.getParameter("orgId") != null) {
        orgId = Long.parseLong(request.getParameter("orgId"));
      }
      if (orgId == null) {
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      if (subCategoryId == null) {
        subCategoryId = Long.parseLong(request.getParameter("SubCategoryId"));
      }
      // The listing is restricted by the delegated categories of the ERP_AUTH_OBJ session
      // attribute, so this throws, and is caught, when that attribute is absent.
      ArrayList monitorsList =
          new ArrayList(AuditReportConfigView.getAllMonitorsList(orgId, subCategoryId, addnParamsMap, ((com.calvodex.erp.server.authentication.ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ")).getDelgatedCategories()).toList());
      request.setAttribute("monitorsList", monitorsList);
      request.setAttribute("sortOrder", sortOrder);
      request.setAttribute("sortColumn", sortColumn);
      request.setAttribute("orgId", orgId);
      // Stored as a string because the other handlers parse the session value with
      // Long.parseLong((String) ...).
      session.setAttribute("orgId", orgId.toString());
      request.setAttribute("SubCategoryId", subCategoryId);
      request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mapping.findForward(forwardPath);
  }

  /**
   * Looks up the live monitor by id in MonitoringManager's map and, when one is found, triggers
   * its PowerShell data collection. The body "success" is written whenever the params parse, even
   * if no monitor matched.
   */
  public ActionForward runNow(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    try {
      String paramString = request.getParameter("params");
      JSONObject json = new JSONObject(paramString);
      Long monitorId = json.getLong("monitorId");
      if (monitorId != null) {
        HashMap monitorList = MonitoringManager.getInstance().getMonitors();
        NewMonitor elm = (NewMonitor) monitorList.get(monitorId);
        if (elm != null) {
          PowerShellTaskUtil.triggerDataCollection(monitorId, elm);
        }
      }
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print("success");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Saves a monitor from the JSON params for the resolved organisation. On success, a JSON
   * carrying monitorId is treated as a modify, and deleteMonitor runs for that id with its flag
   * false; a new monitor instead refreshes the category handler's monitor param map. Writes no
   * response body. JSON errors are printed and rethrown, and any other exception propagates.
   */
  public ActionForward saveMonitor(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String paramString = request.getParameter("params");
    HttpSession session = request.getSession();
    try {
      JSONObject json = new JSONObject(paramString);
      Long orgId;
      // has is checked first because getLong would throw on a missing key; the session is the
      // fallback.
      if (json.has("orgId")) {
        orgId = json.getLong("orgId");
      } else {
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      session.setAttribute("orgId", orgId.toString());
      boolean ret = AuditReportConfigCreator.saveMonitor(json, orgId);
      if (ret) {
        if (json.has("monitorId")) {
          AuditReportConfigView.deleteMonitor(json.getLong("monitorId"), false);
        } else {
          AuditCategoryHandler.getInstance().setMonitorParamMap();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      throw e;
    }
    return null;
  }

  /**
   * Applies the enable or disable action, then re-reads the AUDReportConfig row so the reply
   * carries the monitor's current IS_SCHEDULED and SCHEDULE_ID. The json variable is reused for
   * the reply; exceptions propagate to the framework.
   */
  public ActionForward enableDisable(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String paramString = request.getParameter("params");
    JSONObject json = new JSONObject(paramString);
    Long monitorId = json.getLong("monitorId");
    String action = (String) json.get("action");
    AuditReportConfigView.enableDisableReport(monitorId, action);
    json = new JSONObject();
    DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
    Row reportRow = reportConfigDO.getRow("AUDReportConfig");
    json.put("scheduleStaus", reportRow.get("IS_SCHEDULED"));
    json.put("scheduleId", reportRow.get("SCHEDULE_ID"));
    response.setContentType("application/json");
    PrintWriter writer = response.getWriter();
    writer.print(json.toString());
    return null;
  }

  public ActionForward deleteMonitor(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    // Passes true as the second flag, where saveMonitor passes false when replacing a modified
    // monitor; nothing is written to the response.
    AuditReportConfigView.deleteMonitor(Long.parseLong(request.getParameter("monitorId")), true);
    return null;
  }

  /**
   * Ignores the request and always writes the same empty selection, a CallerUser array holding one
   * object of type "user" with empty selectedIDs and selectedValues arrays.
   */
  public ActionForward getDefaultSelectedList(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    try {
      JSONObject json = new JSONObject();
      JSONArray userArray = new JSONArray();
      JSONObject userObj = new JSONObject();
      userObj.put("selectedIDs", new JSONArray());
      userObj.put("selectedValues", new JSONArray());
      userObj.put("type", "user");
      userArray.put(userObj);
      json.put("CallerUser", userArray);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward getSelectedList(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    // Parsed outside the try, so a missing or non-numeric monitorId propagates as a
    // NumberFormatException instead of being printed.
    Long monitorId = Long.parseLong(request.getParameter("monitorId"));
    try {
      JSONObject json = AuditReportConfigView.getSelectedList(monitorId);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Refills the "create" view's monitorMap from the stored monitor, with operation "modify".
   * ORG_ID and CATEGORY_ID are cast to Long, and the sub-category is taken from the category
   * object. No try block is used, so lookup failures reach the framework.
   */
  public ActionForward modifyMonitor(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String forwardPath = "create";
    Long monitorId = Long.parseLong(request.getParameter("monitorId"));
    HashMap monitorMap = AuditReportConfigView.getMonitorDetails(monitorId);
    Long orgId = (Long) monitorMap.get("ORG_ID");
    Map<Long, Map<String, Object>> reportsHierarchy =
        AuditCategoryHandler.getReportsHierarchy("Monitor", orgId);
    Long categoryId = (Long) monitorMap.get("CATEGORY_ID");
    Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
    monitorMap.put("showObjectSelect", category.getShowSelectObjects());
    monitorMap.put("SubCategoryId", category.getSubCategoryId());
    monitorMap.put("operation", "modify");
    monitorMap.put("audCatId", categoryId);
    request.setAttribute("reportsHierarchy", reportsHierarchy);
    request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    request.setAttribute("monitorMap", monitorMap);
    return mapping.findForward(forwardPath);
  }

  /**
   * Serves the action list fragment for one category, reading the same actions and object-select
   * flag that create puts into monitorMap.
   */
  public ActionForward getCategoryActions(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    String forwardPath = "actionList";
    Long categoryId = Long.parseLong(request.getParameter("categoryId"));
    ArrayList availableActionsList =
        AuditCategoryHandler.getInstance().getActionsForCategory(categoryId);
    Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
    request.setAttribute("showObjectSelect", category.getShowSelectObjects());
    request.setAttribute("availableActionsList", availableActionsList);
    request.setAttribute("CategoryId", categoryId);
    request.setAttribute("selectedTab", request.getParameter("selectedTab"));
    return mapping.findForward(forwardPath);
  }

  public ActionForward getInputObjects(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    // An empty categoryId becomes 0. A missing parameter is null, which is not equal to "", so
    // parseLong(null) throws a NumberFormatException.
    Long categoryId = 0L;
    if (!"".equals(request.getParameter("categoryId"))) {
      categoryId = Long.parseLong(request.getParameter("categoryId"));
    }
    request.setAttribute("CategoryId", categoryId);
    return mapping.findForward("inputObject");
  }

  /**
   * Starts from the scheduler's default data and adds the monitor id and action for the popup; the
   * forward happens even if parsing fails.
   */
  public ActionForward getCreateSchedulePopUp(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    try {
      String action = request.getParameter("action");
      Long monitorId = Long.parseLong(request.getParameter("monitorId"));
      HashMap schedulerMap = AuditReportScheduler.getSchedulerDefaultData();
      schedulerMap.put("monitorId", monitorId);
      schedulerMap.put("action", action);
      request.setAttribute("selectedTab", request.getParameter("selectedTab"));
      request.setAttribute("schedulerMap", schedulerMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return mapping.findForward("createSchedule");
  }

  /**
   * Branches on the action parameter, ignoring case. create and modify build a schedule from the
   * JSON params, delete removes the schedule of a monitor, getHistory forwards to scheduleHistory,
   * and getDetails writes the schedule as JSON. Any other action, or create or modify without
   * params, does nothing. A missing action fails at equalsIgnoreCase and is caught.
   */
  public ActionForward scheduleAction(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    try {
      String action = request.getParameter("action");
      if (action.equalsIgnoreCase("create") || action.equalsIgnoreCase("modify")) {
        String paramString = request.getParameter("params");
        if (paramString != null) {
          JSONObject json = new JSONObject(paramString);
          // The update flag is true only for "modify", so "create" calls createSchedule with
          // false.
          Boolean update = (action.equalsIgnoreCase("modify") ? true : false);
          AuditReportScheduler.createSchedule(json, update);
        }
      } else if (action.equalsIgnoreCase("delete")) {
        String monitorId = request.getParameter("monitorId");
        AuditReportScheduler.deleteSchedule(Long.parseLong(monitorId));
      } else if (action.equalsIgnoreCase("getHistory")) {
        String scheduleID = request.getParameter("scheduleID");
        JSONObject reportSchedulerHistory =
            ReportSchedulerList.getReportSchedulerUtil(Long.parseLong(scheduleID));
        request.setAttribute("schedulerHistory", reportSchedulerHistory);
        return mapping.findForward("scheduleHistory");
      } else if (action.equalsIgnoreCase("getDetails")) {
        String scheduleID = request.getParameter("scheduleID");
        JSONObject json = AuditReportScheduler.getScheduleDetails(Long.parseLong(scheduleID));
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(json.toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Toggles a schedule: a status of 3 disables it, 4 enables it, and any other value leaves it
   * unchanged. The status is fetched again for the second test, and no response body is written.
   */
  public ActionForward enableDisableSchedule(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    try {

      String scheduleID = request.getParameter("scheduleID");
      Long scheduleIDLong = new Long(scheduleID);

      if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong)
          == 3) {
        ScheduleStatus.disableSchedule(scheduleIDLong);
      } else if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong)
          == 4) {
        ScheduleStatus.enableSchedule(scheduleIDLong);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public ActionForward startGatheringNow(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) {
    return null;
  }

  /**
   * Resolves the category and organisation from the monitor id alone. If the config has no org,
   * the session org is used, and the cmdlet parameters are then written as JSON with the third
   * argument false.
   */
  public ActionForward getCmdletParameters(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    try {
      Long monitorId = Long.parseLong(request.getParameter("monitorId"));
      Long categoryId = AuditCategoryHandler.getCategoryIdFromMonitorId(monitorId);
      String orgIdStr = AuditCategoryHandler.getOrgIdFromConfId(monitorId);
      Long orgId = null;
      if( orgIdStr != null ){
        orgId = Long.parseLong(orgIdStr);
      }
      else{
        HttpSession session = request.getSession();
        orgId = Long.parseLong((String) session.getAttribute("orgId"));
      }
      JSONObject json =
          AuditReportConfigView.getCmdletParameters(categoryId, monitorId, false, orgId);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Needs both categoryId and orgId parameters, with no session fallback; a missing one throws, is
   * printed, and leaves the response body empty.
   */
  public ActionForward getCatCmdletParameters(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
      throws Exception {
    try {
      Long categoryId = Long.parseLong(request.getParameter("categoryId"));
      Long orgId = Long.parseLong(request.getParameter("orgId"));
      JSONObject json = AuditReportConfigView.getCatCmdletParameters(categoryId, orgId);
      response.setContentType("application/json");
      PrintWriter writer = response.getWriter();
      writer.print(json.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
