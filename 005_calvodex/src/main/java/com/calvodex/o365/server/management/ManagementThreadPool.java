/*
 * Runs as a single background thread that checks a shared list of ManagementTask objects every 2.5
 * seconds. On each pass it starts any waiting task once a PowerShell session can be held for its
 * credential, and drops tasks whose handler thread has finished or never started. The list's own
 * monitor guards every read and write. The exiting flag, set in hasTasks, lets addTaskToQueue
 * refuse work once the loop has decided to end, so the caller starts a new pool instead.
 * ManagementTaskHandler adds tasks through addTaskToQueue and stops them through
 * removeTaskFromQueue.
 */
package com.calvodex.o365.server.management;

import com.calvodex.o365.server.management.handler.TaskStatusHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementThreadPool extends Thread{

    /**
     * Guarded by synchronizing on the list itself. The pool thread and the callers of
     * addTaskToQueue and removeTaskFromQueue all take that same lock.
     */
    final List<ManagementTask> tasks = new ArrayList<>();

    public static Logger logger = Logger.getLogger("Thread Pool Logger");

    // Set under the lock once the loop finds the list empty: the pool is ending and takes no task.
    private boolean exiting = false;

    @Override
    public void run(){
       // Running and stopping tasks stay in the list until their handler thread terminates, so the
       // loop keeps going while any task is still active. A task whose start failed, its handler
       // never started, is dropped.
       while(hasTasks()){
           try{
               // The sleep happens outside the lock, so tasks can be added or stopped in the
               // meantime. A task added to a new pool waits at least 2.5 seconds before its first
               // session attempt.
               Thread.sleep(2500);
               synchronized (tasks) {
               for(int itr =0;itr<tasks.size();itr++){
                   ManagementTask task = tasks.get(itr);
                   if(task.status == ManagementTask.Status.WAITING){
                       switch(task.operationType){
                           case EXCHANGE:
                               // When no session is available, nothing is held, and the task stays
                               // WAITING so a later pass tries again.
                               if(PSNativeHandler.isExchangeSessionAvailable(task.o365Credential)){
                                   try {
                                       // -1 means no session could be held; later attempts may not create a new one
                                       Long sessionId = PSNativeHandler.checkAndHoldExchange(task.o365Credential, task.isAllowedToCreate);
                                       if(sessionId != -1){
                                           task.executeManagementTask(sessionId);
                                       } else {
                                           task.isAllowedToCreate = false;
                                       }
                                   } catch(NativeException ne) {
                                       // A session error ends the task. The native message is
                                       // recorded, or "STOPPED" when there is none. Because the
                                       // task is still WAITING, removeTaskFromQueue drops it and
                                       // records the stop. Java monitors are reentrant, so this
                                       // call inside the synchronized block does not block.
                                       TaskStatusHandler.updateTaskGenerationDetails(task.taskExecutionId,TaskStatusHandler.STOPPED, ne.getErrorMessage() != null ? ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED");
                                       removeTaskFromQueue(task.taskExecutionId);
                                   }
                               }
                               break;
                           case MSOL:
                               if(PSNativeHandler.isMsolSessionAvailable(task.o365Credential)){
                                   try {
                                       Long sessionId = PSNativeHandler.checkAndHoldMSOnline(task.o365Credential, task.isAllowedToCreate);
                                       if (sessionId != -1) {
                                           task.executeManagementTask(sessionId);
                                       } else {
                                           task.isAllowedToCreate = false;
                                       }
                                   } catch(NativeException ne) {
                                       TaskStatusHandler.updateTaskGenerationDetails(task.taskExecutionId,TaskStatusHandler.STOPPED, ne.getErrorMessage() != null ? ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE") : "STOPPED");
                                       removeTaskFromQueue(task.taskExecutionId);
                                   }

                               }
                               break;
                       }
                   } else if(task.taskHandler == null || task.taskHandler.getThreadState() == Thread.State.NEW || task.taskHandler.getThreadState() == Thread.State.TERMINATED) {
                       // remove(Object) matches by equals, which ManagementTask does not override,
                       // so this removes this exact instance.
                       tasks.remove(task);
                   }
               }
               }

           } catch(Exception e){
                e.printStackTrace();
           }
       }
        logger.log(Level.INFO,"Finished Add Tasks,Exiting thread pool");

    }

    private boolean hasTasks(){
        synchronized (tasks){
            // exiting is set under the same lock that addTaskToQueue takes. So no task can be
            // added between the empty check and the loop ending.
            exiting = tasks.isEmpty();
            return !exiting;
        }
    }

    /**
     * Returns false, adding nothing, once the pool is ending. Throws JSONException or
     * IllegalStateException from the ManagementTask constructor, and nothing is added in that case.
     */
    public boolean addTaskToQueue(JSONObject task) throws JSONException {
        synchronized (tasks){
            if (exiting) {
                return false;
            }
            tasks.add(new ManagementTask(task));
            return true;
        }
    }

    public void removeTaskFromQueue(Long taskExecutionId){
        synchronized (tasks) {
            for (int itr = 0; itr < tasks.size(); itr++) {
                ManagementTask task = tasks.get(itr);
                // Only WAITING tasks leave the list here. A task already STOPPING is left
                // unchanged.
                if (task.taskExecutionId.equals(taskExecutionId) && task.status == ManagementTask.Status.WAITING) {
                    tasks.remove(task);
                    logger.log(Level.INFO,"Task removed before execution");
                    // Records the stop for a task that never got a session or a handler.
                    TaskStatusHandler.stopTask(taskExecutionId);
                } else if(task.taskExecutionId.equals(taskExecutionId) && task.status == ManagementTask.Status.RUNNING) {
                    // The running task stays in the list with its handler's isStopping flag set.
                    // run removes it once the handler thread terminates.
                    task.status = ManagementTask.Status.STOPPING;
                    task.taskHandler.isStopping = true;
                }
            }
        }
    }
}
