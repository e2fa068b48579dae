/*
 * Builds WHERE-clause text for report searches, either from a graph drill-down value or from
 * per-column search input. Each builder loads the report's DataObject through ReportAPI. It reads
 * either the graph options or the custom view's column list, takes each column's search text from
 * a query-string style string or a JSON object, and joins LIKE or equality conditions with AND.
 * getColumnSearchCriteria sends non-ES column values through $$column$$ placeholders recorded in
 * the caller's parameterizedTable, while ES columns, the in-memory variant and the graph variant
 * write values inline in quoted literals. Every public method prints any exception and returns
 * what it had built by then, possibly null.
 */
package com.calvodex.erp.server.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchUtil {


	//Graphs
	public static String getGraphSearchCriteria(String inputData, Long graphId, long reportId, long cvId, boolean inMemory){

		// Returns null when the report has no GraphOptions rows or an exception occurs before the
		// condition is built.
		String searchCriteria=null;
		try{

			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			// The graph row must match both the graph id and the custom view id.
			Criteria criteria = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"),graphId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("GraphOptions", "CV_ID"),cvId,QueryConstants.EQUAL));
			String tableName = null;

			if(dataObject.size("GraphOptions") > 0) {
				Row graphRow = dataObject.getRow("GraphOptions",criteria);
				String xColumn = (String)graphRow.get("XCOLUMN");
				tableName = (String)graphRow.get("GRAPH_TABLE");

				QueryGenerator queryGenerator= QueryGeneratorFactory.getInstance().getQueryGenerator();
				// The value is escaped by the database-specific query generator before it goes
				// inside the single quotes below.
				inputData = queryGenerator.escapeCharacters(inputData);
				searchCriteria = xColumn+" = '"+inputData+"'";

				// In-memory callers get a table-qualified condition, e.g. XCOLUMN STATUS,
				// GRAPH_TABLE Tickets and input Open give Tickets.STATUS = 'Open'.
				if(inMemory){
					searchCriteria = tableName + "." + searchCriteria;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return searchCriteria;
	}


	/**
	 * Returns one AND-joined condition over every custom-view column that has a non-empty search
	 * value, followed by xColumnValue, or null when nothing was added. With isES true only columns
	 * flagged IS_ES or IS_ES_AGG are used, otherwise only columns with neither flag. For non-ES
	 * columns the SQL holds $$column$$ and parameterizedTable gets the value plus a column_type
	 * entry.
	 */
	public static String getColumnSearchCriteria(String searchString,long reportId, long cvId,String xColumnValue,JSONObject emberSearchObj,boolean isES,JSONObject parameterizedTable) {

		String searchCriteria = null;
		StringBuffer searchCriteriaBuf = null;
		String columnName = "";
		String tableName = null;
		String escStr = "";		
		try{
			// With no search input the column loop is skipped, so only xColumnValue can
			// contribute.
			if(searchString != null || emberSearchObj != null){

				DataObject dataObject = ReportAPI.getReportDataObject(reportId);
				List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);

				for(int i=0;i<columnList.size();i++) {
					String val = null;
					Map<String, Object> columnMap = columnList.get(i);
					columnName = (String)columnMap.get("COLUMNALIAS");
					tableName = (String)columnMap.get("TABLEALIAS");
					String dataType = (String)columnMap.get("VIEWNAME");

					if(isES){
						// Both flags must be present in every column map: a missing one fails on
						// unboxing, and the catch then returns null because searchCriteria is
						// still unset. ES columns are never table-qualified, and aggregated ones
						// are searched through ES_SEARCH_FIELD.
						if( (boolean)columnMap.get("IS_ES") == true || (boolean)columnMap.get("IS_ES_AGG") == true){
							if((boolean)columnMap.get("IS_ES_AGG") == true){
								columnName = (String)columnMap.get("ES_SEARCH_FIELD");
							}
							tableName = null;
						}
						else{
							continue;
						}
					}
					else{
						if((boolean)columnMap.get("IS_ES") == true || (boolean)columnMap.get("IS_ES_AGG") == true){
							continue;
						}
					}

					// Without an alias the column is qualified by its table alias when there is
					// one, e.g. Tickets.STATUS.
					if(columnName == null){
						columnName = tableName != null ? tableName+".":"";
						columnName = columnName + (String)columnMap.get("COLUMNNAME");
					}

					Long columnConfId = (Long)columnMap.get("COLUMN_CONF_ID");
					if(emberSearchObj != null){
						// The JSON is looked up by the alias or qualified name first, then by the
						// bare COLUMNNAME.
						val = getSearchStringEmber(emberSearchObj, columnName);
						//If search param passed in full json
						if(val == null){
							String colName = (String)columnMap.get("COLUMNNAME");
							val = getSearchStringEmber(emberSearchObj, colName);
						}
						// ES values are written into a quoted literal
						if(val != null && isES){
							val = val.replace("'","''");
						}
					}
					else{
						// getSearchString returns "" rather than null when no key matches, so the
						// replace below always has a string.
						val = getSearchString(searchString,columnConfId,columnName);
						if(isES){
							val = val.replace("'","''");
						}
					}

					if(val != null && !val.equalsIgnoreCase("")) {
						String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

						if(!isES){
						// Backslash, underscore and percent in the user text are escaped through
						// CommonUtil, then each $ becomes \$, e.g. a$b becomes a\$b.
						String ESCAPE_CHARACTERS[] = {"\\","_","%"};
						val = CommonUtil.escapeString(val, ESCAPE_CHARACTERS);
						   if (val.contains("$")) {
		    				val = val.replaceAll("\\$", "\\\\\\$");
		    			   }
						
						}
						QueryGenerator queryGenerator= QueryGeneratorFactory.getInstance().getQueryGenerator();
						// escStr starts empty and is passed through msEscape for each column with
						// a value; the result is reused as the next input and appended after each
						// condition.
						escStr = queryGenerator.msEscape(escStr,isES);
						
						
						// The first condition starts the buffer, and each later one is preceded by
						// " AND ".
						searchCriteriaBuf = searchCriteriaBuf == null ? new StringBuffer() : searchCriteriaBuf.append(" AND ");
												
						if(dataType !=null && dataType.equalsIgnoreCase("BOOLEAN")) { 
						searchCriteriaBuf = searchCriteriaBuf.append(columnName+" = $$"+columnName+"$$"+escStr);
						parameterizedTable.put(columnName,val);
						parameterizedTable.put(columnName+"_type","Boolean");
						}
						else if(dataType !=null && dataType.equalsIgnoreCase("INTEGER")) {
							if(dbServerName.equalsIgnoreCase("mssql")) {
								searchCriteriaBuf = searchCriteriaBuf.append("CAST("+columnName+" AS TEXT) LIKE ('%'+$$"+columnName+"$$+'%')"+escStr);		
							}
							else {
								searchCriteriaBuf = searchCriteriaBuf.append("CAST("+columnName+" AS TEXT) LIKE concat('%',$$"+columnName+"$$,'%')"+escStr);
							}
							parameterizedTable.put(columnName,val);
							parameterizedTable.put(columnName+"_type","String");
						}
						else {
							
							// Non-ES values are always wrapped in %, keeping any * literally. ES
							// values turn an edge * into %: *abc gives %abc, ab* gives ab%, and
							// abc gives %abc%.
							if((val.charAt(0) != '*' && val.charAt(val.length()-1) != '*') || isES == false) {
								val =  "%"+val+"%";
							}
							else {
								val = val.charAt(0) == '*'? "%"+val.substring(1, val.length()) : val;
								val = val.charAt(val.length()-1)== '*'? val.substring(0, val.length()-1)+"%" : val;
							}
							
							// For bound columns the edge % signs are moved back out of the value
							// into the SQL, so %abc% binds abc inside LIKE
							// concat('%',$$col$$,'%').
							if(!(boolean)columnMap.get("IS_ES") && !(boolean)columnMap.get("IS_ES_AGG")) {

								String startIndex = "";
								String endIndex = "";
								if(val.startsWith("%")) {
									startIndex = "%";
									val = val.substring(1);
								}
								if(val.endsWith("%")) {
									endIndex = "%";
									val = val.substring(0, val.length()-1);
								}

								parameterizedTable.put(columnName,val);
								parameterizedTable.put(columnName+"_type","String");
								if(dbServerName.equalsIgnoreCase("mssql")) {
									searchCriteriaBuf = searchCriteriaBuf.append(columnName+" LIKE ('"+startIndex+"'+$$"+columnName+"$$+'"+endIndex+"')"+escStr);
								}
								else {
									searchCriteriaBuf = searchCriteriaBuf.append(columnName+" LIKE concat('"+startIndex+"',$$"+columnName+"$$,'"+endIndex+"')"+escStr);
								}
							}
							else {
								// ES values are written inline as an N'...' literal, relying on
								// the quote doubling done above.
								searchCriteriaBuf = searchCriteriaBuf.append(columnName+" LIKE N'"+val+"'"+escStr);
							}							
						}
					}
				}
			}

			// xColumnValue is appended unchanged as the last AND term, or becomes the whole
			// condition when no column matched.
			if(xColumnValue != null && !"".equals(xColumnValue)) {
				searchCriteriaBuf = searchCriteriaBuf != null ? searchCriteriaBuf.append(" AND "+xColumnValue) : new StringBuffer().append(xColumnValue);
			}
			
			if(searchCriteriaBuf != null) {
				searchCriteria = searchCriteriaBuf.toString();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return searchCriteria;
	}

	//In Memory
	public static HashMap<String,String> getColumnSearchCriteriaInMemory(String searchString,long reportId, long cvId,String xColumnValue,JSONObject emberSearchObj){

		// Returns a map from table alias, which may be null, to the AND-joined LIKE conditions on
		// that table's columns. Values are inlined as N'...' with quotes doubled and backslash,
		// underscore and percent escaped. Unlike the SQL variant, every column is considered
		// regardless of ES flags, and column names are never table-qualified. The result is null
		// when there is no search input and no xColumnValue.
		HashMap searchResultMap = null;
		try{
			StringBuffer searchCriteriaBuf = null;
			String  val = null;
			String columnName = "";
			String tableName = null;
			if(searchString != null || emberSearchObj != null){

				searchResultMap = new HashMap<String, String>();
				DataObject dataObject = ReportAPI.getReportDataObject(reportId);
				List<Map<String, Object>> columnList = CustomViewAPI.getColumnList(dataObject, cvId);

				for(int i=0;i<columnList.size();i++) {

					Map<String, Object> columnMap = columnList.get(i);
					columnName = (String)columnMap.get("COLUMNALIAS");
					tableName = (String)columnMap.get("TABLEALIAS");
					if(columnName == null){
						columnName = (String)columnMap.get("COLUMNNAME");

					}

					Long columnConfId = (Long)columnMap.get("COLUMN_CONF_ID");
					if(emberSearchObj != null){
						val = getSearchStringEmber(emberSearchObj, columnName);
						//If search param passed in full json
						if(val == null){
							String colName = (String)columnMap.get("COLUMNNAME");
							val = getSearchStringEmber(emberSearchObj, colName);
						}
						if(val != null){
						    val = val.replace("'","''");
						    }
					}
					else{
						// getSearchString never returns null, so the quote doubling needs no null
						// check here.
						val = getSearchString(searchString,columnConfId,columnName).replace("'","''");
					}

					if(val != null && !val.equalsIgnoreCase("")) {
						String ESCAPE_CHARACTERS[] = {"\\","_","%"};
						val = CommonUtil.escapeString(val, ESCAPE_CHARACTERS);


						// Edge stars become % in both positions, e.g. *abc* becomes %abc%; text
						// with no edge star is wrapped as %text%.
						if((val.charAt(0) == '*' || val.charAt(val.length()-1)== '*') ){
							val = val.charAt(0) == '*'? "%"+val.substring(1, val.length()) : val;
							val = val.charAt(val.length()-1)== '*'? val.substring(0, val.length()-1)+"%" : val;
						}
						else {
							val =  "%"+val+"%";
						}

						// Conditions on the same table accumulate, e.g. A LIKE N'%x%' AND B LIKE
						// N'%y%' under one key.
						if(searchResultMap.containsKey(tableName)) {
							searchCriteriaBuf = new StringBuffer(searchResultMap.get(tableName).toString());
							searchCriteriaBuf.append(" AND "+columnName+" LIKE N'"+val+"'");

						}else {
							searchCriteriaBuf = new StringBuffer(columnName+" LIKE N'"+val+"'");
						}
						searchResultMap.put(tableName,searchCriteriaBuf.toString());
					}
				}
			}
			// xColumnValue must look like table.condition and is split at its first dot:
			// Tickets.STATUS = 'Open' gives key Tickets and condition STATUS = 'Open'. Without a
			// dot the substring throws, and the catch returns the map built so far.
			if(xColumnValue != null && !"".equals(xColumnValue)) {
				tableName = xColumnValue.substring(0,xColumnValue.indexOf("."));
				String searchPattern = xColumnValue.substring(xColumnValue.indexOf(".")+1,xColumnValue.length());

				if(searchResultMap != null){
					if(searchResultMap.containsKey(tableName)) {
						String search = searchResultMap.get(tableName).toString();
						search = search +" AND "+searchPattern;
						searchResultMap.put(tableName, search);

					}else {
						searchResultMap.put(tableName, searchPattern);
					}
				}else{
					searchResultMap = new HashMap<String, String>();
					searchResultMap.put(tableName, searchPattern);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return searchResultMap;
	}

	/**
	 * Looks for search_<id>= first, then search_<columnName>=, and takes the text after that = up
	 * to the next & or the end. For example, search_12=abc&search_13=x with id 12 yields abc.
	 * Values are not URL-decoded, and the result is "" when neither key is found.
	 */
	private static String getSearchString(String searchString,Long id, String columnName) throws Exception {
		String val = "";
		
		int index = searchString.indexOf("search_"+id+"=");
		if(index != -1) {
			val = searchString.indexOf("&",index) != -1 ? searchString.substring(searchString.indexOf("=",index)+1, searchString.indexOf("&",index)) :searchString.substring(searchString.indexOf("=",index)+1);
		}else if(searchString.indexOf("search_"+columnName+"=") != -1) {
			index = searchString.indexOf("search_"+columnName+"=");
			val = searchString.indexOf("&",index) != -1 ? searchString.substring(searchString.indexOf("=",index)+1, searchString.indexOf("&",index)) :searchString.substring(searchString.indexOf("=",index)+1);
		}
		return val;
	}

	private static String getSearchStringEmber(JSONObject searchString, String colName) throws Exception {

		String val = "";
		// optString returns null for a missing key, which lets callers fall back to another name.
		val = searchString.optString(colName,null);
		return val;
	}
}
