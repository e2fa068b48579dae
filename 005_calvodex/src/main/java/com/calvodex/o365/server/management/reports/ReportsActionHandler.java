/*
 * Serves report pages for a management task: getReport reads a stored generation of a report,
 * builds a SelectQuery over the report's base table and its configured joins, and returns one page
 * of formatted rows as JSON together with navigation and status details. The query criteria are
 * added in a fixed order: account or generation id, MANAGED flags on some joins, UI filters,
 * search entries, delegated-domain matches, DB filters or their defaults, task values, a
 * search-box string, and last the report's hidden filters. Most criteria builders turn a COLUMN_ID
 * into a table and column through O365ReportColumnDetails rows. getTotalCount runs the query
 * before a page range and sort are set, so it can size the paging. customizeColumns stores a
 * user's per-column visibility and order, and getReport reads that order back as column indexes.
 */
package com.calvodex.o365.server.management.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and share only the logger. Each call gets its own persistence lookups and
 * its own RelationalAPI connection.
 */
public class ReportsActionHandler extends Thread {
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Passes the task's dependency details for the report straight through, with only a debug log.
     * getReport calls the same TaskUtils method itself and picks out the entries flagged
     * IS_IDENTITY_ATTRIB.
     */
    public static JSONArray getColumnParams(Long reportId, Long userId, Long taskId) {
        JSONArray cols = TaskUtils.getReportDependencyDetails(taskId, reportId, false);
        logger.log(Level.FINE, "get Col paramns return...:{0}", cols);
        return cols;
    }

