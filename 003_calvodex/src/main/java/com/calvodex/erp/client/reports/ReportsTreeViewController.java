/*
 * A Tiles controller that shows one report's place in the tree: from the reportId parameter it
 * puts the id, the report's root category details and its related reports into the request.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.reports.ReportCategoryHandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReportsTreeViewController implements Controller {
    @Override public void execute(ComponentContext tileContext, HttpServletRequest req, HttpServletResponse res, ServletContext context) {
    	// reportId is required; a missing or non-numeric value throws out of execute, since
    	// nothing here catches it.
    	Long reportId = Long.parseLong(req.getParameter("reportId"));
    	req.setAttribute("reportId", reportId);
    	req.setAttribute("reportRootCategoryDetails", ReportCategoryHandler.getReportCategoryDetails(reportId));
    	req.setAttribute("relatedReports", ReportCategoryHandler.getRelatedReports(reportId));
    } 
	/**
	 * Left empty; only execute fills the request.
	 */
	@Override
	public void perform(ComponentContext tileContext, HttpServletRequest req,
			HttpServletResponse res, ServletContext context) {
		
	}
}
