/*
 * Static helpers for the server: handles to the persistence layer, key/value settings in the
 * SystemParams and PersonalizeParams tables, per-user settings in ERPUsersPersonal, date
 * formatting, string escaping, raw SQL execution, log-level changes, a custom properties file and
 * HTTP response writing. Shared static state is cached on first use and kept for the life of the
 * class: three persistence handles, the DB-type flag, the build region, the custom properties and
 * the traffic report view IDs. Several getters write a default row when no setting exists, so
 * reading a setting can insert into the database. A log-level change runs in order: in-memory
 * loggers, then the LogLevel row, then the logging XML file, whose parse and write steps share the
 * fileName and rootElement fields.
 */
package com.calvodex.erp.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonUtil {

	/**
	 * Cached handle filled by getPersistence; it stays null after a failed lookup, so the next
	 * call tries the lookup again.
	 */
	private static Persistence persistence = null;
	/**
	 * Read-only handle filled by getCachedPersistence; getUVHValues and setTrafficCVIDs read
	 * through it.
	 */
	private static ReadOnlyPersistence cachedPersistence = null;
	/**
	 * Handle filled by getPersistenceLite; only the task generation audit methods write through
	 * it.
	 */
	private static Persistence persistenceLite = null;
	/**
	 * Cache of the custom properties file, loaded by getCustomProps; setCustomProp sets it to null
	 * so the next read reloads the file.
	 */
	private static Properties customProps = null;

	/**
	 * Both preference roots are used only by isNTServiceInstalled, which calls registry methods
	 * declared on their runtime class through reflection.
	 */
	private static final Preferences userRoot = Preferences.userRoot();
	private static final Preferences systemRoot = Preferences.systemRoot();

	/**
	 * Overwritten by every isNTServiceInstalled call; no other method reads these three fields.
	 */
	private static Class userClass = null;
	private static Method windowsRegOpenKey = null;
	private static Method windowsRegCloseKey = null;

	/**
	 * Path last parsed by getFileElement; writeToFile writes the changed document back to this
	 * same path.
	 */
	static String fileName = null;
	/**
	 * Root of the parsed logging XML, or null after a failed parse, in which case setFileLogLevel
	 * writes nothing.
	 */
	static Element rootElement = null;

	public static String delimiter = "\t";
	/**
	 * View IDs of the traffic reports, filled once by setTrafficCVIDs; a copy-on-write list lets
	 * isTrafficCVID read it without taking the loader's lock.
	 */
	private static List<Long> trafficCVIDs = new CopyOnWriteArrayList<>();
	/**
	 * Boxed so that null means the database type has not been read yet; isMSSQL fills it on first
	 * use.
	 */
	private static Boolean isMSSQL = null;
	/**
	 * Null until getBuildRegion reads it; a failed read leaves it null and the next call tries
	 * again.
	 */
	private static String buildRegion = null;
	/**
	 * Directories under the server.dir system property, read once when the class loads; if the
	 * property is unset, string concatenation makes every entry start with the text null.
	 */
	private static final ArrayList<String> WHITE_LISTED_PATHNS = new ArrayList<String>() {{
		add(System.getProperty("server.dir") + File.separator + "temp");
		add(System.getProperty("server.dir") + File.separator + "data");
		add(System.getProperty("server.dir") + File.separator + "pgsql" + File.separator + "data" + File.separator + "erp_export_temp");
		add(System.getProperty("server.dir") + File.separator + "bin" + File.separator + "license");
		add(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "erp" + File.separator + "schedule-reports");
		add(System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "erp" + File.separator + "mail-attachments");
	}};

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Returns the cached handle or looks it up and caches it; on a failed lookup the trace is
	 * printed and null returned, so callers that chain get or update on it fail inside their own
	 * catch blocks.
	 */
	public static Persistence getPersistence() {

		if (persistence != null) {
			return persistence;
		} else {
			try {
				persistence = (Persistence) BeanUtil.lookup("Persistence");
				return persistence;
			} catch (Exception me) {
				me.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same lazy lookup as getPersistence, but for the bean named PersistenceLite, with its own
	 * cache field.
	 */
	public static Persistence getPersistenceLite() {
		if (persistenceLite != null) {
			return persistenceLite;
		} else {
			try {
				persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
				return persistenceLite;
			} catch (Exception me) {
				me.printStackTrace();
			}
		}
		return null;
	}


	/**
	 * Same lazy lookup for the read-only CachedPersistence bean; returns null when the lookup
	 * throws.
	 */
	public static ReadOnlyPersistence getCachedPersistence() {

		if (cachedPersistence != null) {
			return cachedPersistence;
		} else {
			try {
				cachedPersistence = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
				return cachedPersistence;
			} catch (Exception me) {
				me.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * The configured DB name is compared to mssql ignoring case and the answer cached; a null name
	 * throws NullPointerException here and nothing is cached, so later calls read the
	 * configuration again.
	 */
	public static Boolean isMSSQL() {
		if(isMSSQL == null) {
			String dbServerName = getDBServerName();
			isMSSQL = dbServerName.equalsIgnoreCase("mssql") ? true:false;
		}
		return isMSSQL;
	}

	/**
	 * Prints the timestamp's wall-clock digits in the given pattern; for example a value that
	 * prints as 10:15:00.000 in the JVM zone comes out as 10:15 with pattern HH:mm in either
	 * branch. Any failure, including a null value or null timeZone, returns the empty string.
	 */
	public static String formatDate(Timestamp value, String dateFormat, String timeZone) {
		String formattedDate = "";
		try{
			// The GMT branch prints the value in the JVM zone, re-reads those digits as GMT and
			// formats them in GMT, so the digits are kept whatever the JVM offset is.
			if (timeZone.equals("GMT")) {
				String input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) + " GMT";
				String dateFormat1 = "yyyy-MM-dd HH:mm:ss.SSS z";
				Date date = new SimpleDateFormat(dateFormat1).parse(input);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				formattedDate = simpleDateFormat.format(date);
			} else {
				long time = value.getTime();
				Date date = new Date(time);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
				formattedDate = simpleDateFormat.format(date);
			}
		}
		catch(Exception e){ e.printStackTrace(); }
		return formattedDate;
	}
	/* to get date format of alerts*/
		public static String formatAlertMessage(String message, String userTimeZone, Long loginId){

		// Only the first date-time found is reformatted, using the user's date and time patterns
		// from TimeUtil joined by a space; every copy of that same text is replaced, other
		// date-times are left as they are, and a message with no match comes back unchanged.
		String finalValue = "";
		// Matches 19 characters, a date in yyyy-MM-dd form, a space and HH:mm:ss; fractional
		// seconds after the match stay in the message.
		Pattern pattern = Pattern.compile("\\d{4}\\-\\d{2}\\-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}");
		Matcher matcher = pattern.matcher(message);
		String format = TimeUtil.getDateFormat(loginId)+" "+TimeUtil.getTimeFormat(loginId);
		
		if(matcher.find()){
			int start = matcher.start();
			int end = matcher.end();
			String dateTime = message.substring(start, end);
			String formattedDate = CommonUtil.formatDateAlerts(Timestamp.valueOf(dateTime), format,userTimeZone);
			// The matched text is used as a regular expression, but it holds only digits, dashes,
			// colons and a space, so it matches itself literally.
			finalValue = message.replaceAll(dateTime, formattedDate);
		}else{
			finalValue = message;
		}
		return finalValue;
	}
	/**
	 * Reads the timestamp's printed digits as GMT, then formats them in GMT or in the JVM default
	 * zone. For example digits 10:00:00.0 with a JVM at +05:30 give 15:30 for pattern HH:mm. Any
	 * zone name other than exactly GMT uses the JVM default, not the named zone; failures return
	 * the empty string.
	 */
	public static String formatDateAlerts(Timestamp value, String dateFormat, String timeZone) {
		String formattedDate = "";
		try {
			// Timestamp.toString always prints at least one fractional digit, which the single S
			// in the pattern below accepts.
			String input = value.toString() + " GMT";
			String dateFormat1 = "yyyy-MM-dd HH:mm:ss.S z";
			Date date = new SimpleDateFormat(dateFormat1).parse(input);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			if (timeZone.equals("GMT")) {
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			} else {
				simpleDateFormat.setTimeZone(TimeZone.getDefault());
			}
			formattedDate = simpleDateFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return formattedDate;
	}
	public static String getLocalTimeZone(){
		/* local UTC offset of the current time in +HH:MM form */
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		StringBuffer timeZone = new StringBuffer(sdf.format(Calendar.getInstance().getTime()));
		// Pattern Z gives an offset such as +0530; inserting a colon two characters from the end
		// turns it into +05:30.
		timeZone.insert(timeZone.length()-2, ":");
		return timeZone.toString();
	}

	/**
	 * Style 0 is TimeZone.SHORT, so this returns the short name of the JVM default zone in the
	 * default locale, picking the daylight-saving name when the current instant falls in daylight
	 * time.
	 */
	public static String getTimeZone(){
		TimeZone timeZone = TimeZone.getDefault();
		String tZone = timeZone.getDisplayName(timeZone.inDaylightTime(new Date()),0);
		return tZone;
	}

	public static String getEncryptedString(String normalString) {
		return AuthUtil.encryptString(normalString);
	}

	/**
	 * Returns null when decryption throws; the trace is printed and nothing is rethrown.
	 */
	public static String getDecryptedString(String encryptedString) {
		String normalString = null;
		try {
			normalString = AuthUtil.decryptString(encryptedString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return normalString;
	}
	/**
	 * Opens the service's key under the services path through registry methods declared on the
	 * preferences class, then closes it again; a zero error code means the key exists. On a JVM
	 * whose preferences class lacks these methods, or where they cannot be made accessible,
	 * reflection throws and the result is false.
	 */
	public static boolean isNTServiceInstalled(String serviceName){
		try{
			userClass = userRoot.getClass();
			windowsRegOpenKey = userClass.getDeclaredMethod("WindowsRegOpenKey", new Class[]{int.class, byte[].class, int.class});
			windowsRegOpenKey.setAccessible(true);
			windowsRegCloseKey = userClass.getDeclaredMethod("WindowsRegCloseKey", new Class[]{int.class});
			windowsRegCloseKey.setAccessible(true);

			String servicePath = "SYSTEM\\CurrentControlSet\\Services\\";

			servicePath = servicePath + serviceName;

			// Each character is cast to a byte, keeping only its low eight bits, and a zero byte
			// is appended because the registry call expects a terminated name.
			byte[] registryKey = new byte[servicePath.length() + 1];

			for (int i=0; i < servicePath.length(); ++i){
				registryKey[i] = (byte)servicePath.charAt(i);
			}
			registryKey[servicePath.length()] = (byte)0;

			int[] result = (int[])windowsRegOpenKey.invoke(systemRoot, new Object[] {
				new Integer(0x80000002),
				registryKey,new Integer(0x20019)});

			// The result array holds the key handle at index 0 and the error code at index 1; the
			// handle at index 0 is passed to the close call whatever the code is.
			int error_code = result[1];

			windowsRegCloseKey.invoke (systemRoot, new Object[] {
				new Integer(result[0])});

			if(error_code != 0)
				return false;
			else
		{
			return true;
		}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	// PARAM-VALUE PAIR STORED AS STRING
	public static String getSymParameter(String paramKey){
		// Returns PARAM_VALUE from the first row whose PARAM_NAME matches, null when there is no
		// row; a failure also returns null after logging, so callers cannot tell a missing setting
		// from a failed read.
		try {
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),paramKey,QueryConstants.EQUAL,false);
			DataObject dataObject = getPersistence().get("SystemParams", criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("SystemParams");
			String paramValue = (String) row.get("PARAM_VALUE");
			return paramValue;
		}
		catch(Exception ex){
			EmpUtil.emplog(3,"Caught exception while retrieving Parameter:"+paramKey+" from DB."+ex);
		}
		return null;
	}
	/**
	 * Changes an existing row only; a missing parameter is logged and no row is inserted, unlike
	 * updateSymParameter, which inserts.
	 */
	public static void setSymParameter(String paramKey,String value){

		try {
			Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),paramKey,QueryConstants.EQUAL,false);
			DataObject dataObject = getPersistence().get("SystemParams", criteria);
			if (!dataObject.isEmpty()) 
			{
				Row row = dataObject.getFirstRow("SystemParams");
				row.set("PARAM_VALUE", value);
				dataObject.updateRow(row);
				getPersistence().update(dataObject);
			} 
			else 
			{
				EmpUtil.emplog(3,"The parameter "+paramKey+" is not found");
			}
		}
		catch(Exception ex){
			EmpUtil.emplog(3,"Caught exception while changing Parameter:"+paramKey+" in DB."+ex);
		}

	}

	/**
	 * Inserts the row when none matches, otherwise updates the first match; exceptions are printed
	 * to standard output and not rethrown, so callers such as getCurrentLogLevel cannot see a
	 * failed write.
	 */
	public static void updateSymParameter(String paramName, String paramValue)
	{
		try{

			Column col = Column.getColumn("SystemParams", "PARAM_NAME");
			Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
			DataObject symParamDO = getPersistence().get("SystemParams", criteria);
			if(symParamDO.isEmpty()){
				Row symParamRow = new Row("SystemParams");
				symParamRow.set("PARAM_NAME", paramName);
				symParamRow.set("PARAM_VALUE",  paramValue);
				symParamDO.addRow(symParamRow);
				getPersistence().add(symParamDO);
				// Values of these three parameters are left out of the log; every other parameter
				// has its value logged.
				if(paramName.equalsIgnoreCase("EXPORT_PASSWORD") || paramName.equalsIgnoreCase("ARCHIVE_DIRECTORY") || paramName.equalsIgnoreCase("LOGO_URL")){
					logger.log(Level.INFO, "Parameter added in DB:- param name: "+paramName);
				}else{
					logger.log(Level.INFO, "Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue);
				}
				
			}
			else{
				Row symParamRow = symParamDO.getFirstRow("SystemParams");
				symParamRow.set("PARAM_VALUE",  paramValue);
				symParamDO.updateRow(symParamRow);
				getPersistence().update(symParamDO);
				
				if(paramName.equalsIgnoreCase("EXPORT_PASSWORD") || paramName.equalsIgnoreCase("ARCHIVE_DIRECTORY") || paramName.equalsIgnoreCase("LOGO_URL")){
					logger.log(Level.INFO, "Parameter updated in DB:- param name: "+paramName);
				}else{
					logger.log(Level.INFO, "Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue);
				}
			}

		}

		catch(Exception ex){
			System.out.println("Caught exception while updating Parameter:"+paramName+" in DB. "+ex);
		}

	}

	/**
	 * Builds one query over the four tables from the login name and returns NAME from the
	 * AaaService part of the result; any failure is printed and replaced by a new Exception
	 * carrying only a fixed message.
	 */
	public static String getServiceName(String loginName)throws Exception{

		try{
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("AaaLogin");
			tables.add("AaaUser");
			tables.add("AaaAccount");
			tables.add("AaaService");
			SelectQuery query = QueryConstructor.get(tables,new Criteria(Column.getColumn("AaaLogin", "NAME"),loginName, QueryConstants.EQUAL,false));
			DataObject dataObject = getPersistence().get(query);
			String serviceName = (String)dataObject.getFirstValue("AaaService", "NAME");
			return serviceName;
		}
		catch(Exception e){
			System.out.println("Exception while getting serviceName for loginName: " + loginName + e);
			throw new Exception("Exception while getting serviceName");
		}  
	}



	/**
	 * A missing LogLevel row is created with NORMAL and NORMAL returned; because getSymParameter
	 * also returns null on a read failure, a failed read leads to writing the default as well.
	 */
	public static String getCurrentLogLevel() throws Exception{
		String level = null;
		try{
			level = CommonUtil.getSymParameter("LogLevel");
			if (level ==null ){
				level = "NORMAL";

				CommonUtil.updateSymParameter("LogLevel",level);
			}
			return level;
		}
		catch(Exception ex){
			System.out.println("Caught exception while getting current log level. "+ex);
			throw ex;
		}
	}
	
	/**
	 * Same default-on-read pattern as getCurrentLogLevel, for UsageStats with default ENABLE.
	 */
	public static String getCurrentUsageStats() throws Exception{
		String usageStats = null;
		try{
			usageStats = CommonUtil.getSymParameter("UsageStats");
			if (usageStats == null ){
				usageStats = "ENABLE";
				CommonUtil.updateSymParameter("UsageStats",usageStats);
			}
			return usageStats;
		}
		catch(Exception ex){
			throw ex;
		}
	}


	/**
	 * Null is ignored. Loggers in memory change first; if Level.parse rejects the level there, the
	 * exception is logged and rethrown and neither the DB row nor the logging file is touched. The
	 * DB row is written only when it differs from the input ignoring case.
	 */
	public static void changeLogLevel(String level) throws Exception {

		if (level == null)
			return ;

		try{

			setLogLevel(level);

			String dblevel = CommonUtil.getSymParameter("LogLevel");
			if(dblevel != null && dblevel.equalsIgnoreCase(level)){
				logger.log(Level.INFO,"Both DB Loglevel and input Loglevel are same");
			}
			else{
				CommonUtil.updateSymParameter("LogLevel",level);
			}
			
			logger.log(Level.INFO,"Finished updating the LogLevel in DB");
	
			logger.log(Level.INFO,"Starts setting the FileLogLevel");
			setFileLogLevel(level);
			logger.log(Level.INFO,"Finished setting the FileLogLevel");

		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while changing log level to: "+level, ex);
			throw ex;
		}
	}
	
	
	/**
	 * Any non-null value is stored, but only DISABLE or ENABLE, in any case, switch the usage
	 * tracker; other strings are saved while the tracker stays as it is.
	 */
	public static void changeUsageStats(String stats) throws Exception {

		if (stats == null)
			return ;

		try{
			CommonUtil.updateSymParameter("UsageStats",stats);
			if(stats.equalsIgnoreCase("DISABLE")){
				METrack.disable();
			}else if (stats.equalsIgnoreCase("ENABLE")) {
				METrack.enable();
			}
			logger.log(Level.INFO,"Finished setting the Usage Stats");

		}catch(Exception ex){
			logger.log(Level.WARNING,"Caught exception while changing usage stats to: "+stats, ex);
			throw ex;
		}
	}


	/**
	 * NORMAL becomes INFO and DEBUG becomes ALL, ignoring case; any other string goes to
	 * Level.parse, which takes level names such as WARNING or integer strings and throws
	 * IllegalArgumentException otherwise. The level is then set on each of the fifteen named
	 * loggers.
	 */
	private static void setLogLevel(String level) {
		logger.log(Level.INFO,"Input loglevel string: "+level);

           if(level == null){
           	return;
           }

		/* Mapping normal and debug log level values */
		if(level.equalsIgnoreCase("NORMAL")) {
			level = "INFO";
		}
		else if(level.equalsIgnoreCase("DEBUG")) {
			level = "ALL";
		}

		ArrayList<String> loggerNames = new ArrayList<>();
	
		loggerNames.add("GatheringLogger");
		loggerNames.add("ERPAuditingLogger");
		loggerNames.add("ERPMonitoringLogger");
		loggerNames.add("ERPMigrationLogger");
		loggerNames.add("ERPLogger");
		loggerNames.add("ESLogger");
		loggerNames.add("O365Logger");
		loggerNames.add("ADSLogger");
		loggerNames.add("ADSLayoutLogger");
		loggerNames.add("ADSDBSyncLogger");
		loggerNames.add("NativeLogger");
		loggerNames.add("ReportLogger");
		loggerNames.add("SkypeLogger");
		loggerNames.add("SkypeReportLogger");
		loggerNames.add("DebugLogger");

		
		logger.log(Level.INFO,"LoggerNames are: "+loggerNames);
		
		if(loggerNames != null && level != null)
		{
			Level l = Level.parse(level);
			int lsize = loggerNames.size();
			for(int j=0;j<lsize;j++){
				String loggerName = loggerNames.get(j);
				LoggerUtil.setLoggerLevel(loggerName,l,true);

			}
		}
	}



	/**
	 * Applies the same NORMAL and DEBUG mapping, then parses the logging XML and rewrites it only
	 * when the parse succeeded; errors here are not passed back to changeLogLevel.
	 */
	private static void setFileLogLevel(String level) {
		logger.log(Level.INFO,"Input loglevel string: "+level);

           if(level == null){
           	return;
           }

		/* Mapping normal and debug log level values */
		if(level.equalsIgnoreCase("NORMAL")) {
			level = "INFO";
		}
		else if(level.equalsIgnoreCase("DEBUG")) {
			level = "ALL";
		}

		// Relative path with backslash separators, resolved against the process working directory.
		String loggerFile = new String("..\\conf\\logging.xml");

		getFileElement(loggerFile);
		if(rootElement != null){
			setFileElement(level);
		}

	}
	
	/**
	 * Records the path first so writeToFile later targets the same file, then parses it with
	 * external general and parameter entities turned off. Any failure, including a parser that
	 * rejects one of those features, leaves rootElement null.
	 */
	private static void getFileElement(String filePath){	

		logger.log(Level.INFO,"getFileElement starts");

		try {

			fileName = filePath;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			File logFile= new File(filePath);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(logFile);	
			rootElement = document.getDocumentElement();
			logger.log(Level.INFO," Element Name:" + rootElement.getTagName());		
			
		}		
		catch(Exception e){
			System.out.println(" Error reading/parsing file "+filePath);
			rootElement = null;
		}

		logger.log(Level.INFO,"getFileElement finished");
	}


	/**
	 * Sets logger_level on every Logger element whose loggername attribute equals one of the seven
	 * names ignoring case; getAttribute returns an empty string when the attribute is absent, so
	 * such elements never match. The file is written only when at least one element changed.
	 */
	private static void setFileElement(String level){	

		String []loggerNames =	{"GatheringLogger","ERPLogger","ERPAuditingLogger","ERPMonitoringLogger","ERPMigrationLogger","ESLogger","DebugLogger" };
		boolean result = false;

		logger.log(Level.INFO,"setFileElement starts with level" + level + "for loggerNames" +loggerNames[0] + loggerNames[1]);

		// Searches all descendants of the root, so Logger elements at any depth are considered.
		NodeList ndlist= rootElement.getElementsByTagName("Logger");
		logger.log(Level.INFO,"NodeList \t:"+ndlist);
		logger.log(Level.INFO,"NodeList length  :"+ndlist.getLength());			

		for(int k=0; k<ndlist.getLength(); k++) {			
			Node nd =ndlist.item(k);
			logger.log(Level.INFO,"NodeName    :"+nd.getNodeName());			
			String loggerName = ((Element)nd).getAttribute("loggername");
			logger.log(Level.INFO,"loggerName  :"+loggerName);			
			String loggerLevel = ((Element)nd).getAttribute("logger_level");
			logger.log(Level.INFO,"loggerLevel :"+loggerLevel);			

			for(int i=0; i<loggerNames.length;i++){
				if(loggerName.equalsIgnoreCase(loggerNames[i])){ 					
					logger.log(Level.INFO,"LoggerName Matched:");
					((Element)nd).setAttribute("logger_level",level);
					logger.log(Level.INFO,"AfterSet loggerLevel  :" + ((Element)nd).getAttribute("logger_level"));					
					result = true;
				}
			}
		}

		logger.log(Level.INFO,"setFileElements finished");

		if(result){
			writeToFile();
		}
	}

	/**
	 * Serialises the in-memory document with indentation over the file at fileName; a transform
	 * error closes the writer and is rethrown to the outer catch, which prints it.
	 */
	private static void writeToFile()	{
		try	{			

			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT,"yes");
			DOMSource domSource = new DOMSource(rootElement);
			FileWriter writer = new FileWriter(new File(fileName));			 
			StreamResult streamResult = new StreamResult(writer);				 
			try {
				trans.transform(domSource, streamResult);
			} catch(Exception te) {
				writer.close();
				throw te;
			}
			
			if(writer!=null){
				writer.flush();
				writer.close();
			}
			
		}
		catch(Exception ex)
		{
			System.err.println("Exception while writing file " + ex);
			ex.printStackTrace();
		}
	}

/**
 * Inserts spaces so that no run of more than size characters lacks a space. For "abcdefgh ij" and
 * size 4 the chunks are "abcd " and "efgh ", then the rest " ij", giving "abcd efgh  ij". Size
 * must be positive: with 0 the loop never shrinks len.
 */
public static String getSplitString(String s,int size)
{
	StringBuffer buf = new StringBuffer();
	int len = s.length();
	int l = 0;

	while(len > size)
	{
		String str = s.substring(l,l+size);
		int index = str.indexOf(" ");

		// No space in the chunk: copy the whole chunk, add a space and move forward by size.
		if(index == -1 )
		{
			buf.append(str+" ");
			len = len - size;
			l = l + size;

		}
		else
		{
			// A space in the chunk: copy up to and including the first space and move just past
			// it, so the next chunk starts at the following word; for "ab cdefg" and size 4 this
			// gives "ab cdef g".
			buf.append(str.substring(0,index+1));
			len = len - (index+1);
			l = l+(index+1);
		}
	}

	buf.append(s.substring(l));
	return buf.toString();
}
/**
 * Puts a backslash before each listed string. Entries other than the backslash are used as regular
 * expressions, so they must be plain characters or already escaped patterns. The backslash must
 * come first in the array; listed after a quote, it would also double the backslash added before
 * that quote.
 */
public static String escapeString(String string,String[] escapeChars) 
{
	String escapedString = string;
	for(String s : escapeChars) {
		if(escapedString.contains(s)) {
			if(s.equalsIgnoreCase("\\")) {	
				// The pattern matches one backslash and the replacement writes two.
				escapedString = escapedString.replaceAll("\\\\","\\\\\\\\");
			}
			else {
				escapedString = escapedString.replaceAll(s, "\\\\"+s);
			}
		}
	}

	return escapedString;
}

/**
 * Synchronized on the class so two callers in this JVM cannot both see no row and insert the same
 * TASK_NAME and ORG_ID pair; the existing row is updated otherwise, and failures are logged and
 * rethrown.
 */
public static synchronized void setTaskCollectedTime(String taskName, long orgId, Timestamp time) throws Exception{
	try{
		Persistence per = getPersistence();			
		Criteria c = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, QueryConstants.EQUAL, false);
		c = c.and(new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, QueryConstants.EQUAL));

		DataObject dao = per.get("TaskCollectedTime", c);			
		Row rw = dao.getRow("TaskCollectedTime");
		if(rw == null){
			DataObject writableDao = new WritableDataObject();
			rw = new Row("TaskCollectedTime");
			rw.set("TASK_NAME", taskName);
			rw.set("TASK_COLLECTED_TIME", time);
			rw.set("ORG_ID", orgId);
			writableDao.addRow(rw);
			per.add(writableDao);
		}else{
			rw.set("TASK_NAME", taskName);
			rw.set("TASK_COLLECTED_TIME", time);
			rw.set("ORG_ID", orgId);
			dao.updateRow(rw);
			per.update(dao);
		}
	}catch(Exception e){
		logger.log(Level.INFO, "Exception in setTaskCollectedTime for taskName: "+taskName+" orgId: "+orgId+" time: "+time);
		e.printStackTrace();
		throw e;
	}
}


/**
 * Runs the SQL text exactly as given and returns the affected row count; the statement and
 * connection are closed in finally whether or not it throws.
 */
public static int executeUpdate(String query) throws Exception {
	int count = 0;
	Connection conn = null;
	Statement stmt = null;
	try {
		conn = RelationalAPI.getInstance().getConnection();
		stmt = conn.createStatement();
		count = stmt.executeUpdate(query);
	}catch(Exception e) {
		throw e;
	}finally {
		DBUtil.safeClose(stmt, conn);
	}
	return count;
}


/**
 * Returns null for null input; otherwise a table with header (column labels), headerTableName
 * (table of each column) and tabular (a vector of string rows). Failures are not thrown but stored
 * under errorMessage, next to whatever rows were already read.
 */
public static Hashtable executeQuery(String checkStr) throws Exception {
    if (checkStr == null) {
        return null;
    }
    Connection conn = null;
    ResultSet rs = null;
    Statement stmt = null;
    
    Hashtable returnHash = new Hashtable();
    Vector dataVector = new Vector();
    Vector headerVector = new Vector();
    Vector headerTableNameVector = new Vector();
    
    returnHash.put("header", headerVector);
    returnHash.put("headerTableName", headerTableNameVector);
    returnHash.put("tabular", dataVector);
    
    // Row cap; a result may hold at most this many rows.
    int rowCount = 500; //max rows that can be returned
    
    try {
        conn = RelationalAPI.getInstance().getConnection();
        stmt = conn.createStatement();
        rs = stmt.executeQuery( checkStr );

        ResultSetMetaData rsMetaData = rs.getMetaData();
        int columnCount = rsMetaData.getColumnCount();
        // Masking is chosen per column from its label, so a column is masked only when its label,
        // trimmed, equals password ignoring case.
        boolean[] isPasswordField = new boolean[columnCount];
        for (int i=1; i<=columnCount;i++) {
            String header = rsMetaData.getColumnLabel(i).trim();
            headerVector.addElement(header);
            isPasswordField[i-1] = header.equalsIgnoreCase("password");
            
            String headerTableName = rsMetaData.getTableName(i).trim();
            headerTableNameVector.addElement(headerTableName);
        }
        int rowsReturned = 0;
        while(rs.next()){
        	// The check runs before a row is added: exactly 500 rows succeed, while a 501st raises
        	// the error and the 500 rows already collected stay in tabular.
        	if (rowsReturned>=rowCount){
        		throw new Exception("Number of rows exceeds "+rowCount+". Please use limit to ensure that no more than "+rowCount+" rows are returned");
        	}
            Vector tempVect = new Vector();
            for (int ii=1; ii<=columnCount;ii++) {
                if (isPasswordField[ii-1]) {
                    tempVect.addElement("********");
                } else {
                    String str = rs.getString(ii);
                    tempVect.addElement(str);
                }
            }
            dataVector.addElement(tempVect);
            rowsReturned++;
        }
    }
    catch (Exception ee) {
    	returnHash.put("errorMessage", ee.getMessage());
    	ee.printStackTrace();
    	return returnHash;
    }
    finally {
        DBUtil.safeClose(rs,stmt,conn);
    }
    return returnHash;
}



/**
 * Characters that specialCharactersHandler replaces with an underscore.
 */
private static String[] specialChars = {" ","~","!","@","#","$","%","^","&","*","(",")","-","+","=","{","}","|","[","]","'","\"","\\"
		,":","?",">","<",",",".","/","'",";","`",};

/**
 * Literal replacement of every listed character with an underscore; for example "a.b c" becomes
 * "a_b_c". Null input throws NullPointerException.
 */
public static String specialCharactersHandler(String string)
{
	String escapedString = string;
	for(String s : specialChars) {
		if(escapedString.contains(s)) {
			escapedString = escapedString.replace(s,"_");
		}
	}

	return escapedString;
}


/**
 * Escapes text for a quoted script string. Backslashes are doubled first so the backslashes added
 * for quotes afterwards are not doubled again; for example a"b becomes a\"b. Newlines are removed
 * and carriage returns become the two characters \r.
 */
public static String scriptEscape(String str)
{        
	if(str == null)
	{
		return null;
	}
	String[] chars = new String[]{"\\", "\"", "'", "\n", "\r"};
	String ret = str;
	String s = null;
	for(int i = 0; i < chars.length; i++)
	{
		s = chars[i];
		if(ret.contains(s))
		{
			if(s.equalsIgnoreCase("\\")) {
				ret = ret.replaceAll("\\\\","\\\\\\\\");
			}
			else if(s.equalsIgnoreCase("\n")) {
				ret = ret.replaceAll(s,"");
			}
			else if(s.equalsIgnoreCase("\r")) {
				ret = ret.replaceAll(s, "\\\\r");
			}
			else {
				ret = ret.replaceAll(s, "\\\\"+s);
			}
		}
	}
	return ret;
}

public static String htmlEscape(String str)
{        
	if(str == null)
	{
		return null;
	}
	// The ampersand is first so entities produced by later entries are not escaped again: <
	// becomes &lt;, not &amp;lt;. A tab becomes four non-breaking space entities.
	String[] chars = new String[]{"&", ">", "<", "\"", "'", "\t"};
	String[] vals = new String[]{"&amp;", "&gt;", "&lt;", "&quot;", "&#39;", "&nbsp;&nbsp;&nbsp;&nbsp;"};
	String s = null;
	for(int i = 0; i < chars.length; i++)
	{
		s = chars[i];
		if((str != null) && (str.contains(s)))
		{
			str = str.replaceAll(s, vals[i]);
		}
	}
	return str;
}

/**
 * Reverses the common HTML entities by literal replacement, including &#092; for a backslash.
 * &amp; is last, so "&amp;lt;" becomes "&lt;" and not "<".
 */
public static String unEscapeHtml(String str) 
{
	if(str == null){
		return null;
	}
	String retStr = str;
	String[] chars = {"&gt;", "&lt;", "&quot;", "&#39;", "&#092;", "&amp;"};
	String[] vals = {">", "<", "\"", "'", "\\", "&"};
	String s = null;
	for(int i = 0; i < chars.length; i++) 
	{
		s = chars[i];
		if((retStr != null) && (retStr.contains(s)))
		{
			retStr = retStr.replace(s, vals[i]);
		}
	}
	return retStr;
}

/**
 * Runs a COUNT(*) over the table with the given criteria and returns the value of the last row
 * read; any failure is printed and 0 returned.
 */
public static int getCount(String tableName, Criteria crit) {
	Connection connection = null;
	DataSet dataSet = null;
	Integer count = 0;

	try{
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		Column countColumn = Column.getColumn(null,"*");
		sq.addSelectColumn(countColumn.count());
		sq.setCriteria(crit);

		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		connection = relationalAPI.getConnection();
		dataSet = relationalAPI.executeQuery(sq, connection);
		while (dataSet.next()) {
			count = (Integer) dataSet.getValue(1);
		}
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}
	return count;

}


/**
 * Selects all columns of the matching rows, ordered by the named column with false passed as the
 * sort flag, and returns that column from the first row of the result; null when no row matches or
 * on error.
 */
public static Object getMaxValue(String tableName, String columnName, Criteria crit)
{
	Object maxValue = null;
	try{
		
		Table baseTable = new Table(tableName);

		SelectQuery sq = new SelectQueryImpl(baseTable);
		SortColumn sortColumn = new SortColumn(tableName, columnName, false);
		Column col = Column.getColumn(null, "*");
		sq.addSelectColumn(col);
		sq.setCriteria(crit);
		sq.addSortColumn(sortColumn);
		DataObject dataObject = getPersistence().get(sq);
		Row row = null;
		if(dataObject!=null && dataObject.size(tableName) > 0){
			row = dataObject.getFirstRow(tableName);
			if(row!=null){
				maxValue = row.get(columnName);
			}	
		}

	}
	catch(Exception e){
		e.printStackTrace();
	}		
	return maxValue;
}

/**
 * Finds the first mailbox whose SAM account name and domain NetBIOS name match by LIKE, then reads
 * SERVER_VERSION from the Servers row with that mailbox's SERVER_ID. Returns "-1" when no mailbox
 * matches or on any error.
 */
public static String getServerVersion(String userName, String domainName)
{
	String serverVersion ="-1";
	try{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		sq.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"),
				domainName, QueryConstants.LIKE, false);
		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"),
				userName, QueryConstants.LIKE, false));

		Criteria JoinCriteria = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"),
				Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL, false);
		sq.addJoin(new Join("Mailbox", "Domains", JoinCriteria, Join.INNER_JOIN));
		sq.setCriteria(criteria);
		DataObject dataObject = getPersistence().get(sq);

		Row row = null;
		if(dataObject.getRows("Mailbox").hasNext()){
			row = dataObject.getFirstRow("Mailbox");
			Long serverId = (Long)row.get("SERVER_ID");
			dataObject = getPersistence().get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL));
			row = dataObject.getFirstRow("Servers");
			serverVersion = (String)row.get("SERVER_VERSION");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}

	return serverVersion;
}


/**
 * The GUID is wrapped in braces before the LIKE match; returns MAILBOX_EMAIL of the first match,
 * or the empty string when none matches or on error.
 */
public static String getMailboxNameFromGuid(String mailbox_guid){

	String mailboxEmail = "";
	try{ 
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), "{"+mailbox_guid+"}", QueryConstants.LIKE, false);
		sq.setCriteria(criteria);
		DataObject dataObject = getPersistence().get(sq);

		Row row = null;
		if(dataObject.getRows("Mailbox").hasNext()){
			row = dataObject.getFirstRow("Mailbox");
			mailboxEmail = (String)row.get("MAILBOX_EMAIL");
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return mailboxEmail;
}


/**
 * Compares the value with eight mailbox columns, the GUID one in braces, and restricts to ORG_ID
 * through the final and call. Returns CANONICAL_NAME of the first row, although the variable is
 * named for the email; the empty string when nothing matches or on error.
 */
public static String getMailboxName(long orgId, String value){

	String  mailboxEmail = "";
	try{ 
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_GUID"), "{"+value+"}", QueryConstants.LIKE, false);
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), value, QueryConstants.LIKE, false));
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), value, QueryConstants.LIKE, false));
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "CANONICAL_NAME"), value, QueryConstants.LIKE, false));
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_UPN"), value, QueryConstants.LIKE, false));
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), value, QueryConstants.LIKE, false));			
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), value, QueryConstants.LIKE, false));	
		criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"), value, QueryConstants.LIKE, false));
		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		DataObject dataObject = getPersistence().get(sq);

		Row row = null;
		if(dataObject.getRows("Mailbox").hasNext()){			
			row = dataObject.getFirstRow("Mailbox");
			mailboxEmail = (String)row.get("CANONICAL_NAME");
		}	

	}
	catch(Exception e){
		e.printStackTrace();
	}
	return mailboxEmail;
}

