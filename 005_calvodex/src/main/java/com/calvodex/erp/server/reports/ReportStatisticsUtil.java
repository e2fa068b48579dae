/*
 * Turns a StatisticsTable row into runnable statistics SQL and then runs it. getStatisticsDetails
 * finds the row for a statistics id, resolves its two labels through the resource bundle and calls
 * setStatisticsSQLString. That method embeds the custom view's report query as a subquery in the
 * row's QUERY template and stores the result under "sqlString" in the shared map, plus
 * "Granularity" when it picks one. getStatisticalValues runs that "sqlString" and flattens the
 * result into JSON. getStatisticsIdList groups statistics ids by custom view id. Failures are
 * printed, and whatever has been built so far is returned.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class ReportStatisticsUtil {

    public static Map<String, Object> getStatisticsDetails(DataObject dataObject, Long cvId, Long statisticsId, Map<String, String> reportInputValues, String elementFilterCriteria, String timeFilter) {

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            Criteria criteria = new Criteria(Column.getColumn("StatisticsTable", "STATISTICS_ID"), statisticsId, QueryConstants.EQUAL);
            // With no StatisticsTable rows an empty map is returned. A missing label key throws
            // before anything is stored, so the map also comes back empty.
            if (dataObject.size("StatisticsTable") > 0) {
                Row statisticsTableRow = dataObject.getRow("StatisticsTable", criteria);
                
                JSONObject rowNameJson = new JSONObject();
                rowNameJson.put("ROW_1_LABEL",resourceBundle.getString((String) statisticsTableRow.get("ROW_1_LABEL")));
                rowNameJson.put("ROW_2_LABEL",resourceBundle.getString((String) statisticsTableRow.get("ROW_2_LABEL")));      
                
                // The returned map is the same instance that was passed in, so the keys set by the
                // SQL step are kept.
                map = setStatisticsSQLString(map, dataObject, statisticsTableRow, reportInputValues, elementFilterCriteria, timeFilter);
                // The SQL step sets Granularity only for a "Summary" request on a grouped row with
                // a positive range. Otherwise the requested granularity is lowercased into the
                // key, e.g. "Daily" gives erp.report.common.drop_down_text_daily.
                if(map.get("Granularity")==null)
                {
                    map.put("Granularity", resourceBundle.getString("erp.report.common.drop_down_text_"+reportInputValues.get("granularity").toLowerCase()));
                }
                map.put("statisticsId", statisticsId);
                map.put("cvId", cvId);     
                map.put("rowLabels", rowNameJson);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;


    }

    public static Map<String, Object> setStatisticsSQLString(Map<String, Object> map, DataObject dataObject, Row statisticsTableRow, Map<String, String> reportInputValues, String searchCriteria, String timeFilter) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        String sqlString = null;
        Long averageStatisticsPeriod = 0L;
        try {
            sqlString = (String) statisticsTableRow.get("QUERY");
            String subQuery = null;

            // CV_ID is unboxed here, so a null value throws and "sqlString" stays unset.
            long cvId = (Long) statisticsTableRow.get("CV_ID");

            List<Map<String, Object>> selectedColumns = CustomViewAPI.getColumnListForSQL(dataObject, cvId, reportInputValues);

            subQuery = SQLQueryAPI.getSQLString(dataObject, Long.valueOf(cvId), searchCriteria, reportInputValues, timeFilter, null, selectedColumns);

            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

            // FROM and TO must be in Timestamp.valueOf format (yyyy-[m]m-[d]d hh:mm:ss); otherwise
            // the exception is printed and no SQL is stored.
            Timestamp fromTimestamp = Timestamp.valueOf(reportInputValues.get("FROM"));
            Timestamp toTimestamp = Timestamp.valueOf(reportInputValues.get("TO"));
            // The range is in whole seconds because each time is truncated to seconds before
            // subtracting; a 36-hour range gives 129600.
            double diff = (toTimestamp.getTime() / 1000) - (fromTimestamp.getTime() / 1000);

            String groupBy = (String) statisticsTableRow.get("GROUP_BY");
            if (groupBy != null) {
                String granularity = reportInputValues.get("granularity");
                if (granularity.equals("Summary")) {
                    // A range of up to two days (172800 s) is hourly, and the period counts
                    // started hours: 129600 / 3600 = 36, while 30.5 hours gives 31.
                    if (diff > 0 && diff <= (2 * 24 * 60 * 60)) {
                        map.put("Granularity", resourceBundle.getString("erp.report.common.drop_down_text_hourly"));
                        averageStatisticsPeriod = (long) Math.ceil(diff / (60 * 60));
                    } else if (diff > (2 * 24 * 60 * 60)) {
                        int indexStop = queryGenerator.reportStatisticsQueryIndex(groupBy);
                        groupBy = groupBy.substring(0, indexStop);
                        map.put("Granularity", resourceBundle.getString("erp.report.common.drop_down_text_daily"));
                        averageStatisticsPeriod = (long) Math.ceil(diff / (24 * 60 * 60));
                    }
                }
                // These steps turn subquery S and group-by G into "(S,G)". S is wrapped, the
                // closing parenthesis just added is cut off, and ",G)" is appended.
                subQuery = "(" + subQuery + ")";
                subQuery = subQuery.substring(0, subQuery.lastIndexOf(")"));
                subQuery = subQuery + "," + groupBy + ")";
                String queryTimeZone = queryGenerator.getQueryTimeZone(reportInputValues.get("QUERY_TIME_ZONE"));
                subQuery = subQuery.replace("${QUERY_TIME_ZONE}", queryTimeZone);
            } else {
                // Without GROUP_BY the period is computed the same way, but no granularity is
                // stored, so the caller falls back to the requested one.
                if (diff > 0 && diff <= (2 * 24 * 60 * 60)) {
                    averageStatisticsPeriod = (long) Math.ceil(diff / (60 * 60));
                } else if (diff > (2 * 24 * 60 * 60)) {
                    averageStatisticsPeriod = (long) Math.ceil(diff / (24 * 60 * 60));
                }
            }
            subQuery = "(" + subQuery + ")";
            subQuery = subQuery.concat(" as StatisticsReportSubQuery");
            sqlString = sqlString.replace("${AVERAGE_PERIOD}", averageStatisticsPeriod.toString());
            sqlString = sqlString.replace("${REPORT_QUERY}", subQuery);
            EmpUtil.emplog(2, "ReportStatisticsUtil: getStatisticsSQLString: SQL String : " + sqlString);
            map.put("sqlString", sqlString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }

    /**
     * Keys each non-null column value as value_0, value_1 and so on, in row-then-column order. A
     * null column does not use up an index: two rows of two columns with one null give value_0 to
     * value_2. A missing "sqlString" or a failing query leaves the object empty.
     */
    public static JSONObject getStatisticalValues(Map<String, Object> map) {

        JSONObject statistics = new JSONObject();

        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            String sqlString = (String) map.get("sqlString");

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(sqlString);

            ResultSetMetaData rsmd = resultSet.getMetaData();

            int count = rsmd.getColumnCount();

            int count1 = 0;

            while (resultSet.next()) {
                for (int i = 1; i <= count; i++) {

                    Object object = resultSet.getObject(i);
                    if (object != null) {
                        statistics.put("value_" + (count1++), object);
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.safeClose(resultSet, stmt, conn);
        }
        return statistics;
    }

    /**
     * Maps each "cvID" to the STATISTICS_ID values of its rows, and a view with no rows maps to an
     * empty list. If StatisticsTable is empty, the result is an empty map.
     */
    public static Map<Long, List<Long>> getStatisticsIdList(DataObject dob, List<Map<String, Object>> cvList) {
        Map<Long, List<Long>> cvStatisticsMap = new HashMap<Long, List<Long>>();
        for (Map<String, Object> cv : cvList) {
            Long cvId = (Long) cv.get("cvID");
            List<Long> list = new ArrayList<Long>();
            try {
                Criteria criteria = new Criteria(Column.getColumn("StatisticsTable", "CV_ID"), cvId, QueryConstants.EQUAL);
                if (dob.size("StatisticsTable") > 0) {
                    Iterator itr = dob.getRows("StatisticsTable", criteria);
                    while (itr.hasNext()) {
                        Row srow = (Row) itr.next();
                        list.add((Long) srow.get("STATISTICS_ID"));
                    }
                    cvStatisticsMap.put(cvId, list);
                }
            } catch (DataAccessException ex) {
                ex.printStackTrace();
            }
        }
        return cvStatisticsMap;
    }
}
