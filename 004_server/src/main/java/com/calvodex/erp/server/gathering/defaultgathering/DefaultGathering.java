/*
 * Discovers a global catalog server, validates an Exchange organization against it, and runs the
 * full data gathering for one organization. Discovery runs through the GetGC runnable, which
 * builds a throwaway instance, validates the organization and hands the result to OrgGathering
 * before creating the initial schedule. defaultGathering then runs the gatherers and listeners in
 * a fixed order, all sharing the gc name and the domainCredentials Properties. First runs also
 * create default monitors, custom reports and schedules. Each completed pass ends with cache and
 * map setup and license-count checks in initializeMapsAndLicense.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datalisteners.ContactListener;
import com.calvodex.erp.server.datalisteners.MailBoxCustomGatheringListener;
import com.calvodex.erp.server.datalisteners.MailBoxListener;
import com.calvodex.erp.server.datalisteners.MailEnabledUserListener;
import com.calvodex.erp.server.datalisteners.MailboxCreationTimeListener;
import com.calvodex.erp.server.datalisteners.PublicFolderListener;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.retentionpolicy.RetentionGatheringUtil;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.reports.reporthandler.MailboxReportHandler;
import com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler;
import com.calvodex.erp.server.scheduler.DistributionListMembershipGatheringTask;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.ContentScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultGathering {

	/**
	 * Global catalog server name passed to every gatherer and listener.
	 */
	private String gc;
	/**
	 * Set by defaultGathering to the current time passed through TimeUtil.setZero; stays null
	 * until that method runs.
	 */
	private Timestamp date;
	/**
	 * Null for instances built during discovery; OrgGathering supplies the id on that path.
	 */
	private Long orgId;
	/**
	 * Shared key/value bag (USER_NAME, PASSWORD, DOMAIN_NAME, USE_LDAPS, later GC_DECIDER) that
	 * every gatherer receives.
	 */
	private Properties domainCredentials;
	private static Logger erplogger = Logger.getLogger("ERPLogger");
	/**
	 * Filled by validateOrganization; getOrgProperties returns null before that call.
	 */
	private Properties orgProp;

	/**
	 * Runnable wrapper so discovery can run on its own thread; the boolean result of
	 * startGCDiscovery is dropped here.
	 */
	public class GetGC implements Runnable {
		@Override
		public void run() {
			erplogger.log(Level.INFO,"Starting GC Discovery...");
			startGCDiscovery();
		}
	}

	public DefaultGathering() {

	}

	public DefaultGathering(String userName, String password, String domainName, String globalCatalog, Long organizationId, boolean isLDAPEnabled) {
		this.domainCredentials = new Properties();
		// When either value is null, neither USER_NAME nor PASSWORD is stored, so the keys are
		// absent rather than null.
		if(userName!=null && password!=null)
		{
			domainCredentials.put("USER_NAME",userName);
			domainCredentials.put("PASSWORD",password);
		}
		domainCredentials.put("DOMAIN_NAME", domainName);
		// Stored as the string "true" or "false" because Properties holds text values.
		domainCredentials.put("USE_LDAPS",(isLDAPEnabled) + "");
		this.orgId=organizationId;
		this.gc = globalCatalog;

	}



	/**
	 * Returns true only when a GC is found, the organization validates and OrgGathering succeeds;
	 * every failure path records a status through OrgSettingsUtil instead of throwing.
	 */
	private static boolean startGCDiscovery() {
		boolean status=false;
		String gc=null;
		try {
			erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Starting the native method to find GC...");
			gc = com.calvodex.erp.server.gathering.DefaultGatheringUtil.getGC();
			erplogger.log(Level.INFO,"Returning from the native method to find GC...");
			if(gc!=null)
			{
				erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Global Catalog Server Discovered : "+gc);
				erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Successfully finished the GC Discovery...");

				// The local domain comes from the USERDOMAIN environment variable of the server
				// process, not from the discovered GC.
				String domainName = System.getenv().get("USERDOMAIN"); 
				if(domainName==null)
				{
					erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Unable to get the local domain. Returning false");
					OrgSettingsUtil.updateOrgStatus("Auto", "Unable to get the local domain");
					return false;
				}
				erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Going to validate with null credentials and Domain Name: "+domainName);
				boolean validateOrg = false;
				DefaultGathering df = null;
				// The first attempt uses plain LDAP; any exception triggers one retry with
				// USE_LDAPS set to true. An exception from the retry reaches the outer catch,
				// which records its message under "Add".
				try {
					df = new DefaultGathering(null,null, domainName, gc, null, false);	//Dummy df initialized to validate org
					validateOrg = df.validateOrganization();
				}catch(Exception e) {
					df = new DefaultGathering(null,null, domainName, gc, null, true);	//Dummy df initialized to validate org
					validateOrg = df.validateOrganization();
				}
				// validateOrganization returns true or throws, so a false here is not produced by
				// the shown code.
				if(validateOrg)
				{
					OrgGathering orgGat = new OrgGathering();
					// df.gc and the credentials of whichever attempt succeeded are passed on,
					// together with the organization properties read during validation.
					status = orgGat.organizationGathering(df.gc, df.getDomainCredentials(), df.getOrgProperties());
					if(status)
					{
						TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgGat.getOrgId());
						AdScheduler.createInitialDefaultGatheringSchedule(orgGat.getOrgId());
					}
				}

				else
				{
					erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Unable to validate GC");
					OrgSettingsUtil.updateOrgStatus("Auto", "Unable to validate GC");
				}
			}
			else
			{
				erplogger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId()+" : Unable to Find a GC in the Forest");
				OrgSettingsUtil.updateOrgStatus("Auto", "Unable to Find a GC in the Forest");
			}
		}catch(Exception e)
		{
			OrgSettingsUtil.updateOrgStatus("Add", e.getMessage());
			e.printStackTrace();
		}finally {
			// Runs on every outcome, including exceptions, so cached credentials do not outlive
			// the discovery run.
			EmpUtil.getInstance().clearCredentialMap();
		}
		return status;
	}

	/**
	 * Asks DefaultGatheringUtil for the organization properties and requires an objectGUID. A null
	 * result and a missing GUID each throw an Exception whose message is a resource key, which
	 * callers such as startGCDiscovery store as the status text.
	 */
	public boolean validateOrganization() throws Exception
	{
		erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Starting Organization Validation...");

		boolean status=false;

		erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Starting Organization Validation native code...");
		orgProp = com.calvodex.erp.server.gathering.DefaultGatheringUtil.validateOrg(gc, domainCredentials);

		erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Returning from the native code to validate Organization...");
		if(orgProp!=null)
		{
			String guid = orgProp.getProperty("objectGUID");
			String name = orgProp.getProperty("cn");
			if(guid!=null)
			{
				erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Successfully Validated the Exchange Organization...");
				erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : Organization GUID : "+guid);
				erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : Organization Name : "+name);
				status = true;
			}
			else
			{
				erplogger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId()+" : Unable to find an Exchange Organization...");
				throw new Exception("erp.admin.orgSettings.addOrg.error_msg_invalid_gc_or_credentials");
			}
		}
		else
		{	
			erplogger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId()+" : Credential does not have sufficient permission to access the Exchange Organization");
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_unable_to_validate_exchange_organization_invalid_credentials");
		}

		return status;
	}

	public Properties getOrgProperties() {
		return orgProp;
	}

	/**
	 * Runs one gathering pass for orgId, driven by the isFirstTime, collectOrgDetails and
	 * skipGathering flags read for the "Essential Data Gathering" task. Returns false when
	 * organization gathering or first-run schedule creation fails.
	 */
	public boolean defaultGathering() throws Exception {
		boolean status = true;

		erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Default Gathering Started...");
		erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : defaultGathering : GCName : " +gc);
		erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : defaultGathering : Credentials : ");
		erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : UserName: "+domainCredentials.get("USER_NAME"));
		erplogger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId()+" : DomainName: "+domainCredentials.get("DOMAIN_NAME"));

		TaskGatheringStatus.updateStatus(orgId,"Essential Data Gathering","INPROGRESS");
		HashMap<String,Boolean> taskStatusMap = TaskGatheringStatus.getTaskExecutionStatusMap(orgId, "Essential Data Gathering");
		
		
		//createDefaultMonitors gathering object
		if (taskStatusMap.get("isFirstTime")) {
			EmpUtil.emplog(2, "Creating Audit Default Monitor for org:" + orgId);
			AuditReportConfigCreator.createDefaultMonitors(orgId);
			EmpUtil.emplog(2, "Creating Monitoring Default Monitor for org:" + orgId);
			MonitoringManager.createMonitoringDefaultMonitors(orgId);
		}
		
		// Equivalent to "not first time, or collectOrgDetails set": only a first run without
		// collectOrgDetails skips organization gathering and keeps status true.
		if(!taskStatusMap.get("isFirstTime") || (taskStatusMap.get("isFirstTime") && taskStatusMap.get("collectOrgDetails"))) {
			status = new OrgGathering().organizationGathering(gc, domainCredentials, null);
			if(status) {
				TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgId);
			}
		}
		Date today= new Date();
		Calendar cal = Calendar.getInstance();
		date = new java.sql.Timestamp(today.getTime());
		date = TimeUtil.setZero(date);
		// The decider string is added to the shared credentials so downstream gatherers receive
		// it. It also decides in initializeMapsAndLicense whether unconfigured domain data and
		// caches are cleared.
		String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
		
		domainCredentials.put("GC_DECIDER", isGcDecider);
		// A failed organization gathering skips the whole object gathering block below, even when
		// skipGathering is false.
		if(!taskStatusMap.get("skipGathering") && status) {
			RetentionGatheringUtil ret = RetentionGatheringUtil.getInstance();
			ret.gatherRetentionPolicies(orgId,  gc, domainCredentials);
			AdObjectGathering ad = new AdObjectGathering();
			ad.departmentsGathering(orgId, gc, domainCredentials);
			ObjectHandler.updateADObject("OUS", "sync", orgId.toString());
			
			// Each listener is joined before the next step, so public folders, contacts,
			// mail-enabled users, mailbox policies and mailboxes are processed in this order
			// before the server and store counts are populated.
			PublicFolderListener pfListener = new PublicFolderListener(gc, domainCredentials, orgId, taskStatusMap.get("isFirstTime"));
			pfListener.join();
			ContactListener contactListener = new ContactListener(gc, domainCredentials, orgId);
			contactListener.join();
			MailEnabledUserListener mu = new MailEnabledUserListener(gc, domainCredentials, orgId);
			mu.join();
			MbxPolicyHandler mbxPolicy= new MbxPolicyHandler();
			mbxPolicy.gatherReportData(null, orgId);
			
			MailBoxListener mbl = new MailBoxListener(gc,domainCredentials, orgId,taskStatusMap.get("isFirstTime"));
			mbl.join();
			com.calvodex.erp.server.gathering.DefaultGatheringUtil.populateServerCount();
			com.calvodex.erp.server.gathering.DefaultGatheringUtil.populateStoresCount();
			ExchangeConfiguration.virtualServerGathering(gc, orgId, domainCredentials);
			ExchangeConfiguration.connectorGathering(gc, orgId, domainCredentials);
			ExchangeConfiguration.sysObjectsGathering(gc, orgId, domainCredentials);
			ExchangeConfiguration.recipientPolicyGathering(gc, orgId, domainCredentials);

			Long categoryId = 1l;
			// Custom mailbox attributes are gathered only when at least one custom attribute
			// exists for category id 1.
			ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);
			if(customAttribList.size()!=0)
			{
				MailBoxCustomGatheringListener mb = new MailBoxCustomGatheringListener(gc, domainCredentials, orgId);
				mb.join();

			}

			// Records the mailbox count against the date computed above for this pass.
			com.calvodex.erp.server.gathering.DefaultGatheringUtil.populateMailboxCount(orgId, date);

			//Enable Mailbox Auditing if user wants
			String enableAudit = CommonUtil.getCustomProp("ERP.ENABLE_AUDIT_AUTOMATICALLY");
			// Any value of the property, even "false", turns on mailbox audit logging; only an
			// absent property leaves it off.
			if(enableAudit!=null) {
				PSConfigurator.configureMailboxLogging(orgId, true, "audit");
			}

			MailboxCreationTimeListener mctl = new  MailboxCreationTimeListener(orgId, null, true, "Reports");
			mctl.join();

			ObjectHandler.updateADObject("USERS", "sync", orgId.toString());
			DistributionListMembershipGatheringTask dlgmtask=new DistributionListMembershipGatheringTask();
			dlgmtask.groupMembersGathering(orgId , domainCredentials, gc);

			// Full mailbox management runs only when the license type string is Enterprise,
			// compared case-insensitively.
			if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise"))
				MailboxReportHandler.manageAllMailboxes(orgId);

			// On a first run that also gathers, this call runs here and again in the block below,
			// so the map setup and license checks happen twice.
			initializeMapsAndLicense(isGcDecider,orgId);
			erplogger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" : Default Gathering Ends...");	
		}
		// Custom report monitors are created after gathering, and the report cache is reset so
		// later reads pick up the new definitions.
		if (taskStatusMap.get("isFirstTime")) {
			EmpUtil.emplog(2, "Creating Custom Reports for org:" + orgId);
			AuditReportConfigCreator.createDefaultMonitors(orgId, "Custom");
			EmpUtil.emplog(2, "Creating CCustom Reports for org:" + orgId);
			CacheManager cm = CacheManager.getInstance();
			cm.resetCache("AUDReportCache");
			EmpUtil.emplog(2, "Reset AUDReportCache Completed");
		}
		if(taskStatusMap.get("skipGathering")||taskStatusMap.get("isFirstTime")) {
			initializeMapsAndLicense(isGcDecider,orgId);
		}
		// A schedule creation failure is printed and makes the returned status false.
		if(taskStatusMap.get("isFirstTime")) {
			try {
				ScheduleHandler.createDefaultSchedules(orgId);
			}catch (Exception e) {
				e.printStackTrace();
				status = false;
			}
			
		}
		//Initializing AuditCategoryHandler map.
		AuditCategoryHandler.getInstance().loadObjIdMap();
		
		int dagCount = CommonUtil.getCount("DatabaseAvailGroups", null);
		Long contentScheduleID = ContentUtil.getContentScheduleId();
		String dataSourceType = ScheduledDetails.getDataSourceType(contentScheduleID);
		// On later runs, the content source is updated when database availability groups exist and
		// the content schedule reads from mailbox stores. Otherwise monitoring inputs are
		// refreshed. A first run does neither.
		if(dagCount>0 && dataSourceType.equalsIgnoreCase("mailboxstores")&& taskStatusMap.get("isFirstTime")==false) {
			erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Having DAG and Content task scheduler : Going to update ContentSource"+orgId);
			ContentScheduler.updateContentServerSource(orgId);
		}else if(!taskStatusMap.get("isFirstTime")){
			AuditCategoryHandler.updateMonitoringInputs(orgId);
		}

		return status;
	}

	/**
	 * Rebuilds Exchange maps, starts the audit monitor when event log collection is configured,
	 * and compares managed counts with the licensed count. Exceptions, including
	 * NumberFormatException from a non-numeric license count, reach the caller.
	 */
	private void initializeMapsAndLicense(String isGcDecider,Long orgId) throws Exception {
		try {
			// Clearing unconfigured-domain data and resetting all caches happens for every decider
			// value other than "true", compared case-insensitively.
			if(!isGcDecider.equalsIgnoreCase("true")) {
				DataCollectionUtil.clearUnConfiguredDomainData(orgId);
				CacheManager.getInstance().resetAllCache();
			}
			EmpUtil.getInstance().setExchangeMaps(orgId);
			//Start Audit monitor based on configuration
			if(EventLogServerDBHandler.isAlreadyConfigured(orgId)) {
				AuditMonitorProcessor.startAuditMonitor(orgId,1L);
			}
			LicenseUtil.updateServerProcessStatus();
			com.calvodex.erp.server.gathering.DefaultGatheringUtil.checkForServerWaningMsgs();	
			//license count check with managed mailbox and the respective info messages
			if((LicenseUtil.getLicenseType().equals("R")||LicenseUtil.getLicenseType().equals("F"))
					&&!LicenseUtil.isLog360CloudLicense()){
				long licenseCount=Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				long usedLicense=MBXLicenseUtil.getManagedMailboxCount(null)+O365LicenseUtil.getManagedMailboxCount(null);
				// With a server-based license, both the limit and the used count switch to
				// servers. The upgrade test below still compares mailbox counts, but against this
				// server limit.
				if (LicenseUtil.isErpServerBasedLicense()) {
					licenseCount = Long.parseLong(LicenseUtil.getServerLicenseCount());
					usedLicense=MBXLicenseUtil.getManagedServerCount(null);
				}
				//checking license count to upgrade or prompt license msg.
				if(MBXLicenseUtil.getManagedMailboxCount(null) > licenseCount 
						|| O365LicenseUtil.getManagedMailboxCount(null) > licenseCount) {
					MBXLicenseUtil.upgradeLicense();
				} else if(licenseCount-usedLicense>0 
						&&!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
					LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
				}	
			} //checking license count to upgrade or prompt license msg completed.
		}catch(Exception e) {
			throw e;
		}
	}

	/**
	 * The Properties reference is stored as given, so GC_DECIDER written by defaultGathering also
	 * appears in the caller's object.
	 */
	public void setOrgDetails(String gcName, Properties domainCred)
	{
		this.gc = gcName;
		this.domainCredentials = domainCred;
	}

	public Properties getDomainCredentials()
	{
		return domainCredentials;
	}

	public long getOrgId()
	{
		// Unboxes the field, so it needs an instance built with a non-null organization id.
		return orgId;
	}

	public Timestamp getDate() {
		return date;
	}
}
