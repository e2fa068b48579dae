/*
 * Serves the admin report-settings screen as JSON: it reads and saves the time zone, date and time
 * formats and mailbox inactive period, and it adds, renames and deletes internal mail domains.
 * Each public method parses the request's queryParams where it has one, calls CommonUtil,
 * DateTimeFormatUtil or ReportSettingsUtil, and writes one JSON body through JsonResponse. The
 * single shared instance holds no per-request state. A failure outside the inner handlers is
 * logged and rethrown as a plain Exception, and no body is written.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.ReportSettingsUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ReportSettings {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile ReportSettings instance = null;
    /**
     * Loaded once when the class initialises, with no request, so every message here comes from
     * the same bundle whatever the caller's locale.
     */
    private static final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * The login id under which date and time formats are both read and saved, so the screen always
     * shows the formats it last stored under this id.
     */
    public static Long loginId = 1L;

    private ReportSettings() {

    }

    /**
     * The null check runs again inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    public static ReportSettings getInstance() {
        if (ReportSettings.instance == null) {
            synchronized (ReportSettings.class) {
                if (ReportSettings.instance == null) {
                    ReportSettings.instance = new ReportSettings();
                }
            }
        }
        return ReportSettings.instance;
    }

    /**
     * This method is used to retrieve the report settings
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void getReportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession();
        JSONObject map = new JSONObject();
        try {
            // The formats come back as a raw Hashtable keyed "dateFormat" and "timeFormat", so the
            // casts assume String values.
            Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
            String dateFormat = (String) dateTimeFormats.get("dateFormat");
            String timeFormat = (String) dateTimeFormats.get("timeFormat");

            map.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
            map.put("dateFormat", dateFormat);
            map.put("timeFormat", timeFormat);
            // A stored value that is not a whole number throws NumberFormatException here, and the
            // request ends in the catch below.
            map.put("inactivePeriod", Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE")));

            // The domain list arrives as a JSON string and is parsed, so it nests in the reply as
            // an object and not as quoted text.
            JSONObject domainList = new JSONObject(ReportSettingsUtil.getInternalDomainList());
            map.put("internalDomainList", domainList);

            JsonResponse.getInstance().sendResponse(response, map.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while loading Report Settings page", e);
            // The caller gets only the message text; the cause and its stack trace are kept in the
            // log line above.
            throw new Exception("Exception while loading Report Settings page");
        }
    }

    /**
     * This method is used to set the report settings
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void setReportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errorMessage = null;
        String statusMessage = null;

        JSONObject message = new JSONObject();
        try {

            // A missing or malformed queryParams throws here and reaches the outer catch, so no
            // status or error body is sent.
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            HttpSession session = request.getSession();
            ServletContext context = session.getServletContext();
            Integer inactivePeriodObj = null;
            Integer inactivePeriodDB = null;
            String inactivePeriod = null;
            String timeFormat = null;
            String dateFormat = null;
            String timeZone = null;
            boolean flag = false;

            String setting = reqParams.getString("setting");
            reqParams = new JSONObject(request.getParameter("queryParams"));

            // getString throws when a key is absent, so a "General" request without all four
            // fields fails in the outer catch.
            if (reqParams.getString("setting").equals("General")) {
                timeZone = reqParams.getString("timeZone");
                dateFormat = reqParams.getString("dateFormat");
                timeFormat = reqParams.getString("timeFormat");
                inactivePeriod = reqParams.getString("inactivePeriod");
            }

            if (setting.equals("General") && timeZone != null && dateFormat != null && timeFormat != null && inactivePeriod != null) {
                try {
                    // The stored time zone is written only when it differs from the one sent.
                    String timeZoneDB = CommonUtil.getSymParameter("TIMEZONE");
                    if (!timeZone.equals(timeZoneDB)) {
                        CommonUtil.updateSymParameter("TIMEZONE", timeZone);
                    }
                    // ServletContext attributes are shared by the whole web application, so the
                    // selected zone is visible to every session and is set even when unchanged.
                    context.setAttribute("selectedTimeZone", timeZone);
                    // A true result means the formats were rejected, and the error text is chosen
                    // below.
                    flag = DateTimeFormatUtil.updateDateTimeFormats(loginId, dateFormat, timeFormat);

                    // The steps are not rolled back: if this parse fails, the time zone and
                    // formats saved above stay saved, and only errorMessage reports the failure.
                    inactivePeriodObj = Integer.parseInt(inactivePeriod);
                    inactivePeriodDB = Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE"));

                    // Comparing int values skips a needless write, for example sent "030" and
                    // stored "30" both give 30.
                    if (inactivePeriodObj.intValue() != inactivePeriodDB.intValue()) {

                        CommonUtil.updateSymParameter("MAILBOX_INACTIVE", inactivePeriodObj.toString());
                    }
                    if (flag) {
                        errorMessage = RB.getString("erp.admin.server.alert.invalid_letter_entered_check_the_format");
                    } else {
                        statusMessage = RB.getString("erp.admin.server.status_msg_successfully_updated_report_settings");
                    }

                } catch (Exception e) {
                    // A failure here is turned into errorMessage and the reply is still sent,
                    // unlike an outer failure.
                    errorMessage = e.getMessage();
                }
            }

            if (setting.equals("mailDomain") && reqParams.getString("internalMailDomainList") != null) {
                try {
                    statusMessage = ReportSettingsUtil.addNewMailDomains(reqParams.getString("internalMailDomainList"), RB);
                    // The refreshed domain list is added only when the add succeeds, so the client
                    // can redraw it.
                    message.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while changing Report Settings ", e);
            throw new Exception("Exception while changing Report Settings");
        }
        // org.json drops a key whose value is null, so the reply holds just one of the two
        // messages, or neither.
        message.put("statusMessage", statusMessage);
        message.put("errorMessage", errorMessage);
        JsonResponse.getInstance().sendResponse(response, message.toString());

    }

    /**
     * This method will enable the user to update Domain Name
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void updateDomainName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        JSONObject msg = new JSONObject();
        try {
            // Failures are logged and rethrown to the caller, and no response body is sent.
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            // ReportSettingsUtil builds the localized status text from RB, and the current domain
            // list goes back with it.
            statusMessage = ReportSettingsUtil.updateDomainName(reqParams.getString("domainId"), reqParams.getString("domainName"), RB);
            msg.put("statusMessage", statusMessage);
            msg.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while updating Domain Name", e);
            throw new Exception("Exception while updating Domain Name");
        }
    }

    /**
     * This method will enable the user to delete Domain Name
     *
     * @param request
     * @param response
     * @throws Exception
     */
    public void deleteDomainName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        JSONObject msg = new JSONObject();
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            // Like the rename, the reply carries the status text and the domain list as it stands
            // after the delete.
            statusMessage = ReportSettingsUtil.deleteDomainName(reqParams.getString("domainId"), RB);
            msg.put("statusMessage", statusMessage);
            msg.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while deleting Domain Name", e);
            throw new Exception("Exception while deleting Domain Name");
        }
    }
}
