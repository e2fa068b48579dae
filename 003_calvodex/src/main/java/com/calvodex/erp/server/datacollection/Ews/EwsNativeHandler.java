package com.calvodex.erp.server.datacollection.Ews;

import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class capable of loading common DLL for Exchange Web Service.
 */

public class EwsNativeHandler
{
    private static ConcurrentHashMap<String, Boolean> serverNameStatusMap = new ConcurrentHashMap<String, Boolean>();

    
    /**
     * These names go to System.loadLibrary. The platform adds its own prefix and suffix and
     * searches java.library.path.
     */
    private static final String LIBRARY_NAME = "EwsCollector";
    private static final String WIN8_LIBRARY_NAME = "EwsCollectorWin8";

    /**
     * Runs once when the class is loaded, before any native method here can be called.
     */
    static
    {
        try
        {
        	// If getDotNetVersion returns null, the check below throws NullPointerException. The
        	// catch absorbs it and no library is loaded.
        	String dotNetVer=Configurator.getDotNetVersion();
        	// The match is exact but case-insensitive. "4.5" loads EwsCollectorWin8, while "4.0"
        	// or "4.5.1" load EwsCollector.
        	if (dotNetVer.equalsIgnoreCase("4.5")) //pick the library matching the .NET version
        	{
        		EmpUtil.log(2,"Loading Win8_EWS dll");
        		System.loadLibrary(WIN8_LIBRARY_NAME);
        	}
        	else
        	{
        		EmpUtil.log(2,"Loading EWS dll");
        		System.loadLibrary(LIBRARY_NAME);
        	}
        }
        catch(Exception e)
        {
            // System.loadLibrary reports a missing library with UnsatisfiedLinkError. That is an
            // Error, so this catch does not take it, and class initialization fails instead.
            e.printStackTrace();
        }
    }
    
 


