/*
 * Runs a report for an Office 365 account by building the report's listener class, read from its
 * Reports row, with the account's credentials. Gathering blocks until that listener reports
 * completion. Triggering also creates the report's status updater, registers it under a new
 * generation ID and returns at once with that ID in JSON so the caller can track the run. When the
 * account has no credentials, neither call starts a listener.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.Properties;

import org.json.JSONObject;

public class O365ReportHandler extends ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long accountId) {
		try{
			EmpUtil.emplog(2,"O365ReportHandler::Report Scheduler gatherReportData Starts");
			Properties credentialsProp = O365AccountUtil.getCredential(accountId);
			if(credentialsProp != null){
				// The values put here are objects, not strings, so the listener has to read them
				// with get; getProperty returns null for non-string values.
				Properties prop = new Properties();
				prop.put("CREDENTIALS",credentialsProp);
				prop.put("ACCOUNT_ID", accountId);
				EmpUtil.emplog(2,"O365ReportHandler::Listener Starts");
				DataObject dataObject = ReportAPI.getReportDataObject(reportId);
				Row reportRow = dataObject.getFirstRow("Reports");
				String listenerClass = (String) reportRow.get("LISTENER");
				EmpUtil.emplog(2,"O365ReportHandler::Listener class"+listenerClass);
				// The class named in the LISTENER column must have a public constructor taking one
				// Properties argument; the name is trimmed before lookup.
				NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(new Class[] {Properties.class}).newInstance(new Object[] {prop});
				
				// Polls every 100 ms with no time limit, so this call blocks for as long as the
				// listener runs.
				while (!listener.isCompleted()){
					Thread.sleep(100);
				}
			}else{
				EmpUtil.emplog(2,"O365ReportHandler::Report Scheduler - O365 Account not found Ends");
			}
			EmpUtil.emplog(2,"O365ReportHandler::Report Scheduler gatherReportData Ends");
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, including a listener class that cannot be found or built, makes the
			// gather return false.
			return false;
		}
		// Returns true whether or not the account was found.
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long accountId,
			Long loginId) {
		JSONObject json = new JSONObject();
		try{
			EmpUtil.emplog(2,"O365ReportHandler::triggerDataListeners Starts");
			Properties credentialsProp = O365AccountUtil.getCredential(accountId);
			if(credentialsProp != null){
				// The generation record is created first because its ID is passed to the listener
				// and is the key for the status updater.
				Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0l, "O365 Report Generation",loginId);
				DataObject dataObject = ReportAPI.getReportDataObject(reportId);
				Row reportRow = dataObject.getFirstRow("Reports");
				String listenerClass = (String) reportRow.get("LISTENER");
				String statusUpdaterClass = (String)reportRow.get("STATUSUPDATER_CLASS");
				EmpUtil.emplog(2,"O365ReportHandler::Listener class"+listenerClass);
				EmpUtil.emplog(2,"O365ReportHandler::StatusUpdater class"+statusUpdaterClass);
				Properties stProp = new Properties();
		        stProp.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
		        // The status updater is built from the STATUSUPDATER_CLASS column with only
		        // REPORT_NAME, then handed to the listener through prop.
		        StatusUpdater statusUpdater = (StatusUpdater) Class.forName(statusUpdaterClass.trim()).getConstructor(new Class[] {Properties.class}).newInstance(new Object[] {stProp});
				
				Properties prop = new Properties();
				prop.put("CREDENTIALS",credentialsProp);
				prop.put("ACCOUNT_ID", accountId);
				prop.put("STATUS_UPDATER",statusUpdater);
				prop.put("GENERATION_ID",generationId);
				prop.put("LOGIN_ID", loginId);
				
				// Unlike gathering, this does not wait for the listener to complete.
				NativeListener listener = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(new Class[] {Properties.class}).newInstance(new Object[] {prop});
				
				// json stays empty if the account is missing or a step before these puts throws;
				// the exception is only printed.
				ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
				json.put("generationId", generationId);
				json.put("isReportRunning", true);
				
			}else{
				EmpUtil.emplog(2,"O365ReportHandler::triggerDataListeners - O365 Account not found Ends");
			}
			
			EmpUtil.emplog(2,"O365ReportHandler::triggerDataListeners Ends");
		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}
}
