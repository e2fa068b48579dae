/*
 * Gathers public folder sizes, item counts, paths and replicas for an organisation's servers in a
 * thread that the constructor starts. run registers with the queue, sends three staging layouts,
 * and tries providers from DataProviderManager for each server until one collects. It passes this
 * object as CALLBACK_OBJ, so folders return through updateData and are queued with the current
 * server and provider IDs. Servers with versions 6., 8. and 14. are each gathered; servers with
 * version 15. stop at the first that collects. run then waits for the queue, closes the
 * registration, clears the caches and sets isCompleted last.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PublicFolderSizeListener extends Thread implements NativeListener{
    private Long registrationID;
    private Long orgID;
    private QueueFactory qf = null;
    /**
     * volatile so that a thread polling isCompleted() sees the write made at the very end of run.
     */
    private volatile boolean isCompleted = false; 
    private String userName;
    private String password;
    private String domainName;
    private String currentTimeStamp;
    private String tabName;
    private String providerName;
    /**
     * serverID and providerID are set in run just before each provider call and read by
     * updateData. This stamps each callback record with the server and provider in use at that
     * moment.
     */
    private Long providerID;
    private IDataProvider iDataProvider;    
    private Long serverID;
    /**
     * Counts folders queued by updateData across all servers. getPublicFoldersCount returns it.
     */
    private Integer publicFoldersCount=0;
    
    public PublicFolderSizeListener(Long orgID, String userName, String password,String domainName,String currentTimeStamp,String tabName){
        qf = QueueFactory.getInstance();
        this.orgID = orgID;
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.tabName = tabName;
        this.currentTimeStamp = currentTimeStamp;
        // start() comes after every assignment so that run sees all fields set.
        start();
    }

    /**
     * ORG_ID is added to the record before formatData. The PublicFolder is then built from Name,
     * the resolved path, TotalItemSize, ItemCount, LastModificationTime, Replicas, sourcekey and
     * folderType.
     */
    @Override
    public void updateData(Object data) {
        Hashtable prop = (Hashtable)data;
        prop.put("ORG_ID",orgID);
        iDataProvider.formatData(prop);
        String path=(String)prop.get("ParentPath");
        // When ParentPath is absent, the path falls back to FolderPath with semicolons turned into
        // slashes, e.g. "Top;Sales;East" becomes "Top/Sales/East". FolderPath must then be
        // present, because replace on null throws NullPointerException.
        if(path==null){
            path=(String)prop.get("FolderPath");
            path=path.replace(";", "/");
        }
        PublicFolder pf = new PublicFolder((String)prop.get("Name"),path,(Long)prop.get("TotalItemSize"),(Long)prop.get("ItemCount"),(String)prop.get("LastModificationTime"),(ArrayList) prop.get("Replicas"),(String)prop.get("sourcekey"),(String)prop.get("folderType"));
        pf.setServerID(serverID);
        pf.setEntryID((String)prop.get("EntryID"));
        pf.setProviderID(providerID);
        pf.setOrgID(orgID);
        pf.setDateTime(currentTimeStamp);
        pf.setRegistrationID(registrationID);
        qf.updateData(registrationID,pf);
        // Incremented only after the folder has been handed to the queue.
        publicFoldersCount+=1;
    }

    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties",ProviderType.SERVER, orgID);
    }
    @Override
    public void run() {
        boolean dataCollected= false;
        boolean dataCollected2k13 = false;
      try{
        // Registration comes first because the layout, every queued folder and the closing calls
        // all use this ID.
        registrationID = qf.registerForUpdation("PublicFolderMapi");
        setName(getClass().getSimpleName()+"_"+ orgID);
        EmpUtil.log(2,"PublicFolderSizeListener:run PublicFolderMapi Queue Registered: Reg ID "+registrationID);
        qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
        Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
        inputParams.put("ORG_ID",orgID);
        inputParams.put("DOMAIN_NAME",domainName);
        if(userName!=null) 
        {
            inputParams.put("USER_NAME",userName);
            inputParams.put("PASSWORD",password);
        }
        inputParams.put("CALLBACK_OBJ",this);
        inputParams.put("TAB_NAME",tabName);
        // The three version prefixes are ORed into one criterion. getServers returns a map of
        // server ID to version for this organisation.
        Criteria crit = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"6.",QueryConstants.STARTS_WITH);
        Criteria crit2 = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"8.",QueryConstants.STARTS_WITH);
        Criteria crit3 = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"14.",QueryConstants.STARTS_WITH);
        Map<Long,Float> server2k10 = ExchangeServerUtil.getServers(crit.or(crit2).or(crit3), orgID, null); 
    
        Iterator<Long> serverIDs = server2k10.keySet().iterator();
        while(serverIDs.hasNext()) {
            serverID=serverIDs.next();
            // The Float version is passed as its string form, e.g. 14.0f gives "14.0". The same
            // string goes into the ProviderInfo that selects providers.
            String serverVersion = server2k10.get(serverID).toString();
            inputParams.put("SERVER_ID",serverID);
            inputParams.put("SERVER_VERSION",serverVersion);
            ProviderInfo providerInfo = new ProviderInfo("Public_Folder_Properties",serverVersion,serverID, ProviderType.SERVER);
            inputParams.put("CLIENT_NAME",providerInfo.getClientName());
            // Providers are tried in list order. Each result is reported to DataProviderManager,
            // and the inner loop stops at the first provider that collects.
            List<IDataProvider> iDataProviderList = DataProviderManager.getInstance().getProvider(providerInfo, null);
            Iterator iterator = iDataProviderList.iterator();
            while(iterator.hasNext()){
                iDataProvider = (IDataProvider) iterator.next();
                providerName = iDataProvider.getProviderName();
                providerID = iDataProvider.getProviderID();
                // dataCollected stays true once any attempt in the pass collects data.
                boolean collected = iDataProvider.getPublicFolderSize(inputParams);
                dataCollected = dataCollected || collected;
                DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(),collected, null);
                if(collected)
                    break;
            }
        }
        
        // Servers whose version starts with "15." get a separate pass with its own flag.
        Criteria crit1 = new Criteria(Column.getColumn("Servers","SERVER_VERSION"),"15.",QueryConstants.STARTS_WITH);
        Map<Long,Float> server2k13 = ExchangeServerUtil.getServers(crit1, orgID, null); 
        
        Iterator<Long> serverID2k13 = server2k13.keySet().iterator();
         while(serverID2k13.hasNext()) {
            serverID=serverID2k13.next();
            String serverVersion2k13 = server2k13.get(serverID).toString();
            inputParams.put("SERVER_ID",serverID);
            inputParams.put("SERVER_VERSION",serverVersion2k13);
            ProviderInfo providerInfo2k13 = new ProviderInfo("Public_Folder_Properties",serverVersion2k13,serverID, ProviderType.SERVER);
            inputParams.put("CLIENT_NAME",providerInfo2k13.getClientName());
            List<IDataProvider> iDataProviderList2k13 = DataProviderManager.getInstance().getProvider(providerInfo2k13, null);
            Iterator iterator2k13 = iDataProviderList2k13.iterator();
            while(iterator2k13.hasNext()){
                iDataProvider = (IDataProvider) iterator2k13.next();
                providerName = iDataProvider.getProviderName();
                providerID = iDataProvider.getProviderID();
                // Each attempt overwrites dataCollected2k13, but a success ends both loops at
                // once, so the flag finishes true exactly when some 15. server collected.
                dataCollected2k13 = iDataProvider.getPublicFolderSize(inputParams);                
                DataProviderManager.getInstance().updateProvider(providerInfo2k13,iDataProvider.getProviderID(),dataCollected2k13, null);
                if(dataCollected2k13)
                    break;
            }
             // The first 15. server that collects marks every 15. server's provider row as
             // collected, and the remaining 15. servers are not queried.
             if(dataCollected2k13)
                                {
                                  updateProvider(server2k13);
                                  break;
                                }
        }
      }
      catch(Exception e)
      {
        // Exceptions are only printed. The wait and cleanup below sit outside the try, so they run
        // whether or not gathering failed.
        e.printStackTrace();  
      }
      // Polls every 100 ms until the queue has processed everything under this registration.
      while(qf.isCompleted(registrationID)!=true)
      {
         try
         {
            Thread.sleep(100L);
         }
         catch(Exception e)
         {
           e.printStackTrace();
         }
      }
      // Post-invoke gets the extra true argument only when neither pass collected data from any
      // server.
      if (!dataCollected2k13 && !dataCollected){
          qf.queuePostInvoke(registrationID,true);
      } else
          qf.queuePostInvoke(registrationID);
      qf.deRegister(registrationID);
      // Caches are cleared after deregistering, and isCompleted is set only after that.
      CacheManager cm=CacheManager.getInstance();
	  // Reset caches 
	  cm.resetCache("PublicFolderIdCache");
	  cm.resetCache("PublicFolderNameCache");
	  cm.resetCache("PublicFolderEntryCache");
	  EmpUtil.emplog(2, "PublicFolderSizeListener:Reset Publicfolder Cache Completed");
      isCompleted = true;
    }
    public Integer getPublicFoldersCount(){
        return publicFoldersCount;
    }
    
    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

