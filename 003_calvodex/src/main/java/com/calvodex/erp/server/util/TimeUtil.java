package com.calvodex.erp.server.util;

import com.calvodex.erp.server.authentication.EMPADAuthenticator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * This class contains utility API related to Time and TimeZones.
 */

public class TimeUtil 
{
    public static final String TIMESTAMP_DBFORMAT_24HRS = "yyyy-MM-dd HH:mm:ss";
    public static final String TIMESTAMP_DBFORMAT_12HRS = "yyyy-MM-dd hh:mm:ss";
    public static final String TIMESTAMP_DBFORMAT_24HRS_NANO = "yyyy-MM-dd HH:mm:ss.S";
    public static final String DATE_DBFORMAT = "yyyy-MM-dd";
    public static final String DATEFORMAT_HEADER_STRING = "MMM dd,yyyy";
    public static final String TIMEFORMAT_HEADER_STRING = "hh:mm a";
    private static String dateUIFormat = null;
    private static String timeUIFormat = null;
    public static final String SEPERATOR = " ";
    /**
     * This is read once, when the class is loaded.
     */
    public static String dateFormatDB = CommonUtil.getSymParameter("DATEFORMAT");
    
    /**
     * Sets date format.
     * @param dtFormat date format
     */
    public static void setDateFormat(String dtFormat){ 
    	  dateUIFormat =dtFormat;
    }
    
    /**
     * Returns date format.
     * @return date format
     */
    public static String getDateFormat(){
    	// dateUIFormat is filled in lazily. The value returned is whatever the field holds after
    	// the call.
    	if(dateUIFormat == null){
    		EMPADAuthenticator.setDateTimeFormats(1L);
    	}
        return dateUIFormat;
    }
    
    /**
     * Sets time format.
     * @param timeFormat time format
     */
    public static void  setTimeFormat(String timeFormat){
    	timeUIFormat = timeFormat;
    }
    
    /**
     * Returns time format.
     * @return time format
     */
    public static String getTimeFormat(){
      // This uses the same lazy fill as getDateFormat, and it shares the same call.
      if(timeUIFormat == null){
      EMPADAuthenticator.setDateTimeFormats(1L);
      }      
    	return timeUIFormat;
    }
    
