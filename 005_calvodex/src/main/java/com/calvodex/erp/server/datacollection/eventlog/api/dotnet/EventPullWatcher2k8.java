/*
 * Registers a pull-based event log watcher by passing every argument unchanged to
 * EventPullNativeHandler.registerPullWatcherPS, with a log line before and after the call.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.EventPullNativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class EventPullWatcher2k8 implements EventLogListener {

	@Override
	public void register(List<Properties> eventLogParams, Properties credentials, NativeException ne,
			RealTimeEventController controller, List<EventLogCallbackHandler> callBackList) throws Exception {
		EmpUtil.log(Level.INFO, "EventLogWatcher register method - begins");
		// Exceptions from the native handler propagate to the caller, so the closing log line is
		// written only after a successful registration.
		EventPullNativeHandler.registerPullWatcherPS(eventLogParams, credentials, ne, controller, callBackList);
		EmpUtil.log(Level.INFO, "EventLogWatcher register method - ends");
	}
}
