/*
 * Shared helpers for the monitoring dashboards: a fixed list of component keys, a wrapper that
 * turns header names into one-element lists for table output, and a lookup of a dashboard layout's
 * report ID.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class MonitorDashBoardUtil
{

    /**
     * Public and changeable by any caller; the static block below fills it once with nine
     * component keys.
     */
    public static ArrayList componentList;

    static
    {
        componentList = null;
        componentList = new ArrayList();
        componentList.add("dagDBObj");
        componentList.add("dagServerObj");
        componentList.add("databaseObj");
        componentList.add("databaseDagObj");
        componentList.add("serverMbxObj");
        componentList.add("serverOtherObj");
        componentList.add("serverDagObj");
        componentList.add("serverCASObj");
        componentList.add("reportDashboardpolling");
       
    }


    /**
     * Wraps each element's toString in its own list, so ["Name","Health"] becomes
     * [["Name"],["Health"]]. An empty input gives an empty result, and a null element throws.
     */
    public static ArrayList addToList(ArrayList columnList)
    {
        ArrayList al = new ArrayList();
        for (int i = 0; i < columnList.size(); i++)
        {
            ArrayList subList = new ArrayList();
            subList.add(columnList.get(i).toString());
            al.add(subList);
        }
        return al;
    }

    /**
     * Returns REPORT_ID from the first DashboardReports row with this LAYOUT_NAME, taken in
     * PRIORITY sort order and read through cached persistence. Returns null when nothing matches
     * or the lookup fails.
     */
    public static Long getLayoutId(String layoutName){
        Long reportId = null;
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DashboardReports"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addSortColumn(new SortColumn(Column.getColumn("DashboardReports", "PRIORITY"), true));
            Criteria crit = new Criteria(Column.getColumn("DashboardReports", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            Iterator<Row> iterator = dataObject.getRows("DashboardReports");
            if(iterator.hasNext()){
                Row row = iterator.next();
                reportId = (Long)row.get("REPORT_ID");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return reportId;
    }
}
