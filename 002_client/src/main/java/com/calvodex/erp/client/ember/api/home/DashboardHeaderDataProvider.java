/*
 * Builds the data model for dashboard header widgets. getDataModel loads the widget's
 * configuration row by component id, copies its columns into the model, and dispatches on
 * WIDGET_TYPE to one of four builders. getAdminAuditLogCount, getMailboxDatabaseSize and
 * getAlertCountData look up stored reports, count each report's rows through getAuditReportCount,
 * and fill REPORT_DATA, COUNT, labels and colors; the first two pass their rows through
 * getSortedValues, which keeps the two largest and folds the rest into an Others row.
 * getSingleQueryBuilderData reads one report either from search-index aggregations or by running
 * the SQL from getReportGraphSQLString. Each builder mutates and returns the JSONObject it
 * receives and prints exceptions instead of throwing, so a failure yields a partly filled model.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the layout framework's ComponentDataProvider. The only state is the isDataAvailable
 * flag, which belongs to the instance and is set by getDataModel, so isDataAvailable answers for
 * the last model this instance built.
 */
public class DashboardHeaderDataProvider implements ComponentDataProvider {

        /**
         * Starts false and is set only inside getDataModel. Nothing resets it, so once a call
         * reaches the length check, the instance keeps reporting data as available on later calls
         * too.
         */
        private boolean isDataAvailable = false;

        @Override
        public boolean isDataAvailable() {
                return isDataAvailable;
        }

