package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.mapi.Mailbox;
import com.calvodex.erp.server.log.MsgLogAggregator;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Data Listener to fill the MailboxSize table
 */
public class MailboxSizeListener extends Thread implements NativeListener {

	private QueueFactory qf = null;
	
	private Long sizeRegID, mailboxRegID;
	
	private Long serverID;

	private String userName, password, domainName;

	private String serverVersion;
	
	private String serverDN;

	private volatile boolean isCompleted;

	private String currentDateTime;
	
	private IDataProvider iDataProvider;
	
	private Long orgId;

	private String mapiUNC, mapiMailboxLegacyExchangeDN,  tabName;
	
	private ProviderInfo providerInfo;


	/**
	 * A constructor for MailboxSizeListener, accepts the various parameters to be
	 * used when querying the native objects.
	 * 
	 * @param serverID the id of the server for which the task is run 
	 * @param serverDN the host name / IP address of the server on which to get the object
	 * @param userName the user name to be used to authenticate the native retrieval operation
	 * @param password the password to be used to authenticate the native retrieval operation
	 * @param domainName the domain to which users should be mapped
	 * @param currentDateTime the time of retrieval of the data
	 */
	public MailboxSizeListener(Long serverID, String serverDN, String userName,
			String password, String domainName, String currentDateTime, String mapiMailboxLegacyExchangeDN, String tabName) {
		this.qf = QueueFactory.getInstance();
		this.serverID = serverID;
		this.serverDN = serverDN;
		this.userName = userName;
		this.password = password;
		this.domainName = domainName;
		this.isCompleted = false;
		this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
		this.currentDateTime = currentDateTime;
		this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
        this.mapiUNC = this.domainName+"\\"+this.userName;
        this.mapiMailboxLegacyExchangeDN=mapiMailboxLegacyExchangeDN;
		this.tabName = tabName;
		// The thread starts as the last step, so run() sees every field assigned above.
		start();
	}

	/**
	 * An implementation of the <code>updateData</code> method to handle data to be
	 * added to the database corresponding to the MailboxSize object.
	 */
	public void updateData(Object data) {
		Hashtable prop = (Hashtable) data;
		
		// Archive mailboxes, disconnected mailboxes and move destinations are dropped before
		// anything is queued. The flags must equal "True" exactly, and an empty DisconnectDate
		// counts as connected.
		if (prop.get("IsArchiveMailbox") != null && prop.get("IsArchiveMailbox").equals("True")) return ;
		if (prop.get("DisconnectDate") != null && !prop.get("DisconnectDate").equals("")) return ;
		if (prop.get("IsMoveDestination") != null && prop.get("IsMoveDestination").equals("True")) return ;
		
		// iDataProvider is the provider that run() is currently calling, so rows are formatted by
		// the same provider that produced them. Formatting happens before the Long casts below.
		iDataProvider.formatData(prop);
		
		String lastLogonUser = null;
		String lastLogonTime = null;
		
		if (prop.get("LastLoggedOnUserAccount") != null) {
			lastLogonUser = (String)prop.get("LastLoggedOnUserAccount");
			
			if (lastLogonUser.toString().equals("")) {
				lastLogonUser = null;
			} else if (lastLogonUser.toString().charAt(0) == '?') {
					lastLogonUser = lastLogonUser.toString().substring(1);
			}
		}
		
		if (prop.get("LastLogonTime") != null) {
			lastLogonTime = (String)prop.get("LastLogonTime");
			// An empty logon time is stored as null, the same as a missing one.
			if (prop.get("LastLogonTime").equals("")) {
				lastLogonTime = null;
			}
		}

		// TotalItemSize and ItemCount are cast to Long. A value of any other type throws
		// ClassCastException here, and the row is lost.
		Mailbox mbSize = new Mailbox((String) prop.get("DisplayName"),
				(String) prop.get("LegacyDN"), (Long) prop.get("TotalItemSize"), (Long) prop.get("ItemCount"), 
				lastLogonUser, lastLogonTime, (String)prop.get("MailboxGuid"));
		
		mbSize.setServerID(serverID);
		mbSize.setOrgID(orgId);
		mbSize.setCurrentDateTime(currentDateTime);
		mbSize.setRegistrationID(sizeRegID);
		// This row goes to the MailboxMapi queue. The Mailbox row below reuses its GUID, legacy DN
		// and logon fields.
		qf.updateData(sizeRegID, mbSize);
		
		com.calvodex.erp.server.gathering.Mailbox mb=new com.calvodex.erp.server.gathering.Mailbox();
		mb.setmapiUNC(mapiUNC);
		mb.setmapiMailboxLegacyExchangeDN(mapiMailboxLegacyExchangeDN);
		mb.setOrgID(orgId);
		mb.setRegistrationID(mailboxRegID);
		mb.setLegacyExchDN(mbSize.getMailboxLegacyExchangeDN());
		mb.setExchGuid(mbSize.getExchGuid());
                mb.setMailboxLastLogonTime(mbSize.getMailboxLastLogonTime());
                mb.setMailboxLastLogonUser(mbSize.getMailboxLastLogonUser());
                // The creation time is passed on exactly as the provider supplied it, without a
                // cast.
                mb.setMailboxCreationTime(prop.get("creationTime"));
                
		qf.updateData(mailboxRegID,mb);		
	}
	