	/**
	 * JNI binds these to functions exported from the loaded library. The package, class name,
	 * method names and parameter types must all match those exports, or the call throws
	 * UnsatisfiedLinkError.
	 */
	private static native Object getRoomUsage(String[] roomarray,String ewsUrl, String serverVersion, Properties credentials, NativeListener listener, NativeException ne, String startdate, String enddate, String[] datarequired);
    private static native Object getUnreadMails(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] mailboxUserDNs, NativeListener listener);
    private static native Object getMailboxFolder(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] mailboxUserDNs, NativeListener listener);
    private static native Object searchMailbox(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] emails, Long[] mbxIds, String messageSubjectKeywords, String messageBodyKeywords, String attachmentFileKeywords, String attachmentFileSizeRelation, int attachmentFileSizeKeyword, String[] folderArray, String startdate, String enddate,String fileName, boolean isMSSQL);
    private static native Object searchPublicFolder(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] entryIds, Long[] pfIds, String messageSubjectKeywords, String messageBodyKeywords, String attachmentFileKeywords, String attachmentFileSizeRelation, int attachmentFileSizeKeyword, String startdate, String enddate,String fileName, boolean isMSSQL);
    private static native Object getAgeOfMessage(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] emails,Long[] mbxIds, String[] folderArray, String startdate, String enddate,String fileName, boolean isMSSQL, String tableName, String[] columns);
    private static native Object getMailRespTime(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] emails,Long[] mbxIds, String startdate, String enddate,String fileName, boolean isMSSQL);



    /**
     * Returns the Object which contains the room information
     * @param roomarray - Array of RoomMailboxes.
     * @param ewsUrl - EWS URL.
     * @param serverversion - Exchange Server Version.
     * @param credentials - Credentials to fetch the information.
     * @param listener - Listener to listen the native process.
     * @param ne - NativeException.
     * @param startDate - Start date for Fetching information.
     * @param endDate - End date for Fetching information.
     * @param datarequired - Data to fetch.
     * @return result of the native call, or null on failure.
     */
    public static Object getRoomUsageEws(String[] roomarray,String ewsUrl, String serverversion, Properties credentials, NativeListener listener, NativeException ne, String startDate, String endDate,String[] datarequired)
    {
        // Each wrapper returns null when its native call throws an Exception, which callers can't
        // tell apart from a null result. Errors such as UnsatisfiedLinkError are not caught and
        // reach the caller.
        Object retVal = null;
        try{
        	EmpUtil.log(2, "came to ewsnativehandler");
            retVal = getRoomUsage(roomarray, ewsUrl, serverversion, credentials, listener, ne, startDate, endDate, datarequired);
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }
    /**
     * Return the Object which contains unread mail information
     * @param ewsUrl - EWS URL.
     * @param serverVersion - Exchange Server Versioin.
     * @param credentials - Credential for fetching the information.
     * @param ne - NativeException.
     * @param mailboxUserDNs - Array of mailboxUserdns.
     * @param listener - Listener to listen the native process.
     * @return result of the native call, or null on failure.
     */    
       public static Object getUnreadMailsEws(String ewsUrl, String serverVersion,Properties credentials,NativeException ne,String[] mailboxUserDNs,NativeListener listener)
       {
    	   Object retVal=null;
    	   try
    	   {
    		   EmpUtil.log(2,"EwsNativeHandler::getUnreadMailsEws() starts...");
    		   retVal = getUnreadMails(ewsUrl,serverVersion,credentials,ne,mailboxUserDNs,listener);
    		   EmpUtil.log(2,"EwsNativeHandler::getUnreadMailsEws() ends...");
    	   }catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return retVal;
       }
       
       /**
        * Returns the Object which contains Mail details
        * @param ewsUrl - EWS URL.
        * @param serverVersion - Exchange Server Version.
        * @param credentials - Credentials for Authentication.
        * @param ne - NativeException.
        * @param emails - Array of Mailbox Emails.
        * @param mbxIds - Array of Mailbox Ids.
        * @param messageSubjectKeywords - Search Criteria is to get the message having the Particular Subject.
        * @param messageBodyKeywords - Search Criteria is to get the message having the Particular Body.
        * @param attachmentFileKeywords - Search Criteria is to get the message having the Particular AttachmentFileName.
        * @param attachmentFileSizeRelation - Search Criteria is to get the message having the Particular attachmentFileSize.
        * @param attachmentFileSizeKeyword - To notify whether the search should be done with the attachmentFileKeywords or attachmentFileSizeRelation.
        * @param folderArray - Array of Folder Names.
        * @param startdate - Start date for Fetching mailboxcontent.
        * @param enddate - End date for Fetching mailboxcontent.
        * @param fileName - Name of the file.
        * @param isMSSQL - Boolean to state the Connection uses MSSQL.
        * @return result of the native call, or null on failure.
        */
       public static Object getMailboxContentEws(String ewsUrl, String serverVersion,Properties credentials,NativeException ne,String[] emails,Long[] mbxIds,String messageSubjectKeywords,String messageBodyKeywords,String attachmentFileKeywords,String attachmentFileSizeRelation,int attachmentFileSizeKeyword,String[] folderArray,String startdate, String enddate, String fileName,boolean isMSSQL)
       {
           Object retVal = null;
           try{
               EmpUtil.log(2, "Mailbox Content came to ewsnativehandler");
    		    // The native side reads arguments by position. folderArray sits between
    		    // attachmentFileSizeKeyword and startdate in both signatures, and reordering one
    		    // list means changing the other.
    		    retVal = searchMailbox(ewsUrl, serverVersion, credentials, ne, emails, mbxIds, messageSubjectKeywords, messageBodyKeywords, attachmentFileKeywords, attachmentFileSizeRelation, attachmentFileSizeKeyword,folderArray, startdate, enddate,fileName,isMSSQL); 
    	   }catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return retVal;
       }
       
       /**
        * Returns the Object which contains PublicFolder Details
        * @param ewsUrl - EWS URL.
        * @param serverVersion - Exchange Server Version.
        * @param credentials - Credentials for Authentication.
        * @param ne - NativeException.
        * @param entryIds - Array of PublicFolder EntryIds.
        * @param pfIds - Array of PublicFolder Ids
        * @param messageSubjectKeywords - Search Criteria is to get the message having the Particular Subject.
        * @param messageBodyKeywords - Search Criteria is to get the message having the Particular Body.
        * @param attachmentFileKeywords - Search Criteria is to get the message having the Particular AttachmentFileName.
        * @param attachmentFileSizeRelation - Search Criteria is to get the message having the Particular attachmentFileSize.
        * @param attachmentFileSizeKeyword - To notify whether the search should be done with the attachmentFileKeywords or attachmentFileSizeRelation.
        * @param startdate - Start date for Fetching mailboxcontent.
        * @param enddate - End date for Fetching mailboxcontent.
        * @param fileName - Name of the file.
        * @param isMSSQL - Boolean to state the Connection uses MSSQL.
        * @return result of the native call, or null on failure.
        */
      
       public static Object getPublicFolderContentEws(String ewsUrl, String serverVersion,Properties credentials,NativeException ne,String[] entryIds,Long[] pfIds,String messageSubjectKeywords,String messageBodyKeywords,String attachmentFileKeywords,String attachmentFileSizeRelation,int attachmentFileSizeKeyword,String startdate,String enddate,String fileName,boolean isMSSQL)
       {
           Object retVal = null;
           try{
               EmpUtil.log(2, "Public Folder Content came to ewsnativehandler");
    		    // Unlike searchMailbox, no folder list is passed. The entries are chosen by
    		    // entryIds and pfIds.
    		    retVal = searchPublicFolder(ewsUrl, serverVersion, credentials, ne, entryIds, pfIds, messageSubjectKeywords, messageBodyKeywords,attachmentFileKeywords,attachmentFileSizeRelation,attachmentFileSizeKeyword,startdate,enddate,fileName,isMSSQL); 
    	   }catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return retVal;
       }

       /**
        * Returns the Object which gets the Mailbox Folders and its properties.
        * @param ewsUrl - EWS URL.
        * @param serverVersion - Exchange Server Version.
        * @param credentials - Credentials for Authentication.
        * @param ne - NativeException.
        * @param mailboxUserDNs - Array of Mailbox User DN.
        * @param listener - Listener to listen the native process.
        * @return result of the native call, or null on failure.
        */
       public static Object getMailboxFolderEws(String ewsUrl, String serverVersion, Properties credentials, NativeException ne, String[] mailboxUserDNs, NativeListener listener)
       {
    	   Object retVal=null ;
    	   try
    	   {
    		   EmpUtil.log(2, "Mailbox Folder came to ewsnativehandler");
    		   retVal = getMailboxFolder(ewsUrl,serverVersion,credentials,ne,mailboxUserDNs,listener);
    	   }
    	   catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return retVal;
       }
       /**
        * Passes its arguments unchanged to the native getAgeOfMessage, including tableName and
        * columns. Returns null if that call throws an Exception.
        */
       public static Object getAgeOfMessageEws(String ewsUrl, String serverVersion,Properties credentials,NativeException ne,String[] emails,Long[] mbxIds,String[] folderArray,String startdate, String enddate, String fileName,boolean isMSSQL,String tableName,String[] columns)
       {
           Object retVal = null;
           try{
               EmpUtil.log(2, "Age of Message came to EwsNativeHandler");
    		   retVal = getAgeOfMessage(ewsUrl, serverVersion, credentials, ne, emails, mbxIds,folderArray, startdate, enddate, fileName,isMSSQL,tableName,columns);
           }catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
    	   return retVal;
       }
       
       /**
        * This public name differs from the native getMailRespTime it wraps, and the log lines use
        * the native name. Returns null if the native call throws an Exception.
        */
       public static Object getMailTrespTimeEws(String ewsUrl, String serverVersion,Properties credentials,NativeException ne,String[] emails,Long[] mbxIds,String startdate, String enddate, String fileName,boolean isMSSQL)
       {
    	   Object retVal=null;
    	   try
    	   {
    		   EmpUtil.log(2,"EwsNativeHandler::getMailRespTime() starts..");
    		   retVal=getMailRespTime(ewsUrl,serverVersion,credentials,ne,emails,mbxIds,startdate,enddate,fileName,isMSSQL );
    		   EmpUtil.log(2,"EwsNativeHandler::getMailRespTime() ends..");
    	   }
    	   catch(Exception ex)
    	   {
    		   ex.printStackTrace();
    	   }
           return retVal;
       }

}
