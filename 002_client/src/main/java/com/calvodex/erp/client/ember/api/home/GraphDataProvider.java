/*
 * Builds the JSON model for a home-page graph component and returns the same object it was given,
 * filled in. The graph's stored settings are merged into the model first. Report input parameters
 * come next: the org, the time window and the business-hours criterion. Chart series are then
 * fetched either through ReportChartUtil's ES result path or by running the report's graph SQL
 * over JDBC, and are shaped by graph type into a repData array of name/data objects. When the
 * graph has a report data provider, the report SQL is run again to render an HTML table of
 * drill-down links. A title-matched org-traffic graph also gets yesterday's sent/received summary
 * tables, and isDataAvailable is meaningful only after getDataModel has run.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-instance provider: the only state it holds is the availability flag, which getDataModel
 * writes and isDataAvailable reads.
 */
public class GraphDataProvider implements ComponentDataProvider {

    /**
     * Turned true by getDataModel only when its main body finishes; never reset to false, so an
     * instance reused after a successful call keeps reporting true.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject dataModel) {
        try {
            Long graphId = dataModel.getLong("componentId");
            String componentName = dataModel.getString("componentName");
            // Resolves the org from the domain only when a real domain is given (not absent, null
            // or the text "null") and no orgId was supplied, so an explicit orgId always wins.
            if (dataModel.has("domainName") && dataModel.get("domainName") != null && !dataModel.get("domainName").toString().equalsIgnoreCase("null") && !dataModel.has("orgId")) {
                String domainName = dataModel.optString("domainName", null);
                JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
                dataModel.put("orgId", domainDetails.get("ORG_ID"));
            }
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            ArrayList<Hashtable<String, Object>> homeGraphMapList = null;

            // Every key of every Hashtable is copied into the model in list order, so a key
            // present in several entries ends up with the last entry's value and overrides a value
            // sent in the request.
            homeGraphMapList = HomeUtil.getHomeGraphMapList(rb, componentName, graphId);
            for (int i = 0; i < homeGraphMapList.size(); i++) {
                Hashtable graph = homeGraphMapList.get(i);
                Enumeration e = graph.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    dataModel.put(key, graph.get(key));
                }
            }
            // The bundle object itself is stored in the model so later consumers can localize with
            // it.
            dataModel.put("resourceBundle", rb);
            dataModel.put("SERVER_NAME", request.getServerName());
            Long repId = dataModel.getLong("reportId");
            Long graphOptId = dataModel.getLong("graphId");
            Long cvId = dataModel.getLong("cvId");
            DataObject dataObject = ReportAPI.getReportDataObject(repId, false, true, false);
            Map inputValues = ReportParamsAPI.getInputParams(dataObject);
            // "1=1" is an always-true SQL condition, so code that splices this into a WHERE clause
            // filters nothing when the report has no businessHours parameter.
            String businessHoursQuery = "1=1";
            if (inputValues.containsKey("businessHours")) {
                ReportParamsUtil.processBusinessHours(inputValues);
                businessHoursQuery = (String) inputValues.get("businessHoursCri");
                // The criterion may carry a ${QUERY_TIME_ZONE} placeholder; it is swapped for the
                // query generator's time-zone expression built from the QUERY_TIME_ZONE input, and
                // left untouched when absent.
                String qTimeZone = "${QUERY_TIME_ZONE}";
                if (businessHoursQuery.contains("${QUERY_TIME_ZONE}")) {
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    String value = queryGenerator.getQueryTimeZone((String) inputValues.get("QUERY_TIME_ZONE"));
                    businessHoursQuery = businessHoursQuery.replace(qTimeZone, value);
                }
            }
            // Without a Reports row the time window, objectId and isMultipleTable inputs are all
            // skipped.
            Row row = dataObject.getRow("Reports");
            Timestamp FROM = null;
            Timestamp TO = null;
            if (row != null) {
                if (dataModel.has("objectId")) {
                    inputValues.put("objectId", (String) dataModel.get("objectId"));
                }

                // Time window precedence: a named timeduration, else a fromduration/toduration
                // pair, else literal FROM/TO strings; if none match, FROM and TO stay null and are
                // not written to the inputs.
                if (dataModel.has("timeduration")) {
                    FROM = TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("FROM");
                    TO = TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("TO");
                } else if (dataModel.has("fromduration") && dataModel.has("toduration")) {
                    // The pair arrives as epoch seconds, so it is scaled to milliseconds: "86400"
                    // becomes a Timestamp of 86400000 ms.
                    FROM = new Timestamp(Long.parseLong((String) dataModel.get("fromduration")) * 1000);
                    TO = new Timestamp(Long.parseLong((String) dataModel.get("toduration")) * 1000);
                } else if (dataModel.has("FROM") && dataModel.has("TO")) {
                    // These strings are parsed in the JVM default time zone, unlike timeduration,
                    // which is resolved against GMT.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    FROM = new Timestamp(df.parse(dataModel.optString("FROM", null)).getTime());
                    TO = new Timestamp(df.parse(dataModel.optString("TO", null)).getTime());
                }

                if (FROM != null) {
                    // Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.f..." text, including a
                    // fractional part.
                    inputValues.put("FROM", FROM.toString());
                }
                if (TO != null) {
                    inputValues.put("TO", TO.toString());
                }
                inputValues.put("isMultipleTable", ((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
            }
            Long orgId = null;
            // The request's orgId is preferred; the default org is the fallback, and with neither
            // the method returns null even though the model has already been changed above.
            if (dataModel.has("orgId") || OrgSettingsUtil.getDefaultOrgId() != null) {
                orgId = dataModel.has("orgId") ? dataModel.getLong("orgId") : OrgSettingsUtil.getDefaultOrgId().longValue();
            } else {
                return null;
            }
            // When the collected date equals today's UTC calendar date (yyyy-MM-dd), the local
            // calendar date is used instead; the two differ only when local time and UTC fall on
            // different days.
            String date = ReportAPI.getDataCollectedDate(repId, orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            if (date != null && date.equals(dfTime)) {
                date = TimeUtil.getCurrentLocalDate();
            }
            if (date != null) {
                inputValues.put("inputDate", date);
            }
            // The timeZone input is the server-wide TIMEZONE setting, independent of any time zone
            // in the request.
            inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
            inputValues.put("orgId", orgId.toString());
            StringBuilder columnBuilder = new StringBuilder();
            StringBuilder trafColumnBuilder = new StringBuilder();
            String graphTitle = dataModel.optString("graphTitle", null);
            // The org-traffic branch is chosen by comparing the merged title with the localized
            // heading, so it fires only when the title was produced in the same bundle locale as
            // rb.
            if (graphTitle.equals(rb.getString("erp.home.graph_heading_text_org_traffic_no_of_msg"))) {
                String timeZone = CommonUtil.getSymParameter("TIMEZONE");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // ES-enabled reports get a pattern with a fraction-of-second field, so the window
                // strings carry a trailing ".S" part.
                if (ESDataHandler.getInstance().isESEnabledReport(repId)) {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Both formatters print in GMT, while the calendar below may run in the JVM
                // default zone; the printed window then shifts by the zone offset, e.g. at
                // UTC+5:30 local midnight prints as 18:30:00 of the previous GMT day.
                simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
                Calendar calendar = null;
                // When TIMEZONE is GMT the calendar runs in GMT, so the window is exactly
                // yesterday's GMT day; otherwise it is yesterday in the JVM default zone.
                if (timeZone.equalsIgnoreCase("GMT")) {
                    calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                    calendar.add(Calendar.DATE, -1);

                } else {
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, -1);
                }
                // Truncates to the start of yesterday; milliseconds are not cleared, so with the
                // ".S" pattern the current millisecond value shows up in the text.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                String fromValue = simpleDateFormat.format(calendar.getTime());
                // The window end is 23:59:00, not 23:59:59.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 0);
                String toValue = simpleDateFormat.format(calendar.getTime());
                inputValues.put("FROM", fromValue);
                inputValues.put("TO", toValue);
                // Overwrites any inputDate set earlier with the GMT calendar date of the window
                // end.
                inputValues.put("inputDate", dateFormat.format(calendar.getTime()));
                // Fixed size for the small traffic chart, stored as long values.
                dataModel.put("graphWidth", 280l);
                dataModel.put("graphHeight", 175l);
                dataModel.put("orgSummaryDateString", ReportUtil.getHeaderString(rb, inputValues));
                // The model keeps the result of this first fetch; a second fetch with the same
                // arguments feeds the HTML tables below.
                dataModel.put("organizationSummaryMap", OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId.toString(), fromValue, toValue, businessHoursQuery, inputValues));
                HashMap<String, String> organizationSummaryMap = OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgId.toString(), fromValue, toValue, businessHoursQuery, inputValues);
                if (organizationSummaryMap != null) {
                    // The Sent table has a bold header spanning four columns, then total, internal
                    // and external rows, each pairing a message count with a volume in MB.
                    trafColumnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\"><thead><tr><th colspan=\"4\" style=\"font-weight: bold\">" + rb.getString("erp.common.text_sent") + "</th></tr> </thead>");
                    trafColumnBuilder.append("<tbody><tr><td>" + rb.getString("erp.common.text_total_no_of_mails") + "</td><td>" + organizationSummaryMap.get("NO_OF_MSGS_SENT") + "</td><td>" + rb.getString("erp.common.text_total_volume_of_mails_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_MSGS_SENT") + "</td></tr>");
                    trafColumnBuilder.append("<tr><td>" + rb.getString("erp.common.text_internal") + "</td><td>" + organizationSummaryMap.get("NO_OF_INT_MSGS_SENT") + "</td><td>" + rb.getString("erp.common.text_internal_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_INT_MSGS_SENT") + "</td></tr>");
                    trafColumnBuilder.append("<tr><td>" + rb.getString("erp.common.text_external") + "</td><td>" + organizationSummaryMap.get("NO_OF_EXT_MSGS_SENT") + "</td><td>" + rb.getString("erp.common.text_external_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_EXT_MSGS_SENT") + "</td></tr></tbody> </table></div>");
                    dataModel.put("reportData_Sent", trafColumnBuilder.toString());
                    // The builder is replaced so the Received table starts empty rather than
                    // appending to the Sent markup.
                    trafColumnBuilder = new StringBuilder();
                    trafColumnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\"><thead><tr><th colspan=\"4\" style=\"font-weight: bold\">" + rb.getString("erp.common.text_received") + "</th></tr> </thead>");
                    trafColumnBuilder.append("<tbody><tr><td>" + rb.getString("erp.common.text_total_no_of_mails") + "</td><td>" + organizationSummaryMap.get("NO_OF_MSGS_RCVD") + "</td><td>" + rb.getString("erp.common.text_total_volume_of_mails_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_MSGS_RCVD") + "</td></tr>");
                    trafColumnBuilder.append("<tr><td>" + rb.getString("erp.common.text_internal") + "</td><td>" + organizationSummaryMap.get("NO_OF_INT_MSGS_RCVD") + "</td><td>" + rb.getString("erp.common.text_internal_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_INT_MSGS_RCVD") + "</td></tr>");
                    trafColumnBuilder.append("<tr><td>" + rb.getString("erp.common.text_external") + "</td><td>" + organizationSummaryMap.get("NO_OF_EXT_MSGS_RCVD") + "</td><td>" + rb.getString("erp.common.text_external_MB") + "</td><td>" + organizationSummaryMap.get("VOL_OF_EXT_MSGS_RCVD") + "</td></tr></tbody> </table></div>");
                    dataModel.put("reportData_Rcvd", trafColumnBuilder.toString());
                }
                // Both traffic graphs use the same yesterday window and business-hours criterion
                // as the summary tables.
                dataModel.put("organizationVolTrafficGraph", OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(rb, orgId, graphOptId, fromValue, toValue, inputValues, businessHoursQuery));
                dataModel.put("organizationNoTrafficGraph", OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(rb, orgId, graphOptId, fromValue, toValue, inputValues, businessHoursQuery));
            }
            // The return value is not used, so any effect of this call reaches the graph queries
            // through inputValues itself.
            ReportUtil.getProcessedInputValues(inputValues);
            // Picks the GraphOptions row for this graph's option id out of the report's data
            // object.
            Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphOptId, QueryConstants.EQUAL);
            // With no GraphOptions rows, no series, labels or link table are produced, and the
            // model goes back without repData.
            if (dataObject.size("GraphOptions") > 0) {
                Row graphRow = dataObject.getRow("GraphOptions", c);
                String graphType = (String) graphRow.get("GRAPH_TYPE");
                String yLabelStr = (String) graphRow.get("YLABEL");
                String ylabel = "";
                // YLABEL holds a bundle key; when it is null the y label stays empty.
                if (yLabelStr != null) {
                    ylabel = rb.getString(yLabelStr);
                }
                // The graph query is always built with an always-true business-hours criterion,
                // whatever processBusinessHours produced; the computed criterion is used only by
                // the org-traffic branch above.
                inputValues.put("businessHoursCri", "1=1");
                // constructedSQL serves only the JDBC branch; graphMap supplies graphName for
                // label handling and sqlString for the link table further down.
                String constructedSQL = ReportChartUtil.getInstance().getReportGraphSQLString(dataObject, graphRow, inputValues, null, null);
                Map<String, Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphOptId, inputValues, null, null);
                String graphName = (String) graphMap.get("graphName");
                JSONArray repData = new JSONArray();
                // ES-enabled reports never open a JDBC connection here; results come back as JSON
                // objects keyed by column name, each holding its data under "value".
                if (ESDataHandler.getInstance().isESEnabledReport(repId)) {
                    try {
                        String xColumn = (String) graphRow.get("XCOLUMN");
                        String yColumn = (String) graphRow.get("YCOLUMN");
                        HashMap<String, Object> resultMap = ReportChartUtil.getInstance().getESGraphResult(dataModel, rb, dataObject, graphRow, inputValues, null, null, true);
                        List<JSONObject> resultList = (ArrayList) resultMap.get("resultList");
                        // Bar: a single series named by the y label, one [x, y] point per result;
                        // pointWidth turns "false" once 5 points exist, so 4 results keep "true"
                        // and 5 switch it off.
                        if (graphType.contains("bar")) {
                            dataModel.put("pointWidth", "true");
                            int count = 0;
                            JSONObject obj = new JSONObject();
                            obj.put("name", ylabel);
                            JSONArray finalArr = new JSONArray();
                            for (int pos = 0; pos < resultList.size(); pos++) {
                                count++;
                                JSONObject jsonObject = resultList.get(pos);
                                JSONArray row1 = new JSONArray();
                                row1.put(jsonObject.getJSONObject(xColumn).get("value"));
                                row1.put(jsonObject.getJSONObject(yColumn).get("value"));
                                finalArr.put(row1);
                                if (count >= 5) {
                                    dataModel.put("pointWidth", "false");
                                }
                            }
                            obj.put("data", finalArr);
                            repData.put(obj);
                        } else if (graphType.contains("timeseries")) {
                            String mcolumn = (String) graphRow.get("MCOLUMN");
                            JSONObject resObj = new JSONObject();
                            if (mcolumn != null) {
                                for (int pos = 0; pos < resultList.size(); pos++) {
                                    JSONObject jsonObject = resultList.get(pos);
                                    String name = jsonObject.getJSONObject(mcolumn).getString("value");
                                    // Both branches append the same [x, y] pair; this one adds to
                                    // the array already stored under the name, and the put stores
                                    // the same array again.
                                    if (resObj.has(name)) {
                                        JSONArray arr = resObj.getJSONArray(name);
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(jsonObject.getJSONObject(xColumn).get("value"));
                                        subarr.put(jsonObject.getJSONObject(yColumn).get("value"));
                                        arr.put(subarr);
                                        resObj.put(name, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(jsonObject.getJSONObject(xColumn).get("value"));
                                        subarr.put(jsonObject.getJSONObject(yColumn).get("value"));
                                        arr.put(subarr);
                                        resObj.put(name, arr);
                                    }
                                }
                                // Series come out in the order the JSONObject yields its keys,
                                // which need not match the order in which names first appeared.
                                Iterator it = resObj.keys();
                                while (it.hasNext()) {
                                    JSONObject obj = new JSONObject();
                                    String key = (String) it.next();
                                    obj.put("name", key);
                                    obj.put("data", resObj.getJSONArray(key));
                                    repData.put(obj);
                                }
                            } else {
                                String splitColumns = graphRow.get("YCOLUMN").toString();
                                String col = graphRow.get("XCOLUMN").toString();
                                // the comma-separated column holds the series, the other one the time axis
                                if ((!splitColumns.contains(",")) && col.contains(",")) {
                                    String temp = splitColumns;
                                    splitColumns = col;
                                    col = temp;
                                }
                                // Only the first two comma-separated names become series, so a
                                // single name throws here; with YCOLUMN "A,B" and XCOLUMN "T",
                                // series A gets [T, A] points and series B gets [T, B] points.
                                String[] cols = splitColumns.split(",");
                                String col2 = cols[0];
                                String col3 = cols[1];
                                // A LinkedHashMap keeps col2 ahead of col3, and that order pairs
                                // them with the first and second MLABEL entries below.
                                LinkedHashMap<String, Object> resMap = new LinkedHashMap<String, Object>();
                                for (JSONObject rs : resultList) {
                                    if (resMap.containsKey(col2)) {
                                        JSONArray arr = (JSONArray) resMap.get(col2);
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(rs.getJSONObject(col).get("value"));
                                        subarr.put(rs.getJSONObject(col2).get("value"));
                                        arr.put(subarr);
                                        resMap.put(col2, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(rs.getJSONObject(col).get("value"));
                                        subarr.put(rs.getJSONObject(col2).get("value"));
                                        arr.put(subarr);
                                        resMap.put(col2, arr);
                                    }
                                    if (resMap.containsKey(col3)) {
                                        JSONArray arr = (JSONArray) resMap.get(col3);
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(rs.getJSONObject(col).get("value"));
                                        subarr.put(rs.getJSONObject(col3).get("value"));
                                        arr.put(subarr);
                                        resMap.put(col3, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(rs.getJSONObject(col).get("value"));
                                        subarr.put(rs.getJSONObject(col3).get("value"));
                                        arr.put(subarr);
                                        resMap.put(col3, arr);
                                    }
                                }

                                // Series names come from MLABEL bundle keys matched by position,
                                // so MLABEL needs at least as many entries as there are series.
                                String mlabel = graphRow.get("MLABEL").toString();
                                String[] labelNames = mlabel.split(",");
                                int index = 0;
                                Iterator it = resMap.keySet().iterator();
                                while (it.hasNext()) {
                                    JSONObject obj = new JSONObject();
                                    String key = (String) it.next();
                                    obj.put("name", rb.getString(labelNames[index++]));
                                    obj.put("data", (JSONArray) resMap.get(key));
                                    repData.put(obj);
                                }
                            }
                        } else if (graphType.contains("pie3d")) {
                            // Pie: XCOLUMN and XLABEL are parallel comma-separated lists; every
                            // result adds one slice per listed column, so two results yield each
                            // label twice.
                            String xCol = graphRow.get("XCOLUMN").toString();
                            String xLabel = graphRow.get("XLABEL").toString();
                            String[] cols = xCol.split(",");
                            String[] labels = xLabel.split(",");
                            JSONArray dataArr = new JSONArray();
                            for (int pos = 0; pos < resultList.size(); pos++) {
                                JSONObject jsonObject = resultList.get(pos);
                                for (int i = 0; i < cols.length; i++) {
                                    JSONArray arr = new JSONArray();
                                    arr.put(rb.getString(labels[i]));
                                    arr.put((Number) jsonObject.getJSONObject(cols[i]).get("value"));
                                    dataArr.put(arr);
                                }
                            }
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("colorByPoint", true);
                            dataObj.put("data", dataArr);
                            repData.put(dataObj);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Connection connection = null;
                    Statement statement = null;
                    ResultSet rs = null;
                    try {
                        RelationalAPI relAPI = RelationalAPI.getInstance();
                        connection = relAPI.getConnection();
                        statement = connection.createStatement();
                        // Runs the assembled graph SQL with inputValues available to the query
                        // utility.
                        rs = QueryUtil.executeQuery("Execute Query", connection, constructedSQL, inputValues, statement);
                        ResultSetMetaData rsmd = rs.getMetaData();
                        // Branch order matters: "stack" is tested first, so a type containing both
                        // "stack" and "bar" builds a stacked graph, and "monitoringtimeseries"
                        // falls into the timeseries branch.
                        if (graphType.contains("stack")) {
                            dataModel.put("pointWidth", "true");
                            int count = 0;
                            String mlabel = graphRow.get("MLABEL").toString();
                            String[] labelNames = mlabel.split(",");
                            // One empty series is created per MLABEL entry before reading rows;
                            // column 1 becomes the category and column i+2 feeds series i, so with
                            // labels "a,b" series a reads column 2 and series b reads column 3.
                            for (int i = 0; i < labelNames.length; i++) {
                                JSONObject obj = new JSONObject();
                                obj.put("name", rb.getString(labelNames[i]));
                                obj.put("data", new JSONArray());
                                repData.put(obj);
                            }
                            JSONArray categories = new JSONArray();
                            while (rs.next()) {
                                count++;
                                categories.put(rs.getString(1));
                                for (int i = 0; i < labelNames.length; i++) {
                                    repData.getJSONObject(i).getJSONArray("data").put(rs.getObject(i + 2));
                                }
                                // The JDBC branches switch pointWidth off at 10 rows instead of
                                // the ES branch's 5.
                                if (count >= 10) {
                                    dataModel.put("pointWidth", "false");
                                }
                            }
                            dataModel.put("categories", categories);
                        } else if (graphType.contains("bar")) {
                            dataModel.put("pointWidth", "true");
                            int count = 0;
                            JSONObject obj = new JSONObject();
                            obj.put("name", ylabel);
                            JSONArray finalArr = new JSONArray();
                            while (rs.next()) {
                                count++;
                                JSONArray row1 = new JSONArray();
                                String graphText = rs.getString(1);
                                // Recipient-type labels are localized by key: the value plus "
                                // Mailboxes", spaces to underscores, lowercased, e.g. "User" maps
                                // to the key ending in "user_mailboxes".
                                if (graphName.equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                                    graphText = rb.getString("erp.report.mailboxes.recipient_type_graph_title_text_" + ((graphText + " Mailboxes").replace(" ", "_")).toLowerCase());
                                }
                                row1.put(graphText);
                                row1.put(rs.getObject(2));
                                finalArr.put(row1);
                                if (count >= 10) {
                                    dataModel.put("pointWidth", "false");
                                }
                            }
                            obj.put("data", finalArr);
                            // This test reads GRAPH_NAME from the options row, while the label
                            // test above uses graphName from graphMap.
                            if (graphRow.get("GRAPH_NAME").toString().equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                                obj.put("colorByPoint", true);
                                // Per-point colors with the legend hidden, so each bar is told
                                // apart by color.
                                String[] colorArr = {"#40bac2", "#00a185", "#3497db", "#05677e", "#0c679b"};
                                JSONArray colorsArr = new JSONArray();
                                for (String s : colorArr) {
                                    colorsArr.put(s);
                                }
                                obj.put("colors", colorsArr);
                                obj.put("showInLegend", false);
                            }
                            repData.put(obj);
                        } else if (graphType.contains("timeseries")) {
                            // With MCOLUMN set, the series name is column 3 for
                            // monitoringtimeseries and column 4 otherwise; x comes from column 1
                            // and y from column 2.
                            String mcolumn = (String) graphRow.get("MCOLUMN");
                            JSONObject resObj = new JSONObject();
                            if (mcolumn != null) {
                                while (rs.next()) {
                                    String name = "";
                                    if (graphType.contains("monitoringtimeseries")) {
                                        name = rs.getString(3);
                                    } else {
                                        name = rs.getString(4);
                                    }
                                    if (resObj.has(name)) {
                                        JSONArray arr = resObj.getJSONArray(name);
                                        JSONArray subarr = new JSONArray();
                                        if (graphType.contains("monitoringtimeseries")) {
                                            // Column 1 holds only an hour here; it is joined with
                                            // the current GMT date to form "date H:00:00" and
                                            // parsed in GMT, so getGMTMilliseconds needs the date
                                            // part as yyyy-MM-dd.
                                            String hour = rs.getString(1);
                                            String date1 = TimeUtil.getCurrentGMTDate();
                                            subarr.put(getGMTMilliseconds(date1 + " " + hour + ":00:00"));
                                        } else {
                                            // Here column 1 is full date text, parsed in the JVM
                                            // default zone by getMilliseconds.
                                            subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        }
                                        subarr.put(rs.getObject(2));
                                        arr.put(subarr);
                                        resObj.put(name, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        if (graphType.contains("monitoringtimeseries")) {
                                            String hour = rs.getString(1);
                                            String date1 = TimeUtil.getCurrentGMTDate();
                                            subarr.put(getGMTMilliseconds(date1 + " " + hour + ":00:00"));
                                        } else {
                                            subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        }
                                        subarr.put(rs.getObject(2));
                                        arr.put(subarr);
                                        resObj.put(name, arr);
                                    }
                                }
                                Iterator it = resObj.keys();
                                while (it.hasNext()) {
                                    JSONObject obj = new JSONObject();
                                    String key = (String) it.next();
                                    obj.put("name", key);
                                    obj.put("data", resObj.getJSONArray(key));
                                    repData.put(obj);
                                }
                            } else {
                                // Without MCOLUMN, the names of result columns 2 and 3 key two
                                // series that share column 1 as the time axis; the two column
                                // names must differ, or both would land in one series.
                                String col1 = rsmd.getColumnName(1);
                                String col2 = rsmd.getColumnName(2);
                                String col3 = rsmd.getColumnName(3);
                                LinkedHashMap resMap = new LinkedHashMap();
                                while (rs.next()) {
                                    String no_of_mails = rs.getString(2);
                                    String vol_of_mails = rs.getString(3);
                                    if (resMap.containsKey(col2)) {
                                        JSONArray arr = (JSONArray) resMap.get(col2);
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        subarr.put(rs.getObject(2));
                                        arr.put(subarr);
                                        resMap.put(col2, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        subarr.put(rs.getObject(2));
                                        arr.put(subarr);
                                        resMap.put(col2, arr);
                                    }
                                    if (resMap.containsKey(col3)) {
                                        JSONArray arr = (JSONArray) resMap.get(col3);
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        subarr.put(rs.getObject(3));
                                        arr.put(subarr);
                                        resMap.put(col3, arr);
                                    } else {
                                        JSONArray arr = new JSONArray();
                                        JSONArray subarr = new JSONArray();
                                        subarr.put(getMilliseconds(rs.getObject(1).toString()));
                                        subarr.put(rs.getObject(3));
                                        arr.put(subarr);
                                        resMap.put(col3, arr);
                                    }
                                }

                                // Labels are matched to series in insertion order: the column-2
                                // series takes the first MLABEL entry, the column-3 series the
                                // second.
                                String mlabel = graphRow.get("MLABEL").toString();
                                String[] labelNames = mlabel.split(",");
                                int index = 0;
                                Iterator it = resMap.keySet().iterator();
                                while (it.hasNext()) {
                                    JSONObject obj = new JSONObject();
                                    String key = (String) it.next();
                                    obj.put("name", rb.getString(labelNames[index++]));
                                    obj.put("data", (JSONArray) resMap.get(key));
                                    repData.put(obj);
                                }
                            }
                        } else if (graphType.contains("pie3d")) {
                            String xCol = graphRow.get("XCOLUMN").toString();
                            String xLabel = graphRow.get("XLABEL").toString();
                            String[] cols = xCol.split(",");
                            String[] labels = xLabel.split(",");
                            JSONArray dataArr = new JSONArray();
                            // A type exactly equal to "pie3d" (any case) makes one slice per row
                            // from columns 1 and 2; any other type containing "pie3d" reads only
                            // the first row, one slice per XCOLUMN entry from columns 1..n.
                            if (graphType.equalsIgnoreCase("pie3d")) {
                                while (rs.next()) {
                                    JSONArray arr = new JSONArray();
                                    String graphText = rs.getString(1);
                                    // Mailbox-user labels are localized by key: the value with
                                    // spaces as underscores, lowercased.
                                    if (graphName.equalsIgnoreCase("Mailbox Users Summary")) {
                                        graphText = rb.getString("erp.report.mailboxes.mailbox_users_summary_graph_title_text_" + graphText.replace(" ", "_").toLowerCase());
                                    }
                                    arr.put(graphText);
                                    arr.put((Number) rs.getObject(2));
                                    dataArr.put(arr);
                                }
                            } else {
                                if (rs.next()) {
                                    for (int i = 1; i <= cols.length; i++) {
                                        JSONArray arr = new JSONArray();
                                        arr.put(rb.getString(labels[i - 1]));
                                        arr.put((Number) rs.getObject(i));
                                        dataArr.put(arr);
                                    }
                                }
                            }
                            JSONObject dataObj = new JSONObject();
                            // The pie series name is a fixed bundle key, shared by both pie forms.
                            dataObj.put("name", rb.getString("erp.AccountMgmt2k8Parser.Value"));
                            dataObj.put("colorByPoint", true);
                            dataObj.put("data", dataArr);
                            repData.put(dataObj);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Statement, result set and connection are closed whether the branch
                        // finished or threw.
                        DBUtil.safeClose(rs, statement, connection);
                    }
                }
                // repData is set even when empty, e.g. after a swallowed query failure or an
                // unmatched graph type.
                dataModel.put("repData", repData);
                dataModel.put("xlabel", rb.getString((graphRow.get("XLABEL").toString())));
                dataModel.put("ylabel", ylabel);
                dataModel.put("GRAPH_COLUMN_NAME", graphRow.get("XCOLUMN"));
                dataModel.put("graphType", graphType);
                // Replaces the graphTitle merged earlier with the localized GRAPH_TITLE, after the
                // org-traffic title check has already used the old one.
                dataModel.put("graphTitle", rb.getString((graphRow.get("GRAPH_TITLE").toString())));
                dataModel.put("generatedTime", HomeUtil.getGraphDateString(rb, repId, orgId));
                // reportData defaults to empty; it is filled below only when the graph has a
                // report data provider.
                dataModel.put("reportData", "");
                Long reportDataProviderId = DefaultGraphGenerator.getReportDataProviderId(graphOptId);
                // -1 marks a graph with no drill-down provider.
                if (reportDataProviderId != -1) {
                    JSONObject reportLinkData = DefaultGraphGenerator.getReportDataProvider(reportDataProviderId);
                    // "-" stands for a missing lookup setting, and the URL substitution below
                    // checks for it.
                    String tableName = "-";
                    String columnName = "-";
                    String requiredColumn = "-";
                    if (!reportLinkData.isNull("TABLE_NAME")) {
                        tableName = (String) reportLinkData.get("TABLE_NAME");
                    }
                    if (!reportLinkData.isNull("COLUMN_NAME")) {
                        columnName = (String) reportLinkData.get("COLUMN_NAME");
                    }
                    if (!reportLinkData.isNull("REQUIRED_COLUMN")) {
                        requiredColumn = (String) reportLinkData.get("REQUIRED_COLUMN");
                    }
                    String reportId = (String) reportLinkData.get("REPORT_ID");
                    reportId = DefaultGraphGenerator.getReportIdfromUVH(reportId);
                    // Report ids are comma-separated; with one id every row uses it, with several,
                    // row k uses id k-1, so the list must be at least as long as the row count.
                    String[] reportIdArray = reportId.split(",");
                    String sqlString = (String) graphMap.get("sqlString");
                    String serverName = request.getServerName();
                    // Drops everything from the first "LIMIT" onward, so the table lists every row
                    // the graph query would return without its limit.
                    if (sqlString.indexOf("LIMIT") != -1) {
                        sqlString = sqlString.substring(0, sqlString.indexOf("LIMIT"));
                    }
                    // replaceAll changes each "TOP 3 " to "TOP 4 ", letting the table show one row
                    // more than the three-row graph query.
                    if (sqlString.indexOf("TOP 3 *") != -1) {
                        sqlString = sqlString.replaceAll("TOP 3 ", "TOP 4 ");
                    }
                    // A separate connection from the graph query's, released in the finally below.
                    Connection conn = RelationalAPI.getInstance().getConnection();
                    Statement stmnt = null;
                    ResultSet resultSet = null;
                    try {
                        stmnt = conn.createStatement();
                        columnBuilder.append("<div class=\"erp-mt-10\"><table class=\"mini-table table-striped-lighter\">");
                        // Only this graph gets a header row: client name, enabled and disabled
                        // columns.
                        if (graphName.equalsIgnoreCase("Mailbox Protocol Settings")) {
                            columnBuilder.append("<thead><tr><th style=\"font-weight: bold\">" + rb.getString("erp.report.mailboxes.mailbox_protocal_settings_graph_title_text_email_clients") + "</th><th style=\"font-weight: bold\">" + rb.getString("erp.report.mailboxes.mailboxInboxRules.column_heading_text_enabled") + "</th><th style=\"font-weight: bold\">" + rb.getString("erp.report.mailbox.mailbox_type_disabled") + "</th></tr></thead>");
                        }
                        columnBuilder.append("<tbody>");
                        resultSet = QueryUtil.executeQuery("Execute Query", conn, sqlString, inputValues, stmnt);
                        ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
                        int columnCount = resultSetMetaData.getColumnCount();
                        int i = 0;
                        int count = reportIdArray.length;
                        String[] colorArray = {"chart-color-shade1", "chart-color-shade2", "chart-color-shade3", "chart-color-shade4", "chart-color-shade5"};
                        int colorIndex = 0;
                        // k counts result rows from 1; it drives the row pairing and nothing else.
                        for (int k = 1; resultSet.next(); k++) {
                            String xColumnValue = resultSet.getString(1);
                            String relativeUrl = (String) reportLinkData.get("URL");
                            // %ID% and %VALUE% are filled only when all three lookup settings are
                            // present; otherwise the placeholders stay in the URL. Values are
                            // inserted literally.
                            if (tableName != "-" && columnName != "-" && requiredColumn != "-") {
                                String xColumnValueId = DefaultGraphGenerator.getXColumnValueId(tableName, columnName, xColumnValue, requiredColumn);
                                relativeUrl = relativeUrl.replace("%ID%", xColumnValueId);
                                relativeUrl = relativeUrl.replace("%VALUE%", xColumnValue);
                            }
                            // Each row's link targets its own report id from the list.
                            relativeUrl = relativeUrl.replaceAll("%REPORT_ID%", reportIdArray[i]);
                            String url = DefaultGraphGenerator.getUrl(serverName, relativeUrl);
                            // %INPUT_ELEMENT% takes the row's first-column value, except that
                            // "ActiveSync" (any case) is replaced by "async".
                            if (url.indexOf("%INPUT_ELEMENT%") != -1) {
                                if (resultSet.getString(1).equalsIgnoreCase("ActiveSync")) {
                                    url = url.replaceAll("%INPUT_ELEMENT%", "async");
                                } else {
                                    url = url.replace("%INPUT_ELEMENT%", resultSet.getString(1));
                                }
                            }
                            // With exactly two columns, two result rows share one table row: <tr>
                            // opens on odd k and closes on even k or on the last row, so three
                            // rows render as <tr>r1 r2</tr><tr>r3</tr>; any other column count
                            // gives each row its own <tr>.
                            if ((columnCount != 2) || (k % 2 == 1)) {
                                columnBuilder.append("<tr>");
                            }
                            if (graphName.equalsIgnoreCase("Mailboxes Recipient Type Details")) {
                                // Colors are assigned one per row in order from the five-entry
                                // shade list.
                                String color = colorArray[colorIndex];
                                columnBuilder.append("<td><i class=\"icn-chart-color " + color + "\"></i>");
                                colorIndex = colorIndex + 1;
                                xColumnValue = rb.getString("erp.report.mailboxes.recipient_type_graph_title_text_" + ((xColumnValue + " Mailboxes").replace(" ", "_")).toLowerCase());
                                columnBuilder.append(xColumnValue + "</td>");
                            } else if (graphName.equalsIgnoreCase("Mailbox Users Summary")) {
                                xColumnValue = rb.getString("erp.report.mailboxes.mailbox_users_summary_graph_title_text_" + xColumnValue.replace(" ", "_").toLowerCase());
                                columnBuilder.append("<td>" + xColumnValue + "</td>");
                            } else {
                                columnBuilder.append("<td>" + escapeHtml(xColumnValue) + "</td>");
                            }
                            // Every value column becomes a link cell; %COLUMN_NAME% takes that
                            // column's name, and getLong turns an SQL NULL into 0.
                            for (int j = 2; j <= columnCount; j++) {
                                String modifiedUrl = url;
                                if (url.indexOf("%COLUMN_NAME%") != -1) {
                                    modifiedUrl = modifiedUrl.replaceAll("%COLUMN_NAME%", resultSetMetaData.getColumnName(j));
                                }
                                columnBuilder.append("<td style=\"cursor : pointer; \"><a href=\"" + escapeHtml(modifiedUrl) + "\">" + resultSet.getLong(j) + "</a></td>");
                            }
                            if ((k % 2 == 0) || (resultSet.isLast() || (columnCount != 2))) {
                                columnBuilder.append("</tr>");
                            }
                            // The id index advances only when several report ids exist; with one
                            // id it stays 0 for all rows.
                            if (count != 1) {
                                i++;
                            }
                        }

                        columnBuilder.append("</tbody></table></div>");
                    } finally {
                        DBUtil.safeClose(resultSet, stmnt, conn);
                    }
                    dataModel.put("reportData", columnBuilder.toString());
                }

            }
            // The model already holds componentId by this point, so the flag is set whenever the
            // body runs to here without throwing.
            if (dataModel.length() > 0) {
                isDataAvailable = true;
            }

        } catch (Exception e) {
            // Any failure leaves the flag as it was and returns the model with whatever was added
            // before the exception.
            e.printStackTrace();
        }

        return dataModel;
    }

    /**
     * Picks the pattern by whether the text contains a space and parses in the JVM default zone.
     * DateFormat.parse stops once the pattern is matched, so a trailing ".0" from
     * Timestamp.toString is ignored. Date-only text yields local midnight.
     */
    public static long getMilliseconds(final String str) throws Exception {
        String format = "yyyy-MM-dd";
        if (str.indexOf(" ") != -1) {
            format = "yyyy-MM-dd H:mm:ss";
        }
        final DateFormat formatter = new SimpleDateFormat(format, Locale.US);
        final Date d = formatter.parse(str);
        return d.getTime();
    }

    /**
     * Replaces the five HTML-special characters: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. Null
     * becomes "null".
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        // Sized to the input; entities are longer than the characters they replace, so the builder
        // grows as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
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
     * Same pattern choice as getMilliseconds, but parsed in GMT so the result does not depend on
     * the JVM zone: "<date> 7:00:00" lands 25200000 ms after that date's GMT midnight.
     */
    public static long getGMTMilliseconds(final String str) throws Exception {
        String format = "yyyy-MM-dd";
        if (str.indexOf(" ") != -1) {
            format = "yyyy-MM-dd H:mm:ss";
        }
        final DateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        final Date d = formatter.parse(str);
        return d.getTime();
    }

}
