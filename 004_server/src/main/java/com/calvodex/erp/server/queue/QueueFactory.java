/*
 * Process-wide singleton that builds every queue described in the Queues table on first use and
 * routes calls for a registration to the queue that issued it. Queue, status-update,
 * pre/post-invoke and listener classes are all created reflectively by class name. Callers first
 * get a registration ID from registerForUpdation. updateData, isCompleted and the pre/post-invoke
 * methods then look up the queue by that ID, and deRegister removes the mapping.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

    private Hashtable queues = null;
    private Hashtable registrationIDQueueMap = null;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built factory, with
     * loadQueues finished, to every thread.
     */
    private static volatile QueueFactory instance = null;
    private static int count = 0;

    public static QueueFactory getInstance() {
        if (instance == null) {
            synchronized (QueueFactory.class) {
                if (instance == null) {
                    instance = new QueueFactory();
                }
            }
        }
        return (instance);
    }

    private QueueFactory() {
        queues = new Hashtable();
        registrationIDQueueMap = new Hashtable();
        loadQueues();
    }

    /**
     * Returns 1 on the first call, 2 on the next, and so on; synchronized so concurrent callers
     * never get the same number.
     */
    public synchronized int getCount() {
        count++;
        return count;
    }

    private void loadQueues() {
        try {
            // The QueueListeners rows are read later from this same DataObject, so the Queues
            // personality fetch has to include them.
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("Queues", (Criteria) null);

            Iterator it = dataObj.getRows("Queues");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long queueId = (Long) r.get("QUEUE_ID");
                // A row whose classes fail to load or cast is printed and skipped, and the other
                // queues still load. Queues are keyed by QUEUE_NAME, so a later row with the same
                // name replaces an earlier one.
                try {
                    String queueName = (String) r.get("QUEUE_NAME");
                    String className = (String) r.get("CLASS_NAME");
                    String statusUpdateClassName = (String) r.get("STATUS_UPDATE_CLASS_NAME");
                    String prepostClassName = (String) r.get("PREPOST_CLASS_NAME");

                    // Every class named in the row must be visible to this class's loader and must
                    // have a public no-argument constructor.
                    Queue queue = (Queue) getClass().getClassLoader().loadClass(className).newInstance();
                    if (statusUpdateClassName != null) {
                        QueueStatusUpdate queueStatusUpdate = (QueueStatusUpdate) getClass().getClassLoader().loadClass(statusUpdateClassName).newInstance();
                        queue.registerQueueStatusUpdate(queueStatusUpdate);
                    }
                    if (prepostClassName != null) {
                        QueuePrePostInvoke queuePreInvoke = (QueuePrePostInvoke) getClass().getClassLoader().loadClass(prepostClassName).newInstance();
                        queue.registerPreInvoke(queuePreInvoke);
                    }

                    // load the queue listeners
                    Criteria crit = new Criteria(Column.getColumn("QueueListeners", "QUEUE_ID"), queueId, 0);
                    Iterator listenerIteraor = dataObj.getRows("QueueListeners", crit);
                    while (listenerIteraor.hasNext()) {
                        Row listenerRow = (Row) listenerIteraor.next();
                        String listenerClassName = (String) listenerRow.get("CLASS_NAME");
                        QueueNotificationListener listener = (QueueNotificationListener) getClass().getClassLoader().loadClass(listenerClassName).newInstance();
                        queue.registerListener(listener);
                    }

                    queues.put(queueName, queue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Queue getQueue(String type) {
        Queue retVal = null;
        // Null, empty and unknown types all yield null.
        if (type == null || type.equalsIgnoreCase("")) {
            retVal = null;
        } else if (queues.get(type) != null) {
            retVal = (Queue) queues.get(type);
        }
        return retVal;
    }

    /**
     * registrationID must be mapped. For an unknown ID the lookup returns null and the next call
     * throws NullPointerException, as in the other lookup methods below.
     */
    public void deRegister(Long registrationID) {
        Queue queue = (Queue) registrationIDQueueMap.remove(registrationID);
        queue.deRegister(registrationID);
    }

    public Long registerForUpdation(String qType) {
        Long registrationID = 0L;
        Queue queue = null;
        queue = getQueue(qType);
        // qType must name a loaded queue; otherwise getQueue returns null and register throws. The
        // mapping is stored only the first time an ID is seen.
        registrationID = queue.register();
        if (registrationIDQueueMap.get(registrationID) == null) {
            registrationIDQueueMap.put(registrationID, queue);
        }
        return registrationID;
    }

    public void updateData(long registrationID, Object data) {
        // The primitive ID is boxed to Long, so it matches the Long keys stored by
        // registerForUpdation.
        Queue queue = (Queue) registrationIDQueueMap.get(registrationID);
        queue.updateData(registrationID, data);
    }

    public boolean isCompleted(long registrationID) {
        Queue queue = (Queue) registrationIDQueueMap.get(registrationID);
        return queue.isCompleted(registrationID);
    }

    public void queuePreInvoke(Hashtable preInvokeInfo, Long registrationID) {
        Queue queue = (Queue) registrationIDQueueMap.get(registrationID);
        queue.preInvoke(preInvokeInfo, registrationID);
    }

    public void queuePostInvoke(Long registrationID) {
        // Defaults to a full post-invoke, not cleanup only, with no base table.
        queuePostInvoke(registrationID, false);
    }

    public void queuePostInvoke(Long registrationID, boolean doCleanUpOnly) {
        Queue queue = (Queue) registrationIDQueueMap.get(registrationID);
        queue.postInvoke(registrationID, doCleanUpOnly, null);
    }

    public void queuePostInvoke(Long registrationID, String baseTable) {
        Queue queue = (Queue) registrationIDQueueMap.get(registrationID);
        queue.postInvoke(registrationID, false, baseTable);
    }
}