/**
 * Returns three staging entries, all with InsertOrUpdate. Folder properties have twelve columns
 * and an empty GatheredList in the temp table details. A daily table holds size and message count.
 * The replica table is keyed by folder and replica server.
 */
private Hashtable getPreInvokeDetails(){
        Hashtable retVal = new Hashtable();
        Hashtable pfFldrProp = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        // The suffix is the current millis plus a random integer, e.g. 5000 + 37 gives
        // PublicFolderProperties_temp_5037.
        tempTableDetails.put("TableName","PublicFolderProperties_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey",new String[]{"PUBLIC_FOLDER_ID"});
        tempTableDetails.put("GatheredList",new Hashtable());
        pfFldrProp.put("TempTableDetails",tempTableDetails);
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName","PublicFolderProperties");
        pfFldrProp.put("TargetTableDetails",targetTableDetails);
        String[] pubFldrPropCol = new String[]{"PUBLIC_FOLDER_ID","FOLDER_SOURCE_KEY","FOLDER_NAME","FOLDER_PATH","FOLDER_TYPE","LAST_MODIFICATION_TIME","DELETED","GATHER_TIMESTAMP","ORG_ID","SERVER_ID","ENTRYID","PROVIDER_ID"};
        pfFldrProp.put("Columns",Arrays.asList(pubFldrPropCol));
        pfFldrProp.put("UpdateQueryCriteriaField",new String[]{"PUBLIC_FOLDER_ID"});
        pfFldrProp.put("InsertOrUpdate",true);
        retVal.put("PublicFolderProperties",pfFldrProp);
        Hashtable pfDaily = new Hashtable();
        Hashtable pfDailyTempTable = new Hashtable();
        pfDailyTempTable.put("TableName","PublicFoldersDaily_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        // Daily rows are keyed by gathering date and folder, so each folder has one row per
        // gathering date.
        pfDailyTempTable.put("PrimaryKey",new String[]{"GATHERING_DATE","PUBLIC_FOLDER_ID"});
        pfDaily.put("TempTableDetails",pfDailyTempTable);
        Hashtable pfDailyTargetTable = new Hashtable();
        pfDailyTargetTable.put("TableName","PublicFoldersDaily");
        pfDaily.put("TargetTableDetails",pfDailyTargetTable);
        String[] pfDailyColumns = new String[]{"GATHERING_DATE","PUBLIC_FOLDER_ID","FOLDER_SIZE","FOLDER_MESSAGE_COUNT"};
        pfDaily.put("Columns",Arrays.asList(pfDailyColumns));
        pfDaily.put("UpdateQueryCriteriaField",new String[]{"GATHERING_DATE","PUBLIC_FOLDER_ID"});
        pfDaily.put("InsertOrUpdate",true);
        retVal.put("PublicFoldersDaily",pfDaily);
        Hashtable pfReplicas = new Hashtable();
        Hashtable pfReplicasTempTable = new Hashtable();
        pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        pfReplicasTempTable.put("PrimaryKey",new String[]{"PUBLIC_FOLDER_ID","REPLICA_SERVER_ID"});
        pfReplicas.put("TempTableDetails",pfReplicasTempTable);
        Hashtable pfReplicasTargetTable = new Hashtable();
        pfReplicasTargetTable.put("TableName", "PublicFolderReplicas");
        pfReplicas.put("TargetTableDetails",pfReplicasTargetTable);
        String[] pfReplicasColumns = {"PUBLIC_FOLDER_ID","REPLICA_SERVER_ID","ORG_ID"};
        pfReplicas.put("Columns",Arrays.asList(pfReplicasColumns));
        pfReplicas.put("UpdateQueryCriteriaField",new String[]{"PUBLIC_FOLDER_ID","REPLICA_SERVER_ID"});
        pfReplicas.put("InsertOrUpdate",true);
        retVal.put("PublicFolderReplicas",pfReplicas);
        return retVal;
    }
    
    /**
     * For each 15. server, sets DATA_COLLECTED on the ServerUsedProviders row whose CLIENT_NAME is
     * Public_Folder_Properties. A server without such a row is skipped, and the first exception is
     * printed and ends the loop for the remaining servers.
     */
    private void updateProvider(Map<Long,Float> server2k13)          
    {   
        try{
            EmpUtil.log(2,"PublicFolderSizeListener.updateProvider begins");
            Iterator<Long> serverID2k13 = server2k13.keySet().iterator();
            while(serverID2k13.hasNext()) 
            { 
                Long serverId = serverID2k13.next();
              Criteria c1 =new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"),serverId,QueryConstants.EQUAL);
              Criteria c2 =new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"),"Public_Folder_Properties",QueryConstants.EQUAL);
              // The criteria match both server ID and client name; the null check below skips
              // servers that have no matching row.
              DataObject dao=CommonUtil.getPersistence().get("ServerUsedProviders",c1.and(c2));
              Row row=dao.getRow("ServerUsedProviders");
              if (row!=null)
              {
                row.set("DATA_COLLECTED", true);
                // updateRow changes only the DataObject; the persistence update afterwards writes
                // it back.
                dao.updateRow(row);
                CommonUtil.getPersistence().update(dao);
              }
             }
             EmpUtil.log(2,"PublicFolderSizeListener.updateProvider begins");
         }
         catch (Exception ex) 
         {
            ex.printStackTrace();
         }  
    } 
}
