/*
 * Gathers inbox rules for one organization on a thread the constructor starts, feeding each rule
 * into a "Mailbox" queue registration. run registers, sends the staging and merge description,
 * then walks the org's mailbox servers and asks that server's data providers to collect rules,
 * with this object as the callback. updateData wraps each returned Hashtable in an InboxRule,
 * reports it to the optional StatusUpdater and queues it. The server walk stops once a provider
 * reports success or once any rule has arrived. After the queue drains, run post-invokes and
 * deregisters; its finally block marks completion and updates the static per-org thread table.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.persistence.Persistence;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.InboxRule;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listening to Native gathering of Inbox Rules
 */
public class InboxRuleListener extends Thread implements NativeListener {
	private QueueFactory qf = null;
	private Persistence persistence;
	@SuppressWarnings("unused")
	private ModuleException me;
	private StatusUpdater statusUpdater = null;
	private Long mailboxRegID;
	private Long serverID;
	private String userName, password, domainName,serverVersion;
	/**
	 * Written by the run thread in finally and read through isCompleted.
	 */
	private volatile boolean isCompleted;
	private IDataProvider iDataProvider;
	private Long orgId;
	private String currentDateTime;
	private ProviderInfo providerInfo;
	/**
	 * loginId and genId are used only when a StatusUpdater is present: genId for report progress
	 * and removal, loginId to leave the org's thread table.
	 */
	private Long loginId = 0l;
	private Long genId = 0l;
	/**
	 * Maps an org ID to a Hashtable keyed by login ID. run reads the org's entry at start and,
	 * with a StatusUpdater, removes its loginId and stores the entry back.
	 */
	public static Hashtable threadStatus = new Hashtable();
	/**
	 * Set true by the first callback. The server loop checks it before each further server.
	 */
	private boolean isDataCollected;

	/**
	 * This method was used for listening the gathering
	 * @param userName - UserName of mailbox owner
	 * @param password - password of the given username to access mailbox
	 * @param domainName - Domain name
	 * @param orgId - OrgId
	 * @param genId - genId
	 * @param loginId - loginId
	 * @param statusUpdater - StatusUpdater
	 * @param currentDateTime - currentDateTime
	 */
	public InboxRuleListener(String userName, String password,String domainName, Long orgId, Long genId, Long loginId, StatusUpdater statusUpdater, String currentDateTime) {
		qf = QueueFactory.getInstance();
		this.userName = userName;
		this.password = password;
		this.domainName = domainName;
		this.isCompleted = false;
		this.orgId = orgId;
		this.genId = genId;
		this.loginId = loginId;
		this.currentDateTime = currentDateTime;
		this.statusUpdater = statusUpdater;
		if(this.statusUpdater!=null){
			// The updater is marked incomplete before the thread starts, so it shows gathering in
			// progress from the moment the listener exists.
			this.statusUpdater.setIsCompleted(false);
		}
		isDataCollected=false;
		this.start();
	}

