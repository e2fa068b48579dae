/*
 * Reads and stores per-login display settings (date format, time format and session expiry time)
 * in the ERPUsersPersonal table. Readers first ask getRole for the login's role. A role of 1 reads
 * its own row, and any other role reads the row of login id 1. When no row or no value is found,
 * the system parameters are used. Writers upsert the given login's own row. updateDateTimeFormats
 * also pushes accepted formats into TimeUtil, which getUIFormat later reads.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Iterator;

public class DateTimeFormatUtil 
{	
	/**
	 * Returns a table with "dateFormat" and "timeFormat" keys. If the lookup fails, the exception
	 * is printed and the table may be empty.
	 */
	public static Hashtable getDateTimeFormats(Long loginId)
	{
		Hashtable dateTimeFormats = new Hashtable();
		String tableName = "ERPUsersPersonal";
		int role = getRole(loginId);
		try
		{
			Column column = Column.getColumn(tableName, "LOGIN_ID");		
			Criteria crit = null;
			// Only role 1 reads its own settings. For example, a login whose role resolves to 2 or
			// 0 reads the row stored for login id 1 instead.
			if(role == 1)
			{
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			}
			
			else
			{
				loginId = new Long("1");
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			}
			
			crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			DataObject dateObj = CommonUtil.getPersistence().get(tableName, crit);
			String dateFormat;
			String timeFormat;
			if(!dateObj.isEmpty())
			{
				Row row = dateObj.getRow(tableName);
				dateFormat = (String)row.get("DATE_FORMAT");
				timeFormat = (String)row.get("TIME_FORMAT");
				// The fallback applies only when both columns are null. Hashtable rejects null
				// values, so a row with exactly one null format makes put throw, and the catch
				// returns only the entries put before that.
				if(dateFormat == null && timeFormat == null){
					dateFormat = CommonUtil.getSymParameter("DATEFORMAT");
					timeFormat = CommonUtil.getSymParameter("TIMEFORMAT");
				}
			}
			else
			{
				dateFormat = CommonUtil.getSymParameter("DATEFORMAT");
				timeFormat = CommonUtil.getSymParameter("TIMEFORMAT");
			}
			dateTimeFormats.put("dateFormat", dateFormat);
			dateTimeFormats.put("timeFormat", timeFormat);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dateTimeFormats;
	}	
	
	/**
	 * Follows the same role rule as getDateTimeFormats and falls back to the SESSION_EXPIRY_TIME
	 * system parameter. Returns "" if an exception occurs before a value is found.
	 */
	public static String getSessionExpiryTime(Long loginId)
	{
		String tableName = "ERPUsersPersonal";
		int role = getRole(loginId);
		String time = "";
		try
		{
			Column column = Column.getColumn(tableName, "LOGIN_ID");		
			Criteria crit;
			if(role == 1)
			{
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			}
			
			else
			{
				loginId = new Long("1");
				crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
			}			
			DataObject dateObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dateObj.isEmpty())
			{
				Row row = dateObj.getRow(tableName);
				time = (String)row.get("SESSION_EXPIRY_TIME");
				if(time ==null)
					time = CommonUtil.getSymParameter("SESSION_EXPIRY_TIME");
			}
			else
				time = CommonUtil.getSymParameter("SESSION_EXPIRY_TIME");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return time;
	}	
	
	/**
	 * Returns true when the pattern is rejected or storing fails, and false when it is accepted. Nothing is stored
	 * for a rejected pattern.
	 */
	public static boolean updateDateTimeFormats(Long loginId, String dateFormat, String timeFormat)
	{
		String tableName = "ERPUsersPersonal";
		DataObject dateObj = null;
		boolean flag = false;
		if(checkFormatPattern(dateFormat, timeFormat))
		{
		try
		{
			Column column = Column.getColumn(tableName, "LOGIN_ID");		
			// Writes always target the given loginId's row, whatever its role, while the getters
			// above read login 1's row for roles other than 1.
			Criteria crit = new Criteria(column, loginId, 0);
			dateObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dateObj.isEmpty())
			{
				Row row = dateObj.getRow(tableName);
				row.set("DATE_FORMAT", dateFormat);
				row.set("TIME_FORMAT", timeFormat);
				dateObj.updateRow(row);
				CommonUtil.getPersistence().update(dateObj);
			}
			else
			{
				// With no existing row, a new one is built carrying only the login id and the two
				// formats, and is added through the empty DataObject from the lookup.
				Row row = new Row(tableName);
		    	row.set("LOGIN_ID", loginId);
		    	row.set("DATE_FORMAT", dateFormat);
		    	row.set("TIME_FORMAT", timeFormat);
		    	dateObj.addRow(row);
		    	CommonUtil.getPersistence().add(dateObj);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return true;
		}
		// Runs only when storing succeeded, so in-memory formats match what was stored.
		TimeUtil.setDateFormat(dateFormat);
		TimeUtil.setTimeFormat(timeFormat);
		}
		else
		{
			flag = true;
		}
		return flag;
	}	
	
	/**
	 * Upserts the login's SESSION_EXPIRY_TIME in the same way as the format update, but with no
	 * validation. Failures are only printed.
	 */
	public static void updateSessionExpiryTime(Long loginId, String timeOut)
	{
		String tableName = "ERPUsersPersonal";
		DataObject dateObj = null;		
		try
		{
			Column column = Column.getColumn(tableName, "LOGIN_ID");		
			Criteria crit = new Criteria(column, loginId, 0);
			dateObj = CommonUtil.getPersistence().get(tableName, crit);
			if(!dateObj.isEmpty())
			{
				Row row = dateObj.getRow(tableName);				
				row.set("SESSION_EXPIRY_TIME", timeOut);
				dateObj.updateRow(row);
				CommonUtil.getPersistence().update(dateObj);
			}
			else
			{
				Row row = new Row(tableName);
		    	row.set("LOGIN_ID", loginId);		    	
		    	row.set("SESSION_EXPIRY_TIME", timeOut);
		    	dateObj.addRow(row);
		    	CommonUtil.getPersistence().add(dateObj);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Returns the ROLE_ID of the login's AaaAuthorizedRole rows as an int. If there are several
	 * rows, the last one iterated wins. Returns 0 when there are none or when the lookup fails.
	 */
	public static int getRole(Long loginId)
	{
		String tableName = "AaaAuthorizedRole";
		DataObject dob =  null;
		int i =0;
		try
		{
			Column column = Column.getColumn(tableName, "ACCOUNT_ID");		
			Criteria crit = new Criteria(column, loginId, 0);
			dob = CommonUtil.getPersistence().get(tableName, crit);
			for(Iterator it = dob.getRows(tableName); it.hasNext();)
			{
				Row row =  (Row)it.next();
				Long l = (Long)row.get("ROLE_ID");
				i=l.intValue();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return i;
	}
	
	/**
	 * Accepts a pair only if SimpleDateFormat takes the combined pattern. For example,
	 * "dd/MM/yyyy" and "HH:mm" pass as "dd/MM/yyyy HH:mm", while an unquoted letter that is not a
	 * pattern letter, such as "q", makes the constructor throw and yields false.
	 */
	public static boolean checkFormatPattern(String dateFormat, String timeFormat)
	{
		boolean validate = true;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " " +timeFormat);
		}
		catch(Exception ex)
		{
			validate = false;	
		}	
		return validate;
	}
	
	/**
	 * Uses dbFormat only to check for an hour letter; the returned pattern is built from
	 * TimeUtil's current formats. For example, "yyyy-MM-dd HH:mm" gets date plus time, and
	 * "yyyy-MM-dd" gets the date format alone.
	 */
	public static String getUIFormat(String dbFormat)
	{
		String dateFormat = TimeUtil.getDateFormat();
		String timeFormat = TimeUtil.getTimeFormat();
		String format = "";
		int indexH = dbFormat.indexOf("H");
		int indexh = dbFormat.indexOf("h");
		if(indexH == -1 && indexh == -1)
		{
			format = dateFormat;
		}
		else
		{
			format = dateFormat  + " " +timeFormat;
		}	
		return format;
	}
}
