/*
 * Serves the password expiry notification screens as Struts dispatch methods. Each method reads
 * request parameters and delegates to PasswordExpiryHandler, SchedulerUtil, ServerHandler or
 * PersonalizeHandler, then writes a JSON string to the response with CommonUtil.setResponseText.
 * Schedule methods identify the caller through AuthUtil's user credential and key everything else
 * by the numeric SCHEDULE_ID parameter. runSchedule shares the static scheduleRunning object with
 * PasswordExpiryTask, so a schedule marked as running is not started twice. Attachments are
 * written to and deleted from one PasswordExpiryNotification folder under the web client
 * directory, and every method returns the forward found for a null name.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.scheduler.PasswordExpiryTask;

import java.io.File;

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
 * The class declares no fields, so all state lives in the handlers and in
 * PasswordExpiryTask.scheduleRunning; the method to run is chosen by the dispatch parameter of the
 * Struts mapping.
 */
public class PasswordExpiryAction extends DispatchAction {

    /**
     * Retrieves the settings of Password Expiry Notification
     * @apiGroup PassWordExpiryNotification
     * @apiSuccess {Array} O365_ACCOUNTS Configured accounts
     * @apiSuccess {JSONObject} UI_COMPONENTS UI components of the report
     * @apiSuccess {Object} ATTRIBUTES Attributes
     * @apiSuccess {JSONObject} MAIL_SETTINGS Mail server settings
     */

