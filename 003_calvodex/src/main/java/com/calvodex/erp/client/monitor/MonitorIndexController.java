/*
 * Tiles controller for the monitor index page. execute puts the organisation-based report
 * hierarchy for the "Monitor" category into the request as reportsHierarchy; perform does nothing.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorIndexController implements Controller {

	public void execute(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {

		ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		// Each map entry is keyed by a Long id, with an attribute map as its value.
		Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getOrgBasedReportsHierarchy("Monitor");
		request.setAttribute("reportsHierarchy", reportsHierarchy);
		
		
	}

	public void perform(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {
	}
}
