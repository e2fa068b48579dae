package com.calvodex.erp.server.model;

import java.util.Hashtable;

/**
 * An interface implemented by the queue users interested in getting notified
 * before and after an invocation is issued by the queue for a given Queue Id
 */

public interface QueuePrePostInvoke {
  

    /**
     * Invoked before an invocation is issued
     * @param updateInfo the update info for the invocation
     * @param qId the queue id
     */
    public void preinvoke(Hashtable updateInfo,Long qId);


    /**
     * To get the update info for the preinvoke
     * @param qId the queue id
     */
    public Hashtable getPreInvokeInfo(Long qId);

  /**
   * Invoked after an invocation is completed 
   * @param qId the queue ID in which the process got completed 
   */
    public void postinvoke(Long qId,boolean result,String errorMsg);
}
