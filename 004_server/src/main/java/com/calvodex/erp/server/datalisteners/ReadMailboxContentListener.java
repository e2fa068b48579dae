/*
 * Runs a background thread, started by the constructor, that reads mailbox content for one report
 * configuration. The constructor reads credentials, domain, report config and category ids from
 * the Properties and looks up the org id before starting. run() builds one shared Hashtable of
 * input parameters, including the date range and folder list. It then groups the selected mailbox
 * ids by server and, for each server, tries the providers from DataProviderManager in order until
 * one reports data collected. The completion flag is set in finally, so a caller polling
 * isCompleted() sees completion even after an exception.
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
 * Reads the content of the mailboxes selected for a report, server by server.
 */
public class ReadMailboxContentListener extends Thread implements NativeListener {

    private String userName;
    private String password;
    private String domainName;
    /**
     * False until run() exits by any path.
     */
    private boolean isCompleted;
    
    private Long serverID;
    private String serverVersion;
    private String serverDN;
    private Long orgId;
    private Long reportConfigId;
    private Long catId;
    

    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;

    Map<String, Long> emailIdMap;

    /**
     * start() is the last step, so every field is assigned before run() reads it; the thread is
     * already running when the constructor returns.
     */
    public ReadMailboxContentListener(Properties props) {
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");      
        this.isCompleted = false;
        this.reportConfigId = (Long) props.get("REPORTCONFIGID");
        this.catId = (Long) props.get("CATID");
        this.orgId = OrgSettingsUtil.getOrgId(domainName);
        this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
        start();

    }

    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run() {
        try {
            setName(this.getClass().getSimpleName() + "_" + this.orgId);

            Hashtable inputParams;
            EmpUtil.log(2, "ReadMailboxContentListener::run() started..");
            
            inputParams = new Hashtable();
    		inputParams.put("DOMAIN_NAME", domainName);
    		inputParams.put("ORG_ID", orgId);
    		inputParams.put("CATEGORY_ID", catId);
    		inputParams.put("REPORT_CONFIG_ID", reportConfigId);
    		if(this.userName != null) {
    			inputParams.put("USER_NAME", userName);
    			inputParams.put("PASSWORD", password);
    		}
    		// The input data id found here is the key for the date range, the folder text and the
    		// mailbox ids read below.
    		Long inputID = AuditCategoryHandler.getinputid(reportConfigId);
    		Long inputDataId = AuditCategoryHandler.getinputdataid(inputID,9L);
    		inputParams.put("INPUT_DATA_ID", inputDataId);
    		Hashtable<String,String> dates = new Hashtable<>();
    		dates = CustomReport.getstartenddate(inputDataId,"last 30 days");
    		String startdate = dates.get("START_DATE");
    		String enddate = dates.get("END_DATE");
    		// Date keys are added only when neither bound is "All"; otherwise START_DATE and
    		// END_DATE are left out of inputParams entirely.
    		if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")) {	
    			inputParams.put("START_DATE", startdate);
    			inputParams.put("END_DATE", enddate);
    		}
			
			String folderString = CustomReport.getTextInputs(inputDataId);
			// Null, empty and the all-folders marker add no FOLDER_ARRAY. One leading comma is
			// stripped first, so ",Inbox,Sent" splits to ["Inbox","Sent"] instead of having an
			// empty first element.
			if(folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected")) {
				if (folderString.startsWith(",")) {
					folderString = folderString.substring(1);
				}
				
				String[] folderArray = folderString.split(",");
				inputParams.put("FOLDER_ARRAY", folderArray);
			}	
			
			ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
			String dataSources = StringUtil.getString(mailboxIDs);
			
			
            // Maps each server id to the selected mailbox ids on that server; the empty HashMap is
            // replaced by the call's result.
            HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<>();
            serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,orgId);
			Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
			while(serverIDsIterator.hasNext()) {
				serverID = serverIDsIterator.next();
				serverVersion = ExchangeServerUtil.getServerVersion(serverID);
	            serverDN = ExchangeServerUtil.getServerDN(serverID);
	            ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
	           
					// inputParams is shared across servers, and each pass overwrites these same
					// keys. dataSources is narrowed from all selected mailboxes to only this
					// server's mailboxes.
					inputParams.put("SERVER_ID", serverID);
					inputParams.put("SERVER_VERSION", serverVersion);
                    inputParams.put("SERVER_DN",serverDN);
                    dataSources = StringUtil.getString(mbxIDs);
					inputParams.put("dataSources",dataSources);
                    inputParams.put("OnlyRead",true);

				EmpUtil.log(Level.INFO, "ReadMailboxContentListener::getMailboxContent() - Number of mailboxes initially:"+mbxIDs.size());

						 providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", serverVersion, serverID,ProviderType.SERVER);
						 List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
					
					// With no registered provider, a MAPI provider is created, its dependency
					// status is recorded, and it is passed to updateProvider with true. The server
					// is then skipped without calling getMailboxContent.
					if(providerList.isEmpty()){
	
					EmpUtil.log(2, "ReadMailboxContentListener - providerList is null");
	
					MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
					DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName, domainName);
					DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true,null);
	
					DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
					continue;
				}
				
				// Providers are tried in list order and each outcome is reported to
				// updateProvider; the loop stops at the first provider that returns true.
				for(Iterator iterator = providerList.iterator(); iterator.hasNext();){
					iDataProvider = (IDataProvider) iterator.next();
					boolean dataCollected = iDataProvider.getMailboxContent(inputParams);
					DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected,null);
					if (dataCollected) {
						EmpUtil.log(2, "ReadMailboxContentListener::datacollected true. Breaking loop");
						break;
					}
				}
			}
			// If the map was empty, providerInfo is still null here; a default one is set so
			// getDependencyType() is not handed null.
			if (this.providerInfo == null) {
				this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", ProviderType.SERVER);
			}
			
			EmpUtil.log(2, "ReadMailboxContentListener::run() ends");
		} catch (Exception ex) {
			// Any exception ends the whole run, including the servers not yet processed; it is
			// only printed.
			ex.printStackTrace();
		} finally {
			this.isCompleted = true;
		}
    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * Left empty: this listener reads through getMailboxContent and does not handle pushed data.
     */
    @Override
    public void updateData(Object data) {
        
    }



}
