/*
 * Collects mailbox folder details for a report's selected mailboxes and loads them, through the
 * shared update queue, into a per-report MailboxFolder table. The thread starts in the
 * constructor. run registers under "MailboxFolder", hands the queue a temp-table plan, groups the
 * selected mailboxes by server and asks each server's providers in turn, passing itself as the
 * callback. Records come back through updateData, which clears the report table once, attaches the
 * mailbox ID and registration, and queues them. run then waits for the queue, post-invokes and
 * deregisters, and isCompleted turns true whether run succeeds or fails.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Listens to the mailbox folder data being collected. Method updateData is triggered for each collected
 * entry; it uses the data provided and pushes it to the QueueFactory.
 *
 */
public class MailboxFolderListener extends Thread implements NativeListener  {
	
	private QueueFactory qf = null;
	private Long mailboxRegID;
	private String userName;
	private String password;
	private String domainName;
	/**
	 * volatile because this thread writes it at the end of run while other threads poll
	 * isCompleted.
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
     * Maps mailbox email addresses to mailbox IDs for this organisation; updateData looks up keys
     * in upper case.
     */
    Map<String,Long> emailIdMap; 
    private Long inputID;
    /**
     * Guards the one-time delete of the report table, which happens on the first record updateData
     * receives.
     */
    private boolean isGatheringStarted;
    
