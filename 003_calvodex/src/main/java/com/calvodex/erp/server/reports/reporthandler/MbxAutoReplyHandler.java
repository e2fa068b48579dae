/*
 * Gathers mailbox auto-reply data with the organization's credentials, stamped with the current
 * GMT date and time. gatherReportData runs MailboxAutoReplyListener and blocks until it completes.
 * triggerDataListeners records a report generation, gives the listener a MailboxAutoReplyUpdater
 * and registers that updater with ReportController under the generation id, then returns the id
 * without waiting.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.MailboxAutoReplyListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.MailboxAutoReplyUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Gathers data for the mailbox Auto Reply Report on demand.
 * 
 */
public class MbxAutoReplyHandler implements ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {

		try {
			EmpUtil.emplog(
					2,
					"gatherReportData:Onclick Report Scheduler AutoReply gathering Starts");

			Properties mailBoxDetails = new Properties();

			// Credentials go to the listener as separate arguments, so a missing user name,
			// password or domain name is passed on as null instead of failing a Properties put.
			Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if(userName != null){
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			EmpUtil.emplog(
					2,
					"gatherReportData:Onclick AutoReply Gathering Room Listener Starts");
			//calling mailbox autoreply listener

			String currentDateTime =TimeUtil.getCurrentGMTDateTime();

			MailboxAutoReplyListener mbxarlstnr = new MailboxAutoReplyListener(userName,passWord,domainName,currentDateTime);
			//Waiting for the completion of Mailbox listener process
			while(!mbxarlstnr.isCompleted()){
				// Polls once per second with no time limit; an exception or interrupt is printed
				// and the method still returns true.
				Thread.sleep(1000);
			}

			EmpUtil.emplog(
					2,
					"gatherReportData:Onclick Report Scheduler AutoReply gathering Ends");
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		try {
			EmpUtil.emplog(2, "triggerDataListeners:Onclick AutoReply Gathering Starts");
			// reportId is narrowed with intValue before the generation record is made; a null
			// reportId throws here and leaves the JSON empty.
			Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0l, "Onclick Auto Reply Report Generation",loginId);
			Properties mailBoxDetails = new Properties();
			Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if(userName != null){
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			EmpUtil.emplog(
					2,
					"triggerDataListeners:Onclick AutoReply Gathering Listener Starts");

			String currentDateTime =TimeUtil.getCurrentGMTDateTime();

			StatusUpdater statusUpdater = new MailboxAutoReplyUpdater(orgId);
			MailboxAutoReplyListener mailboxAutoReplyListener = new MailboxAutoReplyListener(userName,passWord,domainName,currentDateTime,statusUpdater,generationId,loginId);
			// The updater is stored under the same generation id that is put in the JSON below.
			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(
					2,
					"triggerDataListeners:Onclick AutoReply Gathering Ends");
		} catch (Exception e) {
			// A throw before the puts returns an empty JSON object with no generationId.
			e.printStackTrace();
		}
		return json;
	}
}
