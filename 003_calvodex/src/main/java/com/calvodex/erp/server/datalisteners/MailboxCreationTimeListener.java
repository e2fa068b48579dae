/*
 * Collects mailbox creation times and pushes each one, as a Mailbox object, into the shared update
 * queue registered under "Mailbox". The thread starts in the constructor. run registers with the
 * queue, hands it a temporary-table plan, then triggers collection either through native directory
 * gathering or through the server's data providers. Collected records arrive in updateData, which
 * normalises the time and queues them. run then waits until the queue reports the registration
 * complete, post-invokes and deregisters; isCompleted turns true once run ends.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

/**
 * Listens to the mailbox creation time data being collected. Method updateData is triggered for each collected
 * entry; it uses the data provided and pushes it to the QueueFactory.
 *
 */
public class MailboxCreationTimeListener extends Thread implements NativeListener  {
	
	/**
	 * mailboxRegID is the queue registration that both run and updateData use; it stays null until
	 * run registers.
	 */
	private Long mailboxRegID,orgId, serverID;
	private String serverVersion, tabName;
	private QueueFactory qf;
	private boolean isCompleted=false, nativeGathering;
	
	IDataProvider iDataProvider;
	
	/**
	 * The server version is looked up only when a server ID is given. Otherwise it stays null and
	 * is passed as null to the provider lookup.
	 */
	public MailboxCreationTimeListener(Long orgId, Long serverID, boolean nativeGathering, String tabName)
	{
		qf = QueueFactory.getInstance();
		this.orgId = orgId;
		this.serverID = serverID;
		this.tabName = tabName;
		if (serverID != null )
			serverVersion = ExchangeServerUtil.getServerVersion(serverID);

		this.nativeGathering = nativeGathering;
		iDataProvider = null;
		start();
	}

	/**
	 * Called for each collected record; the current provider, if any, first reformats the table in
	 * place. In native mode the raw msExchWhenMailboxCreated text is parsed as a long, converted
	 * by TimeUtil to epoch milliseconds and written back as WhenCreatedUTC in GMT "yyyy-MM-dd
	 * HH:mm:ss". A converted value of 0 gives "1970-01-01 00:00:00". A missing or non-numeric raw
	 * value throws out of this method.
	 */
	public void updateData(Object data)
	{
		Hashtable prop = (Hashtable)data;
		Mailbox mb = new Mailbox();
		if (iDataProvider != null) 
			iDataProvider.formatData(prop);
		if (nativeGathering) {
			Long creationTime = Long.parseLong((String) prop.get("msExchWhenMailboxCreated"));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
			Date crD = new Date(TimeUtil.getSystemTimeFromLong(creationTime).longValue());
			prop.put("WhenCreatedUTC",simpleDateFormat.format(crD));
		}
		// Only these four fields are copied. The temp table built below matches records to Mailbox
		// rows by legacy Exchange DN.
		mb.setRegistrationID(mailboxRegID);
		mb.setLegacyExchDN((String) prop.get("legacyExchangeDN"));
		mb.setMailboxCreationTime((String) prop.get("WhenCreatedUTC"));
		mb.setDisplayName((String) prop.get("displayName"));
		qf.updateData(mailboxRegID, mb);	
	}

	public boolean isCompleted() {
		return isCompleted;
	}
	
