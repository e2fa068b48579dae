/*
 * Sets up report export configurations and runs exports on two paths. sendScheduledReport reads
 * the schedule settings and loads the report metadata. It builds a file path from the report name
 * and the current milliseconds, and turns the filter parameters into filter entries via
 * setReportFilterProperties. It then sets header, logo and mail options and calls
 * generateAndExport. exportReport serves a request: it merges the report metadata into the
 * caller's details and builds a similar configuration. It then either exports to a file and mails
 * it, or writes to the response, and records an audit entry. setReportFilterProperties writes
 * IS_DB_FILTER, DB_FILTER_ARRAY, SCHEDULE_PARAMS, UPN_FILTER and the business-hours keys into the
 * details object it is given.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportExportUtil extends ReportsExportHandler {
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Exceptions propagate to the caller. scheduleDetails is changed in place: IS_SCHEDULE,
     * REPORT_NAME, ABSOLUTE_FILE_PATH and the filter keys are added before it reaches
     * generateAndExport.
     */
    public static void sendScheduledReport(JSONObject scheduleDetails) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();

        String filePath = scheduleDetails.getString("FILE_STORAGE_PATH");

        String fileFormat = scheduleDetails.getString("FILE_FORMAT");

        Long reportId = scheduleDetails.getLong("REPORT_ID");

        Long userId = scheduleDetails.getLong("USER_ID");
        scheduleDetails.getLong("O365_ACCOUNT_ID");

        String generationTime = TimeZoneHandler.getCurrentTime(userId);

        scheduleDetails.put("IS_SCHEDULE", true);

        // The report id needs a stored O365Reports row. Otherwise reportDetails stays null and
        // building the file name throws a NullPointerException, which ends the run.
        JSONObject reportDetails = null;
        DataObject dObj = ReportHandler.getReportDetails(reportId);
        if (!dObj.isEmpty()) {
            Row repRow = dObj.getRow("O365Reports");
            reportDetails = DBUtil.rowToJson(repRow);
        }
        // The name is the report name, an underscore, then the current epoch milliseconds, so runs
        // made at different milliseconds get different names.
        String fileName = reportDetails.getString("REPORT_NAME") + "_" + System.currentTimeMillis();
        // For example, a filePath of "reports" with format "PDF" gives "reports" + separator +
        // name + "_" + millis + ".pdf". The extension is always lower case.
        String absoluteFilePath = filePath + File.separator + fileName + "." + fileFormat.toLowerCase();

        scheduleDetails.put("REPORT_NAME", reportDetails.getString("REPORT_NAME"));

        scheduleDetails.put("ABSOLUTE_FILE_PATH", absoluteFilePath);

        // A filter error stops the scheduled run here, before any export is generated.
        setReportFilterProperties(scheduleDetails, scheduleDetails.getJSONArray("REPORTS_DETAILS"));

        // DISPLAY_NAME holds a resource-bundle key, and the title is its translation.
        ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")));
        exportConfig.setFilePath(filePath, fileName);
        // CUSTOM_DESC is used as literal text. Without it, DESCRIPTION is treated as a bundle key
        // and translated.
        exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.getString("CUSTOM_DESC") : rb.getString(reportDetails.getString("DESCRIPTION")))
                .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                .setExportType(fileFormat).setUserId(userId);

        String logoPath = JRDesignUtil.getLogoPath(userId);
        if (logoPath != null) {
            // Only PDF exports get the "../../" prefix. For example, "images/logo.png" becomes
            // "../../images/logo.png".
            if(fileFormat.equalsIgnoreCase("pdf")) {
                logoPath = "../../" + logoPath;
            }
            exportConfig.setLogoPath(logoPath);
            // Scheduled exports always keep the logo out of every header except the ones the
            // exporter handles by default. Interactive exports decide this from ALL_HEADER
            // instead.
            exportConfig.setExcludeLogoInAllHeaders(true);
        }

        // Mail settings are applied only when notification is enabled. Without them, the schedule
        // needs no MAIL_ keys.
        if (scheduleDetails.getBoolean("IS_NOTIFICATION_ENABLED")) {
            exportConfig.setMailSettings(scheduleDetails.getString("MAIL_SUBJECT"), scheduleDetails.getString("MAIL_CONTENT"), scheduleDetails.getString("TO_MAIL_ADDRESS"));

            // The empty-report mail text is set only when empty reports are not being suppressed.
            if (!scheduleDetails.getBoolean("DONT_SEND_EMPTY_REPORTS")) {
                String message = rb.getString("ads.admin.sch_rep.scheduler.generated_rep_has_no_data");
                // The placeholders are replaced only when present, and the report name is wrapped
                // in double quotes. For example, "%reportName% at %generationTime% has no data"
                // becomes "\"Inactive Users\" at <time> has no data".
                message = message.contains("%reportName%") ? message.replaceAll("%reportName%", "\""+reportDetails.getString("REPORT_NAME")+"\"") : message;
                message = message.contains("%generationTime%") ? message.replaceAll("%generationTime%", generationTime) : message;
                exportConfig.setEmptyReportMailContent(message);
            }
        }
        new ReportsExportHandler().generateAndExport(scheduleDetails, exportConfig);
    }

    /**
     * Report row columns are merged into the caller's reportDetails before use. Any exception is
     * logged and answered with an error status, and no audit entry is written.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) {

        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // REPORT_ID, USER_ID and FILE_FORMAT must be present; a missing key throws and leads
            // to the error response below.
            Long reportId = reportDetails.getLong("REPORT_ID");
            Long userId = reportDetails.getLong("USER_ID");
            String fileFormat = reportDetails.getString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);

            // When no report row is found, the caller's reportDetails must already supply
            // DISPLAY_NAME, REPORT_NAME and DESCRIPTION (or CUSTOM_DESC).
            DataObject dObj = ReportHandler.getReportDetails(reportId);
            if (!dObj.isEmpty()) {
                Row repRow = dObj.getRow("O365Reports");
                DBUtil.rowToJson(repRow, reportDetails);
            }

            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.getString("DISPLAY_NAME")));

            String fileName = reportDetails.getString("REPORT_NAME") + "_" + System.currentTimeMillis();

            // Interactive exports always use the default storage location, not a path from the
            // caller.
            exportConfig.setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, fileName);

            exportConfig.addHeaderProperty(rb.getString("o365.common.text.description"), reportDetails.has("CUSTOM_DESC") ? reportDetails.getString("CUSTOM_DESC") : rb.getString(reportDetails.getString("DESCRIPTION")))
                    .addHeaderProperty(rb.getString("o365.common.text.generation_time"), generationTime)
                    .setExportType(fileFormat).setUserId(userId);

            // With no SVG key, optString returns null, so the chart SVG is set to null.
            exportConfig.setChartSVG(reportDetails.optString("SVG", null));

            String logoPath = null;
            // A LOGO_PATH from the caller takes precedence; the user's configured logo is used
            // only when it is absent.
            if (reportDetails.has("LOGO_PATH")) {
                logoPath = reportDetails.getString("LOGO_PATH");
            }

            if (logoPath == null) {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }
            if (logoPath != null) {
                if(fileFormat.equalsIgnoreCase("pdf")) {
                    logoPath = "../../" + logoPath;
                }
                // ALL_HEADER is read only when a logo exists. If it is missing in that case,
                // getBoolean throws and the export ends with the error response.
                exportConfig.setLogoPath(logoPath).setExcludeLogoInAllHeaders(!reportDetails.getBoolean("ALL_HEADER"));
            }

            JSONObject activity = new JSONObject();
            activity.put("TARGET", reportDetails.get("DISPLAY_NAME"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT);
            // MAIL_SETTINGS is a JSON string that must contain SUBJECT, DESCRIPTION and TO_MAIL.
            // With it, the report goes to a file and mail, and the audit entry records SEND_MAIL
            // with the settings. Without it, the export is written to the response and recorded as
            // EXPORT.
            if (request.getParameter("MAIL_SETTINGS") != null) {
                JSONObject mailSettings = new JSONObject(request.getParameter("MAIL_SETTINGS"));
                exportConfig.setMailSettings(mailSettings.getString("SUBJECT"), mailSettings.getString("DESCRIPTION"), mailSettings.getString("TO_MAIL"));
                new ReportsExportHandler().exportAsFile(reportDetails, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
                activity.put("EXTENDED_PROPERTIES", mailSettings.toString());
            } else {
                new ReportsExportHandler().export(reportDetails, request, response, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EXPORT);
            }

            // The success audit is written only after the export call returns without an
            // exception. It also needs O365_ACCOUNT_NAME, and a missing name sends the flow to the
            // catch block even though the export has finished.
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));

            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            e.printStackTrace();
            out.log(Level.SEVERE, "Report export failed", e);
            try {
                // sendError is skipped once the response is committed, because the servlet API
                // throws IllegalStateException in that case. For example, this happens when part
                // of the export has already been streamed.
                if (response != null && !response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } catch (Exception ex) {
                out.log(Level.SEVERE, "Unable to send export error response", ex);
            }
        }
    }

    /**
     * For each UI component configured for the report, finds the component's value among params
     * and, for recognised components, appends filter entries or schedule parameters. The branches
     * are tested in order: INACTIVE_DAYS by name, then TIME_PERIOD by type, WITHIN by name,
     * DB_TIME_PERIOD, the two HIDDEN_FILTER types, DUPLICATE, EMPTY, and finally LICENSES by name.
     * A component that matches none of them adds nothing.
     */
    private static void setReportFilterProperties(JSONObject reportDetails, JSONArray params) {
        try {
            JSONArray filterArray = null;
            JSONArray reportInputs = ReportConfiguration.getUIComponents(reportDetails.getLong("REPORT_ID"), false);
            // If params or the report's UI components are null, nothing is written, including
            // DB_FILTER_ARRAY.
            if (params != null && reportInputs != null) {
                filterArray = new JSONArray();
                for (int i = 0; i < reportInputs.length(); i++) {
                    JSONObject inputObject = reportInputs.getJSONObject(i);
                    String componentName = inputObject.getString("COMPONENT_NAME");
                    String paramValue = null;
                    JSONObject filter = new JSONObject();
                    for (int j = 0; j < params.length(); j++) {
                        JSONObject paramDetails = params.getJSONObject(j);
                        // When more than one params entry holds the component name, the last one
                        // wins. If none holds it, paramValue stays null.
                        if (paramDetails.has(componentName)) {
                            paramValue = paramDetails.getString(componentName);
                        }
                        // The business-hours and UPN_FILTER keys are copied on every pass of the
                        // outer loop. The result is the same each time, and later params entries
                        // overwrite earlier ones.
                        if (paramDetails.has("IS_BUSINESS_HOURS")) {
                            reportDetails.put("IS_BUSINESS_HOURS", paramDetails.get("IS_BUSINESS_HOURS"));
                            reportDetails.put("FILTER_COLUMN_ID", paramDetails.get("FILTER_COLUMN_ID"));
                        }
                        if(paramDetails.has("UPN_FILTER")){
                            // UPN_FILTER arrives as a JSON string. When it has no
                            // DELEGATED_DOMAINS, they are filled in from the schedule's user and
                            // account.
                            JSONObject upnFilter = new JSONObject(paramDetails.getString("UPN_FILTER"));
                            if(!upnFilter.has("DELEGATED_DOMAINS")){
                                upnFilter.put("DELEGATED_DOMAINS",TechnicianUserHandler.getDelegatedDomains(reportDetails.getLong("USER_ID"),reportDetails.getLong("O365_ACCOUNT_ID")));
                            }
                            reportDetails.put("UPN_FILTER",upnFilter);
                        }
                    }
                    // COMPONENT_TYPE is set on every filter, but the filter is appended only in
                    // the branches below that call filterArray.put.
                    filter.put("COMPONENT_TYPE", inputObject.optString("COMPONENT_TYPE"));
                    // INACTIVE_DAYS adds two entries for the same column: one with the parameter
                    // value and FILTER_CONDITION 0, and one with JSON null and FILTER_CONDITION 1.
                    if (inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("INACTIVE_DAYS")) {
                        reportDetails.put("IS_DB_FILTER", true);
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        filter.put("FILTER_VALUE", paramValue);
                        filter.put("FILTER_CONDITION", 0);
                        filterArray.put(filter);
                        filter = new JSONObject();
                        filter.put("COMPONENT_TYPE", inputObject.optString("COMPONENT_TYPE"));
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        filter.put("FILTER_VALUE", JSONObject.NULL);
                        filter.put("FILTER_CONDITION", 1);
                        filterArray.put(filter);
                    } else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("TIME_PERIOD")) {
                        // The multiplication is done in long. For 7 days it gives 604,800,000 ms.
                        // With no parameter value, parseLong throws and the scheduled run stops.
                        Long daysInMillis = Long.parseLong(paramValue) * 1000*60*60*24;
                        Long currentTimeInMillis = System.currentTimeMillis();
                        // The pattern mixes a 24-hour HH with an AM/PM marker, so 13:05:00 is
                        // formatted as "13:05:00 PM". Both dates are rendered in UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
                        sdf.setTimeZone(new SimpleTimeZone(0,"UTC"));
                        Date startDate = new Date(currentTimeInMillis - daysInMillis);
                        Date endDate = new Date(currentTimeInMillis);
                        // The range becomes a text parameter in SCHEDULE_PARAMS rather than a DB
                        // filter, so this branch adds nothing to filterArray.
                        String date = "StartDate ([DateTime]'"+sdf.format(startDate)+"') -EndDate ([DateTime]'"+sdf.format(endDate)+"')";
                        Properties cmd = new Properties();
                        cmd.put("CUSTOM_PARAMETER", date);
                        reportDetails.put("SCHEDULE_PARAMS", cmd);
                    } else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")) {
                        reportDetails.put("IS_DB_FILTER", true);
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        filter.put("FILTER_VALUE", paramValue);
                        filter.put("FILTER_CONDITION", 0);
                        filter.put("FILTER_CRITERIA", 6);
                        filterArray.put(filter);
                    }

                    else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                        JSONObject dateObject = new JSONObject();
                        reportDetails.put("IS_DB_FILTER", true);
                        // Long.parseLong gives a long, so the product does not overflow: 30 days
                        // is 2,592,000,000 ms. START_DATE and END_DATE each read the clock
                        // separately, so they can be a few milliseconds out of step.
                        dateObject.put("START_DATE", System.currentTimeMillis() - Long.parseLong(paramValue) * 24 * 60 * 60 * 1000);
                        dateObject.put("END_DATE", System.currentTimeMillis());
                        filter.put("FILTER_VALUE", dateObject.toString());
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        filter.put("FILTER_CONDITION", 0);
                        filterArray.put(filter);
                    } else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER") || (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("HIDDEN_FILTER_AND"))) {
                        reportDetails.put("IS_DB_FILTER", true);
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        // Hidden filters take their value from the component's DEFAULT_VALUE, not
                        // from params.
                        filter.put("FILTER_VALUE", inputObject.getString("DEFAULT_VALUE"));
                        filter.put("FILTER_CONDITION", 1);
                        filter.put("FILTER_CRITERIA", 0);
                        filterArray.put(filter);
                    } else if (inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {
                        reportDetails.put("IS_DB_FILTER", true);
                        // paramValue must be a JSON object whose COLUMN_ID is an array, and only
                        // its first element is used.
                        JSONObject selParams = new JSONObject(paramValue);
                        JSONArray colSelect = (JSONArray) selParams.get("COLUMN_ID");
                        filter.put("COLUMN_ID", colSelect.get(0));
                        filter.put("FILTER_CRITERIA", 0);
                        filterArray.put(filter);
                    } else if(inputObject.getString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")){
                        reportDetails.put("IS_DB_FILTER",true);
                        JSONObject selParams = new JSONObject(paramValue);
                        JSONArray colSelect = (JSONArray)selParams.get("COLUMN_ID");
                        // EMPTY stores the whole selected column array as a string, together with
                        // CHOICE_SELECTED.
                        filter.put("COLUMN_ID", colSelect.toString());
                        filter.put("COMPONENT_CHOICE",selParams.getString("CHOICE_SELECTED"));
                        filter.put("FILTER_CRITERIA", 0);
                        filterArray.put(filter);
                    }  else if(inputObject.getString("COMPONENT_NAME").equalsIgnoreCase("LICENSES")){
                        reportDetails.put("IS_DB_FILTER",true);
                        JSONObject selParams = new JSONObject(paramValue);
                        // paramValue must be a JSON object with a SERVICES array and
                        // CHOICE_SELECTED. The array is stored as a string.
                        JSONArray servSel = (JSONArray) selParams.get("SERVICES");
                        filter.put("COLUMN_ID", inputObject.get("COLUMN_ID").toString());
                        filter.put("SERVICES", servSel.toString());
                        filter.put("COMPONENT_CHOICE",selParams.getString("CHOICE_SELECTED"));
                        filter.put("FILTER_CRITERIA", 0);
                        filterArray.put(filter);
                    }
                }
                // DB_FILTER_ARRAY is written even when no component added an entry, and in that
                // case it is an empty array.
                reportDetails.put("DB_FILTER_ARRAY", filterArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including parse errors and missing keys, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
