/*
 * Builds an ordered map of report categories, each carrying its own list of reports, from a single
 * joined query read through the cached persistence. getReportCategories runs one query that joins
 * ReportCategories to Reports and sorts by category PRIORITY and then report PRIORITY. For each
 * category row it hands the same DataObject to getCategoryReports, which picks out that category's
 * reports in memory. Results are keyed by category id. Both methods print any exception and return
 * whatever they had collected up to that point.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/***
 * This API returns the categories of reports.
 *
 */

public class ReportCategoryHandler {
    /**
     * Returns the report categories
     * @return report categories with their reports
     */
    public static Map<Long, Map<String, Object>> getReportCategories(){
        // A LinkedHashMap keeps insertion order, so callers see the categories in the order
        // getRows yields them. If an exception occurs, the partly filled map is returned, never
        // null.
        Map<Long,Map<String,Object>> reportMap= new LinkedHashMap<Long,Map<String,Object>>();
        try{
            Table table = Table.getTable("ReportCategories");
            SelectQuery sq = new SelectQueryImpl(table);
		    Column col = Column.getColumn(null,"*");
		    sq.addSelectColumn(col);
		    Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("Reports","REPORT_CATEGORY_ID"),0);
		    Join join = new Join("ReportCategories","Reports",c,2);
		    sq.addJoin(join);
		    // Two sort keys are used: categories are ordered by their own PRIORITY, and reports
		    // within the result are ordered by Reports.PRIORITY.
		    sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"),true));
		    sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"),true));
		    // The read always goes through the cached persistence, with no isCachedPersistence
		    // check.
		    DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
		    Iterator<Row> iterator = dataObject.getRows("ReportCategories");
		    while(iterator.hasNext()){
		        Map<String, Object> reportCategoriesMap = new HashMap<String,Object>();
                Row row=iterator.next();
                Long reportCategoryId=(Long)row.get("REPORT_CATEGORY_ID");
                reportCategoriesMap.put("REPORT_CATEGORY_ID",reportCategoryId);
                reportCategoriesMap.put("NAME",row.get("NAME"));
                reportCategoriesMap.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
                // The whole joined DataObject is passed in, so each category's reports are
                // filtered from rows already loaded rather than fetched with another query per
                // category.
                reportCategoriesMap.put("CATEGORY_REPORTS",getCategoryReports(dataObject,reportCategoryId));
                reportMap.put(reportCategoryId,reportCategoriesMap);
		    }
		}catch(Exception e){
		    e.printStackTrace();
		}
		return reportMap;
    }

    /**
     * Gets the reports for the given report category id
     * @param dataObject
     * @param reportCategoryId
     * @return List of reports
     */
    public static List<Map<String, Object>> getCategoryReports(DataObject dataObject, Long reportCategoryId) {
        List<Map<String, Object>> reportList = new ArrayList<Map<String, Object>>();
        try {
            // Reports rows are matched on REPORT_CATEGORY_ID in memory. A category with no
            // matching rows yields an empty list.
            Criteria criteria = new Criteria(Column.getColumn("Reports","REPORT_CATEGORY_ID"),reportCategoryId,0);
            Iterator<Row> reportIterator = dataObject.getRows("Reports",criteria);
            while(reportIterator.hasNext()){
                Row reportRow = reportIterator.next();
                // Only TITLE, REPORT_ID and PRIORITY are copied from each report row; other report
                // columns are not exposed to callers.
                HashMap<String, Object> reportDetailsMap = new HashMap<String, Object>();
                reportDetailsMap.put("TITLE", reportRow.get("TITLE"));
                reportDetailsMap.put("REPORT_ID", reportRow.get("REPORT_ID"));
                reportDetailsMap.put("PRIORITY", reportRow.get("PRIORITY"));
                reportList.add(reportDetailsMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportList;
    }
}
