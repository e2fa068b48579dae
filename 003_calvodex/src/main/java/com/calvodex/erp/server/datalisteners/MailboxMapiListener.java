/*
 * Gathers MAPI properties for the managed mailboxes of one Exchange server, on its own thread that
 * the constructor starts. The constructor loads the server's mailbox rows. run registers two
 * update queues with their staging-table setups, creates a MAPI profile, and passes legacy
 * Exchange DNs to the native gatherer in batches of 200. The native code is handed this object as
 * its listener, and updateData pushes one record to each queue, so both registration IDs must
 * exist before the first native call. Afterwards run deletes the profile when needed, waits for
 * both queues to drain, finishes and deregisters them, and sets the flag that isCompleted reports.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.mapi.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Serves both as the worker thread and as the NativeListener passed to the native call, so
 * gathered results come back into this same object.
 */
public class MailboxMapiListener extends Thread implements NativeListener
{
	/**
	 * Queue registration for MailboxMapi records; assigned in run before any native call and read
	 * by updateData.
	 */
	private Long mailboxmapi_registrationID;
	/**
	 * Queue registration for Mailbox records; assigned in run before any native call and read by
	 * updateData.
	 */
	private Long mailbox_registrationID;
	/**
	 * Copied into every Mailbox record that updateData builds.
	 */
	private String mapiMailboxLegacyExchangeDN;
	private Long gatheringServerID;

	private QueueFactory qf = null;
	/**
	 * Volatile so that a thread polling isCompleted sees the value set at the very end of run.
	 */
	private volatile boolean isCompleted = false;

	private String serverName;
	private String serverDN;
	private String mailboxName;
	private String profileName;
	private String domainName;
	private String userName;
	private String password;
	private int serverVersion;
	/**
	 * Starts at 1 and becomes 20 once the first full batch of 200 has been gathered; bounds how
	 * often one batch is retried.
	 */
	private int maxRetryCount;
	/**
	 * Counts the batches passed to the native call; used only in log lines.
	 */
	private int batchCount;
	private boolean serviceInstalledFlag;
	private String mapiUNC;

	private List<String> clientAccessServers;

	private String currentDateTime;
	/**
	 * Stays null unless run catches a NativeException or DependencyException; getError returns it.
	 */
	private ModuleException me = null;

	/**
	 * Rows loaded by initializeMailboxDO; run reads only their LEGACY_EXCHANGE_DN values.
	 */
	private DataObject mailboxDO;

	private Long orgId = 0L;
	
	/**
	 * Implemented in native code and given this listener plus an empty NativeException; callers
	 * read that exception's MAPI severity after the call returns to decide whether it failed.
	 */
	private native void gatherMailboxNativeProperties(String strSerDN, String mailboxArray[], String strSerName, String strMailboxName, String strProfName, 
							 String strDomain, String strUser, String strPassword, int serverVer, boolean status, NativeListener nl, NativeException ne);

	public MailboxMapiListener(String mb_mapi_legacy_ex_dn, Long serverID, String serDN, String serName, String mbName, 
							   String profName, String domName, String userName, String password, 
							   int serverVer, boolean status, 
							   List<String> clientAccessServers, String curDate)
	{
		this.qf = QueueFactory.getInstance();
		this.mapiMailboxLegacyExchangeDN = mb_mapi_legacy_ex_dn;
		this.gatheringServerID = serverID;
		this.serverDN = serDN;
		this.serverName = serName;
		this.mailboxName = mbName;
		this.profileName = profName;
		this.domainName = domName;
		this.userName = userName;
		this.password = password;
		this.serverVersion = serverVer;
		this.serviceInstalledFlag = status;
		// For example, domain "CORP" and user "admin" give "CORP\admin".
		this.mapiUNC = this.domainName + "\\" + this.userName;
		this.clientAccessServers = clientAccessServers;

	    this.currentDateTime = curDate;
	    // Only one retry is allowed until run completes its first full batch.
	    this.maxRetryCount = 1;

	    // The mailbox rows must be loaded before start(), because run iterates them straight away.
	    this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
	    initializeMailboxDO();
		// Starting the thread last ensures that every field run reads has already been assigned.
		start();
	}

