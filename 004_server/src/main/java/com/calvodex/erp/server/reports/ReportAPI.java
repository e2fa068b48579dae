/*
 * Loads report definitions and their rows for the report screens. getReportDataObject and
 * getExportDataObject run one joined query from Reports through the report's view and column
 * configuration. They then append the SQL, union, in-memory, graph, statistics, filter, element
 * and column-navigation rows, fetched with the view and column IDs read from that first result, so
 * the joined query must run before the appends. The row and count methods turn such a DataObject
 * into SQL through SQLQueryAPI, or into a search through ESQueryAPI, and show links only when the
 * requested date matches the report's data collection date. Most public methods catch every
 * exception and return a default value instead of throwing.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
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
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Has only static methods and keeps no fields, so callers pass the report DataObject built here
 * into the row, count and grouping methods themselves.
 */
public class ReportAPI {

	/**
	 * Uses the non-Ember element table, does not force graph rows and keeps every column,
	 * including those the export load drops.
	 */
	public static DataObject getReportDataObject(Long reportId) {
		return getReportDataObject(reportId, false, false, false);
	}
	
	public static DataObject getReportDataObject(Long reportId, boolean isEmberApi) {
		return getReportDataObject(reportId, isEmberApi, false, false);
	}
	
	/**
	 * Builds the full report definition in one DataObject: a joined query from Reports to
	 * CVConfig, TableViewConfig and ColumnConfiguration, followed by the per-view and per-report
	 * tables appended below. isEmberAPI picks the element mapping table, isHomeGraph forces graph
	 * options to load, and isExport drops columns whose VISIBLE value is 5. Any exception along
	 * the way is logged and yields null, so callers must check for null before reading rows.
	 */
	public static DataObject getReportDataObject(Long reportId, boolean isEmberAPI, boolean isHomeGraph, boolean isExport) {
		
		DataObject dataObject = null;
		
		try {
			Table table = null;
			SelectQuery sq = null;
			Column col = null;
			Criteria c = null;
			Join join = null;
			
			table = Table.getTable("Reports");
			sq = new SelectQueryImpl(table);
			col = Column.getColumn(null,"*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn("Reports", "REPORT_ID"), Column.getColumn("ReportCVMapping", "REPORT_ID"), QueryConstants.EQUAL);
			// The ES criterion is ANDed into the join condition, so only the ReportCVMapping rows
			// that match this report's search-engine setting join in, and views of the other kind
			// never reach CVConfig.
			c = c.and(ESDataHandler.getInstance().getESEnabledCriteria(reportId.longValue()));
			
			join = new Join("Reports", "ReportCVMapping", c, Join.INNER_JOIN);
			sq.addJoin(join);
			
			c = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), Column.getColumn("CVConfig", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("ReportCVMapping", "CVConfig", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			c = new Criteria(Column.getColumn("CVConfig", "CV_ID"), Column.getColumn("TableViewConfig", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("CVConfig", "TableViewConfig", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			
			// A left join, so a view with no ColumnConfiguration rows still returns its Reports,
			// CVConfig and TableViewConfig rows.
			c = new Criteria(Column.getColumn("CVConfig", "CV_ID"), Column.getColumn("ColumnConfiguration", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("CVConfig", "ColumnConfiguration", c,
					Join.LEFT_JOIN);
			sq.addJoin(join);
			
			Criteria reportCriteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			// Only the export load filters on VISIBLE; the report row and view rows are still kept
			// through the inner joins.
			if (isExport) {
				reportCriteria = reportCriteria.and(
						new Criteria(Column.getColumn("ColumnConfiguration", "VISIBLE"), 5, QueryConstants.NOT_EQUAL));
				
			}
			
			sq.setCriteria(reportCriteria);

			// Ascending COLUMNINDEX gives the ColumnConfiguration rows their display order, which
			// the column lists built from this object rely on.
			SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			
			// When the cached persistence is in use, the appends below go to the clone rather than
			// to the object the cache returned.
			if (EmpUtil.isCachedPersistence){
				dataObject = CommonUtil.getCachedPersistence().get(sq);
				dataObject = (DataObject) dataObject.clone();
			}else{
				dataObject = CommonUtil.getPersistence().get(sq);
			}
			
			// Every later per-view lookup is keyed by these CV_IDs; getIds returns null for an
			// empty result.
			long[] cvIds = getIds(dataObject, "CVConfig", "CV_ID");
			
			// DISPLAY_TYPE decides below whether graph options load; a missing Reports row or a
			// null DISPLAY_TYPE raises an exception, which ends in the null result.
			Row row =  dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			String displayType =  (String) row.get("DISPLAY_TYPE");
			
			// The appended tables are independent of one another except column navigation, which
			// reads the ColumnConfiguration rows already in dataObject.
			dataObject.append(getSQLDao(cvIds));
			dataObject.append(getUnionSQLDao(cvIds));
			dataObject.append(getInMemoryDao(cvIds));
			// Graph options load for every home-graph request and otherwise only when DISPLAY_TYPE
			// is BOTH, ignoring case; for example, with isHomeGraph false and DISPLAY_TYPE
			// "table", no GraphOptions rows are added.
			if(isHomeGraph || (!isHomeGraph && displayType.equalsIgnoreCase("BOTH")))
			{
			dataObject.append(getGraphDao(dataObject, cvIds));
			}
			
			dataObject.append(getStatisticsDao(dataObject, cvIds));
			dataObject.append(getFilterDao(reportId));
			dataObject.append(getElementDao(reportId, isEmberAPI));
			// Must stay after the main query, because getColumnNavigDao collects COLUMN_CONF_ID
			// from the ColumnConfiguration rows of this same object.
			dataObject.append(getColumnNavigDao(dataObject));
			
                    
		} catch (Exception e) {

			// Logs the exception message at level 3 and discards whatever was built so far.
			EmpUtil.emplog(3, e.getMessage());
			dataObject = null;
		}

		return dataObject;
	}


	/**
	 * Fetches the InMemory rows of the given views together with any InMemoryGroupBy rows. It
	 * always reads through the cached persistence, whatever EmpUtil.isCachedPersistence says.
	 */
	private static DataObject getInMemoryDao(long[] cvIds) throws Exception {

		DataObject dao = null;
		Table table = null;
		SelectQuery sq = null;
		Column col = null;
		Criteria c = null;

		table = Table.getTable("InMemory");
		sq = new SelectQueryImpl(table);
		col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);

		c = new Criteria(Column.getColumn("InMemory", "CV_ID"), cvIds, QueryConstants.IN);
		sq.setCriteria(c);

		// A left join, so InMemory rows without a group-by entry are still returned.
		Criteria joinCriteria = new Criteria(Column.getColumn("InMemory", "CV_ID"),
				Column.getColumn("InMemoryGroupBy", "CV_ID"), QueryConstants.EQUAL);
		Join join1 = new Join("InMemory", "InMemoryGroupBy", joinCriteria, Join.LEFT_JOIN);
		sq.addJoin(join1);

		dao = CommonUtil.getCachedPersistence().get(sq);
		return dao;
	}

	/**
	 * Fetches the SQLQuery rows whose CV_ID is one of the given views, from the cached
	 * persistence.
	 */
	private static DataObject getSQLDao(long[] cvIds) throws Exception {
		DataObject dao = null;
		Criteria c = null;
		c = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvIds, QueryConstants.IN);
		dao = CommonUtil.getCachedPersistence().get("SQLQuery", c);
		return dao;
	}
	
	/**
	 * Fetches UnionSQLQuery rows whose QUERY_ID belongs to a SQLQuery row of one of the given
	 * views; the SQLQuery condition joins the two tables inside the criteria itself.
	 */
	private static DataObject getUnionSQLDao(long[] cvIds) throws Exception {
		DataObject dao = null;
		Criteria c = null;
		c = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvIds, QueryConstants.IN);
		c= c.and(new Criteria(Column.getColumn("UnionSQLQuery", "QUERY_ID"),Column.getColumn("SQLQuery", "QUERY_ID"),QueryConstants.EQUAL));
		dao = CommonUtil.getCachedPersistence().get("UnionSQLQuery", c);
		return dao;
	}

	/**
	 * Fetches the GraphOptions rows of the given views; dataObject plays no part in the query.
	 */
	private static DataObject getGraphDao(DataObject dataObject,long[] cvIds) throws Exception {
		DataObject dao = null;
		Criteria c = null;
		c = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), cvIds, QueryConstants.IN);
		dao = CommonUtil.getCachedPersistence().get("GraphOptions", c);
		return dao;
	}

	/**
	 * Fetches the StatisticsTable rows of the given views; dataObject plays no part in the query.
	 */
	private static DataObject getStatisticsDao(DataObject dataObject,long[] cvIds) throws Exception {
		DataObject dao = null;
		Criteria c = null;
		c = new Criteria(Column.getColumn("StatisticsTable", "CV_ID"), cvIds, QueryConstants.IN);
		dao = CommonUtil.getCachedPersistence().get("StatisticsTable", c);
		return dao;
	}
	

	/**
	 * Collects the COLUMN_CONF_ID of every ColumnConfiguration row already in dataObject and
	 * fetches the ColumnToReportNavigationMap rows for those columns.
	 */
	private static DataObject getColumnNavigDao(DataObject dataObject) throws Exception {
		DataObject dao = null;
		long[] columnConfigIds = getIds(dataObject, "ColumnConfiguration", "COLUMN_CONF_ID");
		Criteria c = null;
		c = new Criteria(Column.getColumn("ColumnToReportNavigationMap", "COLUMN_CONF_ID"), columnConfigIds,
				QueryConstants.IN);
		dao = CommonUtil.getCachedPersistence().get("ColumnToReportNavigationMap", c);
		return dao;
	}

	/**
	 * Returns the report's ReportFilterMap rows with their Filters rows; the inner join drops
	 * mappings whose filter row is missing.
	 */
	public static DataObject getFilterDao(long reportId) throws Exception {

		DataObject dao = null;
		Table table = null;
		SelectQuery sq = null;
		Column col = null;
		Criteria c = null;
		Join join = null;

		table = Table.getTable("ReportFilterMap");
		sq = new SelectQueryImpl(table);
		col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		c = new Criteria(Column.getColumn("ReportFilterMap", "FILTER_ID"), Column.getColumn("Filters", "FILTER_ID"),
				QueryConstants.EQUAL);
		join = new Join("ReportFilterMap", "Filters", c, Join.INNER_JOIN);
		sq.addJoin(join);
		sq.setCriteria(new Criteria(Column.getColumn("ReportFilterMap", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		dao = CommonUtil.getCachedPersistence().get(sq);
		return dao;
	}

	/**
	 * Returns the report's element mappings with their Element and ElementAttr rows, read from
	 * EmberReportElementMap when isEmberAPI is true and from ReportElementMap otherwise.
	 */
	public static DataObject getElementDao(long reportId, boolean isEmberAPI) throws Exception {
		DataObject dao = null;
		Table table = null;
		SelectQuery sq = null;
		Column col = null;
		Criteria c = null;
		Join join = null;
		String tableName = "ReportElementMap";

		if (isEmberAPI) {
			tableName = "EmberReportElementMap";
		}

		table = Table.getTable(tableName);
		sq = new SelectQueryImpl(table);
		col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);

		// Ascending PRIORITY_ID gives the elements their display order.
		sq.addSortColumn(new SortColumn(Column.getColumn(tableName, "PRIORITY_ID"), true));

		c = new Criteria(Column.getColumn(tableName, "ELEMENT_ID"), Column.getColumn("Element", "ELEMENT_ID"),
				QueryConstants.EQUAL);
		join = new Join(tableName, "Element", c, Join.INNER_JOIN);
		sq.addJoin(join);

		c = new Criteria(Column.getColumn("Element", "ELEMENT_ID"), Column.getColumn("ElementAttr", "ELEMENT_ID"),
				QueryConstants.EQUAL);
		join = new Join("Element", "ElementAttr", c, Join.INNER_JOIN);
		sq.addJoin(join);

		c = new Criteria(Column.getColumn("ElementAttr", "ELEMENT_ID"),
				Column.getColumn("SelectElementAttr", "ELEMENT_ID"), QueryConstants.EQUAL);
		// A left join, so elements with no SelectElementAttr row are still returned.
		join = new Join("ElementAttr", "SelectElementAttr", c, Join.LEFT_JOIN);
		sq.addJoin(join);

		sq.setCriteria(new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL));

		dao = CommonUtil.getCachedPersistence().get(sq);
		return dao;
	}

	/**
	 * Copies one Long column from every row of tableName into a primitive array. It returns null
	 * when dataObject holds no rows at all, and on a failure it prints the stack trace and returns
	 * the array as far as it was filled.
	 */
	private static long[] getIds(DataObject dataObject, String tableName, String columnName) {
		long[] columnIds = null;
		try {
			if (!dataObject.isEmpty()) {
				Row row;
				Iterator<Row> it;
				int i = 0;
				// The array length equals the row count of that one table, so each row fills
				// exactly one slot.
				columnIds = new long[dataObject.size(tableName)];
				it = dataObject.getRows(tableName, (Criteria) null);
				while (it.hasNext()) {
					row = (Row) it.next();
					// A null value in the column throws here; the slots after it stay 0.
					columnIds[i] = ((Long) row.get(columnName)).longValue();
					i++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnIds;
	}
	
	/**
	 * Copies every column of the first Reports row into a map keyed by column name. The map stays
	 * empty when dataObject has no rows, or when an exception occurs, for example on a null
	 * dataObject.
	 */
	public static Map<String, Object> getReportDetails(DataObject dataObject) {
		Map<String, Object> reportMap = new HashMap<String, Object>();
		try {
			if (!dataObject.isEmpty()) {
				Row row = null;
				row = dataObject.getFirstRow("Reports");
				List<String> list = row.getColumns();
				for (Object object : list) {
					String columnName = (String) object;
					reportMap.put(columnName, row.get(columnName));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportMap;
	}

	/**
	 * Counts the rows the view's SQL would return for the given search and filter. On any failure
	 * the stack trace is printed and 0 is returned.
	 */
	public static int getRowsCount(DataObject dataObject, Long cvId, String searchCriteria,
			Map<String, String> inputValues,String filterCriteria) {
		Integer count = 0;
		try {
			// Adds "parameterizedTable" as an empty JSON object, "{}", when absent; the caller's
			// map is changed and keeps the entry after this call.
			if(!inputValues.containsKey("parameterizedTable")){
				inputValues.put("parameterizedTable", new JSONObject().toString());
			}
			
			String countSqlString = SQLQueryAPI.getSQLCountString(dataObject, cvId, searchCriteria, inputValues,filterCriteria);
			count = QueryUtil.getRowsCount(countSqlString, inputValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}
	
	/**
	 * Counts the rows through the column-list overload and, when the requested start lies past the
	 * end, moves it to the first row of the last page. Example: count 45, range 20: (45 - 1) % 20
	 * = 4, so fromIndex becomes 41 and rows 41 to 45 are shown. With count 0 Java's remainder
	 * gives -1, so fromIndex becomes 1. A range of 0 throws ArithmeticException to the caller.
	 */
	public static int getRowsCount(DataObject dataObject, Long cvId, Map<String, String> inputValues,String filterCriteria,List<Map<String, Object>> columnList, ReportParams reportParams) {
		Integer count = getRowsCount(dataObject, cvId, reportParams.getSearchCriteria(), inputValues,filterCriteria, columnList);
		if(reportParams.getFromIndex() > count)
		{
			//index exceeds total count
			reportParams.setFromIndex(count - (count-1)%reportParams.getRange());
		}
		return count;
	}
	
	/**
	 * Same as the five-argument count, but the SQL is built from columnList and passed through
	 * updateQueryForDeletedMailbox before it runs.
	 */
	public static int getRowsCount(DataObject dataObject, Long cvId, String searchCriteria,
			Map<String, String> inputValues,String filterCriteria,List<Map<String, Object>> columnList) {
		Integer count = 0;
		try {
			if(!inputValues.containsKey("parameterizedTable")){
				inputValues.put("parameterizedTable", new JSONObject().toString());
			}
			String countSqlString = SQLQueryAPI.getSQLCountString(dataObject, cvId, searchCriteria, inputValues,filterCriteria,columnList);
			countSqlString = CommonUtil.updateQueryForDeletedMailbox(cvId, countSqlString, true);
			count = QueryUtil.getRowsCount(countSqlString, inputValues);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * Builds one page of the view's SQL and runs it into a list of row lists. Links stay on only
	 * when no "tableName" input is present and either date is absent or the requested inputDate
	 * equals the collection date. On any failure, including a missing or non-numeric orgId, an
	 * empty list is returned.
	 */
	public static List<List<Object>> getReportRows(ResourceBundle resourceBundle, DataObject dataObject, Long reportId,Long cvId, String searchCriteria, Map<String, String> inputValues,
			String filterCriteria, List<Map<String, Object>> columnList, String sortColumn, String sortOrder,int startIndex, int noOfObjects) {

		List<List<Object>> reportRowsList = new ArrayList<List<Object>>();

		try {
			String sqlString = null;
			// The SQL column list comes from the view configuration in dataObject; columnList is
			// used only when reading the result rows.
			List<Map<String, Object>> sqlColumnList =  CustomViewAPI.getColumnListForSQL(dataObject, cvId,inputValues);
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();

                        // Sorting and paging reach SQLQueryAPI through this map under these exact
                        // keys.
                        addionalSQLPropsMap.put("sortColumn", sortColumn);
                        addionalSQLPropsMap.put("sortOrder", sortOrder);
                        addionalSQLPropsMap.put("startIndex", startIndex);
                        addionalSQLPropsMap.put("noOfObjects", noOfObjects);

                        sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues,filterCriteria, addionalSQLPropsMap, sqlColumnList);
                        
                        boolean isLinkNeeded = true;
            // Long.parseLong throws on a missing or non-numeric orgId, which ends in the empty
            // result.
            long orgId = Long.parseLong(inputValues.get("orgId"));
            String date = getDataCollectedDate(reportId, orgId);
            String inputDate = inputValues.get("inputDate");
            // When the report has no task, getDataCollectedDate returns "", so any supplied
            // inputDate differs from it and turns links off.
            if ((inputDate != null) && (date != null) && !inputDate.equals(date)) {
                isLinkNeeded = false;
            }
            String tableName = inputValues.get("tableName");
            if (tableName != null) {
                isLinkNeeded = false;
            }

            // Unlike getReportRowsEmber, the SQL is not passed through
            // updateQueryForDeletedMailbox, and the export flag is always false.
            reportRowsList = QueryUtil.getRows(resourceBundle, sqlString, columnList, inputValues, false,isLinkNeeded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportRowsList;
	}
	
	/**
	 * Same flow as getReportRows, but it returns one JSONObject per row, rewrites the SQL through
	 * updateQueryForDeletedMailbox and takes the export flag from inputValues.
	 */
	public static List<JSONObject> getReportRowsEmber(ResourceBundle resourceBundle, DataObject dataObject, Long reportId, Long cvId,
			String searchCriteria, Map<String, String> inputValues, String filterCriteria,
			List<Map<String, Object>> columnList, String sortColumn, String sortOrder, int startIndex, int noOfObjects) {

		List<JSONObject> reportRowsList = new ArrayList<>();

		try {
			String sqlString = null;
			List<Map<String, Object>> sqlColumnList = null;
			sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);

			Map<String, Object> addionalSQLPropsMap = new HashMap<>();

			addionalSQLPropsMap.put("sortColumn", sortColumn);
			addionalSQLPropsMap.put("sortOrder", sortOrder);
			addionalSQLPropsMap.put("startIndex", startIndex);
			addionalSQLPropsMap.put("noOfObjects", noOfObjects);

			sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria,
					addionalSQLPropsMap, sqlColumnList);
			
			boolean isLinkNeeded = true;
            long orgId = Long.parseLong(inputValues.get("orgId"));
            String date = getDataCollectedDate(reportId, orgId);
            String inputDate = inputValues.get("inputDate");
            if ((inputDate != null) && (date != null) && !inputDate.equals(date)) {
                isLinkNeeded = false;
            }
            String tableName = inputValues.get("tableName");
            if (tableName != null) {
                isLinkNeeded = false;
            }
			
			// True only when "isForExporting" is present and equals "true", ignoring case; any
			// other value gives false.
			Boolean isForExporting = inputValues.containsKey("isForExporting")
					&& inputValues.get("isForExporting").equalsIgnoreCase("true") ? true : false;

			// Applied after the page SQL is built, so the rewrite sees the final statement,
			// sorting and paging included.
			sqlString = CommonUtil.updateQueryForDeletedMailbox(cvId, sqlString, true);
			reportRowsList = QueryUtil.getRowsEmber(resourceBundle, sqlString, columnList, inputValues,
					isForExporting,isLinkNeeded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportRowsList;
	}
	
	/**
	 * Reads the rows from the search index instead of SQL. Paging, sorting and search reach
	 * ESQueryAPI only through reportParams; the separate search, filter, sort and index arguments
	 * are not passed on. An empty map is returned on any failure.
	 */
	public static HashMap<String, Object> getESReportRows(ResourceBundle resourceBundle, DataObject dataObject, Long reportId, Long cvId, String searchCriteria,
			Map<String, String> inputValues, String filterCriteria, List<Map<String, Object>> columnList,
			String sortColumn, String sortOrder, int startIndex, int noOfObjects,ReportParams reportParams) {

		HashMap<String, Object> resultMap = new HashMap<>();
		try {
			// The column details, not the SQL column list, describe the fields the search reads.
			List<ColumnConfiguration>  esColumnConfigurationList = CustomViewAPI.getColumnDetails(dataObject, cvId, inputValues);
			
			boolean isLinkNeeded = true;
			long orgId = Long.parseLong(inputValues.get("orgId"));
			String date = getDataCollectedDate(reportId, orgId);
			String inputDate = inputValues.get("inputDate");
			if ((inputDate != null) && (date != null) && !inputDate.equals(date)) {
				isLinkNeeded = false;
			}
			String tableName = inputValues.get("tableName");
			if (tableName != null) {
				isLinkNeeded = false;
			}

			// The link rule is the same as in getReportRows, so rows for a past date carry no
			// links here either.
			resultMap = ESQueryAPI.getRowsEmber(resourceBundle, cvId, esColumnConfigurationList, reportParams, isLinkNeeded);
		} catch (Exception ex) {
				ex.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * Returns two column lists of the view, keyed "visibleList" for visibility code 2 and
	 * "nonVisibleList" for code 3. Unlike most methods here, it catches nothing.
	 */
	public static Map<String, List<Map<String, Object>>> getCustomVisibleList(DataObject dataObject, Long cvId) {

		Map<String, List<Map<String, Object>>> customColumnMap = new HashMap<String, List<Map<String, Object>>>();
		int visible = 2;
		List<Map<String, Object>> visibleList = CustomViewAPI.getVisibleColumnList(dataObject, cvId, visible);
		customColumnMap.put("visibleList", visibleList);
		visible = 3;
		List<Map<String, Object>> nonVisibleList = CustomViewAPI.getVisibleColumnList(dataObject, cvId, visible);
		customColumnMap.put("nonVisibleList", nonVisibleList);
		return customColumnMap;
	}

	/**
	 * Finds the report's gathering task, reads when that task last collected data, shifts the time
	 * by the user's time zone and formats it as yyyy-MM-dd. It returns "" when the report has no
	 * task, today's date in the server's zone when the task has no collection time, and null if an
	 * exception occurs first.
	 */
	public static String getDataCollectedDate(long reportId, long orgId) {
		String date = null;
		try {
			String taskName = getTaskName(reportId, orgId);
			if (taskName != null) {
				Timestamp taskCollectedTime = getDataCollectedTime(taskName, orgId);
				// TimeZone.getTimeZone falls back to GMT, an offset of 0, for an ID it does not
				// recognise.
				String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
				// getRawOffset leaves out daylight saving, so during summer time the shifted time
				// can be one hour off the zone's local time.
				int rawOffset = offtime_zone.getRawOffset();

				// The offset is added to the epoch value. Example: 22:30 with a +05:30 zone
				// becomes 04:00, so the formatted day moves forward by one.
				taskCollectedTime = taskCollectedTime != null
						? new Timestamp(taskCollectedTime.getTime() + rawOffset)
						: taskCollectedTime;

				if (taskCollectedTime != null) {
					date = TimeUtil.formatTimeStamp("yyyy-MM-dd", taskCollectedTime);
				}
			} else {
				// The empty string marks "no task", which keeps this case apart from the null
				// handled below.
				date = "";
			}
			// Reached when the task exists but no collection time was found.
			if (date == null) {
				Calendar cal = Calendar.getInstance();
				date = new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Returns the last collection time of the named task for the organisation, or null when there
	 * is none or the lookup fails.
	 */
	public static Timestamp getDataCollectedTime(String taskName, long orgId) {

		Timestamp ts = null;
		
		try {
			ts = TaskGatheringStatus.getTaskCollectedTime(orgId, taskName);
			if(ts != null){
				// The timestamp is rebuilt from its string form with a seconds-level pattern
				// through TimeUtil.
				ts = TimeUtil.getTimeStamp(ts.toString(), "yyyy-MM-dd HH:mm:ss");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}

	/**
	 * Returns TASK_NAME from the report's ReportTaskMap row, or null when there is none. The
	 * lookup is by report only; orgId does not enter the query.
	 */
	public static String getTaskName(long reportId, long orgId) {
		String taskName = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ReportTaskMap", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ReportTaskMap", criteria);
			if (dataObject.size("ReportTaskMap") > 0) {
				// With several mapping rows, the DataObject's first row is used.
				Row reportTaskRow = dataObject.getRow("ReportTaskMap");
				if (reportTaskRow != null) {
					taskName = (String) reportTaskRow.get("TASK_NAME");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskName;
	}

	/**
	 * Returns the TASK_DEPENDENCY value of the Reports row, or null when the report is missing or
	 * the lookup fails; orgId does not enter the query.
	 */
	public static String getTaskDependency(long reportId, long orgId) {
		String taskName = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
			if (dataObject.size("Reports") > 0) {
				Row reportTaskRow = dataObject.getRow("Reports");
				if (reportTaskRow != null) {
					taskName = (String) reportTaskRow.get("TASK_DEPENDENCY");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskName;
	}

	/**
	 * Picks the report's view that matches its search-engine setting and has the lowest PRIORITY.
	 * Example: mappings with PRIORITY 2 and 1 give the CV_ID of the PRIORITY 1 row. It returns 0
	 * when no mapping matches or the lookup fails.
	 */
	public static Long getCvId(long reportId) {
		Long cvId = 0L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ReportCVMapping", "REPORT_ID"), reportId,QueryConstants.EQUAL);
			// Only mappings whose ES_ENABLED matches the report's own setting are considered, as
			// in the join of getReportDataObject.
			if (ESDataHandler.getInstance().isESEnabledReport(reportId)) {
				criteria = criteria.and(new Criteria(Column.getColumn("ReportCVMapping", "ES_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			} else {
				criteria = criteria.and(new Criteria(Column.getColumn("ReportCVMapping", "ES_ENABLED"), Boolean.FALSE, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("ReportCVMapping", criteria);
			if (dataObject.size("ReportCVMapping") > 0) {
				// Sorting ascending before getRow makes the first row the one with the smallest
				// PRIORITY.
				dataObject.sortRows("ReportCVMapping",
						new SortColumn[] { new SortColumn(Column.getColumn("ReportCVMapping", "PRIORITY"), true) });
				Row reportTaskRow = dataObject.getRow("ReportCVMapping");
				if (reportTaskRow != null) {
					cvId = ((Long) reportTaskRow.get("CV_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvId;
	}
	
	/**
	 * Maps a group-by configuration to the name of its grouping column: COLUMNALIAS, or COLUMNNAME
	 * when the alias is null. With no GroupByFieldConfig row the ID stays 0, and with no matching
	 * ColumnConfiguration row the null row throws, so null is returned.
	 */
	public static String getGroupingColumn(Long uniqueID) {
		String col=null;
		try {
			DataObject dataObj;
			Criteria criteria;Row row;
			Long columnID =0l;
			
			criteria = new Criteria(Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"),uniqueID,QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("GroupByFieldConfig", criteria);
			row = dataObj.getFirstRow("GroupByFieldConfig");
			if(row != null) {
				columnID = (Long) row.get("GROUPING_COLUMN_ID");
	        	
			}
	        criteria = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"),columnID,QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ColumnConfiguration", criteria);
			row = dataObj.getFirstRow("ColumnConfiguration");
			col = (String) row.get("COLUMNALIAS");
			if (col == null) {
				col = (String) row.get("COLUMNNAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return col;
	}

	
	
	/**
	 * Resolves the group-by column's display name like getGroupingColumn, but through
	 * COLUMN_CONF_ID rather than GROUPING_COLUMN_ID. It then builds one page of the view's SQL and
	 * lets QueryUtil collect that column's values. On any failure the list is returned as far as
	 * it was filled.
	 */
	public static List<String> getGroupingColumnList(Long uniqueID, DataObject dataObject, Long cvId, String searchCriteria,	Map<String, String> inputValues, String filterCriteria, String sortColumn, String sortOrder,int startIndex, int noOfObjects) {

		List<String> groupingColumnList = new ArrayList<String>();
		
		try {
			String displayName = null;
			DataObject dataObj;
			Criteria criteria;
			Row row;
			Long columnID = 0l;

			criteria = new Criteria(Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"), uniqueID, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("GroupByFieldConfig", criteria);
			row = dataObj.getFirstRow("GroupByFieldConfig");
			if (row != null) {
				columnID = (Long) row.get("COLUMN_CONF_ID");

			}
			
			Criteria criteria2 = new Criteria(Column.getColumn("ColumnConfiguration", "COLUMN_CONF_ID"), columnID, QueryConstants.EQUAL);
			DataObject dataObj2 = CommonUtil.getPersistence().get("ColumnConfiguration", criteria2);
			Row row2 = dataObj2.getFirstRow("ColumnConfiguration");
			if (row2 != null) {
				displayName = (String) row2.get("COLUMNALIAS");
				if (displayName == null) {
					displayName = (String) row2.get("COLUMNNAME");
				}
			}			
			
			// The SQL is built exactly as in getReportRows, so sorting and paging limit the
			// grouping values in the same way.
			List<Map<String, Object>> sqlColumnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
			
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();

			addionalSQLPropsMap.put("sortColumn", sortColumn);
			addionalSQLPropsMap.put("sortOrder", sortOrder);
			addionalSQLPropsMap.put("startIndex", startIndex);
			addionalSQLPropsMap.put("noOfObjects", noOfObjects);
			
			String sqlString = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria,
					addionalSQLPropsMap, sqlColumnList);
			
			groupingColumnList = QueryUtil.getGroupingColumn(sqlString, displayName, inputValues);
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return groupingColumnList;
	}

        /**
         * Export load that uses the non-Ember element table.
         */
        public static DataObject getExportDataObject(Long reportId) {
           return getExportDataObject(reportId, false);
        }
        
	/**
	 * Like getReportDataObject, but the view comes from the EXPORT_CV_ID of the report's default
	 * views and their group-by configuration. The ES criterion and the VISIBLE filter are absent,
	 * and graph options always load. Any exception is logged and yields null.
	 */
	public static DataObject getExportDataObject(Long reportId, boolean isEmberAPI) {
		
		DataObject dataObject = null;
		
		try {
			Table table = null;
			SelectQuery sq = null;
			Column col = null;
			Criteria c = null;
			Join join = null;
			
			table = Table.getTable("Reports");
			sq = new SelectQueryImpl(table);
			col = Column.getColumn(null,"*");
			sq.addSelectColumn(col);
			c = new Criteria(Column.getColumn("Reports", "REPORT_ID"), Column.getColumn("ReportCVMapping", "REPORT_ID"), QueryConstants.EQUAL);
			
			join = new Join("Reports", "ReportCVMapping", c, Join.INNER_JOIN);
			
			sq.addJoin(join);
			
			
			// Inner joins through ReportDefaultViews and GroupByFieldConfig, so a report without a
			// default view or group-by configuration yields no rows.
			c = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), Column.getColumn("ReportDefaultViews", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("ReportCVMapping", "ReportDefaultViews", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			c = new Criteria(Column.getColumn("ReportDefaultViews", "UNIQUE_ID"), Column.getColumn("GroupByFieldConfig", "UNIQUE_ID"), QueryConstants.EQUAL);
			join = new Join("ReportDefaultViews", "GroupByFieldConfig", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			// CVConfig is reached through EXPORT_CV_ID, so the column configuration loaded below
			// belongs to the export view, not to the mapped view.
			c = new Criteria(Column.getColumn("GroupByFieldConfig", "EXPORT_CV_ID"), Column.getColumn("CVConfig", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("GroupByFieldConfig", "CVConfig", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			c = new Criteria(Column.getColumn("CVConfig", "CV_ID"), Column.getColumn("TableViewConfig", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("CVConfig", "TableViewConfig", c,
					Join.INNER_JOIN);
			sq.addJoin(join);
			
			
			c = new Criteria(Column.getColumn("CVConfig", "CV_ID"), Column.getColumn("ColumnConfiguration", "CV_ID"), QueryConstants.EQUAL);
			join = new Join("CVConfig", "ColumnConfiguration", c,
					Join.LEFT_JOIN);
			sq.addJoin(join);
			
			Criteria reportCriteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			
			sq.setCriteria(reportCriteria);
			
			SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);
			
			if (EmpUtil.isCachedPersistence){
				dataObject = CommonUtil.getCachedPersistence().get(sq);
				dataObject = (DataObject) dataObject.clone();
			}else{
				dataObject = CommonUtil.getPersistence().get(sq);
			}
			
			long[] cvIds = getIds(dataObject, "CVConfig", "CV_ID");

			dataObject.append(getSQLDao(cvIds));
			dataObject.append(getUnionSQLDao(cvIds));
			dataObject.append(getInMemoryDao(cvIds));
			// Graph options are appended on every export load, without the DISPLAY_TYPE check of
			// getReportDataObject.
			dataObject.append(getGraphDao(dataObject, cvIds));
			dataObject.append(getStatisticsDao(dataObject, cvIds));
			dataObject.append(getColumnNavigDao(dataObject));
			dataObject.append(getFilterDao(reportId));
			dataObject.append(getElementDao(reportId,isEmberAPI));
		} catch (Exception e) {

			EmpUtil.emplog(3, e.getMessage());
			dataObject = null;
		}

		return dataObject;
	}
	
	/**
	 * Returns SUB_CATEGORY_ID of the report. The default 1 holds when the report is missing or the
	 * lookup fails, but an existing row with a null value returns null.
	 */
	public static Long getSubCategoryId(Long reportId) 
        {
            Long subCatId = 1L;
            
            try {
                Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
                if(dataObject.size("Reports")>0)
                {
                    Row reportTaskRow = dataObject.getRow("Reports");
                        if(reportTaskRow!=null)
                        {
                                subCatId = (Long) reportTaskRow.get("SUB_CATEGORY_ID");
                        }
                }
            }
            catch (Exception  ex) 
            {
               ex.printStackTrace();
            }
            
            return subCatId;
        }
	
	/**
	 * Reports true when the table has no rows and also when the count fails, so a failed count
	 * reads as empty.
	 */
	public static boolean isTableEmpty(String tableName) {
		
		boolean isEmpty = true;
		
		try {
			int count = CommonUtil.getCount(tableName,(Criteria)null);
			if(count > 0) {
				isEmpty = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return isEmpty;
	}
	
	/**
	 * Lists the reports of a category type that the given actions may see, in REPORT_ID order, as
	 * maps of title, ID, description, optional search tag and route name. Reports whose category's
	 * supported version fails AuditCategoryHandler's check are skipped.
	 */
	public static ArrayList getReportsDetails(String type, ArrayList<Long> userActions) {

		ArrayList reportsDetails = new ArrayList();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
			selectQuery.addSelectColumn(Column.getColumn(null,"*"));
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), Boolean.TRUE));

			// The action and type tests sit in the join condition and are also set as the WHERE
			// criteria, so reports without a matching category row are excluded despite the left
			// join.
			Criteria c1 = new Criteria(Column.getColumn("ReportCategories", "ACTION_ID"), userActions.toArray(),QueryConstants.IN);
			 c1 = c1.and(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), type, QueryConstants.EQUAL,false));
			Criteria c2 = c1.and(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"),
					Column.getColumn("Reports", "REPORT_CATEGORY_ID"), QueryConstants.EQUAL));
			Join join = new Join("Reports","ReportCategories", c2, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			// Any type other than "Reports", ignoring case, also requires an AUDReportConfig row
			// whose DELETED is false.
			if (!type.equalsIgnoreCase("Reports")) {
				Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_ID"),
						Column.getColumn("AUDReportConfig", "REPORT_ID"), QueryConstants.EQUAL);
				Join join1 = new Join("Reports", "AUDReportConfig", c, Join.INNER_JOIN);
				selectQuery.addJoin(join1);
				Criteria deleteCriteria = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.FALSE,
						QueryConstants.EQUAL);
				selectQuery.setCriteria(c2.and(deleteCriteria));
			}else {
				selectQuery.setCriteria(c2);
			}
			
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.size("Reports") > 0) {
				Row reportRow;
				HashMap reportMap;
				Iterator iterator = dataObject.getRows("Reports");
				while(iterator.hasNext()) {
					reportRow = (Row) iterator.next();
					// Reports without a category ID are always listed; only those with one go
					// through the version check.
					Long catId = AuditCategoryHandler.getCategoryId((Long) reportRow.get("REPORT_ID"));
					if (catId != null) {
						String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(catId);
						if (!AuditCategoryHandler.checkCanShowReport(null,supportedVersion)) 
						{
							continue;
						}
					
					}
					reportMap = new HashMap();
					reportMap.put("reportTitle", ScheduledDetails.getString(rb,(String) reportRow.get("TITLE")));
					reportMap.put("reportId", (Long)reportRow.get("REPORT_ID"));
					// DESCRIPTION is used as a resource key; a missing key throws, which ends the
					// loop and returns only the reports collected so far.
					reportMap.put("description", rb.getString((String) reportRow.get("DESCRIPTION")));					
					if (reportRow.get("SEARCH_TAG") != null) {
						reportMap.put("searchTag", rb.getString((String) reportRow.get("SEARCH_TAG")));
					}
					// The route name follows the type: "Reports" and "Audit" get their own routes,
					// any other type the monitoring route.
					if (type.equalsIgnoreCase("Reports")){
						reportMap.put("routeName", "reports.report");
					}else if (type.equalsIgnoreCase("Audit")) {
						reportMap.put("routeName", "audit.report");
					}else {
						reportMap.put("routeName", "monitoring.report");
					}
					
					reportsDetails.add(reportMap);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return reportsDetails;
	}

	/**
	 * Reports whether the archive reports should show the no-archive-data state for the
	 * organisation. A missing report name throws and gives false; any report other than the two
	 * archive reports gives false without further queries.
	 */
	public static boolean getArchiveState(Long reportId, long orgId) {
		boolean isEnabled = false;
		Criteria c =null;
		try {
			String reportName=null;
			Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId,
							QueryConstants.EQUAL);
					DataObject dataObject = CommonUtil.getPersistence().get("Reports", criteria);
					if (dataObject.size("Reports") > 0) {
						Row reportTaskRow = dataObject.getRow("Reports");
						if (reportTaskRow != null) {
							reportName = (String) reportTaskRow.get("REPORT_NAME");
						}
					}
					if(reportName.equalsIgnoreCase("Archive Size Growth") || reportName.equalsIgnoreCase("Archive Mailbox Size")) {
						
						Table scheduleTable = Table.getTable("ScheduleInfo");
						SelectQuery query = new SelectQueryImpl(scheduleTable);

						// Finds the organisation's distinct schedules whose audit entry names the
						// "Mailbox Account Properties" task.
						Join join1 = new Join("ScheduleInfo", "Schedule_Audit", new String[] { "SCHEDULE_ID" },
								new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);
						query.addJoin(join1);

						query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
						query.addSelectColumn(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"));

						query.setDistinct(true);

						criteria = new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), orgId, QueryConstants.EQUAL);
						
						
						criteria = criteria.and(
								new Criteria(Column.getColumn("Schedule_Audit", "TASK_NAME"), "Mailbox Account Properties", QueryConstants.EQUAL));
						query.setCriteria(criteria);
						
								DataObject scheduledo = CommonUtil.getPersistence().get(query);
						
								Iterator<Row> rows = scheduledo.getRows("ScheduleInfo");
								
								// Each schedule adds a PARAM_NAME test of the form scheduleId plus
								// "_ARCHIVE_STATE"; for example, schedules 11 and 12 give
								// "11_ARCHIVE_STATE" OR "12_ARCHIVE_STATE".
								while(rows.hasNext()) {
									Row row1 = rows.next();
									if(c==null) {
										c= new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), row1.get("SCHEDULE_ID")+"_ARCHIVE_STATE", QueryConstants.EQUAL);
									}	else {
										c= c.or(new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), row1.get("SCHEDULE_ID")+"_ARCHIVE_STATE", QueryConstants.EQUAL));
									}
									
								}
								
								// With no matching schedules, only the value test remains, and
								// its result is ignored so the state stays false.
								boolean hasSchedules = c != null;
								// The value test is joined to the name tests with AND, so only
								// schedules whose state parameter holds WITHOUT_ARCHIVE_DATA
								// match.
								if(c==null) {
									c = new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), "WITHOUT_ARCHIVE_DATA", QueryConstants.EQUAL);
								}else {
									c= c.and(new Criteria(Column.getColumn("SystemParams", "PARAM_VALUE"), "WITHOUT_ARCHIVE_DATA", QueryConstants.EQUAL));
								}
								
								DataObject Do = CommonUtil.getPersistence().get("SystemParams", c);
								
								// One matching parameter row of any listed schedule is enough to
								// report the state as enabled.
								if(hasSchedules && Do.size("SystemParams")>0) {
									isEnabled = true;
								}
								
												
					}
					
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isEnabled;
	}
	
}