	/**
	 * This method used for get the Inbox Rule Data
	 * @param  data - Hashtable type Data for Inbox Rule
	 */
	public void updateData (Object data) {

		try {
			EmpUtil.log(2, "InboxRuleListener:updatedata starts");
			// The flag only moves from false to true, which ends the server walk at its next
			// check.
			if(!isDataCollected){
			isDataCollected=true;
			}
			// The payload must be a Hashtable. Any exception while building or queueing is caught
			// and printed, and that rule is dropped.
			InboxRule inbx = new InboxRule ((Hashtable)data);
			inbx.setOrgID(orgId);

			EmpUtil.log(2, "Created Inbox Rule object");
			inbx.setRegistrationID(mailboxRegID);
			if(statusUpdater!=null){
				statusUpdater.updateStatus(inbx);
			}
			qf.updateData(mailboxRegID, inbx);
			EmpUtil.log(2, "InboxRuleListener:updatedata ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will acts as a Thread run method which gather the Inbox Rule Details
	 */
	public void run() {
		boolean dataCollected= false;
		// This reference is captured before gathering, and the finally block uses it to remove
		// this login.
		Hashtable threadInfo=(Hashtable)threadStatus.get(orgId);
		try {
			EmpUtil.log(2, "InboxRuleListener:run starts");
			// Registration comes first because both pre-invoke and every updateData callback use
			// mailboxRegID.
			mailboxRegID = qf.registerForUpdation("Mailbox");
			EmpUtil.log(2, "InboxRuleListener:run Mailbox Queue Registered: Reg ID "+mailboxRegID);
			qf.queuePreInvoke(getInboxRulePreInvokeDetails(),mailboxRegID);

			Map<String, String> mailboxServers = ExchangeServerUtil.getMailboxServers(orgId,"allVersions");

			for (Iterator it = mailboxServers.entrySet().iterator(); (it.hasNext()&&!isDataCollected);) {
				Map.Entry mapEntry = (Map.Entry) it.next();
				// The map key is the server ID, parsed from its string form.
				serverID = Long.valueOf(mapEntry.getKey().toString());
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				providerInfo=new ProviderInfo("Inbox_Rule_Details",serverVersion,serverID,ProviderType.SERVER);
				Hashtable<String, Object> inputParams = new Hashtable<>();
				inputParams.put("SERVER_ID", serverID);
				inputParams.put("DOMAIN_NAME", domainName);
				// Credentials are added only when userName is set. Otherwise providers receive no
				// USER_NAME or PASSWORD keys.
				if(userName != null){
					inputParams.put("USER_NAME",userName);
					inputParams.put("PASSWORD",password);
				}
				inputParams.put("ORG_ID",orgId);
				inputParams.put("CALLBACK_OBJ", this);
				inputParams.put("SERVER_VERSION", serverVersion);
				inputParams.put("CLIENT_NAME",providerInfo.getClientName());
				
				// Providers are used only when the org has a server whose version matches one of
				// these prefixes. Otherwise this server is reported to the "POWERSHELL" dependency
				// handler with status "1" and error code "-1", and nothing is collected for it.
				if(ExchangeServerUtil.isServerVersionExist(orgId, "14.")|| ExchangeServerUtil.isServerVersionExist(orgId, "15.")) {
					
					List<IDataProvider> providerList=DataProviderManager.getInstance().getProvider(providerInfo);
					// Tries providers in order and records each outcome with DataProviderManager.
					// The first success stops the inner loop.
					for(Iterator i = providerList.iterator(); i.hasNext();)
					{
						iDataProvider =(IDataProvider) i.next();
					    dataCollected=iDataProvider.getInboxRuleData(inputParams);
					    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(),dataCollected);
					    if(dataCollected) {break;}
					}
					// Ends the server walk too, so at most one server's provider is reported
					// successful.
					if(dataCollected) break;
				}else{
					HashMap<String,String> inputs = new HashMap<String,String>(); 
					String moduleName = "InboxRules";
					String apiName = "NoConnectionServer";
					String errorCode = "-1" ;
					inputs.put("orgId", orgId.toString());
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", userName);
					inputs.put("domainName", domainName);
					inputs.put("serverId", serverID.toString());
					DependencyChecker.getInstance().getHandler("POWERSHELL").updateStatus(inputs);
				}
			}
			// Polls every 100 ms until the queue reports all rules for this registration
			// processed.
			while (!qf.isCompleted(mailboxRegID)){
				Thread.sleep(100);
			}
			// The error flag depends on provider success, not on callbacks. Rules may have arrived
			// and still be post-invoked with the flag when no provider returned true.
			if(dataCollected){
			qf.queuePostInvoke(mailboxRegID);
			}else{
			qf.queuePostInvoke(mailboxRegID,true);	
			}
			qf.deRegister(mailboxRegID);
			// Report progress and updater removal happen only when a StatusUpdater was given.
			if(statusUpdater!=null) {
				ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Inbox Rules", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			EmpUtil.log(2, "InboxRuleListener:run ends");
		} catch(NativeException ne){
			// Builds a ModuleException from the critical error's module, API and code. This path
			// does not remove the status updater; finally still runs.
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			qf.queuePostInvoke(mailboxRegID,true);
			qf.deRegister(mailboxRegID);
			me = ModuleExceptionFactory.getException("POWERSHELL", moduleName, apiName, errorCode, null, null, orgId);
			ne.printStackTrace();
		} catch(Exception e) {
			try {
				// A null ID means registration failed, so post-invoke and deregister are skipped.
				if(mailboxRegID!=null){
					qf.queuePostInvoke(mailboxRegID,true);
					qf.deRegister(mailboxRegID);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			if(statusUpdater!=null){
				try {
					ReportController.getInstance().removeStatusUpdater(genId);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			e.printStackTrace();
		}finally{
			// Runs on every path: it sets isCompleted and, with a StatusUpdater, marks the updater
			// complete and removes this login from the org's entry.
			isCompleted = true;
			if(statusUpdater!=null){
				statusUpdater.setIsCompleted(true);
				threadInfo.remove(loginId);
				setThreadStatus(orgId,threadInfo);
			}
		}
	}

	/**
	 * Describes a staging table keyed on RULE_ID, the MailboxInboxRules target with an
	 * UpdateDeleteField delete handler on TIMESTAMP for this org, the column list, and
	 * insert-or-update by RULE_ID.
	 */
	private Hashtable getInboxRulePreInvokeDetails(){
		Hashtable retVal = new Hashtable();
		Hashtable inboxRules = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// Current millis plus a random integer keep the staging table name distinct between runs.
		tempTableDetails.put("TableName", "inboxrule_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));

		tempTableDetails.put("PrimaryKey",new String[] {"RULE_ID" });
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName","MailboxInboxRules");
		inboxRules.put("TempTableDetails",tempTableDetails);
		Hashtable inbxRuleDelHndlr = new Hashtable();
		inbxRuleDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
		inbxRuleDelHndlr.put("TableName", "MailboxInboxRules");
		inbxRuleDelHndlr.put("TimeFieldName", "TIMESTAMP");
		inbxRuleDelHndlr.put("OrgID", orgId);
		inbxRuleDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		inbxRuleDelHndlr.put("OrgID", orgId);
		targetTableDetails.put("DeleteHandler", inbxRuleDelHndlr);

		inboxRules.put("TargetTableDetails",targetTableDetails);
		String[] mbColumns = { "RULE_ID", "MAILBOX_ID", "DISPLAY_NAME", "ENABLED","FORWARD_TO", "REDIRECT_TO", "DELETED", "TIMESTAMP", "ORG_ID"};
		inboxRules.put("Columns",Arrays.asList(mbColumns));
		inboxRules.put("InsertOrUpdate", true);
		inboxRules.put("UpdateQueryCriteriaField", new String[]{"RULE_ID"});

		retVal.put("MailboxInboxRules", inboxRules);

		return retVal;
	}

	/*  (non-Javadoc)
	 * @see com.calvodex.erp.server.model.NativeListener#isCompleted()
	 */
	public boolean isCompleted(){
		return isCompleted;
	}
	
	/**
	 * Replaces the org's whole entry with the given table.
	 */
	public static void setThreadStatus(Long orgId, Hashtable temp){
		threadStatus.put(orgId, temp);
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
