/*
 * Contract for real-time watching: register starts watching the logs in a list of parameter sets,
 * given a controller and callbacks, and may throw any exception.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.model;

import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;

import java.util.List;
import java.util.Properties;

public interface EventLogListener
{
  public void register(List<Properties> eventLogParams, Properties credentials, NativeException ne , RealTimeEventController controller, List<EventLogCallbackHandler> callBackList) throws Exception;
  
}
