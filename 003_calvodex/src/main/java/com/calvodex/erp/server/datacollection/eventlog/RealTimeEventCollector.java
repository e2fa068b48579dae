/*
 * Runs on its own thread to keep a real-time watch registered on one event-log server, retrying
 * failed registrations with a growing delay. The constructor loads the server's log parameters.
 * run then registers with the listener chosen by the server's API name and passes this object as
 * the controller, so the watch can query terminate and report progress through updateLastEvent.
 * Every tenth reported event and every severe registration error is written back to the server as
 * last-event status.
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
    private List<Properties> eventLogParams=null;
    private EventLogServer evtLogServer;
    /**
     * Volatile because setTerminate or updateLastEvent set it while terminate() reads it, possibly
     * on other threads.
     */
    private volatile boolean terminate;
    private List<EventLogCallbackHandler> callBackList;
    /**
     * Counts events reported since the last status write; it runs from 0 to 9 and resets when it
     * reaches 10.
     */
    private int lastReadCount = 0;
	/**
	 * Retry state for run: the count of consecutive registration failures, the current delay
	 * between retries in milliseconds, and the step added to errorCount on each failure.
	 */
	private int errorCount = 0;
	private long sleepTime = 1000L;
	private int errCountIncrementor = 1;

    public RealTimeEventCollector(EventLogServer evtLogServer, List<EventLogCallbackHandler> callBackList)
    {
        this.evtLogServer = evtLogServer;
        this.terminate = false;
        // Loads the parameters from the server's stored information before run uses them; if
        // loading fails they stay null.
        setEventLogParams();
        this.callBackList = callBackList;
    }

    public boolean terminate()
    {
        return this.terminate;
    }

    /**
     * Example: the first nine calls only raise the counter to 9; the tenth resets it to 0 and
     * sends the data's LOG_NAME and TIME_GENERATED as the last-read status. The license is checked
     * again on every call.
     */
    public void updateLastEvent(Object data)
    {
        this.lastReadCount += 1;
        if (this.lastReadCount == 10) 
        {
            this.lastReadCount = 0;
            Hashtable lastData = (Hashtable)data;
            Hashtable status = new Hashtable();
            status.put("LOG_NAME", lastData.get("LOG_NAME"));
            String lertStr = (String)lastData.get("TIME_GENERATED");
            // An absent or empty time is stored as 0; any other value must parse as an int.
            status.put("LAST_ENTRY_READ_TIME", 
            		lertStr == null || lertStr.equals("") ? 0 :
                Integer.parseInt(lertStr));
            this.evtLogServer.updateLastEventStatus(status);
        }
        if (!LicenseUtil.isAuditEnabledLicense()) 
        {
            this.terminate = true;
        }
    }

    public void resetStatusAndErrorCode()
    {
        try
        {
            EmpUtil.log(Level.INFO, "RealTimeEventCollector resetStatusAndErrorCode() begins..");

            Hashtable lastEventReadStatus = new Hashtable();            
            
            this.evtLogServer.updateLastEventStatus(lastEventReadStatus);

            EmpUtil.log(Level.INFO, "RealTimeEventCollector resetStatusAndErrorCode() ends..");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setEventLogParams()
    {
        try
        {
            EmpUtil.log(Level.FINE, "InstantEventLogCollector setEventLogParams method begins..");
            this.eventLogParams = EventLogServerDBHandler.getEventLogInformation(this.evtLogServer);
            EmpUtil.log(Level.FINE, "InstantEventLogCollector setEventLogParams  method ends... " + this.eventLogParams);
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

    /**
     * Runs one EventLogCollector for the server on the shared pool and polls once a second until
     * it completes. Returns true only if the server's status is null afterwards; any exception
     * yields false.
     */
    private boolean readEvents()
    {
        boolean retVal = false;
        try
        {
            EmpUtil.log(Level.FINE, "RealTimeEventCollector readEventsTemp method - begins " + this.evtLogServer.getMachineName());
            EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
            
            EventLogCollector collector = new EventLogCollector(evtLogServer);
            threadPool.runTask(collector);
            
            EmpUtil.log(Level.FINE, "RealTimeEventCollector readEventsTemp method - ends " + this.evtLogServer.getMachineName());
            while(!collector.isTaskCompleted()){
            	Thread.sleep(1000);
            }
            Object status = this.evtLogServer.getStatus();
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

    private boolean registerEvents()
    {
        boolean retVal = true;
        try
        {
            NativeException ne = new NativeException();
            // The factory caches listeners by API name, so every collector that uses the same name
            // shares one instance.
            EventLogListener eventLogListener = (EventLogListener)EventLogAPIFactory.getInstance().getAPI(this.evtLogServer.getAPIName());
            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - begins " + this.evtLogServer.getMachineName());
            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents register starts");
            eventLogListener.register(this.eventLogParams, this.evtLogServer.getCredential(), ne, this, this.callBackList);

            EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents register ends");
            // Only a severity of SEVERE under the EventLogGathering key counts as a failure; any
            // other severity leaves the result true.
            String severity = ne.getSeverityLevel("EventLogGathering");
            if ((severity != null) && (severity.equals("SEVERE")))
            {
                EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - severe error");
                Hashtable lastEventReadStatus = new Hashtable();

                Hashtable hash = ne.getCriticalError();
                lastEventReadStatus.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
                lastEventReadStatus.put("STATUS", (String)hash.get("NATIVE_ERROR_MESSAGE"));
                // The same table is reused, so each update carries the shared error code and
                // message along with the next log name; two logs produce two updates.
                for (Iterator itr = this.eventLogParams.iterator(); itr.hasNext(); )
                {
                    Properties eventLogInfo = (Properties)itr.next();
                    lastEventReadStatus.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
                    this.evtLogServer.updateLastEventStatus(lastEventReadStatus);
                }

                EmpUtil.log(Level.FINE, "RealTimeEventCollector.registerEvents - severe error status " + lastEventReadStatus);
                retVal = false;
            }
        }
        catch (Exception ex)
        {
            // The exception is printed, but the method still returns true, so run treats it like a
            // successful registration.
            ex.printStackTrace();
        }
        return retVal;
    }

    public void run()
    {
        try
        {
            EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - begins " + this.evtLogServer.getMachineName());
            if (!LicenseUtil.isAuditEnabledLicense()) 
            {
                EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - license not available");
                return;
            }
            // The stack only ever holds this collector: a failed attempt pushes it back, and a
            // success leaves the stack empty, which ends the loop.
            Stack<RealTimeEventCollector> rtecStack = new Stack();
            rtecStack.push(this);
            while (!rtecStack.isEmpty())
            {
                RealTimeEventCollector collector = (RealTimeEventCollector)rtecStack.pop();
                boolean registerSuccess = collector.registerEvents();
                if (!registerSuccess)
                { 
                    EmpUtil.log(Level.INFO, "RealTimeEventCollector run method - register failed");
                    rtecStack.push(collector);
                    // Backoff trace: failures 1 to 3 retry at once, failures 4 to 10 wait one
                    // second, and failures 11 to 20 wait five seconds. From failure 21 on, the
                    // wait is five minutes and the step becomes 0, so errorCount stays at 21.
                    this.errorCount += this.errCountIncrementor;
                    if(this.errorCount> 3){
	                    if(this.errorCount<=10){
	                    	this.sleepTime = 1000;
	                    }else if(this.errorCount<=20){
	                    	this.sleepTime = 5000;
	                    }else{
	                    	this.sleepTime = 5*60*1000;
	                    	this.errCountIncrementor = 0;
	                    }
	                    Thread.sleep(this.sleepTime);
                    }
                }else{
                	// Resets the backoff state; the loop then ends because nothing is pushed back.
                	this.errorCount = 0;
                	this.errCountIncrementor = 1;
                }
            }
            EmpUtil.log(Level.FINE, "RealTimeEventCollector run method - ends " + this.evtLogServer.getMachineName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
