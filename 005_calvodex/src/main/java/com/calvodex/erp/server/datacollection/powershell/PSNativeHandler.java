/*
 * Bridges Java callers to a native PowerShell library, picked and loaded once when the class
 * initializes. Public wrappers run each native command only while holding a claim on a key:
 * usually the lowercased connect server name, or for the O365 calls the USER_NAME credential. A
 * caller polls once a second until it wins the claim, and the finally block gives the claim back.
 * Callers whose tabName is "Reports" do not wait on a busy server; they call the native at once
 * with createSession set. Monitoring calls instead take a named runspace from a small pool, capped
 * from the count of active Servers rows, and mark it free afterwards.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

/**
 * Every member is static, so the claim maps and the runspace pool are shared by all threads in the
 * JVM.
 */
public class PSNativeHandler {
	/**
	 * Maps a claim key to whether some thread holds it: TRUE means held, FALSE or absent means
	 * free. Entries are only flipped between TRUE and FALSE and are never removed.
	 */
	private static ConcurrentHashMap<String, Boolean> serverNameStatusMap = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Records which thread made the current claim on each key, so a release attempted by any other
	 * thread is ignored.
	 */
	private static ConcurrentHashMap<String, Thread> holdOwnerMap = new ConcurrentHashMap<String, Thread>();
	/**
	 * Maps pool names of the form Runspace_n to "free" or "busy". getRunspaceName adds entries and
	 * nothing removes them, so the names run from Runspace_1 up to the number ever minted.
	 */
	private static ConcurrentHashMap<String, String> runspaceStatusMap = new ConcurrentHashMap<String, String>();

	/**
	 * Both names go to System.loadLibrary, which maps them to the platform's library file name.
	 */
	private static final String LIBRARY_NAME = "PowerShellCollector";
	private static final String WIN8_LIBRARY_NAME = "PowerShellCollectorWin8";

