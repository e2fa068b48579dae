/*
 * Names matching the event log access implementation classes.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

public enum APIName
{
  EventLog,EventLogWatcher2k3,EventLogReader2k8,EventLogWatcher2k8,OpenEventLog

}