	private void initializeMailboxDO()
	{
		try
		{
			// Selects the ID and legacy DN of mailboxes on this gathering server that are MANAGED
			// and whose RECIPIENT_TYPE_DETAILS is either null or different from the excluded
			// value.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
			Criteria c = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), this.gatheringServerID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
			// Recipient type condition is grouped so the server filter applies to both branches
			Criteria typeCriteria = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 549755813888L, QueryConstants.NOT_EQUAL);
			typeCriteria = typeCriteria.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL));
			c = c.and(typeCriteria);
			sq.setCriteria(c);
			this.mailboxDO = CommonUtil.getPersistence().get(sq);
		} catch (Exception ex) {
			// On failure the trace is printed and mailboxDO stays null.
			ex.printStackTrace();
		}
	}
	/**
	 * Receives one Properties map of gathered values from the native call, cleans the logon
	 * fields, and queues a MapiMailbox record and a Mailbox record under the two registrations.
	 */
	public void updateData(Object data)
	{
		Properties prop = (Properties)data;
		String lastLogonUser = null;
		String lastLogonTime = null;

		if (prop.get("lastLogonUser") != null)
		{
			lastLogonUser = (String)prop.get("lastLogonUser");
			// An empty user becomes null, and a leading '?' is stripped, so "?admin" is stored as
			// "admin".
			if (lastLogonUser.toString().equals(""))
			{
				lastLogonUser = null;
			}
			else if (lastLogonUser.toString().charAt(0) == '?')
			{
				lastLogonUser = lastLogonUser.toString().substring(1);
			}
		}

		if (prop.get("lastLogonTime") != null)
		{
			lastLogonTime = (String)prop.get("lastLogonTime");
			// An empty logon time is stored as null rather than as an empty string.
			if (prop.get("lastLogonTime").equals(""))
        	{
				lastLogonTime = null;
        	}
		}

		// The display name, DN and text fields are cast to String, and mailboxSize and
		// messagecount to Long, so the native side must put values of those types.
		Mailbox mb_mapi = new Mailbox((String)prop.get("displayname"), (String)prop.get("legacyExchangeDN"), (Long)prop.get("mailboxSize"), (Long)prop.get("messagecount"), lastLogonUser, lastLogonTime);
		mb_mapi.setServerID(this.gatheringServerID);
		mb_mapi.setCurrentDateTime(this.currentDateTime);
		mb_mapi.setOrgID(this.orgId);
		mb_mapi.setRegistrationID(this.mailboxmapi_registrationID);
		// This record carries the size and count data that feed the MailboxDaily and
		// OrphanMailboxes staging set up for this registration.
		this.qf.updateData(this.mailboxmapi_registrationID, mb_mapi);

		com.calvodex.erp.server.gathering.Mailbox mb = new com.calvodex.erp.server.gathering.Mailbox();
		mb.setmapiUNC(this.mapiUNC);
		mb.setmapiMailboxLegacyExchangeDN(this.mapiMailboxLegacyExchangeDN);
		mb.setOrgID(this.orgId);
		mb.setRegistrationID(this.mailbox_registrationID);
		// Uses the cleaned logon values from mb_mapi, so both records agree.
		mb.setLegacyExchDN(mb_mapi.getMailboxLegacyExchangeDN());
		mb.setMailboxLastLogonTime(mb_mapi.getMailboxLastLogonTime());
		mb.setMailboxLastLogonUser(mb_mapi.getMailboxLastLogonUser());
		// creationTime is passed through uncast, as whatever object the native side supplied.
		mb.setMailboxCreationTime(prop.get("creationTime"));
		this.qf.updateData(this.mailbox_registrationID, mb);
	}

	public Object getError()
	{
		return this.me;
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}

	/**
	 * Describes two staging setups for the Mailbox registration, each keyed and matched on
	 * LEGACY_EXCHANGE_DN: one updates the last logon user and time, the other updates
	 * CREATION_TIME.
	 */
	private Hashtable getMailboxPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		Hashtable mailbox_lastlogon = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		// The temp table name gets a suffix computed on each call from the current milliseconds
		// plus a random integer.
		tempTableDetails.put("TableName", "mailboxlastlogon_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]{"LEGACY_EXCHANGE_DN"});
		
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "Mailbox");

		mailbox_lastlogon.put("TempTableDetails", tempTableDetails);
		mailbox_lastlogon.put("TargetTableDetails", targetTableDetails);
		String mb_columns[] = {"LEGACY_EXCHANGE_DN", "LAST_LOGON_USER", "LAST_LOGON_TIME"};
		mailbox_lastlogon.put("Columns", Arrays.asList(mb_columns));
		// Rows in the Mailbox target are matched on LEGACY_EXCHANGE_DN when staged values are
		// applied.
		mailbox_lastlogon.put("UpdateQueryCriteriaField", new String[]{"LEGACY_EXCHANGE_DN"});
		retVal.put("MailboxLastLogon", mailbox_lastlogon);

		Hashtable mailboxMapiProps = new Hashtable();

		Hashtable tempTableDetailsMapiProps = new Hashtable();
		tempTableDetailsMapiProps.put("TableName", "mailboxcreationtime_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiProps.put("PrimaryKey", new String[]{"LEGACY_EXCHANGE_DN"});

		Hashtable targetTableDetailsMapiProps = new Hashtable();
		targetTableDetailsMapiProps.put("TableName", "Mailbox");

		mailboxMapiProps.put("TempTableDetails", tempTableDetailsMapiProps);
		mailboxMapiProps.put("TargetTableDetails", targetTableDetailsMapiProps);
		String mbColumnsMapiProps[] = {"LEGACY_EXCHANGE_DN", "CREATION_TIME"};
		mailboxMapiProps.put("Columns", Arrays.asList(mbColumnsMapiProps));
		mailboxMapiProps.put("UpdateQueryCriteriaField", new String[]{"LEGACY_EXCHANGE_DN"});
		retVal.put("MailboxMapiProps", mailboxMapiProps);

		return retVal;
	}

	/**
	 * Describes the staging for the MailboxMapi registration: daily count and size keyed on DATE
	 * plus MAILBOX_ID, and orphan mailbox details keyed on LEGACY_EXCHANGE_DN.
	 */
	private Hashtable getMailboxMapiPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		Hashtable mailboxDaily = new Hashtable();

		Hashtable tempTableDetailsMapiDaily = new Hashtable();
		tempTableDetailsMapiDaily.put("TableName", "MailboxDaily_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiDaily.put("PrimaryKey", new String[]{"DATE", "MAILBOX_ID"});

		Hashtable targetTableDetailsMapiDaily = new Hashtable();
		targetTableDetailsMapiDaily.put("TableName", "MailboxDaily");

		mailboxDaily.put("TempTableDetails", tempTableDetailsMapiDaily);
		mailboxDaily.put("TargetTableDetails", targetTableDetailsMapiDaily);
		String mbColumnsMapiDaily[] = {"DATE", "MAILBOX_ID", "COUNT", "SIZE"};
		mailboxDaily.put("Columns", Arrays.asList(mbColumnsMapiDaily));
		mailboxDaily.put("UpdateQueryCriteriaField", new String[]{"DATE", "MAILBOX_ID"});
		// Unlike the Mailbox setups, these entries set InsertOrUpdate.
		mailboxDaily.put("InsertOrUpdate",true);
		retVal.put("MailboxDaily", mailboxDaily);

		Hashtable orphanMbx = new Hashtable();

		Hashtable tempTableOrphanMbx = new Hashtable();
		tempTableOrphanMbx.put("TableName", "OrphanMailboxes_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableOrphanMbx.put("PrimaryKey", new String[]{"LEGACY_EXCHANGE_DN"});

		Hashtable targetTableOrphanMbx = new Hashtable();
		targetTableOrphanMbx.put("TableName", "OrphanMailboxes");

		orphanMbx.put("TempTableDetails", tempTableOrphanMbx);
		orphanMbx.put("TargetTableDetails", targetTableOrphanMbx);
		String orphanColumns[] = {"LEGACY_EXCHANGE_DN", "DISPLAY_NAME", "LAST_LOGON_USER", "LAST_LOGON_TIME", "COUNT","SIZE", "TIMESTAMP", "SERVER_ID"};
		orphanMbx.put("Columns", Arrays.asList(orphanColumns));
		orphanMbx.put("UpdateQueryCriteriaField", new String[]{"LEGACY_EXCHANGE_DN"});
		orphanMbx.put("InsertOrUpdate",true);
		retVal.put("OrphanMailboxes", orphanMbx);

		return retVal;
	}

	/**
	 * Retries a batch only when the critical error matches one specific module, API and code; any
	 * other error is rethrown at once.
	 */
	@SuppressWarnings("rawtypes")
	private void retryMailboxPropertiesGathering(String[] mailboxDNArray, NativeException ne, int retryCount) throws Exception
	{
		Hashtable hash = ne.getCriticalError(); 
		String moduleName = (String) hash.get("MODULE_NAME");
		String apiName = (String) hash.get("API_NAME");
		String errorCode = (String) hash.get("ERROR_CODE");
		if (moduleName.equalsIgnoreCase("OpenProfileStore") && apiName.equalsIgnoreCase("OpenMsgStore") && errorCode.equalsIgnoreCase("8004011D"))
		{
			EmpUtil.log(2, "Error occured in OpenMsgStore :: Going to retry after 5seconds");
			// Waits five seconds before each retry of the same batch.
			Thread.sleep(5000);
			EmpUtil.log(2, "Thread wait completed");
			// A fresh exception is used so that the severity checked below reflects only this
			// retry.
			ne = new NativeException();
			//=== Native method call is made again to retry ===///
			gatherMailboxNativeProperties(this.serverDN, mailboxDNArray, this.serverName, this.mailboxName, this.profileName, this.domainName, this.userName, this.password, this.serverVersion, this.serviceInstalledFlag, this, ne);
			EmpUtil.log(2, "Retry task completed");
			String severity = ne.getSeverityLevel("MAPI");
			if (severity != null && severity.equals("SEVERE"))
			{
				EmpUtil.log(2,"Comparing retryCount" + retryCount + "with max Retry count::" + this.maxRetryCount);
				// With maxRetryCount 1 and a first call of 1, a second SEVERE result throws; with
				// 20, up to 20 retries run, each five seconds apart.
				if (retryCount >= this.maxRetryCount)
				{
					throw ne;
				}
				retryCount++;
				// The recursive call checks the new exception's critical error, so a different
				// error on a retry is thrown rather than retried.
				retryMailboxPropertiesGathering(mailboxDNArray, ne, retryCount);
			}
		}
		else
		{
			throw ne;
		}
	}
	
	/**
	 * Turns one batch of DNs into an array, runs the native gatherer on it, and either retries on
	 * SEVERE or reports a successful MAPI status.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void gatherMailboxNativeProperties(ArrayList<String> mailboxDNArrayList) throws Exception
	{
		NativeException ne = new NativeException();
		String[] mailboxDNArray = new String[mailboxDNArrayList.size()];
		mailboxDNArrayList.toArray(mailboxDNArray);

		this.gatherMailboxNativeProperties(this.serverDN, mailboxDNArray, this.serverName, this.mailboxName, this.profileName, this.domainName, this.userName, this.password, this.serverVersion, this.serviceInstalledFlag, this, ne);

		// A null severity counts as success and takes the else branch.
		String severity = ne.getSeverityLevel("MAPI");
		if (severity != null && severity.equals("SEVERE"))
		{
			retryMailboxPropertiesGathering(mailboxDNArray, ne, 1);
		}
		else
		{
			Long orgId = OrgSettingsUtil.getOrgId(this.domainName);
			HashMap inputs = new HashMap();
			inputs.put("orgId", orgId.toString());
			inputs.put("moduleName", null);
			inputs.put("apiName", null);
			inputs.put("errorCode", null);
			// Status "0", with null module, API and error code, marks MAPI as working for this org
			// and user.
			inputs.put("status", "0");
			inputs.put("userName", this.userName);
			inputs.put("domainName", this.domainName);
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);
		}
	}
	
	/**
	 * Registers the queues, creates the profile, gathers in batches, records failures, then drains
	 * and releases the queues; isCompleted turns true however this ends.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void run()
	{
		boolean isDeleteProfileNeeded = true;
		try
		{
    		EmpUtil.log(2, "2 retry at first run and 20 after first run");
			// Both registrations and pre-invoke setups happen before any native call, since
			// updateData needs both IDs.
			this.mailboxmapi_registrationID = this.qf.registerForUpdation("MailboxMapi");

			EmpUtil.log(2,"MailboxMapiListener:run MailboxMapi Queue Registered: Reg ID " + this.mailboxmapi_registrationID);
			this.qf.queuePreInvoke(getMailboxMapiPreInvokeDetails(), this.mailboxmapi_registrationID);

			this.mailbox_registrationID = this.qf.registerForUpdation("Mailbox");

			EmpUtil.log(2,"MailboxMapiListener:run Mailbox Queue Registered: Reg ID " + this.mailbox_registrationID);
			this.qf.queuePreInvoke(getMailboxPreInvokeDetails(), this.mailbox_registrationID);
			
    		// For example, version 2010 takes createProfile, and 2013 or later takes
    		// createProfile2k13.
    		if(this.serverVersion < 2013)
    		{
    			MapiUtil.createProfile(this.serverName, this.mailboxName, this.profileName, this.domainName, this.userName, this.password, this.serverVersion, this.clientAccessServers, this.serviceInstalledFlag);
    		}
    		else
    		{
    			MapiUtil.createProfile2k13(this.serverName, this.mailboxName, this.profileName, this.domainName, this.userName, this.password, this.serverVersion, this.clientAccessServers, this.serviceInstalledFlag);
    		}

			ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			
    		
			Iterator<Row> iterator= this.mailboxDO.getRows("Mailbox");
			while(iterator.hasNext())
			{
				Row row = iterator.next();
				mailboxDNArrayList.add((String)row.get("LEGACY_EXCHANGE_DN"));
				// Sends every 200 DNs as one batch, so 450 mailboxes give batches of 200, 200 and
				// 50, and batchCount ends at 3.
				if (mailboxDNArrayList.size()!=0 && mailboxDNArrayList.size()%200==0)
				{
					//=== Mail box array reached 200. It is divided as batches for calling NativeMethod ===//
					EmpUtil.log(2, "Batch count ::" + ++this.batchCount);
					gatherMailboxNativeProperties(mailboxDNArrayList);
					//= New array list is created for the batch ===//
					mailboxDNArrayList = new ArrayList<String>();
					// From the second batch on, a batch may be retried up to 20 times.
					this.maxRetryCount = 20;
				}
			} 
			//===== Remaining Mail box process array is send if the array size is greater than 0 =====//
			if (mailboxDNArrayList.size()!=0)
			{    				
				// Sends the leftover DNs that did not fill a batch of 200.
				EmpUtil.log(2, "Batch count ::" + ++this.batchCount);
				gatherMailboxNativeProperties(mailboxDNArrayList);
			}                   
		}
		catch(NativeException ne)
		{
			// A native failure reports status "1" with the failing module, API and code, and
			// stores a ModuleException for getError.
			Hashtable hash = ne.getCriticalError(); 
			String moduleName = (String) hash.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");

			Long orgId = OrgSettingsUtil.getOrgId(this.domainName);
			HashMap inputs = new HashMap();
			inputs.put("orgId", orgId.toString());
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("userName", this.userName);
			inputs.put("domainName", this.domainName);
			DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs);

			this.me = ModuleExceptionFactory.getException("MailboxMAPI",moduleName, apiName, errorCode, this.userName, this.domainName, orgId);

			// When the failure is in MAPI initialization, the profile is not deleted.
			if (apiName.equalsIgnoreCase("MAPIInitialize") && moduleName.equalsIgnoreCase("MAPI_Init"))
			{
				isDeleteProfileNeeded = false;
			}
		}
		catch(DependencyException e)
		{
			// Stores the first key of the exception map as the error and skips profile deletion.
			this.me = e.getExceptionMap().firstKey();
			isDeleteProfileNeeded = false;
			e.printStackTrace();
		}
		catch(Exception e)
		{
			// Any other exception is only printed; me stays null.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(isDeleteProfileNeeded)
				{
					// Deletion errors are caught here, so the queue cleanup below still runs.
					MapiUtil.deleteProfile(this.profileName, this.domainName, this.userName, this.password);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// Polls each queue every 100 ms until it has processed everything queued under its
			// registration.
			while (!this.qf.isCompleted(this.mailboxmapi_registrationID))
			{
				Thread.sleep(100L);
			}
			while (!this.qf.isCompleted(this.mailbox_registrationID))
			{
				Thread.sleep(100L);
			}
			// Post-invoke and deregistration run for Mailbox first, then for MailboxMapi.
			this.qf.queuePostInvoke(this.mailbox_registrationID);
			this.qf.queuePostInvoke(this.mailboxmapi_registrationID);
			this.qf.deRegister(this.mailbox_registrationID);
			this.qf.deRegister(this.mailboxmapi_registrationID);

			EmpUtil.log(2,"MailboxMapiListener:run end");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			 // Set in finally, so waiting callers are released even when the cleanup above throws.
			 this.isCompleted = true;
		}
	}

	public String getDependencyType(){
		return null;
	}

}
