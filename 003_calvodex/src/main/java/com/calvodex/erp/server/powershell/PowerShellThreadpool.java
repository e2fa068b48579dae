/*
 * Keeps one lazily created thread pool for PowerShellListener tasks. getInstance builds the shared
 * instance on first call, runTask hands tasks to it, and shutDown stops it from taking new ones.
 */
package com.calvodex.erp.server.powershell;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * PowerShellThreadpool Class to create thread pool for powershell
 * 
 */
public class PowerShellThreadpool {

	private ThreadPoolExecutor tpExec = null;
	private static PowerShellThreadpool instance = null;

	public static synchronized PowerShellThreadpool getInstance() {
		if (instance == null) {
			instance = new PowerShellThreadpool();
		}
		return instance;
	}

	public PowerShellThreadpool() {
		// There are two core threads, at most three in all, and a SynchronousQueue that stores
		// nothing. execute succeeds only when a thread is idle or a third can be started. A third
		// thread that stays idle for 50 seconds ends.
		tpExec = new ThreadPoolExecutor(2, 3, 50000L,
				TimeUnit.MILLISECONDS, new SynchronousQueue());
	}
	
	/**
	 * runTask method to run the task asynchronously
	 * @param powerShellListener
	 * @throws Exception
	 */
	public synchronized void runTask( PowerShellListener powerShellListener) throws Exception {
			try{
				tpExec.execute(powerShellListener);
			} catch (RejectedExecutionException e) {
				// When all threads are busy, put blocks the caller while it holds this object's
				// lock, until a pool thread takes the task. Any other runTask calls wait behind
				// it.
				tpExec.getQueue().put(powerShellListener);
			}
	}
	public void shutDown(){
		tpExec.shutdown();
	}
	
}
