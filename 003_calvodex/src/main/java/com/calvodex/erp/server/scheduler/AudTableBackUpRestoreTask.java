/*
 * Calls ArchiveUtil.archiveData and then CleanUp.cleanUpOldData as one scheduled run, logging
 * progress around each step. If either step throws, the task fails with that exception's message.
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
     * Set from the task context on each executeTask call and used only in the log lines; a later
     * run on the same instance overwrites them.
     */
    private Long scheduleID;
    private Long taskID;
    private Long instanceID;

    public void stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - Stopped");
    }

    public String tostring() {
        return new String("AudTableBackUpRestore Task");
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - executeTask Method Begin...");
        scheduleID = taskContext.getScheduleID();
        taskID  = taskContext.getTaskID();
        instanceID   = taskContext.getID();
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - The Schedule ID : " + scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - The Task ID     : " + taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - The Instance ID : " + instanceID);
        try {                  
        	logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task BackUp Data Starts ");
            // Archiving runs before cleanup; if archiveData throws, cleanUpOldData is not reached
            // in this run.
            ArchiveUtil.archiveData();
            logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task BackUp Data Ends ");
            logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore CleanUp Data Starts ");
            CleanUp.cleanUpOldData();
            logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore CleanUp Data Ends ");
        } catch (Exception ex) {
            // Failures are logged and reported to the scheduler.
            logger.log(Level.SEVERE, Thread.currentThread() + " AudTableBackUpRestore Task - Failed", ex);
            // String.valueOf turns a null message into the text "null" rather than passing null
            // on.
            throw new TaskExecutionException(String.valueOf(ex.getMessage()));
        }
        // Logged only when both steps complete.
        logger.log(Level.CONFIG, Thread.currentThread() + " AudTableBackUpRestore Task - executeTask Method End...");
    }


}
