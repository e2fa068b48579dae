/*
 * Gathers mailbox report data for an organization, either as a blocking scheduled run or as an
 * on-click run that returns a generation id at once. Each run records a generation, builds
 * directory credentials from the organization's settings, gathers and reloads departments, then
 * starts a MailBoxListener with a MailboxUpdater and, when mailbox custom attributes exist, a
 * MailBoxCustomGatheringListener. Only the scheduled run waits for the listeners and stores the
 * mailbox count; both runs call manageAllMailboxes when the license type is Enterprise.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.MailBoxCustomGatheringListener;
import com.calvodex.erp.server.datalisteners.MailBoxListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.defaultgathering.AdObjectGathering;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.MailboxUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class MailboxReportHandler extends ReportHandler
{
	/**
	 * Always returns true; any exception is printed and ends the run early, skipping every later
	 * step.
	 */
	public boolean gatherReportData(Long reportId,Long orgId)
	{
		 try
	     {
	         EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Starts");
	         Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), Long.valueOf(0L), "Scheduled Mailbox Report Generation", Long.valueOf(0L));

	         String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
	         Properties domainCredentials = new Properties();
	         Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
	         String userName = (String)credentialMap.get("userName");
	         // Properties rejects null values, so the credential map must hold a domain name, and
	         // also a password whenever it holds a user name.
	         if(userName != null)
	         {
	        	domainCredentials.put("USER_NAME",userName);
	        	domainCredentials.put("PASSWORD", credentialMap.get("password"));
	         }
	         domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
	         // The LDAPS flag is looked up for the org id found from the domain name, not for
	         // orgId, and is stored in its string form.
	         domainCredentials.put("USE_LDAPS",DomainUtil.getIsLDAPSEnabled(DomainUtil.getDomainOrgId(credentialMap.get("domainName"))) + "");
	         
	         EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Listener Starts");
	         String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
	         domainCredentials.put("GC_DECIDER",isGcDecider);
	         AdObjectGathering ad = new AdObjectGathering();
				
			 // Departments are gathered and then reloaded into DepartmentHandler before any
			 // mailbox listener is created.
			 ad.departmentsGathering(orgId,gc,domainCredentials);
			 DepartmentHandler.getInstance().loadDepartments();
				
	         StatusUpdater statusUpdater = new MailboxUpdater(orgId);
	         
	         MailBoxListener mbl = new MailBoxListener(gc,domainCredentials,orgId.longValue(),statusUpdater,reportId,generationId,Long.valueOf(0L));
	         ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
	         ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId,orgId);
	        
		 			// Waits, checking every 100 ms, for the mailbox listener; the custom-attribute
		 			// pass starts only after it finishes.
		 			while(!mbl.isCompleted() )
		 				{
		 					Thread.sleep(100);
		 				}
		
		 			 // With no mailbox custom attributes defined, the second gathering pass is
		 			 // skipped entirely.
		 			 Long categoryId = Long.valueOf(1L); // For Mailbox
		 			 ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);
		 			
		 				if (customAttribList.size() != 0) {	
		 					
		 					MailBoxCustomGatheringListener mb = new MailBoxCustomGatheringListener(gc,domainCredentials,orgId);
		 					while(!mb.isCompleted() )
		 					{
		 						Thread.sleep(100);
		 					}
		 				} 

		 			// The mailbox count is stored for the current date only after both gathering
		 			// passes have finished.
		 			DefaultGatheringUtil.populateMailboxCount(orgId, TimeUtil.getCurrentDate());
		 			
		 			if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) 
			 		{
		 			  manageAllMailboxes(orgId);
			 		}
	         EmpUtil.emplog(2, "Onclick Report Scheduler Mailbox Gathering Ends");
	 		}
	         catch(Exception e)
	 		{
	 			e.printStackTrace();
	 		}
		 
		return true;
	}
	
	/**
	 * On-click run: creates the listeners without waiting for them and returns generationId and
	 * isReportRunning true; on an early exception the JSON comes back empty.
	 */
	public JSONObject triggerDataListeners(Long reportId,Long orgId,Long loginId)
	{
		JSONObject json = new JSONObject();
		 try
		 {
				EmpUtil.emplog(2, "Onclick Mailbox Gathering Starts");
			    Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), Long.valueOf(0L), "Onclick Mailbox Report Generation", loginId);
	         
			    String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
	         	Properties domainCredentials = new Properties();
				Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
	            String userName = (String)credentialMap.get("userName");
	            if(userName != null)
	            {
	            	domainCredentials.put("USER_NAME",userName);
	            	domainCredentials.put("PASSWORD", credentialMap.get("password"));
	            }
	            domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
	            domainCredentials.put("USE_LDAPS",DomainUtil.getIsLDAPSEnabled(DomainUtil.getDomainOrgId(credentialMap.get("domainName"))) + "");
				
		        
				EmpUtil.emplog(2, "Onclick Mailbox Gathering Listener Starts");

				String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
				domainCredentials.put("GC_DECIDER",isGcDecider);
				AdObjectGathering ad = new AdObjectGathering();
				
				ad.departmentsGathering(orgId,gc,domainCredentials);
				DepartmentHandler.getInstance().loadDepartments();
				
				StatusUpdater statusUpdater = new MailboxUpdater(orgId);
				// The report-to-generation mapping is registered before the listener is created,
				// and the status updater only after both listeners, the reverse of the scheduled
				// run's order.
				ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId,orgId);

			    new MailBoxListener(gc,domainCredentials,orgId.longValue(),statusUpdater,reportId,generationId,loginId);
			    
		 				Long categoryId = Long.valueOf(1L); // For Mailbox
		 				ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);
		 				if (customAttribList.size() != 0) {
		 					
		 					new MailBoxCustomGatheringListener(gc,domainCredentials,orgId);
		 					
		 				} 
		 				ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
				json.put("generationId", generationId);
				json.put("isReportRunning", Boolean.valueOf(true));
				
				// The license type is compared case-insensitively, and mailbox management finishes
				// before the response is returned.
				if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) 
		 		{
				  manageAllMailboxes(orgId);
		 		}
		 		EmpUtil.emplog(2, "Onclick Mailbox Gathering Ends");
		 		}
		 		catch(Exception e)
		 		{
		 			e.printStackTrace();
		 		}
		 
		return json;
	}
	
	/**
	 * Calls MBXLicenseUtil to manage all mailboxes of the organization and then enable it;
	 * failures are printed and never reach the caller, so both runs continue regardless.
	 */
	public static void manageAllMailboxes(Long orgId) {
		try {
			EmpUtil.emplog(2,"Enterprise License :: Managing All Mailboxes for the org ID: "+ orgId + " starts..");
	
			MBXLicenseUtil.manageAllMailbox(orgId, true, null);
			MBXLicenseUtil.setEnabled(orgId, true);
			
			EmpUtil.emplog(2,"Enterprise License :: Managing All Mailboxes for the org ID: "+ orgId + " ends..");
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}
	
}
