/*
 * Static helpers that read and change scheduling records through the Persistence bean and the task
 * engine's Scheduler. Enable and disable go through setStatus, which maps a schedule ID to its
 * task ID via Scheduled_Task and sets the admin status. The bulk methods loop over Schedule or
 * OrgScheduleInfo rows and call those per schedule, each call taking the class lock on its own.
 * Other methods look up schedules by name, test whether content-gathering tasks are scheduled,
 * validate a storage folder, and delete finished one-off schedules before recreating default
 * gathering schedules for orgs still on the default collected time.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class ScheduleStatus
{
	/**
	 * Admin status codes passed to the Scheduler and compared with the ADMIN_STATUS column;
	 * getEnableDisableScheduleStatus falls back to ADMIN_STATUS_ENABLE when a schedule has no task
	 * row.
	 */
	public static final int ADMIN_STATUS_ENABLE = 3;
	public static final int ADMIN_STATUS_DISABLE = 4;
	
	/**
	 * Disables the Schedule in TaskEngine by setting admin status as Disable
	 * @param scheduleID
	 * @throws Exception
	 */
	public static synchronized void disableSchedule(Long scheduleID) throws Exception
	{
		setStatus(scheduleID, ADMIN_STATUS_DISABLE);
	}

	/**
	 * Sets Status for Schedule in TaskEngine
	 * @param scheduleID
	 * @param status
	 */
	private static synchronized void setStatus(Long scheduleID, Integer status) throws Exception
	{			
		// Both beans are looked up on every call rather than cached in fields.
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
					
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		
		// A schedule with no Scheduled_Task row is skipped silently, so enabling or disabling an
		// unknown ID neither fails nor changes anything.
		if(scheduledTaskDataObject.size("Scheduled_Task") > 0)
		{
			// Only the first mapped task is updated; if a schedule is linked to several tasks, the
			// others keep their status.
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");			
				
			scheduler.setScheduledTaskAdminStatus(scheduleID, (Long)row.get("TASK_ID"), status);						
		}
	}
		
	/**
	 * Enables the Schedule in TaskEngine by setting admin status as Enable
	 * @param scheduleID
	 * @throws Exception
	 */
	public static synchronized void enableSchedule(Long scheduleID) throws Exception
	{
		setStatus(scheduleID, ADMIN_STATUS_ENABLE);
	}
	
	
	/**
	 * Gets the Enable/Disable Status for Schedule
	 * @param scheduleID
	 * @return
	 */
	public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception
	{						
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		// Default used when no Scheduled_Task row exists, so a schedule unknown to the task engine
		// reads as enabled (3).
		int enableDisableValue = ADMIN_STATUS_ENABLE;
				
		DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
				
		if(scheduledTaskDataObject.size("Scheduled_Task") > 0)
		{
			Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
				
			// The stored value is returned as is, so callers compare it with ADMIN_STATUS_ENABLE
			// (3) or ADMIN_STATUS_DISABLE (4).
			enableDisableValue = (Integer)row.get("ADMIN_STATUS");
		}
						
		
		return enableDisableValue;
	}
	
	
	/**
	 * Disables all the schedules
	 * @throws Exception
	 */
	public static void disableAllSchedules() throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method Begin...");
															
		Persistence persistence = CommonUtil.getPersistence();
				
		// A null criteria fetches every Schedule row.
		DataObject scheduleDataObject = persistence.get("Schedule", (Criteria)null);
		Iterator<Row> scheduleRows = scheduleDataObject.getRows("Schedule");
			
		while (scheduleRows.hasNext()) 
		{
			Row scheduleRow = scheduleRows.next();
			// Each disable takes the class lock separately, so the loop is not atomic; an
			// exception ends the loop with the earlier schedules already disabled.
			disableSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
		}		
					
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method End...");		
	}
		
	
	/**
	 * Enable the Default Schedules
	 * @throws Exception
	 */
	public static void enableDefaultSchedules() throws Exception
	{		
		Persistence persistence = CommonUtil.getPersistence();
								
		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo", (Criteria)null);
						
		Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
							
		while (rowIterator.hasNext()) 
		{					
			Row row = rowIterator.next();					
										
			// One enable call per OrgScheduleInfo row; an exception stops the remaining rows from
			// being enabled.
			Long defaultScheduleID = (Long)row.get("DEFAULT_SCHEDULE_ID");
						
			enableSchedule(defaultScheduleID);			
		}		
	}
	
	
	/**
	 * Checks if Schedule Name exists already
	 * @param scheduleName
	 * @return
	 */
	public static boolean checkIfScheduleNameExists(String scheduleName) throws Exception
	{	
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		
		// The initial true is always overwritten by one of the two branches below.
		boolean scheduleNameExitstFlag = true;
		
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
					
		// Same criteria, including the trailing false flag, as getScheduleID, so both methods
		// agree on which names match.
		DataObject scheduleDataObject = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL,false));
							
		if(scheduleDataObject.size("Schedule") > 0)
		{
			scheduleNameExitstFlag = true;
		}
		else
		{
			scheduleNameExitstFlag = false;
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " scheduleNameExitstFlag : " + scheduleNameExitstFlag);
				
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		
		return scheduleNameExitstFlag;
	}
	
	
	/**
	 * Gets the Schedule ID
	 * @param scheduleName
	 * @return
	 */
	public static Long getScheduleID(String scheduleName) throws Exception
	{	
		// 0L, not null, comes back when no schedule has this name, so callers must test for 0.
		Long scheduleID = 0L;  
		
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
					
		DataObject scheduleDataObject = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL,false));
						
		if( null != scheduleDataObject && scheduleDataObject.size("Schedule") > 0)
		{
			Row scheduleRow =scheduleDataObject.getFirstRow("Schedule");
			
			// If several rows match the name, only the first row's ID is returned.
			scheduleID =(Long)scheduleRow.get("SCHEDULE_ID");			
		}
						
		return scheduleID;
	}
	
	/**
	 * 
	 * This method is used to check whether the storage path is correct or not
	 * 
	 * @param loginId
	 * @param storagePath
	 * @return
	 */
	public static JSONObject checkStoragePath(Long loginId, String storagePath)
	{		
		// The response carries exactly one key: sSTATUS set to "success", or eSTATUS holding a
		// message key that names the reason for rejection.
		JSONObject checkStoragePathResponse = new JSONObject();
		
		try
		{	
			File file;	    	    
	    	    		
			// A malformed path string makes Paths.get throw, which lands in the catch below and is
			// reported as invalid.
			Path path = Paths.get(storagePath);
	    	    		
			file = new File(storagePath);
			// mkdir creates only the last path element, so a missing parent folder gives the
			// invalid result; a folder it does create stays even if a later check rejects the
			// path.
			if(file.exists() || file.mkdir())
			{
				if(Files.isReadable(path) && Files.isWritable(path))
				{					
					// Checked before the UNC branch, so a folder under the server's webapps
					// directory is refused even for the default admin.
					if(isWithinWebapps(file))
					{
						checkStoragePathResponse.put("eSTATUS", "erp_admin_taskScheduling_schedule_storage_path_restrict");
					}
					else if(storagePath.startsWith("\\\\"))
					{
						String loginName = UserHandler.getLoginName(loginId);
						
						// Only a non-domain login named "admin", compared ignoring case, may use a
						// network path; any other user gets the restriction key.
						if(loginName.equalsIgnoreCase("admin") && !UserHandler.isDomainUser(loginId))
						{
							checkStoragePathResponse.put("sSTATUS","success");					
						}
						else
						{
							checkStoragePathResponse.put("eSTATUS", "erp_admin_taskScheduling_schedule_storage_path_restrict_without_default_admin");
						}			
					}
					else
					{
						checkStoragePathResponse.put("sSTATUS", "success");	
					}							
				}
				else
				{
					checkStoragePathResponse.put("eSTATUS", "erp_admin_taskScheduling_schedule_storage_path_read_or_write_permission");					
				}				
			}
			else
			{
				checkStoragePathResponse.put("eSTATUS", "erp_admin_taskScheduling_schedule_storage_path_invalid");		
			}					    	    	      
	    	}
	    	catch(Exception e)
	    	{
	    		// Every exception, including those from UserHandler lookups or the canonical-path
	    		// resolution, is reported as an invalid path.
	    		checkStoragePathResponse.put("eSTATUS", "erp_admin_taskScheduling_schedule_storage_path_invalid");
	    		
	    		e.printStackTrace();
	    	}
	    	
	    	return checkStoragePathResponse;
	}
	
	private static boolean isWithinWebapps(File file) throws IOException
	{
		// If the server.dir property is unset, the File constructor treats "webapps" as a path
		// relative to the working directory.
		Path webappsPath = new File(System.getProperty("server.dir"), "webapps").getCanonicalFile().toPath();
		
		// Canonical paths resolve ".." and links, so server.dir/logs/../webapps/x is still caught;
		// Path.startsWith compares whole name elements, so a sibling folder named webapps2 does
		// not match.
		return file.getCanonicalFile().toPath().startsWith(webappsPath);
	}
	
	
	/**
	 * This method is used to check Whether GDS failed schedules exist if so delete Run immediately
	 * schedules and create default gathering schedule
	 * 
	 * @return
	 */
	public static boolean checkForDefaultGatheringScheduleCreation()
	{		
		boolean isDefaultGatheringCreated = false;
		
		// Run-immediately schedules are cleared first. A failure there is logged and the org scan
		// still goes ahead.
		try
		{		
			//delete initial run immediately schedules if exists and completed or ended(failure or success) 			
			try
			{
				deleteRunImmediatelySchedules();
			}
			catch(Exception cleanupException)
			{
				ScheduleHandler.logger.log(Level.SEVERE, Thread.currentThread() + " deleteRunImmediatelySchedules failed", cleanupException);
			}
			
			// The three criteria pick orgs whose essential gathering row still holds the UTC
			// default time and has fewer than five retries; a row with RETRY_COUNT 4 is picked,
			// one with 5 is not.
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), "Essential Data Gathering", QueryConstants.EQUAL);				
		    
	    	Criteria taskCollectedTimeCriteria = new Criteria(Column.getColumn("TaskCollectedTime","TASK_COLLECTED_TIME"), TimeUtil.getDefaultTime("UTC"),QueryConstants.EQUAL);
	    					
			Criteria retryCountCriteria = new Criteria(Column.getColumn("TaskCollectedTime","RETRY_COUNT"), 5, QueryConstants.LESS_THAN);					   
	    						
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(retryCountCriteria).and(taskCollectedTimeCriteria));
			
			Iterator<Row> taskCollectedRows = taskCollectedTimeDO.getRows("TaskCollectedTime");
						
			while(taskCollectedRows.hasNext())
			{
					Row r = taskCollectedRows.next();
										
					//update as abort for all such tasks
					Long orgId = (Long)r.get("ORG_ID");
					
					// The aborted status is recorded before the schedule is created and stays even
					// if creation then fails.
					TaskGatheringStatus.updateAbortedStatus(orgId, "Essential Data Gathering");
										
					//creating Default gathering schedule
					// A failure for one org is printed and the next org is still handled.
					try
					{
						// Only RuntimeException is caught per org; any other exception escapes to
						// the outer catch and ends the loop for the remaining orgs.
						AdScheduler.createInitialDefaultGatheringSchedule(orgId);
						// The result is true once at least one org gets its schedule, even if
						// later orgs fail.
						isDefaultGatheringCreated = true;
					}
					catch(RuntimeException e)
					{
						e.printStackTrace();
					}
			}					
					
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isDefaultGatheringCreated;
	}
	
	/**
	 * Checks whether Mailbox Content Gathering Schedule exists already
	 * return
	 * @throws Exception 
	 */
	public static boolean checkIfMailboxContentGatheringExists() throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method Begin...");
			
		boolean mailboxContentExists = false;
		
		Persistence persistence = CommonUtil.getPersistence();
					
		//Check if "Mailbox Content" Task exists in Task Engine table
		DataObject tasksDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),"Mailbox Content", QueryConstants.LIKE));
		
		Iterator<Row> taskRowIterator = tasksDataObject.getRows("TaskEngine_Task");
		
		if(taskRowIterator.hasNext())
		{
			Row taskRow = taskRowIterator.next();
		
			Long taskID = (Long)taskRow.get("TASK_ID");
		
			//Check whether it is associated with Schedules
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
		
			//Get Task Input details
			DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskID, QueryConstants.EQUAL));
		
			// Both a schedule link and task input must exist; a task with only one of them counts
			// as absent.
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0 && taskInputDataObject.size("Task_Input") > 0)
			{
				mailboxContentExists = true;			
			}
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  mailboxContentExists : " + mailboxContentExists);
					
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method End...");
				
		return mailboxContentExists;
	}
	
	public static void deleteRunImmediatelySchedules()throws Exception{
			
			Persistence persistence=CommonUtil.getPersistence();
			
			// Calendars with REPEAT_FREQUENCY "None" are the one-off schedules this cleanup
			// targets.
			DataObject dataObject =persistence.get("Calendar", new Criteria(Column.getColumn("Calendar","REPEAT_FREQUENCY"),"None",QueryConstants.EQUAL));
			
			Iterator<Row>calendarRows=dataObject.getRows("Calendar");
			
			while(calendarRows.hasNext()){
				
				Row calendarRow=calendarRows.next();
				
				DataObject scheduleAuditDataObject=persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));
				
				Iterator<Row>scheduleAuditRows=scheduleAuditDataObject.getRows("Schedule_Audit");
				
				// Only the first audit row of each schedule is inspected.
				if(scheduleAuditRows.hasNext()){
					
					Row scheduleAuditRow=scheduleAuditRows.next();
					
					// A schedule whose audited run ended in FAILURE or SUCCESS, compared ignoring
					// case, is deleted unless its task is ReportScheduling; an exception from this
					// delete propagates and stops the whole loop.
					if(((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE")||((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS")){
					
						if(!((String)scheduleAuditRow.get("TASK_NAME")).equalsIgnoreCase("ReportScheduling"))
						ScheduleHandler.deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
					}
				}
				
				// This second check runs for every one-off calendar, even one already deleted
				// above.
				DataObject taskInputDataObject=persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));
				
				Iterator<Row>taskInputRows=taskInputDataObject.getRows("Task_Input");
				
				if(taskInputRows.hasNext()){
					
					Row taskInputRow=taskInputRows.next();
					
					// A schedule whose first Task_Input row has no SCHEDULE_TIME is deleted
					// regardless of its audit state.
					if(taskInputRow.get("SCHEDULE_TIME")==null){
						
						try {
							ScheduleHandler.deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
							
						} catch (Exception e) {
							
							// Unlike the delete above, failures here are only printed and the next
							// calendar is still processed.
							e.printStackTrace();
						}
						
					}
				}
							
			}
	}
	
	/**
	 * Checks whether Public Folder Content Gathering Schedule exists already
	 * return
	 */
	public static boolean checkIfPublicContentGatheringExists() throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfPublicContentGatheringExists Method Begin...");
		
		boolean publicFolderContentExists = false;
		
		Persistence persistence = CommonUtil.getPersistence();
		
		//Check if "Public Folder Content" Task exists in Task Engine table
		DataObject tasksDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),"Public Folder Content", QueryConstants.LIKE));
		
		Iterator<Row> taskRowIterator = tasksDataObject.getRows("TaskEngine_Task");
		
		if(taskRowIterator.hasNext())
		{
			Row taskRow = taskRowIterator.next();
		
			Long taskID = (Long)taskRow.get("TASK_ID");
		
			//Check whether it is associated with Schedules
			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
		
			//Get Task Input details
			DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskID, QueryConstants.EQUAL));
		
			if(scheduledTaskDataObject.size("Scheduled_Task") > 0 && taskInputDataObject.size("Task_Input") > 0)
			{
				publicFolderContentExists = true;			
			}
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  publicFolderContentExists : " + publicFolderContentExists);
					
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfPublicContentGatheringExists Method End...");
				
		return publicFolderContentExists;
	}
	
	/**
	 * This method is used to check whether it is Initial Essential Data Gathering schedule or not
	 * @param orgID
	 * @param scheduleID
	 * @return
	 * @throws Exception 
	 */
	public static boolean isDefaultEssentialDataGathering(Long orgID,Long scheduleID,String scheduleType) throws Exception
	{
		boolean isdefaultGathering = false;
		
		Persistence persistence=CommonUtil.getPersistence();
		
		//check whether the gathering is initial
		DataObject orgScheduleInfoDO=persistence.get("OrgScheduleInfo", new Criteria(Column.getColumn("OrgScheduleInfo", "ORG_ID"),orgID, QueryConstants.EQUAL));
						
		// An org with no OrgScheduleInfo row always yields false.
		if( orgScheduleInfoDO.size("OrgScheduleInfo") > 0)
		{
			Row row=orgScheduleInfoDO.getFirstRow("OrgScheduleInfo");
									
			Long defaultScheduleID= (Long)row.get("DEFAULT_SCHEDULE_ID");					
					
			// True only for a one-off type ("Only Once" or "Run Immediately", ignoring case) whose
			// ID equals the org's default schedule: with default 101, scheduleID 101 and type "run
			// immediately" gives true, while type "Daily" or scheduleID 102 gives false.
			if((scheduleType.equalsIgnoreCase("Only Once") || scheduleType.equalsIgnoreCase("Run Immediately")) && defaultScheduleID != null && defaultScheduleID.equals(scheduleID))
			{
				isdefaultGathering = true;					
			}						
		}
						
		return isdefaultGathering;
	}
}
