/*
 * Holds process-wide ERP server state in one eagerly created singleton: per-organization
 * ExchangeObjMaps caches, lazily built OWA maps, an Exchange server version map, credentials
 * parsed from an install input file, and the install time and DID values. It also offers logging
 * helpers that route numbered levels to three named loggers. Startup routines read files through
 * paths relative to the working directory and write SystemParams values through Persistence and
 * CommonUtil. The bulk map rebuilds run under the instance lock and publish their result by
 * swapping the orgExchangeObjsMap reference, while plain getters read that field without locking.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmpUtil 
{
	/**
	 * Created at class load; with the private constructor, getInstance hands every caller this
	 * same object, so all instance state below is shared process-wide.
	 */
	private static EmpUtil  util = new EmpUtil();
	// OrgID - ExchangeObjMaps
	private HashMap<Long, ExchangeObjMaps> orgExchangeObjsMap = new HashMap<Long, ExchangeObjMaps>();
	/**
	 * Keyed by organization ID like orgExchangeObjsMap but filled one organization at a time by
	 * setOwaMap, so the bulk rebuilds below never touch it.
	 */
	private HashMap<Long, ExchangeObjMaps> orgOwaObjsMap = new HashMap<Long, ExchangeObjMaps>();
	/**
	 * Exchange server name to version; setServerMap with a name already present replaces its
	 * version.
	 */
	private Map<String, String> serverMap = new HashMap<String, String>();
	/**
	 * Filled by setERPInput under the keys userName, domainName and pwd; after clearCredentialMap
	 * the field is null and getCredMap returns null.
	 */
	private Map<String, String> credentialsMap = new HashMap<String, String>();
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static Logger erplogger = Logger.getLogger("ERPLogger");
	private static Logger dbquerylogger = Logger.getLogger("DBQueryLogger");
	/**
	 * Both statics start as empty strings and keep that value until setinstallationtime or setdid
	 * assign them; either may then become null if the source lacks the value.
	 */
	private static String installationtime = new String();
	private static String did = new String();
	public static boolean isCachedPersistence = true; 
	private EmpUtil() {
		
	}
	
	/**
	 * Set to true by installAsService once the wrapper launch command has been issued.
	 */
	private boolean isNTServiceInstalled = false;
	/**
	 * Task instance ID to server name, touched only through the two synchronized methods below.
	 */
	private Map<Long,  String> serverInstanceIdNameMap = new HashMap<Long,String>();
	
	public static EmpUtil getInstance(){
		return util;
	}
	
	public void setServerMap(String exchServerName,String exchServerVersion){
		serverMap.put(exchServerName, exchServerVersion);
	}
	
	public Map<String, String> getServerMap() {
		return serverMap;
	}
	
	public boolean getNTServiceInstalledFlag() {
		return this.isNTServiceInstalled;
	}
	
	public void setNTServiceInstalledFlag(boolean flag) throws Exception {
		this.isNTServiceInstalled = flag;
	}

    public static String getinstallationtime() {
        return installationtime;
    }

    /**
     * Prefers the DID_INFO system parameter; when that is null, populateDidInfo reassigns did from
     * customerInfo.txt and stores it as a DID_INFO SystemParams row.
     */
    public void setdid()
    {
        did = CommonUtil.getSymParameter("DID_INFO");
        if(did == null) {
            populateDidInfo();
        }
    }

    public static String getdid() {
        return did;
    }
	
	public synchronized void setServerInstanceIdNameMap(Long taskInstanceId, String serverName) {

		serverInstanceIdNameMap.put(taskInstanceId, serverName);

	}
	
	/**
	 * Removes the given task's entry, then returns the live map itself rather than a copy, so a
	 * caller iterating it outside this lock can see later puts from other threads.
	 */
	public synchronized Map<Long,String> getServerInstanceIdNameMap(Long taskInstanceId) {

		serverInstanceIdNameMap.remove(taskInstanceId);

		return serverInstanceIdNameMap;
	}
	
	/**
	 * For SEVERE the message is treated as a resource bundle key; the looked-up text is logged and
	 * then thrown, so a SEVERE call never returns normally, and a missing key makes getString
	 * throw MissingResourceException first. Other levels log the message text as given.
	 */
	public static void log(Level logLevel,String logMessage) throws Exception{
		if(logLevel == Level.SEVERE) {
			ResourceBundle bundle = ResourceBundleMgr.getInstance().getBundle();
			logMessage = bundle.getString(logMessage);
			logger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId() +" : "+ logMessage);
			throw new Exception(logMessage);
		}
		logger.log(logLevel,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
	}

	// 1 = FINE, 2 = INFO, 3 = WARNING, 4 = SEVERE (message is a resource key and an exception is thrown)
	public static void log(int logLevel,String logMessage) throws Exception{
		// Any level other than 1 to 4 logs nothing and returns.
		if(logLevel == 1) {
			logger.log(Level.FINE,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
		}
		else if(logLevel == 2) {
			logger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
		}
		else if(logLevel == 3) {
			logger.log(Level.WARNING,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
		}
		else if(logLevel == 4) {
			ResourceBundle bundle = ResourceBundleMgr.getInstance().getBundle();
			logMessage = bundle.getString(logMessage);
			logger.log(Level.SEVERE,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
			throw new Exception(logMessage);
		}		
	}
	
	/**
	 * Uses the same 1 to 4 numbering as log(int, String), but writes to ERPLogger, logs level 4
	 * text as given without a bundle lookup, and never throws on purpose.
	 */
	public static void emplog(int logLevel,String logMessage) {
		
		Level lev = null;
		
		if(logLevel == 1) {
			lev = Level.FINE;
		}
		else if(logLevel == 2) {
			lev = Level.INFO;
		}
		else if(logLevel == 3) {
			lev = Level.WARNING;
		}
		else if(logLevel == 4) {
			lev = Level.SEVERE;
		}
		
		erplogger.log(lev,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
	}
	
	/**
	 * Same level mapping as emplog, routed to DBQueryLogger for database query messages.
	 */
	public static void dbLog(int logLevel,String logMessage) {
		
		Level lev = null;
		
		if(logLevel == 1) {
			lev = Level.FINE;
		}
		else if(logLevel == 2) {
			lev = Level.INFO;
		}
		else if(logLevel == 3) {
			lev = Level.WARNING;
		}
		else if(logLevel == 4) {
			lev = Level.SEVERE;
		}
		
		dbquerylogger.log(lev,"Thread ID: "+Thread.currentThread().getId() +" : "+logMessage);
	}
	
	public Map<String, String> getCredMap(){
		return credentialsMap;
	}
	
	public void clearCredentialMap() {
		credentialsMap = null;
	}
	
	/**
	 * Reads key=value lines from the install input file, splits the "User Name" value into domain
	 * and user, stores them with the password in credentialsMap, and records MAPITYPE as a system
	 * parameter when present.
	 */
	public void setERPInput() {
	
        emplog(2,"Populating the mapi_type and credentials given by the user during product installation...");
        try
        {
        	HashMap<String, String> inputMap;
            // Relative path with Windows separators, resolved against the process working
            // directory.
            File inputFile = new File("..\\conf\\erp_input.txt");
            emplog(2,"Checking whether the erp_input.txt file exists...");
            String userName;
            String domainName;
            String pwd;
            String mapiType;
            String userNameString;
            if(inputFile.exists()) {
            	emplog(2,"erp_input file exists...");
                FileReader inputfile = new FileReader(inputFile);
                BufferedReader bufReader = new BufferedReader(inputfile);
                inputMap = new HashMap<String, String>();
                try {
                
                for(String input = bufReader.readLine(); input != null; input = bufReader.readLine())
                {
                	// Only the first two "="-separated tokens are kept, so a value containing "="
                	// is cut at it; a blank line or one without "=" makes nextToken throw, which
                	// ends the whole method through the outer catch.
                	StringTokenizer inputLine = new StringTokenizer(input, "=", false);
                    inputMap.put(inputLine.nextToken(), inputLine.nextToken());
                }
                } finally {
                    bufReader.close();
                }
                
                if(!inputMap.isEmpty())
                {
                	// If the "User Name" key is absent this is null and indexOf throws
                	// NullPointerException, caught below, so no credentials are stored.
                	userNameString = inputMap.get("User Name");
                	emplog(1,userNameString);
                	// Expected form: DOMAIN\\user
                    int index = userNameString.indexOf("\\");
                    userName = "";
                    domainName = "";
                    if(index != -1)
                    {
                        userName = userNameString.substring(index + 1);
                        domainName = userNameString.substring(0, index);
                    }
                    // Null when the file has no Password line; HashMap accepts the null and stores
                    // it as is.
                    pwd = inputMap.get("Password");
                    emplog(1,userName);
                    emplog(1,domainName);
                    credentialsMap.put("userName",userName);
                    credentialsMap.put("domainName",domainName);
                    credentialsMap.put("pwd",pwd);
                    
                    mapiType = inputMap.get("MAPITYPE");
                    if(mapiType != null)
                    	CommonUtil.setSymParameter("MAPI_TYPE",mapiType);
                    
                    emplog(2,"Successfully populated the mapi_type and credentials...");
                }
            }
            else
            {
                // Level 4 through emplog logs at SEVERE but does not throw, so a missing file only
                // produces a log entry.
                emplog(4,"The File erp_input.txt is not found");
            }
            
        }
        catch(Exception e)
        {
        	// Any failure is printed and swallowed; credentials put before the failure stay in the
        	// map.
        	e.printStackTrace();
        }
    }
	
	/**
	 * Loads customerInfo.txt as a Properties file; installationtime becomes the InstallationTime
	 * property, which is null if the file exists without that key, and keeps its old value if the
	 * file is missing.
	 */
	public void setinstallationtime()
    {
        FileInputStream fileInputStr = null;
        try
        {
            File input = new File("..\\logs\\customerInfo.txt");
            Properties installProp = new Properties();
            if(input.exists())
            {
                String installtime = "";
                fileInputStr = new FileInputStream(input);
                installProp.load(fileInputStr);
                installtime = installProp.getProperty("InstallationTime");
                installationtime = installtime;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	try {
	        	if( fileInputStr != null ) {
	        		fileInputStr.close();
	        	}
        	}catch (IOException e) {
				e.printStackTrace();
			}
        }
    }
	
	/**
	 * Reads the did property from customerInfo.txt and, when present, inserts it as a new DID_INFO
	 * row in SystemParams.
	 */
	public void populateDidInfo()
    {
        Persistence per = CommonUtil.getPersistence();
        try
        {
            File input = new File("..\\logs\\customerInfo.txt");
            Properties installProp = new Properties();
            if(input.exists())
            {
                FileInputStream didInputStr = new FileInputStream(input);
                try {
                    installProp.load(didInputStr);
                } finally {
                    didInputStr.close();
                }
                // Assigns the static field directly, so a file without a did key leaves getdid
                // returning null and adds no row.
                did = installProp.getProperty("did");
                if(did != null)
                {
                    DataObject systemParamsDataObject = CommonUtil.getPersistence().constructDataObject();
                    Row r = new Row("SystemParams");
                    r.set("PARAM_NAME", "DID_INFO");
                    r.set("PARAM_VALUE", did);
                    systemParamsDataObject.addRow(r);
                    // Inserts through the Persistence obtained at the top of the method; the
                    // DataObject was built from a separate getPersistence call.
                    per.add(systemParamsDataObject);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Writes one timestamped line with product version, build number and architecture to
	 * logs/build.log under the server.dir system property; if that property is unset, string
	 * concatenation yields a path starting with "null".
	 */
	public void populateBuildLog() throws Exception {
		
		PrintWriter buildLogHandle = null;
		
		try {
			String serverDir = System.getProperty("server.dir");
			
			File serverDirHandle = new File(serverDir + File.separator + "logs" + File.separator);
			if(!serverDirHandle.exists()) {
				// mkdir creates only the last directory, so this succeeds only when server.dir
				// itself exists.
				serverDirHandle.mkdir();
			}
			
			String buildNumber = LicenseUtil.getBuildNumber();
			String productVersion = LicenseUtil.getProductVersion();
			
			String productArchitecture = CommonUtil.getProductArchitecture();
			if(productArchitecture == null)
			{
				// Defaults to "32" when CommonUtil reports no architecture;
				// populateproductArchitecture applies the same default.
				productArchitecture = "32";
			}
			
			Timestamp currentTimestamp = new  Timestamp(System.currentTimeMillis());
			
			// The stream opens without append, so each call overwrites build.log and the file
			// holds only the latest line.
			buildLogHandle = new PrintWriter(new FileOutputStream(new File(serverDir + File.separator + "logs" + File.separator + "build.log")), false);
			buildLogHandle.println((currentTimestamp).toString() + " :  Product Version - " + productVersion + " | Build Number - " + buildNumber + " | Product Architecture - " + productArchitecture);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(buildLogHandle != null){
				buildLogHandle.close();
			}
		}
	}
	
	/**
	 * Inserts a new BASE_BUILD_NUMBER row via Persistence.add, whereas populateBuildInfo writes
	 * BUILD_NUMBER through updateSymParameter.
	 */
	public void populateBaseBuildInfo()
    {
        Persistence per = CommonUtil.getPersistence();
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
        catch(Exception e)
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
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	public void populateproductArchitecture()
    {
        CommonUtil.getPersistence();
        try
        {
            // The value is stored under PRODUCT_ARCHITECTURE after the same null-to-"32" default
            // used for build.log.
            String productArchitecture = CommonUtil.getProductArchitecture();
            if(productArchitecture == null)
            {
            	productArchitecture = "32";
            }
            CommonUtil.updateSymParameter("PRODUCT_ARCHITECTURE", productArchitecture);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Returns the current map reference; each rebuild assigns a new map to the field, so a caller
	 * holding an earlier reference keeps that older snapshot.
	 */
	public  Map<Long, ExchangeObjMaps> getExchangeObjMaps(){
		
		return orgExchangeObjsMap;
	}
	
	/**
	 * Unsynchronized read; returns null for an unknown organization or before any rebuild has run.
	 */
	public  ExchangeObjMaps  getExchangeObjMaps(Long orgId){
		
		return orgExchangeObjsMap.get(orgId);
	}
	
	/**
	 * Holds the singleton's lock while gathering, so a gathering run and the synchronized map
	 * rebuilds never overlap.
	 */
	public synchronized boolean invokeDefaultGathering(DefaultGathering dfUtilObj) throws Exception{
		boolean status = dfUtilObj.defaultGathering();
		return status;
	}
	
	/**
	 * Builds a fresh ExchangeObjMaps for every row in Organizations and then swaps the whole map
	 * in, so organizations deleted from the table drop out and unlocked readers see either the old
	 * map or the new one, never a partial one.
	 */
	public synchronized void setExchangeObjMaps()throws Exception{
		emplog(1, "setExchangeObjMaps starts.");
		HashMap<Long, ExchangeObjMaps> tempObjMaps = new HashMap<Long, ExchangeObjMaps>();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
		Iterator rowIterator = orgDataObj.getRows("Organizations");
		while (rowIterator.hasNext()) {
        	Row orgRow = (Row) rowIterator.next();
        	Long orgId =  (Long)orgRow.get("ORG_ID");
			ExchangeObjMaps exchangeObjMaps = new ExchangeObjMaps();
			exchangeObjMaps.setExchangeObjMaps(orgId);
			tempObjMaps.put(orgId, exchangeObjMaps);
		}
		orgExchangeObjsMap = tempObjMaps;
		emplog(1, "setExchangeObjMaps ends.");
	}
	
	public synchronized void setExchangeAdminRouteMaps()throws Exception{
		
		// A shallow clone: existing ExchangeObjMaps objects are shared with the old map and
		// updated in place, and organizations no longer in the table keep their entries; only
		// unseen organizations get a new object.
		HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>)orgExchangeObjsMap.clone();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
		Iterator rowIterator = orgDataObj.getRows("Organizations");
		while (rowIterator.hasNext()) {
        	Row orgRow = (Row) rowIterator.next();
        	Long orgId =  (Long)orgRow.get("ORG_ID");
        	ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
        	if(exchangeObjMaps == null){
        		exchangeObjMaps = new ExchangeObjMaps();
        	}
			exchangeObjMaps.setExchangeAdminRouteMaps(orgId);
			tempObjMaps.put(orgId, exchangeObjMaps);
		}
		orgExchangeObjsMap = tempObjMaps;
	}

	public synchronized void setExchangeServerStorageMaps()throws Exception{
		
		// Same clone, update per organization, then swap pattern as setExchangeAdminRouteMaps,
		// refreshing only the server storage part of each organization's maps.
		HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>)orgExchangeObjsMap.clone();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
		Iterator rowIterator = orgDataObj.getRows("Organizations");
		while (rowIterator.hasNext()) {
        	Row orgRow = (Row) rowIterator.next();
        	Long orgId =  (Long)orgRow.get("ORG_ID");
        	ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
        	if(exchangeObjMaps == null){
        		exchangeObjMaps = new ExchangeObjMaps();
        	}
			exchangeObjMaps.setExchangeServerStorageMaps(orgId);
			tempObjMaps.put(orgId, exchangeObjMaps);
		}
		orgExchangeObjsMap = tempObjMaps;
	}
	
	
	public synchronized void setExchangeMaps()throws Exception{
		
		// Same pattern again, refreshing the general Exchange maps part for each organization
		// found in Organizations.
		HashMap<Long, ExchangeObjMaps> tempObjMaps = (HashMap<Long, ExchangeObjMaps>)orgExchangeObjsMap.clone();
		Persistence persistence = CommonUtil.getPersistence();
		DataObject orgDataObj = persistence.get("Organizations", (Criteria) null);
		Iterator rowIterator = orgDataObj.getRows("Organizations");
		while (rowIterator.hasNext()) {
        	Row orgRow = (Row) rowIterator.next();
        	Long orgId =  (Long)orgRow.get("ORG_ID");
        	ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
        	if(exchangeObjMaps == null){
        		exchangeObjMaps = new ExchangeObjMaps();
        	}
			exchangeObjMaps.setExchangeMaps(orgId);
			tempObjMaps.put(orgId, exchangeObjMaps);
		}
		orgExchangeObjsMap = tempObjMaps;
	}
	/**
	 * Builds the OWA map only the first time an organization is seen; later calls do nothing until
	 * removeOwaMap drops the entry.
	 */
	public synchronized void setOwaMap(Long orgId) throws Exception{
		ExchangeObjMaps exchangeObjMaps = orgOwaObjsMap.get(orgId);
		if(exchangeObjMaps == null){
			exchangeObjMaps = new ExchangeObjMaps();
			exchangeObjMaps.setOwaMap(orgId);
			orgOwaObjsMap.put(orgId, exchangeObjMaps);
		}
	}
	
	public synchronized ExchangeObjMaps getOwaMap(Long orgId){
		return orgOwaObjsMap.get(orgId);
	}
	public synchronized void removeOwaMap(Long orgId) 
	{
		try{
			orgOwaObjsMap.remove(orgId);		
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Launches the service wrapper in the background through cmd with a path relative to the
	 * working directory; exec returns without waiting, so the flag records that the launch
	 * started, not that installation succeeded, and a failed launch leaves it unchanged.
	 */
	public static void installAsService() {
		
		try {
			Runtime.getRuntime().exec("cmd /c start /b wrapper.exe -i ..\\conf\\wrapper.conf");
			EmpUtil.getInstance().setNTServiceInstalledFlag(true);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
