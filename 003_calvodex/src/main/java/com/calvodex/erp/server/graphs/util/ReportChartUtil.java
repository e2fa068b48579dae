/*
 * Turns graph definitions stored as GraphOptions rows of a DataObject into runnable SQL and chart
 * models for custom-view reports. getGraphDetails picks one graph row, builds its SQL through the
 * getReportGraphSQLString overloads and packs that SQL with the row's display settings into a map.
 * getReportGraphChartModel then runs the map's SQL and fills a ChartModel. The SQL is either
 * generated around the report's own SQL or taken from the row's QUERY text. A row whose USED_BY
 * points at a graph supplies values that are substituted into that graph's SQL, and getGraphIdList
 * lists each view's graphs that are not used as such inputs.
 */
package com.calvodex.erp.server.graphs.util;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.model.ChartModel;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportChartUtil
{
  private static ReportChartUtil reportUtil = null;

  private ReportChartUtil()
  {
  }

  /**
   * Creates the instance on the first call, checking again inside the class lock before
   * constructing it, and returns that same instance on later calls.
   */
  public static ReportChartUtil getInstance()
  {
    if (reportUtil == null)
    {
      synchronized (ReportChartUtil.class)
      {
        if (reportUtil == null)
        {
          reportUtil = new ReportChartUtil();
        }
      }
    }
    return reportUtil;
  }

  public Map<String, Object> getGraphDetails(DataObject dataObject,Long cvId, Long graphId, Map<String, String> inputValues, String searchCriteria, String filterCriteria)
  {
    Map<String, Object> graphMap = new HashMap<String, Object>();
    try
    {
      // Selects the GraphOptions row for graphId; the size check below only asks whether the
      // DataObject holds any GraphOptions rows at all, not whether this id matches one.
      Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphId, 0);

      if (dataObject.size("GraphOptions") > 0)
      {
        Row graphRow = dataObject.getRow("GraphOptions", c);
        String graphTableName =  inputValues.get("graphTable");
        // Changes the caller's map: a graphTable of "tbl" with graphId 5 becomes "tbl_5" before
        // the SQL is built, so calling again with the same map gives "tbl_5_5", and a missing key
        // gives "null_5".
        inputValues.put("graphTable",graphTableName+"_"+graphId);
        String constructedSQL = getReportGraphSQLString(dataObject,graphRow,inputValues,searchCriteria,filterCriteria);
        graphMap.put("sqlString", constructedSQL);
        graphMap.put("graphOptID", graphId);
        graphMap.put("cvID",cvId);
        graphMap.put("graphType", graphRow.get("GRAPH_TYPE"));
        graphMap.put("graphTitle", graphRow.get("GRAPH_TITLE"));
        graphMap.put("graphName", graphRow.get("GRAPH_NAME"));
        graphMap.put("xcolumn",graphRow.get("XCOLUMN"));
        graphMap.put("ycolumn",graphRow.get("YCOLUMN"));
        graphMap.put("mcolumn",graphRow.get("MCOLUMN"));
        graphMap.put("xlabel",graphRow.get("XLABEL"));
        graphMap.put("ylabel",graphRow.get("YLABEL"));
        graphMap.put("mlabel",graphRow.get("MLABEL"));
        graphMap.put("linkGenerator",graphRow.get("LINK_GENERATOR"));
        graphMap.put("actionName","reportView");
        graphMap.put("granularity", inputValues.get("granularity"));
        graphMap.put("graphHeight",graphRow.get("GRAPH_HEIGHT"));
        graphMap.put("graphWidth",graphRow.get("GRAPH_WIDTH"));
      }
      else
      {
        // Caught by the block below, so it leaves the method wrapped in a RuntimeException like
        // any other failure.
        throw new IllegalStateException("No graph options found for graph id " + graphId);
      }

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    return graphMap;
  }

  public String getReportGraphSQLString(DataObject dataObject, Row graphRow, String reportSQL, Map<String, String> inputValues)
  {
    String graphSQL =  null;
    try
    {
      // A non-null QUERY text takes precedence; otherwise the select list is derived from the X, Y
      // and M columns and wrapped around the report SQL.
      String graphQuery = (String) graphRow.get("QUERY");
      if (graphQuery == null)
      {
        String columnString = null;
        columnString = (String) graphRow.get("XCOLUMN");
        String yColumn = (String) graphRow.get("YCOLUMN");
        String mColumn = (String) graphRow.get("MCOLUMN");
        // Y and M are appended only when non-empty, X only when non-null: X "month", Y "" and M
        // "sales" give "month,sales", and X null with Y "amt" gives "amt".
        if ((yColumn != null) && (!yColumn.equals("")))
        {
          if (columnString != null)
          {
            columnString = columnString + "," + yColumn;
          }
          else
          {
            columnString = yColumn;
          }
        }
        if ((mColumn != null) && (!mColumn.equals("")))
        {
          if (columnString != null)
          {
            columnString = columnString + "," + mColumn;
          }
          else
          {
            columnString = mColumn;
          }
        }
        String groupByString = (String) graphRow.get("GROUP_BY");
        String criteria = (String) graphRow.get("CRITERIA");

        QueryGenerator  queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        graphSQL = queryGenerator.getGraphQuery(columnString, reportSQL,groupByString,criteria);
      }
      else
      {
        // Custom QUERY text is resolved against inputValues instead of wrapping reportSQL;
        // reportSQL is then only passed on to an input graph.
        graphSQL = SQLQueryAPI.getSQLCustomString(graphQuery, null, inputValues, null);
      }

      // Looks for a graph row whose USED_BY names this graph; such a row feeds values into this
      // graph's SQL, and only the single row that getRow returns is used.
      Criteria c = new Criteria(Column.getColumn("GraphOptions", "USED_BY"), graphRow.get("GRAPH_OPT_ID"), 0);

      if (dataObject.size("GraphOptions") > 0)
      {
        Row graphInputRow = dataObject.getRow("GraphOptions", c);
        if (graphInputRow != null)
        {
          String mcolumn = (String) graphInputRow.get("MCOLUMN");
          if (mcolumn.contains(" AS "))
          {
            // Keeps only the alias after the last upper-case " AS ", so "SUM(AMT) AS total"
            // becomes "total"; that name is both the result column read and the ${...} placeholder
            // replaced.
            mcolumn = mcolumn.substring(mcolumn.lastIndexOf(" AS ") + 4, mcolumn.length()).trim();
          }
          // Builds the input graph's SQL with this same method, so an input graph may itself have
          // an input graph further down the chain.
          String inputSQL = getReportGraphSQLString(dataObject,graphInputRow, reportSQL,inputValues);
          String inputString = getInputString(inputSQL,mcolumn);
          String input = "${" + mcolumn + "}";
          if (inputString != null)
          {
            graphSQL = graphSQL.replace(input, inputString);
          }
          else
          {
            // When the input query yields no non-null values, the placeholder becomes the SQL word
            // null, e.g. "IN (${total})" turns into "IN (null)".
            graphSQL = graphSQL.replace(input, "null");
          }
        }
      }
       EmpUtil.emplog(2, "ReportChartUtil: getReportGraphSQLString: SQL String : " + graphSQL);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
    return graphSQL;
  }

  // GraphId specific SQL for Reports
  public String getReportGraphSQLString(DataObject dataObject, Row graphRow,Map<String, String> inputValues, String searchCriteria, String filterCriteria)
  {
    String graphSQL = null;
    String reportSQL = null;
       // The report SQL comes from the custom view named by the graph row's CV_ID, with the given
       // search and filter criteria applied, and is then handed to the four-argument overload.
       long cvId = (Long)graphRow.get("CV_ID");
       List<Map<String,Object>> columnList = CustomViewAPI.getColumnListForSQL(dataObject,cvId,inputValues);
       reportSQL = SQLQueryAPI.getSQLString(dataObject,Long.valueOf(cvId),searchCriteria,inputValues,filterCriteria,null,columnList);

    graphSQL = getReportGraphSQLString(dataObject,graphRow, reportSQL,inputValues);
    return graphSQL;
  }

  // To get MColumn Input as comma separated String for In clause
  public String getInputString(String inputSQL,String mcolumn)
  {
    // Stays null until the first non-null value, so null is returned when the query gives no rows
    // or only nulls in mcolumn.
    String inputString = null;
    Connection connection = null;
    Statement statement = null;
    ResultSet resultSet = null;
    try
    {
      connection = RelationalAPI.getInstance().getConnection();
      statement = connection.createStatement();
      resultSet = statement.executeQuery(inputSQL);
      while (resultSet.next())
      {

        // Rows whose value is null are skipped: values A, O'B and null give 'A','O''B'.
        if (resultSet.getObject(mcolumn) != null)
        {
          if(inputString != null){
            inputString = inputString.concat(",");
          }else{
            inputString = "";
          }
          inputString = inputString.concat("'");
          // quotes inside the value are doubled so it stays one SQL literal
          inputString = inputString.concat(("" + resultSet.getObject(mcolumn)).replace("'", "''"));
          inputString = inputString.concat("'");
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    finally
    {
            DBUtil.safeClose(resultSet, statement, connection);
    }
    return inputString;
  }
    
  // To get Chart Model
  public ChartModel getReportGraphChartModel(Map<String,Object> graphMap)
  {
    // The model is built from graphMap before any query runs, so it is still returned, without
    // data from updateModel, when the query or update throws; that failure is printed, not
    // rethrown.
    ChartModel chartModel = new  ChartModel(graphMap);
          Connection connection = null;
          DataSet dataSet = null;
      try {
      String sqlString = (String) graphMap.get("sqlString");
      RelationalAPI relAPI = RelationalAPI.getInstance();
      connection = relAPI.getConnection();
              dataSet = relAPI.executeQuery(sqlString, connection);
              ViewContext vs = null;
              chartModel.updateModel(vs, dataSet);
          }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    finally {
        DBUtil.safeClose(dataSet, connection);
    }
    return chartModel;
   }
    
  // To get the graph id list for each CV_ID
  public Map<Long,List<Long>> getGraphIdList(DataObject dataObject,List<Map<String,Object>> cvIdList)
   {
     Map<Long,List<Long>> cvGraphMap= new HashMap<Long,List<Long>>();
     for(Map<String,Object> cvMap :cvIdList){
     Long cvId = (Long)cvMap.get("cvID");
        List<Long> graphIdList = new ArrayList<Long>();
      try {
      // Only rows with this CV_ID and no USED_BY are collected, so graphs that act as inputs to
      // other graphs stay out of the list.
      Criteria c = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), cvId, 0);
      Criteria c1 = new Criteria(Column.getColumn("GraphOptions", "USED_BY"), null, 0);
       
      c= c.and(c1);  
        
        // The list is stored only when the DataObject holds GraphOptions rows; then a view with no
        // matching graph maps to an empty list, otherwise it gets no entry. A repeated cvID
        // replaces its earlier entry.
        if (dataObject.size("GraphOptions") > 0)
     {
      Iterator<Row> it = dataObject.getRows("GraphOptions", c);
      while (it.hasNext())
      {
        Row graphRow = it.next();
        graphIdList.add((Long)graphRow.get("GRAPH_OPT_ID"));
      }
      cvGraphMap.put(cvId,graphIdList);
     }
      }
      catch (DataAccessException e) {
             // A lookup failure is printed and that view gets no entry; the loop continues with
             // the next view.
             e.printStackTrace();
      }
        
      }
     return cvGraphMap;
   }

}
