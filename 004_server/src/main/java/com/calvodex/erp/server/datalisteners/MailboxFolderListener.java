/*
 * Runs as a background thread, started by its constructor, that collects mailbox folder statistics
 * for one custom report. run() registers a "MailboxFolder" queue with a plan whose target is the
 * report's own table. It reads the report's chosen mailboxes and folders and groups the mailboxes
 * by Exchange server. For each server it tries the available data providers in order until one
 * reports success. Providers call updateData once per folder: the first call empties the report
 * table, then each record gets mailbox ID, registration ID and org ID before it is queued. run()
 * then waits for the queue to drain, post-invokes, deregisters and, in finally, sets isCompleted.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.providers.providercollection.MAPICDODataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MailboxFolderListener extends Thread implements NativeListener
{
	private QueueFactory qf = null;
	private Long mailboxRegID;
	private String userName, password, domainName;
	/**
	 * Volatile so that threads polling isCompleted() see the write made in run()'s finally block.
	 */
	private volatile boolean isCompleted;
	private Long serverID;
	private String serverVersion;
	private String serverDN;
	private Long orgId;
	private Long reportConfigId;
	private Long catId;
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	/**
	 * Maps upper-cased email address to mailbox ID; it is loaded once in the constructor for this
	 * organisation.
	 */
	Map<String,Long> emailIdMap;
	private Long inputID;
	
	/**
	 * Makes the delete of old report rows happen once per listener, on the first folder record.
	 */
	private boolean isGatheringStarted;

	/**
	 * The org ID is derived from DOMAINNAME, so the email map and all queued rows belong to that
	 * organisation; start() comes last.
	 */
	public MailboxFolderListener(Properties props)
	{
		qf = QueueFactory.getInstance(); 
		userName = (String)props.get("USERNAME");
		password = (String)props.get("PASSWORD");
		domainName = (String)props.get("DOMAINNAME");
		isCompleted = false;
		reportConfigId=(Long)props.get("REPORTCONFIGID");
		catId=(Long)props.get("CATID");
		inputID=(Long)props.get("INPUTID");
		orgId = OrgSettingsUtil.getOrgId(domainName);
		
		emailIdMap=EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();

		isGatheringStarted = false;
		start();
	}

	/**
	 * Reports on the ProviderInfo of the last server processed; run() ensures it is non-null even
	 * when there were no servers.
	 */
	public String getDependencyType()
	{
		return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
	}

	public void run()
	{
		try
		{
			mailboxRegID = qf.registerForUpdation("MailboxFolder");

			setName(this.getClass().getSimpleName() + "_" + this.orgId);
                        EmpUtil.log(2, "MailboxFolderListener::run() MailboxFolder Queue Registered: Reg ID "+mailboxRegID);

			// The plan is sent before any provider runs, so the queue knows the temp and target
			// tables before the first updateData.
			qf.queuePreInvoke(this.getMailboxFolderPreInvokeDetails(),mailboxRegID);

			Hashtable<String,Object> inputParams = new Hashtable<String,Object>();

			inputParams.put("DOMAIN_NAME", domainName);
			// Credentials are passed only when a user name was supplied; otherwise only the domain
			// is given.
			if(userName != null)
			{
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CALLBACK_OBJ", this);
			inputParams.put("CATEGORY_ID", catId);
			
			inputParams.put("REPORT_CONFIG_ID", reportConfigId);
			
			Long inputDataId=AuditCategoryHandler.getinputdataid(inputID,9L);
			ArrayList<String> mailboxIDs= CustomReport.getmailboxids(inputDataId);
			String dataSources =StringUtil.getString(mailboxIDs);
			
			String folderString =CustomReport.getTextInputs(inputDataId);
			
			// Null, empty or "All Folders Selected" means no folder filter. Otherwise one leading
			// comma is dropped and the rest is split, so ",Inbox,Sent" becomes ["Inbox", "Sent"].
			if((folderString!=null)&&(!folderString.equals(""))&&(!folderString.equalsIgnoreCase("All Folders Selected")))
			{
				if(folderString.startsWith(",")){
					folderString=folderString.substring(1);
				}
				String[] folderArray=folderString.split(",");
				inputParams.put("FOLDER_ARRAY",folderArray);
			}
			
			HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
			// Maps each server ID to the IDs of the selected mailboxes hosted on it.
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,orgId);
			Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
			
			while (serverIDsIterator.hasNext())
			{
				serverID = serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = ExchangeServerUtil.getServerDN(serverID);
				ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
				// inputParams is reused across servers; the per-server keys and dataSources are
				// overwritten each pass, while the folder filter stays the same.
				dataSources =StringUtil.getString(mbxIDs);
				inputParams.put("SERVER_ID", serverID);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("SERVER_DN", serverDN);
				inputParams.put("dataSources", dataSources);
					providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,serverID,ProviderType.SERVER);
					List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo,null);
					// With no provider for this server, a MAPI dependency status and a provider
					// entry are recorded and the server is skipped without collecting data.
					if(providerList.isEmpty())
					{
						EmpUtil.log(2, "MailboxFolderListener - providerList is null");
						MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
						DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName, domainName);
						DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true, null);
						DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
						continue;
					}
					// Providers are tried in list order, each result is recorded, and the loop
					// stops at the first one that collects data.
					for(IDataProvider provider : providerList)
					{
						iDataProvider = provider;
						boolean dataCollected = iDataProvider.getMailboxFolder(inputParams);
						DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, null);
						if(dataCollected) {
							EmpUtil.log(2, "MailboxFolderListener::datacollected true. Breaking loop");
							break;
						}
					}
			}
			// Ensures getDependencyType has a ProviderInfo to query when the report had no
			// servers.
			if(providerInfo == null){
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", ProviderType.SERVER);
			}
			// Waits in 100 ms steps until the queue has processed all records for this
			// registration before finalising.
			while(!qf.isCompleted(mailboxRegID))
			{
				Thread.sleep(100);
			}
			qf.queuePostInvoke(mailboxRegID);
			qf.deRegister(mailboxRegID);
			EmpUtil.log(2, "MailboxFolderListener::run() ends");

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			try
			{
				// Queue cleanup is attempted only if registration succeeded; the two-argument
				// queuePostInvoke is used on this failure path.
				if(mailboxRegID != null)
				{
					qf.queuePostInvoke(mailboxRegID, true);
					qf.deRegister(mailboxRegID);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			isCompleted = true;
		}
	}

	public void updateData(Object data)
	{
		try
		{
			EmpUtil.log(java.util.logging.Level.FINE,"MailboxFolderListener::updateData() starts");
			
			// The first folder record clears the report table, for example "MailboxFolder512" for
			// catId 5 and reportConfigId 12; if no record ever arrives, the old rows remain.
			if(!isGatheringStarted)
			{
				isGatheringStarted = true;
				EmpUtil.log(java.util.logging.Level.INFO,"MailboxFolderListener::run() Going to delete data from MailboxFolder"+catId+reportConfigId);

                                String deleteQuery = "delete from MailboxFolder" + catId + reportConfigId;
                                DBUtil.executeQuery(deleteQuery,true);
			}
			Hashtable prop =  (Hashtable) data;
			String mbxAddress = (String)prop.get("mailboxname");
			// A missing "mailboxname" throws here and is caught below, so that record is dropped;
			// an unknown address yields an empty MAILBOX_ID.
			Long mId=emailIdMap.get(mbxAddress.toUpperCase());
			String mailboxId = "";
			if(mId!=null){
				mailboxId=mId.toString();
			}
			prop.put("MAILBOX_ID",mailboxId);
			prop.put("REGISTRATION_ID",mailboxRegID);
			prop.put("ORG_ID", orgId);
			data = prop;
			qf.updateData(mailboxRegID,data);
			EmpUtil.log(java.util.logging.Level.FINE,"MailboxFolderListener::updateData() ends");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Temp table keyed on FOLDER_ID, target is the per-report table named from catId and
	 * reportConfigId, with InsertOrUpdate set and updates matched on FOLDER_ID. On an exception a
	 * partial or empty map is returned.
	 */
	private Hashtable getMailboxFolderPreInvokeDetails()
	{
		Hashtable retVal = new Hashtable();
		try
		{
			Hashtable folderProp = new Hashtable();
			Hashtable tempTableDetails = new Hashtable();
			tempTableDetails.put("TableName","MailboxFolder"+"_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
			tempTableDetails.put("PrimaryKey",new String[]{"FOLDER_ID"});
			folderProp.put("TempTableDetails",tempTableDetails);
			Hashtable targetTableDetails = new Hashtable();
			targetTableDetails.put("TableName","MailboxFolder"+catId+reportConfigId);
			folderProp.put("TargetTableDetails",targetTableDetails);
			String[] umColumn = {"FOLDER_ID","MAILBOX_ID","FOLDER_NAME","FOLDER_MESSAGE_COUNT","FOLDER_SIZE","FOLDER_PATH"};
			folderProp.put("Columns", java.util.Arrays.asList(umColumn));
			folderProp.put("UpdateQueryCriteriaField", new String[] {"FOLDER_ID"});
			folderProp.put("InsertOrUpdate", true);
			folderProp.put("Listener","MailboxFolder");
			retVal.put("MailboxFolder", folderProp);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	public boolean isCompleted()
	{
		return this.isCompleted;
	}
}