	static {
		// Runs once, at class initialization, before any native method here can be linked; the
		// library chosen decides which implementation every native declaration below binds to.
		try {
			String dotNetVersion = Configurator.getDotNetVersion(); 
			// Only an exact "4.5", ignoring case, selects the Win8 build. Any other string, such
			// as "4.0" or "4.5.2", loads the standard library.
			if(dotNetVersion.equalsIgnoreCase("4.5")) {
				EmpUtil.log(2, "Loading Win8_PowerShellCollector dll");
				System.loadLibrary(WIN8_LIBRARY_NAME);
			}
			else {
				EmpUtil.log(2, "Loading PowerShellCollector dll");
				System.loadLibrary(LIBRARY_NAME);	
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The public natives declared from here through getNativeCPUDetails can also be called
	 * directly, without the claim or runspace that their wrappers obtain first.
	 */
	public static native Hashtable<String, Hashtable> executeSearchMailboxLogs(
			String serverName, String connectionUri, Properties credentials,
			String[] oldIdentities, String[] columns, ArrayList mailboxDetails,
			NativeException ne, List<PowerShellCallbackHandler>callBackList, ArrayList mbxNames,
			ArrayList startDates, ArrayList endDates, String command);

	public static native Hashtable executeSearchAdminAuditLogs(String serverName, String connectionUri,
			Properties credentials, String cmdLet, String[] oldIdentities,
			String[] columns, String[] selObjColList, NativeException ne, List<PowerShellCallbackHandler> callBackList);

	public static native Object getAdminAuditLogPolicy(String serverName, String connectionUri, Properties credentials, 
			String cmdLet, String[] columns, NativeException ne);
	
	public static native String configureUnconfigureAdminAuditLogPolicy(String serverName, String connectionUri,
			Properties credentials, String command, NativeException ne);

	public static native Hashtable executeMonitorCommandNative(String serverName, String connectionUri,
			Properties credentials, String cmdLet, String[] columns, Hashtable monitorDetails, NativeException ne, 
			PowerShellCallbackHandler callBackList);
	
	/**
	 * Takes a runspace name from the pool rather than relying on a server claim; getVolumeSize
	 * supplies that name and frees it afterwards.
	 */
	public static native Hashtable getVolumeSizeNative(Properties domainCredentials, String serverName, String[] drivesName, String[] columnList, String runSpaceName);
	
	public static native Hashtable getCultureNative(Properties domainCredentials, String serverName, String runSpaceName);
	
	/**
	 * Returns nothing. getMemoryDetails passes it a pooled runspace name together with the
	 * caller's monitorDetails and callback handler.
	 */
	public static native void getNativeMemoryDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String runSpaceName);
	
	public static native void getNativeCPUDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String script, String runSpaceName);

	/**
	 * Claims a key for the calling thread. It returns false while the key is TRUE; otherwise it
	 * sets TRUE, records the owner and returns true. A key seen for the first time (null status)
	 * is claimed at once. Being synchronized on the class, the check and the claim form one step,
	 * so two pollers cannot both win the same key.
	 */
	private static synchronized boolean checkHoldServerStatus(String serverName) {
		Boolean status = (Boolean) serverNameStatusMap.get(serverName);
		if (status != null) {
			boolean value = status.booleanValue();

			if (value) {
				return false;
			}
		}
		// hold server serverName..
		serverNameStatusMap.put(serverName, Boolean.TRUE);
		// The owner record is what lets updateCompletedStatus refuse a release from a thread that
		// never won the claim.
		holdOwnerMap.put(serverName, Thread.currentThread());
		return true;

	}

	/**
	 * Reports whether a key is held without claiming it. It reads the same flag
	 * checkHoldServerStatus sets, and as a side effect it registers an unseen key as FALSE.
	 */
	public static synchronized boolean checkServerBusy(String serverName) {// Status
																// of Server
																// occupation
																// exist
																// in this
																// class
		Boolean status = serverNameStatusMap.get(serverName);
		if (status != null) {
			return status.booleanValue();
		} else {
			serverNameStatusMap.put(serverName, Boolean.FALSE);
			return false;
		}
	}

	/**
	 * Sets the flag to FALSE so the next polling caller can claim the name, only when the calling
	 * thread holds it.
	 */
	private static synchronized void updateCompletedStatus(String serverName) {
		// ConcurrentHashMap.remove(key, value) succeeds only when the stored owner equals this
		// thread. A thread that was interrupted while polling, or a Reports caller that skipped
		// waiting, therefore leaves another thread's hold in place.
		if (holdOwnerMap.remove(serverName, Thread.currentThread())) {
			serverNameStatusMap.put(serverName, Boolean.FALSE);
		}
	}

	/**
	 * Waits until it holds the lowercased server name, runs the native mailbox search and then
	 * releases the name. It returns the native result, or null if an exception was caught before
	 * the native call returned.
	 */
	public static Hashtable<String, Hashtable> executeSearchMailboxCommand(
			String serverName, String connectionUri, Properties credentials,
			String[] oldIdentities, String[] columns, ArrayList mailboxDetails,
			NativeException ne, List<PowerShellCallbackHandler>callBackList, ArrayList mbxNames,
			ArrayList startDates, ArrayList endDates, String command) {

		Hashtable<String, Hashtable> retVal = null;

		// Starts empty so the finally block always has a key to release, even when lowercasing
		// throws; releasing a key this thread does not own does nothing.
		String name = "";
		try {

			// Lowercasing makes "EXCH01" and "exch01" share one claim, so calls naming the same
			// server in different case still run one after another.
			name = serverName.toLowerCase();
			// Polls once a second with no timeout, so a caller waits for as long as another thread
			// holds the name. An interrupted sleep throws InterruptedException, which is caught
			// below, and the native call is then skipped.
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}

			retVal = executeSearchMailboxLogs(serverName, connectionUri,
					credentials, oldIdentities, columns, mailboxDetails, ne,
					callBackList, mbxNames, startDates, endDates, command);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, so an exception from the native call still frees the name
			// for the next poller.
			updateCompletedStatus(name);
		}
		return retVal;
	}

	/**
	 * Private natives are reached only through the wrappers in this class. Where a createSession
	 * flag appears, the wrappers set it true only for a Reports caller that found the server
	 * already claimed.
	 */
	private static native void getPublicFolderSize(String connectServerName,
			String connectionUri, String serverParam, String command,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, boolean createSession
			);

	private static native void getRoomDetails(String[] mbxarray,
			String connectServerName, String connectionUri,
			String serverParam, String serverVersion,
			Properties credentials, NativeListener listener, NativeException ne,
			String[] columns, String emsSnapIn);

	private static native void executeCommand(String connectServerName,
			String connectionUri, String command, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn);

	private static native void executeStatisticsCommand(
			String connectServerName, String connectionUri,
			String[] mbxarray, String[] columns,
			Properties credentials, NativeListener listener,
			NativeException ne, String emsSnapIn, boolean createSession);