	/**
	 * Unlike the content listener, the input ID is read straight from props under INPUTID rather
	 * than derived from the report config.
	 */
	public MailboxFolderListener(Properties props)
	{
		super();
		qf = QueueFactory.getInstance();
		userName = (String) props.get("USERNAME");
		password = (String) props.get("PASSWORD");
		domainName = (String) props.get("DOMAINNAME");
		isCompleted = false;
		reportConfigId = (Long) props.get("REPORTCONFIGID");
		catId = (Long) props.get("CATID");
		inputID = (Long) props.get("INPUTID");
		orgId = OrgSettingsUtil.getOrgId(domainName);
		emailIdMap  = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
		isGatheringStarted = false;
		start();
	}
	 public String getDependencyType()
	    {
		 return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
	    }
	public void run()
	{
		try{
			// The registration ID must exist before pre-invoke and before any provider can reach
			// updateData, which tags each record with it.
			mailboxRegID = qf.registerForUpdation("MailboxFolder");
			EmpUtil.log(2,"MailboxFolderListener::run() MailboxFolder Queue Registered: Reg ID "+mailboxRegID);	
			qf.queuePreInvoke(getMailboxFolderPreInvokeDetails(), mailboxRegID);
			Hashtable inputParams = new Hashtable ();
			inputParams.put("DOMAIN_NAME",domainName);
			// Credentials are added only when a user name was supplied.
			if(userName != null)
			{
				inputParams.put("USER_NAME",userName);
				inputParams.put("PASSWORD",password);
			}
			inputParams.put("ORG_ID",orgId);
			inputParams.put("CALLBACK_OBJ",this);
			inputParams.put("CATEGORY_ID",catId);
			inputParams.put("REPORT_CONFIG_ID",reportConfigId);
			// The input data ID comes from the input ID and the constant 9L, and it yields the
			// list of selected mailbox IDs.
			Long inputDataId =  AuditCategoryHandler.getinputdataid(inputID,9L);
			ArrayList<String> mailboxIDs  = CustomReport.getmailboxids(inputDataId);
			String dataSources = StringUtil.getString(mailboxIDs);
			HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
			 // inputParams is shared across servers, so each pass overwrites the server-specific
			 // entries and dataSources, which is rebuilt from that server's mailbox IDs.
			 for (Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();)
	           {
		   			serverID = serverIDsIterator.next();
		   			serverVersion = ExchangeServerUtil.getServerVersion(serverID);
		   			serverDN = ExchangeServerUtil.getServerDN(serverID);
		   			ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
		   			dataSources = StringUtil.getString(mbxIDs);
		   			inputParams.put("SERVER_ID",serverID);  
		   			inputParams.put("SERVER_VERSION",serverVersion); 
		   			inputParams.put("SERVER_DN",serverDN);
		   			inputParams.put("dataSources", dataSources);
		   			
		   			 providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", serverVersion, serverID, ProviderType.SERVER);
		   			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
		   			// With no provider for this server, a MAPI dependency status is recorded and
		   			// the MAPI provider is marked as used and successful. The server is then
		   			// skipped without collection.
		   			if (providerList.isEmpty()){
		   				EmpUtil.log(2,"MailboxFolderListener - providerList is null");
		   				MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
		   				DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName,domainName);
		   				DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true);
		   				DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
		   				continue;
		   			}
		   			// Providers are tried in order, every outcome is reported to
		   			// DataProviderManager, and the first success ends the loop.
		   			for(Iterator iterator=providerList.iterator(); iterator.hasNext();){
		   				iDataProvider = (IDataProvider) iterator.next();
					boolean dataCollected = iDataProvider.getMailboxFolder(inputParams);
					DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
					if (dataCollected) {
						EmpUtil.log(2,"MailboxFolderListener::datacollected true. Breaking loop");
						break;
					}
				}	   
	           }
			// Waits in 100 ms steps until the queue reports this registration complete, then
			// post-invokes and deregisters in that order.
			while(!qf.isCompleted(mailboxRegID)) {
			Thread.sleep(100);
			}
			qf.queuePostInvoke(mailboxRegID);
			qf.deRegister(mailboxRegID);
			EmpUtil.log(2,"MailboxFolderListener::run() ends");	
		}catch(Exception ex){
			ex.printStackTrace();
			// On failure the queue still gets a post-invoke, with the extra flag set to true, and
			// the registration is released, provided registration had happened.
			try {
				if (mailboxRegID != null) {
					qf.queuePostInvoke(mailboxRegID, true);
					qf.deRegister(mailboxRegID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			isCompleted = true;
		}
	}
	public void updateData(Object data)
	{
		try{
			EmpUtil.log(Level.FINE,"MailboxFolderListener::updateData() starts");
			// The first record clears the report's MailboxFolder table, whose name is catId
			// followed by reportConfigId. With catId 3 and reportConfigId 12 the query is "delete
			// from MailboxFolder312". The same name is the target table in the pre-invoke plan.
			if(!isGatheringStarted)
			{
				isGatheringStarted = true;
				EmpUtil.log(Level.INFO,"MailboxFolderListener::run() Going to delete data from MailboxFolder" + catId+reportConfigId);
				String deleteQuery  = "delete from MailboxFolder" + catId+reportConfigId;
				DBUtil.executeQuery(deleteQuery, true);
			}
			Hashtable prop = (Hashtable)data;
			String mbxAddress = (String)prop.get("mailboxname");
			// The mailbox name is upper-cased for the lookup, and an unknown address gives an
			// empty MAILBOX_ID. A record without mailboxname throws, and the catch below logs it
			// and drops it.
			Long mId = emailIdMap.get(mbxAddress.toUpperCase());
			String mailboxId ="";
			if ( mId != null ){
				mailboxId = mId.toString();
			}
    		prop.put("MAILBOX_ID",mailboxId);
    		prop.put("REGISTRATION_ID",mailboxRegID);
			prop.put("ORG_ID",orgId);
			Object obj = prop;
			qf.updateData(mailboxRegID, obj);
			EmpUtil.log(Level.FINE,"MailboxFolderListener::updateData() ends");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	/**
	 * Builds the queue plan aimed at the report's MailboxFolder table. The temp table is named
	 * with the current time plus a random integer and keyed by FOLDER_ID. It carries six folder
	 * columns, with updates matched on FOLDER_ID and insert-or-update enabled. If building fails
	 * before the final put, an empty table is returned.
	 */
	private Hashtable getMailboxFolderPreInvokeDetails(){
		
		Hashtable retVal = new Hashtable();
		Hashtable folderProp;
		
		try{ 
			folderProp = new Hashtable();
			
			Hashtable tempTableDetails = new Hashtable();
	   		tempTableDetails.put("TableName","MailboxFolder_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
	   		tempTableDetails.put("PrimaryKey",new String[]{"FOLDER_ID"});
	   		folderProp.put("TempTableDetails",tempTableDetails);
	   		Hashtable targetTableDetails  = new Hashtable ();
	   		targetTableDetails.put("TableName","MailboxFolder"+catId+reportConfigId);
	   		folderProp.put("TargetTableDetails",targetTableDetails);
	   		String umColumn[] = {"FOLDER_ID","MAILBOX_ID","FOLDER_NAME","FOLDER_MESSAGE_COUNT","FOLDER_SIZE","FOLDER_PATH"};
	   		folderProp.put("Columns",Arrays.asList(umColumn));
	   		folderProp.put("UpdateQueryCriteriaField",new String[]{"FOLDER_ID"});
			folderProp.put("InsertOrUpdate", true);
			folderProp.put("Listener","MailboxFolder");
			retVal.put("MailboxFolder", folderProp);

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	public boolean isCompleted() 
	{
		return isCompleted;
	}

}
