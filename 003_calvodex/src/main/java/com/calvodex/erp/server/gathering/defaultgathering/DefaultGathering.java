/*
 * Discovers a Global Catalog and runs the "Essential Data Gathering" for an Exchange organization.
 * The static discovery path, started through the GetGC runnable, finds a GC natively and validates
 * the organization with the local domain and no credentials. It then hands the GC, the credentials
 * and the validated organization properties to OrgGathering. An instance built with credentials
 * uses gc, domainCredentials and orgId in defaultGathering to collect policies, departments,
 * mailboxes and Exchange configuration, joining its listener objects before marking groups for
 * sync and refreshing maps and licence state. Flags read from TaskGatheringStatus decide which
 * steps run on a first run and which on later runs.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datalisteners.ContactListener;
import com.calvodex.erp.server.datalisteners.MailBoxListener;
import com.calvodex.erp.server.datalisteners.MailEnabledUserListener;
import com.calvodex.erp.server.datalisteners.MailboxCreationTimeListener;
import com.calvodex.erp.server.datalisteners.PublicFolderListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.retentionpolicy.RetentionGatheringUtil;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.ContentScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Discovers the Global Catalog and performs the default gathering.
 */
public class DefaultGathering {

	/**
	 * Global Catalog server name passed to every validation and gathering call; set by the
	 * credential constructor or by setOrgDetails.
	 */
	private String gc;
	/**
	 * Current time passed through TimeUtil.setZero; set only inside defaultGathering and used for
	 * the mailbox count, so it is null before that.
	 */
	private Timestamp date;
	/**
	 * Null when the instance comes from startGCDiscovery; getOrgId unboxes it, so it must be set
	 * before that getter is called.
	 */
	private Long orgId;

	/**
	 * Holds DOMAIN_NAME, USER_NAME and PASSWORD (the last two only when both were given), plus
	 * GC_DECIDER once defaultGathering runs; the same object is handed to every listener and
	 * gathering utility.
	 */
	private Properties domainCredentials;
	
	private static Logger erplogger = Logger.getLogger("ERPLogger");
	
	/**
	 * Result of the native organization validation; stays null until validateOrganization runs.
	 */
	private Properties orgProp;
		
	/**
	 * Lets GC discovery run on a separate thread; the boolean result of startGCDiscovery is
	 * dropped here.
	 */
	public class GetGC implements Runnable {
		public void run() {
			erplogger.log(Level.INFO, "Starting GC Discovery...");
			startGCDiscovery();
		}
	}
	
	/**
	 * Leaves every field null, so setOrgDetails must supply gc and credentials before gathering,
	 * and orgId stays null.
	 */
	public DefaultGathering() {
	}
	
	/**
	 * This is Constructor
	 * Initialize the parameters necessary to performg GC Validation and Default
	 * Gathering
	 * @param userName
	 * @param password
	 * @param domainName
	 * @param globalCatalog
	 */
	public DefaultGathering(String userName, String password, String domainName, String globalCatalog, Long organizationId) {
		domainCredentials=new Properties();
		// Credentials are stored only when both are present; otherwise the keys are absent, which
		// is how startGCDiscovery validates without credentials.
		if(userName!=null && password!=null) {
			domainCredentials.put("USER_NAME", userName);
			domainCredentials.put("PASSWORD", password);
		}
		domainCredentials.put("DOMAIN_NAME", domainName);
		this.orgId = organizationId;
		gc = globalCatalog;
	}
	
	/**
	 * Finds a Global Catalog, validates the Exchange organization against it with
	 * the local domain and no credentials, and then gathers the organization details.
	 * @return true if the organization gathering succeeded
	 */
	
