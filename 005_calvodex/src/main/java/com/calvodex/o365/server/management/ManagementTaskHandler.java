/*
 * Entry point for running and stopping management tasks by execution id. It loads the execution
 * row, merges it into the task definition, and hands the resulting JSON to one shared
 * ManagementThreadPool. The static threadPoolInstance is replaced whenever the current pool thread
 * can no longer take work, so later calls to executeTask and stopTask act on the new instance.
 */
package com.calvodex.o365.server.management;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementTaskHandler implements DBConstants {
    public static ManagementThreadPool threadPoolInstance = new ManagementThreadPool();

    public static Logger logger = Logger.getLogger("O365TaskLogger");

    /**
     * A Thread can be started only once. A NEW pool is started, a live one just takes the task,
     * and a TERMINATED one, or one that is ending and refuses the task, is replaced by a new instance.
     */
    public static void executeTask(Long taskExecutionId) throws JSONException {
        JSONObject taskDetails = getTaskExecutionDetails(taskExecutionId);
        if (taskDetails == null) {
            logger.log(Level.SEVERE, "No execution details found for task execution id {0}", taskExecutionId);
            // When no details are found, nothing reaches the pool, so the execution is marked
            // stopped here.
            TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.STOPPED, "STOPPED");
            return;
        }
        logger.log(Level.INFO, "Execution Details :: {0}", taskDetails);
        Thread.State poolState = threadPoolInstance.getState();
        if (poolState == Thread.State.NEW) {
            threadPoolInstance.addTaskToQueue(taskDetails);
            logger.log(Level.INFO, "Added to queue");
            threadPoolInstance.start();
        } else if (poolState != Thread.State.TERMINATED && threadPoolInstance.addTaskToQueue(taskDetails)) {
            logger.log(Level.INFO, "Already running ,. added to queue");
        } else {
            logger.log(Level.INFO,"thread terminated creating new thread");
            threadPoolInstance = new ManagementThreadPool();
            threadPoolInstance.addTaskToQueue(taskDetails);
            threadPoolInstance.start();
        }
    }

    public static JSONObject getTaskExecutionDetails(Long taskExecutionId) {
        Criteria taskExecutionIdCrit = new Criteria(Column.getColumn(O365_TASK_EXECUTION_DETAILS, TASK_EXECUTION_ID), taskExecutionId, QueryConstants.EQUAL);
        try {
            DataObject taskDetails = DataAccess.get(O365_TASK_EXECUTION_DETAILS, taskExecutionIdCrit);
            // Only the first matching row is used. The rest of this method turns that row into the
            // task JSON that the ManagementTask constructor reads.
            Row taskRow = taskDetails.getFirstRow(O365_TASK_EXECUTION_DETAILS);
            // TaskUtils.getTask supplies the task definition, including its OPERATION_DETAILS
            // array. The ids from the execution row are added on top of it.
            JSONObject task = TaskUtils.getTask((Long) taskRow.get(TASK_ID));
            task.put(O365_ACCOUNT_ID, taskRow.get(O365_ACCOUNT_ID));
            task.put(USER_ID, taskRow.get(USER_ID));
            task.put(TASK_EXECUTION_ID, taskExecutionId);
            // Each operation overwrites LISTENER, and "Msol" is tested before "Exchange". For
            // handlers ExchangeMailboxHandler then MsolUserHandler, LISTENER ends up as "Msol". If
            // no handler name matches, LISTENER stays as getTask left it.
            for (int itr = 0; itr < task.getJSONArray("OPERATION_DETAILS").length(); itr++) {
                JSONObject operationDetail = task.getJSONArray("OPERATION_DETAILS").getJSONObject(itr);
                if (operationDetail.getString("OPERATION_HANDLER").contains("Msol")) {
                    task.put("LISTENER", "Msol");
                } else if (operationDetail.getString("OPERATION_HANDLER").contains("Exchange")) {
                    task.put("LISTENER","Exchange");
                }
            }
            return task;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void stopTask(long taskExecutionId) {
        // A waiting task is dropped and a running one is flagged to stop. An id that is not in the
        // list changes nothing.
        threadPoolInstance.removeTaskFromQueue(taskExecutionId);
    }

}
