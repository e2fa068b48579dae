/*
 * Scheduled task-engine job that logs the schedule, task and instance IDs taken from its context
 * and then calls ObjectHandler.updateADObject with "OUS" and "sync". It keeps no state between
 * runs, and stopTask only writes a log line.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.objectsync.ObjectHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUsersGatheringTask implements Task{
	private static  Logger logger = Logger.getLogger("ERPLogger");

	public ADUsersGatheringTask() {
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" ADUsersGathering Task - Stopped");
	}
	/**
	 * Returns a fixed label; the name is lowercase, so this is a separate method and
	 * Object.toString is not overridden.
	 */
	public String tostring() {
		return new String("ADUsersGathering Task");
	}
	/**
	 * Reads the three IDs only for logging; no value from the context is passed on to the update
	 * call below.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		Long scheduleID		= taskContext.getScheduleID();
		Long taskID			= taskContext.getTaskID();
		Long taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+" ADUsersGathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" ADUsersGathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" ADUsersGathering Task - The Instance ID : "+taskInstanceID);

		//fetching AD USERS FOR ADD UPDATE DELETE
		ObjectHandler.updateADObject("OUS", "sync");
	}
}
