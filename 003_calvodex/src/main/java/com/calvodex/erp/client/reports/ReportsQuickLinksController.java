/*
 * A Tiles controller for the quick links tile that puts two request attributes in place: the
 * "Reports" hierarchy and the ids of the most used reports. The hierarchy is read first, then the
 * rows of the most used reports.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.reports.ReportCategoryHandler;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReportsQuickLinksController implements Controller {
    @Override public void execute(ComponentContext tileContext, HttpServletRequest req, HttpServletResponse res, ServletContext context) {
    	Map<Long,Map<String,Object>> reportsHierarchy=ReportCategoryHandler.getReportsHierarchy("Reports");
    	List<Long> mostlyUsedReports=new java.util.ArrayList<Long>();
    	// A failure while reading is printed and the list keeps whatever ids it already collected,
    	// possibly none, so the tile still gets both attributes.
    	try {
    		// Walks the MostlyUsedReports rows of the returned DataObject and collects each row's
    		// REPORT_ID in row order.
    		for (java.util.Iterator<com.adventnet.persistence.Row> it = ReportCategoryHandler.getMostlyUsedReports().getRows("MostlyUsedReports"); it.hasNext();) mostlyUsedReports.add((Long) it.next().get("REPORT_ID"));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	req.setAttribute("reportsHierarchy", reportsHierarchy);
    	req.setAttribute("mostlyUsedReports", mostlyUsedReports);
    }
	/**
	 * Left empty; only execute fills the request.
	 */
	@Override
	public void perform(ComponentContext tileContext, HttpServletRequest req,
			HttpServletResponse res, ServletContext context) {
		
	}
}
