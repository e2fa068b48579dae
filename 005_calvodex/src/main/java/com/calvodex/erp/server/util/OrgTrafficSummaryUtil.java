/*
 * Builds traffic summaries for one organization from the OrgSummaryTraf table: message counts and
 * volumes, sent and received, split into internal and external, plus minimum, maximum and average
 * figures per time bucket. Each public static method opens its own connection from RelationalAPI
 * and builds SQL text with the QueryGenerator helpers. Each query filters on the organization ID,
 * an optional date range and a caller-supplied business-hours condition, and closes its resources
 * through DBUtil.safeClose. Results come back as a string map, as JSON for pie graphs, or as an
 * object map of statistics. The methods share no state, so they can be called in any order.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static query helpers. It keeps no fields, so concurrent calls interact only
 * through the database.
 */
public class OrgTrafficSummaryUtil {

    /**
     * To get organization wise system summary 
     * @param orgID String
     * @param fromValue String
     * @param toValue String
     * @return HashMap<String, String>
     */
    public static HashMap<String, String> getOrganizationSummaryMap(String orgID, String fromValue, String toValue, String businessHoursQuery) {
        // Stays null until a result row is handled, so a failure before that point makes the
        // method return null rather than an empty map.
        HashMap<String, String> organizationTrafficMap = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        // The factory supplies the QueryGenerator whose fragment builders (decimal conversion,
        // numeric concatenation, time formatting) are spliced into every query below.
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            // Parsing here means a null or non-numeric orgID throws before any SQL runs; the catch
            // below then returns null. Only the parsed number is written into the WHERE clause.
            Long organizationID = new Long(orgID);
            // Volumes are summed in bytes and divided by 1024.0*1024.0 to give megabytes rounded
            // to three places, for example 5,242,880 bytes gives 5.000. The decimal literals keep
            // the division from truncating to whole numbers.
            StringBuffer sqlQueryBuf = new StringBuffer()
				.append("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT, ")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_MSGS_SENT, ")
				.append(" (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD, ")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_MSGS_RCVD, ")
				.append(" SUM(NO_OF_INT_MSGS_SENT) AS  NO_OF_INT_MSGS_SENT,")
				.append(" SUM(NO_OF_EXT_MSGS_SENT) AS NO_OF_EXT_MSGS_SENT,")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_INT_MSGS_SENT,")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_EXT_MSGS_SENT,")
				.append(" SUM(NO_OF_INT_MSGS_RCVD) AS NO_OF_INT_MSGS_RCVD,")
				.append(" SUM(NO_OF_EXT_MSGS_RCVD) AS NO_OF_EXT_MSGS_RCVD,")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_INT_MSGS_RCVD,")
				.append(queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)"))
				.append(" AS VOL_OF_EXT_MSGS_RCVD FROM OrgSummaryTraf")
				.append(" WHERE ORG_ID=").append(organizationID);
            // The date filter is added only when both bounds are present; if either is null the
            // query covers all dates. BETWEEN includes both ends.
            if (fromValue != null && toValue != null) {
            	sqlQueryBuf = sqlQueryBuf.append(" AND DATE BETWEEN '" 
                      + queryGenerator.getTime(fromValue, null) + "' AND '" + queryGenerator.getTime(toValue, null) + "'");
            }
            // Appended unconditionally after AND, so callers must pass a complete boolean SQL
            // condition even when no business-hours limit applies.
            sqlQueryBuf = sqlQueryBuf.append(" AND " + businessHoursQuery);
            // With the WHERE clause fixed to one organization, grouping by ORG_ID yields at most
            // one row.
            sqlQueryBuf = sqlQueryBuf.append(" GROUP BY ORG_ID");
            String sqlQuery = sqlQueryBuf.toString();
            resultSet = statement.executeQuery(sqlQuery);
            // getLong and getDouble return 0 for SQL NULL, and string concatenation renders the
            // boxed value, so a volume of 2.5 MB is stored as "2.5" and a count of 40 as "40".
            if (resultSet.next()) {
                organizationTrafficMap = new HashMap<String, String>();
                organizationTrafficMap.put("NO_OF_MSGS_SENT", (Long) resultSet.getLong("NO_OF_MSGS_SENT") + "");
                organizationTrafficMap.put("VOL_OF_MSGS_SENT", (Double) resultSet.getDouble("VOL_OF_MSGS_SENT") + "");
                organizationTrafficMap.put("NO_OF_MSGS_RCVD", (Long) resultSet.getLong("NO_OF_MSGS_RCVD") + "");
                organizationTrafficMap.put("VOL_OF_MSGS_RCVD", (Double) resultSet.getDouble("VOL_OF_MSGS_RCVD") + "");
                organizationTrafficMap.put("NO_OF_INT_MSGS_SENT", (Long) resultSet.getLong("NO_OF_INT_MSGS_SENT") + "");
                organizationTrafficMap.put("NO_OF_EXT_MSGS_SENT", (Long) resultSet.getLong("NO_OF_EXT_MSGS_SENT") + "");
                organizationTrafficMap.put("VOL_OF_INT_MSGS_SENT", (Double) resultSet.getDouble("VOL_OF_INT_MSGS_SENT") + "");
                organizationTrafficMap.put("VOL_OF_EXT_MSGS_SENT", (Double) resultSet.getDouble("VOL_OF_EXT_MSGS_SENT") + "");
                organizationTrafficMap.put("NO_OF_INT_MSGS_RCVD", (Long) resultSet.getLong("NO_OF_INT_MSGS_RCVD") + "");
                organizationTrafficMap.put("NO_OF_EXT_MSGS_RCVD", (Long) resultSet.getLong("NO_OF_EXT_MSGS_RCVD") + "");
                organizationTrafficMap.put("VOL_OF_INT_MSGS_RCVD", (Double) resultSet.getDouble("VOL_OF_INT_MSGS_RCVD") + "");
                organizationTrafficMap.put("VOL_OF_EXT_MSGS_RCVD", (Double) resultSet.getDouble("VOL_OF_EXT_MSGS_RCVD") + "");
            } else {
                // No row means no traffic matched the filters. The same twelve keys are filled
                // with "0", so callers can read any key without a null check.
                organizationTrafficMap = new HashMap<String, String>();
                organizationTrafficMap.put("NO_OF_MSGS_SENT", "0");
                organizationTrafficMap.put("VOL_OF_MSGS_SENT", "0");
                organizationTrafficMap.put("NO_OF_MSGS_RCVD", "0");
                organizationTrafficMap.put("VOL_OF_MSGS_RCVD", "0");
                organizationTrafficMap.put("NO_OF_INT_MSGS_SENT", "0");
                organizationTrafficMap.put("NO_OF_EXT_MSGS_SENT", "0");
                organizationTrafficMap.put("VOL_OF_INT_MSGS_SENT", "0");
                organizationTrafficMap.put("VOL_OF_EXT_MSGS_SENT", "0");
                organizationTrafficMap.put("NO_OF_INT_MSGS_RCVD", "0");
                organizationTrafficMap.put("NO_OF_EXT_MSGS_RCVD", "0");
                organizationTrafficMap.put("VOL_OF_INT_MSGS_RCVD", "0");
                organizationTrafficMap.put("VOL_OF_EXT_MSGS_RCVD", "0");
            }
        } catch (Exception e) {
            // The map is returned as it stood at the failure: null if the query failed, or partly
            // filled if reading a column failed after the map was created. The finally block still
            // closes resources first.
            e.printStackTrace();
            return organizationTrafficMap;
        } finally {
            // Runs on success, on the early return in the catch, and on the normal return, so the
            // connection is always handed back.
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return organizationTrafficMap;
    }
    
    /**
     * To get total no of traffic graph for system summary report organization wise
     * 
     * @return
     */
    public static JSONObject getOrganizationNoTrafficGraph(ResourceBundle resourceBundle, Long orgID, Long graphId, String fromValue, String toValue, Map<String, String> inputValues, String businessHoursQuery)
    {
        // Created outside the try so that a failure anywhere still returns an object, possibly
        // missing some of the keys below.
        JSONObject dataModel = new JSONObject();
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        try
        {
            // Selects two unnamed totals, messages sent first and messages received second. The
            // loop below reads them by position 1 and 2, so their order must match the label
            // order.
            StringBuffer sqlStringBuf = new StringBuffer("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)), (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD))FROM OrgSummaryTraf WHERE ORG_ID="+ orgID);
            if (fromValue != null && toValue != null) {
            	sqlStringBuf = sqlStringBuf.append(" AND DATE BETWEEN '" 
                      + queryGenerator.getTime(fromValue, null) + "' AND '" + queryGenerator.getTime(toValue, null) + "'");
            }
            sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
            sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
            String sqlString = sqlStringBuf.toString();
            JSONArray repData = new JSONArray();
            Connection connection = null;
            Statement statement = null;
            ResultSet rs = null;
            try
            {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                statement = connection.createStatement();
                rs = QueryUtil.executeQuery("Execute Query", statement, sqlString);
                rs.getMetaData();
                /**
                 *  xCol gives the number of result columns read per row
                 *  xLabel holds the resource keys of the graph point labels
                 */
                String xCol = "NO_OF_INT_MSGS_SENT,NO_OF_EXT_MSGS_SENT";
                String xLabel = "erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received";
                // Column i is paired with label i-1, so both comma lists must keep the same length
                // and order as the SELECT list.
                String[] cols = xCol.split(",");
                String[] labels = xLabel.split(",");
                JSONArray dataArr = new JSONArray();
                // At most one row comes back, which gives two pie points such as [["sent label",
                // 120], ["received label", 95]]. With no rows, dataArr stays empty and the series
                // has no data.
                while(rs.next())
                {
                    for(int i=1;i <= cols.length;i++)
                    {
                          JSONArray arr = new JSONArray();
                          arr.put(resourceBundle.getString(labels[i-1]));
                          // The numeric type of the value depends on the JDBC driver. A SQL NULL
                          // is stored as a JSON null.
                          arr.put((Number)rs.getObject(i));
                          dataArr.put(arr);
                    }
                }
                // All points go into a single series named by the localized value label. repData
                // wraps that one series in an array.
                JSONObject dataObj = new JSONObject();
                dataObj.put("name", resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
                dataObj.put("colorByPoint", true);
                dataObj.put("data", dataArr);
                repData.put(dataObj);
            }catch(Exception ex)
            {
                // Query failures are printed and swallowed, so the graph keys below are still
                // written, with repData possibly empty.
                ex.printStackTrace();
            }finally
            {
                DBUtil.safeClose(rs, statement, connection);
            }
            // The No suffix keeps these keys apart from the Vol keys written by the volume graph
            // method, so the two models do not share key names.
            dataModel.put("repDataNo", repData); //data of x_column
            dataModel.put("ylabelNo", "");
            dataModel.put("xlabelNo", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received")); //x_column labels
            // Lists the same column names as xCol so the graph consumer can match points to
            // columns.
            dataModel.put("GRAPH_COLUMN_NAME_NO", "NO_OF_INT_MSGS_SENT,NO_OF_EXT_MSGS_SENT");
            dataModel.put("graphTypeNo", "pie3dSummary");
            dataModel.put("graphTitleNo", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_number_of_messages"));
        }catch(Exception e)
        {
            // Catches failures in building the SQL or in resource lookups, so the returned object
            // may lack the keys that would have come after the failure.
            e.printStackTrace();
        }
        return dataModel;
    }
    
    /**
     * To get total volume of traffic graph for system summary report organization wise
     * 
     * @return
     */
    public static JSONObject getOrganizationVolTrafficGraph(ResourceBundle resourceBundle, Long orgID, Long graphId, String fromValue, String toValue, Map<String, String> inputValues, String businessHoursQuery)
    {
        JSONObject dataModel = new JSONObject();
        try
        {
        	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The sent and received byte totals are each divided by 1024.0*1024.0 and rounded to
            // three places, so 1,572,864 bytes becomes 1.5 MB. They are read back by position 1
            // and 2.
            StringBuffer sqlStringBuf = new StringBuffer()
			.append("SELECT ROUND((SUM(VOL_OF_INT_MSGS_SENT+ VOL_OF_EXT_MSGS_SENT))/")
			.append(queryGenerator.concatNumeric("(1024.0*1024.0)")).append(",3),")
			.append(" ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD))/")
			.append(queryGenerator.concatNumeric("(1024.0*1024.0)")).append(",3)")
			.append("FROM OrgSummaryTraf WHERE ORG_ID=").append(orgID);
            // As in the count graph, the date range applies only when both bounds are given.
            if (fromValue != null && toValue != null) {
            	sqlStringBuf = sqlStringBuf.append(" AND DATE BETWEEN '" 
                      + queryGenerator.getTime(fromValue, null) + "' AND '" + queryGenerator.getTime(toValue, null) + "'");
            }
            sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
            sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
            String sqlString = sqlStringBuf.toString();
            JSONArray repData = new JSONArray();
            Connection connection = null;
            Statement statement = null;
            ResultSet rs = null;
            try
            {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                statement = connection.createStatement();
                rs = QueryUtil.executeQuery("Execute Query", statement, sqlString);
                rs.getMetaData();
                /**
                 *  xCol gives the number of result columns read per row
                 *  xLabel holds the resource keys of the graph point labels
                 */
                String xCol = "VOL_OF_INT_MSGS_SENT,VOL_OF_EXT_MSGS_SENT";
                String xLabel = "erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB";
                String[] cols = xCol.split(",");
                String[] labels = xLabel.split(",");
                JSONArray dataArr = new JSONArray();
                // Produces the sent and received megabyte points in label order, with at most one
                // row to read.
                while(rs.next())
                {
                    for(int i=1;i <= cols.length;i++)
                    {
                          JSONArray arr = new JSONArray();
                          arr.put(resourceBundle.getString(labels[i-1]));
                          // Rounded megabyte values come back as whatever numeric type the driver
                          // uses for ROUND results.
                          arr.put((Number)rs.getObject(i));
                          dataArr.put(arr);
                    }
                }
                JSONObject dataObj = new JSONObject();
                dataObj.put("name", resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
                dataObj.put("colorByPoint", true);
                dataObj.put("data", dataArr);
                repData.put(dataObj);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }finally
            {
                DBUtil.safeClose(rs, statement, connection);
            }
            // The Vol suffix mirrors the No keys of the count graph, so both models can be read
            // side by side without clashes.
            dataModel.put("repDataVol", repData); //data of x_column
            dataModel.put("ylabelVol", "");
            dataModel.put("xlabelVol", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB")); //x_column labels
            dataModel.put("GRAPH_COLUMN_NAME_VOL", "VOL_OF_INT_MSGS_SENT,VOL_OF_EXT_MSGS_SENT" );
            dataModel.put("graphTypeVol", "pie3dSummary");
            dataModel.put("graphTitleVol", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_volume_of_messages_MB"));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;
    }
    
    /**
     * To get organization wise traffic statistics (min, max and average)
     * @param orgID String
     * @param fromValue String
     * @param toValue String
     * @return Map<String, Object>
     */
    public static Map<String, Object> getOrgStatistics(String orgID, String fromValue, String toValue, String queryTimeZone,  String businessHoursQuery) {
    	// The bundle is used only for the localized granularity label added to the result.
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        Map<String, Object> orgStatisticsMap = null;
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        String statGranularity = null;
        // Stays 0 when no range is given or the range is not positive. The SQL CASE turns a 0
        // divisor into 1, so the average then equals the plain total.
        Long averagePeriod = 0L;
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            Long organizationID = new Long(orgID);
            // Left empty, the inner query groups by ORG_ID alone, giving one bucket in which min,
            // max and average all equal the total.
            String groupBy = "";
            if (fromValue != null && toValue != null) {
                // Timestamp.valueOf needs the JDBC timestamp text form; any other format throws
                // IllegalArgumentException, which the catch turns into a null result.
                Timestamp from = Timestamp.valueOf(fromValue);
                Timestamp to = Timestamp.valueOf(toValue);
                // Each timestamp is truncated to whole seconds before subtracting. Storing the
                // result as a double makes the later division by 3600 or 86400 fractional before
                // ceil.
                double difference = to.getTime()/1000 - from.getTime()/1000;
                // Ranges up to two days use hourly buckets. A 36-hour range is 129,600 seconds,
                // and ceil(129600/3600) gives 36 periods.
                if (difference > 0 && difference <= 2*86400) {
                	// DATE is shifted from +00:00 to queryTimeZone before the date and hour are
                	// extracted, so bucket boundaries follow that zone.
                	String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);
                	groupBy = new String(queryGenerator.getDate(convertedTime) + "," + queryGenerator.getHour(convertedTime));
                    statGranularity = new String(resourceBundle.getString("erp.report.common.drop_down_text_hourly"));
                    averagePeriod = (long)Math.ceil(difference/3600); 
                } else if (difference > 2*86400) {
                	String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);
                	groupBy = new String(queryGenerator.getDate(convertedTime));
                	statGranularity = new String(resourceBundle.getString("erp.report.common.drop_down_text_daily"));
                    averagePeriod = (long)Math.ceil(difference/86400);
                }
            }
            // The inner query totals each time bucket; the outer query takes MIN and MAX over
            // those bucket rows. The average divides the sum by averagePeriod instead of the row
            // count, so buckets with no traffic count as zero: buckets of 10, 20 and 30 messages
            // in a 6-hour range give 60/6 = 10.
            StringBuffer sqlQueryBuf = new StringBuffer()
				.append("SELECT MIN(NO_OF_MSGS_SENT) AS MIN_NO_OF_MSGS_SENT,MAX(NO_OF_MSGS_SENT) AS MAX_NO_OF_MSGS_SENT,ROUND((SUM(NO_OF_MSGS_SENT)/(case when ").append(averagePeriod).append(" =0 then 1 else ").append(averagePeriod).append(" end)),2) AS AVG_NO_OF_MSGS_SENT,")
				.append("MIN(NO_OF_MSGS_RCVD) AS MIN_NO_OF_MSGS_RCVD,")
				.append("MAX(NO_OF_MSGS_RCVD) AS MAX_NO_OF_MSGS_RCVD,")
				.append("ROUND((SUM(NO_OF_MSGS_RCVD)/(case when ").append(averagePeriod).append(" =0 then 1 else ").append(averagePeriod).append(" end)),2) AS AVG_NO_OF_MSGS_RCVD,")
				.append(queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_SENT)")).append(" AS MIN_VOL_OF_MSGS_SENT,")
				.append(queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_SENT)")).append(" AS MAX_VOL_OF_MSGS_SENT,")
				.append(queryGenerator.convertToDecimal("ROUND((SUM(VOL_OF_MSGS_SENT)/(case when "+ averagePeriod + " =0 then 1 else "+ averagePeriod +" end)),2)")).append(" AS AVG_VOL_OF_MSGS_SENT,")
				.append(queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_RCVD)")).append(" AS MIN_VOL_OF_MSGS_RCVD,")
				.append(queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_RCVD)")).append(" AS MAX_VOL_OF_MSGS_RCVD,")
				.append(queryGenerator.convertToDecimal("ROUND((SUM(VOL_OF_MSGS_RCVD)/(case when "+ averagePeriod + " =0 then 1 else "+ averagePeriod +" end)),2)")).append(" AS AVG_VOL_OF_MSGS_RCVD FROM (SELECT")
				.append("(SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT, ")
				.append(" ROUND((SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/").append(queryGenerator.concatNumeric("(1024.0*1024.0)")).append("),3) AS VOL_OF_MSGS_SENT, ")
				.append(" (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD, ")
				.append(" ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/").append(queryGenerator.concatNumeric("(1024.0*1024.0)")).append("),3) AS VOL_OF_MSGS_RCVD FROM OrgSummaryTraf")
				.append(" WHERE ORG_ID=").append(organizationID);
            // The date filter must match the range used to derive averagePeriod; otherwise the
            // averages would divide by the wrong number of periods.
            if (fromValue != null && toValue != null) {
            	sqlQueryBuf = sqlQueryBuf.append(" AND DATE BETWEEN '" 
                      + queryGenerator.getTime(fromValue, null) + "' AND '" + queryGenerator.getTime(toValue, null) + "'");
            }
            sqlQueryBuf = sqlQueryBuf.append(" AND " + businessHoursQuery);
            // The bucket expressions follow ORG_ID in the GROUP BY. The derived table is given the
            // alias OrgStatisticsSubQuery.
            sqlQueryBuf = sqlQueryBuf.append(" GROUP BY ORG_ID"+(groupBy.isEmpty() ? "" : ","+groupBy)+") AS OrgStatisticsSubQuery");
            String sqlQuery = sqlQueryBuf.toString();
            resultSet = statement.executeQuery(sqlQuery);
            // An aggregate query with no GROUP BY returns exactly one row, even when the inner
            // query matched nothing.
            if (resultSet.next()) {
            	orgStatisticsMap = new HashMap<String, Object>();
            	Object value = resultSet.getObject("MIN_NO_OF_MSGS_SENT");
            	// A null minimum means no bucket rows matched, so every statistic is left out and
            	// the map stays empty.
            	if(value!=null) {
                	orgStatisticsMap.put("MIN_NO_OF_MSGS_SENT", value);
                	orgStatisticsMap.put("MAX_NO_OF_MSGS_SENT", (Object) resultSet.getObject("MAX_NO_OF_MSGS_SENT"));
                	orgStatisticsMap.put("AVG_NO_OF_MSGS_SENT", (Object) resultSet.getObject("AVG_NO_OF_MSGS_SENT"));
                	orgStatisticsMap.put("MIN_NO_OF_MSGS_RCVD", (Object) resultSet.getObject("MIN_NO_OF_MSGS_RCVD"));
                	orgStatisticsMap.put("MAX_NO_OF_MSGS_RCVD", (Object) resultSet.getObject("MAX_NO_OF_MSGS_RCVD"));
                	orgStatisticsMap.put("AVG_NO_OF_MSGS_RCVD", (Object) resultSet.getObject("AVG_NO_OF_MSGS_RCVD"));
                	orgStatisticsMap.put("MIN_VOL_OF_MSGS_SENT", (Object) resultSet.getObject("MIN_VOL_OF_MSGS_SENT"));
                	orgStatisticsMap.put("MAX_VOL_OF_MSGS_SENT", (Object) resultSet.getObject("MAX_VOL_OF_MSGS_SENT"));
                	orgStatisticsMap.put("AVG_VOL_OF_MSGS_SENT", (Object) resultSet.getObject("AVG_VOL_OF_MSGS_SENT"));
                	orgStatisticsMap.put("MIN_VOL_OF_MSGS_RCVD", (Object) resultSet.getObject("MIN_VOL_OF_MSGS_RCVD"));
                	orgStatisticsMap.put("MAX_VOL_OF_MSGS_RCVD", (Object) resultSet.getObject("MAX_VOL_OF_MSGS_RCVD"));
                	orgStatisticsMap.put("AVG_VOL_OF_MSGS_RCVD", (Object) resultSet.getObject("AVG_VOL_OF_MSGS_RCVD"));
            	}
            }
            // Granularity is added only when statistics were found and the range chose hourly or
            // daily bucketing.
            if(!orgStatisticsMap.isEmpty() && statGranularity!=null){
            	orgStatisticsMap.put("Granularity", (Object)statGranularity);
            }
        } catch (Exception e) {
            // Returns the map as it stood at the failure, which is null if the failure came before
            // a result row was read.
            e.printStackTrace();
            return orgStatisticsMap;
        } finally {
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return orgStatisticsMap;
    }
}