	private static native void executeCreationCommand(String connectServerName,
			String connectionUri, String[] mbxarray,
			String[] columns, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, boolean createSession);

	private static native void executeArchiveCommand(String connectServerName,
			String connectionUri, String[] mbxDNarray,
			String[] columns, String[] pipelineColumns, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, boolean createSession);

	/**
	 * The O365 natives take no server name; their wrappers key the claim on the USER_NAME
	 * credential instead.
	 */
	private static native void executeO365Commands(String command,
			String[] columns, Properties credentials, NativeListener listener, NativeException ne);
	
	private static native List executeO365Command(String command,
			String[] columns, Properties credentials, NativeException ne);

	private static native void executeO365StatisticsCommand(String[] mbxarray,
			String command, String[] columns, Properties credentials, NativeListener listener, NativeException ne);

	/**
	 * Reached through removeO365RunSpaceCache, which takes no claim before calling it.
	 */
	private static native void rmvO365RunSpaceCache(Properties credentials, NativeException ne);

	private static native void executePFAdminPermissionCommand(
			String connectServerName, String connectionUri,
			String serverName, String serverVersion, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn);

	private static native void executeO365SyncCommand(String[] mbxarray,
			String[] columns, Properties credentials, NativeListener listener, NativeException ne);

	private static native void executePFClientPermissionCommand(
			String connectServerName, String connectionUri,
			String serverName, String serverVersion, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne,
			String emsSnapIn
			);

	private static native void setCalendarpermission(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne,
			String domain, String user, String[] mbxarray);

	private static native void setMbxPermission(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne,
			String domain, String user, String[] serverArray,
			String[] mbxArray);
	
	private static native void assignRolePermission(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne, 
			String domain, String user);
	
	/**
	 * templateValues and sourceObject are passed through unchanged from executePSArrayCommand.
	 */
	private static native void executeArrayCommand(String connectServerName,
			String connectionUri, String command, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne,
			HashMap templateValues, DataCollectionUtil sourceObject, String emsSnapIn);
	
	/**
	 * The int result is handed back by getInboxRulesPS, which returns 0 instead if an exception
	 * was caught.
	 */
	private static native int getInboxRules(String[] mbxarray,
			String connectServerName, String connectionUri, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn);
	
	private static native void getMailboxPermission(String connectServerName, String connectionUri, String[] mailboxEmailArray,
			String[] mailboxIdArray, Properties credentials, PowerShellNativeListener listener, NativeException nativeException,
			String[] columnList, String emsSnapIn,boolean createSession);
	
	private static native void createTestUserMbx(String connectServerName,
			String connectionUri, Properties credentials, String testUserName, String uPN, String password, String orgUnit,
			NativeException ne);
	
	private static native void testPowershellConnectionPS(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne);
	
	private static native void executeSyncCommand(String connectServerName,
			String connectionUri, String command, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, String[] deviceIdarray);
	
	private static native void executeMailboxFolderPermissionCommand(
			String connectServerName, String connectionUri,
			String serverName, String serverVersion, String[] columns,
			String[] mailboxDNArrayList, String[] folderArray,
			Properties credentials, NativeListener listener,
			NativeException ne, String emsSnapIn);

