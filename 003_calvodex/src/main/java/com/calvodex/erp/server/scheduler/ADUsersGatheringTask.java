/*
 * Runs a scheduled sync: it updates the USERS and then the OUS directory objects through
 * ObjectHandler, then loads the account list and gathers domains for each account. The IDs from
 * the task context are only logged. If the list cannot be loaded, the task fails at once; failures
 * for single accounts are held so the loop finishes before the task fails.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.o365.admin.O365DomainHandler;
import com.calvodex.erp.server.objectsync.ObjectHandler;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADUsersGatheringTask implements Task {
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Only logs; nothing here halts a run already inside executeTask.
     */
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " ADUsersGathering Task - Stopped");
    }

    public String tostring() {
        return new String("ADUsersGathering Task");
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleID = taskContext.getScheduleID();
        Long taskID = taskContext.getTaskID();
        Long instanceID = taskContext.getID();
        logger.log(Level.CONFIG, Thread.currentThread() + " ADUsersGathering Task - The Schedule ID : " + scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " ADUsersGathering Task - The Task ID     : " + taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " ADUsersGathering Task - The Instance ID : " + instanceID);
        // These two calls sit outside any try, so anything they throw leaves executeTask before
        // the account list is read.
        ObjectHandler.updateADObject("USERS","sync");
        ObjectHandler.updateADObject("OUS","sync");
       
        // Each account is gathered in its own try, so one failing account does not skip the
        // rest; the task then fails naming the first error. Each account map must hold a Long
        // under "accountId".
        Exception failure = null;
        List accountList;
        try {
            accountList = O365AccountUtil.getAccountDetails();
        } catch (Exception e) {
            logger.log(Level.SEVERE, Thread.currentThread() + " ADUsersGathering Task - Domain gathering failed", e);
            throw new TaskExecutionException("ADUsersGathering Task - Domain gathering failed: " + e);
        }
        // An empty account list skips the loop and the task ends normally.
        for (int i = 0; i < accountList.size(); i++) {
            try {
                Map accountMap = (Map)accountList.get(i);
                O365DomainHandler.gatherO365Domains((Long) accountMap.get(("accountId")));
            } catch (Exception e) {
                logger.log(Level.SEVERE, Thread.currentThread() + " ADUsersGathering Task - Domain gathering failed", e);
                if (failure == null) failure = e;
            }
        }
        if (failure != null) {
            // The message holds the first failure's toString, that is its class name and message;
            // later failures appear only in the log.
            throw new TaskExecutionException("ADUsersGathering Task - Domain gathering failed: " + failure);
        }

    }
}
