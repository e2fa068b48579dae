/*
 * Hands out one shared instance per APIName: getInstance lazily builds the single factory, and
 * getAPI returns the cached object for a name or asks findAPI to build one and store it. Callers
 * receive Object and cast it to the type they expect.
 */
package com.calvodex.erp.server.datacollection.eventlog.api;

import com.calvodex.erp.server.datacollection.eventlog.api.clanguage.OpenEventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogReader2k8;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k3;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k8;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventPullWatcher2k8;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogAPIFactory {
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built factory to other
	 * threads.
	 */
	private static volatile EventLogAPIFactory instance=null;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private HashMap<APIName , Object> apiMap = null;
	public static EventLogAPIFactory getInstance() {
		if(instance == null) {
			synchronized (EventLogAPIFactory.class) {
				if(instance==null) {
					instance = new EventLogAPIFactory(); 
				}

			}
		}
		return instance;
	}
	private EventLogAPIFactory(){
		this.apiMap = new HashMap<APIName , Object>();
	}
	
	/**
	 * Synchronized so that two threads asking for the same name never both build one; the first
	 * object stored is returned from then on.
	 */
	public synchronized Object getAPI(APIName apiName) {
		logger.log(Level.INFO,"Entering getAPI");
		Object api = null;
		if(apiMap.containsKey(apiName)){
			return apiMap.get(apiName);
		}else {
			api = findAPI(apiName);
			apiMap.put(apiName, api);
		}
		return api;
	}
	
	private Object findAPI(APIName apiName) {
		logger.log(Level.INFO,"Entering createHandler");
		Object api = null;
		// Each of the six APIName constants has its own case, so no constant reaches the default
		// branch.
		switch(apiName) {
		case EventLog :
			api = new EventLog();
			break;
		case EventLogReader2k8 :
			api = new EventLogReader2k8();
			break;
		case EventLogWatcher2k8 :
			api = new EventLogWatcher2k8();
			break;
		case EventLogWatcher2k3 :
			api = new EventLogWatcher2k3();
			break;
		case OpenEventLog :
			api = new OpenEventLog();
			break;
		case EventPullWatcher2k8:
			api = new EventPullWatcher2k8();
			break;
		default :
			break;
		}
		return api;
	}
}
