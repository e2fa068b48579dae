package com.calvodex.erp.server.monitor.monitoring.parser;

import java.util.Hashtable;

/**
 * Turns the raw result of a monitoring command into the values the category's report and alerts
 * use. The Category names its parser class, which the Processor creates by name.
 */
public interface CategoryParser {

	Hashtable parseEvent(Long categoryId, Hashtable eventData) throws Exception;
}
