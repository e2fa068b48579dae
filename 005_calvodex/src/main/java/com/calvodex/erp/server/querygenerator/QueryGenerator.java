/*
 * Declares the operations a query generator offers. Most return SQL text or fragments assembled
 * from string arguments, while alterTable and executeQuery act on the database and return nothing.
 * BaseQueryGenerator gives bodies to the encoding, delimiter, pagination, graph, polling and
 * escaping methods; table creation, bulk load and dump, date and string functions, conditions and
 * the uptime and select builders have none there and fall to concrete subclasses.
 */
package com.calvodex.erp.server.querygenerator;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface QueryGenerator {
	public String getTimeStampFormat();
	/**
	 * BaseQueryGenerator's getFieldDelimiter, getDBNullValue and getFileEncoding supply a tab, a
	 * backslash-N null marker and the JVM file.encoding that callers can pass here.
	 */
	public String loadDataQuery(String tableName, String[] columnNames, String filePath, String fieldDelimiter, String recordDelimiter, String encoding);
	public String dumpDataQuery(String tableName, String[] columnNames, String filePath, String fieldDelimiter, String recordDelimiter, String encoding);
	public String formColumnClause(String[] columnNames);
	public String getCreateTableQuery(String tableName);
	public void alterTable(String tableName , String alterClause);
	/**
	 * getUpdateQuery and getAdvInsertQuery take the same arguments: table, key column text, key
	 * values and the columns to write.
	 */
	public String getUpdateQuery(String table, String keyColumns, List<String> keys, String[] columnNames);
	public String getDecryptedColumn(String columnName, String tableName,String criteria, String probe, String encryptKey);
	public String getCreateTrafTable(String tableName);
	
	public String concat(String source,String target);
	
	public String formatDate(String primaryTable, String str);
	
	public String extractDate(String str1,String str2);
	
	public String floor(String str1,String str2);
	
	public String cast(String str1,String str2);
	
	public String getDateFormat();
	
	public String getLikeString();
	
	public String convertTimeZone(String fromZone, String toZone, String primaryTable);
	
	public String getDate(String str);
	
	public String getHour(String str);
	
	public String getDefaultTimeDataType();
	
	public String formCondition(String arg1, String operator, String arg2);
	
	public String andCondition(String arg1, String arg2);
	
	public String orCondition(String arg1, String arg2);
	
	public String formConditionalClause(String arg1,String operator,String arg2);
	
	public String extractTimeStamp(String str1);
	
	public String toTimeStamp(String str1, String str2);
	
	/**
	 * There are two getTime overloads; BaseQueryGenerator implements only the two-argument form,
	 * returning fromValue unchanged.
	 */
	public String getTime(String string);
	
	public String substring(String string, String startChar, String endChar);
	
	public String position(String character, String position);
	
	public String charLength(String character);
	
	public String search(String search, String pattern);
	
	public String concatNumeric(String string);

	public String getCountSQL(String table,String criteria);
	
	public String escapeCharacters(String string);
	
	public String escapeQuery(String inputQuery);
	
	public String escapeBackSlash(String inputQuery);

	public String getAutoIncrementString();
	
	public String getGranularityFunc(int step);
	
	public String getAdvInsertQuery(String table, String keyColumns, List<String> keys, String[] columnNames);
	public String getAlterQuery();
	
	public String getStringGroupConcat(String column, String sortOrder, String seperatorType, String finalColumnAlias);
	
	/**
	 * Three overloads differ in how deletion is given: a deleted-time column, an isDeleted flag,
	 * or a deleted-time column plus extra criteria.
	 */
	public String getMonitoringUpTimeQuery(String primaryTable, String createdTime, String deletedTime, String upTimeCalculator, String columnName, Long extendedTimePeriod);
	
	public String getMonitoringUpTimeQuery(String primaryTable, String createdTime, Boolean isDeleted, String upTimeCalculator, String columnName, Long extendedTimePeriod);
	
	public String getMonitoringUpTimeQuery(String primaryTable, String createdTime, String deletedTime, String upTimeCalculator, String columnName, Long extendedTimePeriod, String criteria);
	
	public String getMonitoringAvg(String primaryTable, String createdTime, String deletedTime, String upTimeCalculator, String columnName, Long extendedTimePeriod);
	
	public String getRoleDownTime(String primaryTable, String createdTime, String deletedTime, Long extendedTimePeriod);
	
	public String getMonitoringAvgQueue(String primaryTable, String createdTime, String deletedTime, String upTimeCalculator, String columnName[]);
	
	/**
	 * In BaseQueryGenerator both polling queries return at most ten rows, newest TIME_GENERATED
	 * first; the In form matches several key values.
	 */
	public String getLastPolling(String tableName, String keyColumn, Long objectId, String startDateTime, String endDateTime);
	
	public String getLastPollingIn(String tableName, String keyColumn, String[] objectList, String startDateTime, String endDateTime);
	
	public String getDistinctQuery(String primaryTable, String column, String[] groupByColumns, String[] orderByColumns, String fromDate, String toDate, String derivedTable, Object isJoin, Long granularity);
	
	public String getSelectQuery(String primaryTable, String[] selectColumns, String fromDate, String toDate, String derivedTable, String criteria, Object isJoin, Long granularity);
	
	public String escapeFilePath(String filePath);
	
	public String getOnlyDate(String str);

	/**
	 * BaseQueryGenerator reads sortColumn, sortOrder, startIndex and noOfObjects from the map; a
	 * missing sortColumn or noOfObjects skips its clause.
	 */
	public String getLimitQuery(String constructedSQL,	Map<String, Object> addionalSQLPropsMap);

	public String getFileEncoding();

	public String getFieldDelimiter();

	public String getDBNullValue();

	public String getDBBooleanValue(String bool);

	public String getEscapedString(String value);

	/**
	 * BaseQueryGenerator returns null for keys its map does not hold.
	 */
	public String getQuery(String key);

	public String getGraphQuery(String columnString, String reportSQL,
			String groupByString, String criteria);

	public String getQueryTimeZone(String zone);

	public String escapeSystemVariables(String columnName);
	
	/**
	 * BaseQueryGenerator returns -1 when no comma follows the first closing parenthesis.
	 */
	public int reportStatisticsQueryIndex(String query);
	
	public String appendRightFunction(String query, String queryGranularity);
	
	public String replaceBooleanValue(String query);
	
	/**
	 * isUpdate picks an update or a query execution; BaseQueryGenerator rethrows failures as
	 * IllegalStateException.
	 */
	public void executeQuery(String query, Boolean isUpdate);
	
	public String msEscape(String searchCriteria);
	
	public String convertToDecimal(String query);

	public String getSelectWithSubQuery(String primaryTable,
			String[] selectColumns, String[] groupByColumns,
			String fromDate, Long endDate,
			String derivedTable, String criteria,
			Object isJoin, String[] childDepTableColumns);

	public String getBusinessHoursQuery(JSONObject businessHours, String timeColumn);

	/**
	 * BaseQueryGenerator returns fromValue unchanged and ignores format.
	 */
	public String getTime(String fromValue, String format);
}
