/*
 * Builds and holds the queue objects defined in the Queues table and routes calls to them by
 * registration ID. On first use the singleton loads each row and instantiates its queue class
 * reflectively. It attaches an optional status-update handler, an optional pre/post handler and
 * the listeners from matching QueueListeners rows, then indexes the queue by name.
 * registerForUpdation registers with a named queue and records the registration ID against it.
 * updateData, isCompleted and the pre/post-invoke calls then find the queue through that map.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.Queue;
import com.calvodex.erp.server.model.QueueNotificationListener;
import com.calvodex.erp.server.model.QueuePrePostInvoke;
import com.calvodex.erp.server.model.QueueStatusUpdate;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;

public class QueueFactory {
    private Hashtable queues;
    private Hashtable registrationIDQueueMap;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * factory, so another thread never sees the reference before loadQueues has run.
     */
    private static volatile QueueFactory instance = null;

    public static QueueFactory getInstance() {
        if(instance == null){
            synchronized (QueueFactory.class){
                if(instance==null){
                    instance = new QueueFactory();
                }
            }
        }
        return instance;
    }

    private QueueFactory() {
        queues = new Hashtable();
        registrationIDQueueMap = new Hashtable();
        loadQueues();
    }

 /**
  * Static counter shared by all callers; getCount increments under the class lock, so the first
  * call returns 1 and each later call returns a distinct larger value.
  */
 private static int  count =0;
    public int getCount(){
        synchronized (QueueFactory.class){
            count++;
            return count;
        }
    }

    private void loadQueues() {
        try {
            // The QueueListeners rows are read from this same data object below, so a queue gets
            // only the listeners returned by this fetch.
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("Queues",(Criteria)null);
            Iterator it = dataObj.getRows("Queues");
            while (it.hasNext()) {
                Row r = (Row)it.next();
                Long queueId = (Long)r.get("QUEUE_ID");
                try {
                    String queueName = (String)r.get("QUEUE_NAME");
                    String className = (String)r.get("CLASS_NAME");
                    String statusUpdateClassName = (String)r.get("STATUS_UPDATE_CLASS_NAME"); 
                    String prepostClassName = (String)r.get("PREPOST_CLASS_NAME");

                    // Classes are loaded with the factory's own class loader, and newInstance
                    // needs an accessible no-argument constructor.
                    Queue queue = (Queue)getClass().getClassLoader().loadClass(className).newInstance();
                    if(statusUpdateClassName != null) {
                        QueueStatusUpdate queueStatusUpdate = (QueueStatusUpdate)getClass().getClassLoader().loadClass(statusUpdateClassName).newInstance();
                        queue.registerQueueStatusUpdate(queueStatusUpdate);
                    }
                    if(prepostClassName != null) {
                        QueuePrePostInvoke queuePreInvoke = (QueuePrePostInvoke)getClass().getClassLoader().loadClass(prepostClassName).newInstance();
                        queue.registerPreInvoke(queuePreInvoke);
                    }
                    Criteria crit = new Criteria(new Column("QueueListeners","QUEUE_ID"),queueId,QueryConstants.EQUAL);
                    Iterator listenerIteraor = dataObj.getRows("QueueListeners",crit);
                    while(listenerIteraor.hasNext()) {
                        Row listenerRow = (Row)listenerIteraor.next();
                        String listenerClassName = (String)listenerRow.get("CLASS_NAME");
                        QueueNotificationListener listener = (QueueNotificationListener)getClass().getClassLoader().loadClass(listenerClassName).newInstance();
                        queue.registerListener(listener);
                    }
                    // A queue is stored only after all of its handlers and listeners load; a later
                    // row with the same QUEUE_NAME replaces the earlier queue.
                    queues.put(queueName,queue);
                } catch (Exception e) {
                    // A row whose classes fail to load is skipped; the remaining rows still load.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty name and for a name with no loaded queue.
     */
    public Queue getQueue(String type) 
    { 	
        Queue retVal = null;
        if (type == null || type.equalsIgnoreCase("")) 
        {
            retVal = null;
        }
        else if(queues.get(type) != null) {
            retVal = (Queue)queues.get(type);
        }
        return retVal;
    }
    
    /**
     * The mapping is removed before the queue is told; an ID not in the map gives a null queue and
     * a NullPointerException.
     */
    public void deRegister(Long registrationID) {
        Queue queue = (Queue)registrationIDQueueMap.remove(registrationID);
        queue.deRegister(registrationID);
    }
    /**
     * An unknown type makes getQueue return null, so register throws. An ID that is already mapped
     * keeps its first queue.
     */
    public Long registerForUpdation(String qType) {
        Long registrationID = 0l;
        Queue queue = getQueue(qType);
        registrationID = queue.register();
        if(registrationIDQueueMap.get(registrationID) == null) {
            registrationIDQueueMap.put(registrationID,queue);
        }
        return registrationID;

    }

    /**
     * The primitive ID is boxed to Long for the lookup, and Long equality is by value, so it
     * matches the Long keys stored by registerForUpdation.
     */
    public void updateData(long registrationID, Object data) {
        Queue queue = (Queue)registrationIDQueueMap.get(registrationID);
        queue.updateData(registrationID,data);
    }

    public boolean isCompleted(long registrationID) {
        Queue queue = (Queue)registrationIDQueueMap.get(registrationID);
        return queue.isCompleted(registrationID);
    }

    public void queuePreInvoke(Hashtable preInvokeInfo,Long registrationID) {
        Queue queue = (Queue)registrationIDQueueMap.get(registrationID);
        queue.preInvoke(preInvokeInfo,registrationID);
    }
    /**
     * Delegates with doCleanUpOnly false; each overload passes postInvoke a null baseTable unless
     * one is given.
     */
    public void queuePostInvoke(Long registrationID) {
        queuePostInvoke(registrationID,false);
    }
    public void queuePostInvoke(Long registrationID, boolean doCleanUpOnly)
    {
    	Queue queue = (Queue)registrationIDQueueMap.get(registrationID);
    	queue.postInvoke(registrationID,doCleanUpOnly,null);
    }
    public void queuePostInvoke(Long registrationID, String baseTable)
  {
  	Queue queue = (Queue)registrationIDQueueMap.get(registrationID);
  	queue.postInvoke(registrationID,false,baseTable);
  }

}
