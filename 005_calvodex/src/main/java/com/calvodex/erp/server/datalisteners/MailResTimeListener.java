/*
 * Runs a mail-response-time collection on a background thread for the mailboxes selected by one
 * input record. run builds a single parameter table from the constructor's properties, the input's
 * date range and its mailbox list, then groups the mailboxes by server. For each server it tries
 * the registered data providers in order until one reports data collected, recording each attempt
 * with the provider manager. A server with no provider gets a MAPI provider registered instead of
 * a collection. The completion flag is set in finally, so it turns true even after an exception.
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
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class MailResTimeListener extends Thread implements NativeListener
{

	private String userName;
	private String password;
	private String domainName;
	
	/**
	 * Volatile so a thread polling isCompleted sees the write made in run's finally block.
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
        
        Map<String, Long> emailIdMap;
	
	private Long inputID;
	
	/**
	 * REPORTCONFIGID, CATID, ORGID and INPUTID must be stored as Long values or the casts throw;
	 * the thread starts only after every field is set.
	 */
	public MailResTimeListener( Properties props) {
		this.userName = (String)props.get("USERNAME");
		this.password = (String)props.get("PASSWORD");
		this.domainName =(String)props.get("DOMAINNAME");
		this.isCompleted = false;
        this.reportConfigId = (Long)props.get("REPORTCONFIGID");
        this.catId = (Long)props.get("CATID");
        this.orgId = (Long)props.get("ORGID");
        this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
		this.inputID = (Long)props.get("INPUTID");
		start();
		
	}

	/**
	 * Does nothing; this class ignores data pushed through the listener callback.
	 */
	public void updateData(Object data) {
		
	}
	
	/**
	 * Reports the dependency type for whichever providerInfo run set most recently, so the answer
	 * follows the server currently being processed.
	 */
	public String getDependencyType() 
	{
		return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo,ProviderType.SERVER);
	}

	public void run() {
		try{
			EmpUtil.log(2,"MailResTimeListener::run() Started..");	
			Properties credentials = new Properties();
			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			
			inputParams.put("DOMAIN_NAME", domainName);
			// Credentials are filled only when a user name was given; otherwise CREDENTIALS is an
			// empty Properties.
			if(userName != null){
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
				String mailboxUPN = CustomReport.getmailboxupn(userName, orgId, domainName);
				credentials.put("USER_NAME", userName);
				credentials.put("DOMAIN_NAME",domainName );
				credentials.put("PASSWORD", password);
				credentials.put("MAILBOX_UPN", mailboxUPN);
			}
			inputParams.put("CREDENTIALS",credentials);
			
			inputParams.put("ORG_ID", orgId);
			inputParams.put("CATEGORY_ID", catId);
            inputParams.put("REPORT_CONFIG_ID",reportConfigId);
			// The resulting input-data id keys both the date range and the mailbox list read
			// below.
			Long inputDataId =  AuditCategoryHandler.getinputdataid(inputID, 9L);
			inputParams.put("INPUT_DATA_ID",inputDataId);
			
			
			Hashtable<String,String> dates = new Hashtable<String,String>();
			dates = CustomReport.getstartenddate(inputDataId, "All");
			String startdate = dates.get("START_DATE");
			String enddate = dates.get("END_DATE");
			// The dates are passed on only when both bounds are concrete; "All" on either side
			// leaves out both keys, so providers get no date filter.
			if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")){
				inputParams.put("START_DATE", startdate);
				inputParams.put("END_DATE",enddate);
			}
			
			ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
                	String dataSources = StringUtil.getString(mailboxIDs);
			HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
			// Maps each server id to the ids of the selected mailboxes on that server.
			serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,orgId);
			Iterator serverIDsIterator = serverSourcesMap.keySet().iterator();
			while(serverIDsIterator.hasNext()){
				serverID = (Long)serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
				serverDN = ExchangeServerUtil.getServerDN(serverID);
				ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
				// inputParams is reused across servers; the per-server keys are overwritten on
				// each pass, while the shared keys set above stay the same.
				inputParams.put("SERVER_ID",serverID);
				inputParams.put("SERVER_VERSION",serverVersion);
				inputParams.put("SERVER_DN",serverDN);
				dataSources = StringUtil.getString(mbxIDs);
				inputParams.put("dataSources",dataSources);
				EmpUtil.log(Level.INFO,"MailResTimeListener::getMailRespTime() - Number of mailboxes initially:"+mbxIDs.size());
				providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion, serverID, ProviderType.SERVER);
				List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);

				// no provider for this server: fall back to MAPI and record it
				if ( providerList.isEmpty() ) {
					EmpUtil.log(2,"MailResTimeListener - providerList is null");
					MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI",orgId,Integer.valueOf(1),"MAPI","2003_64_BIT","-1",userName,domainName);
					DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true);
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI",orgId,true);
					continue;
				}
				EmpUtil.log(2,"MailResTimeListener:providerList-"+providerList.toString());


				// Stops at the first provider that returns true; every attempt, successful or not,
				// is recorded against providerInfo.
				boolean dataCollected = false;
				Iterator iterator = providerList.iterator();
				while( iterator.hasNext() ) {
					this.iDataProvider = (IDataProvider)iterator.next();
					EmpUtil.log(2,"MailResTimeListener:providerName->"+getDependencyType());
					dataCollected = iDataProvider.getMailRespTime(inputParams);
					DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
					if(dataCollected){
						EmpUtil.log(2,"MailResTimeListener::datacollected true. Breaking loop");
						break;
					}
				}

			}
			EmpUtil.log(2,"MailResTimeListener::run() ends..");	
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally {
			// Runs on both success and failure, so a caller waiting on isCompleted is always
			// released.
			this.isCompleted = true;
		}
	}

	public boolean isCompleted() {
		return this.isCompleted;
	}

}
