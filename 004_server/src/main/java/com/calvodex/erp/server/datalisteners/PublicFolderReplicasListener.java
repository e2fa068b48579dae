/*
 * Gathers the replica lists of public folders on a given set of servers in a background thread,
 * which each constructor starts as its last step. run registers with the queue under
 * "PublicFolderMapi" and sends it the staging-table layout from getPreInvokeDetails. It then asks
 * a new PowershellDataProvider for each server to gather replicas, passing this object as
 * CALLBACK_OBJ so that each gathered folder comes back through updateData and is queued under the
 * same registration ID. After polling until the queue reports the registration complete, it closes
 * the registration and, when a StatusUpdater was given, reports the outcome to ReportController.
 * The finally block then recounts public folders and clears the three public folder caches.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.PowershellDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.reports.reporthandler.PublicFolderReplicasHandler;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**@info:This Class used to listen the call backs method for Replicas of Public Folders
 */
public class PublicFolderReplicasListener extends Thread implements NativeListener
{
   /**
    * Assigned at the start of run and stamped by updateData on every queued folder. Callbacks can
    * rely on it because providers are invoked only after registration.
    */
   private Long registrationID;
   private Long orgID;
   private QueueFactory qf = null;
   private boolean isCompleted = false;
   private String userName;
   private String password;
   private String domainName;
   private String tabName;
   /**
    * Holds the provider for the server being gathered. run replaces it for each server, and
    * updateData reads it to format each callback record.
    */
   private PowershellDataProvider iDataProvider;
   private ArrayList<Long> serverIDs;
   private String currentTimeStamp;
   private Long genId = 0L;
   private Long loginId = 0L;
   /**
    * Non-null only with the report constructor. Every later status and ReportController step in
    * run and updateData checks for null first.
    */
   private StatusUpdater statusUpdater = null;
   private Long reportId;
   
   public PublicFolderReplicasListener(Long orgID,String userName, String password,String domainName,ArrayList<Long> serverIDs,String currentTimeStamp,String tabName)
   {
     qf = QueueFactory.getInstance();
     this.orgID = orgID;
     this.userName = userName;
     this.password = password;
     this.domainName = domainName;
     this.tabName = tabName;
     this.serverIDs = serverIDs;
     this.currentTimeStamp = currentTimeStamp;
     // start() comes after every assignment so that run sees all fields set.
     start();
   }
   
