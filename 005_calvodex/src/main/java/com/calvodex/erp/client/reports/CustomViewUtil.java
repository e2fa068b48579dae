/*
 * Builds the JSON list of custom views for one report, one object per view, each carrying its
 * name, display name, id, report type, graph ids, statistics ids and table-view settings. The
 * report's data object is loaded once and shared by every later lookup: the view list, the graph
 * and statistics id maps, and the per-view table settings all read from that same object. Because
 * of this, the table settings come from rows the data object already holds rather than from a new
 * query per view.
 */
package com.calvodex.erp.client.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParams;
import com.calvodex.erp.server.reports.ReportStatisticsUtil;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomViewUtil {

    /**
     * Same as the two-argument form with isEmberAPI set to false.
     */
    public static JSONArray getCustomViewConfig(ReportParams reportReqParams) throws Exception {
        return getCustomViewConfig(reportReqParams, false);
    }

    public static JSONArray getCustomViewConfig(ReportParams reportReqParams, boolean isEmberAPI) throws Exception {
        DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()), isEmberAPI);
        List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues(), isEmberAPI);
        Map<Long, List<Long>> cvGraphMap = ReportChartUtil.getInstance().getGraphIdList(dataObject, cvList);
        Map<Long, List<Long>> cvStatisticsMap = ReportStatisticsUtil.getStatisticsIdList(dataObject, cvList);
        JSONArray cvConfig = new JSONArray();
        Iterator<?> itr = cvList.iterator();
        while (itr.hasNext()) {
            JSONObject jsonCvObject = new JSONObject();
            Map<String, Object> cvObject = (Map<String, Object>)itr.next();
            // The graph and statistics maps are keyed by view id, and a view with no entry gets an
            // empty array, so every JSON entry always carries both lists, never null.
            List<?> graphIdList = cvGraphMap.get(cvObject.get("cvID"));
            JSONArray jsonCvGraphIdList = graphIdList != null ? new JSONArray(graphIdList):new JSONArray();
            List<?> statisticsIdList = cvStatisticsMap.get(cvObject.get("cvID"));
            JSONArray jsonCvStatisticsList = statisticsIdList != null ? new JSONArray(statisticsIdList):new JSONArray();
            jsonCvObject.put("Name", cvObject.get("Name"));
            jsonCvObject.put("Display_Name", (String) cvObject.get("Display_Name"));
            jsonCvObject.put("cvID", cvObject.get("cvID"));
            jsonCvObject.put("reportType", cvObject.get("Report_Type"));
            jsonCvObject.put("graphIdList", jsonCvGraphIdList);
            jsonCvObject.put("statisticsIdList", jsonCvStatisticsList);
            // The value here may be null when the data object is empty or when reading the
            // settings failed, so clients must allow a missing tableViewConfig.
            jsonCvObject.put("tableViewConfig", getTableViewConfig(dataObject, (Long)cvObject.get("cvID")));
            cvConfig.put(jsonCvObject);
        }
        return cvConfig;
    }

    /**
     * Returns null when the data object is empty; otherwise the object always has "range", and
     * gains sortOrder, sortColumn and emptyTableMessage only when a TableViewConfig row matches
     * cvId. Exceptions are printed and swallowed, so a partly filled object can be returned.
     */
    private static JSONObject getTableViewConfig(DataObject dataObject, Long cvId) {
        JSONObject tableViewConfig = null;
        try{
            if(!dataObject.isEmpty()){
                tableViewConfig = new JSONObject();
                Criteria criteria=new Criteria(Column.getColumn("TableViewConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
                Row row = dataObject.getRow("TableViewConfig", criteria);
                tableViewConfig.put("range", CommonUtil.getSymParameter("RANGE"));
                if(row != null){
                    row.getColumns();
                    tableViewConfig.put("sortOrder",row.get("SORTORDER"));
                    tableViewConfig.put("sortColumn",row.get("SORTCOLUMN"));
                    tableViewConfig.put("emptyTableMessage",row.get("EMPTY_TABLE_MESSAGE"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return tableViewConfig;
    }
}
