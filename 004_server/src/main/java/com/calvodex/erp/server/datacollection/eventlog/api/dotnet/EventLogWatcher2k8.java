/*
 * Registers real-time event log watching by passing every argument unchanged to
 * NativeHandler.registerWatcher, with begin and end audit log entries around the call; an
 * exception from the native handler reaches the caller and the end entry is then not written.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.NativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Holds no state, so a single instance can serve any number of register calls.
 */
public class EventLogWatcher2k8 implements EventLogListener {
	
	@Override
	public void register(List<Properties> eventLogParams, Properties credentials, NativeException ne, RealTimeEventController controller, List<EventLogCallbackHandler> callBackList) throws Exception{
		EmpUtil.logging(Level.INFO, "EventLogWatcher register method - begins", "audit");
		NativeHandler.registerWatcher(eventLogParams, credentials, ne, controller, callBackList);
		EmpUtil.logging(Level.INFO, "EventLogWatcher register method - ends", "audit");
	}

}
