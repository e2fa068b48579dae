/*
 * Builds organization mail-traffic summaries for one organization over a date range, either from a
 * search index or from the OrgSummaryTraf table. Each public method first checks
 * ESManager.isESEnabled(): when enabled it builds ColumnConfiguration aggregations plus a Criteria
 * of organization, date range and business-hours filters for ESQueryAPI; otherwise it builds SQL
 * text, stores the date values in the caller's inputValues under "parameterizedTable" and runs it
 * through QueryUtil. Results come back as a string map of totals, a map of min/max/average
 * statistics, or JSON chart models. Exceptions are printed and swallowed, so callers get partial
 * or empty results rather than errors.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.sql.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless static helpers. Methods that take an inputValues map require it to be non-null and
 * mutable, because they may add a "parameterizedTable" entry to it and, on the SQL path with both
 * dates given, overwrite that entry with the date placeholders.
 */
public class OrgTrafficSummaryUtil
{
	/**
	 * ESManager singleton captured once when the class loads; the methods below query
	 * ESManager.getInstance() directly for the enabled check.
	 */
	private static ESManager esManager = ESManager.getInstance();

    /**
     * Returns twelve traffic figures (total, internal and external message counts and volumes,
     * sent and received) as strings keyed by column name. Volumes are in megabytes with up to
     * three decimals. When no data matches, every key maps to "0"; when an exception is thrown
     * before that fallback runs, the method returns null.
     */
    public static HashMap<String, String> getOrganizationSummaryMap(String orgID,String fromValue,String toValue,String businessHoursQuery, Map<String, String> inputValues)
    {
    	HashMap<String,String> organizationTrafficMap  = null;
		Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;   
    	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
    		
    	try
        {
    		// Ensures a JSON object string exists under "parameterizedTable" so the JSONObject
    		// constructor below never receives null; an existing table is kept and extended rather
    		// than replaced.
    		if(!inputValues.containsKey("parameterizedTable")) {
    			inputValues.put("parameterizedTable", new JSONObject().toString());
    		}
    		JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
    		
    		// Index path: the twelve sums are computed by the composite aggregation, and the
    		// volume columns carry an expression over _value that divides by 1024*1024 and keeps
    		// three decimals, matching the ROUND(...,3) megabyte scaling done by the SQL path.
    		if(ESManager.getInstance().isESEnabled()){
    			
    			//Configure the count column based on which the traffic is to be categorized and return
    			ColumnConfiguration noOfMsgSent = new ColumnConfiguration("SUM(NO_OF_MSGS_SENT)","NO_OF_MSGS_SENT", true , null);
    			ColumnConfiguration volOfMsgSent = new ColumnConfiguration("SUM(VOL_OF_MSGS_SENT)","VOL_OF_MSGS_SENT", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
    			ColumnConfiguration noOfIntMsgSent = new ColumnConfiguration("SUM(NO_OF_INT_MSGS_SENT)","NO_OF_INT_MSGS_SENT", true , null);
    			ColumnConfiguration volOfIntMsgSent = new ColumnConfiguration("SUM(VOL_OF_INT_MSGS_SENT)","VOL_OF_INT_MSGS_SENT", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
    			ColumnConfiguration noOfExtMsgSent = new ColumnConfiguration("SUM(NO_OF_EXT_MSGS_SENT)","NO_OF_EXT_MSGS_SENT", true , null);
    			ColumnConfiguration volOfExtMsgSent = new ColumnConfiguration("SUM(VOL_OF_EXT_MSGS_SENT)","VOL_OF_EXT_MSGS_SENT", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
    			ColumnConfiguration noOfMsgRcvd = new ColumnConfiguration("SUM(NO_OF_MSGS_RCVD)","NO_OF_MSGS_RCVD", true , null);
    			ColumnConfiguration volOfMsgRcvd = new ColumnConfiguration("SUM(VOL_OF_MSGS_RCVD)","VOL_OF_MSGS_RCVD", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
    			ColumnConfiguration noOfIntMsgRcvd = new ColumnConfiguration("SUM(NO_OF_INT_MSGS_RCVD)","NO_OF_INT_MSGS_RCVD", true , null);
    			ColumnConfiguration volOfIntMsgRcvd = new ColumnConfiguration("SUM(VOL_OF_INT_MSGS_RCVD)","VOL_OF_INT_MSGS_RCVD", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
    			ColumnConfiguration noOfExtMsgRcvd = new ColumnConfiguration("SUM(NO_OF_EXT_MSGS_RCVD)","NO_OF_EXT_MSGS_RCVD", true , null);
    			ColumnConfiguration volOfExtMsgRcvd = new ColumnConfiguration("SUM(VOL_OF_EXT_MSGS_RCVD)","VOL_OF_EXT_MSGS_RCVD", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");

    			// Anonymous ArrayList subclass whose initializer adds the six count columns before
    			// the six volume columns; it captures the effectively final locals above.
    			List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>() {{
    				add(noOfMsgSent);
    				add(noOfIntMsgSent);
    				add(noOfExtMsgSent);
    				add(noOfMsgRcvd);
    				add(noOfIntMsgRcvd);
    				add(noOfExtMsgRcvd);
    				add(volOfMsgSent);
    				add(volOfIntMsgSent);
    				add(volOfExtMsgSent);
    				add(volOfMsgRcvd);
    				add(volOfIntMsgRcvd);
    				add(volOfExtMsgRcvd);
    			}};

    			// Results come back keyed by ORG_ID, which is why that key is stripped from each
    			// result row further down.
    			String indexAggregationOrder = "ORG_ID,TERMS";
    			String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
    			ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

    			// Criteria built here: ORG_ID equal to the given id AND DATE between the range
    			// bounds, followed by one AND clause per business-hours condition.
    			Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgID, QueryConstants.EQUAL);  
    			String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
    			// Converts the "yyyy-MM-dd HH:mm:ss.S" timestamps into the "yyyy-MM-dd'T'HH:mm:ss"
    			// form used for the index DATE range. Unlike the SQL path, no null check is made
    			// on fromValue or toValue here.
    			String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
    			String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
    			orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
    			// The literal "1=1" means no business-hours restriction. Any other value is split
    			// on ";AND;" and each piece is turned into its own Criteria by ESUtils and ANDed
    			// in, so "a;AND;b" adds two clauses.
    			if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")){
    				String[] businessCri = businessHoursQuery.split(";AND;");
    				for(int position = 0; position < businessCri.length; position++) {
    					orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
    				}
    			}
    			Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);

    			if(resultMap != null && resultMap.get("resultList") != null) {
    				// A fresh result map is created for each result row, so if several rows came
    				// back only the last row's values would be returned; the ORG_ID filter
    				// normally yields a single row.
    				for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
    				{
    					organizationTrafficMap  = new HashMap<String,String>();
    					// The copy is worked on so that removing ORG_ID does not modify the map
    					// held in resultMap.
    					Hashtable<String,Object> hashtable =  new Hashtable<String,Object>(map);
    					hashtable.remove("ORG_ID");
    					
    					for (Map.Entry<String, Object> keyVal : hashtable.entrySet()) {
    					    if (keyVal.getValue() instanceof Double) {
    					    	// Whole-number doubles are written without a fraction: 42.0 has
    					    	// equal ceil and floor and becomes "42" through intValue(), while
    					    	// 3.5 goes to the formatting branch.
    					    	if(Math.ceil((Double) keyVal.getValue()) == Math.floor((Double) keyVal.getValue())) {
        					    	organizationTrafficMap.put(keyVal.getKey(), ((Double) keyVal.getValue()).intValue()+"");
        					    }else {
        					    	// Fractional values are cut to at most three decimals, for
        					    	// example 1.23456 becomes "1.235", and the parse/toString
        					    	// round trip drops trailing zeros so 2.5000 prints as "2.5".
        					    	DecimalFormat decimalFormat = new DecimalFormat("#.###");
        					    	Double val = Double.parseDouble(decimalFormat.format(keyVal.getValue()));
        					    	organizationTrafficMap.put(keyVal.getKey(),val.toString());
        					    }
    					    }else {
    					    	organizationTrafficMap.put(keyVal.getKey(),keyVal.getValue().toString());
    					    }
    					}
    				}
    			}
    		}else{
    			// SQL path: the connection, statement and result set declared at method scope are
    			// released in the finally block.
    			connection = RelationalAPI.getInstance().getConnection();
    			statement = connection.createStatement();
    			// A non-numeric orgID throws NumberFormatException here; the catch below swallows
    			// it and the method returns null because the zero fallback is never reached.
    			Long organizationID =  new Long(orgID);
    			// Total counts and volumes are summed from their internal and external parts in
    			// SQL. Each volume sum is divided by 1024.0*1024.0 for megabytes, rounded to three
    			// places and wrapped by the dialect-specific convertToDecimal and concatNumeric
    			// helpers from QueryGenerator.
    			StringBuffer sqlQueryBuf =new StringBuffer  ("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT, "+ 
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)")+ "),3)")+" AS VOL_OF_MSGS_SENT, "+ 
    					" (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD, "+ 
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)")+ "),3)")+" AS VOL_OF_MSGS_RCVD,  SUM(NO_OF_INT_MSGS_SENT) AS "+ 
    					" NO_OF_INT_MSGS_SENT, SUM(NO_OF_EXT_MSGS_SENT) AS NO_OF_EXT_MSGS_SENT,"+ 
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT)/(1024.0*1024.0)")+"),3)")+" AS VOL_OF_INT_MSGS_SENT,"+
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)")+"),3)")+" AS VOL_OF_EXT_MSGS_SENT, SUM(NO_OF_INT_MSGS_RCVD) AS NO_OF_INT_MSGS_RCVD, SUM(NO_OF_EXT_MSGS_RCVD) AS NO_OF_EXT_MSGS_RCVD,"+
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD)/(1024.0*1024.0)")+"),3)")+" AS VOL_OF_INT_MSGS_RCVD,"+
    					queryGenerator.convertToDecimal(" ROUND(("+ queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)")+"),3)")+" AS VOL_OF_EXT_MSGS_RCVD FROM OrgSummaryTraf WHERE ORG_ID="+ organizationID);

    			// The date range is only filtered when both bounds are given; the values go into
    			// the parameterizedTable with a "Date" type, and QueryUtil substitutes them for
    			// the $$${FROM}$$ and $$${TO}$$ markers. The updated table is written back into
    			// the caller's inputValues.
    			if (fromValue != null && toValue != null) {
    				sqlQueryBuf =   sqlQueryBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
    				parameterizedTable.put("${FROM}", fromValue);
    				parameterizedTable.put("${FROM}_type", "Date");
    				parameterizedTable.put("${TO}", toValue);
    				parameterizedTable.put("${TO}_type", "Date");
    				inputValues.put("parameterizedTable", parameterizedTable.toString());
    			}
    			// businessHoursQuery is always appended as raw SQL after AND, so callers wanting
    			// no restriction must pass a true condition such as "1=1".
    			sqlQueryBuf = sqlQueryBuf.append(" AND " + businessHoursQuery);
    			// Because WHERE fixes a single ORG_ID, grouping by ORG_ID yields at most one row,
    			// which is why only one next() call is made.
    			sqlQueryBuf = sqlQueryBuf.append(" GROUP BY ORG_ID");
    			String sqlQuery = sqlQueryBuf.toString();
    			resultSet = QueryUtil.executeQuery("Execute Query", connection, sqlQuery, inputValues, statement);	
    			// getLong and getDouble return 0 for SQL NULL, so a matched row with null sums
    			// still produces "0" and "0.0" strings instead of null entries.
    			if(resultSet.next())
    			{
    				organizationTrafficMap  = new HashMap<String, String>();
    				organizationTrafficMap.put("NO_OF_MSGS_SENT", Long.valueOf(resultSet.getLong("NO_OF_MSGS_SENT")).toString());
    				organizationTrafficMap.put("VOL_OF_MSGS_SENT", Double.valueOf(resultSet.getDouble("VOL_OF_MSGS_SENT")).toString());
    				organizationTrafficMap.put("NO_OF_MSGS_RCVD", Long.valueOf(resultSet.getLong("NO_OF_MSGS_RCVD")).toString());
    				organizationTrafficMap.put("VOL_OF_MSGS_RCVD", Double.valueOf(resultSet.getDouble("VOL_OF_MSGS_RCVD")).toString());
    				organizationTrafficMap.put("NO_OF_INT_MSGS_SENT", Long.valueOf(resultSet.getLong("NO_OF_INT_MSGS_SENT")).toString());
    				organizationTrafficMap.put("NO_OF_EXT_MSGS_SENT", Long.valueOf(resultSet.getLong("NO_OF_EXT_MSGS_SENT")).toString());
    				organizationTrafficMap.put("VOL_OF_INT_MSGS_SENT", Double.valueOf(resultSet.getDouble("VOL_OF_INT_MSGS_SENT")).toString());
    				organizationTrafficMap.put("VOL_OF_EXT_MSGS_SENT", Double.valueOf(resultSet.getDouble("VOL_OF_EXT_MSGS_SENT")).toString());
    				organizationTrafficMap.put("NO_OF_INT_MSGS_RCVD", Long.valueOf(resultSet.getLong("NO_OF_INT_MSGS_RCVD")).toString());
    				organizationTrafficMap.put("NO_OF_EXT_MSGS_RCVD", Long.valueOf(resultSet.getLong("NO_OF_EXT_MSGS_RCVD")).toString());
    				organizationTrafficMap.put("VOL_OF_INT_MSGS_RCVD", Double.valueOf(resultSet.getDouble("VOL_OF_INT_MSGS_RCVD")).toString());
    				organizationTrafficMap.put("VOL_OF_EXT_MSGS_RCVD", Double.valueOf(resultSet.getDouble("VOL_OF_EXT_MSGS_RCVD")).toString());
    			
    			}
    		}
    		// Covers both the empty index result and the SQL query returning no row, so callers
    		// can read every key without a null check; the zeros are plain "0" even for volume
    		// keys.
    		if(organizationTrafficMap==null)
    		{
    			organizationTrafficMap  = new HashMap<String, String>();
    			organizationTrafficMap.put("NO_OF_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("NO_OF_MSGS_RCVD", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_MSGS_RCVD", "0");//NO I18N
    			organizationTrafficMap.put("NO_OF_INT_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("NO_OF_EXT_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_INT_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_EXT_MSGS_SENT", "0");//NO I18N
    			organizationTrafficMap.put("NO_OF_INT_MSGS_RCVD", "0");//NO I18N
    			organizationTrafficMap.put("NO_OF_EXT_MSGS_RCVD", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_INT_MSGS_RCVD", "0");//NO I18N
    			organizationTrafficMap.put("VOL_OF_EXT_MSGS_RCVD", "0");//NO I18N
    		}
        }
        catch(Exception e)
        {
            // Any failure, including a database error or a bad date string, ends up here; the map
            // built so far, possibly null, is still returned.
            e.printStackTrace();
        }
        finally
        {
            // Runs on both paths; on the index path all three handles are still null.
            DBUtil.safeClose(resultSet, statement, connection);
        }
        return organizationTrafficMap;
    }

    
    /**
     * Builds the pie-chart model for message counts: a "repDataNo" array holding one series whose
     * data is [label, value] pairs for sent and received, plus label, column-name, type and title
     * keys. The whole JSONObject is returned even when the data query fails.
     */
    public static JSONObject getOrganizationNoTrafficGraph(ResourceBundle resourceBundle,Long orgID,Long graphId,String fromValue, String toValue, Map<String, String> inputValues,String businessHoursQuery)
    {
    	JSONObject dataModel = new JSONObject();
		JSONArray repData = new JSONArray();
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		try
		{
			// Same parameterizedTable guarantee as in getOrganizationSummaryMap, so the JSONObject
			// constructor below gets a valid string.
			if(!inputValues.containsKey("parameterizedTable")) {
    			inputValues.put("parameterizedTable", new JSONObject().toString());
    		}
			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));	
			
			if(ESManager.getInstance().isESEnabled()){
				
				//Configure the count column based on which the traffic is to be categorized and return
				ColumnConfiguration noOfMsgSent = new ColumnConfiguration("SUM(NO_OF_MSGS_SENT)","NO_OF_MSGS_SENT", true , null);
				ColumnConfiguration noOfMsgRcvd = new ColumnConfiguration("SUM(NO_OF_MSGS_RCVD)","NO_OF_MSGS_RCVD", true , null);

				// Only the total sent and received sums are needed for this chart; no scaling
				// expression is attached because they are counts.
				List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
				columnConfigurationList.add(noOfMsgSent);
				columnConfigurationList.add(noOfMsgRcvd);

				String indexAggregationOrder = "ORG_ID,TERMS";
				String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
				ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

				Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgID, QueryConstants.EQUAL);  
				String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
				String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
				// Business-hours conditions are handled exactly as in getOrganizationSummaryMap:
				// "1=1" means none, otherwise each ";AND;" piece becomes one criterion.
				if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")){
					String[] businessCri = businessHoursQuery.split(";AND;");
					for(int position = 0; position < businessCri.length; position++) {
						orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
					}
				}

				Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);
				// When the index returns nothing, no series is added and repDataNo stays an empty
				// array.
				if(resultMap != null && resultMap.get("resultList") != null) {
					String xCol ="NO_OF_MSGS_SENT,NO_OF_MSGS_RCVD";//NO I18N
					String xLabel ="erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received";//NO I18N
					String[] cols = xCol.split(",");//NO I18N
					String[] labels = xLabel.split(",");//NO I18N
					JSONArray dataArr = new JSONArray();
					// Each result row contributes two data points, one per entry in cols, so a
					// single row gives [[sentLabel, sentSum], [rcvdLabel, rcvdSum]]. Labels are
					// resource-bundle keys resolved at the same index as the column.
					for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
					{
						map.remove("ORG_ID");
						for(int i=1; i<=cols.length; i++){
							JSONArray arr = new JSONArray();
							arr.put(resourceBundle.getString(labels[i-1]));
							arr.put((Number)map.get(cols[i-1]));
							dataArr.put(arr);
						}
					}
					// Series wrapper expected by the chart: a localized series name, colorByPoint
					// so each slice gets its own colour, and the pairs under "data".
					JSONObject dataObj = new JSONObject();
					dataObj.put("name",resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
					dataObj.put("colorByPoint",true);
					dataObj.put("data", dataArr);//NO I18N
					repData.put(dataObj);
				}

			}else{
				// The two sums are unaliased, so the loop below reads them by position 1 and 2;
				// the cols array only sets the loop count of two and is not used to look values
				// up.
				StringBuffer sqlStringBuf = new StringBuffer ("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)), (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD))"+
					"FROM OrgSummaryTraf WHERE ORG_ID="+ orgID);

				if (fromValue != null && toValue != null) {
					sqlStringBuf =  sqlStringBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
					parameterizedTable.put("${FROM}", fromValue);
    				parameterizedTable.put("${FROM}_type", "Date");
    				parameterizedTable.put("${TO}", toValue);
    				parameterizedTable.put("${TO}_type", "Date");
    				inputValues.put("parameterizedTable", parameterizedTable.toString());
				}
				sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
				sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
				String sqlString = sqlStringBuf.toString();


				// This branch keeps its own try/finally, so a database failure is printed here and
				// the chart metadata below is still added with an empty repDataNo.
				Connection connection=null;
				Statement statement=null;
				ResultSet rs=null;


				try{
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				statement=connection.createStatement();
				rs = QueryUtil.executeQuery("Execute Query", connection, sqlString, inputValues, statement);
				rs.getMetaData();
				String xCol ="NO_OF_INT_MSGS_SENT,NO_OF_EXT_MSGS_SENT";//NO I18N
				String xLabel ="erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received";//NO I18N
				String[] cols = xCol.split(",");//NO I18N
				String[] labels = xLabel.split(",");//NO I18N
				JSONArray dataArr = new JSONArray();

				// GROUP BY ORG_ID with a single ORG_ID gives at most one row, so at most two data
				// points are produced.
				while(rs.next())
				{
					for(int i=1; i<=cols.length; i++){
						JSONArray arr = new JSONArray();
						arr.put(resourceBundle.getString(labels[i-1]));
						// getObject(i) is cast to Number, so a non-numeric column would throw
						// ClassCastException and be swallowed by the inner catch.
						arr.put((Number)rs.getObject(i));
						dataArr.put(arr);
					}
				}
				JSONObject dataObj = new JSONObject();
				dataObj.put("name",resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
				dataObj.put("colorByPoint",true);
				dataObj.put("data", dataArr);//NO I18N
				repData.put(dataObj);
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
						DBUtil.safeClose(rs, statement, connection);
				}
			}

			// These keys are added on both paths. A missing resource key throws
			// MissingResourceException, which the outer catch swallows, leaving only the keys put
			// before it.
			dataModel.put("repDataNo",repData);
			dataModel.put("ylabelNo","");
			// Looks up a single bundle entry whose key is the two label keys joined by a comma.
			dataModel.put("xlabelNo",resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,"+
							"erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received"));
			dataModel.put("GRAPH_COLUMN_NAME_NO","NO_OF_INT_MSGS_SENT,NO_OF_EXT_MSGS_SENT");
			dataModel.put("graphTypeNo","pie3dSummary");
			dataModel.put("graphTitleNo",resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_number_of_messages"));     
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		return dataModel;
    }
    
    /**
     * Volume counterpart of getOrganizationNoTrafficGraph: same chart structure with keys ending
     * in "Vol", but the values are megabyte volumes of sent and received mail.
     */
    public static JSONObject getOrganizationVolTrafficGraph(ResourceBundle resourceBundle,Long orgID,Long graphId, String fromValue, String toValue, Map<String, String> inputValues,String businessHoursQuery)
    {
		JSONObject dataModel = new JSONObject();
		JSONArray repData = new JSONArray();
		try
		{		
			if(!inputValues.containsKey("parameterizedTable")) {
				inputValues.put("parameterizedTable", new JSONObject().toString());
			}
			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));	

			if(ESManager.getInstance().isESEnabled()){
				//Configure the count column based on which the traffic is to be categorized and return
				ColumnConfiguration noOfMsgSent = new ColumnConfiguration("SUM(VOL_OF_MSGS_SENT)","VOL_OF_MSGS_SENT", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
				ColumnConfiguration noOfMsgRcvd = new ColumnConfiguration("SUM(VOL_OF_MSGS_RCVD)","VOL_OF_MSGS_RCVD", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");

				// Both sums carry the megabyte scaling expression, so the chart shows MB values
				// rounded to three decimals.
				List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
				columnConfigurationList.add(noOfMsgSent);
				columnConfigurationList.add(noOfMsgRcvd);

				String indexAggregationOrder = "ORG_ID,TERMS";
				String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
				ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

				Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgID, QueryConstants.EQUAL);  
				String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
				String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
				// "1=1" again means no business-hours filter; other values are split on ";AND;"
				// into separate criteria.
				if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")) {
					String[] businessCri = businessHoursQuery.split(";AND;");
					for(int position = 0; position < businessCri.length; position++) {
						orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
					}
				}

				Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);
				if(resultMap != null && resultMap.get("resultList") != null) {
					String xCol ="VOL_OF_MSGS_SENT,VOL_OF_MSGS_RCVD";//NO I18N
					String xLabel ="erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB";//NO I18N
					String[] cols = xCol.split(",");//NO I18N
					String[] labels = xLabel.split(",");//NO I18N
					JSONArray dataArr = new JSONArray();
					for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
					{
						map.remove("ORG_ID");
						for(int i=1; i<=cols.length; i++){
							JSONArray arr = new JSONArray();
							arr.put(resourceBundle.getString(labels[i-1]));
							// Double values are re-rounded to three decimals, for example 12.34567
							// becomes 12.346; other numeric types are added unchanged.
							if(map.get(cols[i-1]) instanceof Double) {
								DecimalFormat decimalFormat = new DecimalFormat("#.###");
								Double val = Double.parseDouble(decimalFormat.format(map.get(cols[i-1])));
								arr.put(val);
							}else {
								arr.put((Number)map.get(cols[i-1]));
							}
							dataArr.put(arr);
						}
					}
					JSONObject dataObj = new JSONObject();
					dataObj.put("name",resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
					dataObj.put("colorByPoint",true);
					dataObj.put("data", dataArr);//NO I18N
					repData.put(dataObj);
				}

			}else{
				QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// Each volume sum is divided by 1024.0*1024.0 and rounded to three decimals,
				// giving unaliased MB columns read by position below.
				StringBuffer sqlStringBuf = new StringBuffer ("SELECT ROUND((SUM(VOL_OF_INT_MSGS_SENT+ VOL_OF_EXT_MSGS_SENT))/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+",3), "+
						"ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD))/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+",3)"+
						"FROM OrgSummaryTraf WHERE ORG_ID="+ orgID);

				// The date placeholders are added only when both bounds are present; otherwise the
				// query covers every date for the organization.
				if (fromValue != null && toValue != null) {
					sqlStringBuf = sqlStringBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
					parameterizedTable.put("${FROM}", fromValue);
    				parameterizedTable.put("${FROM}_type", "Date");
    				parameterizedTable.put("${TO}", toValue);
    				parameterizedTable.put("${TO}_type", "Date");
    				inputValues.put("parameterizedTable", parameterizedTable.toString());
				}
				sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
				sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
				String sqlString = sqlStringBuf.toString();


				Connection connection=null;
				Statement statement=null;
				ResultSet rs=null;


				// Local database handles are closed by this inner finally, independently of the
				// outer try that fills in the metadata keys.
				try{		
					RelationalAPI relAPI = RelationalAPI.getInstance();
					connection = relAPI.getConnection();
					statement=connection.createStatement();
					rs = QueryUtil.executeQuery("Execute Query", connection, sqlString, inputValues, statement);
					rs.getMetaData();

					String xCol ="VOL_OF_INT_MSGS_SENT,VOL_OF_EXT_MSGS_SENT";//NO I18N
					String xLabel ="erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB";//NO I18N
					String[] cols = xCol.split(",");//NO I18N
					String[] labels = xLabel.split(",");//NO I18N
					JSONArray dataArr = new JSONArray();

					while(rs.next())
					{
						for(int i=1; i<=cols.length; i++){
							JSONArray arr = new JSONArray();
							arr.put(resourceBundle.getString(labels[i-1]));
							// Column 1 holds the sent volume and column 2 the received volume,
							// matching the two label keys in order.
							arr.put((Number)rs.getObject(i));
							dataArr.put(arr);
						}

					}
					JSONObject dataObj = new JSONObject();
					dataObj.put("name",resourceBundle.getString("erp.AccountMgmt2k8Parser.Value"));
					dataObj.put("colorByPoint",true);
					dataObj.put("data", dataArr);//NO I18N
					repData.put(dataObj);
				}catch(Exception ex){

					ex.printStackTrace();

				}finally{
					DBUtil.safeClose(rs, statement, connection);
				}
			}

			// Metadata mirrors the count chart with "Vol" suffixes; the title key points at the
			// total-volume-in-MB text.
			dataModel.put("repDataVol",repData);
			dataModel.put("ylabelVol","");
			dataModel.put("xlabelVol", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB"));
			dataModel.put("GRAPH_COLUMN_NAME_VOL","VOL_OF_INT_MSGS_SENT,VOL_OF_EXT_MSGS_SENT");
			dataModel.put("graphTypeVol","pie3dSummary");
			dataModel.put("graphTitleVol",resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_volume_of_messages_MB"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		return dataModel;
    }
    

    /**
     * Returns minimum, maximum and average message counts and volumes for the organization, plus a
     * "Granularity" label when a time bucket size was chosen. On the index path all values are
     * strings with at most two decimals; on the SQL path they are the raw JDBC objects. An empty
     * map means no data or a swallowed error.
     */
    public static Map<String, Object> getOrgStatistics(String orgID,String fromValue, String toValue, String queryTimeZone, String businessHoursQuery, Map<String, String> inputValues){
    	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
    	Map<String, Object> orgStatisticsMap = new HashMap<String, Object>();
    	Connection connection = null;
    	Statement statement = null;
    	ResultSet resultSet = null;   
    	String statGranularity = null;
    	Long averagePeriod = 0L;
    	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
    	
    	try{
    		if(!inputValues.containsKey("parameterizedTable")) {
    			inputValues.put("parameterizedTable", new JSONObject().toString());
    		}
    		// A connection is opened before the index/SQL branch, so it is taken even when the
    		// index path is used, and released in the finally block.
    		connection = RelationalAPI.getInstance().getConnection();
    		statement = connection.createStatement();
    		JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
    		Long organizationID =  new Long(orgID);
    		String groupBy = "";
    		if(fromValue != null && toValue != null) {
    			// Timestamp.valueOf needs the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form; any other
    			// text throws IllegalArgumentException and the method returns an empty map.
    			Timestamp from = Timestamp.valueOf(fromValue);
    			Timestamp to = Timestamp.valueOf(toValue);
    			// Whole-second difference between the bounds; dividing each millisecond value by
    			// 1000 before subtracting drops sub-second parts.
    			double difference = ((to.getTime()/1000) - (from.getTime()/1000));
    			// Ranges up to two days (172800 seconds) are bucketed per hour in the caller's
    			// time zone. Example: a range of 86399 seconds gives ceil(86399/3600.0) = 24
    			// hourly periods.
    			if(difference >= 0 && difference <= (86400 * 2)){ //Between 0 to 2 days
    				String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);//NO I18N
    				groupBy = new String(queryGenerator.getDate(convertedTime) +","+ queryGenerator.getHour(convertedTime));
    				statGranularity = new String(resourceBundle.getString("erp.report.common.drop_down_text_hourly"));
    				averagePeriod = (long) Math.ceil(difference/3600.0);
    			}else if(difference > (86400 * 2)){
    				String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);//NO I18N
    				groupBy = new String(queryGenerator.getDate(convertedTime));
    				statGranularity = new String(resourceBundle.getString("erp.report.common.drop_down_text_daily"));
    				averagePeriod = (long) Math.ceil(difference/86400.0);
    			}
    		}
    		
    		if(ESManager.getInstance().isESEnabled()){
    			// Guards the AVG division below against zero when dates were missing or reversed;
    			// the averages then equal the plain sums.
    			if(averagePeriod == 0){
    				averagePeriod = 1L;
    			}
    			
    			//Configure the count column based on which the traffic is to be categorized and return
    			ColumnConfiguration minNoOfMsgsSent = new ColumnConfiguration("MIN(NO_OF_MSGS_SENT)","MIN_NO_OF_MSGS_SENT", true , null);
    			ColumnConfiguration maxNoOfMsgsSent = new ColumnConfiguration("MAX(NO_OF_MSGS_SENT)","MAX_NO_OF_MSGS_SENT", true , null);
    			// The AVG columns are aggregated as SUMs here and turned into averages afterwards
    			// by dividing by averagePeriod.
    			ColumnConfiguration avgNoOfMsgsSent = new ColumnConfiguration("SUM(NO_OF_MSGS_SENT)","AVG_NO_OF_MSGS_SENT", true , null);
    			ColumnConfiguration minNoOfMsgsRcvd = new ColumnConfiguration("MIN(NO_OF_MSGS_RCVD)","MIN_NO_OF_MSGS_RCVD", true , null);
    			ColumnConfiguration maxNoOfMsgsRcvd = new ColumnConfiguration("MAX(NO_OF_MSGS_RCVD)","MAX_NO_OF_MSGS_RCVD", true , null);
    			ColumnConfiguration avgNoOfMsgsRcvd = new ColumnConfiguration("SUM(NO_OF_MSGS_RCVD)","AVG_NO_OF_MSGS_RCVD", true , null);
    			// Volume statistics are scaled to megabytes by the _value/(1024*1024) expression,
    			// with no rounding at this stage.
    			ColumnConfiguration minVolOfMsgsSent = new ColumnConfiguration("MIN(VOL_OF_MSGS_SENT)","MIN_VOL_OF_MSGS_SENT", true , "_value/(1024*1024)");
    			ColumnConfiguration maxVolOfMsgsSent = new ColumnConfiguration("MAX(VOL_OF_MSGS_SENT)","MAX_VOL_OF_MSGS_SENT", true , "_value/(1024*1024)");
    			ColumnConfiguration avgVolOfMsgsSent = new ColumnConfiguration("SUM(VOL_OF_MSGS_SENT)","AVG_VOL_OF_MSGS_SENT", true , "_value/(1024*1024)");
    			ColumnConfiguration minVolOfMsgsRcvd = new ColumnConfiguration("MIN(VOL_OF_MSGS_RCVD)","MIN_VOL_OF_MSGS_RCVD", true , "_value/(1024*1024)");
    			ColumnConfiguration maxVolOfMsgsRcvd = new ColumnConfiguration("MAX(VOL_OF_MSGS_RCVD)","MAX_VOL_OF_MSGS_RCVD", true , "_value/(1024*1024)");
    			ColumnConfiguration avgVolOfMsgsRcvd = new ColumnConfiguration("SUM(VOL_OF_MSGS_RCVD)","AVG_VOL_OF_MSGS_RCVD", true , "_value/(1024*1024)");

    			List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
    			columnConfigurationList.add(minNoOfMsgsSent);
    			columnConfigurationList.add(minNoOfMsgsRcvd);
    			columnConfigurationList.add(minVolOfMsgsSent);
    			columnConfigurationList.add(minVolOfMsgsRcvd);
    			columnConfigurationList.add(maxNoOfMsgsSent);
    			columnConfigurationList.add(maxNoOfMsgsRcvd);
    			columnConfigurationList.add(maxVolOfMsgsSent);
    			columnConfigurationList.add(maxVolOfMsgsRcvd);
    			columnConfigurationList.add(avgNoOfMsgsSent);
    			columnConfigurationList.add(avgNoOfMsgsRcvd);
    			columnConfigurationList.add(avgVolOfMsgsSent);
    			columnConfigurationList.add(avgVolOfMsgsRcvd);

    			String indexAggregationOrder = "ORG_ID,TERMS";
    			String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
    			ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

    			Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), organizationID, QueryConstants.EQUAL);  
    			String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
    			String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
    			String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");

    			orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
    			if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")) {
    				String[] businessCri = businessHoursQuery.split(";AND;");
    				for(int position = 0; position < businessCri.length; position++) {
    					orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
    				}
    			}
    			
    			Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);

    			if(resultMap != null && resultMap.get("resultList") != null) {
    				for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
    				{
    					map.remove("ORG_ID");
    					// Every aggregated value is parsed as a double; keys containing "AVG" are
    					// divided by the period count. Example: AVG_NO_OF_MSGS_SENT with a sum of
    					// 480 over 24 hourly periods becomes 20.
    					for (Map.Entry<String, Object> fields : map.entrySet()){
    						String value = fields.getValue().toString();
    						Double val = Double.parseDouble(value);
    					    if(fields.getKey().contains("AVG")){
    					    	val = val/averagePeriod;
    					    }
    					    // Rounds to at most two decimals and stores the result as a string, so
    					    // 3.14159 becomes "3.14" and 20.0 becomes "20".
    					    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    				    	value = decimalFormat.format(val);
    				    	orgStatisticsMap.put(fields.getKey(), value);
    					
    					}
    				}
    			}
    			
    		}else{
    			// The inner query totals counts and MB volumes per group, and the outer query
    			// takes MIN, MAX and AVG across those groups. Averages are rounded to two places,
    			// the subquery volumes to three.
    			StringBuffer sqlQueryBuf = new StringBuffer("SELECT MIN(NO_OF_MSGS_SENT) AS MIN_NO_OF_MSGS_SENT,MAX(NO_OF_MSGS_SENT) AS MAX_NO_OF_MSGS_SENT,ROUND((AVG(NO_OF_MSGS_SENT)),2) AS AVG_NO_OF_MSGS_SENT,"
    					+ "MIN(NO_OF_MSGS_RCVD) AS MIN_NO_OF_MSGS_RCVD,MAX(NO_OF_MSGS_RCVD) AS MAX_NO_OF_MSGS_RCVD,ROUND((AVG(NO_OF_MSGS_RCVD)),2) AS AVG_NO_OF_MSGS_RCVD,"
    					+queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_SENT)") +" AS MIN_VOL_OF_MSGS_SENT,"+queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_SENT)") +" AS MAX_VOL_OF_MSGS_SENT,"
    					+queryGenerator.convertToDecimal("ROUND((AVG(VOL_OF_MSGS_SENT)),2)") + " AS AVG_VOL_OF_MSGS_SENT,"+queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_RCVD)") +" AS MIN_VOL_OF_MSGS_RCVD,"
    					+queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_RCVD)") +" AS MAX_VOL_OF_MSGS_RCVD,"+queryGenerator.convertToDecimal("ROUND((AVG(VOL_OF_MSGS_RCVD)),2)")+" AS AVG_VOL_OF_MSGS_RCVD "
    					+ "FROM (SELECT(SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT,  ROUND((SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+"),3) AS VOL_OF_MSGS_SENT,"+
    					"  (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD,  ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+"),3) AS VOL_OF_MSGS_RCVD"+
    					" FROM OrgSummaryTraf WHERE ORG_ID="+ organizationID);

    			if (fromValue != null && toValue != null) {
    				sqlQueryBuf =   sqlQueryBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
    				parameterizedTable.put("${FROM}", fromValue);
    				parameterizedTable.put("${FROM}_type", "Date");
    				parameterizedTable.put("${TO}", toValue);
    				parameterizedTable.put("${TO}_type", "Date");
    				inputValues.put("parameterizedTable", parameterizedTable.toString());
    			}
    			sqlQueryBuf = sqlQueryBuf.append(" AND " + businessHoursQuery);
    			// The grouping is ORG_ID plus the hourly or daily bucket expression chosen above;
    			// with no bucket there is one group, so MIN, MAX and AVG all equal the range
    			// total.
    			sqlQueryBuf = sqlQueryBuf.append(" GROUP BY ORG_ID" + (groupBy.length() > 0 ? "," + groupBy : "") + ") AS OrgStatisticsSubQuery");
    			String sqlQuery = sqlQueryBuf.toString();
    			resultSet = QueryUtil.executeQuery("Execute Query", connection, sqlQuery, inputValues, statement);	
    			if(resultSet.next())
    			{
    				Object value = resultSet.getObject("MIN_NO_OF_MSGS_SENT");
    				// Aggregates over zero groups still return one row of NULLs; checking
    				// MIN_NO_OF_MSGS_SENT leaves the map empty in that case.
    				if(value != null)
    				{
    				orgStatisticsMap.put("MIN_NO_OF_MSGS_SENT", value);
    				orgStatisticsMap.put("MAX_NO_OF_MSGS_SENT", resultSet.getObject("MAX_NO_OF_MSGS_SENT"));
    				orgStatisticsMap.put("AVG_NO_OF_MSGS_SENT", resultSet.getObject("AVG_NO_OF_MSGS_SENT"));
    				orgStatisticsMap.put("MIN_NO_OF_MSGS_RCVD", resultSet.getObject("MIN_NO_OF_MSGS_RCVD"));
    				orgStatisticsMap.put("MAX_NO_OF_MSGS_RCVD", resultSet.getObject("MAX_NO_OF_MSGS_RCVD"));
    				orgStatisticsMap.put("AVG_NO_OF_MSGS_RCVD", resultSet.getObject("AVG_NO_OF_MSGS_RCVD"));
    				orgStatisticsMap.put("MIN_VOL_OF_MSGS_SENT", resultSet.getObject("MIN_VOL_OF_MSGS_SENT"));
    				orgStatisticsMap.put("MAX_VOL_OF_MSGS_SENT", resultSet.getObject("MAX_VOL_OF_MSGS_SENT"));
    				orgStatisticsMap.put("AVG_VOL_OF_MSGS_SENT", resultSet.getObject("AVG_VOL_OF_MSGS_SENT"));
    				orgStatisticsMap.put("MIN_VOL_OF_MSGS_RCVD", resultSet.getObject("MIN_VOL_OF_MSGS_RCVD"));
    				orgStatisticsMap.put("MAX_VOL_OF_MSGS_RCVD", resultSet.getObject("MAX_VOL_OF_MSGS_RCVD"));
    				orgStatisticsMap.put("AVG_VOL_OF_MSGS_RCVD", resultSet.getObject("AVG_VOL_OF_MSGS_RCVD"));
    				}
    			}
    		}
    		// Granularity is added only when statistics were found and a bucket size was chosen,
    		// so an empty map stays empty.
    		if(!orgStatisticsMap.isEmpty() && statGranularity != null){
    			orgStatisticsMap.put("Granularity",statGranularity);
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		DBUtil.safeClose(resultSet, statement, connection);
    	}

    	return orgStatisticsMap;
    	
    }
    /**
     * Home-page variant of the count chart: returns {"COLUMNS":["Mail Type","Count"],
     * "ROWS":[...]} with one row object for sent and one for received. It uses the default
     * resource bundle and builds its own parameter map instead of taking one from the caller.
     */
    public static JSONObject getOrganizationNoTrafficGraphHome(Long orgID, String fromValue, String toValue,String businessHoursQuery)
    {
		JSONObject repData = new JSONObject();
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		try
		{
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			if(ESManager.getInstance().isESEnabled()){
				//Configure the count column based on which the traffic is to be categorized and return
				ColumnConfiguration noOfMsgSent = new ColumnConfiguration("SUM(NO_OF_MSGS_SENT)","NO_OF_MSGS_SENT", true , null);
				ColumnConfiguration noOfMsgRcvd = new ColumnConfiguration("SUM(NO_OF_MSGS_RCVD)","NO_OF_MSGS_RCVD", true , null);

				List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
				columnConfigurationList.add(noOfMsgSent);
				columnConfigurationList.add(noOfMsgRcvd);

				String indexAggregationOrder = "ORG_ID,TERMS";
				String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
				ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

				Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgID, QueryConstants.EQUAL);  
				String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
				String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
				if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")){
					String[] businessCri = businessHoursQuery.split(";AND;");
					for(int position = 0; position < businessCri.length; position++) {
						orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
					}
				}

				Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);

				if(resultMap != null && resultMap.get("resultList") != null) {
					// Column headers double as the row-object keys, so every row has a localized
					// "Mail Type" label and a raw "Count" value.
					JSONArray columns = new JSONArray();
					JSONArray rows = new JSONArray();
					columns.put("Mail Type");
					columns.put("Count");
					// The counts are put into the row objects as returned by the aggregation,
					// without any formatting.
					for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
					{
						map.remove("ORG_ID");
						JSONObject rowJsonObject = new JSONObject();
						Object value = map.get("NO_OF_MSGS_SENT");
						rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent"));
						rowJsonObject.put("Count", value);
						rows.put(rowJsonObject);
						rowJsonObject = new JSONObject();
						value = map.get("NO_OF_MSGS_RCVD");
						rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received"));
						rowJsonObject.put("Count", value);
						rows.put(rowJsonObject);
					}
					repData.put("COLUMNS", columns);//NO I18N
					repData.put("ROWS", rows);//NO I18N				
				}

			}else{	
				// Sums are aliased NO_SENT and NO_RCVD but read by position below, so the select
				// order must stay sent then received.
				StringBuffer sqlStringBuf = new StringBuffer ("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_SENT , (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_RCVD FROM OrgSummaryTraf WHERE ORG_ID="+ orgID);
				// A private map is used here, so nothing is written back to any caller state.
				Map<String, String> inputValues = new HashMap<String, String>();
				JSONObject parameterizedTable = new JSONObject();
				if (fromValue != null && toValue != null) {
					sqlStringBuf =   sqlStringBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
					parameterizedTable.put("${FROM}", fromValue);
					parameterizedTable.put("${FROM}_type", "Date");
					parameterizedTable.put("${TO}", toValue);
					parameterizedTable.put("${TO}_type", "Date");
				}
				// The parameter table is stored even when empty, because the query is run through
				// QueryUtil in either case.
				inputValues.put("parameterizedTable", parameterizedTable.toString());
				sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
				sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
				String sqlString = sqlStringBuf.toString();


				Connection connection=null;
				Statement statement=null;
				ResultSet rs=null;


				try{
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				statement=connection.createStatement();
				rs = QueryUtil.executeQuery("Execute Query", connection, sqlString, inputValues, statement);
				ResultSetMetaData rspmd = rs.getMetaData();
				rspmd.getColumnCount();			
				JSONArray columns = new JSONArray();
				JSONArray rows = new JSONArray();
				columns.put("Mail Type");
				columns.put("Count");
				// At most one row is expected, giving two row objects; with no matching data ROWS
				// is an empty array while COLUMNS is still set.
				while(rs.next())
				{					
					JSONObject rowJsonObject = new JSONObject();
					rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent"));
					rowJsonObject.put("Count", rs.getObject(1));
					rows.put(rowJsonObject);
					rowJsonObject = new JSONObject();
					rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received"));
					rowJsonObject.put("Count", rs.getObject(2));
					rows.put(rowJsonObject);
				}
				repData.put("COLUMNS", columns);//NO I18N
				repData.put("ROWS", rows);//NO I18N
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
						// A failure inside this block is printed and leaves repData empty or
						// without ROWS, since COLUMNS and ROWS are put only after the loop.
						DBUtil.safeClose(rs, statement, connection);
				}

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		return repData;
    }
    /**
     * Home-page variant of the volume chart: returns COLUMNS ["Mail Type","Volume of Message"] and
     * one row per direction with MB values. On the index path values are rounded to two decimals;
     * on the SQL path to three.
     */
    public static JSONObject getOrganizationVolTrafficGraphHome(Long orgID, String fromValue, String toValue,String businessHoursQuery)
    {		
		JSONObject repData = new JSONObject();
		try
		{
			
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			if(ESManager.getInstance().isESEnabled()){
				//Configure the count column based on which the traffic is to be categorized and return
				ColumnConfiguration noOfMsgSent = new ColumnConfiguration("SUM(VOL_OF_MSGS_SENT)","VOL_OF_MSGS_SENT", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");
				ColumnConfiguration noOfMsgRcvd = new ColumnConfiguration("SUM(VOL_OF_MSGS_RCVD)","VOL_OF_MSGS_RCVD", true , "Double.parseDouble(new DecimalFormat('#.###').format(_value/(1024*1024)))");

				List <ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
				columnConfigurationList.add(noOfMsgSent);
				columnConfigurationList.add(noOfMsgRcvd);

				String indexAggregationOrder = "ORG_ID,TERMS";
				String indexName = ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName();
				ESQuery esQuery = new ESQuery(indexName,indexAggregationOrder);	

				Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgID, QueryConstants.EQUAL);  
				String dateFormat = "yyyy-MM-dd HH:mm:ss.S";
				String fromDate = TimeUtil.changeDateTimeFormat(fromValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");
				String toDate = TimeUtil.changeDateTimeFormat(toValue, dateFormat, "yyyy-MM-dd'T'HH:mm:ss");

				orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "DATE"), new String[] {fromDate, toDate}, QueryConstants.BETWEEN));
				if(businessHoursQuery != null && !businessHoursQuery.equalsIgnoreCase("1=1")){
					String[] businessCri = businessHoursQuery.split(";AND;");
					for(int position = 0; position < businessCri.length; position++) {
						orgCrit = orgCrit.and(ESUtils.getCriteria(businessCri[position]));
					}
				}

				Map<String, Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCrit, 1, 1, null, null);

				if(resultMap != null && resultMap.get("resultList") != null) {
					JSONArray columns = new JSONArray();
					JSONArray rows = new JSONArray();
					columns.put("Mail Type");
					columns.put("Volume of Message");
					// The result maps are changed in place, since ORG_ID is removed directly from
					// the list entries.
					for(HashMap<String,Object> map : (List<HashMap<String,Object>>) resultMap.get("resultList"))
					{
						map.remove("ORG_ID");
						JSONObject rowJsonObject = new JSONObject();
						// The index value, already rounded to three decimals, is rounded again to
						// two and parsed back to a double. Example: 12.346 becomes "12.35" and
						// then 12.35.
						String value = map.get("VOL_OF_MSGS_SENT").toString();
						Double val = Double.parseDouble(value);
						DecimalFormat decimalFormat = new DecimalFormat("#.##");
						value = decimalFormat.format(val);
						rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB"));
						rowJsonObject.put("Volume of Message", Double.parseDouble(value));
						rows.put(rowJsonObject);
						rowJsonObject = new JSONObject();
						value = map.get("VOL_OF_MSGS_RCVD").toString();
						val = Double.parseDouble(value);
						decimalFormat = new DecimalFormat("#.##");
						value = decimalFormat.format(val);
						rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB"));
						rowJsonObject.put("Volume of Message", Double.parseDouble(value));
						rows.put(rowJsonObject);
					}
					repData.put("COLUMNS", columns);//NO I18N
					repData.put("ROWS", rows);//NO I18N				
				}

			}else{		
				// Volumes are summed from internal and external parts, divided by 1024.0*1024.0
				// and rounded to three decimals as VOL_SENT and VOL_RECEIVED.
				StringBuffer sqlStringBuf = new StringBuffer ("SELECT ROUND((SUM(VOL_OF_INT_MSGS_SENT+ VOL_OF_EXT_MSGS_SENT))/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+",3) AS VOL_SENT, "+
					"ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD))/"+queryGenerator.concatNumeric("(1024.0*1024.0)")+",3) AS VOL_RECEIVED "+
					"FROM OrgSummaryTraf WHERE ORG_ID="+ orgID);
				Map<String, String> inputValues = new HashMap<String, String>();
				JSONObject parameterizedTable = new JSONObject();
				if (fromValue != null && toValue != null) {
					sqlStringBuf =   sqlStringBuf.append(" AND "+ "DATE BETWEEN '$$${FROM}$$' AND '$$${TO}$$' ");
					parameterizedTable.put("${FROM}", fromValue);
					parameterizedTable.put("${FROM}_type", "Date");
					parameterizedTable.put("${TO}", toValue);
					parameterizedTable.put("${TO}_type", "Date");
				}
				inputValues.put("parameterizedTable", parameterizedTable.toString());
				// As in the other SQL paths, businessHoursQuery is appended verbatim after AND, so
				// "1=1" is the no-restriction value.
				sqlStringBuf = sqlStringBuf.append(" AND " + businessHoursQuery);
				sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");
				String sqlString = sqlStringBuf.toString();


				Connection connection=null;
				Statement statement=null;
				ResultSet rs=null;

				try{
				RelationalAPI relAPI = RelationalAPI.getInstance();
				connection = relAPI.getConnection();
				statement=connection.createStatement();
				rs = QueryUtil.executeQuery("Execute Query", connection, sqlString, inputValues, statement);
				ResultSetMetaData rspmd = rs.getMetaData();
				rspmd.getColumnCount();

				JSONArray columns = new JSONArray();
				JSONArray rows = new JSONArray();
				columns.put("Mail Type");
				columns.put("Volume of Message");
				while(rs.next())
				{
				
				JSONObject rowJsonObject = new JSONObject();
				rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB"));
				// Column 1 is VOL_SENT and column 2 is VOL_RECEIVED; the values are put as
				// returned by the driver without re-rounding.
				rowJsonObject.put("Volume of Message", rs.getObject(1));
				rows.put(rowJsonObject);
				rowJsonObject = new JSONObject();
				rowJsonObject.put("Mail Type", resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB"));
				rowJsonObject.put("Volume of Message", rs.getObject(2));
				rows.put(rowJsonObject);
				}
				repData.put("COLUMNS", columns);//NO I18N
				repData.put("ROWS", rows);//NO I18N	
				}catch(Exception ex){

					ex.printStackTrace();

				}finally{
					DBUtil.safeClose(rs, statement, connection);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		} 
		return repData;
    }
    

}
