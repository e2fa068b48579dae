/*
 * Serves report export requests: it parses the request's JSON params into ReportParams, loads the
 * report's DataObject, and fills a map of header values (logo, title, organization, period, data
 * collected time) for ExportContent to lay out. exportReport then routes to exportOrgSummaryTraf
 * for the Organization Traffic Summary report and to exportReports for the rest, and both call
 * exportPrintableView when a printable HTML view is asked for. Other exports are written to a
 * fresh directory under the server.dir temp folder, sent through ReportExporter, and then that
 * directory is deleted. exportReport, exportReports and exportOrgSummaryTraf print any exception
 * instead of rethrowing it, so exportReport returns 1 either way.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.export.ReportExporter;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.export.ExportContent;
import com.calvodex.erp.server.export.JRArrayList;
import com.calvodex.erp.server.export.JRDesignUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.InMemoryUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share nothing except the temp folders on disk.
 */
public class ExportUtil {

    /**
     * Treats the request as a classic (non-Ember) export.
     */
    public static int exportReport(HttpServletRequest request, HttpServletResponse response) {
        return exportReport(request, response,false);
    }
    
    /**
     * Ember requests nest the report inputs under "tabInputParams" and carry cvId inside that
     * JSON, with the print flag in "printableView". Classic requests read cvId and
     * "isForPrintView" as request parameters. The isEmberAPI flag is also written into the JSON so
     * that ReportParams and later input lookups can see it.
     */
    public static int exportReport(HttpServletRequest request, HttpServletResponse response,boolean isEmberAPI) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Map<String, Object> inputDataMap = new HashMap<>();
        String paramString = request.getParameter("params");
        String viewName = "GROUPING";
        try {
            JSONObject json = new JSONObject(paramString);
            Long catId = -1L;
            Long repConId = -1L;
            String schemaTableName = null;
            String tableName = null;
            long cvId = 0L;
            ReportParams report = null;
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
            String reportType = "";
            String printableView ="";
            json.put("isEmberAPI", isEmberAPI);
            if(isEmberAPI) {
            	JSONObject tabInput = (JSONObject) json.get("tabInputParams");
            	tabInput.put("isEmberAPI", isEmberAPI);
            	report = new ReportParams(tabInput);
            	reportType = request.getParameter("reportType");
            	printableView = request.getParameter("printableView");
            	cvId = tabInput.getLong("cvId");            	
            }else {
            	report = new ReportParams(json);
            	reportType = request.getParameter("reportType");
            	printableView = request.getParameter("isForPrintView");
            	cvId = Long.parseLong(request.getParameter("cvId"));
            }

            
            long reportId = report.getReportId();
            DataObject dataObject = null;
            AuditCVGenerator audit = AuditCVGenerator.getInstance();
            // A non-zero id means this view has a GROUPING row. In that case the export DataObject
            // is used and cvId is switched to the export view's id, unless that DataObject reports
            // a size of -1 for "Reports", which makes it fall back to the normal report
            // DataObject.
            Long uniqueID = audit.getGroupingViewRow(cvId, viewName);
            if (uniqueID != 0) {
                dataObject = ReportAPI.getExportDataObject(reportId);
                if (dataObject.size("Reports") == -1) {
                    dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId), isEmberAPI);
                } else {
                    audit = AuditCVGenerator.getInstance();
                    cvId = audit.getExportCvId(uniqueID);
                }
            } else {
                dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportId), isEmberAPI);
            }
            // fetchCorrespondingSchemaTable from AUDCategories

            Table audRepConfig = Table.getTable("AUDReportConfig");
            // Reads every AUDReportConfig row through the cached persistence and filters by report
            // id in memory afterwards.
            SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
            sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, 0);
            Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
            Row configRow;
            // If several config rows match the report, the last one read wins for both ids.
            while (configItr.hasNext()) {
                configRow = configItr.next();
                repConId = (Long) configRow.get("REPORT_CONFIG_ID");
                catId = (Long) configRow.get("CATEGORY_ID");
            }
            // Both ids stay -1 when no config row matched, which skips the table-name rewrite and
            // leaves the SQL unchanged.
            if (repConId != -1 && catId != -1) {
                Table table = Table.getTable("AUDCategories");
                SelectQuery query = new SelectQueryImpl(table);
                query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
                query.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
                DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
                c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), catId, 0);
                Iterator<Row> audCatItr = audCategoriesDO.getRows("AUDCategories", c);
                Row audCatRow;
                while (audCatItr.hasNext()) {
                    audCatRow = audCatItr.next();
                    schemaTableName = (String) audCatRow.get("SCHEMA_TABLE");
                }

                if (schemaTableName != null) {
                    // Builds the audit data table name by plain concatenation, e.g. schema
                    // "AuditData", category 12 and config 34 give "AuditData1234".
                    tableName = schemaTableName + catId + repConId;
                    if (tableName != null) {
                        Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, 0);
                        Row sqlRow = dataObject.getRow("SQLQuery", criteria);

                        // Replaces the %TABLE_NAME% placeholder in both the data query and the
                        // count query of the view's SQLQuery row. This keeps the row count
                        // consistent with the rows, and updateRow writes the change back into the
                        // in-memory DataObject.
                        sqlRow.set("SQL_STRING", AuditCVGenerator.replaceValue((String) sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
                        sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String) sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));

                        dataObject.updateRow(sqlRow);
                    }
                }
            }

            Map<String, String> inputValues = report.getInputValues();
            // orgId must be present and numeric. Otherwise parseLong throws and the whole export
            // ends in the catch block.
            Long orgId = Long.parseLong(inputValues.get("orgId"));
            Row reports = dataObject.getFirstRow("Reports");
            String taskDependency = (String) reports.get("TASK_DEPENDENCY");
            Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId, taskDependency);
            if (taskCollectedTime != null) {
                // Converts the collected time to text and back to reduce it to its date. If that
                // date equals the default GMT date, nothing has been collected yet, so the current
                // time is shown instead.
                Timestamp ts = TimeUtil.getTimeStamp(taskCollectedTime.toString(), "yyyy-MM-dd HH:mm:ss");
                String date = TimeUtil.formatTimeStamp("yyyy-MM-dd", ts);
                String defaultTime = TimeUtil.getDefaultTime("GMT", "yyyy-MM-dd").toString();
                // logic to check whether task collected time is empty (i.e) 1st time visit
                if (date.equalsIgnoreCase(defaultTime)) {
                    taskCollectedTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
                }
                String queryTimeZone = inputValues.get("QUERY_TIME_ZONE");
                if (queryTimeZone != null) {
                    // Only a non-GMT query time zone converts the collected time to local time
                    // before it is formatted.
                    if (!queryTimeZone.equalsIgnoreCase("GMT")) {
                        taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);
                    }
                }
                inputDataMap.put("task_collected_time_heading", rb.getString("erp.report.common.export.data_collected_time"));
                inputDataMap.put("task_Collected_time_value", CommonUtil.formatDate(taskCollectedTime, TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat(), queryTimeZone).toString());
            }

            String basepath = request.getSession().getServletContext().getRealPath("/");
            String logoURL = CommonUtil.getSymParameter("LOGO_URL");

            // The built-in web logo is swapped for the export JPEG. A custom logo URL is resolved
            // against the web application's real path.
            if (logoURL.equals("images/erp-logo-w.png")) {

                inputDataMap.put("logoImagePath", basepath + "images" + File.separator + "export_logo.jpg");
            } else {
                inputDataMap.put("logoImagePath", basepath + logoURL);
            }

            String title = (String) dataObject.getFirstRow("Reports").get("TITLE");
            boolean hasOrgId = false;
            String reportOrgId = "";
            // A title such as "erp.report.x-42" is split at its first hyphen: "erp.report.x" is
            // looked up in the bundle, and "-42" is appended back to the translated title.
            if (title.contains("-")) {
                hasOrgId = true;
                reportOrgId = title.substring(title.indexOf("-") + 1);
                title = title.substring(0, title.indexOf("-"));
            }
            String reportTitle = resourceBundle.getString(title);
            if (hasOrgId) {
                reportTitle = reportTitle + "-" + reportOrgId;
            }
            inputDataMap.put("report_title", reportTitle);
            // Spaces become underscores for the download name, e.g. "Logon Report-42" becomes
            // "Logon_Report-42". This name is also stored as a request attribute.
            String reportFileName = reportTitle.replace(" ", "_");
            request.setAttribute("reportFileName", reportFileName);

            String tZone = inputValues.get("timeZone");
            String reportCategoryType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
            String orgText = "";
            String orgName = "";

            // O365 reports show the Office account's user name, looked up by "accountId". All
            // other categories show the organization name, looked up by "orgId".
            if (reportCategoryType.equalsIgnoreCase("O365")) {
                orgText = resourceBundle.getString("erp.report.0365.reportscheduling.text_officeaccount");
                orgName = (String) O365AccountUtil.getAccountDetails(Long.valueOf(Long.parseLong(inputValues.get("accountId")))).get("USER_NAME");
            
            } else {
                orgText = resourceBundle.getString("erp.report.common.input_element_for_export_text_organization");
                orgName = (String) OrgSettingsUtil.getOrganizationDetails(Long.parseLong(inputValues.get("orgId"))).get("OrgName");
            }
            inputDataMap.put("organization_text", orgText);
            inputDataMap.put("organization", orgName);

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
            SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd,yyyy");
            String period = null;
            String inputDays = inputValues.get("inputDays");
            // Ember requests may send the period only as "inputDaysWithTime", which is used when
            // "inputDays" is absent.
            if(inputDays == null  && inputValues.containsKey("isEmberAPI")) {
            	inputDays = inputValues.get("inputDaysWithTime");
            }
            
            //get timezoneoffset in case of local
            String timeZone = inputValues.get("timeZone");
            // The offset is in milliseconds and taken from the JVM's default calendar. For a
            // +05:30 zone it is 19,800,000 ms, which moves the displayed FROM and TO by 5.5 hours.
            // It stays 0 unless the time zone is "local".
            int offset = 0;
            if ("local".equals(timeZone)) {
                Calendar cal = Calendar.getInstance();
                offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            }

            if ((String) inputValues.get("TO") != null) {
                Timestamp timeFrom = Timestamp.valueOf(inputValues.get("FROM"));
                Timestamp timeTo = Timestamp.valueOf(inputValues.get("TO"));
                // In case of local time we have to add offset to display properly in export
                java.util.Date FROM = new java.util.Date(timeFrom.getTime() + offset);
                java.util.Date TO = new java.util.Date(timeTo.getTime() + offset);
                // For "today" and "yesterday" only the FROM date is shown. Every other period
                // shows FROM and TO with time and zone, and "local" is replaced by the server's
                // zone name.
                if (inputDays.equals("today") || inputDays.equals("yesterday")) {
                    period = sdf1.format(FROM);
                } else {
                    period = resourceBundle.getString("erp.common.text_from") + "  " + sdf.format(FROM) + "  " + resourceBundle.getString("erp.common.text_to") + "  " + sdf.format(TO);
                    if (tZone.equalsIgnoreCase("local")) {
                        tZone = CommonUtil.getTimeZone();
                    }
                    period = period + " " + tZone;
                }
            } else if(inputValues.containsKey("isEmberAPI") && inputDays!=null) {// for ember api
            	// No explicit range was sent, so FROM and TO are computed from the named period
            	// and written back into inputValues. The export queries read them from there.
            	Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod(inputDays, timeZone);
                inputValues.put("FROM", periodMap.get("FROM").toString());
                inputValues.put("TO", periodMap.get("TO").toString());
                Timestamp timeFrom = Timestamp.valueOf(inputValues.get("FROM"));
                Timestamp timeTo = Timestamp.valueOf(inputValues.get("TO"));
                // In case of local time we have to add offset to display properly in export
                java.util.Date FROM = new java.util.Date(timeFrom.getTime() + offset);
                java.util.Date TO = new java.util.Date(timeTo.getTime() + offset);
                if (inputDays.equals("today") || inputDays.equals("yesterday")) {
                    period = sdf1.format(FROM);
                } else {
                    period = resourceBundle.getString("erp.common.text_from") + "  " + sdf.format(FROM) + "  " + resourceBundle.getString("erp.common.text_to") + "  " + sdf.format(TO);
                    if (tZone.equalsIgnoreCase("local")) {
                        tZone = CommonUtil.getTimeZone();
                    }
                    period = period + " " + tZone;
                }
            }else if ((String) inputValues.get("inputDate") != null && !inputValues.get("inputDate").equalsIgnoreCase("")) {
                // A single-date report shows that date. If it equals the default GMT date, it is
                // treated as unset and today's date is shown.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date date = dateFormat.parse(inputValues.get("inputDate"));
                period = sdf1.format(date);
                String defaultTime = TimeUtil.getDefaultTime("GMT", sdf1.toPattern()).toString();
                if (period.equalsIgnoreCase(defaultTime)) {
                    period = sdf1.format(new java.util.Date());
                }
            }

            // The period line is omitted from the export header when none of the three input
            // shapes was present.
            if (period != null) {
                inputDataMap.put("time_period_text", resourceBundle.getString("erp.report.common.input_element_for_export_text_period"));
                inputDataMap.put("time_Period", period);
            }

            String reportList = request.getParameter("reportList");
            String reportName = (String) dataObject.getFirstRow("Reports").get("REPORT_NAME");
            Boolean isForPrintableView = false;
			if (printableView != null && printableView.equalsIgnoreCase("true")) {
				isForPrintableView = true;
			}

            // The traffic summary uses its own export path unless reportList is "true". For other
            // reports, a printable view always exports. Otherwise the export runs only when
            // reportList is absent or "true", so a reportList of "false" exports nothing.
            if ((reportList == null || (reportList != null && reportList.equals("false"))) && reportName.equalsIgnoreCase("Organization Traffic Summary")) {
                exportOrgSummaryTraf(request, response, resourceBundle, inputDataMap, inputValues, isForPrintableView);
                return 1;
            } else {
				if (isForPrintableView) {
					exportReports(resourceBundle, reportType, dataObject, cvId, inputValues, inputDataMap, request,
							response, reportFileName, report, isForPrintableView, isEmberAPI);
				} else if (reportList == null || (reportList != null && reportList.equals("true"))) {
					exportReports(resourceBundle, reportType, dataObject, cvId, inputValues, inputDataMap, request,
							response, reportFileName, report, false, isEmberAPI);
				}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    /**
     * Counts the rows the view would return under the current search and filter inputs. It writes
     * JSON whose "status" is true when the count exceeds 50000, e.g. 50001 rows give
     * {"status":true}. In-memory reports take the count from InMemoryUtil, others from a count
     * query.
     */
    private static void checkForHTMLExport(DataObject dataObject, Long cvId, Map<String, String> inputValues, HttpServletRequest request, HttpServletResponse response, ReportParams report) {
        try {
            String searchCriteria = report.getSearchCriteria();
            Map<String, Map<String, String>> filterInputs = report.getFilterInputs();
            String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
            report.setFilterCriteria(filterCriteria);
            Integer count = 0;
            if (report.getInMemory()) {
                HashMap resultValues = InMemoryUtil.getResultValues(dataObject, cvId, report);
                count = Integer.parseInt(resultValues.get("reportsCount").toString());
            } else {
                List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);
                count = ReportAPI.getRowsCount(dataObject, cvId, searchCriteria, inputValues, filterCriteria, columnList);
            }
            Boolean status = count > 50000;
            JSONObject json = new JSONObject();
            json.put("status", status);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the filter criteria, with Ember requests passing an extra flag, and stores it on
     * report. It then produces the file by one of three strategies and streams it to the response.
     */
    private static void exportReports(ResourceBundle resourceBundle, String reportType, DataObject dataObject, Long cvId, Map<String, String> inputValues, Map<String, Object> inputDataMap, HttpServletRequest request, HttpServletResponse response, String reportFileName, ReportParams report, Boolean isPrintableView,Boolean isEmberAPI) {
        try {
            Map<String, Map<String, String>> filterInputs = report.getFilterInputs();
            String filterCriteria = null;
            if(isEmberAPI) {
            	filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs, true);
            }else {
            	filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputs);
            }
            report.setFilterCriteria(filterCriteria);
            CustomViewAPI.getReportCvIdArray(dataObject, inputValues, isEmberAPI);
            // Starts empty. It is handed to the ExportContent calls along with the view id.
            Map<Long, List<Long>> cvGraphIdMap = new HashMap<>();
            report.getReportId();
            
            List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(dataObject, (String) inputValues.get("orgId"), null, true);
            String searchCriteria = report.getSearchCriteria();
            HashMap<String, String> searchCriteriaInMemory = report.getSearchCriteriaInMemory();
            report.setSearchCriteriaInMemory(searchCriteriaInMemory);
            Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
            addionalSQLPropsMap.put("sortColumn", report.getSortColumn());
            addionalSQLPropsMap.put("sortOrder", report.getSortOrder());
            try {
                String filePath = null;
                // The current millisecond time is appended to the file name, e.g. "Logon_Report"
                // plus the millis. This gives each export its own folder under server.dir/temp.
                String directoryName = reportFileName + System.currentTimeMillis();
                String tempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator;
                String storagePath = tempDir + directoryName;
                inputDataMap.put("isPrintableView", isPrintableView);
                // A printable view is rendered straight to the response as HTML, so no temp folder
                // is used or deleted on this branch.
                if (isPrintableView) {
                    JasperPrint print = ExportContent.export(resourceBundle, filterCriteria, searchCriteria, inputValues, cvId, dataObject, inputDataMap, addionalSQLPropsMap, cvGraphIdMap, filterInputs, filterList, reportType, report, false);
                    exportPrintableView(request, response, print, reportType, reportFileName);
                } else {
                    // In-memory views gather rows, graph elements, filter text and header inputs
                    // first and then split them into files. Views with sub-reports and plain
                    // result-set views use their own ExportContent routines. All three receive the
                    // same 50000 value.
                    if (ExportContent.checkInMemory(dataObject, cvId)) {
                        List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId, null, null,isEmberAPI);
                        List<List<Object>> reportRowsList = ExportContent.getReportRows(cvId, dataObject, report, null, inputValues, filterCriteria, addionalSQLPropsMap, columnList, resourceBundle);
                        List<Long> graphIdList = cvGraphIdMap.get(cvId);
                        ExportContent.setGraphElements(resourceBundle, dataObject, cvId, inputValues, filterCriteria, inputDataMap, graphIdList);
                        ExportContent.setFilterString(resourceBundle, filterInputs, filterList, inputDataMap);
                        ExportContent.getInputDataMap(resourceBundle, dataObject, inputDataMap, inputValues);
                        filePath = ExportContent.splitAndExport(reportRowsList, columnList, graphIdList, storagePath, cvId, resourceBundle, inputDataMap, reportType, reportFileName, 50000,false);
                    } else if (JRDesignUtil.containsSubReports(cvId)) {
                        filePath = ExportContent.exportForSubReport(storagePath, cvId, dataObject, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000,false);
                    } else {
                        filePath = ExportContent.exportFromResultSet(storagePath, cvId, dataObject, report, searchCriteria, inputValues, filterCriteria, addionalSQLPropsMap, resourceBundle, inputDataMap, reportType, reportFileName, filterInputs, cvGraphIdMap, filterList, 50000,false);

                    }

                    // For HTML the whole storage folder, including side files, is zipped into
                    // reportFileName.zip and that archive is sent. Other types send filePath only
                    // when a file was produced.
                    if (reportType.equalsIgnoreCase("html")) {
                        ZipUtil.addToZip(0L, storagePath, reportFileName);
                        ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + ".zip", response, reportFileName, reportType, request);
                    } else {
                        if (filePath != null) {
                            ReportExporter.getInstance().exportReport(filePath, response, reportFileName, reportType, request);
                        }
                    }
                    // The temp folder is removed even when no file was sent. It is skipped only if
                    // an earlier step threw.
                    FileUtil.deleteDirectory(tempDir, directoryName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the traffic summary print through ExportContent.orgTrafficPrint. It then either shows
     * it as a printable view or saves it as a .jrprint file and converts that file to the
     * requested type in a per-call storage folder. The result is streamed to the response and the
     * folder is deleted.
     */
    private static void exportOrgSummaryTraf(HttpServletRequest request, HttpServletResponse response, ResourceBundle resourceBundle, Map<String, Object> inputDataMap, Map<String, String> inputValues, Boolean isForPrintableView) {
        try {
            String reportType = request.getParameter("reportType");
            String filePath = null;
            // A literal "null" string in the reportType parameter is treated as no type.
            if ("null".equals(reportType)) {
                reportType = "";
            }
            String reportFileName = inputDataMap.get("report_title").toString().replace(" ", "_");
            // The millisecond suffix keeps each call's storage folder apart. The jaspertemp folder
            // is shared by all calls.
            String storagePath = System.getProperty("server.dir") + File.separator + "temp" + File.separator + reportFileName + System.currentTimeMillis();
            FileUtil.makeDirectory(storagePath);
            String jasperTempDir = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "jaspertemp";
            FileUtil.makeDirectory(jasperTempDir);
            // A random UUID is part of the file name inside the shared jaspertemp directory. The
            // file is removed after export at deleteJRFiles.
            String tempJRReportFileName = jasperTempDir + File.separator + "ExportReport_" + java.util.UUID.randomUUID() + ".jrprint";
            // The templates read this flag from inputDataMap, so it must be set before
            // orgTrafficPrint builds the print.
            inputDataMap.put("isPrintableView", isForPrintableView);
            JasperPrint print = ExportContent.orgTrafficPrint(resourceBundle, reportType, inputDataMap, inputValues);
            if (isForPrintableView) {
                exportPrintableView(request, response, print, reportType, reportFileName);
                FileUtil.deleteDirectory(storagePath, "");
            } else {
                // The output name is built from the request's reportType. The export only proceeds
                // when "title.type" resolves to a file directly inside storagePath, e.g.
                // "Report.pdf". A type containing path separators or ".." that resolves elsewhere
                // throws.
                if (!isInsideDirectory(storagePath, reportFileName + "." + reportType)) {
                    throw new IllegalArgumentException("Invalid report type: " + reportType);
                }
                // Type matching is by substring, so e.g. "xlsx" takes the xls branch. When several
                // names appear, the order pdf, xls, csv, html decides.
                if (reportType.toLowerCase().indexOf("html") != -1) {
                    print.setPageHeight(869);
                }
                JRSaver.saveObject(print, tempJRReportFileName);
                JRArrayList jrReportList = new JRArrayList();
                jrReportList.add(tempJRReportFileName);
                if (reportType.toLowerCase().indexOf("pdf") != -1) {
                    // Clears anything already buffered in the response before the PDF export.
                    response.reset();
                    ReportSchedulerExporter.getInstance().exportAsPdf(jrReportList, reportFileName + "." + reportType, storagePath);
                } else if (reportType.toLowerCase().indexOf("xls") != -1) {
                    ReportSchedulerExporter.getInstance().exportAsXls(jrReportList, reportFileName + "." + reportType, storagePath);
                } else if (reportType.toLowerCase().indexOf("csv") != -1) {
                    ReportSchedulerExporter.getInstance().exportAsCsv(jrReportList, reportFileName + "." + reportType, storagePath);
                } else if (reportType.toLowerCase().indexOf("html") != -1) {
                    ReportSchedulerExporter.getInstance().exportAsHtml(jrReportList, reportFileName + "." + reportType, storagePath);
                }
                // Removes the saved .jrprint files listed in jrReportList from the shared
                // jaspertemp folder.
                jrReportList.deleteJRFiles();
                if (reportType.equalsIgnoreCase("html")) {
                    // HTML output is zipped with its side files and sent as one archive. Other
                    // types are sent as the single file named after the title and type.
                    ZipUtil.addToZip(-1L, storagePath, reportFileName);
                    ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + ".zip", response, reportFileName, reportType, request);
                } else {
                    ReportExporter.getInstance().exportReport(storagePath + File.separator + reportFileName + "." + reportType, response, reportFileName, reportType, request);
                }
                FileUtil.deleteDirectory(storagePath, "");
            }
            request.setAttribute("reportFileName", reportFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Both paths are made canonical, which resolves "..", "." and symbolic links. The result is
     * true only when the target's parent is the base itself, so nested subfolders are also
     * refused. For example, base "/t/a" with "x.pdf" is inside, while "../x.pdf" resolves to
     * "/t/x.pdf" and is not.
     */
    private static boolean isInsideDirectory(String baseDir, String fileName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        return base.equals(target.getParentFile());
    }

    /**
     * Sets the page height to 869 before rendering, as the HTML branch of exportOrgSummaryTraf
     * does. The print is then written as HTML to the response through ReportExporter with the
     * current session.
     */
    public static void exportPrintableView(HttpServletRequest request, HttpServletResponse response, JasperPrint print, String reportType, String reportFileName) throws Exception {
        print.setPageHeight(869);
        ReportExporter.getInstance().exportAsHtml(print, reportFileName, response, request.getSession());
    }
}
