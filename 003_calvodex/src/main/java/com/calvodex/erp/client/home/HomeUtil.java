/*
 * Reads home-page graph definitions from the HomeGraphs table and builds the date header shown
 * with a report graph. The getHomeGraphMapList overloads either narrow to a single graph id or
 * pass no criteria, then share one loop. That loop turns each row into a map whose reportId, cvId,
 * graphId, graphHeight and graphWidth keys match what HomeGraphAction.generateGraph reads.
 * getGraphDateString repeats generateGraph's organization and date handling to produce the header
 * text.
 */
package com.calvodex.erp.client.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class HomeUtil {

    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle, Long graphId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("HomeGraphs", "HOME_GRAPHS_ID"),graphId, QueryConstants.EQUAL);
        return getHomeGraphMapList(resourceBundle,criteria);
    }

    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle) throws Exception {
        // The cast selects the Criteria overload over the Long one, since a bare null would be
        // ambiguous.
        return getHomeGraphMapList(resourceBundle,(Criteria)null);
    }

    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle, Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> homeGraphMapList = new ArrayList<>();
        Persistence persistence = CommonUtil.getPersistence();
        DataObject homeGraphDO = persistence.get("HomeGraphs",criteria);
        Iterator<Row> homeGraphRows =  homeGraphDO.getRows("HomeGraphs");
        while(homeGraphRows.hasNext()){
            Row homeGraphRow = homeGraphRows.next();
            // Hashtable rejects null values, so a row with a null in any of these columns throws
            // NullPointerException and aborts the whole list.
            Hashtable<String, Object> homeGraphMap = new Hashtable<>();
            homeGraphMap.put("reportId",(Long)homeGraphRow.get("REPORT_ID"));
            homeGraphMap.put("cvId",(Long)homeGraphRow.get("CV_ID"));
            homeGraphMap.put("graphId",(Long)homeGraphRow.get("GRAPH_OPT_ID"));
            // GRAPH_TITLE holds a resource key, not display text; a key that is absent from the
            // bundle throws MissingResourceException.
            homeGraphMap.put("graphTitle",resourceBundle.getString((String)homeGraphRow.get("GRAPH_TITLE")));
            homeGraphMap.put("graphHeight",(Long)homeGraphRow.get("GRAPH_HEIGHT"));
            homeGraphMap.put("graphWidth",(Long)homeGraphRow.get("GRAPH_WIDTH"));
            homeGraphMapList.add(homeGraphMap);
        }
        return homeGraphMapList;
    }

    public static String getGraphDateString(ResourceBundle resourceBundle,Long reportId,Long orgId){
        // Returned as "" when any step throws, since the exception is only printed.
        String dateString = "";
        try {
            DataObject dataObject = ReportAPI.getReportDataObject(reportId);
            Map<String, String> inputValues = ReportParamsAPI.getInputParams(dataObject);
            String date = ReportAPI.getDataCollectedDate(reportId, orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            // Same substitution as in generateGraph: a date matching the UTC default value becomes
            // the current local date, and null leaves inputDate out.
            if ((date != null) && (date.equals(dfTime))) {
                date = TimeUtil.getCurrentLocalDate();
            }
            inputValues.put("orgId", orgId.toString());
            if (date != null) {
                inputValues.put("inputDate", date);
            }
            ReportUtil.getProcessedInputValues(inputValues);
            dateString = ReportUtil.getHeaderString(resourceBundle, inputValues);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dateString;
    }

}
