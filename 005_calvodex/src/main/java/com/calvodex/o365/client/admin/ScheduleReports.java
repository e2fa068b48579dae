/*
 * Serves the scheduled-report screens as Struts dispatch methods, each of which writes a JSON
 * reply straight to the response. getSchedulers builds the whole setup payload: the report choices
 * the user's menu allows, the accounts the user may see, each account's delegated report ids,
 * default delivery settings, existing schedules and the mail settings. The other methods each read
 * one or two request parameters, call ScheduleReportsHandler or ScheduleReportsTask with the
 * logged-in user's id, and answer with an "sSTATUS" resource key on success or an "eSTATUS" value
 * on failure.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.admin.ServerHandler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleReportsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReports extends DispatchAction {

    /**
     * Absolute folder under the install location; getSchedulers reports it in canonical form as
     * the default storage path.
     */
    private static final String DEFAULT_FILE_STORAGE_LOCATION = ProductHandler.INSTALL_LOCATION + File.separator + "webapps" + File.separator + "o365" + File.separator + "schedule-reports";
    /**
     * On any exception the stack trace is printed and no response text is written, so the client
     * gets an empty body rather than an error object.
     */
    public ActionForward getSchedulers(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        try
        {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long userId = AuthUtil.getUserCredential().getUserId();
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject timePeriods = ScheduleReportsHandler.getScheduleTimePeriods();
            JSONArray o365Accounts = new JSONArray();
            JSONArray reports = new JSONArray();
            JSONArray allReports = new JSONArray();
            JSONArray tempArr = null;
            JSONObject reportLhs = TabHandler.getReportLHS(userId);
            if(reportLhs != null && reportLhs.has("CHILD_MENUS")){
                tempArr = reportLhs.getJSONArray("CHILD_MENUS");
            }
            HashSet supportedReports = null;
            // A null set means no filtering; the set is only loaded for a non-product license that
            // does not allow all services.
            if(LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices){
                supportedReports = ReportsActionHandler.supportedReports();
            }
            // The null check in the loop condition makes the loop a no-op when the menu tree has
            // no CHILD_MENUS.
            for(int i=0; tempArr != null && i<tempArr.length(); i++){
                JSONObject tempObj = tempArr.getJSONObject(i);
                // Menu entries without REPORT_ID, such as group nodes, are skipped; each kept id
                // goes both to the display list and to allReports, which seeds the super-admin
                // accounts below.
                if(tempObj.has("REPORT_ID") && (supportedReports == null || supportedReports.contains(tempObj.getLong("REPORT_ID")))){
                    JSONObject report = new JSONObject();
                    report.put("SERVER_VALUE", tempObj.getLong("REPORT_ID"));
                    report.put("CLIENT_VALUE", rb.getString(tempObj.getString("MENU_DISPLAY_NAME")));
                    reports.put(report);
                    allReports.put(tempObj.getLong("REPORT_ID"));
                }
            }
            JSONObject accountVsReports =  new JSONObject();
            HashSet<Long> account = authObject.superAdminAccounts;
            Iterator<Long> accountsIt = account.iterator();
            // Each super-admin account gets every menu report, and parsing allReports from its
            // string gives each account its own array, so the puts below extend one account
            // without touching the others.
            while(accountsIt.hasNext()){
                Long accId = accountsIt.next();
                accountVsReports.put(accId.toString(), new JSONArray(allReports.toString()));
            }
            // Inverts the report-to-accounts delegation map into account-to-reports, appending to
            // any existing entry; e.g. super-admin {100}, allReports [1,2] and delegation
            // {7:[100,200]} give "100":[1,2,7] and "200":[7].
            if(authObject.reportsVsAccountIds != null){
                ArrayList<Long> reportsList = new ArrayList(authObject.reportsVsAccountIds.keySet());
                for(int i = 0; i < reportsList.size(); i++){
                    ArrayList<Long> accounts = new ArrayList((Collection) authObject.reportsVsAccountIds.get(reportsList.get(i)));
                    for(int j = 0; j < accounts.size(); j++){
                        Long accId = accounts.get(j);
                        if(accountVsReports.has(accId.toString()))
                            accountVsReports.getJSONArray(accId.toString()).put(reportsList.get(i));
                        else
                            accountVsReports.put(accId.toString(), new JSONArray().put(reportsList.get(i)));
                    }
                }
            }
            tempArr = Office365Handler.getAccounts();
            for(int i=0; i<tempArr.length(); i++){
                JSONObject tempObj = tempArr.getJSONObject(i);
                // Ids are matched as string keys; a "-1" key admits every account, but it is
                // tested here before the user-saved reports below can add it, so only a "-1"
                // coming from the admin or delegation data counts.
                if(tempObj.has("O365_ACCOUNT_ID") && (accountVsReports.has(tempObj.optString("O365_ACCOUNT_ID")) || accountVsReports.has("-1"))){
                    JSONObject accounts = new JSONObject();
                    accounts.put("CLIENT_VALUE", tempObj.getString("O365_ACCOUNT"));
                    accounts.put("SERVER_VALUE", tempObj.getLong("O365_ACCOUNT_ID"));
                    o365Accounts.put(accounts);
                }
            }
            HashSet<Long> userSpecifiedReports = ReportHandler.userSavedReports(userId);
            Iterator<Long> iterator = userSpecifiedReports.iterator();
            // Each user-saved report id is appended under "-1", creating that entry on the first
            // id.
            while(iterator.hasNext()){
                if(accountVsReports.has("-1"))
                    accountVsReports.getJSONArray("-1").put(iterator.next());
                else
                    accountVsReports.put("-1", new JSONArray().put(iterator.next()));
            }
            JSONObject schedulerDetails = new JSONObject();
            // getCanonicalPath resolves the path to one absolute form and can throw IOException,
            // which lands in the catch.
            schedulerDetails.put("FILE_STORAGE_PATH", new File(DEFAULT_FILE_STORAGE_LOCATION).getCanonicalPath());
            schedulerDetails.put("MAIL_SUBJECT", rb.getString("o365.admin.sch_rep.message_stgs.mail_subject"));
            schedulerDetails.put("MAIL_CONTENT", rb.getString("o365.admin.sch_rep.message_stgs.mail_content"));
            schedulerDetails.put("SENDING_OPTIONS", "ATTACHMENT");
            schedulerDetails.put("COMPRESS_FILE", false);
            schedulerDetails.put("DONT_SEND_EMPTY_REPORTS", true);
            JSONArray schedulers = ScheduleReportsHandler.getSchedulers(userId);
            // Guarantees SCHEDULERS is always a JSON array, even when the handler returns null.
            if (schedulers == null) {
                schedulers = new JSONArray();
            }
            JSONObject obj = new JSONObject();
            obj.put("SCHEDULERS", schedulers);
            obj.put("SCHEDULER_DETAILS", schedulerDetails);

            obj.put("TIME_PERIODS", timePeriods);
            obj.put("O365_ACCOUNTS", o365Accounts);
            obj.put("REPORTS", reports);
            // getJSONObject throws if MAIL_SETTINGS is absent, so the whole reply is dropped in
            // that case.
            obj.put("MAIL_SETTINGS", ServerHandler.getSettings().getJSONObject("MAIL_SETTINGS"));
            obj.put("DELEGATED_REPORTS", accountVsReports);
            CommonUtil.setResponseText(response, obj.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    /**
     * Replies with an empty array when REPORT_ID is missing, blank, not a number or fails to load;
     * the write sits outside the try so a reply is always sent.
     */
    public ActionForward getReportInputs(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        JSONArray reportInputs = new JSONArray();
        try {
            String report_id = request.getParameter("REPORT_ID");
            if (report_id != null && !report_id.equals("")) {
                Long reportId = Long.parseLong(report_id);
                reportInputs = ReportConfiguration.getUIComponents(reportId, true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response,reportInputs.toString());
        return mapping.findForward(null);
    }
    public ActionForward addScheduler(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        try{
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A missing parameter or malformed JSON throws here, before the handler is called, and
            // the exception message becomes eSTATUS.
            JSONObject scheduleProps = new JSONObject(request.getParameter("SCHEDULE_PROPS"));
            ScheduleReportsHandler.addScheduler(userId, scheduleProps);
            status.put("sSTATUS","o365.admin.sch_rep.sch_added_success");
        }catch (Exception e){
            status.put("eSTATUS",e.getMessage());
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    /**
     * Update goes through the same handler call as add, so both return the same "added" status
     * key.
     */
    public ActionForward updateScheduler(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        return addScheduler(mapping, form, request, response);
    }
    public ActionForward editScheduler(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        try{
            Long userId = AuthUtil.getUserCredential().getUserId();
            // A missing or non-numeric SCHEDULE_ID throws NumberFormatException and is reported as
            // eSTATUS.
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            JSONObject schedulerDetails = ScheduleReportsHandler.getSchedulerDetails(userId, scheduleId);
            CommonUtil.setResponseText(response, schedulerDetails.toString());
        }catch (Exception e){
            JSONObject status = new JSONObject();
            // String.valueOf turns a null exception message into the text "null" rather than
            // leaving the key out.
            status.put("eSTATUS", String.valueOf(e.getMessage()));
            CommonUtil.setResponseText(response, status.toString());
            e.printStackTrace();
        }
        return mapping.findForward(null);
    }
    public ActionForward deleteScheduler(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        try{
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            ScheduleReportsHandler.deleteScheduler(userId, scheduleId);
            status.put("sSTATUS","o365.admin.sch_rep.sch_del_success");
        }catch (Exception e){
            // Unlike addScheduler, failures here report a fixed resource key, not the exception
            // message.
            status.put("eSTATUS","o365.admin.sch_rep.failed_del_sch");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    public ActionForward changeStatus(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        try{
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            String adminStatus = request.getParameter("ADMIN_STATUS");
            ScheduleReportsHandler.changeStatus(userId, scheduleId, adminStatus);
            status.put("sSTATUS","o365.admin.sch_rep.success_changed_sch_status");
        }catch (Exception e){
            status.put("eSTATUS","o365.admin.sch_rep.failed_to_change_status");
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
    public ActionForward runNow(final ActionMapping mapping,final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        JSONObject status = new JSONObject();
        try{
            Long scheduleId = Long.parseLong(request.getParameter("SCHEDULE_ID"));
            // The owner check runs before the task is started, so if checkOwner throws, runNow is
            // never reached and the exception message is returned.
            ScheduleReportsHandler.checkOwner(AuthUtil.getUserCredential().getUserId(), ScheduleReportsHandler.getReportDetails(scheduleId));
            ScheduleReportsTask.runNow(scheduleId);
            status.put("sSTATUS","o365.admin.sch_rep.run_now.task.scheduled_and_sent_success");
        }catch (Exception e){
            status.put("eSTATUS",e.getMessage());
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
