/*
 * Supplies default QueryGenerator behaviour for delimited dumps, pagination, graph and polling
 * SQL, and statement execution, leaving dialect-specific queries to subclasses. The polling
 * builders call getTableList, which asks MetaTableHandler for the tables covering a time range and
 * unions them into one derived table named TEMPTABLE, with getColumns supplying the column list.
 * Statements run on RelationalAPI connections that DBUtil closes in finally blocks. Several string
 * hooks return their input unchanged, so a dialect overrides only what it needs.
 */
package com.calvodex.erp.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileDumpUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseQueryGenerator implements QueryGenerator {

	/**
	 * Lookup store for getQuery; a key never put into it yields null.
	 */
	protected Map<String, String> createQueryMap = new HashMap<String, String>();
	
	public String getFileEncoding()	{
		return System.getProperty("file.encoding");
	}

	public String getFieldDelimiter() {
		return "\t";
	}

	public String getDBNullValue() {
		// Null marker for dump files: the two characters backslash and N.
		return "\\N";
	}
	
	public String getDBBooleanValue(String bool) {
		// Any case of true maps to TRUE and every other value to FALSE; a null argument throws
		// NullPointerException.
		String retVal = ((bool.equalsIgnoreCase("True"))?"TRUE":"FALSE");
		return retVal;
	}
	
	public String getEscapedString(String value) {
		String retVal = FileDumpUtil.getEscapedQuotedString(value);
		return retVal;
	}

	/**
	 * Appends ORDER BY and LIMIT/OFFSET. A semicolon-separated sortColumn gets the order after
	 * each column: A;B with DESC becomes ORDER BY A DESC,B DESC. startIndex is 1-based, so 11 with
	 * noOfObjects 10 gives LIMIT 10 OFFSET 10; a null startIndex with noOfObjects set throws
	 * NullPointerException on unboxing.
	 */
	public String getLimitQuery(String constructedSQL, Map<String, Object> addionalSQLPropsMap)
	{
		String sortColumn = (String)addionalSQLPropsMap.get("sortColumn");
		String sortOrder  = (String)addionalSQLPropsMap.get("sortOrder");
		Integer startIndex = (Integer)addionalSQLPropsMap.get("startIndex");
		Integer noOfObjects = (Integer)addionalSQLPropsMap.get("noOfObjects");;

		if(sortColumn!=null)
		{
			sortOrder=(sortOrder!=null)?sortOrder:"";
			if(sortColumn.contains(";") ) {
				sortColumn	= sortColumn.replaceAll(";" , " "+sortOrder+"," );
			}
			constructedSQL+=" ORDER BY "+sortColumn+" "+sortOrder;
		}
		if(noOfObjects!=null)
		{
			constructedSQL+=" LIMIT "+noOfObjects+" OFFSET "+(startIndex-1);
		}
		return constructedSQL;
	}

	/**
	 * Runs one update statement; failures are printed and rethrown as IllegalStateException once
	 * statement and connection are closed.
	 */
	protected void dumpToDatabase(String sql) {
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate(sql);
		}
		catch(Exception exp) {
			exp.printStackTrace();
			throw new IllegalStateException(exp);
		}
		finally {
			DBUtil.safeClose(stmt, con);
		}
	}

	public String getQuery(String key) {
		return createQueryMap.get(key);
	}

	public String getGraphQuery(String columnString, String reportSQL,
			String groupByString, String criteria) {

		// The report query becomes a derived table aliased graphRowQuery, so columnString must
		// name its columns. criteria is appended verbatim after any GROUP BY and must carry its
		// own leading space and keyword.
		StringBuffer graphSQLBuf = new StringBuffer("SELECT "+columnString+" FROM ("+reportSQL+" ) as graphRowQuery ");
		if(groupByString!=null){
			String groupBy=new String(" GROUP BY "+groupByString);
			graphSQLBuf=graphSQLBuf.append(groupBy);
		}
		if(criteria!=null) {
			graphSQLBuf=graphSQLBuf.append(criteria);
		}
		return graphSQLBuf.toString();

	}

	public String getQueryTimeZone(String zone) {
		return zone;
	}

	public String escapeSystemVariables(String columnName) {
		return columnName;
	}

	public String getDefaultTimeDataType() {
		return "TIMESTAMP";
	}

	/**
	 * Selects the ten newest rows for one key across every table unioned for the window; the
	 * timestamps are quoted as given, so they must already be valid SQL literals.
	 */
	public String getLastPolling(String tableName, String keyColumn, Long objectId, String startDateTime, String endDateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM "+getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE "+keyColumn + " = "+objectId);
		sb.append(" AND TIME_GENERATED BETWEEN '"+startDateTime+"' AND '"+endDateTime+"' ORDER BY TIME_GENERATED DESC LIMIT 10");
		return sb.toString();
	}

	public String getLastPollingIn(String tableName, String keyColumn, String[] objectList, String startDateTime, String endDateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM "+getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE "+keyColumn + " IN (");
		// IDs are joined unquoted with commas, e.g. {3,7} gives IN (3, 7); an empty array yields
		// IN ().
		for(int i=0;i<objectList.length;i++) {
			if(i != 0) {
				sb.append(", ");
			}
			sb.append(objectList[i]);
		}
		sb.append(") AND TIME_GENERATED BETWEEN '"+startDateTime+"' AND '"+endDateTime+"' ORDER BY TIME_GENERATED DESC LIMIT 10");
		return sb.toString();
	}

	protected String getQueueTableList(String tableName, String startDateTime, String endDateTime) {
		StringBuilder finalTables = new StringBuilder();
		try {
			HashMap inputValues = new HashMap();
			inputValues.put("FROM", startDateTime);
			inputValues.put("TO", endDateTime);
			String columnList = "MAX(TIME_GENERATED) as TIME_GENERATED,MAX(DATABASE_NAME) as DATABASE_NAME,MAX(COPY_QUEUE_LENGTH) as COPY_QUEUE_LENGTH,MAX(REPLAY_QUEUE_LENGTH) as REPLAY_QUEUE_LENGTH,DATABASE_ID";
			finalTables.append("( ");
			String[] names = MetaTableHandler.getTableNames(tableName, inputValues);
			for(int i=0;i<names.length;i++) {
				if(i != 0) {
					finalTables.append(" UNION ALL ");
				}
				// Each table contributes one row per calendar day and DATABASE_ID holding that
				// day's maxima; unlike getTableList, a failure here is rethrown.
				finalTables.append("(SELECT "+columnList+" FROM "+names[i]+" GROUP BY CAST(TIME_GENERATED AS DATE),DATABASE_ID)");
			}
			finalTables.append(" ) AS TEMPTABLE");
		}catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		return finalTables.toString();
	}

	protected String getTableList(String tableName, String startDateTime, String endDateTime) {
		StringBuilder finalTables = new StringBuilder();
		try {
			HashMap inputValues = new HashMap();
			inputValues.put("FROM", startDateTime);
			inputValues.put("TO", endDateTime);
			finalTables.append("( ");
			// UNION ALL keeps duplicates across tables: T1 and T2 give ( (SELECT cols FROM T1)
			// UNION ALL (SELECT cols FROM T2) ) AS TEMPTABLE.
			String[] names = MetaTableHandler.getTableNames(tableName, inputValues);
			String columnList = null;
			for(int i=0;i<names.length;i++) {
				if(i != 0) {
					finalTables.append(" UNION ALL ");
				}
				if(i == 0) {
					// Columns come from the first table only and are reused for the rest, so each
					// table in the range must have them.
					columnList = getColumns(names[i]);
				}
				finalTables.append("(SELECT "+columnList+" FROM "+names[i]+")");
			}
			finalTables.append(" ) AS TEMPTABLE");
		}
		catch(Exception e) {
			// Errors are only printed, so the caller gets the text built up to the failure.
			e.printStackTrace();
		}
		return finalTables.toString();
	}

	/**
	 * Joins the table's column metadata with commas, e.g. ID,NAME, falling back to * if the lookup
	 * throws.
	 */
	protected String getColumns(String tableName) {
		String column = "";
		try
		{
			Row row = new Row(tableName);
			List colList = row.getColumns();

			for(int i=0;i<colList.size();i++)
			{
				if(i != 0)
				{
					column = column + ",";
				}
				column = column + (String)colList.get(i);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			column = "*";
		}
		return column;
	}
	
	public int reportStatisticsQueryIndex(String query) {
		// First comma after the first closing parenthesis: COUNT(x),y gives 8. With no comma there
		// the result is -1; with no parenthesis the search starts at 0.
		int index = query.indexOf(",", query.indexOf(")"));
		return index;
	}
	
	public String appendRightFunction(String query, String queryGranularity) {
		return query;
	}
	
	public String replaceBooleanValue(String query) {
		return query;
	}
	
	public void executeQuery(String query, Boolean isUpdate) {

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt= null ;
		
		try 	{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			// A null isUpdate fails on unboxing and surfaces as IllegalStateException; the query
			// branch's result set is closed unread in finally.
			if(isUpdate) {
				stmt.executeUpdate();
			}
			else {
				rs=stmt.executeQuery() ;
			}
		}
		catch(Exception e ) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		finally {
			DBUtil.safeClose(rs, stmt, conn);
		}
	}
	
	public String msEscape(String searchCriteria){
		return searchCriteria;
	}
	
	public String convertToDecimal(String query){
		return query;
	}
	
	public String escapeQuery(String inputQuery){
		return inputQuery;
	}
	public String escapeBackSlash(String inputQuery){
		return inputQuery;
	}
	
	public String escapeFilePath(String filePath){
		// Doubles single quotes for a SQL literal: it's becomes it''s.
		return filePath.replaceAll("'", "''");
	}

	public String getTime(String fromValue, String format) {
		return fromValue;
	}

}
