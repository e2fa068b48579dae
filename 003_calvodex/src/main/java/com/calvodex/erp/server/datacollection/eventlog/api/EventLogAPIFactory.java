/*
 * Hands out one shared instance of each event-log API implementation, keyed by APIName. The
 * factory itself is a lazily created singleton. getAPI builds an implementation through findAPI
 * the first time a name is requested and returns the cached object after that.
 */
package com.calvodex.erp.server.datacollection.eventlog.api;

import com.calvodex.erp.server.datacollection.eventlog.api.clanguage.OpenEventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLog;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogReader2k8;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k3;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.EventLogWatcher2k8;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLogAPIFactory {
    // the static instance of EventLogAPIFactory
	private static volatile EventLogAPIFactory instance = null;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private HashMap<APIName, Object> apiMap = null;

	public static EventLogAPIFactory getInstance() {
		if (instance==null) {
			synchronized (EventLogAPIFactory.class) {
				if (instance==null) { // double-checked locking
					instance = new EventLogAPIFactory();
				}
			}
		}
		return instance;
	}

	private EventLogAPIFactory() {
		this.apiMap = new HashMap<APIName, Object>();
	}

	/**
	 * Synchronized so that two threads asking for the same new name cannot both build an instance.
	 * A null result from findAPI is cached as well, so later requests for that name also return
	 * null.
	 */
	public synchronized Object getAPI(final APIName apiName) {
		logger.log(Level.INFO,"Entering getAPI");
		Object api = null;
		if (this.apiMap.containsKey(apiName)) {
			return this.apiMap.get(apiName);
		} else {
			api = findAPI(apiName);
			this.apiMap.put(apiName, api);
		}	
		return api;
	}

	private Object findAPI(final APIName apiName) {
		logger.log(Level.INFO,"Entering createHandler");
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
		// Any name without a case here yields null.
		default:
			break;
		}
		return api;
	}
}
