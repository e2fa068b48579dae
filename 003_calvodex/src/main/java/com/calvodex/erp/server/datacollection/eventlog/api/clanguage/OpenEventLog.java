/*
 * Reads Windows event logs through DefaultGatheringUtil's native calls. Both readEventLog and
 * openEventLog take the machine, log name and event ID list from eventLogParams and turn the ID
 * strings into an int array. They also map OS_VERSION to a short release tag with getOSVersion.
 * readEventLog additionally passes the last record number, the read time, the server identity from
 * credentials and the native library directory, and returns GetEventData's Hashtable.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.clanguage;

import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class OpenEventLog implements EventLogFetcher
{
  
  @Override
  public Hashtable readEventLog(Properties eventLogParams,Properties credentials , NativeException ne , List<EventLogCallbackHandler> callBackList)
  {
    String machineName=eventLogParams.getProperty("MACHINE_NAME");
    // RECORD_NUMBER and LAST_ENTRY_READ_TIME must be stored as Long objects with put: a missing
    // key throws NullPointerException on unboxing, and any other type throws ClassCastException.
    long recordNumber = (Long)eventLogParams.get("RECORD_NUMBER");
    long readTime = (Long)eventLogParams.get("LAST_ENTRY_READ_TIME");
    String logName = eventLogParams.getProperty("LOG_NAME");
    List<String> eventIDList = (List)eventLogParams.get("EVENT_ID_LIST");
    // Native libraries are looked up under the server.dir system property, in lib/native.
    String nativeDir = System.getProperty("server.dir")+File.separator+"lib"+File.separator+"native";
    
    String serverID = credentials.getProperty("SERVER_ID");
    String serverType = credentials.getProperty("SERVER_TYPE");
    String orgID = credentials.getProperty("ORG_ID");
    int[] eventID = new int[eventIDList.size()];
    int i=0;
    Iterator<String> eventIDIterator = eventIDList.iterator();
    while(eventIDIterator.hasNext())
    {
      // Each ID string must parse as a long, or NumberFormatException is thrown; intValue keeps
      // only the low 32 bits, so an ID above 2147483647 does not pass through unchanged.
      Long val = Long.parseLong(eventIDIterator.next());
      eventID[i] = val.intValue();
      i++;
    }
    return DefaultGatheringUtil.GetEventData(credentials, machineName, serverID, serverType, orgID, logName, recordNumber, readTime, eventID, nativeDir, 1, getOSVersion(eventLogParams.getProperty("OS_VERSION")),  ne , callBackList);
  }
  
  @Override
  public void readEventLogs(List<Properties> eventLogParams, Properties credentials, NativeException ne, List<EventLogCallbackHandler> callBackList){
    
  }

  @Override
  public void openEventLog(Properties eventLogParams, Properties credentials, NativeException ne)
  {
    String machineName=eventLogParams.getProperty("MACHINE_NAME");
   String logName = eventLogParams.getProperty("LOG_NAME");
    List<String> eventIDList = (List)eventLogParams.get("EVENT_ID_LIST");
    int[] eventID = new int[eventIDList.size()];
    int i=0;
    Iterator<String> eventIDIterator = eventIDList.iterator();
    while(eventIDIterator.hasNext())
    {
      Long val = Long.parseLong(eventIDIterator.next());
      eventID[i] = val.intValue();
      i++;
    }
    DefaultGatheringUtil.OpenEventLog(credentials, machineName, logName, 1, getOSVersion(eventLogParams.getProperty("OS_VERSION")), eventID, ne);
  }
  /**
   * Matches a Windows version string by prefix: 5.0 gives 2k, any other 5.x gives 2k3, 6.0 gives
   * 2k8, 6.1 gives 2k8r2 and 6.2 gives 2k12. Anything else, such as 6.3 or 10.0, falls through to
   * 2k8r2. A null version throws NullPointerException.
   */
  private String getOSVersion(String windowsVersion){
    String osVersion = "2k";
    
    if (windowsVersion.startsWith("5.0"))
    {
      osVersion = "2k";
    }
    else if(windowsVersion.startsWith("5."))
    {
      osVersion = "2k3";
    }
    else if(windowsVersion.startsWith("6.0"))
    {
      osVersion = "2k8";
    }
    else if(windowsVersion.startsWith("6.1"))
    {
      osVersion = "2k8r2";
   }
    else if(windowsVersion.startsWith("6.2"))
    {
      osVersion = "2k12";
    }
    else
    {
      osVersion = "2k8r2";
    }
    return osVersion; 
  }
}
