/*
 * Tiles controller that exposes the organization-based report hierarchy for the Monitor category
 * to the page.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.erp.server.audit.AuditCategoryHandler;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorIndexController implements Controller {
	public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext){
		Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getOrgBasedReportsHierarchy("Monitor");
		// Stored as request attribute reportsHierarchy, with one Long-keyed entry per map element,
		// for the tile's view to read.
		request.setAttribute("reportsHierarchy", reportsHierarchy);
	}

	public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext){

	}
}
