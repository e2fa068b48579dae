/*
 * Gathers distribution list membership on a schedule for the organization tied to that schedule.
 * Construction looks up the Persistence bean. executeTask records the schedule, task and instance
 * ids, disables all schedules and fails if the license is invalid, and otherwise calls
 * startDistibutionListGathering. That method takes the schedule's credentials and the
 * organization's global catalog server, loads them into a DefaultGatheringUtil and runs its group
 * member gathering directly, not through EmpUtil as DefaultGatheringTask does, then saves the
 * collection time under "Distribution List Membership". Errors become an audit status message and
 * a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.SchedulerUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionListMembershipGatheringTask implements Task
{
    /**
     * Looked up once in the constructor and used by startDistibutionListGathering to read
     * ScheduleInfo and Organizations.
     */
    private Persistence persistence;  //Persistence object for DB operations
    

    /**
     * Set in executeTask and used as the key for both the credentials map and the ScheduleInfo
     * lookup, so startDistibutionListGathering depends on executeTask having run first.
     */
    private Long scheduleID = null;
    private Long taskID     = null;
    private Long taskInstanceID = null;
    private String userName;
    private String password;
    private String domainName;
    /**
     * Kept on the instance, so when no schedule or organization row is found it keeps the value
     * from an earlier run, or null on a fresh instance.
     */
    private String globalCatalogServer;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    /**
     * This method instantiates the essential components
     * for gathering process
     */
    public DistributionListMembershipGatheringTask() throws Exception
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - Constructor Begin...");
        try {
            // A lookup failure is printed and rethrown, so the task cannot be constructed without
            // the Persistence bean.
            this.persistence = (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - Constructor End...");
    }
    
    /**
     * This function stops the task,
     * once it is kicked off
     */
    public void stopTask() throws TaskExecutionException { logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - Stopped"); }
    
    /**
     * This function is the string representation for the task
     */
    public String tostring() { return new String("DistributionList Membership Gathering Task"); }
    
    /**
     * This function is invoked when the task is executed
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - executeTask Method Begin...");
        this.scheduleID         = taskContext.getScheduleID();
        this.taskID             = taskContext.getTaskID();
        this.taskInstanceID     = taskContext.getID();
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - The Schedule ID : " + scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - The Task ID     : " + taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - The Instance ID : " + taskInstanceID);
        
        try
        {
            //check whether license is valid or not
            if (!LicenseUtil.isLicenseValid())
            {
                //pause all schedules
                SchedulerUtil.disableAllSchedules();
                // All schedules are disabled before this throw, so the run fails with the license
                // text as its audit message.
                throw new Exception(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"));
            }

            startDistibutionListGathering();            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String message = e.getMessage();
            // Falls back to the bundle's generic gathering failure text when the exception has no
            // message; the TaskExecutionException below still gets the raw message, which may be
            // null.
            if (message == null)
            taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
            else
                taskContext.setAuditStatusMessage(e.getMessage());
            throw new TaskExecutionException(e.getMessage());
        }
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - executeTask Method End...");
    }
    
    /**
     * This function performs the Distribution List Membership Gathering Process
    */
    public void startDistibutionListGathering() throws Exception
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - startDistibutionListGathering Method Begin...");
        // A key missing from the map leaves the matching field null, and that null is passed on to
        // populatedomainDetails.
        Hashtable<String, String> credentialMap = SchedulerUtil.getCredentialsMap(scheduleID);
        userName = credentialMap.get("userName");
        password = credentialMap.get("password");
        domainName = credentialMap.get("domainName");

        Long orgID = null;
        // 0 is the equality comparator
        DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
        // If the schedule or its organization has no row, orgID stays null and gathering still
        // proceeds, recording its time against a null organization id.
        if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
        {
            Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
            if(scRow != null)
            {
                // The ORG_ID value is cast to Long here and passed again uncast as the
                // Organizations criteria value.
                orgID = (Long)scRow.get("ORG_ID");
                DataObject orgDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), scRow.get("ORG_ID"), 0));
                if(orgDataObject != null && orgDataObject.size("Organizations") > 0)
                {
                    Row orgRow = orgDataObject.getFirstRow("Organizations");
                    if(orgRow != null)
                    {
                        globalCatalogServer = (String)orgRow.get("GLOBAL_CATALOG");
                    }
                }
            }
        }
        DefaultGatheringUtil dfgUtil = new DefaultGatheringUtil();
        dfgUtil.populatedomainDetails(userName, password, domainName, globalCatalogServer);
        // Runs in this thread; the collection time below is recorded only after it returns without
        // throwing.
        dfgUtil.groupMembersGathering();
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        // Subtracting the default zone's zone and daylight offsets makes the Timestamp read UTC
        // wall-clock time in that zone, e.g. at UTC-5 with no daylight saving the offset is
        // -18000000 ms and the stored time is 5 hours later.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp currentTime = new Timestamp((today.getTime()) - offset);
        // Zeroing nanos drops the milliseconds, so the stored time is in whole seconds.
        currentTime.setNanos(0);

        // This name is the key under which the collection time is stored for the organization, and
        // it differs from the one tostring returns.
        CommonUtil.setTaskCollectedTime("Distribution List Membership", orgID, currentTime);

        logger.log(Level.CONFIG, Thread.currentThread() + " DistributionList Membership Gathering Task - startDistibutionListGathering Method End");
    }
}
