/*
 * Starts one event-log collection run for the audit server tied to the schedule. executeTask uses
 * the schedule ID to fetch the EventLogServer row and resolves the live server object from
 * EventLogCollectionManager. If the row's ADMIN_STATUS is true, it hands a new EventLogCollector
 * for that server to the shared EventLogThreadPool.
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

public class EventLogAuditTask implements Task  {
 
    private static Logger logger = Logger.getLogger("GatheringLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
        logger.log(Level.CONFIG, (Thread.currentThread() + " " + "Event Log Audit Task - Constructor Begin..."));
        EventLogServer logServer = null;
        try {
            Long aGatherID = (Long)taskContext.getScheduleID();
            DataObject dataObject = EventLogServerDBHandler.getAuditServerDAO(aGatherID);
            // Each missing piece (no data, no EventLogServer row, or no registered server) is
            // logged as SEVERE and ends the run without throwing to the task engine.
            if (dataObject.isEmpty()) {
                logger.log(Level.SEVERE, (Thread.currentThread() + " " + "Event Log Audit Task - DataObject is empty..."));
                return;
            }
            Row serverRow = dataObject.getFirstRow("EventLogServer");
            if (serverRow == null) {
                logger.log(Level.SEVERE, (Thread.currentThread() + " " + "Event Log Audit Task - server not found..."));
                return;
            }
            logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) serverRow.get("EVENTLOGSERVER_ID"));
            if (logServer == null) {
                logger.log(Level.SEVERE, (Thread.currentThread() + " " + "Event Log Audit Task - DataCollectionServer not found in DataCollectionManager..."));
                return;
            }
            Boolean adminStatus = (Boolean) serverRow.get("ADMIN_STATUS");
            // Collection starts only for servers whose admin status is true. Otherwise the run
            // ends after the lookups with nothing queued.
            if(adminStatus){
                EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
                EventLogCollector collector = new EventLogCollector(logServer);
                threadPool.runTask(collector);
            }
        } catch (Exception ex) {
            // Exceptions are printed and not rethrown, so executeTask still returns normally and
            // logs its closing message.
            ex.printStackTrace();
        }
        logger.log(Level.CONFIG, (Thread.currentThread() + " " + "Event Log Audit Task - Constructor Ends..."));
    }
	
    public void stopTask() throws TaskExecutionException {
        
    }
	
    public String toString() {
       // The label is fixed and does not depend on the schedule.
       return "EventLog Audit";
    }
}
