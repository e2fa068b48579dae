/*
 * Scheduled check that mails a security alert while the mandatory security settings are not
 * configured. executeTask only logs the schedule, task and instance IDs from the context. It then
 * delegates to securityHardeningMailAlerts, which reads the
 * IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED flag from the security hardening handler.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityAlerts implements Task
{
    private static Logger logger = Logger.getLogger("ERPLogger");
	
	public String tostring()
	{
		return new String("Security Alert Task");
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		Long scheduleID = taskContext.getScheduleID();
		Long taskID = taskContext.getTaskID();
		Long taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - The Schedule ID : " +scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - The Task ID     : " +taskID);
		logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - The Instance ID : " +taskInstanceID);
		securityHardeningMailAlerts();
	}

	private void securityHardeningMailAlerts()
	{
		try
		{
			logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - securityHardeningMailAlerts Start...");
			// While the flag is false, each run of the schedule sends another mail, and once it is
			// true nothing is sent. Any exception from reading the settings or sending the mail is
			// printed and swallowed, so executeTask completes normally and no
			// TaskExecutionException reaches the scheduler.
			boolean isMandatoryConfigured = SecurityHardeningHandler.getSecuritySettings().getBoolean("IS_MANDATORY_SECURITY_SETTINGS_CONFIGURED");
			if(!isMandatoryConfigured)
			{
				SecurityHardeningHandler.sendSecurityAlertMail();
			}
			logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - securityHardeningMailAlerts End...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread() +" Security Alert Task - Stopped");
	}
}
