/*
 * Turns the report graphs stored as GraphOptions rows in a DataObject into chart data.
 * getGraphIdList picks each view's top-level graphs. getGraphDetails gathers a graph's display
 * settings and, for SQL reports, its SQL through the getReportGraphSQLString overloads.
 * getReportGraphChartModel runs that SQL into a ChartModel, while getESGraphResult answers
 * Elasticsearch reports. An "input graph" is a row whose USED_BY holds another graph's id: both
 * paths evaluate it first, recursively, and splice its values into the outer graph's query. The
 * caller's inputValues map is shared and changed along the way (graphTable, parameterizedTable,
 * loginId, isDisabledDateFormat).
 */
package com.calvodex.erp.server.graphs.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.graphs.model.ChartModel;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.sql.QueryUtil;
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
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Holds no state besides its single instance, so every caller of getInstance shares one object.
 */
public class ReportChartUtil {

    /**
     * Created lazily by getInstance and never reset.
     */
    private static ReportChartUtil reportUtil = null;

    private ReportChartUtil() {

    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static ReportChartUtil getInstance() {
        if (reportUtil == null) {
            synchronized (ReportChartUtil.class) {
                if (reportUtil == null) {
                    reportUtil = new ReportChartUtil();
                }
            }
        }
        return reportUtil;
    }

    /**
     * Returns an empty map when GraphOptions has no rows or when any exception is thrown, which is
     * printed and swallowed. Because graphTable is rewritten in place, calling this twice with the
     * same inputValues appends the id twice.
     */
    public Map<String, Object> getGraphDetails(DataObject dataObject, Long cvId, Long graphId, Map<String, String> inputValues, String searchCriteria, String filterCriteria) {
        Map<String, Object> graphMap = new HashMap<String, Object>();
        try {
            Criteria c = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphId, QueryConstants.EQUAL);
            if (dataObject.size("GraphOptions") > 0) {
                Row graphRow = dataObject.getRow("GraphOptions", c);
                // Suffix the graph table name with the graph id
                String graphTableName = inputValues.get("graphTable");
                // For example, "chart_tmp" with graphId 12 becomes "chart_tmp_12"; a missing
                // graphTable key gives "null_12" through string concatenation.
                inputValues.put("graphTable", graphTableName + "_" + graphId);
                // Constructing SQL string only for SQL reports
                if (inputValues.get("reportId") == null || !ESDataHandler.getInstance().isESEnabledReport(Long.parseLong(inputValues.get("reportId")))) {
                    String constructedSQL = getReportGraphSQLString(dataObject, graphRow, inputValues, searchCriteria, filterCriteria);
                    graphMap.put("sqlString", constructedSQL);
                }
                graphMap.put("graphOptID", graphId);
                graphMap.put("cvID", cvId);
                graphMap.put("graphType", graphRow.get("GRAPH_TYPE"));
                graphMap.put("graphTitle", graphRow.get("GRAPH_TITLE"));
                graphMap.put("graphName", graphRow.get("GRAPH_NAME"));
                graphMap.put("xcolumn", graphRow.get("XCOLUMN"));
                graphMap.put("ycolumn", graphRow.get("YCOLUMN"));
                graphMap.put("mcolumn", graphRow.get("MCOLUMN"));
                graphMap.put("xlabel", graphRow.get("XLABEL"));
                graphMap.put("ylabel", graphRow.get("YLABEL"));
                graphMap.put("mlabel", graphRow.get("MLABEL"));
                graphMap.put("linkGenerator", graphRow.get("LINK_GENERATOR"));
                graphMap.put("actionName", "reportView");
                // Granularity comes from the caller's input rather than from the graph row.
                graphMap.put("granularity", inputValues.get("granularity"));
                graphMap.put("graphHeight", graphRow.get("GRAPH_HEIGHT"));
                graphMap.put("graphWidth", graphRow.get("GRAPH_WIDTH"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphMap;
    }


    /**
     * Produces the graph SQL for one graph row on top of an already built report SQL, then
     * resolves that graph's input graph, if any. Any exception is printed and null is returned.
     */
    public String getReportGraphSQLString(DataObject dataObject, Row graphRow, String reportSQL, Map<String, String> inputValues) {
        String graphSQL = null;
        try {
            // The SQL helpers read inputValues, so the key is defaulted to an empty JSON object
            // ("{}"); the default stays in the caller's map.
            if (!inputValues.containsKey("parameterizedTable")) {
                inputValues.put("parameterizedTable", new JSONObject().toString());
            }
            String graphQuery = (String) graphRow.get("QUERY");
            // With no stored QUERY, the select list is the X, Y and M columns joined by commas,
            // with null or empty Y and M skipped. For example, X "DEPT", Y "COUNT(ID)" and M null
            // give "DEPT,COUNT(ID)".
            if (graphQuery == null) {
                String columnString = null;
                columnString = (String) graphRow.get("XCOLUMN");
                String yColumn = (String) graphRow.get("YCOLUMN");
                String mColumn = (String) graphRow.get("MCOLUMN");
                if (yColumn != null && !yColumn.equals("")) {
                    if (columnString != null) {
                        columnString = columnString + "," + yColumn;
                    } else {
                        columnString = yColumn;
                    }
                }
                if (mColumn != null && !mColumn.equals("")) {
                    if (columnString != null) {
                        columnString = columnString + "," + mColumn;
                    } else {
                        columnString = mColumn;
                    }
                }
                String groupByString = (String) graphRow.get("GROUP_BY");
                String criteria = (String) graphRow.get("CRITERIA");
                // The generator combines that column list with the report SQL, GROUP_BY and
                // CRITERIA.
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                graphSQL = queryGenerator.getGraphQuery(columnString, reportSQL, groupByString, criteria);
            } else {
                // Every ${UNION_QUERY} occurrence is replaced by the expanded union SQL of the
                // first SQLQuery row. The parentheses let it stand as a subquery.
                if (graphQuery.contains("${UNION_QUERY}")) {
                    Row sqlQuery = dataObject.getFirstRow("SQLQuery");
                    String unionSQLQuery = (String) sqlQuery.get("UNION_SQL_STRING");
                    unionSQLQuery = SQLQueryAPI.expandUnionQuery(unionSQLQuery, inputValues);
                    unionSQLQuery = "( " + unionSQLQuery + " )";
                    graphQuery = graphQuery.replace("${UNION_QUERY}", unionSQLQuery);
                }
                // The stored query, with any union already inlined, then gets the inputValues
                // substitutions.
                graphSQL = SQLQueryAPI.getSQLCustomString(graphQuery, null, inputValues, null);
            }
            // The input graph of this graph is the GraphOptions row whose USED_BY equals this
            // graph's GRAPH_OPT_ID.
            Criteria c = new Criteria(Column.getColumn("GraphOptions", "USED_BY"), graphRow.get("GRAPH_OPT_ID"), QueryConstants.EQUAL);
            if (dataObject.size("GraphOptions") > 0) {
                Row graphInputRow = dataObject.getRow("GraphOptions", c);
                if (graphInputRow != null) {
                    String mcolumn = (String) graphInputRow.get("MCOLUMN");
                    // Keeps only the alias after " AS " (case-sensitive), e.g. "COUNT(ID) AS cnt"
                    // becomes "cnt", so that the placeholder "${cnt}" and the result column name
                    // match.
                    if (mcolumn != null && mcolumn.contains(" AS ")) {
                        mcolumn = mcolumn.substring(mcolumn.lastIndexOf(" AS ") + 4, mcolumn.length()).trim();
                    }
                    // Recursive call on the same report SQL; an input graph can itself have an
                    // input graph, so the whole USED_BY chain is resolved inward first.
                    String inputSQL = getReportGraphSQLString(dataObject, graphInputRow, reportSQL, inputValues);
                    String inputString = getInputString(inputSQL, mcolumn, inputValues);
                    // For example, mcolumn "cnt" with input values 3 and 7 turns "${cnt}" into
                    // "'3','7'". When no non-null value comes back, the placeholder becomes the
                    // bare word null.
                    String input = "${" + mcolumn + "}";
                    if (inputString != null) {
                        graphSQL = graphSQL.replace(input, inputString);
                    } else {
                        graphSQL = graphSQL.replace(input, "null");
                    }
                }
            }
            EmpUtil.emplog(2, "ReportChartUtil: getReportGraphSQLString: SQL String : " + graphSQL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return graphSQL;
    }

    /**
     * Elasticsearch counterpart of the SQL path. It returns the aggregation result map and, unlike
     * the SQL methods, lets exceptions propagate.
     */
    public HashMap<String, Object> getESGraphResult(JSONObject dataModel, ResourceBundle rb, DataObject dataObject, Row graphRow, Map<String, String> inputValues, String searchCriteria, String filterCriteria, boolean isTransform) throws Exception {
        String graphCriteria = (String) graphRow.get("CRITERIA");
        String sortOrder = null;
        String sortColumn = null;
        int esBucketSortLimit = 0;
        // CRITERIA is split on ';', and segments holding ORDER_BY=column,order or LIMIT=n set
        // sorting and the bucket limit. For example, "ORDER_BY=AMOUNT,desc;LIMIT=10" gives column
        // AMOUNT, order desc and limit 10. If a key repeats, the last segment wins.
        if (graphCriteria != null && !graphCriteria.trim().equalsIgnoreCase("")) {
            String[] graphCritArr = graphCriteria.split(";");
            for (String s : graphCritArr) {
                if (s.contains("ORDER_BY=")) {
                    String[] orderBy = s.split("=");
                    String[] orderByDetails = orderBy[1].split(",");
                    sortOrder = orderByDetails[1];
                    sortColumn = orderByDetails[0];
                }
                if (s.contains("LIMIT=")) {
                    String[] limit = s.split("=");
                    esBucketSortLimit = Integer.parseInt(limit[1]);
                }
            }
        }
        boolean isDateFormat = true;
        if (graphRow.get("GRAPH_TYPE") != null) {
            String graphType = (String) graphRow.get("GRAPH_TYPE");
            // The flag is written into the shared inputValues, so it also applies to any later
            // call that reuses the map, including the nested input graph.
            if (graphType.equalsIgnoreCase("timeseries")) {
                inputValues.put("isDisabledDateFormat", "true");
            }
        }
        inputValues.put("loginId", AuthUtil.getUserCredential().getLoginId().toString());
        Criteria c = new Criteria(Column.getColumn("GraphOptions", "USED_BY"), graphRow.get("GRAPH_OPT_ID"), QueryConstants.EQUAL);
        StringBuilder nestedCriteriaStringBuilder = new StringBuilder();
        String xColumn = null;

        // The input graph is evaluated first with isTransform false, and the values of its X
        // column are collected into a parenthesised list. Each value is followed by ",," if it
        // holds a comma and by "," otherwise, except the last. For example, "A", "B,C", "D" gives
        // "(A,B,C,,D)", and an empty result still gives "()".
        if (dataObject.size("GraphOptions") > 0) {//Same construct for SQL
            Row graphInputRow = dataObject.getRow("GraphOptions", c);
            if (graphInputRow != null) {
                xColumn = (String) graphInputRow.get("XCOLUMN");
                HashMap<String, Object> nestedResult = getESGraphResult(dataModel, rb, dataObject, graphInputRow, inputValues, searchCriteria, filterCriteria, false);
                List<JSONObject> resultList = (ArrayList) nestedResult.get("resultList");
                nestedCriteriaStringBuilder.append("(");
                for(int pos = 0;pos < resultList.size();pos++){
                    JSONObject jsonObject = resultList.get(pos);
                    // org.json's getJSONObject throws JSONException when a result row has no
                    // object under the X column.
                    Object value = jsonObject.getJSONObject(xColumn).get("value");
                    nestedCriteriaStringBuilder.append(value);
                    // Values that contain a comma are separated by a double comma
                    if(value instanceof String && ((String)value).contains(",")){
                        if(pos != resultList.size()-1) {
                            nestedCriteriaStringBuilder.append(",,");
                        }
                    }else{
                        if(pos != resultList.size()-1) {
                            nestedCriteriaStringBuilder.append(",");
                        }
                    }
                }
                nestedCriteriaStringBuilder.append(")");
            }
        }

        // executing only graph query
        ReportParams reportParams = new ReportParams(dataModel, inputValues, sortOrder, sortColumn, esBucketSortLimit, isDateFormat);
        reportParams.setTimeZone(inputValues.get("timeZone"));
        reportParams.setTransform(isTransform);
        // These view columns serve the last two branches; the stored-query branch builds its own
        // column list.
        List<ColumnConfiguration> columnConfigurationList = CustomViewAPI.getColumnDetails(dataObject, reportParams.getCurrentCvId(), inputValues);
        reportParams.setRange(Integer.MAX_VALUE);
        String graphQuery = (String) graphRow.get("QUERY");
        HashMap<String, Object> resultMap = null;
        // Three cases: a stored JSON QUERY; an input graph whose values fill ${XCOLUMN} in
        // CRITERIA; otherwise the view's own ES query, narrowed to the X column's aggregation.
        if (graphQuery != null) {
            // The stored JSON must hold string keys INDEX_NAME, INDEX_AGGREGATE_ORDER, COLUMNS and
            // INDEX_CRITERIA, or getString throws JSONException.
            JSONObject queryJSONObject = new JSONObject(graphQuery);
            String indexName = queryJSONObject.getString("INDEX_NAME");
            String indexAggregationOrder = queryJSONObject.getString("INDEX_AGGREGATE_ORDER");
            String aggregations = queryJSONObject.getString("COLUMNS");
            String indexCriteria = queryJSONObject.getString("INDEX_CRITERIA");
            ESQuery esQuery = new ESQuery();
            esQuery.setIndexName(indexName);
            esQuery.setIndexAggregationOrder(indexAggregationOrder);
            esQuery.setIndexCriteria(indexCriteria);
            // COLUMNS is a ';' list, each entry optionally aliased with lower-case " as ", and
            // text after a second " as " is ignored. For example, "SUM(AMOUNT) as total;DEPT as
            // dept": the second entry's column name has no "(" so it is marked non-ES. Entries
            // without an alias always stay ES.
            String[] aggregationArray = aggregations.split(";");
            List<ColumnConfiguration> clist = new ArrayList<ColumnConfiguration>();
            for (int pos = 0; pos < aggregationArray.length; pos++) {
                String[] tempColStrArr = aggregationArray[pos].split(" as ");
                if (tempColStrArr.length == 1) {
                    ColumnConfiguration columnConfiguration = new ColumnConfiguration(tempColStrArr[0], tempColStrArr[0], true, null);
                    clist.add(columnConfiguration);
                } else if (tempColStrArr.length > 1) {
                    ColumnConfiguration columnConfiguration = new ColumnConfiguration(tempColStrArr[0], tempColStrArr[1], true, null);
                    if(!columnConfiguration.getColumnName().contains("(")){
                        columnConfiguration.setES(false);
                    }
                    clist.add(columnConfiguration);
                }

            }
            resultMap = ESQueryAPI.getAggregationsRows(esQuery, rb, clist, reportParams, false, null);
        } else if(nestedCriteriaStringBuilder.length() > 0 && graphCriteria != null && graphCriteria.contains("${XCOLUMN}")) {
            ESQuery esQuery = ESUtils.getESQuery(reportParams.getCurrentCvId());
            graphCriteria = graphCriteria.replace("${XCOLUMN}",nestedCriteriaStringBuilder.toString());
            esQuery.setIndexCriteria(graphCriteria);
            resultMap = ESQueryAPI.getAggregationsRows(esQuery, rb, columnConfigurationList, reportParams, false, null);
        } else {
            ESQuery esQuery = ESUtils.getESQuery(reportParams.getCurrentCvId());
            // An order starting with "ORG_ID,TERMS;" is kept whole. Otherwise only one entry is
            // kept: the one whose first comma field equals XCOLUMN (ignoring case), else the
            // first. For example, "DEPT,TERMS;MONTH,DATE" with XCOLUMN "month" keeps "MONTH,DATE".
            String indexAggregationOrder = esQuery.getIndexAggregationOrder();
            if (indexAggregationOrder != null) {
                if (indexAggregationOrder.startsWith("ORG_ID,TERMS;")) {
                    esQuery.setIndexAggregationOrder(indexAggregationOrder);
                } else {
                    String[] aggs = indexAggregationOrder.split(";");
                    esQuery.setIndexAggregationOrder(aggs[0]);
                    if (graphRow != null && graphRow.get("XCOLUMN") != null) {
                        xColumn = (String) graphRow.get("XCOLUMN");
                        for (String agg : aggs) {
                            String[] params = agg.split(",");
                            if (params[0].equalsIgnoreCase(xColumn)) {
                                esQuery.setIndexAggregationOrder(agg);
                                break;
                            }
                        }
                    }
                }
            }
            resultMap = ESQueryAPI.getAggregationsRows(esQuery, rb, columnConfigurationList, reportParams, false, null);
        }
        return resultMap;
    }

    /**
     * Builds the report SQL for the view in the row's CV_ID, applying search and filter criteria,
     * then hands it to the four-argument overload. A null CV_ID throws NullPointerException at
     * unboxing, and nothing here catches it.
     */
    public String getReportGraphSQLString(DataObject dataObject, Row graphRow, Map<String, String> inputValues, String searchCriteria, String filterCriteria) {
        String graphSQL = null;
        String reportSQL = null;
        // Defaulted here as well because the column list and the report SQL read inputValues
        // before the delegate call runs.
        if (!inputValues.containsKey("parameterizedTable")) {
            inputValues.put("parameterizedTable", new JSONObject().toString());
        }
        long cvId = (Long) graphRow.get("CV_ID");
        List<Map<String, Object>> columnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId, inputValues);
        reportSQL = SQLQueryAPI.getSQLString(dataObject, Long.valueOf(cvId), searchCriteria, inputValues, filterCriteria, null, columnList);
        graphSQL = getReportGraphSQLString(dataObject, graphRow, reportSQL, inputValues);
        return graphSQL;
    }

    /**
     * Runs inputSQL and returns the non-null values of mcolumn as a comma-separated list of quoted
     * SQL literals, with embedded quotes doubled. For example, rows 5, null and O'Neil give
     * "'5','O''Neil'". It returns null when no non-null value is found, or on an early exception.
     * An exception partway through returns the text built so far.
     */
    public String getInputString(String inputSQL, String mcolumn, Map<String, String> inputValues) {
        String inputString = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            resultSet = QueryUtil.executeQuery("Execute Query", connection, inputSQL, inputValues, statement);
            while (resultSet.next()) {
                if (resultSet.getObject(mcolumn) == null) {
                    continue;
                }
                // The first non-null value starts from an empty string, so the list has no leading
                // comma.
                if (inputString != null) {
                    inputString = inputString.concat(",");
                } else {
                    inputString = "";
                }
                inputString = inputString.concat("'");
                inputString = inputString.concat(("" + resultSet.getObject(mcolumn)).replace("'", "''"));
                inputString = inputString.concat("'");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Result set, statement and connection are closed on every path, including failures.
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return inputString;
    }

    public ChartModel getReportGraphChartModel(Map<String, Object> graphMap) {
        // The model is first built from graphMap alone. If the query fails, this unfilled model is
        // returned, because updateModel is never reached.
        ChartModel chartModel = new ChartModel(graphMap);
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String sqlString = (String) graphMap.get("sqlString");
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sqlString, connection);
            ViewContext vs = null;
            chartModel.updateModel(vs, dataSet);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.safeClose(dataSet, connection);
        }
        return chartModel;
    }

    /**
     * Get graph opt ids used in report -- painting graphs
     */
    public Map<Long, List<Long>> getGraphIdList(DataObject dataObject, List<Map<String, Object>> cvIdList) {
        // Maps each view id to the GRAPH_OPT_IDs of its top-level graphs. If GraphOptions has no
        // rows, no view gets an entry, not even an empty list. A repeated cvID simply writes the
        // same list again.
        Map<Long, List<Long>> cvGraphMap = new HashMap<Long, List<Long>>();
        for (Map<String, Object> cvMap : cvIdList) {
            Long cvId = (Long) cvMap.get("cvID");
            List<Long> graphIdList = new ArrayList<Long>();
            try {
                //Getting Main Graphs only( some graph can be inputs only and should be used in other graphs)
                Criteria c = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), cvId, QueryConstants.EQUAL);
                // USED_BY null leaves out input graphs, which the query builders reach through
                // their parent graph instead.
                Criteria c1 = new Criteria(Column.getColumn("GraphOptions", "USED_BY"), null, QueryConstants.EQUAL);
                c = c.and(c1);
                if (dataObject.size("GraphOptions") > 0) {
                    Iterator<Row> it = dataObject.getRows("GraphOptions", c);
                    while (it.hasNext()) {
                        Row graphRow = it.next();
                        graphIdList.add((Long) graphRow.get("GRAPH_OPT_ID"));
                    }
                    cvGraphMap.put(cvId, graphIdList);
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        return cvGraphMap;
    }

}