        @Override
        public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {
                try {
                        Long headerId = dataModel.getLong("componentId");
                        HttpSession session = request.getSession();
                        // The login id is stored as a String because getSingleQueryBuilderData
                        // later casts dataModel.get("loginId") to String before putting it into
                        // the report input values; storing the Long itself would break that cast.
                        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
                        dataModel.put("loginId", loginId.toString());
                        Criteria headerCriteria = new Criteria(Column.getColumn("DashboardHeaderWidgetDetails", "HEADER_WIDGET_ID"), headerId, QueryConstants.EQUAL);
                        DataObject headerDataObj = CommonUtil.getPersistence().get("DashboardHeaderWidgetDetails", headerCriteria);
                        // Only the first matching widget row is used. Every column of that row,
                        // including WIDGET_TYPE, is copied into the model under its own column
                        // name, so the builders read it from the same object that also carries
                        // caller keys such as domainName, FROM, TO and objectId.
                        Row headerRow = headerDataObj.getFirstRow("DashboardHeaderWidgetDetails");
                        List<String> columns = headerRow.getColumns();
                        for (String col : columns) {
                                dataModel.put(col, headerRow.get(col));
                        }
                        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                        // The bundle is stored in the model itself; the builders do not read this
                        // key and fetch their own bundle where they need one.
                        dataModel.put("resourceBundle", rb);
                        // When WIDGET_TYPE is absent, optString yields null and a String switch
                        // throws NullPointerException, which the catch below prints, leaving the
                        // model with only the copied columns. A type that matches no case leaves
                        // the model as it is after copying.
                        switch (dataModel.optString("WIDGET_TYPE", null)) {
                                case "DELIVERED_VS_UNDELIVERED":
                                        dataModel = getSingleQueryBuilderData(dataModel);
                                        break;
                                case "OWA_LOGONS":
                                        dataModel = getAlertCountData(dataModel, request);
                                        break;
                                case "MAILBOX_DETAILS":
                                        dataModel = getMailboxDatabaseSize(dataModel, request);
                                        break;
                                case "ADMIN_AUDIT_LOG":
                                        dataModel = getAdminAuditLogCount(dataModel, request);
                                        break;
                        }
                        // At this point the model already holds componentId and loginId, so its
                        // length is above zero whenever this line is reached; the flag stays false
                        // only when an earlier step throws.
                        if (dataModel.length() > 0) {
                                isDataAvailable = true;
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return dataModel;
        }

        /**
         * Totals changes across a fixed set of admin-audit-log reports for one organization and
         * shapes them as a chart: one row per report that returned a count, passed through
         * getSortedValues, with the sum of every counted report under COUNT. The organization is
         * domainName when present, otherwise the default org.
         */
        public static JSONObject getAdminAuditLogCount(JSONObject dataModel, HttpServletRequest request) {

                try {
                        // domainName holds an org id and is read with getLong; a value that is not
                        // numeric throws JSONException, the catch prints it, and the model comes
                        // back without any of this method's keys.
                        Long orgId = dataModel.has("domainName") ? dataModel.getLong("domainName") : OrgSettingsUtil.getDefaultOrgId();
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
                        selectQuery.addJoin(new Join("AUDReportConfig", "AUDCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.LEFT_JOIN));
                        selectQuery.addJoin(new Join("AUDReportConfig", "Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
                        // The joins bring in Reports and AUDCategories so the criteria can filter
                        // on DESCRIPTION and CATEGORY_NAME, but only AUDReportConfig columns are
                        // selected, so the loop below reads rows of that table alone and takes
                        // REPORT_ID from them.
                        selectQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "*"));
                        // Resource keys of the ten reports this widget covers. The same keys are
                        // mapped to short chart labels in the loop below, so a key added here
                        // without a matching branch there keeps the report's REPORT_NAME as its
                        // label.
                        String[] descriptionList = {"erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_permission_changes",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_quota_changes",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_move_request",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_create_delete_cmd",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.send_and_receive_connector_changes",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.circular_logging_changes",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.hub_transport_settings_changes",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.cmdlets_summary",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.distribution_group_creation",
                                "erp.audit.audmonitor.description.monitors_admin_audit_log.distribution_group_member_modification"
                        };
                        // The description list, the org, non-deleted configurations and the Admin
                        // Audit Log category are combined with and, so a configuration row must
                        // satisfy all four to be counted.
                        Criteria audCriteria = new Criteria(Column.getColumn("Reports", "DESCRIPTION"), (Object[]) descriptionList, QueryConstants.IN, false);
                        audCriteria = audCriteria.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL));
                        audCriteria = audCriteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
                        audCriteria = audCriteria.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), "erp.audit.categories.category_name.Admin_Audit_Log", QueryConstants.EQUAL, false));
                        selectQuery.setCriteria(audCriteria);
                        DataObject cols = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery);
                        Long count = 0L;
                        // The two header strings are also the keys written into each row object,
                        // and the same strings are passed to getSortedValues as its sort key and
                        // name key, so all three must stay identical.
                        JSONArray columns = new JSONArray().put("Audit Changes").put("Count");
                        JSONArray rows = new JSONArray();
                        JSONArray columnProps = new JSONArray();
                        // Three colors for the at most three bars getSortedValues produces: the
                        // two largest rows and the Others row.
                        columnProps.put(new JSONObject().put("COLOR", "#ae00cc"));
                        columnProps.put(new JSONObject().put("COLOR", "#ffb2ff"));
                        columnProps.put(new JSONObject().put("COLOR", "#d86cd8"));
                        JSONObject rowData = null;
                        int i=0;
                        // When no configuration row matches, only IS_GRAPH false is added;
                        // REPORT_DATA, COUNT and the labels stay unset.
                        if (!cols.isEmpty()) {
                                Iterator iterator = cols.getRows("AUDReportConfig");
                                while (iterator.hasNext()) {
                                        Row row = (Row) iterator.next();
                                        Long reportId = Long.parseLong(row.get("REPORT_ID").toString());
                                        // Each configuration row's report is looked up in
                                        // ReportCVMapping and the first mapping row's CV_ID
                                        // becomes the view to count; no PRIORITY filter is applied
                                        // here.
                                        DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ReportCVMapping", new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), row.get("REPORT_ID"), QueryConstants.EQUAL));
                                        com.adventnet.persistence.Row reportCVMapping = dobj.getFirstRow("ReportCVMapping");
                                        Long cvId = Long.parseLong(reportCVMapping.get("CV_ID").toString());
                                        // getAuditReportCount returns an empty object when it
                                        // fails, so the has COUNT check drops that report from
                                        // both the rows and the total instead of counting it as
                                        // zero.
                                        JSONObject auditReportDetails = getAuditReportCount(dataModel, reportId, cvId, request, orgId);
                                        if (auditReportDetails.has("COUNT")) {
                                                count += auditReportDetails.getLong("COUNT");
                                                String name = auditReportDetails.get("NAME").toString();
                                                String description = auditReportDetails.get("DESCRIPTION").toString();
                                                // Maps the report's description key to a short chart
                                                // label, comparing without regard to case; a
                                                // description outside these ten keeps the
                                                // REPORT_NAME returned by getAuditReportCount.
                                                if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_permission_changes")) {
                                                        name = "Mailbox Permission";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_quota_changes")) {
                                                        name = "Mailbox Storage Quota";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_move_request")) {
                                                        name = "Mailbox Move Request";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.mailbox_create_delete_cmd")) {
                                                        name = "Mailbox Create and Delete";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.send_and_receive_connector_changes")) {
                                                        name = "Send and Receive Connector";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.circular_logging_changes")) {
                                                        name = "Circular Logging";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.hub_transport_settings_changes")) {
                                                        name = "Hub Transport Settings";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.cmdlets_summary")) {
                                                        name = "Cmdlets Summary";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.distribution_group_creation")) {
                                                        name = "Distribution Group";
                                                } else if (description.equalsIgnoreCase("erp.audit.audmonitor.description.monitors_admin_audit_log.distribution_group_member_modification")) {
                                                        name = "Distribution Group Membership";
                                                }
                                                rowData = new JSONObject();
                                                rowData.put("Audit Changes", name);
                                                rowData.put("Count", auditReportDetails.getLong("COUNT"));
                                                rows.put(rowData);
                                        }
                                        i++;
                                }

