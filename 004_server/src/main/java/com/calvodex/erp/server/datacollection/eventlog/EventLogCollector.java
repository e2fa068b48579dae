/*
 * Runs one collection pass for an event log server on a thread. After a license check it picks a
 * native fetcher, reads each event log listed in the database for this server, and stores one
 * status table per log. EventLogWatcher2k3 maps to the EventLog fetcher, both 2k8 watcher APIs map
 * to EventLogReader2k8, and every other API uses OpenEventLog. Callback handlers are fetched from
 * the EventLogCollectionManager singleton on every read.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

public class EventLogCollector implements Runnable {

	private EventLogServer logServer = null;
	/**
	 * Stays false on the license-failure return and when the database lists no event logs.
	 * Otherwise it turns true as soon as the first log's status is stored.
	 */
	boolean isCompleted;

	public EventLogCollector(EventLogServer logServer) {
		this.logServer = logServer;
		isCompleted = false;
	}

	@Override
	public void run() {

		try 
		{
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			if(!LicenseUtil.isAuditEnabledLicense())
			{
				EmpUtil.logging(Level.INFO,"EventLogCollector.run license not available...","audit");
				return;
			}
			
			EmpUtil.logging(Level.INFO,"EventLogCollector.run starts..."+logServer.getMachineName(),"audit");
			logServer.updateStatus("Processing");
			APIName apiName = APIName.OpenEventLog;
			if(logServer.getAPIName().equals(APIName.EventLogWatcher2k3)){
				apiName = APIName.EventLog;
			}else if(logServer.getAPIName().equals(APIName.EventLogWatcher2k8) || logServer.getAPIName().equals(APIName.EventPullWatcher2k8)){
				apiName = APIName.EventLogReader2k8;
			}
			NativeException ne = null;
			EventLogFetcher fetcher = (EventLogFetcher) EventLogAPIFactory.getInstance().getAPI(apiName);
			List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
			Iterator<Properties> itertor = eventLogInfoList.iterator();
			Hashtable status = null;
			while(itertor.hasNext())
			{
				// A fresh NativeException for each log keeps one log's errors from carrying into
				// the next log's status.
				ne = new NativeException(); 
				Properties eventLogInfo = itertor.next();
				EmpUtil.logging(Level.INFO,"EventLogCollector.run eventLogInfo..."+eventLogInfo,"audit");
				status = fetcher.readEventLog(eventLogInfo,logServer.getCredential(),ne,EventLogCollectionManager.getInstance().getCallBackList());
				EmpUtil.logging(Level.INFO,"EventLogCollector.run native status..."+status,"audit");
				status.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
				String severity=ne.getSeverityLevel("EventLogGathering");
				String dcValidationSeverity=ne.getSeverityLevel("DCValidation");

				// The validation severity is compared ignoring case, unlike the gathering check
				// below. Its STATUS comes from the module exception's localized message rather
				// than from the native text.
				if(dcValidationSeverity!= null && dcValidationSeverity.equalsIgnoreCase("SEVERE")){  

					Hashtable hash=ne.getCriticalError("DCValidation");

					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE",hash.get("MODULE_NAME").toString(),hash.get("API_NAME").toString(),hash.get("ERROR_CODE").toString(),null, null,null,"audit");
					status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
					status.put("STATUS", me.getMessage(resourceBundle));
					EmpUtil.logging(Level.INFO,"EventLogCollector.run - dc validation severe error "+status,"audit");

				}  

				// Runs after the validation check, so when both severities are SEVERE the
				// gathering error code and native message overwrite the validation ones.
				if(severity!= null && severity.equals("SEVERE")){
					EmpUtil.logging(Level.INFO,"EventLogCollector.run - severe error","audit");
					Hashtable hash=ne.getCriticalError("EventLogGathering");
					status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
					status.put("STATUS", (String)hash.get("NATIVE_ERROR_MESSAGE"));
					EmpUtil.logging(Level.INFO,"EventLogCollector.run - severe error "+status,"audit");
				}

				logServer.updateLastEventStatus(status);
				isCompleted = true;
			}

			EmpUtil.logging(Level.INFO,"EventLogCollector.run ends..."+logServer.getMachineName(), "audit");
		}
		catch(Exception ex)
		{
			// The pass ends here: the error replaces the "Processing" status and a waiting caller
			// is released to read it.
			logServer.updateStatus(ex.toString());
			isCompleted = true;
			ex.printStackTrace();
		}

	}

	public boolean isTaskCompleted() {

		return isCompleted;
	}
}
