/*
 * Lazily created singleton running report tasks on five to six threads with a direct hand-off
 * queue, so a task starts only when a thread takes it.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.util.EmpUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportThreadPool {

    private ThreadPoolExecutor tpExec = null;
    private static ReportThreadPool threadPool = null;

    public static synchronized ReportThreadPool getInstance() {
        if (threadPool == null) {
            threadPool = new ReportThreadPool();
        }
        return threadPool;
    }

    private ReportThreadPool() {
        // The keep-alive of Long.MAX_VALUE nanoseconds keeps the sixth thread from timing out in
        // practice.
        this.tpExec = new ThreadPoolExecutor(5, 6, Long.MAX_VALUE, TimeUnit.NANOSECONDS, new SynchronousQueue());
    }

    public synchronized void enqueueTask(final Runnable task) throws Exception {
        try {
            EmpUtil.getInstance();
            EmpUtil.log(1, "Going to trigger execution the task for MultiReportQueue");

            this.tpExec.execute(task);
        } catch (final RejectedExecutionException e) {
            // With all six threads busy, put blocks the caller, still holding this lock, until a
            // worker takes the task.
            this.tpExec.getQueue().put(task);
        }
    }

    public void shutDown() {
        this.tpExec.shutdown();
    }
}
