/*
 * Builds report definitions for the rest of the server by loading a report's custom-view
 * configuration from persistence, then runs the report's SQL for counts, page rows and grouping
 * values. getReportDataObject and getExportDataObject run one main query for a report, collect the
 * CV_ID and COLUMN_CONF_ID values from its result, then append the rows of several related tables
 * fetched by those ids into one DataObject. That combined DataObject is what SQLQueryAPI and
 * CustomViewAPI read when getRowsCount, getReportRows, getReportRowsEmber and
 * getGroupingColumnList build SQL, so it must be loaded first. The remaining methods are
 * single-table lookups that fall back to a default value when a lookup finds nothing or throws.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Stateless holder of static helpers; each call builds its own queries and reads either the cached
 * or the direct persistence from CommonUtil.
 */
public class ReportAPI {

    /**
     * Loads the report for the non-Ember element table and leaves the graph options to the
     * report's DISPLAY_TYPE.
     */
    public static DataObject getReportDataObject(Long reportId) {
        return getReportDataObject(reportId, false, false);
    }

    public static DataObject getReportDataObject(Long reportId, boolean isEmberApi) {
        return getReportDataObject(reportId, isEmberApi, false);
    }

    /**
     * Returns the report's main rows plus every appended related table, or null when any step
     * throws. The main query starts at Reports and joins ReportCVMapping, CVConfig and
     * TableViewConfig; ColumnConfiguration is joined with a different join type than the other
     * three. The rows are ordered by COLUMNINDEX, so the column order seen by callers follows that
     * field. The isEmberAPI flag picks the element mapping table, and isHomeGraph forces the graph
     * options to be included whatever the display type.
     */
    public static DataObject getReportDataObject(Long reportId, boolean isEmberAPI, boolean isHomeGraph) {
        DataObject dataObject = null;
        try {
            Table table = Table.getTable("Reports");
            SelectQuery sq = new SelectQueryImpl(table);

            //Column Selection
            Column col = Column.getColumn(null, "*");
            // A null table with "*" selects every column of every joined table, so the appended
            // lookups below can read CVConfig and ColumnConfiguration rows from this result.
            sq.addSelectColumn(col);

            //Join Criteria - Reports & Mapping Table
            Criteria criteria = new Criteria(Column.getColumn("Reports","REPORT_ID"),Column.getColumn("ReportCVMapping","REPORT_ID"),0);
            Join join = new Join("Reports", "ReportCVMapping", criteria, 2);
            sq.addJoin(join);

            //Join Criteria - Mapping Table & CV Config Table
            criteria = new Criteria(Column.getColumn("ReportCVMapping","CV_ID"),Column.getColumn("CVConfig","CV_ID"),0);
            join = new Join("ReportCVMapping", "CVConfig", criteria, 2);
            sq.addJoin(join);

            // Join Criteria- Cv_config and TableConfig
            criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("TableViewConfig","CV_ID"),0);
            join = new Join("CVConfig","TableViewConfig",criteria,2);
            sq.addJoin(join);

            //Join Criteria - CV Config Table & Column Configuration
            criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("ColumnConfiguration","CV_ID"),0);
            join = new Join("CVConfig","ColumnConfiguration",criteria,1);
            sq.addJoin(join);

