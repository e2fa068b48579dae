/*
 * Runs as a thread, started by the constructor, that collects age-of-message report data for one
 * report configuration. It builds query inputs from the constructor properties and the input-data
 * ID, empties the report's result table, and groups the selected mailboxes by Exchange server. For
 * each server it tries the registered data providers in order until one reports data collected,
 * and records each outcome in DataProviderManager. When a server has no provider, a MAPI provider
 * is recorded instead and no data is collected for it. isCompleted is set in finally, so pollers
 * see true after success or failure.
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
import java.util.Properties;
import java.util.logging.Level;

public  class AgeOfMessageListener extends Thread implements NativeListener {
    private String userName = null;
    private String password = null;
    private String domainName = null;
    private boolean isCompleted;
    private Long serverID;
    private String serverVersion;
    private String serverDN;
    private Long orgId;
    private Long reportConfigId;
    private Long catId;
    private Long inputId;

    /**
     * Both hold the provider most recently tried; getDependencyType reads providerInfo, so its
     * answer follows the current server iteration.
     */
    private IDataProvider iDataProvider;
    private ProviderInfo providerInfo;

    /**
     * Reads USERNAME, PASSWORD, DOMAINNAME and the Long IDs from props, then starts the thread at
     * once.
     */
    public AgeOfMessageListener(Properties props){

        this.userName = (String)props.get("USERNAME");
        this.password = (String)props.get("PASSWORD");
        this.domainName  = (String)props.get("DOMAINNAME");
        this.isCompleted = false;
        this.reportConfigId = (Long) props.get("REPORTCONFIGID");
        this.catId = (Long) props.get("CATID");
        this.orgId = (Long) props.get("ORGID");
        this.inputId = (Long) props.get("INPUTID");
        this.start();
    }

    /**
     * providerInfo is null until run reaches a server, and run sets a default at the end if no
     * server was processed.
     */
    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo,ProviderType.SERVER);
    }

    public void run(){
         try{
              this.setName(this.getClass().getSimpleName()+"_"+orgId);
              EmpUtil.log(2 ,"AgeOfMessageListener::run() AgeOfMessage Queue Registered: Reg ID ");
              Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
              inputParams.put("DOMAIN_NAME", domainName);
              // Credentials are passed only when a user name was supplied.
              if(this.userName != null) {
                  inputParams.put("USER_NAME", this.userName);
                  inputParams.put("PASSWORD", this.password);
              }
              inputParams.put("ORG_ID", this.orgId);
              inputParams.put("CATEGORY_ID", this.catId);
              inputParams.put("REPORT_CONFIG_ID", this.reportConfigId);
              // Resolves the stored input-data ID for this input through AuditCategoryHandler; the
              // mailbox list, dates and folders all hang off it.
              Long inputDataId = AuditCategoryHandler.getinputdataid(this.inputId,9L);
              inputParams.put("INPUT_DATA_ID", inputDataId);

              ArrayList<String> mailboxIDs = CustomReport.getmailboxids(inputDataId);
              String dataSources = StringUtil.getString(mailboxIDs);

              Hashtable<String, String> dates = new Hashtable<String, String>();

              dates = CustomReport.getstartenddate(inputDataId,"All");

              String startdate = dates.get("START_DATE");
              String enddate = dates.get("END_DATE");
              // A date range is passed only when neither bound is "All", compared
              // case-insensitively; otherwise no date keys are set.
              if(!startdate.equalsIgnoreCase("All") && !enddate.equalsIgnoreCase("All"))
              {
                  inputParams.put("START_DATE", startdate);
                  inputParams.put("END_DATE", enddate);
              }

              String folderString = CustomReport.getTextInputs(inputDataId);
              // An empty string or "All Folders Selected" means no folder filter. A leading comma
              // is dropped, so ",Inbox,Sent" becomes ["Inbox","Sent"].
              if(folderString != null && !folderString.equals("") && !folderString.equalsIgnoreCase("All Folders Selected")){
                  if(folderString.startsWith(",")){
                      folderString = folderString.substring(1);
                  }
                  String[] folderArray = folderString.split(",");
                  inputParams.put("FOLDER_ARRAY", folderArray);
              }
              // Category and report config IDs are concatenated, so 4 and 12 give
              // "AgeOfMessage412".
              String tableName = "AgeOfMessage"+this.catId+this.reportConfigId;
              QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
              // Clears earlier results before collecting, so rows from a previous run do not
              // remain.
              queryGenerator.executeQuery("DELETE FROM " + tableName, true);

                   HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
                   // Maps each server ID to the IDs of the selected mailboxes on that server.
                   serverSourcesMap =ContentUtil.getContentUtilInstance().getServerSourceMap(mailboxIDs,dataSources,this.orgId);       //splitting the mailboxes as per the server id
                    for (Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();){
                        this.serverID = serverIDsIterator.next();
                        this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                        this.serverDN = ExchangeServerUtil.getServerDN(serverID);
                        ArrayList<Long> mbxIDs = serverSourcesMap.get(serverID);
                        // inputParams is reused across servers: these keys are overwritten each
                        // pass, while dates and folders carry over unchanged.
                        inputParams.put("SERVER_ID", this.serverID);
                        inputParams.put("SERVER_VERSION",this.serverVersion);
                        inputParams.put("SERVER_DN",this.serverDN);
                        dataSources = StringUtil.getString(mbxIDs);

                        inputParams.put("dataSources", dataSources);
                        EmpUtil.log(Level.INFO, "AgeOfMessageListener::getAgeOfMessage() - Number of mailboxes initially:" + mbxIDs.size());
                        this.providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",serverVersion,this.serverID,ProviderType.SERVER);
                        List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo,null);
                        // No provider is registered for this server, so a MAPI provider is
                        // recorded as used and data-collected without collecting anything.
                        if(providerList.isEmpty()){
                            EmpUtil.log(2,"AgeOfMessageListener - providerList is null");
                            MAPICDODataProvider mapiDataProvider = new MAPICDODataProvider();
                            DependencyDBHandler.updateStatus ("MailboxMAPI", this.orgId, 1, "MAPI","2003_64_BIT", "-1",this.userName,this.domainName);
                            DataProviderManager.getInstance().updateProvider(providerInfo,mapiDataProvider.getProviderID(),true,null);
                            DependencyDBHandler.updateDataCollectedOnce("MailboxMAPI",this.orgId,true);
                        } else {
                          EmpUtil.log(2,"AgeOfMessageListener:providerList-"+providerList.toString());
                          // Each attempt's result is recorded, and the first provider that
                          // collects data ends the loop for this server.
                          for(Iterator iterator = providerList.iterator();iterator.hasNext();){
                              iDataProvider = (IDataProvider)iterator.next();
                              EmpUtil.log(2,"AgeOfMessageListener::providerName->"+getDependencyType());
                              boolean dataCollected = iDataProvider.getAgeOfMessage(inputParams);
                              DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(),dataCollected,null);
                              if(dataCollected){
                                  EmpUtil.log(2,"AgeOfMessageListener::datacollected true. Breaking loop");
                                  break;
                              }
                          }
                      }
              }
              // Gives getDependencyType a provider description even when no server was processed.
              if(providerInfo == null){
                  providerInfo = new ProviderInfo("Mailbox_Mapi_Ews",ProviderType.SERVER);
              }
              EmpUtil.log(2,"AgeOfMessageListener::run() ends");

         } catch(Exception e) {
              e.printStackTrace();
         } finally {
              isCompleted = true;
         }
    }


    /**
     * Intentionally empty; results reach the report table through the providers.
     */
    public void updateData(Object obj) {

    }

    public boolean isCompleted() {
        return isCompleted;
    }

}
