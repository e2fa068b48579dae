/*
 * Turns a report's stored graph definition into chart-ready JSON. getDataModel reads the report
 * and graph ids, the filter inputs and the input values from the incoming model. It builds a
 * filter criteria string and a graph SQL query from the report's DataObject, runs that SQL on a
 * connection from RelationalAPI, and reshapes the rows into series according to the GRAPH_TYPE of
 * the matching GraphOptions row. The series, the localized labels and the title are written back
 * into the same dataModel object, which is then returned. getMilliseconds turns the date text of
 * time-series rows into epoch milliseconds for the x axis.
 */
package com.calvodex.erp.client.ember.api.graph;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FilterUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates data's required for the corresponding graph.
 *
 */
public class GraphDataProvider {
    
    protected static Logger logger = Logger.getLogger("ERPLogger");
    
    /**
     * Requires reportId, cvId, graphId and inputValues in dataModel; filterInputs is optional. A
     * missing key, or any failure during lookup, query or reshaping, is printed and rethrown
     * wrapped in a RuntimeException. Labels are resolved through the request's resource bundle, so
     * every label key stored on the graph row must exist there.
     */
    public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel){
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONArray repData = new JSONArray();
        try{
            JSONObject filterInputs = new JSONObject(),inputValues;
            Long repId = dataModel.getLong("reportId");
            Long cvId = dataModel.getLong("cvId");
            Long graphId = dataModel.getLong("graphId");
            // Without filterInputs an empty object is used, so the filter criteria are built from
            // no inputs.
            if(dataModel.has("filterInputs")){
                filterInputs = dataModel.getJSONObject("filterInputs");
            }
            inputValues = dataModel.getJSONObject("inputValues");
            Map<String,Map<String,String>> filterInputsMap = ReportParamsUtil.getFilterInputs(filterInputs);
            DataObject dataObject = ReportAPI.getReportDataObject(repId,true);
            String filterCriteria = FilterUtil.getFilterCriteriaStr(dataObject, filterInputsMap,true);
            Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"),graphId,QueryConstants.EQUAL);
            // When the report has no GraphOptions rows, nothing is added and the model is returned
            // as it was given.
            if(dataObject.size("GraphOptions") > 0){
                // Picks the graph row whose GRAPH_OPT_ID equals graphId.
                Row graphRow = dataObject.getRow("GraphOptions",c);
                String graphTableName = inputValues.getString("graphTable");
                String graphType = (String) graphRow.get("GRAPH_TYPE");
                String ylabel = rb.getString(graphRow.get("YLABEL").toString());
                // The graph table name gets the graph id as a suffix before the SQL is built. For
                // example, graphTable "T" with graphId 7 becomes "T_7". This changes the
                // inputValues object held inside dataModel as well.
                inputValues.put("graphTable",graphTableName+"_" + graphId);
                String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject, graphRow, APIUtil.getInstance().jsonObjToMap(inputValues), null, filterCriteria);
                Connection connection = null;
                Statement statement = null;
                ResultSet rs = null;
                try{
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    statement = connection.createStatement();
                    rs = QueryUtil.executeQuery("Execute Query", statement, constructedSQL);
                    ResultSetMetaData rsmd = rs.getMetaData();
                    // The branches test substrings in order, so a type containing both "stack" and
                    // "bar" takes the stack branch. A type that matches none of them leaves
                    // repData empty.
                    if(graphType.contains("stack")){
                        // pointWidth stays "true" until the row count reaches 5: 4 rows keep
                        // "true", and 5 or more rows give "false".
                        dataModel.put("pointWidth", "true");
                        int count = 0;
                        String mlabel = graphRow.get("MLABEL").toString();
                        String mcolumn = (String) graphRow.get("MCOLUMN");
                        // MCOLUMN and MLABEL are comma lists matched by position. Series i is
                        // named by labelNames[i] and filled from column mcolumns[i], so mcolumns
                        // needs at least as many entries as there are labels.
                        String[] mcolumns = mcolumn.split(",");
                        String xcolumn = (String) graphRow.get("XCOLUMN");
                        String[] labelNames = mlabel.split(",");
                        for(int i = 0 ;i < labelNames.length;i++){
                            JSONObject obj = new JSONObject();
                                obj.put("name", rb.getString(labelNames[i]));
                                obj.put("data", new JSONArray());
                                repData.put(obj);
                        }
                        JSONArray categories = new JSONArray();
                        // Each row adds its XCOLUMN value as a category and one value to every
                        // series, so every series keeps the same length as categories.
                        while(rs.next()){
                            count++;
                            categories.put(rs.getString(xcolumn));
                            for(int i = 0 ;i < labelNames.length;i++){
                                repData.getJSONObject(i).getJSONArray("data").put(rs.getObject(mcolumns[i]));
                            }
                            if(count >= 5){
                                dataModel.put("pointWidth", "false");
                            }
                        }
                        dataModel.put("categories", categories);
                    }else if(graphType.contains("bar")){
                        dataModel.put("pointWidth", "true");
                        int count = 0;
                        JSONObject obj  = new JSONObject();
                        obj.put("name", ylabel);
                        JSONArray finalArr = new JSONArray();
                        while(rs.next()) {
                            count++;
                            JSONArray row1 = new JSONArray();
                            row1.put(rs.getObject(1));
                            row1.put(rs.getObject(2));
                            finalArr.put(row1);
                            if(count >= 5){
                                dataModel.put("pointWidth", "false");
                            }
                        }
                        obj.put("data",finalArr);
                        repData.put(obj);
                    }else if(graphType.contains("timeseries")){
                        String mcolumn = (String) graphRow.get("MCOLUMN");
                        JSONObject resObj = new JSONObject();
                        // With MCOLUMN set, rows are grouped into one series per distinct value of
                        // column 4. Each point is [epoch ms of column 1, column 2].
                        if(mcolumn != null){
                            while(rs.next()) {
                                String name = rs.getString(4);
                                // The first row for a name starts its array, and later rows append
                                // to it. For example, rows (2024-01-01, 5, x, A), (2024-01-02, 7,
                                // x, B) and (2024-01-03, 9, x, A) give series A two points and
                                // series B one point.
                                if(resObj.has(name)){
                                    JSONArray arr = resObj.getJSONArray(name);
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(2));
                                    arr.put(subarr);
                                    resObj.put(name, arr);
                                }else{
                                    JSONArray arr = new JSONArray();
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(2));
                                    arr.put(subarr);
                                    resObj.put(name, arr);
                                }
                            }
                            Iterator it = resObj.keys();
                            while(it.hasNext()){
                                JSONObject obj = new JSONObject();
                                String key = (String)it.next();
                                obj.put("name", key);
                                obj.put("data", resObj.getJSONArray(key));
                                repData.put(obj);
                            }
                        }else{
                            // Without MCOLUMN, columns 2 and 3 each form one series keyed by their
                            // column name, and every row appends [ms of column 1, value] to both.
                            // If the two columns share a name, their values fall into one series.
                            String col1 = rsmd.getColumnName(1);
                            String col2 = rsmd.getColumnName(2);
                            String col3 = rsmd.getColumnName(3);
                            LinkedHashMap resMap = new LinkedHashMap();
                            while(rs.next()) {
                                String colArr[] = new String[2];
                                colArr[0] = rs.getString(2);
                                colArr[1] = rs.getString(3);
                                if(resMap.containsKey(col2)){
                                    JSONArray arr = (JSONArray) resMap.get(col2);
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(2));
                                    arr.put(subarr);
                                    resMap.put(col2,arr);
                                }else{
                                    JSONArray arr = new JSONArray();
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(2));
                                    arr.put(subarr);
                                    resMap.put(col2, arr);
                                }
                                if(resMap.containsKey(col3)){
                                    JSONArray arr = (JSONArray) resMap.get(col3);
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(3));
                                    arr.put(subarr);
                                    resMap.put(col3,arr);
                                }else{
                                    JSONArray arr = new JSONArray();
                                    JSONArray subarr = new JSONArray();
                                    subarr.put(GraphDataProvider.getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put(rs.getObject(3));
                                    arr.put(subarr);
                                    resMap.put(col3, arr);
                                }
                            }
                            String mlabel = graphRow.get("MLABEL").toString();
                            String labelNames[] = mlabel.split(",");
                            int index = 0;
                            // The LinkedHashMap keeps column 2's series first. As a result, the
                            // first MLABEL entry names column 2's series and the second names
                            // column 3's.
                            Iterator it = resMap.keySet().iterator();
                            while(it.hasNext()){
                                JSONObject obj = new JSONObject();
                                String key = (String)it.next();
                                obj.put("name", rb.getString(labelNames[index++]));
                                obj.put("data", (JSONArray) resMap.get(key));
                                repData.put(obj);
                            }
                        }
                    }else if(graphType.contains("pie3d")){
                        // For each row, one slice is made per XCOLUMN entry. Its label is the
                        // matching XLABEL entry and its value is the result column at the same
                        // 1-based position, so XLABEL needs at least as many entries as XCOLUMN.
                        // Several rows repeat the same labels.
                        String xCol =  graphRow.get("XCOLUMN").toString();
                        String xLabel =  graphRow.get("XLABEL").toString();
                        String cols[] = xCol.split(",");
                        String labels[] = xLabel.split(",");
                        JSONArray dataArr = new JSONArray();
                        while(rs.next()){
                            for(int i = 1;i <= cols.length;i++) {
                                JSONArray arr = new JSONArray();
                                arr.put(rb.getString(labels[i-1]));
                                // The value must be numeric; any other type fails the cast and
                                // ends the request with an exception.
                                arr.put((Number) rs.getObject(i));
                                dataArr.put(arr);
                            }
                        }
                        JSONObject dataObj = new JSONObject();
                        // A pie gets a single series with colorByPoint, so each slice receives its
                        // own color.
                        dataObj.put("colorByPoint", true);
                        dataObj.put("data", dataArr);
                        repData.put(dataObj);
                    }
                }catch(Exception ex){
                    throw ex;
                }finally{
                    // Closes the result set, statement and connection whether the query succeeded
                    // or failed.
                    DBUtil.safeClose(rs, statement, connection);
                }
                // These keys are written only after the query and reshaping succeed. xlabel and
                // graphTitle are localized through the bundle, while GRAPH_COLUMN_NAME carries the
                // raw XCOLUMN value.
                dataModel.put("repData",repData);
                dataModel.put("xlabel", rb.getString(graphRow.get("XLABEL").toString()));
                dataModel.put("ylabel", ylabel);
                dataModel.put("GRAPH_COLUMN_NAME", graphRow.get("XCOLUMN"));
                dataModel.put("graphType",graphType);
                dataModel.put("graphTitle", rb.getString(graphRow.get("GRAPH_TITLE").toString()));
            }
        }catch(Exception ex){
           ex.printStackTrace();
           throw new RuntimeException(ex);
        }
        return dataModel;
    }
    
    /**
     * Text without a space is parsed as a date only; text with a space also reads the time.
     * Parsing uses GMT, so the result does not depend on the server's time zone. For example,
     * "1970-01-02" gives 86400000 and "1970-01-01 1:00:00" gives 3600000. Text in neither pattern
     * throws a ParseException.
     */
    public static long getMilliseconds(String dateText) throws Exception{
        String format = "yyyy-MM-dd";
        if(dateText.indexOf(" ") != -1){
            format = "yyyy-MM-dd H:mm:ss";
        }
        DateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = formatter.parse(dateText);
        long timestamp = d.getTime();
        return timestamp;
    }
    
}
