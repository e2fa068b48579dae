/*
 * Task-engine job that logs a start message, asks the license-expiry alarm to send its mail, then
 * logs an end message. Any exception from the mail step is printed and swallowed, so the end
 * message is still logged and the task engine sees a normal return.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.alarm.LicenseExpiryAlarm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseExpiryTask implements Task {

	private static Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			logger.log(Level.INFO, "License Expiry Task - Starting.....");
			LicenseExpiryAlarm.triggerMail(true);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		logger.log(Level.INFO, "License Expiry Task - Ending.....");

	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
