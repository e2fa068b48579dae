/*
 * Runs the report-scheduling admin screens as a Struts DispatchAction, where a request parameter
 * picks which public method runs. Page methods fill request attributes (schedule list, run-now
 * map, completed schedules, report URLs, statusMessage) and forward to a view, usually the list
 * view picked from forwardKeys by reportCatType. AJAX methods write JSON or only an HTTP status to
 * the response and return null, so no view is rendered. ReportSchedulerBean carries form state
 * across steps: it is reset before a form is shown, filled by ReportSchedulerHandler on submit,
 * then reset again. Most work runs inside a try block whose exceptions are printed and, on page
 * methods, shown as statusMessage.
 */
package com.calvodex.erp.client.admin.reportscheduling;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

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
 * Every public method has the Struts execute signature so DispatchAction can route to it by name;
 * a null return means the method has already written the whole response itself.
 */
public class ReportSchedulerAction extends DispatchAction {

    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Maps the reportCatType request parameter to the list view's forward name, e.g. "Reports"
     * gives "reportSchedulesList". Hashtable lookup is case-sensitive, so only the exact strings
     * "O365" and "Reports" resolve to a forward.
     */
    private static Hashtable<String, String> forwardKeys = new Hashtable<String, String>();
    ScheduleReportUtil schedulerReportUtil = new ScheduleReportUtil();

    static {
        forwardKeys.put("O365", "O365reportSchedulerList");
        forwardKeys.put("Reports", "reportSchedulesList");
    }

