/*
 * Maps audit event numbers to parser instances and per-event column details, loaded from the
 * AUDEventID table. Loading happens on first getInstance or on the first parseEvent, and fills two
 * static maps shared by all callers. parseEvent picks the parser by the event's EVENT_ID and
 * delegates to it; getCacheName and getColumnName read the stored details.
 */
package com.calvodex.erp.server.monitor.eventlog.parser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class ParserHolder {
    private static HashMap eventParserMap = null;
    private static HashMap eventDetailsMap = null;
    private static ParserHolder psr = null;
    /**
     * Each name selects AUDEventID rows by their EVENT_PARSER column.
     */
    private static String[] eventParserClasses = {
		"DSAEventParser",
		"DSChangeParser",
                "ExchangeParser"
    };

    public static ParserHolder getInstance()
    {
    	if(psr == null)
    	{
    		synchronized(ParserHolder.class)
    		{
    			if(psr == null)
    			{
    				psr = new ParserHolder();   			
    			}
    		}
    	}
    	return psr;
    }
    private ParserHolder()
    {
    	getAuditEventParserMap(); 	
    }
	/**
	 * Rebuilds both maps from scratch; on an exception the error is printed and swallowed, leaving
	 * whatever entries were added so far.
	 */
	public static  void getAuditEventParserMap()
	{
		try{
			eventParserMap = new HashMap();
			eventDetailsMap = new HashMap();
			DataObject dataObject = CommonUtil.getPersistence().get("AUDEventID",(Row)null);
			for(int i=0;i<eventParserClasses.length; i++ ){
			Criteria criteria = new Criteria(Column.getColumn("AUDEventID","EVENT_PARSER"),
						eventParserClasses[i],
						11);
			EventParser parserClass=null;
			Iterator iterator = dataObject.getRows("AUDEventID", criteria);
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long eventNumber = (Long)row.get("EVENT_NUMBER");
				String parserClassName = (String)row.get("EVENT_PARSER");
				// One instance is created per parser name, from the first matching row's trimmed
				// class name, and shared by all its event numbers.
				if((parserClass == null) ){
					Class classToInvoke =Class.forName(parserClassName.trim());
					parserClass = (EventParser)classToInvoke.newInstance();
				}
				// Keys are boxed Integers, matching the Integer EVENT_ID used in lookups; a
				// repeated event number keeps the last row seen.
				eventParserMap.put(eventNumber.intValue(),parserClass);
				HashMap eventDetails = new HashMap();
				eventDetails.put("USER",(String)row.get("CALLER_USER"));
				eventDetails.put("MAILBOX",(String)row.get("MAILBOX"));
				eventDetails.put("CACHE",(String)row.get("CACHE_NAME"));
				eventDetailsMap.put(eventNumber.intValue(),eventDetails);
				}
			}
		}catch(Exception e){
			e.printStackTrace();	
		}
	}
	private static EventParser getEventParser(Integer eventNumber){
		if(eventParserMap == null){
			getAuditEventParserMap();
		}
		return (EventParser) eventParserMap.get(eventNumber);
	}
	/**
	 * EVENT_ID must be an Integer; an event number with no mapped parser throws
	 * NullPointerException here.
	 */
	public static Hashtable<String,Object> parseEvent(Hashtable data) throws Exception{
    	Integer eventNumber= (Integer) data.get("EVENT_ID");
    	EventParser eventParser = getEventParser(eventNumber);
    	return eventParser.parseEvent(eventNumber,data);   	
    }	
    
    /**
     * Assumes the maps are loaded and the event number is known; otherwise this throws
     * NullPointerException.
     */
    public static String getCacheName(Integer eventNumber){
	    HashMap evtDetails = (HashMap)eventDetailsMap.get(eventNumber);
	    return (String)evtDetails.get("CACHE");
    }
	/**
	 * objType must be USER, MAILBOX or CACHE to return a stored column value; any other key gives
	 * null.
	 */
	public static String getColumnName(Integer eventNumber,String objType){
	    HashMap evtDetails = (HashMap)eventDetailsMap.get(eventNumber);
	    return (String)evtDetails.get(objType);
	}
}
