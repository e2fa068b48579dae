/*
 * Gathers mailbox account expiration data for an organization by creating a
 * MailBoxAccountExpirationListener with the organization's global catalog and directory
 * credentials, then waiting for it to finish.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.calvodex.erp.server.datalisteners.MailBoxAccountExpirationListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class MbxAccExpirationHandler extends ReportHandler
{

	static {
		  // The native library is loaded once, when the class is initialized; if loading fails,
		  // class initialization fails and this handler cannot be used.
		  System.loadLibrary("CalvoDexExDataGathering");
	}
	
	/**
	 * Creates no generation record or status updater; blocks until the listener completes, polling
	 * every 100 ms. Returns false if gathering fails, otherwise true.
	 */
	public boolean gatherReportData(Long reportId,Long orgId)
	{
		 try
	     {
	         EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Starts");
	         String gc = OrgSettingsUtil.getGlobalCatalog(orgId);
	         Properties domainCredentials = new Properties();
	         Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
	         // The password is stored only with a user name; since Properties rejects null values,
	         // the credential map must hold a domain name.
	         String userName = (String)credentialMap.get("userName");
	         if(userName != null)
	         {
	        	domainCredentials.put("USER_NAME",userName);
	        	domainCredentials.put("PASSWORD", credentialMap.get("password"));
	         }
	         domainCredentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
	         // Unlike the mailbox handler, the LDAPS flag is looked up with the organization id
	         // itself.
	         domainCredentials.put("USE_LDAPS", DomainUtil.getIsLDAPSEnabled(orgId) + "");
	         EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Listener Starts");
	         MailBoxAccountExpirationListener mbAccExpListener = new MailBoxAccountExpirationListener(gc,domainCredentials,orgId);
		 			while(!mbAccExpListener.isCompleted() )
		 				{
		 					Thread.sleep(100);
		 				}
	         EmpUtil.emplog(2, "Onclick MailboxAccountExpiration Gathering Ends");
	        }
	         catch(Exception e)
	 		{
	 			e.printStackTrace();
	 			return false;
	 		}
		 
		return true;
	}
	
	/**
	 * Always returns null, since this handler has no on-click gathering path.
	 */
	public JSONObject triggerDataListeners(Long reportId,Long orgId,Long loginId)
	{
		return null;
	}
}
