package com.calvodex.erp.server.model;

import java.util.ArrayList;

/**
 * An interface implemented by modules interested in listening to the
 * completion of the invocations issued by them
 */

public interface QueueNotificationListener{
    
    /**
     * Notifies the listener for the given queue ids
     * @param qids queue ids
     * @param params params
     * @param values values
     */
    
    public void actionPerformed(ArrayList qids,Object params,String values);
}
