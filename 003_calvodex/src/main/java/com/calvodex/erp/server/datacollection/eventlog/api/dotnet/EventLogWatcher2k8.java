/*
 * EventLogListener that registers through NativeHandler.registerWatcher and logs INFO lines before
 * and after the call.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

import com.calvodex.erp.server.datacollection.eventlog.NativeHandler;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogListener;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.model.RealTimeEventController;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class EventLogWatcher2k8 implements EventLogListener
{
  @Override
  public void register(List<Properties> eventLogParams, Properties credentials,NativeException ne,RealTimeEventController controller,List<EventLogCallbackHandler> callBackList)throws Exception{
    EmpUtil.log(Level.INFO, "EventLogWatcher register method - begins");
    // If registration throws, the exception propagates and the "ends" line is never logged, so a
    // "begins" line without an "ends" line marks a failed registration.
    NativeHandler.registerWatcher(eventLogParams,credentials,ne,controller,callBackList);
    EmpUtil.log(Level.INFO, "EventLogWatcher register method - ends");
  }
}
