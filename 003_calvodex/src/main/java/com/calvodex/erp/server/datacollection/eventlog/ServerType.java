/*
 * Lists the two server kinds that event-log collection distinguishes between.
 */
package com.calvodex.erp.server.datacollection.eventlog;

public enum ServerType {
	DomainController,
	ExchangeServer
}
