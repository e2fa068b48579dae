/*
 * Exports a report profile's data either as a download written to the HTTP response or as a file
 * sent by mail, and records the action as an audit activity. exportReport merges any custom
 * settings for the profile, builds an ExportConfig with title, description, generation time and
 * logo, then creates a handler instance. That instance builds its query through getExportQuery and
 * registers itself on the config as both data provider and value handler. onStart opens a
 * connection, runs the stored query and passes each row to the exporter as an array in
 * export-column order, then closes. handleValue turns each cell into display text, and onException
 * closes the same resources. getExportQuery also writes the resolved profile id, export columns
 * and select columns back into the JSON it receives.
 */
package com.calvodex.o365.server.profiles.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileExportHandler implements ExportInterface.DataProvider, ExportInterface.DataHandler {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * The connection and data set are opened in onStart and closed with DBUtil.safeClose, either
     * at the end of onStart or in onException. These fields hold the state of one export, so a new
     * instance is created for each export.
     */
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    DataSet dataSet = null;
    /**
     * Must be set by export or exportAsFile before onStart runs, because onStart executes this
     * query.
     */
    private SelectQuery exportQuery;
    /**
     * Assigned only in onStart; handleValue reads it, so it is null until onStart has run.
     */
    private ADSResourceBundle rb = null;

    /**
     * When a custom settings row exists for REPORT_PROFILE_ID, the first such row is copied into
     * reportDetails. If a column is null, org.json's put removes that key instead, so the has()
     * checks in exportReport fall back to the defaults. Any error is only printed and leaves
     * reportDetails as it was.
     */
    public static void getCustomExportSettings(JSONObject reportDetails){
        try{
            Criteria crit = new Criteria(Column.getColumn("O365ProfileCustomSettings","REPORT_PROFILE_ID"),reportDetails.getLong("REPORT_PROFILE_ID"),QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("O365ProfileCustomSettings", crit);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("O365ProfileCustomSettings");
                reportDetails.put("DESCRIPTION", row.get("CUSTOM_DESCRIPTION"));
                reportDetails.put("LOGO_PATH", row.get("CUSTOM_LOGO_PATH"));
                reportDetails.put("ALL_HEADER", row.get("ALL_HEADER"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any failure is printed, and a 500 error is sent if a response exists and is not yet
     * committed. The audit entry is written only after the export call returns without throwing.
     */
    public static void exportReport(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            String desc = "No Description";

            // Must run before the has() checks below, because it is what adds DESCRIPTION,
            // LOGO_PATH and ALL_HEADER when custom settings exist.
            getCustomExportSettings(reportDetails);
            if (reportDetails.has("DESCRIPTION")) {
                desc = reportDetails.getString("DESCRIPTION");
            }

            Long userId = reportDetails.getLong("USER_ID");
            String fileFormat = reportDetails.optString("FILE_FORMAT");
            String generationTime = TimeZoneHandler.getCurrentTime(userId);
            // The name is the profile name plus the current time in milliseconds, giving for
            // example "Logons_" followed by the millisecond count; "test" is used when
            // REPORT_PROFILE_NAME is missing.
            String fileName = reportDetails.optString("REPORT_PROFILE_NAME","test") + "_" + System.currentTimeMillis();
            String logoPath = null;

            // The title is the resource-bundle text for the profile name, so the profile name is
            // used as a bundle key.
            ReportExporter.ExportConfig exportConfig = new ReportExporter.ExportConfig(rb.getString(reportDetails.optString("REPORT_PROFILE_NAME","test")));
            exportConfig.setFilePath( ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION , fileName );
            // DESCRIPTION is also looked up as a bundle key. When it is absent, the literal "No
            // Description" is used as the key.
            exportConfig.addHeaderProperty( rb.getString("o365.common.text.description"), (reportDetails.has("DESCRIPTION") ? rb.getString(reportDetails.getString("DESCRIPTION")) : rb.getString(desc)) )
                    .addHeaderProperty( rb.getString("o365.common.text.generation_time") ,  generationTime)
                    .setExportType(fileFormat).setUserId(userId).setChartSVG(reportDetails.optString("SVG",null));
            if ( reportDetails.has("LOGO_PATH") ) {
                logoPath = reportDetails.getString("LOGO_PATH");
            } else {
                logoPath = JRDesignUtil.getLogoPath(userId);
            }
            // For PDF output the logo path is made relative with "../../", so "images/logo.png"
            // becomes "../../images/logo.png". The logo is left out of every header except the
            // first unless ALL_HEADER is true.
            if ( logoPath != null ) {
                if (fileFormat.equalsIgnoreCase("pdf")) {
                    logoPath = "../../" + logoPath;
                }
                exportConfig.setLogoPath( logoPath ).setExcludeLogoInAllHeaders(!reportDetails.optBoolean("ALL_HEADER"));
            }


            JSONObject activity = new JSONObject();
            // Unlike the optString fallbacks above, this requires REPORT_PROFILE_NAME. Without it
            // an exception is thrown before any export starts, and control goes to the error path.
            activity.put("TARGET", reportDetails.getString("REPORT_PROFILE_NAME"));
            activity.put("CATEGORY_ID",(reportDetails.optBoolean("IS_ALERT"))? HDTAuditHandler.ACTIVITY_ALERT: HDTAuditHandler.ACTIVITY_AUDIT);
            // The presence of MAIL_SETTINGS selects the mail path, which writes a file and needs
            // SUBJECT, DESCRIPTION and TO_MAIL. Without it, the data is streamed into the
            // response.
            if(reportDetails.has("MAIL_SETTINGS")) {
                JSONObject mailSettings = reportDetails.getJSONObject("MAIL_SETTINGS");
                exportConfig.setMailSettings(mailSettings.getString("SUBJECT"), mailSettings.getString("DESCRIPTION"), mailSettings.getString("TO_MAIL"));
                new ProfileExportHandler().exportAsFile(reportDetails, exportConfig);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.SEND_MAIL);
            }else {
                new ProfileExportHandler().export(reportDetails, request, response,exportConfig);
                activity.put("ACTIVITY_TYPE_ID",HDTAuditHandler.EXPORT);
            }
            if(reportDetails.has("O365_ACCOUNT_NAME")) {
                activity.put("O365_ACCOUNT_NAME", reportDetails.getString("O365_ACCOUNT_NAME"));
            }
            activity.put("STATUS","o365.delegation.hdt_audit.success");
            HDTAuditHandler.updateHDDAudit(activity,false);

        }catch(Exception e){
            e.printStackTrace();
            try {
                if (response != null && !response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the column list, registers this instance as provider and handler, and has the config
     * write the export as a file, using the mail settings set by exportReport.
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {


        // Called here for its effect on reportDetails: it stores EXPORT_COLUMNS, which the loop
        // below reads, and caches PROFILE_ID. If it fails, EXPORT_COLUMNS may be absent and the
        // loop throws.
        this.getExportQuery(reportDetails);
        exportConfig.dataProvider = this;

        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties> exportColumns = (ArrayList) reportDetails.get("EXPORT_COLUMNS");
        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            // Each export column keeps its position in EXPORT_COLUMNS. Its alias is the name that
            // onStart reads from the data set, so it must match the alias of the corresponding
            // select column.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"),
                    exportCol.getProperty("COLUMN_DISPLAY_NAME"), i);
            exportColumnList.add(exportColumn);
        }

        // This is the query onStart executes.
        this.exportQuery = getExportQuery(reportDetails);
        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;

        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
        exportConfig.export();
    }

    /**
     * Same steps as exportAsFile, except that the config writes the export straight into the HTTP
     * response.
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ReportExporter.ExportConfig exportConfig) throws Exception {
        this.getExportQuery(reportDetails);

        exportConfig.dataProvider = this;

        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        ArrayList<Properties> exportColumns = (ArrayList) reportDetails.get("EXPORT_COLUMNS");
        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_ALIAS"),
                    exportCol.getProperty("COLUMN_DISPLAY_NAME"), i);
            exportColumnList.add(exportColumn);
        }

        this.exportQuery = getExportQuery(reportDetails);

        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;

        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);
        exportConfig.export(response);
    }

    /**
     * Returns null when building the query throws (the exception is printed); any keys already
     * written into auditData stay there. The filter always includes the account criteria, ANDed
     * with the profile filter and, for alerts, with the id, profile and domain filters.
     */
    public static SelectQuery getExportQuery(JSONObject auditData) {

        SelectQuery dataQuery = null;
        try {
            // PROFILE_ID is resolved from REPORT_PROFILE_ID only when absent and is then stored in
            // auditData, so repeated calls skip the lookup.
            long profileId = (auditData.has("PROFILE_ID")) ?
                    auditData.getLong("PROFILE_ID") : ProfileHandler.getProfileId(auditData.getLong("REPORT_PROFILE_ID"));
            auditData.put("PROFILE_ID", profileId);

            // UI components are loaded into auditData only once, so later calls on the same JSON
            // reuse them.
            if(!auditData.has("UI_COMPONENTS")) {
                ProfileHandler.getUIComponents(auditData);
            }

            dataQuery = ProfileQueryConstructor.getProfileQuery(auditData);
            Criteria filterCriteria = ProfileQueryConstructor.getProfileCriteria(auditData);

            // Restricts rows to one account on the base table's O365_ACCOUNT_ID column, using the
            // default account when O365_ACCOUNT_ID is missing.
            Criteria accountCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"),"O365_ACCOUNT_ID"),
                    auditData.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()),QueryConstants.EQUAL);
            filterCriteria = (filterCriteria!=null) ? filterCriteria.and(accountCrit) : accountCrit;

            if(auditData.optBoolean("IS_ALERT")) {
                if (auditData.has("SELECTED_ALERTS")) {
                    JSONArray ids = auditData.getJSONArray("SELECTED_ALERTS");
                    ArrayList alertIds = new ArrayList();
                    for (int i = 0; i < ids.length(); i++) {
                        alertIds.add(ids.get(i));
                    }
                    // An empty SELECTED_ALERTS array adds no id filter, so every alert matching
                    // the other filters is exported.
                    if (alertIds.size() > 0) {
                        Criteria idCrit = new Criteria(Column.getColumn("O365AlertMessages", "ALERT_UNIQUE_ID"), alertIds.toArray(), QueryConstants.IN);
                        filterCriteria = (filterCriteria != null) ? filterCriteria.and(idCrit) : idCrit;
                    }
                }

                // The id of the "ALL_ALERT" profile is cached in a static field of
                // AlertActionHandler and looked up only on first use.
                if(AlertActionHandler.alertProfileId == null){
                    AlertActionHandler.alertProfileId = ProfileHandler.getProfileId("ALL_ALERT");
                }

                // A specific alert profile limits messages to its own REPORT_PROFILE_ID, while the
                // all-alerts profile gets no profile filter and sees alerts from every profile.
                if(auditData.has("REPORT_PROFILE_ID") && !AlertActionHandler.alertProfileId.equals(ProfileHandler.getProfileId(auditData.optLong("REPORT_PROFILE_ID")))) {
                    Criteria profCrit = new Criteria(Column.getColumn("O365AlertMessages", "REPORT_PROFILE_ID"), auditData.optLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(profCrit) : profCrit;

                }
                // Domains are ORed: ["a.com","b.com"] gives CALLER contains a.com OR CALLER
                // contains b.com. That group is then ANDed with the other filters.
                Criteria domainCrit = null;
                if (auditData.has("DOMAIN_NAMES")) {
                    JSONArray domains = auditData.getJSONArray("DOMAIN_NAMES");
                    for (int i = 0; i < domains.length(); i++) {
                        if (domainCrit == null) {
                            domainCrit = new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER"), domains.getString(i), QueryConstants.CONTAINS);
                        } else {
                            domainCrit = domainCrit.or(new Criteria(Column.getColumn(auditData.getString("BASE_TABLE"), "CALLER"), domains.getString(i), QueryConstants.CONTAINS));
                        }
                    }
                }
                if (domainCrit != null) {
                    filterCriteria = (filterCriteria != null) ? filterCriteria.and(domainCrit) : domainCrit;
                }
            }

            if(filterCriteria!=null) {
                dataQuery.setCriteria(filterCriteria);
            }

            SortColumn sortColumn = ProfileQueryConstructor.getSortColumn(auditData);
            if (sortColumn != null) {
                dataQuery.addSortColumn(sortColumn);
            }

            // These three keys must be present; a missing one throws, and the method returns null.
            JSONArray visibleColumns = auditData.getJSONArray("VISIBLE_COLUMN_LIST");
            JSONObject columnIndexMap = auditData.getJSONObject("COLUMN_INDEX_MAP");
            JSONArray columnDetails = auditData.getJSONArray("COLUMN_DETAILS");
            JSONObject allColumns = new JSONObject();
            ArrayList<Column> selectColumns = new ArrayList<>();
            ArrayList<Properties> columnList = new ArrayList<>();
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // Export and select columns come from SUMMARY_COLUMNS, in its order, leaving out
            // ALERT_UNIQUE_ID.
            JSONArray onlyVisibleColumns = auditData.getJSONArray("SUMMARY_COLUMNS");
            for (int i = 0; i < onlyVisibleColumns.length(); i++) {
                JSONObject column = onlyVisibleColumns.getJSONObject(i);
                if (!column.getString("COLUMN_NAME").equals("ALERT_UNIQUE_ID")) {
                    Properties prop = new Properties();
                    // optLong gives 0 when COLUMN_ID is missing. The value is stored as an int.
                    Long columnId = column.optLong("COLUMN_ID");
                    prop.put("COLUMN_ID", columnId.intValue());
                    prop.put("COLUMN_NAME", column.optString("COLUMN_NAME"));
                    // The alias defaults to the column name and is used both here and in the
                    // select column below, so export column names match the names in the data set.
                    prop.put("COLUMN_ALIAS", column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME")));
                    prop.put("COLUMN_DISPLAY_NAME", rb.getString(column.optString("COLUMN_DISPLAY_NAME")));
                    columnList.add(prop);
                    selectColumns.add(Column.getColumn(column.getString("TABLE_NAME"), column.optString("COLUMN_NAME"),
                            column.optString("COLUMN_ALIAS", column.getString("COLUMN_NAME"))));
                }
            }
            // The cast to Object makes org.json store the ArrayList itself rather than wrap it in
            // a JSONArray, so export and exportAsFile can cast it back to ArrayList.
            auditData.put("EXPORT_COLUMNS", (Object) columnList);
            auditData.put("SELECT_COLUMNS", (Object) selectColumns);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataQuery;
    }


    /**
     * A non-null SEVERITY is mapped 1 to attention and 2 to trouble; any other number, for example
     * 3, maps to critical. A non-numeric severity throws NumberFormatException. A null value
     * becomes the never-logged-on text for the two logon columns and "-" for every other column.
     */
    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
        if ( !ReportExporter.isNull(value) ) {
            if (columnName.equalsIgnoreCase("SEVERITY")) {
                Long severity = Long.parseLong(value.toString());
                if (severity.equals(1L)) {
                    return rb.getString("o365.admin.report_profiles.attention");
                } else if (severity.equals(2L)) {
                    return rb.getString("o365.admin.report_profiles.trouble");
                } else{
                    return rb.getString("o365.admin.report_profiles.critical");
                }
            }
            return value.toString();
        }
        if (columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGON_TIME") ) {
            return rb.getString("o365.reports.inactive.never_logged_on");
        }
        return "-";
    }

    /**
     * Runs the stored query on a new connection. Each result row becomes an array ordered like the
     * export columns, and each cell is read by the column's alias.
     */
    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        ReportExporter reportExporter = exportConfig.getReportExporter();

        relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        rb = I18N.getInstance().getBundle();
        dataSet = relationalAPI.executeQuery(exportQuery, connection);

        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
        int rows = 0;

        while (dataSet.next()) { /* For each row */
            Object[] values = new Object[exportColumns.size()];
            for (int i = 0; i < exportColumns.size(); i++) {
                ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                // Timestamps are formatted with the config's date format; every other value,
                // including null, is passed through unchanged.
                if (dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp) {
                    values[i] = exportConfig.getSdf().format((Timestamp) dataSet.getValue(exportColumn.columnName));
                } else {
                    values[i] = dataSet.getValue(exportColumn.columnName);
                }
            }
            rows++;
            reportExporter.onNext(values);
        }

        // Resources are closed before onComplete is called, so the exporter's completion runs
        // after the connection is released.
        DBUtil.safeClose(connection, dataSet);
        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        DBUtil.safeClose(connection, dataSet);
    }
}
