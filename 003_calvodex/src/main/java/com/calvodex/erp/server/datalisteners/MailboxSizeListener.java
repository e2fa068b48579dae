/*
 * Gathers per-mailbox size and last-logon data for one Exchange server on its own thread, which
 * the constructor starts once every field is set. run registers two queue streams and declares
 * their temp and target tables. It then passes itself as CALLBACK_OBJ to data providers, trying
 * them in turn until one reports success. Each row a provider pushes arrives in updateData, which
 * sends a size record to the MailboxMapi stream and a logon and creation record to the Mailbox
 * stream. run then polls both streams until they are done, post-invokes and deregisters them, and
 * finally sets the flag that isCompleted returns.
 */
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

public class MailboxSizeListener extends Thread implements NativeListener
{
	private QueueFactory qf = null;
	private Long sizeRegID;
	private Long mailboxRegID;
	private Long serverID;
	private String userName;
	private String password;
	private String domainName;
	private String serverVersion;
	private String serverDN;
	/**
	 * Volatile because the worker thread writes it in run's finally block and other threads read
	 * it through isCompleted.
	 */
	private volatile boolean isCompleted;
	private String currentDateTime;
	private IDataProvider iDataProvider;
	private Long orgId;
	private String mapiUNC;
	private String mapiMailboxLegacyExchangeDN;
	private String tabName;
	private ProviderInfo providerInfo;
	
	public MailboxSizeListener(Long serverID, String serverDN, String userName, String password, String domainName, String currentDateTime, String mapiMailboxLegacyExchangeDN, String tabName)
	{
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
		this.mapiMailboxLegacyExchangeDN = mapiMailboxLegacyExchangeDN;
		this.tabName = tabName;
		// Must stay the last statement: Thread.start makes every field assigned above visible to
		// run, and a field set after it could be seen unset by the worker.
		start();
	}	

