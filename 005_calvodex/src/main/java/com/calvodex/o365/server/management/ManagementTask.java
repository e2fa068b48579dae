/*
 * Holds the identifiers and properties of one task run, and starts the PowerShell operation
 * handler thread that does the work once the pool gives it a session. The constructor reads the
 * ids and the LISTENER value from the JSON, looks up the account credential and stores it back
 * under O365_CREDENTIALS. executeManagementTask then adds SESSION_ID and a fresh credential, and
 * passes the same JSON to the handler's initTask before starting it. ManagementThreadPool reads
 * and writes the public status, taskHandler and isAllowedToCreate fields while it holds its list
 * lock.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.management.handler.powershell.AbstractOperationHandler;
import com.calvodex.o365.server.management.handler.powershell.ExchangeOperationHandler;
import com.calvodex.o365.server.management.handler.powershell.MsolOperationHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued run of a management task, built from the details JSON that ManagementTaskHandler
 * assembles. Status moves from WAITING to RUNNING, and to STOPPING when a stop is requested while
 * it runs or when its start fails.
 */
public class ManagementTask {

    public Long taskId;

    public Long o365AccountId;

    public Long userId;

    public JSONObject taskProps;

    public OperationType operationType;

    public Status status;

    public AbstractOperationHandler taskHandler;

    public Long taskExecutionId;

    public O365CredentialProvider.O365Credential o365Credential;
    
    /**
     * Passed to checkAndHoldExchange or checkAndHoldMSOnline. The pool clears it after the first
     * -1 result, and it is never set back to true.
     */
    public boolean isAllowedToCreate = true;

    public enum OperationType {
        EXCHANGE, MSOL, EXCHANGE_AND_MSOL
    }

    public enum Status {
        WAITING, RUNNING, STOPPING;
    }

    public ManagementTask(JSONObject taskProps) throws JSONException {
        this.taskProps = taskProps;
        this.taskId = taskProps.getLong("TASK_ID");
        // optLong gives 0 when the key is absent. TASK_ID, USER_ID and TASK_EXECUTION_ID are read
        // with getLong, which throws JSONException when the key is missing, so such a task is
        // never built or queued.
        this.o365AccountId = taskProps.optLong("O365_ACCOUNT_ID");
        this.userId = taskProps.getLong("USER_ID");
        // LISTENER must be exactly "Msol", "Exchange" or "MsolExchange". getString throws if the
        // key is missing, and any other value throws IllegalStateException, which addTaskToQueue
        // passes on to its caller.
        if (taskProps.getString("LISTENER").equals("Msol")) {
            this.operationType = OperationType.MSOL;
        } else if (taskProps.getString("LISTENER").equals("Exchange")) {
            this.operationType = OperationType.EXCHANGE;
        } else if (taskProps.getString("LISTENER").equals("MsolExchange")) {
            this.operationType = OperationType.EXCHANGE_AND_MSOL;
        } else {
            throw new IllegalStateException("Unknown operation Type");
        }
        this.status = Status.WAITING;
        this.taskExecutionId = taskProps.getLong("TASK_EXECUTION_ID");
        // This stored credential is the one the pool uses to check for and hold sessions, and the
        // one passed back when a start fails.
        this.o365Credential = Office365Handler.getCredential(this.o365AccountId,this.userId);
        this.taskProps.put("O365_CREDENTIALS",this.o365Credential);
    }

    public void executeManagementTask(Long session) {
        try {
            this.status = Status.RUNNING;
            this.taskProps.put("SESSION_ID",session);
            // Replaces the constructor's credential in the JSON with a fresh lookup for the
            // handler. The o365Credential field keeps the first credential.
            this.taskProps.put("O365_CREDENTIALS", Office365Handler.getCredential(this.o365AccountId,this.userId));
            // Only EXCHANGE and MSOL build a handler. For EXCHANGE_AND_MSOL the status still
            // becomes RUNNING while taskHandler stays null, and the pool removes the task on its
            // next pass.
            if (this.operationType == OperationType.EXCHANGE) {
                this.taskHandler = new ExchangeOperationHandler();
                this.taskHandler.initTask(this.taskProps);
                // Set before start, so that an exception escaping the handler thread still frees
                // that handler's resources.
                this.taskHandler.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        taskHandler.releaseResources();
                    }
                });
                this.taskHandler.start();
            } else if (this.operationType == OperationType.MSOL) {
                this.taskHandler = new MsolOperationHandler();
                this.taskHandler.initTask(this.taskProps);
                this.taskHandler.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        taskHandler.releaseResources();
                    }
                });
                this.taskHandler.start();
            }
        } catch (Exception e) {
            // A failed start ends the task: the pool drops it, as its handler never runs.
            this.status = Status.STOPPING;
            // The session the pool held for this run is handed back through the release call that
            // matches the operation type.
            if(this.operationType == OperationType.EXCHANGE) {
                PSNativeHandler.releaseExchangeSession(this.o365Credential, session);
            } else if(this.operationType == OperationType.MSOL) {
                PSNativeHandler.releaseMsolSession(this.o365Credential, session);
            }
            e.printStackTrace();
            // taskHandler is null when the failure came from getCredential or from the handler
            // constructor, before a handler was assigned.
            if(this.taskHandler != null){
                this.taskHandler.releaseResources();
            }
        }
    }

    @Override
    public String toString() {
        return "ManagementTask{" +
                "taskId=" + taskId +
                ", o365AccountId=" + o365AccountId +
                ", userId=" + userId +
                ", taskProps=" + taskProps +
                ", operationType=" + operationType +
                ", status=" + status +
                ", taskHandler=" + taskHandler +
                ", taskExecutionId=" + taskExecutionId +
                '}';
    }

}
