/*
 * Declares the native entry points of the event log collector library and loads that library once,
 * when the class is first initialised. Callers pass server and log settings as Properties along
 * with a NativeException object. The read and watch methods also take the callback handlers, and
 * the two read methods return a Hashtable. The watcher methods additionally take a list of server
 * settings and a RealTimeEventController, while the open methods take no handlers.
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
        // A configured .NET version of 4.5, ignoring case, loads the Win8 variant, and any other
        // value loads the base library. A null version throws, is only printed and leaves no
        // library loaded, so native calls then fail with UnsatisfiedLinkError. A failed load is
        // itself an UnsatisfiedLinkError, which this catch of Exception does not handle, so class
        // initialisation fails.
        try {
            String dotNetVersion = Configurator.getDotNetVersion();
            if (dotNetVersion.equalsIgnoreCase("4.5")) {
                EmpUtil.logging(2, "Loading Win8_" + LIBRARY_NAME + " dll", "audit");
                System.loadLibrary(WIN8_LIBRARY_NAME);
            } else {
                EmpUtil.logging(2, "Loading " + LIBRARY_NAME + " dll", "audit");
                System.loadLibrary(LIBRARY_NAME);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * This method is used to read advanced log
     */
    public static native Hashtable readAdvancedEventLog(Properties serverDetail, Properties logDetail, NativeException nativeException, List<EventLogCallbackHandler> handlers);

    /*This method is used to read log*/
    public static native Hashtable readEventLog(Properties serverDetail, Properties logDetail, NativeException nativeException, List<EventLogCallbackHandler> handlers);

    /*This method is used to watch log*/
    public static native void registerWatcher(List<Properties> serverDetail, Properties logDetail, NativeException nativeException, RealTimeEventController realTimeController, List<EventLogCallbackHandler> handlers);

    /*This method is used to watch log*/
    public static native void registerLocalWatcher(List<Properties> serverDetail, Properties logDetail, NativeException nativeException, RealTimeEventController realTimeController, List<EventLogCallbackHandler> handlers);

    /*This method is used to open log*/
    public static native void openAdvancedEventLog(Properties serverDetail, Properties logDetail, NativeException nativeException);

    /**
     * This method is used to open log
     */
    public static native void openEventLog(Properties serverDetail, Properties logDetail, NativeException nativeException);

}