	/**
	 * Builds the plan given to queuePreInvoke, stored under MailboxMapiProps. Its temp table gets
	 * a name made unique by the current time plus a random integer and is keyed by
	 * LEGACY_EXCHANGE_DN. The two columns of that table reference the Mailbox table, and Mailbox
	 * is updated by matching on the same DN.
	 */
	private Hashtable getMailboxPreInvokeDetails(){
		Hashtable retVal = new Hashtable();
		Hashtable mailboxMapiProps = new Hashtable();
		String mbColumnsMapiProps[] ={"LEGACY_EXCHANGE_DN", "CREATION_TIME"};
		Hashtable tempTableDetailsMapiProps = new Hashtable();
		tempTableDetailsMapiProps.put("TableName","mailboxcreationtime_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiProps.put("PrimaryKey",new String[]{"LEGACY_EXCHANGE_DN"});
		ArrayList<Hashtable> creationTimeColumnReferences = new ArrayList<Hashtable>();
		Hashtable creationTimeMbxTableReference = new Hashtable();
		creationTimeMbxTableReference.put("TableName","Mailbox");
		creationTimeMbxTableReference.put("Columns",mbColumnsMapiProps);
		creationTimeColumnReferences.add(creationTimeMbxTableReference);
		tempTableDetailsMapiProps.put("ColumnReferences",creationTimeColumnReferences);
		Hashtable targetTableDetailsMapiProps = new Hashtable();
		targetTableDetailsMapiProps.put("TableName","Mailbox");
		mailboxMapiProps.put("TempTableDetails",tempTableDetailsMapiProps);	
		mailboxMapiProps.put("TargetTableDetails",targetTableDetailsMapiProps);
		mailboxMapiProps.put("Columns",Arrays.asList(mbColumnsMapiProps));
		mailboxMapiProps.put("UpdateQueryCriteriaField",new String[]{"LEGACY_EXCHANGE_DN"});
		
		retVal.put("MailboxMapiProps", mailboxMapiProps);	
		return retVal;
	}
	
	public void run() {	
		
		try {
			// Registration must come before the pre-invoke call and before any collection, because
			// updateData passes mailboxRegID with every record.
			mailboxRegID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2,"MailboxCreationTimeListener:run Mailbox Queue Registered: Reg ID "+mailboxRegID);	
			
			qf.queuePreInvoke(getMailboxPreInvokeDetails(), mailboxRegID);
			// Native gathering runs only when the org has a server version matching "15.". With
			// native mode on and no such server, nothing is collected, yet run still waits,
			// post-invokes and deregisters.
			if (nativeGathering && ExchangeServerUtil.isServerVersionExist(orgId, "15."))
				gatherMailboxCreationTime();
			else if(!nativeGathering) {		
				ProviderInfo providerInfo = new ProviderInfo("Mailbox_Creation_Time", serverVersion,serverID,ProviderType.SERVER);
				Hashtable inputParams= new Hashtable();
				Hashtable credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
				inputParams.put("ORG_ID",orgId);
				inputParams.put("SERVER_ID",serverID);
				inputParams.put("DOMAIN_NAME",credentialMap.get("domainName"));
				inputParams.put("SERVER_VERSION",serverVersion);
				// Credentials are added only when the org has a user name. CALLBACK_OBJ hands this
				// listener to the provider, and updateData formats records with whichever provider
				// the loop below last assigned.
				inputParams.put("CLIENT_NAME","Mailbox_Account_Properties");
				if(credentialMap.get("userName")!=null)
				{
					inputParams.put("USER_NAME",credentialMap.get("userName"));
					inputParams.put("PASSWORD",credentialMap.get("password"));
				}
				inputParams.put("CALLBACK_OBJ",this);
				inputParams.put("TAB_NAME",tabName);
				boolean dataCollected;
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
				// Providers are tried in order until one returns true. Unlike the folder and
				// content listeners, the results are not reported back to DataProviderManager.
				for(Iterator iterator=providerList.iterator(); iterator.hasNext();){
					iDataProvider = (IDataProvider) iterator.next();
					dataCollected = iDataProvider.getCreationTime(inputParams);
					if (dataCollected) 
						break;
				}
			}
			
			// Polls every 100 ms until the queue reports this registration complete. Post-invoke
			// and deregistration follow, in that order.
			while(!qf.isCompleted(mailboxRegID)) {
				Thread.sleep(100);
			}
			
			qf.queuePostInvoke(mailboxRegID);
			qf.deRegister(mailboxRegID);
			isCompleted=true;
			EmpUtil.log(2,"MailboxCreationTimeListener:run end");
			
		}catch(Exception e) {
			e.printStackTrace();
			// On failure the registration is released only if the normal path had not already
			// finished; queuePostInvoke is not called here.
			if (mailboxRegID != null && !isCompleted) {
				try {
					qf.deRegister(mailboxRegID);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}finally {
			isCompleted=true;
		}
	}

	/**
	 * Passes the org credentials, when present, together with the global catalog and this listener
	 * to the native gatherer. Exceptions are logged and swallowed, so run still goes on to the
	 * queue wait after a failed gather.
	 */
	private void gatherMailboxCreationTime()
	{
		try {
			EmpUtil.log(Level.INFO, "MailboxCreationTimeListener.gatherMailboxCreationTime starts");
			NativeException ne = new NativeException();
			Hashtable credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			Properties  domainCredentials = new Properties();
			if (credentialMap.get("userName")!=null){
				domainCredentials.put("USER_NAME",credentialMap.get("userName"));
				domainCredentials.put("PASSWORD",credentialMap.get("password"));
				domainCredentials.put("DOMAIN_NAME",credentialMap.get("domainName"));	
			}
			DefaultGatheringUtil.gatherMailboxCreationTime(OrgSettingsUtil.getGlobalCatalog(orgId), domainCredentials, this, ne);
			EmpUtil.log(Level.INFO, "MailboxCreationTimeListener.gatherMailboxCreationTime ends");			
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns null, so this listener reports no dependency type.
	 */
	public String getDependencyType() {
		return null;
	}

}
