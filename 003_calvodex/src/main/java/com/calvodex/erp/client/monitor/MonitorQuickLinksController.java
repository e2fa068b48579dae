/*
 * Tiles controller for the monitor quick links. It exposes the "Monitor" report hierarchy, fetched
 * with a null second argument, and the favourite report category list as request attributes;
 * perform does nothing.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorQuickLinksController implements Controller{

	public void execute(ComponentContext tileContext,HttpServletRequest request, HttpServletResponse response,ServletContext servletContext) {
		request.setAttribute("reportsHierarchy", AuditCategoryHandler.getReportsHierarchy("Monitor",null));
		request.setAttribute("Categories", MyFavRepHandler.getCategoryList());
		
	}

	public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
	}	
}
