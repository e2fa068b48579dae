/*
 * The two access styles: real-time listening and on-demand fetching.
 */
package com.calvodex.erp.server.datacollection.eventlog.api.dotnet;

public enum APIType
{
  EventLogListener, EventLogFetcher;

}
