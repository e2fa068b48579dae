package com.calvodex.erp.server.monitor.monitoring.parser;

import com.calvodex.erp.server.util.DashboardUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
*
*
* Description
-----------
* Parse the data sent from the assistant.
*  Name value pairs from the events text are added to the parsed data.
*/
public class AssistantParser implements CategoryParser{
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
		Hashtable parsedEventData = new Hashtable();
		
		
		// Every key except Events, PerformanceCounters and ETSLU is copied through unchanged.
		Enumeration e = eventData.keys();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			if(key.equalsIgnoreCase("Events")){
				String eventsText=(String)eventData.get(key);
				int length=eventsText.length();
                		// The first character of the Events text is dropped. Each remaining line
                		// that contains a colon then adds the text before its first colon as the
                		// key and the text up to the next colon as the value. For example,
                		// "Status:Ok:x" gives Status=Ok.
                		eventsText=eventsText.substring(1,length);

				BufferedReader reader = new BufferedReader(new StringReader(eventsText));
				String nextLine="";
				while( (nextLine = reader.readLine()) != null){
					if(nextLine.contains(":")){
						String[] msgArr=nextLine.split(":", -1);
						parsedEventData.put(msgArr[0],msgArr[1]);
					}
				}
			}
			else if(key.equalsIgnoreCase("PerformanceCounters")){
				String countersText=(String)eventData.get(key);
				if(countersText!=null){
					// Only the value after "Value:" is kept, converted to seconds as ETSLU. Text
					// without "Value:" gives "0".
					String arr[]=countersText.split("Value:");
					
					if(arr.length>1){
						int index=arr[1].indexOf(" Object:");
						if(index==-1){
							arr[1]=arr[1].trim();
							index=arr[1].indexOf(' ');
							if(index==-1){
								parsedEventData.put("ETSLU","0");
								continue;
							}
						}
						
						String val=arr[1].substring(0,index);
						if(val!=null){
							parsedEventData.put("ETSLU",DashboardUtil.getTimeSeconds(val.trim()));
						}
					}else{
						parsedEventData.put("ETSLU","0");
					}
					
				}
				

			}
			else if(!key.equalsIgnoreCase("ETSLU")) {
				parsedEventData.put(key, eventData.get(key));
			}
			
		}
		// ETSLU is always present in the result.
		if(!parsedEventData.containsKey("ETSLU")){
			parsedEventData.put("ETSLU","0");
		}
		logger.log(Level.FINE,"parsedEventData: "+parsedEventData);
		return parsedEventData;
	}
}
