/*
 * Runs as a thread that registers a real-time event log listener for one event log server and
 * keeps retrying until registration succeeds. The constructor loads the server's per-log
 * parameters from the database. run checks the audit license, then obtains the listener from
 * EventLogAPIFactory by the server's API name. It hands the listener the parameters, the
 * credentials, an error holder, this object as controller and the callback list. updateLastEvent
 * writes a log's last read time to the server, and terminate() exposes a stop flag that
 * updateLastEvent raises when the audit license is gone.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;

public class RealTimeEventCollector extends Thread implements RealTimeEventController {
    private EventLogServer evtLogServer;
	private boolean terminate;
	/**
	 * Per-log Properties loaded once in the constructor; the whole list goes to the listener on
	 * registration, and each entry's LOG_NAME keys the error rows written when registration fails.
	 */
	private List<Properties> eventLogParams  = null;
	private List<EventLogCallbackHandler> callBackList;
	private int lastReadCount = 0;
	/**
	 * Retry backoff state used only by run: errorCount grows by errCountIncrementor per failed
	 * registration, and sleepTime is chosen from errorCount.
	 */
	private int errorCount =  0;
	private long sleepTime = 1000;
	private int errCountIncrementor = 1;
	
	/**
	 * Parameters are loaded before the callbacks are stored; an exception while loading is only
	 * printed, and eventLogParams keeps its null start value.
	 */
	public RealTimeEventCollector(EventLogServer evtLogServer, List<EventLogCallbackHandler> callBackList)
	{	
		this.evtLogServer = evtLogServer;
		terminate = false;
		setEventLogParams();
		this.callBackList = callBackList;
	}
	
	/**
	 * Returns the stop flag exposed through RealTimeEventController; it becomes true when
	 * updateLastEvent finds the audit license missing or when setTerminate(true) is called.
	 */
	public boolean terminate()
	{
		return this.terminate;
	}
	
	public void updateLastEvent(Object data){
		this.lastReadCount++;
		this.lastReadCount = 0;
		
		// Builds a fresh status table holding only LOG_NAME and LAST_ENTRY_READ_TIME, because
		// TIME_GENERATED may arrive either as a String or as an Integer.
		java.util.Hashtable lastData = (java.util.Hashtable)data;
		java.util.Hashtable status = new java.util.Hashtable();
		status.put("LOG_NAME", lastData.get("LOG_NAME") );
		// A null or empty string is stored as 0 and any other string is parsed, so "12345" becomes
		// 12345; in the Integer branch non-positive values are clamped, so -5 becomes 0.
		if(lastData.get("TIME_GENERATED") instanceof java.lang.String){
			String lertStr = (String)lastData.get("TIME_GENERATED");
			status.put("LAST_ENTRY_READ_TIME", (lertStr == null) || lertStr.equals("") ? 0 : Integer.parseInt(lertStr) );
		}else{
			Integer lertInt = (Integer)lastData.get("TIME_GENERATED");
			status.put("LAST_ENTRY_READ_TIME", (lertInt.intValue() > 0 ? lertInt.intValue() : 0) );
		}
		
		evtLogServer.updateLastEventStatus(status);
		// The license is rechecked on every update, so the stop flag is raised as soon as audit
		// licensing is no longer enabled.
		if( ! LicenseUtil.isAuditEnabledLicense() ){
			this.terminate = true;
		}
	}
	/**
	 * Passes an empty status table to updateLastEventStatus, with no LOG_NAME, ERROR_CODE or
	 * STATUS entries; any exception is printed and not rethrown.
	 */
	public void resetStatusAndErrorCode(){
		try{
			EmpUtil.logging(Level.INFO,"RealTimeEventCollector resetStatusAndErrorCode() begins..", "audit");
			java.util.Hashtable lastEventReadStatus = new java.util.Hashtable();
			evtLogServer.updateLastEventStatus(lastEventReadStatus);
			EmpUtil.logging(Level.INFO,"RealTimeEventCollector resetStatusAndErrorCode() ends..", "audit");
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void setEventLogParams(){
		try{
			EmpUtil.logging(Level.FINE,"InstantEventLogCollector setEventLogParams method begins..", "audit");
			this.eventLogParams = EventLogServerDBHandler.getEventLogInformation(this.evtLogServer);
			EmpUtil.logging(Level.FINE,"InstantEventLogCollector setEventLogParams  method ends... "+eventLogParams, "audit");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void setTerminate(boolean terminate) {
		this.terminate = terminate;
	}

	/**
	 * Runs one EventLogCollector pass on the shared thread pool and polls once a second until the
	 * collector reports completion. It returns true only when the server then has no status
	 * object; any exception yields false.
	 */
	private boolean readEvents()
	{
		boolean retVal = false;
		try{
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector readEventsTemp method - begins "+evtLogServer.getMachineName(), "audit");
			EventLogThreadPool threadPool = EventLogThreadPool.getInstance();
			EventLogCollector collector = new EventLogCollector(this.evtLogServer);
			threadPool.runTask(collector);
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector readEventsTemp method - ends "+evtLogServer.getMachineName(), "audit");
			while(!collector.isTaskCompleted())
			{	
				Thread.sleep(1000);
			}

			Object status = this.evtLogServer.getStatus();
			if(status == null)
			{
				retVal = true;
			}          			    
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	private boolean registerEvents()
	{
		// A SEVERE "EventLogGathering" severity or an exception makes this return false and triggers a retry.
		boolean retVal = true;
		try{
			// The NativeException acts as an out-parameter: register records errors in it, and its
			// severity is inspected afterwards rather than catching a thrown exception.
			NativeException ne = new NativeException();
			// The listener comes from the factory's per-name cache, so every collector with the
			// same API name shares one listener object.
			EventLogListener eventLogListener = (EventLogListener) com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory.getInstance().getAPI(this.evtLogServer.getAPIName());
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector.registerEvents - begins "+evtLogServer.getMachineName(), "audit");
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector.registerEvents register starts", "audit");
			eventLogListener.register(this.eventLogParams, this.evtLogServer.getCredential(), ne, this, this.callBackList);
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector.registerEvents register ends", "audit");
			String severity = ne.getSeverityLevel("EventLogGathering");
			if((severity != null) && severity.equals("SEVERE")){
				EmpUtil.logging(Level.FINE,"RealTimeEventCollector.registerEvents - severe error", "audit");
				// One table is reused for all logs: ERROR_CODE and STATUS stay fixed while
				// LOG_NAME is overwritten for each configured log, so each log receives the same
				// error.
				java.util.Hashtable lastEventReadStatus = new java.util.Hashtable();
				java.util.Hashtable hash = ne.getCriticalError();
				lastEventReadStatus.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
				lastEventReadStatus.put("STATUS", (String)hash.get("NATIVE_ERROR_MESSAGE"));
			
				Iterator itr = this.eventLogParams.iterator();
				while(itr.hasNext()){
					Properties eventLogInfo = (Properties)itr.next();
					lastEventReadStatus.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
					evtLogServer.updateLastEventStatus(lastEventReadStatus);
				}
				EmpUtil.logging(Level.FINE,"RealTimeEventCollector.registerEvents - severe error status "+lastEventReadStatus, "audit");
				retVal = false;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retVal = false;
		}
		return retVal;
	}
	
	public void run()
	{
		try
		{
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector run method - begins "+evtLogServer.getMachineName(), "audit");
			if(!LicenseUtil.isAuditEnabledLicense()){
				EmpUtil.logging(Level.FINE,"RealTimeEventCollector run method - license not available", "audit");
				return ;
			}
			// The stack only ever holds this collector; popping it and pushing it back on failure
			// forms the retry loop, which ends once registerEvents succeeds and nothing is pushed
			// back.
			Stack<RealTimeEventCollector> rtecStack = new Stack<RealTimeEventCollector>();
			rtecStack.push(this);
			// Retry registration until it succeeds, backing off longer as failures accumulate
			while(! rtecStack.isEmpty()){
				RealTimeEventCollector collector = rtecStack.pop();
				if(! collector.registerEvents()){
					EmpUtil.logging(Level.INFO,"RealTimeEventCollector run method - register failed", "audit");
					rtecStack.push(collector);
					this.errorCount = this.errorCount+this.errCountIncrementor;
					// Failures 1 to 3 retry at once, 4 to 10 wait 1 s and 11 to 20 wait 5 s. The
					// 21st failure sets a 5-minute wait and zeroes the incrementor, so errorCount
					// stays at 21 and every later retry waits 5 minutes.
					if(this.errorCount > 3){
						if(this.errorCount <= 10){
							this.sleepTime = 1000;
						}
						else if(this.errorCount <= 20){
							this.sleepTime =  5000;
						}
						else{
							this.sleepTime = 5*60*1000;
							this.errCountIncrementor = 0;
						}
						Thread.sleep(this.sleepTime);
					}
				}
				else{
					// Success resets both backoff counters, and because the stack is now empty the
					// loop exits and the thread ends.
					this.errorCount = 0;
					this.errCountIncrementor = 1;
				}
			}		
			
			EmpUtil.logging(Level.FINE,"RealTimeEventCollector run method - ends "+evtLogServer.getMachineName(), "audit");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
