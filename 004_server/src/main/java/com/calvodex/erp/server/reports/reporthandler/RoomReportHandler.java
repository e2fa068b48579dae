/*
 * Runs room mailbox report gathering. It creates, by reflection, the listener class named in the
 * report's LISTENER column, passing a Properties bundle of credentials and the current GMT time.
 * gatherReportData blocks, polling the listener's isCompleted every 100 ms. triggerDataListeners
 * also opens a generation and adds GENERATION_ID and LOGIN_ID to the bundle. It builds the
 * STATUSUPDATER_CLASS updater, registers it and returns without waiting.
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

public class RoomReportHandler extends ReportHandler {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try {
			EmpUtil.emplog(2,"gatherReportData:Onclick Report Scheduler Room Mailbox gathering Starts");
			Properties prop = new Properties();
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if (userName != null) {
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			EmpUtil.emplog(2,"gatherReportData:Onclick Room Mailbox Gathering Room Listener Starts");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			prop = new Properties();
			// Properties is a Hashtable and rejects null values. A missing password or domain name
			// therefore throws NullPointerException here, which is caught below and returned as
			// false.
			if (userName != null) {
				prop.put("USERNAME", userName);
				prop.put("PASSWORD", credentialMap.get("password"));
			}
			prop.put("DOMAINNAME", credentialMap.get("domainName"));
			prop.put("CURRENTDATETIME", currentDateTime);
			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			Row reportRow = dataObject.getFirstRow("Reports");
			String listenerClass = (String) reportRow.get("LISTENER");
			EmpUtil.emplog(2,"CustomReportsHandler - gatherReportData() " + listenerClass + " Starts");
			// The named class must have a public constructor taking Properties. Surrounding
			// whitespace in the stored name is trimmed first.
			NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(Properties.class).newInstance(prop);
			// Waits with no timeout, so this call lasts as long as the listener takes to report
			// completion.
			while (!listener.isCompleted()) {
				Thread.sleep(100);
			}
			EmpUtil.emplog(2,"gatherReportData:Onclick Report Scheduler Room Mailbox gathering Ends");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing report row or an unloadable class, ends with false.
			return false;
		}
		// Returns true only when gathering completed without an exception.
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "resource" })
	@Override
	public JSONObject triggerDataListeners(Long  reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		try {
			EmpUtil.emplog(2,"triggerDataListeners:Onclick Room Mailbox Gathering Starts");
			Long generationId = ReportController.addReportGenerationDetails(
					reportId.intValue(), 0L,
					"Onclick Room Mailbox Report Generation", loginId);
			Properties prop = new Properties();
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			prop = new Properties();
			if (userName != null) {
				prop.put("USERNAME", userName);
				prop.put("PASSWORD", credentialMap.get("password"));
			}
			prop.put("DOMAINNAME", credentialMap.get("domainName"));
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			prop.put("CURRENTDATETIME", currentDateTime);
			prop.put("GENERATION_ID", generationId); // the listener ends this generation when its gathering is done
			prop.put("LOGIN_ID", loginId);
			EmpUtil.emplog(2,"triggerDataListeners:Onclick Room Mailbox Gathering Listener Starts");
			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			Row reportRow = dataObject.getFirstRow("Reports");
			String listenerClass = (String) reportRow.get("LISTENER");
			EmpUtil.emplog(2,"CustomReportsHandler - gatherReportData() " + listenerClass + " Starts");
			String statusUpdaterClass = (String) reportRow.get("STATUSUPDATER_CLASS");
			// The updater class named in STATUSUPDATER_CLASS must have a public constructor taking
			// a Long, which receives orgId.
			StatusUpdater statusUpdater = (StatusUpdater) Class.forName(statusUpdaterClass.trim()).getConstructor(Long.class).newInstance(orgId);
			NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(Properties.class).newInstance(prop);
			// Only the status updater is registered for the generation; no reportId-to-generation
			// mapping is added here.
			ReportController.getInstance().addStatusUpdater(generationId,
					statusUpdater);
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(2,"triggerDataListeners:Onclick Room Mailbox Gathering Ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If an exception occurs before the keys are set, the caller gets an empty object, though
		// a generation may already exist.
		return json;
	}

}
