package com.calvodex.o365.server.logforward;


import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * The Office 365 module's view of the log forwarding profiles (syslog, Splunk, Log360 Cloud),
 * which are kept by the shared framework's LogForwardHandler.
 */
public class LogForwardHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static JSONArray configurations = new JSONArray();

	/**
	 * Re-reads the forwarding profiles after they were changed.
	 */
	public static void updateLogForwardConfiguration() {
		try {
			configurations = com.calvodex.ads.fw.logforward.LogForwardHandler.getInstance().getAllConfigs();
			logger.log(Level.INFO, "Log forward configuration updated: " + configurations.length() + " profile(s)");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to read the log forward configuration", e);
		}
	}
}
