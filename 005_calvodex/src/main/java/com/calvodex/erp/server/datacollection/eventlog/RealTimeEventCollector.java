/*
 * Runs as a thread that registers this server's event logs for real-time collection through the
 * listener chosen by the server's API name. It passes itself as the RealTimeEventController. The
 * constructor loads the per-log parameters before the thread starts. run checks the license, then
 * retries registerEvents with a growing delay until registration succeeds or terminate is set.
 * updateLastEvent saves progress to the EventLogServer on every tenth call and sets terminate once
 * the audit license is gone. The flag is volatile so a value written by setTerminate or
 * updateLastEvent is seen by the run loop.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;

public class RealTimeEventCollector extends Thread implements RealTimeEventController
{
    private EventLogServer evtLogServer;
    private volatile boolean terminate;
    /**
     * Per-log parameter sets, loaded once in the constructor; null if loading throws.
     */
    private List<Properties> eventLogParams = null;
    private List<EventLogCallbackHandler> callBackList;
    /**
     * Counts calls to updateLastEvent from 0 to 9 so that only every tenth call writes to the
     * database.
     */
    private int lastReadCount;
    /**
     * Backoff state for run: each failed registration raises errorCount by errCountIncrementor,
     * errorCount selects sleepTime, and a success resets both.
     */
    private int errorCount = 0;
    private long sleepTime = 1000;
    private int errCountIncrementor = 1;
    
    public RealTimeEventCollector(EventLogServer evtLogServer,  List<EventLogCallbackHandler>  callBackList)
    {
        this.lastReadCount = 0;
        this.evtLogServer = evtLogServer;
        this.terminate = false;
        // Needs evtLogServer assigned first, because the parameters are looked up for that server.
        setEventLogParams();
        this.callBackList = callBackList;
    }

    public boolean terminate() 
    {
        return this.terminate;
    }
    
    /**
     * Calls 1 to 9 only count; the tenth resets the counter and saves that event's LOG_NAME and
     * TIME_GENERATED as LAST_ENTRY_READ_TIME, which updateLastEventStatus keeps only if it is
     * newer than the stored value.
     */
    @SuppressWarnings("unchecked")
	public void updateLastEvent(Object data) 
    {
        lastReadCount++;
        if(lastReadCount == 10){
            lastReadCount = 0;
            Hashtable lastData = (Hashtable)data;
            Hashtable status = new Hashtable();
            status.put("LOG_NAME", lastData.get("LOG_NAME"));
            // TIME_GENERATED may arrive as a String or an Integer: a null or empty string becomes
            // 0, and an Integer at or below 0 becomes 0.
            if(lastData.get("TIME_GENERATED") instanceof java.lang.String){
                String lertStr = (String)lastData.get("TIME_GENERATED");
                status.put("LAST_ENTRY_READ_TIME",((lertStr == null) || (lertStr.equals("")))?0:Integer.parseInt(lertStr));
            }
            else{
                Integer lertInt = (Integer)lastData.get("TIME_GENERATED");
                status.put("LAST_ENTRY_READ_TIME",(lertInt.intValue()>0)?lertInt.intValue():0);
            }
            this.evtLogServer.updateLastEventStatus(status);
        }
        // The license is checked on every call, not only on the tenth.
        if(!LicenseUtil.isAuditEnabledLicense())
        {
            this.terminate = true;
        }
    }
    
    @SuppressWarnings("unchecked")
    public void resetStatusAndErrorCode(){
        try{
            EmpUtil.log(Level.INFO, "RealTimeEventCollector resetStatusAndErrorCode() begins..");
            Hashtable lastEventReadStatus = new Hashtable();
            this.evtLogServer.updateLastEventStatus(lastEventReadStatus);
            EmpUtil.log(Level.INFO, "RealTimeEventCollector resetStatusAndErrorCode() ends..");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void setEventLogParams()
    {
        try 
        {
            EmpUtil.log(Level.FINE, "InstantEventLogCollector setEventLogParams method begins..");
            eventLogParams = EventLogServerDBHandler.getEventLogInformation(this.evtLogServer);
            EmpUtil.log(Level.FINE, "InstantEventLogCollector setEventLogParams  method ends... "+eventLogParams);
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
    }

    public void setTerminate(boolean terminate)
    {
        this.terminate = terminate;
    }
    
    @SuppressWarnings("unused")
	private boolean readEvents(){
        boolean retVal = false;
        try
        { 
            EmpUtil.log(Level.FINE, "RealTimeEventCollector readEventsTemp method - begins "+evtLogServer.getMachineName());
            EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
            EventLogCollector collector = new EventLogCollector(evtLogServer);
            threadPool.runTask(collector);
            EmpUtil.log(Level.FINE, "RealTimeEventCollector readEventsTemp method - ends "+ evtLogServer.getMachineName());
            while (!collector.isTaskCompleted()) {
				Thread.sleep(1000);
			}
            Object status = evtLogServer.getStatus();
            if(status == null){
                retVal = true;
            }
        }
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Returns false when the native layer reports SEVERE for EventLogGathering or an exception
     * is thrown, so run retries.
     */
    @SuppressWarnings("unchecked")
    private boolean registerEvents(){
        boolean retVal = true;
        try
        {
            NativeException ne = new NativeException();          
            // The listener comes from the factory by the server's API name, either cached or set
            // by updateApiName.
            EventLogListener eventLogListener = (EventLogListener)EventLogAPIFactory.getInstance().getAPI(evtLogServer.getAPIName());
            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - begins "+evtLogServer.getMachineName());
            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents register starts");
            // Passes this as the RealTimeEventController; ne gathers native errors, which are read
            // straight after the call.
            eventLogListener.register(eventLogParams, evtLogServer.getCredential(), ne, this, callBackList);
            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents register ends");
            String severity = ne.getSeverityLevel("EventLogGathering");
            if((severity != null) && (severity.equals("SEVERE"))){
                EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - severe error");
                // The same critical error code and message are written for each configured log;
                // one table is reused and only LOG_NAME changes on each pass.
                Hashtable lastEventReadStatus = new Hashtable();
                Hashtable hash = ne.getCriticalError();
                lastEventReadStatus.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
                lastEventReadStatus.put("STATUS", (String)hash.get("NATIVE_ERROR_MESSAGE"));
                Iterator itr = eventLogParams.iterator();
                while(itr.hasNext()){
                    Properties eventLogInfo =(Properties)itr.next();
                    lastEventReadStatus.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
                    this.evtLogServer.updateLastEventStatus(lastEventReadStatus);
                }
                EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - severe error status "+lastEventReadStatus);
                retVal = false;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            retVal = false;
        }
        return retVal;
    }
    
    /**
     * The stack only ever holds this collector; the loop exits once registration succeeds or
     * terminate is set.
     */
    public void run() 
    {
        try
        {
            EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - begins "+evtLogServer.getMachineName());
            // Without an audit license the thread ends at once, registering nothing and leaving
            // the stored status unchanged.
            if(!LicenseUtil.isAuditEnabledLicense()){
                EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - license not available");
                return;
            }
            Stack<RealTimeEventCollector> rtecStack = new Stack();
            rtecStack.push(this);
            while (!rtecStack.isEmpty() && !this.terminate) 
            {
                RealTimeEventCollector collector = (RealTimeEventCollector)rtecStack.pop();
                if(collector.registerEvents()){
                    errorCount = 0;
                    errCountIncrementor = 1;
                }
                else{
                    EmpUtil.log(Level.INFO, "RealTimeEventCollector run method - register failed");
                    rtecStack.push(collector);
                    // retry with a growing delay after repeated failures
                    errorCount = errorCount+errCountIncrementor;
                    // With the step at 1, failures 1 to 3 retry at once, failures 4 to 10 wait 1
                    // s, and failures 11 to 20 wait 5 s. The 21st failure waits 300000 ms and sets
                    // the step to 0, so errorCount stays at 21 and every later failure waits five
                    // minutes.
                    if(errorCount > 3)
                    {
                        if(errorCount <= 10)
                        {
                            sleepTime = 1000;
                        }
                        else if(errorCount <= 20)
                        {
                            sleepTime = 5000;
                        }
                        else
                        {
                            sleepTime = 300000;
                            errCountIncrementor = 0;
                        }
						Thread.sleep(sleepTime);
                    }
                }
            }
            EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - ends "+evtLogServer.getMachineName());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
