/*
 * Provides one process-wide fixed pool of ten threads that runs event log collection tasks.
 * getInstance creates the pool lazily under the class lock, runTask logs pool statistics and then
 * queues the task, and shutDown stops the pool from accepting new work.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.util.EmpUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogThreadPool { 
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private ExecutorService executorService = null;
    private static EventLogThreadPool threadPool = null;


    public static synchronized EventLogThreadPool getInstance() {
       if (threadPool == null) {
        int threadCount = 10;
            try{
               EmpUtil.logging(Level.INFO,"Creating threadpool "+threadCount, "audit");
            }
            catch(Exception ex){
              ex.printStackTrace();
            }
          threadPool = new EventLogThreadPool(threadCount);
       }
       return threadPool;
    }

    private EventLogThreadPool(int noOfActiveThreads) {
       executorService = Executors.newFixedThreadPool(noOfActiveThreads);
    }

    /**
     * Logging failures are only printed, so the task is still handed to the executor after them.
     */
    public synchronized  void  runTask(Runnable task) {
        try{
            EmpUtil.logging(Level.INFO,"Active Thread Count: " + ((ThreadPoolExecutor)executorService).getActiveCount(),"audit");
            EmpUtil.logging(Level.INFO,"Completed Thread Count: " + ((ThreadPoolExecutor)executorService).getCompletedTaskCount(),"audit");
            EmpUtil.logging(Level.FINE,"Thread Pool Queue: " + ((ThreadPoolExecutor)executorService).getQueue(),"audit");
        }
        catch(Exception ex){
           ex.printStackTrace();
        }
        executorService.execute(task);
    }
    /**
     * The singleton is not reset, so after this call getInstance returns the same stopped pool and
     * the executor rejects further runTask submissions.
     */
    public void shutDown(){
        executorService.shutdown();
    }
}
