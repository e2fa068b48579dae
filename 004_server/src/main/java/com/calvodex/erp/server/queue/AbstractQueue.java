/*
 * Buffers items from producer threads in a bounded queue and hands them in batches to a subclass
 * on one worker thread that the constructor starts. addToQueue stores each item and counts it with
 * the registered QueueStatusUpdate. After each 300 ms pause the worker takes the obj monitor and
 * waits on the latch that lockQueue and unlockQueue close and open. It then drains the buffer
 * under this object's monitor and calls process(ArrayList). isCompleted joins the updater's view
 * with per-registration counters of dump flushes that subclasses raise and lower.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.model.Queue;
import com.calvodex.erp.server.model.QueueNotificationListener;
import com.calvodex.erp.server.model.QueuePrePostInvoke;
import com.calvodex.erp.server.model.QueueStatusUpdate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractQueue extends Thread implements Queue
{

    private volatile boolean shutDown = false;

    protected ArrayBlockingQueue datalist = null;

    protected QueueStatusUpdate statusUpdator;

    protected QueueNotificationListener queueNotificationListener;

    protected QueuePrePostInvoke queuePrePostInvoke;

    /**
     * Open while its count is zero, as set in the constructor; lockQueue swaps in a latch of count
     * one, which stops the worker until unlockQueue counts it down.
     */
    protected CountDownLatch latch;

    /**
     * Monitor held by the worker for each wait-and-process cycle and by lockQueue, so a new latch
     * is only installed between batches.
     */
    protected Object obj = new Object();

    /**
     * Per registration ID, the number of dump flushes started by dbTaskStarted and not yet
     * finished, with a flag beside it that stays false while that number is above zero.
     */
    protected final ConcurrentHashMap<Long, AtomicInteger> dbTaskCountMap = new ConcurrentHashMap<>();
    protected final ConcurrentHashMap<Long, AtomicBoolean> dbCompletedMap = new ConcurrentHashMap<>();

    public AbstractQueue()
    {
        latch = new CountDownLatch(0);
        // Holds up to 5000 items; addToQueue waits while it is full.
        datalist = new ArrayBlockingQueue(5000);
        // The worker starts inside the constructor, so the status updater must be registered
        // before the first item is added, since addToQueue and each batch call it.
        this.start();
    }

    @Override
    public void registerPreInvoke(QueuePrePostInvoke queuePreInvoke)
    {
        this.queuePrePostInvoke = queuePreInvoke;

    }


    @Override
    public void preInvoke(Hashtable PreInvokeInfo, Long registrationID)
    {
        this.queuePrePostInvoke.preinvoke(PreInvokeInfo, registrationID);

    }

    @Override
    public void deRegister(Long registrationID) {
        this.statusUpdator.deRegister(registrationID);

    }


    /**
     * Being synchronized on this object, a post-invoke cannot run while a batch is drained and
     * processed or while an item is being added.
     */
    @Override
    public synchronized void postInvoke(Long registrationID,boolean doCleanUpOnly, String baseTable)
    {
        this.queuePrePostInvoke.postinvoke(registrationID, doCleanUpOnly, baseTable);

    }

    @Override
    public void registerListener(QueueNotificationListener listener)
    {
        this.queueNotificationListener = listener;
    }

    @Override
    public void registerQueueStatusUpdate(QueueStatusUpdate statusUpdator)
    {
        this.statusUpdator = statusUpdator;
    }

    @Override
    public Long register()
    {
        return this.statusUpdator.register();
    }

    @Override
    public boolean isCompleted(long registrationID)
    {
        // A registration counts as complete only when the status updater says so and none of its
        // dump flushes is still pending.
        return this.statusUpdator.isCompleted(registrationID) && isDBDumpCompleted(registrationID);
    }

    @Override
    public void updateData(long registrationID, Object data)
    {
        try
        {
            if (data == null)
            {
                return;
            }                           
            addToQueue(registrationID, data);         

        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void shutDown()
    {
        shutDown = true;
    }

    public void addToQueue(long registrationID, Object obj)
    {
        try
        {
            // The item goes into the buffer and is counted under the monitor process() holds from
            // drainTo to updateProcessCompletedStatus, so every counted item is drained by a later
            // batch. While the buffer is full, wait() lets go of the monitor so the batch can run.
            synchronized (this)
            {
                while (!datalist.offer(obj))
                {
                    // The timed wait means the offer is retried after at most 100 ms even if
                    // nothing notifies.
                    wait(100);
                }
                this.statusUpdator.incrementCount(registrationID);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void lockQueue()
    {
        try
        {
            synchronized (obj)
            {
                // Taking obj first means this waits until the worker finishes any batch in
                // progress, and the next cycle then sees the new latch.
                latch = new CountDownLatch(1);
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void unlockQueue()
    {
        try
        {
            latch.countDown();
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!shutDown)
            {
                checkAndProcess();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void checkAndProcess()
    {
        try
        {
            Thread.sleep(300);
            synchronized (obj)
            {
                // blocks while the queue is locked
                this.latch.await();
                process();
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void process()
    {
        try
        {
            ArrayList data = new ArrayList();
            synchronized (this)
            {

                if (datalist.size() == 0)
                {
                    return;
                }
                else
                {
                    // The count is reset right after the drain and the completed status is updated
                    // only after the subclass returns, all under this monitor, so producers wait
                    // in addToQueue until the batch is done.
                    datalist.drainTo(data);
                    this.statusUpdator.resetCount();
                    process(data);
                    this.statusUpdator.updateProcessCompletedStatus();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public abstract void process(ArrayList cl);

    protected void notifyListeners(ArrayList newList, ArrayList list, String cacheName) {
        if (this.queueNotificationListener != null) {
            this.queueNotificationListener.actionPerformed(newList, list, cacheName);
        }
    }

    /**
     * A registration that never started a flush has no entry and is treated as done.
     */
    protected boolean isDBDumpCompleted(long registrationID) {
        AtomicBoolean flag = dbCompletedMap.get(registrationID);
        return flag == null || flag.get();
    }

    // tracks pending asynchronous DB flushes per registration
    protected void dbTaskStarted(long registrationID){
        // Raising the count and clearing the flag before the flush starts keeps the flag false
        // until the matching dbTaskFinished call.
        dbTaskCountMap.computeIfAbsent(registrationID, k -> new AtomicInteger(0)).incrementAndGet();
        dbCompletedMap.computeIfAbsent(registrationID, k -> new AtomicBoolean(true)).set(false);
    }

    protected void dbTaskFinished(long registrationID){
        AtomicInteger counter = dbTaskCountMap.get(registrationID);
        // For example, two flushes make the count 2; the first finish leaves 1 and the flag false,
        // the second leaves 0 and sets it true.
        if (counter != null && counter.decrementAndGet() == 0){
            dbCompletedMap.get(registrationID).set(true);
        }
    }
}
