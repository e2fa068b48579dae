/*
 * Registers event log watching through EventPullNativeHandler.registerPullWatcherPS rather than
 * NativeHandler, passing every argument unchanged and wrapping the call in audit log entries.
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

public class EventPullWatcher2k8 implements EventLogListener
{
    @Override
    public void register(List<Properties> eventLogParams, Properties credentials, NativeException ne, RealTimeEventController controller, List<EventLogCallbackHandler> callBackList) throws Exception
    {
		// The log text matches EventLogWatcher2k8, so these entries alone do not show which
		// watcher ran; a thrown exception skips the end entry.
		EmpUtil.logging(Level.INFO, "EventLogWatcher register method - begins", "audit");
    	EventPullNativeHandler.registerPullWatcherPS(eventLogParams, credentials, ne, controller, callBackList);
		EmpUtil.logging(Level.INFO, "EventLogWatcher register method - ends", "audit");
    }
}
