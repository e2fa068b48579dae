/*
 * EventLogFetcher that hands each call straight to NativeHandler's basic read and open methods,
 * passing on parameters, credentials, the NativeException holder and callbacks.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.NativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class EventLog  implements EventLogFetcher
{
  @Override
  public Hashtable readEventLog(Properties eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList){
    // Returns whatever NativeHandler.readEventLog produces; no parameter is inspected here.
    return NativeHandler.readEventLog(eventLogParams, credentials, ne , callBackList);
  }
  @Override
  public void readEventLogs(List<Properties> eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList){
  }
  @Override
  public void openEventLog(Properties eventLogParams, Properties credentials, NativeException ne){
    // Uses the plain open path, while EventLogReader2k8 uses the advanced one.
    NativeHandler.openEventLog(eventLogParams, credentials, ne);
  }
}