/**
 * Returns a new map ordered by value ascending. Values must be mutually Comparable and non-null,
 * or the sort throws. Collections.sort is stable, so equal values keep the input map's iteration
 * order; for example {a=3, b=1, c=2} becomes {b=1, c=2, a=3}.
 */
public static Map sortByComparator(Map unsortMap) {

	// Convert Map to List
	List list = new LinkedList(unsortMap.entrySet());

	// Sort list with comparator, to compare the Map values
	Collections.sort(list, new Comparator() {
		public int compare(Object o1, Object o2) {
			return ((Comparable) ((Map.Entry) (o1)).getValue())
					.compareTo(((Map.Entry) (o2)).getValue());
		}
	});

	// Convert sorted map back to a Map
	Map sortedMap = new LinkedHashMap();
	Iterator it = list.iterator();
	while (it.hasNext()) {
		Map.Entry entry = (Map.Entry) it.next();
		sortedMap.put(entry.getKey(), entry.getValue());
	}
	return sortedMap;
}

/**
 * Reads product.build_number from conf/product.conf under the server.home property; null when the
 * file is missing, the key is absent or reading fails.
 */
public static String getBuildNumber(){
	String buildNumber = null;
	FileInputStream fileInputStr = null;
	try{
		String fileHome = System.getProperty("server.home") + File.separator + "conf";
		Properties installProp = new Properties();
		File installFile = new File(fileHome + File.separator + "product.conf");
		if(installFile.exists()){
			fileInputStr = new FileInputStream(installFile);
			installProp.load(fileInputStr);
			buildNumber = installProp.getProperty("product.build_number");
		}
	}catch(Exception ex){
		ex.printStackTrace();
	} finally{
		if(fileInputStr != null){
			try {
				fileInputStr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	return buildNumber;
}

/**
 * Reads the database password from database_params.conf and replaces the USER_NAME default line in
 * stopDB.bat with that same line followed by a PASSWORD default line holding the password; errors
 * are printed only.
 */
public static void updateBatchFile() {
	try{
		String dbParamsFileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf";
		String pwd = PersistenceInitializer.getDBProps(dbParamsFileName).getProperty("password");
		String filePath = System.getProperty("server.home")+File.separator+"bin"+File.separator+"stopDB.bat";
		String target = "if \"x%USER_NAME%\" == \"x\"  set USER_NAME=\"root\"";
		StringBuilder replacement = new StringBuilder();
		replacement.append("if \"x%USER_NAME%\" == \"x\"  set USER_NAME=\"root\"");
		replacement.append("\n");
		replacement.append("if \"x%PASSWORD%\" == \"x\"  set PASSWORD=\""+pwd+"\"");
		FileUtil.replaceFileContent(new File(filePath), target, replacement.toString(), "if \"x%PASSWORD%\"");
	}
	catch(Exception ex){
		ex.printStackTrace();
	}
}
/**
 * Null when the configuration read throws; isMSSQL depends on a non-null result.
 */
public static String getDBServerName(){
	String dbServerName = null;
	try {
		 dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
	} catch (Exception ex) {
		ex.printStackTrace();
	}
	return dbServerName;
}

/**
 * Doubles each single quote for a quoted string literal, so it's becomes it''s; null passes
 * through.
 */
public static String escapePSString(String value)
{
	if(value != null) {
		value = value.replace("'", "''");
	}
	return value;
}
/**
 * Drops the backslash before each of six characters: the double quote, comma, hash, less-than,
 * greater-than and plus. For example a\,b becomes a,b; other backslash pairs are left alone.
 */
public static String unEscapeString(String str) 
{
	if(str == null){
		return null;
	}
	String[] chars = new String[]{"\\\"", "\\,", "\\#","\\<","\\>", "\\+"};
	String[] vals = new String[]{"\"", ",", "#","<",">", "+"};
	String s = null;
	for(int i = 0; i < chars.length; i++) 
	{
		s = chars[i];
		if(str.contains(s))
		{
			str = str.replace(s, vals[i]);
		}
	}
	return str;
}       
/**
 * vals needs at least as many entries as chars. Each replacement works on the output of the
 * previous one, so with chars {"a","b"} and vals {"b","c"}, "a" ends as "c".
 */
public static String replaceString(String str,String[] chars,String[] vals) 
{
	if(str == null){
		return null;
	}
	String s = null;
	for(int i = 0; i < chars.length; i++) 
	{
		s = chars[i];
		if((str != null) && (str.contains(s)))
		{
			str = str.replace(s, vals[i]);
		}
	}
	return str;
}

/**
 * Sends fixed business hours to BusinessHoursHandler: FROM_TIME 9, TO_TIME 18 and day numbers 2 to
 * 6 for the user. The JSON is returned even when the handler throws.
 */
public static JSONObject setBusinessHours(Long userId) {
	JSONObject businessSettings = new JSONObject();
	
	try {
		businessSettings.put("FROM_TIME", 9L);
		businessSettings.put("TO_TIME", 18L);
		JSONArray days = new JSONArray();
		for (long i = 2L; i <= 6L; ++i) {
			days.put(i);
		}
		businessSettings.put("DAYS", days);
		businessSettings.put("USER_ID", userId);
		BusinessHoursHandler.setBusinessHours(businessSettings);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return businessSettings;
}


public static String escapeMickeyCriteriaString(String string) 
{
	//Escape special characters used from Mickey (* and ?) Criteria.To avoid misinterpretation from Mickey criterion.
	String escapedString = string;
	// Patterns matching a literal ? and *; the replacement writes a backslash before each, so a*b
	// becomes a\*b. Null input throws NullPointerException.
	String[] escapeChars = {"\\?", "\\*"};
	for (String s : escapeChars) {
			escapedString = escapedString.replaceAll(s, "\\\\" + s);
	}

	return escapedString;
}


public static String getFileEncoding(){
	QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	String fileEncoding = queryGenerator.getFileEncoding();
	return fileEncoding;
}

/**
 * Same reading as getBuildNumber but for product.processor_architecture, and it takes the conf
 * directory from server.dir rather than server.home.
 */
public static String getProductArchitecture(){
	String productArchitecture = null;
	FileInputStream fileInputStr = null;
	try{
		String fileHome = System.getProperty("server.dir") + File.separator + "conf";
		Properties installProp = new Properties();
		File installFile = new File(fileHome + File.separator + "product.conf");
		if(installFile.exists()){
			fileInputStr = new FileInputStream(installFile);
			installProp.load(fileInputStr);
			productArchitecture = installProp.getProperty("product.processor_architecture");
		}
	}catch(Exception ex){
		ex.printStackTrace();
	} finally{
		if(fileInputStr != null){
			try {
				fileInputStr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	return productArchitecture;
}

/**
 * Exact, case-sensitive match; a missing product.build_mode property throws NullPointerException
 * to the caller, since nothing is caught here.
 */
public static boolean isBundledInstallation(){
	return com.calvodex.ads.fw.util.CommonUtil.getProductDetails().getProperty("product.build_mode").equals("Bundled Installation");
}

/**
 * Cached after the first successful read; a missing property or failed read leaves null and is
 * retried on the next call.
 */
public static String getBuildRegion(){
	if(buildRegion == null){
		try{
			buildRegion = com.calvodex.ads.fw.util.CommonUtil.getProductDetails().getProperty("product.installed_build_region");
		}catch(Exception e){
			logger.log(Level.INFO, "Error while getting build region", e);
		}
	}
	return buildRegion;
}

/**
 * Reads through the cached read-only handle; returns GENVALUES for the given table name and
 * pattern, or null when no row matches or on error.
 */
public static Long getUVHValues(String tableName, String uvhString){
	Long uvh = null;
	try{
		Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, QueryConstants.EQUAL));
		DataObject dataObject = getCachedPersistence().get("UVHValues", criteria);
		if(!dataObject.isEmpty()){
			Row row = dataObject.getRow("UVHValues");
			uvh = (Long) row.get("GENVALUES");
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	return uvh;
}

/**
 * Null when the user has no ERPUsersPersonal row or the read fails; a row whose column is empty
 * also gives null.
 */
public static String getExportPassword(Long loginId) {
	try {
		String exportPassword = "";
		Column column = Column.getColumn("ERPUsersPersonal", "LOGIN_ID");
		Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
		DataObject dataObject = getPersistence().get("ERPUsersPersonal", crit);
		if (dataObject.isEmpty()) 
		{
			return null;
		}
		Row row = dataObject.getRow("ERPUsersPersonal");
		exportPassword = (String) row.get("EXPORT_PASSWORD");
		return exportPassword;
	}
	catch (Exception ex) {
		EmpUtil.emplog(3, "CommonUtil::getExportPassword() - Exception occurred while retrieving Export Password for LoginID : " + loginId);
		ex.printStackTrace();
	}
	return null;
	
}


/**
 * Updates EXPORT_PASSWORD on the user's row or inserts a new row with LOGIN_ID and the password;
 * errors are printed, not rethrown.
 */
public static void updateExportPassword(Long loginId, String exportPassword) {

	String tableName = "ERPUsersPersonal";
	DataObject dateObj =null;
	try {
		Column column = Column.getColumn(tableName, "LOGIN_ID");
		Criteria crit = new Criteria(column,loginId,QueryConstants.EQUAL);
		dateObj = getPersistence().get(tableName, crit);
		if(!dateObj.isEmpty())
		{
			Row row = dateObj.getRow(tableName);						
			row.set("EXPORT_PASSWORD", exportPassword);
			dateObj.updateRow(row);
			getPersistence().update(dateObj);
		}
		else{
			// The insert uses the DataObject returned by the empty get, adding the new row to it.
			Row row = new Row(tableName);
			row.set("LOGIN_ID", loginId);
			row.set("EXPORT_PASSWORD", exportPassword);
			dateObj.addRow(row);
			getPersistence().add(dateObj);
		}
	}
	catch (Exception ex) {
		ex.printStackTrace();
	}
}
// Personalize Params
public static String getPersonalizeParameter(String paramKey) {
	// Same lookup as getSymParameter, against PersonalizeParams; null for a missing row or a
	// failed read.
	try {
		Criteria criteria = new Criteria(Column.getColumn("PersonalizeParams", "PARAM_NAME"), paramKey,
				QueryConstants.EQUAL, false);
		DataObject dataObject = getPersistence().get("PersonalizeParams", criteria);
		if (dataObject.isEmpty()) {
			return null;
		}
		Row row = dataObject.getFirstRow("PersonalizeParams");
		String paramValue = (String) row.get("PARAM_VALUE");
		return paramValue;

	} catch (Exception ex) {
		EmpUtil.emplog(3, "Caught exception while retrieving Parameter:" + paramKey + " from DB." + ex);
	}
	return null;
}

/**
 * Upserts in PersonalizeParams; only the parameter name is logged, never the value, and failures
 * are logged rather than thrown.
 */
public static void updatePersonalizeParameter(String paramName, String paramValue) {
	try {
		Column col = new Column("PersonalizeParams", "PARAM_NAME");
		Criteria criteria = new Criteria(col, paramName, QueryConstants.EQUAL, false);
		DataObject symParamDO = getPersistence().get("PersonalizeParams", criteria);
		if (symParamDO.isEmpty()) {
			Row symParamRow = new Row("PersonalizeParams");
			symParamRow.set("PARAM_NAME", paramName);
			symParamRow.set("PARAM_VALUE", paramValue);
			symParamDO.addRow(symParamRow);
			getPersistence().add(symParamDO);
			logger.log(Level.INFO, "Parameter added in DB:- param name: " + paramName);

		} else {
			Row symParamRow = symParamDO.getFirstRow("PersonalizeParams");
			symParamRow.set("PARAM_VALUE", paramValue);
			symParamDO.updateRow(symParamRow);
			getPersistence().update(symParamDO);
			logger.log(Level.INFO, "Parameter updated in DB:- param name: " + paramName);
		}
	} catch (Exception ex) {
		logger.log(Level.INFO, "Caught exception while updating Parameter:" + paramName + " in DB. " + ex);
	}
}
/**
 * Reads AUTO_LICENSE_STATUS, writing and returning ENABLE when no row is found.
 */
public static String getAutoLicenseMangeStatus() throws Exception {
	String usageStats = null;
	try {
		usageStats = CommonUtil.getSymParameter("AUTO_LICENSE_STATUS");
		if (usageStats == null) {
			usageStats = "ENABLE";
			CommonUtil.updateSymParameter("AUTO_LICENSE_STATUS", usageStats);
		}
		return usageStats;
	} catch (Exception ex) {
		throw ex;
	}
}


/**
 * Stores any non-null value in AUTO_LICENSE_STATUS; null is ignored and nothing else is switched.
 */
public static void changeAutoLicenseMangeStatus(String stats) throws Exception {

	if (stats == null) {
		return;
	}

	try {
		CommonUtil.updateSymParameter("AUTO_LICENSE_STATUS", stats);
		logger.log(Level.INFO, "Finished setting the Usage Stats");
	} catch (Exception ex) {
		logger.log(Level.WARNING, "Caught exception while changing usage stats to: " + stats, ex);
		throw ex;
	}
}

/**
 * Reads connection details from server.xml, adds portNumber, enableHTTPS and httpsPortNumber, and
 * stores the three in SystemParams. Returns null when the XML read throws; a partly filled object
 * when a port fails to parse.
 */
public static JSONObject getPortSettings(){

	JSONObject productSettings = null;
	try{
		
		productSettings = new XMLHandler("server.xml").getConnectionDetails();
		Boolean isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");
		productSettings.put("portNumber", Long.parseLong(productSettings.optString("HTTP_PORT",null)));
		productSettings.put("enableHTTPS", isSSLEnabled);
		// With SSL off the HTTPS port is the constant 8887; with SSL on a missing HTTPS_PORT makes
		// parseLong throw, which skips the three writes below.
		productSettings.put("httpsPortNumber", (isSSLEnabled ? Long.parseLong(productSettings.optString("HTTPS_PORT",null)) : 8887L));
	updateSymParameter("PORT_NUMBER", productSettings.optString("portNumber",null));
	updateSymParameter("HTTPS_PORT_NUMBER", productSettings.optString("httpsPortNumber",null));
	updateSymParameter("ENABLE_HTTPS", String.valueOf(isSSLEnabled));
	
	}catch(Exception e){
		e.printStackTrace();
	}
	return productSettings;
}

/**
 * Inverse of logicalWordsToNumbers: "[101]" becomes AND, "[102]" OR and "[103]" NOT, so "A [101]
 * B" reads "A AND B".
 */
public static String logicalNumbersToWords(String operator){
	
	operator = operator.replaceAll("\\[101\\]", "AND");
	operator = operator.replaceAll("\\[102\\]", "OR");
	operator = operator.replaceAll("\\[103\\]", "NOT");
	
	return operator;
}

/**
 * Replaces every occurrence of AND, OR and NOT, in that order, with its bracketed code; "X AND Y"
 * becomes "X [101] Y".
 */
public static String logicalWordsToNumbers(String operator){
	
	operator = operator.replaceAll("AND", "[101]");
	operator = operator.replaceAll("OR", "[102]");
	operator = operator.replaceAll("NOT", "[103]");
	
	return operator;
	
}

/**
 * paramName is used as the column name. The user's row is updated, or a new row with LOGIN_ID and
 * that column is added; errors are printed only.
 */
public static void updateERPUsersPersonal(Long loginId, String paramName, String paramValue) {

	String tableName = "ERPUsersPersonal";
	DataObject dataObj = null;
	try {
		Column column = Column.getColumn(tableName, "LOGIN_ID");
		Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
		dataObj = getPersistence().get(tableName, crit);
		if (!dataObj.isEmpty()) {
			Row row = dataObj.getRow(tableName);
			row.set(paramName, paramValue);
			dataObj.updateRow(row);
			getPersistence().update(dataObj);
		} else {
			Row row = new Row(tableName);
			row.set("LOGIN_ID", loginId);
			row.set(paramName, paramValue);
			dataObj.addRow(row);
			getPersistence().add(dataObj);
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
}

/**
 * Uses the login of the current credential, or login ID 1 when there is no credential.
 */
public static String getERPUsersPersonal(String paramName) {
	Long loginId = 1L;
	if(AuthUtil.getUserCredential()!=null){
		loginId =  AuthUtil.getUserCredential().getLoginId();
	}
	return getERPUsersPersonal(loginId, paramName);
}

/**
 * TIMEZONE falls back to the TIMEZONE system parameter when the user has no row or a null value;
 * "local", in any case, gives the JVM default zone ID. If that parameter is missing too, its null
 * throws inside the try and the method returns null.
 */
public static String getERPUsersPersonal(Long loginId, String paramName) {
	try {
		String paramValue = "";
		Column column = Column.getColumn("ERPUsersPersonal", "LOGIN_ID");
		Criteria crit = new Criteria(column, loginId, QueryConstants.EQUAL);
		DataObject dataObject = getPersistence().get("ERPUsersPersonal", crit);
		if(dataObject.isEmpty() && paramName.equalsIgnoreCase("TIMEZONE")){
			String defaultTimeZone = CommonUtil.getSymParameter(paramName);
			if (defaultTimeZone.equalsIgnoreCase("local")) {
				Calendar now = Calendar.getInstance();
				TimeZone timeZone = now.getTimeZone();
				return timeZone.getID();
			} else {
				return defaultTimeZone;
			}
		}
			
		if(paramName.equalsIgnoreCase("TIMEZONE")){
			Row row = dataObject.getRow("ERPUsersPersonal");
			paramValue = (String) row.get(paramName);
			if (paramValue == null) {
				String defaultTimeZone = CommonUtil.getSymParameter(paramName);
				if (defaultTimeZone.equalsIgnoreCase("local")) {
					Calendar now = Calendar.getInstance();
					TimeZone timeZone = now.getTimeZone();
					return timeZone.getID();
				} else {
					return defaultTimeZone;
				}
			}
			return paramValue;
		}
		// For other parameters, a missing row is logged and the method falls through to return
		// null.
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getRow("ERPUsersPersonal");
			paramValue = (String) row.get(paramName);
			return paramValue;
		} else {
			EmpUtil.emplog(3, "CommonUtil::getERPUsersPersonal() - Exception occurred while retrieving paramValue " + paramName + " for LoginID : " + loginId);
		}
	}catch (Exception ex) {
		EmpUtil.emplog(3, "CommonUtil::getERPUsersPersonal() - Exception occurred while retrieving paramValue for LoginID : " + loginId);
		ex.printStackTrace();
	}

	return null;
}

/**
 * True only when IS_LDAPS_ENABLED equals true ignoring case; a missing row is created with false
 * and false returned.
 */
public static boolean getIsLDAPSEnabled() throws Exception {
	String isEnabled = null;
	boolean retValue = false;
	try {
		isEnabled = CommonUtil.getSymParameter("IS_LDAPS_ENABLED");
		if (isEnabled == null) {
			CommonUtil.updateSymParameter("IS_LDAPS_ENABLED", "false");
		} else if (isEnabled.equalsIgnoreCase("true")) {
			retValue = true;
		} 
		return retValue;
	} catch (Exception ex) {
		logger.log(Level.WARNING, "Caught exception while getting LDAPS SystemParams: " + ex);
		throw ex;
	}

}

/**
 * Returns the alias names of mailboxes with MANAGED true and DELETED false; an error is logged and
 * the array built so far is returned.
 */
public static JSONArray getManagedMailboxes(){
	JSONArray jsonArray = new JSONArray();
	try
	{
		Column col = new Column("Mailbox", "MANAGED");
		Criteria criteria = new Criteria(col,true,QueryConstants.EQUAL,false);
		criteria = criteria.and(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL);
		DataObject symParamDO = getPersistence().get("Mailbox",criteria);
		Iterator<Row> rowIterator = symParamDO.getRows("Mailbox");
		while(rowIterator.hasNext())
		{
			Row orgRow = rowIterator.next();
			jsonArray.put(orgRow.get("MAILBOX_ALIAS_NAME"));
		}

	}catch(Exception e){
		logger.log(Level.INFO,"CommonUtil::getManagedMailboxes exception : "+e.getMessage());
	}
	return jsonArray;
}

/**
 * Loads the whole file and closes the input before opening the output, because opening it
 * truncates the file; then sets the key, writes everything back and clears the cache. A missing
 * file is printed and nothing is created.
 */
public static void setCustomProp(String param, String value)
{
    FileOutputStream out = null;
    FileInputStream in = null;
    try
    {
        String fileName = "custom_props.properties";
        // Without server.dir, the conf directory is found relative to the working directory's
        // parent.
        String serverDir = System.getProperty("server.dir");
        if(serverDir == null) {
            String productHome = System.getProperty("user.dir");
            serverDir = productHome + File.separator + ".." + File.separator;
        }
        String resourceFileName = serverDir + File.separator + "conf" + File.separator + fileName;
	in = new FileInputStream(resourceFileName);
	Properties props = new Properties();
	props.load(in);
	in.close();
        out = new FileOutputStream(resourceFileName);
        props.setProperty(param, value);
        props.store(out, null);
		out.close();
		customProps = null;
    }
    catch(Exception ex)
    {
        ex.printStackTrace();
    }
    finally {
		if(in != null) {
			try { 
				in.close();
			}
			catch(Exception e) {
				in = null;
			}
		}
		if(out != null) {
			try { 
				out.close();
			}
			catch(Exception e) {
				out = null;
			}
		}
    }
}

/**
 * Reads from the cached properties; a key that is absent, or a file that was missing at load time,
 * gives null.
 */
public static String getCustomProp(String param)
{
	String retVal = null;
	Properties properties = getCustomProps();
	try {
		retVal = properties.getProperty(param);
	}
	catch(Exception ex) {
		ex.printStackTrace();
	}
	return retVal;
}

/**
 * Loads the file once into customProps. The object is created before the file is opened, so a
 * missing file leaves an empty set cached; later calls return it without checking the file until
 * setCustomProp clears the cache.
 */
private static Properties getCustomProps()
{
    try
    {
        if(customProps == null)
        {
            String fileName = "custom_props.properties";
            String serverDir = System.getProperty("server.dir");
            if(serverDir == null) {
                String productHome = System.getProperty("user.dir");
                serverDir = productHome + File.separator + ".." + File.separator;
            }
            String resourceFileName = serverDir + File.separator + "conf" + File.separator + fileName;
            File file = new File(resourceFileName);
            customProps = new Properties();
            try (FileInputStream in = new FileInputStream(resourceFileName)) {
                customProps.load(in);
            }
        }
    }
    catch(FileNotFoundException ex)
    {
        logger.log(Level.WARNING,"CommonUtil::getCustomProps file "+"custom_props.properties"+" not found: ");
    }
    catch(Exception ex)
    {
        ex.printStackTrace();
    }
    return customProps;
}




/**
 * Synchronized so two writers in this JVM do not both insert the same session and property. An
 * unchanged value returns without writing; a null value throws inside the try and is printed.
 */
public static synchronized void setSessionProperty(Long sessionId,String propoeryName,String value){
	try{

		Criteria criteria = new Criteria(Column.getColumn("AAAACCSESSIONPROP", "SESSION_ID"),sessionId,QueryConstants.EQUAL);
		criteria =criteria.and( new Criteria(Column.getColumn("AAAACCSESSIONPROP", "PROP_NAME"),propoeryName,QueryConstants.EQUAL,false));
		DataObject dataObject = getPersistence().get("AAAACCSESSIONPROP",criteria);

		if(dataObject.size("AAAACCSESSIONPROP")>0){
			Row row =dataObject.getFirstRow("AAAACCSESSIONPROP");
			if(value.equals(row.get("PROP_VALUE").toString())){
				return;
			}
			row.set("PROP_VALUE", value);
			dataObject.updateRow(row);
			getPersistence().update(dataObject);
		}else{
			// The new row is added to the fetched, empty DataObject and passed to update, as the
			// existing-row branch does.
			Row newSessionProp = new Row("AAAACCSESSIONPROP");
			newSessionProp.set("SESSION_ID",sessionId);
			newSessionProp.set("PROP_NAME",propoeryName);
			newSessionProp.set("PROP_VALUE",value);
			dataObject.addRow(newSessionProp);
			getPersistence().update(dataObject);
		}
	}catch(Exception exp){
		exp.printStackTrace();
	}
}

/**
 * Returns the PROP_VALUE text of the first row for this session and name, or null when there is
 * none or the read fails.
 */
public static String getSessionPropery(Long sessionId,String propertyName){
	String returnString = null;
	try{

		Criteria criteria = new Criteria(Column.getColumn("AAAACCSESSIONPROP", "SESSION_ID"),sessionId,QueryConstants.EQUAL);
		criteria = criteria.and( new Criteria(Column.getColumn("AAAACCSESSIONPROP", "PROP_NAME"),propertyName,QueryConstants.EQUAL,false));

		DataObject dataObject = getPersistence().get("AAAACCSESSIONPROP",criteria);
		if(dataObject.size("AAAACCSESSIONPROP")>0){
			Row row =dataObject.getFirstRow("AAAACCSESSIONPROP");
			returnString = row.get("PROP_VALUE").toString();
		}

	}catch(Exception exp){
		exp.printStackTrace();
	}
	return returnString;
}

public static String getUserLocaleFromSession(Long sessionId)
{	
	return CommonUtil.getSessionPropery(sessionId, "USER_LOCALE");
}
/**
 * Returns the AdsLocaleDetails ID whose language and country match the given locale, or 1 when
 * nothing matches or on error; a null localeId throws on unboxing and also gives 1.
 */
public static Long getADSLocaleId(Long localeId){
	Long AdsLocaleId = 1L;
	try{
		String lang = null;
		String country = null;
		// ID 0 skips the LocaleDetails lookup and searches for "--" as both language and country.
		if(localeId == 0) {
			country = "--";
            lang = "--";
		}else {
		Criteria localeCriteria = new Criteria(Column.getColumn("LocaleDetails","LOCALE_ID"),localeId,QueryConstants.EQUAL);
		DataObject localeObj = DataAccess.get("LocaleDetails",localeCriteria);
		Row localeRow = localeObj.getFirstRow("LocaleDetails");
			country = localeRow.get("LOCALE_COUNTRY").toString();
			lang = localeRow.get("LOCALE_LANGUAGE").toString();
		}
	
		Criteria criteria = new Criteria(Column.getColumn("AdsLocaleDetails","LANGUAGE"),lang,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AdsLocaleDetails","COUNTRY"),country,QueryConstants.EQUAL));
		DataObject obj = DataAccess.get("AdsLocaleDetails",criteria);

		if(!obj.isEmpty()){
		Row row = obj.getFirstRow("AdsLocaleDetails");
		AdsLocaleId = Long.parseLong(row.get("LOCALE_ID").toString());
		}

	}catch(Exception exp){
		exp.printStackTrace();
	}
	return AdsLocaleId;
}


/**
 * Builds one placeholder per comma-separated value; "a,b,c" gives sqlString "?,?,?" and data
 * {"a","b","c"}. split drops trailing empty parts, so "a,b," gives two placeholders, while an
 * empty string gives one.
 */
public static HashMap getPreparedStatementInQuery(String dataString){
	HashMap returnMap = new HashMap();
	StringBuilder sqlParams = new StringBuilder();
	String[] dataArray = dataString.split(",");
	for (int i = 0; i < dataArray.length; i++) {
			if (i > 0) {
				sqlParams.append(',');
			}
			sqlParams.append('?');
		}
	returnMap.put("sqlString", sqlParams.toString());
	returnMap.put("data", dataArray);
	return returnMap;
}


/**
 * True when more than 604800000 ms separate now from lastTime, both epoch milliseconds; exactly
 * that gap returns false, and a null argument throws.
 */
public static boolean isFullSync(Long lastTime){
	long curtime = System.currentTimeMillis();
	if(curtime-lastTime>604800000L){
		return true;
	}
	return false;
}



/**
 * The entry object must already hold TargetTableDetails. The first call creates its DeleteHandler
 * with the sync flag, TIMESTAMP field, current time, handler type and table name; later calls only
 * append the domain ID, so the table name and time from the first call are kept.
 */
public static void updatePreInvokeDetails(Long domainID, Hashtable object, String tableName){
	Hashtable targetTableDetails = (Hashtable) object.get("TargetTableDetails");
	if(targetTableDetails.containsKey("DeleteHandler")){
		Hashtable deleteHandler = (Hashtable) targetTableDetails.get("DeleteHandler");
		ArrayList<Long> domainIdList = (ArrayList<Long>) deleteHandler.get("DomainIdList");
		domainIdList.add(domainID);
	}else{
		Hashtable deleteHandler = new Hashtable();
		ArrayList<Long> domainIdList = new ArrayList<Long>();
		boolean isFullSync = true;
		deleteHandler.put("IsFullSync", isFullSync);
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", tableName);
		domainIdList.add(domainID);
		deleteHandler.put("DomainIdList",domainIdList);
		targetTableDetails.put("DeleteHandler",deleteHandler);
	}
}


public static void sendResponse(HttpServletResponse response, String jsonData)
{
	try
	{
		response.setContentType("text/plain; charset=UTF-8");
		// A JSONP callback from APIUtil takes priority and the wrapped reply is written instead;
		// each later setContentType call replaces the earlier one.
		String jsoncallback = APIUtil.getInstance().getjsoncallback();
		if(jsoncallback != null) {
			sendJSONPResponse(response, jsonData, jsoncallback);
			return;
		}
		StringBuilder sb = new StringBuilder();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		sb.append(jsonData);
		out.println(sb.toString());
		out.flush();
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
}

/**
 * Writes functionName(jsonData) followed by a line separator and flushes; errors are printed only.
 */
public static void sendJSONPResponse(HttpServletResponse response, String jsonData,
		String functionName)
{
	try
	{
		StringBuilder sb = new StringBuilder();
		response.setContentType("application/json");
		PrintWriter out = response.getWriter();
		sb.append(functionName+"(");
		sb.append(jsonData);
		sb.append(")");
		out.println(sb.toString());
		out.flush();
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
}

/**
 * Returns the shared list itself, so a caller that changes it changes it for every later caller.
 */
public static ArrayList<String> getWhiteListedPaths() {
	return WHITE_LISTED_PATHNS;
}

/**
 * Needs at least 32 hex characters. The first three groups are byte-reversed and the last two kept
 * in order, so "00112233445566778899aabbccddeeff" gives {33221100-5544-7766-8899-aabbccddeeff}.
 */
public static String convertHexToGUID(String hex) {
    //Eg. '2fd7847764f0874797c194fb2f71f293' hex format - '2f d7 84 77-...'
	return "{"+
	       hex.substring(6,8)+hex.substring(4,6)+hex.substring(2,4)+hex.substring(0,2)+"-"+
	       hex.substring(10,12)+hex.substring(8,10)+"-"+
	       hex.substring(14,16)+hex.substring(12,14)+"-"+
	       hex.substring(16,18)+hex.substring(18,20)+"-"+
	       hex.substring(20,22)+hex.substring(22,24)+hex.substring(24,26)+
	       hex.substring(26,28)+hex.substring(28,30)+hex.substring(30,32)+"}";
}

/**
 * Inserts an audit row with the start time through the lite handle and returns GENERATION_ID read
 * back from the same row object; null when the add fails. updateTaskGenerationAudit later sets the
 * end time by that ID.
 */
public static Long addTaskGenerationAudit(Long auditId, Date startDate){
	Long generationId = null;
	
	try{
		Row row = new Row("TaskGenerationAudit");
		row.set("SCHEDULE_AUDIT_ID", auditId);
		row.set("LAST_COLLECTION_START_TIME", startDate);
		DataObject writableDao = new WritableDataObject();
		writableDao.addRow(row);
		getPersistenceLite().add(writableDao);
		generationId = (Long) row.get("GENERATION_ID");
		
	}catch(Exception e){
		logger.log(Level.WARNING, "Exception occurred while adding task generation audit for auditId: "+auditId, e);
	}	
		return generationId;
	}

/**
 * Serves the file named by CONFIG_NAME from the csv directory under product.home, or server.home
 * when that is unset. A file that is missing or outside the directory raises a localized not-found
 * message.
 */
public static void downloadFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    String fileName = request.getParameter("CONFIG_NAME");
    String productHome = System.getProperty("product.home");
    if (productHome == null) {
        productHome = System.getProperty("server.home");
    }
    String csvDirPath = productHome + File.separator + "webapps" + File.separator + "erp" + File.separator + "html" + File.separator + "csv";
    String filePath = csvDirPath + File.separator + fileName;
    File file = new File(filePath);
    // serve only files inside the csv directory
    boolean isInCsvDir = file.getCanonicalPath().startsWith(new File(csvDirPath).getCanonicalPath() + File.separator);

    if (isInCsvDir && file.exists()) {
        String encodedFilename;
        try {
            // URLEncoder writes spaces as plus signs; they are changed to %20 for the header.
            encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            encodedFilename = file.getName();
        }
        // Switches on the text after the last index of character 46; the comparison is
        // case-sensitive, so other spellings reach the default case and get no content type.
        switch (filePath.substring(filePath.lastIndexOf(46) + 1)) {
            case "zip":
                response.setContentType("application/zip");
                response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                break;
            case "csv":
                response.setContentType("application/msexcel-comma");
                response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                break;
            case "pdf":
                response.setContentType("application/pdf");
                response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                break;
            case "xls":
                response.setContentType("application/xls");
                response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                break;
            case "xlsx":
                response.setContentType("application/xlsx");
                response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
                break;
            // HTML gets a content type but no attachment header.
            case "html":
                response.setContentType("text/html");
                break;
            default:
                break;
        }
        Files.copy(Paths.get(filePath), response.getOutputStream());
    } else {
        logger.log(Level.FINE, "DownloadFile File Not Found!");
        throw new Exception(rb.getString("erp.admin.reportScheduling.file_not_found"));
    }
}

/**
 * Sets LAST_COLLECTION_END_TIME on the row with this GENERATION_ID through the lite handle;
 * failures are logged only.
 */
public static void updateTaskGenerationAudit(Date endDate, Long generationId){
	try{
		UpdateQuery updateQuery = new UpdateQueryImpl("TaskGenerationAudit");
		updateQuery.setUpdateColumn("LAST_COLLECTION_END_TIME", endDate);
		updateQuery.setCriteria(new Criteria(Column.getColumn("TaskGenerationAudit", "GENERATION_ID"), generationId, QueryConstants.EQUAL));
		getPersistenceLite().update(updateQuery);
		
	}catch(Exception e){
		logger.log(Level.WARNING, "Exception occurred while updating task generation audit for generationId: "+generationId, e);
	}
	
	
}

/**
 * Runs only when status is true or the integration check for the named tag holds; it then sets
 * IS_VISIBLE to status for every product info row whose product tag is one of the three listed. A
 * null status throws on unboxing and is logged.
 */
public static void updateIsVisibleStatus(Boolean status) {
	try {
		
		Boolean isLog360Integrated = com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated("TAG_NAME", "LOG360");
		if(status || isLog360Integrated) {
			
			ArrayList requiredProductsTagName = new ArrayList();
			requiredProductsTagName.add("ELA");
			requiredProductsTagName.add("O365");
			requiredProductsTagName.add("LOG360UEBA");
			
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSProductInfos");
			updateQuery.addJoin(new Join("ADSProductInfos", "ADSProducts", new String[]{"PRODUCT_ID"}, new String[]{"PRODUCT_ID"}, Join.INNER_JOIN));
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSProducts", "TAG_NAME"), requiredProductsTagName.toArray(),QueryConstants.IN));
			updateQuery.setUpdateColumn("IS_VISIBLE",status);
			getPersistence().update(updateQuery);

			if(status) {
				logger.log(Level.INFO, "Log360 is disIntegrated. So, ELA and O365 product will show in ERP single console AppsPane (For AD360).");
			}
			else {
				logger.log(Level.INFO, "Log360 is integrated. So, ELA and O365 product will not show in ERP single console AppsPane.");
			}
		}
	} catch (Exception e) {
		logger.log(Level.SEVERE,"Exception occured: ",e);
	}
}
	/**
	 * True only when the custom property equals true ignoring case; a missing property gives
	 * false.
	 */
	public static Boolean allowDeletedMailbox() {
		return Boolean.parseBoolean(getCustomProp("ERP.ALLOW_DELETED_MAILBOXES"));
	}

	/**
	 * Only when deleted mailboxes are allowed and cvId is a traffic view is the
	 * managed-and-not-deleted filter widened to deleted or managed. The text must match exactly:
	 * the DB form uses 0 and 1 on mssql and false and true elsewhere.
	 */
	public static String updateQueryForDeletedMailbox(Long cvId, String sqlString,boolean isDBQuery) {
		if(!allowDeletedMailbox() || sqlString == null) {
			return sqlString;
		}
		if(trafficCVIDs.isEmpty()){
			setTrafficCVIDs();
		}
		if(!trafficCVIDs.contains(cvId)){
			return sqlString;
		}
		if(isDBQuery) {
			if(isMSSQL()){
				sqlString = sqlString.replace("Mailbox.DELETED=0 AND Mailbox.MANAGED=1","(Mailbox.DELETED=1 OR Mailbox.MANAGED=1)");
			}else{
				sqlString = sqlString.replace("Mailbox.DELETED=false AND Mailbox.MANAGED=true","(Mailbox.DELETED=true OR Mailbox.MANAGED=true)");
			}

		}
		else {
			sqlString = sqlString.replace("DELETED=false AND MANAGED=true","(DELETED=true OR MANAGED=true)");
		}
		return sqlString;
	}

	/**
	 * Loads the ID list on first use; while the query keeps returning nothing, every call runs it
	 * again.
	 */
	public static Boolean isTrafficCVID(Long cvId) {
		if(trafficCVIDs.isEmpty()){
			setTrafficCVIDs();
		}
		return trafficCVIDs.contains(cvId);
	}

	/**
	 * Synchronized, with the emptiness check repeated inside, so concurrent first callers run the
	 * query only once. View IDs come from a join of ReportCVMapping.REPORT_ID to
	 * UVHValues.GENVALUES for the eight listed report patterns.
	 */
	private static synchronized void setTrafficCVIDs(){
		if(!trafficCVIDs.isEmpty()){
			return;
		}
		try{
			String[] reportIDs = {"Reports:report_id:701","Reports:report_id:702","Reports:report_id:703","Reports:report_id:704","Reports:report_id:712","Reports:report_id:7010","Reports:report_id:705","Reports:report_id:706"};
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ReportCVMapping"));
			sQuery.addSelectColumn(Column.getColumn("ReportCVMapping", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "Reports", QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), reportIDs, QueryConstants.IN));
			sQuery.addJoin(new Join("ReportCVMapping", "UVHValues", new String[]{"REPORT_ID"},new String[]{"GENVALUES"}, Join.INNER_JOIN));
			sQuery.setCriteria(criteria);
			DataObject dataObject = getCachedPersistence().get(sQuery);
			Iterator<Row> itr = dataObject.getRows("ReportCVMapping");
			List<Long> ids = new ArrayList<>();
			while(itr.hasNext()){
				Row row = itr.next();
				ids.add((Long)row.get("CV_ID"));
			}
			// Added in one call after all rows are read, so readers never see a partly filled
			// list; a failed query leaves it empty.
			trafficCVIDs.addAll(ids);

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the file, closes the input, then rewrites the file without the key and removes the key
	 * from the cached properties.
	 */
	public static void removeCustomProp(String param)
	{
		FileOutputStream out = null;
		FileInputStream in = null;
		try
		{
			String fileName = "custom_props.properties";
			String serverDir = System.getProperty("server.dir");
			if(serverDir == null) {
				String productHome = System.getProperty("user.dir");
				serverDir = productHome + File.separator + ".." + File.separator;
			}
			String resourceFileName = serverDir + File.separator + "conf" + File.separator + fileName;
			in = new FileInputStream(resourceFileName);
			Properties props = new Properties();
			props.load(in);
			in.close();
			out = new FileOutputStream(resourceFileName);
			props.remove(param);
			props.store(out, null);
			out.close();
			customProps.remove(param);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(Exception e) {
					in = null;
				}
			}
			if(out != null) {
				try {
					out.close();
				}
				catch(Exception e) {
					out = null;
				}
			}
		}
	}

}
