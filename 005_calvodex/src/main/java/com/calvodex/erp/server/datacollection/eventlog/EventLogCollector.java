/*
 * Runs one collection pass for a single event log server: after a license check it maps the
 * server's watcher API name to a reader API and gets a fetcher for it. It then loads the server's
 * log entries from the database and reads each with the registered callback handlers. Any severe
 * validation or gathering error overwrites that log's native status, which is saved as the
 * server's last event status.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class EventLogCollector implements Runnable{
	
	private EventLogServer logServer=null;
	/**
	 * True once any log's status is saved; stays false on no license, no logs, or an earlier
	 * exception.
	 */
	boolean isCompleted ;
	
	public EventLogCollector(EventLogServer logServer){
		this.logServer=logServer;
		isCompleted = false;
	}

	@Override
	public void run() {
		try{
			// The server status is left as it was.
			if(!LicenseUtil.isAuditEnabledLicense()){
				EmpUtil
				.log(Level.INFO,"EventLogCollector.run license not available..."); 
				return ;
			}
			EmpUtil
			.log(Level.INFO,"EventLogCollector.run starts..."+logServer.getMachineName()); 
			logServer.updateStatus("Processing");
			// Kept for any API name other than the three watcher names below.
			APIName apiName = APIName.OpenEventLog;
			if(logServer.getAPIName().equals(APIName.EventLogWatcher2k3)){
				apiName = APIName.EventLog;	
			}else if(logServer.getAPIName().equals(APIName.EventLogWatcher2k8)||logServer.getAPIName().equals(APIName.EventPullWatcher2k8)){
				apiName = APIName.EventLogReader2k8;
			}
			NativeException ne=null;
			EventLogFetcher fetcher = (EventLogFetcher)EventLogAPIFactory.getInstance().getAPI(apiName);
		
			List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
			Iterator<Properties> itertor = eventLogInfoList.iterator();

			Hashtable status = null;
			while(itertor.hasNext()){
			    // A fresh one for each log, so an error from one log never marks the next.
			    ne=new NativeException();
				Properties eventLogInfo = itertor.next();
				EmpUtil
				.log(Level.INFO,"EventLogCollector.run eventLogInfo..."+eventLogInfo);

				status=fetcher.readEventLog(eventLogInfo,logServer.getCredential(), ne, EventLogCollectionManager.getInstance().getCallBackList());
				EmpUtil
				.log(Level.INFO,"EventLogCollector.run native status..."+status); 
				// Hashtable rejects null values, so an entry with no LOG_NAME throws and ends the
				// pass.
				status.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
                String severity=ne.getSeverityLevel("EventLogGathering");
                String dcValidationSeverity = ne.getSeverityLevel("DCValidation");
                if(dcValidationSeverity != null && dcValidationSeverity.equalsIgnoreCase("SEVERE")){
	                Hashtable hash=ne.getCriticalError("DCValidation");
	                status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
	                status.put("STATUS",(String)hash.get("NATIVE_ERROR_MESSAGE"));
	                EmpUtil
	                .log(Level.INFO,"EventLogCollector.run - dc validation severe error "+status);
                }
                
				// Applied after the validation error, so when both are severe the gathering error
				// is the one saved.
				if(severity!=null&&severity.equals("SEVERE")){
					EmpUtil
					.log(Level.INFO,"EventLogCollector.run - severe error"); 
					Hashtable hash=ne.getCriticalError("EventLogGathering");
					status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
					status.put("STATUS",(String)hash.get("NATIVE_ERROR_MESSAGE"));
					EmpUtil
					.log(Level.INFO,"EventLogCollector.run - severe error " + status);
					
				}
				logServer.updateLastEventStatus(status);
				isCompleted = true;
			}			
			EmpUtil
			.log(Level.INFO,"EventLogCollector.run ends..."+logServer.getMachineName()); 
		}catch(Exception ex){
			// The exception text replaces the Processing status set above.
			logServer.updateStatus(ex.toString());
			ex.printStackTrace();
		}
	}

	public boolean isTaskCompleted() {
	    return isCompleted;
    }

}
