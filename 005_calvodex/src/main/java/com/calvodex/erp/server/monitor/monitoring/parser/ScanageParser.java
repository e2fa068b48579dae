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
* Parse the data for the Scanage monitor
*/
public class ScanageParser implements CategoryParser{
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
		Hashtable parsedEvent = new Hashtable(eventData);
		String checkName = (String)parsedEvent.get("Check");
		
		// support for knowing the last scan time
		if(checkName!=null && checkName.equalsIgnoreCase("QueueScanCheck")) { //No I18N
		    String message = (String)parsedEvent.get("Message");
		    if(message!=null) {
		        int colIndex = message.indexOf(':');
		        if(colIndex>0) {
				// Takes the text after the first colon, minus the last character. For example,
				// "Last scan:00:05:00." passes "00:05:00" to getTimeSeconds.
				String lastScan = DashboardUtil.getTimeSeconds(message.substring(colIndex+1, message.length()-1));
				parsedEvent.put("SCAN_AGE", lastScan);
		        } else {
		            parsedEvent.put("SCAN_AGE", "0"); 
		        }
		    } else {
		        parsedEvent.put("SCAN_AGE", "0");
		    }
		} else {
		    parsedEvent.put("SCAN_AGE", "0");
		}
		// support for knowing the last scan time ENDS
		
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "Passed"); //No I18N
		logger.log(Level.FINE,"parsedEventData: "+parsedEvent);
		return parsedEvent;

	}
}
