/*
 * Runs the scheduled essential data gathering for the organization linked to a schedule. The task
 * engine constructs it, which looks up the Persistence bean, then calls executeTask, which stores
 * the schedule, task and instance ids and checks the license before calling startDefaultGathering.
 * That method reads the schedule's credentials, resolves the schedule's organization and its
 * global catalog server, fills a DefaultGatheringUtil with them, hands it to EmpUtil to gather,
 * and records the collection time for the organization. A license failure disables every schedule
 * and fails the run.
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
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.SchedulerUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultGatheringTask implements Task
{
 /**
  * Looked up once in the constructor and used by startDefaultGathering to read ScheduleInfo and
  * Organizations.
  */
 private Persistence persistence;  //Persistence object for DB operations

 /**
  * Set by executeTask and read by startDefaultGathering, so on a new instance
  * startDefaultGathering must not be called before executeTask.
  */
 private Long scheduleID = null;
 private Long taskID     = null;
 private Long taskInstanceID = null;
 private String userName;
 private String password;
 private String domainName;
 /**
  * Kept on the instance; when no schedule or organization row is found it keeps whatever an
  * earlier run stored, or null on a fresh instance.
  */
 private String globalCatalogServer;
 private static Logger logger = Logger.getLogger("GatheringLogger");
 private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * This method instantiates the essential components
     * for gathering process
     */
    public DefaultGatheringTask() throws Exception
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - Constructor Begin...");
        try
        {
            persistence = (Persistence) BeanUtil.lookup("Persistence");                   
        }
        catch (Exception e)
        {
            // The exception is printed and rethrown, so the task cannot be created without the
            // Persistence bean.
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - Constructor End...");
    }

/**
 * This function stops the task,
 * once it is kicked off
 */
public void stopTask() throws TaskExecutionException { logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - Stopped"); }

/**
 * This function is the string representation for the task
 */
public String tostring() { return "Essential Data Gathering"; }

/**
 * This function is invoked when the task is executed
 */
public void executeTask(TaskContext taskContext) throws TaskExecutionException
{
    logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - executeTask Method Begin...");

    scheduleID = taskContext.getScheduleID();
    taskID = taskContext.getTaskID();
    taskInstanceID = taskContext.getID();

    logger.log(Level.CONFIG, Thread.currentThread() + "Default Gathering Task - The Schedule ID : " + scheduleID);
    logger.log(Level.CONFIG, Thread.currentThread() + "Default Gathering Task - The Task ID     : " + taskID);
    logger.log(Level.CONFIG, Thread.currentThread() + "Default Gathering Task - The Instance ID : " + taskInstanceID);

    try
    {
        //check whether license is valid or not
        if (!LicenseUtil.isLicenseValid())
        {
            //pause all schedules
            SchedulerUtil.disableAllSchedules();
            // Schedules are disabled before the throw, so this run fails after every schedule has
            // already been disabled.
            throw new Exception(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"));
        }
        
        startDefaultGathering();
    }
    catch (Exception e)
    {
        e.printStackTrace();
        String message = e.getMessage();
        // The audit message falls back to the bundle's generic failure text when the exception has
        // no message; the rethrown TaskExecutionException still carries the raw, possibly null,
        // message.
        if (message == null)
            taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
        else
            taskContext.setAuditStatusMessage(e.getMessage());
        throw new TaskExecutionException(e.getMessage());
    }
    logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - executeTask Method End...");
}

/**
 * This function performs the Default Gathering Process
*/
public void startDefaultGathering() throws Exception
{
    logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - startDefaultGathering Method Begin...");
    Hashtable<String, String> credentialMap = SchedulerUtil.getCredentialsMap(scheduleID);
    userName = credentialMap.get("userName");
    password = credentialMap.get("password");
    domainName = credentialMap.get("domainName");

    Long orgID = null;

    // 0 is the equality comparator
    DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
    // Either lookup may find no row; orgID then stays null and the gathering below still runs,
    // with the time recorded against a null organization id.
    if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
    {
        Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
        if(scRow != null)
        {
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
    EmpUtil.getInstance().invokeDefaultGathering(dfgUtil);
    Date today = new Date();
    Calendar cal = Calendar.getInstance();
    // Calendar.getInstance uses the JVM's default zone; subtracting its zone and daylight offsets
    // makes the Timestamp, shown in that zone, read the UTC wall-clock time, e.g. at UTC+5:30 with
    // no daylight saving the offset is 19800000 ms and the stored time is 5.5 hours earlier.
    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    Timestamp currentTime = new Timestamp((today.getTime()) - offset);
    // Zeroing nanos drops the milliseconds, so the stored time has whole-second precision.
    currentTime.setNanos(0);

    // The task name string is the key under which this collection time is saved for the
    // organization.
    CommonUtil.setTaskCollectedTime("Essential Data Gathering", orgID, currentTime); 

    logger.log(Level.CONFIG, Thread.currentThread() + " Default Gathering Task - startDefaultGathering Method End");
}
}
