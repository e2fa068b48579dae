/*
 * Gathers ActiveSync device records on a background thread through a native call and queues them
 * under a "Device" registration, while reporting progress through a StatusUpdater and
 * ReportController. The constructor marks the status updater incomplete and starts the thread. run
 * registers, sends the DeviceDetails layout built from the caller's column list, and calls the
 * native getSyncDevices with itself as listener. The native side feeds updateData, which tags and
 * trims each record before passing it to the status updater and the queue. After the queue
 * completes, the finally block posts, deregisters, sets both completion flags and removes the
 * status updater.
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

public class SyncDeviceListener extends Thread implements NativeListener{
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf = null;
    private	String gc = null;
    private	Properties domainCredentials = null;
    private boolean	isCompleted = false;
    private Long genId = 0L;
    private Long loginId = 0L;
    private	StatusUpdater syncDeviceStatus = null;
    private List colList = null;
    /**
     * Implemented natively; it delivers each device to updateData on the listener passed in.
     */
    private native void getSyncDevices(String globalCatalog,Properties domainCredentials, NativeListener listener);

    public SyncDeviceListener(String gc, Properties domainCredentials,long orgID,StatusUpdater statupd,Long genId,Long loginId,List colList){
        qf = QueueFactory.getInstance();
        this.gc = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        this.syncDeviceStatus = statupd;
        this.genId = genId;
        this.loginId = loginId;
        // Marked incomplete before the thread starts; only run's finally block sets it back to
        // true.
        syncDeviceStatus.setIsCompleted(false);
        this.colList = colList;
        start();
    }

    @Override
    public void updateData(Object data) {
        Properties prop = (Properties)data;
        // Records whose msExchDeviceID is "-1" are skipped entirely. getProperty returns null for
        // a missing key, so a record without that key throws here.
        if(!prop.getProperty("msExchDeviceID").equals("-1")){
            prop.setProperty("ORG_ID", orgId.toString());
            prop.setProperty("REG_ID", registrationID.toString());
            String objCN = prop.getProperty("canonicalName");
            // Keeps the part before /ExchangeActiveSyncDevices; for example,
            // a/b/ExchangeActiveSyncDevices/c becomes a/b. A name without that marker makes
            // substring throw.
            String userCN = objCN.substring(0,objCN.indexOf("/ExchangeActiveSyncDevices"));
            prop.setProperty("canonicalName", userCN);
            prop.setProperty("REPORT_TYPE", "GENERAL");
            // The status updater sees the tagged record before it is queued.
            syncDeviceStatus.updateStatus(prop);
            qf.updateData(registrationID, prop);
        }
    }

//~--- methods --------------------------------------------------------------
    public Hashtable getPreInvokeDetails(){
        Hashtable retVal = new Hashtable();
        Hashtable userPreInvokeDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        tempTableDetails.put("TableName", "DeviceDetails_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"DEVICE_GUID"});
        userPreInvokeDetails.put("TempTableDetails", tempTableDetails);

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "DeviceDetails");
        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHandler.put("TableName", "DeviceDetails");
        deleteHandler.put("TimeFieldName", "TIMESTAMP");
        deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        deleteHandler.put("OrgID", orgId);
        targetTableDetails.put("DeleteHandler", deleteHandler);
        userPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
        userPreInvokeDetails.put("UpdateQueryCriteriaField", new String[]{"DEVICE_GUID"});
        userPreInvokeDetails.put("InsertOrUpdate", true);
        // Columns come from the constructor argument rather than being listed here.
        userPreInvokeDetails.put("Columns", colList);
        retVal.put("Device", userPreInvokeDetails);
        return retVal;
    }

//~--- get methods ----------------------------------------------------------
    public boolean isCompleted()
    {
        return isCompleted;
    }

    @Override
    public void run() {
        try{
            registrationID = qf.registerForUpdation("Device");
            EmpUtil.log(2, "SyncDeviceListener:run Device Queue Registered: Reg ID "+registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

            getSyncDevices(gc, domainCredentials,this);
            // Polls every 100 ms; an interrupted sleep is printed and the loop keeps waiting.
            while(!qf.isCompleted(registrationID)){
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reports the gathering step as finished only after the queue says the registration is
            // complete.
            ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Sync Devices", loginId);
            EmpUtil.log(2, "SyncDeviceListener:end Device Queue Registered: Reg ID "+ registrationID);
        }catch (Exception e) {
            ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering Sync Devices", loginId);
            e.printStackTrace();
        } finally {
            // Runs on both the success and the error path, so posting, deregistering and setting
            // both completion flags follow either way.
            qf.queuePostInvoke(registrationID);
            qf.deRegister(registrationID);
            isCompleted = true;
            syncDeviceStatus.setIsCompleted(true);
            // Drops the status updater registered for this generation id once gathering has ended.
            ReportController.getInstance().removeStatusUpdater(genId);
        }
    }

    public String getDependencyType() {
        return null; 
    }

}