    /**
     * Renders the schedule list for one report category. The three ReportSchedulerExporter values
     * are read separately from the list so the page can mark running, completed and linked
     * reports. If loading throws, the forward still happens with the attributes set so far plus
     * statusMessage.
     */
    public ActionForward getSchedulesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        /* Get the list of scheduled reports and show it in a table */
        String reportCatType = request.getParameter("reportCatType");
        try {
            request.setAttribute("reportCatType", reportCatType);
            request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(reportCatType));
            request.setAttribute("runNowSchedule", ReportSchedulerExporter.getInstance().runNowMap());
            request.setAttribute("completedSchedule", ReportSchedulerExporter.getInstance().completedSchedules());
            request.setAttribute("reportURL", ReportSchedulerExporter.getInstance().reportURL());

        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());
        }

        return mapping.findForward(forwardKeys.get(reportCatType));

    }

    /**
     * Serves both the blank create form and the create and update submits, branching on the action
     * parameter compared ignoring case: absent or empty shows the form, "create" and "update" save
     * and return to the list. Any other action value, or a caught exception, ends at
     * createReportSchedule, with the exception message as statusMessage.
     */
    public ActionForward createSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response) {
        ReportSchedulerBean bean = (ReportSchedulerBean) form;
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {
            String action = request.getParameter("action");
            String reportCatType = request.getParameter("reportCatType");
            request.setAttribute("reportCatType", reportCatType);
            if (action == null || action.equalsIgnoreCase("")) {
                bean.initialize(mapping);
                bean.resetBean(request,reportCatType);

                request.setAttribute("action", "create");
                /* default path where schedule reports to be stored */
                String serverDir = System.getProperty("server.dir") + File.separator + "schedule-reports";
                request.setAttribute("defaultStoragePath", serverDir);


                // When getDefaultAccountId returns 0 for an O365 category, the user is sent to the
                // O365Error view instead of the form; the bean and attributes have already been
                // set by this point.
                if(reportCatType.equalsIgnoreCase("O365") && O365AccountUtil.getDefaultAccountId() == 0){
                    return mapping.findForward("O365Error");
                }
            } else if (action.equalsIgnoreCase("create")) {
                // Set the details to Bean
                ReportSchedulerHandler.setBean(bean, resourceBundle, request);

                /*check for the scheduleName exists*/
                if(ScheduleStatus.checkIfScheduleNameExists((String)bean.get("scheduleName"))){
                    request.setAttribute("statusMessage", resourceBundle.getString("erp.admin.taskScheduling.schedule_already_exists_text"));

                    // The form is redisplayed in create mode with the submitted values still in
                    // the bean, so the user can choose another name without re-entering the rest.
                    request.setAttribute("action", "create");
                    return mapping.findForward("createReportSchedule");
                }

                /* An unchecked checkbox is not submitted, so reset it to false explicitly */
                if(request.getParameter("isZipFile") == null){
                    bean.set("isZipFile",false);
                }

                // Schedule the task
                ReportSchedulerHandler.schedule(bean, request,false);

                // Display the statusmessage
                String statusMessage =resourceBundle.getString("erp.admin.reportScheduling.schedule_successful_creation_text").replace("%1", (String) bean.get("scheduleName"));
                // %1 in the localized text is replaced by the schedule name, so a text such as
                // "Schedule %1 created" with the name Daily becomes "Schedule Daily created".
                request.setAttribute("statusMessage", statusMessage);

                // Reset the Bean before returning to List page.
                bean.initialize(mapping);
                // The status message is built before this reset, so it uses the submitted schedule
                // name rather than whatever resetBean leaves in the bean.
                bean.resetBean(request,reportCatType);



                // Update the ScheduleList and display in the page
                request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(reportCatType));

                // The exporter values are read after ReportSchedulerHandler.schedule has returned,
                // so the list page sees them as they stand once the new schedule exists.
                request.setAttribute("runNowSchedule", ReportSchedulerExporter.getInstance().runNowMap());
                request.setAttribute("completedSchedule", ReportSchedulerExporter.getInstance().completedSchedules());
                request.setAttribute("reportURL", ReportSchedulerExporter.getInstance().reportURL());
                return mapping.findForward(forwardKeys.get(reportCatType));
            }
            else if (action.equalsIgnoreCase("Update")) {
                /*Get the Bean*/
                Long reportId = (Long) bean.get("reportId");
                // scheduleId comes from the request, not the bean; a missing or non-numeric value
                // throws NumberFormatException here, and the catch sends the user back to
                // createReportSchedule with the exception message.
                Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));

                Map<String,String> inputValues = bean.getInputValues();


                // Set the details to Bean
                ReportSchedulerHandler.setBean(bean, resourceBundle, request);

                /*check for the scheduleName exists*/
                if(ReportSchedulerUtil.scheduleNameExists((String)bean.get("scheduleName"), scheduleId)){
                    request.setAttribute("statusMessage", resourceBundle.getString("erp.admin.taskScheduling.schedule_already_exists_text"));
                    // Both action and scheduleId are set again so the redisplayed form keeps
                    // editing the same schedule instead of switching to create mode.
                    request.setAttribute("action", "update");
                    request.setAttribute("scheduleId", scheduleId.toString());
                    return mapping.findForward("createReportSchedule");
                }

                inputValues = ReportSchedulerUtil.getReportInputValues(reportId,resourceBundle,request);


                /* Unchecked checkboxes are not submitted, so reset them to false explicitly */
                if(request.getParameter("emailNotification") == null){
                    // Update resets both emailNotification and isZipFile when they are absent from
                    // the request, while create resets only isZipFile.
                    bean.set("emailNotification",false);
                }
                if(request.getParameter("isZipFile") == null){
                    bean.set("isZipFile",false);
                }

                // Schedule the task
                ReportSchedulerHandler.schedule(bean, request, true);

                // Display the statusmessage
                String statusMessage = resourceBundle.getString("erp.admin.reportScheduling.schedule_successful_updation_text").replace("%1", (String) bean.get("scheduleName"));
                request.setAttribute("statusMessage", statusMessage);

                // Update the ScheduleList and display in the page
                request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(reportCatType) );

                request.setAttribute("runNowSchedule", ReportSchedulerExporter.getInstance().runNowMap());
                request.setAttribute("completedSchedule", ReportSchedulerExporter.getInstance().completedSchedules());
                request.setAttribute("reportURL", ReportSchedulerExporter.getInstance().reportURL());
                // Reset the Bean before returning to List page.
                bean.reset(mapping,request);
                return mapping.findForward(forwardKeys.get(reportCatType));
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());
        }
        // Reached after the blank-form branch, after an unrecognized action value, and after any
        // caught exception.
        return mapping.findForward("createReportSchedule");
    }

    /**
     * Loads an existing schedule into the form for editing. It proceeds only when no action
     * parameter is sent and scheduleID is present; otherwise it shows the no-schedule message with
     * a reset bean. In both cases it forwards to createReportSchedule.
     */
    public ActionForward editSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {
            ReportSchedulerBean bean = (ReportSchedulerBean) form;
            String action = request.getParameter("action");
            String scheduleID = request.getParameter("scheduleID");
            // A non-numeric scheduleID throws NumberFormatException here, which the catch turns
            // into statusMessage before forwarding to the form.
            Long scheduleId = scheduleID != null ? Long.parseLong(scheduleID) : null;

            if (action == null && scheduleID != null) {

                // The bean is reset first and then filled by ReportSchedulerHandler.editSchedule
                // from the stored schedulerDetails, so the order of these calls matters.
                bean.initialize(mapping);
                bean.resetBean(request,request.getParameter("reportCatType"));

                Hashtable schedulerDetails = ReportSchedulerView.getScheduleDetails(scheduleId,false);

                ReportSchedulerHandler.editSchedule(scheduleId, schedulerDetails, action, bean, rb, request);

                //set OrgId and O365AccountId for use in the schedule form
                HttpSession session = request.getSession();
                // orgId is kept in the session so it outlives this request; it is the same session
                // attribute reportChange updates. The other values are request attributes needed
                // only to render this form.
                session.setAttribute("orgId", schedulerDetails.get("orgId"));
                request.setAttribute("O365AccountId",schedulerDetails.get("O365AccountId"));
                // reportCatType here comes from the stored schedule's reportType, not from the
                // request parameter used for the reset above.
                request.setAttribute("reportCatType",schedulerDetails.get("reportType"));
                request.setAttribute("action", "update");
                request.setAttribute("scheduleId", scheduleID);

            }else{
                request.setAttribute("statusMessage", rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
                bean.reset(mapping,request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());

        }

        return mapping.findForward("createReportSchedule");

    }
    /**
     * AJAX call made when a report is picked: ReportSchedulerHandler.changes adds that report's
     * elements to a JSON object, which is written as the response body. Returning null tells
     * Struts the response is complete. On failure the status becomes 500, and the body is empty or
     * partly written depending on where the exception occurred.
     */
    public ActionForward reportChange(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response) {

        ReportSchedulerBean bean = (ReportSchedulerBean) form;

        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        JSONObject reportElements = new JSONObject();
        try {
            String orgId = request.getParameter("orgId");
            Long reportId = Long.parseLong(request.getParameter("reportId"));
            reportElements = ReportSchedulerHandler.changes(orgId, reportId, reportElements,resourceBundle, request,bean);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(reportElements.toString());
            HttpSession session = request.getSession();
            // The session orgId is updated only when the parameter was sent, so a call without it
            // keeps the value set by editSchedule or an earlier call.
            if (request.getParameter("orgId") != null) {
                session.setAttribute("orgId", request.getParameter("orgId"));
            }
            // This runs after the JSON has been written, so resetting the bean's schedule type
            // does not change what the client received.
            bean.resetScheduleType(resourceBundle);   /*Bean will reset the value in reportId page alone*/
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        }
        return null;
    }


    /**
     * AJAX call made when the report category changes: it returns the category's reports grouped
     * by subcategory, plus the elements of one selected report, as one JSON object. For "update"
     * the selected report is the one already in the bean; otherwise it is the category's default
     * report, which is also stored in the bean. Unlike reportChange, a failure leaves the HTTP
     * status unchanged.
     */
    public ActionForward reportCategoryChange(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                              HttpServletResponse response) {

        ReportSchedulerBean bean = (ReportSchedulerBean) form;

        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        JSONObject reportElements = new JSONObject();
        JSONArray jsonReports = new JSONArray();
        try {
            String orgId = request.getParameter("orgId");
            // orgId is needed both as a string for changes and as a long for getReports; a missing
            // or non-numeric value throws here, before anything is written.
            Long lorgId = Long.parseLong(request.getParameter("orgId"));
            Long reportCategoryId = Long.parseLong(request.getParameter("reportCategoryId"));
            // The action parameter is required; without it the comparison below throws and nothing
            // is written to the response.
            String action = request.getParameter("action");   //For update action need to get reportId using bean

            long reportId;
            if (action.equalsIgnoreCase("update")) {
                // The bean must already hold reportId from the edit form loaded by editSchedule,
                // since it is unboxed directly.
                reportId = (Long) bean.get("reportId");
            } else {
                 reportId  = ReportSchedulerUtil.getDefaultReportId(reportCategoryId);
                 bean.set("reportId",reportId);
            }
            //Get the reports of Particular ReportCategory
            Map<String, Map<Long, String>> reports = ReportSchedulerUtil.getReports(resourceBundle,reportCategoryId, lorgId);

            // Output shape, e.g.
            // {"Reports":[{"subcategoryName":"Sales","arrayNames":[{"reportID":7,"reportName":"Top
            // Customers"}]}]} plus the keys that changes adds. Subcategory and report order follow
            // the maps' iteration order.
            Set subCategoryNames = reports.keySet();
            Iterator itr = subCategoryNames.iterator();

            while (itr.hasNext()) {//SubCategories loop
                JSONObject jsonReport = new JSONObject();
                JSONArray jsonReportNamesArray = new JSONArray();
                String subCategoryName = (String) itr.next();

                Map<Long, String> reportLists = reports.get(subCategoryName);
                Set reportIDs = reportLists.keySet();
                Iterator reportIDIterator = reportIDs.iterator();

                while (reportIDIterator.hasNext()) { //reportNames of particular SubCategories loop
                    JSONObject jsonReportNames = new JSONObject();
                    Long reportID = (Long) reportIDIterator.next();
                    String reportName = reportLists.get(reportID);
                    jsonReportNames.put("reportID", reportID);
                    jsonReportNames.put("reportName", reportName);
                    jsonReportNamesArray.put(jsonReportNames);
                }
                jsonReport.put("subcategoryName", subCategoryName);
                jsonReport.put("arrayNames", jsonReportNamesArray);
                jsonReports.put(jsonReport);
            }
            // Reports is put in before changes runs, so changes receives an object that already
            // holds the list and adds the selected report's elements to it.
            reportElements.put("Reports", jsonReports);

            //Get scheduleType
            reportElements = ReportSchedulerHandler.changes(orgId, reportId, reportElements,resourceBundle, request,bean);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(reportElements.toString());

            /**Note: This method is used by both action (update & create) in both scenario reportId need to reset.*/
            bean.resetScheduleType(resourceBundle);  /*Bean will reset the value in reportId page alone*/

        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Deletes the schedule named by scheduleID and redisplays the list. Without scheduleID nothing
     * is deleted and no message is set. The list attributes are loaded outside the try block, so
     * the page is refreshed whether or not the delete succeeded, and an exception while loading
     * them is not caught here.
     */
    public ActionForward deleteSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response) {

        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {

            String scheduleID = request.getParameter("scheduleID");
            if (scheduleID != null) {
                // new Long(String) throws NumberFormatException for non-numeric input, which
                // becomes the statusMessage shown on the refreshed list.
                Long scheduleIDLong = new Long(scheduleID);
                ReportSchedulerList.deleteSchedule(scheduleIDLong);
                request.setAttribute("statusMessage", rb.getString("erp.admin.reportscheduling.schedule_successful_deleted_text"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());

        }
        String reportCatType = request.getParameter("reportCatType");
        request.setAttribute("reportCatType", reportCatType);
        request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(reportCatType));
        request.setAttribute("runNowSchedule", ReportSchedulerExporter.getInstance().runNowMap());
        request.setAttribute("completedSchedule", ReportSchedulerExporter.getInstance().completedSchedules());
        request.setAttribute("reportURL", ReportSchedulerExporter.getInstance().reportURL());

        return mapping.findForward(forwardKeys.get(reportCatType));
    }


    /**
     * Toggles a schedule between enabled and disabled based on its current status code, then
     * redisplays the list the same way deleteSchedule does.
     */
    public ActionForward enableDisableSchedule(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                               HttpServletResponse response) {

        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        try {

            String scheduleID = request.getParameter("scheduleID");
            if (scheduleID != null) {
                Long scheduleIDLong = new Long(scheduleID);
                // A status of 3 leads to disableSchedule and 4 to enableSchedule; any other value
                // changes nothing and sets no message. The status is fetched again for the second
                // test, so two lookups happen whenever the first is not 3.
                if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong) == 3) {
                    ScheduleStatus.disableSchedule(scheduleIDLong);
                    request.setAttribute("statusMessage", rb.getString("erp.admin.reportScheduling.schedule_successful_disabled_text"));
                } else if (ReportSchedulerList.getEnableDisableScheduleStatus(scheduleIDLong) == 4) {
                    ScheduleStatus.enableSchedule(scheduleIDLong);
                    request.setAttribute("statusMessage", rb.getString("erp.admin.reportScheduling.schedule_successful_enabled_text"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());

        }
        String reportCatType = request.getParameter("reportCatType");
        request.setAttribute("reportCatType", reportCatType);
        request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(reportCatType));
        request.setAttribute("runNowSchedule", ReportSchedulerExporter.getInstance().runNowMap());
        request.setAttribute("completedSchedule", ReportSchedulerExporter.getInstance().completedSchedules());
        request.setAttribute("reportURL", ReportSchedulerExporter.getInstance().reportURL());
        return mapping.findForward(forwardKeys.get(reportCatType));
    }

    /**
     * Writes the result of ReportSchedulerList.getReportSchedulerUtil for one schedule as JSON. On
     * failure the error is only printed and the status is left unchanged; since the write is the
     * last step, the body is then empty.
     */
    public ActionForward getReportSchedulerHistory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException {

        JSONObject reportSchedulerHistory = new JSONObject();
        try {
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
            reportSchedulerHistory  = ReportSchedulerList.getReportSchedulerUtil(scheduleId);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(reportSchedulerHistory.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Shows the read-only details page: schedule details, input elements and filters, all looked
     * up by the same scheduleID. If any lookup throws, it falls back to the reportSchedulerList
     * forward with statusMessage. Without scheduleID it still forwards to the details page, with
     * no detail attributes set.
     */
    public ActionForward viewScheduleDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                             HttpServletResponse response) {

        try {
            String scheduleID = request.getParameter("scheduleID");
            // Passed on so the details page can build its link back to the list for the same
            // category.
            request.setAttribute("reportCatType",request.getParameter("reportCatType"));   //need to forward this attribute for back
            if (scheduleID != null) {
                request.setAttribute("schedulerDetails", ReportSchedulerView.getScheduleDetails(new Long(scheduleID),false));
                request.setAttribute("inputElementDetails", ReportSchedulerView.getInputElementDetails(new Long(scheduleID),false));
                request.setAttribute("filterDetails", ReportSchedulerView.getFilterDetails(new Long(scheduleID)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("statusMessage", e.getMessage());
            request.setAttribute("schedulesList", ReportSchedulerList.getSchedulesList(request.getParameter("reportCatType")));
            return mapping.findForward("reportSchedulerList");
        }

        return mapping.findForward("reportSchedulerDetails");
    }

    /**
     * Starts a schedule immediately through ReportSchedulerHandler.runNowSchedule and replies with
     * both the original and the new schedule id, e.g. {"newScheduleId":42,"scheduleId":17}.
     * Failures are only printed, so the client receives no JSON.
     */
    public ActionForward scheduleNow(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                     HttpServletResponse response) {

        try {
            JSONObject json = new JSONObject();
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
            Long newScheduleId = ReportSchedulerHandler.runNowSchedule(scheduleId);

            json.put("newScheduleId",newScheduleId);
            json.put("scheduleId",scheduleId);

            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the schedule id from the exporter's completed schedules and report URLs, the values
     * the list methods put in completedSchedule and reportURL. Returns no body.
     */
    public ActionForward removeStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                      HttpServletResponse response) {
        try {
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
            if(scheduleId != null) {
                ReportSchedulerExporter.getInstance().deleteCompletedScheduleId(scheduleId);
                ReportSchedulerExporter.getInstance().deletereportURL(scheduleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Validation call answered only by HTTP status: 500 means the name is taken, 200 means it is
     * free. For "update" the check also receives scheduleId, the same check createSchedule's
     * update branch uses; any other action uses the create check. An exception, including a
     * missing action, is only printed and no status is set here.
     */
    public ActionForward checkIfScheduleNameExists(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                                   HttpServletResponse response) {
        ResourceBundleMgr.getInstance().getBundle(request.getLocale());

        try {
             String scheduleName = request.getParameter("scheduleName");
             String action = request.getParameter("action");

            if(action.equalsIgnoreCase("update")){
                String id = request.getParameter("scheduleId");
                Long scheduleId = Long.valueOf(id);
                if(ReportSchedulerUtil.scheduleNameExists(scheduleName, scheduleId)){
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }else{
                    response.setStatus(HttpServletResponse.SC_OK);
                }
            }else{
                if (ScheduleStatus.checkIfScheduleNameExists(scheduleName)) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }else{
                    response.setStatus(HttpServletResponse.SC_OK);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
