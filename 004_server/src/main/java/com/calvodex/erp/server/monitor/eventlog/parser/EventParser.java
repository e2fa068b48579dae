package com.calvodex.erp.server.monitor.eventlog.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Turns the raw data of one Windows event (its message and fields) into the named values the
 * audit reports and alerts use. ParserHolder picks the parser by event number.
 */
public interface EventParser {

	Hashtable parseEvent(Integer eventNumber, Hashtable eventData) throws IOException;
}