    /**
     * This method provides time period for given time zone
     * @param inputParams time period
     * @param timeZone time zone
     * @return time as a timestamp
     */
    public static Map<String, Timestamp> getTimePeriod(String inputParams,String timeZone) {
        Calendar cal = Calendar.getInstance();
        // The offset uses the default zone at the current instant, including DST.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        // Only the exact values "GMT" and "Local" change anything here, and a null timeZone
        // throws. For "GMT" the instant is moved back by the local zone and DST offset, so the
        // local-field setters below work on GMT wall-clock values.
        if(timeZone.equals("GMT")){
            startTime = new Timestamp(System.currentTimeMillis() - offset);
            endTime = new Timestamp(System.currentTimeMillis() - offset);
        }        
        Map<String, Timestamp> periodMap = new HashMap<>();
        int day =0;
        Long temp = 0L;
        if (inputParams.equalsIgnoreCase("today")) {
            startTime = setZero(startTime);
        }
        else if (inputParams.equalsIgnoreCase("yesterday")) {
            day = startTime.getDate();
            // On the 1st this is setDate(0), which Date normalizes to the last day of the previous
            // month.
            startTime.setDate(day - 1);
            startTime = setZero(startTime);
            
            endTime.setDate(day -1);
            endTime = setDate(endTime, 23, 59, 59, 0);
        }
        else if (inputParams.equalsIgnoreCase("thisWeek")) {
            // getDay() is 0 on Sunday, so the week starts on Sunday. On a Wednesday getDay() is 3,
            // and start becomes now minus 3 × 86,400,000 ms, then midnight.
            Long temp1 = new Long(startTime.getDay());
            Long stop = endTime.getTime();
            temp = temp1 * 86400000L;
            startTime = new Timestamp(stop.longValue() - temp.longValue());
            startTime = setZero(startTime);
        }
        else if (inputParams.equalsIgnoreCase("Last_7_Days")) {
            temp = startTime.getTime();
            // This is an exact 604,800,000 ms back from now. Unlike thisWeek, it is not moved to
            // midnight.
            startTime = new Timestamp(temp.longValue() - (7*24*60*60*1000L));
        }
        else if (inputParams.equalsIgnoreCase("lastWeek")) {
            day = startTime.getDate();
            // On Wednesday the 17th, start is 17 − 7 − 3 = 10 minus... more precisely day 7, the
            // Sunday before last, and end is 17 − 3 − 1 = 13, last Saturday. Values at 0 or below
            // roll back into the previous month.
            startTime.setDate((day - 7) - startTime.getDay());
            startTime = setZero(startTime);
            
            day = endTime.getDate();
            endTime.setDate((day - endTime.getDay()) - 1);
            endTime = setDate(endTime, 23, 59, 59, 0);
        }
        else if (inputParams.equalsIgnoreCase("thisMonth")) {
            startTime.setDate(1);
            startTime = setZero(startTime);
        }
        else if (inputParams.equalsIgnoreCase("Last_30_Days")) {
            Long stop = endTime.getTime();
            // The L makes the multiply by 1000 happen in long. 2,592,000,000 ms is larger than the
            // int maximum of 2,147,483,647.
            startTime = new Timestamp(stop.longValue() - (30*24*60*60*1000L));
        }
        else if (inputParams.equalsIgnoreCase("lastMonth")) {
            int mon = startTime.getMonth();
            int[] month = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
            // Move to the first day before changing the month so that a day
            // past the end of the previous month does not roll over.
            startTime.setDate(1);
            // In January, mon − 1 is −1, which rolls to December of the previous year. The day was
            // already set to 1, so the month cannot overflow.
            startTime.setMonth(mon - 1);
            startTime.setDate(1);
            startTime = setZero(startTime);
            
            endTime.setDate(1);
            endTime.setMonth(mon - 1);
            // getYear() counts years since 1900, and 1900 is divisible by 4. So 2024 gives 124 % 4
            // == 0, and February (month index 1) gets 29 days.
            if(((endTime.getYear()%4) == 0) && endTime.getMonth()==1 ){
            	endTime.setDate(29);
            }
            else if (endTime.getMonth() == 1) {
                endTime.setDate(28);
            }
            else {
                endTime.setDate(month[endTime.getMonth()]);
            }
            endTime = setDate(endTime,23,59,59,0);            
        }
	else if (inputParams.equalsIgnoreCase("last3month")) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(endTime.getTime());
	    // Calendar.add clamps the day to the target month's length. For example, May 31 minus 3
	    // months gives the last day of February.
	    calendar.add(Calendar.MONTH, -3);
	    startTime = new Timestamp(calendar.getTimeInMillis());
	}
	else if (inputParams.equalsIgnoreCase("last6month")) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(endTime.getTime());
	    calendar.add(Calendar.MONTH, -6);
	    startTime = new Timestamp(calendar.getTimeInMillis());
	}
	else if (inputParams.equalsIgnoreCase("last1year")) {
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTimeInMillis(endTime.getTime());
	    calendar.add(Calendar.YEAR, -1);
	    startTime = new Timestamp(calendar.getTimeInMillis());
	}
  // "Local" moves both bounds back by the offset taken once, at the current instant. With any
  // unmatched period name, FROM and TO both stay at the current time.
  if(timeZone.equals("Local"))
      {
            // Nanos are cleared so the bounds compare on whole seconds.
            startTime = new Timestamp(startTime.getTime() - offset);
            startTime.setNanos(0);
            endTime = new Timestamp(endTime.getTime() - offset);
            endTime.setNanos(0);
      }
        periodMap.put("FROM", startTime);
        periodMap.put("TO", endTime);
        return periodMap;
    }
    
    /**
     * Sets time to zero.
     * @param dt given time
     * @return time with zero values
     */
    public static Timestamp setZero(Timestamp dt) {
        return setDate(dt, 0, 0, 0, 0);
    }
    
    /**
     * Sets date and time for given index
     * @param dt given date and time
     * @param hr hour
     * @param min minute
     * @param sec second
     * @param nano nano second
     * @return time as Timestamp
     */
    public static Timestamp setDate(Timestamp dt, int hr, int min,int sec, int nano) {
        dt.setHours(hr);
        dt.setMinutes(min);
        dt.setSeconds(sec);
        dt.setNanos(nano);
        return dt;
    }
    
    /**
     * This method converts time in String format to java.sql.Timestamp 
     * @param dateTime time in String format
     * @param timeZone time zone of the time
     * @return time as Timestamp
     */
    public static Timestamp getTime(String dateTime, String timeZone) {
        // Date and time must be separated by two spaces, as in "yyyy-MM-dd  HH:mm[:ss]". A single
        // space leaves one element, and index 1 throws.
        String[] dateTimeArray = dateTime.split("  ");
        String dateStr = dateTimeArray[0];
        String timeStr = dateTimeArray[1];
        String[] dateArray = dateStr.split("-");
        int year = Integer.parseInt(dateArray[0]);
        // Calendar months are 0-based, so "03" becomes 2.
        int month = Integer.parseInt(dateArray[1]) - 1; 
        int day = Integer.parseInt(dateArray[2]);
        String[] timeArray = timeStr.split(":");
        int hr = Integer.parseInt(timeArray[0]);   
        int min = Integer.parseInt(timeArray[1]); 
        int sec = (timeArray.length >= 3)?Integer.parseInt(timeArray[2]):0; // if time contains second value or not.
        Calendar dt = new GregorianCalendar(year,month,day,hr,min,sec);
        // The offset is taken at the parsed instant, so it reflects DST on that date rather than
        // today.
        int offset = dt.get(Calendar.ZONE_OFFSET)+dt.get(Calendar.DST_OFFSET);
        Timestamp time = new Timestamp(dt.getTimeInMillis());
        if(timeZone.equals("Local"))
        {
            time= new Timestamp(dt.getTimeInMillis() - offset);
        }
       return time;
    }
    
    /**
     * This method convert date and time in String format to java.sql.Timestamp 
     * @param startDate start date and time in String format
     * @param endDate end date and time in String format
     * @param timeZone time zone of the time and date
     * @return date and time as Timestamp
     */
    public static Map<String, Timestamp> getTime(String startDate,
            String endDate, String timeZone) {
        Map<String, Timestamp> periodMap = new HashMap<>();
        String[] startDateArray = startDate.split("-");
        int startYear = Integer.parseInt(startDateArray[0]);
        int startMonth = Integer.parseInt(startDateArray[1]) - 1; 
        int startDay = Integer.parseInt(startDateArray[2]);
        String[] endDateArray = endDate.split("-");
        int endYear = Integer.parseInt(endDateArray[0]);
        int endMonth = Integer.parseInt(endDateArray[1]) - 1; 
        int endDay = Integer.parseInt(endDateArray[2]);
        Calendar startdt = new GregorianCalendar(startYear,startMonth,startDay,0,0);
        // End is 23:59:00 with seconds left at 0. The offset comes from the start date only and is
        // applied to both ends.
        Calendar enddt = new GregorianCalendar(endYear,endMonth,endDay,23,59);
        int offset = startdt.get(Calendar.ZONE_OFFSET) + startdt.get(Calendar.DST_OFFSET);
        Timestamp startTime = new Timestamp(startdt.getTimeInMillis());
        Timestamp endTime = new Timestamp(enddt.getTimeInMillis());
        if(timeZone.equals("Local"))
        {
            startTime= new Timestamp(startdt.getTimeInMillis() - offset);
            endTime = new Timestamp(enddt.getTimeInMillis() - offset);
        }
        periodMap.put("FROM", startTime);
        periodMap.put("TO", endTime);
        return periodMap;
    }
    
    /**
     * Returns current date and time in GMT.
     * @return current date time
     */
    public static String getCurrentGMTDateTime()
    {
      Date date= new Date();      
      // A new formatter is made on each call, because SimpleDateFormat holds mutable parse and
      // format state.
      SimpleDateFormat datetimeFormat = new SimpleDateFormat(TIMESTAMP_DBFORMAT_24HRS);
      datetimeFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
      return datetimeFormat.format(date);       
    }
    
    /**
     * Returns current date in GMT.
     * @return current date
     */
    public static String getCurrentGMTDate()
    {
      Date date= new Date();      
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      dateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
      return dateFormat.format(date);       
    }
    
    /**
     * This method returns current date time in database time format in Local time zone.
     * @return current date time
     */
    public static String getCurrentDateTime()
    { 
      Date date= new Date();      
      SimpleDateFormat datetimeFormat = new SimpleDateFormat(TIMESTAMP_DBFORMAT_24HRS);
      return datetimeFormat.format(date);       
    }
    
    /**
     * This method provides current date in database time format in Local time zone.
     * @return current date 
     */
    public static String getCurrentLocalDate()
    { 
      Date date= new Date();      
      SimpleDateFormat datetimeFormat = new SimpleDateFormat(DATE_DBFORMAT);
      return datetimeFormat.format(date);       
    }
    
    /**
     * This method provides time system time as long in Millisecond
     * @param fileTime Long value of time
     * @return system time as long
     */
    public static Long getSystemTimeFromFileTime(Long fileTime){
        // Now convert the FILETIME system format into the milliseconds
        // FILETIME is the number of 100-nanosecond intervals since January 1, 1601 
        Long systemTime = fileTime/10000;
        
        Calendar calendar = Calendar.getInstance();

	// This sets 1600-12-31 00:00, one day before the FILETIME epoch. The fields are only turned
	// into millis at getTimeInMillis, after the zone has been switched to GMT.
	calendar.set(1600, Calendar.DECEMBER, 31, 0, 0, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	
	//If timezone is not set it takes default timezone
//Specifying timezone as GMT for carryforward to local works properly Else conversion to EPOCH time will be wrong
	calendar.setTimeZone(TimeZone.getTimeZone(getGMTZoneID()));
	
	Long millis = calendar.getTimeInMillis();
        
        systemTime = systemTime +millis;
        return systemTime;   
    }
     /**
     * This method provides time system time as long in Millisecond
     * @param fileTime Long value of time
     * @return system time as long
     */
    public static Long getSystemTimeFromLong(Long fileTime){
        // Now convert the FILETIME system format into the milliseconds
        
        Long systemTime = fileTime/10000;
        
        Calendar calendar = Calendar.getInstance();

	// Hour 24 rolls over to 1601-01-01 00:00 GMT, the FILETIME epoch. getSystemTimeFromFileTime
	// starts from 1600-12-31 00:00, so for the same input its result is 86,400,000 ms smaller than
	// this one.
	calendar.set(1600, Calendar.DECEMBER, 31, 24, 0, 0);
	calendar.set(Calendar.MILLISECOND, 0);
	
	//If timezone is not set it takes default timezone
//Specifying timezone as GMT for carryforward to local works properly Else conversion to EPOCH time will be wrong
	calendar.setTimeZone(TimeZone.getTimeZone(getGMTZoneID()));
	
	Long millis = calendar.getTimeInMillis();
        systemTime = systemTime +millis;
        return systemTime;   
    }
    
    /**
     * This method returns current date and time in local time zone.
     * @return date and time format
     */
    public static String getCurrentTimeStamp(){
	
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(TIMESTAMP_DBFORMAT_24HRS);
        return formatter.format(currentDate.getTime());
    }
    
    /**
     * This method provides the date time pattern with the time part fixed at midnight
     * @return date time pattern
     */
    public static String getDateTimePattern(){
        // Digits are not pattern letters, so SimpleDateFormat copies "00:00:00" verbatim and the
        // time always reads midnight.
        return "yyyy-MM-dd 00:00:00";
    }
    
    /**
     * This returns the time zone format used in the ERP.
     * @return time zone format used  
     */
    public static String getGMTZoneID() {
        return "GMT";
    }
    
    /**
     * This method compares the given time with current time
     * @param timeStamp the specified time 
     * @return true if both the given and current time is same 
     */
    public static boolean compareCurrentTime(Timestamp timeStamp){
    	 Calendar cal = Calendar.getInstance();
    	 int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    	 Timestamp currentTime = new Timestamp(System.currentTimeMillis() - offset);
    	 currentTime = setZero(currentTime);
    	 // The caller's timestamp is zeroed in place. Only the date parts of the GMT-shifted now
    	 // and the argument are compared.
    	 timeStamp = setZero(timeStamp);
    	 return (currentTime.compareTo(timeStamp)) == 0;
    }
    
    /**
     * Returns default time.
     * @param timeZone time zone
     * @return default time
     */
    public static String getDefaultTime(String timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_DBFORMAT_24HRS_NANO);
        // TimeZone.getTimeZone falls back to GMT for an unknown ID. For "GMT" this gives
        // "1970-01-01 00:00:00.0".
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(new Date(0));
    }
    
    /**
     * Returns default time for given time zone and time format.
     * @param timeZone time zone
     * @param dateFormat date format
     * @return default time for given time zone and time format
     */
    public static String getDefaultTime(String timeZone,String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        return sdf.format(new Date(0));
    }
    public static String getSimpleDateFormat(Date date)throws Exception{
        
    	String dateFormat ="MMM dd,yyyy hh:mm:ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(date);
        
}
public static int getOffset(String timeZone){
	int offset = 0;
	// Only "Local" gives a non-zero offset. Any other value gives 0, and null throws.
	if(timeZone.equals("Local")){		
		 java.util.Calendar cal = java.util.Calendar.getInstance();
		 offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
	}
	return offset;
}

	
	/**
	 * This method allows to set a custom format for Date & Time by providing time as a string.
	 * @param time time in timestamp string format
	 * @param offset offset in milliseconds added to the time
	 * @param format date format
	 * @return formatDate method result
	 */ 
	public static String formatDate(String time,int offset,String format){
		 // Same format rule as Timestamp.valueOf. The offset is in milliseconds and may be
		 // negative.
		 java.sql.Timestamp timeStamp = java.sql.Timestamp.valueOf(time);
	     Date date =new Date(timeStamp.getTime()+offset);

		return formatDate(date,format);
	}
	
	/**
	 * This method allows to set a custom format for Date
	 * @param date date to format
	 * @param dateFormat date format
	 * @return formatterDate
	 */
	public static String formatDate(Date date,String dateFormat){
		 SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		 String formatterDate = simpleDateFormat.format(date);
		return formatterDate;
	}
	
	 public static java.util.Date parseString(String date,String format ) throws Exception {
		     SimpleDateFormat sdf = new SimpleDateFormat(format);
		     return sdf.parse(date);
	 }
	 
	 public static  java.sql.Timestamp getCurrentDate(){
			Date today = new Date();
			Calendar cal = Calendar.getInstance();
			// The offset is read at the current instant, and the shifted time is truncated to
			// midnight.
			int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			java.sql.Timestamp date= new java.sql.Timestamp(today.getTime()-offset);
			date = TimeUtil.setZero(date);
			return date;
	   }
	 
	 public static java.sql.Timestamp getTimeStamp(String date ,String format ){
		 java.sql.Timestamp ts = null;
		 try{
		    SimpleDateFormat formatter = new SimpleDateFormat(format);
	        // A parse failure is printed and null is returned instead of throwing.
	        java.util.Date parsedDate = formatter.parse(date);
	         ts = new java.sql.Timestamp(parsedDate.getTime());
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		return ts;
	 }
	 
	 public static java.sql.Timestamp getCurrentTimeStamp( boolean isGMTTimeStamp ,String format){
		 java.sql.Timestamp ts = null;
		 try{
			 String format1 = "yyyy-MM-dd HH:mm:ss";
		    SimpleDateFormat fmt = new SimpleDateFormat(format1);
		    // With true, the GMT wall-clock text is re-read as local time, so the instant is
		    // shifted by the local offset.
		    if(isGMTTimeStamp){
		     fmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		    }
            String currentDate = fmt.format(new java.sql.Timestamp(System.currentTimeMillis()));
	         // The current time is formatted as "yyyy-MM-dd HH:mm:ss" and then re-parsed with the
	         // caller's format in the default zone. A format that does not match that text makes
	         // this return null. A shorter format such as "yyyy-MM-dd" reads only the prefix,
	         // which gives midnight.
	         java.util.Date parsedDate = new java.text.SimpleDateFormat(format).parse(currentDate);
	         ts = new java.sql.Timestamp(parsedDate.getTime());
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		return ts;
	 }
	 
	 public static String formatTimeStamp(String format,java.sql.Timestamp ts){
		 String formattedTimeStamp = null;
		 try{
             SimpleDateFormat formmatedDate = new SimpleDateFormat(format);
             // An invalid pattern or a null ts is caught, and null is returned.
             formattedTimeStamp =  formmatedDate.format(ts);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	     return formattedTimeStamp;
	 }
	 
	 
	public static Timestamp converToLocalTimeZone (Timestamp ts){
		try{
		java.util.Calendar cal = java.util.Calendar.getInstance();
		int offset = cal.get(java.util.Calendar.ZONE_OFFSET) + cal.get(java.util.Calendar.DST_OFFSET);
		// This adds the offset that getTimePeriod and getCurrentDate subtract. It returns a new
		// Timestamp, so the caller's object is not changed. A null ts throws inside the try and
		// comes back as null.
		ts = new java.sql.Timestamp(ts.getTime()+offset);
		ts.setNanos(0);
		}catch(Exception e){
			e.printStackTrace();
		}
		return ts;
	}
    public static String getHeaderStringFormat(){
    	return DATEFORMAT_HEADER_STRING+SEPERATOR+ TIMEFORMAT_HEADER_STRING;
    }
    
    public static String getDateFromTimeStamp(Long timeStamp){
        Date date =new Date(timeStamp);      
        SimpleDateFormat datetimeFormat = new SimpleDateFormat( TIMESTAMP_DBFORMAT_24HRS);
        datetimeFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));
        return datetimeFormat.format(date);
    }
    
    public static String getDateFromTimeStamp(Long timeStamp,String timeZone)
    { 
    	int offset = getOffset(timeZone);
      // The offset is added and the result formatted in GMT, so "Local" prints local wall-clock
      // time whatever zone the formatter would default to.
      Date date=new Date(timeStamp+offset);      
      SimpleDateFormat datetimeFormat = new SimpleDateFormat( TIMESTAMP_DBFORMAT_24HRS);
      datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return datetimeFormat.format(date);       
    }

    public static String getDateFromTimeStamp(String timeStamp,String timeZone)
    { 
    	int offset = getOffset(timeZone);
    	// Timestamp.valueOf needs "yyyy-[m]m-[d]d hh:mm:ss[.f...]" and throws
    	// IllegalArgumentException otherwise.
    	Timestamp timeStamp1 = Timestamp.valueOf(timeStamp);
      Date date=new Date(timeStamp1.getTime()+offset);
      SimpleDateFormat datetimeFormat = new SimpleDateFormat( TIMESTAMP_DBFORMAT_24HRS);
      datetimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return datetimeFormat.format(date);       
    }
}
