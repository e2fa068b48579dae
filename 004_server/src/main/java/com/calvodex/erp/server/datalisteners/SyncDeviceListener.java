/*
 * Gathers ActiveSync device records for one organisation through a native method and feeds them to
 * the shared update queue, which merges them by DEVICE_GUID into the DeviceDetails table. Either
 * constructor stores its inputs and starts the thread, and run registers with the queue, sends the
 * table layout, calls the native gatherer with this listener as callback and waits until the queue
 * is done. updateData rewrites each device record and queues it under the registration ID from
 * run. When a status updater is supplied, every record is also reported to it, and the end of the
 * run is logged through ReportController.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * SyncDeviceListener retrieves the ActiveSync device information from the native library and provides it
 * to the framework by making a call to updateData method
 */
public class SyncDeviceListener extends Thread implements NativeListener{

    /**
     * Set in run; updateData reads it, so records can only be queued after registration.
     */
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf=null;
    private String gc = null;
    private Properties domainCredentials=null;
    private boolean isCompleted=false;
    /**
     * Only the status-reporting constructor sets genId and loginId; both identify the report
     * generation run in ReportController.
     */
    private Long genId=0L;
    private Long loginId=0L;
    private StatusUpdater syncDeviceStatus=null;
    /**
     * Column list supplied by the caller and passed unchanged as the queue's Columns entry.
     */
    private List colList=null;

    
    /**
     * Constructor that starts gathering the sync devices and reports progress to the status updater
     * @param statupd status updater that receives the progress of the gathering
     */
    public SyncDeviceListener(String gc,Properties domainCredentials,long orgID,StatusUpdater statupd,Long genId,Long loginId,List colList){
        qf=QueueFactory.getInstance();
        this.gc = gc;
        this.orgId=orgID;
        this.domainCredentials = domainCredentials;
        this.syncDeviceStatus=statupd;
        this.genId=genId;
        this.loginId=loginId;
        // Marks the status updater as not completed before the thread starts; run sets it back to
        // completed at the end.
        this.syncDeviceStatus.setIsCompleted(false);
        this.colList=colList;
        start();
    }
    /**
     * Leaves syncDeviceStatus null, so this variant skips all status updates and ReportController
     * calls.
     */
    public SyncDeviceListener(String gc,Properties domainCredentials,long orgID,List colList){
        qf=QueueFactory.getInstance();
        this.gc = gc;
        this.orgId=orgID;
        this.domainCredentials = domainCredentials;
        this.colList = colList;
        start();
    }
    /**
     * Method update data persists the data into the queue
     * @param data represents an object which encapsulates the data that is to be updated
     */
    @Override
    public void updateData(Object data) {
        Properties prop= (Properties)data;
        // A device ID of -1 marks a user without sync devices
        if(!prop.getProperty("msExchDeviceID").equals("-1")){
            // Properties holds strings, so the IDs are converted with toString.
            prop.setProperty("ORG_ID",orgId.toString());
            prop.setProperty("REG_ID", registrationID.toString());
            String objCN=prop.getProperty("canonicalName");
            // Keeps only the owning user's path, e.g.
            // "corp/Users/Ann/ExchangeActiveSyncDevices/dev1" becomes "corp/Users/Ann".
            String userCN = objCN.substring(0,objCN.indexOf("/ExchangeActiveSyncDevices"));
            prop.setProperty("canonicalName",userCN);
            prop.setProperty("REPORT_TYPE", "GENERAL");
            if(syncDeviceStatus!=null)
                syncDeviceStatus.updateStatus(prop);
            qf.updateData(registrationID, prop);
        }
    }
    public Hashtable getPreInvokeDetails() 
    {
        Hashtable retVal= new Hashtable();
        Hashtable userPreInvokeDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        tempTableDetails.put("TableName", "DeviceDetails_temp_"+(System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        // DEVICE_GUID is both the temp table key and the update criterion, so a device seen again
        // updates its row.
        tempTableDetails.put("PrimaryKey", new String[]{"DEVICE_GUID"});
        userPreInvokeDetails.put("TempTableDetails", tempTableDetails);
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName","DeviceDetails");
        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
        deleteHandler.put("TableName","DeviceDetails");
        deleteHandler.put("TimeFieldName","TIMESTAMP");
        deleteHandler.put("CurrentDateTime",TimeUtil.getCurrentDateTime());
        // The delete handler works on DeviceDetails with the TIMESTAMP field, the current time and
        // this organisation's ID.
        deleteHandler.put("OrgID",orgId);
        targetTableDetails.put("DeleteHandler",deleteHandler);
        userPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
        userPreInvokeDetails.put("UpdateQueryCriteriaField",new String[]{"DEVICE_GUID"});
        userPreInvokeDetails.put("InsertOrUpdate",true);
        userPreInvokeDetails.put("Columns",colList);
        retVal.put("Device",userPreInvokeDetails);
        return retVal;
    }
    /**
     * Marks that the data source has completed reading information
     * @return true when all the device data has been read, otherwise false
     */
    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Native gatherer that receives this listener as its callback.
     */
    native private void getSyncDevices(String gc,Properties domainCredentials,NativeListener cnl);

    @Override
    public void run() {
        try{
            registrationID= qf.registerForUpdation("Device");
            setName(getClass().getSimpleName()+"_"+orgId);
            EmpUtil.log(2, "SyncDeviceListener:run Device Queue Registered: Reg ID "+registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            getSyncDevices(gc,domainCredentials,this);
            // Waits on the queue's completion rather than on the native call alone, sleeping 100
            // ms per check.
            while(!qf.isCompleted(registrationID)){
                try{
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(syncDeviceStatus!=null)
                    ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Sync Devices", loginId);          
            EmpUtil.log(2, "SyncDeviceListener:end Device Queue Registered: Reg ID "+registrationID);
        }catch(Exception e) {
            if(syncDeviceStatus!=null)
                    ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering Sync Devices", loginId);            
            e.printStackTrace();
        }finally {
            // Unlike the normal path, this runs on failure too, so post-invoke and deregistration
            // always follow registration.
            qf.queuePostInvoke(registrationID);
            qf.deRegister(registrationID);
            isCompleted = true;
            if(syncDeviceStatus!=null){
                syncDeviceStatus.setIsCompleted(true);                
                // Drops this run's status updater from ReportController once it is marked
                // completed.
                ReportController.getInstance().removeStatusUpdater(genId);
            }
        }
    }

    @Override
    public String getDependencyType() {
        // Returns null where RoomUsageListener returns "EWS".
        return null;
    }
}
