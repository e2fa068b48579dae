/*
 * Tiles controller for the audit quick links. It puts the Audit reports hierarchy and the
 * favourite-report categories into request attributes. Only execute does any work.
 */
package com.calvodex.erp.client.audit;

import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AuditQuickLinksController implements Controller {
	
	public void execute(ComponentContext tileContext,HttpServletRequest request, HttpServletResponse response, ServletContext context) {
		// Unlike the index controller, this one uses getReportsHierarchy with a null second
		// argument rather than the org-based lookup.
		request.setAttribute("reportsHierarchy", AuditCategoryHandler.getReportsHierarchy("Audit" , null));		
		request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
	}

	public void perform (ComponentContext tileContext,HttpServletRequest request, HttpServletResponse response, ServletContext context) {
	}

}
