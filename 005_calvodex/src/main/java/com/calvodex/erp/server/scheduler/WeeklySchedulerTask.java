/*
 * Runs weekly. It sends a license-expiry alert mail when mail settings exist and the
 * IS_LICENSE_EXPIRY parameter is "true", and then stores the current audit license status in the
 * IS_AUDIT_ENABLED_LICENSE parameter.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WeeklySchedulerTask implements Task
{
		private static Logger logger = Logger.getLogger("ERPLogger");
		
		/**
		 * Taken from the task context on each run and used only for logging.
		 */
		private Long scheduleID = null, taskID = null, taskInstanceID = null;

		public void stopTask() throws TaskExecutionException
		{
				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - Stopped");
		}

		public String tostring()
		{
				
				return(new String("WeeklySchedulerTask"));
		}

		public void executeTask(TaskContext taskContext) throws TaskExecutionException
		{
				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - executeTask Method Begin...");
				scheduleID = taskContext.getScheduleID();
				taskID = taskContext.getTaskID();
				taskInstanceID = taskContext.getID();
				
				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Schedule ID : " + scheduleID);
				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Task ID     : " + taskID);
				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - The Instance ID : " + taskInstanceID);

				try
				{
						// Both conditions must hold before mail is sent: the mail settings must
						// not be empty, and the parameter must equal "true" in any case.
						JSONObject serverProps = MailHandler.getMailSettings();
						String isLicenseExpiry =  CommonUtil.getSymParameter("IS_LICENSE_EXPIRY");
					    if (serverProps.length() != 0 && isLicenseExpiry.equalsIgnoreCase("true")){
							LicenseUtil.sendLicenseExpiryAlert(serverProps);

						}
						else{
							logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask mail server not configured to notify");
						}
						//Sets the Audit Status License 
						CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE",String.valueOf(LicenseUtil.getAuditLicenseStatus()));
				}
				catch(Exception e)
				{
						// Exceptions are printed and swallowed, so the scheduler never sees this
						// task fail.
						e.printStackTrace();
				}

				logger.log(Level.INFO, Thread.currentThread() + " WeeklySchedulerTask - executeTask Method End...");
		}	

}
