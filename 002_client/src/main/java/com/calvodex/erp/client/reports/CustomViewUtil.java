/*
 * Builds the client-side configuration for a report's custom views. It loads the report's
 * DataObject, lists its views for the request's input values, and gathers graph and statistics ids
 * for each view. It emits one JSON object per view with its names, id, type, those id lists and a
 * table view config read from the TableViewConfig rows in the same DataObject.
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

    public static JSONArray getCustomViewConfig(ReportParams reportReqParams) throws Exception {
        // Delegates with isEmberAPI false.
        return CustomViewUtil.getCustomViewConfig(reportReqParams, false);
    } 

    public static JSONArray getCustomViewConfig(ReportParams reportReqParams, boolean isEmberAPI) throws Exception {

        DataObject dataObject = ReportAPI.getReportDataObject(Long.valueOf(reportReqParams.getReportId()), isEmberAPI);
        List<Map<String, Object>> cvList = CustomViewAPI.getReportCvIdArray(dataObject, reportReqParams.getInputValues(), isEmberAPI);
        // Both maps are built once for all views and keyed by cvID, then looked up per view in the
        // loop.
        Map<Long, List<Long>> cvGraphMap = ReportChartUtil.getInstance().getGraphIdList(dataObject, cvList);
        Map<Long, List<Long>> cvStatisticsMap = ReportStatisticsUtil.getStatisticsIdList(dataObject, cvList);
        JSONArray jsonCvGraphIdList, jsonCvStatisticsList;
        JSONArray cvConfig = new JSONArray();

        for (Iterator itr = cvList.iterator(); itr.hasNext();) {
            JSONObject jsonCvObject = new JSONObject();
            Map<String, Object> cvObject = (Map<String, Object>) itr.next();

            List graphIdList = cvGraphMap.get(cvObject.get("cvID"));
            // A view with no graphs or statistics gets an empty array rather than null, so every
            // emitted object has both lists.
            jsonCvGraphIdList = (graphIdList != null) ? new JSONArray(graphIdList) : new JSONArray();

            List statisticsIdList = cvStatisticsMap.get(cvObject.get("cvID"));
            jsonCvStatisticsList = (statisticsIdList != null) ? new JSONArray(statisticsIdList) : new JSONArray();

            jsonCvObject.put("Name", cvObject.get("Name"));
            jsonCvObject.put("Display_Name", (String) cvObject.get("Display_Name"));
            jsonCvObject.put("cvID", cvObject.get("cvID"));
            jsonCvObject.put("reportType", cvObject.get("Report_Type"));
            jsonCvObject.put("graphIdList", jsonCvGraphIdList);
            jsonCvObject.put("statisticsIdList", jsonCvStatisticsList);
            // cvID must be a Long here or the cast throws, ending the whole call.
            jsonCvObject.put("tableViewConfig", getTableViewConfig(dataObject, (Long) cvObject.get("cvID")));

            cvConfig.put(jsonCvObject);
        }

        return cvConfig;
    }

    /**
     * Returns null for an empty DataObject. If the row lookup or the RANGE parse fails, the
     * exception is printed and the object built so far is returned, possibly empty.
     */
    private static JSONObject getTableViewConfig(DataObject dataObject, Long cvId) {

        JSONObject tableViewConfig = null;

        try {
            if (!dataObject.isEmpty()) {
                tableViewConfig = new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("TableViewConfig", "CV_ID"), cvId, QueryConstants.EQUAL);
                Row row = dataObject.getRow("TableViewConfig", criteria);


                // range comes from the system parameter and is set even for views with no
                // TableViewConfig row; a non-numeric value throws NumberFormatException.
                tableViewConfig.put("range", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
                // Sort settings and the empty-table message are added only when a row matches this
                // view's cvId.
                if (row != null) {
                    tableViewConfig.put("sortOrder", row.get("SORTORDER"));
                    tableViewConfig.put("sortColumn", row.get("SORTCOLUMN"));
                    tableViewConfig.put("emptyTableMessage", row.get("EMPTY_TABLE_MESSAGE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableViewConfig;
    }
}
