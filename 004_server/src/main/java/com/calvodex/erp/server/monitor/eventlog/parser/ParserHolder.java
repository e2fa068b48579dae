package com.calvodex.erp.server.monitor.eventlog.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class acts as handler for the EventParsers
 * for every different event ,a different parser is used to parse its data
 *
 */
public class ParserHolder {
	
	private static HashMap eventParserMap = null;
	private static HashMap eventDetailsMap = null;
	private static ParserHolder psr = null;
	
	/**
	 * Values matched against EVENT_PARSER in AUDEventID; the class loaded is the name stored in
	 * the matching row.
	 */
	private static String[] eventParserClasses = 
		{
		"DSAEventParser",
		"DSChangeParser",
		"ExchangeParser"
		};
	
	/**
	 * Returns an instance of the ParserHolder(this class)
	 * @return ParserHolder
	 */
	public static ParserHolder getInstance()
	{
		if(psr==null)
		{
			synchronized(ParserHolder.class)
			{
				if(psr==null)
				{
					psr= new ParserHolder();
				}
			}
		}
		return psr;
	}
	/**
	 * the constructor creates map with all event parsers cached 
	 */
	private ParserHolder()
	{
		getAuditEventParserMap();
	}
	
	/**
	 * This method loads the parser classes and event details for the events
	 * from the audit events table into memory for future reference
	 */
	public static void getAuditEventParserMap()
	{
		try
		{
			// Maps are replaced before loading, so calling this again reloads them; a failure
			// clears the parser map so that the next parser lookup loads both maps again.
			eventParserMap = new HashMap();
			eventDetailsMap = new HashMap();			
			DataObject dataObject=
				(DataObject)CommonUtil.getPersistence ().get("AUDEventID",(Row)null);
			for(int i=0;i<eventParserClasses.length;i++)
			{
				Criteria criteria = new Criteria(Column.getColumn("AUDEventID","EVENT_PARSER"), eventParserClasses[i], QueryConstants.ENDS_WITH);
				EventParser parserClass = null;
				for(Iterator iterator = dataObject.getRows("AUDEventID",criteria);iterator.hasNext();)
				{
					Row row = (Row)iterator.next();
					Long eventNumber = (Long)row.get("EVENT_NUMBER");
					String parserClassName = (String)row.get("EVENT_PARSER");
					// One parser instance per class is shared by every event number naming it, so
					// a parser must keep no per-event state in fields.
					if(parserClass == null)
					{
						Class classToInvoke = Class.forName(parserClassName.trim());
						parserClass = (EventParser)classToInvoke.getDeclaredConstructor().newInstance();
					}
					// Keys are int event numbers boxed as Integer, matching the Integer lookups
					// below; a Long key would never match.
					eventParserMap.put(eventNumber.intValue(),parserClass);
					HashMap eventDetails = new HashMap();
					eventDetails.put("USER", (String)row.get("CALLER_USER"));
					eventDetails.put("MAILBOX", (String)row.get("MAILBOX"));
					eventDetails.put("CACHE", (String)row.get("CACHE_NAME"));
					eventDetailsMap.put(eventNumber.intValue(),eventDetails);
				}
			} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
			eventParserMap = null;
		}
	}
	
	/**
	 * based on the eventNumber provided parser is returned ,if the parsers are not
	 * loaded in memory yet they are loaded first
	 * @param eventNumber Integer
	 * @return EventParser 
	 */
	private static EventParser getEventParser(Integer eventNumber)
	{
		if(eventParserMap == null)
		{
			getAuditEventParserMap();
		}
		// Returns null when no row maps the event number.
		return (EventParser)eventParserMap.get(eventNumber);
	}
	
	/**
	 * an event received is parsed and returned as a Hashtable of values where Column names are the keys
	 * @param data Hashtable
	 * @return Hashtable
	 * @throws Exception 
	 */
	public static Hashtable<String, Object> parseEvent(Hashtable data) throws Exception
	{
		Integer eventNumber = (Integer)data.get("EVENT_ID");
		EventParser eventParser = getEventParser(eventNumber);
		return eventParser.parseEvent(eventNumber,data);
	}
	
	/**
	 * gives CacheName to be dumped for this event
	 * @param eventNumber
	 * 
	 */
	public static String getCacheName(Integer eventNumber)
	{
		// Unlike getEventParser this does not load the maps, so getInstance or a parser lookup
		// must have run first.
		HashMap evtDetails = (HashMap)eventDetailsMap.get(eventNumber);
		return (String)evtDetails.get("CACHE");
		
	}
	
	/**
	 * This method is used to get the column name
	 * @return	String
	 */
	public static String getColumnName(Integer eventNumber, String objType)
	{
		// objType is one of the detail keys "USER", "MAILBOX" or "CACHE".
		HashMap evtDetails = (HashMap)eventDetailsMap.get(eventNumber);
		return (String)evtDetails.get(objType);
	}
}
