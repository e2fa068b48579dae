/*
 * Provides one process-wide fixed pool of ten worker threads for event-log collection tasks,
 * created lazily on the first getInstance call. Callers submit Runnables through runTask, which
 * logs the pool's activity before queuing the task, and shutDown stops the pool from accepting
 * further work.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogThreadPool
{
    private static Logger logger =Logger.getLogger("GatheringLogger");
    private ExecutorService executorService = null;
    private static EventLogThreadPool threadPool = null;

    /**
     * Synchronized so that concurrent first callers cannot create two pools; every later call
     * returns the same instance.
     */
    public static synchronized EventLogThreadPool getInstance(){
    	if(threadPool == null){
    		int threadCount = 10; 
    		logger.log(Level.INFO, "Creating threadpool "+threadCount);
    		threadPool = new EventLogThreadPool(threadCount);
    	}
    	return threadPool;
    }
    private EventLogThreadPool(int noOfActiveThreads)
    {
        executorService = Executors.newFixedThreadPool(noOfActiveThreads);
    }
    public synchronized void runTask(Runnable task)
    {
        logger.log(Level.INFO, "Active Thread Count: " + ((ThreadPoolExecutor)executorService).getActiveCount());
        logger.log(Level.INFO, "Completed Thread Count: " + ((ThreadPoolExecutor)executorService).getCompletedTaskCount());
        logger.log(Level.FINE, "Thread Pool Queue: " + ((ThreadPoolExecutor)executorService).getQueue());
        executorService.execute(task);
    }
    public void shutDown(){
    	executorService.shutdown();
    }
}
