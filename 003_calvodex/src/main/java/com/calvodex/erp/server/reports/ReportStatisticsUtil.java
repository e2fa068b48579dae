/*
 * Builds and runs report statistics queries from StatisticsTable rows held in a DataObject.
 * getStatisticsIdList maps each custom view id to its statistics ids. getStatisticsDetails looks
 * up one statistics row and calls setStatisticsSQLString, which embeds the view's report SQL as a
 * subquery in the row's QUERY template and fills in the average period and time zone. The
 * resulting map's "sqlString" entry is what getStatisticalValues executes, flattening the result
 * into one list. Most failures are caught and printed, and whatever was built so far is returned.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains util methods for getting the statistics details and the values for the report.
 *
 */
public class ReportStatisticsUtil {

	/**
	 * Method to get the statistics details of the given statistics id.
	 *
	 * @param DataObject
	 * @param Long cvId
	 * @param Long statisticsId
	 * @param Map<String, String> inputValues
	 * @param String searchCriteria
	 * @param String filterCriteria
	 */
	public static Map<String, Object> getStatisticsDetails(DataObject dataObject, Long cvId, Long statisticsId, Map<String, String> inputValues, String searchCriteria, String filterCriteria) {
		Map<String, Object> statisticsMap = new HashMap<String, Object>();

		try {
			Criteria c = new Criteria(Column.getColumn("StatisticsTable", "STATISTICS_ID"), statisticsId, QueryConstants.EQUAL);

			// When StatisticsTable holds no rows, the map is returned empty, so callers get no
			// sqlString, rowLabels or ids.
			if(dataObject.size("StatisticsTable") > 0) {
				Row statisticsRow = dataObject.getRow("StatisticsTable", c);

				List<String> rowLabels = new ArrayList<String>();
				rowLabels.add((String)statisticsRow.get("ROW_1_LABEL"));
				rowLabels.add((String)statisticsRow.get("ROW_2_LABEL"));

				statisticsMap = setStatisticsSQLString(statisticsMap, dataObject, statisticsRow, inputValues, searchCriteria, filterCriteria);

				// Granularity comes from the input only when setStatisticsSQLString did not pick
				// Hourly or Daily for a Summary request.
				if(statisticsMap.get("Granularity") == null)
					statisticsMap.put("Granularity", inputValues.get("granularity"));

				statisticsMap.put("statisticsId", statisticsId);
				
				statisticsMap.put("cvId", cvId);
				statisticsMap.put("rowLabels", rowLabels);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return statisticsMap;
	}

	/**
	 * Method to set the sql query for the statistics of the given cv id.
	 *
	 * @param Map<String, Object> statisticsMap
	 * @param DataObject
	 * @param Row statisticsRow
	 * @param Map<String, String> inputValues
	 * @param String searchCriteria
	 * @param String filterCriteria
	 */
	public static Map<String, Object> setStatisticsSQLString(Map<String, Object> statisticsMap, DataObject dataObject, Row statisticsRow, Map<String, String> inputValues, String searchCriteria, String filterCriteria) {
		String statisticsSQL = null;
		Long averagePeriod = 0L;

		try {
			statisticsSQL = (String)statisticsRow.get("QUERY");

			String reportSQL = null;

			long cvId = (Long)statisticsRow.get("CV_ID");

			List<Map<String, Object>> columnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
			reportSQL = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, null, columnList);

			Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
			Timestamp to = Timestamp.valueOf(inputValues.get("TO"));

			// Each timestamp is cut to whole seconds before subtracting, so FROM 00:00 to the next
			// day 12:00 gives 129600.
			double difference = ((to.getTime()/1000) - (from.getTime()/1000));
			String groupByString = (String)statisticsRow.get("GROUP_BY");

			if(groupByString != null) {
				String granularity = inputValues.get("granularity");
				// Only Summary requests change granularity; for any other value averagePeriod
				// stays 0.
				if(granularity.equals("Summary")) {

					// Ranges up to 48 hours (172800 s) are treated as hourly, with hours rounded
					// up: 5400 s gives 1.5, so 2.
					if((difference > 0) && (difference <= (3600 * 48))) {
						statisticsMap.put("Granularity", "Hourly");
						averagePeriod = (long)Math.ceil(difference/3600);
					}
					else if(difference > (3600 * 48)) {
						// For daily grouping, GROUP_BY is cut at the first comma after its first
						// closing parenthesis, so "f(a),b" becomes "f(a)".
						int index = groupByString.indexOf(",", groupByString.indexOf(")"));
						groupByString = groupByString.substring(0, index);
						statisticsMap.put("Granularity", "Daily");
						// Days are rounded up: 349200 s is about 4.04 days, giving 5.
						averagePeriod =(long)Math.ceil(difference/(3600 * 24));
					}
				}

				// Everything from the report SQL's last ")" onward is dropped and the group
				// columns are appended inside that parenthesis, so the report SQL must end its
				// last group list with ")".
				reportSQL = reportSQL.substring(0, reportSQL.lastIndexOf(")"));
				reportSQL = reportSQL + "," + groupByString + ")";
				// The time zone is escaped before it is substituted into the ${QUERY_TIME_ZONE}
				// placeholder.
				reportSQL = reportSQL.replace("${QUERY_TIME_ZONE}", escapeSQLLiteral(inputValues.get("QUERY_TIME_ZONE")));
			}
			else {

				// Without GROUP_BY the period is computed the same way, but the query and
				// granularity are left unchanged; a zero or negative range keeps 0.
				if((difference > 0) && (difference <= (3600 * 48)))
					averagePeriod = (long)Math.ceil(difference/3600);
				else if(difference > (3600 * 48)) {
					averagePeriod = (long)Math.ceil(difference/(3600 * 24));
				}
			}

			// The report query becomes a derived table named StatisticsReportSubQuery, which the
			// template reaches through ${REPORT_QUERY}.
			reportSQL = "(" + reportSQL + ")";

			reportSQL = reportSQL.concat(" as StatisticsReportSubQuery");

			statisticsSQL = statisticsSQL.replace("${AVERAGE_PERIOD}", averagePeriod.toString());
			statisticsSQL = statisticsSQL.replace("${REPORT_QUERY}", reportSQL);
			EmpUtil.emplog(2, "ReportStatisticsUtil: getStatisticsSQLString: SQL String : "+statisticsSQL);

			statisticsMap.put("sqlString", statisticsSQL);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return statisticsMap;
	}

	/**
	 * Backslashes are doubled first, then single quotes, so O'Neil becomes O''Neil; null passes
	 * through unchanged.
	 */
	private static String escapeSQLLiteral(String value) {
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Method to return the statistical values that needs to be displayed in the report.
	 *
	 * @param Map<String, Object> statisticsMap
	 */
	public static List<Object> getStatisticalValues(Map<String, Object> statisticsMap) {
		List<Object> valueList = new ArrayList<Object>();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			String sqlString = (String)statisticsMap.get("sqlString");
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery(sqlString);
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
			int columnCount = resultSetMetaData.getColumnCount();

			// Values are collected row by row and nulls are skipped, so list positions do not map
			// to columns: 2 rows of 3 columns with one null give 5 values.
			while(resultSet.next()){
				for(int i=1;i<=columnCount;i++){
					Object value = resultSet.getObject(i);
					if(value != null)
						valueList.add(value);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The result set is not closed by name; under JDBC, closing its statement closes it.
			// Errors while closing are ignored.
			try { if(statement != null) { statement.close(); } if(connection != null) { connection.close(); } } catch(Exception e){}
		}
		return valueList;
	}

	/**
	 * Method to return the list of statistics id for the given list of cv id.
	 *
	 * @param DataObject
	 * @param List<Map<String, Object>> cvIdList
	 */
	public static Map<Long, List<Long>> getStatisticsIdList(DataObject dataObject, List<Map<String, Object>> cvIdList) {
		Map<Long, List<Long>> cvStatisticsMap = new HashMap<Long, List<Long>>();

		for(Map<String, Object> cvMap : cvIdList) {
			// Each entry must carry its id under the key "cvID".
			Long cvId = (Long)cvMap.get("cvID");

			List<Long> statisticsIdList = new ArrayList<Long>();

			try {
				Criteria c = new Criteria(Column.getColumn("StatisticsTable", "CV_ID"), cvId, QueryConstants.EQUAL);

				// If StatisticsTable is empty, no cv id gets an entry at all. Otherwise each id
				// gets a list, which is empty when nothing matches.
				if(dataObject.size("StatisticsTable") > 0) {
					Iterator<Row> it = dataObject.getRows("StatisticsTable", c);

					while(it.hasNext()) {
						Row statisticsRow = it.next();

						statisticsIdList.add((Long)statisticsRow.get("STATISTICS_ID"));
					}
					cvStatisticsMap.put(cvId, statisticsIdList);
				}
			}
			catch(DataAccessException e) {
				e.printStackTrace();
			}
		}
		return cvStatisticsMap;
	}
}
