package com.calvodex.erp.server.querygenerator;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface QueryGenerator {
	String getTimeStampFormat();

	String loadDataQuery(String filePath, String[] columnNames, String columnClause,
			String lineDelimiter, String fieldDelimiter, String tableEncoding);
	
	String dumpDataQuery(String filePath, String[] columnNames, String selectClause,
			String outfile, String FieldDelimiter,String constraints);
	
	String formColumnClause(String[] columnNameArray);
	
	String getCreateTableQuery(String tableName);
	
	void alterTable(String tableName, String alterData);

	String getUpdateQuery(String tableName, String key, List<String> column, String[] udValue);

	String getDecryptedColumn(String completeName, String colName,String tableName, String condition,String alias);

	String getCreateTrafTable(String tName);

	String concat(String addvalue, String string);

	String formatDate(String fromTime, String format);

	String extractDate(String fromTIme, String format);

	String floor(String fromDate, String string);

	String cast(String fromDate, String timeFormat);

	String getDateFormat();

	String getLikeString();

	String convertTimeZone(String data, String Timezone, String targetTZ);

	String getDate(String dateValue);

	String getHour(String dateValue);

	String getDefaultTimeDataType();

	String formCondition(String odname, String value, String filtervalue);

	String andCondition(String odName, String addValue);

	String orCondition(String odName, String addValue);

	String formConditionalClause(String odName, String operator, String addValue);

	String extractTimeStamp(String addvalue);

	String toTimeStamp(String fromTime, String format);

	String getTime(String addvalue);

	String substring(String addvalue, String string, String digit);

	String position(String string, String addvalue);

	String charLength(String string);

	String search(String addvalue, String string);

	String concatNumeric(String string);

	String getCountSQL(String getQuery, String string);

	String escapeCharacters(String addvalue);

	String escapeQuery(String inputQuery);

	String escapeBackSlash(String inputQuery);

	String getAutoIncrementString();

	String getGranularityFunc(int granularity);

	String getAdvInsertQuery(String tableName, String key, List<String> column,
			String[] udValue);

	String getAlterQuery();

	String getStringGroupConcat(String colName, String string, String string2,
			String string3);

	String getMonitoringUpTimeQuery(String viewTable, String colName, String inStartTime,
			String inEndTime, String resourceIDs, Long tableName);

	String getMonitoringUpTimeQuery(String viewTable, String colName, Boolean data,
			String inStartTime, String inEndTime, Long tableName);

	String getMonitoringUpTimeQuery(String viewTable, String colName, String inStartTime,
			String inEndTime, String resourceIDs, Long tableName,
			String granularity);

	String getMonitoringAvg(String colName, String baseTable,
			String granularity, String inStartTime,
			String inEndTime, Long startTime);

	String getRoleDownTime(String type, String dCValueColumnName,
			String granularity, Long endTime);

	String getMonitoringAvgQueue(String baseTable, String colName, String inStartTime,
			String inEndTime, String[] resourceIDs);

	String getLastPolling(String colName, String baseTable, Long endTime,
			String granularity, String timeName);

	String getLastPollingIn(String colName, String baseTable,
			String[] resourceIDs, String granularity, String timeName);

	String getDistinctQuery(String baseTable, String string, String[] column, String[] udValue,
			String string2, String orderBy, String where, Object columnArray, Long string3);

	String getSelectQuery(String baseTable, String[] table, String granularity, String finalTable,
			String queryGranularity, String colName, Object criteria, Long objectId);

	String escapeFilePath(String outfile);

	String getOnlyDate(String dateValue);

	String getRenameConstraintQuery(String baseTable, String colName, String odName);

    public String getLimitQuery(String constructedSQL, Map<String,Object> addionalSQLPropsMap);
    
    public String getFileEncoding();

	public String getFileEncoding(boolean isESEnabled);

    public String getFieldDelimiter();
	
	public String getFieldDelimiter(boolean isESEnabled);
    
    public String getDBNullValue();
    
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
	 
	 public String msEscape(String searchCriteria, boolean isESEnabled);

	String convertToDecimal(String query);
	
	public String getSelectWithSubQuery(String baseTable, String[] viewtable, String[] columns, String granularity, Long objectId,
			String inStartTime, String inEndTime, String where, String[] udValue);
	
	public String getSelectWithSubQuery(String baseTable, String[] viewtable, String[] columns, String granularity, Long objectId,
			String inStartTime, String inEndTime, String where, String[] udValue, String params, String pivotCol, String udString);
	
	 public String getBusinessHoursQuery(JSONObject reportsData,String dateFormat);


	String getTime(String dateValue, String dateFormat);

	String getDateTimeQuery(String addvalue);

	void getAlterSequenceQuery(String baseTable, String string, Long giId);

	void dropAndAddPrimaryColumn(String baseTable, String columnname);

	void copyAndDropColumn(String baseTable, String er);

	void dropColumn(String completeName, String columnname);

	void addColumn(String baseTable, String columnname, String data);
}
