/*
 * EventLogFetcher backed by NativeHandler's advanced read and open calls. readEventLogs runs
 * readEventLog once per parameter set, in list order, sharing the same credentials,
 * NativeException and callback list.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.NativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class EventLogReader2k8  implements EventLogFetcher
{
  @Override
  public Hashtable readEventLog(Properties eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList){
    return NativeHandler.readAdvancedEventLog(eventLogParams, credentials, ne, callBackList);
  }
  @Override
  public void readEventLogs(List<Properties> eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList){
  Iterator<Properties> paramsIterator=eventLogParams.iterator();
  while(paramsIterator.hasNext()){
    Properties eventLogParam = paramsIterator.next();
    // The Hashtable each read returns is discarded. An unchecked exception from one set leaves the
    // loop, so the later sets are not read.
    readEventLog(eventLogParam, credentials, ne, callBackList);
  }
  }
  @Override
  public void openEventLog(Properties eventLogParams, Properties credentials, NativeException ne){
    NativeHandler.openAdvancedEventLog(eventLogParams, credentials, ne);
  }
}
