package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Helper methods for creating and updating gathering schedules through the Scheduler.
 */
public class AdScheduler 
{
    /**
	 * This method creates a DefaultGathering schedule and starts it.
	 * @param organizationID Organization id the schedule belongs to.
	 * @param scheduleName The name of the schedule
	 * @param scheduleDescription Description of the schedule
	 * @param taskName Name of the Task given while registering the task
	 * @param scheduleTypeInput Scheduler related data, such as scheduleType, scheduleMonthOfYear,
	 *  scheduleDateOfMonth, scheduleYearOfDecade, scheduleHours, scheduleMinutes, scheduleSeconds,
	 *  timeZone and retryCount.
	 * @param gatherTaskInput Input flags for the gathering task.
	 * @throws Exception will throw the exception to the caller.
     */
	
	public static void createDefaultGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
 		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createDefaultGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//populate all the tables with given data and save the data
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		// The calendar rows are keyed by the SCHEDULE_ID of the row just returned, so this call
		// must follow populateScheduleTaskValues.
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		
		//populate the task input data object and schedule the task through scheduler interface
		DataObject taskInputDO = persistence.constructDataObject();
		Row taskInputRow = new Row("Task_Input");
		// The task input carries only the thread pool, so the task runs in the pool registered as
		// "DefaultThreadPool".
		taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
		taskInputDO.addRow(taskInputRow);
		
