/*
 * Scheduled audit-maintenance job that runs three steps in a fixed order: ArchiveUtil.archiveData,
 * then CleanUp.cleanUpOldData, then CleanUp.cleanUpZipFiles. The schedule, task and instance IDs
 * from the context are kept in fields only to be logged. Any exception is logged at SEVERE and
 * rethrown to the task engine as a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.archive.ArchiveUtil;
import com.calvodex.erp.server.audit.archive.CleanUp;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AudTableBackUpRestoreTask implements Task {
	
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Overwritten at the start of each executeTask call; no other method reads these IDs.
	 */
	private Long			scheduleID;

	private Long			taskID;

	private Long			taskInstanceID;
	
	public AudTableBackUpRestoreTask() {
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - Stopped");
	}

	public String tostring() {
		return new String("AudTableBackUpRestore Task");
	}

	/**
	 * The archive step runs before the cleanup steps, so stored data is processed by archiveData
	 * before any cleanup runs in the same call.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - executeTask Method Begin...");
	
		scheduleID		= taskContext.getScheduleID();
		taskID			= taskContext.getTaskID();
		taskInstanceID	= taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - The Instance ID : "+taskInstanceID);

        // A failure in any step skips the steps after it and is reported to the scheduler.
        try {
    		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task BackUp Data Starts ");
        	ArchiveUtil.archiveData();
    		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task BackUp Data Ends ");

    		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore CleanUp Data Starts ");
    		CleanUp.cleanUpOldData();
    		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore CleanUp Data Ends ");
    		
    		logger.log(Level.CONFIG,Thread.currentThread()+"AudTableBackUpRestore - Cleanup based on Retention starts");
    		CleanUp.cleanUpZipFiles();
    		logger.log(Level.CONFIG,Thread.currentThread()+"AudTableBackUpRestore - Cleanup based on Retention Ends");
 	
        }
        catch (Exception e) {
        	logger.log(Level.SEVERE,Thread.currentThread()+" AudTableBackUpRestore Task - Failed", e);
        	// String.valueOf turns a null exception message into the text "null", so the
        	// TaskExecutionException always has a non-null message.
        	throw new TaskExecutionException(String.valueOf(e.getMessage()));
        }
		logger.log(Level.CONFIG,Thread.currentThread()+" AudTableBackUpRestore Task - executeTask Method End...");
	}

}
