/*
 * Starts a room mailbox data listener for a report, either waiting for it or handing it to a
 * status updater. Both methods build Properties from the organisation's credentials, read the
 * LISTENER class name from the report's Reports row and construct that class reflectively with
 * those Properties. gatherReportData then blocks until the listener is complete.
 * triggerDataListeners first records a generation entry, then builds the report's
 * STATUSUPDATER_CLASS for the organisation and registers it with ReportController under that id.
 * It returns at once with the generation id.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class RoomReportHandler implements ReportHandler {

    /**
     * Builds listener properties from the organisation's credentials and instantiates the class
     * named in Reports.LISTENER. It then blocks, polling every 100 ms, until the listener reports
     * completion. Returns false when an exception is printed.
     */
    @Override
    public boolean gatherReportData(Long reportID, Long orgID) {
        // Starts true, and only the catch sets it false, so any failure below, such as a null
        // credential or a bad class name, returns false.
        boolean isReportDataUpdated = true;
        try {
            EmpUtil.emplog(2, "gatherReportData:Onclick Report Scheduler Room Mailbox gathering Starts");
            Properties properties = new Properties();
            Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
            String username = (String) credentialMap.get("userName");
            String password = null;
            if (username != null) {
                password = (String) credentialMap.get("password");
            }
            String domainname = (String) credentialMap.get("domainName");
            EmpUtil.emplog(2, "gatherReportData:Onclick Room Mailbox Gathering Room Listener Starts");
            String currentDateTime = TimeUtil.getCurrentGMTDateTime();
            Properties prop = new Properties();
            // USERNAME and PASSWORD are added only when a user name exists. Properties rejects
            // null values, so a user name without a password, or a missing domainName, throws and
            // ends in the catch.
            if (username != null) {
                prop.put("USERNAME", username);
                prop.put("PASSWORD", (String) credentialMap.get("password"));
            }
            prop.put("DOMAINNAME", (String) credentialMap.get("domainName"));
            prop.put("CURRENTDATETIME", currentDateTime);
            DataObject reportDO = ReportAPI.getReportDataObject(reportID);
            Row reportRow = reportDO.getFirstRow("Reports");
            String listener = (String) reportRow.get("LISTENER");
            EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() " + listener + " Starts");
            // The trimmed class name must load, implement NativeListener and have a public
            // constructor taking Properties.
            Class listenerType = Class.forName(listener.trim());
            NativeListener nativeListener = (NativeListener) listenerType.getConstructor(Properties.class).newInstance(prop);
            // wait until the listener has finished gathering
            while (!nativeListener.isCompleted()) {
                // There is no timeout, so the thread stays until isCompleted returns true, or an
                // interrupt lands in the catch and gives false.
                Thread.sleep(100);

            }
            EmpUtil.emplog(2, "gatherReportData:Onclick Report Scheduler Room Mailbox gathering Ends");
        } catch (Exception ee) {
            ee.printStackTrace();
            isReportDataUpdated = false;
        }
        return isReportDataUpdated;
    }

    @Override
    public JSONObject triggerDataListeners(Long reportID, Long orgID, Long loginID) {
        JSONObject json = new JSONObject();
        try {
            EmpUtil.emplog(2, "triggerDataListeners:Onclick Room Mailbox Gathering Starts");

            String reportGenerationLoggerName = "Onclick Room Mailbox Report Generation";
            // The generation entry is recorded before any reflection, so it exists even if a later
            // step fails. reportID is narrowed with intValue.
            Long generationId = ReportController.addReportGenerationDetails(reportID.intValue(), 0L, reportGenerationLoggerName, loginID);
            Properties properties = new Properties();
            Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
            String username = (String) credentialMap.get("userName");
            Properties prop = new Properties();
            if (username != null) {
                prop.put("USERNAME", username);
                prop.put("PASSWORD", (String) credentialMap.get("password"));
            }
          
            prop.put("DOMAINNAME", (String) credentialMap.get("domainName"));
            String currentDateTime = TimeUtil.getCurrentGMTDateTime();
            prop.put("CURRENTDATETIME", currentDateTime);
            EmpUtil.emplog(2, "triggerDataListeners:Onclick Room Mailbox Gathering Listener Starts");
            DataObject reportDO = ReportAPI.getReportDataObject(reportID);
            Row reportRow = reportDO.getFirstRow("Reports");
            String listener = (String) reportRow.get("LISTENER");
            EmpUtil.emplog(2, "CustomReportsHandler - gatherReportData() " + listener + " Starts");
            String status_updater = (String) reportRow.get("STATUSUPDATER_CLASS");
            Class statusUpdaterType = Class.forName(status_updater.trim());

            // The status updater class must have a public constructor taking a Long, here the
            // organisation id.
            StatusUpdater statusUpdater = (StatusUpdater) statusUpdaterType.getConstructor(Long.class).newInstance(orgID);

            Class listenerType = Class.forName(listener.trim());
            NativeListener nativeListener = (NativeListener) listenerType.getConstructor(Properties.class).newInstance(prop);
            ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
            // These keys are set only after registration, so on any exception the caller gets an
            // empty JSON object.
            json.put("generationId", generationId);
            json.put("isReportRunning", true);

            EmpUtil.emplog(2, "triggerDataListeners:Onclick Room Mailbox Gathering Ends");

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return json;
    }
   
}
