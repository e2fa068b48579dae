/*
 * Gathers event log data through native routines in DefaultGatheringUtil. openEventLog and
 * readEventLog each take a per-log Properties map and convert its EVENT_ID_LIST of numeric strings
 * to an int array. Each maps OS_VERSION to a short version label through getOSVersion. Each then
 * passes these values, with the credentials and a NativeException that collects native errors, to
 * the matching DefaultGatheringUtil call.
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

public class OpenEventLog implements EventLogFetcher {

	public void openEventLog(Properties eventLogParams,Properties credentials,NativeException ne){
		String machineName= (String)eventLogParams.getProperty("MACHINE_NAME");
		String logName= (String)eventLogParams.getProperty("LOG_NAME");
		java.util.List<String> eventIDList= (java.util.List<String>)eventLogParams.get("EVENT_ID_LIST");
		// Each ID is parsed as a long and narrowed to int, so "4624" becomes 4624; a non-numeric
		// entry throws NumberFormatException to the caller.
		int[] eventID = new int[eventIDList.size()];
		Iterator<String> eventIDIterator = eventIDList.iterator();
		int i = 0;
		while(eventIDIterator.hasNext()){
			Long val = Long.parseLong(eventIDIterator.next());	
			eventID[i] = val.intValue();
			i++;
		}
		DefaultGatheringUtil.OpenEventLog(credentials, machineName,logName,1,getOSVersion(eventLogParams.getProperty("OS_VERSION")),eventID,ne);
	}
	
	/**
	 * Prefixes are tested in order, so "5.0" yields 2k before the broader "5." check gives 2k3 for
	 * a value such as "5.2". "6.1.7601" yields 2k8r2, "10.0" yields 2k12, and any unmatched value
	 * such as "6.3" falls back to 2k8r2.
	 */
	private String getOSVersion(String windowsVersion){
		String osVersion= "2k";
		if(windowsVersion.startsWith("5.0")){
			osVersion= "2k";
		}else if(windowsVersion.startsWith("5.")){
			osVersion= "2k3";
		}else if(windowsVersion.startsWith("6.0")){
			osVersion= "2k8";
		}else if(windowsVersion.startsWith("6.1")){
			osVersion= "2k8r2";
		}else if(windowsVersion.startsWith("6.2")){
			osVersion= "2k12";
		}else if(windowsVersion.startsWith("10")){
			osVersion= "2k12";
		}else{
			osVersion= "2k8r2";
		}
		return osVersion;
	}

	@Override
	public void readEventLogs(List<Properties> eventLogParms,
			Properties credentials, NativeException ne,List<EventLogCallbackHandler> callBackList) {
		
	}

	@Override
	public Hashtable readEventLog(Properties eventLogParams,
			Properties credentials, NativeException ne,List<EventLogCallbackHandler> callBackList) {
		
			String machineName= (String)eventLogParams.getProperty("MACHINE_NAME");
			// RECORD_NUMBER and LAST_ENTRY_READ_TIME must be stored as Long objects: unboxing a
			// missing value throws NullPointerException, and any other type throws
			// ClassCastException.
			long recordNumber= (Long)eventLogParams.get("RECORD_NUMBER");
			long readTime= (Long)eventLogParams.get("LAST_ENTRY_READ_TIME");
			String logName= (String)eventLogParams.getProperty("LOG_NAME");
			java.util.List<String> eventIDList= (java.util.List<String>)eventLogParams.get("EVENT_ID_LIST");
			
			// The native library directory is derived from the server.dir system property as
			// server.dir/lib/native, using the platform's file separator.
			String nativeDir = System.getProperty("server.dir")+ File.separator+"lib"+File.separator+ "native";
		
			// SERVER_ID, SERVER_TYPE and ORG_ID are read from the credentials and passed
			// separately alongside them; the native call returns its gathered data as a Hashtable
			// and also receives the callback list.
			String serverID = credentials.getProperty("SERVER_ID");
			String serverType = credentials.getProperty("SERVER_TYPE");
			String orgID = credentials.getProperty("ORG_ID");
		
			int[] eventID = new int[eventIDList.size()];
			Iterator<String> eventIDIterator = eventIDList.iterator();
			int i = 0;
			while(eventIDIterator.hasNext()){
				Long val = Long.parseLong(eventIDIterator.next());	
				eventID[i] = val.intValue();
				i++;
			}
			
			
			return DefaultGatheringUtil.GetEventData(credentials, machineName,serverID, serverType,orgID, logName, recordNumber, readTime, eventID, nativeDir,1,getOSVersion(eventLogParams.getProperty("OS_VERSION")),ne,callBackList);
	}
}
