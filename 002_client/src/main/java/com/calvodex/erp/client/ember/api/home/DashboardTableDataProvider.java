/*
 * Builds a two-column label/value table for one dashboard component from a report's graph
 * definition. It first resolves graph maps through HomeUtil and merges their keys into the
 * incoming dataModel. It then reads reportId, graphId and cvId back out of that model and
 * assembles the report's input values. Rows come either from Elasticsearch through
 * ReportChartUtil.getESGraphResult or from a SQL query run over a JDBC connection. The answer
 * carries DATA (columnList and reportList), NAME "ui-table" and JSON_RETURN true. Any exception is
 * printed and whatever has been built so far is returned, possibly an empty object.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Component provider whose getDataModel fills the table, with isDataAvailable reporting afterwards
 * whether the request model had content.
 */
public class DashboardTableDataProvider implements ComponentDataProvider {
    /**
     * Only ever set to true, and it is instance state, so once one call sets it, later calls on
     * the same instance keep reporting true.
     */
    private boolean isDataAvailable = false;
    
    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }
    
    /**
     * Mutates the caller's dataModel: it adds the graph map keys, resourceBundle, SERVER_NAME and,
     * on the Elasticsearch path, replaces inputValues. Returns an empty object when no
     * GraphOptions rows exist or when any step throws.
     */
    public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {
        JSONObject returnJsonObject = new JSONObject();
        
        try {
            // componentId is the id handed to HomeUtil; its meaning depends on the branch chosen
            // below (a GRAPH_OPT_ID for pinned reports, a HOME_GRAPHS_ID otherwise).
            Long graphId = dataModel.getLong("componentId");
            String componentName = dataModel.getString("componentName");
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            ArrayList<Hashtable<String,Object>> homeGraphMapList =null;
            // Pinned reports look the id up in GraphOptions; otherwise HomeGraphs is searched by
            // title when Elasticsearch is on, or by id when it is off.
            if(dataModel.has("dashboardPinnedReport") && dataModel.getBoolean("dashboardPinnedReport"))   {
               homeGraphMapList = HomeUtil.getGraphOptionMapList(rb, graphId);
            }
            else if(ESManager.getInstance().isESEnabled())
            {
            	homeGraphMapList = HomeUtil.getHomeGraphMapList(rb, componentName, graphId);
            }
            else
            {
            	homeGraphMapList = HomeUtil.getHomeGraphMapList(rb, graphId);
            }
			// Keys from every returned map are copied into dataModel, so with several maps the
			// last one's reportId, cvId and graphId are the ones read below.
			for (int i = 0; i < homeGraphMapList.size(); i++) 
			{
				Hashtable graph = (Hashtable) homeGraphMapList.get(i);				
				
				for (Enumeration e = graph.keys(); e.hasMoreElements();) 
				{
					String key = (String) e.nextElement();
					dataModel.put(key, graph.get(key));
					
				}
			}
            dataModel.put("resourceBundle", rb);
            dataModel.put("SERVER_NAME", request.getServerName());
            // getLong throws if the merged maps supplied no such key; the outer catch then yields
            // an empty result.
            Long repId = dataModel.getLong("reportId");
            Long graphOptId= dataModel.getLong("graphId");
            Long cvId = dataModel.getLong("cvId");
            
            
            DataObject dataObject =  ReportAPI.getReportDataObject(repId,false, true,false);
            Map<String,String> inputValues=ReportParamsAPI.getInputParams(dataObject);
            Row row = dataObject.getRow("Reports");
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            String timeZone = CommonUtil.getERPUsersPersonal(loginId,"TIMEZONE");
            inputValues.put("timeZone",timeZone);
            String queryTimeZone = CommonUtil.getERPUsersPersonal(loginId,"TIMEZONE");
            // Without a Reports row, the custom period, objectId and isMultipleTable settings are
            // all skipped, but the query still runs with the remaining values.
            if(row != null) {
                // A custom period is used only when both FROM and TO are present; either one alone
                // is ignored.
                if(dataModel.has("FROM") && dataModel.has("TO")){
                    inputValues.put("inputDaysWithTime", "customPeriod");
                    inputValues.put("startTime", dataModel.optString("FROM", null));
                    inputValues.put("endTime", dataModel.optString("TO", null));
                }
                ReportUtil.getProcessedInputValues(inputValues);
                if(dataModel.has("objectId")){
                    inputValues.put("objectId",(String) dataModel.get("objectId"));
                }
                inputValues.put("isMultipleTable",((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
            }
            // domainName is read as a numeric org id; when it is absent, the default org id is
            // used.
            Long orgId = dataModel.has("domainName")?dataModel.getLong("domainName"):OrgSettingsUtil.getDefaultOrgId().longValue();
            String date = ReportAPI.getDataCollectedDate(repId,orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            // When the collected date equals what TimeUtil.getDefaultTime gives for UTC in
            // yyyy-MM-dd, the current local date is used instead.
            if(date != null && date.equals(dfTime)){
                date = TimeUtil.getCurrentLocalDate();
            }
            // The user's zone goes to the query verbatim only when it is GMT; any other zone is
            // converted to an offset by TimeUtil.
            if(queryTimeZone.equalsIgnoreCase("GMT")){
                inputValues.put("QUERY_TIME_ZONE","GMT");
            }else{
                inputValues.put("QUERY_TIME_ZONE",TimeUtil.getOffsetForTimeZone(queryTimeZone));
            }
            if(date!=null){
                inputValues.put("inputDate",date);
            }
            // This overwrites the user's timeZone put into inputValues earlier with the TIMEZONE
            // symbol parameter, so the query sees the latter.
            inputValues.put("timeZone",CommonUtil.getSymParameter("TIMEZONE"));
            inputValues.put("orgId", orgId.toString());
            Criteria c=new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"),graphOptId,QueryConstants.EQUAL);
            // With no GraphOptions rows, DATA, NAME and JSON_RETURN are never added and the caller
            // gets an empty object.
            if(dataObject.size("GraphOptions")>0){
                Row graphRow =dataObject.getRow("GraphOptions",c);
                String xLabelStr= (String)graphRow.get("XLABEL");
                String yLabelStr= (String)graphRow.get("YLABEL");
                String xLabel = "";
                String ylabel = "";
                // Axis labels are resource keys; a null key leaves the header empty rather than
                // resolving it.
                if(yLabelStr != null) {
                    ylabel = rb.getString(yLabelStr);
                }
                if(xLabelStr != null) {
                    xLabel = rb.getString(xLabelStr);
                }
                // Supplied as the always-true SQL condition 1=1, so the business-hours criterion
                // adds no restriction to the query.
                inputValues.put("businessHoursCri","1=1");                                            
                
                JSONObject repData = new JSONObject();
                JSONArray rows = new JSONArray();
                
                //graph data fetch
                if(ESDataHandler.getInstance().isESEnabledReport(repId)){
                    
                    
                    // The x and y column names serve as keys into each result object, where the
                    // cell content sits under "value".
                    JSONArray columns = new JSONArray();
                    String xColumn = (String) graphRow.get("XCOLUMN");
                    String yColumn = (String) graphRow.get("YCOLUMN");

                    columns.put(xColumn);
                    columns.put(yColumn);
                    
                    // The model's inputValues is replaced by an object holding only orgId before
                    // it is passed to the ES lookup.
                    JSONObject ivalues = new JSONObject();
                    ivalues.put("orgId", orgId);
                    dataModel.put("inputValues",ivalues);
                    
                    HashMap<String,Object> resultMap = ReportChartUtil.getInstance().getESGraphResult(dataModel,rb,dataObject,graphRow,inputValues,null,null,true);
                    List<JSONObject> resultList =(ArrayList) resultMap.get("resultList");
                    // Both branches emit one table row per result object, holding the x value
                    // followed by the y value.
                    if(((String)graphRow.get("GRAPH_TYPE")).contains("pie3d")){
                        for(int pos =0;pos<resultList.size();pos++){
                            JSONObject jsonObject = resultList.get(pos);
                            JSONArray rowArray = new JSONArray();
                            for (int i = 0; i < columns.length(); i++) {
                                JSONObject rowJsonObject = new JSONObject();
                                Object value = jsonObject.getJSONObject(columns.get(i).toString()).get("value");
                                rowJsonObject.put("value", value);
                                rowArray.put(rowJsonObject);
                            }
                            rows.put(rowArray);
                        }
                    }else{
                    
                        for(int pos =0;pos<resultList.size();pos++){
                            JSONObject jsonObject = resultList.get(pos);
                            JSONArray rowColumn = new JSONArray();
                            for(int i =0 ;i<columns.length();i++){
                                JSONObject col = new JSONObject();
                                Object value = jsonObject.getJSONObject(columns.get(i).toString()).get("value");
                                col.put("value", value);
                                rowColumn.put(col);

                            }
                            rows.put(rowColumn);
                        }
                    }
                }else{
                    // The SQL is built from the graph row and the input values;
                    // QueryUtil.executeQuery then receives the same inputValues map.
                    String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject,graphRow,inputValues,null,null);
                    Map<String,Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject,cvId,graphOptId,inputValues,null,null);

                    String graphName=(String)graphMap.get("graphName");


                    Connection connection=null;
                    Statement statement = null;
                    ResultSet rs=null;
                    try{
                        RelationalAPI relAPI = RelationalAPI.getInstance();
                        connection=relAPI.getConnection();
                        statement = connection.createStatement();
                        rs=QueryUtil.executeQuery("Execute Query", connection, constructedSQL, inputValues, statement);
                        rs.getMetaData();
                        // Pie graphs, except the one named Mailbox Users Summary, are unpivoted:
                        // each result column becomes its own table row. XCOLUMN gives the column
                        // count and XLABEL the matching label keys, taken by position.
                        if(((String)graphRow.get("GRAPH_TYPE")).contains("pie3d") && !((String)graphRow.get("GRAPH_NAME")).equalsIgnoreCase("Mailbox Users Summary")){
                            String xCol = graphRow.get("XCOLUMN").toString();
                            xLabel = graphRow.get("XLABEL").toString();
                            String cols[] = xCol.split(",");
                            String labels[] = xLabel.split(",");
                            // The header switches to Name/Value because rows now pair a label with
                            // a figure instead of x and y data.
                            xLabel = "Name";
                            ylabel = "Value";
                            // Example: XLABEL "k1,k2", XCOLUMN with two names and one result row
                            // (5, null) yield rows [text of k1, 5] and [text of k2, 0].
                            while(rs.next()){
                                for(int i=1; i<=cols.length;i++){
                                    JSONArray rowColumn = new JSONArray();
                                    JSONObject col = new JSONObject();
                                    col.put("value", rb.getString(labels[i-1]));
                                    rowColumn.put(col);
                                    col = new JSONObject();
                                    col.put("value", rs.getObject(i)!=null ? rs.getObject(i):0);
                                    rowColumn.put(col);
                                    rows.put(rowColumn);
                                }
                            }
                        }else{
                            // Other graphs map result column 1 to the label cell and column 2 to
                            // the value cell, with a null value shown as 0.
                            while(rs.next()){
                                JSONArray rowColumn = new JSONArray();
                                JSONObject col = new JSONObject();
                                col.put("value", rs.getObject(1));
                                rowColumn.put(col);
                                col=new JSONObject();
                                col.put("value", rs.getObject(2)!=null?rs.getObject(2):0);
                                rowColumn.put(col);
                                rows.put(rowColumn);
                            }
                        }
                    }catch(Exception ex){
                        // Rethrown so the finally block still closes the JDBC objects; the outer
                        // catch then prints it and an empty table is not returned.
                        throw ex;
                    }finally{
                        // Releases the result set, statement and pooled connection whether the
                        // query succeeded or failed.
                        DBUtil.safeClose(rs, statement, connection);
                    }
                }
                
                JSONArray dispalyColumns = new JSONArray();
                dispalyColumns.put(xLabel);
                dispalyColumns.put(ylabel);
                
                
                repData.put("columnList",dispalyColumns );
                repData.put("reportList", rows );

                returnJsonObject.put("DATA", repData);
                returnJsonObject.put("NAME", "ui-table");
                returnJsonObject.put("JSON_RETURN", true);
            }
            
            
            if (dataModel.length() > 0) {
                this.isDataAvailable = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnJsonObject;
    }
    
    
    /**
     * Parses in the JVM default time zone; a space in the input switches from date-only to
     * date-time format, whose H also accepts one-digit hours.
     */
    public static long getMilliseconds(String str) throws Exception{
        String format = "yyyy-MM-dd";
        if(str.indexOf(" ")!=-1){
            format = "yyyy-MM-dd H:mm:ss";
        }
        DateFormat formatter =  new SimpleDateFormat(format, Locale.US);
        Date d = formatter.parse(str); 
        return d.getTime();
    }
    
    /**
     * Same parsing as getMilliseconds but in GMT, so for the same string the two results differ by
     * the default zone's offset at that instant.
     */
    public static long getGMTMilliseconds(String str) throws Exception{
        String format = "yyyy-MM-dd";
        if(str.indexOf(" ")!=-1){
            format = "yyyy-MM-dd H:mm:ss";
        }
        DateFormat formatter =  new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = formatter.parse(str); 
        return d.getTime();
    }
}
