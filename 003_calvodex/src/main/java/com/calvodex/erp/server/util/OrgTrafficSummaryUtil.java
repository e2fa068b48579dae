/*
 * Reports message traffic totals and statistics for one organization from the OrgSummaryTraf
 * table, optionally limited to a date range. getOrganizationSummaryMap and getOrgStatistics take a
 * connection from RelationalAPI, run a prepared query built with SQL fragments from the factory's
 * QueryGenerator, and copy the result row into a map; both close the result set, statement and
 * connection through DBUtil.safeClose. The two graph methods run no query themselves. They build a
 * SQL string with the dates written inline after toDateLiteral checks them, pass it with display
 * settings to DefaultGraphGenerator, and return the HTML file name it produces. Each method
 * catches and prints its own exceptions instead of throwing them.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 *
 * <p> This class gets the traffic details(for organization traffic summary Report) by querying the database
 * and shows the corresponding graph report.
 */
public class OrgTrafficSummaryUtil {

    /**
     * This method creates a map from the database.
     * @param orgID - String
     * @param fromValue 	- Given start date(Date format).
     * @param toValue 	- 	Give end value(Date format).
     * @return HashMap of elements stored in database.
     */

    public static HashMap<String,String>  getOrganizationSummaryMap(String orgID, String fromValue,String toValue) {

        // Stays null unless the query gets as far as creating a map, so a failure before that
        // point makes the caller receive null rather than the zero-filled map.
        HashMap<String,String> organizationTrafficMap = null;
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
         QueryGenerator queryGenerator=QueryGeneratorFactory.getInstance().getQueryGenerator();
        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            // orgID must parse as a long, or NumberFormatException is thrown, printed below, and
            // the method returns null; the parsed number is concatenated into the SQL rather than
            // bound.
            Long organizationID =new Long(orgID);


            // The totals add the internal and external counters before summing. Each volume is its
            // summed column divided by 1024*1024 and rounded to three decimals, so a sum of
            // 3145728 becomes 3.000. concatNumeric and convertToDecimal wrap those expressions
            // using the QueryGenerator obtained above.
            StringBuffer sqlQueryBuf = new StringBuffer(
                    "SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT, "
                    + queryGenerator.convertToDecimal ( " ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)") + "),3)")
                    + " AS VOL_OF_MSGS_SENT, "
                    + " (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD, "
					+ queryGenerator.convertToDecimal (" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)")
					+ " AS VOL_OF_MSGS_RCVD, "
                    + " SUM(NO_OF_INT_MSGS_SENT) AS  NO_OF_INT_MSGS_SENT,"
                    + " SUM(NO_OF_EXT_MSGS_SENT) AS NO_OF_EXT_MSGS_SENT,"
                  + queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_SENT)/(1024.0*1024.0)") + "),3)")
                    + " AS VOL_OF_INT_MSGS_SENT,"
                    + queryGenerator.convertToDecimal(" ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_SENT)/(1024.0*1024.0)") + "),3)")
                    + " AS VOL_OF_EXT_MSGS_SENT,"
                    + " SUM(NO_OF_INT_MSGS_RCVD) AS NO_OF_INT_MSGS_RCVD,"
                    + " SUM(NO_OF_EXT_MSGS_RCVD) AS NO_OF_EXT_MSGS_RCVD,"
                    + queryGenerator.convertToDecimal( " ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_INT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)") 
                    + " AS VOL_OF_INT_MSGS_RCVD,"
                    + queryGenerator.convertToDecimal( " ROUND((" + queryGenerator.concatNumeric("SUM(VOL_OF_EXT_MSGS_RCVD)/(1024.0*1024.0)") + "),3)") 
                    + " AS VOL_OF_EXT_MSGS_RCVD"
                    + " FROM OrgSummaryTraf"
                    + " WHERE ORG_ID=" +  organizationID);


             // The date filter is added only when both bounds are given; if either is null, the
             // sums cover every row of the organization.
             if( fromValue!=null && toValue!=null)
            {
               			sqlQueryBuf = sqlQueryBuf.append( " AND DATE BETWEEN ? AND ?" );
               }

				sqlQueryBuf  = sqlQueryBuf.append( " GROUP BY ORG_ID");

				String sqlQuery = sqlQueryBuf.toString();

				statement = connection.prepareStatement(sqlQuery);
				// This condition must match the one above, because the two placeholders exist only
				// when that clause was appended. Binding them without it would make JDBC reject
				// the parameter index. Dates are bound as strings, so their format must be one the
				// database accepts for the DATE column.
				if( fromValue!=null && toValue!=null)
				{
					statement.setString(1, fromValue);
					statement.setString(2, toValue);
				}
				resultSet = statement.executeQuery();
				 // The WHERE fixes ORG_ID and the query groups by ORG_ID, so there is at most one
				 // row; no row means no traffic for the organization in the range.
				 if(resultSet.next())
				{
					organizationTrafficMap= new HashMap<String,String>();
					// Values are stored as text: counts pass through Long and volumes through
					// Double, so a volume of 3.000 is stored as "3.0". A NULL sum reads as 0 from
					// getLong and getDouble.
					organizationTrafficMap.put("NO_OF_MSGS_SENT",  (new Long(resultSet.getLong("NO_OF_MSGS_SENT"))).toString());

					organizationTrafficMap.put("VOL_OF_MSGS_SENT",  (new Double(resultSet.getDouble("VOL_OF_MSGS_SENT"))).toString());

					organizationTrafficMap.put("NO_OF_MSGS_RCVD",  (new Long(resultSet.getLong("NO_OF_MSGS_RCVD"))).toString());

					organizationTrafficMap.put("VOL_OF_MSGS_RCVD",  (new Double(resultSet.getDouble("VOL_OF_MSGS_RCVD"))).toString());

					organizationTrafficMap.put("NO_OF_INT_MSGS_SENT",  (new Long(resultSet.getLong("NO_OF_INT_MSGS_SENT"))).toString());

					organizationTrafficMap.put("NO_OF_EXT_MSGS_SENT",  (new Long(resultSet.getLong("NO_OF_EXT_MSGS_SENT"))).toString());

					organizationTrafficMap.put("VOL_OF_INT_MSGS_SENT",  (new Double(resultSet.getDouble("VOL_OF_INT_MSGS_SENT"))).toString());

					organizationTrafficMap.put("VOL_OF_EXT_MSGS_SENT",  (new Double(resultSet.getDouble("VOL_OF_EXT_MSGS_SENT"))).toString());

					organizationTrafficMap.put("NO_OF_INT_MSGS_RCVD",  (new Long(resultSet.getLong("NO_OF_INT_MSGS_RCVD"))).toString());

					organizationTrafficMap.put("NO_OF_EXT_MSGS_RCVD",  (new Long(resultSet.getLong("NO_OF_EXT_MSGS_RCVD"))).toString());

					organizationTrafficMap.put("VOL_OF_INT_MSGS_RCVD",  (new Double(resultSet.getDouble("VOL_OF_INT_MSGS_RCVD"))).toString());

					organizationTrafficMap.put("VOL_OF_EXT_MSGS_RCVD",  (new Double(resultSet.getDouble("VOL_OF_EXT_MSGS_RCVD"))).toString());

				}//end if
				
				else {
					
					// With no matching row, all twelve keys are still present and set to "0", so
					// callers can read any key without a null check.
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

				}//end else
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
                // Runs whether the query succeeded or failed, so any of the three resources may
                // still be null here if the failure came earlier.
                DBUtil.safeClose( resultSet,statement,connection);
        }
        return organizationTrafficMap;
    }//end organization summary

    /**
     * Builds the query for a two-slice chart of total messages sent versus received and returns
     * the HTML file name from DefaultGraphGenerator, or "" if anything throws. The SQL is handed
     * over as a string, so the dates are written into it as quoted literals instead of being
     * bound.
     */
    public static String getOrganizationNoTrafficGraph(ResourceBundle resourceBundle,String orgID,Long graphId, String fromValue, String toValue, boolean isHomeGraph, Map<String,String> inputValues,long graphHeight,long graphWidth)
    {
        String htmlFileName = "";

        try
        {
            Map<String,Object> graphMap = new HashMap<String,Object>();
            // A non-numeric orgID throws here, and the method then returns the empty string.
            Long organizationID =new Long(orgID);

            StringBuffer sqlStringBuf= new StringBuffer("SELECT (SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)), (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD))"
                    +"FROM OrgSummaryTraf"
                    + " WHERE ORG_ID="+organizationID);

                     if( fromValue!=null && toValue!=null)
                                {
                                       	// toDateLiteral throws IllegalArgumentException for a
                                       	// value not in the JDBC timestamp form yyyy-[m]m-[d]d
                                       	// hh:mm:ss[.f...], which ends the method with "" before
                                       	// any graph is generated.
                                       	sqlStringBuf = sqlStringBuf.append(" AND DATE BETWEEN '"+toDateLiteral(fromValue)+"' AND '"+toDateLiteral(toValue)+"'");

                                }
                    sqlStringBuf = sqlStringBuf.append( " GROUP BY ORG_ID");

				String sqlString 				= sqlStringBuf.toString();

				// The entries below are the settings passed to DefaultGraphGenerator, and
				// "sqlString" carries the complete query.
				graphMap.put("sqlString",	 sqlString);

				graphMap.put("graphName",	 "OrganizationNoTrafficSummary");

				graphMap.put("graphType",	 "pie3dSummary");

				// The title is resolved from the bundle here, while the xlabel entry stays as
				// keys; a missing title key throws MissingResourceException, and the method
				// returns "".
				graphMap.put("graphTitle",	 resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_number_of_messages")) ;

				graphMap.put("linkGenerator",	Boolean.FALSE );

				graphMap.put("graphOptID",	graphId);

				// Two comma-separated resource keys, in the same order as the sent and received
				// columns selected above.
				graphMap.put("xlabel",	 "erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_sent,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_number_of_messages_received");

				graphMap.put("graphHeight", new Long(graphHeight));

				graphMap.put("graphWidth", new Long(graphWidth));

				htmlFileName = DefaultGraphGenerator.generateGraph(resourceBundle,graphMap, isHomeGraph,inputValues);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return	htmlFileName;

	}//end organization no traffic graph

	/**
	 * Follows the same steps as getOrganizationNoTrafficGraph but charts volumes. Sent and
	 * received sums are divided by 1024*1024 and rounded to three decimals, so 5242880 becomes
	 * 5.000. Returns "" on any exception.
	 */
	public static String getOrganizationVolTrafficGraph(ResourceBundle resourceBundle, 
														String orgID,
														Long graphId,
														String fromValue,
														String toValue,
														boolean isHomeGraph,
														Map<String,String> inputValues,
														long graphHeight,
														long graphWidth)
	{
		String htmlFileName = "";
        QueryGenerator queryGenerator=QueryGeneratorFactory.getInstance().getQueryGenerator();
		try
		{
			Map<String,Object> graphMap = new HashMap<String,Object>();

			Long organizationID =new Long(orgID);

			// Here concatNumeric wraps only the divisor, and convertToDecimal is not applied,
			// unlike the same figures in getOrganizationSummaryMap.
			StringBuffer sqlStringBuf = new StringBuffer("SELECT ROUND((SUM(VOL_OF_INT_MSGS_SENT+ VOL_OF_EXT_MSGS_SENT))/" + queryGenerator.concatNumeric("(1024.0*1024.0)") + ",3),"
					+" ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD))/" + queryGenerator.concatNumeric("(1024.0*1024.0)") + ",3)"
					+ "FROM OrgSummaryTraf"
					+ " WHERE ORG_ID=" + organizationID );

             		if(  fromValue!=null && toValue!=null)
        	        {
                    	 			// The same toDateLiteral check as in the count graph applies,
                    	 			// so a malformed date returns "".
                    	 			sqlStringBuf = sqlStringBuf.append( " AND DATE BETWEEN '"+toDateLiteral(fromValue)+"' AND '"+toDateLiteral(toValue)+"'" );

                            }
				sqlStringBuf = sqlStringBuf.append(" GROUP BY ORG_ID");

				String sqlString = sqlStringBuf.toString();

				graphMap.put("sqlString", sqlString);

				graphMap.put("graphName","OrganizationVolTrafficSummary");

				graphMap.put("graphType",	"pie3dSummary");

				graphMap.put("graphTitle",resourceBundle.getString("erp.report.organizationTraffic.orgTrafSummary.graph_title_total_volume_of_messages_MB"));

				graphMap.put("graphOptID",	graphId);

				graphMap.put("linkGenerator",Boolean.FALSE);

				graphMap.put("xlabel","erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_sent_MB,erp.report.organizationTraffic.orgTrafSummary.graph_x-axis_text_volume_of_messages_received_MB");

				graphMap.put("graphHeight",new Long( graphHeight));

				graphMap.put("graphWidth",new Long(graphWidth) );

                                htmlFileName=DefaultGraphGenerator.generateGraph(resourceBundle,graphMap, isHomeGraph,inputValues);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return htmlFileName;

	}//end organization vol traffic


    /**
     * Computes the minimum, maximum and average of sent and received counts and volumes over time
     * buckets. An inner query sums traffic per bucket, and the outer query aggregates across those
     * bucket totals. The map is empty when the organization has no rows in range, gains
     * "Granularity" when a range chose hourly or daily buckets, and stays null if an exception
     * occurs before it is built.
     */
    public static Map<String,Object> getOrgStatistics(String orgID, String fromValue, String toValue, String queryTimeZone)
	{
			Map<String,Object> orgStatisticsMap	= null;
        	 	Connection connection			= null;
        	 	PreparedStatement statement				= null;
        	 	ResultSet resultSet				= null;
                String statGranularity                  = null;
                  // Number of buckets the averages divide by. It stays 0 without a valid range,
                  // and the SQL CASE turns 0 into 1, so each average then equals the total.
                  Long averagePeriod                            = 0l;
                                                         QueryGenerator queryGenerator=QueryGeneratorFactory.getInstance().getQueryGenerator();
                        try
                                {
                                                                         connection = RelationalAPI.getInstance().getConnection();

                                Long organizationID =new Long(orgID);

                               String groupBy = "";
                               if(fromValue != null && toValue != null)
                                {
                                        // Timestamp.valueOf requires the JDBC timestamp form, and
                                        // any other format throws and leaves the result null.
                                        // difference is the range in whole seconds.
                                        Timestamp from = Timestamp.valueOf(fromValue);
                                        Timestamp to = Timestamp.valueOf(toValue);
                                        double difference = (((to.getTime())/1000) - ((from.getTime())/1000));

                                        // ranges up to two days are grouped by hour, longer ones by day
                                        if(difference > 0 && difference <= (2*24*3600))
                                        {
                                            
                                            // Buckets are computed after converting DATE from
                                            // offset +00:00 to queryTimeZone, so hours and days
                                            // follow the caller's zone.
                                            String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);

                                            groupBy = new String(queryGenerator.getDate(convertedTime) + "," 
                                                                + queryGenerator.getHour(convertedTime));

                                            statGranularity = new String("Hourly");
                                            // A range from 00:00 on one day to 12:00 the next is
                                            // 129600 seconds, giving 36 hourly buckets; 5400
                                            // seconds gives 1.5, which rounds up to 2.
                                            averagePeriod = (long) Math.ceil((difference)/3600);
                                        }
                                        else if(difference > (2*24*3600))
                                        {
                                                String convertedTime = queryGenerator.convertTimeZone("DATE", "+00:00", queryTimeZone);
                                               groupBy  = new String(  queryGenerator.getDate(convertedTime));
                                             statGranularity = new String("Daily");
                                            // A five-day range of 432000 seconds gives 5, and a
                                            // range of 2.5 days gives 3. When difference is zero
                                            // or negative, neither branch runs, so groupBy stays
                                            // empty and averagePeriod stays 0.
                                            averagePeriod = (long) Math.ceil((difference)/(24*3600));
                                        }
                             }


				// Each average is the sum of bucket totals divided by averagePeriod, the number of
				// buckets the whole range spans, not the number that had traffic. For example, 720
				// messages in a 36-hour range average 20 per hour even if only 3 hours had
				// messages.
				StringBuffer sqlQueryBuf = new StringBuffer(

				"SELECT MIN(NO_OF_MSGS_SENT) AS MIN_NO_OF_MSGS_SENT,"
						+"MAX(NO_OF_MSGS_SENT) AS MAX_NO_OF_MSGS_SENT,"
                                                + "ROUND((SUM(NO_OF_MSGS_SENT)/(case when "+averagePeriod+" =0 then 1 else "+averagePeriod+" end)),2) AS AVG_NO_OF_MSGS_SENT,"
                                                 + "MIN(NO_OF_MSGS_RCVD) AS MIN_NO_OF_MSGS_RCVD,"
						+"MAX(NO_OF_MSGS_RCVD) AS MAX_NO_OF_MSGS_RCVD,"
                                                + "ROUND((SUM(NO_OF_MSGS_RCVD)/(case when "+averagePeriod+" =0 then 1 else "+averagePeriod+" end)),2) AS AVG_NO_OF_MSGS_RCVD,"
                                                + queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_SENT)") 
						+" AS MIN_VOL_OF_MSGS_SENT,"
                                                + queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_SENT)") 
						+" AS MAX_VOL_OF_MSGS_SENT,"
                                                + queryGenerator.convertToDecimal("ROUND((SUM(VOL_OF_MSGS_SENT)/(case when "+averagePeriod+" =0 then 1 else "+averagePeriod+" end)),2)") 
						+" AS AVG_VOL_OF_MSGS_SENT,"
                                                + queryGenerator.convertToDecimal("MIN(VOL_OF_MSGS_RCVD)") 
						+ " AS MIN_VOL_OF_MSGS_RCVD,"
                                                + queryGenerator.convertToDecimal("MAX(VOL_OF_MSGS_RCVD)") 
						+" AS MAX_VOL_OF_MSGS_RCVD,"
                                                + queryGenerator.convertToDecimal("ROUND((SUM(VOL_OF_MSGS_RCVD)/(case when "+averagePeriod+" =0 then 1 else "+averagePeriod+" end)),2)") 
						+" AS AVG_VOL_OF_MSGS_RCVD"+
                                                " FROM (SELECT"
                                                + "(SUM(NO_OF_INT_MSGS_SENT + NO_OF_EXT_MSGS_SENT)) AS NO_OF_MSGS_SENT, "
                        + " ROUND((SUM(VOL_OF_INT_MSGS_SENT +VOL_OF_EXT_MSGS_SENT)/" + queryGenerator.concatNumeric("(1024.0*1024.0)" )+ "),3) AS VOL_OF_MSGS_SENT, "
                        + " (SUM(NO_OF_INT_MSGS_RCVD + NO_OF_EXT_MSGS_RCVD)) AS NO_OF_MSGS_RCVD, "
						+ " ROUND((SUM(VOL_OF_INT_MSGS_RCVD + VOL_OF_EXT_MSGS_RCVD)/" + queryGenerator.concatNumeric("(1024.0*1024.0)")+ "),3) AS VOL_OF_MSGS_RCVD"
						+ " FROM OrgSummaryTraf");

						sqlQueryBuf = sqlQueryBuf.append(" WHERE ORG_ID="+organizationID);


            if(fromValue!=null && toValue!=null)
					{
                            			// The placeholders here and the bindings below depend on
                            			// the same null check and must change together. The filter
                            			// compares the stored DATE, not the zone-converted value
                            			// used for bucketing.
                            			sqlQueryBuf = sqlQueryBuf.append(" AND DATE BETWEEN ? AND ?");
	                                }

        							// The inner query groups by ORG_ID plus the bucket
        							// expressions, giving one row per hour or day with traffic.
        							// With groupBy empty, it gives a single row for the whole
        							// organization, so the minimum, maximum and average all equal
        							// the total.
        							sqlQueryBuf = sqlQueryBuf.append(" GROUP BY ORG_ID"+ (groupBy.length() > 0 ? ","+ groupBy : "")+ ") AS OrgStatisticsSubQuery");	

									String sqlQuery = sqlQueryBuf.toString();

									statement = connection.prepareStatement( sqlQuery );
									if(fromValue!=null && toValue!=null)
									{
										statement.setString(1, fromValue);
										statement.setString(2, toValue);
									}
									resultSet = statement.executeQuery();
										// The outer query has aggregates and no GROUP BY, so it
										// returns one row even when the inner query is empty; that
										// row then holds NULLs.
										if(resultSet.next())
										{
											orgStatisticsMap = new HashMap<String,Object>();

                                                                                        // A NULL minimum means the subquery had no rows, so
                                                                                        // the map is left empty instead of being filled with
                                                                                        // NULLs. Values are kept as the driver's objects,
                                                                                        // not converted to strings as in
                                                                                        // getOrganizationSummaryMap.
                                                                                        Object value=resultSet.getObject("MIN_NO_OF_MSGS_SENT");
                                                                                        if ( value != null ) {
                                                                                            orgStatisticsMap.put("MIN_NO_OF_MSGS_SENT",value);

                                                                                            orgStatisticsMap.put("MAX_NO_OF_MSGS_SENT",resultSet.getObject("MAX_NO_OF_MSGS_SENT"));

                                                                                            orgStatisticsMap.put("AVG_NO_OF_MSGS_SENT",resultSet.getObject("AVG_NO_OF_MSGS_SENT"));

                                                                                            orgStatisticsMap.put("MIN_NO_OF_MSGS_RCVD",resultSet.getObject("MIN_NO_OF_MSGS_RCVD"));

                                                                                            orgStatisticsMap.put("MAX_NO_OF_MSGS_RCVD",resultSet.getObject("MAX_NO_OF_MSGS_RCVD"));

                                                                                            orgStatisticsMap.put("AVG_NO_OF_MSGS_RCVD",resultSet.getObject("AVG_NO_OF_MSGS_RCVD"));

                                                                                            orgStatisticsMap.put("MIN_VOL_OF_MSGS_SENT",resultSet.getObject("MIN_VOL_OF_MSGS_SENT"));

                                                                                            orgStatisticsMap.put("MAX_VOL_OF_MSGS_SENT",resultSet.getObject("MAX_VOL_OF_MSGS_SENT"))	;

                                                                                            orgStatisticsMap.put("AVG_VOL_OF_MSGS_SENT",resultSet.getObject("AVG_VOL_OF_MSGS_SENT"));

                                                                                            orgStatisticsMap.put("MIN_VOL_OF_MSGS_RCVD",resultSet.getObject("MIN_VOL_OF_MSGS_RCVD"));

                                                                                            orgStatisticsMap.put("MAX_VOL_OF_MSGS_RCVD",resultSet.getObject("MAX_VOL_OF_MSGS_RCVD"));

                                                                                            orgStatisticsMap.put("AVG_VOL_OF_MSGS_RCVD",resultSet.getObject("AVG_VOL_OF_MSGS_RCVD"));
                                                                                        }
											}//end if
                                                                        // Granularity is added only alongside real
                                                                        // statistics, and only when a range of positive
                                                                        // length chose hourly or daily buckets.
                                                                        if( !orgStatisticsMap.isEmpty())
                                                                {
                                                                        if( statGranularity!=null)
                                                                        {
                                                                                orgStatisticsMap.put("Granularity", statGranularity);
                                                                        }
                                                                }
                                                                        	
                             }//end try
			catch (Exception e)
			{
					e.printStackTrace();
			}
		    finally
			{
                                    DBUtil.safeClose( resultSet,statement,connection);
			}
			return orgStatisticsMap;
	}//end getOrgStatistics

    /**
     * Checks that value parses as a JDBC timestamp and returns it unchanged; a parse failure
     * throws IllegalArgumentException to the caller. The result is placed between quotes in the
     * graph SQL.
     */
    private static String toDateLiteral(String value)
    {
        Timestamp.valueOf(value);
        return value;
    }

}//end OrgTrafficSummaryUtil