                                // Example: reports counting 5, 3, 2 and 1 give chart rows 5 and 3
                                // plus Others 3 with nested rows 2 and 1, while COUNT holds 11,
                                // the sum taken in the loop before sorting.
                                dataModel.put("IS_GRAPH", true);
                                JSONObject reportData = new JSONObject();
                                reportData.put("COLUMNS", columns);
                                JSONObject sortedData = getSortedValues(rows, "Count", "Audit Changes");
                                reportData.put("ROWS", sortedData.get("ROWS"));
                                dataModel.put("REPORT_DATA", reportData);
                                JSONObject countObject = new JSONObject();
                                countObject.put("COUNT", count);
                                // The total is wrapped in an object under COUNT, the same shape
                                // getSingleQueryBuilderData uses when it adds delivered and
                                // undelivered parts beside the total.
                                dataModel.put("COUNT", countObject);
                                dataModel.put("XLABEL", "Audit Changes");
                                dataModel.put("YLABEL", "Count");
                                dataModel.put("IS_SUMMARY_WIDGET", true);
                                dataModel.put("COLUMN_PROPS", columnProps);
                        } else {
                                dataModel.put("IS_GRAPH", false);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return dataModel;
        }

        /**
         * Counts the rows that one report view would show for the given org. The input values
         * start from the report's saved parameters and are overridden by FROM, TO and objectId
         * from dataModel and by the collection date, time zone and org. Returns NAME, DESCRIPTION
         * and COUNT, or an empty object if any step throws, because COUNT is put last.
         */
        public static JSONObject getAuditReportCount(JSONObject dataModel, Long reportId, Long cvId, HttpServletRequest request, Long orgId) {
                JSONObject reportDetails = new JSONObject();
                try {
                        DataObject dataObject = ReportAPI.getReportDataObject(reportId, false, false, false);
                        // The input map starts from the report's stored parameters; each later put
                        // replaces one entry before the count runs.
                        Map<String, String> inputValues = ReportParamsAPI.getInputParams(dataObject);
                        Row row = dataObject.getRow("Reports");
                        Timestamp FROM = null;
                        Timestamp TO = null;
                        if (row != null) {
                                // A custom period is applied only when both FROM and TO are
                                // present; with only one of them the report's saved period is
                                // kept.
                                if (dataModel.has("FROM") && dataModel.has("TO")) {
                                        inputValues.put("inputDaysWithTime", "customPeriod");
                                        inputValues.put("startTime", dataModel.optString("FROM", null));
                                        inputValues.put("endTime", dataModel.optString("TO", null));
                                }

                                // Processing runs after the period overrides are in the map and
                                // before objectId and isMultipleTable are added.
                                ReportUtil.getProcessedInputValues(inputValues);
                                if (dataModel.has("objectId")) {
                                        inputValues.put("objectId", (String) dataModel.get("objectId"));
                                }
                                // IS_MULTIPLE_TABLE is cast to Boolean and converted to a string,
                                // so the Reports row must hold a non-null boolean there.
                                inputValues.put("isMultipleTable", ((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
                        }
                        String date = ReportAPI.getDataCollectedDate(reportId, orgId);
                        String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
                        // When the recorded collection date equals the UTC default time formatted
                        // as yyyy-MM-dd, the current local date is used instead; a null date
                        // leaves inputDate as the stored parameters had it.
                        if (date != null && date.equals(dfTime)) {
                                date = TimeUtil.getCurrentLocalDate();
                        }
                        if (date != null) {
                                inputValues.put("inputDate", date);
                        }
                        inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
                        inputValues.put("orgId", orgId.toString());
                        // businessHoursCri is set to the SQL condition 1=1, which is true for
                        // every row, so this key adds no restriction to the count.
                        inputValues.put("businessHoursCri", "1=1");
                        List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId, null, null, true);
                        // The view's column list is fetched first and passed to getRowsCount along
                        // with the final input values.
                        int count = ReportAPI.getRowsCount(dataObject, cvId, null, inputValues, null, columnList);
                        // row is read here without a null check, so a missing Reports row throws,
                        // reportDetails stays empty, and the callers skip this report.
                        reportDetails.put("NAME", row.get("REPORT_NAME"));
                        reportDetails.put("DESCRIPTION", row.get("DESCRIPTION"));
                        reportDetails.put("COUNT", count);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return reportDetails;
        }

        /**
         * Totals four mailbox reports, found by their description keys, for one org and shapes
         * them the same way as getAdminAuditLogCount: one row per counted report passed through
         * getSortedValues, with the sum of all counts under COUNT.
         */
        public static JSONObject getMailboxDatabaseSize(JSONObject dataModel, HttpServletRequest request) {

                try {
                        ResourceBundleMgr.getInstance().getBundle();
                        // The org comes from domainName when present, otherwise the default org,
                        // and is passed to every getAuditReportCount call in the loop.
                        Long orgId = dataModel.has("domainName") ? dataModel.getLong("domainName") : OrgSettingsUtil.getDefaultOrgId();
                        Long count = 0L;
                        JSONArray columns = new JSONArray().put("Mailbox Type").put("Count");
                        JSONArray rows = new JSONArray();
                        JSONArray columnProps = new JSONArray();
                        columnProps.put(new JSONObject().put("COLOR", "#e6612c"));
                        columnProps.put(new JSONObject().put("COLOR", "#ffaf00"));
                        columnProps.put(new JSONObject().put("COLOR", "#ff8e36"));
                        JSONObject rowData = null;
                        // Report description keys; each must match exactly one Reports row whose
                        // view mapping has PRIORITY 1.
                        String[] reports = {"erp.report.reports.description.view_the_mailboxes_created_in_the_past_n_days",
                                "erp.report.reports.description.shows_all_disconnected_mailboxes",
                                "erp.report.reports.description.shows_all_inactive_mailboxes_by_last_logon_time_in_the_past_n_days",
                                "erp.report.reports.description.view_the_mailbox_user_accounts_that_were_expired_in_the_past_n_days"
                        };

                        // Each report is found by its description, then its view by the mapping
                        // with PRIORITY 1. If either lookup finds no row, the exception leaves the
                        // loop through the outer catch, so later reports are skipped and none of
                        // this method's keys are put into the model.
                        for (int i = 0; i < reports.length; i++) {
                                Criteria headerCriteria = new Criteria(Column.getColumn("Reports", "DESCRIPTION"), reports[i], QueryConstants.EQUAL);
                                DataObject headerDataObj = CommonUtil.getPersistence().get("Reports", headerCriteria);
                                Long reportId = (Long) headerDataObj.getFirstRow("Reports").get("REPORT_ID");
                                Criteria reportCriteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                                reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("ReportCVMapping", "PRIORITY"), 1, QueryConstants.EQUAL));
                                DataObject reportDataObject = CommonUtil.getPersistence().get("ReportCVMapping", reportCriteria);
                                Long cv_id = (Long) reportDataObject.getFirstRow("ReportCVMapping").get("CV_ID");

                                JSONObject auditReportDetails = getAuditReportCount(dataModel, reportId, cv_id, request, orgId);
                                if (auditReportDetails.has("COUNT")) {
                                        count += auditReportDetails.getLong("COUNT");
                                        rowData = new JSONObject();
                                        String name;
                                        // Two report names are shortened to one word with a
                                        // trailing space; the others keep the report name. Then
                                        // every occurrence of Mailboxes is removed, so a name such
                                        // as X Mailboxes becomes X followed by a space.
                                        switch (auditReportDetails.get("NAME").toString()) {
                                                case "Inactive Mailboxes By Last Logon Time":
                                                        name = "Inactive ";
                                                        break;
                                                case "Soon-to-expire Account Mailboxes":
                                                        name = "Soon-to-expire ";
                                                        break;
                                                default:
                                                        name = auditReportDetails.get("NAME").toString();
                                                        break;
                                        }
                                        name = name.replace("Mailboxes", "");
                                        rowData.put("Mailbox Type", name);
                                        rowData.put("Count", auditReportDetails.getLong("COUNT"));
                                        rows.put(rowData);
                                }
                        }

                        JSONObject reportData = new JSONObject();
                        reportData.put("COLUMNS", columns);
                        // Rows are sorted by Count and capped at the two largest plus Others; the
                        // three colors above line up with those three bars.
                        JSONObject sortedData = getSortedValues(rows, "Count", "Mailbox Type");
                        reportData.put("ROWS", sortedData.get("ROWS"));
                        dataModel.put("REPORT_DATA", reportData);
                        dataModel.put("IS_GRAPH", true);
                        JSONObject countObject = new JSONObject();
                        countObject.put("COUNT", count);
                        dataModel.put("COUNT", countObject);
                        dataModel.put("XLABEL", "Mailbox Type");
                        dataModel.put("YLABEL", "Count");
                        dataModel.put("IS_SUMMARY_WIDGET", true);
                        dataModel.put("COLUMN_PROPS", columnProps);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return dataModel;
        }

        /**
         * Builds a two-bar chart from the two logon reports found by their description keys.
         * Unlike the mailbox and audit builders, the rows keep report order and are not passed
         * through getSortedValues.
         */
        public static JSONObject getAlertCountData(JSONObject dataModel, HttpServletRequest request) {

                try {
                        ResourceBundleMgr.getInstance().getBundle();
                        Long orgId = dataModel.has("domainName") ? dataModel.getLong("domainName") : OrgSettingsUtil.getDefaultOrgId();
                        // Colors are indexed by report position, and a color is appended only when
                        // that report produced a COUNT, so COLUMN_PROPS stays aligned with ROWS
                        // when a report is skipped.
                        JSONArray colors = new JSONArray().put("#387b00").put("#5bc900");
                        Long count = 0L;
                        JSONArray columns = new JSONArray().put("Logon Status").put("Count");
                        JSONArray rows = new JSONArray();
                        JSONArray columnProps = new JSONArray();
                        JSONObject rowData = null;

                        String[] reports = {"erp.report.reports.description.shows_all_the_user_log_on_information",
                                "erp.report.reports.description.shows_all_the_owa_logon_failure"};
                        // The view mapping here has no PRIORITY filter, so the first
                        // ReportCVMapping row of each report supplies the view; a lookup that
                        // finds no row ends the loop through the outer catch.
                        for (int i = 0; i < reports.length; i++) {
                                Criteria headerCriteria = new Criteria(Column.getColumn("Reports", "DESCRIPTION"), reports[i], QueryConstants.EQUAL);
                                DataObject headerDataObj = CommonUtil.getPersistence().get("Reports", headerCriteria);
                                Long reportId = (Long) headerDataObj.getFirstRow("Reports").get("REPORT_ID");
                                Criteria reportCriteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                                DataObject reportDataObject = CommonUtil.getPersistence().get("ReportCVMapping", reportCriteria);
                                Long cv_id = (Long) reportDataObject.getFirstRow("ReportCVMapping").get("CV_ID");

                                JSONObject auditReportDetails = getAuditReportCount(dataModel, reportId, cv_id, request, orgId);
                                if (auditReportDetails.has("COUNT")) {
                                        count += auditReportDetails.getLong("COUNT");
                                        rowData = new JSONObject();
                                        // The report name is used as the bar label with no
                                        // renaming.
                                        rowData.put("Logon Status", auditReportDetails.get("NAME"));
                                        rowData.put("Count", auditReportDetails.getLong("COUNT"));
                                        rows.put(rowData);
                                        columnProps.put(new JSONObject().put("COLOR", colors.get(i)));
                                }
                        }
                        JSONObject reportData = new JSONObject();
                        reportData.put("COLUMNS", columns);
                        // Rows are stored in report order, with at most two entries.
                        reportData.put("ROWS", rows);
                        dataModel.put("REPORT_DATA", reportData);
                        dataModel.put("IS_GRAPH", true);
                        JSONObject countObject = new JSONObject();
                        countObject.put("COUNT", count);
                        dataModel.put("COUNT", countObject);
                        dataModel.put("XLABEL", "Logon Status");
                        dataModel.put("YLABEL", "Count");
                        dataModel.put("IS_SUMMARY_WIDGET", true);
                        dataModel.put("COLUMN_PROPS", columnProps);
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return dataModel;
        }

        /**
         * Builds delivered versus undelivered internal mail counts from one report found by its
         * description. If the report is search-index enabled, the counts come from aggregations;
         * otherwise the report's SQL runs over a JDBC connection. Either way REPORT_DATA gets the
         * chart rows and COUNT holds the total plus both parts.
         */
        public static JSONObject getSingleQueryBuilderData(JSONObject dataModel) {
                try {
                        ESDataHandler esDataHandler = ESDataHandler.getInstance();
                        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                        Criteria headerCriteria = new Criteria(Column.getColumn("Reports", "DESCRIPTION"), "erp.report.reports.description.shows_the_number_of_internal_mails_delivered_and_undelivered_in_graph_format", QueryConstants.EQUAL);
                        DataObject headerDataObj = CommonUtil.getPersistence().get("Reports", headerCriteria);
                        Long reportId = (Long) headerDataObj.getFirstRow("Reports").get("REPORT_ID");
                        Criteria reportCriteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                        // The mapping is further narrowed by the criteria ESDataHandler supplies
                        // for this report, and the first matching row's CV_ID serves both branches
                        // below.
                        reportCriteria = reportCriteria.and(esDataHandler.getESEnabledCriteria(reportId));
                        DataObject reportDataObject = CommonUtil.getPersistence().get("ReportCVMapping", reportCriteria);
                        Long cv_id = (Long) reportDataObject.getFirstRow("ReportCVMapping").get("CV_ID");
                        DataObject dataObject = ReportAPI.getReportDataObject(reportId, false, false, false);
                        Map<String, String> inputValues = ReportParamsAPI.getInputParams(dataObject);
                        Row row = dataObject.getRow("Reports");
                        Timestamp FROM = null;
                        Timestamp TO = null;
                        if (row != null) {
                                // Same override rule as getAuditReportCount: a custom period only
                                // when both FROM and TO are present.
                                if (dataModel.has("FROM") && dataModel.has("TO")) {
                                        inputValues.put("inputDaysWithTime", "customPeriod");
                                        inputValues.put("startTime", dataModel.optString("FROM", null));
                                        inputValues.put("endTime", dataModel.optString("TO", null));
                                }

                                ReportUtil.getProcessedInputValues(inputValues);
                                if (dataModel.has("objectId")) {
                                        inputValues.put("objectId", (String) dataModel.get("objectId"));
                                }
                                inputValues.put("isMultipleTable", ((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
                        }
                        // orgId is resolved after the first processing pass, so that pass runs
                        // before orgId, loginId and timeZone are in the map.
                        Long orgId = dataModel.has("domainName") ? dataModel.getLong("domainName") : OrgSettingsUtil.getDefaultOrgId();
                        String date = ReportAPI.getDataCollectedDate(reportId, orgId);
                        String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
                        if (date != null && date.equals(dfTime)) {
                                date = TimeUtil.getCurrentLocalDate();
                        }
                        if (date != null) {
                                inputValues.put("inputDate", date);
                        }
                        // The cast needs loginId to be a String, which getDataModel ensures by
                        // storing loginId.toString(); a caller that puts a number under loginId
                        // makes this line throw.
                        inputValues.put("loginId", (String) dataModel.get("loginId"));
                        inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
                        inputValues.put("orgId", orgId.toString());
                        inputValues.put("parameterizedTable", new JSONObject().toString());
                        // Processing runs a second time after loginId, timeZone, orgId and an
                        // empty JSON object as parameterizedTable are added; businessHoursCri is
                        // set only afterwards, as the 1=1 condition.
                        ReportUtil.getProcessedInputValues(inputValues);
                        inputValues.put("businessHoursCri", "1=1");
                        // The SQL is built before the branch, so a failure here ends the method
                        // through the outer catch even when the search-index path would have run.
                        String constructedSQL = DashboardHeaderDataProvider.getReportGraphSQLString(dataObject, cv_id, inputValues, null, null);
                        JSONObject repData = new JSONObject();
                        Connection connection = null;
                        Statement statement = null;
                        ResultSet rs = null;
                        Long deliveredCount = 0L;
                        Long unDeliveredCount = 0L;
                        if (esDataHandler.isESEnabledReport(reportId)) {
                                // These keys are put into the model so ReportParams can read them
                                // from it; they remain in the returned model.
                                dataModel.put("reportId", reportId);
                                dataModel.put("cvId", cv_id);
                                ReportParams reportParams = new ReportParams(dataModel, inputValues, null, null, 0, false);
                                reportParams.setOrgId(orgId);
                                ESQuery esQuery = ESUtils.getESQuery(cv_id);
                                List<ColumnConfiguration> columnConfigurationList = CustomViewAPI.getColumnDetails(dataObject, reportParams.getCurrentCvId(), inputValues);
                                HashMap<String, Object> resultMap = ESQueryAPI.getAggregationsRows(esQuery, rb, columnConfigurationList, reportParams, false, null);
                                List<JSONObject> resultList = (List<JSONObject>) resultMap.get("resultList");

                                JSONArray columns = new JSONArray();
                                columns.put("Mail Type");
                                columns.put("Count");
                                JSONArray rows = new JSONArray();
                                // Both counts are reset for each result entry, so only the last
                                // entry's values survive the loop, and an empty result leaves both
                                // at 0. Example: entries with 4 delivered and 1 undelivered, then
                                // 7 and 2, end with 7 and 2. Both reads share one try, so if the
                                // undelivered one fails the delivered count stays 0 too.
                                for (int pos = 0; pos < resultList.size(); pos++) {
                                        JSONObject objectMap = resultList.get(pos);
                                        deliveredCount = 0L;
                                        unDeliveredCount = 0L;
                                        try {
                                                unDeliveredCount = objectMap.getJSONObject("NO_OF_MESAAGES_NON_DELIVER").getLong("value");
                                                deliveredCount = objectMap.getJSONObject("NO_OF_MESAAGES_DELIVER").getLong("value");
                                        } catch (Exception ee) {
                                                // a missing aggregation leaves the counts at 0
                                        }
                                }
                                // This path always emits exactly two rows, Internal Delivered
                                // first, whatever the result list held.
                                JSONObject rowJsonObject = new JSONObject();
                                rowJsonObject.put("Mail Type", "Internal Delivered");
                                rowJsonObject.put("Count", deliveredCount);
                                rows.put(rowJsonObject);
                                rowJsonObject = new JSONObject();
                                rowJsonObject.put("Mail Type", "Internal UnDelivered");
                                rowJsonObject.put("Count", unDeliveredCount);
                                rows.put(rowJsonObject);
                                repData.put("COLUMNS", columns);
                                repData.put("ROWS", rows);
                        } else {
                                try {
                                        RelationalAPI relAPI = RelationalAPI.getInstance();
                                        connection = relAPI.getConnection();
                                        statement = connection.createStatement();
                                        // QueryUtil runs the constructed SQL with the input values
                                        // on this statement; finally closes the result set,
                                        // statement and connection on every outcome, including the
                                        // early return below.
                                        rs = QueryUtil.executeQuery("Execute Query", connection, constructedSQL, inputValues, statement);

                                        ResultSetMetaData rsmd = rs.getMetaData();
                                        rsmd.getColumnCount();
                                        JSONArray columns = new JSONArray();
                                        columns.put("Mail Type");
                                        columns.put("Count");
                                        JSONArray rows = new JSONArray();
                                        // Column 1 is read as delivered and column 2 as
                                        // undelivered; each result row adds two chart rows, and
                                        // the counts kept for COUNT are those of the last result
                                        // row. Example: one row holding 12 and 3 yields chart rows
                                        // 12 and 3 and a total of 15.
                                        while (rs.next()) {
                                                deliveredCount = 0L;
                                                try {
                                                        deliveredCount = Long.parseLong(rs.getObject(1).toString());
                                                } catch (Exception e) {
                                                        // null or non-numeric value leaves the count at 0
                                                }
                                                JSONObject rowJsonObject = new JSONObject();
                                                rowJsonObject.put("Mail Type", "Internal Delivered");
                                                rowJsonObject.put("Count", deliveredCount);
                                                rows.put(rowJsonObject);
                                                unDeliveredCount = 0L;
                                                try {
                                                        unDeliveredCount = Long.parseLong(rs.getObject(2).toString());
                                                } catch (Exception e) {
                                                        // null or non-numeric value leaves the count at 0
                                                }
                                                rowJsonObject = new JSONObject();
                                                rowJsonObject.put("Mail Type", "Internal UnDelivered");
                                                rowJsonObject.put("Count", unDeliveredCount);
                                                rows.put(rowJsonObject);
                                        }
                                        // With no result rows, two zero rows are added so the
                                        // chart still has both bars and both counts stay 0.
                                        if (rows.length() == 0) {
                                                JSONObject rowJsonObject = new JSONObject();
                                                rowJsonObject.put("Mail Type", "Internal Delivered");
                                                rowJsonObject.put("Count", 0);
                                                rows.put(rowJsonObject);
                                                deliveredCount = 0L;
                                                rowJsonObject = new JSONObject();
                                                rowJsonObject.put("Mail Type", "Internal UnDelivered");
                                                rowJsonObject.put("Count", 0);
                                                rows.put(rowJsonObject);
                                                unDeliveredCount = 0L;
                                        }
                                        repData.put("COLUMNS", columns);
                                        repData.put("ROWS", rows);
                                } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A query failure returns early, after finally closes the
                                        // resources, with no REPORT_DATA, COUNT or IS_GRAPH from
                                        // this method in the model.
                                        return dataModel;
                                } finally {
                                        DBUtil.safeClose(rs, statement, connection);
                                }
                        }
                        dataModel.put("REPORT_DATA", repData);
                        JSONObject countJsonObject = new JSONObject();
                        // The total is the sum of the two kept counts; for example 12 delivered
                        // and 3 undelivered give COUNT 15, stored beside both parts.
                        Long totalCount = deliveredCount + unDeliveredCount;
                        countJsonObject.put("COUNT", totalCount);
                        countJsonObject.put("DELIVERED COUNT", deliveredCount);
                        countJsonObject.put("UNDELIVERED COUNT", unDeliveredCount);
                        dataModel.put("IS_GRAPH", true);
                        dataModel.put("COUNT", countJsonObject);
                        JSONArray columnProps = new JSONArray();
                        // Two colors for the two bars, in the same order as the rows.
                        columnProps.put(new JSONObject().put("COLOR", "#00d7ed"));
                        columnProps.put(new JSONObject().put("COLOR", "#13749b"));
                        dataModel.put("XLABEL", "Mails");
                        dataModel.put("YLABEL", "Count");
                        dataModel.put("IS_SUMMARY_WIDGET", true);
                        dataModel.put("COLUMN_PROPS", columnProps);

                } catch (Exception e) {
                        e.printStackTrace();
                }
                return dataModel;
        }

        /**
         * Builds the report's SQL from the view's SQL column list; searchCriteria and
         * filterCriteria pass straight through. Nothing here catches, so a failure reaches the
         * caller's catch.
         */
        public static String getReportGraphSQLString(DataObject dataObject, Long cvId, Map<String, String> inputValues, String searchCriteria, String filterCriteria) {
                String reportSQL = null;

                List<Map<String, Object>> columnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
                reportSQL = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, null, columnList);

                return reportSQL;
        }

        /**
         * Sorts rows by the long value under keyBasedOnSort, largest first, keeps the first two,
         * and appends an Others row whose value is the sum of the rest and whose NESTED_DATA lists
         * each remaining row as NAME and COUNT. The input array keeps its order. Example: A 2, B
         * 9, C 5, D 1 give B 9, C 5, Others 3 with A and D nested. With two rows or fewer, Others
         * is still added with total 0 and an empty list.
         */
        public static JSONObject getSortedValues(JSONArray jsonArray, String keyBasedOnSort, String nameKey) {
                JSONObject returnData = new JSONObject();
                try {
                        JSONArray sortedJsonArray = new JSONArray();
                        List<JSONObject> list = new ArrayList<JSONObject>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                                list.add(jsonArray.getJSONObject(i));
                        }
                        // descending by count
                        Collections.sort(list, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject s1, JSONObject s2) {
                                        Long long1 = null, long2 = null;

                                        try {
                                                // The cast needs the values stored as Long objects;
                                                // the callers store them through getLong, which
                                                // yields a long boxed as Long on put.
                                                long1 = (Long) s1.get(keyBasedOnSort);
                                                long2 = (Long) s2.get(keyBasedOnSort);
                                        } catch (JSONException e) {
                                                e.printStackTrace();
                                        }
                                        return long2.compareTo(long1);
                                }
                        });
                        // the two largest rows are kept, the rest are summed into "Others"
                        for (int i = 0; i < 2 && i < list.size(); i++) {
                                sortedJsonArray.put(list.get(i));
                        }
                        Long othersTotal = 0L;
                        JSONArray othersList = new JSONArray();
                        for (int i = 2; i < list.size(); i++) {
                                // getLong sums the remaining values, while the nested rows copy
                                // each name and value as stored under the caller's keys.
                                othersTotal = othersTotal + list.get(i).getLong(keyBasedOnSort);
                                JSONObject othersRow = new JSONObject();
                                othersRow.put("NAME", list.get(i).get(nameKey));
                                othersRow.put("COUNT", list.get(i).get(keyBasedOnSort));
                                othersList.put(othersRow);
                        }
                        JSONObject others = new JSONObject();
                        others.put(nameKey, "Others");
                        others.put(keyBasedOnSort, othersTotal);
                        others.put("NESTED_DATA", othersList);
                        sortedJsonArray.put(others);
                        // On an exception before this put, returnData comes back without ROWS.
                        returnData.put("ROWS", sortedJsonArray);

                } catch (Exception e) {
                        e.printStackTrace();
                }
                return returnData;
        }
}
