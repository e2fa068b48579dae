package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 *
 * Helper Class which contains Log File Specific Methods that are used internally
 */
public class LogUtil {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Returns the Log File Processing Status based on the ID defined in the Database
	 *
	 * @param	logServerID	Long
	 * 					ID corresponding to the Log Server
	 * @param	fileName	String
	 * 					Name of the File in the Log Folder
	 * @return	Integer		Processed Status based on ID obtained from the Database
	 * @throws Exception
	 */
	public static synchronized int getLogFileProcessedStatus(Long logServerID, String fileName, String parentFolder) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		// holds the log file processed status
		int logFileProcessedStatus = 2; //DEFAULT LOG FILE STATUS IS 2
		// check whether the file exist in the tracker db
		Criteria cri = new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, 0);
		cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"), logServerID, 0));
		// A blank folder adds no folder condition, so the lookup matches the same file name under
		// any folder, and getRow takes the first matching row.
		if(parentFolder != null && !parentFolder.trim().equals("")){
			cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "PARENT_FOLDER"), parentFolder, 0));
		}
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", cri);
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");
		// there is no entry for the log file in the db, so return 1
		if(gatheredLogFilesRow == null){
			// 1 means no row exists yet. The initial 2 is always replaced by one branch or the
			// other.
			logFileProcessedStatus = 1;
			logger.log(Level.CONFIG, Thread.currentThread() + " getLogFileProcessedStatus - The Log File Does Not Exist, Returning 1");
		} else {
			// there is entry for the log file in db, so grab log file status
			logFileProcessedStatus = (Integer) gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			logger.log(Level.CONFIG, Thread.currentThread() + " getLogFileProcessedStatus - The Log File Exists, Returning " + logFileProcessedStatus);
		}
		// return the log file processed status
		return logFileProcessedStatus;
	}

	/**
	 * Sets the log processed status for the log file present in the corresponding Log Server in the Database
	 *
	 * @param	logServerID					         	Long
	 * 								               	ID corresponding to the Log Server
	 * @param	fileName							String
	 * 								            	Name of the File in the Log Folder
	 * @param	logFileProcessedStatus	Integer
	 * 													ID corresponding to the new Processed Status
	 * @return	boolean							Returns true if the log file processed status is set, or else false
	 * @throws Exception
	 */
	public static synchronized boolean setLogFileProcessedStatus(Long logServerID, String fileName, String parentFolder, int logFileProcessedStatus) throws Exception {
		boolean isSet = false;
		Persistence persistence = CommonUtil.getPersistence();
		// check whether the file exist in the tracker db
		Criteria cri = new Criteria(Column.getColumn("GatheredLogFiles", "GATHERED_LOG_FILE_NAME"), fileName, 0);
		cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "LOG_GATHERING_SERVER_ID"), logServerID, 0));
		if(parentFolder != null && !parentFolder.trim().equals("")){
			cri = cri.and(new Criteria(Column.getColumn("GatheredLogFiles", "PARENT_FOLDER"), parentFolder, 0));
		}
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", cri);
		Row gatheredLogFilesRow = gatheredLogFilesDataObject.getRow("GatheredLogFiles");
		if(gatheredLogFilesRow == null){
			logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Does Not Exist, Creating A New Entry");
			// there is no file entry in the GatheredLogFiles table, so create a new file entry
			DataObject tempGatheredLogFilesDataObject = persistence.constructDataObject();
			// construct row and set values
			Row tempGatheredLogFilesRow = new Row("GatheredLogFiles");
			tempGatheredLogFilesRow.set("LOG_GATHERING_SERVER_ID", logServerID);
			tempGatheredLogFilesRow.set("GATHERED_LOG_FILE_NAME", fileName);
			tempGatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", new Integer(2));
			// default timestamp
			tempGatheredLogFilesRow.set("LAST_PARSED_TIMESTAMP", new Timestamp(0));
			// A null parent folder is stored as an empty string. Lookups skip the folder filter
			// when it is blank, so such a row is found by name and server alone.
			parentFolder = parentFolder == null ? "" : parentFolder;
			tempGatheredLogFilesRow.set("PARENT_FOLDER", parentFolder);
			// add the row to the DataObject
			tempGatheredLogFilesDataObject.addRow(tempGatheredLogFilesRow);
			// add the DataObject to db
			persistence.add(tempGatheredLogFilesDataObject);
			isSet = true;
		} else {
			// there is an entry for the log file in db, so get the log file status
			Integer logFileStatus = (Integer) gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			// Only these moves are written: 1 to 2, and 2 to 1 or 3. Any other request, and any
			// row already at 3, leaves the row alone and returns false.
			if(logFileStatus == 1){
				if(logFileProcessedStatus == 2){
					logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			} else if(logFileStatus == 2){
				if(logFileProcessedStatus == 1 || logFileProcessedStatus == 3){
					logger.log(Level.CONFIG, Thread.currentThread() + " setLogFileProcessedStatus - The Log File Exists, Updating The Entry");
					gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", logFileProcessedStatus);
					gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
					persistence.update(gatheredLogFilesDataObject);
					isSet = true;
				}
			}
		}
		// return flag based on whether the log file status was set
		return isSet;
	}

	/**
	 * Sets the log processed status for the log file present in the corresponding Log Server in the Database
	 *
	 * @param	logServerID					         	Long
	 * 								               	ID corresponding to the Log Server
	 * @param	fileName							String
	 * 								            	Name of the File in the Log Folder
	 * @param	logFileProcessedStatus	Integer
	 * 													ID corresponding to the new Processed Status
	 * @return	boolean							Returns true if the log file processed status is set, or else false
	 * @throws Exception
	 */
	public static synchronized boolean setLogFileProcessedStatus(Long logServerID, String fileName, int logFileProcessedStatus) throws Exception {
		// Passing a null folder means the lookup ignores PARENT_FOLDER, and a new row is stored
		// with an empty folder.
		return setLogFileProcessedStatus(logServerID, fileName, null, logFileProcessedStatus);
	}

	/**
	 * Matches the Log File Name with the User Provided from Date & To Date values
	 *
	 * @param	fileName						String
	 * 											Name of the File in the Log Folder
	 * @param	fromDate						Date
	 * 											Determines the FromDate of the Log File
	 * @param	toDate							Date
	 * 											Determines the ToDate of the Log File
	 * @return	boolean							Returns if the Log File matches the specified Date Range
	 * @throws Exception
	 */
	public static boolean matchLogFileFilterCriteria(String fileName, String creationTime, Date fromDate, Date toDate) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - fromDate : " + fromDate);
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - toDate : " + toDate);
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - fileName : " + fileName);
		logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - creationTime : " + creationTime);
		boolean retValue = false;
		String tempFileName = "";
		String logFileDate = "";
		if(Pattern.matches("(?i)MSGTRK[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRK[0-9]{10}-[1-9][0-9]{0,3}.log|" +
				"(?i)MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMD[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{8}-[1-9][0-9]{0,3}.log|" +
				"[0-9]{8}.log|ex[0-9]{6}.log|u_ex[0-9]{6}.log|u_ex[0-9]{6}_x.log|(?i)fr[0-9]*.xml", fileName)){
			if(fileName.toUpperCase().startsWith("MSGTRK")){
				if(Pattern.matches("(?i)|MSGTRK[0-9]{10}-[1-9][0-9]{0,3}.log|MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}.log|MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}.log", fileName)){
					// For a 10-digit stamp, dropping the two characters before the dash removes
					// the hour, so MSGTRK plus yyyyMMddHH becomes MSGTRK plus yyyyMMdd. The last 8
					// characters then give the date.
					tempFileName = fileName.substring(0, fileName.indexOf("-") - 2);	// date is in yyyyMMddHH format
				} else {
					tempFileName = fileName.substring(0, fileName.indexOf("-"));	// date is in yyyyMMdd format
				}
			} else if(fileName.toLowerCase().startsWith("fr")){
				tempFileName = fileName.substring(0, fileName.toLowerCase().indexOf(".xml"));
			} else if(fileName.contains("_x.log")){
				tempFileName = fileName.substring(0, fileName.indexOf("_x.log"));
			} else {
				tempFileName = fileName.substring(0, fileName.indexOf(".log"));
			}
			// checks whether user has specifically requested for log files
			if(fromDate != null && toDate != null) {
				if(fileName.toLowerCase().startsWith("u_ex")){
					if(tempFileName.length() > 10){ // date with hh
						// The name holds yyMMdd. Prefixing "20" gives yyyyMMdd, so u_ex plus 6
						// digits becomes "20" plus those same 6 digits.
						logFileDate = "20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
					} else { // date without hh
						logFileDate = "20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
					}
				} else if(fileName.toLowerCase().startsWith("ex")){
					if(tempFileName.length() > 8){ // date with hh
						logFileDate = "20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
					} else { // date without hh
						logFileDate = "20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
					}
				} else if(fileName.toLowerCase().startsWith("fr")){
					// fr files carry no date in the name, so their date comes from the creation
					// time. Without one, the file is accepted unfiltered.
					if(creationTime != null)
						logFileDate = creationTime.replace("-", "");
					else
						// if creationTime is null, then return responses back to the calling methods
						return true;
				} else {
					logFileDate = tempFileName.substring(tempFileName.length()-8,tempFileName.length());
				}
				// Builds yyyy-MM-dd so the log date parses with the same pattern as the bounds.
				String tempLogDate = logFileDate.substring(0, 4) + "-" +
						logFileDate.substring(4, 6) + "-" + logFileDate.substring(6, 8);
				logger.log(Level.CONFIG, Thread.currentThread() + " tempLogDate : " + tempLogDate);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				java.util.Date tempLogDate1 = dateFormat.parse(tempLogDate);
				// java.sql.Date.toString yields yyyy-mm-dd, so the bounds parse to midnight, and
				// comparisons work at day granularity.
				java.util.Date tempFromDate = dateFormat.parse(fromDate.toString());
				java.util.Date tempToDate = dateFormat.parse(toDate.toString());

				// fr files are checked against the lower bound only. Every other file must fall
				// within both bounds, and both ends are inclusive.
				if(fileName.toLowerCase().startsWith("fr")){
					if ((tempLogDate1.compareTo(tempFromDate) >= 0)){
						retValue = true;
					} else {
						logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Date Range"+fileName);
					}
				} else {
					if ((tempLogDate1.compareTo(tempFromDate) >= 0) && (tempLogDate1.compareTo(tempToDate) <= 0)){
						retValue = true;
					} else {
						logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Date Range"+fileName);
					}
				}
			} else {
				// no filtering needs to be applied on the log files
				return true;
			}
		} else {
			logger.log(Level.CONFIG, Thread.currentThread() + " matchLogFileFilterCriteria - Skipping The File As It Does Not Match The Log File Pattern"+fileName);
		}
		return retValue;
	}

	/**
	 * Update all log file status from 2 to 1 in the GatheredLogFiles table
	 *
	 * @throws Exception
	 */
	public static void updateAllLogFilesStatus() throws Exception{
		Persistence persistence = CommonUtil.getPersistence();
		// A null criteria reads the whole table. Changed rows are collected and written in one
		// update after the loop.
		DataObject gatheredLogFilesDataObject = persistence.get("GatheredLogFiles", (Criteria)null);
		Iterator<Row> gatheredLogFilesIterator = gatheredLogFilesDataObject.getRows("GatheredLogFiles");
		while(gatheredLogFilesIterator.hasNext()){
			Row gatheredLogFilesRow = gatheredLogFilesIterator.next();
			int logFileProcessedStatus = (Integer)gatheredLogFilesRow.get("LOG_FILE_PROCESSED_STATUS");
			if(logFileProcessedStatus == 2){
				logger.log(Level.CONFIG, Thread.currentThread() + " updateAllLogFilesStatus - The Log File " + gatheredLogFilesRow.get("GATHERED_LOG_FILE_NAME") + " In Server " + gatheredLogFilesRow.get("LOG_GATHERING_SERVER_ID") + " Has Status 1, Updating The Status To 2...");
				gatheredLogFilesRow.set("LOG_FILE_PROCESSED_STATUS", new Integer(1));
				gatheredLogFilesDataObject.updateRow(gatheredLogFilesRow);
			}
		}
		persistence.update(gatheredLogFilesDataObject);
	}

	/**
	 * Needs the list of log file details, takes the last log file by creation time and checks whether the date
	 * in its name matches its creation date; earlier files are checked as long as the creation day is 01.
	 *
	 * @param	logFileDetailList				List
	 * 											List of log file details
	 * @return	boolean							flag based on whether rollover period is daily/ not
	 */
	public static boolean checkRolloverPeriod(ArrayList<HashMap<Object, Object>> logFileDetailList){
		int n;
		String tempFileName = "";
		String tempCreationDate = "";
		String tempDate = "";
		String lastLogCreationTime = "";
		String lastLogFileName = "";
		String lastLogFileDate = "";
		boolean isDaily = false;
		HashMap<String, String> logFileTimeNameMap = new HashMap<String, String>();
		try{
			for ( int i = 0 ; i < logFileDetailList.size(); i++ ){
				// get the log file details from the list
				HashMap<Object,Object> fileDetails = logFileDetailList.get(i);
				String logCreationTime = null;
				String logFileName = (String) fileDetails.get("fileName"); //No I18N
				if(fileDetails.get("creationTime") != null){
					logCreationTime = (String) fileDetails.get("creationTime"); //No I18N
				}
				// Keyed by creation time, so two files with the same creation time keep only the
				// later name in the list. A null creation time becomes a null key, which makes the
				// sort throw; that is caught and the method returns false.
				logFileTimeNameMap.put(logCreationTime, logFileName);
			}
			ArrayList<String> creationTimeList = new ArrayList<String>(logFileTimeNameMap.keySet());
			// String sort, so the order is chronological only when every creation time has the
			// same fixed-width yyyy-MM-dd... layout.
			Collections.sort(creationTimeList);
			n = creationTimeList.size();
			// Walks from the newest file backwards, and moves to the previous one only while the
			// file just checked was created on day 01 and its name date matched. An empty list
			// makes get(-1) throw, which is caught, giving false.
			do {
				n--;
				// get the last log file creation time
				lastLogCreationTime = creationTimeList.get(n);
				// get the last log file name
				lastLogFileName = logFileTimeNameMap.get(lastLogCreationTime);
				// get creation date from time
				tempCreationDate = lastLogCreationTime.replace("-", "");
				// remove the _x from the u_ex log files name
				if(lastLogFileName.contains("_x.log")){
					tempFileName = lastLogFileName.substring(0, lastLogFileName.indexOf("_x.log"));
				} else if(lastLogFileName.contains(".log")){
					tempFileName = lastLogFileName.substring(0, lastLogFileName.indexOf(".log"));
				}
				// Keeps yyyyMMdd from a creation time whose leading part is yyyy-MM-dd, so it can
				// be compared with the date taken from the file name.
				tempCreationDate = tempCreationDate.substring(0, 8);
				if(Pattern.matches("ex[0-9]{6}.log|u_ex[0-9]{6}.log|u_ex[0-9]{6}_x.log", lastLogFileName)){
					if(lastLogFileName.toLowerCase().startsWith("u_ex")){
						if(tempFileName.length() > 10){ // date with hh
							lastLogFileDate = "20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						} else { // date without hh
							lastLogFileDate = "20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
					} else if(lastLogFileName.toLowerCase().startsWith("ex")){
						if(tempFileName.length() > 8){ // date with hh
							lastLogFileDate = "20"+tempFileName.substring(tempFileName.length()-8,tempFileName.length()-2);
						} else { // date without hh
							lastLogFileDate = "20"+tempFileName.substring(tempFileName.length()-6,tempFileName.length());
						}
					}
					if(lastLogFileDate.equalsIgnoreCase(tempCreationDate)){
						isDaily = true;
					} else {
						isDaily = false;
					}
				} else {
					isDaily = false;
				}
				// day of month of the creation time
				tempDate = lastLogCreationTime.substring(8, 10);
			} while(tempDate.equalsIgnoreCase("01") && isDaily);
		} catch(Exception e){
			e.printStackTrace();
		}
		return isDaily;
	}
}
