/*
 * Loads the EventPullCollector native library when the class initialises and exposes its
 * pull-watcher registration; registerPullWatcherPS makes one native call per parameter set, and
 * every call shares the same credentials, error holder, controller and callback list.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class EventPullNativeHandler
{
    static{
         try {
         System.loadLibrary("EventPullCollector");
         } 
         catch(Exception e) {
              e.printStackTrace();
         }
    }
    public static native void registerPullWatcher(Properties credentials, Properties eventLogParam, NativeException ne, RealTimeEventController realTimeCollector, List<EventLogCallbackHandler>  callBackList);
    
    /**
     * Registers the parameter sets in list order; an empty list makes no native call, and any
     * error recorded in ne by earlier calls is still there for later ones.
     */
    public static void registerPullWatcherPS(List<Properties> multiEventLogParams, Properties credentials, NativeException ne, RealTimeEventController realtimeEventController, List<EventLogCallbackHandler> callBackList){
        Iterator<Properties> paramsIterator = multiEventLogParams.iterator();
        while(paramsIterator.hasNext())
        {
            Properties eventLogParam = (Properties)paramsIterator.next();
            registerPullWatcher(credentials,eventLogParam,ne,realtimeEventController,callBackList);
        }       
    }
}
