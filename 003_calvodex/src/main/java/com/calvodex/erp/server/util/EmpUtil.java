/*
 * Holds process-wide state in a single eagerly created instance: server versions, credentials
 * parsed from an install input file, an installation time and did read from a properties file, and
 * a per-organization cache of ExchangeObjMaps. The static logging helpers prefix each message with
 * the thread ID and send it to one of three named loggers; the SEVERE paths of log translate a
 * resource-bundle key and then throw. The build methods write build.log and SystemParams values
 * through CommonUtil. The setExchange* methods rebuild the organization cache under the instance
 * lock and then publish it by swapping one volatile reference.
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

public class EmpUtil {
	/**
	 * Returned by getInstance; every instance field below is therefore shared by all callers.
	 */
	private static EmpUtil util = new EmpUtil();
		/**
		 * Maps organization ID to its ExchangeObjMaps. The setters fill a new or cloned map and
		 * then assign this reference; volatile makes the new reference visible to the
		 * unsynchronized getExchangeObjMaps readers.
		 */
		private volatile HashMap<Long,ExchangeObjMaps> orgExchangeObjsMap= new HashMap<Long,ExchangeObjMaps>();
	/**
	 * Keyed by the legacyExchDN passed to setServerMap; a second put for the same key replaces the
	 * stored version.
	 */
	private Map<String,String> serverMap = new HashMap<String, String>();
	/**
	 * Filled by setERPInput under the keys userName, domainName and pwd.
	 */
	private Map<String,String> credentialsMap = new HashMap<String, String>();
	private static Logger logger = Logger.getLogger("GatheringLogger");
    private static Logger erplogger = Logger.getLogger("ERPLogger");
    private static Logger dbquerylogger = Logger.getLogger("DBQueryLogger");
    /**
     * Static and empty until setinstallationtime reads a value; getinstallationtime returns
     * whatever is current.
     */
    private static String installationtime = new String();
    /**
     * Static, so the value set by setdid or populateDidInfo is what getdid returns.
     */
    private static String did = new String(); 
    public static boolean isCachedPersistence = true;
    private boolean isNTServiceInstalled = false;
    
	private EmpUtil(){} 
	
	public static EmpUtil getInstance(){
		return util;
	}
	
	public void setServerMap(String legacyExchDN,String version){
		serverMap.put(legacyExchDN, version);
	}
	
	public Map<String, String> getServerMap(){
		return serverMap;
	}
	
	public boolean getNTServiceInstalledFlag(){
		return isNTServiceInstalled;
	}
	
	public void setNTServiceInstalledFlag(boolean serviceInstalledFlag) throws Exception{
		this.isNTServiceInstalled = serviceInstalledFlag;
	}
	
	public static String getinstallationtime(){
		return installationtime;
	}
	
	/**
	 * Prefers the DID_INFO value already stored as a system parameter. Only when that lookup
	 * returns null does it call populateDidInfo, which reads the file and stores the value so that
	 * a later call finds it here.
	 */
	public void setdid(){
    	did = CommonUtil.getSymParameter("DID_INFO");
		if(did == null){    		
    		this.populateDidInfo();
    	}
	}
	
	public static String getdid(){
		return did;
	}
	
	/**
	 * For SEVERE the message is a resource-bundle key: it is replaced by the bundle text, logged,
	 * then thrown as an Exception, so a SEVERE call never returns normally. A key missing from the
	 * bundle makes getString throw instead. Other levels log the text as given.
	 */
	public static void log(Level level, String message) throws Exception{
		if(level == Level.SEVERE){
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			message = resourceBundle.getString(message);
			logger.log(Level.SEVERE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
			throw new Exception(message);
		}else{
			logger.log(level, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}
	}
	
	/**
	 * Maps the number to a level: 1 is FINE, 2 INFO and 3 WARNING. 4 behaves like SEVERE above,
	 * with the bundle lookup, the log and the throw. Any other number logs nothing.
	 */
	public static void log(int level, String message) throws Exception{
		if(level==1){
			logger.log(Level.FINE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);	
		}else if(level==2){
			logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}else if(level==3){
			logger.log(Level.WARNING, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}else if(level==4){
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
			message = resourceBundle.getString(message);
			logger.log(Level.SEVERE, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
			throw new Exception(message);
		}
	}
	
	 /**
	  * Uses the same 1 to 4 mapping as log(int, String) but writes to the ERP logger, with no
	  * bundle lookup and no exception at level 4.
	  */
	 public static void emplog(int level, String message) {
			Level lev= null;
			if(level==1){
				lev = Level.FINE;
			}else if(level==2){
				lev = Level.INFO;
			}else if(level==3){
				lev = Level.WARNING;
			}else if(level==4){
				lev = Level.SEVERE;
			}
			erplogger.log(lev, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}

		/**
		 * Uses the same mapping again and writes to the database query logger.
		 */
		public static void dbLog(int level, String message) {
			Level lev= null;
			if(level==1){
				lev = Level.FINE;
			}else if(level==2){
				lev = Level.INFO;
			}else if(level==3){
				lev = Level.WARNING;
			}else if(level==4){
				lev = Level.SEVERE;
			}
			dbquerylogger.log(lev, "Thread ID: "+Thread.currentThread().getId()+" : "+message);
		}
		public Map<String,String> getCredMap(){
			return credentialsMap;
		}
		
		public void clearCredentialMap() {
			credentialsMap=null;
		}
		
		
		/**
		 * Reads erp_input.txt from the conf directory next to the working directory into inputMap,
		 * one key=value pair per line, then copies the credentials and the MAPI type out of it.
		 * Any exception is printed and swallowed, so a missing or malformed file leaves
		 * credentialsMap unchanged.
		 */
		public void setERPInput(){
			emplog(2, "Populating the mapi_type and credentials given by the user during product installation...");
			
			try {
				File inputFile = new File("..\\conf\\erp_input.txt");
				emplog(2, "Checking whether the erp_input.txt file exists...");
				if(inputFile.exists())
				{
					emplog(2,"erp_input file exists...");
					FileReader inputfile = new FileReader(inputFile);
					BufferedReader bufReader = new BufferedReader(inputfile);
					HashMap<String,String> inputMap = new HashMap<String,String>();
					try {
					String input = bufReader.readLine();
					while(input!=null){
						// The delimiter is not returned as a token, so the first two tokens are
						// the key and the value.
						StringTokenizer inputLine = new StringTokenizer(input, "=", false);
						inputMap.put(inputLine.nextToken(), inputLine.nextToken());
						input = bufReader.readLine();
					}
					} finally {
						bufReader.close();
					}

					// An existing but empty file gives an empty map, and no credentials are
					// stored.
					if (!inputMap.isEmpty()) {

						String userNameString = inputMap.get("User Name");
						
						emplog(1,userNameString);
						
						int backSlashindex = userNameString.indexOf("\\");
						
						String userName = userNameString;				
						String domainName="";
						
						if(backSlashindex!=-1){
							userName = userNameString.substring(backSlashindex+1);
							domainName = userNameString.substring(0,backSlashindex);
						}
						
						String pwd = inputMap.get("Password");
				
						emplog(1,userName);
						emplog(1,domainName);
						
						credentialsMap.put("userName", userName);
						credentialsMap.put("domainName", domainName);
						credentialsMap.put("pwd", pwd);
						
						String mapiType = inputMap.get("MAPITYPE");
						
						
						// MAPI_TYPE is written only when the file gives one; otherwise any stored
						// value is kept.
						if(mapiType!=null){
							CommonUtil.setSymParameter("MAPI_TYPE", mapiType);
						}
						
						emplog(2, "Successfully populated the mapi_type and credentials...");
					}
				}else{
					emplog(4, "The File erp_input.txt is not found");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Loads customerInfo.txt from the logs directory as a Properties file and takes
		 * InstallationTime. If the file is absent the field keeps its previous value; if the key
		 * is absent the field becomes null.
		 */
		public void setinstallationtime(){      
			FileInputStream fileInputStr = null;
	        try {
	            	File input = new File("..\\logs\\customerInfo.txt");
	                Properties installProp = new Properties();
	                if(input.exists()) {
	                	fileInputStr=new FileInputStream(input);
	                    installProp.load(fileInputStr);                
	                    installationtime = installProp.getProperty("InstallationTime");
	                }

	        } catch(Exception e){
	        	e.printStackTrace();
	        } finally{
	        	if(fileInputStr!=null){
	        		try{
	        			fileInputStr.close();
	        		}catch(IOException e){
	        			e.printStackTrace();
	        		}
	        	}
	        }      
	    }
	    
	    /**
	     * Reads the did property from the same customerInfo.txt and, when it is present, inserts
	     * it as a DID_INFO row in SystemParams. This goes through add, so a new row is inserted
	     * rather than an existing one updated. Exceptions are printed and swallowed, and did keeps
	     * whatever was read.
	     */
	    public void populateDidInfo() {
	    	
	    	Persistence per = CommonUtil.getPersistence();
	    	
	        try {
	        	
	        	File input = new File("..\\logs\\customerInfo.txt");
	            Properties installProp = new Properties();
	            if(input.exists()) {
	                FileInputStream didInputStr = new FileInputStream(input);
	                try {
	                	installProp.load(didInputStr);
	                } finally {
	                	didInputStr.close();
	                }
	                did = installProp.getProperty("did");
	                
		            if(did!=null) {
		            	
		            	DataObject systemParamsDataObject = CommonUtil.getPersistence()
		                        .constructDataObject();
		            	Row r = new Row("SystemParams");
		                r.set("PARAM_NAME","DID_INFO");
		                r.set("PARAM_VALUE",did);
		                systemParamsDataObject.addRow(r);
		                per.add(systemParamsDataObject);
		            }
	            }
	            

	        } catch(Exception e){
	        	e.printStackTrace();
	        } 
	    }
	    
	    
	    
	    /**
	     * Writes one line to build.log under the server.dir logs directory, holding the timestamp,
	     * product version, build number and architecture. FileOutputStream without append
	     * truncates the file, so build.log holds only the latest line. Failures inside the try are
	     * printed, not thrown.
	     */
	    public void populateBuildLog() throws Exception
		{
			PrintWriter buildLogHandle = null;
			try
			{
				String serverDir = System.getProperty("server.dir");
				File serverDirHandle = new File(serverDir+File.separator+"logs"+File.separator);
				// mkdir creates only the last directory level, so server.dir itself must already
				// exist.
				if(!serverDirHandle.exists())
				{
					serverDirHandle.mkdir();
				}
				String buildNumber = LicenseUtil.getBuildNumber();
				String productVersion = LicenseUtil.getProductVersion();
				String productArchitecture = CommonUtil.getProductArchitecture();
				// A null architecture is recorded as 32; populateproductArchitecture applies the
				// same default.
				if(productArchitecture == null)
				{
					productArchitecture = "32";
				}
				
				Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
				buildLogHandle = new PrintWriter(new FileOutputStream(new File(serverDir+File.separator+"logs"+File.separator+"build.log")),false);
				buildLogHandle.println(currentTimestamp.toString()+" :  Product Version - "+productVersion+" | Build Number - "+buildNumber+" | Product Architecture - "+productArchitecture);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
					
			}
			finally
			{
				if(buildLogHandle != null)
				{
					buildLogHandle.close();
				}
			}
		}
	    
	    
	    
	    /**
	     * Inserts the current build number as a BASE_BUILD_NUMBER row through add, whereas
	     * populateBuildInfo writes BUILD_NUMBER through updateSymParameter.
	     */
	    public void populateBaseBuildInfo() {
	    	
	    	Persistence per = CommonUtil.getPersistence();
	        try {
	            	String buildNumber = LicenseUtil.getBuildNumber();
	            	
	            	DataObject systemParamsDataObject = CommonUtil.getPersistence()
	                        .constructDataObject();
	            	Row r = new Row("SystemParams");
	                r.set("PARAM_NAME","BASE_BUILD_NUMBER");
	                r.set("PARAM_VALUE",buildNumber);
	                systemParamsDataObject.addRow(r);
	                per.add(systemParamsDataObject);
	        } catch(Exception e){
		        e.printStackTrace();
		    }   
	    }
	    
	    
	    
	    
	    public void populateBuildInfo(){
	    	CommonUtil.getPersistence();
	        try {

		    	 String buildNumber = LicenseUtil.getBuildNumber();
		    	 CommonUtil.updateSymParameter("BUILD_NUMBER", buildNumber);
	        } catch(Exception e){
		        e.printStackTrace();
		    }
	    }
	    
	    public void populateproductArchitecture(){
	    	CommonUtil.getPersistence();
	        try {

		    	 String productArchitecture = CommonUtil.getProductArchitecture();		    	 
		    	 if(productArchitecture == null) {
		    		 productArchitecture = "32";  
		    	 }
		    	 CommonUtil.updateSymParameter("PRODUCT_ARCHITECTURE", productArchitecture);
	        } catch(Exception e){
		        e.printStackTrace();
		    }
	    }
   
	    public Map<Long,ExchangeObjMaps> getExchangeObjMaps(){
 		   return this.orgExchangeObjsMap;
	   }
	   
	    
	    public ExchangeObjMaps getExchangeObjMaps(Long orgId){
	    	  ExchangeObjMaps exchangeObjMaps = this.orgExchangeObjsMap.get(orgId);
	    	  return exchangeObjMaps;
	    }
	    
	     
	    /**
	     * Synchronized on the same instance as the setExchange* methods, so a default gathering
	     * run and a rebuild of the organization maps never overlap.
	     */
	    public synchronized boolean invokeDefaultGathering(DefaultGathering dfUtilObj) throws Exception{
		    boolean status = dfUtilObj.defaultGathering();
		    return status;
	   }
	   
	   /**
	    * Builds a fresh map with one newly initialized ExchangeObjMaps for each Organizations row,
	    * then replaces the published map. Organizations no longer in the table drop out, and an
	    * empty table gives an empty map.
	    */
	   public synchronized void setExchangeObjMaps() throws Exception{
		   emplog(1, "setExchangeObjMaps starts.");
		   HashMap<Long, ExchangeObjMaps> tempObjMaps = new HashMap<Long, ExchangeObjMaps>();
		   Persistence persistence = CommonUtil.getPersistence();
		   DataObject orgDataObj = persistence.get("Organizations",(Criteria) null);
		   Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
		   
		   while(rowIterator.hasNext()){
			   Row orgRow = rowIterator.next(); 
			   Long orgId = (Long) orgRow.get("ORG_ID");
			   ExchangeObjMaps exchangeObjMaps = new ExchangeObjMaps();
			   exchangeObjMaps.setExchangeObjMaps(orgId);
			   tempObjMaps.put(orgId, exchangeObjMaps);
		   }
		   // Assigning only the finished map means readers see either the whole old map or the
		   // whole new one, never a partly filled map.
		   orgExchangeObjsMap = tempObjMaps;
		   emplog(1, "setExchangeObjMaps ends.");
	   }
	   
	   /**
	    * Starts from a clone of the current map, so entries for organizations that have left the
	    * table are kept. It creates an entry for any organization not yet present, then refreshes
	    * that organization's admin and route data.
	    */
	   public synchronized void setExchangeAdminRouteMaps() throws Exception{
		   // HashMap.clone is shallow, so existing ExchangeObjMaps objects are shared with the
		   // published map and are updated in place before the swap. Only the set of keys is
		   // isolated.
		   HashMap<Long, ExchangeObjMaps> tempObjMaps = ((HashMap)orgExchangeObjsMap.clone());
		   Persistence persistence = CommonUtil.getPersistence();
		   DataObject orgDataObj = persistence.get("Organizations",(Criteria) null);
		   Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
		   
		   while(rowIterator.hasNext()){
			   Row orgRow = rowIterator.next(); 
			   Long orgId = (Long) orgRow.get("ORG_ID");
			   
			   ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
			   if(exchangeObjMaps==null){
				   exchangeObjMaps = new ExchangeObjMaps();
			   }
			   exchangeObjMaps.setExchangeAdminRouteMaps(orgId);
			   tempObjMaps.put(orgId, exchangeObjMaps);
		   }
		   orgExchangeObjsMap = tempObjMaps;
	   }
	   
	   /**
	    * Uses the same clone, refresh and swap pattern as setExchangeAdminRouteMaps, refreshing
	    * server and storage data for each organization.
	    */
	   public synchronized void setExchangeServerStorageMaps() throws Exception{
		   HashMap<Long, ExchangeObjMaps> tempObjMaps = ((HashMap)orgExchangeObjsMap.clone());
		   Persistence persistence = CommonUtil.getPersistence();
		   DataObject orgDataObj = persistence.get("Organizations",(Criteria) null);
		   Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
		   
		   while(rowIterator.hasNext()){
			   Row orgRow = rowIterator.next(); 
			   Long orgId = (Long) orgRow.get("ORG_ID");
			   ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
			   if(exchangeObjMaps==null){
				   exchangeObjMaps = new ExchangeObjMaps();
			   }
			   exchangeObjMaps.setExchangeServerStorageMaps(orgId);
			   tempObjMaps.put(orgId, exchangeObjMaps);
		   }
		   orgExchangeObjsMap = tempObjMaps;
	   }
	   
	   /**
	    * Uses the same pattern again, calling setExchangeMaps on each organization's entry.
	    */
	   public synchronized void setExchangeMaps() throws Exception{
		   HashMap<Long, ExchangeObjMaps> tempObjMaps = ((HashMap)orgExchangeObjsMap.clone());
		   Persistence persistence = CommonUtil.getPersistence();
		   DataObject orgDataObj = persistence.get("Organizations",(Criteria) null);
		   Iterator<Row> rowIterator = orgDataObj.getRows("Organizations");
		   
		   while(rowIterator.hasNext()){
			   Row orgRow = rowIterator.next();
			   Long orgId = (Long) orgRow.get("ORG_ID");
			   
			   ExchangeObjMaps exchangeObjMaps = tempObjMaps.get(orgId);
			   if(exchangeObjMaps==null){
				   exchangeObjMaps = new ExchangeObjMaps();
			   }
			   exchangeObjMaps.setExchangeMaps(orgId);
			   tempObjMaps.put(orgId, exchangeObjMaps);
		   }
		   orgExchangeObjsMap = tempObjMaps;
	   }
}
