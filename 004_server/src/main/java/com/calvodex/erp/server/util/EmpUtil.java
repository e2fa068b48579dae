/*
 * Holds process-wide state for the server in one eagerly created instance: per-organization
 * ExchangeObjMaps caches, a server-to-version map, install-time credentials, the DID value and the
 * installation time. Static helpers send messages to named loggers by level and gathering type;
 * the SEVERE path (level 4) looks the message up as a resource-bundle key, logs it, then throws it
 * as an Exception. Startup routines read files under ..\conf and ..\logs, write build and
 * architecture values into the SystemParams table, and write build.log. Two scheduling routines
 * add a daily "Basic Mailbox Permission" task for organizations that lack one, and rebuild
 * "Distribution Group Permission" schedules under new schedule ids. The organization cache is
 * rebuilt into a fresh map that is then assigned to a volatile field, so unlocked readers get
 * either the old map or the finished new one.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

	public class EmpUtil 
	{
		/**
		 * Built when the class loads; getInstance hands out this same object on every call.
		 */
		private static EmpUtil util = new EmpUtil();
		/**
		 * Keyed by ORG_ID. Writers never change the published map's keys; each rebuild builds a
		 * new map and assigns it here, and volatile makes that assignment visible to readers that
		 * take no lock.
		 */
		private volatile HashMap<Long, ExchangeObjMaps> orgExchangeObjsMap = new HashMap<Long, ExchangeObjMaps>();
		/**
		 * Filled lazily by getOwaMap and emptied per organization by removeOwaMap; it is touched
		 * only inside synchronized methods.
		 */
		private HashMap<Long, ExchangeObjMaps> orgOwaObjsMap = new HashMap<Long, ExchangeObjMaps>();
		/**
		 * Maps a legacyExchDN string to its version; nothing in this class locks it.
		 */
		private Map<String, String> serverMap = new HashMap<String, String>();
		/**
		 * Filled by setERPInput under the keys userName, domainName and pwd; it becomes null after
		 * clearCredentialMap.
		 */
		private Map<String, String> credentialsMap = new HashMap<String, String>();
		private static Logger logger = Logger.getLogger("GatheringLogger");
		private static Logger erplogger = Logger.getLogger("ERPLogger");
		private static Logger dbquerylogger=Logger.getLogger("DBQueryLogger");
		private static Logger erpAuditingLogger = Logger.getLogger("ERPAuditingLogger");
		private static Logger erpMonitoringLogger = Logger.getLogger("ERPMonitoringLogger");
		private static Logger erpMigrationLogger = Logger.getLogger("ERPMigrationLogger");
		
		/**
		 * Stays an empty string until setinstallationtime reads customerInfo.txt, and becomes null
		 * if that file lacks the InstallationTime key.
		 */
		private static String installationtime =new String();
		private String did=new String();
		public static boolean isCachedPersistence = true;
		private boolean isNTServiceInstalled = false;
		/**
		 * Maps a task instance id to a server name; it is only accessed through the two
		 * synchronized methods below.
		 */
		private Map<Long,String> serverInstanceIdNameMap=new HashMap<Long,String>();

		private EmpUtil() {}

		/*Singleton design pattern is used, i.e., the class's no-args constructor is
		declared private. So, an object for this class cannot be created from outside
		of this class and to avoid the creation of multiple instances for this class,
		the method getInstance() of this class is declared static and it just returns
		the single instance created - which was instantiated in this class itself, thus
		ensuring - a single instance for this class in a CL.
		*/
		public static EmpUtil getInstance()
		{
			return util;
		}

		
		/**
		 * A second call with the same legacyExchDN replaces the version stored earlier.
		 */
		public void setServerMap(String legacyExchDN, String version) 
		{
			serverMap.put(legacyExchDN, version);
		}

		public Map<String, String> getServerMap() 
		{
			// Returns the field itself rather than a copy, so changes made by callers affect the
			// shared map.
			return serverMap;
		}
		
		public boolean getNTServiceInstalledFlag()
		{
			return isNTServiceInstalled;
		}
		
		/**
		 * Declared to throw Exception, though the assignment in the body cannot throw.
		 */
		public void setNTServiceInstalledFlag(boolean serviceInstalledFlag) throws Exception 
		{
			isNTServiceInstalled = serviceInstalledFlag;
		}

		public static String getinstallationtime()
		{
			return installationtime;
		}
		
		/**
		 * Prefers the DID_INFO system parameter. When it is absent, populateDidInfo reads
		 * product.conf and also persists the value, so a later call finds it in the database.
		 */
		public void setdid()
		{
			did = CommonUtil.getSymParameter("DID_INFO");
			if (did == null)
				populateDidInfo();
		}
		
		public String getdid()
		{
			return did;
		}
		
		public synchronized void setServerInstanceIdNameMap(Long taskInstanceID,String serverName)
		{
				serverInstanceIdNameMap.put(taskInstanceID, serverName);
		}
		
		/**
		 * Reading also removes: the entry for taskInstanceID is dropped before the live map is
		 * returned. Example: with {1=A, 2=B}, a call with 1 returns the map now holding only
		 * {2=B}.
		 */
		public synchronized Map<Long,String> getServerInstanceIdNameMap(Long taskInstanceID)
		{
			    serverInstanceIdNameMap.remove(taskInstanceID);
				return serverInstanceIdNameMap;
			
		}
		
		/**
		 * Non-SEVERE levels log the raw message to GatheringLogger. For SEVERE the message must be
		 * a key in the resource bundle; the translated text is logged and then thrown, so a SEVERE
		 * call never returns normally.
		 */
		public static void log(Level level,String message) throws Exception 
		{
			if(level==Level.SEVERE)
			{
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
				message=resourceBundle.getString(message);
				logger.log(Level.SEVERE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
				throw new Exception(message);
			}
			else		 		
			logger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}
		
		/**
		 * Maps 1 to INFO, 2 to FINE and 3 to WARNING on the migration logger; 1 and 2 are the
		 * reverse of log(int). Level 4 translates the message key, logs it and throws, and any
		 * other value logs nothing.
		 */
		public static void rmpLog(int level, String message) throws Exception 
		{
			if(level==1)
			{
				erpMigrationLogger.log(Level.INFO,"Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==2)
			{
				erpMigrationLogger.log(Level.FINE,"Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==3)
			{
				erpMigrationLogger.log(Level.WARNING,"Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==4)
			{
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
				message=resourceBundle.getString(message);
				erpMigrationLogger.log(Level.SEVERE,"Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
				throw new Exception(message);
			}
		}
		
		/**
		 * Maps 1 to FINE, 2 to INFO and 3 to WARNING on GatheringLogger; level 4 translates the
		 * key, logs it and throws; other values are silently ignored.
		 */
		public static void log(int level,String message) throws Exception 
		{
			if(level==1)
			{
				logger.log(Level.FINE, "Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==2)
			{
				logger.log(Level.INFO, "Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==3)
			{
				logger.log(Level.WARNING, "Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
			}
			else if(level==4)
			{
				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
				message=resourceBundle.getString(message);
				logger.log(Level.SEVERE,"Thread Name: "+Thread.currentThread().getName()+"-Thread ID: "+Thread.currentThread().getId()+" : "+message);
				throw new Exception(message);
			}
		}
		
		/**
		 * The logger is chosen by a case-insensitive match on gatheringType: audit, monitor or
		 * migration. Any other value, null included, goes to GatheringLogger, and in every branch
		 * SEVERE translates the message, logs it and throws.
		 */
		public static void logging(Level level,String message,String gatheringType) throws Exception 
		{
		 		if( "audit".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==Level.SEVERE)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				erpAuditingLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 			else
		 			{
		 				erpAuditingLogger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 		}
		 		else if( "monitor".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==Level.SEVERE)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				erpMonitoringLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 			else
		 			{
		 				erpMonitoringLogger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 		}
		 		else if( "migration".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==Level.SEVERE)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				erpMigrationLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 			else
		 			{
		 				erpMigrationLogger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 		}
		 		else
		 		{ 	
		 	        if(level==Level.SEVERE)
		 	        {
		 	        	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 	        	message=resourceBundle.getString(message);
		 	        	logger.log(Level.SEVERE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        	throw new Exception(message);
		 	        }
		 	        else
		 	        {
		 	        	logger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        }
		 		}
		 		  
		}
		
		/**
		 * Integer form of logging: the same logger choice by gatheringType, 1 to 3 mapped to FINE,
		 * INFO and WARNING, 4 translating and throwing, and other values ignored.
		 */
		public static void logging(int level,String message,String gatheringType) throws Exception 
		{
		 		if( "audit".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==1)
		 			{
		 	            erpAuditingLogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        }
		 	        else if(level==2)
		 	        {
		 	        	erpAuditingLogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        }
		 	        else if(level==3)
		 	        {
		 	        	erpAuditingLogger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        }
		 	        else if(level==4)
		 	        {
		 	        	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 	        	message=resourceBundle.getString(message);
		 	        	erpAuditingLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 	        	throw new Exception(message);
		 	        }
		 		}
		 		else if( "monitor".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==1)
		 			{
		 				erpMonitoringLogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==2)
		 			{
		 				erpMonitoringLogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==3)
		 			{
		 				erpMonitoringLogger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==4)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				erpMonitoringLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 		}
		 		else if( "migration".equalsIgnoreCase(gatheringType) )
		 		{
		 			if(level==1)
		 			{
		 				erpMigrationLogger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==2)
		 			{
		 				erpMigrationLogger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==3)
		 			{
		 				erpMigrationLogger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==4)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				erpMigrationLogger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 		}
		 		else
		 		{
		 			if(level==1)
		 			{
		 				logger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==2)
		 			{
		 				logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==3)
		 			{
		 				logger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 			}
		 			else if(level==4)
		 			{
		 				ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		 				message=resourceBundle.getString(message);
		 				logger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId()+" : "+message);
		 				throw new Exception(message);
		 			}
		 		}
		 		 
		}
		
		/**
		 * Maps 1 to 4 onto FINE through SEVERE on ERPLogger. Unlike log(int), level 4 neither
		 * translates the message nor throws.
		 */
		public  static void emplog(int level,String message)
		{
			Level lev= null;
				if(level==1)
				{
					lev = Level.FINE;
				}
				else if(level==2)
				{
					lev = Level.INFO;
				}
				else if(level==3)
				{
					lev = Level.WARNING;
				}
				else if(level==4)
				{
					lev = Level.SEVERE;
				}
			erplogger.log(lev, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}
		
		/**
		 * The same level mapping as emplog, but the output goes to DBQueryLogger.
		 */
		public static void dbLog(int level,String message)
		{
			Level lev= null;
				if(level==1)
				{
					lev = Level.FINE;
				}
				else if(level==2)
				{
					lev = Level.INFO;
				}
				else if(level==3)
				{
					lev = Level.WARNING;
				}
				else if(level==4)
				{
					lev = Level.SEVERE;
				}
			dbquerylogger.log(lev, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}
		
		/**
		 * Returns the live map, or null once clearCredentialMap has run; call setERPInput first to
		 * fill it.
		 */
		public Map<String, String> getCredMap() 
		{
			return credentialsMap;
		}


		public void clearCredentialMap()
		{
			// Drops the reference so the credentials can no longer be reached through this
			// instance; setERPInput relies on this map being non-null.
			credentialsMap=null;
		}
		
		/**
		 * Parses the install input file into a key/value map, then copies the user name split into
		 * user and domain, the password and MAPITYPE into their targets. Every failure is caught
		 * and printed, so callers get no signal that it failed.
		 */
		public void setERPInput() 
		{
			emplog(2,"Populating the mapi_type and credentials given by the user during product installation...");
			try {

				// The path is relative to the working directory and uses Windows separators.
				File inputFile = new File("..\\conf\\erp_input.txt");
			    emplog(2,"Checking whether the erp_input.txt file exists...");
				if(inputFile.exists())
				{
					emplog(2,"erp_input file exists...");
					FileReader inputfile = new FileReader(inputFile);
				    String input = "";
				    BufferedReader bufReader = new BufferedReader(inputfile);
				    HashMap<String,String> inputMap = new HashMap<String,String>();
				    
				    try {
				    input = bufReader.readLine();
					
					// each line is a key=value pair
					while( input != null)
					{
						// "=" is the delimiter and the first two tokens are kept. For "User
						// Name=CORP\admin" the key is "User Name" and the value "CORP\admin". For
						// "Password=a=b" only "a" is kept. A line with no "=" makes the second
						// nextToken throw, and the whole read ends in the outer catch. When a key
						// repeats, the later line wins.
						StringTokenizer inputLine = new StringTokenizer(input,"=", false);
						inputMap.put(inputLine.nextToken(),inputLine.nextToken());
						input = bufReader.readLine();
					}
				    } finally {
				    	// Closes the reader even when a line fails to parse.
				    	bufReader.close();
				    }
					
					// An empty file leaves the credentials and MAPI_TYPE untouched.
					if(!inputMap.isEmpty())
					{
						String userNameString = inputMap.get("User Name");
						emplog(1,userNameString);
						
						// Splits at the first backslash: "CORP\admin" gives domain "CORP" and user
						// "admin", while "admin" alone gives domain "". If there is no User Name
						// line, the null value makes indexOf throw, and nothing is stored.
						int backSlashindex = userNameString.indexOf("\\");
						String userName = userNameString, domainName = "";
						if( backSlashindex != -1 ) {
							userName = userNameString.substring(backSlashindex + 1);
							domainName = userNameString.substring(0, backSlashindex);
						}
						
						String pwd = inputMap.get("Password");
						emplog(1,userName);
						emplog(1,domainName);
						credentialsMap.put("userName", userName);
						credentialsMap.put("domainName", domainName);
						credentialsMap.put("pwd",pwd);
						// MAPITYPE is optional; when it is absent the stored MAPI_TYPE parameter
						// is left as it was.
						String mapiType = inputMap.get("MAPITYPE");
						if(mapiType != null){
							CommonUtil.setSymParameter("MAPI_TYPE",mapiType);
						}
						emplog(2,"Successfully populated the mapi_type and credentials...");
						
					}
					
				
				}
				else
				{
					// Level 4 in emplog logs at SEVERE but does not throw, so the method simply
					// returns.
					emplog(4,"The File erp_input.txt is not found");
				}
				
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		

		/**
		 * A missing file leaves installationtime unchanged. Load failures are printed, and the
		 * finally block closes the stream if it was opened.
		 */
		public void setinstallationtime()
		{
			FileInputStream fileInputStr = null;
			try{
				File input = new File("..\\logs\\customerInfo.txt");
				Properties installProp = new Properties();
				if(input.exists())
				{
					fileInputStr = new FileInputStream(input);
					installProp.load(fileInputStr);
					installationtime = installProp.getProperty("InstallationTime");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try {
					if (fileInputStr != null) {
						fileInputStr.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		/**
		 * Reads product.did from product.conf into the did field. Only a value containing ":" is
		 * inserted into SystemParams and triggers the cloud-user flag; a value without ":" stays
		 * in the field but is not stored. A missing file leaves did unchanged.
		 */
		public void populateDidInfo()
		{
			Persistence per= CommonUtil.getPersistence();
			try 
			{
				File input = new File("..\\conf\\product.conf");
		        Properties installProp = new Properties();
		        if(input.exists())
		        {
		        	FileInputStream didInputStr = new FileInputStream(input);
		        	try {
		        		installProp.load(didInputStr);
		        	} finally {
		        		// Closed before the property is read, so the stream is released even if
		        		// load throws.
		        		didInputStr.close();
		        	}
			        did = installProp.getProperty("product.did");
			        
			        if(did!=null && did.contains(":"))
			        {
				        DataObject systemParamsDataObject = CommonUtil.getPersistence().constructDataObject();
						Row r = new Row("SystemParams");
						r.set("PARAM_NAME", "DID_INFO");
						r.set("PARAM_VALUE", did);
						systemParamsDataObject.addRow(r);
				        per.add(systemParamsDataObject);
				        // The flag is "true" only when the trimmed value ends in ":2". Example:
				        // "abc:2 " gives "true", while "abc:1" gives "false".
				        populateL3CUser(String.valueOf(did.trim().endsWith(":2")));
			        }
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Inserts the flag as an encrypted string through the lite persistence; failures are
		 * printed and not passed on.
		 */
		private void populateL3CUser(String isL3CUser) 
		{
			Persistence persistence = CommonUtil.getPersistenceLite();
			try {
				DataObject systemParamsDataObject = persistence.constructDataObject();
				Row row = new Row("SystemParams");
				row.set("PARAM_NAME", "IS_LOG360_CLOUD_USER");
				row.set("PARAM_VALUE", CryptoUtil.encrypt(isL3CUser));
				systemParamsDataObject.addRow(row);
				
				persistence.add(systemParamsDataObject);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes one line into logs/build.log under the server.dir system property. The line holds
		 * the current timestamp, product version, build number and architecture, with the
		 * architecture defaulting to "32" when unknown. Errors are printed, not thrown, despite
		 * the throws clause.
		 */
		public void populateBuildLog()  throws Exception
		{
			PrintWriter buildLogHandle = null;
			try
			{
				String serverDir = System.getProperty("server.dir");
				File serverDirHandle = new File(serverDir+File.separator+"logs"+File.separator);
				if( ! serverDirHandle.exists() )
				{
					// mkdir makes only the last directory level, so server.dir itself must already
					// exist.
					serverDirHandle.mkdir();
				}
				String buildNumber = LicenseUtil.getBuildNumber();
				String productVersion = LicenseUtil.getProductVersion();
				String productArchitecture = CommonUtil.getProductArchitecture();
				if(productArchitecture == null)
				{
					productArchitecture = "32";		
				}
				Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
				
				// FileOutputStream opens without append, so each run overwrites the file and it
				// holds only the latest line. With auto-flush off, the line reaches disk when
				// close runs in finally.
				buildLogHandle = new PrintWriter(new FileOutputStream(new File(serverDir+File.separator+"logs"+File.separator+"build.log")), false);
				buildLogHandle.println(currentTimestamp.toString() + " :  Product Version - "+productVersion+" | Build Number - " + buildNumber+" | Product Architecture - "+productArchitecture);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				if (buildLogHandle != null)
				{
					buildLogHandle.close();
				}
			}
		}

		/**
		 * Inserts BASE_BUILD_NUMBER as a new SystemParams row with add, whereas populateBuildInfo
		 * below changes BUILD_NUMBER through updateSymParameter.
		 */
		public void populateBaseBuildInfo()
		{
			Persistence per= CommonUtil.getPersistence();
			try 
			{
				String buildNumber = LicenseUtil.getBuildNumber();
				DataObject systemParamsDataObject = CommonUtil.getPersistence().constructDataObject();
				Row r = new Row("SystemParams");
				r.set("PARAM_NAME", "BASE_BUILD_NUMBER");
				r.set("PARAM_VALUE", buildNumber);
				systemParamsDataObject.addRow(r);
		        per.add(systemParamsDataObject);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

		public void populateBuildInfo()
		{
			CommonUtil.getPersistence();
			try 
			{
				String buildNumber = LicenseUtil.getBuildNumber();
				CommonUtil.updateSymParameter("BUILD_NUMBER", buildNumber);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Stores "32" when the architecture cannot be determined, the same default that
		 * populateBuildLog writes.
		 */
		public void populateproductArchitecture()
		{
			
			CommonUtil.getPersistence();
			try 
			{
				String productArchitecture = CommonUtil.getProductArchitecture();
				if(productArchitecture == null)
				{
					productArchitecture = "32";		
				}
				
				CommonUtil.updateSymParameter("PRODUCT_ARCHITECTURE", productArchitecture);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}		

		/**
		 * Rebuilds assign a new map instead of changing this one, so its keys stay fixed for the
		 * caller. The ExchangeObjMaps values are shared with the shallow clones made by the
		 * partial rebuilds, though, and those rebuilds update them in place.
		 */
		public Map<Long, ExchangeObjMaps> getExchangeObjMaps() 
		{
			return orgExchangeObjsMap;
		}

		/**
		 * Returns null for an unknown organization, or before any of the set methods has run.
		 */
		public ExchangeObjMaps getExchangeObjMaps(Long orgId) 
		{
			return orgExchangeObjsMap.get(orgId);
		}
		
		/**
		 * Synchronized on the singleton, so default gatherings run one at a time and also hold off
		 * every other synchronized method here until they finish.
		 */
		public synchronized boolean invokeDefaultGathering(DefaultGathering dfUtilObj) throws Exception 
		{
			boolean status = false;
			status = dfUtilObj.defaultGathering();
			return status;
		}

		/**
		 * A full rebuild: each organization gets a new ExchangeObjMaps, and organizations no
		 * longer in the Organizations table drop out because the new map starts empty.
		 */
		public synchronized void setExchangeObjMaps() throws Exception 
		{
			emplog(1,"setExchangeObjMaps starts.");
			HashMap<Long, ExchangeObjMaps> tempObjMaps = new HashMap<Long, ExchangeObjMaps>();
			Persistence persistence = CommonUtil.getPersistence();
			DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
			Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
			while (rowIterator.hasNext())
			{
				Row orgRow = rowIterator.next();
				Long orgId = (Long) orgRow.get("ORG_ID");
				ExchangeObjMaps exchangeObjMaps = new ExchangeObjMaps();
				exchangeObjMaps.setExchangeObjMaps(orgId);
				tempObjMaps.put(orgId, exchangeObjMaps);
			}
			orgExchangeObjsMap = tempObjMaps;
			emplog(1,"setExchangeObjMaps ends.");
		}
		
		public synchronized void setExchangeAdminRouteMaps() throws Exception 
		{
			// Starts from a shallow clone, so existing entries, even for organizations deleted
			// from the table, are kept. Only the admin-route part is refreshed, in the existing
			// objects; an organization with no entry gets a new one.
			HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>) orgExchangeObjsMap.clone();
			Persistence persistence = CommonUtil.getPersistence();
			DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
			Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
			while (rowIterator.hasNext())
			{
				Row orgRow = rowIterator.next();
				Long orgId = (Long) orgRow.get("ORG_ID");
				ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
				if (exchangeObjMaps == null)
					exchangeObjMaps = new ExchangeObjMaps();
				exchangeObjMaps.setExchangeAdminRouteMaps(orgId);
				tempObjMaps.put(orgId, exchangeObjMaps);
			}
			orgExchangeObjsMap = tempObjMaps;
		}
		
		public synchronized void setExchangeServerStorageMaps() throws Exception 
		{
			// The same clone-and-swap as setExchangeAdminRouteMaps, but only the server-storage
			// part of each organization's maps is refreshed.
			HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>) orgExchangeObjsMap.clone();
			Persistence persistence = CommonUtil.getPersistence();
			DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
			Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
			while (rowIterator.hasNext())
			{
				Row orgRow = rowIterator.next();
				Long orgId = (Long) orgRow.get("ORG_ID");
				ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
				if (exchangeObjMaps == null)
					exchangeObjMaps = new ExchangeObjMaps();
				exchangeObjMaps.setExchangeServerStorageMaps(orgId);
				tempObjMaps.put(orgId, exchangeObjMaps);
			}
			orgExchangeObjsMap = tempObjMaps;
		}

		/**
		 * Clones, refreshes one organization's maps and publishes the result, calling
		 * ESUtils.clearESSelectorValue(0L) first on every call.
		 */
		public synchronized void setExchangeMaps(Long orgId) throws Exception 
		{
			HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>) orgExchangeObjsMap.clone();
			ESUtils.clearESSelectorValue(0L);
			ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
			if (exchangeObjMaps == null)
				exchangeObjMaps = new ExchangeObjMaps();
			exchangeObjMaps.setExchangeMaps(orgId);
			tempObjMaps.put(orgId, exchangeObjMaps);
			orgExchangeObjsMap = tempObjMaps;
		}

		/**
		 * Delegates per organization and relies on Java locks being reentrant. Each organization
		 * is published separately, so with 3 organizations there are 3 clones, 3 clears and 3
		 * swaps, and readers may see some organizations refreshed before the others.
		 */
		public synchronized void setExchangeMaps() throws Exception 
		{
			Persistence persistence = CommonUtil.getPersistence();
			DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
			Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
			while (rowIterator.hasNext())
			{
				Row orgRow = rowIterator.next();
				Long orgId = (Long) orgRow.get("ORG_ID");
				setExchangeMaps(orgId);
			}
		}

		/**
		 * Builds the entry only when it is absent; an existing entry is never refreshed here.
		 * removeOwaMap forces a rebuild on the next getOwaMap.
		 */
		public synchronized void setOwaMap(Long orgId) throws Exception 
		{
			ExchangeObjMaps exchangeObjMaps = orgOwaObjsMap.get(orgId);
			if (exchangeObjMaps == null) 
			{
				exchangeObjMaps = new ExchangeObjMaps();
				exchangeObjMaps.setOwaMap(orgId);
				orgOwaObjsMap.put(orgId, exchangeObjMaps);
			}
		}

		public synchronized ExchangeObjMaps getOwaMap(Long orgId) throws Exception 
		{
			ExchangeObjMaps exchangeObjMaps = orgOwaObjsMap.get(orgId);
			if (exchangeObjMaps == null) 
			{		
				setOwaMap(orgId);
			} 
			// Read again after setOwaMap so that the newly stored entry is returned rather than
			// the earlier null.
			return orgOwaObjsMap.get(orgId);
		}
		
		public synchronized void removeOwaMap(Long orgId) 
		{
			try 
			{
				// Removing an organization that is absent does nothing.
				orgOwaObjsMap.remove(orgId);	 
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Starts wrapper.exe through cmd "start /b", which does not wait for it. The flag is set
		 * right after the process is launched, so it records the attempt and not the result of the
		 * install.
		 */
		public static void installAsService() 
		{
			try 
			{
		
				ProcessBuilder processBuilder = new ProcessBuilder("cmd","/c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
				processBuilder.start();
				EmpUtil.getInstance().setNTServiceInstalledFlag(true);
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}

	    /**
	     * Adds a daily "Basic Mailbox Permission" schedule for every organization that has no
	     * ScheduleInfo row for that task. It runs nothing when there are no organizations, and any
	     * exception stops the loop for the organizations still left.
	     */
	    public void checkAndCreateNewTask()
	    {
	        logger.log(Level.INFO,"createNewTask Starts...");
	        try {
	            String taskName = "Basic Mailbox Permission";
	            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	            DataObject organizations = persistence.get("Organizations", (Criteria) null);
	            if(organizations.size("Organizations") > 0)
	            {
	                Hashtable scheduleTypeInputDaily = new Hashtable();
	                Hashtable gatheringTaskInput = new Hashtable();
	                gatheringTaskInput.put ("scheduleTypeChangedFlag", false);
	                gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
	                gatheringTaskInput.put("credentialsChangedFlag", false);
	                gatheringTaskInput.put("rangeDateType", "Yesterday");
	                gatheringTaskInput.put("dataSourceType", "");
	                gatheringTaskInput.put("dataSources", "");
	                // local time corresponding to midnight GMT
	                Date gmtTime = new Date(Date.UTC(0, 0, 0, 0, 0, 0));
	                SimpleDateFormat dateFormatLocal = new SimpleDateFormat("HH:mm");
	                dateFormatLocal.setTimeZone(TimeZone.getDefault());
	                // Example: with a default zone of UTC+05:30 this gives "05:30", so hr is 5 and
	                // min is 30.
	                String hrs = dateFormatLocal.format(gmtTime).toString();
	                int index = hrs.indexOf(":");
	                int hr = Integer.parseInt(hrs.substring(0,index));
	                int min = Integer.parseInt(hrs.substring(index+1));
	                scheduleTypeInputDaily.put("scheduleHours", "" +hr);
	                scheduleTypeInputDaily.put("scheduleMinutes", "" +(min+1));
	                scheduleTypeInputDaily.put("scheduleSeconds", new Integer(0));
	                scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	                scheduleTypeInputDaily.put("scheduleType", "Daily");
	                scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	                scheduleTypeInputDaily.put("isInitialTask", "true");
	                // Replaces the min+1 value put above, so the stored minute is min+2; in the
	                // example the schedule runs at 05:32.
	                scheduleTypeInputDaily.put("scheduleMinutes", "" +(min+2));
	                scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	                Iterator<Row> iterator = organizations.getRows("Organizations");
	                // Fetched once before the loop. It joins the scheduled tasks of this task name
	                // to their TaskEngine_Task and ScheduleInfo rows, and the per-organization
	                // check below searches this result in memory.
	                SelectQuery sq = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
	                sq.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
	                sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
	                sq.addSelectColumn(Column.getColumn("ScheduleInfo", "*"));
	                Join join1 = new Join("Scheduled_Task", "TaskEngine_Task", new String[] {
	                    "TASK_ID"
	                }, new String[] {
	                    "TASK_ID"
	                }, Join.INNER_JOIN);
	                Join join2 = new Join("Scheduled_Task", "ScheduleInfo", new String[] {
	                    "SCHEDULE_ID"
	                }, new String[] {
	                    "SCHEDULE_ID"
	                }, Join.INNER_JOIN);
	                sq.addJoin(join1);
	                sq.addJoin(join2);
	                sq.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
	                DataObject scheduleTask = persistence.get(sq);
	                while(iterator.hasNext()) 
	                {
	                    Row orgRow = iterator.next();
	                    Long organizationID = (Long) orgRow.get("ORG_ID");
	                    // skip organizations that already have this task scheduled
	                    if(scheduleTask != null && !scheduleTask.isEmpty())
	                    {
	                        Row scheduleInfo = scheduleTask.getRow("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "ORG_ID"), organizationID, QueryConstants.EQUAL));
	                        if(scheduleInfo != null)
	                            continue;
	                    }
	                    String organizationName = (String) orgRow.get("ORG_NAME");
	                    // Joins the two resource keys themselves, not translated text. For
	                    // organization "Sales" the schedule name becomes "Sales - " followed by
	                    // this string.
	                    String basicMailboxPermission = "erp.admin.taskScheduling.basic_mailbox_permission_task_name" + " - " + "erp.admin.taskScheduling.text_daily";
	                    ScheduleHandler.logger.log(Level.INFO,Thread.currentThread() + " createBasicMailboxPermissionGatheringSchedule Method Begin...");
	                    String scheduleName = organizationName + " - " + basicMailboxPermission;
	                    String scheduleDescription = basicMailboxPermission;
	                    Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	                    // The order matters: the schedule rows are written first, and the returned
	                    // row supplies the SCHEDULE_ID that the calendar rows need. Only then is
	                    // the task scheduled under the same scheduleName.
	                    Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInputDaily, gatheringTaskInput);
	                    ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInputDaily);
	                    DataObject taskInputDO = persistence.constructDataObject();
	                    Row taskInputRow = new Row("Task_Input");
	                    // The task runs on the pool registered as DefaultThreadPool.
	                    taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
	                    taskInputDO.addRow(taskInputRow);
	                    ScheduleHandler.logger.log(Level.INFO,Thread.currentThread() + " createBasicMailboxPermissionGatheringSchedule Method before schedule..." + taskInputDO);
	                    scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
	                    ScheduleHandler.logger.log(Level.INFO,Thread.currentThread() + " createBasicMailboxPermissionGatheringSchedule scheduler ..." + scheduler);
	                    ScheduleHandler.logger.log(Level.INFO,Thread.currentThread() + " createBasicMailboxPermissionGatheringSchedule Method End...");
	                    logger.log(Level.INFO,"created BasicPermissionTask for organization ==> " + organizationName);
	                }
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        logger.log(Level.INFO,"createNewTask Ends...");
	    }
	    
	    /**
	     * Finds every schedule of the "Distribution Group Permission" task together with its
	     * related rows. Each schedule with a non-empty data source type is copied under a new
	     * Schedule row, the old schedule is deleted, and the copy is added and scheduled again.
	     */
	    public void CopyAndCreateGroupPermissionTask()
	    {
	        logger.log(Level.INFO,"CopyAndCreateGroupPermissionTask Starts....");
	        try
	        {
	            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
	            String taskName = "Distribution Group Permission";
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
	            sq.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
	            sq.addSelectColumn(Column.getColumn("ScheduledTask_Retry", "*"));
	            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
	            sq.addSelectColumn(Column.getColumn("ScheduleInfo", "*"));
	            sq.addSelectColumn(Column.getColumn("Schedule", "*"));
	            sq.addSelectColumn(Column.getColumn("Calendar", "*"));
	            sq.addSelectColumn(Column.getColumn("DataSources", "*"));
	            Join join1 = new Join("Scheduled_Task", "TaskEngine_Task", new String[] {
	                "TASK_ID"
	            }, new String[] {
	                "TASK_ID"
	            }, Join.INNER_JOIN);
	            Join join2 = new Join("Scheduled_Task", "ScheduleInfo", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.INNER_JOIN);
	            Join join3 = new Join("ScheduleInfo", "Schedule", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.INNER_JOIN);
	            Join join4 = new Join("Schedule", "Calendar", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.INNER_JOIN);
	            // Task_Input is joined but none of its columns are selected. Like the other inner
	            // joins, it keeps only schedules that have such a row; the retry table is a left
	            // join, so it is optional.
	            Join join5 = new Join("Schedule", "Task_Input", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.INNER_JOIN);
	            Join join6 = new Join("Schedule", "DataSources", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.INNER_JOIN);
	            Join join7 = new Join("Schedule", "ScheduledTask_Retry", new String[] {
	                "SCHEDULE_ID"
	            }, new String[] {
	                "SCHEDULE_ID"
	            }, Join.LEFT_JOIN);
	            sq.addJoin(join1);
	            sq.addJoin(join2);
	            sq.addJoin(join3);
	            sq.addJoin(join4);
	            sq.addJoin(join5);
	            sq.addJoin(join6);
	            sq.addJoin(join7);
	            sq.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
	            DataObject scheduleTask = persistence.get(sq);
	            if(scheduleTask != null && !scheduleTask.isEmpty())
	            {
	                Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	                Iterator<Row> scheduleItr = scheduleTask.getRows("Schedule");
	                while(scheduleItr.hasNext())
	                {
	                    Row scheduleRow = scheduleItr.next();
	                    Long scheduleID = (Long)scheduleRow.get("SCHEDULE_ID");
	                    String scheduleName = (String)scheduleRow.get("SCHEDULE_NAME");
	                    String scheduleDescription = (String)scheduleRow.get("DESCRIPTION");
	                    Criteria c1 = new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
	                    Row dataSourceRow = scheduleTask.getRow("DataSources", c1);
	                    // The inner join to DataSources means that each fetched Schedule row has a
	                    // matching DataSources row here.
	                    String dataSourceType = (String)dataSourceRow.get("DATA_SOURCE_TYPE");
	                    // Schedules without a data source type are logged and left exactly as they
	                    // are.
	                    if(dataSourceType == null || dataSourceType.equalsIgnoreCase(""))
	                    {
	                        logger.log(Level.INFO,"CopyAndCreateGroupPermissionTask Going to skip the schedule scheduleName = " + scheduleName + ", scheduleDescription = " + scheduleDescription + ", scheduleID = " + scheduleID);
	                    } 
	                    else
	                    {
	                        // copy the schedule's rows under a new schedule, then replace the old one
	                        DataObject copyTask = CommonUtil.getPersistence().constructDataObject();
	                        // The Schedule row starts without the old id, and the child rows
	                        // copied below take whatever SCHEDULE_ID this new row holds.
	                        Row newScheduleRow = new Row("Schedule");
	                        newScheduleRow.set("SCHEDULE_NAME", scheduleName);
	                        newScheduleRow.set("DESCRIPTION", scheduleDescription);
	                        copyTask.addRow(newScheduleRow);
	                        // The child tables copied across. Task_Input is not copied; a new
	                        // Task_Input row is built below instead.
	                        String tableName[] = {
	                            "Scheduled_Task", "ScheduledTask_Retry", "ScheduleInfo", "Calendar", "DataSources"
	                        };
	                        for(String table : tableName)
	                        {
	                            Criteria c2 = new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
	                            for(Iterator it = scheduleTask.getRows(table, c2); it.hasNext();)
	                            {
	                                Row r = (Row)it.next();
	                                Row newRow = new Row(table);
	                                // Every column is copied as is, except SCHEDULE_ID, which is
	                                // pointed at the new Schedule row.
	                                for(String colName : r.getColumns())
	                                {
	                                    if(colName.equalsIgnoreCase("SCHEDULE_ID"))
	                                        newRow.set(colName, newScheduleRow.get("SCHEDULE_ID"));
	                                    else
	                                        newRow.set(colName, r.get(colName));
	                                }

	                                copyTask.addRow(newRow);
	                            }
	                        }
	                        DataObject taskInputDO = CommonUtil.getPersistence().constructDataObject();
	                        Row taskInputRow = new Row("Task_Input");
	                        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
	                        taskInputDO.addRow(taskInputRow);
	                        // The old schedule is deleted before the copy is added, so when
	                        // scheduleTask runs only the copy carries this schedule name.
	                        ScheduleHandler.deleteSchedule(scheduleID);
	                        CommonUtil.getPersistence().add(copyTask);
	                        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
	                        logger.log(Level.INFO,"CopyAndCreateGroupPermissionTask Going to recreate the schedule scheduleName = " + scheduleName + ", scheduleDescription = " + scheduleDescription + ", old scheduleID = " + scheduleID + ", new scheduleID =" + newScheduleRow.get("SCHEDULE_ID"));
	                    }
	                }

	                CommonUtil.getPersistence().update(scheduleTask);
	            }
	        }
	        catch(Exception e)
	        {
	            // Any failure is logged with its stack trace and ends the loop; schedules already
	            // rebuilt before the failure stay rebuilt.
	            logger.log(Level.INFO,"Exception in CopyAndCreateGroupPermissionTask ", e);
	        }
	        logger.log(Level.INFO,"CopyAndCreateGroupPermissionTask Ends....");
	    }
	}
