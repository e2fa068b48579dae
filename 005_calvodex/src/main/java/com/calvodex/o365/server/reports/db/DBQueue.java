/*
 * Keeps one ReportQueue per generation id inside a single shared instance. registerForUpdation
 * must come first. add, isCompleted and stopReportQueue look up the queue and throw
 * NullPointerException for an id that was never registered or was already removed. stopReportQueue
 * shuts the queue down and then removes it.
 */
package com.calvodex.o365.server.reports.db;

import com.calvodex.o365.server.reports.ReportQueue;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBQueue {
    private Hashtable<Long,ReportQueue> generationIdQueueMap = null;
    private static final DBQueue INSTANCE = new DBQueue();
    private static Logger logger = Logger.getLogger("DBQueue");
    public static DBQueue getInstance(){
        return INSTANCE;
    }
    private DBQueue(){
        generationIdQueueMap = new Hashtable<>();
    }
    public void registerForUpdation(String tableName,Long generationId,Hashtable prop){
        logger.log(Level.FINE,"Registering to the Queue with TableName : "+tableName+", Generation ID : "+generationId+", Properties : "+prop);
        // Registering an id a second time keeps the first queue and its properties. tableName is
        // only logged.
        if(generationIdQueueMap.get(generationId)==null) {
            ReportQueue queue =  new ReportQueue();
            queue.setProps(generationId,prop);
            generationIdQueueMap.put(generationId, queue);
        }
    }
    public void deRegister(Long generationId){
        generationIdQueueMap.remove(generationId);
    }
    public void add(Long generationId,String guid,Hashtable singleRowMap,String table){
        ReportQueue queue =  generationIdQueueMap.get(generationId);
        queue.addToQueue(generationId,guid, singleRowMap,table);
    }
    public boolean isCompleted(Long generationId){
        ReportQueue queue =  generationIdQueueMap.get(generationId);
        return queue.isCompleted();
    }
    public void stopReportQueue(Long generationId){
        ReportQueue queue =  generationIdQueueMap.get(generationId);
        queue.shutDown();
        deRegister(generationId);
    }
}
