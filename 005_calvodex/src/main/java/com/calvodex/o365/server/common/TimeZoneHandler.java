/*
 * Formats times for a user from their personalized DATE_FORMAT, TIME_FORMAT and TIME_ZONE
 * settings. It also lists the date formats, time formats and time zones a user can pick from. Both
 * format builders fall back to a fixed pattern in GMT, and the current-time and epoch-time helpers
 * format through the date-time builder.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TimeZoneHandler class handles all time related business logic
 */
public class TimeZoneHandler {

 	private static Logger logger = Logger.getLogger("TimeZoneHandler class::");

 	/**
 	 * Returns a new formatter on each call. With null settings or any failure while reading them,
 	 * the result stays the default yyyy-MM-dd HH:mm:ss pattern in GMT. An invalid pattern throws
 	 * in the constructor before sdf is replaced.
 	 */
 	public static SimpleDateFormat getSimpleDateFormat(Long userId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
 		try {
			JSONObject settings = PersonalizeHandler.getUserPersonalizedSettings(userId);
			if(settings != null){
			
				String dateFormat = settings.getString("DATE_FORMAT");
				String timeFormat = settings.getString("TIME_FORMAT");
				// TimeZone.getTimeZone returns GMT for an unknown id instead of failing.
				TimeZone timeZone = TimeZone.getTimeZone(settings.getString("TIME_ZONE"));
					
				sdf = new SimpleDateFormat(dateFormat+" "+timeFormat);
				sdf.setTimeZone(timeZone);
					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
 		return sdf;
 	}
 	
 	/**
 	 * Same as getSimpleDateFormat, but the user's pattern is the date part only, without
 	 * TIME_FORMAT.
 	 */
 	public static SimpleDateFormat getDateFormat(Long userId) {
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
 		try {
 			JSONObject settings = PersonalizeHandler.getUserPersonalizedSettings(userId);
 			if(settings != null){
	 			
	 			String dateFormat = settings.getString("DATE_FORMAT");
	 			TimeZone timeZone = TimeZone.getTimeZone(settings.getString("TIME_ZONE"));
	 			sdf = new SimpleDateFormat(dateFormat);
	 			sdf.setTimeZone(timeZone);
	 			
 			}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 		return sdf;
 	}
 	
 	public static String getCurrentTime() throws Exception{
 		// A null user id is passed on to the settings lookup, and the GMT default applies whenever
 		// that lookup yields no settings.
 		return getCurrentTime(null);
 	}
 	
 	public static String getCurrentTime(Long userId) throws Exception{
 		SimpleDateFormat sdf = getSimpleDateFormat(userId);
 		long currentTime = System.currentTimeMillis();
 		Date date =new Date(currentTime);
 		return sdf.format(date);
 	}
 	
 	public static String getDateTime(Long longTime) throws Exception{
 		return getDateTime(longTime, null);
 	}
 	
 	/** The instant of longTime (milliseconds since the epoch, UTC) as a Date. */
 	public static Date getUTCDate(long longTime) {
 		return new Date(longTime);
 	}

 	public static String getDateTime(Long longTime, Long userId) throws Exception{
 		SimpleDateFormat sdf = getSimpleDateFormat(userId);
 		// longTime is unboxed here, so it must not be null.
 		return sdf.format(new Date(longTime));
 	}
    /**
     * Returns null when O365TimeFormats has no rows or the read fails, and otherwise one entry per
     * row.
     */
    public static JSONArray getTimeFormats() throws Exception
    {
        JSONArray formats = null;
        try{
            DataObject dO = CommonUtil.getPersistence().get("O365TimeFormats", (Criteria)null);
            if(! dO.isEmpty()){
                formats = new JSONArray();
                Iterator it = dO.getRows("O365TimeFormats");
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));

                    // The label shows the stored client text with the pattern in brackets; for
                    // example, CLIENT_VALUE 24 hour and SERVER_VALUE HH:mm give 24 hour (HH:mm).
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE")+" ("+row.get("SERVER_VALUE")+")");
                    formats.put(formatList);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return formats;
    }

    /**
     * Same shape and null cases as getTimeFormats, read from O365DateFormats.
     */
    public static JSONArray getDateFormats() throws Exception
    {
        JSONArray formats = null;
        try{
            DataObject dO = CommonUtil.getPersistence().get("O365DateFormats", (Criteria)null);
            if(! dO.isEmpty()){
                formats = new JSONArray();
                Iterator it = dO.getRows("O365DateFormats");
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    JSONObject formatList = new JSONObject();
                    formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
                    formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
                    formatList.put("CLIENT_VALUE", row.get("CLIENT_VALUE")+" ("+row.get("SERVER_VALUE")+")");
                    formats.put(formatList);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return formats;
    }
 	/**
 	 * Lists every time zone id known to the JVM with a label in the given locale. The name follows
 	 * daylight time at the current moment, while the offset uses the raw offset, which excludes
 	 * daylight saving.
 	 */
 	public static JSONArray getAvailableTimeZones(Locale locale) {
        JSONArray timeZoneArray = null;
        Date date = new Date();
    	String[] TimeZoneIds = TimeZone.getAvailableIDs();
        String tzName;
        int rawOffset;
        int hour;
        int minute;
    	try {
    		for(int i=0; i<TimeZoneIds.length ;i++){
    			JSONObject timeZoneList = new JSONObject();
    			TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
                tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG,locale);
                rawOffset = tz.getRawOffset();

    		    // Integer division truncates toward zero and the minutes use the absolute value,
    		    // so a raw offset of -12600000 ms gives hour -3 and minute 30, shown as GMT -3:30.
    		    // Minutes are not zero-padded, so +5:00 shows as 5:0.
    		    hour = rawOffset / (60*60*1000);
                minute = Math.abs(rawOffset / (60*1000)) % 60;

    			timeZoneList.put("SERVER_VALUE", TimeZoneIds[i]);
    			timeZoneList.put("CLIENT_VALUE", tzName+" ("+TimeZoneIds[i]+") GMT "+hour+":"+minute);
    			// The array is created lazily, so a failure on the first zone returns null.
    			if(timeZoneArray == null){
    				timeZoneArray = new JSONArray();
    			}
    			timeZoneArray.put(timeZoneList);
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return timeZoneArray;
    	
    }
}
