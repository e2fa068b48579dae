/*
 * Runs the orphaned mailbox report for one organization, either waiting for it to finish or
 * starting it and returning at once. Both paths read the organization's credentials, record a
 * report generation, and create an OrphanMailboxUpdater and an OrphanMailboxListener. They then
 * register the updater and the report-to-generation mapping with the ReportController singleton.
 * gatherReportData polls the listener every 100 ms, while triggerDataListeners returns the
 * generation id in JSON.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.OrphanMailboxListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.OrphanMailboxUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class OrphanMailboxReportHandler extends ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId)
	{
		try
		{
			EmpUtil.emplog(2,"Onclick Report Scheduler Orphaned Mailboxes Starts");

			Properties prop = new Properties();
			OrphanMailboxListener orphanmbx=null;
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName=credentialMap.get("userName");
			String passWord=null;
			// With no user name, no password is read either, and both reach the listener as null.
			if(userName!=null){
				passWord=credentialMap.get("password");
			}
			String domainName=(String)credentialMap.get("domainName");
			
			EmpUtil.emplog(2,"Onclick Orphaned Mailbox Gathering Listener Starts");
			StatusUpdater statusUpdater= new OrphanMailboxUpdater(orgId);
			// Login id 0 marks this generation as scheduled. The returned id keys the updater and
			// the report mapping registered below.
			Long generationId=ReportController.addReportGenerationDetails(reportId.intValue(),0L,"Scheduled Orphaned Mailbox Report Generation",0L);
			orphanmbx = new OrphanMailboxListener (userName,passWord,domainName,orgId,null,0L,0L);

			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			ReportController.getInstance().addReportIdGenerationIdMap(reportId,generationId,orgId);
			
			// Waits on the calling thread until the listener completes. An interrupt while
			// sleeping is caught below and makes the method return false.
			while(!orphanmbx.isCompleted()) {
				Thread.sleep(100);
			}
			EmpUtil.emplog(2,"Onclick Report Scheduler Orphaned Mailboxes Ends");
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// Reports success once the listener has completed without an exception.
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId,Long loginId)
	{
		JSONObject json = new JSONObject();
		try
		{
			EmpUtil.emplog(2,"Onclick Orphaned Mailbox Gathering Starts");
			// Here the generation is created first, before any credentials are read, and it
			// records the user who started the run through loginId.
			Long generationId=ReportController.addReportGenerationDetails(reportId.intValue(),0L,"Onclick Orphaned Mailbox Report Generation",loginId);
			Properties prop = new Properties();
			OrphanMailboxListener orphanmbx=null;
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName=credentialMap.get("userName");
			String passWord=null;
			if(userName!=null){
				passWord=credentialMap.get("password");
			}
			String domainName=(String)credentialMap.get("domainName");
			
			EmpUtil.emplog(2,"Onclick Orphaned Mailbox Gathering Listener Starts");
			StatusUpdater statusUpdater= new OrphanMailboxUpdater(orgId);
			orphanmbx = new OrphanMailboxListener (userName,passWord,domainName,orgId, statusUpdater,generationId,loginId);

			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			ReportController.getInstance().addReportIdGenerationIdMap(reportId,generationId,orgId);
			
			// Tells the caller which generation to follow. If an exception is thrown earlier, the
			// catch returns this object with no keys.
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(2,"Onclick Orphaned Mailbox Gathering Ends");
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
