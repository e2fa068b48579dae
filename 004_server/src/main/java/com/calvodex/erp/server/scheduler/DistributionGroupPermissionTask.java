package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.DistributionListPermissionListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This task gathers the permissions of Distribution Groups and stores them in the Database
 */

public class DistributionGroupPermissionTask implements Task{
    private Long scheduleID;
    private Long taskID;
    private Long taskInstanceID;
    private Long orgID;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    public static ArrayList errorList = null;
    static
    {
        errorList = new ArrayList();
        errorList.add("BIT_VERSION");
        errorList.add("EMS");
        errorList.add("ESM");
        errorList.add("RemotePowerShell");
        errorList.add("NoPrivileges");
        errorList.add("ExInfoStoreDown");
    }
    private Hashtable<String, String> credentialInputsMap = null;
    
/**
 * This is a default constructor
 * @throws Exception	default exception
 */
    public DistributionGroupPermissionTask() throws Exception{
    	// Constructor Begin
    	logger.log(Level.CONFIG,Thread.currentThread()+" DistributionGroup Permission Gathering Task - Constructor Begin...");
		logger.log(Level.CONFIG,Thread.currentThread()+" DistributionGroup Permission Gathering Task - Constructor End...");
    }

    /**
     * This is to stop the task executed
     * @throws TaskExecutionException	Task Exception
     */
    public void  stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionGroup Permission Gathering Task - Stopped");
    }

    /**
     * This is to the String representation of an object
     */
    public String tostring(){
        return new String("DistributionGroup Permission Gathering Task");
    }

    public String toString(){
        return tostring();
    }
   
    /**
     * This is to gather the distribution group permission details and save them in DataBase
     * @param taskContext	It is a set of parameters related to the task executed.
     * @throws TaskExecutionException	Task Exception
     */
    public void  executeTask(TaskContext taskContext) throws TaskExecutionException { 
    	// Execute Task Begin
    	logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - executeTask Method Begin...");
    	
    	/**
    	 * In ScheduledDetails , this class is responsible for identifying the scheduleID whether it is waiting or running state.
    	 * If the call has same schedule Id waiting for us at that time RmoveIfWaiting Method will remove that schedule Id.
    	 */
    	ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());
    	
        scheduleID = taskContext.getScheduleID();
        taskID = taskContext.getTaskID();
        taskInstanceID = taskContext.getID();
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionGroup Permission Gathering Task - The Schedule ID : "+scheduleID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionGroup Permission Gathering Task - The Task ID     : "+taskID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionGroup Permission Gathering Task - The Instance ID : "+taskInstanceID);
            try {
                //Start the DistributionGroup Permission Gathering
                startDistributionGroupPermissionGathering();
            } catch (Exception e){
                e.printStackTrace();
                String message=e.getMessage();
                // When the exception has no message, a localized generic failure text is recorded
                // instead.
                if(message==null){
		    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                    taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }
                else{
                    taskContext.setAuditStatusMessage(e.getMessage());
                }
                // The audit message is set before throwing, so it is kept even though the task
                // ends in failure.
                throw new TaskExecutionException(e.getMessage());
            }
            finally {
            	// This runs whether gathering succeeded or failed. orgID is set only after the
            	// ScheduleInfo lookup, so if that lookup fails, this call gets null on a first
            	// run, or else the organization from an earlier run of this instance.
            	ScheduleUtil.updateInstantTaskStatus(orgID,taskInstanceID, "Mailbox Permission");
            }

        logger.log(Level.INFO, Thread.currentThread() + " DistributionGroup Permission Gathering Task - executeTask Method End...");
    } 
    
    /**
     * This method is responsible for start DistributionList Permission Gathering and persist the data in Database.
     * @throws Exception	Exceptions thrown by methods used in this method
     */
    public void startDistributionGroupPermissionGathering() throws Exception{
        logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - startDistributionGroupPermissionGathering Method Begin...");
        
           DataObject dataObject = DataAccess.get("ScheduleInfo",
			         new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
	   // The schedule's ScheduleInfo row supplies ORG_ID, which every later step uses.
	   Row scheduleRow = dataObject.getFirstRow("ScheduleInfo");
	   this.orgID = (Long)scheduleRow.get("ORG_ID");
          
            credentialInputsMap = ScheduleDataSources.getCredentialsMap(scheduleID);
            // orgID reaches the listener inside the credentials map.
            credentialInputsMap.put("orgID", this.orgID.toString());
           
        HashMap<String , Object> inputs = new HashMap<String, Object>();
        inputs.put("orgId", this.orgID.toString());
        
        Hashtable<String, String[]> distributionGroupPermissiondata = MailboxPermissionHandler.getDistributionGroupPermissionData(this.orgID);
        String[] distributionGroupIdArray = distributionGroupPermissiondata.get("Distribution_Id_Array");
        String[] distributionGroupDnArray = distributionGroupPermissiondata.get("Distribution_Dn_Array");
        String tabName = "Reports";
       
        DistributionListPermissionListener distributionListPermissionListener =new DistributionListPermissionListener(distributionGroupDnArray,distributionGroupIdArray,orgID,credentialInputsMap,tabName);
        
        // This polls every 100 ms with no timeout. The task stays here for as long as the listener
        // has not reported completion.
        while (!distributionListPermissionListener.isCompleted())
        {
            try
            {
                // An interrupt during the sleep is printed, the interrupt status is restored and
                // the wait ends with the exception.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                throw e;
            }
        }
        //Insert or Update Last Collected Time
        Date today= new Date();
        Calendar cal = Calendar.getInstance();
        // Subtracting the zone and daylight offsets turns local time into UTC wall-clock time. At
        // UTC+05:30 the offset is 19,800,000 ms, so 14:00 local is stored as 08:30.
        int offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
        Timestamp currentTime =new Timestamp(today.getTime()-offset);
        // This drops the fraction of the second, so 08:30:12.457 is stored as 08:30:12.
        currentTime.setNanos(0);
        // The collected time is saved before the dependency check below, so it is updated even
        // when that check throws.
        CommonUtil.setTaskCollectedTime("Distribution Group Permission", this.orgID, currentTime);

        try {
       
        String usedDependencyType = distributionListPermissionListener.getDependencyType();
        // A null or empty dependency type falls back to POWERSHELL, the case the log line
        // describes.
        if (usedDependencyType == null || usedDependencyType.isEmpty()) {
            
            logger.log(Level.INFO,Thread.currentThread()+" we are here because organization is pure 2003 and this is 64-bit ERP");            
            usedDependencyType = "POWERSHELL";
        }
        
        
            DependencyHandler handler = DependencyChecker.getInstance().getHandler(usedDependencyType, null);
            
            // A DependencyException from this check reaches executeTask, which records its message
            // as the audit status.
            handler.checkStatus(this.orgID, null);
            
                  
        }
        catch(DependencyException de) {
           throw de;
           
        }
        logger.log(Level.INFO,Thread.currentThread()+" DistributionGroup Permission Gathering Task - startDistributionGroupPermissionGathering Method End...");
    } 
}
