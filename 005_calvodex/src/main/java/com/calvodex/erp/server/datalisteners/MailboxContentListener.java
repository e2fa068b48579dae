/*
 * Collects mailbox content for one report configuration on its own thread, which the constructor
 * starts once it has read the listener's settings from the properties. run() builds one parameter
 * table from the domain, org, category, report, optional credentials, date range and folder
 * filter. It then groups the selected mailboxes by server and, for each server, asks that server's
 * data providers in turn until one reports that data was collected. A server with no provider gets
 * a MAPI provider recorded instead and is skipped. isCompleted turns true when run() ends, whether
 * it finished or threw, so callers can poll it; updateData does nothing.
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

public class MailboxContentListener extends Thread implements NativeListener{

    private String userName;
    private String password;
    private String domainName;

    /**
     * Volatile because run() sets it on this thread while other threads poll isCompleted().
     */
    private volatile boolean isCompleted;
    private Long serverID;
    private String serverVersion;
    private String serverDN;
    private Long orgId;
    private Long reportConfigId;

    private Long catId;
    private IDataProvider iDataProvider;

    /**
     * Replaced for each server inside run(), so getDependencyType reports on the last server
     * reached, and returns from a null value if called before the loop starts.
     */
    private ProviderInfo providerInfo;
    
    //Mailbox email address to mailbox ID
    Map<String,Long> emailIdMap;
    
    
    public MailboxContentListener(Properties props) {
        userName = (String)props.get("USERNAME");
        password = (String)props.get("PASSWORD");
        domainName = (String)props.get("DOMAINNAME");

        isCompleted = false;
        reportConfigId = (Long)props.get("REPORTCONFIGID");
        catId = (Long)props.get("CATID");
        orgId = OrgSettingsUtil.getOrgId(domainName);
        emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
        // The thread starts before the constructor returns, so every field run() reads must be
        // assigned above this call.
        start();
    }

    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }
    
    @Override
    public void run() {
        try {
            EmpUtil.log(2, "MailboxContentListener::run() started..");
            Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", domainName);
            inputParams.put("ORG_ID", orgId);
            inputParams.put("CATEGORY_ID", catId);
            inputParams.put("REPORT_CONFIG_ID", reportConfigId);
                        
            // Credentials are passed only when a user name was supplied; otherwise providers get
            // neither key.
            if (userName != null) {
                inputParams.put("USER_NAME", userName);
                inputParams.put("PASSWORD", password);
            }
            
            Long inputID = AuditCategoryHandler.getinputid(reportConfigId);
            Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
            inputParams.put("INPUT_DATA_ID", inputDataId);
           
            Hashtable<String,String> dates = new Hashtable<String,String>();
            dates = CustomReport.getstartenddate(inputDataId,"All");
            String startdate = dates.get("START_DATE");
            String enddate = dates.get("END_DATE");
            
            // A date range is added only when both ends are real dates; if either is "All", no
            // range is sent and providers see no START_DATE or END_DATE.
            if(!startdate.equalsIgnoreCase("All") &&  !enddate.equalsIgnoreCase("All")) {
            	inputParams.put("START_DATE", startdate);
            	inputParams.put("END_DATE", enddate);
            }
            
            //Folder filter
            
            String folderString = CustomReport.getTextInputs(inputDataId);
            // A leading comma is stripped before splitting, so ",Inbox,Sent Items" becomes
            // {"Inbox", "Sent Items"}; an empty string or the all-folders text sends no filter at
            // all.
            if (folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected")) {
            	if (folderString.startsWith(",")) {
                   folderString = folderString.substring(1);
				}
            	String[] folderArray = folderString.split(",");
            	inputParams.put("FOLDER_ARRAY", folderArray);
            }
            
            ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
            String dataSources = StringUtil.getString(mailboxIDs);

            HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
            // Maps each server id to the ids of the selected mailboxes hosted on it, so each
            // server is queried only for its own mailboxes.
            serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,orgId); 
            
            Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();

            while(serverIDsIterator.hasNext()){
                serverID = serverIDsIterator.next();
                serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                serverDN = ExchangeServerUtil.getServerDN(serverID);
                ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
                // The same table is reused for every server, and these keys are overwritten each
                // pass so that no earlier server's values leak into the next call.
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_VERSION", serverVersion);
                inputParams.put("SERVER_DN", serverDN);
                dataSources = StringUtil.getString(mbxIDs);
                inputParams.put("dataSources", dataSources);

                EmpUtil.log(Level.INFO,"MailboxContentListener::getMailboxContent() - Number of mailboxes initially:"+mbxIDs.size());
                
                providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,serverID,ProviderType.SERVER);
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                if(providerList.isEmpty()){
                    EmpUtil.log(2, "MailboxContentListener - providerList is null");
                    MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
                    DependencyDBHandler.updateStatus("MailboxMAPI", orgId, Integer.valueOf(1), "MAPI", "2003_64_BIT", "-1", userName, domainName);
                    // Records the MAPI provider against this server with a success flag so a
                    // provider is on record for it; no content is fetched for this server in this
                    // run.
                    DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(),true);
                    DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI",orgId,true);
                    continue;
                }
                Iterator iterator = providerList.iterator();
                // Providers are tried in list order, each outcome is saved through updateProvider,
                // and the loop stops at the first one that collects data.
                while(iterator.hasNext()){
                    iDataProvider = (IDataProvider)iterator.next();		
                    boolean dataCollected = iDataProvider.getMailboxContent(inputParams);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(),dataCollected);
                    if(dataCollected){
                        EmpUtil.log(2, "MailboxContentListener::datacollected true. Breaking loop");
                        break;
                    }
                }
                
            }

            EmpUtil.log(2, "MailboxContentListener::run() ends");
        } catch (Exception ex) {
            // Any failure is only printed, and any servers not yet processed are skipped for this
            // run.
            ex.printStackTrace();
        } finally{
            isCompleted = true;
        }
    }

    @Override
    public void updateData(Object data) {
        //Empty
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }
    
}
