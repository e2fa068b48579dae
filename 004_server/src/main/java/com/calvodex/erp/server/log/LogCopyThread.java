/*
 * Runs on its own thread to list log files on a host through native code, keep those inside a date
 * window whose processed status allows it, and copy them into a local temporary directory. run
 * fills a NativeException holder during listing, builds three parallel lists of names, source
 * paths and local paths, and passes them to a single native batch copy, with this object as the
 * ILogCopy callback. Each callback adds the copied file's details to copiedLogFiles and wakes the
 * parser thread. The parser reads that list through the synchronized accessors and blocks in
 * checkCopiedLogFilesListSize on this object's monitor. allLogFiledCopiedFlag is set in run's
 * finally block, so the parser can tell that no more files will arrive, whether copying succeeded
 * or failed.
 */
package com.calvodex.erp.server.log;

import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.LogUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Copies log files from the machine hosting them into a local temporary
 * directory and hands them over to the parser thread.
 */
public class LogCopyThread implements Runnable ,ILogCopy
{
    /**
     * Static, so it is shared by all instances and by the static log method; messages go to the
     * logger named "GatheringLogger".
     */
    private static Logger logger = Logger.getLogger("GatheringLogger");

    private java.sql.Timestamp fromDate;

    private java.sql.Timestamp toDate;

    /**
     * Filled by callback as copies finish and drained by the parser thread through the
     * synchronized index methods; each entry is a details map returned by the native listing.
     */
    public ArrayList<HashMap<Object,Object>> copiedLogFiles;
    /**
     * Maps a copied file name to its creationTime string; a later file with the same name
     * overwrites the earlier value.
     */
    public HashMap<String,String> copiedFileNameTimeMap;

    private Long logServerID;

    private String userName;

    private String password;

    private String domainName;

    private String logDirectoryPath;

    private String tempDirectoryPath;

    private String searchPattern;

    /**
     * Stays false while copying is under way and becomes true only in run's finally block, which
     * is what lets checkCopiedLogFilesListSize skip waiting once nothing more will arrive.
     */
    private boolean allLogFiledCopiedFlag;

    /**
     * Holds the message of the exception that ended run, or null if run finished without one.
     */
    private String errorMessage = null;

    /**
     * Created at the start of run and passed to every native call, which records errors in it; it
     * is null until run has started, so getNativeException cannot be used before then.
     */
    private NativeException ne;

    private boolean needFileDetails = false;
    
    private Long orgID;
    
    private String task;
    
    /**
     * True once the "log" severity in ne is "SEVERE"; in run this suppresses the wrong-format
     * error for task "mtl".
     */
    private boolean isSevere = false;
    
    private Map<String,List<Map<String,Object>>> logFileDetailsMap = new HashMap<String,List<Map<String,Object>>>();
    
    /**
     * Returns one map per listed file; run reads its "fileName", "creationTime" and "parentFolder"
     * keys, and errors are recorded in ne rather than returned.
     */
    private native ArrayList<HashMap<Object,Object>> getLogFileNamesNative(String userName, String password, String domainName,
        String logDirectoryPath,String tempDirectoryPath, String searchPattern,boolean needFileDetails, NativeException ne);

    private native void copyLogFileNative(String userName, String password, String domainName,
        String filePath, String localFilePath, String fileName, NativeException ne) throws Exception;

    
    /**
     * The three lists are parallel, so index i in each describes the same file; callback is given
     * this object, whose callback method expects the copied file's name.
     */
    private native void copyLogFileListNative(List<String> logFilesList, String userName, String password, String domainName, List<String> filePathList,
    		List<String> localFilePathList, NativeException ne, ILogCopy callback) throws Exception;

