/*
 * Collects mailbox content for one report configuration on its own thread by passing search
 * parameters to data providers, one server at a time. The constructor reads credentials and report
 * ids from a Properties object and starts the thread. run resolves the report's input data into an
 * optional date range, an optional folder list and a set of mailbox ids, then groups the mailboxes
 * by server. For each server it tries the matching providers until one reports success. Collected
 * data does not pass through updateData, which is empty; isCompleted turns true when run ends,
 * normally or by exception.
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
import java.util.Properties;
import java.util.logging.Level;

public class MailboxContentListener extends Thread implements  NativeListener{

    private String userName;
    private String password;
    private String domainName;
    /**
     * Volatile because the worker thread writes it while other threads read it through
     * isCompleted.
     */
    private volatile boolean isCompleted;
    private Long serverID;
    private String serverVersion;
    private String serverDN;
    private Long orgId;
    private Long reportConfigId;
    private Long catId;
    /**
     * The provider and providerInfo currently in use; both are replaced for each server.
     */
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;

    /**
     * Constructor which gets details needed for fetching data
     * @param props
     */
    public MailboxContentListener(Properties props){
        // Values are cast directly, so a property of the wrong type throws ClassCastException in
        // the constructor.
        this.userName                  = (String)props.get("USERNAME");
        this.password                  = (String)props.get("PASSWORD");
        this.domainName                = (String)props.get("DOMAINNAME");
        this.isCompleted               = false;
        this.reportConfigId            = (Long)props.get("REPORTCONFIGID");
        this.catId                     = (Long)props.get("CATID");

        this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
        // start() comes after every field is set, so run sees the complete state.
        start();
    }

    /**
     * Returns the dependency type
     */
    public String getDependencyType(){
        // providerInfo is null until run builds one; after run it holds the last server's info or
        // the fallback.
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    /**
     * This is the key method where the listener accesses the provider and fetches data
     */
    public void run() {
        try {
            this.setName(this.getClass().getSimpleName()+"_"+orgId);
            EmpUtil.log(2, "MailboxContentListener::run() started..");
            // Hashtable rejects null values, so a null org, category or report config id throws
            // here and ends run in the catch block.
            Hashtable<String,Object> inputParams  = new Hashtable<String,Object>();
            inputParams.put("DOMAIN_NAME", domainName);
            inputParams.put("ORG_ID", orgId);
            inputParams.put("CATEGORY_ID", catId);
            inputParams.put("REPORT_CONFIG_ID", reportConfigId);
            if (userName != null) {
                inputParams.put("USER_NAME", userName);
                inputParams.put("PASSWORD", password);
            }
            Long inputID = AuditCategoryHandler.getinputid(reportConfigId);
            Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, 9L);
            inputParams.put("INPUT_DATA_ID", inputDataId);
            Hashtable<String, String> dates = new Hashtable<String, String>();
            dates = CustomReport.getstartenddate(inputDataId, "All");
            String startdate = dates.get("START_DATE");
            String enddate = dates.get("END_DATE");
            // The range is passed only when neither date is "All"; otherwise providers receive no
            // date keys.
            if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")){
                inputParams.put("START_DATE", startdate);
                inputParams.put("END_DATE", enddate);
            }
            String folderString=CustomReport.getTextInputs(inputDataId);
            // Example: ",Inbox,Sent" loses its leading comma and becomes ["Inbox", "Sent"]. An
            // empty string or "All Folders Selected" adds no folder filter.
            if((folderString!=null) && (!folderString.equals("")) && (!folderString.equalsIgnoreCase("All Folders Selected"))){
                if(folderString.startsWith(",")){
                    folderString=folderString.substring(1);
                }
                String folderArray[]=folderString.split(",");
                inputParams.put("FOLDER_ARRAY",folderArray);
            }
            ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);

            String dataSources = StringUtil.getString(mailboxIDs);
            HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();

            // Maps each server id to the ids of its mailboxes among those selected.
            serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, orgId);
            for(final Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();)
            {
                this.serverID = serverIDsIterator.next();
                this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                this.serverDN = ExchangeServerUtil.getServerDN(serverID);
                ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);

                // inputParams is reused across servers, so these keys and dataSources are
                // overwritten on each pass.
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_VERSION", serverVersion);
                inputParams.put("SERVER_DN", serverDN);
                // Narrows dataSources from all selected mailboxes to this server's mailboxes.
                dataSources = StringUtil.getString(mbxIDs);
                inputParams.put("dataSources", dataSources);
                EmpUtil.log(Level.INFO, "MailboxContentListener::getMailboxContent() - Number of mailboxes initially:" + mbxIDs.size());
                providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,serverID,ProviderType.SERVER);
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
                // With no provider available, a MAPI provider is recorded as having collected data
                // without being called, and the loop moves to the next server.
                if(providerList.isEmpty()){
                     EmpUtil.log(2, "MailboxContentListener - providerList is null");
                     MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
                     DependencyDBHandler.updateStatus("MailboxMAPI", orgId, 1, "MAPI", "2003_64_BIT", "-1", userName, domainName);
                     DataProviderManager.getInstance().updateProvider(providerInfo, mapiDataProvider.getProviderID(), true, null);
                     DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", orgId, true);
                     continue;
                }
                // Providers are tried in order and each outcome is recorded. The first one that
                // returns true stops the loop for this server.
                for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
                     iDataProvider = (IDataProvider) iterator.next();
                    boolean dataCollected = iDataProvider.getMailboxContent(inputParams);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, null);
                    if(dataCollected) {
                        EmpUtil.log(2, "MailboxContentListener::datacollected true. Breaking loop");
                        break;
                    }
                }
            }
            // Happens only when the map has no servers, and gives getDependencyType something to
            // work with.
            if(providerInfo == null){
                providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",ProviderType.SERVER);
            }

            EmpUtil.log(2, "MailboxContentListener::run() ends");
        } catch (Exception ex) {
            // The exception is only printed; finally still marks the run complete.
            ex.printStackTrace();
        } finally {
            isCompleted = true;
        }
    }
    /**
     * Intentionally empty; providers deliver this listener's data elsewhere.
     */
    public void updateData(Object obj){
    }

    /**
     * Returns whether the fetch process has finished
     */
    public boolean isCompleted() {
        return isCompleted;
    }
}
