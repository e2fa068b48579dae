/*
 * Wraps native PowerShell routines with two throttles kept in static maps. The first is a per-key
 * hold: each wrapper lowercases a server name (or reads USER_NAME from the credentials), polls
 * checkHoldServerStatus once a second until it wins the hold, calls the native routine, then
 * releases the hold in finally through updateCompletedStatus. The second is a runspace pool: the
 * monitoring wrappers poll getRunspaceName for a free or new Runspace_N name, pass it to the
 * native call and mark it free afterwards. The static initializer picks which native library to
 * load, and it runs before any native method can be called. Wrappers that take a tabName stop
 * waiting for "Reports", pass createSession true and skip the release. Failures are printed and
 * swallowed, so callers get the wrapper's initial return value instead of an exception.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PSNativeHandler {

	/**
	 * Per-key busy flag, keyed by lowercased server name or by the USER_NAME credential; true
	 * means some wrapper holds the key. Only checkHoldServerStatus sets it to true and only
	 * updateCompletedStatus sets it back to false, while checkServerBusy adds an unknown key as
	 * false.
	 */
	private static ConcurrentHashMap<String, Boolean> serverNameStatusMap = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Records which thread set the busy flag for a key. updateCompletedStatus clears the flag only
	 * when the caller is that thread, so a wrapper that failed before acquiring cannot free a hold
	 * that another thread owns.
	 */
	private static ConcurrentHashMap<String, Thread> holdOwnerMap = new ConcurrentHashMap<String, Thread>();
	/**
	 * Maps a runspace name (Runspace_1, Runspace_2, ...) to "busy" or "free". Entries are only
	 * added or updated in this class, never removed, so the map's size equals the number of
	 * runspaces ever handed out, and getRunspaceName derives the next name from it.
	 */
	private static ConcurrentHashMap<String, String> runspaceStatusMap = new ConcurrentHashMap<String, String>();
	
	private static final String LIBRARY_NAME = "PowerShellCollector";
	private static final String WIN8_LIBRARY_NAME = "PowerShellCollectorWin8";
	
	static{
		// The library is chosen by the .NET version string: exactly "4.5" (any case) loads the
		// Win8 library, and any other value loads the default one. Only Exception is caught, so an
		// UnsatisfiedLinkError from System.loadLibrary, which is an Error, escapes class
		// initialization. A null version throws a NullPointerException, which is caught, so no
		// library is loaded and the first native call fails instead.
		try{
			String dotnetVersion = Configurator.getDotNetVersion(true);
			
			if(dotnetVersion.equalsIgnoreCase("4.5")){
				EmpUtil.log(2, "Loading Win8_PowerShellCollector dll");
				System.loadLibrary(WIN8_LIBRARY_NAME);
			}else{
				EmpUtil.log(2, "Loading PowerShellCollector dll");
				System.loadLibrary(LIBRARY_NAME);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Public natives have no lock of their own; executeSearchMailboxCommand is the wrapper that
	 * serializes this one per server, and calling any of these directly bypasses both the hold and
	 * the runspace pool.
	 */
	public native static Hashtable<String, Hashtable> executeSearchMailboxLogs(String serverName, String connectionUri, Properties credentials,String[] oldIdentities, String[] columns,ArrayList mailboxDetails, NativeException ne, List<PowerShellCallbackHandler> callBackList,ArrayList mbxNames,ArrayList startDates,ArrayList endDates, String command);
	
	public native static Hashtable executeSearchAdminAuditLogs(String serverName, String connectionUri,Properties credentials,String cmdLet, String[] oldIdentities, String[] columns,String [] selObjColList,NativeException ne,List<PowerShellCallbackHandler> callBackList);
	
	public native static Object getAdminAuditLogPolicy(String serverName, String connectionUri,Properties credentials,String cmdLet,String[] columns,NativeException ne);
	
	public native static String configureUnconfigureAdminAuditLogPolicy(String serverName, String connectionUri,Properties credentials,String command,NativeException ne);
	
	public native static Hashtable executeMonitorCommandNative(String serverName, String connectionUri, Properties credentials,String cmdLet, String[] columns,Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener);
	
	/**
	 * This native and the four below take a runSpaceName. Their wrappers (getVolumeSize,
	 * getCulture, getMemoryDetails, getCPUDetails and getIISVersionPS) get that name from the
	 * runspace pool and mark it free afterwards.
	 */
	public native static Hashtable getVolumeSizeNative(Properties domainCredentials,String serverName,String[] drivesName,String[] columnList, String runSpaceName);
	
	public native static Hashtable getCultureNative(Properties domainCredentials,String serverName, String runSpaceName);
	
	public native static void getNativeMemoryDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String runSpaceName);
	
	public native static void getNativeCPUDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String script, String runSpaceName);
	
	public native static Hashtable getIISVersion(String connectServerName, Properties credentials, String runSpaceName);
	
	/**
	 * Test-and-set for the per-key hold. It is atomic because it is synchronized on the class,
	 * together with checkServerBusy and updateCompletedStatus. It returns false if the flag is
	 * already true; otherwise it sets the flag, records the current thread as owner and returns
	 * true. The owner isn't consulted here, so a thread that already holds a key and asks again
	 * gets false, and the calling wrapper's wait loop would poll forever.
	 */
	private static synchronized boolean checkHoldServerStatus(String serverName) {
		Boolean status = serverNameStatusMap.get(serverName);
		if(status != null && status) {
			return false;
		}
		serverNameStatusMap.put(serverName, true);
		holdOwnerMap.put(serverName, Thread.currentThread());
		return true;
	}
	
	/**
	 * Read-only probe for callers: it reports whether a wrapper currently holds the key and
	 * registers an unknown key as not busy, but it does not take the hold, so the answer can
	 * change before the caller acts on it. The key must match the wrappers' lowercased form;
	 * "EXCH01" here is a different key from the "exch01" the wrappers use.
	 */
	public static synchronized boolean checkServerBusy(String serverName) {
		Boolean status = serverNameStatusMap.get(serverName);
		if(status != null) {
			return status.booleanValue();
		}
		serverNameStatusMap.put(serverName, false);
		return false;
	}
	
	/**
	 * Releases the hold, only when the calling thread holds it. It is synchronized with
	 * checkHoldServerStatus so a release cannot interleave with another thread's test-and-set.
	 */
	private static synchronized void updateCompletedStatus(String serverName){
		// remove(key, value) deletes the owner entry only if the entry maps to this thread. For
		// example, if thread A holds "exch01" and thread B calls this for "exch01", nothing
		// changes and A keeps the hold.
		if(holdOwnerMap.remove(serverName, Thread.currentThread())) {
			serverNameStatusMap.put(serverName, false);
		}
	}
	
	/**
	 * Unlike most wrappers here, this one tracks acquisition with a flag instead of relying only
	 * on the owner check in updateCompletedStatus. It returns null if the wait is interrupted or
	 * the native call throws.
	 */
	public static Hashtable<String, Hashtable> executeSearchMailboxCommand(String serverName, String connectionUri, Properties credentials,String[] oldIdentities, String[] columns,ArrayList mailboxDetails, NativeException ne, List<PowerShellCallbackHandler> callBackList,ArrayList mbxNames,ArrayList startDates,ArrayList endDates, String command) {
		Hashtable<String, Hashtable> retVal =  null;
		String name = "";
		boolean held = false;
		try {
			name = serverName.toLowerCase();
			// Polls once a second with no timeout, so the call blocks until the thread holding the
			// same lowercased name releases it. Lowercasing makes "EXCH01" and "exch01" share one
			// hold.
			while(!checkHoldServerStatus(name)) {
				Thread.sleep(1000);
			}
			// Set only after the loop exits, so an InterruptedException thrown during Thread.sleep
			// leaves held false and the finally block releases nothing.
			held = true;
			retVal = executeSearchMailboxLogs(serverName, connectionUri, credentials, oldIdentities, columns, mailboxDetails, ne, callBackList, mbxNames, startDates, endDates, command);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// This runs on success and on failure, so a held server is released for the next waiting
			// call. If serverName is null, toLowerCase throws before name is assigned, name keeps
			// its initial value, and no real server's flag is touched.
			if(held) {
				updateCompletedStatus(name);
			}
		}
		return retVal;
	}
	
	/**
	 * Private natives reached only through the wrappers in this class, most of which take a hold
	 * first. The ones with a createSession parameter receive true when a Reports call proceeds
	 * without the hold.
	 */
	private native static void getPublicFolderSize(String connectServerName, String connectionUri,String serverParam,String command,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn, boolean createSession);
	
	private native static void getRoomDetails(String[] mbxarray,String connectServerName, String connectionUri,String serverParam,String serverVersion,Properties credentials, NativeListener listener,NativeException ne, String[] columns, String emsSnapIn);
	
	private native static void getWhitespace(String[] serverarray,String connectServerName, String connectionUri,String serverParam,String serverVersion,Properties credentials, NativeListener listener,NativeException ne, String[] columns, String emsSnapIn);
	
	private native static void executeCommand(String connectServerName, String connectionUri,String command,String[] columns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn);
	
	private native static void executeStatisticsCommand(String connectServerName, String connectionUri,String[] columns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn, boolean createSession, String serverName);
	
	private native static void executeCreationCommand(String connectServerName, String connectionUri,String arrangeBy[],String[] columns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn, boolean createSession);
	
	private native static void executeArchiveCommand(String connectServerName, String connectionUri,String[] columns, String[] sortingOrder, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, boolean createSession, String serverName, boolean archiveValue);
	
	/**
	 * The Office 365 natives take no server name; their wrappers hold on the USER_NAME credential
	 * instead, so calls for the same user name run one at a time.
	 */
	private native static void executeO365Commands(String command, String[] columns, Properties credentials, NativeListener listener, NativeException ne);
	
	private native static List executeO365Command(String command, String[] columns, Properties credentials,  NativeException ne);
	
	private native static void executeO365StatisticsCommand(String[] emailsArray, String command, String[] columns, Properties credentials, NativeListener listener, NativeException ne);
		
	private native static void rmvO365RunSpaceCache(Properties credentials,  NativeException ne);	
	
	private native static void executePFAdminPermissionCommand(String connectServerName, String connectionUri,	String serverName, String serverVersion, String[] columns, Properties credentials, 
			NativeListener listener, NativeException ne, String emsSnapIn);
	
	private native static void executeO365SyncCommand(String emailsArray[], String[] columns, Properties credentials, NativeListener listener, NativeException ne);		

	private native static void executePFClientPermissionCommand(String connectServerName, String connectionUri,	String serverName, String serverVersion, String[] columns, Properties credentials, 
			NativeListener listener, NativeException ne, String emsSnapIn);
	
	private native static void setCalendarpermission(String connectServerName, String connectionUri, Properties credentials, NativeException ne, String domain,String user,String[] mailboxArray);
	
	private native static void setMbxPermission(String connectServerName, String connectionUri, Properties credentials,NativeException ne, String domain,String user, String[] dbnamearray, String[] mailboxArray);
	
	private native static void assignRolePermission(String connectServerName, String connectionUri, Properties credentials,NativeException ne, String domain,String user);
	
	private native static void executeArrayCommand(String connectServerName, String connectionUri,String command,String[] columns,Properties credentials, NativeListener listener,NativeException ne,HashMap templateValues,DataCollectionUtil sourceObject,String emsSnapIn);
	
	private native static int getInboxRules(String[] mailboxIds, String connectServerName, String connectionUri,String[] columnNames,Properties credentials, NativeListener listener, NativeException ne,String emsSnapIn);
	
	private native static void getMailboxPermission(String connectServerName, String connectionUri,String[] mailboxEmailArray,String[] mailboxIdArray,Properties credentials, PowerShellNativeListener listener,
			NativeException ne,String[] columnList, String emsSnapIn, boolean createSession, String server);
	
	private native static void getSendAsProperty(String connectServerName, String connectionUri,String[] mailboxDnArray,String[] mailboxIdArray, String gatheringType, Properties credentials, PowerShellNativeListener listener,
			NativeException ne,String emsSnapIn, boolean createSession);
	
	private native static void createTestUserMbx(String connectServerName, String connectionUri,Properties credentials,String testUserName,String uPN,String password, String orgUnit,NativeException ne);

	private native static void testPowershellConnectionPS(String connectServerName, String connectionUri,Properties credentials,NativeException ne);
	
	private native static void executeSyncCommand(String connectServerName, String connectionUri,String command,String[] columns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn);
	
	private native static void executeMailboxFolderPermissionCommand(String connectServerName, String connectionUri,String serverName,String serverVersion,String columns[],String[] mailboxDNArrayList,String[] folderArray,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn);
	
		/**
		 * Takes the hold on the lowercased connectServerName and runs command through
		 * executeCommand. If connectServerName is null, name stays "", and the finally call
		 * releases nothing unless this thread owns the "" key.
		 */
		public static void executePSCommand(String connectServerName, String connectionUri, String command, String[] columns, Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn){
			
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executeCommand(connectServerName,connectionUri,command, columns, credentials, listener,ne,emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Office 365 variant. The hold key is the USER_NAME property exactly as given, not
		 * lowercased, so "Admin" and "admin" are held separately.
		 */
		public static void executePSCommand(String command,String[] columns,Properties credentials, NativeListener listener,NativeException ne){
			
				String name ="";
			try{
				name = (String)credentials.get("USER_NAME");
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executeO365Commands(command, columns, credentials, listener, ne);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Returns the list from the native call, or null if the wait is interrupted or the call
		 * throws.
		 */
		public static List executePSCommand(String command,String[] columns,Properties credentials, NativeException ne) {
			String name ="";
			List data = null;
		try{
			name = (String)credentials.get("USER_NAME");
			while(!checkHoldServerStatus(name)) {
				Thread.sleep(1000);
			}
			data = executeO365Command(command, columns, credentials,ne);
		}catch(Exception ex){
			ex.printStackTrace();
		}  finally {
			updateCompletedStatus(name);
		}
		return data;
			
		}
		
		/**
		 * This overload is told apart by its leading email array plus a command. It routes to the
		 * statistics native under the USER_NAME hold.
		 */
		public static void executePSCommand(String emailsArray[],String command,String[] columns,Properties credentials, NativeListener listener,NativeException ne){
			String name ="";
		try{
			name = (String)credentials.get("USER_NAME");
			
			while(!checkHoldServerStatus(name)) {
				Thread.sleep(1000);
			}
			executeO365StatisticsCommand(emailsArray, command, columns, credentials, listener,ne);		
				
		}catch(Exception ex){
			ex.printStackTrace();
		}  finally {
			updateCompletedStatus(name);
		}
		
		}	
		
		/**
		 * Same shape without a command; it routes to the sync native. Because it shares the
		 * USER_NAME hold with the other Office 365 wrappers, a sync and a statistics run for one
		 * user never overlap.
		 */
		public static void executePSCommand(String emailsArray[], String[] columns,Properties credentials, NativeListener listener,NativeException ne){
			String name="";
		try{
			name = (String)credentials.get("USER_NAME");
			while(!checkHoldServerStatus(name)) {
				Thread.sleep(1000);
			}
			executeO365SyncCommand(emailsArray, columns, credentials, listener, ne); 	
				
		}catch(Exception ex){
			ex.printStackTrace();
		}  finally {
			updateCompletedStatus(name);
		}
		}		
		
		/**
		 * Takes no hold, so it can run while a USER_NAME-held Office 365 call for the same
		 * credentials is in progress.
		 */
		public static void removeO365RunSpaceCache(Properties credentials,NativeException ne)
		{
			try{
				rmvO365RunSpaceCache(credentials, ne);	
					
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}		
		
		/**
		 * Archive overload, told apart by pipelineColumns, tabName, serverName and archiveValue.
		 * For tabName "Reports" (any case), a busy server doesn't block: the loop breaks after one
		 * failed test, createSession becomes true, and the native call runs alongside the holder.
		 * Any other tab waits like the plain wrappers. tabName is read only inside the loop, so a
		 * null tabName throws only when the server is busy.
		 */
		public static void executePSCommand(String connectServerName, String connectionUri,String[] columns, String[] pipelineColumns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn, String tabName, String serverName, boolean archiveValue){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::executePSCommand - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				executeArchiveCommand(connectServerName, connectionUri, columns, pipelineColumns, credentials, listener, ne, emsSnapIn, createSession, serverName, archiveValue);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				// createSession true means the hold was never acquired by this thread, so the
				// release is skipped and the holder keeps the hold.
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}
		
		/**
		 * Follows the same Reports rule as the archive overload. createSession is also passed to
		 * getPublicFolderSize, so the native call receives whether this call bypassed the hold.
		 */
		public static void getPublicFolderSizePS(String connectServerName, String connectionUri,String  serverParam,String command,Properties credentials, NativeListener listener, 
				NativeException ne,String emsSnapIn, String tabName){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::getPublicFolderSizePS - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				getPublicFolderSize(connectServerName, connectionUri,  serverParam, command, credentials, listener, ne, emsSnapIn, createSession);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}
		
		/**
		 * Follows the Reports rule. serverName is passed to the native call separately, while
		 * connectServerName alone is the hold key.
		 */
		public static void executePSStatisticsCommand(String connectServerName, String connectionUri,String[] columns,Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, String tabName, String serverName){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::executePSStatisticsCommand - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				executeStatisticsCommand(connectServerName, connectionUri,columns, credentials, listener,ne,emsSnapIn, createSession, serverName);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}
		
		/**
		 * Follows the Reports rule; arrangeBy and createSession are passed through to
		 * executeCreationCommand.
		 */
		public static void executePSCreationCommand(String connectServerName, String connectionUri,String arrangeBy[],String[] columns,Properties credentials, 
				NativeListener listener,NativeException ne, String emsSnapIn, String tabName){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::executePSCreationCommand - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				executeCreationCommand(connectServerName, connectionUri,arrangeBy, columns, credentials, listener,ne,emsSnapIn, createSession);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}

		/**
		 * Waits on the plain hold with no Reports shortcut, then passes mbxarray and the other
		 * arguments through unchanged.
		 */
		public static void getRoomdetailsPS(String[] mbxarray,String connectServerName, String connectionUri,String serverParam,String serverVersion,Properties credentials, NativeListener listener,
				NativeException ne,String[] columns, String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				getRoomDetails(mbxarray, connectServerName, connectionUri, serverParam, serverVersion, credentials, listener, ne, columns, emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}

		/**
		 * Same plain-hold pattern as getRoomdetailsPS, passing serverarray to the native call.
		 */
		public static void getWhitespacePS(String[] serverarray,String connectServerName, String connectionUri,String serverParam,String serverVersion,Properties credentials, NativeListener listener,
				NativeException ne, String[] columns, String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				getWhitespace(serverarray, connectServerName, connectionUri, serverParam, serverVersion, credentials, listener, ne, columns, emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}

		/**
		 * Plain hold on connectServerName; serverName and serverVersion go only to the native
		 * call.
		 */
		public static void executePFAdminPermissionPS(String connectServerName, String connectionUri, String serverName,
				String serverVersion, String[] columns, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executePFAdminPermissionCommand(connectServerName, connectionUri, serverName, serverVersion, columns, credentials, listener, ne, emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}

		/**
		 * Same plain-hold pattern as executePFAdminPermissionPS, routed to the client-permission
		 * native.
		 */
		public static void executePFClientPermissionPS(String connectServerName, String connectionUri, String serverName,
				String serverVersion, String[] columns,	Properties credentials, NativeListener listener,	NativeException ne, String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executePFClientPermissionCommand(connectServerName, connectionUri, serverName, serverVersion, columns, credentials,listener,ne,emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Returns an empty Hashtable, not null, when the wait or the native call fails, unlike
		 * executeSearchMailboxCommand. If the native call itself returns null, that null is
		 * returned.
		 */
		public static Hashtable executeSearchAdminAuditCommand(String serverName, String connectionUri, Properties credentials,String cmdLet, String[] oldIdentities, String[] columns,String[] selObjColList,NativeException ne, List<PowerShellCallbackHandler> callBackList) {
			Hashtable retVal = new Hashtable();
			String name = "";
			try {
				name = serverName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				retVal = executeSearchAdminAuditLogs(serverName, connectionUri, credentials, cmdLet, oldIdentities, columns,selObjColList,ne,callBackList);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
			return retVal;
		}
		
		/**
		 * Shares the per-server hold with the collection wrappers, so a monitoring call on a
		 * server waits behind any running job on that server.
		 */
		public static Hashtable executeMonitorCommand(String serverName, String connectionUri, Properties credentials,String cmdLet, String[] columns,Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackList) {
			Hashtable retVal = new Hashtable();
			String name = "";
			try {
				name = serverName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				retVal = executeMonitorCommandNative(serverName, connectionUri, credentials, cmdLet, columns,monitorDetails,ne,callBackList);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
			return retVal;
		}
		
		/**
		 * On failure the result is a fresh Object rather than null, so callers that need to tell
		 * failure from a result have to check its type.
		 */
		public static Object getAdminAuditLogPolicyPS(String serverName, String connectionUri, Properties credentials,String cmdLet,String[] columns,NativeException ne) {
			Object retVal = new Object();
			String name = "";
			try {
				name = serverName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				retVal = getAdminAuditLogPolicy(serverName, connectionUri, credentials, cmdLet, columns, ne);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
			return retVal;
		}
		
		/**
		 * On failure this returns an empty string rather than null.
		 */
		public static String configureUnconfigureAdminAuditLogPolicyPS(String serverName, String connectionUri, Properties credentials,String command,NativeException ne) {
			String retVal = new String();
			String name = "";
			try {
				name = serverName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				retVal = configureUnconfigureAdminAuditLogPolicy(serverName, connectionUri, credentials,command,ne);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
			return retVal;
		}
		
		/**
		 * Plain hold on the lowercased connectServerName; domain, user and mailboxArray are passed
		 * through.
		 */
		public static void setCalendarpermissionPS(String connectServerName, String connectionUri, Properties credentials,NativeException ne, String domain,String user,String[] mailboxArray){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				setCalendarpermission(connectServerName,connectionUri,credentials,ne,domain,user,mailboxArray);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * serverArray is passed into the native's dbnamearray parameter under the plain hold.
		 */
		public static void setMbxPermissionPS(String connectServerName, String connectionUri, Properties credentials,NativeException ne, String domain,String user, String[] serverArray, String[] mailboxArray){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				setMbxPermission(connectServerName,connectionUri,credentials,ne,domain,user,serverArray,mailboxArray);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Plain hold pattern; only domain and user are passed besides the connection arguments.
		 */
		public static void assignRolePermissionPS(String connectServerName, String connectionUri, Properties credentials,NativeException ne, String domain,String user){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				assignRolePermission(connectServerName,connectionUri,credentials,ne,domain,user);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Returns the native call's int, or 0 if the wait is interrupted or the call throws.
		 */
		public static int getInboxRulesPS(String[] mailboxIds, String connectServerName, String connectionUri,String[] columnNames,Properties credentials, NativeListener listener, NativeException ne,String emsSnapIn){
			int retVal = 0;
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				retVal = getInboxRules(mailboxIds, connectServerName, connectionUri, columnNames, credentials, listener, ne, emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
			return retVal;
		}
		
		/**
		 * The hold key is connectionServer, lowercased, and serverName is only passed through.
		 * Follows the Reports rule and passes createSession to getPublicFolderReplicas.
		 */
		public static void getPublicFolderReplicasPS(String connectionServer,String connectionUri, String serverName,Properties credentials,
				NativeListener callBackObject, NativeException ne,HashMap templateValues, DataCollectionUtil sourceObject, String command, String tabName){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::getPublicFolderReplicasPS - tabName : "+tabName);
				name = connectionServer.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				getPublicFolderReplicas(connectionServer, connectionUri, serverName, credentials, callBackObject, ne, templateValues, sourceObject, command,createSession);
			} catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}
		
		/**
		 * Plain hold pattern; templateValues and sourceObject are handed to the native call.
		 */
		public static void executePSArrayCommand(String connectServerName, String connectionUri, String command, String[] columns, Properties credentials, NativeListener listener,NativeException ne,HashMap templateValues,DataCollectionUtil sourceObject,String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executeArrayCommand(connectServerName, connectionUri, command, columns, credentials, listener, ne, templateValues,sourceObject,emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Private native declared among the wrappers; getPublicFolderReplicasPS is its only caller
		 * in this class.
		 */
		private native static void getPublicFolderReplicas(String connectionServer,String connectionUri, String serverName,Properties credentials,
				NativeListener callBackObject, NativeException ne, HashMap templateValues,DataCollectionUtil sourceObject, String command, boolean createSession);
		
		/**
		 * Public overload of the private native with the same name. The trailing String tabName
		 * here, against the native's boolean createSession, makes the inner call resolve to the
		 * native. It follows the Reports rule.
		 */
		public static void getSendAsProperty(String connectServerName, String connectionUri,String[] mailboxDnArray,String[] mailboxIdArray, String gatheringType, Properties credentials, PowerShellNativeListener listener,
		NativeException ne,String emsSnapIn, String tabName){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::getSendAsProperty - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				getSendAsProperty(connectServerName, connectionUri, mailboxDnArray, mailboxIdArray, gatheringType, credentials, listener, ne, emsSnapIn, createSession);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}
		
		/**
		 * Follows the Reports rule, holding on connectServerName while server is passed through as
		 * the native's last argument.
		 */
		public static void getMailboxPermissions(String connectServerName, String connectionUri,String[] mailboxEmailArray,String[] mailboxIdArray, Properties credentials, PowerShellNativeListener listener,
				NativeException ne,String[] columnList, String emsSnapIn, String tabName, String server){
			String name = "";
			boolean createSession = false;
			try{
				EmpUtil.log(2, "PSNativeHandler::getMailboxPermissions - tabName : "+tabName);
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					if(tabName.equalsIgnoreCase("Reports")){
						createSession = true;
						break;
					}
					Thread.sleep(1000);
				}
				getMailboxPermission(connectServerName, connectionUri, mailboxEmailArray, mailboxIdArray, credentials, listener, ne, columnList, emsSnapIn, createSession, server);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		
		}
		
		/**
		 * Holds the server for the whole native call, so no other held job on that server runs
		 * while the account is created.
		 */
		public static void createTestUser(String connectServerName, String connectionUri,Properties credentials, String testUserName, String uPN, String password, String orgUnit, NativeException ne){
			
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				createTestUserMbx(connectServerName, connectionUri, credentials, testUserName, uPN, password, orgUnit, ne);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Waits behind any running held job on the same server, so a connection test can take as
		 * long as that job does.
		 */
		public static void testPowershellConnection(String connectServerName, String connectionUri,Properties credentials,NativeException ne){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				testPowershellConnectionPS(connectServerName, connectionUri, credentials, ne);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Uses the runspace pool instead of the server hold, so calls for different servers, or
		 * the same server, run in parallel up to the pool size.
		 */
		public static void getMemoryDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener) {
			String runSpaceName = "";
			try {
				runSpaceName = getRunspaceName();
				// == compares references. It matches because getRunspaceName returns the same ""
				// literal when no runspace is available, and string literals are interned. There
				// is no timeout, so with a pool cap of 0 this loops until interrupted.
				while(runSpaceName == "") {
					Thread.sleep(1000);
					runSpaceName = getRunspaceName();
				}
				getNativeMemoryDetails(credential, serverName, monitorDetails,ne,callBackListener, runSpaceName);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// runSpaceName is still "" only if no name was obtained; updateStatus ignores "",
				// so nothing is freed in that case.
				updateStatus(runSpaceName, "free");
			}
		}
		
		/**
		 * Same pooling as getMemoryDetails; script is passed through to the native call.
		 */
		public static void getCPUDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String script) {
			String runSpaceName = "";
			try {
				runSpaceName = getRunspaceName();
				while(runSpaceName == "") {
					Thread.sleep(1000);
					runSpaceName = getRunspaceName();
				}
				getNativeCPUDetails(credential, serverName, monitorDetails,ne,callBackListener, script, runSpaceName);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateStatus(runSpaceName, "free");
			}
		}
		
		
		/**
		 * Overload with columns before command, the reverse of the earlier one. Both call
		 * executeCommand with the same arguments, so only the order of those two arguments decides
		 * which overload a caller reaches.
		 */
		public static void executePSCommand(String connectServerName, String connectionUri, String[] columns, String command, Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn){
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executeCommand(connectServerName,connectionUri,command, columns, credentials, listener,ne,emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Plain hold pattern; the mailbox DN and folder arrays are passed through unchanged.
		 */
		public static void executeMailboxFolderPermissionPS(String connectServerName, String connectionUri,String serverName,String serverVersion,String[] columns, String[] mailboxDNArrayList,String[] folderArray,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn){
			
			String name = "";
			try{
				name = connectServerName.toLowerCase();
				while(!checkHoldServerStatus(name)) {
					Thread.sleep(1000);
				}
				executeMailboxFolderPermissionCommand(connectServerName,connectionUri,serverName,serverVersion,columns, mailboxDNArrayList, folderArray, credentials, listener,ne,emsSnapIn);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
		}
		
		/**
		 * Returns an empty Hashtable if no runspace is obtained or the native call throws.
		 */
		public static Hashtable getVolumeSize(Properties domainCredentials,String serverName,String[] drivesName,String[] columnList) {
			Hashtable retVal = new Hashtable();
			String runSpaceName = "";
			try {
				runSpaceName = getRunspaceName();
				while(runSpaceName == "") {
					Thread.sleep(1000);
					runSpaceName = getRunspaceName();
				}
				retVal = getVolumeSizeNative(domainCredentials, serverName, drivesName,columnList, runSpaceName);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateStatus(runSpaceName, "free");
			}
			return retVal;
		}
		
		/**
		 * Same pooled pattern as getVolumeSize, with an empty Hashtable on failure.
		 */
		public static Hashtable getCulture(Properties domainCredentials,String serverName) {
			Hashtable retVal = new Hashtable();
			String runSpaceName = "";
			try {
				runSpaceName = getRunspaceName();
				while(runSpaceName == "") {
					Thread.sleep(1000);
					runSpaceName = getRunspaceName();
				}
				retVal = getCultureNative(domainCredentials, serverName, runSpaceName);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				updateStatus(runSpaceName, "free");
			}
			return retVal;
		}
		
		/**
		 * Ignores "", so the pool wrappers' finally blocks can call it even when no runspace was
		 * taken. It also keeps getRunspaceName's "none available" answer from ever being stored as
		 * a key.
		 */
		private synchronized static void updateStatus(String key, String status) {
			if(!"".equals(key)) {
				runspaceStatusMap.put(key, status);
			}
		}
		
		// Returns "" when no runspace is free and the maximum count is already reached
		private synchronized static String getRunspaceName() {
			String freeRunSpaceKey = "";
			// Reuse comes first: a free runspace is handed out before any new one is created.
			if(runspaceStatusMap.size() > 0  && runspaceStatusMap.containsValue("free")) {
				freeRunSpaceKey = getKeyFromValue(runspaceStatusMap, "free");
			} else {
				// New names count up from the map size. With Runspace_1 and Runspace_2 both busy
				// and a cap of 3, the next name is Runspace_3; with a cap of 2, the result is ""
				// and the caller sleeps.
				if(runspaceStatusMap.size() < getMaxNumberofRunSpaces()) {
					freeRunSpaceKey = "Runspace_" + (runspaceStatusMap.size()+1);
				}
			}
			// Marks the chosen name busy inside the same synchronized call, so two threads can
			// never receive the same free runspace.
			updateStatus(freeRunSpaceKey, "busy");
			return freeRunSpaceKey;
		}
		
		// Half the number of active servers, capped at 10
		private synchronized static int getMaxNumberofRunSpaces() {
			// Counts Servers rows matched by criteria on DELETED (false) and ADMIN_ENABLED (true),
			// joined with and. The count is re-queried whenever no free runspace exists, so the
			// cap follows server changes. Lowering the cap removes no existing runspace; those
			// stay in the map and are still reused.
			Criteria crit = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));
			int serversCount = CommonUtil.getCount("Servers", crit);
			// Worked values: 0 servers gives 0, and 1 server gives 1 because 1/2 is 0 and the
			// count itself is used. 5 servers give 2, and 25 give 12, which the next line lowers
			// to 10.
			int maxRunspaces = serversCount/2 == 0 ? serversCount : serversCount/2;
			maxRunspaces = maxRunspaces > 10 ? 10 : maxRunspaces;
			return maxRunspaces;
		}
		
		/**
		 * Linear scan that returns the first key whose value equals value, or null if there is
		 * none. ConcurrentHashMap defines no iteration order, so which free runspace gets reused
		 * is not fixed.
		 */
		public static synchronized String getKeyFromValue(Map hashmap, Object value) {
		    for (Object key : hashmap.keySet()) {
		        if (hashmap.get(key).equals(value))
		            return (String)key;
		    }
		    return null;
		}
		
		/**
		 * Same pooled pattern as getCulture; returns an empty Hashtable if no runspace is obtained
		 * or the native call throws.
		 */
		public static Hashtable getIISVersionPS(String connectServerName, Properties credentials){
		
	      Hashtable customHeadermap = new Hashtable();
		   String runSpaceName ="";
			try{
				runSpaceName = getRunspaceName();
				while(runSpaceName == "") {
					Thread.sleep(1000);
					runSpaceName = getRunspaceName();
				}
				customHeadermap = getIISVersion(connectServerName, credentials,runSpaceName);
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				updateStatus(runSpaceName, "free");
			}
			return customHeadermap;
			
		}
	
}
