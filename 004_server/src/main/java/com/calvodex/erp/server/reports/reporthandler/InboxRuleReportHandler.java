/*
 * Gathers inbox rule report data for an organization, either as a scheduled run that waits for the
 * listener or as an on-click run that returns a generation id straight away. Both paths record a
 * generation, read the organization's credentials, create an InboxRuleListener with an
 * InboxRuleUpdater, and register the updater and the report-to-generation mapping with
 * ReportController. The on-click path keeps login-to-generation maps per organization in
 * InboxRuleListener.threadStatus, so a repeat request from the same login reuses that stored
 * generation id instead of starting another listener.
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

public class InboxRuleReportHandler extends ReportHandler
{
	/**
	 * Scheduled run: the generation is recorded with user id 0, and the listener gets zero
	 * generation and login ids and no status updater. It always returns true; exceptions are
	 * printed, not passed on.
	 */
	public boolean gatherReportData(Long reportId,Long orgId)
	{
		try
		 {
		      EmpUtil.emplog(2, "Onclick Inbox Rule Report Scheduler Starts");
		      Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), Long.valueOf(0L), "Scheduled Inbox Rule Report Generation", Long.valueOf(0L));

		      Properties properties = new Properties();
		      Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		      String userName = (String)credentialMap.get("userName");
		      String passWord = null;
		      // The password is read only when a user name is configured; otherwise both go to the
		      // listener as null.
		      if(userName != null)
		      {
		    	  passWord = (String)credentialMap.get("password");
		      }
		    String domainName = (String)credentialMap.get("domainName");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
		    
					EmpUtil.emplog(2, "Onclick Inbox Rule Gathering Listener Starts");
					
					StatusUpdater statusUpdater = new InboxRuleUpdater(orgId);
					
					InboxRuleListener inbxRule = new InboxRuleListener(userName,passWord,domainName,orgId,0L,0L,null,currentDateTime);
					ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
				  	ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId,orgId);
				  	
					// Blocks, checking every 100 ms with no time limit, until the listener reports
					// completion.
					while(!inbxRule.isCompleted() )
					{
						Thread.sleep(100);
					}

					EmpUtil.emplog(2, "Onclick Inbox Rule Gathering Listener Ends");
										
					EmpUtil.emplog(2, "Onclick Inbox Rule Report Scheduler Ends");
					
		 		}catch(Exception e){
				
		 			e.printStackTrace(); 
		 			
		 		}
		return true;
	}
	
	public JSONObject triggerDataListeners(Long reportId,Long orgId,Long loginId)
	{
		JSONObject json = new JSONObject();		//Json response
		// Shared table from organization id to a table of login id to generation id, used to
		// detect a gathering already started for this login.
		Hashtable onclickThreadStatus = InboxRuleListener.threadStatus;
		
	
		try {
			
					EmpUtil.emplog(2, "Onclick Inbox Rule Report Gathering Starts");
					Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), Long.valueOf(0L), "Onclick Inbox Rule Report Generation", loginId);
					Properties properties = new Properties();
				    Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
				    String userName = (String)credentialMap.get("userName");
				    String passWord = null;
				    if(userName != null)
				    {
				    	passWord = (String)credentialMap.get("password");
				    }
				    String domainName = (String)credentialMap.get("domainName");
					 Hashtable orgThreadInfo = (Hashtable)onclickThreadStatus.get(orgId);
					 // Taken only when this organization has an entry that already holds this
					 // login id; no listener is started, and the stored generation id replaces the
					 // one just recorded.
					 if( (orgThreadInfo !=null) && ( orgThreadInfo ==null || orgThreadInfo.containsKey(loginId)))
					 {
		     
						  EmpUtil.emplog(2, "Onclick Inbox Rule Report Gathering interrupted as one thread is already running for this organization in the background. Hence not creating thread again");
						  generationId = (Long)orgThreadInfo.get(loginId);		//fetching background thread's generationId
						  EmpUtil.emplog(2," Restoring background thread generation Id : "+generationId);
					 }else{
	
							
								EmpUtil.emplog(2, "Onclick Inbox Rule Gathering Listener Starts");
			
						//  Updating the Thread status in the hashtable to keep track once the listener completes the job.
						  
						  Hashtable info = (orgThreadInfo != null) ? orgThreadInfo : new Hashtable();
						  // The stored map keeps the entries of other logins of this organization.
						  info.put(loginId, generationId);
						  InboxRuleListener.setThreadStatus(orgId, info);
				     
						  EmpUtil.emplog(2,"after hashtable-put()");
						
						String currentDateTime = TimeUtil.getCurrentGMTDateTime();
						StatusUpdater statusUpdater = new InboxRuleUpdater(orgId);
						
						// Here the real generation id, login id and status updater are passed, and
						// isCompleted is never polled, so the method returns right after
						// registering.
						InboxRuleListener inbxRule = new InboxRuleListener(userName,passWord,domainName,orgId,generationId,loginId,statusUpdater,currentDateTime);
						
						ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
						ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId,orgId);
						
					
						EmpUtil.emplog(2, "Onclick Inbox Rule Gathering Listener Ends");
						
					}
					// Both branches answer with the generation id and isReportRunning true; if an
					// exception occurs earlier, the returned object is empty.
					json.put("generationId", generationId);
					json.put("isReportRunning", Boolean.valueOf(true));
										
					EmpUtil.emplog(2, "Onclick Inbox Rule Report Gathering Ends");	
					
				} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json;
	}
}
