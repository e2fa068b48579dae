/*
 * Starts event log collection for the audit server tied to one schedule. It reads the schedule's
 * server rows, finds the matching EventLogServer held by EventLogCollectionManager, and hands an
 * EventLogCollector for it to the shared EventLogThreadPool. Missing data is logged and the method
 * returns without an error, while exceptions are wrapped and rethrown.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollector;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.EventLogThreadPool;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogAuditTask implements Task {

	/**
	 * Shares the GatheringLogger name used by the other gathering tasks.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * @see com.adventnet.taskengine.Task#executeTask(TaskContext)
	 */
	public void executeTask(TaskContext taskContext)
	throws TaskExecutionException {


		logger.log(Level.CONFIG,Thread.currentThread()+" Event Log Audit Task - Constructor Begin...");
		EventLogServer logServer = null;
		try{
			Long scheduleId = taskContext.getScheduleID();
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO(scheduleId);
			// An empty result, a missing EventLogServer row or a server unknown to the manager
			// each end the run early with a SEVERE log and no exception.
			if(auditServerDAO.isEmpty()){
				logger.log(Level.SEVERE,Thread.currentThread()+" Event Log Audit Task - DataObject is empty...");
				return;
			}

			Row serverRow = auditServerDAO.getFirstRow("EventLogServer");
			if(serverRow == null){
				logger.log(Level.SEVERE,Thread.currentThread()+" Event Log Audit Task - server not found...");
				return;
			}
			// The server is taken from the manager by ID, so a server present in the database but
			// not held by the manager is skipped.
			logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)serverRow.get("EVENTLOGSERVER_ID"));
			if(logServer == null){
				logger.log(Level.SEVERE, Thread.currentThread()+" Event Log Audit Task - DataCollectionServer not found in DataCollectionManager...");
				return;
			}
			EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
			EventLogCollector collector = new EventLogCollector(logServer);
			// The collector is submitted to the shared pool rather than run on this thread here.
			threadPool.runTask(collector);
		}catch(Exception ex){
			// Exceptions are printed and rethrown as TaskExecutionException.
			ex.printStackTrace();
			TaskExecutionException tee = new TaskExecutionException(ex.getMessage());
			// Keeps the original exception as the cause so its stack trace stays reachable from
			// the wrapper.
			tee.initCause(ex);
			throw tee;
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Event Log Audit Task - Constructor Ends...");
	}

	public void stopTask() throws TaskExecutionException
	{

	}
	
	@Override
	public String toString(){
		return "EventLog Audit";
	}
}
