/*
 * Base for worker threads that each run one task execution over a queue of input objects. A caller
 * is expected to call initTask with the request properties before starting the thread. initTask
 * loads the ids, the credentials, the cmdlet builder and the input provider that the subclasses'
 * run loops then consume. Each processed object is reported back through updateResult or
 * updateErrorMessage. stopTask and releaseResources both set the shared isStopping flag, which the
 * loops check before taking the next object.
 */
package com.calvodex.o365.server.management.handler.powershell;

import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.o365.server.management.handler.CmdletHandler;
import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.management.handler.input.TaskInputProvider;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractOperationHandler extends Thread {
    public static Logger logger = Logger.getLogger("O365TaskLogger");
    public static Logger nativeLogger = Logger.getLogger("NativeLogger");

    /**
     * Volatile so that a stop requested from another thread is seen by the running loop before its
     * next object; the object already in progress still completes.
     */
    public volatile Boolean isStopping = false;
    public Long o365AccountId;
    public Long userId;
    public Long taskExecutionId;

    public O365CredentialProvider.O365Credential o365Credentials;
    public Long sessionId;
    public Long taskId;
    public JSONArray operationDetails;
    public Long operationId;
    public CmdletHandler cmdletHandler;
    public String taskName;
    public String objectIdentifier;
    public TaskInputProvider inputProvider;

    public AbstractOperationHandler() {

    }
    public abstract void run();

    /**
     * Each getLong and getJSONArray here throws if its key is missing or cannot be converted, so
     * initTask fails before the task is marked running. O365_CREDENTIALS must already hold a
     * credential object, not JSON text, or the cast fails.
     */
    public void initTask(JSONObject requestProps) throws Exception {
        taskId = requestProps.getLong("TASK_ID");
        o365AccountId = requestProps.getLong("O365_ACCOUNT_ID");
        userId = requestProps.getLong("USER_ID");
        taskExecutionId = requestProps.getLong("TASK_EXECUTION_ID");
        sessionId = requestProps.getLong("SESSION_ID");
        o365Credentials = (O365CredentialProvider.O365Credential) requestProps.get("O365_CREDENTIALS");
        operationDetails = requestProps.getJSONArray("OPERATION_DETAILS");
        // Only the first operation's id is used, and an empty OPERATION_DETAILS array makes
        // getJSONObject(0) throw.
        operationId = operationDetails.getJSONObject(0).getLong("OPERATION_ID");
        JSONObject taskDetails = TaskUtils.getTask(taskId);
        taskName = taskDetails.getString("TASK_TITLE");
        objectIdentifier = taskDetails.getString("OBJECT_IDENTIFIER_ATTRIB_NAME");
        cmdletHandler = TaskUtils.getCmdletConstructorForUser(operationId, userId, taskDetails.optString("OBJECT_TYPE"));
        inputProvider = new TaskInputProvider(taskExecutionId);
        // The thread name shows the task and session ids, e.g. "TaskId:7 Sid : 2".
        this.setName("TaskId:"+ taskId +" Sid : " + sessionId);
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.RUNNING, "Task is running Running");
    }

    public boolean hasNext() {
        return inputProvider.hasNext();
    }

    public HashMap<String, String> getNextInputObject() {
        return inputProvider.next();
    }

    public abstract JSONObject getTaskStatus();

    public void releaseResources() {
        isStopping = true;
        logger.log(Level.INFO, "Releasing session for user ::" + userId + ", session id: " + sessionId);
        TaskStatusHandler.updateTaskGenerationDetails(taskExecutionId, TaskStatusHandler.FINISHED, "Task is finished");
    }

    public void stopTask() {
        isStopping = true;
    }

    public Thread.State getThreadState() {
        return getState();
    }

    /**
     * Passes true and the exception message to the provider for the current input object, then
     * removes that object. A null message is passed on unchanged.
     */
    public void updateErrorMessage(Exception e) {
        inputProvider.updateCurrentObjectState(true, e.getMessage());
        inputProvider.remove();
    }

    public void updateResult(Hashtable result, NativeException exception) {
        inputProvider.updateCurrentObject(result, true, exception);
        inputProvider.remove();
    }

    public static void log(Level level, String message) {
        nativeLogger.log(level, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
    }

    /**
     * Maps 1 to FINE, 2 to INFO, 3 to WARNING and 4 to SEVERE; any other level logs nothing.
     */
    public static void log(int level, String message){
        if(level == 1){
            nativeLogger.log(Level.FINE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }else if(level == 2){
            nativeLogger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }else if(level == 3){
            nativeLogger.log(Level.WARNING, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }else if(level == 4){
            nativeLogger.log(Level.SEVERE, "Thread ID: " + Thread.currentThread().getId() + " : " + message);
        }
    }

}
