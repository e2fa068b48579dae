package com.calvodex.erp.server.monitor.monitoring.parser;

import com.calvodex.erp.server.util.DashboardUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
*
*
* Description
-----------
* Common Parser will present the check for the some checks  namely .
*
 *ActiveCopy,LogCopyQueueIncreasing ,LogReplayQueueIncreasing,RequiredServicesRunning,
 *MapiAccessEnabled,ReplicationEnabled,IgnoreNetwork,Mounted 
*/
public class CommonParser implements CategoryParser{
	private static Logger logger = Logger.getLogger("EventLogger");


	/** 
	* Description:
	*	Parse the data sent for the particular category 
	*
	* Parameters:
	*    	categoryId  - Catagory ID
	* 	eventData - NV pair of keys and values of each event  
	*
	* Output:
	*	Returns the NV pairs of parsed data (parsedEventData)
	* 
	*/			

	@Override
	public Hashtable parseEvent(Long categoryId, Hashtable eventData) throws Exception{
		// Works on a copy, so the caller's table is not changed. Each listed key goes through
		// checkAndConvert.
		Hashtable parsedEvent = new Hashtable(eventData);
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "ActiveCopy");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "LogCopyQueueIncreasing");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "LogReplayQueueIncreasing");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "RequiredServicesRunning");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "MapiAccessEnabled");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "ReplicationEnabled");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "IgnoreNetwork");
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "Mounted");
		// A Mounted value still null after conversion is treated as mounted. The default "1" is
		// added after conversion, so it is not converted itself.
		if(parsedEvent.get("Mounted")==null) {
		    parsedEvent.put("Mounted","1");
		}
		// set the server name to "-" when the database is not mounted
		if(parsedEvent.get("Mounted")!=null && (((String)parsedEvent.get("Mounted")).equalsIgnoreCase("false")
		                                    || ((String)parsedEvent.get("Mounted")).equalsIgnoreCase("0"))){
		    parsedEvent.put("Server", "-");    
		}
		logger.log(Level.FINE,"parsedEventData: "+parsedEvent);
		return parsedEvent;

	}
}
