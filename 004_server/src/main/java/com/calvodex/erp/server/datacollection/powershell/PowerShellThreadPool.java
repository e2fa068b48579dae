/*
 * Provides one process-wide fixed-size executor for PowerShell data-collection tasks. getInstance
 * builds it on first use, sizing it from the THREAD_COUNT parameter, or to 10 threads when
 * PRODUCT_ARCHITECTURE is "32". runTask logs pool statistics under the caller's gathering type,
 * installs a rejection handler that pushes refused tasks straight into the pool's queue, and then
 * submits the task. getInstance locks on the class, while runTask and getQueueSize lock on the
 * instance.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This ThreadPool will used when collecting data from Microsft exchange server
 */

public class PowerShellThreadPool { 
	
	/**
	 * Used only for the creation message in getInstance.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private ExecutorService executorService = null;
     private static PowerShellThreadPool threadPool = null;

     public static synchronized PowerShellThreadPool getInstance(){
          if(threadPool == null){
			// parseInt throws NumberFormatException when THREAD_COUNT is not a whole number;
			// threadPool then stays null, so a later call tries again.
			int threadCount = Integer.parseInt(CommonUtil.getSymParameter("THREAD_COUNT"));
			// Overrides the configured count: on a 32-bit architecture the pool always has 10
			// threads.
			if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("32"))
				threadCount = 10;
			logger.log(Level.INFO,"Creating threadpool " + threadCount);
               threadPool = new PowerShellThreadPool(threadCount);
          }
          return threadPool;
     }

     /**
      * The ThreadPool will be created with given no of threads.
      * @param noOfActiveThreads the number of threads
      */
     private PowerShellThreadPool(int noOfActiveThreads){
        // newFixedThreadPool returns a ThreadPoolExecutor, which the casts below rely on; its work
        // queue is unbounded, so execute normally queues a task rather than rejecting it.
        executorService = Executors.newFixedThreadPool(noOfActiveThreads);
     }

     /**
      * Do operation on given runnable.
      * @param task the implementation of Runnable
      */
     public synchronized void runTask(Runnable task, String gatheringType){
          try
          {
               EmpUtil.logging(Level.INFO, "Active Thread Count: " +((ThreadPoolExecutor)executorService).getActiveCount(),gatheringType);
               EmpUtil.logging(Level.INFO, "Completed Thread Count: " +((ThreadPoolExecutor)executorService).getCompletedTaskCount(),gatheringType);
               EmpUtil.logging(Level.INFO, "Thread Pool Queue size: "+((ThreadPoolExecutor)executorService).getQueue().size(),gatheringType);
               EmpUtil.logging(Level.FINE, "Thread Pool Queue: " +((ThreadPoolExecutor)executorService).getQueue(), gatheringType);
               ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new RejectedExecutionHandler(){
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
                    {
                         try
                         {
                              EmpUtil.logging(Level.INFO, "Thread Rejected - Queue size : " + ((ThreadPoolExecutor)executorService).getQueue().size(), gatheringType);
                              EmpUtil.logging(Level.INFO, "Thread Rejected Putting task in Queue", gatheringType);
                              executor.getQueue().put(r);
                         } 
                         catch (InterruptedException e) 
                         {
                              e.printStackTrace();
                         }
                         catch(Exception ex) 
                         {
                              ex.printStackTrace();
                         }
                    }
               });
               executorService.execute(task);
			
          }
          catch(RejectedExecutionException rejEx)
          {
               // The task is not resubmitted on this path; the rejection is only logged and
               // printed.
               try
               {
                    EmpUtil.logging(Level.INFO, "Thread Rejected RejectedExecutionException - Queue size : " + ((ThreadPoolExecutor)executorService).getQueue().size(), gatheringType);
               }
               catch(Exception ex)
               {
                    ex.printStackTrace();
               }
               rejEx.printStackTrace();
          }
          catch(Exception ex)
          {
               ex.printStackTrace();
          }
     }

     /**
      * Counts tasks waiting in the queue, not those already running.
      */
     public synchronized int getQueueSize()
     {
          BlockingQueue<Runnable> queue = ((ThreadPoolExecutor)executorService).getQueue();
		int queueSize = queue.size();
		return queueSize;
     }

     public void shutDown(){
          // Stops new submissions while already queued tasks still run; threadPool keeps pointing
          // at this executor.
          executorService.shutdown();
     }
}
