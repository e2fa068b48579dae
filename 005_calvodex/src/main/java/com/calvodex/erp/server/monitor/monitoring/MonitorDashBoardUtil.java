/*
 * Shared helpers for the monitoring dashboards: a fixed list of component names, and a converter
 * that reshapes header labels into nested lists.
 */
package com.calvodex.erp.server.monitor.monitoring;

import java.util.ArrayList;

public class MonitorDashBoardUtil {
    /**
     * Filled once by the static block at class load. Because the field is public and the list is
     * mutable, any caller's change is seen by every other user.
     */
    public static ArrayList componentList = null; // Dashboard component names

    static{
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
     * Wraps each entry's toString in its own one-element list, so ["Name","Health"] becomes
     * [["Name"],["Health"]]. An empty input gives an empty list, and a null entry throws
     * NullPointerException.
     */
    public static ArrayList addToList(ArrayList columnList)
    {
        ArrayList al = new ArrayList();
        for(int i=0; i < columnList.size();i++)
        {
            ArrayList subList = new ArrayList();
            subList.add(columnList.get(i).toString());
            al.add(subList);
        }
        return al;
    }
}
