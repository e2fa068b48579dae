/*
 * Produces summary statistics for a custom-view report, either from SQL or from Elasticsearch
 * aggregations. On the SQL path, getStatisticsDetails reads the StatisticsTable row for a
 * statistics id and localizes its two row labels. It then calls setStatisticsSQLString, which puts
 * the report's own SQL and an averaging period into the row's QUERY template, and
 * getStatisticalValues runs that "sqlString" and numbers the non-null cells. getESReportStatistics
 * instead sends the same QUERY to Elasticsearch and formats each leaf aggregation value. Both
 * paths derive the averaging period from the FROM and TO inputs (hours for spans up to two days,
 * days beyond), and exceptions are printed while a partly filled or empty result is returned.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.aggregation.ESAggregation;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Utility class to fetch the report statistics details
 * 
 */
public class ReportStatisticsUtil
{
    /**
     * Builds the statistics details (SQL string, granularity and row labels) for the given statistics id.
     */
    public static Map<String, Object> getStatisticsDetails(final DataObject dataObject, final Long cvId, final Long statisticsId, final Map<String, String> inputValues, final String searchCriteria, final String filterCriteria) {
        // Stays empty when StatisticsTable has no rows, and may be partly filled if a later step
        // throws, because the catch below returns whatever was put so far.
        Map<String, Object> statisticsMap = new HashMap<>();
        try {
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            final Criteria c = new Criteria(Column.getColumn("StatisticsTable", "STATISTICS_ID"), statisticsId, QueryConstants.EQUAL);

            // Every read below depends on this guard, so a data object without StatisticsTable
            // rows gives back an empty map rather than an error.
            if(dataObject.size("StatisticsTable") > 0){
                final Row statisticsRow = dataObject.getRow("StatisticsTable", c);

                final JSONObject rowLabels = new JSONObject();
                // The row stores resource-bundle keys, not text; ResourceBundle.getString throws
                // MissingResourceException for an unknown key, which the catch below turns into a
                // printed trace.
                rowLabels.put("ROW_1_LABEL",resourceBundle.getString((String) statisticsRow.get("ROW_1_LABEL")));
                rowLabels.put("ROW_2_LABEL",resourceBundle.getString((String) statisticsRow.get("ROW_2_LABEL")));

                statisticsMap = setStatisticsSQLString(statisticsMap, dataObject, statisticsRow, inputValues, searchCriteria, filterCriteria);
                // setStatisticsSQLString sets Granularity only for a Summary report with GROUP_BY
                // and a positive span; otherwise the label comes from the requested granularity,
                // so "Daily" looks up erp.report.common.drop_down_text_daily.
                if(statisticsMap.get("Granularity")==null){
                    statisticsMap.put("Granularity",resourceBundle.getString("erp.report.common.drop_down_text_" + inputValues.get("granularity").toLowerCase()));
                }
                statisticsMap.put("statisticsId",statisticsId);
                statisticsMap.put("cvId", cvId);
                statisticsMap.put("rowLabels",rowLabels);

            }
        }catch (final Exception ex) {
            ex.printStackTrace();
        }
        return statisticsMap;
    }
    
