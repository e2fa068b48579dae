/*
 * Loads the native event-log collector library once, when the class is initialized, and declares
 * the static native entry points for opening and reading event logs and for registering watchers.
 * Which library is loaded depends on the configured .NET version. The static block must run before
 * any native method is called, and the JVM ensures this by initializing the class on first use.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class NativeHandler {
	private static final String LIBRARY_NAME = "EventLogCollector";
	private static final String WIN8_LIBRARY_NAME = "EventLogCollectorWin8";
	static {
		try {
			String dotNetVersion = Configurator.getDotNetVersion();
			// Only a version string of 4.5, in any letter case, selects the Win8 library; any
			// other value loads the default one. A null version throws a NullPointerException
			// here, which the catch below prints.
			if (dotNetVersion.equalsIgnoreCase("4.5")) {
				EmpUtil.log(2, "Loading Win8_" + LIBRARY_NAME
						+ " dll");
				System.loadLibrary(WIN8_LIBRARY_NAME);
			} else {
				EmpUtil.log(2, "Loading " + LIBRARY_NAME
						+ " dll");
				System.loadLibrary(LIBRARY_NAME);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    public static native Hashtable readAdvancedEventLog(Properties eventLogParams,Properties credential,NativeException exception,List<EventLogCallbackHandler> callbackList);
    public static native Hashtable readEventLog(Properties eventLogParams,Properties credential,NativeException exception,List<EventLogCallbackHandler> callbackList);
    public static native void registerWatcher (List<Properties> eventLogParams,Properties credential,NativeException exception,RealTimeEventController controller,List<EventLogCallbackHandler> callbackList);
    public static native void registerLocalWatcher (List<Properties> eventLogParams,Properties credential,NativeException exception,RealTimeEventController controller,List<EventLogCallbackHandler> callbackList);
    public static native void openAdvancedEventLog(Properties eventLogParams,Properties credential,NativeException exception);
    public static native void openEventLog (Properties eventLogParams,Properties credential,NativeException exception);
}