    public ActionForward getSettings(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject returnObj = new JSONObject();

        try {
            // All four parts are gathered before anything is written, so a failure in any handler
            // call sends only the error object and no partial settings.
            JSONObject obj = PasswordExpiryHandler
                .getPasswordExpUIComponents();
            JSONArray o365Accounts = PasswordExpiryHandler
                .getAccountDetails();
            returnObj.put("O365_ACCOUNTS", o365Accounts);
            returnObj.put("UI_COMPONENTS", obj);
            // Passes null as the schedule id, where getSchedulerDetails passes the requested id,
            // so no schedule is named here.
            returnObj.put("ATTRIBUTES", PasswordExpiryHandler.getAttribute(null));
            // getJSONObject throws if the server settings lack MAIL_SETTINGS, and that also ends
            // in the error branch.
            returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
            
            CommonUtil.setResponseText(response, returnObj.toString());
        }
        catch (Exception e) {
            // Only this method reports a failure with HTTP 500 as well as an eSTATUS field; the
            // others leave the status code alone.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            JSONObject errorObj = new JSONObject();
            // String.valueOf turns a null exception message into the text "null", because
            // JSONObject.put would drop a key whose value is null.
            errorObj.put("eSTATUS", String.valueOf(e.getMessage()));
            CommonUtil.setResponseText(response, errorObj.toString());
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Creates a PasswordExpiry Schedule, or updates it when SCHEDULE_PROPS
     * contains SCHEDULE_ID
     * @apiParam {JSONObject} SCHEDULE_PROPS Properties of the schedule
     * @apiGroup PassWordExpiryNotification
     */

    public ActionForward createPasswordSchedule(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            // SCHEDULE_PROPS must be JSON object text; a missing parameter or bad JSON throws and
            // is reported as failed_to_add_sch.
            JSONObject scheduleProps = new JSONObject(
                request.getParameter("SCHEDULE_PROPS")
            );
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A null result would fail on unboxing in the if and be reported as a failed add.
            Boolean isNameAvailable = PasswordExpiryHandler
                .checkScheduleName(scheduleProps);
            if (isNameAvailable) {
                // New and existing schedules go through the same call; only the message sent back
                // depends on whether SCHEDULE_ID was present.
                PasswordExpiryHandler.createSchedule(
                    userId,
                    scheduleProps
                );
                status.put("sSTATUS", "o365.admin.pass_exp.sch_added_success");
                // Overwrites the added message, so props carrying SCHEDULE_ID produce
                // sch_update_success instead of sch_added_success.
                if (scheduleProps.has("SCHEDULE_ID")) {
                    status.put(
                        "sSTATUS",
                        "o365.admin.pass_exp.sch_update_success"
                    );
                }
            }
            else {
                // Nothing is saved when the name check returns false.
                status.put(
                    "eSTATUS",
                    "o365.admin.pass_exp.o365.schedule_already_avail"
                );
            }
        }
        catch (Exception e) {
            // Message keys are sent as they are, not resolved to text.
            status.put("eSTATUS", "o365.admin.pass_exp.failed_to_add_sch");
            e.printStackTrace();
        }
        // Written outside the try so every path, including failure, returns a status object.
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    /**
     * Get Schedule Details of the logged-in user
     * @apiGroup PassWordExpiryNotification
     * @apiSuccess {Array} SCHEDULE_DETAILS Schedules of the user
     * @apiSuccess {JSONObject} MAIL_SETTINGS Mail server settings
     */

    public ActionForward getScheduleDetails(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject returnObj = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The caller's user id is the only filter passed to the handler.
            JSONArray arr = PasswordExpiryHandler
                .getScheduleDetails(userId);
            returnObj.put("SCHEDULE_DETAILS", arr);
            returnObj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
            CommonUtil.setResponseText(response, returnObj.toString());
        }
        catch (Exception e) {
            // On failure only the stack trace is printed and no body is written.
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Scheduler Details
     * @apiGroup PassWordExpiryNotification
     * @apiParam {Number} SCHEDULE_ID
     * @apiSuccess {Array} O365_ACCOUNTS Configured accounts
     * @apiSuccess {Object} ATTRIBUTES Attributes of the schedule
     * @apiSuccess {JSONObject} UI_COMPONENTS UI components of the report
     * @apiSuccess {JSONObject} MAIL_SETTINGS Mail server settings
     */

    public ActionForward getSchedulerDetails(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        try {
            // Long.parseLong throws NumberFormatException for a missing or non-numeric
            // SCHEDULE_ID, which ends in the catch with an empty response.
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            // The handler's schedule object is extended in place with the same account, UI and
            // mail data that getSettings sends, plus this schedule's attributes.
            JSONObject obj = PasswordExpiryHandler
                .getSchedulerDetails(scheduleId);
            obj.put("O365_ACCOUNTS", PasswordExpiryHandler
                .getAccountDetails());
            obj.put("ATTRIBUTES", PasswordExpiryHandler
                .getAttribute(scheduleId));
            obj.put("UI_COMPONENTS", PasswordExpiryHandler
                .getPasswordExpUIComponents());
            obj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
            CommonUtil.setResponseText(response, obj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    /**
     * Retrieves the report details of a schedule
     * @apiParam {Number} SCHEDULE_ID ID of the Schedule
     * @apiParam {JSONObject} NAVIGATION_DETAILS Paging details
     * @apiGroup PassWordExpiryNotification
     * @apiSuccess {Array} O365_ACCOUNTS Configured accounts
     */

    public ActionForward getReportDetails(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        try {
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            Long userId = AuthUtil.getUserCredential().getUserId();
            // NAVIGATION_DETAILS is passed to the handler unchanged.
            JSONObject navigationDetails = new JSONObject(
                request.getParameter("NAVIGATION_DETAILS")
            );
            // No account id and the fixed table O365PasswordExpNotifyDetails are passed here;
            // getGroupAndDomain supplies both from the request instead.
            JSONObject obj = PasswordExpiryHandler
                .getPasswordExpReportDetails(
                    scheduleId,
                    null,
                    userId,
                    navigationDetails,
                    "O365PasswordExpNotifyDetails"
                );
            JSONArray o365Accounts = PasswordExpiryHandler
                .getAccountDetails();
            // Added after the handler returns, so it replaces any O365_ACCOUNTS key already in the
            // handler's result.
            obj.put("O365_ACCOUNTS", o365Accounts);
            CommonUtil.setResponseText(response, obj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    /**
     * Retrieves the report details of a schedule for a specific account
     * @apiParam {Number} SCHEDULE_ID ID of the Schedule
     * @apiParam {Number} ACCOUNT_ID Account whose Details to be fetched
     * @apiParam {JSONObject} NAVIGATION_DETAILS Paging details
     * @apiParam {String} TABLE_NAME Table to read the details from
     * @apiGroup PassWordExpiryNotification
     */

    public ActionForward getGroupAndDomain(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        try {
            Long accountId = Long.parseLong(
                request.getParameter("ACCOUNT_ID")
            );
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject navigationDetails = new JSONObject(
                request.getParameter("NAVIGATION_DETAILS")
            );
            // String.valueOf turns a missing TABLE_NAME into the text "null" instead of a null
            // reference, so the handler never receives a null name.
            String tableName = String.valueOf(request.getParameter("TABLE_NAME"));
            
            // Same handler call as getReportDetails, but with the requested account and table; the
            // result is sent without the account list.
            JSONObject obj = PasswordExpiryHandler
                .getPasswordExpReportDetails(scheduleId, accountId, userId, navigationDetails, tableName);
            CommonUtil.setResponseText(response, obj.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * Delete Schedule
     * @apiGroup PassWordExpiryNotification
     * @apiParam {Number} SCHEDULE_ID
     * @apiSuccess {String} sSTATUS Status of the operation
     */

    public ActionForward deleteSchedule(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            // Deletion goes through the generic SchedulerUtil rather than PasswordExpiryHandler.
            SchedulerUtil.deleteScheduler(scheduleId);
            status.put("sSTATUS", "o365.admin.pass_exp.sch_del_success");
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.admin.pass_exp.failed_del_sch");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    /**
     * Run Schedule now, unless it is already running
     * @apiGroup PassWordExpiryNotification
     * @apiParam {Number} SCHEDULE_ID
     * @apiSuccess {Array} SCHEDULE_DETAILS Schedules of the user
     * @apiSuccess {JSONObject} STATUS Status of the operation
     */

    public ActionForward runSchedule(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {
        JSONObject status = new JSONObject();
        JSONObject returnObj = new JSONObject();
        // Parsed before the try, so a missing or non-numeric SCHEDULE_ID throws out of the method
        // instead of being reported in STATUS.
        Long scheduleId = Long.parseLong(
            request.getParameter("SCHEDULE_ID")
        );

        // Also outside the try, because the user id is needed after it to refresh the schedule
        // list.
        Long userId = AuthUtil.getUserCredential().getUserId();
        try {
            // scheduleRunning keys schedules by id as a string, e.g. 42 becomes "42"; only a true
            // value blocks the run, so a missing key or false lets it start.
            if (
                PasswordExpiryTask.scheduleRunning.has(
                    scheduleId.toString()
                ) &&
                PasswordExpiryTask.scheduleRunning.optBoolean(
                    scheduleId.toString()
                )
            ) {
                status.put(
                    "sSTATUS",
                    "o365.admin.pass_exp.run_now.task.already_running"
                );
            }
            else {
                // The last run time is recorded before the task starts, so it is set even if
                // runTask then throws.
                PasswordExpiryHandler.updateLastRunTime(scheduleId);
                PasswordExpiryTask.runTask(
                    scheduleId
                );
                status.put(
                    "sSTATUS",
                    "o365.admin.pass_exp.run_now.task.scheduled_and_sent_success"
                );
            }
        }
        catch (Exception e) {
            // After a failure the flag is cleared while holding the shared object's lock, so a
            // later request for this schedule is not refused as already running.
            synchronized (PasswordExpiryTask.scheduleRunning) {
            PasswordExpiryTask.scheduleRunning.put(
                    scheduleId.toString(),
                    false
            );
            }
            // Here the exception message itself is sent, not a message key; a null message leaves
            // eSTATUS out, since JSONObject.put removes keys with null values.
            status.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
        // The schedule list is fetched after either branch so the client can redraw it; an
        // exception here is outside the try and leaves the method.
        returnObj.put("SCHEDULE_DETAILS", PasswordExpiryHandler
            .getScheduleDetails(userId));
        returnObj.put("STATUS", status);
        CommonUtil.setResponseText(response, returnObj.toString());
        return mapping.findForward(null);
    }

    /**
     * Change the Schedule Status as Enable/Disable
     * @apiGroup PassWordExpiryNotification
     * @apiParam {Number} SCHEDULE_ID of the Schedule
     * @apiParam {String} ADMIN_STATUS Enable or Disable
     * @apiSuccess {String} sSTATUS Status of the operation
     */

    public ActionForward changeScheduleStatus(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            // ADMIN_STATUS is handed to SchedulerUtil as received, including null when the
            // parameter is absent.
            String adminStatus = request.getParameter("ADMIN_STATUS");
            SchedulerUtil.changeStatus(scheduleId, adminStatus);
            status.put(
                "sSTATUS",
                "o365.admin.pass_exp.success_changed_sch_status"
            );
        }
        catch (Exception e) {
            status.put("eSTATUS", "o365.admin.pass_exp.failed_to_change_status");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Export Report based on File Format
     * @apiGroup PassWordExpiryNotification
     * @apiParam {Number} SCHEDULE_ID of the Schedule
     * @apiParam {String} FILE_TYPE Type of the File
     * @apiParam {JSONObject} FILTERS filters to Export
     */

    public ActionForward exportReport(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        try {
            Long scheduleId = Long.parseLong(
                request.getParameter("SCHEDULE_ID")
            );
            String fileType = request.getParameter("FILE_TYPE");
            JSONObject filters = new JSONObject(
                request.getParameter("FILTERS")
            );
            Long userId = AuthUtil.getUserCredential().getUserId();
            // The handler receives the response and writes the export itself; this method writes
            // nothing, so on failure the client gets an empty body.
            PasswordExpiryHandler.exportPasswordExpNotifyDetail(
                scheduleId,
                userId,
                fileType,
                filters,
                response
            );
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }

    /**
     * API to attach a file for the message
     * @apiGroup Common
     * @apiParam {FormFile} UPLOADED_FILE
     * @apiSuccess {String} FILE_NAME Name of the file attached
     * @apiSuccess {String} FILE_URL Relative path of the attached file
     */

    public ActionForward fileAttachment(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject responseObj = new JSONObject();
        try {
            // The form must be a DynaActionForm with an UPLOADED_FILE property; another form type
            // or a missing file throws and yields attach_err.
            FormFile browsedFile = (FormFile) ((DynaActionForm) form).get(
                "UPLOADED_FILE"
            );

            // A zero-size upload skips storing, and the client then gets an empty JSON object with
            // neither sSTATUS nor eSTATUS.
            if (browsedFile.getFileSize() != 0) {
                // The folder is resolved from the JVM working directory, one level up, then
                // webapps/o365/webclient/PasswordExpiryNotification, and must match the folder
                // removeFileAttachment builds.
                String serverHome = System.getProperty("user.dir");
                String directory = new String(
                    serverHome +
                    File.separator +
                    ".." +
                    File.separator +
                    "webapps" +
                    File.separator +
                    "o365" +
                    File.separator +
                    "webclient" +
                    File.separator +
                    "PasswordExpiryNotification"
                );
                // getName keeps only the last path component of the uploaded name, and the
                // millisecond prefix separates uploads of one name made at different times; e.g.
                // dir/report.pdf at 1000 ms becomes 1000_report.pdf.
                String fileName = System.currentTimeMillis() +
                "_" +
                new File(browsedFile.getFileName()).getName();
                PersonalizeHandler.storeFile(
                    browsedFile,
                    directory,
                    fileName
                );
                // FILE_URL is relative to the web client folder, and FILE_NAME is the value
                // removeFileAttachment later expects back.
                String fileURL = "PasswordExpiryNotification" + File.separator + fileName;
                responseObj.put("FILE_NAME", fileName);
                responseObj.put("FILE_URL", fileURL);
                responseObj.put("sSTATUS", "SUCCESS");
            }
        }
        catch (Exception e) {
            responseObj.put("eSTATUS", "o365.admin.pass_exp.attach_err");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, responseObj.toString());
        return mapping.findForward(null);
    }

    /**
     * API to remove attached files of the message
     * @apiGroup Common
     * @apiParam {Array} REMOVE_FILE_NAME Names of the files to be removed
     * @apiSuccess {String} sSTATUS SUCCESS once all names are processed
     */

    public ActionForward removeFileAttachment(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {
            // REMOVE_FILE_NAME is JSON array text of names such as those returned in FILE_NAME by
            // fileAttachment.
            JSONArray fileArr = new JSONArray(
                request.getParameter("REMOVE_FILE_NAME")
            );
            for (int i = 0; i < fileArr.length(); i++) {
                if (fileArr.get(i) != null) {
                    // only the base name, so the file stays inside the attachment directory
                    String fileName = new File(fileArr.getString(i)).getName();
                    String serverHome = System.getProperty(
                        "user.dir"
                    );
                    // Same folder as fileAttachment; if the two paths differ, removal looks in the
                    // wrong place.
                    String directory = new String(
                        serverHome +
                        File.separator +
                        ".." +
                        File.separator +
                        "webapps" +
                        File.separator +
                        "o365" +
                        File.separator +
                        "webclient" +
                        File.separator +
                        "PasswordExpiryNotification"
                    );
                    File file = new File(
                        directory + File.separator + fileName
                    );
                    // The result of delete is not checked, so a name with no matching file still
                    // ends in SUCCESS.
                    file.delete();
                }
            }
            status.put("sSTATUS", "SUCCESS");
        }
        catch (Exception e) {
            // A parse error or an exception inside the loop stops processing; files deleted before
            // it stay deleted.
            status.put("eSTATUS", "o365.admin.pass_exp.remove_file_err");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
