/*
 * Weekly scheduled task that refreshes the stored audit license flag. It records the schedule,
 * task and instance IDs from the context in fields and logs them. It then writes the current audit
 * license status from LicenseUtil into the IS_AUDIT_ENABLED_LICENSE parameter as text.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WeeklySchedulerTask implements Task
{
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * These fields are overwritten on each executeTask call and are only used for logging here.
	 */
	private Long scheduleID, taskID, taskInstanceID;
	
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - Stopped");
	}
	
	public String tostring()
	{
		return new String("WeeklySchedulerTask");
	}
	
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - executeTask Method Begin...");
		
		/*
		 * Set the Schedule ID, Task ID and Task Instance ID, so that these
		 * informations can be accessed by other methods
		 */
		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		
		// Log Schedule ID, Task ID and Task Instance ID
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Schedule ID : " + this.scheduleID);
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Task ID     : " + this.taskID);
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Instance ID : " + this.taskInstanceID);
		
		try
		{
			// String.valueOf turns the status into its text form before it is stored. Any failure
			// in reading or storing is printed, and the task still ends normally without a
			// TaskExecutionException.
			CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", String.valueOf(LicenseUtil.getAuditLicenseStatus()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - executeTask Method End...");
	}
}
