/*
 * Reads HomeGraphs or GraphOptions rows and turns each into a Hashtable with reportId, cvId,
 * graphId, the localized graphTitle, graphHeight and graphWidth. DashboardTableDataProvider merges
 * these keys into its data model. The id and title overloads only build a Criteria and delegate to
 * the criteria-based readers, which do the persistence lookups. getGraphDateString separately
 * builds a report's header text from its collected-data date.
 */
package com.calvodex.erp.client.ember.api.home;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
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
    
    /**
     * Selects the HomeGraphs row with this HOME_GRAPHS_ID.
     */
    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle, Long graphId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("HomeGraphs", "HOME_GRAPHS_ID"), graphId, QueryConstants.EQUAL);
        return getHomeGraphMapList(resourceBundle, criteria);
    }
   
    /**
     * Matches HomeGraphs by title, then narrows to rows whose ES_ENABLED flag suits the report;
     * graphId plays no part in the lookup.
     */
    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle, String graphName, Long graphId) throws Exception {
    	Long reportId = 0L;
        Criteria criteria = new Criteria(Column.getColumn("HomeGraphs", "GRAPH_TITLE"), graphName, QueryConstants.EQUAL);
        Persistence persistence =  CommonUtil.getPersistence();
        DataObject homeGraphDO = persistence.get("HomeGraphs", criteria);
        Iterator<Row> homeGraphRows =  homeGraphDO.getRows("HomeGraphs");
        // Only the first matching row's REPORT_ID is used; with no match, reportId stays 0 and is
        // what decides the ES check.
        if(homeGraphRows.hasNext()) {
        	Row homeGraphRow =  homeGraphRows.next();
        	reportId = (Long) homeGraphRow.get("REPORT_ID");
        }
        // The two org-traffic title keys always take the ES_ENABLED=false rows, even when their
        // report is Elasticsearch-enabled.
        if(ESDataHandler.getInstance().isESEnabledReport(reportId) && !graphName.equalsIgnoreCase("erp.home.graph_heading_text_org_traffic_no_of_msg") && !graphName.equalsIgnoreCase("erp.home.graph_heading_text_org_traffic_size_of_msg")) {
        	criteria = criteria.and(new Criteria(Column.getColumn("HomeGraphs", "ES_ENABLED"), true, QueryConstants.EQUAL));
        }
        else {
        	criteria = criteria.and(new Criteria(Column.getColumn("HomeGraphs", "ES_ENABLED"), false, QueryConstants.EQUAL));
        }
        return getHomeGraphMapList(resourceBundle, criteria);
    }
    
    /**
     * Passes a null Criteria to the criteria overload.
     */
    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle) throws Exception {
        return getHomeGraphMapList(resourceBundle, (Criteria) null);
    }
    
    /**
     * Each HomeGraphs row costs one extra ReportCVMapping query to test whether its CV_ID is
     * mapped; the list follows row iteration order.
     */
    public static ArrayList<Hashtable<String, Object>> getHomeGraphMapList(ResourceBundle resourceBundle, Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> homeGraphMapList = new ArrayList<Hashtable<String, Object>>();
        Persistence persistence =  CommonUtil.getPersistence();
        DataObject homeGraphDO = persistence.get("HomeGraphs", criteria);
        Iterator<Row> homeGraphRows =  homeGraphDO.getRows("HomeGraphs");
        while(homeGraphRows.hasNext()) {
            Row homeGraphRow =  homeGraphRows.next();
            Hashtable<String, Object> homeGraphMap = new Hashtable<String, Object>();
            Long cvId = (Long) homeGraphRow.get("CV_ID");
            Criteria cvCriteria = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), cvId, QueryConstants.EQUAL);
            DataObject cvObj = persistence.get("ReportCVMapping", cvCriteria);
            String graphName = (String) homeGraphRow.get("GRAPH_TITLE");
            // Rows whose CV_ID has no ReportCVMapping entry are dropped, except the two
            // org-traffic titles, which are kept regardless.
            if(cvObj.isEmpty() && !graphName.equalsIgnoreCase("erp.home.graph_heading_text_org_traffic_no_of_msg") && !graphName.equalsIgnoreCase("erp.home.graph_heading_text_org_traffic_size_of_msg")) {
                continue;
            }
            homeGraphMap.put("reportId", (Long) homeGraphRow.get("REPORT_ID"));
            homeGraphMap.put("cvId", (Long) homeGraphRow.get("CV_ID"));
            homeGraphMap.put("graphId", (Long) homeGraphRow.get("GRAPH_OPT_ID"));
            // The stored title is a resource key, so a key missing from the bundle makes
            // ResourceBundle.getString throw and aborts the whole list.
            homeGraphMap.put("graphTitle", resourceBundle.getString((String) homeGraphRow.get("GRAPH_TITLE")));
            homeGraphMap.put("graphHeight", (Long) homeGraphRow.get("GRAPH_HEIGHT"));
            homeGraphMap.put("graphWidth", (Long) homeGraphRow.get("GRAPH_WIDTH"));
            homeGraphMapList.add(homeGraphMap);
        }
        return homeGraphMapList;
    }
    
    /**
     * Returns an empty string when anything fails, because the exception is printed and dateString
     * keeps its initial value.
     */
    public static String getGraphDateString(ResourceBundle resourceBundle, Long reportId, Long orgId){
        String dateString = "";
        try{
            DataObject dataObject =  ReportAPI.getReportDataObject(reportId);
            Map<String,String> inputValues=ReportParamsAPI.getInputParams(dataObject);
            String date = ReportAPI.getDataCollectedDate(reportId,orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            // Same substitution as in DashboardTableDataProvider: a collected date equal to the
            // UTC default-time value becomes the current local date.
            if(date != null && date.equals(dfTime)){
                date = TimeUtil.getCurrentLocalDate();
            }
            inputValues.put("orgId", orgId.toString());
            if(date!=null){
                inputValues.put("inputDate",date);
            }
            // Runs after orgId and inputDate are set, so both are already present when the values
            // are processed and the header text is built.
            ReportUtil.getProcessedInputValues(inputValues);
            dateString = ReportUtil.getHeaderString(resourceBundle,inputValues);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dateString;
    }
    /**
     * Selects the GraphOptions row with this GRAPH_OPT_ID.
     */
    public static ArrayList<Hashtable<String, Object>> getGraphOptionMapList(ResourceBundle resourceBundle, Long graphId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GraphOptions", "GRAPH_OPT_ID"), graphId, QueryConstants.EQUAL);
        return getGraphOptionMapList(resourceBundle, criteria);
    }
    /**
     * Unlike the HomeGraphs reader, it skips no rows and takes reportId from the first
     * ReportCVMapping row for the graph's CV_ID, not from the graph row itself.
     */
    public static ArrayList<Hashtable<String, Object>> getGraphOptionMapList(ResourceBundle resourceBundle, Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> homeGraphMapList = new ArrayList<Hashtable<String, Object>>();
        Persistence persistence =  CommonUtil.getPersistence();
        DataObject homeGraphDO = persistence.get("GraphOptions", criteria);
        Iterator<Row> homeGraphRows =  homeGraphDO.getRows("GraphOptions");
        while(homeGraphRows.hasNext()) {
            Row homeGraphRow =  homeGraphRows.next();
            Hashtable<String, Object> homeGraphMap = new Hashtable<String, Object>();
            Criteria c = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), (Long) homeGraphRow.get("CV_ID"), QueryConstants.EQUAL);
            DataObject cols = CommonUtil.getPersistence().get("ReportCVMapping", c);
            Row row = cols.getFirstRow("ReportCVMapping");
            homeGraphMap.put("reportId", (Long) row.get("REPORT_ID"));
            homeGraphMap.put("cvId", (Long) homeGraphRow.get("CV_ID"));
            homeGraphMap.put("graphId", (Long) homeGraphRow.get("GRAPH_OPT_ID"));
            homeGraphMap.put("graphTitle", resourceBundle.getString((String) homeGraphRow.get("GRAPH_TITLE")));
            homeGraphMap.put("graphHeight", (Long) homeGraphRow.get("GRAPH_HEIGHT"));
            homeGraphMap.put("graphWidth", (Long) homeGraphRow.get("GRAPH_WIDTH"));
            homeGraphMapList.add(homeGraphMap);
        }
        return homeGraphMapList;
    }
}