    //method to format es report statistics response
    public static JSONObject getESReportStatistics(final DataObject dataObject, final ReportParams reportParams, final Long cvId, final Long statisticsId){
    	JSONObject returnValue = new JSONObject();
    	
    	try {
            final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            final Criteria c = new Criteria(Column.getColumn("StatisticsTable", "STATISTICS_ID"), statisticsId, QueryConstants.EQUAL);
            
            if(dataObject.size("StatisticsTable") > 0){
		        final Row statisticsRow = dataObject.getRow("StatisticsTable", c);
		        final JSONObject rowLabels = new JSONObject();
		        rowLabels.put("ROW_1_LABEL",resourceBundle.getString((String) statisticsRow.get("ROW_1_LABEL")));
		        rowLabels.put("ROW_2_LABEL",resourceBundle.getString((String) statisticsRow.get("ROW_2_LABEL")));
		        
		        // The response carries a "result" map from aggregation name to value text and a
		        // "list" of aggregations; the loop below walks the list and looks values up in the
		        // map.
		        final List<ColumnConfiguration> esColumnConfigurationList = CustomViewAPI.getColumnDetails(dataObject, cvId, reportParams.getInputValues());
		        HashMap<String, Object> responseMap = ESQueryAPI.getReportStatistics(cvId, statisticsRow.get("QUERY").toString(), esColumnConfigurationList, reportParams);
		        HashMap<String,Object> resultMap = (HashMap<String,Object>)responseMap.get("result");
		        List<ESAggregation> aggregationDetailsList = (List<ESAggregation>)responseMap.get("list");
		        Map<String, String> inputValues = reportParams.getInputValues();
		        Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
		        Timestamp to = Timestamp.valueOf(inputValues.get("TO"));
		        // Both times are truncated to whole seconds before subtracting; Timestamp.valueOf
		        // expects the yyyy-mm-dd hh:mm:ss[.f] form and throws IllegalArgumentException
		        // otherwise.
		        double difference = to.getTime() / 1000 - from.getTime() / 1000;
		        Long averagePeriod = 0l;
		        
		        // A 30-hour span (108000 s) gives ceil(108000/3600) = 30 hourly periods; a
		        // 10.5-day span (907200 s) gives ceil(907200/86400) = 11 daily periods; a zero or
		        // negative span leaves 0, so no division happens.
		        if (difference > 0 && difference <= 172800) { // 172800 seconds 2 days
	                averagePeriod = (long) Math.ceil(difference / 3600);
	            } 
		        else if(difference > 172800){
	                averagePeriod = (long) Math.ceil(difference / 86400);
	            }
		        
		        final JSONObject resultJSON = new JSONObject();
		        int position = 0;
		        
		        for (ESAggregation esAggregation : aggregationDetailsList) {
		        	
		        	// Aggregations with sub-aggregations are skipped and take no value_N position.
		        	if(esAggregation.getSubAggregationDetailsList() != null){
		        		continue;
		        	}
		        	else{
			        	// A name that is absent from the result map gives null, and the parse or
			        	// split below then throws, leaving returnValue empty.
			        	String value = (String) resultMap.get(esAggregation.getAggregationName());
			        	// Markers in the aggregation name drive the formatting: ${AVERAGE_PERIOD}
			        	// divides the value by the period count, and ROUND(n) rounds it to n
			        	// decimals.
			        	if(esAggregation.getAggregationName().contains("${AVERAGE_PERIOD}") || esAggregation.getAggregationName().contains("ROUND")){
			        		Double val = Double.parseDouble(value);
			        		if(esAggregation.getAggregationName().contains("${AVERAGE_PERIOD}") && averagePeriod > 0){
			        			val = val / averagePeriod;
			        		}
			        		if(esAggregation.getAggregationName().contains("ROUND")){
			        			int roundIndex = esAggregation.getAggregationName().indexOf("ROUND");
			        			String roundIndexChars = esAggregation.getAggregationName().substring(roundIndex);
			        			// Takes the text between the first "(" and ")" after ROUND, so
			        			// "ROUND(2)" yields "%.2f" and 3.14159 becomes 3.14; Locale.ROOT
			        			// keeps a dot as the decimal separator so parseDouble can read the
			        			// result back.
			        			String roundVal = roundIndexChars.substring(roundIndexChars.indexOf("(")+1,roundIndexChars.indexOf(")"));
			        			val = Double.parseDouble(String.format(Locale.ROOT, "%."+roundVal+"f", val));
			        		}
			        		value = val.toString();
			        	}
			        	else{
							// For unmarked values, "12.0" becomes "12", and values with two or
							// more decimals go through "#.##" (half-even rounding), so "3.14159"
							// gives "3.14" and "2.500" gives "2.5"; "7.5" and whole numbers pass
							// unchanged.
							String[] arr = value.split("\\.");
							if(arr.length > 1	&& arr[1].length() == 1	&& arr[1].equalsIgnoreCase("0")){
								Double val = Double.parseDouble(value);
							    value = val.longValue() + "";
							}
							else if(arr.length > 1 && arr[1].length() > 1){
								value = new DecimalFormat("#.##").format(Double.parseDouble(value.toString()));
							}
			        	}
			        		// Only leaf aggregations advance position, so the keys value_0,
			        		// value_1, … stay contiguous in list order.
			        		resultJSON.put("value_"+position++, value);
                	}
                }
		        // Unlike the SQL path, the label here comes straight from the requested
		        // granularity, with no Summary adjustment.
		        returnValue.put("Granularity",resourceBundle.getString("erp.report.common.drop_down_text_" + inputValues.get("granularity").toLowerCase()));
		        returnValue.put("rowLabels",rowLabels);
                returnValue.put("rowValues", resultJSON);
            }
    	}catch (final Exception ex) {
            ex.printStackTrace();
        }
    	
    	return returnValue;
    }
    
