/*
 * Runs as its own thread from construction and asks data providers to collect mailbox content for
 * a report's selected mailboxes, one Exchange server at a time. run resolves the report's input
 * data, date range and folder filter into one shared parameter table. It then groups the chosen
 * mailbox IDs by server, overwrites the server-specific entries for each server and tries that
 * server's providers in order until one reports success. Callers poll isCompleted to learn when
 * run has ended, whether it finished or threw.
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
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Collects mailbox content per server through the available data providers.
 */
public class MailboxContentListener extends Thread implements NativeListener{

   	private String userName;
	private String password;
	private String domainName;
	private boolean isCompleted;
	private Long serverID;
	private String serverVersion;
	private String serverDN;
	private Long orgId;
	private Long reportConfigId;
	private Long catId;
	/**
	 * Both are overwritten on every pass of run's server loop, so they describe the server
	 * processed most recently.
	 */
	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
    Map<String,Long> emailIdMap; 
	
    /**
     * Reads credentials and report identifiers from props and resolves the organisation from the
     * domain name. The thread is started as the last step, so every field run reads is set before
     * run begins.
     */
    public MailboxContentListener(Properties props)
	{
		userName = (String) props.get("USERNAME");
		password = (String) props.get("PASSWORD");
		domainName = (String) props.get("DOMAINNAME");
		isCompleted = false;
		reportConfigId = (Long) props.get("REPORTCONFIGID");
		catId = (Long) props.get("CATID");
		orgId = OrgSettingsUtil.getOrgId(domainName);	
		emailIdMap  = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
		start();
	}
    /**
     * providerInfo is assigned only inside run's server loop, so the dependency type returned
     * belongs to the server processed most recently.
     */
    public String getDependencyType()
    {
    	return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
    }
	public void run()
	{
		try{
		EmpUtil.log(2, "MailboxContentListener::run() started..");
		Hashtable inputParams = new Hashtable ();
		inputParams.put("DOMAIN_NAME",domainName);
		inputParams.put("ORG_ID",orgId);  
		inputParams.put("CATEGORY_ID",catId);
		inputParams.put("REPORT_CONFIG_ID",reportConfigId);
		// The report config maps to an input ID, and that input ID together with the constant 9L
		// gives the input data ID from which dates, folders and mailbox IDs are read.
		Long inputID = AuditCategoryHandler.getinputid(reportConfigId);
		Long inputDataId =  AuditCategoryHandler.getinputdataid(inputID,9L);
		inputParams.put("INPUT_DATA_ID",inputDataId);
		Hashtable dates = new Hashtable();
		dates =  CustomReport.getstartenddate(inputDataId,"All");
		String startdate = (String) dates.get("START_DATE");
		String enddate = (String) dates.get("END_DATE");
		// A date range is passed only when neither end is "All"; otherwise START_DATE and END_DATE
		// stay absent from the parameters.
		if(!startdate.equalsIgnoreCase("All")&& !enddate.equalsIgnoreCase("All")){
		inputParams.put("START_DATE",startdate);
		inputParams.put("END_DATE",enddate);
		}
		String folderString = CustomReport.getTextInputs(inputDataId);
        // Folder filtering applies only to a non-empty selection other than "All Folders
        // Selected". A leading comma is dropped before splitting, so ",Inbox,Sent" becomes the
        // array [Inbox, Sent].
        if (folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected"))
		{
			if (folderString.startsWith(","))
			{
				folderString = folderString.substring(1);
			}
			String folderArray[] = folderString.split(",");
			inputParams.put("FOLDER_ARRAY",folderArray);
		}
			 ArrayList<String> mailboxIDs  = CustomReport.getmailboxids(inputDataId);
			 String dataSources = StringUtil.getString(mailboxIDs);
			 HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
			 serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
			 // inputParams is one table reused for every server. Each pass must overwrite
			 // SERVER_ID, SERVER_VERSION, SERVER_DN and dataSources, while dates and folders set
			 // earlier carry over unchanged.
			 for (Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();)
	            {
		   			serverID = serverIDsIterator.next();
		   			
		   			serverVersion = ExchangeServerUtil.getServerVersion(serverID);
		   			serverDN = ExchangeServerUtil.getServerDN(serverID);
		   			ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
					inputParams.put("SERVER_ID",serverID);  
		   			inputParams.put("SERVER_VERSION",serverVersion); 
		   			inputParams.put("SERVER_DN",serverDN);
					dataSources = StringUtil.getString(mbxIDs);
		   			inputParams.put("dataSources", dataSources);
		   			
					EmpUtil.log(Level.INFO, "MailboxContentListener::getMailboxContent() - Number of mailboxes initially:"+mbxIDs.size());
					providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", serverVersion, serverID, ProviderType.SERVER);
					List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
					// With no provider listed for this server, a MAPI dependency status is
					// recorded and the MAPI provider is marked as used and successful. The server
					// is then skipped without any collection.
					if (providerList.isEmpty()){
						EmpUtil.log(2,"MailboxContentListener - providerList is null");
						MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
						DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName,domainName);
						DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true);
						DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
						continue;
					}
					// Providers are tried in list order and each outcome is reported to the
					// manager. The first success ends the loop, so later providers are not asked.
					for(Iterator iterator=providerList.iterator(); iterator.hasNext();){
						iDataProvider = (IDataProvider) iterator.next();
						boolean dataCollected = iDataProvider.getMailboxContent(inputParams);
						DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected );
						if (dataCollected) {
							EmpUtil.log(2,"MailboxContentListener::datacollected true. Breaking loop");
							break;
						}
					}
	            }
		EmpUtil.log(2,"MailboxContentListener::run() ends");
		
		} catch (Exception ex){
			ex.printStackTrace();
		} finally {
			// Set in finally so that pollers stop waiting even when run throws partway through the
			// servers.
			isCompleted = true;
		}
	}
	/**
	 * Does nothing: run never puts this object into inputParams as a callback, and any record
	 * passed here is discarded.
	 */
	public void updateData(Object data)
	{
		;
	}
	public boolean isCompleted() 
	{
		return isCompleted;
	}


}
