package com.calvodex.erp.server.monitor.monitoring.parser;

import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
*
*
* Description
-----------
* Parse the data for Time. 
* Converts latency values to seconds and backup times to GMT dates
* along with the days since each backup.
*/
public class TimeParser implements CategoryParser{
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
		// Only the first key present, in this order, is converted. Any other latency keys stay as
		// received.
		String key="";  //No I18N
		if(eventData.get("MessageLatencyTime")!=null) {
		    key="MessageLatencyTime"; //No I18N
		} else if(eventData.get("LatencyInMillisecondsString")!=null) { //No I18N
		    key="LatencyInMillisecondsString"; //No I18N
		} else if(eventData.get("SearchTimeInSeconds")!=null){  //No I18N
		    key="SearchTimeInSeconds"; //No I18N
                } else if(eventData.get("Latency")!=null){ //No I18N
		    key="Latency"; //No I18N
		}
		if(!key.equals("")){ //No I18N
		    String microSeconds=parsedEvent.get(key).toString();
		    if(microSeconds.length()>0){
			// A negative or empty value is stored as "0".
			if(microSeconds.charAt(0)=='-'){
			    microSeconds="0";
			} else{
			  microSeconds = DashboardUtil.getTimeSeconds(microSeconds);
			}
		    }else{
			microSeconds="0";
		    }
		    parsedEvent.put(key,microSeconds);
		}
		
		

		// "-" means no backup. Both the date and the day count are then set to the DB null marker.
		// Otherwise the value is epoch milliseconds.
		String tempData=(String) parsedEvent.get("LastIncrementalBackup"); //No I18N
		if( tempData != null ) {
			if(tempData.equals("-")) { //No I18N
			    parsedEvent.put("LastIncrementalBackup", DBUtil.getDBNullChar()); //No I18N
			    parsedEvent.put("DayssinceLastIncrementalBackup", DBUtil.getDBNullChar()); //No I18N
			} else{
			    // The day count must be taken before format replaces the raw milliseconds with
			    // date text. The same order applies to each backup type below.
			    parsedEvent.put("DayssinceLastIncrementalBackup",String.valueOf(getDiffWithCurrentTime(tempData))); //No I18N
			    tempData=format(tempData);
			    parsedEvent.put("LastIncrementalBackup",tempData); //No I18N
			}
		}
		tempData=(String) parsedEvent.get("LastDifferentialBackup"); //No I18N
		if( tempData != null ) {
			if(tempData.equals("-")) { //No I18N
			    parsedEvent.put("LastDifferentialBackup", DBUtil.getDBNullChar()); //No I18N
			    parsedEvent.put("DayssinceLastDifferentialBackup", DBUtil.getDBNullChar()); //No I18N
			} else{ 
			    parsedEvent.put("DayssinceLastDifferentialBackup",String.valueOf(getDiffWithCurrentTime(tempData))); //No I18N
			    tempData=format(tempData);
			    parsedEvent.put("LastDifferentialBackup",tempData); //No I18N
			}
		}
		tempData=(String) parsedEvent.get("LastFullBackup"); //No I18N
		if( tempData != null ) {
			if(tempData.equals("-")) { //No I18N
			    parsedEvent.put("LastFullBackup", DBUtil.getDBNullChar()); //No I18N
			    parsedEvent.put("DayssinceLastFullBackup", DBUtil.getDBNullChar()); //No I18N
			} else{
			    parsedEvent.put("DayssinceLastFullBackup",String.valueOf(getDiffWithCurrentTime(tempData))); //No I18N
			    tempData=format(tempData);
			    parsedEvent.put("LastFullBackup",tempData); //No I18N
			}
		}
		tempData=(String) parsedEvent.get("LastCopyBackup"); //No I18N
		if( tempData != null ) {
			if(tempData.equals("-")) { //No I18N
			    parsedEvent.put("LastCopyBackup", DBUtil.getDBNullChar()); //No I18N
			    parsedEvent.put("DayssinceLastCopyBackup", DBUtil.getDBNullChar()); //No I18N
			} else{
			    parsedEvent.put("DayssinceLastCopyBackup",String.valueOf(getDiffWithCurrentTime(tempData))); //No I18N
			    tempData=format(tempData);
			    parsedEvent.put("LastCopyBackup",tempData); //No I18N
			}
		}
		tempData=(String) parsedEvent.get("BackupInProgress"); //No I18N
		// "-" is replaced before BackupInProgress goes through checkAndConvert further down.
		if( tempData != null && tempData.equals("-") ){ //No I18N
		    parsedEvent.put("BackupInProgress", DBUtil.getDBNullChar() ); //No I18N
		}
		String perfCountName = (String) parsedEvent.get("PerformanceCounterName"); //No I18N
		// PerformanceCounterName falls back to Scenario when it is absent or "-".
		if(perfCountName==null || perfCountName.equals("-")) { //No I18N
		    perfCountName = (String) parsedEvent.get("Scenario"); //No I18N
		    if(perfCountName!=null) {
			parsedEvent.put("PerformanceCounterName", perfCountName); //No I18N
		    }
		}
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "ResultFound"); //No I18N
		parsedEvent = DashboardUtil.checkAndConvert(parsedEvent, "BackupInProgress"); //No I18N
		logger.log(Level.FINE,"parsedEventData: "+parsedEvent);
		return parsedEvent;
	}
	/**
	 * Formats epoch milliseconds as GMT text. For example, 86400000 gives "1970-01-02 00:00:00". A
	 * non-numeric value throws NumberFormatException.
	 */
	public String format(String dateValue){
		Long longTime=Long.parseLong(dateValue);
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //No I18N
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
		Date date=new Date(longTime);
		String backupDate = simpleDateFormat.format(date);
		return backupDate;
	}
	/**
	 * Returns whole days between the current time minus the local offset from TimeUtil and the
	 * backup time, truncated toward zero. For example, 36 hours gives 1, and a time in the future
	 * gives 0 or less.
	 */
	public long getDiffWithCurrentTime(String dateValue) {
		Long longTime=Long.parseLong(dateValue);
		Date currentGmtDate = new Date(System.currentTimeMillis() - TimeUtil.getOffset("Local")); //No I18N
        Date backupDate=new Date(longTime);
		long diff = currentGmtDate.getTime() - backupDate.getTime();
		diff = diff / (24 * 60 * 60 * 1000);
		return diff;

	}
}