    /**
     * Builds the statistics SQL by wrapping the report query and stores it in the map under "sqlString".
     */
    public static Map<String, Object> setStatisticsSQLString(final Map<String, Object> statisticsMap, final DataObject dataObject, final Row statisticsRow, final Map<String, String> inputValues, final String searchCriteria, final String filterCriteria) {
        final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        String statisticsSQL = null;
        Long averagePeriod = 0L;
        try {
            // QUERY is a template whose ${AVERAGE_PERIOD} and ${REPORT_QUERY} placeholders are
            // filled below.
            statisticsSQL = (String) statisticsRow.get("QUERY");
            String reportSQL = null;

            // The row's own CV_ID, not a caller's id, selects the report whose SQL gets wrapped.
            long cvId = (Long)statisticsRow.get("CV_ID");
            List<Map<String, Object>> columnList = CustomViewAPI.getColumnListForSQL(dataObject, cvId,inputValues);
            reportSQL = SQLQueryAPI.getSQLString(dataObject, cvId, searchCriteria, inputValues, filterCriteria, null, columnList);

            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

            Timestamp from = Timestamp.valueOf(inputValues.get("FROM"));
            Timestamp to = Timestamp.valueOf(inputValues.get("TO"));
            double difference = to.getTime() / 1000 - from.getTime() / 1000;

            String groupByString = (String)statisticsRow.get("GROUP_BY");
            if(groupByString != null ) {
                String granularity = inputValues.get("granularity");
                // For Summary, the span picks the grouping: up to two days keeps the full GROUP_BY
                // and labels it hourly, while longer spans cut GROUP_BY at the index from
                // reportStatisticsQueryIndex and label it daily; a zero or negative span sets
                // neither.
                if (granularity.equals("Summary")){
                    if (difference > 0 && difference <= 172800) { // 172800 seconds 2 days
                        statisticsMap.put("Granularity", resourceBundle.getString("erp.report.common.drop_down_text_hourly"));
                        averagePeriod = (long) Math.ceil(difference / 3600);
                    } else if (difference > 172800) {
                        int index = queryGenerator.reportStatisticsQueryIndex(groupByString);
                        groupByString = groupByString.substring(0,index);
                        statisticsMap.put("Granularity", resourceBundle.getString("erp.report.common.drop_down_text_daily"));
                        averagePeriod = (long) Math.ceil(difference / 86400);
                    }
                }
                // Wrapping and then cutting at the last ")" removes only the added closer, so
                // "select a from t" with GROUP_BY "g" becomes "(select a from t,g)".
                reportSQL = "("+reportSQL+")";
                reportSQL = reportSQL.substring(0,reportSQL.lastIndexOf(")"));
                reportSQL = reportSQL + "," + groupByString + ")";
                // ${QUERY_TIME_ZONE} is replaced only on this branch, with the generator's
                // expression for the QUERY_TIME_ZONE input.
                String value = queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE")); //To get the report Timezone from the input values
                reportSQL = reportSQL.replace("${QUERY_TIME_ZONE}", value);
            }else{
                // Reports without GROUP_BY still get an averaging period with the same hour and
                // day thresholds.
                if (difference > 0 && difference <= 172800) { // 172800 seconds 2 days
                    averagePeriod = (long) Math.ceil(difference / 3600);
                } else if(difference > 172800){
                    averagePeriod = (long) Math.ceil(difference / 86400);
                }
            }
            // The result is wrapped again and aliased, e.g. "((select a from t,g)) as
            // StatisticsReportSubQuery", so the template can select from it.
            reportSQL="("+reportSQL+")";
            reportSQL = reportSQL.concat(" as StatisticsReportSubQuery");
            // A period of 0 (a non-positive span, or a GROUP_BY report whose granularity is not
            // Summary) is written as 1, so the template divides by one.
            statisticsSQL = statisticsSQL.replace("${AVERAGE_PERIOD}", averagePeriod > 0 ? averagePeriod.toString() : "1");
            // Because the period is put in first, a literal ${AVERAGE_PERIOD} inside the report
            // SQL is left as it is.
            statisticsSQL = statisticsSQL.replace("${REPORT_QUERY}", reportSQL);

            EmpUtil.emplog(2,"ReportStatisticsUtil: getStatisticsSQLString: SQL String : "+statisticsSQL);
            // If any earlier step throws, sqlString is never put, and getStatisticalValues later
            // reads null from the map.
            statisticsMap.put("sqlString",statisticsSQL);

        }catch (final Exception ex) {
            ex.printStackTrace();
        }
        return statisticsMap;
    }

