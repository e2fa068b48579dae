/*
 * Contract for on-demand event log access: readEventLog reads the log described by one Properties
 * set and returns a Hashtable, readEventLogs takes several sets, and openEventLog opens a log
 * without reading it.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.model;

import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public interface EventLogFetcher
{
  public Hashtable readEventLog(Properties eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList);
  public void readEventLogs(List<Properties> eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList);
  public void openEventLog(Properties eventLogParams, Properties credentials, NativeException ne);
  
}
