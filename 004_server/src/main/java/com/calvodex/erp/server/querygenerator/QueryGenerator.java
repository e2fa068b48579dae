/*
 * Declares operations that return SQL text as strings, such as column expressions, conditions,
 * date handling, paging, graph, report and monitoring queries. It also declares void methods that
 * act on the database directly, such as altering tables or adding and dropping columns.
 * BaseQueryGenerator is an abstract class that implements part of this contract. Many of its
 * defaults return their input unchanged, some build full statements, and the rest it leaves to
 * subclasses.
 */
package com.calvodex.erp.server.querygenerator;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface QueryGenerator {
	String getTimeStampFormat();

	String loadDataQuery(String tableName, String[] columns, String filePath,
			String fieldTerminator, String lineTerminator, String encloseString);
	
	String dumpDataQuery(String tableName, String[] columns, String filePath,
			String fieldTerminator, String lineTerminator,String encloseString);
	
	String formColumnClause(String[] columns);
	
	String getCreateTableQuery(String tableName);
	
	void alterTable(String oldName, String newName);

	String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField);

	String getDecryptedColumn(String tableName, String columnName,String aliasName, String salt,String encoding);

	String getCreateTrafTable(String tableName);

	String concat(String columnName, String appendColumnName);

	String formatDate(String columnName, String dateFormat);

	String extractDate(String columnName, String dateFormat);

	String floor(String columnName, String divider);

	String cast(String columnName, String aliasName);

	String getDateFormat();

	String getLikeString();

	String convertTimeZone(String column, String fromTZ, String toTZ);

	String getDate(String column);

	String getHour(String column);

	/**
	 * BaseQueryGenerator returns TIMESTAMP.
	 */
	String getDefaultTimeDataType();

	String formCondition(String columnName, String value, String operation);

	String andCondition(String condition, String addCondtion);

	String orCondition(String condition, String addCondtion);

	String formConditionalClause(String condition, String success, String failure);

	String extractTimeStamp(String columnName);

	String toTimeStamp(String columnName, String multiplier);

	String getTime(String columnName);

	String substring(String columnName, String startPosition, String end);

	String position(String columnName, String tokenizer);

	String charLength(String columnName);

	String search(String columnName, String searchPattern);

	String concatNumeric(String query);

	String getCountSQL(String query, String groupByColumn);

	String escapeCharacters(String inputElement);

	/**
	 * BaseQueryGenerator returns the input unchanged here and in escapeBackSlash.
	 */
	String escapeQuery(String inputQuery);

	String escapeBackSlash(String inputQuery);

	String getAutoIncrementString();

	String getGranularityFunc(int granularity);

	String getAdvInsertQuery(String targetTableName, String tempTableName, List<String> columns,
			String[] criteriaField);

	String getAlterQuery();

	String getStringGroupConcat(String columnName, String separator, String tableName,
			String secColumnName);

	String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue,
			String startDateTime, String endDateTime, Long objId);

	String getMonitoringUpTimeQuery(String tableName, String columnName, Boolean columnValue,
			String startDateTime, String endDateTime, Long objId);

	String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue,
			String startDateTime, String endDateTime, Long objId,
			String serviceName);

	String getMonitoringAvg(String tableName, String columnName,
			String startDateTime, String endDateTime,
			String keyColumn, Long objId);

	String getRoleDownTime(String tableName, String startDateTime,
			String endDateTime, Long objId);

	String getMonitoringAvgQueue(String tableName, String columnName, String startDateTime,
			String endDateTime, String[] dbIds);

	/**
	 * BaseQueryGenerator selects from a UNION ALL of the tables that MetaTableHandler lists for
	 * the date range. It filters on keyColumn equal to objectId and on TIME_GENERATED between the
	 * bounds, then returns the newest 10 rows.
	 */
	String getLastPolling(String tableName, String keyColumn, Long objectId,
			String startDateTime, String endDateTime);

	/**
	 * In BaseQueryGenerator the ids are joined with ", " into the IN list and inserted as they
	 * are, so {"4","7"} becomes IN (4, 7); the rest of the query matches getLastPolling.
	 */
	String getLastPollingIn(String tableName, String keyColumn,
			String[] objectList, String startDateTime, String endDateTime);

	String getDistinctQuery(String tableName, String distinctColName, String[] cols, String[] orderByCols,
			String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit);

	String getSelectQuery(String tableName, String[] cols, String orderByColName, String whereClauseColName,
			String startDateTime, String endDateTime, Object objId, Long limit);

	/**
	 * BaseQueryGenerator doubles single quotes so the path fits in a quoted SQL literal: a'b
	 * becomes a''b.
	 */
	String escapeFilePath(String filePath);

	String getOnlyDate(String column);

	/**
	 * BaseQueryGenerator returns null, so a caller must handle the case where no statement comes
	 * back.
	 */
	String getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName);

    /**
     * In BaseQueryGenerator, sortColumn a;b with sortOrder desc gives ORDER BY a DESC,b DESC. Any
     * order other than ASC becomes DESC. startIndex 1 with noOfObjects 25 gives LIMIT 25 OFFSET 0.
     * startIndex must be present whenever noOfObjects is, because it is unboxed to subtract one.
     */
    public String getLimitQuery(String constructedSQL, Map<String,Object> addionalSQLPropsMap);
    
    public String getFileEncoding();

	/**
	 * BaseQueryGenerator returns the file.encoding system property whether the flag is true or
	 * false.
	 */
	public String getFileEncoding(boolean isESEnabled);

    public String getFieldDelimiter();
	
	/**
	 * BaseQueryGenerator returns a tab whether the flag is true or false.
	 */
	public String getFieldDelimiter(boolean isESEnabled);
    
    /**
     * BaseQueryGenerator writes \N, the marker for a NULL column value in its dump files.
     */
    public String getDBNullValue();
    
    /**
     * BaseQueryGenerator compares with equalsIgnoreCase, so "true" or "TRUE" gives TRUE and any
     * other text gives FALSE.
     */
    public String getDBBooleanValue(String bool);

    public String getEscapedString(String value);

    /**
     * To get the query
     * @param key
     * @return
     */

    public String getQuery(String key);
    
    /**
     * This method spanse the original report query and create the new one for graph
     * @param columnString
     * @param reportSQL
     * @param groupByString
     * @param criteria
     * @return String
     */
    public String getGraphQuery(String columnString,String reportSQL,String groupByString,String criteria);
    
    /**
     * This method returns time zone
     * @param zone
     * @return String
     */
    public String getQueryTimeZone(String zone);

    /**
     * This method escapes the system variables
     * @param columnName
     * @return String
     */
    public String escapeSystemVariables(String columnName);

    /**
     * This method returns the report statistics query index
     * @param query
     * @return int
     */
    public int reportStatisticsQueryIndex(String query);

    /**
     * This method append right function to the query string
     * @param query
     * @param queryGranularity
     * @return String
     */
    public String appendRightFunction(String query,String queryGranularity);
    
	/**
	 * BaseQueryGenerator returns the query unchanged.
	 */
	public String replaceBooleanValue(String query);

	/**
	 * executes query
	 * @param query
	 * @param isUpdate
	 */
	public void executeQuery(String query, Boolean isUpdate);
    
    /**
	 * returns search criteria for which '_' and '%' characters should be escaped
	 * @param searchCriteria
	 * @return
	*/
	 public String msEscape(String searchCriteria);
	 
	 /**
	  * BaseQueryGenerator ignores the flag and returns the criteria unchanged, the same as the
	  * one-argument form.
	  */
	 public String msEscape(String searchCriteria, boolean isESEnabled);

	/**
	 * BaseQueryGenerator returns the query unchanged.
	 */
	String convertToDecimal(String query);
	
	public String getSelectWithSubQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit,
			String inOperatorVal, String inOperatorcol, String subGroupcol, String[] subcols);
	
	public String getSelectWithSubQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit,
			String inOperatorVal, String inOperatorcol, String subGroupcol, String[] subcols, String timeString, String from, String to);
	
	 public String getBusinessHoursQuery(JSONObject businessHoursSettings,String businessHours);


	/**
	 * BaseQueryGenerator ignores format and returns fromValue as given.
	 */
	String getTime(String fromValue, String format);

	String getDateTimeQuery(String columnName);

	void getAlterSequenceQuery(String tableName, String columnName, Long maxID);

	void dropAndAddPrimaryColumn(String tableName, String columnName);

	void copyAndDropColumn(String tableName, String columnName);

	void dropColumn(String tableName, String columnName);

	void addColumn(String tableName, String columnName, String dataType);
}
