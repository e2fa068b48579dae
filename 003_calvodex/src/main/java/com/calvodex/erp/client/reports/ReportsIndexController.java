/*
 * A Tiles controller for the reports index tile: execute puts the report hierarchy under the
 * "Reports" root into the request, and perform does nothing.
 */
package com.calvodex.erp.client.reports;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class ReportsIndexController implements Controller {
    @Override public void execute(ComponentContext tileContext, HttpServletRequest req, HttpServletResponse res, ServletContext context) {
    	ResourceBundleMgr.getInstance().getBundle(req.getLocale());
    	req.getSession();
    	// A map from Long ids to detail maps, taken from the "Reports" root.
    	Map<Long,Map<String,Object>> reportsHierarchy=ReportCategoryHandler.getReportsHierarchy("Reports");
    	req.setAttribute("reportsHierarchy", reportsHierarchy);
    }
	/**
	 * Left empty; only execute fills the request.
	 */
	@Override
	public void perform(ComponentContext tileContext, HttpServletRequest req,
			HttpServletResponse res, ServletContext context) {
		
	}
}
