/*
 * Exports a report's result rows to a file or an HTTP response, acting as both the row source and
 * the cell formatter for ReportExporter. export first calls getExportColumns, which fills
 * reportDetails with the ordered visible columns, the select columns and a SortColumn. It then
 * calls getExportQuery, which turns that data plus the report's table metadata into a joined,
 * filtered SelectQuery kept in a field. Once the exporter is started, onStart runs that query and
 * pushes each row to the exporter, and handleValue turns each raw cell into display text. The
 * instance carries state between these calls, so one instance serves one export at a time, in that
 * order.
 */
package com.calvodex.o365.server.reports.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both exporter callbacks on one object, so the query, connection, bundle and report
 * name that earlier steps store in fields are seen by the later callbacks.
 */
public class ReportsExportHandler implements ExportInterface.DataProvider, ExportInterface.DataHandler {
    /**
     * Shared named logger; export only uses it to log the export configuration at FINE level.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Connection and result set opened in onStart are held in fields so that onStart and
     * onException can both close them.
     */
    RelationalAPI relationalAPI = null;
    Connection connection = null;
    DataSet dataSet = null;
    /**
     * Built by export and executed by onStart; it is null until export has run.
     */
    private SelectQuery exportQuery;
    /**
     * Loaded in onStart, and handleValue reads it for every localized string, so handleValue needs
     * onStart to have run first.
     */
    private ADSResourceBundle rb = null;
    /**
     * Set by getExportQuery and read by handleValue and the MANAGED filter, which choose behaviour
     * for specific report names.
     */
    private String reportName;