	private static boolean startGCDiscovery() {
		boolean status = false;
		String gc = null;
		
		try {
			erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Starting the native method to find GC...");
			// A null result means no GC was found; validation is skipped and false is returned.
			gc = DefaultGatheringUtil.getGC();
			erplogger.log(Level.INFO, "Returning from the native method to find GC...");
			if(gc!=null) {
				erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Global Catalog Server Discovered : "+gc);
				erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Successfully finished the GC Discovery...");

				// The local domain comes from the USERDOMAIN environment variable; if it is absent
				// the method returns false, and the finally block still clears the credential map.
				String domainName =(String) System.getenv().get("USERDOMAIN");
				if(domainName==null)
				{
					erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Unable to get the local domain. Returning false");
					return false;
				}
				erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Going to validate with null credentials and Domain Name: "+domainName);
				DefaultGathering df = new DefaultGathering(null, null, domainName, gc, null);
				
				// validateOrganization either returns true or throws, so failures go to the catch
				// below and status stays false.
				if (df.validateOrganization())
				{
					OrgGathering orgGat = new OrgGathering();
					// Passes the properties gathered during validation, whereas defaultGathering
					// passes null here.
					status = orgGat.organizationGathering(df.gc, df.getDomainCredentials(), df.getOrgProperties());
					if (status)
					{
						TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgGat.getOrgId());
						// The organization id comes from OrgGathering, because this instance was
						// built with a null orgId.
						AdScheduler.createInitialDefaultGatheringSchedule(orgGat.getOrgId());
					}
				}
				else
				{
					erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Unable to validate GC");
				}
				
			}
			else
			{
				erplogger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+"Unable to Find a GC in the Forest");
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// Runs on every exit path, including the early return and exceptions.
			EmpUtil.getInstance().clearCredentialMap();

		}