    /**
     * Merges a user's column layout for one report into O365ReportCustomColumns. Each COLUMNS
     * entry either updates the user's existing row for that column or adds a new row. All changes
     * are written in one update at the end.
     */
    public static void customizeColumns(Long reportId, Long userId, JSONObject json) {
        try {
            // COLUMNS must be present. Without it getJSONArray throws into the outer catch and
            // nothing is written.
            JSONArray columns = json.getJSONArray("COLUMNS");
            Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            // The user's rows are loaded once, so the loop can look up, change or add rows in
            // memory before the single persistence update.
            DataObject customColumns = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
            Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
            for (int i = 0; i < columns.length(); i++) {
                try {
                    JSONObject column = columns.getJSONObject(i);
                    // The casts require COLUMN_ID and INDEX to arrive as Integer and VISIBLE as
                    // Boolean. Any other type throws inside the inner try, so that one entry is
                    // skipped while the rest are still saved.
                    Long columnId = Long.parseLong(((Integer) column.get("COLUMN_ID")).toString());
                    Boolean visible = (Boolean) column.get("VISIBLE");
                    Long columnIndex = Long.parseLong(((Integer) column.get("INDEX")).toString());
                    Row customColumnRow = null;
                    // The row lookup is made only when the user already has rows. An empty set
                    // leaves customColumnRow null and sends every entry to the add branch.
                    if (!customColumns.isEmpty()) {
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                        customColumnRow = customColumns.getRow("O365ReportCustomColumns", cnew);
                    }
                    if (customColumnRow != null) {
                        customColumnRow.set("IS_VISIBLE", visible);
                        customColumnRow.set("COLUMN_INDEX", columnIndex);
                        customColumns.updateRow(customColumnRow);
                    } else {
                        // A new row carries both report and user ids, so that later reads keyed on
                        // the pair, as in getReport, find it.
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
            // This one call writes both the updated and the added rows. If it throws, the error is
            // only printed.
            CommonUtil.getPersistence().update(customColumns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns only the report's rows with IS_HIDDEN false, so the filter, search and UPN builders
     * can resolve only visible columns. Returns null if the lookup throws, and those callers then
     * fail inside their own try blocks.
     */
    public static DataObject getColumnObjt(Long reportId) {
        DataObject columns = null;
        try {
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            critC = critC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_HIDDEN"), false, QueryConstants.EQUAL));
            columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Builds criteria from UI filter entries. Each entry names a column by FILTER_COLUMN_ID, given
     * as a string. DataHandler.getReverseCustomData turns its FILTER_VALUE into one or more stored
     * values, and the entry matches when any of them matches. Returns null for an empty array. If
     * anything throws, it returns the criteria built up to that point.
     */
    public static Criteria getFilterCriteria(Long reportId, JSONArray filterArray) {
        Criteria filterCrit = null;
        try {

            DataObject columns = getColumnObjt(reportId);
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);
                Long colId = Long.parseLong((String) filter.get("FILTER_COLUMN_ID"));
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                String filterTable = "";
                String filterCol = "";
                Long dataType = 1L;
                // Keeps the last matching row. If the id is not a visible column of the report,
                // the table and column stay empty and the data type stays 1.
                for (Iterator iterator = columns.getRows("O365ReportColumnDetails", cf); iterator.hasNext();) {
                    Row filR = (Row) iterator.next();
                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                    dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                }
                Object[] filVal = DataHandler.getReverseCustomData(filterTable, filterCol, dataType, filter.get("FILTER_VALUE"));
                int criteriaType = Integer.parseInt((String) filter.get("FILTER_CRITERIA"));
                Criteria reverseFilter = null;
                for (int j = 0; j < filVal.length; j++) {
                    int filterType = criteriaType;
                    // A converted value that is an empty string is compared with code 0 in place
                    // of the requested FILTER_CRITERIA.
                    if (filVal[j] != null && (filVal[j] == "" || filVal[j].toString().isEmpty())) {
                        filterType = 0;
                    }
                    // For codes 2 and 3 the value is wrapped in asterisks, so "abc" becomes
                    // "*abc*". The change is made in place in filVal.
                    if (filterType == 2 || filterType == 3) {
                        filVal[j] = ("*" + filVal[j].toString() + "*");
                    }
                    if (reverseFilter == null) {
                        reverseFilter = new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false);
                    } else {
                        reverseFilter = reverseFilter.or(new Criteria(Column.getColumn(filterTable, filterCol), filVal[j], filterType, false));
                    }
                }
                // The first entry's FILTER_CONDITION is ignored. For later entries, 0 ANDs, 1 ORs,
                // and any other value or a missing key drops the entry. For example, entries A, B
                // with 0 and C with 1 give (A AND B) OR C.
                if (filterCrit == null) {
                    filterCrit = reverseFilter;
                } else {
                    if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 0) {
                        filterCrit = filterCrit.and(reverseFilter);
                    } else if (filter.has("FILTER_CONDITION") && Integer.parseInt((String) filter.get("FILTER_CONDITION")) == 1) {
                        filterCrit = filterCrit.or(reverseFilter);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterCrit;
    }

    /**
     * Builds criteria from DB filter entries, whose COLUMN_ID is a string. Unlike
     * getFilterCriteria, the value is used as given, with no reverse conversion, and each entry
     * becomes exactly one comparison. checkDefaultDBCriteria builds its entries in this same
     * format.
     */
    public static Criteria getDBFilterCriteria(Long reportId, JSONArray filterArray) {
        Criteria filterCrit = null;
        try {
            DataObject columns = getColumnObjt(reportId);
            for (int i = 0; i < filterArray.length(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);
                Long colId = Long.parseLong((String) filter.get("COLUMN_ID"));
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                String filterTable = "";
                String filterCol = "";
                // Resolves the id among the visible columns only. An unknown id leaves the table
                // and column names empty.
                for (Iterator iterator = columns.getRows("O365ReportColumnDetails", cf); iterator.hasNext();) {
                    Row filR = (Row) iterator.next();
                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                }
                // The comparator code defaults to 0 when FILTER_CRITERIA is absent.
                int filCriteria = filter.optInt("FILTER_CRITERIA", 0);
                Object filVal = filter.opt("FILTER_VALUE") == JSONObject.NULL ? null : filter.opt("FILTER_VALUE");
                // A COUNT component overrides FILTER_CRITERIA: code 6 when the component is named
                // WITHIN, code 4 otherwise.
                if (filter.optString("COMPONENT_TYPE").equalsIgnoreCase("COUNT")) {
                    if (filter.optString("COMPONENT_NAME").equalsIgnoreCase("WITHIN")) {
                        filCriteria = 6;
                    } else {
                        filCriteria = 4;
                    }
                }
                // A missing value or a JSON null forces code 0, even for COUNT components.
                if (filVal == null) {
                    filCriteria = 0;
                }
                // Only FILTER_CONDITION 0 ANDs. Any other value, or none, ORs, so no entry is ever
                // dropped. For example, A, B with 0 and C with no condition give (A AND B) OR C.
                Boolean isAnd = filter.has("FILTER_CONDITION") && filter.getInt("FILTER_CONDITION") == 0;
                if (filterCrit == null) {
                    filterCrit = new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false);
                } else {
                    if (isAnd) {
                        filterCrit = filterCrit.and(new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                    } else {
                        filterCrit = filterCrit.or(new Criteria(Column.getColumn(filterTable, filterCol), filVal, filCriteria, false));
                    }
                }
                logger.log(Level.FINE, "filter criteria::" + filterCrit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filterCrit;
    }

    /**
     * Builds criteria from search entries. Every entry must match, and within an entry any of the
     * values from getReverseCustomData may match. Returns null for an empty array.
     */
    public static Criteria getSearchCriteria(Long reportId, JSONArray searchArray) {
        Criteria searchCrit = null;
        try {
            DataObject columns = getColumnObjt(reportId);
            for (int i = 0; i < searchArray.length(); i++) {
                JSONObject search = searchArray.getJSONObject(i);
                // COLUMN_ID goes through toString, so it may arrive as either a number or a
                // string.
                Long colId = Long.parseLong(search.get("COLUMN_ID").toString());
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                String searchTable = "";
                String searchCol = "";
                Long dataType = 1L;
                for (Iterator iterator = columns.getRows("O365ReportColumnDetails", cf); iterator.hasNext();) {
                    Row filR = (Row) iterator.next();
                    searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    dataType = (Long) filR.get("COLUMN_DATA_TYPE");
                }
                Object[] val = DataHandler.getReverseCustomData(searchTable, searchCol, dataType, search.get("SEARCH_VALUE"));
                Criteria reverseCriteria = null;
                for (int j = 0; j < val.length; j++) {
                    int queryCond;
                    // Each converted search value is compared with code 12. An empty converted
                    // value uses code 0 instead, and all of an entry's values are ORed.
                    queryCond = 12;
                    if (val[j] != null && (val[j] == "" || val[j].toString().isEmpty())) {
                        queryCond = 0;
                    }
                    if (reverseCriteria == null) {
                        reverseCriteria = new Criteria(Column.getColumn(searchTable, searchCol), val[j], queryCond, false);
                    } else {
                        reverseCriteria = reverseCriteria.or(new Criteria(Column.getColumn(searchTable, searchCol), val[j], queryCond, false));
                    }
                }
                // Entries are always ANDed. Two entries on name and city give (name values ORed)
                // AND (city values ORed).
                if (searchCrit == null) {
                    searchCrit = reverseCriteria;
                } else {
                    searchCrit = searchCrit.and(reverseCriteria);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchCrit;
    }

    /**
     * Turns the report's O365ReportHiddenFilters rows into criteria. reportColumnDetailsDO must
     * hold a row for every COLUMN_ID those filters use, including hidden columns.
     */
    private static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO) {
        JSONArray components = null;
        Criteria hiddenCrit = null;
        Criteria tempCrit = null;
        try {
            Criteria crit = null;
            // With a null reportId no criteria is set on the query.
            if (reportId != null) {
                crit = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
            // Sorting by ORDER_ID ascending matters because the grouping below depends on the
            // order of the rows.
            query.addSortColumn(new SortColumn("O365ReportHiddenFilters", "ORDER_ID", true));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                components = new JSONArray();
                for (Iterator iterator = dObj.getRows("O365ReportHiddenFilters"); iterator.hasNext();) {
                    JSONObject componentDataModel = new JSONObject();
                    Row comRow = (Row) iterator.next();
                    // Each row becomes a JSON object holding all its columns. A row's
                    // COMPONENT_TYPE value is also added as a key set to true.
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

                    // The id is cast straight to Long because it comes from the persistence row,
                    // not from client JSON.
                    Long colId = (Long) filter.get("COLUMN_ID");
                    Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), colId, QueryConstants.EQUAL);
                    String filterTable = "";
                    String filterCol = "";
                    // A COLUMN_ID with no matching row gives null here, and the next line then
                    // throws into the catch below.
                    Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
                    filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    int filCriteria = filter.optInt("COMPARATOR", 0);
                    Object filVal = filter.opt("VALUE");

                    // Comparators 16 and 17 become codes 0 and 1 against an empty string,
                    // replacing whatever VALUE held.
                    if (filCriteria == 16) {
                        filCriteria = 0;
                        filVal = "";
                    } else if (filCriteria == 17) {
                        filCriteria = 1;
                        filVal = "";
                    }

                    Column filCol = Column.getColumn(filterTable, filterCol);
                    // Consecutive filters are ORed into an open group. A filter with
                    // HIDDEN_FILTER_AND true closes that group, ANDs it into hiddenCrit and starts
                    // a new group; the first filter's flag is never read. For example, A, B with
                    // the flag and C without give A AND (B OR C).
                    if (tempCrit == null) {
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
                        if (hiddenCrit != null) {
                            // The group is cloned before it is combined, and tempCrit is replaced
                            // right after rather than extended.
                            hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
                        } else {
                            hiddenCrit = (Criteria) tempCrit.clone();
                        }
                        tempCrit = new Criteria(filCol, filVal, filCriteria, false);
                    } else {
                        tempCrit = tempCrit.or(new Criteria(filCol, filVal, filCriteria, false));
                    }
                }
                // Closes the last open group. With a single filter, hiddenCrit is just that
                // filter's criteria.
                if (hiddenCrit != null && tempCrit != null) {
                    hiddenCrit = hiddenCrit.and(tempCrit);
                } else if (tempCrit != null) {
                    hiddenCrit = tempCrit;
                }
            }

        } catch (Exception e) {
            // On failure, hiddenCrit is returned as it stood. The open group in tempCrit is not
            // included.
            e.printStackTrace();
        }

        return hiddenCrit;
    }

    /**
     * Builds criteria that match report rows whose chosen columns end in one of the delegated
     * domains. The column ids are resolved among the report's visible columns.
     */
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, Long reportId) {
        Criteria hiddenCrit = null;
        try {
            DataObject reportColumnDetailsDO = getColumnObjt(reportId);

            for (int i = 0; i < columns.length(); i++) {
                Long columnId = columns.getLong(i);
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", cf);
                // Ids that are not visible columns of the report are skipped silently.
                if (filR != null) {
                    String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                    String filterCol = (String) filR.get("RESULT_COLUMN_NAME");

                    Column filCol = Column.getColumn(filterTable, filterCol);
                    Criteria tempCrit = null;

                    for (int iter = 0; iter < domains.length(); iter++) {
                        // Each domain is matched with "@" in front, so the value must end with
                        // that domain right after the at sign.
                        Criteria criteria = new Criteria(filCol, "*@" + domains.getString(iter), QueryConstants.LIKE, false);
                        if (tempCrit == null) {
                            tempCrit = criteria;
                        } else {
                            tempCrit = tempCrit.or(criteria);
                        }
                    }

                    // Columns are ORed with each other just like the domains. For example, columns
                    // X and Y with domains a.org and b.org give four LIKE tests joined by OR. The
                    // result is null when no domains are given or no column resolves.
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
     * Produces one page of a report for a user and account. requestDetails must carry REPORT_ID,
     * O365_ACCOUNT_ID, USER_ID and TASK_ID as Long values, plus IS_REAL_TIME, PAGE and
     * IS_ASCENDING. columnParms lists the columns to select with their table, column and
     * COLUMN_ID. The result holds PREV_REPORT_AVAILABLE, ROWS, NAVIGATION, IS_REPORT_RUNNING and
     * REPORT_STATUS.
     */
    public static JSONObject getReport(JSONObject requestDetails, JSONArray columnParms) {
        JSONObject data = new JSONObject();
        JSONArray allRows = new JSONArray();
        JSONObject navigation = new JSONObject();
        try {
            Long reportId = (Long) requestDetails.get("REPORT_ID");
            Long accntId = (Long) requestDetails.get("O365_ACCOUNT_ID");
            Long userId = (Long) requestDetails.get("USER_ID");
            Long taskId = (Long) requestDetails.get("TASK_ID");

            // Only columns flagged IS_IDENTITY_ATTRIB are kept. Their values are later joined into
            // each row's SERVER_VALUE.
            JSONArray dependantColumns = TaskUtils.getReportDependencyDetails(taskId, reportId, false);
            ArrayList<Long> depedantColIds = new ArrayList<Long>(dependantColumns.length());
            for (int dColItr = 0; dColItr < dependantColumns.length(); dColItr++) {
                JSONObject dCol = dependantColumns.getJSONObject(dColItr);
                if (dCol.getBoolean("IS_IDENTITY_ATTRIB")) {
                    depedantColIds.add(dCol.getLong("COLUMN_ID"));
                }
            }
            logger.log(Level.FINE, "Dependant Columns" + depedantColIds.toString());
            logger.log(Level.FINE, "Dependant Column Aaa" + dependantColumns.toString());

            ADSResourceBundle rb = I18N.getInstance().getBundle();

            Boolean isReportRunning = false;
            // A real-time request starts the report through ReportHandler and counts as running
            // without consulting the running map.
            if (requestDetails.getBoolean("IS_REAL_TIME")) {
                ReportHandler.executeReport(requestDetails);
                isReportRunning = true;
            } else {

                try {
                    // The running map is nested by user id, then account id, then the key reportId
                    // + "_REPORT". Any exception while reading it is logged and treated as not
                    // running.
                    JSONObject userReport = (AbstractListener.reportsRunning.has(userId.toString()) ? (JSONObject) AbstractListener.reportsRunning.get(userId.toString()) : null);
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
            // Calls a class with the same simple name in another package, hence the full name.
            // GET_PREV_REPORT is passed only when present and true.
            JSONObject repGenDetails = com.calvodex.o365.server.reports.ReportsActionHandler.getReportGenDetails(reportId, userId, accntId, false, null, requestDetails.has("GET_PREV_REPORT") && requestDetails.getBoolean("GET_PREV_REPORT"));
            reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID") : null;
            data.put("PREV_REPORT_AVAILABLE", repGenDetails.optBoolean("PREV_REPORT_AVAILABLE", false));
            JSONObject generatedStatus = new JSONObject();
            // Without a generation id, ROWS stays empty and NAVIGATION is empty. Only the status
            // and the previous-report flag are filled.
            if (reportGenId != null) {
                // Generation status is read only while the report is not running, so a running
                // report returns an empty REPORT_STATUS.
                if (!isReportRunning) {
                    Row genRow;
                    try {

                        genRow = ReportHandler.getGeneratedReportDetails(reportGenId);
                        if (genRow != null) {
                            // The last generated time prefers GENERATION_END_TIME and falls back
                            // to GENERATION_TIME when the end time is null.
                            Long lastGenTime = (genRow.get("GENERATION_END_TIME") != null ? (Long) genRow.get("GENERATION_END_TIME") : (Long) genRow.get("GENERATION_TIME"));
                            if (!genRow.get("STATUS").toString().equalsIgnoreCase("SUCCESS")) {
                                // A generation still marked STARTED while nothing is running is
                                // reported with the interrupted message. Any other non-success
                                // status text is passed on as stored.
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

                // eSTATUS is resolved through the bundle. Then up to one link and one action
                // marker are lifted out of the text into separate keys.
                if (generatedStatus.has("eSTATUS")) {
                    String errorString = rb.getString(generatedStatus.getString("eSTATUS"));
                    // The first anchor's href becomes TROUBLESHOOT_LINK and the whole anchor is
                    // removed. For example, "Failed. <a href='x'>Help</a>" leaves "Failed. " with
                    // link x.
                    String matchString = "<a.*?href=[\",'](.*?)[\",'].*?>.*?<\\/a>";
                    Pattern pat = Pattern.compile(matchString);
                    Matcher m = pat.matcher(errorString);
                    if (m.find()) {
                        generatedStatus.put("TROUBLESHOOT_LINK", m.group(1));
                        errorString = errorString.replace(m.group(), "");
                    }
                    // Handles text like {{action 'open' 'p1' 'x'}}Fix{{/action}}. The quoted
                    // tokens give the action "open" and the parameter "p1". When there are three
                    // or more tokens, the enclosed "Fix" becomes TROUBLESHOOT_TEXT. The marker is
                    // then removed from the message.
                    matchString = "\\{\\{action (.*?)\\}\\}(.*?)\\{\\{\\/action\\}\\}";
                    pat = Pattern.compile(matchString);
                    m = pat.matcher(errorString);
                    if (m.find()) {
                        Matcher tmp = Pattern.compile("'(.*?)'").matcher(m.group(1));
                        JSONArray actionParams = new JSONArray();
                        while (tmp.find()) {
                            actionParams.put(tmp.group(1));
                        }

                        // The action marker must contain at least one quoted token. Otherwise
                        // getString(0) throws to the outer catch.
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
                // Maps each result column name to its COLUMN_ID in columnParms order. The first
                // entry is the fallback sort column, and the iteration order becomes the cell
                // order of every row.
                HashMap<String, Long> allColumns = new LinkedHashMap<String, Long>();
                DataObject reportDetails = ReportHandler.getReportDetails(reportId);
                Row reportRow = reportDetails.getFirstRow("O365Reports");
                String resultCol = (String) reportRow.get("OBJECT_IDENTIFIER_COLUMN_NAME");
                String reportName = (String) reportRow.get("REPORT_NAME");
                String baseTable = (String) reportRow.get("BASE_TABLE_NAME");
                DataObject columnsObject = getColumnObjt((Long) requestDetails.get("REPORT_ID"));
                AttributeHandler.getColumnDetails(reportId, userId, columnsObject);
                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true);
                String queryBaseTable;
                String dataBaseTable;
                // The first entry from getTableDetails decides which table the query starts from.
                JSONObject baseTableObj = tablesArray.getJSONObject(0);
                Long baseType = baseTableObj.getLong("JOIN_TYPE");
                // For join types 2, 4 and -1 the query starts at the result table. Otherwise it
                // starts at the join table, while account ids are still read from the result
                // table.
                if (baseType.equals(2L) || baseType.equals(4L) || baseType.equals(-1L)) {
                    queryBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                } else {
                    queryBaseTable = baseTableObj.getString("JOIN_TABLE_NAME");
                    dataBaseTable = baseTableObj.getString("RESULT_TABLE_NAME");
                }
                Criteria queryCriteria = null;
                // Rows of O365ObjectReportResult are limited to this generation and this account.
                // Other base tables are limited only by account.
                if (queryBaseTable.equalsIgnoreCase("O365ObjectReportResult")) {
                    queryCriteria = new Criteria(Column.getColumn(queryBaseTable, "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL);
                    queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), accntId, QueryConstants.EQUAL));
                } else {
                    queryCriteria = new Criteria((Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID")), accntId, QueryConstants.EQUAL);
                }
                Table table = Table.getTable(queryBaseTable);
                SelectQuery query = new SelectQueryImpl(table);
                // Join type -1 adds no join. Types 1 and 3 join from JOIN_TABLE_NAME to
                // RESULT_TABLE_NAME, types 2 and 4 the other way round. Types 1 and 2 are left
                // joins, types 3 and 4 inner joins.
                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject tableObj = tablesArray.getJSONObject(i);
                    Long joinType = tableObj.getLong("JOIN_TYPE");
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
                        // A join type outside 1 to 4 reaches here with join still null.
                        query.addJoin(join);
                        // Because && binds tighter than ||, MANAGED = true is required for an
                        // O365Mailboxes join unless the report is one of the four mailbox reports
                        // named, and for an O365Users join unless it is one of the five user
                        // reports named.
                        if ((tableName.equalsIgnoreCase("O365Mailboxes") && (!reportName.equalsIgnoreCase("O365_MAILBOXES") && !reportName.equalsIgnoreCase("ROOM_MAILBOXES") && !reportName.equalsIgnoreCase("EQUIPMENT_MAILBOXES") && !reportName.equalsIgnoreCase("USER_WITH_PHOTO")))
                                || tableName.equalsIgnoreCase("O365Users") && (!reportName.equalsIgnoreCase("ALL_USERS") && !reportName.equalsIgnoreCase("DELETED_USERS") && !reportName.equalsIgnoreCase("RECENTLY_DELETED_USER") && !reportName.equalsIgnoreCase("USER_DUPLPICATE_ATTRIBUTE") && !reportName.equalsIgnoreCase("USER_EMPTY_ATTRIBUTE"))) {
                            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL));
                        }
                    }
                }
                // A column name already selected is skipped, even from another table. The first
                // COLUMN_ID seen for that name is kept.
                for (int itr = 0; itr < columnParms.length(); itr++) {
                    JSONObject column = columnParms.getJSONObject(itr);
                    if (!allColumns.containsKey(column.getString("RESULT_COLUMN_NAME"))) {
                        String tableName = column.getString("RESULT_TABLE_NAME");
                        query.addSelectColumn(Column.getColumn(tableName, column.getString("RESULT_COLUMN_NAME")));
                        allColumns.put(column.getString("RESULT_COLUMN_NAME"), column.getLong("COLUMN_ID"));
                    }
                }

                try {
                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    // This connection serves the page query only. getTotalCount opens and closes
                    // its own connection.
                    connection = relationalAPI.getConnection();

                    // UI filters are ANDed only when IS_FILTER is true and getFilterCriteria
                    // returns something.
                    if (requestDetails.has("IS_FILTER") && requestDetails.getBoolean("IS_FILTER")) {
                        JSONArray filterArray = requestDetails.getJSONArray("FILTER_ARRAY");
                        Criteria filterCrit = ReportsActionHandler.getFilterCriteria(reportId, filterArray);
                        if (filterCrit != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        }
                    }

                    if (requestDetails.has("IS_SEARCH") && requestDetails.getBoolean("IS_SEARCH")) {
                        Criteria searchCrit = ReportsActionHandler.getSearchCriteria(reportId, requestDetails.getJSONArray("SEARCH_ARRAY"));
                        if (searchCrit != null) {
                            queryCriteria = queryCriteria.and(searchCrit);
                        }
                    }

                    // UPN_FILTER is a JSON string holding COLUMN_IDS and DELEGATED_DOMAINS. It has
                    // effect only when at least one column id is listed.
                    if (requestDetails.has("UPN_FILTER")) {
                        JSONObject upnFilter = new JSONObject(requestDetails.getString("UPN_FILTER"));
                        JSONArray columnIds = upnFilter.getJSONArray("COLUMN_IDS");
                        if (columnIds.length() > 0) {
                            Criteria upnCrit = getUPNFilter(upnFilter.getJSONArray("DELEGATED_DOMAINS"), columnIds, reportId);
                            if (upnCrit != null) {
                                if (queryCriteria != null) {
                                    queryCriteria = queryCriteria.and(upnCrit);
                                } else {
                                    queryCriteria = upnCrit;
                                }
                            } else if (upnFilter.getJSONArray("DELEGATED_DOMAINS").length() > 0) {
                                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(dataBaseTable, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
                            }
                        }
                    }

                    // Explicit DB filters replace the report's default COUNT filters. The defaults
                    // apply only when IS_DB_FILTER is absent or false.
                    if (requestDetails.has("IS_DB_FILTER") && requestDetails.getBoolean("IS_DB_FILTER")) {
                        JSONArray dbFilterCriteria = requestDetails.getJSONArray("DB_FILTER_ARRAY");
                        Criteria filterCrit = ReportsActionHandler.getDBFilterCriteria(reportId, dbFilterCriteria);
                        if (filterCrit != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        }
                    } else {
                        Criteria filterCrit = checkDefaultDBCriteria(reportId, userId, accntId);
                        if (filterCrit != null) {
                            queryCriteria = queryCriteria.and(filterCrit);
                        }
                    }
                    // Values stored for this task and report are ANDed in on every request,
                    // whatever the client sends.
                    Criteria customCriteria = getTaskCustomCriteria(taskId, reportId);
                    if (customCriteria != null) {
                        queryCriteria = queryCriteria.and(customCriteria);
                    }

                    // SEARCH_STRING is a comma-separated list, matched by
                    // getSearchQueryForColumns.
                    if (requestDetails.has("SEARCH_STRING")) {
                        Criteria searchboxCriteria = getSearchQueryForColumns(reportId, requestDetails.getString("SEARCH_STRING"));
                        if (searchboxCriteria != null) {
                            queryCriteria = queryCriteria.and(searchboxCriteria);
                        }
                    }

                    JSONArray domain = new JSONArray();
                    if (requestDetails.has("DELEGATED_DOMAINS")) {
                        domain = new JSONArray(requestDetails.getString("DELEGATED_DOMAINS"));
                    }

                    // Hidden filters are always ANDed in last. They are read against all column
                    // details of the report, including hidden columns.
                    Criteria hiddenCriteria = getHiddenCriteria(reportId, CommonUtil.getPersistence().get("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL)));
                    if (hiddenCriteria != null) {
                        queryCriteria = queryCriteria.and(hiddenCriteria);
                    }

                    query.setCriteria(queryCriteria);
                    // The PK columns of the report's own base table decide this. A key of more
                    // than one column makes the query DISTINCT before counting and paging.
                    Row baseTableRow = new Row(baseTable);
                    if (baseTableRow.getPKColumns().size() > 1) {
                        query.setDistinct(true);
                    }
                    // Counted before the range is set, so size is the total number of matching
                    // rows, not the page length.
                    int count = ReportsActionHandler.getTotalCount(query);
                    int size = count;
                    // ROW_COUNT is the page length, as an Integer. Without it, count stays equal
                    // to the total, so everything fits on one page.
                    if (requestDetails.has("ROW_COUNT")) {
                        count = (Integer) requestDetails.get("ROW_COUNT");
                    }
                    int page = (Integer) requestDetails.get("PAGE");
                    // A page length of 0 is treated as 1 in these divisions to avoid dividing by
                    // zero.
                    int maxPage = size / (count == 0 ? 1 : count);
                    // Page -1 or a page past the end moves to the last page. For example, size 45
                    // with count 20 gives maxPage 2 and remainder 5, so page 3. Size 40 gives page
                    // 2. Size 0 gives page 1.
                    if (page == -1 || page > maxPage) {
                        if (size % (count == 0 ? 1 : count) == 0) {
                            page = Math.max(maxPage, 1);
                        } else {
                            page = maxPage + 1;
                        }
                    }
                    navigation.put("PAGE", page);
                    // START_COUNT is 1-based. Page 3 with count 20 starts at 41, and an empty
                    // result reports 0.
                    navigation.put("START_COUNT", (size != 0) ? (1 + count * page - count) : 0);
                    navigation.put("TOTAL_COUNT", size);
                    // The range starts at the same 1-based row as START_COUNT and spans count
                    // rows.
                    Range pageRange = new Range(1 + count * page - count, count);
                    query.setRange(pageRange);

                    String sortCol = "";
                    Long sortColId = null;
                    String sortTable = null;
                    Criteria sortC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    boolean isSortAsc;
                    // SORT_COLUMN must be a string id. Without it, the report's IS_DEFAULT_SORT
                    // column is looked up instead.
                    if (requestDetails.has("SORT_COLUMN")) {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), requestDetails.get("SORT_COLUMN"), QueryConstants.EQUAL));
                        sortColId = Long.parseLong((String) requestDetails.get("SORT_COLUMN"));
                    } else {
                        sortC = sortC.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_DEFAULT_SORT"), true, QueryConstants.EQUAL));
                    }
                    DataObject sortObj = CommonUtil.getPersistence().get("O365ReportColumnDetails", sortC);
                    isSortAsc = (Boolean) requestDetails.getBoolean("IS_ASCENDING");
                    if (!sortObj.isEmpty()) {
                        Row sortR = sortObj.getFirstRow("O365ReportColumnDetails");
                        sortCol = (String) sortR.get("RESULT_COLUMN_NAME");
                        sortTable = (String) sortR.get("RESULT_TABLE_NAME");
                        sortColId = (Long) sortR.get("COLUMN_ID");
                        // A default sort column of data type 3 is always sorted descending,
                        // overriding IS_ASCENDING. An explicit SORT_COLUMN keeps the requested
                        // direction.
                        if (!requestDetails.has("SORT_COLUMN") && ((Long) sortR.get("COLUMN_DATA_TYPE")).equals(3L)) {
                            isSortAsc = false;
                        }
                    } else {
                        // With no matching sort row, the first selected column is sorted as if it
                        // lived in the report's base table.
                        sortCol = allColumns.keySet().iterator().next();
                        sortTable = baseTable;

                    }
                    navigation.put("SORT_TYPE", isSortAsc ? "asc" : "desc");
                    navigation.put("SORT_COLUMN_ID", sortColId);
                    SortColumn sort1 = new SortColumn(Column.getColumn(sortTable, sortCol), isSortAsc);
                    query.addSortColumn(sort1);

                    dataSet = relationalAPI.executeQuery(query, connection);
                    Criteria c = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    // All column details of the report are loaded, including hidden ones, because
                    // selected columns are looked up by id for every cell.
                    DataObject columnDetailsDO = CommonUtil.getPersistence().get("O365ReportColumnDetails", c);
                    Criteria critCus = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                    critCus = critCus.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
                    // The user's custom column rows supply COLUMN_INDEX. Columns the user never
                    // customized fall back to the default row's index.
                    DataObject customObj = CommonUtil.getPersistence().get("O365ReportCustomColumns", critCus);
                    int k = 0;
                    while (dataSet.next()) {
                        JSONObject rowDetails = new JSONObject();
                        JSONArray rows = new JSONArray();
                        String serverValue = "";
                        // Builds one cell per selected column in allColumns order. Every selected
                        // COLUMN_ID must exist in O365ReportColumnDetails, or defColRow is null
                        // and the page aborts into the catch.
                        for (Map.Entry<String, Long> entry : allColumns.entrySet()) {
                            String columName = entry.getKey();
                            JSONObject rowData = new JSONObject();
                            Criteria cnew = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), entry.getValue(), QueryConstants.EQUAL);
                            Row defColRow = columnDetailsDO.getRow("O365ReportColumnDetails", cnew);
                            cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), (defColRow.get("COLUMN_ID")), QueryConstants.EQUAL);
                            Row columnIndexRow = customObj.getRow("O365ReportCustomColumns", cnew);
                            rowData.put("COLUMN_ID", defColRow.get("COLUMN_ID"));
                            rowData.put("COLUMN_DISPLAY_NAME", defColRow.get("COLUMN_DISPLAY_NAME"));
                            String columnDisplayName = (String) defColRow.get("COLUMN_DISPLAY_NAME");
                            // Identity column values are concatenated without a separator in
                            // allColumns order. Values "u1" and "42" give "u142", and a null value
                            // adds "null".
                            if (depedantColIds.contains(defColRow.get("COLUMN_ID"))) {
                                serverValue += dataSet.getValue(columName);
                            }
                            if (columnIndexRow == null) {
                                columnIndexRow = defColRow;
                            }
                            rowData.put("COLUMN_INDEX", columnIndexRow.get("COLUMN_INDEX"));
                            // Only non-null values with non-empty text get type-specific
                            // formatting. Empty ones fall to the branches at the end of this
                            // block.
                            if (dataSet.getValue(columName) != null && !dataSet.getValue(columName).toString().isEmpty() && dataSet.getValue(columName).toString() != null && dataSet.getValue(columName).toString() != "") {
                                // Timestamp text is parsed as GMT with hours 1 to 24, and trailing
                                // fractional seconds are not consumed by the parse. The cell shows
                                // the time in the user's format and keeps the epoch milliseconds
                                // as UNFORMATED_COLUMN_DATA.
                                if (dataSet.getColumnType(dataSet.findColumn(columName)) == Types.TIMESTAMP) {
                                    rowData.put("isDateTime", true);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    Date date = sdf.parse(dataSet.getValue(columName).toString());
                                    rowData.put("COLUMN_DATA", TimeZoneHandler.getSimpleDateFormat(userId).format(date));
                                    rowData.put("UNFORMATED_COLUMN_DATA", date.getTime());
                                } else if (!(columName.equalsIgnoreCase("PROHIBIT_POST_QUOTA")) && !(columName.equalsIgnoreCase("FOLDER_SIZE")) && !(columName.equalsIgnoreCase("SIZE")) && !(columName.equalsIgnoreCase("INBOUND_SIZE")) && !(columName.equalsIgnoreCase("OUTBOUND_SIZE")) && !(columName.equalsIgnoreCase("MAX_ITEM_SIZE")) && !(columName.equalsIgnoreCase("ARCHIVE_SIZE")) && !(columName.equalsIgnoreCase("TOTAL_DELETED_SIZE")) && !(columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")) && !(columName.equalsIgnoreCase("MSG_TABLE_SIZE")) && !(columName.equalsIgnoreCase("MSG_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("ATTACH_SIZE")) && !(columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("OTHER_TABLES_SIZE")) && !(columName.equalsIgnoreCase("OTHER_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("MAX_SEND_SIZE")) && !(columName.equalsIgnoreCase("MAX_RECEIVE_SIZE")) && !(columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA")) && !(columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")) && !(columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")) && !(columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")) && !(columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")) && !(columName.equalsIgnoreCase("ARCHIVE_QUOTA")) && !(columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")) && !(columName.equalsIgnoreCase("TOTAL_DELETED_SIZE")) && !(columName.equalsIgnoreCase("TOTAL_ITEM_SIZE")) && !(columName.equalsIgnoreCase("MAX_ITEM_SIZE")) && !(columName.equalsIgnoreCase("MSG_TABLE_SIZE")) && !(columName.equalsIgnoreCase("MSG_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("ATTACH_SIZE")) && !(columName.equalsIgnoreCase("ATTACH_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("OTHER_TABLES_SIZE")) && !(columName.equalsIgnoreCase("OTHER_AVAIL_SIZE")) && !(columName.equalsIgnoreCase("MAX_SEND_SIZE")) && !(columName.equalsIgnoreCase("MAX_RECEIVE_SIZE")) && !(columName.equalsIgnoreCase("PROHIBIT_SEND_QUOTA")) && !(columName.equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA")) && !(columName.equalsIgnoreCase("RECOVERABLE_ITEMS_QUOTA")) && !(columName.equalsIgnoreCase("RECOVERABLE_ITEMS_WARN_QUOTA")) && !(columName.equalsIgnoreCase("ISSUE_WARNING_QUOTA")) && !(columName.equalsIgnoreCase("ARCHIVE_QUOTA")) && !(columName.equalsIgnoreCase("ARCHIVE_WARNING_QUOTA")) && !(columName.equalsIgnoreCase("MAILBOX_SIZE")) && !(columName.equalsIgnoreCase("MAX_SIZE"))) {
                                    // Duration columns must hold Long milliseconds. DataHandler
                                    // returns a bundle key, which is then resolved to display
                                    // text.
                                    if ((columName.equalsIgnoreCase("DURATION")) || (columName.equalsIgnoreCase("MAX_DURATION_IN_MIN")) || (columName.equalsIgnoreCase("BOOKING_WINDOW_IN_DAYS")) || (columName.equalsIgnoreCase("TOTAL_DURATION")) || (columName.equalsIgnoreCase("DURATION_USED")) || (columName.equalsIgnoreCase("AVG_DURATION"))) {
                                        Long sizeInMillisec = (Long) dataSet.getValue(columName);
                                        String formatDur = DataHandler.getUICustomizedDuration(sizeInMillisec);
                                        rowData.put("COLUMN_DATA", rb.getString(formatDur));
                                    } else if ((columName.equalsIgnoreCase("LICENSES")) || ((reportName.equalsIgnoreCase("LICENSE_DETAILS") && (columName.equalsIgnoreCase("OBJECT_ID"))))) {
                                        String accounSkuId = (String) dataSet.getValue(columName);
                                        rowData.put("COLUMN_DATA", rb.getString(DataHandler.getDispNameForAccountSKU(accounSkuId)));
                                    } else if (columName.equalsIgnoreCase("RECIPIENT_LIMIT")) {
                                        Long limit = (Long) dataSet.getValue(columName);
                                        // A limit of -1 is shown as the unlimited text. Other
                                        // limits are shown as stored.
                                        if (limit == -1) {
                                            rowData.put("COLUMN_DATA", rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited"));
                                        } else {
                                            rowData.put("COLUMN_DATA", dataSet.getValue(columName));
                                        }
                                    } else if (columName.equalsIgnoreCase("LOGON_TYPE")) {
                                        rowData.put("COLUMN_DATA", rb.getString(DataHandler.getLogonType((Long) dataSet.getValue(columName))));
                                    } else if (columName.equalsIgnoreCase("USER_TYPE")) {
                                        rowData.put("COLUMN_DATA", rb.getString(DataHandler.getUserType((Long) dataSet.getValue(columName))));
                                    } else if (columName.equalsIgnoreCase("RECIPIENT_TYPE_DETAILS")) {
                                        // Three recipient type values are renamed for display, and
                                        // any other value passes through unchanged.
                                        String value = (String) dataSet.getValue(columName);
                                        if (value.equalsIgnoreCase("MailUniversalSecurityGroup")) {
                                            rowData.put("COLUMN_DATA", "MailEnabledSecurityGroup");
                                        } else if (value.equalsIgnoreCase("MailUniversalDistributionGroup")) {
                                            rowData.put("COLUMN_DATA", "DistributionGroup");
                                        } else if (value.equalsIgnoreCase("GroupMailbox")) {
                                            rowData.put("COLUMN_DATA", "Office365Group");
                                        } else {
                                            rowData.put("COLUMN_DATA", value);
                                        }
                                    } else if (columName.equalsIgnoreCase("LICENSE_DETAILS")) {
                                        String dataStr = (String) dataSet.getValue(columName);
                                        JSONObject dataAsObj = new JSONObject(dataStr);
                                        JSONArray tableData = new JSONArray();
                                        boolean needPopup = true;
                                        String colData = null;
                                        // For the licenses display name, the license keys are
                                        // joined with commas in the order the JSON object yields
                                        // them.
                                        if (columnDisplayName.equalsIgnoreCase("o365.reports.col_name.licenses")) {
                                            StringBuilder licensesSB = new StringBuilder();
                                            for (Iterator<String> dataAsObjkeys = dataAsObj.keys(); dataAsObjkeys.hasNext(); ) {
                                                String dataAsObjkey = dataAsObjkeys.next();
                                                if (licensesSB.length() > 0) {
                                                    licensesSB.append(",");
                                                }
                                                licensesSB.append(dataAsObjkey);
                                            }
                                            // A single key is shown in full with no popup. Several
                                            // keys are cut after the first one: "K1,K2,K3" has its
                                            // first comma at 2, so the width is 5, giving "K1...".
                                            if (licensesSB.indexOf(",") == -1) {
                                                colData = licensesSB.toString();
                                                needPopup = false;
                                            } else {
                                                colData = StringUtils.abbreviate(licensesSB.toString(), licensesSB.indexOf(",") + 3);
                                            }
                                        } else if (columnDisplayName.equalsIgnoreCase("o365.reports.col_name.services")) {
                                            StringBuilder servicesSB = new StringBuilder();
                                            for (Iterator<String> dataAsObjkeys = dataAsObj.keys(); dataAsObjkeys.hasNext(); ) {
                                                String dataAsObjkey = dataAsObjkeys.next();
                                                Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                                                if (dataAsObjVal instanceof JSONObject) {
                                                    JSONObject statusObj = (JSONObject) dataAsObjVal;
                                                    for (Iterator<String> statusObjkeys = statusObj.keys(); statusObjkeys.hasNext(); ) {
                                                        String statusObjkey = statusObjkeys.next();
                                                        Object statusObjVal = statusObj.get(statusObjkey);
                                                        if (statusObjVal instanceof String) {
                                                            String statusStr = (String) statusObjVal;
                                                            if (servicesSB.length() > 0) {
                                                                servicesSB.append(",");
                                                            }
                                                            servicesSB.append(statusStr);
                                                        } else if (statusObjVal instanceof JSONArray) {
                                                            JSONArray statusArray = (JSONArray) statusObjVal;
                                                            for (int i = 0; i < statusArray.length(); i++) {
                                                                if (servicesSB.length() > 0) {
                                                                    servicesSB.append(",");
                                                                }
                                                                servicesSB.append(statusArray.getString(i));
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                            if (servicesSB.indexOf(",") == -1) {
                                                colData = servicesSB.toString();
                                                needPopup = false;
                                            } else {
                                                colData = StringUtils.abbreviate(servicesSB.toString(), servicesSB.indexOf(",") + 3);
                                            }
                                        }

                                        boolean showAsPopup = false;
                                        // The popup table gets one group of rows per license key.
                                        // Its columns are license, component and status.
                                        if (needPopup) {
                                            for (Iterator<String> dataAsObjkeys = dataAsObj.keys(); dataAsObjkeys.hasNext(); ) {
                                                showAsPopup = true;
                                                String key = dataAsObjkeys.next();
                                                JSONArray cols = new JSONArray();
                                                JSONObject kobj = new JSONObject();
                                                kobj.put("DATA", key);
                                                cols.put(kobj);
                                                Object val = dataAsObj.get(key);
                                                // A scalar license value gives one row: key, then
                                                // value.
                                                if (val instanceof String || val instanceof Long || val instanceof Integer) {
                                                    JSONObject vobj = new JSONObject();
                                                    vobj.put("DATA", val);
                                                    vobj.put("ROWSPAN", 1);
                                                    kobj.put("ROWSPAN", 1);
                                                    cols.put(vobj);
                                                } else if (val instanceof JSONObject) {
                                                    JSONObject jo = (JSONObject) val;
                                                    int jors = 0;
                                                    for (Iterator<String> joKeys = jo.keys(); joKeys.hasNext(); ) {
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
                                                    // jors counts every row this license produced: one
                                                    // per component plus one extra per additional array
                                                    // element.
                                                    kobj.put("ROWSPAN", jors);
                                                }
                                                if (cols.length() > 0) {
                                                    tableData.put(cols);
                                                    cols = new JSONArray();
                                                }
                                            }
                                        }

                                        // The popup carries the headers and the rows. SAMPLE_DATA
                                        // is added only when a licenses or services summary was
                                        // built.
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
                                        } else {
                                            // With no popup, the summary text is shown, or "-"
                                            // when the column's display name matched neither case
                                            // or the data had no keys.
                                            if (colData != null) {
                                                rowData.put("COLUMN_DATA", colData);
                                            } else {
                                                rowData.put("COLUMN_DATA", "-");
                                            }

                                        }
                                    } else {
                                        rowData.put("COLUMN_DATA", dataSet.getValue(columName));
                                    }
                                } else {
                                    // Size columns must hold Long bytes. The cell gets
                                    // bundle-resolved size text and keeps the raw number for
                                    // sorting or comparison.
                                    rowData.put("isSize", true);
                                    Long sizeInBytes = (Long) dataSet.getValue(columName);
                                    String formatSize = DataHandler.getUICustomizedSize(sizeInBytes);
                                    rowData.put("COLUMN_DATA", rb.getString(formatSize));
                                    rowData.put("UNFORMATED_COLUMN_DATA", dataSet.getValue(columName));
                                }
                            } else if ((columName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) || (columName.equalsIgnoreCase("LAST_LOGON_TIME"))) {
                                rowData.put("COLUMN_DATA", dataSet.getValue(columName) != null ? dataSet.getValue(columName) : rb.getString("o365.reports.inactive.never_logged_on"));
                            } else if (columName.equalsIgnoreCase("DOMAIN")) {
                                rowData.put("COLUMN_DATA", rb.getString("o365.reports.traffic.organization_level"));
                            } else {
                                rowData.put("COLUMN_DATA", "-");
                            }
                            rows.put(rowData);
                        }

                        // ROW_INDEX counts from 0 within this page, not across the whole report.
                        rowDetails.put("ROW_INDEX", k);
                        rowDetails.put("SERVER_VALUE", serverValue);
                        rowDetails.put("COLUMNS", rows);
                        rowDetails.put("DEPENDANT_COLUMN_IDS", new JSONArray(depedantColIds));
                        allRows.put(rowDetails);
                        k++;
                    }
                    // END_COUNT is the 1-based index of the last row on this page. Page 3 with
                    // count 20 and 5 rows read gives 45.
                    navigation.put("END_COUNT", (size != 0) ? (count * page - count + k) : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes this method's connection and data set whether or not the page was
                    // built.
                    DBUtil.safeClose(connection, dataSet);
                }
            }
            // These keys are set only when nothing above escaped to the outer catch. Otherwise
            // data holds at most PREV_REPORT_AVAILABLE.
            data.put("ROWS", allRows);
            data.put("NAVIGATION", navigation);
            data.put("IS_REPORT_RUNNING", isReportRunning);
            data.put("REPORT_STATUS", generatedStatus);
            logger.log(Level.FINE, "is reportid::" + reportId + " Running::" + isReportRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Builds an OR of CONTAINS matches for a comma-separated search string. It covers all report
     * columns, including hidden ones, whose result column name contains one of five identity-like
     * name fragments.
     */
    private static Criteria getSearchQueryForColumns(Long reportId, String search_string) {
        Criteria searchCrit = null;
        try {
            Criteria critC = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", critC);
            String searchTable = "";
            String searchCol = "";
            // Splitting drops trailing empty parts, so ",," gives no terms. An empty string gives
            // one empty term, which the loop skips, and the method then returns null.
            String[] searchArray = search_string.split(",");
            logger.log(Level.INFO, "Search string " + Arrays.toString(searchArray));
            if (searchArray.length != 0) {
                for (Iterator iterator = columns.getRows("O365ReportColumnDetails", (Criteria) null); iterator.hasNext(); ) {
                    Row filR = (Row) iterator.next();
                    searchTable = (String) filR.get("RESULT_TABLE_NAME");
                    searchCol = (String) filR.get("RESULT_COLUMN_NAME");
                    logger.log(Level.FINE, "Column name" + searchCol);
                    // Columns are chosen by substring of their result column name. A name such as
                    // X_DISPLAY_NAME_Y also qualifies.
                    if (searchCol.contains("MAILBOX_EMAIL") || searchCol.contains("MAILBOX_UPN") || searchCol.contains("DISPLAY_NAME") || searchCol.contains("IDENTITY") || searchCol.contains("USER_PRINCIPAL_NAME")) {
                        for (String searchStr : searchArray) {
                            if (searchStr != null && (!searchStr.isEmpty())) {
                                // Every term is tried on every qualifying column. Terms "ab,cd"
                                // over DISPLAY_NAME and MAILBOX_UPN give four CONTAINS tests
                                // joined by OR.
                                if (searchCrit == null) {
                                    searchCrit = new Criteria(Column.getColumn(searchTable, searchCol), searchStr, QueryConstants.CONTAINS, false);
                                } else {
                                    searchCrit = searchCrit.or(Column.getColumn(searchTable, searchCol), searchStr, QueryConstants.CONTAINS, false);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return searchCrit;
    }

    /**
     * Builds an AND of equality tests from the values stored for this task and report in
     * O365MgmtTaskVsRepFiltProps. Returns null when there are none or when anything throws.
     */
    public static Criteria getTaskCustomCriteria(Long taskId, Long reportId) {
        Criteria customCriteria = null;
        Criteria rowCriteria = new Criteria(Column.getColumn("O365MgmtTaskVsRepFiltProps", "TASK_ID"), taskId, QueryConstants.EQUAL).and(Column.getColumn("O365MgmtTaskVsRepFiltProps", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        try {
            DataObject customFilterObj = CommonUtil.getPersistence().get("O365MgmtTaskVsRepFiltProps", rowCriteria);
            if (customFilterObj.isEmpty()) {
                return null;
            } else {
                Criteria reportColCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                DataObject reportColumns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColCriteria);
                for (Iterator rows = customFilterObj.getRows("O365MgmtTaskVsRepFiltProps", (Criteria) null); rows.hasNext(); ) {
                    Row customColumn = (Row) rows.next();
                    String value = (String) customColumn.get("COLUMN_VALUE");
                    // The literal text "null", in any case, stands for a null match value.
                    if (value.equalsIgnoreCase("null")) {
                        value = null;
                    }
                    // Columns are looked up among all the report's columns, hidden ones included.
                    // A stored COLUMN_ID missing there throws and makes the whole method return
                    // null.
                    Row column = reportColumns.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), customColumn.get("COLUMN_ID"), QueryConstants.EQUAL));
                    // Every stored value must match. Two rows for columns A and B give A = value1
                    // AND B = value2.
                    if (customCriteria == null) {
                        customCriteria = new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, QueryConstants.EQUAL);
                    } else {
                        customCriteria = customCriteria.and(new Criteria(Column.getColumn((String) column.get("RESULT_TABLE_NAME"), (String) column.get("RESULT_COLUMN_NAME")), value, QueryConstants.EQUAL));
                    }
                }
                return customCriteria;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds default DB filter criteria from the report's UI components when the request carries
     * no DB filters. Only components with COUNT set to true contribute. Returns null when there
     * are no components or none qualify.
     */
    public static Criteria checkDefaultDBCriteria(Long reportId, Long userId, Long accntId) {
        JSONArray uiComponents = ReportConfiguration.getUIComponents(reportId, false);
        Criteria c = null;
        try {
            if (uiComponents != null) {
                JSONArray filterArray = new JSONArray();
                for (int i = 0; i < uiComponents.length(); i++) {
                    JSONObject componentModel = uiComponents.getJSONObject(i);
                    JSONObject filter = new JSONObject();
                    // COLUMN_ID is stored as a string because getDBFilterCriteria casts it to
                    // String before parsing.
                    filter.put("COLUMN_ID", String.valueOf(componentModel.optLong("COLUMN_ID")));
                    filter.put("COMPONENT_NAME", componentModel.getString("COMPONENT_NAME"));
                    filter.put("COMPONENT_TYPE", componentModel.getString("COMPONENT_TYPE"));
                    // Each COUNT component adds two entries: the default value with condition 0,
                    // then a JSON null value with condition 1. getDBFilterCriteria chains these
                    // left to right, so one component gives (column compared with default) OR
                    // (column with code 0 against null).
                    if (componentModel.has("COUNT") && componentModel.getBoolean("COUNT")) {
                        filter.put("FILTER_VALUE", componentModel.getLong("DEFAULT_VALUE"));
                        filter.put("FILTER_CONDITION", 0);
                        // The first entry is copied through its JSON text, so the two puts that
                        // follow change only the second entry.
                        filterArray.put(new JSONObject(filter.toString()));
                        filter.put("FILTER_VALUE", JSONObject.NULL);
                        filter.put("FILTER_CONDITION", 1);
                        filterArray.put(filter);
                    }
                }
                // Runs even when no component qualified. The empty array then yields null.
                c = ReportsActionHandler.getDBFilterCriteria(reportId, filterArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Counts rows by running the full query and stepping through every result. It uses its own
     * connection, closed in finally. On any exception the stack trace is printed and the count
     * reached so far is returned, 0 if the query never ran.
     */
    public static int getTotalCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            try {
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                logger.log(Level.FINE, query.toString());
                dataSet = relationalAPI.executeQuery(query, connection);
                // Each row is read and discarded just to count it, so the cost grows with the
                // total number of matching rows.
                while (dataSet.next()) {
                    count++;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBUtil.safeClose(connection, dataSet);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.FINE, "report count::" + count);
        return count;
    }

}
