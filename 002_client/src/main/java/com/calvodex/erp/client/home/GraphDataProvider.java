/*
 * Builds the data model for one home-page graph component and returns it in the same JSONObject it
 * was given. It merges the component's stored graph settings into the model, loads the linked
 * report's definition and input parameters, and works out a time window. It then runs the graph's
 * SQL and reshapes the rows into chart series, with a different layout for stack, bar, time-series
 * and pie graphs. For the organisation traffic graph it also adds summary HTML tables and traffic
 * graphs. When a report data provider is linked to the graph option, it runs the graph's query a
 * second time to build an HTML table of drill-down links.
 */
package com.calvodex.erp.client.home;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataProvider implements ComponentDataProvider {

    /**
     * Starts false and is only ever set to true, at the end of a getDataModel call that throws
     * nothing. Once true it stays true for this instance.
     */
    private boolean isDataAvailable = false;

    /**
     * Reflects the last successful getDataModel call on this instance, so it is only meaningful
     * after that method has run.
     */
    @Override
    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }

    /**
     * Steps run in a fixed order: org lookup, settings merge, report parameters, time window,
     * optional traffic block, graph query, then the optional link table. Any exception escaping a
     * step is printed and the partly filled model is returned. Later steps read keys that earlier
     * steps put into the model.
     */
    @Override
    public JSONObject getDataModel(final HttpServletRequest request, JSONObject dataModel) {
        try {
            // getLong throws if componentId is absent. The outer catch then returns the model
            // untouched and the availability flag keeps its previous value.
            final Long  graphId = dataModel.getLong("componentId");
			// A domain name is resolved to an org id here, so the orgId lookup further down
			// prefers it over the default org. When the details object is empty, the name as given
			// is used for the id lookup.
			if(dataModel.has("domainName")){
				String domainName = dataModel.optString("domainName",null);
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				if(domainDetails.length()!=0){
					domainName = domainDetails.optString("DOMAIN_NAME",null);
				}
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			}
            final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // Every key of every settings map is copied into the model, and a later map overwrites
            // an earlier one on a duplicate key. reportId, graphId and cvId, read with getLong
            // below, must exist after this merge, whether from the caller's model or from these
            // maps.
            ArrayList<Hashtable<String,Object>> homeGraphMapList = HomeUtil.getHomeGraphMapList(rb,graphId);
            for(int i = 0; i<homeGraphMapList.size(); i++){
                Hashtable graph = homeGraphMapList.get(i);
                Enumeration e = graph.keys();
                while(e.hasMoreElements()){
                    String key = (String)e.nextElement();
                    dataModel.put(key,graph.get(key));
                }
            }

            // The bundle object itself is stored in the model, next to plain values, for whatever
            // renders the model.
            dataModel.put("resourceBundle",rb);
            dataModel.put("SERVER_NAME",request.getServerName());
            final Long repId = dataModel.getLong("reportId");
            final Long graphOptId = dataModel.getLong("graphId");
            final Long cvId = dataModel.getLong("cvId");
            final DataObject dataObject = ReportAPI.getReportDataObject( repId, false, true, false );
            final Map<String, String> inputValues = ReportParamsAPI.getInputParams(dataObject);
            // "1=1" matches every row, so when the report has no businessHours input, the traffic
            // queries below are not restricted.
            String businessHoursQuery = "1=1";
            if(inputValues.containsKey("businessHours")){
                ReportParamsUtil.processBusinessHours(inputValues);
                businessHoursQuery = inputValues.get("businessHoursCri");
                // The criterion may hold a time-zone placeholder. It is swapped for the expression
                // the active query generator builds from the QUERY_TIME_ZONE input.
                String qTimeZone = "${QUERY_TIME_ZONE}";
                if(businessHoursQuery.contains("${QUERY_TIME_ZONE}")){
                    final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    String value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE"));
                    businessHoursQuery = businessHoursQuery.replace(qTimeZone, value);
                }
            }
            // Without a Reports row, objectId, FROM, TO and isMultipleTable are never set in
            // inputValues.
            final Row row = dataObject.getRow( "Reports" );
            Timestamp FROM = null;
            Timestamp TO = null;
            if (row != null) {
                if(dataModel.has("objectId"))
                    inputValues.put("objectId",(String)dataModel.get("objectId"));
                // timeduration wins over an explicit range. The named period is resolved twice in
                // the user's time zone, once for each end.
                if(dataModel.has("timeduration")) {
                    FROM = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),CommonUtil.getERPUsersPersonal("TIMEZONE")).get("FROM");
                    TO = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),CommonUtil.getERPUsersPersonal("TIMEZONE")).get("TO");
                } else if(dataModel.has("fromduration") && dataModel.has("toduration")) {
                    FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
                    TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
                }
                if(FROM != null)
                    inputValues.put("FROM", FROM.toString());
                if(TO != null)
                    inputValues.put("TO", TO.toString());
                // The report's IS_MULTIPLE_TABLE flag is passed on as the text "true" or "false".
                inputValues.put("isMultipleTable", ((Boolean)row.get("IS_MULTIPLE_TABLE")).toString());
            }
            // An orgId from the domain lookup or the caller takes precedence over the default org.
            final Long orgId = dataModel.has("orgId") ? dataModel.getLong("orgId") : OrgSettingsUtil.getDefaultOrgId();
            // If the stored collection date equals the date TimeUtil.getDefaultTime gives for UTC
            // in yyyy-MM-dd form, it is replaced by the current local date. A null date leaves
            // inputDate unset.
            String date = ReportAPI.getDataCollectedDate(repId, orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            if((date != null) && (date.equals(dfTime)))
                date = TimeUtil.getCurrentLocalDate();
            if(date != null)
                inputValues.put("inputDate",date);
            inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
            inputValues.put("orgId",orgId+"");
            StringBuilder columnBuilder = new StringBuilder();
            StringBuilder trafColumnBuilder = new StringBuilder();
            final String graphTitle =  dataModel.optString("graphTitle", null);
            // The traffic block runs only when the merged graphTitle equals the localized traffic
            // heading, so the comparison depends on the request's locale bundle.
            if(graphTitle.equals(rb.getString("erp.home.graph_heading_text_org_traffic_no_of_msg"))){
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                // The window is the whole previous day in the user's zone, from 00:00:00 to
                // 23:59:00, written out in GMT. With a zone of GMT+05:30, local midnight of
                // yesterday becomes 18:30:00 GMT on the day before it, and 23:59 becomes 18:29:00
                // GMT yesterday.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Calendar calendar = null;
                // Both branches take the calendar back one day and differ only in where the zone
                // comes from. A GMT setting uses a fixed zero offset.
                if(timeZone.equalsIgnoreCase("GMT")){
                    calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }else{
                    calendar = Calendar.getInstance(TimeZone.getTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE")));
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                // Milliseconds are not cleared, but the format drops them, so the strings still
                // end in :00.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                String fromValue = simpleDateFormat.format(calendar.getTime());

                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                String toValue = simpleDateFormat.format(calendar.getTime());

                inputValues.put("FROM",fromValue);
                inputValues.put("TO",toValue);
                // The fixed window here overrides any FROM, TO and inputDate set earlier.
                // inputDate is the GMT date of the end of the window.
                inputValues.put("inputDate",dateFormat.format(calendar.getTime()));
                dataModel.put("graphWidth", 280L);
                dataModel.put("graphHeight", 175L);
                // The header string is built from inputValues, so it must follow the three puts
                // above to show this window.
                dataModel.put("orgSummaryDateString", ReportUtil.getHeaderString(rb, inputValues));
                // The map stored in the model and the map used for the HTML tables come from two
                // separate calls with the same arguments.
                dataModel.put("organizationSummaryMap",OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId+"", fromValue, toValue,businessHoursQuery, inputValues));
                HashMap<String, String> organizationSummaryMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId+"", fromValue, toValue,businessHoursQuery, inputValues);
                // When the summary map is null, reportData_Sent and reportData_Rcvd are never
                // added to the model.
                if(organizationSummaryMap != null){
                //Mail sent
                trafColumnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\"><thead><tr><th style=\"font-weight: bold\">"+rb.getString("erp.common.text_sent")+"</th></tr> </thead>");
                trafColumnBuilder.append("<tbody><tr><td>"+rb.getString("erp.common.text_total_no_of_mails")+"</td><td>"+organizationSummaryMap.get("NO_OF_MSGS_SENT")+"</td><td>"+rb.getString("erp.common.text_total_volume_of_mails_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_MSGS_SENT")+"</td></tr>");
                trafColumnBuilder.append("<tr><td>"+rb.getString("erp.common.text_internal")+"</td><td>"+organizationSummaryMap.get("NO_OF_INT_MSGS_SENT")+"</td><td>"+rb.getString("erp.common.text_internal_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_INT_MSGS_SENT")+"</td></tr>");
                trafColumnBuilder.append("<tr><td>"+rb.getString("erp.common.text_external")+"</td><td>"+organizationSummaryMap.get("NO_OF_EXT_MSGS_SENT")+"</td><td>"+rb.getString("erp.common.text_external_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_EXT_MSGS_SENT")+"</td></tr></tbody> </table></div>");
                dataModel.put("reportData_Sent",trafColumnBuilder.toString());
                // A fresh builder keeps the received table from being appended to the sent HTML
                // already stored.
                trafColumnBuilder = new StringBuilder();

                //Mail received
                trafColumnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\"><thead><tr><th style=\"font-weight: bold\">"+rb.getString("erp.common.text_received")+"</th></tr> </thead>");
                trafColumnBuilder.append("<tbody><tr><td>"+rb.getString("erp.common.text_total_no_of_mails")+"</td><td>"+organizationSummaryMap.get("NO_OF_MSGS_RCVD")+"</td><td>"+rb.getString("erp.common.text_total_volume_of_mails_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_MSGS_RCVD")+"</td></tr>");
                trafColumnBuilder.append("<tr><td>"+rb.getString("erp.common.text_internal")+"</td><td>"+organizationSummaryMap.get("NO_OF_INT_MSGS_RCVD")+"</td><td>"+rb.getString("erp.common.text_internal_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_INT_MSGS_RCVD")+"</td></tr>");
                trafColumnBuilder.append("<tr><td>"+rb.getString("erp.common.text_external")+"</td><td>"+organizationSummaryMap.get("NO_OF_EXT_MSGS_RCVD")+"</td><td>"+rb.getString("erp.common.text_external_MB")+"</td><td>"+organizationSummaryMap.get("VOL_OF_EXT_MSGS_RCVD")+"</td></tr></tbody> </table></div>");
                dataModel.put("reportData_Rcvd",trafColumnBuilder.toString());
                }
                // Both traffic graphs use the business-hours criterion, unlike the main graph
                // query, which is given "1=1" below.
                dataModel.put("organizationVolTrafficGraph",OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(rb ,orgId ,graphOptId, fromValue, toValue, inputValues, businessHoursQuery));
                dataModel.put("organizationNoTrafficGraph",OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(rb, orgId ,graphOptId, fromValue, toValue, inputValues, businessHoursQuery));
            }
                ReportUtil.getProcessedInputValues( inputValues );
            // Picks the GraphOptions row for this component's graphId. If the report has no
            // GraphOptions rows at all, no repData, labels or link table are produced.
            final Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphOptId, QueryConstants.EQUAL);
            if(dataObject.size("GraphOptions") > 0){
                Row graphRow  = dataObject.getRow( "GraphOptions", c );
                final String graphType= (String) graphRow.get("GRAPH_TYPE");
                final String yLabelStr =(String) graphRow.get("YLABEL");
                String ylabel = "";
                // YLABEL holds a resource key; a null key leaves the y label empty.
                if ( yLabelStr!=null ) {
                    ylabel = rb.getString(yLabelStr);
                }
                // The main graph SQL is built with no business-hours restriction, whatever the
                // report's inputs say.
                inputValues.put("businessHoursCri", "1=1");
                final String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject, graphRow, inputValues, null,null);

                // graphName and sqlString from this map are used later, for label rewriting and
                // for the link-table query.
                final Map<String, Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphOptId, inputValues ,null, null);
                final String graphName = (String)graphMap.get("graphName");
                final JSONArray repData = new JSONArray();
                // Statement, result set and connection are closed in the finally block. A failure
                // while reading is printed and leaves repData with whatever was built up to that
                // point.
                Connection connection = null;
				Statement statement = null;
                ResultSet rs = null;
                try {
                    final RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					statement = connection.createStatement();
                    rs = QueryUtil.executeQuery( "Execute Query", connection, constructedSQL ,inputValues, statement);
                    final ResultSetMetaData rsmd = rs.getMetaData();
                    //Code for the stack graph
                    if(graphType.contains("stack")){
                        dataModel.put("pointWidth","true");
                        int count = 0;
                        // MLABEL is a comma list of resource keys, one series per key. Column 1 is
                        // the category and columns 2 to n+1 feed the series in order: with "k1,k2"
                        // and a row (X, 5, 7), category X is added and series k1 gets 5 and series
                        // k2 gets 7.
                        String mlabel = graphRow.get("MLABEL").toString();
                        String[] labelNames = mlabel.split(",");
                        for(int i =0; i<labelNames.length;i++){
                            final JSONObject obj = new JSONObject();
                            obj.put("name", rb.getString(labelNames[i]));
                            obj.put("data", new JSONArray());
                            repData.put(obj);
                        }
                        final JSONArray categories = new JSONArray();
                        while(rs.next()){
                            count++;
                            categories.put(rs.getString(1));
                            for(int i =0;i<labelNames.length;i++){
                                repData.getJSONObject(i).getJSONArray("data").put((rs.getObject(i+2)));
                            }
                            // pointWidth switches to "false" once 10 or more rows have been read,
                            // and never switches back.
                            if(count>=10){
                                dataModel.put("pointWidth","false");
                            }
                        }
                        dataModel.put("categories", categories);

                    }
                    //Code for the bar graph
                    else if(graphType.contains("bar")){
                        // Bar graphs have one series named by the y label, with data as [label,
                        // value] pairs taken from columns 1 and 2.
                        dataModel.put("pointWidth","true");
                        int count = 0;
                        final JSONObject obj = new JSONObject();
                        obj.put("name", ylabel);
                        final JSONArray finalArr = new JSONArray();
                        while(rs.next()){
                            count++;
                            final JSONArray row1 = new JSONArray();
                            String graphText = rs.getString(1);
                            // For this graph the label is swapped for a resource string. "
                            // Mailboxes" is appended, spaces become underscores and the result is
                            // lowercased, so "User" looks up the key ending in "user_mailboxes".
                            if(graphName.equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                                graphText= rb.getString("erp.report.mailboxes.recipient_type_graph_title_text_"+((graphText+" Mailboxes").replace(" ","_")).toLowerCase());
                            }
                            row1.put(graphText);
                            row1.put( rs.getObject(2));
                            finalArr.put(row1);
                            if(count>=10){
                                dataModel.put("pointWidth","false");
                            }
                        }
                        obj.put("data", finalArr);
                        // This check reads GRAPH_NAME from the options row, while the label
                        // rewrite above uses graphName from the graph details. The five fixed
                        // colours are applied per point and the legend is hidden.
                        if((graphRow.get("GRAPH_NAME").toString()).equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                            obj.put("colorByPoint", true);
                            final String[] colorArr={"#40bac2","#00a185","#3497db","#05677e","#0c679b"};
                            final JSONArray colorsArr = new JSONArray();
                            for(String s : colorArr) {
                                colorsArr.put(s);
                            }
                            obj.put("colors",colorsArr);
                            obj.put("showInLegend", false);
                        }
                        repData.put(obj);
                    }
                    //Code for the TimeSeries Graph
                    else if(graphType.contains("timeseries")){
                        // With MCOLUMN set, series are grouped by a name column (column 3 for
                        // monitoring types, otherwise column 4) and each point is [milliseconds
                        // from column 1, value from column 2]. Without it, columns 2 and 3 each
                        // form one series.
                        final String mcolumn =(String) graphRow.get("MCOLUMN");
                        final JSONObject resObj = new JSONObject();
                        if(mcolumn!=null){
                        while(rs.next()){
                            String name = "";
                            if(graphType.contains("monitoringtimeseries")){
                                name = rs.getString(3);
                            } else{
                                name = rs.getString(4);
                            }
                            // Both branches build the same point. One appends it to an existing
                            // series and the other starts a new one. Putting the same array back
                            // under its name changes nothing.
                            if(resObj.has(name)){
                                final JSONArray arr = resObj.getJSONArray(name);
                                final JSONArray subarr = new JSONArray();
                                if(graphType.contains("monitoringtimeseries")) {
                                    // Monitoring rows hold only an hour in column 1. It is pinned
                                    // to today's GMT date, so hour "7" becomes 07:00 GMT today.
                                    String hour =  rs.getString(1);
                                    String date1 = TimeUtil.getCurrentGMTDate();
                                    subarr.put(getGMTMilliseconds(date1, hour));
                                }
                                else {
                                    // Every point of a series parses the full column-1 value.
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                }
                                subarr.put( rs.getObject(2));
                                arr.put(subarr);
                                resObj.put(name, arr);
                            }
                            else{
                                final JSONArray arr = new JSONArray();
                                final JSONArray subarr = new JSONArray();
                                if(graphType.contains("monitoringtimeseries")){
                                    String hour =  rs.getString(1);
                                    String date1 = TimeUtil.getCurrentGMTDate();
                                    subarr.put(getGMTMilliseconds(date1, hour));
                                } else{
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                }
                                subarr.put( rs.getObject(2));
                                arr.put(subarr);
                                resObj.put(name, arr);
                            }
                        }
                        // Series order follows the key iteration of the JSONObject, which is not
                        // guaranteed to match the order in which the rows arrived.
                        final Iterator it = resObj.keys();
                        while(it.hasNext()){
                            final JSONObject obj = new JSONObject();
                            final String key = (String) it.next();
                            obj.put("name", key);
                            obj.put("data",resObj.getJSONArray(key));
                            repData.put(obj);
                        }
                        }
                        else{
                            rsmd.getColumnName(1);
                            final String col2 = rsmd.getColumnName(2);
                            final String col3 = rsmd.getColumnName(3);

                            // The linked map keeps insertion order: column 2's series first, then
                            // column 3's. Each row adds one point to both, sharing the column-1
                            // time.
                            final LinkedHashMap resMap = new LinkedHashMap();
                            while(rs.next()){
                                rs.getString(2);
                                rs.getString(3);

                                if(resMap.containsKey(col2)){
                                    final JSONArray arr = (JSONArray) resMap.get(col2);
                                    final JSONArray subarr = new JSONArray();
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put( rs.getObject(2));
                                    arr.put(subarr);
                                    resMap.put(col2, arr);
                                }
                                else{
                                    final JSONArray arr = new JSONArray();
                                    final JSONArray subarr = new JSONArray();
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put( rs.getObject(2));
                                    arr.put(subarr);
                                    resMap.put(col2, arr);
                                }

                                if(resMap.containsKey(col3)){
                                    final JSONArray arr = (JSONArray) resMap.get(col3);
                                    final JSONArray subarr = new JSONArray();
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put( rs.getObject(3));
                                    arr.put(subarr);
                                    resMap.put(col3, arr);
                                }
                                else{
                                    final JSONArray arr = new JSONArray();
                                    final JSONArray subarr = new JSONArray();
                                    subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                    subarr.put( rs.getObject(3));
                                    arr.put(subarr);
                                    resMap.put(col3, arr);
                                }



                            }
                            // MLABEL entries are matched to series by position, so the first label
                            // names the column-2 series. When there are rows, MLABEL must hold at
                            // least two entries. With no rows no series are added.
                            String mlabel = graphRow.get("MLABEL").toString();
                            String[] labelNames = mlabel.split(",");
                            int index = 0;
                            for(Iterator<String> it = resMap.keySet().iterator(); it.hasNext();){
                                final JSONObject obj = new JSONObject();
                                final String key = it.next();
                                obj.put("name", rb.getString(labelNames[index++]));
                                obj.put("data",(JSONArray)resMap.get(key));
                                repData.put(obj);
                            }

                        }
                    }
                    //Code for the Pie3D Graph
                    else if(graphType.contains("pie3d")){
                        // XCOLUMN and XLABEL are parallel comma lists; only the variant branch
                        // below uses them.
                        final String xCol = graphRow.get("XCOLUMN").toString();
                        final String xLabel = graphRow.get("XLABEL").toString();
                        final String[] cols = xCol.split(",");
                        final String[] labels = xLabel.split(",");
                        final JSONArray dataArr = new JSONArray();
                        //If graphtype is "pie3d"
                        if(graphType.equalsIgnoreCase("pie3d")){
                            while(rs.next()){
                                final JSONArray arr = new JSONArray();
                                String graphText = rs.getString(1);
                                // For this graph, spaces become underscores and the result is
                                // lowercased, so "Active Users" looks up the key ending in
                                // "active_users".
                                if(graphName.equalsIgnoreCase("Mailbox Users Summary")) {
                                    graphText= rb.getString("erp.report.mailboxes.mailbox_users_summary_graph_title_text_"+(graphText.replace(" ","_")).toLowerCase());
                                }
                                arr.put(graphText);
                                arr.put( (Number) rs.getObject(2));
                                dataArr.put(arr);
                            }
                        }
                        // If graphType is other than "pie3d"
                        else{
                            // Other pie3d variants read only the first row and make one slice per
                            // XCOLUMN entry. With XLABEL "k1,k2" and a row (10, 20), the slices
                            // are [k1 text, 10] and [k2 text, 20].
                            if(rs.next()){
                                for(int i=1;i<=cols.length;i++){
                                    final JSONArray arr = new JSONArray();
                                    arr.put(rb.getString(labels[i-1]));
                                    arr.put((Number) rs.getObject(i));
                                    dataArr.put(arr);
                                }
                            }

                        }
                        // All pie data goes into a single series with one colour per point.
                        final JSONObject dataObj = new JSONObject();
                        dataObj.put("name", rb.getString("erp.AccountMgmt2k8Parser.Value"));
                        dataObj.put("colorByPoint", true);
                        dataObj.put("data",dataArr);
                        repData.put(dataObj);
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                } finally {
					DBUtil.safeClose(rs, statement, connection);
                }
                // These puts run even when the query failed, so the model still carries labels and
                // type with whatever repData holds.
                dataModel.put("repData", repData);
                dataModel.put("xlabel", rb.getString(graphRow.get("XLABEL").toString()));
                dataModel.put("ylabel", ylabel);
                dataModel.put("GRAPH_COLUMN_NAME",graphRow.get("XCOLUMN"));
                dataModel.put("graphType", graphType);
                dataModel.put("graphTitle", rb.getString(graphRow.get("GRAPH_TITLE").toString()));
                dataModel.put("generatedTime", HomeUtil.getGraphDateString(rb, repId, orgId));
                // reportData defaults to an empty string and is replaced only when a report data
                // provider is linked below.
                dataModel.put("reportData", "");
                final Long reportDataProviderId = DefaultGraphGenerator.getReportDataProviderId(graphOptId);
                // An id of -1 means no link provider exists for this graph option, so no link
                // table is built.
                if(reportDataProviderId != -1){
                    final JSONObject reportLinkData = DefaultGraphGenerator.getReportDataProvider(reportDataProviderId);
                    // "-" marks a value absent from the provider's data. The != checks further
                    // down compare references with the same literal, so they detect only these
                    // initial assignments.
                    String tableName = "-";
                    String columnName = "-";
                    String requiredColumn = "-";

                    if(!reportLinkData.isNull("TABLE_NAME")) {
                        tableName = (String)reportLinkData.get("TABLE_NAME");
                    }
                    if(!reportLinkData.isNull("COLUMN_NAME")) {
                        columnName = (String) reportLinkData.get("COLUMN_NAME");
                    }
                    if(!reportLinkData.isNull("REQUIRED_COLUMN")) {
                        requiredColumn = (String) reportLinkData.get("REQUIRED_COLUMN");
                    }
                    // The provider's report id is resolved into a comma list. With one id every
                    // row links to it; with several, row n links to id n, so the rows must not
                    // outnumber the ids.
                    String reportId = (String) reportLinkData.get("REPORT_ID");
                    reportId = DefaultGraphGenerator.getReportIdfromUVH(reportId);
                    final String[] reportIdArray = reportId.split(",");
                    String sqlString = (String) graphMap.get("sqlString");
                    final String serverName = request.getServerName();
                    // Everything from the first "LIMIT" on is cut off so the table is not capped
                    // like the graph. The match is case-sensitive and takes the first occurrence
                    // anywhere in the SQL.
                    if(sqlString.indexOf("LIMIT") != -1) {
                        sqlString = sqlString.substring(0, sqlString.indexOf("LIMIT"));
                    }
                    // A "TOP 3 *" query is widened to four rows for the table.
                    if(sqlString.indexOf("TOP 3 *") != -1) {
                        sqlString = sqlString.replaceAll("TOP 3 ", "TOP 4 ");
                    }
                    // A second connection is opened and closed in the finally block below.
                    // Exceptions here are not caught locally, so they reach the outer catch and
                    // reportData stays "".
                    final Connection conn = RelationalAPI.getInstance().getConnection();
                    Statement stmnt = null;
                    ResultSet resultSet = null;
                    try {
                        stmnt = conn.createStatement();
                        columnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\">");
                        // Only this graph gets a header row, naming the client and its enabled and
                        // disabled columns.
                        if(graphName.equalsIgnoreCase("Mailbox Protocol Settings")) {
                            columnBuilder.append("<thead><tr><th style=\"font-weight: bold\">"+rb.getString("erp.report.mailboxes.mailbox_protocal_settings_graph_title_text_email_clients")+"</th><th style=\"font-weight: bold\">" + rb.getString("erp.report.mailboxes.mailboxInboxRules.column_heading_text_enabled") + "</th><th style=\"font-weight: bold\">" + rb.getString("erp.report.mailbox.mailbox_type_disabled") + "</th></tr></thead>");
                        }
                        columnBuilder.append("<tbody>");
                        resultSet =QueryUtil.executeQuery( "Execute Query", conn, sqlString ,inputValues, stmnt);
                        final ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                        final int columnCount = resultSetMetaData.getColumnCount();
                        int i = 0;
                        int count = reportIdArray.length;
                        final String[] colorArray = {"chart-color-shade1","chart-color-shade2","chart-color-shade3","chart-color-shade4","chart-color-shade5"};
                        int colorIndex =0;
                        // k is a 1-based row counter used to place two result rows in each table
                        // row when the query returns exactly two columns.
                        int k = 1;
                        while (resultSet.next()) {
                            final String xColumnValue = resultSet.getString(1);
                            String relativeUrl = (String) reportLinkData.get("URL");
                            if ((tableName != "-") && (columnName != "-") && (requiredColumn != "-")) {
                                final String xColumnValueId = DefaultGraphGenerator.getXColumnValueId(tableName, columnName, xColumnValue, requiredColumn);
                                // %ID% is replaced with a regex replaceAll and %VALUE% with a
                                // literal replace, and only when all three provider fields were
                                // present.
                                relativeUrl = relativeUrl.replaceAll("%ID%", xColumnValueId);
                                relativeUrl = relativeUrl.replace("%VALUE%", xColumnValue);
                            }
                            relativeUrl = relativeUrl.replaceAll("%REPORT_ID%", reportIdArray[i]);
                            String url = DefaultGraphGenerator.getUrl(serverName, relativeUrl);
                            // If the first column equals the one special protocol name checked
                            // here, ignoring case, it becomes "async"; any other value is put in
                            // as it is.
                            if(url.indexOf("%INPUT_ELEMENT%") != -1) {
                                if(resultSet.getString(1).equalsIgnoreCase("ActiveSync")) {
                                    url = url.replaceAll("%INPUT_ELEMENT%",  "async");
                                } else {
                                    url = url.replace("%INPUT_ELEMENT%", resultSet.getString(1));
                                }
                            }
                             // With exactly two columns, a row opens on odd k and closes on even k
                             // or on the last row. Three rows give <tr>1 2</tr><tr>3</tr>. Any
                             // other column count gives one table row per result row.
                             if(columnCount!=2||k%2==1){
                                columnBuilder.append("<tr>");
                            }
                            if(graphName.equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                                // The colour index moves on once per row, so this graph must
                                // return at most five rows.
                                final String color = colorArray[colorIndex];
                                columnBuilder.append("<td><i class=\"icn-chart-color " + color + "\"></i>");
                                colorIndex++;
                                final String value = rb.getString("erp.report.mailboxes.recipient_type_graph_title_text_"+((xColumnValue+" Mailboxes").replace(" ","_")).toLowerCase());
                                columnBuilder.append(value+"</td>");
                            }
                            else if(graphName.equalsIgnoreCase("Mailbox Users Summary")) {
                                final String value = rb.getString("erp.report.mailboxes.mailbox_users_summary_graph_title_text_"+(xColumnValue.replace(" ","_")).toLowerCase());
                                columnBuilder.append("<td>"+value+"</td>");
                            }
                            else{
                                // Only labels taken straight from the result set go through
                                // escapeHtml. The two branches above insert resource strings.
                                columnBuilder.append("<td>"+escapeHtml(xColumnValue)+"</td>");
                            }
                            // Each value column becomes a link. %COLUMN_NAME% is replaced with
                            // that column's name, and the value is read with getLong, so these
                            // columns must be numeric.
                            for(int j = 2; j <= columnCount; j++) {
                                String modifiedUrl = url;
                                if(url.indexOf("%COLUMN_NAME%") != -1) {
                                    modifiedUrl = modifiedUrl.replaceAll("%COLUMN_NAME%", resultSetMetaData.getColumnName(j));
                                }
                                columnBuilder.append("<td style=\"cursor : pointer; \"><a href=\""+escapeHtml(modifiedUrl)+"\">"+resultSet.getLong(j)+"</a></td>");
                            }
                            if(k%2==0||resultSet.isLast()||columnCount!=2){
                                columnBuilder.append("</tr>");
                            }
                            // With a single report id, i stays 0 and every row reuses that id.
                            if(count != 1) {
                                i++;
                            }
                            k++;
                        }
                        columnBuilder.append("</tbody></table></div>");
                    } finally {
                        DBUtil.safeClose(resultSet, stmnt, conn);
                    }

                    dataModel.put("reportData", columnBuilder.toString());

                }

            }
            // By this point the resource bundle has already been put into the model, so the check
            // always passes when no exception occurred.
            if(dataModel.length() > 0){
                this.isDataAvailable = true;
            }
        } catch(final Exception e){
            e.printStackTrace();
        }
        return dataModel;

    }

    /**
     * Escapes the five HTML-special characters one character at a time, so nothing is escaped
     * twice. "a<b" becomes "a&lt;b". null returns null.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The pattern is chosen by the presence of a space: a date alone uses yyyy-MM-dd, while a date
     * followed by a time such as 9:05:00 uses H:mm:ss. No zone is set, so the JVM default zone
     * applies. parse(String) ignores trailing text, so a fractional ".0" suffix is accepted.
     */
    public static long getMilliseconds(String str) throws Exception {
        String format="yyyy-MM-dd";
        if(str.indexOf(" ")!=-1){
            format="yyyy-MM-dd H:mm:ss";
        }
        DateFormat formatter;
        formatter = new SimpleDateFormat(format,Locale.US);
        Date d = formatter.parse(str);
        return d.getTime();
    }

    /**
     * The concatenation always inserts a space, so the pattern is always "yyyy-MM-dd H", parsed in
     * GMT. An hour of "7" gives 7 × 3600000 = 25200000 ms after that day's GMT midnight.
     */
    public static long getGMTMilliseconds(String date, String hour)throws Exception {
        String str=date.concat(" ").concat(hour);
        String format="yyyy-MM-dd";
        if(str.contains(" ")){
            format="yyyy-MM-dd H";
        }
        DateFormat formatter = new SimpleDateFormat(format,Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = formatter.parse(str);
        return d.getTime();
    }

}
