/*
 * Task engine job that logs the schedule, task and instance ids of the run and then asks
 * ObjectHandler to sync the "USERS" objects and then the "OUS" objects.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.objectsync.ObjectHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUsersGatheringTask implements Task{

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Only writes a log line; it does not interrupt a sync that is already running.
	 */
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() +" ADUsersGathering Task - Stopped");
	}

	public String tostring()
	{
		return new String("ADUsersGathering Task");
	}

	public void executeTask(TaskContext taskCtx) throws TaskExecutionException {

		Long scheduleId = taskCtx.getScheduleID();
		Long taskId = taskCtx.getTaskID();
		Long instanceId = taskCtx.getID();
		logger.log(Level.CONFIG, Thread.currentThread() +" ADUsersGathering Task - The Schedule ID : " + scheduleId);
		logger.log(Level.CONFIG, Thread.currentThread() +" ADUsersGathering Task - The Task ID     : " + taskId);
		logger.log(Level.CONFIG, Thread.currentThread() +" ADUsersGathering Task - The Instance ID : " + instanceId);
		// The two syncs run one after the other on the calling thread. An exception from the first
		// one skips the second.
		ObjectHandler.updateADObject("USERS", "sync");
		ObjectHandler.updateADObject("OUS", "sync");
	}
}
