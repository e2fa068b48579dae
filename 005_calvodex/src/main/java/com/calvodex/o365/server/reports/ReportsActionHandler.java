/*
 * Builds the tabular report views for the grid. It decides which stored generation of a report a
 * user sees and turns request filters, searches, business hours, domain scopes and hidden or
 * default filters into one query Criteria. It then runs a paged, sorted select over the report's
 * joined result tables and renders each cell into display JSON. getReport drives the flow:
 * getReportGenDetails picks the generation through getReportGenDataObject, getParentAndSCR and
 * getReportGenId, and getReportCriteria ANDs the criteria builders together in a fixed order. One
 * column-metadata DataObject from getColumnObjt is passed to every builder so column ids resolve
 * to result table and column names. Per-user column layouts, saved date parameters and last
 * selected attributes are also read and written here, and AbstractListener.reportsRunning is read
 * to detect generations still in progress.
 */
package com.calvodex.o365.server.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.management.components.ComponentUtils;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class holds no mutable fields of its own. Shared state lives in
 * the database tables queried below and in the in-memory AbstractListener.reportsRunning map, so
 * calls from different requests only interact through those.
 */
public class ReportsActionHandler extends Thread {

    /**
     * One logger for the class; queries, criteria and lookup results are written at FINE, so
     * raising that level is the way to see the SQL each report request produces.
     */
    private static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds the column list the grid shows for one user. For each result table of the report,
     * every column definition that is not hidden becomes one JSON object. VISIBLE and INDEX come
     * from the user's own O365ReportCustomColumns row when one exists and from the report defaults
     * otherwise. Errors are printed and the columns gathered so far are returned, so a failure
     * part-way yields a shorter array rather than an exception.
     */
    public static JSONArray getColumnParams(Long reportId, Long userId) {

        JSONArray cols = new JSONArray();
        ArrayList columnsList = new ArrayList();
        // Table names come from AttributeHandler; each name is used twice below, to filter the
        // column definitions and to build an empty Row whose schema types decide COLUMN_TYPE.
        ArrayList tableList = AttributeHandler.getTables(reportId, Boolean.TRUE);
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            // The user's overrides are read once for all tables, so each column afterwards needs
            // only an in-memory getRow lookup; an empty result simply means every column falls
            // back to its default visibility and position.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
            for (int i = 0; i < tableList.size(); i++) {
                // An empty Row of the result table is created only for its metadata: getColumnType
                // on it returns the schema type of a column, which is checked before the stored
                // COLUMN_DATA_TYPE.
                Row tableRow = new Row((String) tableList.get(i));
                Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.get(i), QueryConstants.EQUAL, false));
                DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
                if (!columns.isEmpty()) {
                    Iterator iterator = columns.getRows("O365ReportColumnDetails");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        JSONObject columnParams = new JSONObject();
                        // Hidden columns are skipped completely, so they never reach the client
                        // and cannot be made visible or reordered through this list or through
                        // customizeColumns.
                        if (!(Boolean) row.get("IS_HIDDEN")) {
                            columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
                            columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
                            columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                            // COLUMN_DISPLAY_NAME is stored as a resource key and translated here,
                            // so the client receives the localized header text, not the key.
                            columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                            columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                            columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
                            Criteria c = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), row.get("COLUMN_ID"), QueryConstants.EQUAL);
                            Row customColumnRow = customColumns.getRow("O365ReportCustomColumns", c);

                            // An override row wins only when one exists for this exact COLUMN_ID;
                            // other columns of the same report keep their defaults, so a user can
                            // customize some columns and leave the rest untouched.
                            if (!customColumns.isEmpty() && customColumnRow != null) {
                                columnParams.put("VISIBLE", customColumnRow.get("IS_VISIBLE"));
                                columnParams.put("INDEX", customColumnRow.get("COLUMN_INDEX"));
                            } else {
                                columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
                                columnParams.put("INDEX", row.get("COLUMN_INDEX"));
                            }

                            columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                            // The schema type is checked first: DATETIME gives "3" and BOOLEAN
                            // gives "2". For any other schema type an IS_SYSTEM column is also
                            // "2", a stored COLUMN_DATA_TYPE whose text is "4" gives "4", and
                            // everything else "1". For example a text column whose
                            // COLUMN_DATA_TYPE is 4 yields "4", while a DATETIME column yields "3"
                            // whatever its stored type.
                            String dataType = tableRow.getColumnType(row.get("RESULT_COLUMN_NAME").toString());