    /**
     * Only stores the arguments; no native call or file access happens until run. fromDate and
     * toDate bound the filter applied to each file's name and creation time.
     */
    public LogCopyThread(Long orgID,Long logServerID, String userName, String password, String domainName,
            String logDirectoryPath,String tempDirectoryPath, String searchPattern, java.sql.Timestamp fromDate,
        java.sql.Timestamp toDate, boolean needFileDetails, String task)
    {
        this.allLogFiledCopiedFlag = false;
        this.logServerID = logServerID;
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.logDirectoryPath = logDirectoryPath;
        this.tempDirectoryPath = tempDirectoryPath;
        this.searchPattern = searchPattern;
        this.fromDate = fromDate;
        this.toDate = toDate;
        copiedLogFiles = new ArrayList<HashMap<Object,Object>>();
        copiedFileNameTimeMap = new HashMap<String,String>();
        this.needFileDetails = needFileDetails;
        this.orgID =  orgID;
        this.task = task;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
    
    /**
     * Returns nothing despite its name: it rethrows ne and marks isSevere when the "log" severity
     * is "SEVERE", and otherwise returns quietly.
     */
    public void getNativeException() throws Exception
    {
    	String severity = ne.getSeverityLevel("log");
        if(severity != null && severity.equals("SEVERE"))
        {
        	isSevere = true;
            throw ne;
       
        }
    }

    @Override
    public void run()
    {
        ArrayList<HashMap<Object,Object>> filteredFilesList = new ArrayList<HashMap<Object,Object>>();
        ArrayList<HashMap<Object,Object>> logFileDetailList = new ArrayList<HashMap<Object,Object>>();

        try
        {
            logger.log(Level.INFO, Thread.currentThread() + "LogCopyThread - run() method begins... ");

            /*
             * calling the native method getLogFileNamesNative()
             */
            logger.log(Level.INFO, Thread.currentThread()
                + "LogCopyThread : run() - getLogFileNamesNative() native call started ");

            // Created anew on each call to run, so errors recorded by an earlier run do not carry
            // over into this one.
            ne = new NativeException();

            logFileDetailList= getLogFileNamesNative(userName,password,domainName,logDirectoryPath,tempDirectoryPath,searchPattern,needFileDetails,ne);
            logger.log(Level.INFO, Thread.currentThread()
                + "LogCopyThread : run() - getLogFileNamesNative() native call completed ");            
            // Stays empty unless the "owa" rollover check below finds no period; it is then passed
            // to the filter as an extra criterion.
            String customLogName = "";
            //To check roll over period of log files
            if(logFileDetailList.size() != 0){
            	 // Only task "owa" checks rollover. A null period is reported to the "OWA"
            	 // dependency handler with error code -1 and status 1, and a custom log name is
            	 // then looked up for filtering.
            	 if(task.equalsIgnoreCase("owa")){
            		 boolean daily = false;
            		String rollOverPeriod = null;
            		rollOverPeriod = LogUtil.checkRolloverPeriod(logFileDetailList);
            		if(rollOverPeriod == null)
                    {
            		HashMap<String, String> inputs = new HashMap<String, String>();
                 	String moduleName = "ROP_NOT_DAILY";
                 	String apiName = "ROP_NOT_DAILY_API";
                	String errorCode = "-1";
                	inputs.put("orgId", orgID.toString());
                	inputs.put("moduleName", moduleName);
                	inputs.put("apiName", apiName);
                	inputs.put("errorCode",errorCode);
                	inputs.put("status","1");
        		    inputs.put("userName",userName);
        			inputs.put("domainName",domainName);
        		    inputs.put("serverId", logServerID.toString());
        		    DependencyChecker
				        .getInstance()
				        .getHandler("OWA", null)
				            .updateStatus(inputs);
        		    customLogName = LogUtil.getCustomLogName(logServerID);
                    }
            	}
            }
            
            // Entries without a creationTime are passed with null; matchLogFileFilterCriteria
            // alone decides whether such a file matches.
            for (int i = 0; i < logFileDetailList.size(); i++)
            {
            	HashMap<Object,Object> fileDetails = logFileDetailList.get(i);
                String logFileName = (String)fileDetails.get("fileName");
                String creationTime = null;
                if(fileDetails.get("creationTime") != null)
                {
                 creationTime = (String)fileDetails.get("creationTime");
                }
                if (LogUtil.matchLogFileFilterCriteria(logFileName,creationTime, fromDate, toDate,customLogName))
                {
                    filteredFilesList.add(fileDetails);
                }
            }

            logger.log(Level.CONFIG, Thread.currentThread() + " Log Files : " + filteredFilesList.toString());
  
            allLogFiledCopiedFlag = false;    
            
            String isSeverity = ne.getSeverityLevel("log");
            if(isSeverity != null && isSeverity.equals("SEVERE"))
            {
            	isSevere = true;
            }
            
            // Files were listed but none matched, for task "mtl", with no severe listing error:
            // this is treated as a wrong log format. For example, 5 listed and 0 matching throws,
            // and the catch block sets errorMessage, while 0 listed copies nothing and throws
            // nothing.
            if(filteredFilesList.size() == 0 && task.equalsIgnoreCase("mtl") && logFileDetailList.size() != 0 && !isSevere)
            {
            	ne.setErrorList("log", "SEVERE", "8007wlf","getLogFileNames","FindFirstFile","Wrong Log File Format");
            	throw ne;
            }
            
            /*To Enable Creating Same Log Directory*/
            
            List<String> logFilesList = new ArrayList<String>();
            List<String> filePathList = new ArrayList<String>();
            List<String> localFilePathList = new ArrayList<String>();
            
            for (int i = 0; i < filteredFilesList.size(); i++)
            {
            	HashMap<Object,Object> fileDetails = filteredFilesList.get(i);
            	String logFileName = (String)fileDetails.get("fileName");
                String creationTime = (String)fileDetails.get("creationTime");
                String parentFolder = (String)fileDetails.get("parentFolder");
                
                int logFileProcessedStatus = LogUtil.getLogFileProcessedStatus(logServerID, logFileName, parentFolder);
                logger.log(Level.CONFIG, Thread.currentThread() + " logFileName = " + logFileName + " | " + parentFolder + " | logFileProcessedStatus: " + logFileProcessedStatus);
                // Only files whose processed status is 1 are considered; any other status skips
                // the file.
                if(logFileProcessedStatus == 1)
                {
                    // For task "FOWA" only names starting with "fr" are taken, and their status is
                    // left unchanged. For other tasks only names not starting with "fr" are taken,
                    // and only if setting status 2 succeeds. For example, "fr01.log" under task
                    // "mtl" leaves isSet false and is skipped.
                    boolean isSet = false;
                    if(logFileName.toLowerCase().trim().startsWith("fr") && task.equalsIgnoreCase("FOWA"))
                    {
                    	isSet = true;
                    }
                    else if(!task.equalsIgnoreCase("FOWA") && !logFileName.toLowerCase().trim().startsWith("fr"))
                    {
                   	 isSet = LogUtil.setLogFileProcessedStatus(logServerID, logFileName, parentFolder, 2);
                    }
                    logger.log(Level.CONFIG, Thread.currentThread() + " logFileName = " + logFileName + " | " + parentFolder + " | isSet: " + isSet);
                    if(isSet)
                    {
                    	 // Without a parent folder the file is copied straight from the log
                    	 // directory into the temporary directory.
                    	 String filePath = logDirectoryPath;
                         String localFilePath = tempDirectoryPath;
                         if(parentFolder != null && !parentFolder.equals(""))
                         {
                             /*File Path In The Server To Copy*/
                             filePath = filePath.endsWith(File.separator)?filePath:filePath+File.separator;
                             // Ensures exactly one separator before the folder: with "/" as
                             // separator, both "logs" and "logs/" with folder "A" give "logs/A/".
                             filePath = filePath + parentFolder + File.separator;
                             
                             /*File Path In The Local To Copy*/
                             localFilePath = localFilePath.endsWith(File.separator)?localFilePath:localFilePath+File.separator;
                             localFilePath = localFilePath + parentFolder + File.separator;
                             
                             /*Check Whether The Directory Exists In The Local System*/
                             File tempFile = new File(localFilePath);
                             if(!tempFile.exists())
                             {
                                 logger.log(Level.CONFIG, Thread.currentThread() + " " + localFilePath +" Does Not Exists. Creating The Directory...");
                                 // mkdir creates only the last directory level, so the temporary
                                 // directory itself has to exist already for this to succeed.
                                 tempFile.mkdir();
                             }
                         }
                         Map<String,Object> fileMap = new HashMap<String,Object>();
                         fileMap.put("fileDetails", fileDetails);
                         
                         // The map is keyed by file name alone, so files of the same name from
                         // different parent folders queue under it in copy order; the callback,
                         // which receives only the name, takes the oldest entry stored under it.
                         logFileDetailsMap.computeIfAbsent(logFileName, k -> new ArrayList<Map<String,Object>>()).add(fileMap);
                         
                         // These three adds happen together so that the lists stay aligned index
                         // by index for the native copy.
                         logFilesList.add(logFileName);
                         filePathList.add(filePath);
                         localFilePathList.add(localFilePath);
                         
                    }
                }

            }
            
            // The whole batch goes through one native call that is handed this object as callback,
            // so files can reach copiedLogFiles and the parser before it returns; it gets empty
            // lists when nothing qualified.
            copyLogFileListNative(logFilesList, userName, password, domainName, filePathList, localFilePathList, ne, this);

        }catch(Exception e)
        {
            // Every failure, including a rethrown ne, ends here and is stored in errorMessage,
            // because run cannot throw checked exceptions.
            String message = e.getMessage();
            logger.log(Level.SEVERE, Thread.currentThread() + " - " + message);
            e.printStackTrace();
            errorMessage = message;

        }finally{
            // Runs after success and after failure alike, so a waiting parser is always woken and
            // finds the flag true.
            allLogFiledCopiedFlag = true;
            notifyParserThread();
        }
        logger.log(Level.INFO, Thread.currentThread() + "LogCopyThread - run() method ends... ");
    }
    
    @Override
    public void callback(String logName)
    {
    	try
    	{
    		// Removing the entry, rather than reading it, ensures that a second callback for the
    		// same name receives the next file's details instead of the first one's.
    		Map<String,Object> fileMap = logFileDetailsMap.get(logName).remove(0);
    		HashMap<Object,Object> fileDetails = (HashMap<Object, Object>) fileMap.get("fileDetails");
    	
    	 logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Log File Copied Successfully.. " + logName);
 		
		 logger.log(Level.CONFIG, Thread.currentThread() + " Adding The Message Tracking Log File To The Copied Files List.. " + logName);
 		 // The put takes the same monitor as the synchronized getFileCreationTime and
 		 // removeCopiedFileNameTimeMapElement, which the parser thread calls.
 		 synchronized(this)
 		 {
 		     copiedFileNameTimeMap.put(logName,(String)fileDetails.get("creationTime"));
 		 }
 		 // Adding the file to the list also notifies the parser thread, so parsing can start while
 		 // later files are still being copied.
 		 addCopiedLogFileToList(fileDetails);
    	}
    	catch (Exception e) {
    		// If the name was never registered, or has no entry left, the lookup throws and the
    		// exception lands here. The file is then logged but never queued.
    		logger.log(Level.INFO, "Error occurred while adding log file into queue fileName: " + logName + " ErrorMessage: " + e.getMessage());
		}
    }

    /**
     * Use this method to display and log the information
     * 
     * @throws Exception
     */
    public static void log(int lAppLog, String pMsg) throws Exception {
    	// The bundle is loaded on every call but only used for level 3, where pMsg serves as the
    	// resource key for the thrown exception's message; values other than 1 to 3 log nothing.
    	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		if (lAppLog == 1) {
			logger.log(Level.INFO, "Thread ID : " + Thread.currentThread().getId() + " - "
					+ pMsg);
		} else if (lAppLog == 2) {
			logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - " + pMsg);

		} else if (lAppLog == 3) {
			logger.log(Level.SEVERE, "Thread ID : " + Thread.currentThread().getId() + " - "
					+ pMsg);
			throw new Exception(rb.getString(pMsg));
		}
	}

    /**
     * return true - All Log Files Are Copied to Thread Loacl Server false -
     * Files are Not Copied completely
     */
    public boolean getAllLogFilesCopiedFlag()
    {
        return allLogFiledCopiedFlag;
    }
    /**
     * argumented setter method. set the allLogFileCopied flag;
     * allLogFileCopiedFlag attribute
     */
    public void setAllLogFiledCopiedFlag(boolean allLogFiledCopiedFlag)
    {
        // Changing the flag does not notify anyone; a parser already waiting stays blocked until
        // notifyParserThread runs.
        this.allLogFiledCopiedFlag = allLogFiledCopiedFlag;
    }

    /**
     * To take file Creation Time.
     */
    public synchronized String getFileCreationTime(String fileName)
    {
    	// Returns "" when no file has been recorded yet, but null when other names are recorded
    	// and this one is not.
    	String time = "";
    	if(!copiedFileNameTimeMap.isEmpty())
    	{
    		time = copiedFileNameTimeMap.get(fileName);
    	}
    	return time;
    }
    
    public synchronized void removeCopiedFileNameTimeMapElement(String fileName)
    {
    	if(!copiedFileNameTimeMap.isEmpty())
    	{
    		copiedFileNameTimeMap.remove(fileName);
    	}
    }
    /**
     * Add Copied log file list to Thread local machine.
     */
    private synchronized void addCopiedLogFileToList(HashMap<Object,Object> fileDetails)
    {
        copiedLogFiles.add(fileDetails);
        logger.log(Level.CONFIG, Thread.currentThread() + " File Added To The Copied Files List..");
       
        notifyParserThread();
    }

    /**
     * To get Copied log file list from Thread local machine.
     */
    public synchronized HashMap<Object,Object> getCopiedLogFilesListDetails(int i)
    {
        // Guards only the empty list; an index past the end of a non-empty list still throws
        // IndexOutOfBoundsException.
        if (copiedLogFiles.size()>0)
        {
            return copiedLogFiles.get(i);
        }
        return null;
        
    }
    /**
     * To get Copied log file list from Thread local machine.
     */
    public synchronized String getCopiedLogFilesListElement(int i)
    {
        // Returns "" instead of null when the list is empty; otherwise it returns the "fileName"
        // value of the entry at index i.
        if (copiedLogFiles.size()>0)
        {
        	HashMap<Object, Object> fileDetails = copiedLogFiles.get(i);
            return (String)fileDetails.get("fileName");
        }
        return "";
        
    }

    /**
     * To remove log file from Thread local machine.
     */
    public synchronized void removeCopiedLogFilesListElement(int i)
    {
        if (copiedLogFiles.size()>0)
        {
            // Removing by index shifts later entries down, so the parser usually takes index 0
            // each time to keep their order.
            copiedLogFiles.remove(i);
        }
    }

    /**
     * Returns the number of copied log files.
     */
    public synchronized int getCopiedLogFilesListSize()
    {
        return copiedLogFiles.size();
    }

    /**
     * If No Copied Log Files put thread in wait mode.
     */
    public synchronized void checkCopiedLogFilesListSize() throws Exception
    {
        // Waits at most once and not in a loop: any notify, whether for an added file or for run
        // ending, makes it return, and the caller must check the size again.
        if (copiedLogFiles.size() == 0 && !allLogFiledCopiedFlag)
        {
            logger.log(Level.CONFIG, Thread.currentThread() + " There Are No Files To Parse. Going To Wait State..");
            wait();
            logger.log(Level.CONFIG, Thread.currentThread() + " Returned From Wait State..");
        }
    }
  
    /*
     * Notifying The Parser Thread When All Files Are Copied Successfully Or When File Is Copied..
     */
    public synchronized void notifyParserThread()
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " Notifying The Parsing Thread..");
        // notify wakes at most one thread waiting on this object, so if several threads wait, only
        // one of them resumes for each call.
        notify();
        logger.log(Level.CONFIG, Thread.currentThread() + " Parser Thread Notified");
    }

}