	public String getDependencyType() {
		// providerInfo is only assigned in run(), so the result depends on run() having reached
		// that point.
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
	}
	
	/**
	 * Implements the run method to provide the implementation for the data
	 * retrieval for certain tables.
	 */
	public void run() {
		try {
		    setName(getClass().getSimpleName()+"_"+orgId);
			EmpUtil.log(2, "MailboxSizeListener:run starts");
			// Both queues are registered and pre-invoked before any provider is called, because
			// updateData() needs both registration IDs.
			this.sizeRegID = qf.registerForUpdation("MailboxMapi");
			EmpUtil.log(2, "MailboxSizeListener:run MailboxMapi Queue Registered: Reg ID "
					+ sizeRegID);
			qf.queuePreInvoke(getMailboxMapiPreInvokeDetails(), sizeRegID);
			this.mailboxRegID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2, "MailboxSizeListener:run Mailbox Queue Registered: Reg ID " + mailboxRegID);
			qf.queuePreInvoke(getMailboxPreInvokeDetails(),mailboxRegID);
			this.providerInfo=new ProviderInfo("Mailbox_Account_Properties", serverVersion, serverID, ProviderType.SERVER);
			Hashtable<String,Object> inputParams=new Hashtable<String, Object>();
			inputParams.put("SERVER_ID", serverID);
			inputParams.put("SERVER_DN", serverDN);
			inputParams.put("DOMAIN_NAME", domainName);
			inputParams.put("TAB_NAME",this.tabName);
			if (userName != null) {
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CALLBACK_OBJ", this);
			inputParams.put("SERVER_VERSION", serverVersion);
			inputParams.put("CLIENT_NAME", providerInfo.getClientName());

			// Providers are tried in order, and each outcome is recorded. The loop stops at the
			// first provider that reports data. If none does, the queues are still drained and
			// closed.
			List<IDataProvider> providerList=DataProviderManager.getInstance().getProvider(providerInfo,null);
			for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
				iDataProvider = (IDataProvider) iterator.next();
				boolean dataCollected=iDataProvider.getMailboxSize(inputParams);
				DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(),dataCollected,null);
				if(dataCollected){
					break;
				}
			}
			// Polling every 100 ms with no timeout. Both queues must finish before post-invoke.
			while (!qf.isCompleted(sizeRegID)) {
				Thread.sleep(100);
			} 
			while (!qf.isCompleted(mailboxRegID)) {
				Thread.sleep(100);
			}
			// Post-invoke and deregistration run for the Mailbox queue first, then for
			// MailboxMapi.
			qf.queuePostInvoke(mailboxRegID);
			qf.queuePostInvoke(sizeRegID);
			qf.deRegister(mailboxRegID);
			qf.deRegister(sizeRegID);
			EmpUtil.log(2, "MailboxSizeListener:run ends");
		} catch(Exception ex) {
			ex.printStackTrace();
			releaseQueues();
		} finally {
			// Set in finally so anyone polling isCompleted() is released even when run() throws.
			this.isCompleted = true;
		}
	}

	/**
	 * Post-invokes and deregisters whichever queues were registered when run() fails.
	 */
	private void releaseQueues() {
		Long[] regIDs = {mailboxRegID, sizeRegID};
		for (Long regID : regIDs) {
			try { if (regID != null) qf.queuePostInvoke(regID); } catch (Exception e) { e.printStackTrace(); }
		}
		for (Long regID : regIDs) {
			try { if (regID != null) qf.deRegister(regID); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Returns the pre-invoke details for the updates to the Mailbox table
	 * (last logon details and creation time). The data is written to
	 * temporary tables before being written to the actual Mailbox table.
	 *
	 * @return the pre-invoke details for this table
	 */
	private Hashtable getMailboxPreInvokeDetails() {
	        
                Hashtable retVal = new Hashtable();
                                
                //data to fill table - Mailbox
                Hashtable mailbox_lastlogon = new Hashtable();

                Hashtable tempTableDetails = new Hashtable();
                // The current millis plus a random integer give each run its own temp table name;
                // for example 1000 + 7 gives "mailboxlastlogon_temp_1007".
                tempTableDetails.put("TableName", "mailboxlastlogon_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                tempTableDetails.put("PrimaryKey", new String[]{"MAILBOX_EXCH_GUID"});
                Hashtable targetTableDetails = new Hashtable();
                targetTableDetails.put("TableName", "Mailbox");
                mailbox_lastlogon.put("TempTableDetails", tempTableDetails);
                mailbox_lastlogon.put("TargetTableDetails", targetTableDetails);
                String[] mb_columns = new String[]{"MAILBOX_EXCH_GUID", "LAST_LOGON_USER", "LAST_LOGON_TIME"};
                mailbox_lastlogon.put("Columns", Arrays.asList(mb_columns));
                // Rows are matched to Mailbox on the same GUID column that keys the temp table.
                mailbox_lastlogon.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_EXCH_GUID"});
                
                retVal.put("MailboxLastLogon", mailbox_lastlogon);
                
               
                //Mailbox Mapi properties pre-invoke for the mailbox
                Hashtable mailboxMapiProps = new Hashtable();
                Hashtable tempTableDetailsMapiProps = new Hashtable();
                tempTableDetailsMapiProps.put("TableName", "mailboxcreationtime_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                // The creation-time temp table is keyed and matched on MAILBOX_GUID, not
                // MAILBOX_EXCH_GUID.
                tempTableDetailsMapiProps.put("PrimaryKey", new String[]{"MAILBOX_GUID"});
                Hashtable targetTableDetailsMapiProps = new Hashtable();
                targetTableDetailsMapiProps.put("TableName", "Mailbox");
                mailboxMapiProps.put("TempTableDetails", tempTableDetailsMapiProps);
                mailboxMapiProps.put("TargetTableDetails", targetTableDetailsMapiProps);
                String[] mbColumnsMapiProps = new String[]{"MAILBOX_GUID", "CREATION_TIME"};
                mailboxMapiProps.put("Columns", Arrays.asList(mbColumnsMapiProps));
                mailboxMapiProps.put("UpdateQueryCriteriaField", new String[] {"MAILBOX_GUID"});
                
                retVal.put("MailboxMapiProps", mailboxMapiProps);
                
                return retVal;
	}
        
          /**
           * Returns the pre-invoke details for the MailboxDaily table, written
           * through a temporary table with insert-or-update semantics.
           *
           * @return the pre-invoke details for this table
           */
          private Hashtable getMailboxMapiPreInvokeDetails() {
	        Hashtable retVal = new Hashtable();
	        // Called each time these details are built, which is once per run.
	        MsgLogAggregator.getLogAggregatorInstnace().spiltTable("MailboxDaily", "MAILBOX_ID", "DATE");
                Hashtable mailboxDaily = new Hashtable();
                Hashtable tempTableDetailsMapiDaily = new Hashtable();
                tempTableDetailsMapiDaily.put("TableName", "MailboxDaily_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                // One row per mailbox per DATE. The key and the update criteria use the same pair.
                tempTableDetailsMapiDaily.put("PrimaryKey", new String[]{"DATE","MAILBOX_ID"});
                Hashtable targetTableDetailsMapiDaily = new Hashtable();
                targetTableDetailsMapiDaily.put("TableName", "MailboxDaily");
                mailboxDaily.put("TempTableDetails", tempTableDetailsMapiDaily);
                mailboxDaily.put("TargetTableDetails", targetTableDetailsMapiDaily);
                String[] mbColumnsMapiDaily = new String[]{"DATE","MAILBOX_ID","COUNT","SIZE"};
                mailboxDaily.put("Columns", Arrays.asList(mbColumnsMapiDaily));
                mailboxDaily.put("UpdateQueryCriteriaField", new String[] {"DATE","MAILBOX_ID"});
                // Unlike the Mailbox details, these rows are inserted when no matching row exists.
                mailboxDaily.put("InsertOrUpdate", true);
                retVal.put("MailboxDaily", mailboxDaily);
                return retVal;
	}

	/**
	 * Returns a flag to indicate whether data retrieval for this object is
	 * completed or not
	 *
	 * @return true / false depending on completion of data retrieval
	 */
	public boolean isCompleted() {
		return this.isCompleted;
	}

}
