/*
 * Loads a native library and exposes two synchronized wrappers that create and delete a named
 * profile through native methods, plus a log method that maps integer levels onto the
 * GatheringLogger. Static fields are initialised in order: logger, resource bundle, then the
 * library load. A failure in any of them aborts class initialisation.
 */
package com.calvodex.erp.server.util;

import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapiUtil {
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	
	private static native void createProfileNative(String serverName, String mailboxName, String profileName, String domainName, String userName, String password, int serverVersion, List<String> clientAccessServers, boolean serviceInstalledFlag);
	private static native void deleteProfileNative(String profileName, String domainName, String userName, String password);
	
	static {
		System.loadLibrary("CalvoDexExMapiGathering");
	}
	
	/**
	 * Level 1 logs at INFO and level 2 at CONFIG. Level 3 logs at SEVERE and then throws, using
	 * logMessage as a resource bundle key, so it must name an existing key. Any other level is
	 * ignored.
	 */
	public static void log(int level, String logMessage) throws TaskExecutionException {
		if(level == 1) {
			logger.log(Level.INFO, "Thread ID : " + Thread.currentThread().getId() + " - " + logMessage);
		} else if(level == 2) {
			logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - " + logMessage);
		} else if(level == 3) {
			logger.log(Level.SEVERE, "Thread ID : " + Thread.currentThread().getId() + " - " + logMessage);
			throw new TaskExecutionException(rb.getString(logMessage));
		}
	}
	
	/**
	 * Synchronized on the class, so no two native profile calls, create or delete, run at the same
	 * time.
	 */
	public static synchronized void createProfile(String serverName, String mailboxName, String profileName, String domainName, String userName, String password, int serverVersion, List<String> clientAccessServers, boolean serviceInstalledFlag) throws Exception {
		logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - Calling createProfileNative...");
		createProfileNative(serverName, mailboxName, profileName, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag);
		logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - Finished createProfileNative...");
	}

	public static synchronized void deleteProfile(String profileName, String domainName, String userName, String password) throws Exception {
		logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - Calling deleteProfileNative...");
		deleteProfileNative(profileName, domainName, userName, password);
		logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId() + " - Finished deleteProfileNative...");
	}
}
