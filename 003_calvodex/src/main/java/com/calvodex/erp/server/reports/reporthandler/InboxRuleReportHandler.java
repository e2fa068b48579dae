/*
 * Gathers inbox rule data for an organization in two ways. gatherReportData runs an
 * InboxRuleListener and waits for it. triggerDataListeners registers a report generation and
 * starts a listener with a status updater, without waiting. It tracks running work per
 * organization and login in InboxRuleListener's shared threadStatus table, so a repeat request
 * from the same login gets the existing generation ID back. Both methods only print exceptions,
 * and gatherReportData always returns true.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.InboxRuleListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.InboxRuleUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class InboxRuleReportHandler implements ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {

		try {

			EmpUtil.emplog(2,"Onclick Inbox Rule Report Scheduler Starts");

			Properties prop = new Properties();
			Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = (String) credentialMap.get("userName");
			String passWord = null;
			if(userName!=null)
			{
				passWord = (String) credentialMap.get("password");
			}
			String domainName = (String) credentialMap.get("domainName");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			EmpUtil.emplog(2,"Onclick Inbox Rule Gathering Listener Starts");
			// This run is tied to no generation: both IDs are 0 and no status updater is passed.
			InboxRuleListener inbxRule = new InboxRuleListener(userName, passWord, domainName, orgId, 0L, 0L, null, currentDateTime);

			// Blocks, checking every 100 ms, until the listener completes.
			while (!inbxRule.isCompleted()) {
				Thread.sleep(100);
			}
			EmpUtil.emplog(2,"Onclick Inbox Rule Gathering Listener Ends");
			EmpUtil.emplog(2,"Onclick Inbox Rule Report Scheduler Ends");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}


	
	
	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		Hashtable onclickThreadStatus = InboxRuleListener.threadStatus;
		try {
			EmpUtil.emplog(2,"Onclick Inbox Rule Report Gathering Starts");
			// A new generation record is created on every call, even when a running generation is
			// reused below; reportId is narrowed to int for it.
			Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0L, "Onclick Inbox Rule Report Generation", loginId);

			Properties prop = new Properties();
			Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = (String) credentialMap.get("userName");
			String passWord = null;
			if(userName!=null)
			{
				passWord = (String) credentialMap.get("password");
			}
			String domainName = (String) credentialMap.get("domainName");
			
			Hashtable orgThreadInfo = (Hashtable) onclickThreadStatus.get(orgId);
			// Reuse happens only when this organization has an entry that contains this login. For
			// example, with org 7 holding {3=41}, login 3 gets generation 41 back, while login 4
			// starts a new listener.
			if(orgThreadInfo!=null && ((orgThreadInfo==null || orgThreadInfo.containsKey(loginId))))
			{
				EmpUtil.emplog(2,"Onclick Inbox Rule Report Gathering interrupted as one thread is already running for this organization in the background. Hence not creating thread again");
				Long genId = (Long) orgThreadInfo.get(loginId);
				EmpUtil.emplog(2," Restoring background thread generation Id : "+genId);
				generationId =genId;
				
			}
			else
			{				
			
				EmpUtil.emplog(2,"Onclick Inbox Rule Gathering Listener Starts");
				// The table passed to setThreadStatus holds only this login's generation ID.
				Hashtable info = new Hashtable();
				info.put(loginId, generationId);
				InboxRuleListener.setThreadStatus(orgId, info);
				EmpUtil.emplog(2, "after hashtable-put()");
				String currentDateTime = TimeUtil.getCurrentGMTDateTime();
				StatusUpdater statusUpdater = new InboxRuleUpdater(orgId);
				InboxRuleListener gatherData = new InboxRuleListener(userName, passWord, domainName, orgId, 
						generationId, loginId, statusUpdater, currentDateTime);
				// The updater is registered under the new generation ID; the listener is not
				// awaited, so the request returns at once.
				ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
				
				EmpUtil.emplog(2,"Onclick Inbox Rule Gathering Listener Ends");
								
			}
			// isReportRunning is set true on both paths; after an exception, the returned object
			// may lack both keys.
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(2, "Onclick Inbox Rule Report Gathering Ends");

		}	
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
 
}
