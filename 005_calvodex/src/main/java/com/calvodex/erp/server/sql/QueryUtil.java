/*
 * Runs report SQL, escaped by the current query generator, and turns the results into rows,
 * grouping values or a count. Each public reader takes its own connection from RelationalAPI, runs
 * the SQL through executeQuery, walks the ResultSet and closes everything in its finally block.
 * The two row readers find each cell the same way and may pass it to a Transformer loaded by class
 * name. getRows returns plain value lists and getRowsEmber returns one JSON object per row. The
 * row readers rethrow failures as RuntimeException, while getGroupingColumn and getRowsCount print
 * the error and return whatever they had gathered.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class QueryUtil {
	/**
	 * Each column map names the result column by COLUMNALIAS, or by COLUMNNAME when there is no
	 * alias, and may name a TRANSFORMER class. Cells are added in columnsList order, so every row
	 * list lines up with the column list.
	 */
	public static List<List<Object>> getRows(ResourceBundle resourceBundle, String query, List<Map<String,Object>> columnsList, Map<String,String> inputValues,boolean isForExporting, boolean isLinkNeeded) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<List<Object>> rowsList = new ArrayList<List<Object>>();

		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ",statement,query);
			while (resultSet.next()) {
				List<Object> rowValuesList = new ArrayList<Object>();
				for(Object object : columnsList){
					Map<String,Object> columnMap = (Map<String,Object>)object;
					String displayName = (String) columnMap.get("COLUMNALIAS");
					if(displayName == null){
						displayName = (String) columnMap.get("COLUMNNAME");
					}
					String transformerclass = (String) columnMap.get("TRANSFORMER");
					Object value =	resultSet.getObject(displayName);
					// an optional transformer class renders the raw cell value
					if(transformerclass != null){
						// The class is loaded and a new instance made for every cell of every row,
						// so it needs a public no-argument constructor. Any failure here ends the
						// whole read with a RuntimeException.
						Class classToInvoke=Class.forName(transformerclass.trim());
						Transformer obj = (Transformer)classToInvoke.newInstance();
						value = obj.renderCell(resourceBundle, resultSet, columnMap, inputValues, value,isForExporting,isLinkNeeded);
					}
					rowValuesList.add(value);
				}
				rowsList.add(rowValuesList);
			}
		} catch (Exception c) {
			c.printStackTrace();
			throw new RuntimeException(c);
		} finally {
			DBUtil.safeClose(resultSet,statement,connection);
		}
		return rowsList;
	}

	/**
	 * Reads one column as a string from every row, in result order, keeping nulls and duplicates.
	 * On an error it returns the values read before the failure.
	 */
	public static List<String> getGroupingColumn(String query, String displayName) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<String> rowsList = new ArrayList<String>();
		String value = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ",statement,query);
			while (resultSet.next()) {
				value = resultSet.getString(displayName);
				rowsList.add(value);
			}
		} catch (Exception c) {
			c.printStackTrace();
		} finally {
			// Closes the statement, then the connection, then the result set; if one close throws,
			// the closes after it are skipped.
			try {
				if(statement != null){
					statement.close();
				}
				if(connection != null){
					connection.close();
				}
				if(resultSet != null){
					resultSet.close();
				}
			}catch(SQLException se){
				se.printStackTrace();
			}
		}
		return rowsList;
	}

	/**
	 * Adds up the first column over all rows. A single COUNT row gives its own value, and a
	 * grouped count with rows 3 and 4 gives 7. On an error it returns the sum so far, which is 0
	 * if no row was read.
	 */
	public static int getRowsCount(String query) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		Integer count=0;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			query = queryGenerator.escapeQuery(query);
			resultSet = executeQuery("Report Count ",statement,query);
			while (resultSet.next()) {
				count += resultSet.getInt(1);
			}
		} catch (Exception c) {
			c.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet,statement,connection);
		}
		return count;
	}

	/**
	 * The caller owns the statement and the returned ResultSet and must close them. Any failure is
	 * printed and rethrown wrapped in a checked Exception.
	 */
	public static ResultSet executeQuery(String name, Statement statement, String sql) throws Exception {
		ResultSet resultSet = null;
		try {
			
			long queryTime = System.currentTimeMillis();
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			sql = queryGenerator.escapeQuery(sql);
			resultSet = statement.executeQuery(sql);
			queryTime = System.currentTimeMillis() - queryTime;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return resultSet;
	}

	/**
	 * Cells are found and transformed as in getRows. Each row becomes a JSONObject that maps a
	 * display name to a cell object.
	 */
	public static List<JSONObject> getRowsEmber(ResourceBundle resourceBundle, String query,
			List<Map<String,Object>> columnsList, Map<String,String> inputValues,boolean isForExporting, boolean isLinkNeeded) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		List<JSONObject> rowsList = new ArrayList<JSONObject>();

		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			statement = connection.createStatement();
			resultSet = executeQuery("Report Result ",statement,query);
			while (resultSet.next()) {
				List<Object> rowValuesList = new ArrayList<Object>();
				JSONObject obj = new JSONObject();
				for(Object object : columnsList){
					JSONObject colObj = new JSONObject();
					Map<String,Object> columnMap = (Map<String,Object>)object;
					String displayName = (String) columnMap.get("COLUMNALIAS");
					if(displayName == null){
						displayName = (String) columnMap.get("COLUMNNAME");
					}
					String transformerclass = (String) columnMap.get("TRANSFORMER");
					Object value =	resultSet.getObject(displayName);
					if(transformerclass != null){
						Class classToInvoke=Class.forName(transformerclass.trim());
						Transformer transformer = (Transformer)classToInvoke.newInstance();
						value = transformer.renderCell(resourceBundle, resultSet, columnMap, inputValues, value,isForExporting,isLinkNeeded);
					}
					// A null value, or one whose text is empty, goes to the dash branch below.
					if(value != null && !value.toString().equals("")){
					
						// A JSONObject returned by a transformer has each key copied as a string
						// and is marked with isLinkNeeded true. Any other value is stored under
						// "value".
						if(value instanceof JSONObject){
							JSONObject json = (JSONObject)value;
							Iterator it = json.keys();
							while (it.hasNext()){
								String key = (String)it.next();
								colObj.put(key, json.getString(key));
							}
							colObj.put("isLinkNeeded", true);
						}else{
							colObj.put("value", value);
						}
					}else{
						// empty cells are shown as a dash
						value = "-";
						colObj.put("value", value);
					}
					// If two columns share a display name, the later cell replaces the earlier one
					// in the same row.
					obj.put(displayName, colObj);
				}
				rowsList.add(obj);
			}
		} catch (Exception c) {
			c.printStackTrace();
			throw new RuntimeException(c);
		} finally {
			DBUtil.safeClose(resultSet,statement,connection);
		}
		return rowsList;
	}
}
