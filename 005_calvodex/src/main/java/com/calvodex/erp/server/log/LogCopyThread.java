/*
 * Acts as a producer for a log parser. It lists log files in a remote directory through native
 * code and keeps those whose name and creation time fit the date window. It then claims each
 * unprocessed file through LogUtil and copies it into a local temp directory. Each copied file is
 * appended to copiedLogFiles and its creation time recorded in copiedFileNameTimeMap, both guarded
 * by this object's monitor. A consumer waits in checkCopiedLogFilesListSize and then reads and
 * removes entries by index. run notifies after each copy and finally sets allLogFiledCopiedFlag.
 */
package com.calvodex.erp.server.log;

import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.LogUtil;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogCopyThread implements Runnable {

    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    /**
     * Together with toDate, this forms the window passed to LogUtil.matchLogFileFilterCriteria
     * along with each listed file's name and creation time.
     */
    private Date fromDate;
    
    private Date toDate;
    
    /**
     * Holds the details maps of copied files in copy order. The synchronized accessors below index
     * into it, although the field itself is public.
     */
    public ArrayList<HashMap<Object,Object>> copiedLogFiles;
    
    /**
     * Maps a copied file's name to its creation time; each entry is filled just before the file
     * joins copiedLogFiles.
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
     * Stays false while run is copying and becomes true in run's finally block, whether run
     * succeeded or failed.
     */
    private boolean allLogFiledCopiedFlag;
    private String errorMessage = null;
    /**
     * Collects errors reported by the native calls. It is null until run creates it, so
     * getNativeException only works after run has started.
     */
    private NativeException ne;
    
    
    /**
     * needFileDetails is passed as changeFlag. run reads fileName, creationTime and parentFolder
     * from each returned map.
     */
    private native ArrayList<HashMap<Object,Object>> getLogFileNamesNative(String userName, String password, String domainName,
                                                                           String directoryPath, String tempDirectoryPath, String searchPattern, boolean changeFlag, NativeException nativeException);
    private boolean needFileDetails = false;
    private Long orgID;
    private String task;
    /**
     * Set once a SEVERE log error is seen, either after listing or in getNativeException.
     */
    private boolean isSevere = false;
    
    private native void copyLogFileNative(String logFileName, String userName, String password, String domainName,
                                          String fullUNCPath, String tempDirectoryPath, NativeException nativeExceptionObj) throws Exception;
    
    public LogCopyThread(Long orgID,Long logServerID, String userName, String password, String domainName, String logDirectoryPath, String tempDirectoryPath,
                         String searchPattern, Date fromDate, Date toDate, boolean needFileDetails, String task) {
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
        this.copiedLogFiles = new ArrayList<HashMap<Object,Object>>();
        this.copiedFileNameTimeMap = new HashMap<String,String>();
        this.needFileDetails = needFileDetails;
        this.orgID = orgID;
        this.task = task;
    }
    
    public String getErrorMessage() {
		return errorMessage;
	}
    
    /**
     * Throws the collected NativeException only when its log severity is SEVERE; any other
     * severity returns with no effect.
     */
    public void getNativeException() throws Exception{
    	String severity = ne.getSeverityLevel("log");
    	if(severity!=null && severity.equals("SEVERE")){
    		isSevere = true;
    		throw ne;
    	}
    }
                                   
    public void run() {
        ArrayList<HashMap<Object,Object>> filteredFilesList = new ArrayList<HashMap<Object,Object>>();
        ArrayList<HashMap<Object,Object>> logFileDetailList = new ArrayList<HashMap<Object,Object>>();
        try {
            logger.log(Level.INFO, Thread.currentThread()+"LogCopyThread - run() method begins... ");
            logger.log(Level.INFO, Thread.currentThread() + "LogCopyThread : run() - getLogFileNamesNative() native call started ");
            // A fresh NativeException per run, shared by the listing call and every copy call.
            ne = new NativeException();
            logFileDetailList = getLogFileNamesNative(this.userName, this.password, this.domainName,
                                                      this.logDirectoryPath, this.tempDirectoryPath, this.searchPattern, this.needFileDetails,ne);
            logger.log(Level.INFO, Thread.currentThread() + "LogCopyThread : run() - getLogFileNamesNative() native call completed ");
           
            // For the owa task, a non-empty listing whose rollover period LogUtil finds not daily
            // is reported to the OWA dependency handler with status 1 and error code -1. orgID and
            // logServerID must be non-null here.
            if(logFileDetailList.size()!=0 && task.equalsIgnoreCase("owa")){
            	boolean daily = false;
            	daily = LogUtil.checkRolloverPeriod(logFileDetailList);
            	if(!daily){
            		HashMap<String, String> inputs = new HashMap<String, String>();
            		String moduleName = "ROP_NOT_DAILY";
            		String apiName = "ROP_NOT_DAILY_API";
            		String errorCode = "-1";
            		inputs.put("orgId", orgID.toString());
            		inputs.put("moduleName", moduleName);
            		inputs.put("apiName", apiName);
            		inputs.put("errorCode",errorCode);
            		inputs.put("status","1");
            		inputs.put("userName", userName);
            		inputs.put("domainName", domainName);
            		inputs.put("serverId",logServerID.toString());
            		DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);
            	}
            }
            
            // Keeps only the files that LogUtil matches against the date window. creationTime
            // stays null when a map has no such entry.
            for (int i = 0; i < logFileDetailList.size(); i++) {
                HashMap<Object,Object> fileDetails = logFileDetailList.get(i);
                String logFileName = (String)fileDetails.get("fileName");
                String creationTime = null;
                if(fileDetails.get("creationTime")!=null){
                    creationTime = (String)fileDetails.get("creationTime");                	
                }
                if (LogUtil.matchLogFileFilterCriteria(logFileName,creationTime, this.fromDate, this.toDate)) {
                    filteredFilesList.add(fileDetails);
                }
            }
            
            logger.log(Level.CONFIG, Thread.currentThread() + " Log Files : " + filteredFilesList.toString());
            this.allLogFiledCopiedFlag = false;
 
            
            String isSeverity = ne.getSeverityLevel("log");
	        if(isSeverity!=null && isSeverity.equals("SEVERE")){
	        	isSevere  = true;
	        }
            // For mtl, a listing where files were found but none passed the filter is recorded as
            // a format error, unless a SEVERE error already exists. Throwing here skips all
            // copying and lands in the catch, which sets errorMessage.
            if(filteredFilesList.size()==0 && task.equalsIgnoreCase("mtl") && logFileDetailList.size()!=0 && !isSevere){
            	ne.setErrorList("log", "SEVERE", "8007wlf", "getLogFileNames", "FindFirstFile", "Wrong Log File Format");
            	throw ne;
            }
            
            for (int i = 0; i < filteredFilesList.size(); i++) {
                
            	HashMap<Object,Object> fileDetails = filteredFilesList.get(i);
                String logFileName = (String)fileDetails.get("fileName");
                String creationTime = (String)fileDetails.get("creationTime");
                
                String parentFolder = (String)fileDetails.get("parentFolder");
                
                // Only files with status 1 are considered; any other status skips the file.
                int logFileProcessedStatus = LogUtil.getLogFileProcessedStatus(logServerID,logFileName,parentFolder);
                logger.log(Level.CONFIG, Thread.currentThread() + " logFileName = " 
                                          + logFileName + " | " +parentFolder+ " | logFileProcessedStatus: "+logFileProcessedStatus);
                if (logFileProcessedStatus == 1) {
                	boolean isSet = false; 
                	// FOWA takes only names that start with fr after lowercasing and trimming, so
                	// ' FRsite.log' qualifies, and leaves their status as it is; other FOWA files
                	// are skipped. Other tasks claim a file by setting status 2 and copy it only
                	// if that call reports success.
                	if((logFileName.toLowerCase().trim()).startsWith("fr") && task.equalsIgnoreCase("FOWA")){
                		isSet = true;
                	}
                	else if(!task.equalsIgnoreCase("FOWA")){
                		isSet = LogUtil.setLogFileProcessedStatus(logServerID, logFileName,parentFolder, 2);
                	}
                	logger.log(Level.CONFIG, Thread.currentThread() + " logFileName = " 
                            + logFileName + " | " +parentFolder+ " | isSet: "+isSet);
                    if (isSet) {
                            String filePath = this.logDirectoryPath;
                            String localFilePath = this.tempDirectoryPath;
                            // A non-empty parentFolder is appended to both paths with exactly one
                            // separator, so logs and sub give logs/sub/ on a slash-separated
                            // system. mkdir creates only that last folder, so the temp directory
                            // itself must already exist.
                            if(parentFolder!=null && !parentFolder.equals("")){
                            	filePath = filePath.endsWith(File.separator) ? filePath : filePath+File.separator;
                            	filePath = filePath+parentFolder+File.separator;
                            	
                            	localFilePath = localFilePath.endsWith(File.separator) ? localFilePath : localFilePath+File.separator;
                            	localFilePath = localFilePath+parentFolder+File.separator;
                            	
                            	File tempFile = new File(localFilePath);
                            	if(!tempFile.exists()) {
                            		logger.log(Level.CONFIG, Thread.currentThread() + " " +localFilePath+" Does Not Exists. Creating The Directory...");
                            		tempFile.mkdir();
                            	}
                            }
                            
                            // A copy failure throws out of the loop into the catch. Later files
                            // are then not copied, while the ones already copied stay in the list.
                            copyLogFileNative(logFileName, this.userName, this.password, this.domainName,
                                            filePath, localFilePath, ne);
                            logger.log(Level.CONFIG, Thread.currentThread() + " Message Tracking Log File Copied Successfully..");
                            
                            /*
                             * If File Copied Successfully,Add The File To Copied Files List
                             */
                            logger.log(Level.CONFIG, Thread.currentThread() + " Adding The Message Tracking Log File To The Copied Files List..");
                            // The creation time is stored before the file is added to the list, so
                            // a parser woken by that addition can already look the time up.
                            synchronized (this) {
                                this.copiedFileNameTimeMap.put(logFileName,creationTime);
                            }
                            addCopiedLogFileToList(fileDetails);
                        }
                    }
            }
        }
        catch(Exception e) {
            // errorMessage takes the exception's message, which can itself be null.
            String message = e.getMessage();
            logger.log(Level.SEVERE, Thread.currentThread() + " - " +message);
            e.printStackTrace();
            errorMessage = message;
        }
        finally {
            // Always runs, so a consumer waiting in checkCopiedLogFilesListSize is woken even
            // after an error or when nothing was copied.
            this.allLogFiledCopiedFlag = true;
            notifyParserThread();
        }
        logger.log(Level.INFO, Thread.currentThread()+"LogCopyThread - run() method ends... ");
    }
                                   
                                   /**
                                    * Level 1 logs at INFO and level 2 at CONFIG. Level 3 logs at
                                    * SEVERE and then throws an Exception whose text is logMessage
                                    * looked up as a key in the server-locale bundle, which returns
                                    * the key itself when no text exists. Other levels do nothing.
                                    */
                                   public static void log(int level,String logMessage) throws Exception {
                                       ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                                       if(level == 1) {
                                           logger.log(Level.INFO, "Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
                                       }
                                       else if(level == 2) {
                                           logger.log(Level.CONFIG, "Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
                                       }
                                       else if(level == 3) {
                                           logger.log(Level.SEVERE, "Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
                                           throw new Exception(rb.getString(logMessage));
                                       }
                                   }
                                   
                                   public boolean getAllLogFilesCopiedFlag(){
                                       return this.allLogFiledCopiedFlag;
                                   }
                                   
                                   public void setAllLogFiledCopiedFlag(boolean allLogFiledCopiedFlag){
                                       this.allLogFiledCopiedFlag = allLogFiledCopiedFlag;
                                   }
                                   
                                   /**
                                    * Returns an empty string when no file has been recorded, but
                                    * null when other files are recorded and this name is not.
                                    */
                                   public synchronized String getFileCreationTime(String fileName) {
                                       String time = "";
                                       if(!(this.copiedFileNameTimeMap.isEmpty())){
                                           time =  this.copiedFileNameTimeMap.get(fileName);
                                       }
                                       return time;
                                   }
                                   public synchronized void removeCopiedFileNameTimeMapElement(String fileName) {
                                       // Removing a name that is not in the map has no effect.
                                       if(!(this.copiedFileNameTimeMap.isEmpty())){
                                           this.copiedFileNameTimeMap.remove(fileName);
                                       }
                                   }
                                   
    /*
     * This Method Adds The Copied Log File To CopiedLogFiles List
     * This List Is Used By The Parsing Thread To Parse The Log Files...
     */
    private synchronized void addCopiedLogFileToList(HashMap<Object,Object> fileDetails) {
        // Notifies after every addition, so a consumer waiting for the first file wakes right
        // away.
        this.copiedLogFiles.add(fileDetails);
        logger.log(Level.CONFIG, Thread.currentThread() + " File Added To The Copied Files List..");
        notifyParserThread();
    }
                                   
                                   /**
                                    * Returns null for an empty list. On a non-empty list, an
                                    * out-of-range index throws IndexOutOfBoundsException.
                                    */
                                   public synchronized HashMap<Object,Object> getCopiedLogFilesListDetails(int i) {
                                       if (this.copiedLogFiles.size()>0) {
                                           return this.copiedLogFiles.get(i);
                                       }
                                       return null;
                                   }
                                   
    /**
     * Returns an empty string for an empty list, otherwise the fileName entry of the details at
     * index i.
     */
    public synchronized String getCopiedLogFilesListElement(int i) {
        String fileName = "";
        if (this.copiedLogFiles.size()>0) {
            HashMap<Object,Object> fileDetails = this.copiedLogFiles.get(i);
            fileName = (String)fileDetails.get("fileName");
        }
        return fileName;
    }
                                   
    /**
     * Removal shifts later entries down, so a consumer that reads and removes index 0 each time
     * handles files in copy order.
     */
    public synchronized void removeCopiedLogFilesListElement(int i) {
        if (this.copiedLogFiles.size()>0) {
            this.copiedLogFiles.remove(i);
        }
    }
                                   
    public synchronized int getCopiedLogFilesListSize() {
        return this.copiedLogFiles.size();
    }
    
    public synchronized void checkCopiedLogFilesListSize() throws Exception {
        // Waits only while the list is empty and copying has not finished, releasing the monitor
        // so run can add a file. If the notify came from run's finally block, the list can still
        // be empty when the wait returns.
        if (this.copiedLogFiles.size() == 0 && this.allLogFiledCopiedFlag==false ) {
            logger.log(Level.CONFIG, Thread.currentThread() + " There Are No Files To Parse. Going To Wait State..");
            wait();
            logger.log(Level.CONFIG, Thread.currentThread() + " Returned From Wait State..");
        }
    }
    
    public synchronized void notifyParserThread() {
        logger.log(Level.CONFIG, Thread.currentThread() + " Notifying The Parsing Thread..");
        // notify wakes only one thread waiting on this object.
        notify();
        logger.log(Level.CONFIG, Thread.currentThread() + " Parser Thread Notified");
    }
}
