/*
 * Runs alert updates one at a time on a background thread, in the order they were queued. Callers
 * take the shared listener from getInstance and call addToQueue, and the first add starts the
 * thread. run feeds each entry to AlertHandler.updateAlerts until it finds the queue empty, then
 * marks itself drained and exits. The next add then starts a new thread over the same queue.
 */
package com.calvodex.o365.server.alert;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertListener extends Thread {
    private static volatile AlertListener alertListener;
    private static Logger logger = Logger.getLogger("Alert Queue Logger");
    private PriorityBlockingQueue<AuditPropHolder> priorityQueue;
    /**
     * Counter stamped on each holder. It only grows, so the queue's ascending order is first-in,
     * first-out; the first entry gets 2.
     */
    private int priority;
    /**
     * Set when a poll finds the queue empty and cleared in addToQueue, both under this object's
     * lock. So an item added while the worker exits is either polled or starts a new thread.
     */
    private boolean drained;

    private AlertListener()
    {
        this.priorityQueue = new PriorityBlockingQueue<AuditPropHolder>();
        this.priority=1;
    }

    /**
     * A listener whose own thread has terminated is replaced by a new one with its own empty
     * queue.
     */
    public static synchronized AlertListener getInstance(){
        if(alertListener == null){
            alertListener = new AlertListener();
        }else if(alertListener.getState() ==Thread.State.TERMINATED){
            alertListener = new AlertListener();
        }
        return alertListener;
    }

    public synchronized void addToQueue(JSONObject auditProps){
        this.priority++;
        this.priorityQueue.add(new AuditPropHolder(auditProps,this.priority));
        logger.info("UpdateAlert Queue Size ::"+this.priorityQueue.size());
        if(this.getState()== State.NEW){
            this.start();
        }else if(this.drained){
            this.drained = false;
            new Thread(this).start();
        }
    }

    public void run(){
        AuditPropHolder auditProps = this.pollOrFinish();
        while(auditProps != null){
            try {
                logger.info("Updating alerts"+auditProps.auditProps+ "Queue size ::"+this.priorityQueue.size());
                AlertHandler.updateAlerts(auditProps.auditProps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            auditProps = this.pollOrFinish();
        }
    }

    private synchronized AuditPropHolder pollOrFinish(){
        AuditPropHolder next = this.priorityQueue.poll();
        if(next == null){
            this.drained = true;
        }
        return next;
    }

    public static class AuditPropHolder implements Comparable<AuditPropHolder>{
        private JSONObject auditProps;
        private int priority;
        private AuditPropHolder(JSONObject jsonObject,int priority){
            this.auditProps = jsonObject;
            this.priority =priority;
        }
		@Override
		public int compareTo(AuditPropHolder o) {
            return Integer.compare(priority, o.priority);
		}
    }
}