    /**
     * Executes the statistics SQL and collects the non-null values as value_0, value_1, ...
     */
    public static JSONObject getStatisticalValues(final Map<String, Object> statisticsMap, final Map<String, String> inputValues) {
        JSONObject valueList = new JSONObject();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String sqlString = (String)statisticsMap.get("sqlString");
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            statement = connection.createStatement();
            // The input values go to QueryUtil.executeQuery together with the SQL built by
            // setStatisticsSQLString.
            resultSet = QueryUtil.executeQuery("Execute Query", connection, sqlString, inputValues, statement);
            ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
            int columnCount = resultSetMetaData.getColumnCount();
            // j counts across all rows and columns and skips nulls, so a 2-row, 3-column result
            // with one null cell yields value_0 to value_4, with later values shifted down.
            int j=0;
            while(resultSet.next()){
                for(int i=1;i<=columnCount;i++){
                    Object value = resultSet.getObject(i);
                    if(value!=null){
                        valueList.put("value_"+j++, value);
                    }
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // Runs after a failure too, so the connection goes back even when the query throws.
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return valueList;
    }

    /**
     * Maps each custom view id to the ids of its statistics rows.
     */
    public static Map<Long, List<Long>> getStatisticsIdList(final DataObject dataObject, final List<Map<String, Object>> cvIdList) {
        final Map<Long, List<Long>> cvStatisticsMap = new HashMap<>();
        for(final Map<String,Object> cvMap : cvIdList){
            // Each entry's "cvID" key gives the view id.
            Long cvId = (Long)cvMap.get("cvID");
            List<Long> statisticsIdList= new ArrayList<>();
            try {
                final Criteria c = new Criteria(Column.getColumn("StatisticsTable", "CV_ID"), cvId, QueryConstants.EQUAL);
                // With no StatisticsTable rows, no view gets an entry; otherwise each view gets a
                // list, empty when no row matches, and a repeated cvID simply puts an equal list
                // again.
                if(dataObject.size("StatisticsTable") > 0){
                    final Iterator<Row> it = dataObject.getRows("StatisticsTable", c);
                    while (it.hasNext()) {
                        final Row statisticsRow = it.next();
                        statisticsIdList.add((Long) statisticsRow.get("STATISTICS_ID"));
                    }
                    cvStatisticsMap.put(cvId,statisticsIdList);
                }
            }catch (final DataAccessException e) {
                e.printStackTrace();
            }
        }
        return cvStatisticsMap;
    }
}
