/*
 * Base class for worker queues. Producers add items tagged with a registration ID, and the queue's
 * own thread drains them in batches and passes each batch to the subclass's process method. The
 * thread starts in the constructor and loops until shutDown is set. On each pass it waits on a
 * latch that lockQueue and unlockQueue use to pause draining. A QueueStatusUpdate counts items per
 * registration and records when a batch completes, and a QueuePrePostInvoke supplies the
 * per-registration settings. Both must be registered before data arrives, because addToQueue and
 * process call them directly.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.model.Queue;
import com.calvodex.erp.server.model.QueueNotificationListener;
import com.calvodex.erp.server.model.QueuePrePostInvoke;
import com.calvodex.erp.server.model.QueueStatusUpdate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractQueue extends Thread implements Queue
{

    /**
     * Checked by the worker loop before each pass; once it is true the loop exits after the
     * current pass.
     */
    private boolean shutDown = false;
    protected ArrayBlockingQueue datalist = null;
    protected QueueStatusUpdate statusUpdator;
    protected QueueNotificationListener queueNotificationListener;
    protected QueuePrePostInvoke queuePrePostInvoke;
    protected CountDownLatch latch;
    protected Object obj= new Object();
    
   
    public abstract void process(ArrayList list);

    /**
     * The latch starts at zero so that await returns at once. With a capacity of 5000, put blocks
     * producers while 5000 items are waiting.
     */
    public AbstractQueue()
    {
    	
        latch=new CountDownLatch(0);
        datalist = new ArrayBlockingQueue(5000);
        this.start();
    }

    public void registerPreInvoke(QueuePrePostInvoke queuePreInvoke)
    {
        this.queuePrePostInvoke = queuePreInvoke;
    }
    
    public void preInvoke(Hashtable preInvokeInfo,Long registrationID)
    {
    	 queuePrePostInvoke.preinvoke(preInvokeInfo, registrationID);
        
    }
    
    public void deRegister(Long registrationID)
    {
        this.statusUpdator.deRegister(registrationID);
    }
    
    public synchronized void postInvoke(Long registrationID, boolean doCleanUpOnly, String baseTable)
    {
        this.queuePrePostInvoke.postinvoke(registrationID, doCleanUpOnly, baseTable);
    }

    public void registerListener(QueueNotificationListener listener)
    {
        this.queueNotificationListener = listener;
    }

    public void registerQueueStatusUpdate(QueueStatusUpdate statusUpdator)
    {
        this.statusUpdator = statusUpdator;
    }

    public Long register(){
        return this.statusUpdator.register();
    }

    @Override
    public boolean isCompleted(long registrationID){
        return this.statusUpdator.isCompleted(registrationID);
    }

    public void updateData(long registrationID, Object data)
    {
        try{
            if (data == null) {
                return;
            }
            addToQueue(registrationID, data);
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }

    public void shutDown()
    {
        this.shutDown = true;
    }

    public void addToQueue(long registrationID, Object obj)
    {
        try
        {
        	  // put waits for space when the queue is full, and the registration's count is raised
        	  // only after the item is in the queue.
        	  datalist.put(obj);
        	  synchronized(this)
              {
        		  statusUpdator.incrementCount(registrationID);
              }
            
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }

    }

    public void lockQueue()
    {
    	try{
    	synchronized(obj)
		{
    		// A new latch with count 1 makes the next checkAndProcess block in await until
    		// unlockQueue counts it down. Taking the obj monitor makes the swap wait for any batch
    		// that is already running.
    		latch = new CountDownLatch(1);
		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    }
   
   public void unlockQueue(){
	   
	   try{
		   // Brings the current latch to zero and releases a waiting worker. On a latch that is
		   // already at zero this has no effect.
		   latch.countDown();
	   }
	   catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    } 
    @Override
    public void run()
    {
        try{
            while (!shutDown)
            {
                checkAndProcess();
            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }

    public void checkAndProcess()
    {
        try
        {
            // Items that arrive during this 300 ms pause are drained and processed together as one
            // batch.
            sleep(300);
            synchronized(obj)
	    	{
		    	// blocks while the queue is locked
		    	latch.await();	
		    	process();
	    	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void process()
    {
        try
        {
            ArrayList data = new ArrayList();
            // The drain and the counter reset use the same monitor as the increment in addToQueue,
            // so no increment can land between them.
            synchronized(this)
            {
                if (datalist.size() == 0)
                {
                    // An empty queue returns without calling the subclass or updating the
                    // completion status.
                    return;
                }
    
                datalist.drainTo(data);
                statusUpdator.resetCount();
    
            }
    
            // The subclass runs outside the this monitor, so producers can keep adding items while
            // a batch is processed. Completion is reported only when process returns normally.
            this.process(data);
            statusUpdator.updateProcessCompletedStatus();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    protected void notifyListeners(ArrayList newList, ArrayList list, String cacheName)
    {
        // Nothing happens when no listener has been registered.
        if (queueNotificationListener != null)
        {
            queueNotificationListener.actionPerformed(newList, list, cacheName);
        }
    }
}