    /**
     * Builds the export column layout from the user's column settings and the report's visible
     * default columns, and writes it back into reportDetails under EXPORT_COLUMNS, SELECT_COLUMNS
     * and SORT_COLUMN. Both lists are always written, even empty, unless an exception occurs; any
     * exception is printed and the method returns without rethrowing.
     */
    public static void getExportColumns(JSONObject reportDetails) {
        try {
            ArrayList<Properties> columnList = new ArrayList<>();
            ArrayList<Column> selectColumns = new java.util.ArrayList<>();

            Long reportId = reportDetails.getLong("REPORT_ID");
            Long userId = reportDetails.getLong("USER_ID");
            ADSResourceBundle rb = I18N.getInstance().getBundle();

            // The user's own column choices for this report, later walked in ascending
            // COLUMN_INDEX order, which sets the export column order.
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            SortColumn sort1 = new SortColumn(Column.getColumn("O365ReportCustomColumns", "COLUMN_INDEX"), true);
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
            customColumns.sortRows("O365ReportCustomColumns",new SortColumn[]{sort1});

            // Only non-hidden column definitions are loaded, so a custom setting that points at a
            // hidden column finds no row below and is skipped.
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            DataObject defaultColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
            SortColumn sort2 = new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true);
            defaultColumns.sortRows("O365ReportColumnDetails",new SortColumn[]{sort2});

            // With no usable column definitions nothing is added, and the two empty lists are
            // still stored at the end.
            if (!defaultColumns.isEmpty()) {
                Iterator iterator;
                Row r;
                ArrayList<Long> columnIds = new ArrayList<>();
                // Every custom column id is recorded, visible or not, so the default pass below
                // leaves out columns the user has switched off as well as ones already added.
                if(!customColumns.isEmpty()) {
                    iterator = customColumns.getRows("O365ReportCustomColumns");
                    while (iterator.hasNext()) {
                        r = (Row) iterator.next();
                        Long columnId = (Long) r.get("COLUMN_ID");
                        columnIds.add(columnId);
                        if ((Boolean) r.get("IS_VISIBLE")) {
                            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                            Properties prop = new Properties();
                            Row row = defaultColumns.getRow("O365ReportColumnDetails", c);
                            if (row == null) {
                                continue;
                            }
                            String columnName = (String) row.get("RESULT_COLUMN_NAME");
                            prop.put("COLUMN_ID", columnId.intValue());
                            prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                            prop.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                            prop.put("COLUMN_NAME", columnName);
                            columnList.add(prop);
                            Column selectColumn = Column.getColumn((String) row.get("RESULT_TABLE_NAME"), columnName);
                            // Column is compared with contains, so two export columns backed by
                            // the same table column give only one select column.
                            if (!selectColumns.contains(selectColumn)) {
                                selectColumns.add(selectColumn);
                            }
                        }
                    }
                }
                // Visible default columns not already covered by the user's custom column settings
                critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.NOT_IN);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_VISIBLE"), true, QueryConstants.EQUAL));
                iterator = defaultColumns.getRows("O365ReportColumnDetails", critC);
                while (iterator.hasNext()) {
                    r = (Row) iterator.next();

                    Long columnId = (Long) r.get("COLUMN_ID");
                    Properties prop = new Properties();
                    // The id is stored as an Integer inside Properties; export reads back only the
                    // String values, so this entry is never read through getProperty.
                    prop.put("COLUMN_ID", columnId.intValue());
                    prop.put("COLUMN_DISPLAY_NAME", rb.getString((String) r.get("COLUMN_DISPLAY_NAME")));
                    prop.put("TABLE_NAME", r.get("RESULT_TABLE_NAME"));
                    String columnName = (String) r.get("RESULT_COLUMN_NAME");
                    prop.put("COLUMN_NAME", columnName);
                    columnList.add(prop);
                    Column selectColumn = Column.getColumn((String) r.get("RESULT_TABLE_NAME"), columnName);
                    if (!selectColumns.contains(selectColumn)) {
                        selectColumns.add(selectColumn);
                    }
                }

                // optBoolean yields false when IS_ASCENDING is absent, so the default is
                // descending unless the caller asks otherwise.
                boolean isSortAsc = reportDetails.optBoolean("IS_ASCENDING");
                Criteria sortC;
                // SORT_COLUMN arrives as a numeric string column id; without it the column marked
                // as the default sort is used.
                if (reportDetails.has("SORT_COLUMN")){
                    Long sortColId = Long.parseLong((String) reportDetails.get("SORT_COLUMN"));
                    sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);
                } else {
                    sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL);
                }

                Row sortR = defaultColumns.getRow("O365ReportColumnDetails", sortC);
                // If neither the requested nor the default sort column is among the loaded
                // definitions, a mandatory column is used; if that is also missing, no SORT_COLUMN
                // is stored and the query is left unsorted.
                sortR = sortR != null ? sortR : defaultColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, QueryConstants.EQUAL));
                if(sortR != null) {
                    String sortColName = (String) sortR.get("RESULT_COLUMN_NAME");
                    String sortTable= (String) sortR.get("RESULT_TABLE_NAME");
                    // Only for the implicit sort, a column whose COLUMN_DATA_TYPE is 3 is forced
                    // to descending; an explicit SORT_COLUMN keeps the caller's direction.
                    if (!reportDetails.has("SORT_COLUMN") && ((Long)sortR.get("COLUMN_DATA_TYPE")).equals(3L)) {
                        isSortAsc = false;
                    }
                    Column sortCol = Column.getColumn(sortTable, sortColName);
                    SortColumn sortColumn = new SortColumn(sortCol, isSortAsc);
                    // Replaces the string id with a SortColumn object under the same key;
                    // getExportQuery reads that key back by casting it to SortColumn.
                    reportDetails.put("SORT_COLUMN", sortColumn);
                    // The sort column must be selected too, so it is appended to the select list
                    // even when it is not an export column.
                    if (!selectColumns.contains(sortCol)) {
                        selectColumns.add(sortCol);
                    }
                }
            }
            reportDetails.put("EXPORT_COLUMNS", (Object) columnList);
            reportDetails.put("SELECT_COLUMNS", (Object) selectColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the report first and exports only if ReportHandler reports it as generated; otherwise
     * the method returns without output.
     */
    public void generateAndExport(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        ReportHandler.executeReport(reportDetails);
        if(ReportHandler.isReportGenerated(reportDetails)) {
            exportAsFile(reportDetails, exportConfig);
        }
    }

    /**
     * Passing a null response makes export call the no-argument exportConfig.export instead of
     * writing to a servlet response.
     */
    public void exportAsFile(JSONObject reportDetails, ReportExporter.ExportConfig exportConfig) throws Exception {
        this.export(reportDetails, null, null, exportConfig);
    }

    /**
     * Sets up exportConfig and starts the export; the request is accepted but never read.
     * getExportColumns must run before getExportQuery, because the query takes its select columns
     * and sort from the keys it fills.
     */
    public void export(JSONObject reportDetails, HttpServletRequest request, HttpServletResponse response, ReportExporter.ExportConfig exportConfig) throws Exception {
        getExportColumns(reportDetails);

        exportConfig.dataProvider = this;
        List<ReportExporter.ExportColumn> exportColumnList = new ArrayList<>();
        // Assumes getExportColumns stored EXPORT_COLUMNS; if it failed before storing it, this get
        // throws a JSONException.
        ArrayList<Properties> exportColumns = (ArrayList) reportDetails.get("EXPORT_COLUMNS");

        for (int i = 0; i < exportColumns.size(); i++) {
            Properties exportCol = exportColumns.get(i);
            String columnDisplayName = exportCol.getProperty("COLUMN_DISPLAY_NAME");
            // Size columns keep raw byte counts in CSV and XLS (see handleValue), so the header
            // says the unit; for example a "Size" column in CSV gets the header "Size (in Bytes)".
            if(isSizeColumn(exportCol.getProperty("COLUMN_NAME")) && (exportConfig.exportType == ReportExporter.ExportConstants.ExportType.CSV || exportConfig.exportType == ReportExporter.ExportConstants.ExportType.XLS)){
                columnDisplayName = columnDisplayName + " (in Bytes)";
            }
            // The loop index becomes the column position, matching the order of the values array
            // built in onStart.
            ReportExporter.ExportColumn exportColumn = new ReportExporter.ExportColumn(exportCol.getProperty("COLUMN_NAME"), columnDisplayName, i);
            exportColumnList.add(exportColumn);
        }
        // Kept in a field because onStart, called later by the exporter, runs this query.
        this.exportQuery = this.getExportQuery(reportDetails);

        exportConfig.setExportColumns(exportColumnList);
        exportConfig.dataHandler = this;
        logger.log(Level.FINE, "Report exportDetails {0}", exportConfig);

        if (response != null) {
            exportConfig.export(response);
        } else {
            exportConfig.export();
        }
    }

    /**
     * Builds the SelectQuery for the report: base table, joins, account and generation filters,
     * MANAGED filters, the report's own criteria, selected columns and sort. It also sets
     * reportName. On any exception the stack trace is printed and whatever query exists at that
     * point is returned, which is null if the failure came before the query object was created.
     */
    public SelectQuery getExportQuery(JSONObject properties) {
        SelectQuery query = null;
        try {
            Long reportId =(Long)properties.get("REPORT_ID");
            Long accntId = (Long)properties.get("O365_ACCOUNT_ID");
            Long userId = (Long)properties.get("USER_ID");

            DataObject reportDetails = (DataObject)ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");
            reportName = (String) reportRow.get("REPORT_NAME");
            String resultCol =(String)reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
            String baseTable = (String)reportRow.get("BASE_TABLE_NAME");
            String reportType =(String)reportRow.get("OBJECT_TYPE");
            // Computed from the report's object type but not read later in this method.
            boolean fetchAllData = reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") || reportType.equalsIgnoreCase("CONTACT_AUDIT_LOG") || reportType.equalsIgnoreCase("GROUP_AUDIT_LOG") || reportType.equalsIgnoreCase("LAST_ACTIVITY") || reportType.equalsIgnoreCase("MAIL_ACTIVITY");

            Long reportGenId = null;
            Criteria queryCriteria = null;

            // Table metadata for the report; the first entry describes the base table and decides
            // which table the query starts from.
            JSONArray tableList = AttributeHandler.getTableDetails(reportId,true,false);

            JSONObject baseTableObj = tableList.getJSONObject(0);
            Long baseType =baseTableObj.getLong("JOIN_TYPE");
            String queryBaseTable;
            String dataBaseTable;
            // For join types 2 and 4 the result table is on the left of its join, and -1 has no
            // join, so the query starts from the result table; for the other types it starts from
            // the join table. Either way the first entry's join, added in the loop below, begins
            // at the query's own base table.
            if(baseType.equals(2L) || baseType.equals(4L) || baseType.equals(-1L)) {
                queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
            } else {
                queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
                dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
            }

            // Rows in the object report result table are filtered to the latest generation of this
            // report for this user and account, besides the account id; other base tables are
            // filtered by account only.
            if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
                reportGenId = ReportsActionHandler.getReportGenId(reportId, userId, accntId,false, null,false);
                queryCriteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
            } else {
                queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
            }

            Table table = Table.getTable(queryBaseTable);
            query = new SelectQueryImpl(table);

            for (int i = 0 ; i < tableList.length() ; i++) {
                JSONObject tableObj = tableList.getJSONObject(i);
                Long joinType = tableObj.getLong("JOIN_TYPE");
                // Entries with join type -1 add no join and no MANAGED filter.
                if (!joinType.equals(-1L)) {
                    String tableName = tableObj.getString("RESULT_TABLE_NAME");
                    String resultTableName = tableObj.getString("RESULT_TABLE_NAME");
                    Join join = null;
                    // Types 1 and 3 join from the join table to the result table (left and inner
                    // join); types 2 and 4 join the other way round with the column pairs swapped
                    // (left and inner join).
                    if (joinType.equals(1L)) {
                        join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                            Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                            new String[]{tableObj.getString("JOIN_COLUMN")},
                            new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);
                    } else if (joinType.equals(2L)) {
                        join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                            Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                            new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},
                            new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);
                    } else if (joinType.equals(3L)) {
                        join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                            Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                            new String[]{tableObj.getString("JOIN_COLUMN")},
                            new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);
                    } else if (joinType.equals(4L)) {
                        join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")),
                            Table.getTable(tableObj.getString("JOIN_TABLE_NAME")),
                            new String[]{tableObj.getString("RESULT_TABLE_COLUMN")},
                            new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);
                    }
                    query.addJoin(join);

                    // && binds tighter than ||, so this is (mailbox table and report not in the
                    // first list) or (user table and report not in the second list). For example,
                    // joining O365Users for ALL_USERS adds no filter, while joining it for any
                    // other report keeps only rows with MANAGED true.
                    if (tableName.equalsIgnoreCase("O365Mailboxes") && !reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO") || tableName.equalsIgnoreCase("O365Users") && !reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS") && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") && !reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE") && !reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE")) {
                        queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                    }
                }
            }

            // The select list and sort come from getExportColumns; a missing SELECT_COLUMNS key
            // throws here and ends in the catch block.
            query.addSelectColumns((ArrayList) properties.get("SELECT_COLUMNS"));
            if (properties.has("SORT_COLUMN")) {
                SortColumn sort1 = (SortColumn) properties.get("SORT_COLUMN");
                query.addSortColumn(sort1);
            }
            // Copied into properties before the call because getReportCriteria is given properties
            // and can read this flag from them.
            properties.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
            Criteria reportCriteria = ReportsActionHandler.getReportCriteria(reportId, properties,null);
            if (reportCriteria != null) {
                // queryCriteria is already set by this point, so the report's criteria are added
                // to it with AND.
                if (queryCriteria != null) {
                    queryCriteria = queryCriteria.and(reportCriteria);
                } else {
                    queryCriteria = reportCriteria;
                }
            }
            query.setCriteria(queryCriteria);
            // A throwaway Row is built only to count the base table's primary key columns; with a
            // key of more than one column the query is made distinct.
            if (new Row(baseTable).getPKColumns().size() > 1) {
                query.setDistinct(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return query;
    }

    @Override
    public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
        ReportExporter reportExporter = exportConfig.getReportExporter();
        relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        // Loaded here rather than in the constructor; handleValue depends on this field being set.
        this.rb = I18N.getInstance().getBundle();
        dataSet = relationalAPI.executeQuery(this.exportQuery, connection);
        List<ReportExporter.ExportColumn> exportColumns = exportConfig.exportColumns;
        int rows =0;
        while (dataSet.next()) {
            Object[] values = new Object[exportColumns.size()];
            for (int i = 0; i < exportColumns.size(); i++) {
                ReportExporter.ExportColumn exportColumn = exportColumns.get(i);
                // Timestamps are formatted to text with the export's date format; other values
                // pass through unchanged to handleValue.
                if (dataSet.getValue(exportColumn.columnName) != null && dataSet.getValue(exportColumn.columnName) instanceof Timestamp){
                    values[i] = exportConfig.getSdf().format((Timestamp)dataSet.getValue(exportColumn.columnName));
                }
                else {
                    values[i] = dataSet.getValue(exportColumn.columnName);
                }
            }
            // Counts rows but the count is not used afterwards.
            rows++;
            reportExporter.onNext(values);
        }
        DBUtil.safeClose(connection, dataSet);
        reportExporter.onComplete();
    }

    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        // Closes whatever onStart opened, through the shared fields.
        DBUtil.safeClose(connection, dataSet);
    }

    @Override
    public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig) {
        if(!ReportExporter.isNull(value)) {
            // Size values are assumed to be Longs; a value of another type fails the cast.
            if(isSizeColumn(columnName)) {
                Long sizeInBytes = (Long)value;
                String formatSize = value.toString();
                // Raw byte counts are kept for CSV/XLS; other formats get a readable size
                if(sizeInBytes == -1 || exportConfig.exportType != ReportExporter.ExportConstants.ExportType.XLS && exportConfig.exportType != ReportExporter.ExportConstants.ExportType.CSV ) {
                    // A value of -1 is always formatted, even in CSV or XLS. Whatever string
                    // results, raw or formatted, is passed through the bundle lookup before it is
                    // returned.
                    formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
                }
                return rb.getString(formatSize);
            } else if(columnName.equalsIgnoreCase("DURATION") || columnName.equalsIgnoreCase("MAX_DURATION_IN_MIN") || columnName.equalsIgnoreCase("BOOKING_WINDOW_IN_DAYS") || columnName.equalsIgnoreCase("TOTAL_DURATION") || columnName.equalsIgnoreCase("DURATION_USED") || columnName.equalsIgnoreCase("AVG_DURATION")) {
                // Any of these duration columns is cast to Long and formatted by DataHandler, then
                // looked up in the bundle.
                Long sizeInMillisec = (Long)value;
                String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
                return rb.getString(formatDur);
            } else if(columnName.equalsIgnoreCase("RECIPIENT_TYPE_DETAILS")) {
                // Three internal group and mailbox type names are renamed, compared ignoring case;
                // any other value is returned as stored.
                String valueString = (String) value;
                if(valueString.equalsIgnoreCase("MailUniversalSecurityGroup")) {
                    return "MailEnabledSecurityGroup";
                }
                if(valueString.equalsIgnoreCase("MailUniversalDistributionGroup")) {
                    return "DistributionGroup";
                }
                if(valueString.equalsIgnoreCase("GroupMailbox")) {
                    return "Office365Group";
                }
                return (String) value;
            } else if(columnName.equalsIgnoreCase("LOGON_TYPE")) {
                return rb.getString(DataHandler.getLogonType((Long)value));
            } else if(columnName.equalsIgnoreCase("USER_TYPE")) {
                return rb.getString(DataHandler.getUserType((Long)value));
            } else if(columnName.equalsIgnoreCase("LICENSES") || (reportName.equalsIgnoreCase("LICENSE_DETAILS") && columnName.equalsIgnoreCase("OBJECT_ID"))) {
                String accounSkuId = (String) value;
                return rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId));
            } else if(columnName.equalsIgnoreCase("CMDLET_PARAMETERS") || columnName.equalsIgnoreCase("MODIFIED_PROPERTIES") || columnName.equalsIgnoreCase("ACTOR") || columnName.equalsIgnoreCase("TARGET") || columnName.equalsIgnoreCase("EXTENDED_PROPERTIES") || columnName.equalsIgnoreCase("REGISTERED_TO") || columnName.equalsIgnoreCase("CREATED_OBJECTS") || columnName.equalsIgnoreCase("ADD_INS") || columnName.equalsIgnoreCase("APP_ROLES") || columnName.equalsIgnoreCase("OAUTH2_PERMISSIONS") || columnName.equalsIgnoreCase("KEY_CREDENTIALS") || columnName.equalsIgnoreCase("PWD_CREDENTIALS") || columnName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")) {
                try {
                    JSONArray dataAsArray =  new JSONArray((String)value);
                    if(dataAsArray.length() > 0) {
                        return value.toString();
                    }
                    else {
                        return "-";
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                    return "-";
                }
            }
            else if (columnName.equalsIgnoreCase("LICENSE_DETAILS")) {
                // The same LICENSE_DETAILS column is shown in more than one way, told apart only
                // by the localized display name; any other display name gets the raw value.
                if (columnDisplayName.equalsIgnoreCase(rb.getString("o365.reports.col_name.licenses"))){
                    String dataStr = (String) value;
                    StringBuilder licensesSB = new StringBuilder();
                    try {
                        JSONObject dataAsObj =  new JSONObject(dataStr);
                        // Licence names are the top-level keys, joined by commas in the order
                        // keys() returns them; for example a value with keys A and B gives "A,B".
                        // Text that does not parse is returned unchanged.
                        Iterator<String> dataAsObjkeys = dataAsObj.keys();
                        while(dataAsObjkeys.hasNext()){
                            String dataAsObjkey = dataAsObjkeys.next();
                            if(licensesSB.length() > 0) {
                                licensesSB.append(",");
                            }
                            licensesSB.append(dataAsObjkey);
                        }
                    }
                    catch (JSONException je){
                        return dataStr;
                    }
                    return licensesSB.toString();
                }
                else if (columnDisplayName.equalsIgnoreCase(rb.getString("o365.reports.col_name.services"))){
                    String dataStr = (String) value;
                    StringBuilder servicesSB = new StringBuilder();
                    try {
                        JSONObject dataAsObj =  new JSONObject(dataStr);
                        Iterator<String> dataAsObjkeys = dataAsObj.keys();
                        // Service names are the keys of each nested object value, all joined into
                        // one comma-separated list; top-level values that are not objects add
                        // nothing. For example A mapping to an object with keys x and y, and B
                        // mapping to one with key z, gives x, y and z.
                        while(dataAsObjkeys.hasNext()){
                            String dataAsObjkey = dataAsObjkeys.next();
                            Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                            if(dataAsObjVal instanceof JSONObject) {
                                JSONObject statusObj = (JSONObject)dataAsObjVal;
                                Iterator<String> statusObjkeys = statusObj.keys();
                                while(statusObjkeys.hasNext()){
                                    String statusObjkey = statusObjkeys.next();
                                    if(servicesSB.length() > 0) {
                                        servicesSB.append(",");
                                    }
                                    servicesSB.append(statusObjkey);
                                }
                            }
                        }
                    }
                    catch (JSONException je){
                        return dataStr;
                    }
                    return servicesSB.toString();
                }
                else {
                    return value.toString();
                }
            }
            return value.toString();
        }
        // For these two columns a value that isNull reports as null but that still exists is
        // returned as its text; only a real null gives the localized never-logged-on message.
        if(columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")){
            return value != null ? value.toString() : rb.getString("o365.reports.inactive.never_logged_on");
        }
        return "-";
    }

    /**
     * Tells whether a column holds a byte count, by case-insensitive match against a fixed list of
     * column names. Both the header suffix in export and the size branch of handleValue rely on
     * it. The column name must be non-null.
     */
    public static boolean isSizeColumn(String columnName) {
        return columnName.equalsIgnoreCase("FOLDER_SIZE") || columnName.equalsIgnoreCase("SIZE") || columnName.equalsIgnoreCase("INBOUND_SIZE") || columnName.equalsIgnoreCase("OUTBOUND_SIZE") || columnName.equalsIgnoreCase("MAX_ITEM_SIZE") || columnName.equalsIgnoreCase("ARCHIVE_SIZE") || columnName.equalsIgnoreCase("PROHIBIT_POST_QUOTA") || columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE") || columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE") || columnName.equalsIgnoreCase("MSG_TABLE_SIZE") || columnName.equalsIgnoreCase("MSG_AVAIL_SIZE") || columnName.equalsIgnoreCase("ATTACH_SIZE") || columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE") || columnName.equalsIgnoreCase("OTHER_TABLES_SIZE") || columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE") || columnName.equalsIgnoreCase("MAX_SEND_SIZE") || columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE") || columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") || columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA") || columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columnName.equalsIgnoreCase("TOTAL_DELETED_SIZE") || columnName.equalsIgnoreCase("TOTAL_ITEM_SIZE") || columnName.equalsIgnoreCase("MAX_ITEM_SIZE") || columnName.equalsIgnoreCase("MSG_TABLE_SIZE") || columnName.equalsIgnoreCase("MSG_AVAIL_SIZE") || columnName.equalsIgnoreCase("ATTACH_SIZE") || columnName.equalsIgnoreCase("ATTACH_AVAIL_SIZE") || columnName.equalsIgnoreCase("OTHER_TABLES_SIZE") || columnName.equalsIgnoreCase("OTHER_AVAIL_SIZE") || columnName.equalsIgnoreCase("MAX_SEND_SIZE") || columnName.equalsIgnoreCase("MAX_RECEIVE_SIZE") || columnName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA") || columnName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA") || columnName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA") || columnName.equalsIgnoreCase("ISSUE_WARNING_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_QUOTA") || columnName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA") || columnName.equalsIgnoreCase("MAILBOX_SIZE") ||  columnName.equalsIgnoreCase("MAX_SIZE");
    }
}
