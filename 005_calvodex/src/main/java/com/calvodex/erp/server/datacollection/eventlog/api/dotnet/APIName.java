/*
 * Names the event log access implementations that EventLogAPIFactory can build.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

public enum APIName {
	EventLog,
	EventLogWatcher2k3,
	EventLogReader2k8, 
	EventLogWatcher2k8,
	OpenEventLog,
	EventPullWatcher2k8;
}
