package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;

public class DateTimeFormatUtil {
	
	/**
	* This method returns date, time formats for the given login id
	*
	* @param loginId the login id of the user.
	* @return An Hashtable that contains the date, time formats.
	*/
	
	public static Hashtable getDateTimeFormats( Long loginId ){
		// A Hashtable rejects null values. If either format is still null at the put below, it
		// throws, the catch swallows it, and that key and any later one are left out.
		Hashtable dateTimeFormats = new Hashtable();
		String tableName = "ERPUsersPersonal";
		int role = DateTimeFormatUtil.getRole( loginId );
		
		try{
			Column column = Column.getColumn(tableName, "LOGIN_ID");
			Criteria crit = null;
			DataObject dateObj =null;
			if( role ==1) 
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			else
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			dateObj = CommonUtil.getPersistence().get(tableName, crit);
			String dateFormat =null,timeFormat=null ;
			if( !dateObj.isEmpty()){
				Row row = dateObj.getRow(tableName);
				dateFormat = (String)row.get("DATE_FORMAT");
				timeFormat = (String)row.get("TIME_FORMAT");
				// The system parameters are used only when both columns are null. If only one is
				// null, it stays null.
				if( dateFormat == null && timeFormat == null){
					dateFormat = CommonUtil.getSymParameter("DATEFORMAT");
					timeFormat = CommonUtil.getSymParameter("TIMEFORMAT");
				}
			}else{
				dateFormat = CommonUtil.getSymParameter("DATEFORMAT");
				timeFormat = CommonUtil.getSymParameter("TIMEFORMAT");
			}					
			dateTimeFormats.put("dateFormat",dateFormat );
			dateTimeFormats.put("timeFormat",timeFormat );	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return dateTimeFormats;
	}
	
	/**
	* This method returns session expiry time for that user
	*
	* @param loginId the login id of the user.
	* @return String Session Expiry time.
	*/
	public static String getSessionExpiryTime( Long loginId ){
		String tableName = "ERPUsersPersonal";	
		if( loginId != 1l) 
			loginId = new Long("1");
		String time="";
		try{
			Column column = Column.getColumn(tableName, "LOGIN_ID");
			Criteria crit = null;
			DataObject dateObj =null;
			crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			dateObj = CommonUtil.getPersistence().get(tableName, crit);			
			if( !dateObj.isEmpty()){
				Row row = dateObj.getRow(tableName);
				time = (String)row.get("SESSION_EXPIRY_TIME");
				if( time == null ){
					time = CommonUtil.getSymParameter("SESSION_EXPIRY_TIME");
				}
			}else{
				time = CommonUtil.getSymParameter("SESSION_EXPIRY_TIME");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return time;
	}
	
	/**
	* This method updates date, time formats for the given login id
	*
	* @param loginId,dateFormat, timeFormat. loginId- the login id of the user,dateFormat,timeFormat.
	* @return A boolean.true - if the pattern is wrong,false - if not.
	*/
	public static boolean updateDateTimeFormats( Long loginId,String dateFormat, String timeFormat){
		String tableName = "ERPUsersPersonal";
		DataObject dateObj = null;
		boolean flag = false;
		// Invalid patterns skip both the database write and the TimeUtil update, and return true, as does a failed write.
		if( checkFormatPattern(dateFormat, timeFormat ) ){	
			try{
				Column column = Column.getColumn(tableName, "LOGIN_ID");
				Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
				dateObj = CommonUtil.getPersistence().get(tableName, crit);				
				if( !dateObj.isEmpty()){
					Row row = dateObj.getRow(tableName);
					row.set( "DATE_FORMAT", dateFormat );
					row.set( "TIME_FORMAT", timeFormat );
					dateObj.updateRow(row);
					CommonUtil.getPersistence().update(dateObj);			
				}else{
					Row row = new Row(tableName);
					row.set( "LOGIN_ID", loginId );
					row.set( "DATE_FORMAT", dateFormat );
					row.set( "TIME_FORMAT", timeFormat );
					dateObj.addRow(row);
					CommonUtil.getPersistence().add(dateObj);						
				}
			}catch(Exception ex){
				ex.printStackTrace();
				return true;
			}
			// Runs only when the database write above succeeded.
			TimeUtil.setDateFormat( loginId, dateFormat );
			TimeUtil.setTimeFormat( loginId, timeFormat );
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	* This method updates session expiry time for that user
	*
	* @param loginId, timeout  
	*/
	public static void updateSessionExpiryTime( Long loginId, String timeOut ){
		String tableName = "ERPUsersPersonal";
		DataObject dateObj = null;
		try{
			Column column = Column.getColumn(tableName, "LOGIN_ID");
			Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
			dateObj = CommonUtil.getPersistence().get(tableName, crit);				
			if( !dateObj.isEmpty()){
				Row row = dateObj.getRow(tableName);				
				row.set( "SESSION_EXPIRY_TIME", timeOut );
				dateObj.updateRow(row);
				CommonUtil.getPersistence().update(dateObj);			
			}else{
				Row row = new Row(tableName);
				row.set( "LOGIN_ID", loginId );
				row.set( "SESSION_EXPIRY_TIME", timeOut );
				dateObj.addRow(row);
				CommonUtil.getPersistence().add(dateObj);						
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	* This method returns user role for the given login id
	*
	* @param loginId
	* @return int role id of the user, 0 if none is found.
	*/
	public static int getRole( Long loginId ){
		String tableName = "AaaAuthorizedRole";
		DataObject dob = null;
		// If several roles match, the last row read wins. No rows or an error gives 0.
		int i = 0;
		try{				
			Column column = Column.getColumn(tableName, "ACCOUNT_ID");
			Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
			dob = CommonUtil.getPersistence().get(tableName, crit);		
			Iterator it = dob.getRows(tableName);
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long l = (Long)row.get("ROLE_ID");
				i = l.intValue();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return i;
	}
	
	/**
	* This method checks date, time formats pattern
	*
	* @param dateFormat,timeFormat
	* @return A boolean.true - if the pattern is valid,false - if not.
	*/
	public static boolean checkFormatPattern( String dateFormat, String timeFormat ){
		boolean validate = true;		
		try {
		       // Both parts are validated as one combined pattern, so an illegal letter in either
		       // one rejects the pair.
		       new SimpleDateFormat( dateFormat +" "+ timeFormat );		       
		}catch (Exception e) {			
			validate = false;
		}		
		return validate;	
	}
	
	/**
	* This method returns proper date format, which can be used in UI
	*
	* @param dbFormat,loginId
	* @return Proper date and time format.
	*/
	public static String getUIFormat( String dbFormat, Long loginId){
		String dateFormat = TimeUtil.getDateFormat( loginId ); 
		String timeFormat = TimeUtil.getTimeFormat( loginId ); 
		String format = "";
		// An H or h, the hour letters, in dbFormat adds the time part. "dd/MM/yyyy" gives the date
		// format only; "dd/MM/yyyy HH:mm" gives date, a space, then time.
		int indexH = dbFormat.indexOf("H");
		int indexh = dbFormat.indexOf("h");
		if( indexH == -1 && indexh == -1 ){
			format = dateFormat;
		}else{
			format = dateFormat + " " + timeFormat;
		}
		return format;
		
	}
	
		
}
