package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.Hashtable;
import java.util.logging.Level;

/**
 * <p>
 * This class holds the methods for creating and updating the default
 * and distribution list gathering schedules.
 * </p>
 */
public class AdScheduler
{
	/**
	 * <p>
	 * This method is used to create a new gathering(from the common Ad tables) schedule
	 * </p>
	 *
	 * @param  <code>organizationID</code> of type Long.
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void createDefaultGatheringSchedule(Long organizationID,String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createDefaultGatheringSchedule Method Begin...");

		Persistence persistence 		= 	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 	scheduler 			=	(Scheduler)BeanUtil.lookup("Scheduler");

		// Stores the schedule and returns its row; the calendar entry below is keyed by the
		// SCHEDULE_ID taken from this row, so this call must come first.
		Row 		scheduleRow 		=	ScheduleHandler.populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		DataObject 	taskInputDO 		=	persistence.constructDataObject();
		Row 		taskInputRow 		=	new Row("Task_Input");

		// Every default gathering instance runs in the pool named DefaultThreadPool.
		taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));		//default pool id
		taskInputDO.addRow(taskInputRow);

		// Registers the task against scheduleName, the same name the rows above were stored under.
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createDefaultGatheringSchedule Method End...");

	}

    /**
	 * <p>
	 * This method is used to create a  default  gathering(from the common Ad tables) schedule
	 * that runs immediately. Errors are printed, not thrown.
	 * </p>
	 *
	 * @param  <code>orgId</code> of type Long.
	 *
	 */
     public static void createInitialDefaultGatheringSchedule(Long orgId)
     {
         // Any failure, including a missing resource key, is only printed; the caller is never
         // told whether the schedule was made.
         try{
		Hashtable scheduleTypeInput	= 	new Hashtable();

        scheduleTypeInput.put("scheduleType","Run Immediately");
        
        java.util.Calendar currentTime = java.util.Calendar.getInstance();
        currentTime.add(java.util.Calendar.SECOND, 5);
        // Calendar.MONTH counts from zero, so one is added: January is stored as "1", December as
        // "12".
        scheduleTypeInput.put("scheduleMonthOfYear",""+(currentTime.get(java.util.Calendar.MONTH)+1));
		scheduleTypeInput.put("scheduleDateOfMonth",""+currentTime.get(java.util.Calendar.DAY_OF_MONTH));
		// Holds the full Calendar.YEAR value.
		scheduleTypeInput.put("scheduleYearOfDecade",""+currentTime.get(java.util.Calendar.YEAR));
		scheduleTypeInput.put("scheduleHours",""+currentTime.get(java.util.Calendar.HOUR_OF_DAY));
		scheduleTypeInput.put("scheduleMinutes",""+currentTime.get(java.util.Calendar.MINUTE));
		// Start five seconds after now, e.g. 10:15:30 is stored as second 35. Unlike the string
		// fields above, this value is an Integer.
		scheduleTypeInput.put("scheduleSeconds", new Integer(currentTime.get(java.util.Calendar.SECOND)));

        // Calendar.getInstance() uses this same default zone, so the ID names the zone the fields
        // above were read in.
        String timeZone = java.util.TimeZone.getDefault().getID();


        scheduleTypeInput.put("timeZone",timeZone);

		scheduleTypeInput.put("retryCount",5);

	    Hashtable gatheringTaskInput=new Hashtable();
        
		gatheringTaskInput.put("scheduleTypeChangedFlag",Boolean.TRUE);
		gatheringTaskInput.put("defaultCredentialsUsedFlag",Boolean.TRUE);
		gatheringTaskInput.put("credentialsChangedFlag",Boolean.TRUE);
		gatheringTaskInput.put("dataSourceType", "");
		gatheringTaskInput.put("dataSources","");


		// The name is a localized label plus the org ID, e.g. org 7 gives "<label> - 7", so each
		// organization gets its own first schedule.
		createDefaultGatheringSchedule(orgId, ScheduleHandler.rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name") +" - "+         orgId, "First Time Essential data gathering", "Essential Data Gathering", scheduleTypeInput,gatheringTaskInput);
	        }catch(Exception e){ e.printStackTrace();}


     }

	/**
	 * <p>
	 * This method is used to update an existing gathering(from the common Ad tables) schedule
	 * </p>
	 *
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void updateDefaultGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateDefaultGatheringSchedule Method Begin...");

		Persistence 	persistence 	=	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 		scheduler 		=	(Scheduler)BeanUtil.lookup("Scheduler");

		// The schedule is found by name only, so scheduleName must match the name given at
		// creation.
		DataObject 		scheduleDO 		=	persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));

		// Both helpers edit rows inside scheduleDO, and the scheduler is handed that same object
		// afterwards, so this order must stay.
		Row 			scheduleRow 	=	ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		// Update scheduler
		scheduler.updateSchedule(scheduleDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateDefaultGatheringSchedule Method End...");
	}


	/**
	 * <p>
	 * This method is used to create a new distribution list gathering schedule
	 * </p>
	 *
	 * @param  <code>organizationID</code> of type Long.
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void createDistributionListGatheringSchedule(Long organizationID,String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createDistributionListGatheringSchedule Method Begin...");

		Persistence persistence 		= 	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 	scheduler 			=	(Scheduler)BeanUtil.lookup("Scheduler");

		Row 		scheduleRow 		=	ScheduleHandler.populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		// Same steps as the default create; only the names and inputs passed in differ.
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		DataObject 	taskInputDO 		=	persistence.constructDataObject();
		Row 		taskInputRow 		=	new Row("Task_Input");

		taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));		//default pool id
		taskInputDO.addRow(taskInputRow);

		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createDistributionListGatheringSchedule Method End...");
	}

	/**
	 * This method is used to update an existing distribution list gathering schedule.
	 */
	public static void updateDistributionListGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateDistributionListGatheringSchedule Method Begin...");

		Persistence 	persistence 	=	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 		scheduler 		=	(Scheduler)BeanUtil.lookup("Scheduler");

		// Same lookup by name as the default update; the rows are edited in place before the
		// scheduler sees them.
		DataObject 		scheduleDO 		=	persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));

		Row 			scheduleRow 	=	ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		// Update scheduler
		scheduler.updateSchedule(scheduleDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateDistributionListGatheringSchedule Method End...");
	}



}
