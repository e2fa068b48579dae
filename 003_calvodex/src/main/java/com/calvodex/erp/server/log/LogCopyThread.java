/*
 * Runs one copy pass for a log server. It lists the remote log files through a native call, keeps
 * those that match the from/to dates, then copies each file whose processed status is 1 and
 * appends its name to a shared list. A parser thread on the same instance drains that list through
 * the synchronized size/get/remove methods. It blocks in checkCopiedLogFilesListSize until
 * notified, which happens after each copied file and once more when the pass ends. Errors end the
 * pass and are kept for getErrorMessage.
 */
package com.calvodex.erp.server.log;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.LogUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogCopyThread implements Runnable
{
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private Date fromDate;
    private Date toDate;
    /**
     * The synchronized methods below lock this object while touching the list, and the same
     * monitor carries the wait/notify handshake with the parser.
     */
    public ArrayList<String> copiedLogFiles;
    private Long logServerID;
    private String userName;
    private String password;
    private String domainName;
    private String logDirectoryPath;
    private String tempDirectoryPath;
    /**
     * Becomes true only in the finally block of run, even after a failure, so an empty list plus
     * this flag tells the consumer that no more files will come.
     */
    private boolean allLogFiledCopiedFlag;
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    
    //Error message of a failed run, read back through getErrorMessage()
    private String errorMessage = null;
    
    private native ArrayList<String> getLogFileNamesNative(  String userName, String password, String domainName, String logDirectoryPath,String tempDirectoryPath );
    
    private native void copyLogFileNative( String fileName, String userName, String password, String domainName, String logDirectoryPath,String tempDirectoryPath )
    throws Exception;
    
    
    public LogCopyThread( Long serverID, String userName, String password, String domainName, 
                          String logDirectoryPath,String tempDirectoryPath,Date lastGatheredTimeStamp,Date logEndTimeStamp )
    {
        allLogFiledCopiedFlag = false;
        
        logServerID = serverID;        
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.logDirectoryPath = logDirectoryPath;
        this.tempDirectoryPath = tempDirectoryPath;
        fromDate = lastGatheredTimeStamp;
        toDate = logEndTimeStamp;
        
        copiedLogFiles = new ArrayList<String>();
    }
    
    public String getErrorMessage(){
        return errorMessage;
    }
    
    
    public void run()
    {
        ArrayList<String> logFileNamesList = new ArrayList<String>();
        int logFileProcessedStatus;
        
        try
        {
            // Copying needs the full name list first, because filtering and status checks run on
            // the list this native call returns.
            logFileNamesList = getLogFileNamesNative( userName, password, domainName, logDirectoryPath,tempDirectoryPath );
            
            
            // Filters in place: after a removal, i is stepped back so the element that shifted
            // into slot i is checked next. With names a, b, c where a fails, the loop checks index
            // 0 again and finds b.
            for(int i=0;i<logFileNamesList.size();i++)
            {
                if(!LogUtil.matchLogFileFilterCriteria(logFileNamesList.get(i),fromDate,toDate))
                {
                    logFileNamesList.remove(i);
                    i--;
                }
            }
            
            logger.log(Level.CONFIG,Thread.currentThread()+" Log Files : "+logFileNamesList.toString());
            allLogFiledCopiedFlag = false;
            
            for(int i=0;i<logFileNamesList.size();i++)
            {
                logFileProcessedStatus = LogUtil.getLogFileProcessedStatus(logServerID, logFileNamesList.get(i));
                logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Log File Processed Status : "+logFileProcessedStatus);
                
                // Only files with status 1 are copied, and the status is set to 2 before the copy.
                // The copy runs only when that update reports success.
                if(logFileProcessedStatus == 1)
                {
                    boolean isSet = LogUtil.setLogFileProcessedStatus(logServerID, logFileNamesList.get(i), 2);
                    
                    if(isSet)
                    {
                        try
                        {
                            copyLogFileNative( logFileNamesList.get(i), userName, password, domainName, logDirectoryPath,tempDirectoryPath );
                        }
                        catch(Exception e)
                        {
                            // On a failed copy, the status is put back to its previous value
                            // before rethrowing, which ends the loop for all remaining files.
                            LogUtil.setLogFileProcessedStatus(logServerID, logFileNamesList.get(i), logFileProcessedStatus);
                            throw e;
                        }
                        logger.log(Level.CONFIG,Thread.currentThread()+" Message Tracking Log File Copied Successfully..");                        
                        logger.log(Level.CONFIG,Thread.currentThread()+" Adding The Message Tracking Log File To The Copied Files List..");
                                                
                        addCopiedLogFileToList(logFileNamesList.get(i));                         
                    }
                }
            }            
        }
        catch(Exception e)
        {
            String message = e.getMessage();
            logger.log(Level.SEVERE,Thread.currentThread()+" - "+message);
            e.printStackTrace();
            
            // Stays null after a run that completed without an exception.
            errorMessage = message;
        }
        finally
        {
            // Setting the flag and notifying here also wakes a parser that is waiting after an
            // error or an empty list.
            allLogFiledCopiedFlag = true;
            notifyParserThread();
        }
    }
    
    /**
     * Level 1 logs at INFO and level 2 at CONFIG. Level 3 logs at SEVERE and then throws with the
     * bundle text found under logMessage as a key. Any other level logs nothing.
     */
    public static void log(int level, String logMessage) 
    throws Exception
    {
        if(level == 1) 
	{
            logger.log(Level.INFO,"Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
	}
	else if(level == 2) 
	{
            logger.log(Level.CONFIG,"Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
	}
	else if(level == 3) 
	{
            logger.log(Level.SEVERE,"Thread ID : "+Thread.currentThread().getId()+" - "+logMessage);
            throw new Exception(rb.getString(logMessage));
	}
    }
    
    public boolean getAllLogFilesCopiedFlag()
    {    
        return allLogFiledCopiedFlag;
    }
    
    public void setAllLogFiledCopiedFlag(boolean allLogFiledCopiedFlag)
    {    
        this.allLogFiledCopiedFlag = allLogFiledCopiedFlag;
    }
    
    
    private synchronized void addCopiedLogFileToList(String fileName)
    {        
        copiedLogFiles.add(fileName);        
        logger.log(Level.CONFIG,Thread.currentThread()+" File Added To The Copied Files List..");
        notifyParserThread();        
    }
    
    /**
     * When the list is empty this returns "" for any i; otherwise i must be a valid index.
     */
    public synchronized String getCopiedLogFilesListElement(int i)
    {
        if(copiedLogFiles.size() > 0)
        {
            return (String)copiedLogFiles.get(i);
        }
        else
        {
            return "";            
        }
    }
    
    /**
     * Does nothing on an empty list; otherwise i must be a valid index.
     */
    public synchronized void removeCopiedLogFilesListElement(int i)
    {
        if(copiedLogFiles.size() > 0)
        {
            copiedLogFiles.remove(i);            
        }
    }
    
    public synchronized int getCopiedLogFilesListSize()
    {
        return copiedLogFiles.size();
    }
    
    public synchronized void checkCopiedLogFilesListSize()
    throws Exception
    {
        // Waits once, not in a loop. The wake-up may come from the final notify with the list
        // still empty, so the size has to be read again afterwards.
        if((copiedLogFiles.size() == 0) && !allLogFiledCopiedFlag)
        {
            logger.log(Level.CONFIG,Thread.currentThread()+" There Are No Files To Parse. Going To Wait State..");  
            
            wait();
            
            logger.log(Level.CONFIG,Thread.currentThread()+" Returned From Wait State..");  
        }  
    }    
    
    public synchronized void notifyParserThread()
    {
        logger.log(Level.CONFIG,Thread.currentThread()+" Notifying The Parsing Thread..");
        
        // Wakes at most one thread waiting on this object, which is the parser blocked in
        // checkCopiedLogFilesListSize.
        notify();
        
        logger.log(Level.CONFIG,Thread.currentThread()+" Parser Thread Notified");
    }
    
}
