/*
 * EventLogListener that registers every parameter set in a single
 * NativeHandler.registerLocalWatcher call, passing the controller and callbacks along. Any
 * exception from registration propagates to the caller.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.NativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;

import java.util.List;
import java.util.Properties;

public class EventLogWatcher2k3 implements EventLogListener
{
  @Override
  public void register(List<Properties> eventLogParams, Properties credentials,NativeException ne,RealTimeEventController controller,List<EventLogCallbackHandler> callBackList)throws Exception{
    NativeHandler.registerLocalWatcher(eventLogParams,credentials,ne,controller,callBackList);
  }
}
