/*
 * Runs an audit schedule through AuditHandler in one of two ways: from the task engine, using the
 * schedule id in the task context, or on demand through runNow. The scheduled path logs start and
 * end times and swallows errors. The on-demand path prints the error and rethrows it to the
 * caller.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.audit.AuditHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Office365AuditTask implements Task {
	
	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}",
				new Object[]{System.currentTimeMillis()});
		try {
			Long scheduleId = taskContext.getScheduleID();
			AuditHandler.executeSchedule(scheduleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Audit Scheduler Task - Ending Time : {0}",
				new Object[]{System.currentTimeMillis()});
	}
	
	public static void runNow(Long scheduleId) throws Exception{
		try {
			AuditHandler.executeSchedule(scheduleId);
		}
		catch(Exception e) {
			e.printStackTrace();
			// The exception is rethrown as a plain Exception that carries only the message, so the
			// caller loses the original exception type and cause.
			throw new Exception(e.getMessage());
		}
	}

	public void stopTask() throws TaskExecutionException {

	}

}
