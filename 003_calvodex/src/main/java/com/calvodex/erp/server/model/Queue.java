package com.calvodex.erp.server.model;

import java.util.Hashtable;

/**
 * An interface implemented by the buffered queues
 */

public interface Queue {
    
    /**
     * Updates Data
     * @param qId
     * @param Data
     */
    public void updateData(long qId,Object Data);
    /**
     * Registers the queue with the listener
     * @param listener That has to be notified
     */
    public void registerListener(QueueNotificationListener listener);
    /**
     * Registers the status listener
     * @param statusListener The statusListener that has to be notified
     */
    public void registerQueueStatusUpdate(QueueStatusUpdate statusListener);
    /**
     * Registers a pre/post handler
     * @param prePostListener the prePostListener to be invoked
     */
    public void registerPreInvoke(QueuePrePostInvoke prePostListener);
    /**
     * Registering the status
     * @return Returning Status
     */
    public Long register();
    /**
     * Returns whether the given registration has completed
     * @param regID
     * @return True or False
     */
    public boolean isCompleted(long regID);
    /**
     * Called with the request details for a registration before its invocation is issued;
     * postInvoke later reports the outcome for the same registration id.
     */
    public void preInvoke(Hashtable requestHt,Long regID);
    /**
     * To Deregister
     * @param regID
     */
    public void deRegister(Long regID);
    /**
     * Invoked with the result of an invocation
     * @param regID
     * @param status
     * @param exitStatus
     */
    public void postInvoke(Long regID,boolean status,String exitStatus);
    /**
     * Locking queue
     */
    public void lockQueue();
    /**
     * Queue unlock
     */
    public void unlockQueue();
}
