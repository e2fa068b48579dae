/*
 * Declares a report handler's two calls: gathering data and triggering listeners.
 */
package com.calvodex.erp.server.reports.reporthandler;

import org.json.JSONObject;

public interface ReportHandler {
    boolean gatherReportData(Long p0, Long p1);
    
    JSONObject triggerDataListeners(Long p0, Long p1, Long p2);
}