	/**
	 * Callback taking one mailbox's property Hashtable; it relies on run having registered
	 * sizeRegID and mailboxRegID before any provider is called, and on iDataProvider holding the
	 * provider the loop in run last assigned.
	 */
	public void updateData(Object data)
	{
		Hashtable prop = (Hashtable)data;
		// Archive mailboxes and mailboxes with a non-empty DisconnectDate are dropped before any
		// record is built, so neither stream receives them.
		if(prop.get("IsArchiveMailbox")!=null && prop.get("IsArchiveMailbox").equals("True"))
		{
			return;
		}
		else if(prop.get("DisconnectDate")!= null && !(prop.get("DisconnectDate").equals("")))
		{
			return;
		}
		
		// Lets the provider that produced the row reformat its values before the casts below read
		// them as String and Long.
		iDataProvider.formatData(prop);
		String lastLogonUser = null;
		String lastLogonTime = null;

		if (prop.get("LastLoggedOnUserAccount") !=null)
		{
			lastLogonUser = (String)prop.get("LastLoggedOnUserAccount");
			if (lastLogonUser.toString().equals(""))
			{
				lastLogonUser= null;
			}
			else if(lastLogonUser.toString().charAt(0)=='\u003F' )
			{
				lastLogonUser = lastLogonUser.toString().substring(1);
			}
		}
		if (prop.get("LastLogonTime")!=null)
		{
			lastLogonTime = (String)prop.get("LastLogonTime");
			// An empty logon time is stored as null, matching the treatment of the logon user
			// above.
			if (prop.get("LastLogonTime").equals(""))
			{
				lastLogonTime = null;
			}			
		}
		
		Mailbox mbSize = new Mailbox(		
				(String)prop.get("DisplayName"),
				(String)prop.get("LegacyDN"),	
				(Long)prop.get("TotalItemSize"),
				(Long)prop.get("ItemCount"),
				lastLogonUser,
				lastLogonTime);

		mbSize.setServerID(serverID);
		mbSize.setOrgID(orgId);
		mbSize.setCurrentDateTime(currentDateTime);
		mbSize.setRegistrationID(sizeRegID);
		// The size record goes to the MailboxMapi stream, whose MailboxDaily layout
		// getMailboxMapiPreInvokeDetails declared.
		qf.updateData(sizeRegID, mbSize);
		
		com.calvodex.erp.server.gathering.Mailbox mb = new com.calvodex.erp.server.gathering.Mailbox();
		mb.setmapiUNC(mapiUNC);
		mb.setmapiMailboxLegacyExchangeDN(mapiMailboxLegacyExchangeDN);
		mb.setOrgID(orgId);
		mb.setRegistrationID(mailboxRegID);
		// The second record reuses the legacy DN and the normalised logon values from the size
		// record, so its rows match Mailbox on the same LEGACY_EXCHANGE_DN.
		mb.setLegacyExchDN(mbSize.getMailboxLegacyExchangeDN());
		mb.setMailboxLastLogonTime(mbSize.getMailboxLastLogonTime());
		mb.setMailboxLastLogonUser(mbSize.getMailboxLastLogonUser());		
		// creationTime is passed through as the raw map value, without a cast.
		mb.setMailboxCreationTime(prop.get("creationTime"));
		qf.updateData(mailboxRegID, mb);	
	}
	@Override
	public String getDependencyType() {
		// Reads providerInfo, which run assigns before any provider is called.
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
	}
	public void run()
	{
		try
		{
			EmpUtil.log(2, "MailboxSizeListener:run starts");

			// Each stream is registered and given its table layout before the providers start,
			// because updateData pushes into both IDs.
			sizeRegID = qf.registerForUpdation("MailboxMapi");
			EmpUtil.log(2, "MailboxSizeListener:run MailboxMapi Queue Registered: Reg ID " + sizeRegID);

			qf.queuePreInvoke(getMailboxMapiPreInvokeDetails(),sizeRegID);

			mailboxRegID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2, "MailboxSizeListener:run Mailbox Queue Registered: Reg ID " + mailboxRegID);

			qf.queuePreInvoke(getMailboxPreInvokeDetails(),mailboxRegID);

			providerInfo = new ProviderInfo("Mailbox_Account_Properties", this.serverVersion, serverID, ProviderType.SERVER);

			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			inputParams.put("SERVER_ID", serverID);
			inputParams.put("SERVER_DN", serverDN);
			inputParams.put("DOMAIN_NAME", domainName);
			inputParams.put("TAB_NAME", tabName);
			if (userName != null)
			{
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CALLBACK_OBJ", this);
			inputParams.put("SERVER_VERSION",serverVersion);
			inputParams.put("CLIENT_NAME", providerInfo.getClientName());
			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
			// Providers are tried in the order returned, and each outcome is reported to
			// DataProviderManager. The loop stops at the first provider that collected data; if
			// none succeeds it simply ends and the waits below still run.
			for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
				iDataProvider = (IDataProvider) iterator.next();
				boolean dataCollected = iDataProvider.getMailboxSize(inputParams);	
				DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
				if(dataCollected){
					break;
				}
			}

			// Polls every 100 ms until the queue has processed each stream, first MailboxMapi and
			// then Mailbox, before either is post-invoked.
			while (!qf.isCompleted(sizeRegID))
			{
				Thread.sleep(100);
			}
			while (!qf.isCompleted(mailboxRegID))
			{
				Thread.sleep(100);
			}
			qf.queuePostInvoke(mailboxRegID);
			qf.queuePostInvoke(sizeRegID);
			qf.deRegister(mailboxRegID);
			qf.deRegister(sizeRegID);
			EmpUtil.log(2, "MailboxSizeListener:run ends");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// On failure both streams are released; releaseQueue skips an ID that is still null
			// because the exception came before its registration.
			releaseQueue(mailboxRegID);
			releaseQueue(sizeRegID);
		}
		finally
		{
			this.isCompleted = true;
		}
	}
	private Hashtable getMailboxPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		//	txn details for LastLogon
		Hashtable mailbox_lastlogon = new Hashtable();

		Hashtable tempTableDetails = new Hashtable();
		// The suffix is the numeric sum of the current time and a random integer, e.g. 1000 + 42
		// gives "mailboxlastlogon_temp_1042", so the name varies from call to call.
		tempTableDetails.put("TableName", "mailboxlastlogon_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		// Rows land in a temp table keyed by LEGACY_EXCHANGE_DN and are applied to Mailbox rows
		// matched on that same column.
		tempTableDetails.put("PrimaryKey",new String[]{"LEGACY_EXCHANGE_DN"});

		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","Mailbox");


		mailbox_lastlogon.put("TempTableDetails",tempTableDetails);

		mailbox_lastlogon.put("TargetTableDetails",targetTableDetails);

		String mb_columns[] = {
				"LEGACY_EXCHANGE_DN",
				"LAST_LOGON_USER",
				"LAST_LOGON_TIME",
		};

		mailbox_lastlogon.put("Columns",Arrays.asList(mb_columns));

		mailbox_lastlogon.put("UpdateQueryCriteriaField",new String[]{"LEGACY_EXCHANGE_DN"});
		
		// Both entries target Mailbox: this one carries the last-logon columns, and the next
		// carries CREATION_TIME.
		retVal.put("MailboxLastLogon",mailbox_lastlogon);

		//	txn details for CreationTime
		Hashtable mailboxMapiProps = new Hashtable();

		Hashtable tempTableDetailsMapiProps = new Hashtable();
		tempTableDetailsMapiProps.put("TableName", "mailboxcreationtime_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiProps.put("PrimaryKey",new String[]{"LEGACY_EXCHANGE_DN"});

		Hashtable targetTableDetailsMapiProps = new Hashtable();
		targetTableDetailsMapiProps.put("TableName","Mailbox");


		mailboxMapiProps.put("TempTableDetails",tempTableDetailsMapiProps);

		mailboxMapiProps.put("TargetTableDetails",targetTableDetailsMapiProps);

		String mbColumnsMapiProps[] = {
				"LEGACY_EXCHANGE_DN",
				"CREATION_TIME"

		};

		mailboxMapiProps.put("Columns",Arrays.asList(mbColumnsMapiProps));

		mailboxMapiProps.put("UpdateQueryCriteriaField",new String[]{"LEGACY_EXCHANGE_DN"});
		
		retVal.put("MailboxMapiProps",mailboxMapiProps);

		return retVal;
	}
	/**
	 * Each step has its own try, so a failed post-invoke still lets the ID be deregistered.
	 */
	private void releaseQueue(Long regID)
	{
		if (regID == null)
		{
			return;
		}
		try
		{
			qf.queuePostInvoke(regID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			qf.deRegister(regID);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private Hashtable getMailboxMapiPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();

		MsgLogAggregator.getLogAggregatorInstnace().spiltTable("MailboxDaily","MAILBOX_ID","DATE");

		Hashtable mailboxDaily = new Hashtable();
		Hashtable tempTableDetailsMapiDaily = new Hashtable();
		tempTableDetailsMapiDaily.put("TableName", "MailboxDaily_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetailsMapiDaily.put("PrimaryKey",new String[]{"DATE","MAILBOX_ID"});

		Hashtable targetTableDetailsMapiDaily = new Hashtable();
		targetTableDetailsMapiDaily.put("TableName","MailboxDaily");

		mailboxDaily.put("TempTableDetails",tempTableDetailsMapiDaily);

		mailboxDaily.put("TargetTableDetails",targetTableDetailsMapiDaily);

		String mbColumnsMapiDaily[] = {
				"DATE",
				"MAILBOX_ID",
				"COUNT",
				"SIZE"
		};

		mailboxDaily.put("Columns",Arrays.asList(mbColumnsMapiDaily));

		// Daily rows are matched on DATE plus MAILBOX_ID and, unlike the Mailbox entries, are
		// flagged InsertOrUpdate.
		mailboxDaily.put("UpdateQueryCriteriaField",new String[]{"DATE","MAILBOX_ID"});

		mailboxDaily.put("InsertOrUpdate", true);

		retVal.put("MailboxDaily",mailboxDaily);

		return retVal;
	}
	public boolean isCompleted()
	{
		return isCompleted;
	}
}
