package com.calvodex.erp.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class CommonUtil
{
    private static Persistence persistence=null;
    private static ReadOnlyPersistence cachedPersistence=null;
    private static Persistence persistenceLite=null;
    private static final Preferences userRoot = Preferences.userRoot();
    private static final Preferences systemRoot = Preferences.systemRoot();
    private static Class userClass = null;
    private static Method windowsRegOpenKey=null;
    private static Method windowsRegCloseKey=null;
    /**
     * This static state is shared by getFileElement, setFileElement and writeToFile.
     */
    static String fileName = null;
	static Element rootElement = null;
    /**
     * This is public and mutable, so any caller can change the separator for every user of this
     * class.
     */
    public static String delimiter = "\t";
	private static Logger logger = Logger.getLogger("ERPLogger");
    private static String[] specialChars  = new String[]{" ","~","!","@","#","$","%", "^","&","*","(",")","-","+","=",
			"{","}", "|", "[", "]" ,"'","\\", ":" ,"?" ,">" , "<" ,",", "." ,"/","'",";","`"};

    
    public static Persistence getPersistence()
    {
        // The lookup is cached after the first success. A failure returns null and leaves the
        // field null, so the next call tries again.
        if(persistence!=null)
        {
            return persistence;
        }
        try
        {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
            return persistence;
        }
        catch(Exception me)
        {
            me.printStackTrace();
            return null;
        }
    }
    
    public static Persistence getPersistenceLite()
    {
        if(persistenceLite!=null)
        {
            return persistenceLite;
        }
        
        try
        {
            persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
            return persistenceLite;
        }
        catch(Exception me)
        {
            me.printStackTrace();
            return null;
        }
    }  
    
    public static ReadOnlyPersistence getCachedPersistence()
    {
        if(cachedPersistence!=null)
        {
            return cachedPersistence;
        }
        
        try
        {
            cachedPersistence =(ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
            return cachedPersistence;
        }
        catch(Exception me)
        {
            me.printStackTrace();
            return null;
        }
    }

    
   /**
    * This method formats the dates to be displayed in various forms.
    * This method implements timezone settings.
    * @param value Date value
    * @param dateFormat Format to be set
    * @param timeZone "GMT" or any other value for the default timezone
    */
   public static String formatDate(Timestamp value, String dateFormat, String timeZone) {
       String formattedDate = "";
       try {
           // A null value or a null timeZone fails inside the try, so the method returns an empty
           // string.
           if(timeZone.equals("GMT"))
           {
               // Adding " GMT" makes the parser read the stored wall-clock fields as GMT, and the
               // output is formatted in GMT. The printed time therefore matches the stored fields,
               // whatever the server zone is.
               String input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value)+" GMT";
               String dateFormat1 = "yyyy-MM-dd HH:mm:ss.SSS z";
               Date date = new SimpleDateFormat(dateFormat1).parse(input);
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
               simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
               formattedDate = simpleDateFormat.format(date);
           }
           else
           {
               // In this branch the instant is formatted in the JVM default zone, with no GMT
               // re-interpretation.
               long time = value.getTime();
               Date date = new Date(time);
               SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
               formattedDate = simpleDateFormat.format(date);
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return formattedDate;
   }
   
   /**
    * This method is to search for date pattern like '2011-11-18 12:00:48' in the alert message. 
    * If found then check the timeZone settings and display date in appropriate timeZone settings.
    * @param message alert message
    * @param userTimeZone timeZone setting
    */
   public static String formatAlertMessage (String message, String userTimeZone)
   {
     String finalValue = "";
     Pattern pattern = Pattern.compile("\\d{4}\\-\\d{2}\\-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}");
     Matcher matcher = pattern.matcher(message);
     String format = TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat();
     // The match must have the form yyyy-MM-dd HH:mm:ss, which Timestamp.valueOf accepts, for
     // example "2011-11-18 12:00:48".
     if(matcher.find())
     {
         int start = matcher.start();
         int end = matcher.end();
         
         String dateTime = message.substring(start, end);
         String formattedDate = formatDateAlerts (Timestamp.valueOf(dateTime), format, userTimeZone);
         // Only the first date in the message is parsed, but replaceAll swaps every copy of that
         // exact text. A second, different date is left in its stored form. The matched text holds
         // only digits, '-', ' ' and ':', so it works as a literal regex.
         finalValue = message.replaceAll(dateTime, formattedDate);
     }
     else
     {
         finalValue = message;
     }
     
     return finalValue;
   }
   
   /**
    * This method formats the dates to be displayed in various forms.
    * This method implements timezone settings for alerts.
    * @param value Date value
    * @param dateFormat Format to be set
    * @param timeZone "GMT" or any other value for the default timezone
    */
   public static String formatDateAlerts(Timestamp value, String dateFormat, String timeZone) {
       String formattedDate = "";
       try {
           // The stored value is always read as GMT. It is then shown in GMT or in the server's
           // default zone. For example, 12:00:48 read as GMT shows as 17:30:48 on a +05:30 server.
           String input = value.toString()+" GMT";
           String dateFormat1 = "yyyy-MM-dd HH:mm:ss.S z";
           Date date = new SimpleDateFormat(dateFormat1).parse(input);
           SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
           if(timeZone.equals("GMT"))
           {
               simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
           }
           else
           {
               simpleDateFormat.setTimeZone(TimeZone.getDefault());
           }
           formattedDate = simpleDateFormat.format(date);
       } catch (Exception e) {
           e.printStackTrace();
       }
       return formattedDate;
   }

   /**
    * This method gets the current TimeZone of the server
    * @return String containing the TimeZone of the Server
    */
    public static String getLocalTimeZone(){
       SimpleDateFormat sdf = new SimpleDateFormat("Z");
       StringBuffer timeZone=new StringBuffer(sdf.format(Calendar.getInstance().getTime())); 
       // The "Z" pattern gives "+0530". The colon goes two characters from the end, which makes
       // "+05:30".
       timeZone.insert(timeZone.length()-2,":");
       return timeZone.toString();
    }
     
 /**
  * This method gets the getTimeZone value from TimeZone class
  * @return String containing the TimeZone value
 */
 public static String getTimeZone(){
  TimeZone timeZone = TimeZone.getDefault();
  // The short name follows daylight time at the current moment, so the same zone can return a
  // different name in summer and in winter.
  String tZone = timeZone.getDisplayName(timeZone.inDaylightTime( new Date() ), TimeZone.SHORT );
   return tZone;
 }
   
    
    /**
     * This method is used to obtain the encrypted form of a given string.
     * This calls AuthUtil's method.
     * @param normalString String to be encrypted.
     * @return encryptedString
     */
    public static String getEncryptedString(String normalString){
        return AuthUtil.encryptString(normalString);
    }
    
    /**
     * This method is used to obtain the decrypted form of a given string.
     * This calls AuthUtil's method.
     * @param encryptedString String to be decrypted.
     * @return decryptedString
     */
    public static String getDecryptedString(String encryptedString){
    	// Returns null when decryption throws.
    	String normalString=null;
		try {
			normalString = AuthUtil.decryptString(encryptedString);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return normalString;
    }
    
    /**
	 * This method is used to check whether given service is installed or not.
	 * 
	 * @param serviceName
	 * @return boolean isServiceInstalled
	 */
	public static boolean isNTServiceInstalled(String serviceName) {
		try {
			// This uses the private registry methods of the JVM's Windows preferences class
			// through reflection. On any other platform, or when those methods are missing, an
			// exception is thrown and the method returns false.
			userClass = userRoot.getClass();
			windowsRegOpenKey = userClass.getDeclaredMethod("WindowsRegOpenKey",
					new Class[] { Integer.TYPE, byte[].class, Integer.TYPE });
			windowsRegOpenKey.setAccessible(true);
			windowsRegCloseKey = userClass.getDeclaredMethod("WindowsRegCloseKey",
					new Class[] { Integer.TYPE });
			windowsRegCloseKey.setAccessible(true);
			
			String ENGINE_SERVICE = "SYSTEM\\CurrentControlSet\\Services\\";
			ENGINE_SERVICE += serviceName;
			// The registry call expects a zero-terminated byte array. Each char is cast to a
			// single byte, so only chars below 256 keep their value.
			byte [] registryKey = new byte[ENGINE_SERVICE.length()+1];
			
			for(int i=0; i<ENGINE_SERVICE.length(); i++) {
				registryKey[i] = (byte)ENGINE_SERVICE.charAt(i);
			}
			registryKey[ENGINE_SERVICE.length()] = 0;
			
			// HKEY_LOCAL_MACHINE, opened with read access
			int[] result = (int[]) windowsRegOpenKey.invoke(
					   systemRoot,
					   new Object[] {new Integer(0x80000002),
                        registryKey,
					                 new Integer(131097)});
			// result[0] is the key handle and result[1] is the error code. A code of 0 means the
			// service key exists.
			int error_code = result[1];				
			windowsRegCloseKey.invoke(systemRoot,new Object[] {new Integer(result[0])});
			if (error_code != 0) {
				return false;
			} else {
				return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
	 * This method is responsible for returning the parameter value of the given parameter name. 
	 * This is among our own parameters
	 * 
	 * @return String parameter value
	 */
    public static String getSymParameter(java.lang.String paramKey) {
        try {
            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemParams", "PARAM_NAME"), paramKey, 0, false);
            DataObject dataObject = getPersistence().get("SystemParams", criteria);
            // Null means either that the row is missing or that the read failed. If several rows
            // match, the first one is used.
            if(dataObject.isEmpty()){
                return null;
            }
            Row row = dataObject.getFirstRow("SystemParams");
            java.lang.String paramValue = (String) row.get("PARAM_VALUE");
            return paramValue;
        } catch (Exception ex) {
            com.calvodex.erp.server.util.EmpUtil.emplog(3, "Caught exception while retrieving Parameter:"+paramKey+" from DB."+ ex);
            return null;
        }
	}        
    
    /**
	 * This method is for setting the parameter value of the given parameter name, if it exists
	 * 
	 * @return void
	 */
    public static void setSymParameter(java.lang.String paramKey, String value) {
        try {
            Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("SystemParams", "PARAM_NAME"), paramKey, 0, false);
            DataObject dataObject = getPersistence().get("SystemParams", criteria);
            // This only updates a row that already exists. Use updateSymParameter when the row may
            // need to be created.
            if(!dataObject.isEmpty()){
            Row row = dataObject.getFirstRow("SystemParams");
            row.set("PARAM_VALUE", value);
            dataObject.updateRow(row);
            getPersistence().update(dataObject);
            }
            else
            	EmpUtil.emplog(3, "The parameter "+paramKey+" is not found");
        } catch (Exception ex) {
        	EmpUtil.emplog(3, "Caught exception while changing Parameter:"+paramKey+" in DB."+ ex);
        }
	}
    
    
    /**
     * This method is used to insert/update System Parameters.
     * @param paramName NAME of the parameter
     * @param paramValue VALUE of the parameter
     */
    public static void updateSymParameter(String paramName, String paramValue) {
    	try{
            Column col = new Column("SystemParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramName, 0, false);
            DataObject symParamDO = CommonUtil.getPersistence().get("SystemParams", criteria);
            // An empty result leads to an insert, and an existing row leads to an update. Errors
            // are printed and never thrown.
            if(symParamDO.isEmpty()){
                Row symParamRow = new Row("SystemParams");
                symParamRow.set("PARAM_NAME", paramName);
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().add(symParamDO);
                System.out.println("Parameter added in DB:- param name: "+paramName+"  param value: "+paramValue); 
            }else{
                Row symParamRow = symParamDO.getFirstRow("SystemParams");
                symParamRow.set("PARAM_VALUE", paramValue);
                symParamDO.updateRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
                System.out.println("Parameter updated in DB:- param name: "+paramName+"  param value: "+paramValue);
            }
        }
        catch(Exception ex){
        	System.out.println("Caught exception while updating Parameter:"+paramName+" in DB. "+ex);
        }
	} 


	
	 /**
	  * This is to get serviceName corresponding to the given loginName
	 *  
	 * @param loginName
	 * @return serviceName
	 * @throws Exception
	 */
	public static String getServiceName(String loginName) throws Exception
    {
        try {
            ArrayList<String> tables = new ArrayList<String>();
            tables.add("AaaLogin");
            tables.add("AaaUser");
            tables.add("AaaAccount");
            tables.add("AaaService");
            // QueryConstructor joins the four tables, starting from the login name.
            SelectQuery query =QueryConstructor.get(tables, new Criteria(new Column("AaaLogin","NAME"), loginName,0,false));
            DataObject dataObject = getPersistence().get(query);
            String serviceName = (String)dataObject.getFirstValue("AaaService", "NAME");
            return serviceName;
        } catch (Exception e) {
           System.out.println("Exception while getting serviceName for loginName: "+loginName + e);
           // The rethrown exception carries only a fixed message. The cause is printed to stdout
           // and not chained.
           throw new Exception("Exception while getting serviceName");
        }
    }

    /**
     * This method is to fetch Logging level details from the system parameters
     * @throws Exception 
     */
    public static String getCurrentLogLevel() throws Exception {
        String level = null;
        try{
            level = getSymParameter("LogLevel");
            // getSymParameter also returns null when the read fails, so a failed read likewise
            // writes the NORMAL default.
            if(level == null){
                level = "NORMAL";
                updateSymParameter("LogLevel", level);
            }
            return level;
        }catch(Exception ex){
            System.out.println("Caught exception while getting current log level. "+ex);
            throw ex;
        }
    }
   
    /**
     * This method is to fetch Usage Stats details from the system parameters
     * @throws Exception 
     */
    public static String getCurrentUsageStats() throws Exception {
        String usageStats = null;
        try{
            usageStats = getSymParameter("UsageStats");
            // The missing value is filled with ENABLE and stored, so the next call reads it from
            // the DB.
            if(usageStats == null){
                usageStats = "ENABLE";
                updateSymParameter("UsageStats", usageStats);
            }
            return usageStats;
        }catch(Exception ex){
            throw ex;
        }
    }
   
    /**
     * This method is to change the Log level in the logging.xml file and in the DB
     * @throws Exception 
     */
    public static void changeLogLevel(String level) throws Exception{
    	if (level == null) {
			return;
		}
		
		try{
            // Loggers in memory are changed first, then the DB value, then logging.xml. An unknown
            // level fails in Level.parse, so nothing is stored in that case.
            setLogLevel(level);
            String dblevel = getSymParameter("LogLevel");
            if(dblevel != null && dblevel.equalsIgnoreCase(level))
                logger.log(Level.INFO, "Both DB Loglevel and input Loglevel are same");
            else
                updateSymParameter("LogLevel", level);
            logger.log(Level.INFO, "Finished updating the LogLevel in DB");
            logger.log(Level.INFO, "Starts setting the FileLogLevel");
            setFileLogLevel(level);
            logger.log(Level.INFO, "Finished setting the FileLogLevel");
        }catch(Exception ex){
           logger.log(Level.WARNING,"Caught exception while changing log level to: "+level ,ex);
           throw ex;
        }
    }

   /**
    * This method is to change the usage stats status in the DB
    * @throws Exception 
    */
    public static void changeUsageStats(String stats) throws Exception{
    	if (stats == null) {
			return;
		}
		
		try{
            updateSymParameter("UsageStats", stats);
            // Any string is stored, ignoring case. Only DISABLE and ENABLE change the tracking
            // state, and other values are saved without toggling it.
            if(stats.equalsIgnoreCase("DISABLE"))
            {
            	METrack.disable();
            }
            else if(stats.equalsIgnoreCase("ENABLE"))
            {
            	METrack.enable();
            }

            logger.log(Level.INFO, "Finished setting the Usage Stats");
        }catch(Exception ex){
           logger.log(Level.WARNING,"Caught exception while changing usage stats to: "+stats, ex);
           throw ex;
        }
    }  
    
    
    /**
	 * This method is responsible for setting the default level Logger
	 * @param level
	 */
	private static void setLogLevel(String level) {
		java.util.logging.Level l;
		logger.log(Level.INFO, "Input loglevel string: "+level);
		if (level == null) {
			return;
		}
				
		// NORMAL maps to INFO and DEBUG maps to ALL. Any other string goes straight to
		// Level.parse, which accepts standard level names or integer values and throws on anything
		// else.
		if(level.equalsIgnoreCase("NORMAL")){
			level = "INFO";
		}else if(level.equalsIgnoreCase("DEBUG")){
			level = "ALL";
		}
		
		ArrayList<String> loggerNames = new ArrayList<String>();
		loggerNames.add("GatheringLogger");
		loggerNames.add("ERPLogger");
		loggerNames.add("O365Logger");
		loggerNames.add("ADSLogger");
		loggerNames.add("ADSLayoutLogger");
		loggerNames.add("ADSDBSyncLogger");
            loggerNames.add("NativeLogger");
		loggerNames.add("ReportLogger");
		logger.log(Level.INFO, "LoggerNames are: "+loggerNames);
		if (loggerNames != null && level != null) {
			l = Level.parse(level); 
			int lsize = loggerNames.size();
			for (int j=0;j<lsize;j++) {
				String loggerName = loggerNames.get(j);
				LoggerUtil.setLoggerLevel(loggerName,l,true);
			} 
		}
	}
	
	/**
	 * This method is responsible for setting the default File level Logger
	 * @param level
	 */
	private static void setFileLogLevel(String level){
		logger.log(Level.INFO, "Input loglevel string: "+level);
		if(level == null){
            return;
        }
        if(level.equalsIgnoreCase("NORMAL")){
            level = "INFO";
        }else if(level.equalsIgnoreCase("DEBUG")){
			level = "ALL";
        }
        // This path is relative to the working directory and uses Windows separators.
        String loggerFile = new String("..\\conf\\logging.xml") ;
		// getFileElement stores the path and root element in static fields, and setFileElement
		// reads them. The two calls must stay in this order, and concurrent calls share the same
		// state.
		getFileElement (loggerFile);
		if(rootElement != null){
			setFileElement (level);
		}
	
	}

	/**
	 * Parses the given xml file and keeps its path and root element.
	 * @param filePath
	 */
	private static void getFileElement(String filePath){
		logger.log(Level.INFO, "getFileElement starts");
		try{
			fileName = filePath;
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // External entities are turned off, so parsing never fetches outside content.
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        File logFile = new File(filePath);
	        Document document = factory.newDocumentBuilder().parse(logFile);
	        rootElement = document.getDocumentElement();
			logger.log(Level.INFO," Element Name:"+rootElement.getTagName());
		}catch(Exception e){
			System.out.println(" Error reading/parsing file "+filePath);
			rootElement = null;
		}
		logger.log(Level.INFO, "getFileElement finished");
	}
	
	/**
	 * Sets the logger_level attribute of the matching Logger elements and writes the file back.
	 * @param level
	 */
	private static void setFileElement(String level){
		// Only these two loggers are changed in the file, while setLogLevel changes eight loggers
		// in memory. Names are matched against the "loggername" attribute, ignoring case.
		String[] loggerNames = {"GatheringLogger","ERPLogger"};
		boolean result = false;
		logger.log(Level.INFO, "setFileElement starts with level"+level+"for loggerNames"+loggerNames[0]+loggerNames[1]);
		NodeList ndlist =  rootElement.getElementsByTagName("Logger");
		logger.log(Level.INFO, "NodeList \t:"+ndlist);
		logger.log(Level.INFO, "NodeList length  :"+ndlist.getLength());
		Node nd=null;
		for(int k=0; k < ndlist.getLength(); k++) {
			nd = (Node)ndlist.item(k);
			logger.log(Level.INFO, "NodeName    :"+nd.getNodeName());
			String loggerName  = ((Element)nd).getAttribute("loggername");
			logger.log(Level.INFO, "loggerName  :"+loggerName);
			String loggerLevel = ((Element)nd).getAttribute("logger_level");
			logger.log(Level.INFO, "loggerLevel :"+loggerLevel);
			for(int i=0;i<loggerNames.length;i++){
				if(loggerName.equalsIgnoreCase(loggerNames[i])){
				logger.log(Level.INFO, "LoggerName Matched:");
				((Element)nd).setAttribute("logger_level", level);
				logger.log(Level.INFO, "AfterSet loggerLevel  :"+((Element)nd).getAttribute("logger_level"));
				result = true;
				}
			}
		}
		logger.log(Level.INFO, "setFileElements finished");
			// The file is rewritten only when at least one Logger element matched.
			if(result){
				writeToFile();
			}
	}
	
	/**
	 * Writes the root element back to the parsed file.
	 */
	private static void writeToFile(){
		try{
			   TransformerFactory fac= TransformerFactory.newInstance(); 
			   Transformer trans= fac.newTransformer();
			   trans.setOutputProperty(OutputKeys.INDENT, "yes");
			   DOMSource domSource = new DOMSource(rootElement);
			   // The whole file is overwritten with the re-indented DOM.
			   FileWriter writer = new FileWriter(new File(fileName));
			   try {
				   StreamResult streamResult = new StreamResult(writer);
				   trans.transform(domSource, streamResult);
				   writer.flush();
			   } finally {
				   writer.close();
			   }
			   
		   }catch(Exception ex) {
			   System.err.println("Exception while writing file "+ex);
			   ex.printStackTrace();
		   }
	}

    /**
     * This method inserts spaces into the given string so that no part between spaces
     * is longer than the given size.
     * Ex:
     * Input - test string (size = 5)
     * Output- test strin g
     * @param s
     * @param size
     * @return String
     */
     public static String getSplitString(String s, int size){
		StringBuffer buf = new StringBuffer();
		int len = s.length();
		int l = 0;
		String str;
		int index;
		// size must be positive. With 0, len never shrinks. Worked through for "test string" and
		// size 5: the first window "test " is cut after its space, the second window "strin" has
		// no space and gets one added, and the rest "g" is appended, giving "test strin g".
		while(len>size){
			str = s.substring(l,l+size);
			index = str.indexOf(" ");
			if(index == -1){
				buf.append(str+" ");
				len -= size;
				l+=size;
			}
			else{
			// The cut falls after the first space in the window, not the last, so a chunk can be
			// much shorter than size.
			buf.append(str.substring(0,index+1));
			len -= index+1;
			l += index+1;
			}
		}
		buf.append(s.substring(l));
		return buf.toString();
	}
     
     /**
      * This method is responsible for proper formatting of the given string which contains any one of special chars given in the escapeChars String[].
      * @param String the string to be escaped
      * @param escapeChars String[] containing the special chars
      * @return String the escaped string 
      */
     public static String escapeString(String string, String[] escapeChars){
             String escapedString= string;
             
             // Each entry is used as a regex, so entries must either match themselves literally or
             // arrive already escaped. If the backslash entry comes after others, the backslashes
             // they added are doubled too.
             for(String s : escapeChars)
             {
                 if(escapedString.contains(s))
                 {
                     if(s.equalsIgnoreCase("\\"))
                     {
                         escapedString = escapedString.replaceAll("\\\\", "\\\\\\\\");
                     }
                     else
                     {
                         escapedString = escapedString.replaceAll(s, "\\\\"+s);               	
                     }
                 }
             }
            return escapedString;
    } 
     
     
     
    /**
     * Inserts or updates the collected time of the given task for the given org.
     * @param taskName
     * @param orgId
     * @param time
     * @throws Exception
     */
	 public static synchronized void setTaskCollectedTime(String taskName,long orgId,Timestamp time) throws Exception {

		 try {
			 Persistence per = getPersistence();
			 Criteria c = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0,false);
			 c = c.and(new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0));
			 // The method is synchronized so that, within this JVM, reading the row and then
			 // adding or updating it for one TASK_NAME and ORG_ID pair cannot interleave. Without
			 // that, two rows could be inserted.
			 DataObject dao = per.get("TaskCollectedTime", c);
			 Row rw = dao.getRow("TaskCollectedTime");

			 if (rw == null) {
				 DataObject writableDao = new WritableDataObject();
				 rw = new Row("TaskCollectedTime");
				 rw.set("TASK_NAME", taskName);
				 rw.set("TASK_COLLECTED_TIME", time);
				 rw.set("ORG_ID", orgId);
				 writableDao.addRow(rw);
				 per.add(writableDao);
			 } else {
				 rw.set("TASK_NAME", taskName);
				 rw.set("TASK_COLLECTED_TIME", time);
				 rw.set("ORG_ID", orgId);
				 dao.updateRow(rw);
				 per.update(dao);
			 }
		 } catch(Exception e) {
			 logger.log(Level.INFO,"Exception in setTaskCollectedTime for taskName: "+taskName+" orgId: "+orgId+" time: "+time);
			 e.printStackTrace();
			 throw e;
		 }
	 }

    /**
     * This method will ONLY be used for EXECUTING the 'update' type of SQL statements.
     * @param query String
     * @return int update count
     * @throws Exception
     */
	public static int executeUpdate( String query) throws Exception
    {
		int count=0;
        Connection conn = null;
        Statement stmt = null;
        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            count = stmt.executeUpdate(query);
        }
        catch(Exception e){
            throw e;
        }
        finally
        {
            DBUtil.safeClose(stmt,conn);
        }
        return count;
    }

    /**
     * This method will ONLY be used for EXECUTING the 'select' type of SQL statements.
     * @param String the sql statement
     * @return Hashtable the result
     * @throws Exception
     */
	public static Hashtable executeQuery(String checkStr) throws Exception{
	    // A null query gives null rather than the map, so callers must handle both.
	    if(checkStr == null)
	    {
	    	return null;
	    }
		
		Connection conn = null;
		ResultSet rs= null;
		Statement stmt = null;
		
		// The returned map always has the "header", "headerTableName" and "tabular" keys.
		// "tabular" holds one Vector of strings per row, in column order.
		Hashtable returnHash = new Hashtable();
		
		Vector dataVector = new Vector();
		Vector headerVector = new Vector();
		Vector headerTableNameVector = new Vector();
		returnHash.put("header", headerVector);
		returnHash.put("headerTableName", headerTableNameVector);
		returnHash.put("tabular", dataVector);
	
		int rowCount = 500;
		try
		{
		    conn = RelationalAPI.getInstance().getConnection();
		    stmt = conn.createStatement();
		  	rs = stmt.executeQuery(checkStr);
			ResultSetMetaData rsMetaData = rs.getMetaData();
		  	int columnCount = rsMetaData.getColumnCount();
		  	boolean[] isPasswordField = new boolean[columnCount];
		
		  	for(int i =1; i <= columnCount; i++)
		  	{
		  		String header = rsMetaData.getColumnLabel(i).trim();
		  		headerVector.addElement(header);
		  		// A column is masked when its label equals "password", ignoring case. The match is
		  		// on the label, so a column aliased to another name is shown as it is.
		  		isPasswordField[i-1] = (header).equalsIgnoreCase("password");
		  		String headerTableName = rsMetaData.getTableName(i).trim();
		  		headerTableNameVector.addElement(headerTableName);
		  	}
			
		  	
		  	int rowsReturned = 0;
		  	while (rs.next()) 
		  	{
		  		// The check runs before each row is added, and it uses "greater than", so up to
		  		// 501 rows are collected and the error is raised when the 502nd row is read. The
		  		// message text still says 500.
		  		if(rowsReturned > rowCount)
		  		{
		  			throw new Exception("Number of rows exceeds "+rowCount+". Please use limit to ensure that no more than "+rowCount+" rows are returned");
		  		}
		  		Vector tempVect = new Vector();
		  		for (int ii = 1; ii <= columnCount; ii++)
				{
		  			if (isPasswordField[ii-1])
					{
		  				tempVect.addElement("********");
					}
					else
					{
						String str = rs.getString(ii);
						tempVect.addElement(str);							
					}
				}
		  		dataVector.addElement(tempVect);
		  		rowsReturned++;
		  	}
		} catch(Exception ee) {
			// On failure the same map comes back, holding the rows already read and an
			// "errorMessage" entry. Callers must look for that key, because no exception reaches
			// them.
			returnHash.put("errorMessage", ee.getMessage());
			ee.printStackTrace();
			return returnHash;
		} finally {
			DBUtil.safeClose(rs,stmt,conn);
		}
		return returnHash;
    }

	/**
	 * Each listed character becomes "_". For example, "a b.c" becomes "a_b_c".
	 */
	public static String specialCharactersHandler(String string){
		String escapedString= string;
		for(String s : specialChars) {
			if(escapedString.contains(s)){
				escapedString = escapedString.replace(s, "_");
			}
		}
		return escapedString;
	}


	/**
	 * This method is to convert the given string with the special characters set to get a proper
	 * script, treatable by the java scripting engine
	 * @param str
	 * @return escaped string
	 */
	public static String scriptEscape(String str)
	{
		if(str == null){
			return null;
		}
		// The backslash is handled first. If it came later, the backslashes added for other
		// entries would be doubled again.
		String[] chars = new String[]{"\\","\"","'","\n","\r"};
		String ret = str;
		for(String s : chars)
		{
			if(ret.contains(s))
			{
				if(s.equalsIgnoreCase("\\"))
				{
					ret = ret.replaceAll("\\\\", "\\\\\\\\");
				}
				else if(s.equalsIgnoreCase("\n"))
				{
					// Newlines are dropped entirely, while a carriage return becomes the two
					// characters \ and r.
					ret = ret.replaceAll(s, "");
				}	
				else if(s.equalsIgnoreCase("\r"))
				{
					ret = ret.replaceAll(s, "\\\\r");
				}
				else
				{
					ret = ret.replaceAll(s, "\\\\"+s);                         
				}
			}
		}
		return ret;
	}


	/**
	 * This method is to escape the html string to avoid XSS attacks
	 * @param str
	 * @return escaped html string
	 */
	public static String htmlEscape(String str)
	{
		if(str == null){
			return null;
		}
		// "&" must be replaced first. Otherwise the "&" inside the entities added for the later
		// characters would be escaped again. For example, "<a>" becomes "&lt;a&gt;".
		String[] chars = new String[]{"&", ">", "<", "\"", "'"};
		String[] vals =  new String[]{"&amp;", "&gt;", "&lt;","&quot;","&#39;"};
		for(int i=0; i<chars.length; i++)
		{
			String s = chars[i];
			if(str != null && str.contains(s))
			{
				str = str.replaceAll(s,vals[i]);
			}

		}
		return str;
	}


	/**
	 * This method is to unescape the html escaped string 
	 * @param str
	 * @return unescaped html string
	 */
	public static String unEscapeHtml(String str)
	{
		if(str == null){
			return null;
		}
		String retStr = str;
		// "&#092;" is decoded to a backslash, although htmlEscape never produces it. Replacements
		// run in array order, so each entry sees the output of the ones before it.
		String[] chars = new String[]{"&gt;", "&lt;","&quot;","&#39;", "&#092;", "&amp;"};
		String[] vals  = new String[]{">","<","\"","'", "\\", "&"};
		for(int i=0; i<chars.length; i++)
		{
			String s = chars[i];
			if(retStr != null && retStr.contains(s))
			{
				retStr = retStr.replace(s, vals[i]);
			}

		}

		return retStr;
	}


	/**
	 * This method is to get a count of the number of rows in a certain table based on the given criteria
	 * @param tableName
	 * @param crit
	 * @return number of rows in the table
	 */
	public static int getCount(String tableName, Criteria crit){
		Connection connection =null;
		DataSet dataSet = null;
		Integer count = 0;
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection =   relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// The single COUNT value is read. Zero is returned both for no matching rows and for
			// any failure.
			while(dataSet.next())
				count = (Integer)dataSet.getValue(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(dataSet != null)
				{
					dataSet.close();
				}
				if(connection != null)
				{
					connection.close();
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
		}
		return count;
	}

	
	/**
	 * This method returns the serverVersion
	 * @param the domainName and userName
	 * @return the serverVersion
	 */
	public static String getServerVersion(String userName, String domainName) 
	{
		// "-1" stays the result when no Mailbox row matches or when a lookup fails.
		String serverVersion = "-1";
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
			sq.addSelectColumn(Column.getColumn(null, "*"));

			Criteria criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, 2, false);
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), userName, 2, false));
			Criteria JoinCriteria = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), 0, false);

			sq.addJoin(new Join("Mailbox", "Domains", JoinCriteria ,2));
			sq.setCriteria(criteria);
			DataObject dataObject = getPersistence().get(sq);
			Row row = null;
			if(dataObject.getRows("Mailbox").hasNext())
			{
				row = dataObject.getFirstRow("Mailbox");
				Long serverId = (Long)row.get("SERVER_ID");
				dataObject = getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0));
				row = dataObject.getFirstRow("Servers");
				serverVersion = (String)row.get("SERVER_VERSION");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return serverVersion;
	}
	
	  public static Map sortByComparator(Map unsortMap) {
		  
	        List list = new LinkedList(unsortMap.entrySet());
	 
	        // Values are sorted ascending and must be mutually Comparable. A null value throws.
	        // Collections.sort is stable, so equal values keep the input's iteration order.
	        Collections.sort(list, new Comparator() {
	            public int compare(Object o1, Object o2) {
	                return ((Comparable) ((Map.Entry) (o1)).getValue())
	                                               .compareTo(((Map.Entry) (o2)).getValue());
	            }
	        });
	 
	        // The LinkedHashMap keeps the sorted order when iterating.
	        Map sortedMap = new LinkedHashMap();
	        for (Iterator it = list.iterator(); it.hasNext();) {
	            Map.Entry entry = (Map.Entry) it.next();
	            sortedMap.put(entry.getKey(), entry.getValue());
	        }
	 
	        return sortedMap;
	    }
	  
	  /**
	   * This method returns the build number from product.conf
	   */
	  public static String getBuildNumber()
	  {
		  String buildNumber = null;
		  FileInputStream fileInputStr = null;
		  try
		  {
			  // Returns null when conf/product.conf under server.home is missing or cannot be
			  // read.
			  String fileHome = System.getProperty("server.home")+File.separator+"conf";
			  Properties installProp = new Properties();
			  File installFile = new File(fileHome + File.separator + "product.conf");
			  if (installFile.exists())
			  {
				  fileInputStr = new FileInputStream(installFile);
				  installProp.load(fileInputStr);
				  buildNumber = installProp.getProperty("product.build_number");
			  }
		  }
		  catch (Exception ex)
		  {
			  ex.printStackTrace();
		  }
		  finally
		  {
			  if (fileInputStr != null)
			  {
				  try 
				  {
					  fileInputStr.close();
				  }
				  catch (IOException e) 
				  {
					  e.printStackTrace();
				  }
			  }
		  }
		  return buildNumber;
	  } 
	  /**
	   * For example, "it's" becomes "it''s". Null is returned as it is.
	   */
	  public static String escapePSString(String value){
		     if(value!=null)    //powershell uses single quotes characer as special, we need to replace it with two single quotes
		     value = value.replace("'", "''");
		     return value;
  	 }  
	  
	  /**
	     * This method is to unescape the string 
	     * @param str
	     * @return unescaped string
	     */
		public static String unEscapeString(String str)
		{
			if(str == null){
				return null;
			}
			// Each entry is a backslash followed by a character, and it is replaced by that
			// character alone. For example, "a\,b" becomes "a,b".
			String[] chars = new String[]{"\\\"", "\\,", "\\#","\\<","\\>", "\\+"};
			String[] vals =  new String[]{"\"", ",", "#", "<", ">", "+"};
			for(int i=0; i<chars.length; i++)
			{
				String s = chars[i];
				if(str.contains(s))
				{
					str = str.replace(s, vals[i]);
				}

			}
			return str;
		}
		
		
		/**
	     * This method is to replace characters in the string based on the given char, val arrays
	     * @param str
	     * @return replaced string
	     */
		public static String replaceString(String str, String[] chars, String[] vals)
		{
			if(str == null){
				return null;
			}
			// chars and vals are parallel arrays, and vals must be at least as long as chars.
			// Pairs run in order, so later pairs see the earlier replacements.
			for(int i=0; i<chars.length; i++)
			{
				String s = chars[i];
				if(str != null && str.contains(s))
				{
					str = str.replace(s, vals[i]);
				}

			}
			return str;
		}
		
		/**
		 * This method returns the file encoding given by the query generator
		 * @return fileEncoding
		*/
		public static String getFileEncoding(){
			 QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			 String fileEncoding = queryGenerator.getFileEncoding();
             return fileEncoding;
		}
		
		
		/**
		 * This method returns the product arch from the product.conf
		 */
		
		public static String getProductArchitecture() {
			 String productArchitecture = null;
			 FileInputStream fileInputStr = null;
			 try {
				   // This path is built from the "server.dir" property, and null is returned when
				   // the file is missing.
				   String fileHome = new String(System.getProperty("server.dir") + File.separator + "conf");
				   Properties installProp = new Properties();
				   File installFile = new File(fileHome + File.separator + "product.conf");
				   if (installFile.exists()){
					   fileInputStr = new FileInputStream(installFile);
					   installProp.load(fileInputStr);
					   productArchitecture = installProp.getProperty("product.processor_architecture");
				   }
			   } catch (Exception ex){
				   ex.printStackTrace();
			   } finally {
            	   if (fileInputStr != null) {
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
		 * This method returns the UVHValues
		 * @param the tableName and UVHString
		 * @return the UVHValues
		*/
		
		public static Long getUVHValues(String tableName, String uvhString) 
		{
			Long uvh = null;
			try {
				Criteria criteria = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), tableName, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), uvhString, 0));
				// Reads through the cached persistence, so the result can reflect the cache.
				// Returns null when no row matches or on error.
				DataObject dataObject = getCachedPersistence().get("UVHValues", criteria);
				if(!dataObject.isEmpty()){
					Row row = dataObject.getRow("UVHValues");
					uvh = (Long)row.get("GENVALUES");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return uvh;
		}
		
		/**
		 * This method writes the database password from database_params.conf into stopDB.bat,
		 * next to the default user name line
		 */
		public static void updateBatchFile()
		{
    	   	try
    	   	{
    	   		String dbParamsFileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"database_params.conf";
    	   		String pwd = PersistenceInitializer.getDBProps(dbParamsFileName).getProperty("password");
 	   	    	String filePath = System.getProperty("server.home") + File.separator + "bin"+ File.separator + "stopDB.bat";
 	   	    	// The target line is written back unchanged at the start of the replacement, and
 	   	    	// the PASSWORD line follows it.
 	   	    	String target = "if \"x%USER_NAME%\" == \"x\"  set USER_NAME=\"root\"";
 	   	    	StringBuilder replacement = new StringBuilder();
	    		replacement.append("if \"x%USER_NAME%\" == \"x\"  set USER_NAME=\"root\"");
	    		replacement.append("\n");
	    	    replacement.append("if \"x%PASSWORD%\" == \"x\"  set PASSWORD=\""+pwd+"\"");
	    	    FileUtil.replaceFileContent(new File(filePath),target, replacement.toString(), "if \"x%PASSWORD%\"");
    	   	}
    	   	catch(Exception ex)
    	   	{
    	   		ex.printStackTrace();
    	   	}
		}
		
		public static String getDBServerName()
		{
			String dbServerName = null;
	   	   	try
	   	   	{
	   	   	    dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
	   	   	}
	   	   	catch(Exception ex)
	   	   	{
	   	   		ex.printStackTrace();
	   	   	}
	   	   	return dbServerName;
		}
		
		public static JSONObject setBusinessHours (Long userId)
		{
			JSONObject businessSettings = new JSONObject();
			try
			{
				// The defaults are 9 to 18 on days 2 through 6. The JSON is returned even when the
				// handler throws.
				businessSettings.put("FROM_TIME", 9L);
				businessSettings.put("TO_TIME",   18L);
				JSONArray  days  = new JSONArray();
				
				for(long i=2;i<=6;i++)
				{
					days.put(i);
				}
				businessSettings.put("DAYS", days); 
				businessSettings.put("USER_ID", userId);
				BusinessHoursHandler.setBusinessHours(businessSettings);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return businessSettings;
		}
		
		public static String escapeMickeyCriteriaString(String string){
	        String escapedString = string;
	        // The entries are regexes for a literal ? and *. Each match gains a leading backslash,
	        // so "a*b?" becomes "a\*b\?". A null string throws.
	        String[] escapeChars = new String[] { "\\?", "\\*"};
	        for (final String s : escapeChars) {
	            escapedString = escapedString.replaceAll(s, "\\\\" + s);
	        }
	        return escapedString;
	    }
}
