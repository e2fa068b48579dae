/*
 * Hands out one shared instance of an event log API implementation per APIName, creating it on
 * first request. getInstance builds the singleton lazily with double-checked locking on a volatile
 * field. getAPI is synchronized, so concurrent first calls for the same name create only one
 * object. findAPI maps each listed enum constant to its implementation class, and callers cast the
 * returned Object to the interface they need, as RealTimeEventCollector does with
 * EventLogListener.
 */
package com.calvodex.erp.server.datacollection.eventlog.api;

import com.calvodex.erp.server.datacollection.eventlog.api.clanguage.OpenEventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogReader2k8;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k3;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k8;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventPullWatcher2k8;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogAPIFactory {
	private static volatile EventLogAPIFactory instance = null;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private HashMap<APIName, Object> apiMap = null;
	
	public static EventLogAPIFactory getInstance(){
		if(instance == null){
			synchronized (EventLogAPIFactory.class) {
				if(instance == null){
					instance = new EventLogAPIFactory();
				}
			}
		}
		return instance;
	}
	
	private EventLogAPIFactory(){
		this.apiMap = new HashMap<APIName,Object>();
	}
	
	public synchronized Object getAPI(APIName apiName){
		try{
			EmpUtil.logging(Level.INFO, "Entering getAPI", "audit");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		Object api = null;
		if(this.apiMap.containsKey(apiName)){
			// Cached entries are returned without calling findAPI again, including null values
			// stored for names that no case matched.
			return this.apiMap.get(apiName);
		}
		api = findAPI(apiName);
		this.apiMap.put(apiName, api);
		return api;
	}
	
	private Object findAPI(APIName apiName){
		try{
			EmpUtil.logging(Level.INFO, "Entering createHandler", "audit");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		Object api = null;
		switch (apiName) {
			case EventLog:
				api = new EventLog();
				break;
			case EventLogReader2k8:
				api = new EventLogReader2k8();
				break;
			case EventLogWatcher2k8:
				api = new EventLogWatcher2k8();
				break;
			case EventLogWatcher2k3:
				api = new EventLogWatcher2k3();
				break;
			case OpenEventLog:
				api = new OpenEventLog();
				break;
			case EventPullWatcher2k8:
				api = new EventPullWatcher2k8();
				break;
			// Names without a case leave api null, and getAPI caches that null like any other
			// result.
			default:
				break;
		}
	    return api;
	}
}