		return status;
	}
	
	public boolean validateOrganization() throws Exception {
		erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Starting Organization Validation...");
		boolean status = false;
		
		erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Starting Organization Validation native code...");
		// A null result means the credentials could not reach the organization; a result without
		// objectGUID means no Exchange organization was found. Both cases throw, with message keys
		// as the exception text.
		orgProp = DefaultGatheringUtil.validateOrg(gc, domainCredentials);
		erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Returning from the native code to validate Organization...");
		
		if(orgProp != null) {
			String guid = orgProp.getProperty("objectGUID");
			String name = orgProp.getProperty("cn");
			
			if(guid!= null) {
				erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Successfully Validated the Exchange Organization...");
				erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"Organization GUID : "+guid);
				erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"Organization Name : "+name);
				
				status = true;
				return status;
			}
			else {
				erplogger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+"Unable to find an Exchange Organization...");
				throw new Exception("erp.admin.orgSettings.addOrg.error_msg_invalid_gc_or_credentials");
			}
		}
		else {
			erplogger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId()+" : "+"Credential does not have sufficient permission to access the Exchange Organization");
			throw new Exception("erp.admin.orgSettings.addOrg.error_msg_unable_to_validate_exchange_organization_invalid_credentials");
		}
	}
	
	public Properties getOrgProperties() {	
		return orgProp;
	}
		

	/**
	 * Runs the gathering steps in a fixed order. Org gathering comes first and gates the bulk
	 * gathering. Listeners are created early and joined late so their work overlaps with the
	 * synchronous steps. Setup steps for a first run follow, then maps and licence state are
	 * refreshed.
	 */
	public boolean defaultGathering() throws Exception
	{
		boolean status = true;
		erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Default Gathering Started...");
		erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"defaultGathering : GCName : " + gc);
		erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"defaultGathering : Credentials : ");
		erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"UserName: " + domainCredentials.get("USER_NAME"));
		erplogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+"DomainName: " + domainCredentials.get("DOMAIN_NAME"));
		
		TaskGatheringStatus.updateStatus(orgId,"Essential Data Gathering", "INPROGRESS");
		// The isFirstTime, collectOrgDetails and skipGathering flags are read and unboxed below,
		// so a missing key would throw NullPointerException.
		HashMap<String,Boolean> taskStatusMap=TaskGatheringStatus.getTaskExecutionStatusMap(orgId,"Essential Data Gathering");	
		//creating Default Monitors
		
		if(taskStatusMap.get("isFirstTime"))
		{
			EmpUtil.emplog(2,"Creating Default Monitor for org:"+orgId);
			AuditReportConfigCreator.createDefaultMonitors(orgId);
			EmpUtil.emplog(2,"Creating Default Monitor for org:"+orgId);
		}
		// Org gathering runs on every later run, but on a first run only when collectOrgDetails is
		// set; when it does not run, status stays true.
		if(!taskStatusMap.get("isFirstTime") || 
				(taskStatusMap.get("isFirstTime") && taskStatusMap.get("collectOrgDetails")))
		{
			OrgGathering orgGat=new OrgGathering();
			status = orgGat.organizationGathering(gc, this.domainCredentials,null);

			if (status)
				TaskGatheringStatus.getInstance().setAuditDataCollectionStatus(true, orgId);
		}
		
		java.util.Date today = new java.util.Date();
		java.util.Calendar.getInstance();
		date = new java.sql.Timestamp(today.getTime());
		// Taken before the listeners start, so the later mailbox count is stamped with this run's
		// date.
		date=TimeUtil.setZero(date);


		String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
		// Stored in the shared credentials so downstream gatherers can read it;
		// initializeMapsAndLicense also receives it.
		domainCredentials.put("GC_DECIDER", isGcDecider);

		// Bulk gathering runs only when it is not skipped and org gathering did not fail.
		if(!taskStatusMap.get("skipGathering") && status)
		{
			// Collecting the Policies
			RetentionGatheringUtil ret = RetentionGatheringUtil.getInstance();
			ret.gatherRetentionPolicies(orgId, gc, domainCredentials);
			// These listeners are joined further down, so their work overlaps with retention,
			// department and configuration gathering.
			ContactListener contactListener=new ContactListener(gc,domainCredentials,orgId);
			PublicFolderListener pfListener=new PublicFolderListener(gc,domainCredentials,orgId);
			MailEnabledUserListener mu=new MailEnabledUserListener(gc,domainCredentials,orgId);
			// Gathering the Departments Nodes
			AdObjectGathering.departmentsGathering(orgId, gc, domainCredentials);
			DepartmentHandler.getInstance().loadDepartments();
			MbxPolicyHandler mbxPolicy = new MbxPolicyHandler();
			mbxPolicy.gatherReportData(null, orgId);
			
			// Getting Mail Box details.
			MailBoxListener mbl = new MailBoxListener(gc,domainCredentials,orgId);
			DefaultGatheringUtil.populateServerCount();
			DefaultGatheringUtil.populateStoresCount();
			ExchangeConfiguration.virtualServerGathering(gc, orgId,this.domainCredentials);
			ExchangeConfiguration.connectorGathering(gc, orgId,this.domainCredentials);
			ExchangeConfiguration.sysObjectsGathering(gc, orgId,this.domainCredentials);
			ExchangeConfiguration.recipientPolicyGathering(gc, orgId,this.domainCredentials);
			//existing mailboxes added
			mbl.join();	
			// Counted only after mbl.join so the mailboxes just gathered are included.
			DefaultGatheringUtil.populateMailboxCount(orgId, date);
			contactListener.join();
			
			MailboxCreationTimeListener mctl = new MailboxCreationTimeListener(
					orgId, null, true,"Reports");

			pfListener.join();
		
			mu.join();
			mctl.join();
			
			//Groups are marked for sync once the mailbox gathering has finished
			ObjectHandler.updateADObject("GROUPS","sync");
			initializeMapsAndLicense(isGcDecider);
			erplogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+"Default Gathering Ends...");
		}
		
		//creating CustomReports
		if(taskStatusMap.get("isFirstTime"))
		{
			EmpUtil.emplog(2,"Creating Custom Reports for org:"+orgId);
			AuditReportConfigCreator.createDefaultMonitors(orgId,"Custom");
			EmpUtil.emplog(2,"Creating CCustom Reports for org:"+orgId);
		}
		//Loading map if gathering is already run.
		if(taskStatusMap.get("skipGathering"))
		{
			// When gathering was skipped, maps and licence state are still loaded, because the
			// bulk branch above did not do it.
			initializeMapsAndLicense(isGcDecider);
		}
		if(taskStatusMap.get("isFirstTime"))
		{
			try
			{
				ScheduleHandler.createDefaultSchedules(orgId);
			}
			catch(Exception ex)
			{
				// A schedule failure is only printed, so users and OUs are still marked for sync.
				ex.printStackTrace();
			}
			ObjectHandler.updateADObject("USERS","sync");
			ObjectHandler.updateADObject("OUS", "sync");
		}

		AuditCategoryHandler.getInstance().loadObjIdMap();

		int dagCount = CommonUtil.getCount("DatabaseAvailGroups", null);
		Long contentScheduleID = ContentUtil.getContentScheduleId();

		String dataSourceType = ScheduledDetails.getDataSourceType(contentScheduleID);
		// Not done on the first run. On later runs, when DAGs exist and the content
		// schedule gathers from mailbox stores, the content source is updated;
		// otherwise the monitoring inputs are updated.

			if(dagCount > 0 && dataSourceType.equalsIgnoreCase("mailboxstores") && !taskStatusMap.get("isFirstTime")) {
				erplogger.log(Level.INFO , "Thread ID: "+Thread.currentThread().getId()+" Having DAG and Content task scheduler : "+ "Going to update ContentSource" + orgId);
				ContentScheduler.updateContentServerSource(orgId);
			} else if(!taskStatusMap.get("isFirstTime")) {
				AuditCategoryHandler.updateMonitoringInputs(orgId);
			}
		
		// Returns the org-gathering result, or true when org gathering did not run.
		return status;
	}


	
	/**
	 * Any value other than "true" clears data for unconfigured domains and resets every cache
	 * before the Exchange maps are rebuilt. Licence counts are then reconciled, and exceptions
	 * propagate to defaultGathering.
	 */
	private void initializeMapsAndLicense(String isGcDecider) throws Exception
	{
		try
		{
			if(!isGcDecider.equalsIgnoreCase("true")) {
				DataCollectionUtil.clearUnConfiguredDomainData(orgId);
				CacheManager.getInstance().resetAllCache();
			}
			EmpUtil.getInstance().setExchangeMaps();
			LicenseUtil.updateServerProcessStatus();
			DefaultGatheringUtil.checkForServerWaningMsgs();
			// Only licence types R and F are checked. Example: a limit of 100 with 120 used
			// mailboxes (MBX plus O365) calls upgradeLicense; 80 used clears the count-reached
			// message and sets LICENSE_UPDATED; exactly 100 changes nothing.
			if(LicenseUtil.getLicenseType().equals("R") || LicenseUtil.getLicenseType().equals("F")) {
				// A non-numeric count throws NumberFormatException, which is rethrown to the
				// caller.
				long licenseCount = Long.parseLong(LicenseUtil.getMailboxLicenseCount());
				long usedLicense = MBXLicenseUtil.getManagedMailboxCount(null)+ O365LicenseUtil.getManagedMailboxCount(null);
				if(usedLicense > licenseCount) {
					MBXLicenseUtil.upgradeLicense();
				} else if((licenseCount-usedLicense)>0) {
					//If there are some available license, remove License Count limit breached notification, if its set earlier
					StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", false, true, new JSONObject());
					LicenseUtil.setLicenseCountMsg("LICENSE_UPDATED");
				}
			}
		}
		catch(Exception exc)
		{
			throw exc;
		}
	}

	/**
	 * Replaces the credentials with the caller's object, which defaultGathering then changes by
	 * adding GC_DECIDER.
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
		// Throws NullPointerException when orgId was never set, as with the no-arg or
		// discovery-built instances.
		return this.orgId;
	}
	
	/**
	 * Returns null until defaultGathering has run on this instance.
	 */
	public Timestamp getDate() {
		return date;
	}

}
