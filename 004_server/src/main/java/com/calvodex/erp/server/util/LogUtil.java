/*
 * Keeps per-server bookkeeping for gathered log files in the GatheredLogFiles table and answers
 * related questions about the log files themselves. The status getter and setters share a
 * restricted set of status transitions, and the last-parsed helpers record how far a file has been
 * read. The name filter and the rollover detector parse dates out of log file names in the same
 * way. The remaining helpers read the custom log name, fetch the IIS version through the data
 * providers and store it in AdvanceIISLoggingDetails. Every method is static and gets its
 * persistence handle from CommonUtil, and the status get and set methods are synchronized on the
 * LogUtil class, so they run one at a time within this JVM.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Holds no state apart from the logger, so nothing has to be initialised before any method is
 * called.
 */
public class LogUtil {

	/**
	 * One named logger is shared by all methods, and most messages are at CONFIG level, so they
	 * appear only when that logger is configured verbosely.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * 
	 * Returns the Processed Status Of The Log File In GatheredLogFiles Table
	 * 
	 * @param fileName
	 * @param parentFolder ::::: optional parent folder, used as an extra filter when not empty
	 * @param logServerID
	 * @return 
	 * @throws Exception
	 */
	public static synchronized int getLogFileProcessedStatus(Long logServerID,String fileName,String parentFolder) throws Exception
	{
		Persistence persistence = null;
		// The default of 2 is always overwritten, because one of the two branches below always
		// assigns the result.
		int logFileProcessedStatus = 2;

		persistence = CommonUtil.getPersistence();

		// A blank or null parent folder adds no filter, so rows in any folder with the same name
		// and server match, and getRow then returns only the first of them.
		Criteria cri = new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"),logServerID, QueryConstants.EQUAL));
		
		// optional parent folder filter
		if(parentFolder != null && !parentFolder.trim().equals(""))
		{
			cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "PARENT_FOLDER"),parentFolder, QueryConstants.EQUAL));
		}
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", cri);
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");

		// When no row exists the method reports 1, the same value a stored row could hold, so
		// callers cannot tell a missing file from a stored status of 1.
		if(gatheredLogFilesRow == null)
		{
			//No entry exists yet for this Log file.
			logFileProcessedStatus = 1;
			logger.log(Level.CONFIG,Thread.currentThread()+" getLogFileProcessedStatus - The Log File Does Not Exist, Returning "+logFileProcessedStatus);
		}
		else
		{
			//It Returns The Value Of LOG_FILE_PROCESSED_STATUS Column In GatheredLogFiles Table
			logFileProcessedStatus = ((Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS")).intValue();
			logger.log(Level.CONFIG,Thread.currentThread()+" getLogFileProcessedStatus - The Log File Exists, Returning "+logFileProcessedStatus);
		}
		return logFileProcessedStatus;

	}

	/**
	 * Sets The Processed Status Of The Log File In GatheredLogFiles Table
	 * 
	 * @param logFileProcessedStatus
	 * @param fileName
	 * @param parentFolder ::::: optional parent folder, used as an extra filter when not empty
	 * @param logServerID
	 * @return
	 * @throws Exception
	 */
	 public static synchronized boolean setLogFileProcessedStatus(Long logServerID,String fileName,String parentFolder,int logFileProcessedStatus) throws Exception
	{
		boolean isSet = false;
		Persistence persistence = null;
		persistence = CommonUtil.getPersistence();

		// This lookup mirrors getLogFileProcessedStatus, so the getter and the setter find the
		// same row for the same arguments.
		Criteria cri = new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"),logServerID, QueryConstants.EQUAL));		
		
		// optional parent folder filter
		if(parentFolder != null && !parentFolder.trim().equals(""))
		{
			cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "PARENT_FOLDER"),parentFolder, QueryConstants.EQUAL));
		}
		
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", cri);
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");

		if(gatheredLogFilesRow == null)
		{
			//No entry exists yet for this Log file, so a new row is created and its Column values are set.
			logger.log(Level.CONFIG,Thread.currentThread()+" setLogFileProcessedStatus - The Log File Does Not Exist, Creating A New Entry");
			// An insert ignores the requested status and always stores 2. The method still returns
			// true for the insert.
			DataObject tempGatheredLogFilesDataObject = persistence.constructDataObject();
			Row tempGatheredLogFilesRow = new Row("GatheredLogFiles");
			tempGatheredLogFilesRow.set("LOG_GATHERING_SERVER_ID",logServerID);
			tempGatheredLogFilesRow.set("GATHERED_LOG_FILE_NAME",fileName);
			tempGatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS",new Integer(2));
			// A timestamp of 0 gives a new row a last-parsed time earlier than any real one, until
			// setLastParsedTimeStamp replaces it.
			tempGatheredLogFilesRow.set("LAST_PARSED_TIMESTAMP",new Timestamp(0L));

			// A null folder is stored as "", but a folder of spaces is stored unchanged even
			// though the lookup treated it as absent.
			parentFolder = (parentFolder == null) ?  "" : parentFolder;
			tempGatheredLogFilesRow.set("PARENT_FOLDER", parentFolder);

			tempGatheredLogFilesDataObject.addRow(tempGatheredLogFilesRow);
			persistence.add(tempGatheredLogFilesDataObject);
			isSet = true;
		}
		else
		{
			//It retrieves the row which has the Log file status and updates it
			Integer logFileStatus = ((Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS"));
			// Only these transitions are written: 1 to 2, and 2 to 1 or 2 to 3. For example, a
			// stored 2 with a request of 3 is updated and returns true, while a stored 3, or a
			// stored 1 with a request of 3, leaves the row alone and returns false.
			if(logFileStatus.intValue() == 1)
			{
				if(logFileProcessedStatus == 2)
				{
					logger.log(Level.CONFIG,Thread.currentThread()+" setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS",logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			}
			else if(logFileStatus.intValue() == 2)
			{
				if(logFileProcessedStatus == 1 || logFileProcessedStatus == 3)
				{
					logger.log(Level.CONFIG,Thread.currentThread()+" setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS",logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			}
		}
		// The requested status is logged even when no transition was applied, so read the return
		// value, not this line, to learn whether anything changed.
		logger.log(Level.CONFIG,Thread.currentThread()+" setLogFileProcessedStatus - Log File Name: " + fileName +", processed status: " +logFileProcessedStatus +", server id: "+logServerID);
		return isSet;
	}


	/**
	 * Sets The Processed Status Of The Log File In GatheredLogFiles Table
	 * @param logFileProcessedStatus
	 * @param fileName
	 * @param logServerID
	 * @return
	 * @throws Exception
	 */

	public static synchronized boolean setLogFileProcessedStatus(Long logServerID,String fileName,int logFileProcessedStatus) throws Exception
	{
		// A null folder means the lookup matches on name and server only, and any new row gets an
		// empty PARENT_FOLDER.
		return setLogFileProcessedStatus(logServerID, fileName, null, logFileProcessedStatus);
	}

	/**
	 * 
	 * Checks the Log File Name with the patterns, and fromDate and toDate are not null, it checks the Log File Date With The Filter Dates
	 * @param fileName
	 * @param creationTime
	 * @param fromDate
	 * @param toDate
	 * @return
	 * @throws Exception
	 */
	public static boolean matchLogFileFilterCriteria(String fileName,String creationTime,Timestamp fromDate,Timestamp toDate, String customLogName) throws Exception
	{
		// A file passes if its name matches a known pattern or starts with the custom prefix. When
		// both dates are given, the date taken from the name, or from the creation time for fr
		// files, must also fall in range.
		logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - fromDate : "+fromDate);
		logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - toDate : "+toDate);
		logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - fileName : "+fileName);
		logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - creationTime : "+creationTime);
		
		boolean retValue = false;
		// Pattern.matches needs the whole name to match. The accepted families are MSGTRK,
		// MSGTRKMD and MSGTRKMS with 8 or 10 digits and a dash-number from 1 to 9999 with no
		// leading zero, eight digits with .log, ex or u_ex with 6 or 8 digits (u_ex optionally
		// with _x), and fr with digits and .xml. The MSGTRK and fr families match
		// case-insensitively.
		boolean matched = Pattern.matches("(?i)MSGTRK[0-9]{8}-[1-9][0-9]{0,3}\\.log|(?i)MSGTRK[0-9]{10}-[1-9][0-9]{0,3}\\.log|(?i)MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}\\.log|(?i)MSGTRKMD[0-9]{8}-[1-9][0-9]{0,3}\\.log|(?i)MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}\\.log|(?i)MSGTRKMS[0-9]{8}-[1-9][0-9]{0,3}\\.log|[0-9]{8}\\.log|ex[0-9]{6}\\.log|u_ex[0-9]{6}\\.log|u_ex[0-9]{6}_x\\.log|ex[0-9]{8}\\.log|u_ex[0-9]{8}\\.log|u_ex[0-9]{8}_x\\.log|(?i)fr[0-9]*\\.xml",fileName);
		
		// customLogName is compared with "" and not null-checked, and startsWith is
		// case-sensitive. getCustomLogName returns "" when the server has no custom log name, and
		// that value turns this branch off.
		if(matched || (!"".equals(customLogName) && fileName.startsWith(customLogName)))
		{
			String tempFileName = "";
			// Each branch strips the name down to a stem whose trailing characters carry the date.
			if(fileName.toUpperCase().startsWith("MSGTRK"))
			{
				if (Pattern.matches("(?i)|MSGTRK[0-9]{10}-[1-9][0-9]{0,3}.log|MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}.log|MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}.log",fileName))
				{
					// For a 10-digit stamp, MSGTRK plus 10 digits puts the dash at index 16, and
					// cutting two characters earlier leaves MSGTRK plus the first 8 digits. The
					// date branch later takes those 8 digits.
					tempFileName = fileName.substring(0, fileName.indexOf("-")-2);
				}
				else
				{
					tempFileName = fileName.substring(0, fileName.indexOf("-"));
				}
			}
			else if(fileName.toLowerCase().startsWith("fr"))
            {
				// The lower-cased index is used so that .XML endings are found as well.
				tempFileName = fileName.substring(0, fileName.toLowerCase().indexOf(".xml"));
            }
			else if(fileName.contains("_x.log"))
			{
				tempFileName = fileName.substring(0, fileName.indexOf("_x.log"));
			}
			else
			{
				tempFileName = fileName.substring(0, fileName.indexOf(".log"));
			}
			// Date filtering happens only when both bounds are non-null. If either bound is null,
			// every name that matched above is accepted.
			if(fromDate != null && toDate != null)
			{
				String logFileDate = null;
				if(fileName.toLowerCase().startsWith("u_ex"))
				{
					if(tempFileName.length()>10){
						// A stem like u_exYYMMDDHH is 12 characters long, so the characters from
						// length-8 to length-2 give YYMMDD. The shorter u_exYYMMDD stem uses its
						// last six characters, and "20" makes the year four digits.
						logFileDate="20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						}else
						{
							logFileDate="20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
				} 
				else if(fileName.toLowerCase().startsWith("ex"))
				{
					if(tempFileName.length()>8){
						// The same extraction as for u_ex. The ex prefix adds two characters, so 8
						// is the length cut-off between the exYYMMDD and exYYMMDDHH forms.
						logFileDate="20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						}else
						{
							logFileDate="20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
				}
				else if(fileName.toLowerCase().startsWith("fr"))
				{
                    // For fr files the date comes from creationTime, and its first 8 characters,
                    // once dashes are removed, must be yyyyMMdd. A null creation time accepts the
                    // file without any range check.
                    if(creationTime == null){
                        /*
                         *Without a creation time the file is accepted.
                         */
                    	return true;
                    }else{
                            logFileDate = creationTime.replace("-", "");
                    }
				}
				// custom log name: the date (yyyyMMdd) follows customLogName + "_D"
				else if(!"".equals(customLogName) && fileName.startsWith(customLogName)){
					int len = customLogName.length();
					// With customLogName "mylog" and a name containing mylog_DYYYYMMDD, the start
					// index is the position of "mylog_D" plus 5 plus 2, and the next 8 characters
					// are the date.
					logFileDate = fileName.substring(fileName.indexOf(customLogName+"_D")+len+2,fileName.indexOf(customLogName+"_D")+len+10); 
				}
				else
				{
					// This covers the eight-digit .log names and the MSGTRK stems, whose last 8
					// characters are the date.
					logFileDate = tempFileName.substring(tempFileName.length()-8, tempFileName.length());
				}
				// yyyy-MM-dd
				String tempLogDate = logFileDate.substring(0, 4)+"-"+logFileDate.substring(4,6)+"-"+logFileDate.substring(6,8);
				// The rebuilt yyyy-MM-dd string is parsed with the same format as the bounds, so
				// all three Dates fall at midnight and compare by day.
				logger.log(Level.CONFIG,Thread.currentThread()+" tempLogDate : "+tempLogDate);
				SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
				Date logDate = dateFormat.parse(tempLogDate);
				// Timestamp.toString begins with yyyy-mm-dd, and parse(String) stops after the
				// date part, so the time of day in each bound is dropped.
				Date tempFromDate = dateFormat.parse(fromDate.toString());
				Date tempToDate = dateFormat.parse(toDate.toString());

				if(fileName.toLowerCase().startsWith("fr"))
				{
					// fr files are checked against the lower bound only, so a date after toDate is
					// still accepted.
					if(logDate.compareTo(tempFromDate)>= 0)
					{
						retValue = true;
					}
					else
					{
						logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Date Range"+fileName);
					}
				}
				else
				{
					// Both bounds are inclusive. A log dated exactly fromDate or toDate is
					// accepted.
					if(logDate.compareTo(tempFromDate)>= 0 && logDate.compareTo(tempToDate) <=0)
					{
						retValue = true;
					}
					else
					{
						logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Date Range"+fileName);
					}
				}
			}
			else
			{
				
				// A name that matches but has no complete date range is accepted.
				retValue = true;
			}
		}
		else
		{
			logger.log(Level.CONFIG,Thread.currentThread()+" matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Log File Pattern"+fileName);
		}
		
		return retValue;
	}

	/**
	 * Updates All The Log Files Which Has Value 2 To 1 In GatheredLogFiles Table
	 */
	 public static void updateAllLogFilesStatus() throws Exception
	{
		// This touches every row with status 2 on every gathering server at once. Unlike the
		// per-file methods it is not synchronized, so it can interleave with
		// setLogFileProcessedStatus.
		Criteria criteria = new Criteria(Column.getColumn("GatheredLogFiles","LOG_FILE_PROCESSED_STATUS"),new Integer(2),QueryConstants.EQUAL);
		UpdateQuery updateAllLogFiles = new UpdateQueryImpl("GatheredLogFiles");
		updateAllLogFiles.setCriteria(criteria);
		logger.log(Level.CONFIG,Thread.currentThread()+" updateAllLogFilesStatus - Has Status 2, Updating The Status To 1...");
		updateAllLogFiles.setUpdateColumn("LOG_FILE_PROCESSED_STATUS",1);
		// The statement runs as one bulk update, without loading any rows first.
		CommonUtil.getPersistence().update(updateAllLogFiles);

	}



	public static String checkRolloverPeriod(ArrayList<HashMap<Object, Object>> logFileDetailList)
	{
		// Returns "hourly" or "daily" when the newest log's name date agrees with its creation
		// date, and null otherwise or on any exception.
		String tempFileName = "", tempCreationDate="",tempDate="";
		String lastLogFileDate = "";
		boolean isDaily = false;
		String rollOverPeriodValue = null;
		// Keyed by creation time, so two files with the same creation time keep only the file that
		// comes later in the list.
		HashMap<String,String> logFileTimeNameMap = new HashMap<String, String>();

		try
		{
			for(int i=0;i<logFileDetailList.size();i++)
			{
				HashMap<Object, Object> fileDetails = logFileDetailList.get(i);
				String logCreationTime = null;
				String logFileName =  (String)fileDetails.get("fileName");
				if(fileDetails.get("creationTime")!=null)
				{
					logCreationTime = (String)fileDetails.get("creationTime");
				}
				logFileTimeNameMap.put(logCreationTime, logFileName);
			}

			ArrayList<String> creationTimeList = new ArrayList<String>(logFileTimeNameMap.keySet());
			// Sorting the time strings lexicographically puts them in time order only while every
			// value shares the same zero-padded yyyy-MM-dd layout.
			Collections.sort(creationTimeList);
			int n = creationTimeList.size();
			// The loop starts at the newest creation time and steps back to older ones.
			do{

				n--;
				String lastLogCreationTime = creationTimeList.get(n);
				String lastLogFileName = logFileTimeNameMap.get(lastLogCreationTime);
				// With dashes removed, the first 8 characters of the creation time are compared
				// with the yyyyMMdd date parsed from the name.
				tempCreationDate = lastLogCreationTime.replace("-", "");
				if(lastLogFileName.contains("_x.log"))
				{
					tempFileName = lastLogFileName.substring(0, lastLogFileName.indexOf("_x.log"));
				}
				else if(lastLogFileName.contains(".log"))
				{
					tempFileName  = lastLogFileName.substring(0, lastLogFileName.indexOf(".log"));
				}
				// A creation time shorter than 8 characters makes this substring throw, and the
				// catch below then returns the value found so far.
				tempCreationDate = tempCreationDate.substring(0, 8);
				// Only ex and u_ex names take part. Any other newest file sets the result to null
				// and ends the loop.
				if(Pattern.matches("ex[0-9]{6}.log|u_ex[0-9]{6}.log|u_ex[0-9]{6}_x.log|ex[0-9]{8}.log|u_ex[0-9]{8}.log|u_ex[0-9]{8}_x.log",lastLogFileName))
				{
					if(lastLogFileName.toLowerCase().startsWith("u_ex"))
					{  
						if(tempFileName.length()>10){
							lastLogFileDate="20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						}else
						{
							lastLogFileDate="20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
					} 
					else if(lastLogFileName.toLowerCase().startsWith("ex"))
					{   
						if(tempFileName.length()>8){
							lastLogFileDate="20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						}else
						{
							lastLogFileDate="20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
					}

					// Example: with a name of u_exYYMMDDHH.log, the name gives 20YYMMDD, and when
					// the creation time starts with 20YY-MM-DD the two agree and a period is
					// chosen.
					if(lastLogFileDate.equalsIgnoreCase(tempCreationDate))
					{

						// An 8-digit stamp in the name carries an hour, so it means hourly
						// rollover. A 6-digit stamp means daily.
						if(Pattern.matches("ex[0-9]{8}.log|u_ex[0-9]{8}.log|u_ex[0-9]{8}_x.log",lastLogFileName))
						{
							rollOverPeriodValue = "hourly";
						}
						else
						{
							{
								rollOverPeriodValue ="daily";
							}
						}
						isDaily = true;
					}
					else
					{
						// A mismatch clears any period found for a newer file, so the result
						// reflects only the last file examined.
						isDaily = false;
						rollOverPeriodValue = null;
					}
				}
				else
				{
					isDaily = false;
					rollOverPeriodValue = null;
				}

				// Characters 8 and 9 of yyyy-MM-dd are the day of the month. The loop goes on to
				// the next older file only when this one was created on day 01 and a period was
				// found.
				tempDate = lastLogCreationTime.substring(8, 10);
			}
			while((tempDate.equalsIgnoreCase("01")) && rollOverPeriodValue != null);
		}
		catch (Exception e) {

			// Exceptions are printed and swallowed, so callers see a null or partial result, never
			// an exception.
			e.printStackTrace();
		}

		return rollOverPeriodValue;
	}

	/**
	 * Returns the advanced IIS logging custom log name of the server, or an empty string
	 * @param serverID
	 * @return
	 */
	public static String getCustomLogName(Long serverID)
	{
		// Returns "" when the server has no row, when its advanced IIS logging flag is not true,
		// or when the query fails.
		String logName = "";
		try
		{
			logger.log(Level.INFO,"LogUtil::getCustomLogName Begins...");
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("AdvanceIISLoggingDetails"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails","SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "ADV_LOG_NAME"));

			Criteria crit = new Criteria(Column.getColumn("AdvanceIISLoggingDetails","SERVER_ID"),serverID, QueryConstants.EQUAL);
			// The row counts only when ADV_LOGGING_ENABLED_IIS is true, so a server with the flag
			// turned off yields "".
			crit = crit.and(new Criteria(Column.getColumn("AdvanceIISLoggingDetails","ADV_LOGGING_ENABLED_IIS"),true, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);

			Row serverRow ;


			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);

			if(serverDO.size("AdvanceIISLoggingDetails") > 0)
			{

				// If several rows match, only the first is read.
				serverRow = serverDO.getRow("AdvanceIISLoggingDetails" );
				logName =  (String) (serverRow.get("ADV_LOG_NAME"));
			}

			logger.log(Level.FINE,"LogUtil::getCustomLogName - returnValue : "+logName);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		logger.log(Level.INFO,"LogUtil::getCustomLogName Ends...");
		return logName;
	}

	/**
	 * This method fetches the IIS Version running on the server
	 * @param orgID
	 * @param serverID
	 */
	public static String getIISVersion(Long orgID, Long serverID)
	{
		logger.log(Level.INFO , Thread.currentThread() + " getIISVersion method begins..." );
		String iisVersion = "";
		try
		{			
			Persistence pers = CommonUtil.getPersistence();
			// Every Servers row is loaded first, and the server is then picked out in memory with
			// the criteria below.
			SelectQuery serverSq = new SelectQueryImpl(new Table("Servers"));
			serverSq.addSelectColumn(Column.getColumn("Servers", "*"));
			DataObject serversDataObject = pers.get(serverSq);

			Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			criteria1 = criteria1.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			criteria1 = criteria1.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			criteria1 = criteria1.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			// The row must be not deleted, Managed and admin-enabled. If none matches, serverRow
			// is null, the get calls that follow throw, and the catch returns "".
			Row serverRow = serversDataObject.getRow("Servers", criteria1);

			// Credentials are looked up by organisation, not by server.
			Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgID);
			String userName = credentialMap.get("userName");
            String domainName = credentialMap.get("domainName");
			String password = credentialMap.get("password");
			
			ProviderInfo providerInfo = new ProviderInfo("Advanced_Owa", (String)serverRow.get("SERVER_VERSION"), (Long)serverRow.get("SERVER_ID"), ProviderType.SERVER);
			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", domainName);
			inputParams.put("SERVER_VERSION", serverRow.get("SERVER_VERSION"));
			inputParams.put("CLIENT_NAME", providerInfo.getClientName());
			inputParams.put("SERVER_NAME", serverRow.get("SERVER_NAME"));
			inputParams.put("SERVER_ID", serverRow.get("SERVER_ID"));
			inputParams.put("ORG_ID", orgID);

			// USER_NAME and PASSWORD are passed only when a user name exists. The domain is always
			// passed, even when it is null.
			if(userName != null){
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}

			IDataProvider iDataProvider = null;
			// The provider list is requested with a null second argument, and each returned
			// provider is queried in turn.
			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);

			for(Iterator iterator = providerList.iterator(); iterator.hasNext();)
			{
				iDataProvider = (IDataProvider) iterator.next();
				// Each provider overwrites iisVersion, so the last provider that succeeds decides
				// the value. Each successful provider is then marked through updateProvider with
				// true.
				iisVersion = iDataProvider.getIISVersion(inputParams);
				DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), true , null);
			}			
		}
		catch(Exception e)
		{
			// Exceptions are only logged, and the version read before the failure, possibly "", is
			// returned.
			logger.log(Level.INFO , Thread.currentThread()+ " exception in getIISVersion");
			e.printStackTrace();
		}
		logger.log(Level.INFO , Thread.currentThread()+ " getIISVersion method ends..." );
		return iisVersion;
	}

	/**
	 * This method updates the IIS Version in DB
	 * @param serverID
	 * @param iisVersion
	 */
	public static void updateIISVersion(Long serverID, String iisVersion)
	{
		logger.log(Level.INFO , Thread.currentThread()+ " updateIISVersion method begins..." );
		try
		{			
			// Every row for the server is loaded, and the first one is updated. A new row is
			// inserted when there is none.
			Criteria c = new Criteria(Column.getColumn("AdvanceIISLoggingDetails",  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("AdvanceIISLoggingDetails", c);
			if(dataObject.size("AdvanceIISLoggingDetails") > 0) 
			{
				Row detailsRow	= dataObject.getRow("AdvanceIISLoggingDetails");
				String dbIISVersion = (String)detailsRow.get("IIS_VERSION");

				// The write happens only when the version really differs, ignoring case, so
				// repeated calls with the same value cost no update. A null stored version throws
				// here and is caught below.
				if(!dbIISVersion.equalsIgnoreCase(iisVersion)) 
				{
					detailsRow.set("IIS_VERSION", iisVersion);
					dataObject.updateRow(detailsRow);				
					CommonUtil.getPersistence().update(dataObject);
				}				
			}
			else
			{
				// The new row sets only SERVER_ID and IIS_VERSION. Other columns, such as the log
				// name and the enabled flag, are left to their table defaults.
				WritableDataObject dobj = new WritableDataObject();
				Row detailsRow        = new Row("AdvanceIISLoggingDetails");          
				detailsRow.set("SERVER_ID",serverID);
				detailsRow.set("IIS_VERSION", iisVersion);
				dobj.addRow(detailsRow);
				CommonUtil.getPersistence().add(dobj); 
			}	
		}
		catch(Exception e)
		{
			logger.log(Level.INFO , Thread.currentThread()+ " exception occured in updateIISVersion");
			e.printStackTrace();
		} 
		logger.log(Level.INFO , Thread.currentThread()+ " updateIISVersion method ends..." );
	}

	/**
	 * This method updates the LAST_PARSED_TIMESTAMP ,LAST_PARSED_LINE in DB
	 * @param lastParsedTimeStamp,lineNumber,logFileName,parentFolder,logServerId,logServerName
	 * parentFolder ::::: optional parent folder, used as an extra filter when not empty
	 */
	public static void setLastParsedTimeStamp(Timestamp lastParsedTimeStamp,int lineNumber, String logFileName,String parentFolder,Long logServerId, String logServerName) throws Exception
	{
		java.sql.Connection connection = null;
		java.sql.PreparedStatement statement = null;
		int numberOfRowsUpdated = 0;
		// The query generator supplies the time literal that is placed inside the SQL string.
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The timestamp is formatted to whole seconds, so any fraction of a second is lost
			// before it is stored.
			String lastParsedTime =  dateFormat.format(lastParsedTimeStamp);
			
			// the log file name and the optional parent folder are bound as parameters
			boolean hasFolder = parentFolder != null && !parentFolder.trim().equals("");
			// The file name is always parameter 1, and the folder is parameter 2 only when it is
			// non-blank. The time, line number and server id are written into the SQL text
			// directly.
			statement = connection.prepareStatement("update GatheredLogFiles set LAST_PARSED_TIMESTAMP = '"+queryGenerator.getTime(lastParsedTime,null)+"', LAST_PARSED_LINE = "+lineNumber+" where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID="+logServerId+(hasFolder ? " and PARENT_FOLDER=?" : ""));
			statement.setString(1, logFileName);
			// Without a folder, every row with this name on the server is updated, whatever its
			// folder.
			if(hasFolder) statement.setString(2, parentFolder);
			numberOfRowsUpdated = statement.executeUpdate();

			// Updating no rows is only logged, not thrown, so callers get no signal when the file
			// has no GatheredLogFiles row.
			if(numberOfRowsUpdated==0)
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" Failed To Update The Last Parsed Time Stamp In GatheredLogFiles Table For The Log File : "+logFileName+"For Server : "+logServerName);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// The statement and connection are closed whether the update succeeded or threw.
			DBUtil.safeClose(statement, connection);
		}
	}
	/**
	 * This method returns the LAST_PARSED_LINE number from DB
	 * @param logFileName,parentFolder,logServerId
	 * parentFolder ::::: optional parent folder, used as an extra filter when not empty
	 */
	public static Long getLastParsedLineNum(String logFileName ,String parentFolder,Long logServerId) throws Exception
	{
		java.sql.Connection connection = null;
		java.sql.PreparedStatement statement = null;
		java.sql.ResultSet rs = null;
		// Starts at 0, so a missing row yields 0, which lets parsing start at the beginning of the
		// file.
		Long lineNumber = 0L;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			
			// the log file name and the optional parent folder are bound as parameters
			boolean hasFolder = parentFolder != null && !parentFolder.trim().equals("");
			// This uses the same parameter layout as setLastParsedTimeStamp, so both methods
			// address the same rows for the same arguments.
			statement = connection.prepareStatement("select LAST_PARSED_LINE from GatheredLogFiles where GATHERED_LOG_FILE_NAME=? and LOG_GATHERING_SERVER_ID="+logServerId+(hasFolder ? " and PARENT_FOLDER=?" : ""));
			statement.setString(1, logFileName);
			if(hasFolder) statement.setString(2, parentFolder);
			rs = statement.executeQuery();
			// Returns 0 when no row exists, and a SQL NULL also reads as 0. When several rows
			// share the name (and the folder, if given), the first one returned is used.
			if(rs.next())
			{  
				lineNumber = rs.getLong(1);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// The result set, statement and connection are closed on every path, including the
			// rethrow.
			DBUtil.safeClose(rs, statement, connection);
		}
		return lineNumber;
	}
}
