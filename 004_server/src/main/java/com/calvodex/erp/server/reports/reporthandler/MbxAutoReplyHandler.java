/*
 * Runs the mailbox auto-reply report for one organization, either blocking until it is done or
 * starting it and returning at once. Both paths read the organization's credentials and record a
 * new report generation. They then build a MailboxAutoReplyListener around a
 * MailboxAutoReplyUpdater and register that updater and the report-to-generation mapping with the
 * ReportController singleton. gatherReportData then polls the listener once a second, while
 * triggerDataListeners hands back the generation id.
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

public class MbxAutoReplyHandler extends ReportHandler
{

	@Override
	public boolean gatherReportData(Long reportId, Long orgId)
	{
		try
		{
			EmpUtil.emplog(2,"gatherReportData:Onclick Report Scheduler AutoReply gathering Starts");
			// Records a new generation for this report and returns its id, which keys the updater
			// and mapping registered below; login id 0 marks it as a scheduled run. reportId is
			// narrowed with intValue, so it must fit in an int.
			Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0L,"Scheduled Auto Reply Report Generation", 0L);

			Properties prop = new Properties();
			MailboxAutoReplyListener mbxarlstnr=null;
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName=credentialMap.get("userName");
			String passWord=null;
			// The password is read only when a user name exists, so with no stored user name both
			// stay null and go to the listener as null.
			if(userName!=null){
				passWord=credentialMap.get("password");
			}
			String domainName=(String)credentialMap.get("domainName");
			
			EmpUtil.emplog(2,"gatherReportData:Onclick AutoReply Gathering Room Listener Starts");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			StatusUpdater statusUpdater = new MailboxAutoReplyUpdater(orgId);
			mbxarlstnr = new MailboxAutoReplyListener (userName,passWord,domainName,currentDateTime, statusUpdater,reportId,generationId,0L);
			
			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			ReportController.getInstance().addReportIdGenerationIdMap(reportId,generationId,orgId);
			
			// Blocks the calling thread, checking once a second, until the listener reports it is
			// done. An interrupt during sleep lands in the catch, and the method returns false.
			while(!mbxarlstnr.isCompleted()) {
				Thread.sleep(1000);
			}
			EmpUtil.emplog(2,"gatherReportData:Onclick Report Scheduler AutoReply gathering Ends");			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		// Reports success only when no exception was caught above.
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId,Long loginId)
	{
		JSONObject json = new JSONObject();
		try
		{
			EmpUtil.emplog(2,"triggerDataListeners:Onclick AutoReply Gathering Starts");
			Long generationId=ReportController.addReportGenerationDetails(reportId.intValue(),0L,"Onclick Auto Reply Report Generation",loginId);

			Properties prop=new Properties();
			MailboxAutoReplyListener mbxarlstnr=null;
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName=credentialMap.get("userName");
			String passWord=null;
			if(userName!=null){
				passWord=credentialMap.get("password");
			}
			String domainName=(String)credentialMap.get("domainName");
			
			EmpUtil.emplog(2,"triggerDataListeners:Onclick AutoReply Gathering Listener Starts");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			StatusUpdater statusUpdater= new MailboxAutoReplyUpdater(orgId);
			mbxarlstnr = new MailboxAutoReplyListener (userName,passWord,domainName,currentDateTime, statusUpdater,reportId,generationId,loginId);
			
			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			ReportController.getInstance().addReportIdGenerationIdMap(reportId,generationId,orgId);
			
			// The caller gets the generation id to follow the run. If anything above throws, the
			// catch returns this object with neither key set.
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(2,"triggerDataListeners:Onclick AutoReply Gathering Ends");				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
