/*
 * Runs report queries against the application database and turns their rows into value lists, JSON
 * rows or totals. Queries may contain $$name$$ macros. executeQuery reads their values and types
 * from the JSON string stored under parameterizedTable in the input map, turns each macro into ?
 * placeholders and binds the values in the order the macros appear. It also builds an inlined copy
 * of the SQL, used for logging and for a plain-statement retry on grouping errors. The row readers
 * take a connection from RelationalAPI, call executeQuery, optionally pass each cell through a
 * Transformer class named by the column definition, and close their resources in a finally block.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jtds.jdbc.ClobImpl;

import org.json.JSONObject;

public class QueryUtil {

	protected static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Returns one list per result row, with one value per entry of columnsList in that order. Each
	 * value is read by the column's alias, or by its name when no alias is set, so the query must
	 * expose that label. Any failure, including an unknown transformer class, is wrapped in a
	 * RuntimeException after the resources are closed.
	 */
	public static List<List<Object>> getRows(ResourceBundle resourceBundle,String query, List<Map<String, Object>> columnsList, Map<String, String> inputValues,boolean isForExporting,boolean isLinkNeeded){
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<List<Object>> rowsList = new ArrayList<List<Object>>();
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ",connection, query, inputValues,statement);		
			while(resultSet.next()){
				List<Object> rowValuesList = new ArrayList<Object>();
				for(Object object : columnsList){
					@SuppressWarnings("unchecked")
					Map<String, Object> columnMap = (Map<String, Object>)object;
					String displayName = (String)columnMap.get("COLUMNALIAS");
					if(displayName == null){
						displayName = (String)columnMap.get("COLUMNNAME");
					}
					String transformerclass = (String)columnMap.get("TRANSFORMER");
					Object value = resultSet.getObject(displayName);
					// When the driver yields a jTDS ClobImpl, the column is read again as a
					// String, so callers and transformers get text rather than a Clob handle.
					if(value instanceof ClobImpl)												//MSSQL Transformation
					{
						value = resultSet.getString(displayName);
					}
					if(transformerclass != null){
						// The transformer class is loaded and a new instance is created for every
						// cell of every row. It must have an accessible no-argument constructor
						// and implement Transformer, or the call throws.
						Class<?> classToInvoke = Class.forName(transformerclass.trim());
						Transformer transformer = (Transformer)classToInvoke.newInstance();
						value = transformer.renderCell(resourceBundle,resultSet, columnMap,inputValues,value,isForExporting,isLinkNeeded);
					}
					rowValuesList.add(value);
				}
				rowsList.add(rowValuesList);
			}
		} catch(Exception e) {
			e.printStackTrace();
		    throw new RuntimeException(e);
		}finally{
			DBUtil.safeClose(resultSet, statement,connection);
		}
		return rowsList;
	}
	
	/**
	 * Collects the string value of the column labelled displayName from every row, in result
	 * order. Unlike getRows, a failure is not rethrown: the rows collected so far are returned,
	 * possibly as an empty list.
	 */
	public static List<String> getGroupingColumn(String query,String displayName, Map<String, String> inputValues){
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<String> rowsList = new ArrayList<String>();
		String value =null;
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ",connection, query, inputValues,statement);
			while(resultSet.next()){
					value = resultSet.getString(displayName);
					rowsList.add(value);
				}
		} catch(Exception e) {
			e.printStackTrace();
		    return rowsList;
		}finally{
			// Closes the statement and the connection before the result set. An SQLException while
			// closing is printed and ignored, so it does not replace the list being returned.
			try {
                if (statement != null)
                	statement.close();
                if (connection != null) {
                	connection.close();
                }
				if (resultSet != null) {
					resultSet.close();
				}
            } catch (SQLException se) {
                se.printStackTrace();
			}
		}
		return rowsList;
	}
	
	
	
	/**
	 * Adds up the integer in the first column of every row, so it serves both a single COUNT row
	 * and a grouped count query. For grouped counts of 3 and 5 it returns 8, and it returns 0 when
	 * there are no rows.
	 */
	public static int getRowsCount(String query, Map<String, String> inputValues){
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		Integer count=0;
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ", connection, query, inputValues,statement);
			while(resultSet.next()){
				count = count + resultSet.getInt(1);				
			}
		} catch(Exception e) {
			e.printStackTrace();
		    throw new RuntimeException(e);
		}finally{
			DBUtil.safeClose(resultSet, statement,connection);
		}
		return count;
	}
	
	/**
	 * The statement argument is used only for the fallback plain execution. The returned ResultSet
	 * comes from either that statement or a new PreparedStatement.
	 */
	public static ResultSet executeQuery(String name, Connection connection, String sqlString, Map<String, String> inputValues,Statement statement) throws Exception{ 
		ResultSet resultSet = null;
		String sql=sqlString;
		try {
			// inputValues must be a modifiable map, because a missing parameterizedTable entry is
			// added to it as an empty JSON object. With that entry, a query without macros runs
			// unchanged.
			if(!inputValues.containsKey("parameterizedTable"))	{		
			    inputValues.put("parameterizedTable", new JSONObject().toString());
			}
			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
			// Macro names are taken from the original SQL before the replacement, because
			// replaceQueryMacros removes the $$ markers. Their order fixes the order of the bound
			// values.
			ArrayList macroslist = extractQueryMacros(sqlString);
			sqlString = replaceQueryMacros(sqlString,new JSONObject(inputValues.get("parameterizedTable")));
			PreparedStatement preparedStatement = connection.prepareStatement(sqlString, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			getPreparedStatement(preparedStatement, parameterizedTable, macroslist);
			// The inlined SQL is built after binding. If preparing or binding fails before this
			// line, sql still holds the original text with its macros, and that is what the
			// failure log shows.
			sql = getMssqlStatement(sqlString, parameterizedTable, macroslist);
			logger.log(Level.INFO, "Executing query [{0}] for [{1}]",new Object[]{sql, name});
			resultSet = preparedStatement.executeQuery();
		} catch (Exception e) {
			logger.log(Level.INFO, " Exception while Executing query [{0}] for [{1}]",new Object[]{sql, name});
			// String.valueOf turns a null message into the text null, so the contains checks below
			// cannot throw.
			String errorMessage = String.valueOf(e.getMessage()).toLowerCase();
			logger.log(Level.INFO, " Exception while Executing query errorMessage = > " + errorMessage);
			if(!errorMessage.contains("subquery uses ungrouped column") && !errorMessage.contains("invalid in the select list because it is not contained in either an aggregate function")){ // on grouping errors, retry with the values inlined into a plain statement
				e.printStackTrace();
				throw new Exception(e);						
			}else{
				try {
					// The retry runs the inlined SQL, whose values sit directly in the text, on
					// the caller's statement. If it fails too, the original exception is wrapped
					// and thrown, not the retry's.
					resultSet = statement.executeQuery(sql);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Exception while Executing query [{0}] for [{1}]",new Object[]{sql, name});
					ex.printStackTrace();
					throw new Exception (e);
				}
			}
		}
	return resultSet;
	}
	/**
	 * Returns macro names in order of appearance, repeats included. For example, "a=$$x$$ or
	 * b=$$y$$ or c=$$x$$" gives [x, y, x]. An opening $$ with no closing $$ makes substring throw.
	 */
	public static ArrayList<String> extractQueryMacros(String query) {			//Parsing Report Query and fetching macros in it
		ArrayList<String> parameterlist = new ArrayList<String>();
		String queryString = query;
		int fromindex = 0;
		int toindex = 0; 
		fromindex = queryString.indexOf("$$");
        toindex = queryString.indexOf("$$", fromindex+2);
        while(fromindex!=-1) {
        	String test = queryString.substring(fromindex+2, toindex);
        	// The next search starts three characters after the start of the closing marker, so
        	// consecutive macros need at least one character between them.
        	fromindex = queryString.indexOf("$$", toindex+3);
        	toindex = queryString.indexOf("$$", fromindex+2);
        	parameterlist.add(test); 		
        }		
		return parameterlist;
	}

	/**
	 * Each value key k is expected to have a companion key k_type. Keys containing _type are
	 * skipped as companions, and a value key without one makes get throw. Array types expand to
	 * one ? per comma-separated element, so "4,7,9" becomes ?,?,?. Every occurrence is replaced,
	 * so a repeated macro yields one placeholder per occurrence, matching its repeated entries in
	 * the macro list.
	 */
	public static String replaceQueryMacros(String query,JSONObject parameterizedTable) {
		Iterator<String> keys = parameterizedTable.keys();
		while(keys.hasNext()) {
            String key = keys.next();
			if (!key.contains("_type"))
			{
				String dataType = (String) parameterizedTable.get(key + "_type");
				if(dataType.equalsIgnoreCase("StringArray") || dataType.equalsIgnoreCase("IntArray")) {
	            	String replace = "";
		            String value = (String) parameterizedTable.get(key);
		            String[] values = value.split(",");
		            int length = values.length;
		            for(int i=0;i<length;i++) {
		            	 if((length-1)==i) {
		            		 replace = replace + "?";
		            	 }
		            	 else {
		            	 	replace = replace + "?,";
		            	}
		            }
		            query = query.replace("$$"+key+"$$", replace);
	            }
	            else {
		            // Surrounding single quotes are removed first, so '$$name$$' and $$name$$ both
		            // become a bare ? whose value is supplied by binding.
		            query = query.replace("'$$"+key+"$$'", "?");
		            query = query.replace("$$"+key+"$$", "?");
	            }
			}
        }
		return query;
	}

    /**
     * Binds values to the placeholders left by replaceQueryMacros, walking macroslist in order
     * with a single 1-based index. An array takes one index per element: for macros [ids, name]
     * with ids "4,7", 4 is bound at 1, 7 at 2 and name at 3. The index also advances for an
     * unrecognised type, leaving that placeholder unbound.
     */
    public static void getPreparedStatement(PreparedStatement preparedStatement,JSONObject parameterizedTable,ArrayList macroslist)throws Exception {
    	int valueCount = 1;
		for(int i=0;i<macroslist.size();i++)
    	{
    		String dataType = (String)parameterizedTable.get(macroslist.get(i)+"_type");
    		if(dataType.equalsIgnoreCase("String")) {
    			String value = (String)parameterizedTable.get(macroslist.get(i)+"");
    			// bound as a typed text value: untyped it leaves concat('%',?,'%') without a data type
    			preparedStatement.setObject(valueCount, value, java.sql.Types.CHAR);
    		}
    		else if(dataType.equalsIgnoreCase("int")) {
    			// The casts require the JSON to hold an Integer here, and a Long for the Long
    			// type; any other numeric type throws ClassCastException.
    			int value = (int)parameterizedTable.get(macroslist.get(i)+"");
    			preparedStatement.setInt(valueCount, value);
    		}
    		else if(dataType.equalsIgnoreCase("Boolean")) {
    			boolean value;
    			// On MSSQL a Boolean macro is given as "1" for true, and anything else is false;
    			// elsewhere it is parsed from "true" or "false".
    			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
    			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
    			if(isMSSQL) {
                    value = ((String)parameterizedTable.get(macroslist.get(i)+"")).equalsIgnoreCase("1");
                }						
    			else {
    				value = Boolean.parseBoolean((String)parameterizedTable.get(macroslist.get(i)+""));
    			}
    			preparedStatement.setBoolean(valueCount, value);
    		}
    		else if(dataType.equalsIgnoreCase("Long")){
    			Long value = (Long)parameterizedTable.get(macroslist.get(i)+"");
    			preparedStatement.setLong(valueCount, value);
    		}
    		else if(dataType.equalsIgnoreCase("IntArray")) {
    			String value = (String)parameterizedTable.get(macroslist.get(i)+"");
    			String[] values = value.split(",");
    			int length = values.length;
    			for(int k=0;k<length;k++) {
    				try {
    				// Elements are trimmed and bound as int when they fit, otherwise as long. For
    				// example, "3000000000" overflows parseInt and is bound with setLong, while a
    				// non-numeric element makes parseLong throw.
    				int s = Integer.parseInt(values[k].trim()) ;
    				preparedStatement.setInt(valueCount, s);
    				}catch(Exception e) {
    					Long s = Long.parseLong(values[k].trim());
						preparedStatement.setLong(valueCount, s);
    				}
    				// The index advances only between elements; the shared increment after the
    				// type branches moves it past the last one.
    				if(k!=(length-1)) {
    					valueCount++;
    				}
    			}
    		}
    		else if(dataType.equalsIgnoreCase("StringArray")) {
    			String value = (String)parameterizedTable.get(macroslist.get(i)+"");
        		String[] values = value.split(",");
    			int length = values.length;
    			for(int k=0;k<length;k++) {
    				// String array elements are not trimmed, so "a, b" binds " b" with its leading
    				// space.
    				String s = values[k];
    				preparedStatement.setString(valueCount, s);
    				if(k!=(length-1)) {
    					valueCount++;
    				}
    			}
    		}
    		else if(dataType.equalsIgnoreCase("Date"))	{
    			String dateValue = (String)parameterizedTable.get(macroslist.get(i)+"");
    			try {
    				// Dates are parsed first as yyyy-MM-dd HH:mm:ss in the JVM's default zone. On
    				// failure they are parsed as a form ending in a literal Z, read as UTC, and if
    				// that also fails its ParseException propagates.
    				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dt = sdf.parse(dateValue);
					java.sql.Timestamp timeStampDate = new Timestamp( dt.getTime() ); 
					preparedStatement.setTimestamp(valueCount, timeStampDate);
				}
    			catch(Exception e) {
    				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date dt = sdf.parse(dateValue);
					java.sql.Timestamp timeStampDate = new Timestamp( dt.getTime() ); 
					preparedStatement.setTimestamp(valueCount, timeStampDate);
    			}    			
    		}
    		valueCount++;
    	}
    }

    // Inlines the parameter values into the query, used for logging and the plain-statement retry.
    // Each value fills the next placeholder after the values already inlined, taken literally.
    public static String getMssqlStatement(String query, JSONObject parameterizedTable, ArrayList macroslist) {
        // The cursor is held in a one-element array because fillNextPlaceholder must move it
        // forward, and Java passes a plain int by value.
        int[] from = {0};
        String value=""; 
        for(int i=0;i<macroslist.size();i++) {
        	value="";
        	String dataType = (String)parameterizedTable.get(macroslist.get(i)+"_type");
        	if(dataType.equalsIgnoreCase("String")) {
    			// Single quotes inside the value are doubled and the whole value is quoted, so
    			// it's becomes 'it''s'.
    			value = "'"+((String)parameterizedTable.get(macroslist.get(i)+"")).replace("'", "''")+"'";
    			query = fillNextPlaceholder(query, from, value);
    		}
    		else if(dataType.equalsIgnoreCase("int")) {
    			int Val = (int)parameterizedTable.get(macroslist.get(i)+"");
    			query = fillNextPlaceholder(query, from, String.valueOf(Val));
    		}
    		else if(dataType.equalsIgnoreCase("Long")) {
    			query = fillNextPlaceholder(query, from, String.valueOf(parameterizedTable.get(macroslist.get(i)+"")));
    		}
    		else if(dataType.equalsIgnoreCase("Boolean")) {
    			value = (String)parameterizedTable.get(macroslist.get(i)+"");
    			String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
    			boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
    			if(isMSSQL) {
    				// Booleans are written as getPreparedStatement interprets them: 1 or 0 on
    				// MSSQL, true or false elsewhere.
    				value = value.equalsIgnoreCase("1") ? "1" : "0";
    			}
    			else {
    				value = String.valueOf(Boolean.parseBoolean(value));
    			}
    			query = fillNextPlaceholder(query, from, value);
    		}
    		else if(dataType.equalsIgnoreCase("IntArray")) {
    			value = (String)parameterizedTable.get(macroslist.get(i)+"");
    			String[] values = value.split(",");
    			int length = values.length;
    			for(int k=0;k<length;k++) {
    				// Each element fills its own placeholder, as in replaceQueryMacros. Elements
    				// go through Long.parseLong, so " 42" is written as 42.
    				value = String.valueOf(Long.parseLong(values[k].trim()));
    				query = fillNextPlaceholder(query, from, value);
    			}
    		}
    		else if(dataType.equalsIgnoreCase("StringArray")) {
    			value = (String)parameterizedTable.get(macroslist.get(i)+"");
        		String[] values = value.split(",");
    			int length = values.length;
    			for(int k=0;k<length;k++) {
    				String s = values[k].replace("'", "''");
    				query = fillNextPlaceholder(query, from, "'"+s+"'");
    			}
    		}
    		else if(dataType.equalsIgnoreCase("Date"))	{
    			value = (String)parameterizedTable.get(macroslist.get(i)+"");
    			// The date is inlined as the raw text received, quoted, not in the converted
    			// Timestamp form bound to the prepared statement.
    			query = fillNextPlaceholder(query, from, "'"+value.replace("'", "''")+"'");
    		}
        }
        return query;
    }

    private static String fillNextPlaceholder(String query, int[] from, String value) {
        // Finds the first ? at or after the cursor; when none is left, the query is returned
        // unchanged. The cursor then moves just past the inserted text, so filling index 4 with
        // 'ab' (4 characters) sets it to 8.
        int index = query.indexOf('?', from[0]);
        if (index < 0) {
            return query;
        }
        from[0] = index + value.length();
        return query.substring(0, index) + value + query.substring(index + 1);
    }
	
	
	/**
	 * Runs the query as getRows does, but returns one JSONObject per row, keyed by each column's
	 * alias or name, holding a cell object with isHTML and the rendered content. Every column
	 * definition must hold an ISHTML Boolean, because unboxing a missing one throws.
	 */
	public static List<JSONObject> getRowsEmber(ResourceBundle resourceBundle,String query, List<Map<String, Object>> columnsList, Map<String, String> inputValues,boolean isForExporting,boolean isLinkNeeded){
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<JSONObject> rowsList = new ArrayList<JSONObject>();
		try{
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement =  connection.createStatement();
			resultSet = executeQuery("Report Result ",connection, query, inputValues,statement);	
			while(resultSet.next()){
				List<Object> rowValuesList = new ArrayList<Object>();	
				JSONObject obj = new JSONObject();
				for(Object object : columnsList){
					JSONObject colObj = new JSONObject();
					@SuppressWarnings("unchecked")
					Map<String, Object> columnMap = (Map<String, Object>)object;
					String displayName = (String)columnMap.get("COLUMNALIAS");
					if(displayName == null){
						displayName = (String)columnMap.get("COLUMNNAME");
					}
					boolean isHtml = (Boolean)columnMap.get("ISHTML");
					colObj.put("isHTML",isHtml);
					String transformerclass = (String)columnMap.get("TRANSFORMER");
					Object value = resultSet.getObject(displayName);
					if(value instanceof ClobImpl)											//MSSQL Transformation
					{
						value = resultSet.getString(displayName);
					}
					if(transformerclass != null){
						Class<?> classToInvoke = Class.forName(transformerclass.trim());
						Transformer transformer = (Transformer)classToInvoke.newInstance();
						value = transformer.renderCell(resourceBundle,resultSet, columnMap,inputValues,value,isForExporting,isLinkNeeded);
					}
				// A null or empty value is shown as -. A JSONObject from a transformer has each of
				// its keys copied into the cell as a string, with isLinkNeeded set to true. Any
				// other value is stored under value in its string form.
				if(value!=null && !value.toString().equals("")) {
				if (value instanceof JSONObject) {
					JSONObject json = (JSONObject) value;
					for (Iterator it = json.keys(); it.hasNext();) {
						String key = (String) it.next();
						colObj.put(key, json.optString(key, null));
					}
					colObj.put("isLinkNeeded",true);
				} else
					colObj.put("value", value.toString());
				} else {
					value = "-";
					colObj.put("value", value);
				}
				// A later column with the same label overwrites the earlier cell in the row
				// object.
				obj.put(displayName, colObj);
				}
				rowsList.add(obj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		    throw new RuntimeException(e);
		}finally{
			DBUtil.safeClose(resultSet, statement,connection);
		}
		return rowsList;
	}
}