		// The schedule is looked up by scheduleName, so this must be the same name that was passed
		// to populateScheduleTaskValues above.
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createDefaultGatheringSchedule Method End...");
	}
	
    /**
	 * This method creates the initial DefaultGathering schedule for an organization and starts it.
	 * @param orgId Organization id the schedule belongs to.
	 */
	public static void createInitialDefaultGatheringSchedule(Long orgId)
    {
         try
         {
            Hashtable scheduleTypeInput = new Hashtable();
            scheduleTypeInput.put("scheduleType", "Run Immediately");
            Calendar currentTime = Calendar.getInstance();
            currentTime.add(Calendar.SECOND, 5);
            // Calendar.MONTH counts from zero, so March reads 2 and is stored as "3". The sum is
            // evaluated before the concatenation with "", giving "3" rather than "21".
            scheduleTypeInput.put("scheduleMonthOfYear", currentTime.get(Calendar.MONTH)+1+"");
            scheduleTypeInput.put("scheduleDateOfMonth", currentTime.get(Calendar.DAY_OF_MONTH)+"");
            // This holds the full four-digit year, despite the key name.
            scheduleTypeInput.put("scheduleYearOfDecade", currentTime.get(Calendar.YEAR)+"");
            scheduleTypeInput.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY)+"");
            scheduleTypeInput.put("scheduleMinutes", currentTime.get(Calendar.MINUTE)+"");
            // The seconds field is stored as an Integer, while the other time fields are Strings.
            // The five seconds are added to the calendar above, so at second 58 the minute moves on
            // and the value is 3.
            scheduleTypeInput.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND)));
            // Calendar.getInstance() also uses the JVM default zone, so this ID names the zone in
            // which the time fields above were read.
            String timeZone = TimeZone.getDefault().getID();
            scheduleTypeInput.put("timeZone", timeZone);
            scheduleTypeInput.put("retryCount", 5);
  
            //Running essential gathering as a one time task
   
            Hashtable gatheringTaskInput = new Hashtable();
            gatheringTaskInput.put("scheduleTypeChangedFlag", Boolean.TRUE);
            gatheringTaskInput.put("defaultCredentialsUsedFlag", Boolean.TRUE);
            gatheringTaskInput.put("credentialsChangedFlag", Boolean.TRUE);
            gatheringTaskInput.put("dataSourceType", "");
            gatheringTaskInput.put("dataSources", "");
	    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The schedule name is the localized task name plus " - " and the organization id, so
            // each organization gets its own name. For example, orgId 7 gives "<name> - 7".
            // "Essential Data Gathering" is passed as the task name given at registration.
            AdScheduler.createDefaultGatheringSchedule(orgId, rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name")+" - "+orgId, "First Time Essential data gathering", "Essential Data Gathering", scheduleTypeInput, gatheringTaskInput);
		}
		catch(Exception e)
		{
			// Failures are printed here and rethrown unchecked, so the caller can tell that
			// the schedule was not created.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method updates a DefaultGathering schedule.
	 * @param scheduleName The name of the schedule
	 * @param scheduleDescription Description of the schedule
	 * @param taskName Name of the Task given while registering the task
	 * @param scheduleTypeInput Scheduler related data, such as scheduleType, scheduleMonthOfYear,
	 *  scheduleDateOfMonth, scheduleYearOfDecade, scheduleHours, scheduleMinutes, scheduleSeconds,
	 *  timeZone and retryCount.
	 * @param gatherTaskInput Input flags for the gathering task.
	 * @throws Exception will throw the exception to the caller.
     */
	public static void updateDefaultGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateDefaultGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//get the old schedule DO
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
		
		//populate all the tables with given data and save the data
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		// Both update calls modify the same scheduleDO fetched by SCHEDULE_NAME. That object is
		// then handed to updateSchedule, so both must run before it. This call needs the
		// SCHEDULE_ID from the row returned by the previous call.
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		//update the schedule
		scheduler.updateSchedule(scheduleDO);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateDefaultGatheringSchedule Method End...");
	}
	/**
	 * This method creates a Distribution List Gathering schedule and starts it.
	 * @param organizationID Organization id the schedule belongs to.
	 * @param scheduleName The name of the schedule
	 * @param scheduleDescription Description of the schedule
	 * @param taskName Name of the Task given while registering the task
	 * @param scheduleTypeInput Scheduler related data, such as scheduleType, scheduleMonthOfYear,
	 *  scheduleDateOfMonth, scheduleYearOfDecade, scheduleHours, scheduleMinutes, scheduleSeconds,
	 *  timeZone and retryCount.
	 * @param gatherTaskInput Input flags for the gathering task.
	 * @throws Exception will throw the exception to the caller.
     */
	
	public static void createDistributionListGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
 		// The steps are the same as in createDefaultGatheringSchedule; only the log text differs.
 		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createDistributionListGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//populate all the tables with given data and save the data
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		
		//populate the task input data object and schedule the task through scheduler interface
		DataObject taskInputDO = persistence.constructDataObject();
		// This must hold the same Task_Input row as the default gathering schedule, so both
		// schedule kinds run in "DefaultThreadPool".
		Row taskInputRow = new Row("Task_Input");
		taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
		taskInputDO.addRow(taskInputRow);
		
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createDistributionListGatheringSchedule Method End...");
	}
	
/**
	 * This method updates a Distribution List Gathering schedule.
	 * @param scheduleName The name of the schedule
	 * @param scheduleDescription Description of the schedule
	 * @param taskName Name of the Task given while registering the task
	 * @param scheduleTypeInput Scheduler related data, such as scheduleType, scheduleMonthOfYear,
	 *  scheduleDateOfMonth, scheduleYearOfDecade, scheduleHours, scheduleMinutes, scheduleSeconds,
	 *  timeZone and retryCount.
	 * @param gatherTaskInput Input flags for the gathering task.
	 * @throws Exception will throw the exception to the caller.
     */
	public static void updateDistributionListGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateDistributionListGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//get the old schedule DO
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
		
		//populate all the tables with given data and save the data
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		// The same ordering as in updateDefaultGatheringSchedule applies: the schedule row is
		// updated first, then the calendar rows for its SCHEDULE_ID, and then the whole scheduleDO
		// is passed to updateSchedule.
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		//update the schedule
		scheduler.updateSchedule(scheduleDO);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateDistributionListGatheringSchedule Method End...");
	}
}
