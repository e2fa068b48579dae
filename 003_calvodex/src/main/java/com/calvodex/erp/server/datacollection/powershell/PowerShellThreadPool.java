/*
 * Wraps a single fixed pool of 20 worker threads, shared through a lazily created singleton, that
 * runs collection tasks. runTask logs pool statistics, installs a handler that requeues rejected
 * tasks, and then submits the task. getQueueSize exposes the backlog, and shutDown stops the pool
 * from accepting work.
 */
package com.calvodex.erp.server.datacollection.powershell;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellThreadPool 
{
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	private ExecutorService executorService = null;
	private static PowerShellThreadPool threadPool=null;
	
	/**
	 * Synchronized on the class so concurrent first calls create only one pool.
	 */
	public static synchronized PowerShellThreadPool getInstance()
	{
		if(threadPool == null)
		{
			int threadCount = 20;
			logger.log(Level.INFO,"Creating threadpool "+threadCount);
			threadPool = new PowerShellThreadPool(threadCount);
		}
		return threadPool;
	}


	private PowerShellThreadPool(int noOfActiveThreads) 
	{
		executorService = Executors.newFixedThreadPool(noOfActiveThreads);
	}

	/**
	 * This method is used to execute an task.
	 * @param taskToRun
	 */
	public synchronized void runTask(Runnable taskToRun)
    {
		try 
	      {
	    	logger.log(Level.INFO,"Active Thread Count: " + ((ThreadPoolExecutor)executorService).getActiveCount());
	        logger.log(Level.INFO,"Completed Thread Count: " + ((ThreadPoolExecutor)executorService).getCompletedTaskCount());
	        logger.log(Level.INFO,"Thread Pool Queue size: " + ((ThreadPoolExecutor)executorService).getQueue().size());
	        logger.log(Level.FINE,"Thread Pool Queue: " + ((ThreadPoolExecutor)executorService).getQueue());
	        ((ThreadPoolExecutor)executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
				{
					try 
					{
						logger.log(Level.INFO,"Thread Rejected - Queue size : "+((ThreadPoolExecutor)executorService).getQueue().size());
		                logger.log(Level.INFO,"Thread Rejected Putting task in Queue");
						executor.getQueue().put(r);
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
	        });
	        executorService.execute(taskToRun);
	      }
	      catch(RejectedExecutionException rejEx)
		  {
	    	  // Rejection that still escapes the handler is logged with the queue size, and the
	    	  // task is not run.
	    	  logger.log(Level.INFO,"Thread Rejected RejectedExecutionException - Queue size : "+((ThreadPoolExecutor)executorService).getQueue().size());
			  rejEx.printStackTrace();
			  return;
		  }
		  catch (Exception ex)
		  {
			  ex.printStackTrace();
		  }	      
    }
	
	/**
	 * Reports tasks waiting for a thread, not those already running.
	 */
	public synchronized int getQueueSize()
	{
		BlockingQueue<Runnable> queue =((ThreadPoolExecutor)executorService).getQueue();
		return queue.size();
	}
	
	/**
	 * Lets queued and running tasks finish but accepts no new ones, and is not synchronized with
	 * runTask.
	 */
	public void shutDown()
	{
		executorService.shutdown();
	}
}
