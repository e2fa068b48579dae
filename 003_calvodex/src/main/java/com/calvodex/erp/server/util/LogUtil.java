/*
 * Tracks, per gathering server and file name, a numeric processed status for gathered log files in
 * the GatheredLogFiles table, and decides whether a log file name falls inside a date range.
 * getLogFileProcessedStatus and setLogFileProcessedStatus both look up the single row matching
 * file name and server ID. The setter enforces a small transition table between statuses 1, 2 and
 * 3. updateAllLogFilesStatus moves every row with status 2 back to 1. Both accessors are static
 * synchronized, so within one JVM a read never interleaves with the setter's check-then-write.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LogUtil {
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public static synchronized int getLogFileProcessedStatus(Long logServerID, String fileName) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		
		// The initial 2 is always overwritten by one of the two branches below.
		int logFileProcessedStatus = 2;
		
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, 0).and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"), logServerID, 0)));
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");
		// A file with no row reports 1, the same value the setter accepts as a starting point for
		// moving to 2.
		if(gatheredLogFilesRow == null)
		{
			logFileProcessedStatus = 1;
			logger.log(Level.CONFIG, Thread.currentThread() + " getLogFileProcessedStatus - The Log File Does Not Exist, Returning " + logFileProcessedStatus);
		}
		else
		{
			logFileProcessedStatus = (Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			logger.log(Level.CONFIG, Thread.currentThread() + " getLogFileProcessedStatus - The Log File Exists, Returning " + logFileProcessedStatus);
		}
		
		return logFileProcessedStatus;
	}
	
	/**
	 * Returns true only when a row was created or changed. A missing row is always created with
	 * status 2, whatever status was requested. An existing row may go from 1 to 2, or from 2 to 1
	 * or 3. Every other request, including any change away from 3 or a request for the current
	 * status, leaves the row untouched and returns false.
	 */
	public static synchronized boolean setLogFileProcessedStatus(Long logServerID, String fileName, int logFileProcessedStatus) throws Exception
	{
		boolean isSet = false;
		
		Persistence persistence = CommonUtil.getPersistence();
		
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, 0).and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"), logServerID, 0)));
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");
		if(gatheredLogFilesRow == null)
		{
			logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Does Not Exist, Creating A New Entry");
			
			DataObject tempGatheredLogFilesDataObject = persistence.constructDataObject();
			Row tempGatheredLogFilesRow = new Row("GatheredLogFiles");
			tempGatheredLogFilesRow.set("LOG_GATHERING_SERVER_ID", logServerID);
			tempGatheredLogFilesRow.set("GATHERED_LOG_FILE_NAME", fileName);
			tempGatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", Integer.valueOf(2));
			// A zero epoch timestamp is stored for LAST_PARSED_TIMESTAMP on a new entry.
			tempGatheredLogFilesRow.set("LAST_PARSED_TIMESTAMP", new Timestamp(0L));
			tempGatheredLogFilesDataObject.addRow(tempGatheredLogFilesRow);
			persistence.add(tempGatheredLogFilesDataObject);
			isSet = true;
		}
		else
		{
			Integer logFileStatus = (Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			if(logFileStatus.intValue() == 1)
			{
				if(logFileProcessedStatus == 2)
				{
					logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			}
			else if(logFileStatus.intValue() == 2)
			{
				if(logFileProcessedStatus == 1 || logFileProcessedStatus == 3)
				{
					logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			}
		}
		
		return isSet;
	}
	
	/**
	 * Returns true when the name has one of four log name forms and its embedded date lies in the
	 * inclusive range fromDate to toDate. A null fromDate or toDate fails at the first log call.
	 */
	public static boolean matchLogFileFilterCriteria(String fileName, Date fromDate, Date toDate) throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - fromDate : " + fromDate.toString());
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - toDate : " + toDate.toString());
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - fileName : " + fileName);
			
		boolean retValue = false;
		// The (?i) flag makes every alternative case-insensitive, which is why the prefix checks
		// below upper- or lower-case the name first.
		if(Pattern.matches("(?i)MSGTRK[0-9]{8}-[1-9][0-9]{0,3}\\.log|[0-9]{8}\\.log|ex[0-9]{6}\\.log|u_ex[0-9]{6}\\.log", fileName))
		{
			String tempFileName;
			
			// For MSGTRK names the date sits before the dash, so the -N sequence suffix is cut
			// off. Other forms are cut at the extension.
			if(fileName.toUpperCase().startsWith("MSGTRK"))
			{
				tempFileName = fileName.substring(0,fileName.indexOf("-"));
			}
			else
			{
				tempFileName = fileName.substring(0,fileName.indexOf(".log"));
			}
			
			String logFileDate;
			// The ex and u_ex forms carry a six-digit date, so "20" is prefixed. For example,
			// u_exYYMMDD.log becomes 20YYMMDD. The u_ex test must come first only for readability,
			// since u_ex names never start with "ex".
			if(fileName.toLowerCase().startsWith("u_ex"))
			{
				logFileDate = "20" + tempFileName.substring(tempFileName.length()-6, tempFileName.length());
			}
			else if(fileName.toLowerCase().startsWith("ex"))
			{
				logFileDate = "20" + tempFileName.substring(tempFileName.length()-6, tempFileName.length());
			}
			else
			{
				// MSGTRK and bare eight-digit names already hold eight date digits at the end of
				// the trimmed name.
				logFileDate = tempFileName.substring(tempFileName.length()-8,tempFileName.length());
			}
			
			// Reshapes the eight digits into yyyy-MM-dd so they parse with the same format as the
			// range bounds.
			String tempLogDate = logFileDate.substring(0,4) + "-" + logFileDate.substring(4,6) + "-" + logFileDate.substring(6,8);
			
			logger.log(Level.CONFIG, Thread.currentThread() + " tempLogDate : " + tempLogDate);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			java.util.Date logDate = dateFormat.parse(tempLogDate);
			// java.sql.Date.toString yields yyyy-mm-dd, so the bounds parse with this format and
			// compare at day precision.
			java.util.Date tempFromDate = dateFormat.parse(fromDate.toString());
			java.util.Date tempToDate = dateFormat.parse(toDate.toString());
				
			if(logDate.compareTo(tempFromDate) >= 0 && logDate.compareTo(tempToDate) <=0)
			{
				retValue = true;
			}
			else
			{
				logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Date Range" + fileName);
			}
		}
		else
		{
			logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Log File Pattern" + fileName);
		}
			
		return retValue;
	}
	
	public static void updateAllLogFilesStatus() throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		
		// A null criteria loads every row of the table.
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", (Criteria)null);
		Iterator<Row> gatheredLogFilesIterator = gatheredLogFilesDataObject.getRows("GatheredLogFiles");
		while(gatheredLogFilesIterator.hasNext())
		{
			Row gatheredLogFilesRow = gatheredLogFilesIterator.next();
			int logFileProcessedStatus = (Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			if(logFileProcessedStatus == 2)
			{
				logger.log(Level.CONFIG, Thread.currentThread() + " updateAllLogFilesStatus - The Log File " + gatheredLogFilesRow.get("GATHERED_LOG_FILE_NAME") + " In Server " + gatheredLogFilesRow.get("LOG_GATHERING_SERVER_ID") + " Has Status 1, Updating The Status To 2...");
				gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", Integer.valueOf(1));
				gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
			}
		}
		// A single update call persists every row changed in the loop.
		persistence.update(gatheredLogFilesDataObject);
	}
}