                            if (dataType.equalsIgnoreCase("DATETIME")) {
                                columnParams.put("COLUMN_TYPE", "3");
                            } else if (dataType.equalsIgnoreCase("BOOLEAN")) {
                                columnParams.put("COLUMN_TYPE", "2");
                            } else {
                                String columnDataType = row.get("COLUMN_DATA_TYPE").toString();
                                if (row.get("RESULT_COLUMN_NAME").toString().equalsIgnoreCase("IS_SYSTEM")) {
                                    columnParams.put("COLUMN_TYPE", "2");
                                } else if (columnDataType.equalsIgnoreCase("4")) {
                                    columnParams.put("COLUMN_TYPE", "4");
                                } else {
                                    columnParams.put("COLUMN_TYPE", "1");
                                }

                            }
                            cols.put(columnParams);
                            String columnName = (String) row.get("RESULT_COLUMN_NAME");
                            columnsList.add(columnName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "get Col paramns return...:{0}", cols);
        return cols;
    }

    /**
     * Deletes every per-user column override of the report for this user, so the next
     * getColumnParams call returns the report's default visibility and order. Nothing is returned
     * and failures are only printed, so the caller cannot tell whether the reset took place.
     */
    public static void restCustomizeColumn(Long reportId, Long userId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one user's column layout from json.COLUMNS, whose entries carry COLUMN_ID, VISIBLE and
     * INDEX. Existing override rows are changed in place and missing ones are added, all inside
     * the loaded DataObject, and one persistence update at the end writes the changes together. A
     * missing COLUMNS array throws before anything is read and is only printed.
     */
    public static void customizeColumns(Long reportId, Long userId, JSONObject json) {
        try {
            JSONArray columns = json.getJSONArray("COLUMNS");
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            // Existing overrides are loaded once so each entry needs only an in-memory lookup; the
            // same DataObject collects the updates and new rows for the final write.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);

            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject columnDetailsDO = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
            for (int i = 0; i < columns.length(); i++) {
                // Each entry has its own try, so a malformed entry is printed and skipped while
                // the other entries are still applied and saved.
                try {
                    JSONObject column = columns.getJSONObject(i);
                    // COLUMN_ID and INDEX are cast to Integer before being widened to Long, so
                    // they must arrive as JSON integers; a quoted number or a value too large for
                    // int is not an Integer in org.json, throws ClassCastException, and only that
                    // entry is dropped.
                    Long columnId = Long.parseLong(((Integer) column.get("COLUMN_ID")).toString());
                    Boolean visible = (Boolean) column.get("VISIBLE");
                    Long columnIndex = Long.parseLong(((Integer) column.get("INDEX")).toString());
                    Row customColumnRow = null;
                    // getRow is only attempted on a non-empty set; when the user has no overrides
                    // yet every entry takes the insert branch below.
                    if (!customColumns.isEmpty()) {
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                        customColumnRow = customColumns.getRow("O365ReportCustomColumns", cnew);
                    }
                    // An existing override keeps its row and only its visibility and position
                    // change, so the update at the end issues no new insert for that column.
                    if (customColumnRow != null) {
                        customColumnRow.set("IS_VISIBLE", visible);
                        customColumnRow.set("COLUMN_INDEX", columnIndex);
                        customColumns.updateRow(customColumnRow);

                    } else {
                        Criteria c1 = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                        columnDetailsDO.getRow("O365ReportColumnDetails", c1);
                        // A new override row carries the full key of report, user and column,
                        // matching the criteria getColumnParams and restCustomizeColumn use, so it
                        // is found and deleted by them later.
                        Row newColumnRow = new Row("O365ReportCustomColumns");
                        newColumnRow.set("COLUMN_ID", columnId);
                        newColumnRow.set("REPORT_ID", reportId);
                        newColumnRow.set("USER_ID", userId);
                        newColumnRow.set("IS_VISIBLE", visible);
                        newColumnRow.set("COLUMN_INDEX", columnIndex);
                        customColumns.addRow(newColumnRow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The single update after the loop writes updates and inserts together; entries
            // skipped by their own catch are simply absent from it.
            CommonUtil.getPersistence().update(customColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the candidate generation rows for one report and account, for getReportGenId to choose
     * from. A row qualifies if it belongs to the report itself in any status, or to one of its
     * same-class relatives from getParentAndSCR with a STATUS matching SUCCESS, so a relative's
     * successful run can supply this report's data. Returns null when the query fails, which
     * callers then meet as an exception on isEmpty.
     */
    public static DataObject getReportGenDataObject(Long reportId, Long accntId, boolean isGraph, Long graphId) {
        DataObject genDetailsObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
            Long[] parentAndSCR = getParentAndSCR(reportId);
            Criteria enhCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), parentAndSCR, QueryConstants.IN);
            enhCrit = enhCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            // The or is added after the and, so the report's own rows are accepted whatever their
            // STATUS, while rows of relatives need SUCCESS; this lets a failed or started run of
            // the report itself surface its status.
            enhCrit = enhCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            criteria = criteria.and(enhCrit);

            // Reports with a TIME_PERIOD input keep graph and table generations strictly apart,
            // and a graph lookup must also match GRAPH_ID. For other reports a SUCCESS row is
            // accepted whatever its IS_GRAPH flag, so a successful graph run can serve the table
            // view and the other way round.
            if (hasUserDependentInput(reportId)) {
                criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL));
                if (isGraph) {
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, QueryConstants.EQUAL));
                }
            } else {
                Criteria graphCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "IS_GRAPH"), isGraph, QueryConstants.EQUAL);
                if (isGraph) {
                    graphCrit = graphCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "GRAPH_ID"), graphId, QueryConstants.EQUAL));
                }
                graphCrit = graphCrit.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
                criteria = criteria.and(graphCrit);
            }

            // Sorting by REPORT_GENERATION_ID descending puts the newest generation first, which
            // the single-row getRow lookups in getReportGenId rely on to pick the latest matching
            // run.
            SortColumn sort = new SortColumn(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            genDetailsObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", criteria);
            genDetailsObj.sortRows("O365ReportGenerationDetails", new SortColumn[]{sort});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return genDetailsObj;
    }

    // Collects the same-class reports of the given report and of its parents up to two levels.
    public static Long[] getParentAndSCR(Long reportId) {
        // Table aliases let O365Reports and O365ReportRelations appear several times in one query.
        // The base report is inner-joined to every report with the same OBJECT_TYPE and
        // OBJECT_TYPE_DETAILS, which includes itself when both values are non-null; each of those
        // is followed to its parent, the parent's same-class reports, and once more to a second
        // parent level. The later joins are left joins, so a report without parents still returns
        // rows with null L1 and L2 ids.
        Long[] parentAndSCR = null;
        ArrayList<Long> parentAndSCRList = new ArrayList<>();
        Connection connection = null;
        DataSet dataset = null;
        try {
            Table baseTable = Table.getTable("O365Reports");

            Table baseSCRTable = Table.getTable("O365Reports", "O365bSCR");

            Table L1PRTable = Table.getTable("O365ReportRelations", "O365L1PR");
            Table L1ReportsTable = Table.getTable("O365Reports", "O365L1Reports");
            Table L1SCRTable = Table.getTable("O365Reports", "O365L1SCR");

            Table L2PRTable = Table.getTable("O365ReportRelations", "O365L2PR");
            Table L2ReportsTable = Table.getTable("O365Reports", "O365L2Reports");
            Table L2SCRTable = Table.getTable("O365Reports", "O365L2SCR");

            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(new Join(baseTable, baseSCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.INNER_JOIN));
            query.addJoin(new Join(baseSCRTable, L1PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L1PRTable, L1ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L1ReportsTable, L1SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

            query.addJoin(new Join(L1SCRTable, L2PRTable, new String[]{"REPORT_ID"}, new String[]{"CHILD_REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L2PRTable, L2ReportsTable, new String[]{"PARENT_REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(L2ReportsTable, L2SCRTable, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, new String[]{"OBJECT_TYPE", "OBJECT_TYPE_DETAILS"}, Join.LEFT_JOIN));

            // Three ids per row are read by position below: value 1 is the base same-class report,
            // 2 the first-level relative and 3 the second-level one.
            query.addSelectColumn(Column.getColumn("O365bSCR", "REPORT_ID", "BASE_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L1SCR", "REPORT_ID", "L1_SCR_ID"));
            query.addSelectColumn(Column.getColumn("O365L2SCR", "REPORT_ID", "L2_SCR_ID"));

            Criteria c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            query.setCriteria(c);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);

            // Each result row contributes up to three ids, and the contains checks keep every id
            // once in first-seen order. Example: rows (7, 3, null) and (8, 3, 1) give [7, 3] after
            // the first row and [7, 3, 8, 1] after the second.
            while (dataset.next()) {
                Long bR = (Long) dataset.getValue(1);
                if (!parentAndSCRList.contains(bR)) {
                    parentAndSCRList.add(bR);
                }
                if (dataset.getValue(2) != null) {
                    Long l1scr = (Long) dataset.getValue(2);
                    if (!parentAndSCRList.contains(l1scr)) {
                        parentAndSCRList.add(l1scr);
                    }
                }
                if (dataset.getValue(3) != null) {
                    Long l2scr = (Long) dataset.getValue(3);
                    if (!parentAndSCRList.contains(l2scr)) {
                        parentAndSCRList.add(l2scr);
                    }
                }
            }
            parentAndSCR = new Long[parentAndSCRList.size()];
            logger.log(Level.FINE, "parentAndSCRList: {0}", parentAndSCRList);
            for (int i = 0; i < parentAndSCR.length; i++) {
                parentAndSCR[i] = parentAndSCRList.get(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Connection and data set are released in finally, so the pooled connection returns
            // even when reading the rows fails.
            DBUtil.safeClose(connection, dataset);
        }
        // When the query throws before the array is built, the report id alone is returned so
        // callers still get a usable IN list; a query that succeeds with no rows returns an empty
        // array instead, which matches nothing in an IN criterion.
        return parentAndSCR != null ? parentAndSCR : new Long[]{reportId};
    }

    /**
     * Overload that loads the candidate rows itself. getPrevReport is passed both as the
     * previous-report request and as checkPrevAvailReport, so a previous-report lookup through
     * here never falls back to the default admin's row and never sets ERROR_SHOWN.
     */
    public static Long getReportGenId(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport) {
        return getReportGenId(reportId, userId, getPrevReport, getReportGenDataObject(reportId, accntId, isGraph, graphId), getPrevReport);
    }

    /**
     * Returns REPORT_GENERATION_ID and PREV_REPORT_AVAILABLE for the grid; an object with neither
     * key means no candidate row exists or loading failed. The current id is chosen in normal
     * mode, which may persist ERROR_SHOWN, and is then compared with the id a previous-report
     * lookup would choose.
     */
    public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accntId, boolean isGraph, Long graphId, boolean getPrevReport) {
        JSONObject repGenDetails = new JSONObject();
        try {
            DataObject genDetailsObj = getReportGenDataObject(reportId, accntId, isGraph, graphId);
            Long repGenId = null;
            if (!genDetailsObj.isEmpty()) {
                repGenId = getReportGenId(reportId, userId, getPrevReport, genDetailsObj, false);
                repGenDetails.put("REPORT_GENERATION_ID", repGenId);
                // The second call runs in check mode and changes nothing. Example: if the current
                // lookup returns a failed run 50 and the previous-report lookup returns the user's
                // successful run 42, the ids differ and PREV_REPORT_AVAILABLE is true; if both
                // give 42, or the first gives null, it is false.
                if ((repGenId == null) || repGenId.equals(getReportGenId(reportId, userId, true, genDetailsObj, true))) {
                    repGenDetails.put("PREV_REPORT_AVAILABLE", false);
                } else {
                    repGenDetails.put("PREV_REPORT_AVAILABLE", true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return repGenDetails;
    }

    /**
     * Picks one generation id from genDetailsObj for a user. The current row is returned unless
     * its error was already displayed; a previous-report request or an already displayed error
     * switches to the user's newest SUCCESS row, and to the current row itself when there is none.
     * Returns null when no row fits or on any failure.
     */
    public static Long getReportGenId(Long reportId, Long userId, boolean getPrevReport, DataObject genDetailsObj, boolean checkPrevAvailReport) {
        Long reportGenId = null;
        try {
            // The TIME_PERIOD lookup is the same query as hasUserDependentInput. When the report
            // has no such input, rows of other users also qualify as long as their STATUS matches
            // SUCCESS; with the input, only this user's rows do.
            Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL, false));
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            Criteria criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
            if (dObj.isEmpty()) {
                criteria = criteria.or(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
            }
            Row repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
            Long defaultUserId = null;
            // Without a matching row, the default admin's newest row is tried, but only for a
            // plain current-report lookup; previous-report requests and availability checks return
            // null here.
            if (repGenRow == null) {
                defaultUserId = RoleHandler.getDefaultAdminUserId();
                if (defaultUserId != userId && !getPrevReport && !checkPrevAvailReport) {
                    repGenRow = genDetailsObj.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), defaultUserId, QueryConstants.EQUAL));
                }
            }
            if (repGenRow != null) {
                // A row whose error has not yet been shown is returned as is, so a failed run's
                // status reaches the grid at least once before the lookup moves on.
                if (!getPrevReport && !((Boolean) repGenRow.get("ERROR_SHOWN"))) {
                    reportGenId = (Long) repGenRow.get("REPORT_GENERATION_ID");
                } else {
                    // From here the criteria is rebuilt to this user's SUCCESS rows only; if none
                    // exists, the current row's id is still returned so the grid has a generation
                    // to show.
                    criteria = new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "STATUS"), "SUCCESS", QueryConstants.LIKE, false));
                    Row successRow = genDetailsObj.getRow("O365ReportGenerationDetails", criteria);
                    reportGenId = (successRow != null) ? (Long) successRow.get("REPORT_GENERATION_ID") : (Long) repGenRow.get("REPORT_GENERATION_ID");
                    // Setting ERROR_SHOWN and persisting at once makes the next current-report
                    // lookup skip this failed run and move to the last success. Availability
                    // checks leave the flag alone, which is why getReportGenDetails can run its
                    // second lookup without further side effects.
                    if (userId != defaultUserId && !((Boolean) repGenRow.get("ERROR_SHOWN")) && !checkPrevAvailReport) {
                        repGenRow.set("ERROR_SHOWN", Boolean.TRUE);
                        genDetailsObj.updateRow(repGenRow);
                        CommonUtil.getPersistence().update(genDetailsObj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportGenId;
    }

    /**
     * Loads every O365ReportColumnDetails row of the report. The criteria builders and getReport
     * look columns up in it by COLUMN_ID to get RESULT_TABLE_NAME, RESULT_COLUMN_NAME and
     * COLUMN_DATA_TYPE, so one read serves the whole request. Returns null if the read throws.
     */
    public static DataObject getColumnObjt(Long reportId) {
        DataObject columns = null;
        try {
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Adds a weekday and time-of-day condition on the date column named by FILTER_COLUMN_ID,
     * evaluated in the business-hours time zone. IS_BUSINESS_HOURS true keeps rows on a business
     * day and between FROM_TIME and TO_TIME; false keeps rows on any other day or at any other
     * time. The condition is ANDed onto queryCriteria, which may be null. Exceptions are logged at
     * FINE and the criteria as built up to that point is returned.
     */
    public static Criteria getBusinessHoursCriteria(Criteria queryCriteria, JSONObject requestDetails, DataObject columns) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            // FILTER_COLUMN_ID is cast to String, so it must arrive as JSON text rather than a
            // number; a number throws here and the input criteria is returned untouched.
            String colId = (String) requestDetails.get("FILTER_COLUMN_ID");
            JSONObject businessHours;
            TimeZone tz;
            // Explicit BUSINESS_HOURS in the request carry their own TIME_ZONE. Otherwise the
            // stored hours of USER_ID are used together with the time zone of the logged-in user
            // from AuthUtil, and the two ids are read independently.
            if (requestDetails.has("BUSINESS_HOURS")) {
                businessHours = new JSONObject(requestDetails.get("BUSINESS_HOURS").toString());
                tz = TimeZone.getTimeZone(businessHours.getString("TIME_ZONE"));
            } else {
                Long userId = requestDetails.getLong("USER_ID");
                businessHours = BusinessHoursHandler.getBusinessHours(userId);
                tz = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
            }
            // DAYS holds numbers starting at 1 that index SchedulerUtil.days after subtracting
            // one; each name is translated and upper-cased to compare with the database's trimmed
            // NAME_OF_DAY. A 0 entry leaves a null slot. Example: [2, 0] gives the translated,
            // upper-cased name at SchedulerUtil.days[1] followed by null.
            JSONArray daysArray = businessHours.getJSONArray("DAYS");
            String[] days = new String[daysArray.length()];
            for (int i = 0; i < daysArray.length(); i++) {
                if (daysArray.getInt(i) != 0) {
                    days[i] = rb.getString(SchedulerUtil.days[daysArray.getInt(i) - 1]).toUpperCase();
                }
            }

            String filtTable = null, filtCol = null;
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
            // If several rows matched, the last one would win; with COLUMN_ID as the key only one
            // is expected. An unknown id leaves table and column null and the column lookup below
            // fails into the catch.
            Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);
            while (iterator.hasNext()) {
                Row filR = (Row) iterator.next();
                filtTable = (String) filR.get("RESULT_TABLE_NAME");
                filtCol = (String) filR.get("RESULT_COLUMN_NAME");
            }
            // Offset of the business-hours time zone from the server time zone, in minutes
            TimeZone tt = TimeZone.getDefault();
            // Raw offsets leave daylight saving out. Example: a business zone at +5:30 (19,800,000
            // ms) on a UTC server gives hour 5 and minute 330 % 60 + 300 = 330; a zone at -3:30
            // gives hour -3 and minute -30 + (-180) = -210, because Java division and remainder
            // keep the sign.
            int rawOffset = tz.getRawOffset();
            int srawOffset = tt.getRawOffset();
            rawOffset -= srawOffset;
            int hour = rawOffset / (60 * 60 * 1000);
            int minute = rawOffset / (60 * 1000) % 60 + (hour * 60);

            // The stored timestamp is shifted by that many minutes with DATEADD before weekday and
            // time are taken, so both tests see wall-clock time in the business-hours zone rather
            // than in the server's.
            Function time = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filtTable, filtCol), new Function.ReservedParameter("" + minute),
                new Function.ReservedParameter("minute")});
            time.setType(Types.TIMESTAMP);

            Function nameOfDay = Column.createFunction("NAME_OF_DAY", new Object[]{time});
            Function trimedName = Column.createFunction("TRIM", new Object[]{nameOfDay});
            trimedName.setType(Types.VARCHAR);
            // Only whole hours are supported. TO_TIME 24 becomes 23:59:59 because java.sql.Time
            // has no 24:00; for example FROM_TIME 9 and TO_TIME 24 give the range 09:00:00 to
            // 23:59:59.
            Time[] times = new Time[2];
            times[0] = new Time(businessHours.getInt("FROM_TIME"), 0, 0);
            int toTime;
            if ((toTime = businessHours.getInt("TO_TIME")) == 24) {
                times[1] = new Time(23, 59, 59);
            } else {
                times[1] = new Time(toTime, 0, 0);
            }

            Function castTime = Column.createFunction("CAST", new Object[]{time, new Function.ReservedParameter("TIME")});
            castTime.setType(Types.TIME);

            // Inside business hours means weekday IN the list AND time BETWEEN the bounds; the
            // else branch is its negation by De Morgan's law, weekday NOT_IN OR time NOT_BETWEEN,
            // kept in one group so the OR does not leak into queryCriteria.
            if (requestDetails.getBoolean("IS_BUSINESS_HOURS")) {
                if (queryCriteria == null) {
                    queryCriteria = new Criteria(trimedName, days, QueryConstants.IN, false);
                } else {
                    queryCriteria = queryCriteria.and(new Criteria(trimedName, days, QueryConstants.IN, false));
                }
                queryCriteria = queryCriteria.and(new Criteria(castTime, times, QueryConstants.BETWEEN, false));
            } else {
                Criteria dateCrit = new Criteria(trimedName, days, QueryConstants.NOT_IN, false);
                dateCrit = dateCrit.or(new Criteria(castTime, times, QueryConstants.NOT_BETWEEN, false));
                if (queryCriteria != null) {
                    queryCriteria = queryCriteria.and(dateCrit);
                } else {
                    queryCriteria = dateCrit;
                }
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "busiess criteria::" + queryCriteria + "\n Exception in busiess hours criteria :" + e.getMessage());
        }
        return queryCriteria;
    }

    /**
     * Turns the grid's filter rows into one criteria. Each entry gives FILTER_COLUMN_ID and
     * FILTER_CRITERIA as numeric strings, FILTER_VALUE, and from the second entry on
     * FILTER_CONDITION: "0" ANDs the entry onto what came before, "1" ORs it, and any other or
     * missing value leaves that entry out. Entries combine strictly left to right, so A, then B
     * with 0, then C with 1 gives ((A AND B) OR C). Returns null for an empty array; on an
     * exception the entries combined so far are returned.
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) {
        Criteria filterCrit = null;
        try {
            for (int i = 0; i < filterArray.length(); i++) {
                Criteria reverseFilter = null;
                JSONObject filter = filterArray.getJSONObject(i);
                Long colId = Long.parseLong((String) filter.get("FILTER_COLUMN_ID"));
                // A FILTER_DATE entry is handed to getDateCriteria, with the entry's
                // FILTER_CRITERIA copied into CONSTANT so the requested comparator replaces the
                // default there.
                if (filter.has("FILTER_DATE")) {
                    JSONObject dateArray = filter.getJSONObject("FILTER_DATE");
                    dateArray.put("CONSTANT", filter.get("FILTER_CRITERIA"));
                    reverseFilter = getDateCriteria(columns, dateArray, colId);
                } else {
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    String filterTable = "";
                    String filterCol = "";
                    Long dataType = 1L;
                    Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);

                    while (iterator.hasNext()) {
                        Row filR = (Row) iterator.next();
                        filterTable = (String) filR.get("RESULT_TABLE_NAME");

                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                    }
                    // Values are shown to users in display form; DataHandler.getReverseCustomData
                    // maps FILTER_VALUE back to the stored values for this table, column and data
                    // type. Several stored values can come back, and they are ORed below so a row
                    // holding any of them matches.
                    Object[] filVal = DataHandler.getReverseCustomData(filterTable, filterCol, dataType, filter.get("FILTER_VALUE"));

                    int criteriaType = Integer.parseInt((String) filter.get("FILTER_CRITERIA"));
                    for (int j = 0; j < filVal.length; j++) {
                        int filterType = criteriaType;
                        // An element that is an empty string is compared under comparator 0
                        // whatever FILTER_CRITERIA asked for; the filter type is reset per
                        // element, so other elements keep the requested comparator.
                        if (filVal[j] != null && (filVal[j] == "" || filVal[j].toString().isEmpty())) {
                            filterType = 0;
                        }

                        // Comparators 2 and 3 get the value wrapped in asterisks, so ab is passed
                        // on as *ab*.
                        if (filterType == 2 || filterType == 3) {
                            filVal[j] = "*" + filVal[j].toString() + "*";
                        }
                        // Comparators 8 and 9 take a list: the value is split on commas and the
                        // array is passed, so x,y becomes [x, y] in a single criterion.
                        if (filterType == 8 || filterType == 9) {
                            String[] values = (filVal[j].toString()).split(",");
                            if (reverseFilter == null) {
                                reverseFilter = new Criteria(Column.getColumn(filterTable, filterCol), values, filterType, false);
                            } else {
                                reverseFilter = reverseFilter.or(new Criteria(Column.getColumn(filterTable, filterCol), values, filterType, false));
                            }
                        } else {
                            if (reverseFilter == null) {
                                reverseFilter = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false);
                            } else {
                                reverseFilter = reverseFilter.or(new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false));
                            }
                        }
                    }
                }
                // The first entry always starts the chain, whatever its FILTER_CONDITION; a null
                // entry criterion leaves filterCrit null, so the next entry starts the chain
                // again.
                if (filterCrit == null) {
                    filterCrit = reverseFilter;
                } else if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 0) {
                    filterCrit = filterCrit.and(reverseFilter);
                } else if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 1) {
                    filterCrit = filterCrit.or(reverseFilter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterCrit;
    }

    /**
     * Builds a date condition on column colId, comparing stored values shifted into the logged-in
     * user's time zone. dateObj supplies START_DATE and optional END_DATE as epoch millis and
     * CONSTANT as a comparator code in string form, 14 by default. With END_DATE the shifted
     * timestamp is compared with the pair [start, end]; without it the shifted value is cast to
     * DATE and compared with the start date alone. Returns null on error.
     */
    public static Criteria getDateCriteria(DataObject columns, JSONObject dateObj, Long colId) {
        Criteria dateCrit = null;
        try {
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
            String searchTable = "";
            String searchCol = "";
            Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);

            while (iterator.hasNext()) {
                Row filR = (Row) iterator.next();
                searchTable = (String) filR.get("RESULT_TABLE_NAME");

                searchCol = (String) filR.get("RESULT_COLUMN_NAME");
            }
            int constant = 14;
            if (dateObj.has("CONSTANT")) {
                constant = Integer.parseInt((String) dateObj.get("CONSTANT"));
            }
            // Shift the stored value into the user's time zone, in minutes
            TimeZone tz = TimeZoneHandler.getSimpleDateFormat(AuthUtil.getUserCredential().getUserId()).getTimeZone();
            TimeZone tt = TimeZone.getDefault();
            int rawOffset = tz.getRawOffset();
            int srawOffset = tt.getRawOffset();
            rawOffset -= srawOffset;
            int hour = rawOffset / (60 * 60 * 1000);
            // Same minute computation as in getBusinessHoursCriteria: a user zone of +5:30 on a
            // UTC server gives 330 minutes, used as the DATEADD amount below.
            int minute = rawOffset / (60 * 1000) % 60 + (hour * 60);
            Function dateInTZ = Column.createFunction("DATEADD", new Object[]{Column.getColumn(searchTable, searchCol), new Function.ReservedParameter("" + minute),
                new Function.ReservedParameter("minute")});
            dateInTZ.setType(Types.TIMESTAMP);
            // Both bounds pass through getUTCDate, so the Date sent to the database carries the
            // UTC wall-clock reading of the picked instant.
            Date startDate = getUTCDate(dateObj.getLong("START_DATE"));

            if (dateObj.has("END_DATE")) {
                Date endDate = getUTCDate(dateObj.getLong("END_DATE"));
                dateCrit = new Criteria(dateInTZ, new Date[]{startDate, endDate}, constant);
            } else {
                // Codes 14, 15, 8 and 9 are replaced by 0 when there is no END_DATE; this file
                // pairs 14 with a two-date array and 8 and 9 with value lists, and only one start
                // date is available here.
                if (constant == 14 || constant == 15
                        || constant == 8 || constant == 9) {
                    constant = 0;
                }

                // Casting the shifted timestamp to DATE drops the time of day, so a single-date
                // comparison works on whole days in the user's zone.
                Function castAsDate = Column.createFunction("CAST", new Object[]{dateInTZ, new Function.ReservedParameter("DATE")});
                castAsDate.setType(Types.DATE);
                dateCrit = new Criteria(castAsDate, startDate, constant);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateCrit;
    }

    /**
     * Translates database-side UI components, either DB_FILTER_ARRAY from the request or the
     * defaults from checkDefaultDBCriteria, into criteria. EMPTY, LICENSES and DUPLICATE
     * components go into attrSelCriteria, while DB_TIME_PERIOD, COUNT and plain value filters go
     * into filterCrit. The two are ANDed at the end, and either is returned alone when the other
     * is null. On an exception both keep what was built so far.
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray, DataObject columns) {
        Criteria filterCrit = null;
        Criteria attrSelCriteria = null;
        try {
            // This zone comes from TimeZoneHandler.getSimpleDateFormat with a null user id, unlike
            // getDateCriteria which passes the logged-in user's id; it only shifts DB_TIME_PERIOD
            // columns.
            TimeZone tz = TimeZoneHandler.getSimpleDateFormat(null).getTimeZone();
            TimeZone tt = TimeZone.getDefault();
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);

                String filterTable = "";
                String filterCol = "";
                int filterColType = 1;
                // COLUMN_ID holds JSON array text such as [12, 15]; whitespace is stripped before
                // parsing. Each column yields (column = null OR column = ""), and these groups
                // join attrSelCriteria by OR when COMPONENT_CHOICE is OR and by AND for any other
                // choice.
                if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("EMPTY")) {
                    String colidList = filter.get("COLUMN_ID").toString();
                    colidList = colidList.replaceAll("\\s", "");
                    JSONArray colids = new JSONArray(colidList);
                    for (int k = 0; k < colids.length(); k++) {
                        Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colids.getLong(k), QueryConstants.EQUAL);
                        Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);

                        while (iterator.hasNext()) {
                            Row filR = (Row) iterator.next();
                            filterTable = (String) filR.get("RESULT_TABLE_NAME");

                            filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                            Criteria nullChecker = new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.EQUAL);
                            nullChecker = nullChecker.or(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.EQUAL));
                            if (attrSelCriteria == null) {
                                attrSelCriteria = nullChecker;
                            } else if (filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("OR")) {
                                attrSelCriteria = attrSelCriteria.or(nullChecker);
                            } else {
                                attrSelCriteria = attrSelCriteria.and(nullChecker);
                            }
                        }
                    }
                } else {
                    // Every other component names a single numeric COLUMN_ID, read with getLong so
                    // "12" and 12 both work; the column's COLUMN_DATA_TYPE is kept for the COUNT
                    // branch.
                    Long colId = filter.getLong("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);

                    while (iterator.hasNext()) {
                        Row filR = (Row) iterator.next();
                        filterTable = (String) filR.get("RESULT_TABLE_NAME");

                        filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                        filterColType = ((Long) filR.get("COLUMN_DATA_TYPE")).intValue();
                    }
                    if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("LICENSES")) {
                        // A LICENSES component builds a condition unless COMPONENT_CHOICE is
                        // "true" with no SERVICES listed, in which case it adds nothing. SERVICES,
                        // when present, is JSON array text of "plan;license" strings. When absent,
                        // all service licenses of the report are fetched through
                        // ReportHandler.getSelectLicenses and their COLUMN_IDs used; a reply
                        // carrying eSTATUS leaves the list empty.
                        if (!filter.getString("COMPONENT_CHOICE").equalsIgnoreCase("true") || (filter.has("SERVICES") && (new JSONArray(filter.getString("SERVICES"))).length() > 0)) {
                            JSONArray services = new JSONArray();
                            if ((filter.has("SERVICES") && (new JSONArray(filter.getString("SERVICES"))).length() > 0)) {

                                String serviceList = filter.get("SERVICES").toString();
                                serviceList = serviceList.replaceAll("\\s", "");
                                services = new JSONArray(serviceList);
                            } else {
                                String navDetails = "{\"SORT_TYPE\":true,\"FETCH_ALL\":true}";
                                String serviceList = ReportHandler.getSelectLicenses(reportId, null, navDetails);
                                JSONObject servList = new JSONObject(serviceList);
                                if (!servList.has("eSTATUS")) {
                                    JSONArray sList = new JSONArray(servList.getString("COLUMNS"));
                                    JSONArray serviceLicense = new JSONArray();
                                    for (int k = 0; k < sList.length(); k++) {
                                        serviceLicense.put(sList.getJSONObject(k).getString("COLUMN_ID"));
                                    }
                                    services = serviceLicense;
                                }
                            }
                            for (int k = 0; k < services.length(); k++) {
                                // Each service is split on ';' into plan (index 0) and license
                                // (index 1) and matched with CONTAINS against the stored JSON
                                // text; choice C with entry P;L looks for
                                // "CapabilityStatus":"C","LicenseName":"L","ServicePlanName":"P".
                                // The services are ORed, and the result replaces attrSelCriteria
                                // rather than being added to it.
                                String[] licenseName = services.getString(k).split(";");
                                Criteria serviceCrit = new Criteria(Column.getColumn(filterTable, filterCol), "\"CapabilityStatus\":\"" + filter.getString("COMPONENT_CHOICE") + "\",\"LicenseName\":\"" + licenseName[1] + "\",\"ServicePlanName\":\"" + licenseName[0] + "\"", QueryConstants.CONTAINS);
                                if (k == 0) {
                                    attrSelCriteria = serviceCrit;
                                } else {
                                    attrSelCriteria = attrSelCriteria.or(serviceCrit);
                                }
                            }
                        }
                    } else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DUPLICATE")) {
                        // DUPLICATE keeps rows whose column value occurs more than once: the
                        // subquery groups the non-null, non-empty values of the whole filterTable
                        // and keeps groups with a count above 1, and the outer condition is column
                        // IN that subquery AND non-empty. Like LICENSES, it replaces
                        // attrSelCriteria.
                        Criteria notNull = new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.NOT_EQUAL);
                        notNull = notNull.and(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.NOT_EQUAL));
                        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(filterTable));
                        subQuery.addSelectColumn(Column.getColumn(filterTable, filterCol));
                        subQuery.setCriteria(new Criteria(Column.getColumn(filterTable, filterCol), null, QueryConstants.NOT_EQUAL).and(new Criteria(Column.getColumn(filterTable, filterCol), "", QueryConstants.NOT_EQUAL)));
                        Column col = new Column(filterTable, filterCol).count();
                        List groupList = new ArrayList();
                        groupList.add(new Column(filterTable, filterCol));
                        GroupByClause gr = new GroupByClause(groupList, new Criteria(col, (Integer) 1, QueryConstants.GREATER_THAN));
                        subQuery.setGroupByClause(gr);
                        DerivedColumn column = new DerivedColumn("ColList", subQuery);
                        attrSelCriteria = new Criteria(new Column(filterTable, filterCol), column, QueryConstants.IN, false);
                        attrSelCriteria = attrSelCriteria.and(notNull);
                    } else {
                        // Plain filters default to comparator 0, and a JSON null FILTER_VALUE
                        // becomes a Java null so the null check below can switch the comparator.
                        int filCriteria = filter.optInt("FILTER_CRITERIA", 0);
                        Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");
                        if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                            // For DB_TIME_PERIOD, FILTER_VALUE is JSON text with START_DATE and
                            // END_DATE millis; missing bounds default to the last 30 days, that is
                            // 30 × 86,400,000 = 2,592,000,000 ms before now up to now. Both pass
                            // through getUTCDate and the comparator is forced to 14 with the
                            // two-date pair.
                            JSONObject dateObject = new JSONObject(filter.optString("FILTER_VALUE", "{}"));
                            Date startDate = getUTCDate(dateObject.optLong("START_DATE", System.currentTimeMillis() - (30l * 24 * 60 * 60 * 1000)));
                            Date endDate = getUTCDate(dateObject.optLong("END_DATE", System.currentTimeMillis()));
                            filVal = new Date[]{startDate, endDate};
                            filCriteria = 14;
                        } else if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
                            // For a COUNT component on a column of COLUMN_DATA_TYPE 3, which this
                            // branch treats as a date, the value is a day count turned into the
                            // instant that many days ago; 7 becomes now minus 604,800,000 ms.
                            // COMPONENT_NAME WITHIN selects comparator 6 and any other name 4.
                            if (filterColType == 3 && filVal != null) {
                                filVal = new Date(System.currentTimeMillis() - (Integer.valueOf(filVal.toString()) * 24L * 60 * 60 * 1000));
                            }
                            if (filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")) {
                                filCriteria = 6;
                            } else {
                                filCriteria = 4;
                            }
                        }

                        Criteria c = null;
                        // A null value always runs under comparator 0; checkDefaultDBCriteria
                        // relies on this when it adds a COUNT entry with a null value.
                        if (filVal == null) {
                            filCriteria = 0;
                        }

                        // Components whose type contains HIDDEN_FILTER are always ORed onto the
                        // running filter; others are ANDed only when FILTER_CONDITION is 0 and
                        // ORed otherwise, including when the key is missing.
                        boolean ishiddenFilter = filter.optString("COMPONENT_TYPE").contains("HIDDEN_FILTER");
                        Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0 && !ishiddenFilter;

                        c = filterCrit;

                        Column filCol;

                        if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("DB_TIME_PERIOD")) {
                            int rawOffset = tz.getRawOffset();
                            int srawOffset = tt.getRawOffset();
                            rawOffset -= srawOffset;
                            int hour = rawOffset / (60 * 60 * 1000);
                            // Same offset arithmetic as elsewhere in the class, here against the
                            // zone read before the loop; a +5:30 zone on a UTC server shifts the
                            // column by 330 minutes before the date pair is compared.
                            int minute = ((rawOffset / (60 * 1000)) % 60) + (hour * 60);

                            filCol = Column.createFunction("DATEADD", new Object[]{Column.getColumn(filterTable, filterCol), new Function.ReservedParameter("" + minute),
                                new Function.ReservedParameter("minute")});
                            ((Function) filCol).setType(Types.TIMESTAMP);
                        } else {
                            filCol = Column.getColumn(filterTable, filterCol);
                        }

                        // The first value filter starts the chain; later ones are added left to
                        // right, so A, B ANDed, C ORed gives ((A AND B) OR C).
                        if (c == null) {
                            c = new Criteria(filCol, filVal, filCriteria, false);
                        } else if (isAnd) {
                            c = c.and(new Criteria(filCol, filVal, filCriteria, false));
                        } else {
                            c = c.or(new Criteria(filCol, filVal, filCriteria, false));
                        }

                        filterCrit = c;
                        logger.log(Level.FINE, "filter criteria:: {0}", filterCrit);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Attribute conditions are ANDed onto the value filters as one group, so an OR inside
        // attrSelCriteria never loosens the value filters; whichever side is null is dropped.
        filterCrit = (filterCrit != null && attrSelCriteria != null) ? filterCrit.and(attrSelCriteria) : ((attrSelCriteria != null) ? attrSelCriteria : filterCrit);
        logger.log(Level.FINE, "full filter criteria :: {0}", filterCrit);
        return filterCrit;
    }

    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO, Boolean isDomain) {
        Criteria hiddenCrit = null;
        try {
            for (int i = 0; i < columns.length(); i++) {
                Long columnId = columns.getLong(i);
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId,
                        QueryConstants.EQUAL);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
                if (filR != null) {
                    String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    String filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    Column filCol = Column.getColumn(filterTable, filterCol);
                    Criteria tempCrit = null;
                    for (int iter = 0; domains != null && iter < domains.length(); iter++) {
                        String domainName = domains.getString(iter);
                        int constant = 0;
                        if (!isDomain) {
                            domainName = "@" + domainName;
                            constant = 11;
                        }
                        Criteria criteria = new Criteria(filCol, domainName, constant, false);
                        if (tempCrit == null) {
                            tempCrit = criteria;
                        } else {
                            tempCrit = tempCrit.or(criteria);
                        }
                    }
                    if (tempCrit != null) {
                        if (hiddenCrit == null) {
                            hiddenCrit = tempCrit;
                        } else {
                            hiddenCrit = hiddenCrit.or(tempCrit);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hiddenCrit;
    }

    /**
     * Reads the report's rows from O365ReportHiddenFilters in ORDER_ID order and turns each into a
     * condition on its COLUMN_ID using COMPARATOR and VALUE. A null reportId leaves the query
     * without criteria, so hidden filters of every report would be read. Returns null when there
     * are none.
     */
    public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO) {
        JSONArray components = null;
        Criteria hiddenCrit = null;
        Criteria tempCrit = null;
        try {
            Criteria crit = null;
            if (reportId != null) {
                crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            query.addSortColumn(new SortColumn("O365ReportHiddenFilters", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);

            if (!dObj.isEmpty()) {
                components = new JSONArray();
                Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
                while (iterator.hasNext()) {
                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    // Every column of the row is copied, and the row's COMPONENT_TYPE value is
                    // also stored as a key set to true; a type of HIDDEN_FILTER_AND is how the
                    // flag checked further down gets set.
                    List<String> columns = comRow.getColumns();
                    for (String column : columns) {
                        componentDataModel.put(column, comRow.get(column));
                        if (column.equals("COMPONENT_TYPE")) {
                            componentDataModel.put((String) comRow.get(column), true);
                        }
                    }
                    components.put(componentDataModel);
                }
            }

            if (components != null) {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject filter = components.getJSONObject(i);
                    Long colId = (Long) filter.get("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    String filterTable = "";
                    String filterCol = "";
                    // A COLUMN_ID missing from reportColumnDetailsDO leaves filR null and throws
                    // on the next line; the catch then returns only the groups already closed into
                    // hiddenCrit, without the group still open in tempCrit.
                    Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);

                    filterTable = (String) filR.get("RESULT_TABLE_NAME");

                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    int filCriteria = filter.optInt("COMPARATOR", 0);
                    Object filVal = filter.opt("VALUE");
                    // Stored comparators 16 and 17 are evaluated as comparators 0 and 1 against an
                    // empty string, so these two codes never reach the Criteria constructor
                    // themselves.
                    if (filCriteria == 16) {
                        filCriteria = 0;
                        filVal = "";
                    } else if (filCriteria == 17) {
                        filCriteria = 1;
                        filVal = "";
                    }
                    Column filCol = Column.getColumn(filterTable, filterCol);
                    if (tempCrit == null) {
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
                        if (hiddenCrit != null) {
                            hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
                        } else {
                            hiddenCrit = ((Criteria) tempCrit.clone());
                        }
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else {
                        tempCrit = tempCrit.or(new Criteria(filCol, filVal, filCriteria, false));
                    }
                }
                // The last group is still open after the loop and is ANDed on here; with a single
                // group it becomes the whole result.
                if (hiddenCrit != null && tempCrit != null) {
                    hiddenCrit = hiddenCrit.and(tempCrit);
                } else if (tempCrit != null) {
                    hiddenCrit = tempCrit;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hiddenCrit;
    }

    /**
     * Formats the instant as a GMT wall-clock string and parses that text back in the JVM default
     * zone, so the resulting Date shows the UTC reading when printed in server time. Example: on a
     * server at UTC+2 the returned millis are the input minus 7,200,000. The second-level pattern
     * drops milliseconds.
     */
    public static Date getUTCDate(long millis) throws ParseException {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sdf.format(new Date(millis)));
    }

    /**
     * Builds the grid's search conditions. DATE_ARRAY entries become date conditions through
     * getDateCriteria and are ANDed together; every other entry searches one COLUMN_ID for
     * SEARCH_VALUE. Text searches are ANDed with each other, and the date group is ANDed on last.
     * Returns null for an empty array.
     */
    public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray, DataObject columns) {
        Criteria searchCrit = null, dateCrit = null;
        try {

            for (int i = 0; i < searchArray.length(); i++) {
                JSONObject search = searchArray.getJSONObject(i);

                if (search.has("DATE_ARRAY")) {
                    JSONArray dateArray = search.getJSONArray("DATE_ARRAY");
                    for (int j = 0; j < dateArray.length(); j++) {
                        JSONObject dateObj = dateArray.getJSONObject(j);
                        // COLUMN_ID is read through toString, so both numeric and quoted ids are
                        // accepted here, unlike getFilterCriteria which needs a string.
                        Long colId = Long.parseLong(dateObj.get("COLUMN_ID").toString());
                        if (dateCrit == null) {
                            dateCrit = getDateCriteria(columns, dateObj, colId);
                        } else {
                            dateCrit = dateCrit.and(getDateCriteria(columns, dateObj, colId));
                        }
                    }
                } else {
                    Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    String searchTable = "";
                    String searchCol = "";
                    Long dataType = 1L;
                    Iterator iterator = columns.getRows("O365ReportColumnDetails", cf);

                    while (iterator.hasNext()) {
                        Row filR = (Row) iterator.next();
                        searchTable = (String) filR.get("RESULT_TABLE_NAME");

                        searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                        dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                    }
                    // As in getFilterCriteria, the search text is mapped back to stored values,
                    // and the values are ORed so a row holding any of them matches.
                    Object[] val = DataHandler.getReverseCustomData(searchTable, searchCol, dataType, search.get("SEARCH_VALUE"));
                    Criteria reverseCriteria = null;
                    for (Object element : val) {
                        // Searches use comparator 12 by default; an empty-string value switches
                        // that element to comparator 0.
                        int queryCond = 12;
                        if (element != null && (element == "" || element.toString().isEmpty())) {
                            queryCond = 0;
                        }
                        if (reverseCriteria == null) {
                            reverseCriteria = new Criteria(Column.getColumn(searchTable, searchCol), element, queryCond, false);
                        } else {
                            reverseCriteria = reverseCriteria.or(new Criteria(Column.getColumn(searchTable, searchCol), element, queryCond, false));
                        }
                    }
                    if (searchCrit == null) {
                        searchCrit = reverseCriteria;
                    } else {
                        searchCrit = searchCrit.and(reverseCriteria);
                    }
                }
            }

            // Dates are joined after all text searches, so the result is (text1 AND text2 …) AND
            // (date1 AND date2 …).
            if (dateCrit != null) {
                if (searchCrit != null) {
                    searchCrit = searchCrit.and(dateCrit);
                } else {
                    searchCrit = dateCrit;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchCrit;
    }

    /**
     * Produces one page of a report for the grid: status flags, navigation and rendered rows.
     * requestDetails must hold REPORT_ID, O365_ACCOUNT_ID and USER_ID as Long and PAGE as Integer,
     * and may hold IS_REAL_TIME, GET_PREV_REPORT, ROW_COUNT, SORT_COLUMN, IS_ASCENDING and the
     * filter keys read by getReportCriteria. It is also modified: IS_SAVED_REPORT is put into it.
     * Exceptions are printed and the JSON built so far is returned.
     */
    public static JSONObject getReport(JSONObject requestDetails) {
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        JSONObject navigation = new JSONObject();

        try {
            Long reportId = (Long) requestDetails.get("REPORT_ID");
            Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");
            Long userId = (Long) requestDetails.get("USER_ID");
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            Boolean isReportRunning = false;
            boolean dataBeingGenerated = false;
            Long dbgReportId = -1l;
            Long dbgTechId = -1l;
            String dbgReportName = "", dbgTechName = "", dbgMessage = "";
            JSONArray sStatusParams;
            // A real-time request first checks whether this report or a same-class relative is
            // already being generated for the account. If so, the reply names the report and
            // technician through sSTATUS instead of starting another run; otherwise
            // ReportHandler.executeReport starts one and the page is marked as running.
            if (requestDetails.optBoolean("IS_REAL_TIME")) {
                Long[] parentSameClassReps = getParentAndSCR(reportId);

                {
                    JSONObject runningReports = AbstractListener.reportsRunning;
                    Iterator<String> runningUsers = null;

                    // For reports without a TIME_PERIOD input the running entries of every user
                    // are checked; with such an input only this user's entry is, through a one-key
                    // iterator built from a throwaway JSONObject.
                    if (!hasUserDependentInput(reportId)) {
                        runningUsers = runningReports.keys();
                    } else {
                        runningUsers = (new JSONObject().put(userId.toString(), "")).keys();
                    }

                    while (runningUsers.hasNext()) {
                        String runningUser = runningUsers.next();

                        // reportsRunning is keyed by user id, then account id, then
                        // "<reportId>_REPORT" or "<reportId>_GRAPH"; a graph run of any relative
                        // counts as data being generated just like a table run.
                        if (runningReports != null && runningReports.has(runningUser)) {
                            JSONObject userReport = runningReports.getJSONObject(runningUser);
                            if (userReport != null && userReport.has(accntId.toString())) {
                                JSONObject accntReport = (JSONObject) userReport.get(accntId.toString());
                                if (accntReport != null) {
                                    for (Long parentSameClassRep : parentSameClassReps) {
                                        if (((accntReport.has(parentSameClassRep + "_REPORT")))
                                                || ((accntReport.has(parentSameClassRep + "_GRAPH")))) {
                                            dbgMessage = "o365.reports.data_being_generated";
                                            dataBeingGenerated = true;
                                            dbgReportId = parentSameClassRep;
                                            dbgTechId = Long.parseLong(runningUser);

                                            dbgReportName = ReportConfiguration.getReportDetails(dbgReportId, null, null).getJSONObject("REPORT_PARAMS").getString("REPORT_TITLE");
                                            dbgTechName = TechnicianUserHandler.getTechnicianDetails(dbgTechId).getString("USER_NAME");
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    }
                    if (dataBeingGenerated) {
                        data.put("sSTATUS", dbgMessage);
                        sStatusParams = new JSONArray();
                        sStatusParams.put(dbgReportName);
                        sStatusParams.put(dbgTechName);
                        data.put("sSTATUS_PARAMS", sStatusParams);
                    } else {
                        ReportHandler.executeReport(requestDetails);
                        isReportRunning = true;
                    }

                }
            }
            // Non-real-time requests, and real-time ones that found another run, check whether
            // this user's own run of this exact report is still in progress. Any exception here is
            // logged at FINE as not running.
            if (!requestDetails.optBoolean("IS_REAL_TIME") || dataBeingGenerated) {
                try {
                    logger.fine(AbstractListener.reportsRunning.toString(4));
                    JSONObject userReport = AbstractListener.reportsRunning.has(userId.toString()) ? (JSONObject) AbstractListener.reportsRunning.get(userId.toString()) : null;
                    if (userReport != null && userReport.has(accntId.toString())) {
                        JSONObject accntReport = (JSONObject) userReport.get(accntId.toString());
                        if (accntReport != null && accntReport.has(reportId.toString() + "_REPORT")) {
                            isReportRunning = true;
                        }
                    }
                } catch (Exception e1) {
                    logger.log(Level.FINE, "report not running");
                }
            }

            Long reportGenId = null;
            // GET_PREV_REPORT is optional; getReportGenDetails both chooses the generation and
            // reports whether a different, previous one exists.
            JSONObject repGenDetails = getReportGenDetails(reportId, userId, accntId, false, null, (requestDetails.has("GET_PREV_REPORT") ? requestDetails.getBoolean("GET_PREV_REPORT") : false));
            reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE", false));
            JSONObject generatedStatus = new JSONObject();
            DataObject reportDetails = ReportHandler.getReportDetails(reportId);
            Row reportRow = reportDetails.getFirstRow("O365Reports");

            // Under a non-product license that does not allow all services, the report's
            // O365_SERVICE must be listed under REPORTS in moduleVsService; otherwise lSTATUS
            // carries the unsupported-product message and the data query below is skipped.
            if (LicenseHandler.nonProductLicense && !LicenseHandler.allowAllServices) {
                HashMap<String, HashSet<String>> moduleVsServices = LicenseHandler.moduleVsService;
                if (!moduleVsServices.containsKey("REPORTS") || !moduleVsServices.get("REPORTS").contains(reportRow.get("O365_SERVICE").toString())) {
                    data.put("lSTATUS", rb.handleGetObject("o365.license.supported_product.not_supported", new String[]{LicenseHandler.modifiedProductName}));
                    data.put("PRODUCT_NAME", LicenseHandler.modifiedProductName);
                }
            }

            String reportType = (String) reportRow.get("OBJECT_TYPE");
            // For these four object types the data query runs even without a generation id, so
            // rows are shown when no generation row exists.
            boolean fetchAllData = reportType.equalsIgnoreCase("UNIFIED_AUDIT_LOG") || reportType.equalsIgnoreCase("CONTACT_AUDIT_LOG") || reportType.equalsIgnoreCase("GROUP_AUDIT_LOG") || reportType.equalsIgnoreCase("LAST_ACTIVITY");

            if (!data.has("lSTATUS") && (reportGenId != null || fetchAllData)) {
                String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
                // While a run is in progress no generation status is read, so REPORT_STATUS stays
                // empty for running reports.
                if (!isReportRunning) {
                    try {
                        Row genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
                        if (genRow != null) {
                            // GENERATION_END_TIME is preferred for LAST_GENERATED_TIME;
                            // GENERATION_TIME is used when no end time was recorded.
                            Long lastGenTime = (genRow.get("GENERATION_END_TIME") != null) ? ((Long) genRow.get("GENERATION_END_TIME")) : ((Long) genRow.get("GENERATION_TIME"));
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                                // A row still STARTED while no run is in progress is shown as
                                // interrupted; other non-success statuses pass on their text,
                                // which is later looked up in the bundle as a key.
                                if (genRow.get("STATUS").toString().equalsIgnoreCase("STARTED")) {
                                    generatedStatus.put("eSTATUS", rb.getString("o365.reports.error.report_interrupted"));
                                } else {
                                    generatedStatus.put("eSTATUS", genRow.get("STATUS").toString());
                                }
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", true);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            } else {
                                generatedStatus.put("sSTATUS", TimeZoneHandler.getDateTime((Long) genRow.get("GENERATION_TIME"), userId));
                                generatedStatus.put("ERROR_STATUS", false);
                                generatedStatus.put("LAST_GENERATED_TIME", lastGenTime);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (generatedStatus.has("eSTATUS")) {
                    String errorString = rb.getString(generatedStatus.getString("eSTATUS"));
                    // The first HTML anchor in the translated message is moved out: its href
                    // becomes TROUBLESHOOT_LINK and the whole anchor is removed. Example: "Failed
                    // <a href='u'>help</a>" gives link u and message "Failed ".
                    String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                    Pattern pat = Pattern.compile(matchString);
                    Matcher m = pat.matcher(errorString);
                    if (m.find()) {
                        generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                        errorString = errorString.replace(m.group(), "");
                    }
                    // A marker {{action 'a' 'b' 'c'}}Fix{{/action}} is parsed into its quoted
                    // arguments: the first becomes TROUBLESHOOT_ACTION, the second
                    // TROUBLESHOOT_ACTION_PARAMETER, and with three or more arguments the inner
                    // text Fix becomes TROUBLESHOOT_TEXT. The marker is then removed from the
                    // message; a marker without quoted arguments throws at getString(0).
                    matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                    pat = Pattern.compile(matchString);
                    m = pat.matcher(errorString);
                    if (m.find()) {
                        Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                        JSONArray actionParams = new JSONArray();
                        while (tmp.find()) {
                            actionParams.put(tmp.group(1));
                        }
                        generatedStatus.put("TROUBLESHOOT_ACTION", actionParams.getString(0));
                        if (actionParams.length() >= 2) {
                            generatedStatus.put("TROUBLESHOOT_ACTION_PARAMETER", actionParams.getString(1));
                            if (actionParams.length() >= 3) {
                                generatedStatus.put("TROUBLESHOOT_TEXT", m.group(2));
                            }
                        }
                        errorString = errorString.replace(m.group(), "");
                    }
                    generatedStatus.put("eSTATUS", errorString);
                }
                DataSet dataSet = null;
                Connection connection = null;
                // Column metadata is read once and shared by the column details, the criteria
                // builders and the sort lookup below.
                DataObject columnsObject = ReportsActionHandler.getColumnObjt((Long) requestDetails.get("REPORT_ID"));
                JSONObject columnDetails = AttributeHandler.getColumnDetails(reportId, userId, columnsObject);
                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, Boolean.TRUE, Boolean.FALSE);
                // The first table object describes the base table; its JOIN_TYPE decides which
                // table the query starts from.
                JSONObject baseTableObj = tablesArray.getJSONObject(0);
                Long baseType = baseTableObj.getLong("JOIN_TYPE");
                String queryBaseTable, dataBaseTable;
                // For join types 2, 4 and -1 the result table itself is the query base; for the
                // others the join table is, while data columns still come from the result table.
                if (baseType.equals(2L) || baseType.equals(4L) || baseType.equals(-1L)) {
                    queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                } else {
                    queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                }
                Criteria queryCriteria = null;
                // Only O365ObjectReportResult rows belong to a single generation, so only that
                // base is limited to reportGenId; every other base is filtered by account alone.
                if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
                    queryCriteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
                } else {
                    queryCriteria = new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL);
                }
                Table table = Table.getTable(queryBaseTable);
                SelectQuery query = new SelectQueryImpl(table);

                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject tableObj = tablesArray.getJSONObject(i);
                    Long joinType = tableObj.getLong("JOIN_TYPE");
                    // Join type -1 adds no join. Types 1 and 3 join from JOIN_TABLE_NAME to
                    // RESULT_TABLE_NAME, types 2 and 4 the other way round; 1 and 2 are left
                    // joins, 3 and 4 inner joins.
                    if (!joinType.equals(-1L)) {
                        String tableName = tableObj.getString("RESULT_TABLE_NAME");

                        Join join = null;

                        if (joinType.equals(1L)) {
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.LEFT_JOIN);
                        } else if (joinType.equals(2L)) {
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.LEFT_JOIN);
                        } else if (joinType.equals(3L)) {
                            join = new Join(Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), new String[]{tableObj.getString("JOIN_COLUMN")}, new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, Join.INNER_JOIN);
                        } else if (joinType.equals(4L)) {
                            join = new Join(Table.getTable(tableObj.getString("RESULT_TABLE_NAME")), Table.getTable(tableObj.getString("JOIN_TABLE_NAME")), new String[]{tableObj.getString("RESULT_TABLE_COLUMN")}, new String[]{tableObj.getString("JOIN_COLUMN")}, Join.INNER_JOIN);
                        }
                        query.addJoin(join);

                        // Joining O365Mailboxes or O365Users adds MANAGED = true, except for the
                        // listed reports on those tables; the && pairs bind before ||, so each
                        // table is tested only against its own list.
                        if (tableName.equalsIgnoreCase("O365Mailboxes")
                                && (!reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO"))
                                || (tableName.equalsIgnoreCase("O365Users")
                                && (!reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS") && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") && !reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE") && !reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE")))) {
                            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                        }
                    }
                }

                query.addSelectColumns((ArrayList) columnDetails.get("SELECT_COLUMNS"));
                try {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    // getReportCriteria calls getBoolean on IS_SAVED_REPORT, so the flag is copied
                    // into the request before it is called.
                    requestDetails.put("IS_SAVED_REPORT", reportRow.get("IS_SAVED_REPORT"));
                    Criteria reportCriteria = getReportCriteria(reportId, requestDetails, columnsObject);
                    if (reportCriteria != null) {
                        queryCriteria = queryCriteria.and(reportCriteria);
                    }
                    query.setCriteria(queryCriteria);

                    // A result table with a composite primary key can yield repeated rows through
                    // the joins, so the select is made DISTINCT in that case.
                    if (new Row(dataBaseTable).getPKColumns().size() > 1) {
                        query.setDistinct(true);
                    }

                    // The total is counted before the range is set, so TOTAL_COUNT reflects every
                    // matching row rather than one page.
                    int count = ReportHandler.getQueryResultCount(query);
                    int size = count;
                    if (requestDetails.has("ROW_COUNT")) {
                        count = (Integer) requestDetails.get("ROW_COUNT");
                    }
                    // PAGE -1, or a page past the end, moves to the last page. Example: 45 rows at
                    // 20 per page gives maxPage 2 and remainder 5, so the last page is 3; with 40
                    // rows there is no remainder and page 3 is pulled back to 2. With 0 rows the
                    // page becomes 1, and a ROW_COUNT of 0 is divided as 1.
                    int page = (Integer) requestDetails.get("PAGE");
                    int maxPage = size / (count == 0 ? 1 : count);
                    if ((page == -1) || page > maxPage) {
                        if ((size % (count == 0 ? 1 : count)) == 0) {
                            page = Math.max(maxPage, 1);
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // START_COUNT is one-based: page 3 at 20 per page starts at 1 + 60 - 20 = 41;
                    // an empty result reports 0.
                    navigation.put("START_COUNT", size != 0 ? ((1 + count * page) - count) : 0);
                    navigation.put("TOTAL_COUNT", size);

                    // The range uses the same one-based start, so page 3 at 20 per page asks for
                    // 20 rows from row 41.
                    Range r = new Range((1 + count * page) - count, count);
                    query.setRange(r);
                    // The sort column is, in order, the requested SORT_COLUMN, the report's
                    // default sort column, or a mandatory column; with none of these the query is
                    // left unsorted.
                    if (!columnsObject.isEmpty()) {
                        Criteria sortC;
                        if (requestDetails.has("SORT_COLUMN")) {
                            Long sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
                            sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), sortColId, QueryConstants.EQUAL);
                        } else {
                            sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL);
                        }
                        // IS_ASCENDING defaults to false when absent, so without it the page is
                        // sorted descending.
                        boolean isSortAsc = requestDetails.optBoolean("IS_ASCENDING");
                        Row sortR = columnsObject.getRow("O365ReportColumnDetails", sortC);
                        sortR = sortR != null ? sortR : columnsObject.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_MANDATORY"), true, QueryConstants.EQUAL));
                        if (sortR != null) {
                            String sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                            String sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                            Long sortColId = (Long) sortR.get("COLUMN_ID");
                            // Date columns sort newest first by default
                            if (!requestDetails.has("SORT_COLUMN")) {
                                if (((Long) sortR.get("COLUMN_DATA_TYPE")).equals(3L)) {
                                    isSortAsc = false;
                                }
                            }
                            Column sortColumn = Column.getColumn(sortTable, sortCol);
                            SortColumn sort = new SortColumn(sortColumn, isSortAsc);
                            query.addSortColumn(sort);

                            navigation.put("SORT_TYPE", isSortAsc ? "asc" : "desc");
                            navigation.put("SORT_COLUMN_ID", sortColId);
                            // A sort column outside the selected columns is added to the select as
                            // well, so the query also works when the sorted column is not
                            // displayed.
                            if (!((ArrayList) columnDetails.get("SELECT_COLUMNS")).contains(sortColumn)) {
                                query.addSelectColumn(sortColumn);
                            }
                        }
                    }

                    logger.fine("Report query:" + relationalAPI.getSelectSQL(query));

                    dataSet = relationalAPI.executeQuery(query, connection);
                    int k = 0;
                    // Only visible columns are rendered, in the order of VISIBLE_COLUMNS; each
                    // cell carries its COLUMN_INDEX so the client can place it.
                    JSONArray visibleColumns = columnDetails.getJSONArray("VISIBLE_COLUMNS");
                    SimpleDateFormat userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);

                    while (dataSet.next()) {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray rows = new JSONArray();
                        for (int q = 0; q < visibleColumns.length(); q++) {
                            String tableName = visibleColumns.getJSONObject(q).getString("TABLE_NAME");
                            String columName = visibleColumns.getJSONObject(q).getString("COLUMN_NAME");
                            String columAlias = visibleColumns.getJSONObject(q).getString("COLUMN_ALIAS");
                            String columnDispName = visibleColumns.getJSONObject(q).getString("COLUMN_DISPLAY_NAME");
                            JSONObject rowData = new JSONObject();
                            rowData.put("COLUMN_INDEX", visibleColumns.getJSONObject(q).get("COLUMN_INDEX"));
                            // A cell is rendered by type only when its value is non-null and its
                            // text non-empty; null or empty values fall to the placeholder
                            // branches at the end.
                            if (dataSet.getValue(columAlias) != null && !dataSet.getValue(columAlias).toString().isEmpty() && dataSet.getValue(columAlias).toString() != null && dataSet.getValue(columAlias).toString() != "") {
                                // Timestamps are formatted with the user's date format, and the
                                // raw epoch millis are kept in UNFORMATED_COLUMN_DATA beside the
                                // text.
                                if (dataSet.getColumnType(dataSet.findColumn(columAlias)) == Types.TIMESTAMP) {
                                    rowData.put("isDateTime", true);
                                    rowData.put("COLUMN_DATA", userDateFormat.format((Timestamp) dataSet.getValue(columAlias)));
                                    rowData.put("UNFORMATED_COLUMN_DATA", ((Timestamp) dataSet.getValue(columAlias)).getTime());
                                } else if (columName.equalsIgnoreCase("PROHIBIT_POST_QUOTA")
                                        || columName.equalsIgnoreCase("FOLDER_SIZE")
                                        || columName.equalsIgnoreCase("SIZE")
                                        || columName.equalsIgnoreCase("INBOUND_SIZE")
                                        || columName.equalsIgnoreCase("OUTBOUND_SIZE")
                                        || columName.equalsIgnoreCase("MAX_ITEM_SIZE")
                                        || columName.equalsIgnoreCase("ARCHIVE_SIZE")
                                        || columName.equalsIgnoreCase("TOTAL_DELETED_SIZE")
                                        || columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
                                        || columName.equalsIgnoreCase("MSG_TABLE_SIZE")
                                        || columName.equalsIgnoreCase("MSG_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("ATTACH_SIZE")
                                        || columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("OTHER_TABLES_SIZE")
                                        || columName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("MAX_SEND_SIZE")
                                        || columName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
                                        || columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA")
                                        || columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
                                        || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")
                                        || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
                                        || columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")
                                        || columName.equalsIgnoreCase("ARCHIVE_QUOTA")
                                        || columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")
                                        || columName.equalsIgnoreCase("TOTAL_DELETED_SIZE")
                                        || columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")
                                        || columName.equalsIgnoreCase("MAX_ITEM_SIZE")
                                        || columName.equalsIgnoreCase("MSG_TABLE_SIZE")
                                        || columName.equalsIgnoreCase("MSG_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("ATTACH_SIZE")
                                        || columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("OTHER_TABLES_SIZE")
                                        || columName.equalsIgnoreCase("OTHER_AVAIL_SIZE")
                                        || columName.equalsIgnoreCase("MAX_SEND_SIZE")
                                        || columName.equalsIgnoreCase("MAX_RECEIVE_SIZE")
                                        || columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA")
                                        || columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")
                                        || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")
                                        || columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")
                                        || columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")
                                        || columName.equalsIgnoreCase("ARCHIVE_QUOTA")
                                        || columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")
                                        || columName.equalsIgnoreCase("MAILBOX_SIZE")
                                        || columName.equalsIgnoreCase("MAX_SIZE")
                                        || columName.equalsIgnoreCase("USER_A_TO_B_SIZE")
                                        || columName.equalsIgnoreCase("USER_B_TO_A_SIZE")
                                        ) {
                                    // Size columns are stored as byte counts;
                                    // DataHandler.getUICustomizedSize turns them into a key or
                                    // text that is passed through the resource bundle.
                                    rowData.put("isSize", true);
                                    Long sizeInBytes = (Long) dataSet.getValue(columAlias);
                                    String formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
                                    rowData.put("COLUMN_DATA", rb.getString(formatSize));
                                } else if (columName.equalsIgnoreCase("DURATION")
                                        || columName.equalsIgnoreCase("MAX_DURATION_IN_MIN")
                                        || columName.equalsIgnoreCase("BOOKING_WINDOW_IN_DAYS")
                                        || columName.equalsIgnoreCase("TOTAL_DURATION")
                                        || columName.equalsIgnoreCase("DURATION_USED")
                                        || columName.equalsIgnoreCase("AVG_DURATION")) {
                                    // Duration columns hold a Long passed to
                                    // DataHandler.getUICustomizedDuration, and the returned text
                                    // is passed through the resource bundle.
                                    Long sizeInMillisec = (Long) dataSet.getValue(columAlias);
                                    String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
                                    rowData.put("COLUMN_DATA", rb.getString(formatDur));
                                } else if (columName.equalsIgnoreCase("LICENSES") || (tableName.equalsIgnoreCase("O365ServiceLicenseDetails") && columName.equalsIgnoreCase("OBJECT_ID"))) {
                                    String accounSkuId = (String) dataSet.getValue(columAlias);
                                    // License columns, and OBJECT_ID of O365ServiceLicenseDetails,
                                    // hold an account SKU id replaced by its display name.
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId)));
                                } else if (columName.equalsIgnoreCase("RECIPIENT_LIMIT")) {
                                    Long limit = (Long) dataSet.getValue(columAlias);
                                    // A RECIPIENT_LIMIT of -1 is shown as the localized unlimited
                                    // text; any other limit is shown as stored.
                                    if (limit == -1l) {
                                        rowData.put("COLUMN_DATA", rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited"));
                                    } else {
                                        rowData.put("COLUMN_DATA", dataSet.getValue(columAlias));
                                    }
                                } else if (columName.equalsIgnoreCase("LOGON_TYPE")) {
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getLogonType((Long) dataSet.getValue(columAlias))));
                                } else if (columName.equalsIgnoreCase("USER_TYPE")) {
                                    rowData.put("COLUMN_DATA", rb.getString(DataHandler.getUserType((Long) dataSet.getValue(columAlias))));
                                } else if (columName.equalsIgnoreCase("USED_DURATION_PERCENT")) {
                                    Long percent = (Long) dataSet.getValue(columAlias);
                                    // The percentage is stored in hundredths, so 1234 is shown as
                                    // "12.34 %".
                                    rowData.put("COLUMN_DATA", String.format("%.2f %%", (percent.doubleValue() / 100)));
                                } else if (tableName.equalsIgnoreCase("O365Groups")
                                        && columName.equalsIgnoreCase("RECIPIENT_TYPE_DETAILS")) {
                                    // Three stored recipient types of O365Groups are renamed for
                                    // display; any other value is shown unchanged.
                                    String value = (String) dataSet.getValue(columAlias);
                                    if (value.equalsIgnoreCase("MailUniversalSecurityGroup")) {
                                        rowData.put("COLUMN_DATA", "MailEnabledSecurityGroup");
                                    } else if (value.equalsIgnoreCase("MailUniversalDistributionGroup")) {

                                        rowData.put("COLUMN_DATA", "DistributionGroup");
                                    } else if (value.equalsIgnoreCase("GroupMailbox")) {
                                        rowData.put("COLUMN_DATA", "Office365Group");
                                    } else {
                                        rowData.put("COLUMN_DATA", value);
                                    }
                                } else if (columName.equalsIgnoreCase("CMDLET_PARAMETERS")
                                        || columName.equalsIgnoreCase("MODIFIED_PROPERTIES")
                                        || columName.equalsIgnoreCase("ACTOR")
                                        || columName.equalsIgnoreCase("TARGET")
                                        || columName.equalsIgnoreCase("EXTENDED_PROPERTIES")
                                        || columName.equalsIgnoreCase("REGISTERED_TO")
                                        || columName.equalsIgnoreCase("CREATED_OBJECTS")
                                        || columName.equalsIgnoreCase("ADD_INS")
                                        || columName.equalsIgnoreCase("APP_ROLES")
                                        || columName.equalsIgnoreCase("OAUTH2_PERMISSIONS")
                                        || columName.equalsIgnoreCase("KEY_CREDENTIALS")
                                        || columName.equalsIgnoreCase("PWD_CREDENTIALS")
                                        || columName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")
                                        || columName.equalsIgnoreCase("DIR_SYNC_PROVISIONING_ERRORS")) {
                                    // These columns hold JSON array text. A non-empty array
                                    // becomes a popup table whose headers are the keys of the
                                    // first element, or a fixed header list for
                                    // LICENSE_DETAILS-style service data; an empty array is shown
                                    // as "-".
                                    JSONArray dataAsArray = new JSONArray((String) dataSet.getValue(columAlias));
                                    if (dataAsArray.length() > 0) {
                                        rowData.put("SHOW_AS_POPUP", true);
                                        JSONObject sampleObject = dataAsArray.getJSONObject(0);
                                        Iterator<String> sampleItr = sampleObject.keys();
                                        JSONArray headers = new JSONArray();
                                        if (columName.equalsIgnoreCase("LICENSE_SERVICE_DETAILS")) {
                                            String licenseHeader = "[\"AssignedTimeStampUTC\",\"Service\",\"CapabilityStatus\",\"LicenseName\",\"ServicePlanName\"]";
                                            headers = new JSONArray(licenseHeader);
                                        } else {
                                            while (sampleItr.hasNext()) {
                                                String key = sampleItr.next();
                                                headers.put(key);
                                            }
                                        }
                                        JSONObject popupData = new JSONObject();
                                        popupData.put("HEADERS", headers);
                                        JSONArray tableData = new JSONArray();
                                        for (int i = 0; i < dataAsArray.length(); i++) {
                                            JSONArray singleRow = new JSONArray();
                                            for (int j = 0; j < headers.length(); j++) {
                                                // A value whose text is "null" is shown as "-" so
                                                // the popup has no literal null cells.
                                                if (dataAsArray.getJSONObject(i).getString(headers.getString(j)).equalsIgnoreCase("null")) {
                                                    singleRow.put("-");
                                                } else {
                                                    singleRow.put(dataAsArray.getJSONObject(i).get(headers.getString(j)));
                                                }
                                            }
                                            tableData.put(singleRow);
                                        }
                                        popupData.put("DATA", tableData);
                                        rowData.put("COLUMN_DATA", popupData);
                                    } else {
                                        rowData.put("COLUMN_DATA", "-");
                                    }
                                } else if (columName.equalsIgnoreCase("LICENSE_DETAILS")) {
                                    // LICENSE_DETAILS holds a JSON object keyed by license. The
                                    // column's display key decides the summary: license names, or
                                    // the service names found in the nested objects. A single name
                                    // is shown as plain text without a popup; several names give a
                                    // shortened summary plus a popup.
                                    String dataStr = (String) dataSet.getValue(columAlias);
                                    JSONObject dataAsObj = new JSONObject(dataStr);
                                    JSONArray tableData = new JSONArray();
                                    boolean needPopup = true;
                                    String colData = null;
                                    if (columnDispName.equalsIgnoreCase("o365.reports.col_name.licenses")) {
                                        StringBuilder licensesSB = new StringBuilder();
                                        Iterator<String> dataAsObjkeys = dataAsObj.keys();
                                        while (dataAsObjkeys.hasNext()) {
                                            String dataAsObjkey = dataAsObjkeys.next();
                                            if (licensesSB.length() > 0) {
                                                licensesSB.append(",");
                                            }
                                            licensesSB.append(dataAsObjkey);
                                        }
                                        if (licensesSB.indexOf(",") == -1) {
                                            if (licensesSB.length() > 0) {
                                                colData = licensesSB.toString();
                                            } else {
                                                colData = "-";
                                            }
                                            needPopup = false;
                                        } else {
                                            // abbreviate with width (first comma index + 3) keeps
                                            // only the first name plus an ellipsis: "A,B,C" has
                                            // its comma at 1, width 4, and becomes "A...". A
                                            // string no longer than the width, such as "AB,C", is
                                            // returned unchanged.
                                            colData = StringUtils.abbreviate(licensesSB.toString(), licensesSB.indexOf(",") + 3);
                                        }
                                    } else if (columnDispName.equalsIgnoreCase("o365.reports.col_name.services")) {
                                        StringBuilder servicesSB = new StringBuilder();
                                        Iterator<String> dataAsObjkeys = dataAsObj.keys();
                                        while (dataAsObjkeys.hasNext()) {
                                            String dataAsObjkey = dataAsObjkeys.next();
                                            Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                                            if (dataAsObjVal instanceof JSONObject) {
                                                JSONObject statusObj = (JSONObject) dataAsObjVal;
                                                Iterator<String> statusObjkeys = statusObj.keys();
                                                while (statusObjkeys.hasNext()) {
                                                    String statusObjkey = statusObjkeys.next();
                                                    if (servicesSB.length() > 0) {
                                                        servicesSB.append(",");
                                                    }
                                                    servicesSB.append(statusObjkey);
                                                }
                                            }
                                        }
                                        if (servicesSB.indexOf(",") == -1) {
                                            if (servicesSB.length() > 0) {
                                                colData = servicesSB.toString();
                                            } else {
                                                colData = "-";
                                            }
                                            needPopup = false;
                                        } else {
                                            colData = StringUtils.abbreviate(servicesSB.toString(), servicesSB.indexOf(",") + 3);
                                        }
                                    }

                                    boolean showAsPopup = false;
                                    // Each license starts a popup row with its key; a nested
                                    // object adds one row per service, and an array value adds one
                                    // row per element. Example: L with {"s1":"ok","s2":["x","y"]}
                                    // gives rows [L, s1, ok], [s2, x], [y], with L spanning 3 rows
                                    // and s2 spanning 2.
                                    if (needPopup) {
                                        Iterator<String> dataAsObjkeys = dataAsObj.keys();
                                        while (dataAsObjkeys.hasNext()) {
                                            showAsPopup = true;
                                            String key = dataAsObjkeys.next();
                                            JSONArray cols = new JSONArray();
                                            JSONObject kobj = new JSONObject();
                                            kobj.put("DATA", key);
                                            cols.put(kobj);
                                            Object val = dataAsObj.get(key);
                                            if (val instanceof String || val instanceof Long || val instanceof Integer) {
                                                JSONObject vobj = new JSONObject();
                                                vobj.put("DATA", val);
                                                vobj.put("ROWSPAN", 1);
                                                kobj.put("ROWSPAN", 1);
                                                cols.put(vobj);
                                            } else if (val instanceof JSONObject) {
                                                JSONObject jo = (JSONObject) val;
                                                Iterator<String> joKeys = jo.keys();
                                                int jors = 0;
                                                while (joKeys.hasNext()) {
                                                    jors++;
                                                    String jkey = joKeys.next();
                                                    Object jval = jo.get(jkey);
                                                    JSONObject jko = new JSONObject();
                                                    jko.put("DATA", jkey);
                                                    cols.put(jko);
                                                    if (jval instanceof String || jval instanceof Long || jval instanceof Integer) {
                                                        jko.put("ROWSPAN", 1);
                                                        JSONObject vobj = new JSONObject();
                                                        vobj.put("DATA", jval);
                                                        vobj.put("ROWSPAN", 1);
                                                        cols.put(vobj);
                                                    } else if (jval instanceof JSONArray) {
                                                        JSONArray ja = (JSONArray) jval;
                                                        // jors counts the rows a license spans: one per
                                                        // service, plus length − 1 for each array value, so
                                                        // the license cell's ROWSPAN matches the rows added
                                                        // for it.
                                                        jors += ja.length() - 1;
                                                        jko.put("ROWSPAN", ja.length());
                                                        for (int i = 0; i < ja.length(); i++) {
                                                            Object jam = ja.get(i);
                                                            if (jam instanceof String || jam instanceof Long || jam instanceof Integer) {
                                                                JSONObject jamo = new JSONObject();
                                                                jamo.put("DATA", jam);
                                                                jamo.put("ROWSPAN", 1);
                                                                cols.put(jamo);
                                                                if (cols.length() > 0) {
                                                                    tableData.put(cols);
                                                                    cols = new JSONArray();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (cols.length() > 0) {
                                                        tableData.put(cols);
                                                        cols = new JSONArray();
                                                    }
                                                }
                                                kobj.put("ROWSPAN", jors);
                                            }
                                            if (cols.length() > 0) {
                                                tableData.put(cols);
                                                cols = new JSONArray();
                                            }
                                        }
                                    }
                                    // The popup has three localized headers; SAMPLE_DATA carries
                                    // the shortened summary beside the popup when one was built.
                                    if (showAsPopup) {
                                        JSONArray headers = new JSONArray();
                                        headers.put(rb.getString("o365.reports.col_name.licenses"));
                                        headers.put(rb.getString("o365.reports.col_name.component"));
                                        headers.put(rb.getString("o365.reports.col_name.provisioning_status"));
                                        rowData.put("SHOW_AS_POPUP", true);
                                        JSONObject popupData = new JSONObject();
                                        popupData.put("HEADERS", headers);
                                        popupData.put("DATA", tableData);
                                        rowData.put("COLUMN_DATA", popupData);
                                        if (colData != null) {
                                            rowData.put("SAMPLE_DATA", colData);
                                        }
                                    } else if (colData != null) {
                                        rowData.put("COLUMN_DATA", colData);
                                    } else {
                                        rowData.put("COLUMN_DATA", "-");
                                    }
                                } else if (columName.equalsIgnoreCase("INTERNAL_SENT_DOMAINS")
                                        || columName.equalsIgnoreCase("EXTERNAL_SENT_DOMAINS")
                                        || columName.equalsIgnoreCase("INTERNAL_RECEIVED_DOMAINS")
                                        || columName.equalsIgnoreCase("EXTERNAL_RECEIVED_DOMAINS")
                                        ) {
                                    // Domain columns hold a JSON object of domain to count. It
                                    // becomes rows of [domain, count]; the localized header
                                    // strings double as the keys used to read each row back, so
                                    // header order sets column order.
                                    JSONArray dataAsArray = new JSONArray();
                                    String dataStr = (String) dataSet.getValue(columAlias);
                                    JSONObject dataAsObj = new JSONObject(dataStr);
                                    Iterator<String> dataAsObjkeys = dataAsObj.keys();
                                    while (dataAsObjkeys.hasNext()) {
                                        String key = dataAsObjkeys.next();
                                        JSONObject obj = new JSONObject();
                                        obj.put(rb.getString("o365.reports.col_name.count"), dataAsObj.get(key));
                                        obj.put(rb.getString("o365.reports.col_name.domain"), key);
                                        dataAsArray.put(obj);
                                    }
                                    JSONArray headers = new JSONArray();
                                    headers.put(rb.getString("o365.reports.col_name.domain"));
                                    headers.put(rb.getString("o365.reports.col_name.count"));
                                    if (dataAsArray.length() > 0) {
                                        rowData.put("SHOW_AS_POPUP", true);
                                        JSONObject popupData = new JSONObject();
                                        popupData.put("HEADERS", headers);
                                        JSONArray tableData = new JSONArray();
                                        for (int i = 0; i < dataAsArray.length(); i++) {
                                            JSONArray singleRow = new JSONArray();
                                            for (int j = 0; j < headers.length(); j++) {
                                                singleRow.put(dataAsArray.getJSONObject(i).get(headers.getString(j)));
                                            }
                                            tableData.put(singleRow);
                                        }
                                        popupData.put("DATA", tableData);
                                        rowData.put("COLUMN_DATA", popupData);
                                    } else {
                                        rowData.put("COLUMN_DATA", dataSet.getValue(columAlias));
                                    }
                                } else {
                                    rowData.put("COLUMN_DATA", dataSet.getValue(columAlias));
                                }
                            } else if (columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") || columName.equalsIgnoreCase("LAST_LOGON_TIME")) {
                                rowData.put("COLUMN_DATA", (dataSet.getValue(columAlias) != null ? dataSet.getValue(columAlias) : rb.getString("o365.reports.inactive.never_logged_on")));
                            } else if (columName.equalsIgnoreCase("DOMAIN")) {
                                rowData.put("COLUMN_DATA", rb.getString("o365.reports.traffic.organization_level"));
                            } else {
                                rowData.put("COLUMN_DATA", "-");
                            }

                            rows.put(rowData);
                        }

                        // ROW_INDEX counts from 0 within this page, not across the whole result.
                        rowDetails.put("ROW_INDEX", k);
                        rowDetails.put("COLUMNS", rows);
                        allRows.put(rowDetails);
                        k++;
                    }

                    // END_COUNT is the start offset plus the rows read: page 3 of 45 rows at 20
                    // per page gives 40 + 5 = 45.
                    navigation.put("END_COUNT", size != 0 ? (((count * page) - count) + k) : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtil.safeClose(connection, dataSet);
                }
            }

            // These keys are always present in the reply, even when no generation exists or the
            // license check failed; ROWS is then empty.
            data.put("SELECTED_ACCOUNT", accntId);
            data.put("ROWS", allRows);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
            data.put("DISPLAY_NAME", reportRow.get("DISPLAY_NAME"));
            logger.log(Level.FINE, "is reportid::" + reportId + " Running::" + isReportRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Tells whether the report has a TIME_PERIOD UI component. Such reports keep graph and table
     * generations apart and only this user's running entries are checked; failures count as false.
     */
    private static boolean hasUserDependentInput(Long reportId) {
        boolean hasUserDependentInput = false;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportUIComponents"));
            Criteria crit = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), "TIME_PERIOD", QueryConstants.EQUAL, false));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportUIComponents", "*"));
            query.addSortColumn(new SortColumn("O365ReportUIComponents", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            hasUserDependentInput = !dObj.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasUserDependentInput;
    }

    /**
     * Combines every criteria source of a request with AND, in this order: business hours, grid
     * filters, search, UPN domains, database filters (requested or defaults), hidden filters, and
     * the saved report's stored filter. Each source is skipped when it yields null. Returns null
     * when columns are empty or nothing applies.
     */
    public static Criteria getReportCriteria(Long reportId, JSONObject requestDetails, DataObject columns) {
        Criteria queryCriteria = null;
        try {
            // A null columns argument is replaced by a fresh read, so callers without the metadata
            // can still use this method.
            if (columns == null) {
                columns = ReportsActionHandler.getColumnObjt((Long) requestDetails.get("REPORT_ID"));
            }
            if (!columns.isEmpty()) {

                if (requestDetails.has("IS_BUSINESS_HOURS")) {
                    // queryCriteria is still null here, so getBusinessHoursCriteria returns the
                    // business-hours condition alone.
                    Criteria filterCrit = getBusinessHoursCriteria(queryCriteria, requestDetails, columns);
                    if (filterCrit != null) {
                        if (queryCriteria != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        } else {
                            queryCriteria = filterCrit;
                        }
                    }
                }
                if (requestDetails.has("IS_FILTER") && (requestDetails.getBoolean("IS_FILTER"))) {
                    JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                    Criteria filterCrit = getFilterCriteria(reportId, filterArray, columns);
                    if (filterCrit != null) {
                        if (queryCriteria != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        } else {
                            queryCriteria = filterCrit;
                        }
                    }
                }

                if (requestDetails.has("IS_SEARCH") && (requestDetails.getBoolean("IS_SEARCH"))) {
                    Criteria filterCrit = getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"), columns);
                    if (filterCrit != null) {
                        if (queryCriteria != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        } else {
                            queryCriteria = filterCrit;
                        }
                    }
                }

                // UPN_FILTER is JSON text, not an object; without COLUMN_IDS it is ignored, and
                // without DELEGATED_DOMAINS getUPNFilter adds nothing.
                if (requestDetails.has("UPN_FILTER")) {
                    JSONObject upnFilter = new JSONObject(requestDetails.getString("UPN_FILTER"));
                    if (upnFilter.has("COLUMN_IDS")) {
                        JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
                        JSONArray delegatedDomains = null;
                        if (upnFilter.has("DELEGATED_DOMAINS")) {
                            delegatedDomains = upnFilter.getJSONArray("DELEGATED_DOMAINS");
                        }
                        Criteria upnCrit = getUPNFilter(delegatedDomains, columnIds, columns, upnFilter.optBoolean("IS_DOMAIN"));
                        if (upnCrit != null) {
                            if (queryCriteria != null) {
                                queryCriteria = queryCriteria.and(upnCrit);
                            } else {
                                queryCriteria = upnCrit;
                            }
                        }
                    }
                }

                // Requested database filters replace the report's defaults entirely; an empty
                // DB_FILTER_ARRAY adds nothing and does not fall back to the defaults.
                if (requestDetails.has("IS_DB_FILTER") && (requestDetails.getBoolean("IS_DB_FILTER"))) {
                    JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                    if (dbFilterCriteria.length() > 0) {
                        Criteria filterCrit = getDBFilterCriteria(reportId, dbFilterCriteria, columns);
                        if (filterCrit != null) {
                            if (queryCriteria != null) {
                                queryCriteria = queryCriteria.and(filterCrit);
                            } else {
                                queryCriteria = filterCrit;
                            }
                        }
                    }
                } else {
                    Criteria filterCrit = checkDefaultDBCriteria(reportId, columns);
                    if (filterCrit != null) {
                        if (queryCriteria != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        } else {
                            queryCriteria = filterCrit;
                        }
                    }
                }
                Criteria hiddenCriteria = null;
                // Hidden filters apply to every request of the report, whatever the other inputs.
                hiddenCriteria = getHiddenCriteria(reportId, columns);
                if (queryCriteria != null && hiddenCriteria != null) {
                    queryCriteria = queryCriteria.and(hiddenCriteria);
                } else if (hiddenCriteria != null) {
                    queryCriteria = hiddenCriteria;
                }
                logger.fine("Hidden Crit=" + hiddenCriteria);
                // IS_SAVED_REPORT must be present; getBoolean throws without it, and the outer
                // catch then returns the criteria built so far without the saved filter.
                if (requestDetails.getBoolean("IS_SAVED_REPORT")) {
                    try {
                        // The saved filter is looked up by REPORT_ID alone with a non-null
                        // DB_FILTER_VALUE, and the first such row is used; its JSON array goes
                        // through the same getFilterCriteria as grid filters.
                        Criteria fil = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                        fil = fil.and(new Criteria(Column.getColumn("O365ReportCustomParams", "DB_FILTER_VALUE"), null, QueryConstants.NOT_EQUAL));
                        DataObject customReport = CommonUtil.getPersistence().get("O365ReportCustomParams", fil);
                        if (!customReport.isEmpty()) {
                            Row customParamsRow = customReport.getFirstRow("O365ReportCustomParams");
                            String filterText = (String) customParamsRow.get("DB_FILTER_VALUE");
                            JSONArray filterArray = new JSONArray(filterText);
                            Criteria filterCrit = getFilterCriteria(reportId, filterArray, columns);
                            if (filterCrit != null) {
                                if (queryCriteria != null) {
                                    queryCriteria = queryCriteria.and(filterCrit);
                                } else {
                                    queryCriteria = filterCrit;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queryCriteria;
    }

    /**
     * Builds the database filter a report applies when the request brings none, from the defaults
     * of its UI components, and hands the resulting filter array to getDBFilterCriteria. Returns
     * null when there are no components or nothing applies.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId, DataObject columns) {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);
        Criteria c = null;
        try {
            if (uiComponents != null) {
                JSONArray filterArray = new JSONArray();
                for (int i = 0; i < uiComponents.length(); i++) {
                    JSONObject componentModel = uiComponents.getJSONObject(i);

                    JSONObject filter = new JSONObject();
                    JSONObject filter1 = new JSONObject();
                    filter.put("COLUMN_ID", String.valueOf(componentModel.optLong("COLUMN_ID")));
                    filter.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                    filter.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));

                    // A COUNT component adds two entries: the default value with condition 0, then
                    // a copy with a null value and condition 1. getDBFilterCriteria turns the null
                    // into comparator 0, so the default filter is ORed with a comparator-0 test on
                    // null.
                    if (componentModel.has("COUNT") && componentModel.getBoolean("COUNT")) {
                        filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                        filter.put("FILTER_CONDITION", 0);
                        // The first entry is added as a copy because the same filter object is
                        // changed and added again just after.
                        filterArray.put(new JSONObject(filter.toString()));
                        filter.put("FILTER_VALUE", JSONObject.NULL);
                        filter.put("FILTER_CONDITION", 1);
                        filterArray.put(filter);
                    } else if (componentModel.has("DB_TIME_PERIOD") && componentModel.getBoolean("DB_TIME_PERIOD")) {
                        JSONObject dateObject = new JSONObject();
                        // DEFAULT_VALUE is a number of days, and getLong keeps the product in long
                        // arithmetic; 7 days is 604,800,000 ms before now.
                        dateObject.put("START_DATE", System.currentTimeMillis() - (componentModel.getLong("DEFAULT_VALUE") * 24 * 60 * 60 * 1000));
                        dateObject.put("END_DATE", System.currentTimeMillis());

                        filter.put("FILTER_VALUE", dateObject.toString());
                        filter.put("FILTER_CONDITION", 0);
                        filterArray.put(filter);
                    } else if (componentModel.optBoolean("HIDDEN_FILTER") || componentModel.optBoolean("HIDDEN_FILTER_AND")) {
                        // A non-empty DEFAULT_VALUE becomes FILTER_VALUE; otherwise none is set
                        // and getDBFilterCriteria treats the value as null under comparator 0.
                        // Hidden components always use condition 1.
                        if (componentModel.optString("DEFAULT_VALUE") != null && !componentModel.optString("DEFAULT_VALUE").toString().isEmpty() && componentModel.optString("DEFAULT_VALUE").toString() != "") {
                            filter.put("FILTER_VALUE", componentModel.optString("DEFAULT_VALUE"));
                        } else {
                            filter.remove("FILTER_VALUE");
                        }
                        filter.put("FILTER_CONDITION", 1);
                        filterArray.put(filter);
                    } else if (componentModel.optBoolean("DUPLICATE")) {
                        // DUPLICATE and EMPTY use the user's last selected attributes; with none
                        // selected no entry is added.
                        JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
                        JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                        if (colSelect.length() > 0) {
                            String colId = colSelect.toString();
                            // The brackets of the array text are cut off, so [12] becomes "12",
                            // the form read by the single-column branch.
                            filter1.put("COLUMN_ID", colId.substring(1, colId.length() - 1));
                            filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                            filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                            filterArray.put(filter1);
                        }

                    } else if (componentModel.optBoolean("EMPTY")) {
                        JSONObject uicomp = ReportsActionHandler.getLastSelectedAttributes(reportId);
                        JSONArray colSelect = (JSONArray) uicomp.get("COLUMNS_SELECTED");
                        if (colSelect.length() > 0) {
                            // EMPTY keeps the bracketed array text, which the EMPTY branch of
                            // getDBFilterCriteria parses as a JSON array; choice AND requires
                            // every selected column to be empty.
                            filter1.put("COLUMN_ID", colSelect.toString());
                            filter1.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                            filter1.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                            filter1.put("COMPONENT_CHOICE", "AND");
                            filterArray.put(filter1);
                        }

                    }
                }
                c = getDBFilterCriteria(reportId, filterArray, columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Stores the date range picked for a report, per report, user and account, in
     * CMDLET_PARAM_VALUE. Existing rows are overwritten, and a new row is created only when
     * DATE_PICKED is present. The single update at the end writes either case; without DATE_PICKED
     * nothing changes.
     */
    public static void setCustomParams(Long reportId, Long userId, Long accountId, JSONObject json) {
        Criteria crit = new Criteria(Column.getColumn("O365ReportCustomParams", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "USER_ID"), userId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomParams", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));

        try {
            DataObject obj = CommonUtil.getPersistence().get("O365ReportCustomParams", crit);
            if (!obj.isEmpty()) {
                Iterator iterator = obj.getRows("O365ReportCustomParams");
                while (iterator.hasNext()) {
                    Row customParamsRow = (Row) iterator.next();
                    if (json.has("DATE_PICKED")) {
                        customParamsRow.set("CMDLET_PARAM_VALUE", updateDatePick(json, userId.longValue()));
                        obj.updateRow(customParamsRow);
                    }
                }
            } else {
                Row row = new Row("O365ReportCustomParams");
                if (json.has("DATE_PICKED")) {
                    row.set("USER_ID", userId);
                    row.set("REPORT_ID", reportId);
                    row.set("O365_ACCOUNT_ID", accountId);
                    row.set("CMDLET_PARAM_VALUE", updateDatePick(json, userId.longValue()));
                    obj.addRow(row);
                }
            }
            CommonUtil.getPersistence().update(obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DATE_PICKED is JSON text with START_DATE and END_DATE as millisecond strings.
     * ComponentUtils.getUTCMillisFromDatePicker converts each for the user, and the result is
     * formatted in UTC as "StartDate <start> -EndDate <end>" with the pattern shown. Returns an
     * empty string when DATE_PICKED is absent or parsing fails.
     */
    public static String updateDatePick(JSONObject json, long userId) {
        String date = "";
        try {
            if (json.has("DATE_PICKED")) {
                JSONObject datePicked = new JSONObject();
                String value = json.getString("DATE_PICKED");
                datePicked = new JSONObject(value);
                logger.log(Level.FINE, "Date Picked:" + datePicked);
                String startDate = datePicked.getString("START_DATE");
                String endDate = datePicked.getString("END_DATE");

                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss a");
                sdf1.setTimeZone(new SimpleTimeZone(0, "UTC"));

                Date date1 = new Date(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(startDate)));
                Date date2 = new Date(ComponentUtils.getUTCMillisFromDatePicker(userId, Long.parseLong(endDate)));
                date = "StartDate " + sdf1.format(date1).toString() + " -EndDate " + sdf1.format(date2).toString();
                logger.log(Level.FINE, "Final Date parameters:StartDate " + sdf1.format(date1).toString() + " -EndDate " + sdf1.format(date2).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the graph model linked to a report, for offering it on the dashboard. For an
     * integrated product, or when no model is linked, the object is empty. Only the first matching
     * row is used; ALLOW_ADD is false when the current user already has that model on the
     * dashboard, and HAS_INPUT comes from DashboardHandler.hasTimePeriodInput.
     */
    public static JSONObject getGraphModelForReport(Long repId) throws Exception {
        JSONObject model = new JSONObject();
        Long modelId = -1l;
        Connection connection = null;
        DataSet dataset = null;
        try {

            if (ProductHandler.isIntegratedProduct) {
                return model;
            }

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            Table table = Table.getTable("O365ReportGraphs");
            SelectQuery query = new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("O365ReportGraphs"), Table.getTable("O365GraphModels"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            join = new Join(Table.getTable("O365GraphModels"), Table.getTable("O365GraphModelsVsReports"), new String[]{"GRAPH_MODEL_ID"}, new String[]{"GRAPH_MODEL_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            Criteria c = new Criteria(Column.getColumn("O365GraphModelsVsReports", "REPORT_ID"), repId, QueryConstants.EQUAL);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("O365ReportGraphs", "GRAPH_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("O365GraphModels", "NAME"));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            if (dataset.next()) {
                modelId = (Long) dataset.getValue("GRAPH_MODEL_ID");
                model.put("model_id", modelId);
                model.put("display_name", rb.getString(dataset.getValue("NAME").toString()));
                Criteria crit = new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), AuthUtil.getUserCredential().getUserId(), QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL));
                DataObject cols = CommonUtil.getPersistence().get("O365DashboardGraphs", crit);
                if (!cols.isEmpty()) {
                    model.put("ALLOW_ADD", false);
                } else {
                    model.put("ALLOW_ADD", true);
                }
                model.put("HAS_INPUT", DashboardHandler.hasTimePeriodInput(modelId.longValue()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            DBUtil.safeClose(connection, dataset);
        }
        return model;
    }

    /**
     * Returns the current user's selected attributes for a report: COLUMNS_SELECTED holds their
     * column ids and NAMES_SELECTED their localized display names joined by commas. Without a
     * logged-in credential, or on failure, the object is empty or only partly filled;
     * checkDefaultDBCriteria reads COLUMNS_SELECTED from it.
     */
    public static JSONObject getLastSelectedAttributes(Long reportId) {
        JSONObject dataModel = new JSONObject();
        if (AuthUtil.getUserCredential() != null) {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray colIds = null;
            String colNames = "";
            DataSet dataSet = null;
            Connection connection = null;
            {
                try {
                    ADSResourceBundle rb = I18N.getInstance().getBundle();
                    Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
                    crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "IS_ATTRIB_SELECTED"), true, QueryConstants.EQUAL));
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    connection = relationalAPI.getConnection();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportCustomColumns"));
                    String[] columnList = {"COLUMN_ID"};
                    String[] columnList1 = {"COLUMN_DISPLAY_NAME"};
                    query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportCustomColumns", columnList));
                    query.addSelectColumns(DBUtil.getSelectColumnList("O365ReportColumnDetails", columnList1));
                    query.setCriteria(crit);
                    // The left join supplies COLUMN_DISPLAY_NAME for each selected column; the
                    // names are translated through the bundle before being joined.
                    Join joinTables = new Join("O365ReportCustomColumns", "O365ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.LEFT_JOIN);
                    query.addJoin(joinTables);
                    dataModel = new JSONObject();
                    dataSet = relationalAPI.executeQuery(query, connection);
                    colIds = new JSONArray();
                    while (dataSet.next()) {
                        colIds.put(dataSet.getLong("COLUMN_ID"));
                        if (colNames.isEmpty()) {
                            colNames = rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                        } else {
                            colNames = colNames + "," + rb.getString(dataSet.getString("COLUMN_DISPLAY_NAME"));
                        }
                    }
                    dataModel.put("COLUMNS_SELECTED", colIds);
                    dataModel.put("NAMES_SELECTED", colNames);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtil.safeClose(connection, dataSet);
                }
                return dataModel;
            }

        }
        return dataModel;
    }

    /**
     * Collects the REPORT_IDs of every report whose O365_SERVICE is licensed under REPORTS in
     * moduleVsService. Without a REPORTS entry the lookup is null, the exception is printed, and
     * an empty set is returned.
     */
    public static HashSet supportedReports() {
        HashSet reports = new HashSet();
        try {
            HashSet reportSet = LicenseHandler.moduleVsService.get("REPORTS");
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "O365_SERVICE"), reportSet.toArray(), QueryConstants.IN);
            DataObject dataObject = CommonUtil.getPersistence().get("O365Reports", criteria);

            if (dataObject.size("O365Reports") > 0) {
                Iterator<Row> iterator = dataObject.getRows("O365Reports");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    reports.add(row.get("REPORT_ID"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return reports;
    }
}