   /**For reports*/
   public PublicFolderReplicasListener(Long orgID,String userName, String password,String domainName,ArrayList<Long> serverIds,String currentTimeStamp, String tabName, StatusUpdater statupd,  Long genId, Long loginId, Long reportId)
   {
      qf = QueueFactory.getInstance();
      this.orgID = orgID;
      this.userName = userName;
      this.password = password;
      this.domainName = domainName;
      this.tabName = tabName;
      this.serverIDs = serverIds;
      this.currentTimeStamp = currentTimeStamp;
      this.statusUpdater = statupd;
      this.genId = genId;
      this.loginId = loginId;
      this.reportId = reportId;
      // Marks the report as in progress before the thread starts. statupd must be non-null here
      // because this call is not guarded.
      statusUpdater.setIsCompleted(false);
     start();
   }
   /**
    * ORG_ID is added to the record before formatData so the provider sees it. The formatted
    * ParentPath, folderType, Replicas and sourcekey values then build the PublicFolder that is
    * queued under this listener's registration.
    */
   public void updateData(Object data)
   {
     Hashtable prop = (Hashtable)data;
     prop.put("ORG_ID",orgID);
     iDataProvider.formatData(prop);
     PublicFolder pf = new PublicFolder((String)prop.get("ParentPath"),(String) prop.get("folderType"),(ArrayList) prop.get("Replicas"),(String)prop.get("sourcekey"));
     pf.setOrgID(orgID);
     pf.setDateTime(currentTimeStamp);
     pf.setRegistrationID(registrationID);
     // For report runs, the status updater receives each folder before it is queued.
     if(statusUpdater!=null){
      statusUpdater.updateStatus(pf);
     }
     qf.updateData(registrationID,pf);
   }
   public String getDependencyType()
   {
      return DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties",ProviderType.SERVER, orgID);
   }
   public void run()
   {
     boolean dataCollected= false;
     try
     {
        // Registration comes first because the pre-invoke layout, every queued folder, and the
        // final post-invoke and deregister calls all use this ID.
        registrationID = qf.registerForUpdation("PublicFolderMapi");
        setName(getClass().getSimpleName() );
        EmpUtil.log(2,"PublicFolderReplicasListener:run PublicFolderMapi Queue Registered: Reg ID "+registrationID);
        qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
        Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
        inputParams.put("ORG_ID",orgID);
        inputParams.put("DOMAIN_NAME",domainName);
        // Credentials are sent only when a user name was given; otherwise the provider gets no
        // USER_NAME or PASSWORD keys.
        if(userName!=null) 
        {
          inputParams.put("USER_NAME",userName);
          inputParams.put("PASSWORD",password);
        }
        inputParams.put("CALLBACK_OBJ",this);
        inputParams.put("TAB_NAME",tabName);
        // The same inputParams table is reused for every server, so only SERVER_ID and
        // SERVER_VERSION change from one iteration to the next.
        for(int i=0;i<serverIDs.size();i++)
        {
            Long serverID = serverIDs.get(i);
            String serverVersion = ExchangeServerUtil.getServerVersion(serverID);
            inputParams.put("SERVER_ID",serverID);
            inputParams.put("SERVER_VERSION",serverVersion);
            // The field is set before the call because updateData uses iDataProvider while
            // getPublicFolderReplicas is running.
            iDataProvider = new PowershellDataProvider();
            // dataCollected only feeds the log line, and each server's result overwrites the
            // previous one.
            dataCollected = iDataProvider.getPublicFolderReplicas(inputParams);
            EmpUtil.log(2,"PublicFolderReplicasListener: data collected for "+ ExchangeServerUtil.getServerName(serverID, null) +" is "+dataCollected);
        }
        // Waits in 100 ms steps until the queue has processed everything under this registration.
        // An interrupted sleep is printed and polling continues.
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
        // Post-invoke and then deregister close the registration opened at the top of run.
        qf.queuePostInvoke(registrationID);
        qf.deRegister(registrationID);
        if(statusUpdater!=null){
         statusUpdater.setIsCompleted(true);
         ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering PF Replicas for " , loginId);
         ReportController.getInstance().removeStatusUpdater(genId);
         ReportController.getInstance().removeGenerationId(reportId, orgID);
      }
   }
   catch (Exception e)
      {
        // The error path repeats the success path's report and queue cleanup with an error
        // message, so both are released either way.
        if(statusUpdater!=null){
               statusUpdater.setIsCompleted(true);
               ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering PF replicas report", loginId);
               ReportController.getInstance().removeStatusUpdater(genId);
               ReportController.getInstance().removeGenerationId(reportId, orgID);
           }
         qf.queuePostInvoke(registrationID);
         qf.deRegister(registrationID);
         isCompleted = true;
         e.printStackTrace();
      }
   finally{
       // Runs after both success and failure. It recounts public folders and clears the three
       // public folder caches.
       isCompleted = true;
       PublicFolderReplicasHandler.updatePublicFolderCount();
       CacheManager cm=CacheManager.getInstance();
	   // Reset caches 
	   cm.resetCache("PublicFolderIdCache");
	   cm.resetCache("PublicFolderNameCache");
	   cm.resetCache("PublicFolderEntryCache");
	   EmpUtil.emplog(2, "PublicFolderReplicasListener:Reset Publicfolder Cache Completed");
    }
   }
   public boolean isCompleted()
   {
      return isCompleted;
   }
/**
 * Builds the staging layout for the queue, keyed by target table. Each entry gives a temp table
 * name and its primary key, the target table, the columns and the update criteria fields.
 */
private Hashtable getPreInvokeDetails(){
        Hashtable retVal = new Hashtable();
        Hashtable pfFldrProp = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        // The suffix is the sum of the current millis and a random integer, e.g. 5000 + 37 gives
        // PublicFolderProperties_temp_5037, so separate calls usually get different names.
        tempTableDetails.put("TableName","PublicFolderProperties_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey",new String[]{"PUBLIC_FOLDER_ID"});
        pfFldrProp.put("TempTableDetails",tempTableDetails);
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName","PublicFolderProperties");
        pfFldrProp.put("TargetTableDetails",targetTableDetails);
        String[] pubFldrPropCol = new String[]{"PUBLIC_FOLDER_ID","FOLDER_PATH","FOLDER_TYPE","GATHER_TIMESTAMP"};
        pfFldrProp.put("Columns",Arrays.asList(pubFldrPropCol));
        pfFldrProp.put("UpdateQueryCriteriaField",new String[]{"PUBLIC_FOLDER_ID"});
        // Unlike the replicas entry, the properties entry carries isReplicaListener and no
        // InsertOrUpdate, and it lists only four columns.
        pfFldrProp.put("isReplicaListener", true);
        retVal.put("PublicFolderProperties",pfFldrProp);
        Hashtable pfReplicas = new Hashtable();
        Hashtable pfReplicasTempTable = new Hashtable();
        pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        // Replica rows are keyed by folder and replica server together, giving one row per replica
        // server of a folder.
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
}
