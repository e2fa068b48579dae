/*
 * Sets and reads the admin status of scheduled tasks and checks several schedule conditions in the
 * task engine tables. Enabling and disabling go through setStatus, which finds the first
 * Scheduled_Task row for a schedule and passes its TASK_ID with status 3 or 4 to the Scheduler;
 * disableAllSchedules and enableDefaultSchedules loop over Schedule or OrgScheduleInfo rows into
 * these methods. The remaining methods are lookups: whether a schedule name exists, whether the
 * mailbox or public folder content tasks have both a scheduled task and an input, and whether a
 * one-time schedule is an organization's default. checkForDefaultGatheringScheduleCreation first
 * runs deleteRunImmediatelySchedules and then recreates default gathering schedules for matching
 * organizations. The three status methods are static synchronized, so they share one lock on the
 * class.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Iterator;
import java.util.logging.Level;

public class ScheduleStatus {

	/**
	 * Passes status 4, the value enableSchedule does not use.
	 */
	public static synchronized void disableSchedule(Long scheduleID) throws Exception{
		setStatus(scheduleID,4);
	}

	/**
	 * With no Scheduled_Task row for the schedule, nothing is changed and no exception is raised;
	 * with several rows, only the first row's TASK_ID is used.
	 */
	private static synchronized void setStatus(Long scheduleID,Integer status) throws Exception{
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleID,0));

		if(scheduledTaskDataObject.size("Scheduled_Task") > 0){
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			scheduler.setScheduledTaskAdminStatus(scheduleID , (Long) row.get("TASK_ID"),status);
		}
	}

	/**
	 * Passes status 3, the same value getEnableDisableScheduleStatus returns when no row exists.
	 */
	public static synchronized void enableSchedule(Long scheduleID) throws Exception {
		setStatus(scheduleID,3);
	}

	/**
	 * Reads ADMIN_STATUS from the first Scheduled_Task row and defaults to 3 when there is none. A
	 * null ADMIN_STATUS fails when it is unboxed to int. This method does not take the class lock.
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception{

		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		int enableDisableValue = 3;

		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleID,0));

		if(scheduledTaskDataObject.size("Scheduled_Task") > 0){
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
			enableDisableValue = (Integer) row.get("ADMIN_STATUS"); 
		}	
		return enableDisableValue;
	}

	/**
	 * Disable all the schedules
	 * @throws Exception
	 */

	public static void disableAllSchedules() throws Exception{
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  disableAllSchedules Method Begin...");

		Persistence persistence = CommonUtil.getPersistence();

		// A null criteria fetches every Schedule row.
		DataObject scheduleDataObject = persistence.get("Schedule",(Criteria) null);

		Iterator<Row> scheduleRows = scheduleDataObject.getRows("Schedule");
		while(scheduleRows.hasNext()){
			Row scheduleRow = scheduleRows.next();
			// Schedules without a Scheduled_Task row are skipped by setStatus; an exception stops
			// the loop and leaves later schedules unchanged.
			disableSchedule((Long) scheduleRow.get("SCHEDULE_ID"));
		}
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  disableAllSchedules Method End...");
	}

	/**
	 * Enable the default schedule of every organization
	 * @throws Exception
	 */

	public static void enableDefaultSchedules() throws Exception{

		Persistence persistence = CommonUtil.getPersistence();

		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria) null);
		Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");

		while(rowIterator.hasNext()){
			Row row = rowIterator.next();
			Long defaultScheduleID = (Long) row.get("DEFAULT_SCHEDULE_ID");
			// Each OrgScheduleInfo row enables that organization's default schedule, one call per
			// row.
			enableSchedule(defaultScheduleID);
		}
	}

	/**
	 * To check whether given schedule name exists or not
	 * @param scheduleName
	 * @return
	 * @throws Exception
	 */

	public static boolean checkIfScheduleNameExists(String scheduleName) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		boolean scheduleNameExitstFlag = true;
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

		DataObject scheduleDataObject = persistence.get("Schedule", new Criteria( Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0,false));
		// Returns true when at least one Schedule row matches the name.
		if(scheduleDataObject.size("Schedule") > 0) {
			scheduleNameExitstFlag = true;
		}else{
			scheduleNameExitstFlag = false;
		}
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " scheduleNameExitstFlag : "+scheduleNameExitstFlag);
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		return scheduleNameExitstFlag;
	}

	/**
	 * Recreates the default gathering schedule for organizations whose essential data gathering never completed
	 * @return true if at least one default gathering schedule was created
	 */

	public static boolean checkForDefaultGatheringScheduleCreation() {

		// Stays false when no row matches or when the search throws; exceptions are printed, not
		// rethrown.
		boolean defaultGatheringScheduleCreatedNow = false;
		try{
			// Finished one-time schedules are deleted before any default schedule is recreated.
			// A failure in this cleanup is logged and the recreation still goes ahead.
			try{
				deleteRunImmediatelySchedules();
			}catch(Exception cleanupException){
				ScheduleHandler.logger.log(Level.SEVERE, Thread.currentThread() + " deleteRunImmediatelySchedules failed", cleanupException);
			}
			// The query combines three conditions: the "Essential Data Gathering" task name, a
			// collected time equal to TimeUtil's default UTC time, and a comparison of RETRY_COUNT
			// with 5.
			Criteria taskNameCheck = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), "Essential Data Gathering" , 0);
			Criteria collectedTimeCheck = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_COLLECTED_TIME"), TimeUtil.getDefaultTime("UTC"), 0);
			Criteria retryCountCheck  = new Criteria(Column.getColumn("TaskCollectedTime", "RETRY_COUNT"), 5, 7);
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCheck.and(retryCountCheck).and(collectedTimeCheck));
			Iterator<Row> taskCollectedRows = taskCollectedTimeDO.getRows("TaskCollectedTime");
			while(taskCollectedRows.hasNext()){
				Row r = taskCollectedRows.next();
				Long orgId = (Long)r.get("ORG_ID");
				// The aborted status is written before the new default schedule is created. An
				// exception for one organization ends the loop through the outer catch; the flag
				// still reports true if an earlier organization succeeded.
				TaskGatheringStatus.updateAbortedStatus(orgId,"Essential Data Gathering");
				AdScheduler.createInitialDefaultGatheringSchedule(orgId);
				defaultGatheringScheduleCreatedNow = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return defaultGatheringScheduleCreatedNow;
	}

	/**
	 * Checks whether MailBox Content Gathering Exists or Not?
	 * @return
	 * @throws Exception
	 */
	public static boolean checkIfMailboxContentGatheringExists() throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method Begin...");

		boolean mailboxContentExists = false;

		Persistence persistence = CommonUtil.getPersistence();

		// Only the first task row matching "Mailbox Content" is examined, even if the query
		// returns more.
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "Mailbox Content",2));

		Iterator<Row> taskRowIterator = tasksDataObject.getRows("TaskEngine_Task");

		if(taskRowIterator.hasNext()){
			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskID,0));
			DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskID,0));
			// Both a Scheduled_Task row and a Task_Input row must exist for the task; either alone
			// gives false.
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0 && taskInputDataObject.size("Task_Input") > 0){
				mailboxContentExists = true;
			}
		}
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  mailboxContentExists : "+mailboxContentExists);
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method End...");
		return mailboxContentExists;
	}

	public static void deleteRunImmediatelySchedules() throws Exception{ 

		Persistence persistence = CommonUtil.getPersistence();
		// Each Calendar row whose REPEAT_FREQUENCY is "None" goes through two independent checks,
		// and either one can delete its schedule.
		DataObject dataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar","REPEAT_FREQUENCY"),"None",0));

		Iterator<Row> calendarRows = dataObject.getRows("Calendar");

		while(calendarRows.hasNext()){
			Row calendarRow = calendarRows.next();
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),0));
			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			// Only the first audit row is checked; a status of FAILURE or SUCCESS in any letter
			// case deletes the schedule. Exceptions from this delete, or a null status, leave the
			// method.
			if(scheduleAuditRows.hasNext()){
				Row scheduleAuditRow = scheduleAuditRows.next();
				if(((String) scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE") || ((String) scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS")){
					ScheduleHandler.deleteSchedule((Long) calendarRow.get("SCHEDULE_ID"));
				}
			}
			// Runs whatever the audit check decided; a first Task_Input row with a null
			// SCHEDULE_TIME deletes the schedule, and a failure there is printed so the loop
			// continues.
			DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),0));
			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");
			if(taskInputRows.hasNext()){
				Row taskInputRow = taskInputRows.next();
				if(taskInputRow.get("SCHEDULE_TIME") == null) {
					try {
						ScheduleHandler.deleteSchedule((Long) calendarRow.get("SCHEDULE_ID"));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Checks whether public folder Content Gathering Exists or Not?
	 * @return
	 * @throws Exception
	 */
	public static boolean checkIfPublicContentGatheringExists() throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  checkIfPublicContentGatheringExists Method Begin...");

		boolean publicFolderContentExists = false;

		Persistence persistence = CommonUtil.getPersistence();

		// Same check as the mailbox method, using the "Public Folder Content" task name.
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "Public Folder Content",2));

		Iterator<Row> taskRowIterator = tasksDataObject.getRows("TaskEngine_Task");

		if(taskRowIterator.hasNext()){
			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskID,0));
			DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskID,0));
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0 && taskInputDataObject.size("Task_Input") > 0){
				publicFolderContentExists = true;
			}
		}
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  publicFolderContentExists : "+publicFolderContentExists);
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + "  checkIfPublicContentGatheringExists Method End...");
		return publicFolderContentExists;
	}

	/**
	 * Checks whether the given one-time schedule is the organization's default schedule
	 * @param orgID
	 * @param scheduleID
	 * @param scheduleType
	 * @return
	 * @throws Exception
	 */

	public static boolean isDefaultEssentialDataGathering(Long orgID, Long scheduleID, String scheduleType) throws Exception{

		boolean isdefaultGathering = false;

		Persistence persistence = CommonUtil.getPersistence();

		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",new Criteria(Column.getColumn("OrgScheduleInfo", "ORG_ID"), orgID,0));
		if(orgScheduleInfoDO.size("OrgScheduleInfo") > 0){
			Row row = orgScheduleInfoDO.getFirstRow("OrgScheduleInfo");

			Long defaultScheduleID = (Long) row.get("DEFAULT_SCHEDULE_ID");
			// For example, default ID 42 with scheduleID 42 and type "run immediately" gives true;
			// any other type or ID gives false. A null scheduleType throws only when the
			// organization row exists.
			if((scheduleType.equalsIgnoreCase("Only Once") || scheduleType.equalsIgnoreCase("Run Immediately")) && defaultScheduleID != null && defaultScheduleID.equals(scheduleID)){
				isdefaultGathering = true;
			}
		}
		return isdefaultGathering;
	}

}