	/**
	 * Runs a command with the given output columns against the connect server, holding that
	 * server's claim for the whole native call.
	 */
	public static void executePSCommand(String connectServerName, String connectionUri, String command, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeCommand(connectServerName, connectionUri, command, columns,
					credentials, listener, ne, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * O365 variant: the claim key is the USER_NAME credential, not lowercased. Calls for the same
	 * account run one at a time, while different accounts proceed in parallel; "Admin" and "admin"
	 * count as separate keys.
	 */
	public static void executePSCommand(String command, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne) {
		String name = "";
		try {
			// Properties.get returns the raw stored Object, so this cast requires the USER_NAME
			// value to be a String.
			name = (String)credentials.get("USER_NAME");
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeO365Commands(command,columns,credentials,listener,ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Takes the same account claim as the listener variant but returns the native list. It returns
	 * null if anything was caught before the native call returned.
	 */
	public static List executePSCommand(String command, String[] columns, Properties credentials, NativeException ne) {
		String name = "";
		List data = null;
		try {
			name = (String)credentials.get("USER_NAME");
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			data = executeO365Command(command,columns,credentials,ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return data;
	}
	
	/**
	 * Statistics variant for an explicit mailbox array. It takes the same account claim, so it
	 * queues behind other O365 calls made with that account.
	 */
	public static void executePSCommand(String[] mbxarray, String command, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne) {
		String name = "";
		try {
			name = (String)credentials.get("USER_NAME");
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeO365StatisticsCommand(mbxarray, command, columns,
					credentials, listener, ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Differs from the statistics overload above only by having no command string; it runs the
	 * O365 sync native under the account claim.
	 */
	public static void executePSCommand(String[] mbxarray, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne) {
		String name = "";
		try {
			name = (String)credentials.get("USER_NAME");
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeO365SyncCommand(mbxarray, columns,
					credentials, listener, ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Takes no claim at all, so this call does not wait for O365 commands that hold the same
	 * account's claim.
	 */
	public static void removeO365RunSpaceCache(Properties credentials, NativeException ne) {
		try
		{
			rmvO365RunSpaceCache(credentials,ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Archive wrapper with the Reports shortcut. A caller whose tabName equals "Reports", ignoring
	 * case, breaks out of the wait on a busy server and calls the native anyway with createSession
	 * true.
	 */
	public static void executePSCommand(String connectServerName, String connectionUri, String[] mbxDNarray,
			String[] columns, String[] pipelineColumns, Properties credentials,
			NativeListener listener, NativeException ne, String emsSnapIn, String tabName) {
		String name = "";
		// Stays false on the normal path. When the first claim succeeds the loop body never runs,
		// so even a Reports caller takes the claim and passes createSession false.
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::executePSCommand - tabName : " + tabName);
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				// tabName is read only after a failed claim. If it is null at that point, the
				// NullPointerException is caught below and the native call is skipped.
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			// Trace: server idle, so the claim is taken, createSession is false and the finally
			// block releases the name. Server busy with tabName "Reports", so there is no claim,
			// the native runs alongside the holder with createSession true, and the finally block
			// skips the release.
			executeArchiveCommand(connectServerName, connectionUri, mbxDNarray, columns, pipelineColumns,
					credentials, listener, ne, emsSnapIn, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// A Reports caller that broke out never owned the name, so there is nothing to
			// release; the owner check in updateCompletedStatus would reject the release anyway.
			if(!createSession) {
				updateCompletedStatus(name);
			}
		}
	}

	/**
	 * Public folder size with the same Reports shortcut; serverParam and command are forwarded,
	 * and only the connect server name is claimed.
	 */
	public static void getPublicFolderSizePS(String connectServerName, String connectionUri, String serverParam,
			String command, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn,
			String tabName) {
		String name = "";
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::getPublicFolderSizePS - tabName : " + tabName);
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			getPublicFolderSize(connectServerName, connectionUri, serverParam,
					command, credentials, listener, ne, emsSnapIn, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!createSession) {
				updateCompletedStatus(name);
			}
		}
	}

	/**
	 * Statistics for an explicit mailbox array. It uses the same claim-or-Reports-shortcut pattern
	 * as the archive wrapper.
	 */
	public static void executePSStatisticsCommand(String connectServerName, String connectionUri,
			String[] mbxarray, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne, String emsSnapIn, String tabName) {
		String name = "";
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::executePSStatisticsCommand - tabName : " + tabName);
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			executeStatisticsCommand(connectServerName, connectionUri, mbxarray, columns,
					credentials, listener, ne, emsSnapIn, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!createSession) {
				updateCompletedStatus(name);
			}
		}
	}

	/**
	 * Creation details for a mailbox array, with the same claim-or-Reports-shortcut pattern; the
	 * finally block releases only a claim that was actually taken.
	 */
	public static void executePSCreationCommand(String connectServerName, String connectionUri,
			String[] mbxarray, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne, String emsSnapIn, String tabName) {
		String name = "";
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::executePSCreationCommand - tabName : " + tabName);
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			executeCreationCommand(connectServerName, connectionUri, mbxarray,
					columns, credentials, listener, ne, emsSnapIn, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!createSession) {
			updateCompletedStatus(name);
			}
		}
	}

	/**
	 * Room details have no Reports shortcut, so every caller waits until it holds the connect
	 * server name.
	 */
	public static void getRoomdetailsPS(String[] mbxarray,
			String connectServerName, String connectionUri,
			String serverParam, String serverVersion,
			Properties credentials, NativeListener listener, NativeException ne,
			String[] columns, String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			getRoomDetails(mbxarray, connectServerName, connectionUri,
					serverParam, serverVersion, credentials, listener, ne, columns, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}

	/**
	 * serverName is passed to the native separately from connectServerName; only the connect
	 * server name is claimed, so two calls that share a connect server queue even when they target
	 * different servers.
	 */
	public static void executePFAdminPermissionPS(String connectServerName,
			String connectionUri, String serverName,
			String serverVersion, String[] columns, Properties credentials,
			NativeListener listener, NativeException ne, String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executePFAdminPermissionCommand(connectServerName, connectionUri,
					serverName, serverVersion, columns, credentials, listener,
					ne, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}

	/**
	 * Client permission counterpart of executePFAdminPermissionPS, using the same connect-server
	 * claim and the same arguments.
	 */
	public static void executePFClientPermissionPS(String connectServerName,
			String connectionUri, String serverName,
			String serverVersion, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne,
			String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executePFClientPermissionCommand(connectServerName, connectionUri,
					serverName, serverVersion, columns, credentials, listener,
					ne, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}

	/**
	 * Starts with an empty Hashtable, which is what callers receive when an exception is caught
	 * before the native result is assigned.
	 */
	public static Hashtable executeSearchAdminAuditCommand(String serverName, String connectionUri,
			Properties credentials, String cmdLet, String[] oldIdentities, String[] columns,
			String[] selObjColList, NativeException ne, List<PowerShellCallbackHandler> callBackList) {
		Hashtable retVal = new Hashtable();
		String name = "";
		try {
			name = serverName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			retVal = executeSearchAdminAuditLogs(serverName, connectionUri, credentials, cmdLet, oldIdentities, 
					columns, selObjColList, ne, callBackList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return retVal;
	}
	
	/**
	 * Claims the server name rather than a pooled runspace, so it queues with the collection
	 * commands on that server and not with getMemoryDetails or getCPUDetails.
	 */
	public static Hashtable executeMonitorCommand(String serverName, String connectionUri,
			Properties credentials, String cmdLet, String[] columns, Hashtable monitorDetails, NativeException ne, 
			PowerShellCallbackHandler callBackList) {
		Hashtable retVal = new Hashtable();
		String name = "";
		try {
			name = serverName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			retVal = executeMonitorCommandNative(serverName, connectionUri, credentials, cmdLet, columns,
					monitorDetails, ne, callBackList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return retVal;
	}
	
	/**
	 * The fallback is a plain new Object rather than null, so a caller gets a non-null value
	 * carrying no policy data when an exception was caught.
	 */
	public static Object getAdminAuditLogPolicyPS(String serverName, String connectionUri, Properties credentials, String cmdLet, String[] columns, NativeException ne) {
		Object retVal = new Object();
		String name = "";
		try {
			name = serverName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			retVal = getAdminAuditLogPolicy(serverName, connectionUri, credentials, cmdLet, columns, ne);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return retVal;		
	}
	
	/**
	 * The fallback is an empty String, returned when an exception is caught before the native call
	 * returns.
	 */
	public static String configureUnconfigureAdminAuditLogPolicyPS(String serverName, String connectionUri, Properties credentials, String command, NativeException ne) {
		String retVal = new String();
		String name = "";
		try {
			name = serverName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			retVal = configureUnconfigureAdminAuditLogPolicy(serverName, connectionUri, credentials, command,ne);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return retVal;		
	}

	/**
	 * Claims the connect server, then forwards domain, user and the mailbox array to the native
	 * unchanged.
	 */
	public static void setCalendarpermissionPS(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne,
			String domain, String user, String[] mbxarray) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			setCalendarpermission(connectServerName, connectionUri,
					credentials, ne, domain, user, mbxarray);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}

	/**
	 * Public method to invoke setMbxPermission()
	 */

	public static void setMbxPermissionPS(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne,
			String domain, String user, String[] serverArray,
			String[] mbxArray) {
		// Claims the lowercased connect server; serverArray and mbxArray reach the native
		// unchanged.
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			setMbxPermission(connectServerName, connectionUri, credentials, ne,
					domain, user, serverArray, mbxArray);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Public method to invoke assignRolePermission() Assign roles to users
	 */

	public static void assignRolePermissionPS(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne, String domain, String user) {
		// Claims the lowercased connect server before the native role assignment for the given
		// domain and user.
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			assignRolePermission(connectServerName, connectionUri, credentials, ne, domain, user);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	public static int getInboxRulesPS(String[] mbxarray, String connectServerName,
			String connectionUri, String[] columns, Properties credentials, NativeListener listener,
			NativeException ne, String emsSnapIn) {
		// Returned as is when the wait or the native call throws, so 0 also stands for a failed
		// call.
		int retVal = 0;
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			retVal = getInboxRules(mbxarray, connectServerName, connectionUri, columns, credentials, listener, ne, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
		return retVal; 
	}
	
	/**
	 * Public folder replicas with the Reports shortcut; templateValues and sourceObject are
	 * forwarded along with command and createSession.
	 */
	public static void getPublicFolderReplicasPS(String connectionServer,
			String connectionUri, String serverName,
			Properties credentials, NativeListener callBackObject, NativeException ne, 
			HashMap templateValues, DataCollectionUtil sourceObject, String command, String tabName) {
		String name = "";
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::getPublicFolderReplicasPS - tabName : " + tabName);
			name = connectionServer.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			getPublicFolderReplicas(connectionServer, connectionUri, serverName,
					credentials, callBackObject, ne, templateValues, sourceObject, command, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!createSession) {
				updateCompletedStatus(name);
			}
		}	
	}
	
	/**
	 * Always waits for the claim; there is no Reports shortcut here.
	 */
	public static void executePSArrayCommand(String connectServerName,
			String connectionUri, String command, String[] columns,
			Properties credentials, NativeListener listener, NativeException ne,
			HashMap templateValues, DataCollectionUtil sourceObject, String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeArrayCommand(connectServerName, connectionUri, command,
					columns, credentials, listener, ne, templateValues, sourceObject, emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Its only caller is getPublicFolderReplicasPS above, which decides createSession.
	 */
	private static native void getPublicFolderReplicas(String connectionServer,
			String connectionUri, String serverName,
			Properties credentials, NativeListener callBackObject, NativeException ne, 
			HashMap templateValues, DataCollectionUtil sourceObject, String command, boolean createSession );
	
	
	/**
	 * The overload lower down adds a trailing server argument and calls the matching native that
	 * takes it; this one calls the ten-argument native.
	 */
	public static void getMailboxPermissions(String connectServerName,
			String connectionUri, String[] mailboxEmailArray,
			String[] mailboxIdArray, Properties credentials, 
			PowerShellNativeListener listener,
			NativeException ne, String[] columnList, String emsSnapIn, String tabName) {
		String name = "";
		boolean createSession = false;
		try {
			EmpUtil.log(2, "PSNativeHandler::getMailboxPermissions - tabName : " + tabName);
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				if(tabName.equalsIgnoreCase("Reports")) {
					createSession = true;
					break;
				}
				Thread.sleep(1000L);
			}
			getMailboxPermission(connectServerName, connectionUri, mailboxEmailArray,
					mailboxIdArray, credentials, listener, ne, columnList, emsSnapIn, createSession);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(!createSession) {
				updateCompletedStatus(name);
			}
		}
		
	}
	
	/**
	 * Claims the connect server for the whole native call that creates the test mailbox; the name,
	 * UPN, password and organizational unit are forwarded unchanged.
	 */
	public static void createTestUser(String connectServerName, String connectionUri,
			Properties credentials, String testUserName, String uPN, String password, String orgUnit,
			NativeException ne) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			createTestUserMbx(connectServerName, connectionUri, credentials, testUserName, uPN, password, orgUnit, ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Holds the server claim like any other command, so a connection test waits behind collections
	 * running on the same server.
	 */
	public static void testPowershellConnection(String connectServerName,
			String connectionUri, Properties credentials, NativeException ne) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			testPowershellConnectionPS(connectServerName, connectionUri, credentials, ne);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Pool-based: it takes a runspace name instead of a server claim, so up to the pool cap of
	 * these calls can run at once, whatever server they target.
	 */
	public static void getMemoryDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener) {
		String runSpaceName = "";
		try {
			runSpaceName = getRunspaceName();
			// getRunspaceName hands back the literal "" object when no runspace is available, and
			// this identity comparison relies on that; any other empty String instance would end
			// the loop.
			while (runSpaceName == "") {
				Thread.sleep(1000L);
				runSpaceName = getRunspaceName();
			}
			getNativeMemoryDetails(credential, serverName, monitorDetails, ne, callBackListener, runSpaceName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Frees the runspace on every exit path. If no name was obtained it is still "", and
			// updateStatus ignores the empty key.
			updateStatus(runSpaceName, "free");
		}
	}

	/**
	 * Same pool handling as getMemoryDetails; the caller's script string is passed to the native
	 * unchanged.
	 */
	public static void getCPUDetails(Properties credential, String serverName, Hashtable monitorDetails, NativeException ne, PowerShellCallbackHandler callBackListener, String script) {
		String runSpaceName = "";
		try {
			runSpaceName = getRunspaceName();
			while (runSpaceName == "") {
				Thread.sleep(1000L);
				runSpaceName = getRunspaceName();
			}
			getNativeCPUDetails(credential, serverName, monitorDetails, ne, callBackListener, script, runSpaceName);
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			updateStatus(runSpaceName, "free");
		}
	}

		/**
		 * Sync command carrying device ids; it claims the connect server with no Reports shortcut.
		 */
		public static void executePSCommand(String connectServerName,
				String connectionUri, String command, String[] columns,
				Properties credentials, NativeListener listener,
				NativeException ne, String emsSnapIn, String[] deviceIdarray) {
			String name = "";
			try {
				name = connectServerName.toLowerCase();
				while (!checkHoldServerStatus(name)) {
					Thread.sleep(1000L);
				}
				executeSyncCommand(connectServerName, connectionUri,
						command, columns, credentials, listener, ne, emsSnapIn, deviceIdarray);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				updateCompletedStatus(name);
			}
	}

	/**
	 * Folder permission collection: mailbox DNs and folder names are forwarded, and only the
	 * connect server name is claimed.
	 */
	public static void executeMailboxFolderPermissionPS(String connectServerName,
			String connectionUri, String serverName,
			String serverVersion, String[] columns,
			String[] mailboxDNArrayList, String[] folderArray,
			Properties credentials, NativeListener listener,
			NativeException ne, String emsSnapIn) {
		String name = "";
		try {
			name = connectServerName.toLowerCase();
			while (!checkHoldServerStatus(name)) {
				Thread.sleep(1000L);
			}
			executeMailboxFolderPermissionCommand(connectServerName,
					connectionUri, serverName, serverVersion, columns,
					mailboxDNArrayList, folderArray, credentials, listener, ne,
					emsSnapIn);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			updateCompletedStatus(name);
		}
	}
	
	/**
	 * Returns an empty Hashtable when an exception is caught before the native result is assigned;
	 * the runspace is freed either way.
	 */
	public static Hashtable getVolumeSize(Properties domainCredentials, String serverName, String[] drivesName, String[] columnList) {
		Hashtable retVal = new Hashtable();
		String runSpaceName = "";
		try {
			runSpaceName = getRunspaceName();
			while (runSpaceName == "") {
				Thread.sleep(1000L);
				runSpaceName = getRunspaceName();
			}
			retVal = getVolumeSizeNative(domainCredentials, serverName, drivesName,columnList, runSpaceName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateStatus(runSpaceName, "free");
		}
		return retVal;
	}

	/**
	 * Same pool and default handling as getVolumeSize, for the culture query.
	 */
	public static Hashtable getCulture(Properties domainCredentials, String serverName) {
		Hashtable retVal = new Hashtable();
		String runSpaceName = "";
		try {
			runSpaceName = getRunspaceName();
			while (runSpaceName == "") {
				Thread.sleep(1000L);
				runSpaceName = getRunspaceName();
			}
			retVal = getCultureNative(domainCredentials, serverName, runSpaceName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			updateStatus(runSpaceName, "free");
		}
		return retVal;
	}

	/**
	 * Skipping the empty key keeps a failed acquisition from storing a "" entry, which would count
	 * toward the pool size.
	 */
	private static synchronized void updateStatus(String key, String status){
		if(!"".equals(key)) {
			runspaceStatusMap.put(key, status);
		}
	}
	/**
	 * Reuses a free runspace first. Otherwise it mints a new name while the pool is below its cap,
	 * and otherwise it returns "". The returned name is marked busy in the same synchronized call,
	 * so two threads cannot receive the same runspace.
	 */
	private static synchronized String getRunspaceName(){
		String freeRunSpaceKey = "";
		
		if(runspaceStatusMap.size() > 0 && runspaceStatusMap.containsValue("free")){
			freeRunSpaceKey = getKeyFromValue(runspaceStatusMap, "free");
		}else if( runspaceStatusMap.size() < getMaxNumberofRunSpaces()){
			// Example: with Runspace_1 and Runspace_2 both busy and a cap of 3, the next name is
			// Runspace_3. Because entries are never removed, size+1 never matches an existing
			// name.
			freeRunSpaceKey = "Runspace_"+(runspaceStatusMap.size()+1);
		}
		updateStatus(freeRunSpaceKey, "busy");
		return freeRunSpaceKey;
	}
	
	/**
	 * Counts Servers rows where DELETED is false and ADMIN_ENABLED is true, on every call, so the
	 * cap follows changes to that table.
	 */
	private static synchronized int getMaxNumberofRunSpaces() {
		Criteria crit = new Criteria(Column.getColumn("Servers", "DELETED"),false,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true,QueryConstants.EQUAL));
		int serversCount = CommonUtil.getCount("Servers", crit);
		
		// Half the count, rounded down, except that when half is 0 the count itself is used.
		// Examples: 0 gives 0, so no new runspace is minted; 1 gives 1; 7 gives 3; 25 gives 12,
		// then the limit below makes it 10.
		int maxRunspaces = (serversCount/2) == 0 ? serversCount : (serversCount/2);
		maxRunspaces = maxRunspaces > 10 ? 10 : maxRunspaces;
		
		return maxRunspaces;
		
	}
	/**
	 * Linear scan returning the first key whose value equals the argument, or null when none
	 * matches. ConcurrentHashMap iteration order is unspecified, so which free runspace gets
	 * reused is not fixed.
	 */
	public static  synchronized String getKeyFromValue(Map hashmap, Object value) {
	    for (Object key : hashmap.keySet()) {
	        if (hashmap.get(key).equals(value)) {
	            return (String) key;
	        }
	    }
	    return null;
	}

	/**
	 * Public native; getIISVersionPS supplies the pooled runspace name.
	 */
	public native static Hashtable getIISVersion(String connectServerName, Properties credentials, String runSpaceName);

	private native static void getWhitespace(String[] serverarray,String connectServerName, String connectionUri,String serverParam,String serverVersion,Properties credentials, NativeListener listener,NativeException ne, String[] columns, String emsSnapIn);

	/**
	 * Overload of the earlier getMailboxPermission native with an extra server argument; the
	 * eleven-argument getMailboxPermissions wrapper calls it.
	 */
	private native static void getMailboxPermission(String connectServerName, String connectionUri,String[] mailboxEmailArray,String[] mailboxIdArray,Properties credentials, PowerShellNativeListener listener,
			NativeException ne,String[] columnList, String emsSnapIn, boolean createSession, String server);

	/**
	 * The public getSendAsProperty wrapper below shares this name. The two are told apart by their
	 * last parameter: boolean createSession here, String tabName there.
	 */
	private native static void getSendAsProperty(String connectServerName, String connectionUri,String[] mailboxDnArray,String[] mailboxIdArray, String gatheringType, Properties credentials, PowerShellNativeListener listener,
			NativeException ne,String emsSnapIn, boolean createSession);

		/**
		 * Always waits for the connect server claim; there is no Reports shortcut.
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
		 * Send-as collection with the Reports shortcut; gatheringType is forwarded unchanged.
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
				// Resolves to the private native because the last argument is the boolean
				// createSession, not a String.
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
		 * Same wait-or-Reports logic as the earlier getMailboxPermissions; the extra server
		 * argument selects the native overload that takes it.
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
		 * Pool-based like getCulture; it returns an empty Hashtable when an exception is caught
		 * before the native result is assigned.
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
	/**
	 * Overload of executeStatisticsCommand that takes a serverName instead of a mailbox array; the
	 * nine-argument executePSStatisticsCommand calls it.
	 */
	private native static void executeStatisticsCommand(String connectServerName, String connectionUri,String[] columns,Properties credentials, NativeListener listener,NativeException ne, String emsSnapIn, boolean createSession, String serverName);

	/**
	 * Overload of executeArchiveCommand that takes serverName and archiveValue and no mailbox DN
	 * array; the String[] passed as sortingOrder comes from the wrapper's pipelineColumns.
	 */
	private native static void executeArchiveCommand(String connectServerName, String connectionUri,String[] columns, String[] sortingOrder, Properties credentials, NativeListener listener, NativeException ne, String emsSnapIn, boolean createSession, String serverName, boolean archiveValue);

		/**
		 * Archive wrapper without a mailbox DN array. It uses the same claim-or-Reports-shortcut
		 * pattern and forwards serverName and archiveValue.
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
				if(!createSession) {
					updateCompletedStatus(name);
				}
			}
		}

		/**
		 * Statistics wrapper that identifies the target by serverName instead of a mailbox array,
		 * with the same Reports shortcut and conditional release.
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
}
