/*
 * Gathers age-of-message data for the selected mailboxes of one organisation by handing a
 * parameter table to data providers, one Exchange server at a time. The constructor copies the
 * credentials and report identifiers from the given Properties, loads the org's mailbox email map
 * and starts the thread. run builds the shared inputParams from the report's stored inputs
 * (mailboxes, date range, folders), clears the report's result table and groups the mailboxes by
 * server. For each server it then tries the available providers in order until one reports
 * success. updateData does nothing, and isCompleted turns true once run ends, whether it succeeded
 * or not.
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
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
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

public class AgeOfMessageListener extends Thread implements NativeListener
{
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
    private Long inputId;
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;
    Map<String, Long> emailIdMap;
    
    
    public AgeOfMessageListener(final Properties props) {
    	this.userName = (String)props.get("USERNAME");
        this.password = (String)props.get("PASSWORD");
        this.domainName = (String)props.get("DOMAINNAME");
        this.isCompleted = false;
        this.reportConfigId = (Long)props.get("REPORTCONFIGID");
        this.catId = (Long)props.get("CATID");
        this.orgId = (Long)props.get("ORGID");
        this.inputId = (Long)props.get("INPUTID");
        this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(this.orgId).getMailboxEmailMailboxIdMap();
        this.start();
    }
    
    public void updateData(final Object data) {
        
    }
    
    @Override
    public String getDependencyType() {
        // Reads the dependency type for the current providerInfo, which run replaces for each
        // server; before run reaches its first server, providerInfo is still null.
        return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
    }
    
    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }
    
    @Override
    public void run() {
        try {
            EmpUtil.log(2, "AgeOfMessageListener::run() AgeOfMessage Queue Registered: Reg ID ");
            final Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", this.domainName);
            final Properties credentials = new Properties();
            // Credentials are added only when a user name was supplied; otherwise CREDENTIALS
            // still goes in as an empty Properties.
            if (this.userName != null) {
                inputParams.put("USER_NAME", this.userName);
                inputParams.put("PASSWORD", this.password);
                final String mailboxUPN = CustomReport.getmailboxupn(this.userName, this.orgId);
                credentials.put("USER_NAME", this.userName);
                credentials.put("DOMAIN_NAME", this.domainName);
                credentials.put("PASSWORD", this.password);
                credentials.put("MAILBOX_UPN", mailboxUPN);
            }
            inputParams.put("CREDENTIALS", credentials);
            inputParams.put("ORG_ID", this.orgId);
            inputParams.put("CATEGORY_ID", this.catId);
            inputParams.put("REPORT_CONFIG_ID", this.reportConfigId);
            // Resolves the report's stored input record, whose ID drives the mailbox, date and
            // folder lookups below.
            final Long inputDataId = AuditCategoryHandler.getinputdataid(this.inputId, 9L);
            inputParams.put("INPUT_DATA_ID", inputDataId);
            final ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
            String dataSources = StringUtil.getString(mailboxIDs);
            Hashtable<String, String> dates = new Hashtable<String, String>();
            dates = CustomReport.getstartenddate(inputDataId, "All");
            final String startdate = dates.get("START_DATE");
            final String enddate = dates.get("END_DATE");
            // The range is passed only when both bounds are real dates; if either bound is "All",
            // neither START_DATE nor END_DATE is set.
            if (!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All")) {
                inputParams.put("START_DATE", startdate);
                inputParams.put("END_DATE", enddate);
            }
            String folderString = CustomReport.getTextInputs(inputDataId);
            // Null, an empty string or the all-folders marker leaves FOLDER_ARRAY unset; otherwise
            // a leading comma is dropped before splitting, so ",Inbox,Sent" becomes ["Inbox",
            // "Sent"].
            if (folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected")) {
                if (folderString.startsWith(",")) {
                    folderString = folderString.substring(1);
                }
                final String[] folderArray = folderString.split(",");
                inputParams.put("FOLDER_ARRAY", folderArray);
            }
            // The IDs are concatenated as text, e.g. catId 3 and reportConfigId 12 give
            // AgeOfMessage312; all of its rows are deleted before collection, so each run starts
            // from an empty table.
            final String tableName = "AgeOfMessage" + this.catId + this.reportConfigId;
            final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            queryGenerator.executeQuery("DELETE FROM " + tableName, true);
            HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
            // Maps each server ID to the mailbox IDs it hosts; the loop below handles one server
            // per entry.
            serverSourcesMap = ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs, dataSources, this.orgId);
            final Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator();
            while (serverIDsIterator.hasNext()) {
                this.serverID = serverIDsIterator.next();
                this.serverVersion = ExchangeServerUtil.getServerVersion(this.serverID);
                this.serverDN = ExchangeServerUtil.getServerDN(this.serverID);
                final ArrayList<Long> mbxIDs = serverSourcesMap.get(this.serverID);
                // inputParams is reused across servers, so these keys and dataSources are
                // overwritten on each pass while the report-wide keys stay the same.
                inputParams.put("SERVER_ID", this.serverID);
                inputParams.put("SERVER_VERSION", this.serverVersion);
                inputParams.put("SERVER_DN", this.serverDN);
                dataSources = StringUtil.getString(mbxIDs);
                inputParams.put("dataSources", dataSources);
                EmpUtil.log(Level.INFO, "AgeOfMessageListener::getAgeOfMessage() - Number of mailboxes initially:" + mbxIDs.size());
                this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews", this.serverVersion, this.serverID, ProviderType.SERVER);
                final List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
                // With no provider available for this server, nothing is collected for it; instead
                // the MAPI dependency status is updated, the MAPI provider is recorded against
                // providerInfo with a true result, and it is marked as collected once.
                if (providerList.isEmpty()) {
                    EmpUtil.log(2, "AgeOfMessageListener - providerList is null");
                    final MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
                    DependencyDBHandler.updateStatus("MailboxMAPI", this.orgId, 1, "MAPI", "2003_64_BIT", "-1", this.userName, this.domainName);
                    DataProviderManager.getInstance().updateProvider(this.providerInfo, mapiDataProvider.getProviderID(), true);
                    DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI", this.orgId, true);
                }
                else {
                    EmpUtil.log(2, "AgeOfMessageListener:providerList-" + providerList.toString());
                    final Iterator iterator = providerList.iterator();
                    while (iterator.hasNext()) {
                        this.iDataProvider = (IDataProvider)iterator.next();
                        EmpUtil.log(2, "AgeOfMessageListener::providerName->" + this.getDependencyType());
                        // Each provider's result is recorded, and the first one that returns true
                        // ends the loop, so later providers are tried only after failures.
                        final boolean dataCollected = this.iDataProvider.getAgeOfMessage(inputParams);
                        DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected);
                        if (dataCollected) {
                            EmpUtil.log(2, "AgeOfMessageListener::datacollected true. Breaking loop");
                            break;
                        }
                    }
                }
            }
            EmpUtil.log(2, "AgeOfMessageListener::run() ends");
        }
        catch (Exception ex) {
            ex.printStackTrace();  
        }
        finally {
            // Set in finally so that callers polling isCompleted are released even when run
            // throws.
            this.isCompleted = true;
        }
    }
}
