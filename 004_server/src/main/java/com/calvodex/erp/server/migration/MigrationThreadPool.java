/*
 * Wraps a fixed-size executor so migration tasks can be submitted, their queue counted, and all of
 * them cancelled together. runTask submits each task and keeps its Future, and terminate shuts the
 * pool down and cancels every recorded Future without interrupting running ones. Submission errors
 * are logged rather than thrown to the caller.
 */
package com.calvodex.erp.server.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrationThreadPool {

	private static Logger logger = Logger.getLogger("ERPMigrationLogger");

	private ExecutorService executorService = null;

	/**
	 * Grows by one for each accepted task and is emptied only by terminate; runTask and terminate
	 * touch it only while holding the instance lock.
	 */
	private List<Future> futures;
	private String poolType;

	public MigrationThreadPool(int threadCount, String poolType) {
		logger.log(Level.INFO,
				"API called: MigrationThreadPool.MigrationThreadPool(" + threadCount + ")" + 
				"MigrationThreadPool type (" + poolType + ")");
		executorService = Executors.newFixedThreadPool(threadCount);
		this.poolType = poolType;
		futures = new ArrayList<>();
	}

	public synchronized void runTask(Runnable task) {
		try 
		{			
			((ThreadPoolExecutor) executorService).setRejectedExecutionHandler(new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {					
					try 
					{						
						if (executor.isShutdown()) {
							throw new RejectedExecutionException("MigrationThreadPool is shut down");
						}
						executor.getQueue().put(r);						
					} catch (InterruptedException e) {
						logger.log(Level.INFO, "Exception Stack Trace : ",e);
					}
				}
			});
			addFuture(executorService.submit(task));
		} catch (RejectedExecutionException rejEx) {
			logger.log(Level.INFO, "Exception Stack Trace RejectedExecutionException : ",rejEx);
		}
		catch (Exception ex) {
			logger.log(Level.INFO, "Exception Stack Trace Exception : ",ex);
		}
	}
	
	private void addFuture(Future future) {
		futures.add(future);
	}

	public synchronized int getQueueSize() {
		logger.log(Level.INFO, "API called: MailboxThreadPool.getQueueSize()" + 
				" for MigrationThreadPool type (" + poolType + ")");
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
		return queue.size();
	}

	public void shutDown() {
		logger.log(Level.INFO, "API called: MailboxThreadPool.shutDown()" + 
				" for MigrationThreadPool type (" + poolType + ")");
		executorService.shutdown();
	}
	
	/**
	 * Reports true if the check itself throws.
	 */
	public boolean isTerminated() {		
		try {
			return executorService.isTerminated();		 
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception Stack Trace : ",e);
		}
		return true;
	}
	
	public synchronized ExecutorService terminate() {
		logger.log(Level.INFO, "API called: MailboxThreadPool.terminate()" + 
				" for MigrationThreadPool type (" + poolType + ")");
		shutDown();
		for (Future future : futures) {
			// Passing false lets running tasks finish; only tasks not yet started are stopped.
			future.cancel(false);
		}
		futures.clear();
		return executorService;
	}
}
