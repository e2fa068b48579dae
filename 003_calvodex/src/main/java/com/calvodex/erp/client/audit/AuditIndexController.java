/*
 * Tiles controller for the audit index page. Each time the tile renders, it places the org-based
 * hierarchy of Audit reports in the reportsHierarchy request attribute. The perform method does
 * nothing.
 */
package com.calvodex.erp.client.audit;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AuditIndexController implements Controller{

	public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		// Creates the HTTP session if the request has none yet.
		request.getSession();
		// The hierarchy maps a Long key to a map of named values for each entry, and the index
		// tile reads it under reportsHierarchy.
		Map<Long, Map <String, Object>> reportsHierarchy = AuditCategoryHandler.getOrgBasedReportsHierarchy("Audit");
		request.setAttribute("reportsHierarchy", reportsHierarchy);
	}

	public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
	}



}