            //Where condition
            sq.setCriteria(new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,0));

            //Sort by columnindex from ColumnConfig table
            SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
            sq.addSortColumn(columnConfigSortCol);

            // The flag picks the persistence that serves the main query; the appended lookups
            // below use the cached persistence in both branches.
            if(EmpUtil.isCachedPersistence) {
                dataObject = CommonUtil.getCachedPersistence().get(sq);
                // The appends below change dataObject, so a result taken from the cache is cloned
                // first and the appends land on the copy, leaving the cached object as it was.
                dataObject = (DataObject) dataObject.clone();
            } else {
                dataObject = CommonUtil.getPersistence().get(sq);
            }
            // The CV ids collected here key every appended lookup, so the main query must have run
            // first.
            long cvIds[] = getIds(dataObject, "CVConfig", "CV_ID");
            // A missing Reports row or a null DISPLAY_TYPE throws at the next step, which sends
            // the method to the catch block and a null result.
            Row row = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,0));
            String displayType = (String)row.get("DISPLAY_TYPE");

            dataObject.append(getSQLDao(cvIds));
            dataObject.append(getUnionSQLDao(cvIds));
            dataObject.append(getInMemoryDao(cvIds));
            // Works out to isHomeGraph or a DISPLAY_TYPE equal to "BOTH" ignoring case; for
            // example, isHomeGraph false and DISPLAY_TYPE "both" still fetches the graph options,
            // while "TABLE" does not.
            if(isHomeGraph || (!isHomeGraph && (displayType.equalsIgnoreCase("BOTH")))) {
                dataObject.append(getGraphDao(dataObject, cvIds));
            }
            dataObject.append(getStatisticsDao(dataObject, cvIds));
            // Takes its ids from the ColumnConfiguration rows already in dataObject, so it must
            // stay after the main query.
            dataObject.append(getColumnNavigDao(dataObject));
            dataObject.append(getFilterDao(reportId));
            dataObject.append(getElementDao(reportId, isEmberAPI));
        } catch(Exception e) {
            // Any failure is logged with its message only, and the caller gets null rather than a
            // partly built object.
            EmpUtil.emplog(3, e.getMessage());
            dataObject = null;
        }
        return dataObject;
    }

    /**
     * Fetches InMemory rows for the given CV ids, with InMemoryGroupBy joined on CV_ID and the
     * join type taken from its fourth argument, so group-by settings come back in the same
     * DataObject.
     */
    private static DataObject getInMemoryDao(long[] cvIds)
            throws Exception {
        DataObject dao = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("InMemory"));
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        Criteria criteria = new Criteria(Column.getColumn("InMemory", "CV_ID"), cvIds, 8);
        sq.setCriteria(criteria);
        Criteria joinCriteria = new Criteria(Column.getColumn("InMemory","CV_ID"),Column.getColumn("InMemoryGroupBy","CV_ID"),0);
        Join join = new Join("InMemory","InMemoryGroupBy",joinCriteria,1);
        sq.addJoin(join);

        dao = CommonUtil.getCachedPersistence().get(sq);
        return dao;
    }

    /**
     * Fetches the SQLQuery rows, which hold the report queries, for the given CV ids from the
     * cached persistence.
     */
    private static DataObject getSQLDao(long[] cvIds)
            throws Exception {
        DataObject dao = null;
        Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvIds, 8);
        dao = CommonUtil.getCachedPersistence().get("SQLQuery", criteria);
        return dao;
    }

    /**
     * Selects UnionSQLQuery rows whose QUERY_ID equals the QUERY_ID of a SQLQuery row in the given
     * CV ids; the second criteria ties the two tables together by column instead of by a join
     * object.
     */
    private static DataObject getUnionSQLDao(long[] cvIds)
            throws Exception {
        DataObject dao = null;
        Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvIds, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("UnionSQLQuery","QUERY_ID"),Column.getColumn("SQLQuery","QUERY_ID"),0));

        dao = CommonUtil.getCachedPersistence().get("UnionSQLQuery", criteria);
        return dao;
    }

    /**
     * Fetches the GraphOptions rows for the CV ids; the dataObject argument is not read.
     */
    private static DataObject getGraphDao(DataObject dataObject, long[] cvIds)
            throws Exception {
        DataObject dao = null;
        Criteria criteria = new Criteria(Column.getColumn("GraphOptions","CV_ID"), cvIds, 8);
        dao = CommonUtil.getCachedPersistence().get("GraphOptions", criteria);
        return dao;
    }

    /**
     * Fetches the StatisticsTable rows for the CV ids; the dataObject argument is not read.
     */
    private static DataObject getStatisticsDao(DataObject dataObject, long[] cvIds)
            throws Exception {
        DataObject dao = null;
        Criteria criteria = new Criteria(Column.getColumn("StatisticsTable", "CV_ID"), cvIds, 8);
        dao = CommonUtil.getCachedPersistence().get("StatisticsTable", criteria);
        return dao;
    }

    /**
     * Looks up ColumnToReportNavigationMap rows for every COLUMN_CONF_ID in the given DataObject,
     * so the result depends on which ColumnConfiguration rows that object already holds.
     */
    private static DataObject getColumnNavigDao(DataObject dataObject)
            throws Exception {
        DataObject dao = null;
        long columnConfigIds[] = getIds(dataObject, "ColumnConfiguration", "COLUMN_CONF_ID");
        Criteria criteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), columnConfigIds, 8);
        dao = CommonUtil.getCachedPersistence().get("ColumnToReportNavigationMap", criteria);
        return dao;
    }

    /**
     * Returns the ReportFilterMap rows of one report joined with their Filters rows on FILTER_ID,
     * read through the cached persistence.
     */
    public static DataObject getFilterDao(long reportId) throws Exception {
        DataObject dao = null;
        Table table = Table.getTable("ReportFilterMap");
        SelectQuery sq = new SelectQueryImpl(table);

        //Column Selection
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);

        //Join Criteria - Mapping Table & Filters Table
        Criteria criteria = new Criteria(Column.getColumn("ReportFilterMap","FILTER_ID"),Column.getColumn("Filters","FILTER_ID"),0);
        Join join = new Join("ReportFilterMap","Filters",criteria,2);
        sq.addJoin(join);

        sq.setCriteria(new Criteria(Column.getColumn("ReportFilterMap","REPORT_ID"),reportId,0));

        dao = CommonUtil.getCachedPersistence().get(sq);
        return dao;
    }

    /**
     * Returns the report's element mapping rows ordered by PRIORITY_ID, with Element and
     * ElementAttr joined on ELEMENT_ID; SelectElementAttr is joined with a different join type
     * than those two. The mapping table is EmberReportElementMap when isEmberAPI is true and
     * ReportElementMap otherwise, and tableName is reused for the sort, the join and the REPORT_ID
     * filter so all three point at the same table.
     */
    public static DataObject getElementDao(long reportId, boolean isEmberAPI) throws Exception {
        DataObject dao = null;
        String tableName = "ReportElementMap";
        if(isEmberAPI) {
            tableName = "EmberReportElementMap";
        }
        Table table = Table.getTable(tableName);
        SelectQuery sq = new SelectQueryImpl(table);

        //Column Selection
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);

        //Order By
        sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"), true));

        //Join Criteria - Mapping Table & Element Table
        Criteria criteria = new Criteria(Column.getColumn(tableName,"ELEMENT_ID"),Column.getColumn("Element","ELEMENT_ID"),0);
        Join join = new Join(tableName,"Element",criteria,2);
        sq.addJoin(join);

        //Join Criteria - Element Table & ElementAttr Table
        criteria = new Criteria(Column.getColumn("Element","ELEMENT_ID"),Column.getColumn("ElementAttr","ELEMENT_ID"),0);
        join = new Join("Element","ElementAttr",criteria,2);
        sq.addJoin(join);

        //Join Criteria - ElementAttr Table & SelectElementAttr Table
        criteria = new Criteria(Column.getColumn("ElementAttr","ELEMENT_ID"),Column.getColumn("SelectElementAttr","ELEMENT_ID"),0);
        join = new Join("ElementAttr","SelectElementAttr",criteria,1);
        sq.addJoin(join);

        sq.setCriteria(new Criteria(Column.getColumn(tableName,"REPORT_ID"), reportId, 0));

        dao = CommonUtil.getCachedPersistence().get(sq);
        return dao;
    }

    /**
     * Collects one Long column from every row of a table into a primitive array, in the order
     * getRows returns them. It returns null when the DataObject is empty. The array is sized from
     * size(tableName), so three CVConfig rows give a length-3 array filled by indexes 0, 1 and 2.
     * An exception is printed and the array is returned as filled so far.
     */
    private static long[] getIds(DataObject dataObject, String tableName, String columnName) {
        long columnIds[] = null;
        try {
            if(!dataObject.isEmpty()) {
                int i=0;
                columnIds = new long[dataObject.size(tableName)];
                Iterator<Row> it = dataObject.getRows(tableName, (Criteria)null);
                while(it.hasNext()){
                    Row row = it.next();
                    // Unboxing to long throws if the column holds null, which ends the loop
                    // through the catch block.
                    columnIds[i] = (Long)row.get(columnName);
                    i++;
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return columnIds;
    }

    /**
     * Copies every column of the first Reports row into a map keyed by column name; an empty
     * DataObject or an exception gives an empty or partly filled map.
     */
    public static Map<String, Object> getReportDetails(DataObject dataObject) {
        Map<String, Object> reportMap = new HashMap<String, Object>();
        try {
            if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("Reports");
                List<String> list = row.getColumns();
                for(Object object: list) {
                    String string = (String)object;
                    reportMap.put(string, row.get(string));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return reportMap;
    }

    /**
     * Asks SQLQueryAPI for the count SQL of the view under the search, input and filter values,
     * then runs it through QueryUtil; returns 0 when either step throws.
     */
    public static int getRowsCount(DataObject dataObject, Long cvId, String searchCriteria,
                                   Map<String, String> inputValues, String filterCriteria) {
        Integer count = 0;
        try {
            String countSqlString = SQLQueryAPI.getSQLCountString(dataObject, cvId, searchCriteria,
                    inputValues, filterCriteria);
            count  = QueryUtil.getRowsCount(countSqlString);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Same as the overload above, but passes columnList to SQLQueryAPI so the count SQL is built
     * with those columns.
     */
    public static int getRowsCount(DataObject dataObject, Long cvId, String searchCriteria,
                                   Map<String, String> inputValues, String filterCriteria, List<Map<String, Object>> columnList) {
        Integer count = 0;
        try {
            String countSqlString = SQLQueryAPI.getSQLCountString(dataObject, cvId, searchCriteria,
                    inputValues, filterCriteria, columnList);
            count  = QueryUtil.getRowsCount(countSqlString);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Builds one page of report rows. The SQL comes from SQLQueryAPI with the columns from
     * CustomViewAPI and a props map holding the sort and paging values, and QueryUtil runs it and
     * shapes each row with the bundle and columnList. isLinkNeeded tells QueryUtil whether to
     * build links. Any exception, such as a missing or non-numeric orgId in inputValues, is
     * printed and an empty list is returned.
     */
    public static List<List<Object>> getReportRows(ResourceBundle resourceBundle, DataObject dataObject, Long reportId, Long cvId,
                                                   String searchCriteria, Map<String, String> inputValues,
                                                   String filterCriteria,
                                                   List<Map<String, Object>> columnList, String sortColumn,
                                                   String sortOrder, int startIndex, int noOfObjects) {
        List<List<Object>> reportRowsList = new ArrayList<List<Object>>();
        try {
            List<Map<String, Object>> sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
            // The keys sortColumn, sortOrder, startIndex and noOfObjects are how the sort and the
            // page window reach getSQLString; for example, startIndex 50 with noOfObjects 25 asks
            // for the third page of 25 rows.
            Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
            addionalSQLPropsMap.put("sortColumn", sortColumn);
            addionalSQLPropsMap.put("sortOrder", sortOrder);
            addionalSQLPropsMap.put("startIndex", startIndex);
            addionalSQLPropsMap.put("noOfObjects", noOfObjects);
            String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues,
                                                        filterCriteria, addionalSQLPropsMap, sqlColumnList);
            boolean isLinkNeeded = true;
            // Long.parseLong throws when orgId is absent, so callers must put a numeric orgId into
            // inputValues.
            long orgId = Long.parseLong(inputValues.get("orgId"));
            String date = getDataCollectedDate(reportId, orgId);
            String inputDate = inputValues.get("inputDate");
            // Links stay on only when the requested date matches the report's data collection
            // date; if either date is null the comparison is skipped and links stay on.
            if(inputDate != null && date != null && !inputDate.equals(date)) {
                isLinkNeeded = false;
            }
            String tableName = inputValues.get("tableName");
            // Any tableName input turns links off, whatever the dates are.
            if(tableName != null) {
                isLinkNeeded = false;
            }
            reportRowsList = QueryUtil.getRows(resourceBundle, sqlString, columnList, inputValues, false,
                                                isLinkNeeded);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return reportRowsList;
    }

    /**
     * Mirrors getReportRows step for step, including the link rules, but has QueryUtil return each
     * row as a JSONObject for the Ember client.
     */
    public static List<JSONObject> getReportRowsEmber(ResourceBundle resourceBundle, DataObject dataObject, Long reportId, Long cvId,
                                                   String searchCriteria, Map<String, String> inputValues, String filterCriteria,
                                                   List<Map<String, Object>> columnList, String sortColumn,
                                                   String sortOrder, int startIndex, int noOfObjects) {
        List<JSONObject> reportRowsList = new ArrayList<JSONObject>();
        try {
            List<Map<String, Object>> sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
            Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
            addionalSQLPropsMap.put("sortColumn", sortColumn);
            addionalSQLPropsMap.put("sortOrder", sortOrder);
            addionalSQLPropsMap.put("startIndex", startIndex);
            addionalSQLPropsMap.put("noOfObjects", noOfObjects);

            String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues,
                    filterCriteria, addionalSQLPropsMap, sqlColumnList);
            boolean isLinkNeeded = true;
            long orgId = Long.parseLong(inputValues.get("orgId"));
            String date = getDataCollectedDate(reportId, orgId);
            String inputDate = inputValues.get("inputDate");
            if(inputDate != null && date != null && !inputDate.equals(date)) {
                isLinkNeeded = false;
            }
            String tableName = inputValues.get("tableName");
            if(tableName != null) {
                isLinkNeeded = false;
            }
            reportRowsList = QueryUtil.getRowsEmber(resourceBundle, sqlString, columnList, inputValues, false,
                    isLinkNeeded);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return reportRowsList;
    }

    /**
     * Splits the view's columns into two lists by calling CustomViewAPI with two different
     * visibility codes, and stores them under "visibleList" and "nonVisibleList".
     */
    public static Map<String, List<Map<String, Object>>> getCustomVisibleList(DataObject dataObject,
                                                                              Long cvId) {
        Map<String, List<Map<String, Object>>> customColumnMap = new HashMap<String,
                List<Map<String, Object>>>();
        int visible = 2;
        List<Map<String, Object>> visibleList = CustomViewAPI.getVisibleColumnList(
                dataObject, cvId, visible);
        customColumnMap.put("visibleList", visibleList);
        visible = 3;
        List<Map<String, Object>> nonVisibleList = CustomViewAPI.getVisibleColumnList(
                dataObject, cvId, visible);
        customColumnMap.put("nonVisibleList", nonVisibleList);
        return customColumnMap;
    }

    /**
     * Returns the day the report's task last collected data as yyyy-MM-dd, for comparison with the
     * inputDate value in getReportRows. With a mapped task but no collected time the current day
     * is used. With no mapped task the result is an empty string instead, so the current-day
     * fallback does not run. An exception leaves null.
     */
    public static String getDataCollectedDate(long reportId, long orgId) {
        String date = null;
        try {
            String taskName = getTaskName(reportId, orgId);
            if(taskName != null) {
                Timestamp taskCollectedTime =  getDataCollectedTime(taskName, orgId);
                if(taskCollectedTime != null) {
                    date = TimeUtil.formatTimeStamp("yyyy-MM-dd", taskCollectedTime);
                }
            }
            else {
                date = "";
            }
            if(date == null) {
                Calendar cal = Calendar.getInstance();
                date = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads the task's collected time for the org and passes it through TimeUtil with a pattern
     * that has no fractional-second field; returns null when there is no time or a call throws.
     */
    public static Timestamp getDataCollectedTime(String taskName, long orgId) {
        Timestamp ts = null;
        try {
            ts = TaskGatheringStatus.getTaskCollectedTime(orgId, taskName);
            if(ts != null) {
                ts = TimeUtil.getTimeStamp(ts.toString(), "yyyy-MM-dd HH:mm:ss");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * Returns TASK_NAME of the ReportTaskMap row for the report, or null when no row exists or the
     * lookup throws; orgId takes no part in the query.
     */
    public static String getTaskName(long reportId, long orgId) {
        String taskName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReportTaskMap", "REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReportTaskMap", criteria);
            if(dataObject.size("ReportTaskMap")>0)
            {
                Row reportTaskRow = dataObject.getRow("ReportTaskMap");
                if(reportTaskRow != null) {
                    taskName = (String)reportTaskRow.get("TASK_NAME");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return taskName;
    }
    /**
     * Returns TASK_DEPENDENCY from the report's Reports row, or null when there is no row or the
     * lookup throws.
     */
    public static String getTaskDependency(long reportId, long orgId) {
        String taskName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
            if(dataObject.size("Reports")>0)
            {
                Row reportTaskRow = dataObject.getRow("Reports");
                if(reportTaskRow != null) {
                    taskName = (String)reportTaskRow.get("TASK_DEPENDENCY");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return taskName;
    }

    /**
     * Returns the CV_ID mapped to the report in ReportCVMapping; 0 means no mapping was found or
     * the lookup threw.
     */
    public static Long getCvId(long reportId) {
        Long cvId = 0L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ReportCVMapping", criteria);
            if(dataObject.size("ReportCVMapping")>0)
            {
                Row reportTaskRow = dataObject.getRow("ReportCVMapping");
                if(reportTaskRow != null) {
                    cvId = (Long) reportTaskRow.get("CV_ID");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return cvId;
    }

    /**
     * Resolves a GroupByFieldConfig UNIQUE_ID to the column it groups by in two lookups.
     * GROUPING_COLUMN_ID gives the ColumnConfiguration row, and that row's COLUMNALIAS is
     * returned, or COLUMNNAME when the alias is null. When no config row exists the id stays 0 and
     * is still looked up; a missing ColumnConfiguration row throws and the method returns null.
     */
    public static String getGroupingColumn(Long uniqueID) {
        String col = null;
        try {
            Long columnID=0L;
            Criteria criteria = new Criteria(Column.getColumn("GroupByFieldConfig","UNIQUE_ID"),uniqueID, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("GroupByFieldConfig", criteria);
            Row row = dataObj.getFirstRow("GroupByFieldConfig");
            if(row != null) {
                columnID = (Long) row.get("GROUPING_COLUMN_ID");
            }
            criteria = new Criteria(Column.getColumn("ColumnConfiguration","COLUMN_CONF_ID"),columnID, 0);
            dataObj = CommonUtil.getPersistence().get("ColumnConfiguration", criteria);
            row = dataObj.getFirstRow("ColumnConfiguration");
            col =(String) row.get("COLUMNALIAS");
            if(col == null) {
                col =(String) row.get("COLUMNNAME");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return col;
    }

    /**
     * Returns the values of the grouping column for one page of the report. The display name comes
     * from the ColumnConfiguration row named by the config's COLUMN_CONF_ID (alias first, then
     * name), which is a different field from the one getGroupingColumn reads. The report SQL is
     * then built with the same sort and paging map as getReportRows, and QueryUtil reads that
     * column from its result. Any exception gives an empty list.
     */
    public static List<String> getGroupingColumnList(Long uniqueID, DataObject dataObject, Long cvId,
                                                     String searchCriteria, Map<String, String> inputValues,
                                                     String filterCriteria, String sortColumn,
                                                     String sortOrder, int startIndex, int noOfObjects) {
        List<String> groupingColumnList = new ArrayList<String>();
        try
        {
            String displayName = null;
            Long columnID=0L;
            Criteria criteria = new Criteria(Column.getColumn("GroupByFieldConfig","UNIQUE_ID"),uniqueID, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("GroupByFieldConfig", criteria);
            Row row = dataObj.getFirstRow("GroupByFieldConfig");
            if(row != null) {
                columnID = (Long) row.get("COLUMN_CONF_ID");
            }
            Criteria criteria2 = new Criteria(Column.getColumn("ColumnConfiguration","COLUMN_CONF_ID"),columnID,0);
            DataObject dataObj2 = CommonUtil.getPersistence().get("ColumnConfiguration", criteria2);
            Row row2 = dataObj2.getFirstRow("ColumnConfiguration");
            if(row2 != null) {
                displayName = (String) row2.get("COLUMNALIAS");
                if(displayName == null) {
                    displayName = (String) row2.get("COLUMNNAME");
                }
            }

            List<Map<String, Object>> sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
            Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
            addionalSQLPropsMap.put("sortColumn", sortColumn);
            addionalSQLPropsMap.put("sortOrder", sortOrder);
            addionalSQLPropsMap.put("startIndex", startIndex);
            addionalSQLPropsMap.put("noOfObjects", noOfObjects);

            String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues,
                    filterCriteria, addionalSQLPropsMap, sqlColumnList);
            groupingColumnList = QueryUtil.getGroupingColumn(sqlString, displayName);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return  groupingColumnList;
    }

    /**
     * Loads the export data without the Ember element table.
     */
    public static DataObject getExportDataObject(Long reportId) {
        return getExportDataObject(reportId, false);
    }

    /**
     * Builds the same combined DataObject as getReportDataObject, but reaches CVConfig through
     * ReportDefaultViews and GroupByFieldConfig and joins on EXPORT_CV_ID, so the columns and
     * queries are those of the export views. Graph options are always appended here. An exception
     * is logged and whatever dataObject held by then is returned, which may be null or carry only
     * some of the appended tables.
     */
    public static DataObject getExportDataObject(Long reportId, boolean isEmberAPI) {
        DataObject dataObject = null;
        try {
            Table table = Table.getTable("Reports");
            SelectQuery sq = new SelectQueryImpl(table);

            //Column Selection
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);

            //Join Criteria - Reports & Mapping Table
            Criteria criteria = new Criteria(Column.getColumn("Reports","REPORT_ID"), Column.getColumn("ReportCVMapping","REPORT_ID"), 0);
            Join join = new Join("Reports", "ReportCVMapping", criteria, 2);
            sq.addJoin(join);

            //Join criteria- ReportCVMapping And ReportDefaultViews
            criteria = new Criteria(Column.getColumn("ReportCVMapping","CV_ID"), Column.getColumn("ReportDefaultViews","CV_ID"), 0);
            join = new Join("ReportCVMapping","ReportDefaultViews", criteria,2);
            sq.addJoin(join);

            //Join criteria- ReportDefaultViews and GroupByFIeldConfig
            criteria = new Criteria(Column.getColumn("ReportDefaultViews","UNIQUE_ID"), Column.getColumn("GroupByFieldConfig","UNIQUE_ID"), 0);
            join = new Join("ReportDefaultViews","GroupByFieldConfig", criteria,2);
            sq.addJoin(join);

            //Join criteria- GroupByFIeldConfig and CVConfig
            criteria = new Criteria(Column.getColumn("GroupByFieldConfig","EXPORT_CV_ID"), Column.getColumn("CVConfig","CV_ID"), 0);
            join = new Join("GroupByFieldConfig","CVConfig", criteria,2);
            sq.addJoin(join);

            // Join Criteria- Cv_config and TableConfig
            criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"),Column.getColumn("TableViewConfig","CV_ID"),0);
            join = new Join("CVConfig","TableViewConfig",criteria,2);
            sq.addJoin(join);

            //Join criteria- CVConfig and ColumnConfig
            criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"), Column.getColumn("ColumnConfiguration","CV_ID"), 0);
            join = new Join("CVConfig","ColumnConfiguration", criteria,1);
            sq.addJoin(join);

            //Where condition
            sq.setCriteria(new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,0));

            //Sort by columnindex from ColumnConfig table
            SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
            sq.addSortColumn(columnConfigSortCol);

            if(EmpUtil.isCachedPersistence) {
                dataObject = CommonUtil.getCachedPersistence().get(sq);
                dataObject = (DataObject) dataObject.clone();
            } else {
                dataObject = CommonUtil.getPersistence().get(sq);
            }
            // As in getReportDataObject, the export CV ids gathered here key every appended table,
            // so the main query must run first.
            long cvIds[] = getIds(dataObject, "CVConfig", "CV_ID");
            dataObject.append(getSQLDao(cvIds));
            dataObject.append(getUnionSQLDao(cvIds));
            dataObject.append(getInMemoryDao(cvIds));
            dataObject.append(getGraphDao(dataObject, cvIds));
            dataObject.append(getStatisticsDao(dataObject, cvIds));
            dataObject.append(getColumnNavigDao(dataObject));
            dataObject.append(getFilterDao(reportId));
            dataObject.append(getElementDao(reportId, isEmberAPI));
        } catch(Exception e) {
            EmpUtil.emplog(3, e.getMessage());
        }
        return dataObject;
    }

    /**
     * Returns SUB_CATEGORY_ID from the report's Reports row; 1 is returned when there is no row or
     * the lookup throws.
     */
    public static Long getSubCategoryId(Long reportId)
    {
        Long subCatId = 1L;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,0);
            DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
            if(dataObject.size("Reports")>0)
            {
                Row reportTaskRow = dataObject.getRow("Reports");
                if(reportTaskRow != null) {
                    subCatId = (Long)reportTaskRow.get("SUB_CATEGORY_ID");
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return subCatId;
    }

    /**
     * Fetches at most one row of the table by giving the query a one-row range, so the check does
     * not read the whole table. The sort uses the table's column at position 1 in the direction
     * set by its second argument. Any exception, including an unknown table name, is printed and
     * the method reports the table as empty.
     */
    public static boolean isTableEmpty(String tableName) {
        boolean isEmpty = true;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setRange(new Range(0, 1));
            SortColumn sortcolumn = new SortColumn(new Column(tableName, 1), false);
            sql.addSortColumn(sortcolumn);
            DataObject dao = CommonUtil.getPersistence().get(sql);
            if(dao != null) {
                isEmpty = dao.isEmpty();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return isEmpty;
    }

    /**
     * Lists the reports of one category type as maps for the UI, ordered by REPORT_ID. The
     * category criteria is used both as the join condition and as the where condition, so only
     * reports whose category matches the type come back. Reports whose audit category exists but
     * whose supported version fails checkCanShowReport are skipped. A single exception, such as a
     * description key missing from the bundle, ends the loop and returns the maps built so far.
     */
    public static ArrayList getReportsDetails(String type){
        ArrayList reportsDetails = new ArrayList();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), true));
            // Matches CATEGORY_TYPE to the type argument; the fourth argument sets how the string
            // comparison treats case.
            Criteria typeCriteria = new Criteria(new Column("ReportCategories", "CATEGORY_TYPE"), type, 0, false);
            Criteria criteria = typeCriteria.and(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("Reports", "REPORT_CATEGORY_ID"), 0));
            Join join = new Join("Reports", "ReportCategories", criteria, 1);
            selectQuery.addJoin(join);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(dataObject.size("Reports") > 0){
                Iterator iterator = dataObject.getRows("Reports");
                while(iterator.hasNext()){
                    Row reportRow = (Row) iterator.next();
                    // Reports without an audit category id are always listed; the version check
                    // runs only when one is found.
                    Long catId = AuditCategoryHandler.getCategoryId((Long) reportRow.get("REPORT_ID"));
                    if(catId != null) {
                        String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(catId);
                        if(!AuditCategoryHandler.checkCanShowReport(null, supportedVersion)) {
                            continue;
                        }
                    }
                    HashMap reportMap = new HashMap();
                    // The title goes through ScheduledDetails.getString while the description is
                    // read straight from the bundle with getString, so a description key must
                    // exist in the bundle.
                    reportMap.put("reportTitle", ScheduledDetails.getString(rb, (String) reportRow.get("TITLE")));
                    reportMap.put("reportId", (Long) reportRow.get("REPORT_ID"));
                    reportMap.put("description", rb.getString((String) reportRow.get("DESCRIPTION")));
                    // The route follows the type ignoring case: "Reports" gives reports.report,
                    // "Audit" gives audit.report, and any other type gives monitoring.report.
                    if(type.equalsIgnoreCase("Reports")){
                        reportMap.put("routeName", "reports.report");
                    } else if(type.equalsIgnoreCase("Audit")){
                        reportMap.put("routeName", "audit.report");
                    } else {
                        reportMap.put("routeName", "monitoring.report");
                    }
                    reportsDetails.add(reportMap);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return reportsDetails;
    }
}
