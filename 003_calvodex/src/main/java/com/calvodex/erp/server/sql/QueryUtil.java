/*
 * Runs report SQL on a connection from RelationalAPI and turns the results into plain Java values.
 * getRows reads each result row into a list ordered like the column definitions, and can pass each
 * cell through a Transformer class named in that column's map. getRowsCount adds up the first
 * column over all result rows. Both send their SQL through executeQuery, which rewrites double
 * quotes before it runs the query. Both close the statement and connection in finally blocks and
 * wrap any failure in a RuntimeException.
 */
package com.calvodex.erp.server.sql;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.transformers.Transformer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Util for running the report SQL queries.
 */
public class QueryUtil {
	/**
	 * Each cell is read by the column's COLUMNALIAS, or by COLUMNNAME when there is no alias, so
	 * the query must expose that label. Cells come out in columnsList order, and an empty
	 * columnsList gives one empty list per result row.
	 */
	public static List<List<Object>> getRows(ResourceBundle resourceBundle, String query, List<Map<String, Object>> columnsList, Map<String, String> inputValues, boolean isForExporting, boolean isLinkNeeded) {
		Connection connection = null;
		Statement     statement  = null;
        ResultSet     resultSet = null;
        List<List<Object>> rowsList = new ArrayList<List<Object>>();
        try
        {
        	RelationalAPI relAPI = RelationalAPI.getInstance();
        	connection = relAPI.getConnection();
            statement = connection.createStatement();
            resultSet = executeQuery("Report Result ",statement,query);
            while (resultSet.next())
            {
            	List<Object> rowValuesList = new ArrayList<Object>();
            	Iterator columnIterator = columnsList.iterator();
            	while(columnIterator.hasNext()) 
            	{
            		Map<String, Object> columnMap = (Map)columnIterator.next();
            		String displayName = (String)columnMap.get("COLUMNALIAS");
            		if(displayName == null){
            			displayName = (String)columnMap.get("COLUMNNAME");
            		}
            		String transformerclass = (String)columnMap.get("TRANSFORMER");
            		Object value = resultSet.getObject(displayName);
        			if(transformerclass != null)
        			{
			        	// The transformer class is loaded and instantiated again for every cell.
			        	// Its renderCell result replaces the raw value, which it receives along
			        	// with the result set still positioned on the current row.
			        	Class classToInvoke = Class.forName(transformerclass.trim());
			        	Transformer transformer = (Transformer)classToInvoke.newInstance();
			        	value = transformer.renderCell(resourceBundle, resultSet, columnMap, inputValues, value, isForExporting, isLinkNeeded);
        			}
        			rowValuesList.add(value);
            	}
            	rowsList.add(rowValuesList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally 
        {
        	// Under JDBC, closing the statement also closes its result set. Close failures are
        	// swallowed, so the rows built so far are still returned.
        	try 
        	{
         		if (statement != null) 
	        	{
	        		statement.close();
	        	}
	        	if (connection != null) 
	        	{
	        		connection.close();
	        	}
        	} 
        	catch(SQLException e) { }
        }
        return rowsList;
	}
	public static int getRowsCount(String query) {
		Connection connection = null;
		Statement     statement  = null;
        ResultSet     resultSet = null;
        Integer count = 0;
        try
        {
        	RelationalAPI relAPI = RelationalAPI.getInstance();
        	connection = relAPI.getConnection();
            statement = connection.createStatement();
            query = escape(query);
            resultSet = executeQuery("Report Count ",statement,query);
            while (resultSet.next())
            {
            	// Values are summed across rows, so a query that returns 10, 20 and 5 on three
            	// rows gives 35, and no rows gives 0.
            	count = count + resultSet.getInt(1);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally 
        {
        	try 
        	{
         		if (statement != null) 
	        	{
	        		statement.close();
	        	}
	        	if (connection != null) 
	        	{
	        		connection.close();
	        	}
        	} 
        	catch(SQLException e) { }
        }
        return count;
	}

    /**
     * Every double quote becomes &quot;, so name = "x" turns into name = &quot;x&quot;.
     */
    private static String escape(String query)
    {
        query=query.replaceAll("\"","&quot;");
        return query;
    }

	/**
	 * Returns the result set still open, so the caller must read it before closing the statement.
	 * Any failure is printed and rethrown, wrapped in a checked Exception.
	 */
	public static ResultSet executeQuery(String name,Statement statement,String sql) throws Exception
    {
        ResultSet resultSet=null;
        try
        {
			long queryTime=System.currentTimeMillis();
            sql=escape(sql);
            resultSet=statement.executeQuery(sql);
			queryTime=System.currentTimeMillis()-queryTime;
            return resultSet;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e);
        }
    }
}
