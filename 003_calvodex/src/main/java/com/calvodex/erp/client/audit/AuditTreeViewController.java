/*
 * Tiles controller for the audit report tree. It picks a report id, then sets the report's related
 * reports, its root category details, its id and a showMessage flag for the view. A request with
 * no reportId, or one for the alert report, falls back to the default audit report.
 */
package com.calvodex.erp.client.audit;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AuditTreeViewController implements Controller {

    public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext context) {
         String reportIdStr = request.getParameter("reportId");
         Long reportId = AlertProfileProcessor.getAlertReportId();
         // The fallback applies when reportId is absent or equals the alert report id. A
         // non-numeric reportId throws out of execute. If getAlertReportId returns null while a
         // reportId is given, compareTo throws.
         if ((reportIdStr == null) || (reportId.compareTo(Long.valueOf(Long.parseLong(reportIdStr))) == 0)) {
              reportIdStr =  AuditCategoryHandler.getDefaultReport(1);
             if(reportIdStr == null) {
                 // With no default report, id 0 is used, and it goes on to all three lookups
                 // below.
                 reportIdStr = "0";
             }
         }

        Map relatedReports = AuditCategoryHandler.getRelatedReports(Long.parseLong(reportIdStr));
        // showMessage is the string true when there is no related-reports map or the map is empty,
        // and the string false otherwise.
        if((relatedReports == null) || relatedReports.isEmpty()) { 
           request.setAttribute("showMessage", "true");
        }
        else {
           request.setAttribute("showMessage", "false");
        }

        Map categoryDetailsMap = AuditCategoryHandler.getReportCategoryDetails(Long.parseLong(reportIdStr));
        request.setAttribute("reportID", Long.parseLong(reportIdStr));
        request.setAttribute("reportRootCategoryDetails",categoryDetailsMap);
        request.setAttribute("relatedReports",relatedReports);
    }

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext context) {
    }
}
