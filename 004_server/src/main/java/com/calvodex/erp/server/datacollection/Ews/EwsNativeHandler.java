/*
 * Bridges the server to native EWS code: a static initializer loads one of two native libraries,
 * and each public static method forwards its arguments unchanged to a matching private native
 * method. Every call carries the EWS URL, the server version string, a Properties of credentials
 * and a caller-supplied NativeException, and some also take a NativeListener. The public wrappers
 * log, make the native call, print any Exception and return null in that case, so a null result
 * can come from either a failure or a native null. Calling any static method initializes the class
 * first, which runs the library load before a native method can resolve.
 */
package com.calvodex.erp.server.datacollection.Ews;

import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class EwsNativeHandler {

	private static ConcurrentHashMap<String, Boolean> serverNameStatusMap = new ConcurrentHashMap<String, Boolean>();
	private static final String LIBRARY_NAME = "EwsCollector";
	private static final String WIN8_LIBRARY_NAME = "EwsCollectorWin8";
	static {
		try
		{
			String dotNetVersion = Configurator.getDotNetVersion();
			// Only the text "4.5", in any letter case, selects the Win8 build. Any other value,
			// such as "4.0", "4.5.2" or "4.5 " with a trailing space, falls to the default
			// library.
			if(dotNetVersion.equalsIgnoreCase("4.5"))	//	added to differenciate between different versions of dot net
			{
				EmpUtil.log(2, "Loading Win8_EWS dll");
				System.loadLibrary(WIN8_LIBRARY_NAME);		//No i18N
			}
			else
			{
				EmpUtil.log(2, "Loading EWS dll");
				System.loadLibrary(LIBRARY_NAME);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
 

    /**
     * These JNI entry points are resolved at their first call against whichever library the static
     * block loaded. A method that library does not export raises UnsatisfiedLinkError, which is an
     * Error, so the wrappers' catch(Exception) does not intercept it.
     */
    private static native Object getRoomUsage(String[] roomarray, String ewsurl, String serverversion, Properties applyCredentials, NativeListener listener, NativeException ne, String startDate, String endDate, String[] datarequired);
    private static native Object getUnreadMails(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne, String[] emailIDArr, String[] folderarray, NativeListener listener);
    private static native Object getMailboxFolder(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne, String[] emailIDArr, String[] folderarray, NativeListener listener);
    private static native Object searchMailbox(String ewsurl, String serverversion, Properties applyCredentials,NativeException ne, String[] emailIDArr, Long [] profileArr, String messageSubject,String messageBody, String attachedFileNmae, String attachedFileSize, int attatchedFileSizeLimit, String[] folderHierarchy, String startDate,String endDate, String fileName,boolean onlyAttachment) ;
    private static native Object contentSearch(String ewsurl, String serverversion, Properties applyCredentials,NativeException ne, String[] emailIDArr, Long [] profileArr, String[] columnName, String[] columnOperator, String[] columnValue, String[] columnOrderBy, String showActualValue, String[] folderHierarchy, String startDate,String endDate, String fileName,boolean onlyAttachment,String attachmentPath, NativeListener callBackObj) ;
    private static native Object unreadmailssearchMailbox(String ewsurl, String serverversion, Properties applyCredentials,NativeException ne, String[] emailIDArr, Long [] profileArr, String[] folderHierarchy, String startDate,String endDate, String fileName,boolean onlyAttachment) ;
    private static native Object readMailsSearchMailbox(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne, String[] emailIDArr, Long [] profileArr, String[] folderarr, String startDate, String endDate, String fileName, boolean onlyAttachment);
    private static native Object searchPublicFolder(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne, String[] entryIDarr, Long[] profileIDArr, String messageSubject, String messageBody, String attachmentName, String attachmentFileSize, int attachmentFileSizeValue, String startDate, String endDate, String fileName, boolean checkStatus);
    private static native Object getAgeOfMessage(String ewsurl,String serverversion,Properties applyCredentials, NativeException ne,String emailaddress[],Long profileID[],String[] mbxFolderNames,String startDate,String endDate,String strFormatedDbTime,boolean dbSupport,String tblName,String[] columns);
	private static native Object getMailRespTime(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne,String mailstr[],Long mbxIds[],String startDate, String endDate,String strFormatedDbTime,boolean dbSupport);
	private static native void testConnection(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne);
	
	
 
    /**
     * Forwards the room array, the listener, the date range and the datarequired selector to
     * getRoomUsage in the native method's order. It returns null if the call throws an Exception.
     */
    public static Object getRoomUsageEws(String[] roomarray, String ewsurl, String serverversion,Properties applyCredentials, NativeListener listener, NativeException ne,String startDate,String endDate,String[] datarequired) {


    	Object retVal = null;
    	try
    	{
    		EmpUtil.log(2, "came to ewsnativehandler");

    		retVal = EwsNativeHandler.getRoomUsage(roomarray,ewsurl,serverversion,applyCredentials,listener,ne,startDate,endDate,datarequired);

    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    	return retVal;
    }
    /**
     * The native signature puts ne before the email and folder arrays and the listener last, and
     * the wrapper keeps that order. The start and end log lines bracket the native call, so a
     * missing end line marks a call that threw.
     */
    public static Object getUnreadMailsEws(String ewsurl, String serverversion,Properties applyCredentials, NativeException ne, String[] emailIDArr, String[] folderarray, NativeListener listener)  {
		Object retVal=null;
		try
		{

    		EmpUtil.log(2, "EwsNativeHandler::getUnreadMailsEws() starts...");
			retVal=EwsNativeHandler.getUnreadMails(ewsurl, serverversion, applyCredentials, ne,emailIDArr,folderarray,listener);
    		EmpUtil.log(2, "EwsNativeHandler::getUnreadMailsEws() ends...");
		}		
		catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    	return retVal;
    }
    /**
     * Chooses one of three native searches from the two flags. messageSubject, messageBody and the
     * attachment name, size and size limit reach native code only on the searchMailbox branch, and
     * the other two branches drop them.
     */
    public static Object getMailboxContentEws(String ewsurl, String serverversion, Properties applyCredentials,NativeException ne, String[] emailIDArr, Long [] profileArr, String messageSubject,String messageBody, String attachedFileNmae, String attachedFileSize, int attatchedFileSizeLimit, String[] folderHierarchy, String startDate,String endDate, String fileName,boolean onlyAttachment,boolean isOnlyUnreadMails,boolean showOnlyReadMails)  {

		Object retVal=null;
		try
		{

    		EmpUtil.log(2, "Mailbox Content came to ewsnativehandler");
    		// isOnlyUnreadMails takes precedence over showOnlyReadMails. With both flags true, the
    		// else branch runs the unread search. With false/true the read-only search runs, and
    		// with false/false the full filtered search runs.
    		if(!isOnlyUnreadMails && showOnlyReadMails){
    			retVal=EwsNativeHandler.readMailsSearchMailbox(ewsurl, serverversion, applyCredentials, ne, emailIDArr,profileArr, folderHierarchy, startDate, endDate,fileName,onlyAttachment);

    		}else if(!isOnlyUnreadMails){
    			retVal=EwsNativeHandler.searchMailbox(ewsurl, serverversion, applyCredentials, ne, emailIDArr,profileArr, messageSubject,messageBody, attachedFileNmae, attachedFileSize, attatchedFileSizeLimit, folderHierarchy, startDate,endDate,fileName,onlyAttachment);
    		}else {
    			retVal=EwsNativeHandler.unreadmailssearchMailbox(ewsurl, serverversion, applyCredentials, ne, emailIDArr, profileArr, folderHierarchy, startDate, endDate,fileName,onlyAttachment);
    		}		
		}
		catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}

    	return retVal;
    }
    
    /**
     * Passes four column arrays (name, operator, value, ordering), with isactual_value in the
     * showActualValue position, to contentSearch. It also passes attachmentPath and a callback
     * listener. The arrays are forwarded unchecked, with no length or pairing test here.
     */
    public static Object getContentSearchEws(String ewsurl, String serverversion, Properties applyCredentials,
                                             NativeException ne, String[] emailIDArr, Long[] profileArr, String[] columnname,String[] columnoperator,String[] columnvalue,String[] columnordering,
                                             String isactual_value, String[] folderHierarchy, String startDate,String endDate, String fileName,boolean onlyAttachment,String attachmentPath,NativeListener callBackObj)  {

        Object retVal=null;
        try
        {
            EmpUtil.log(2, "Mailbox Content came to ewsnativehandler");
            retVal=EwsNativeHandler.contentSearch(ewsurl, serverversion, applyCredentials, ne, emailIDArr,profileArr, columnname,columnoperator,columnvalue,columnordering,
                  isactual_value, folderHierarchy, startDate,endDate,fileName,onlyAttachment,attachmentPath,callBackObj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return retVal;
    }

	/**
	 * The public-folder search is keyed by entryIDarr and profileIDArr rather than by mailbox
	 * addresses. attachmentFileSizeValue and checkStatus are passed through in the native method's
	 * order.
	 */
	public static Object getPublicFolderContentEws(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne, String[] entryIDarr, Long[] profileIDArr, String messageSubject, String messageBody, String attachmentName, String attachmentFileSize,int attachmentFileSizeValue , String startDate, String endDate, String fileName, boolean checkStatus) {
        Object retVal=null;
        try
        {
            EmpUtil.log(2, "Public Folder Content came to ewsnativehandler");
            retVal = EwsNativeHandler.searchPublicFolder(ewsurl, serverversion, applyCredentials, ne, entryIDarr,profileIDArr, messageSubject, messageBody, attachmentName, attachmentFileSize, attachmentFileSizeValue, startDate, endDate, fileName, checkStatus);
    
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return retVal;
	}

	/**
	 * Lists mailbox folders: folderarra goes into the native folderarray position, and the
	 * listener goes last.
	 */
	public static Object getMailboxFolderEws(String ewsurl, String serverversion,Properties applyCredentials, NativeException ne, String[] emailIDArr, String[] folderarra, NativeListener listener) {
		Object retVal = null;
        
		try
        {
            EmpUtil.log(2, "Mailbox Folder came to ewsnativehandler");
            retVal = EwsNativeHandler.getMailboxFolder(ewsurl, serverversion, applyCredentials, ne, emailIDArr,folderarra, listener);
    
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return retVal;
	}

	/**
	 * Forwards the address and profile arrays, the folder names, the date range,
	 * strFormatedDbTime, the dbSupport flag, and the tblName and columns pair, unchanged and in
	 * the same order, to getAgeOfMessage.
	 */
	public static Object getAgeOfMessageEws(String ewsurl,String serverversion,Properties applyCredentials, NativeException ne,String emailaddress[],Long profileID[],String[] mbxFolderNames,String startDate,String endDate,String strFormatedDbTime,boolean dbSupport,String tblName,String[] columns){

		Object retVal=null;
		try
		{
			EmpUtil.log(2, "Age of Message came to EwsNativeHandler");
			retVal = EwsNativeHandler.getAgeOfMessage(ewsurl, serverversion, applyCredentials, ne, emailaddress,profileID, mbxFolderNames, startDate, endDate, strFormatedDbTime, dbSupport,tblName,columns);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}
	
	/**
	 * Calls the native getMailRespTime despite this method's different name. mailstr and mbxIds
	 * are forwarded as the address and id arrays, together with the date range, strFormatedDbTime
	 * and dbSupport.
	 */
	public static Object getMailTrespTimeEws(String ewsurl, String serverversion, Properties applyCredentials, NativeException ne,String mailstr[],Long mbxIds[],String startDate, String endDate,String strFormatedDbTime,boolean dbSupport){
		Object retVal = null;
		try
		{

			EmpUtil.log(2, "EwsNativeHandler::getMailRespTime() starts..");
			retVal = EwsNativeHandler.getMailRespTime(ewsurl, serverversion, applyCredentials, ne,mailstr,mbxIds,startDate,endDate,strFormatedDbTime,dbSupport);
			EmpUtil.log(2, "EwsNativeHandler::getMailRespTime() ends..");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}
	
	/**
	 * Returns nothing, so a caller can see the connection test's outcome only through ne or the
	 * printed stack trace. An Exception thrown here is not rethrown to the caller.
	 */
	public static void testEWSConnection(String ewsurl, String serverversion,Properties applyCredentials, NativeException ne){
		try
		{
			EmpUtil.log(2, "EwsNativeHandler::testEWSConnection() starts..");
			EwsNativeHandler.testConnection(ewsurl, serverversion, applyCredentials, ne);
			EmpUtil.log(2, "EwsNativeHandler::testEWSConnection() ends..");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
   
}
