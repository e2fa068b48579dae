/*
 * Chooses the report the monitor tree view centres on and sets request attributes for it. With
 * type=Dashboard, reportID is the dashboard id, while related reports and category details use the
 * default report. Otherwise reportID is the requested report, replaced by the default when it is
 * absent or equal to the alert report id.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class MonitorTreeViewController implements Controller{

	public void execute(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {
		Map relatedReports=new HashMap();
		String reportIdValue = request.getParameter("reportId");
		// Used only on the Dashboard path.
		Long dashboardId = 0L;
		
		String reportType = request.getParameter("type");
		if(reportType!=null && reportType.equals("Dashboard")){
			if(reportIdValue==null){
				dashboardId = AuditCategoryHandler.getOrgDashboardId();
			}else{
				dashboardId = Long.parseLong(reportIdValue);
			}
			
			request.setAttribute("reportID", dashboardId);
			// The default report for key 3 feeds the lookups below, with "0" as the fallback so
			// the later parseLong never sees null.
			reportIdValue = AuditCategoryHandler.getDefaultReport(3);
			if(reportIdValue==null)
				reportIdValue = "0";
				
		}else{
			Long reportId = AlertProfileProcessor.getAlertReportId();
			
			// For example, if the alert report id is 5 and reportId is "5", the default report is
			// shown instead. A non-numeric reportId throws NumberFormatException here.
			if(reportIdValue==null || reportId.compareTo(Long.valueOf(Long.parseLong(reportIdValue)))==0){
				reportIdValue = AuditCategoryHandler.getDefaultReport(3);
				if(reportIdValue==null)
					reportIdValue = "0";
			}
			
			request.setAttribute("reportID", Long.parseLong(reportIdValue));
		}
		
		relatedReports=AuditCategoryHandler.getRelatedReports(Long.parseLong(reportIdValue));
		// showMessage is "true" when related reports are null or empty, and "false" otherwise.
		if(relatedReports!=null && !relatedReports.isEmpty()){
			request.setAttribute("showMessage", "false");
		}else{
			request.setAttribute("showMessage", "true");
		}
		
		request.setAttribute("dashboardReports",AuditCategoryHandler.getMonitorDashboard());		
		Map categoryDetailsMap = AuditCategoryHandler.getReportCategoryDetails(Long.parseLong(reportIdValue));
		request.setAttribute("reportRootCategoryDetails", categoryDetailsMap);
		request.setAttribute("relatedReports", relatedReports);
	}

	public void perform(ComponentContext tileContext,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {
	}	
}
