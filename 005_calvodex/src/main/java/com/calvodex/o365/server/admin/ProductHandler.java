/*
 * Reads and writes the admin product configuration. It covers connection ports in server.xml and
 * web.xml, the single settings row in O365ProductSettings, logger levels, the usage-tracking and
 * automatic-update schedulers, and proxy settings, which are pushed to the ProxyHandler store, JVM
 * system properties and the current user's Internet Settings registry key through PowerShell.
 * updateSettings is the main write path: it stores the row, rereads the merged settings through
 * getSettings for updatePorts to compare against, then applies the logger, session, tracking,
 * update and reply-URL changes. Registry probes made with reg query feed the system-requirement
 * checks that decide whether an account may be added, and setParam and getParam keep per-account,
 * per-user key/value pairs in O365ProductParams.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.XMLHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductHandler {
	private static Logger logger = Logger.getLogger("O365Logger");
	private static final String ROBO_UPDATE_SCHEDULER = "AutomaticDownloadSchedule";
	private static final String REG_QUERY = "reg query ";
	private static final String REG_SZ = "REG_SZ";
	private static final String REG_DWORD = "REG_DWORD";
	private static final String DOT_NETV_4_FULL = "reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full\" /v Install";
	private static final String POWERSHELL = "reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\" /v Install";
	private static final String POWERSHELL_VERSION = "reg query  \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\" /v PowerShellVersion";
	/**
	 * Read once at class load from the server.home system property; null if that property is
	 * unset.
	 */
	public static final String INSTALL_LOCATION = System.getProperty("server.home");	
	/**
	 * Set by the static block below and left false if the product-name lookup throws.
	 */
	public static Boolean isIntegratedProduct = false;
	// Elasticsearch state, set by the ES manager of the Exchange module
	public static volatile boolean isESInitCompleted = false;
	public static volatile boolean isESStartupFail = false;

	/** Called once Elasticsearch has started (not as an independent service): marks it ready. */
	public static void postESStartupHandling() {
		// The failure flag is cleared before the ready flag is set, so a thread that reads
		// isESInitCompleted as true also sees isESStartupFail as false, because both fields are
		// volatile.
		isESStartupFail = false;
		isESInitCompleted = true;
	}
	static {
		try {
			// True whenever the product name differs from the standalone product name; a null name
			// throws here, is caught, and leaves the flag false.
			isIntegratedProduct = !CommonUtil.getProductName().equals("CalvoDex Office365 Manager Plus");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts from the server.xml connection details and overlays every column of the first
	 * O365ProductSettings row as text, then turns the port values back into numbers. Returns null
	 * if the XML read throws; if a later step throws, the partly filled object is returned.
	 */
	public static JSONObject getSettings() {
		JSONObject productSettings = null;
		
		try {
			productSettings = new XMLHandler("server.xml").getConnectionDetails();
			// A null Criteria fetches the whole table, but only the first row is read, so the
			// table is used as a single row.
			DataObject sharefolderDO = CommonUtil.getPersistence().get("O365ProductSettings", (Criteria) null);
			Row sfrow = sharefolderDO.getFirstRow("O365ProductSettings");
			List<String> columns = sfrow.getColumns();

			for (String col : columns) {
				// String.valueOf turns a null column value into the text "null".
				productSettings.put(col, String.valueOf(sfrow.get(col)));
			}
			Boolean isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");
			// A port that is not numeric throws NumberFormatException, which the catch below logs.
			productSettings.put("HTTP_PORT", Long.parseLong(productSettings.getString("HTTP_PORT")));
			// When SSL is off, the stored HTTPS port is ignored: with IS_SSL_ENABLED false and a
			// stored "8443", the result still reports 9365.
			productSettings.put("HTTPS_PORT",
					isSSLEnabled ? Long.parseLong(productSettings.getString("HTTPS_PORT")) : 9365);
			productSettings.put("ENABLE_METRACK", METrackConfig.isEnabled());
			productSettings.put("ENABLE_ROBO_UPDATE", SchedulerUtil.isEnabled(ROBO_UPDATE_SCHEDULER));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return productSettings;
		

	}// end of method

	/**
	 * Expects string values for IS_SSL_ENABLED, HTTP_PORT, HTTPS_PORT, LOG_LEVEL,
	 * SESSION_EXPIRY_TIME, ENABLE_METRACK and ENABLE_ROBO_UPDATE; a missing key makes getString
	 * throw. The row is written before updatePorts runs, so a port-in-use exception keeps the row
	 * changes but skips every later step.
	 */
	public static void updateSettings(JSONObject productSettings) throws Exception {

		DataObject dO = CommonUtil.getPersistence().get("O365ProductSettings", (Criteria) null);

		// With an empty table nothing is stored, but the XML, logger and scheduler steps below
		// still run.
		if (!dO.isEmpty()) {

			Row row = dO.getFirstRow("O365ProductSettings");
			List<String> columns = row.getColumns();

			for (String col : columns) {
				// Only the columns present in the input with a non-null value change; the others
				// keep their stored values. MetaDataUtil.convert turns the text into the column's
				// declared type.
				if (productSettings.has(col) && productSettings.get(col) != null) {
					row.set(col, MetaDataUtil.convert(productSettings.getString(col), row.getColumnType(col)));
				}
			}
			dO.updateRow(row);
			CommonUtil.getPersistence().update(dO);
		}
		// Fetched after the row write so updatePorts has the previous port values to compare
		// against.
		JSONObject existingSettings = ProductHandler.getSettings();
		ProductHandler.updatePorts(productSettings, existingSettings);
		ProductHandler.updateLoggerSettings(productSettings.getString("LOG_LEVEL"));
		new XMLHandler("web.xml").updateSessionSettings(productSettings.getString("SESSION_EXPIRY_TIME"));
		// Boolean.parseBoolean treats any text other than "true" in any case as false, so an
		// unexpected value turns tracking off.
		ProductHandler.updateMETrack(Boolean.parseBoolean(productSettings.getString("ENABLE_METRACK")));
		ProductHandler.updateRUManager(Boolean.parseBoolean(productSettings.getString("ENABLE_ROBO_UPDATE")));
		// Failures while refreshing reply URLs are logged and swallowed, so the save still counts
		// as complete.
		try {
			MSRestAPIHandler.updateReplyURLS();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}// end of method updateSetting

	/**
	 * Only the port of the selected protocol is checked, and only when it differs from the
	 * previous value. Example: SSL on, previous HTTPS 8443, new 8444 while that port is busy,
	 * throws with the https_used message key. When nothing throws, doChanges is true on both
	 * branches, so both XML files are rewritten.
	 */
	public static void updatePorts(JSONObject productSettings, JSONObject existingSettings) throws Exception {

		Boolean isSSLEnabled = Boolean.parseBoolean(productSettings.getString("IS_SSL_ENABLED"));
		String httpsPort = productSettings.getString("HTTPS_PORT");
		String httpPort = productSettings.getString("HTTP_PORT");
		existingSettings.getBoolean("IS_SSL_ENABLED");
		String perviousHTTPSPort = existingSettings.getString("HTTPS_PORT");
		String perviousHTTPPort = existingSettings.getString("HTTP_PORT");
		Boolean doChanges = false;
		if (isSSLEnabled) {
			if (!httpsPort.equals(perviousHTTPSPort)) {
				String status = "o365.admin.product_settings.connection.select_protocol.https_used";
				if (PersistenceUtil.isPortFree(Integer.parseInt(httpsPort))) {
				} else {
					// The exception message is a message key rather than readable text, so callers
					// can look up the text to show.
					throw new Exception(status);
				}
			}
			doChanges = true;
		} else {
			if (!httpPort.equals(perviousHTTPPort)) {
				String status = "o365.admin.product_settings.connection.select_protocol.http_used";
				if (PersistenceUtil.isPortFree(Integer.parseInt(httpPort))) {
				} else {
					throw new Exception(status);
				}

			}
			doChanges = true;

		}
		if (doChanges) {
			// Both ports are passed whatever the protocol, so server.xml receives the submitted
			// HTTP and HTTPS values together with the SSL flag.
			new XMLHandler("server.xml").updateConnectionSettings(isSSLEnabled, httpPort, httpsPort);

			new XMLHandler("web.xml").updateConfidential(isSSLEnabled);
		} // end of if do changes
	}// end of method updatePorts

	/**
	 * Maps "DEBUG", in any case, to ALL and every other value to INFO, then applies that level to
	 * each of the six named loggers. A null logLevel throws NullPointerException from the mapping
	 * line, which sits outside the try block.
	 */
	public static void updateLoggerSettings(String logLevel) {

		List loggerNames = new ArrayList();
		loggerNames.add("O365Logger");
		loggerNames.add("ADSLogger");
		loggerNames.add("ADSLayoutLogger");
		loggerNames.add("ADSDBSyncLogger");
		loggerNames.add("NativeLogger");
		loggerNames.add("ReportLogger");
		logLevel = logLevel.equalsIgnoreCase("DEBUG") ? "ALL" : "INFO";
		try {
			if (loggerNames != null) {
				Level l = Level.parse(logLevel);
				String loggerName = null;
				int lsize = loggerNames.size();
				for (int i = 0; i < lsize; i++) {
					loggerName = (String) loggerNames.get(i);
					LoggerUtil.setLoggerLevel(loggerName, l, true);
				} // end of for loop
			}
		} catch (Exception e) {
			e.printStackTrace();
		} // end of try catch block

	}// end of method updateLoggerSettings
	public static void updateMETrack(Boolean isMETrackEnabled) {
		// Unboxing a null Boolean here throws NullPointerException.
		if (isMETrackEnabled) {
			METrackConfig.enableScheduler();
		} else {
			METrackConfig.disableScheduler();
		} // end of if else
	}// end of updateMETrack

	public static void updateRUManager(Boolean isRoboUpdateEnabled) {
		RoboUpdateHandler.setRoboUpdateStatus(isRoboUpdateEnabled);
	}// end of method updateRUManager

	public static void setProductEncoding(ServletRequest servletRequest, ServletResponse servletResponse) {
		try {

			// A request's encoding only takes effect if it is set before its parameters or body
			// are read, so this has to run early in request handling.
			servletRequest.setCharacterEncoding("UTF-8");
			servletResponse.setCharacterEncoding("UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads server.xml directly rather than the settings table, and returns false if that read
	 * throws.
	 */
	public static Boolean isSSLEnabled() {
		Boolean isSSLEnabled = false;
		try {
			JSONObject productSettings = new XMLHandler("server.xml").getConnectionDetails();
			isSSLEnabled = productSettings.getBoolean("IS_SSL_ENABLED");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSSLEnabled;
	}

	// Wraps a value in PowerShell single quotes so it is passed as one literal argument
	private static String quotePSArgument(String value) {
		// Doubling each single quote keeps the value one literal: O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Tests the connection first, so an unreachable proxy throws before anything is stored. It
	 * then saves the settings, sets the JVM properties and builds one semicolon-joined PowerShell
	 * command for the registry. If PowerShell reports an error, the store and system properties
	 * are already updated but proxyConfigured stays unchanged.
	 */
	public static void updateProxySettings(JSONObject proxySettings) throws Exception {
		ProxyHandler.testConnection(proxySettings);
		ProxyHandler.setProxySettings(proxySettings);
		ProductHandler.setProxySystemProperties(proxySettings);

		NativeException ne = new NativeException();
		// Turns off automatic detection so the explicit ProxyServer value written next is the one
		// used; /f overwrites without prompting.
		String proxyCommand = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /v AutoDetect /t REG_DWORD /d 0 /f;";
		proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 1;";
		// Server and port are joined as SERVER_NAME:PORT inside one quoted argument, so a space in
		// either cannot split the reg add arguments.
		proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyServer /t REG_SZ /d "
				+ quotePSArgument(proxySettings.getString("SERVER_NAME") + ":" + proxySettings.getString("PORT")) + ";";
		// Credentials are written only when both the user name and the password are non-empty; a
		// user name on its own writes neither.
		if (proxySettings.has("USER_NAME") && !proxySettings.getString("USER_NAME").isEmpty()
				&& proxySettings.has("PASSWORD") && !proxySettings.getString("PASSWORD").isEmpty()) {
			proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyUser /t REG_SZ /d "
					+ quotePSArgument(proxySettings.getString("USER_NAME")) + ";";
			proxyCommand += "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyPass /t REG_SZ /d "
					+ quotePSArgument(proxySettings.getString("PASSWORD"));
		}
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		if (ne.getErrorMessage() != null) {
			throw new Exception(ne.getErrorMessage().toString());
		}
		PSNativeHandler.proxyConfigured = true;

	}// end of method save proxy Settings

	/**
	 * Blanks PASSWORD in the returned object so the password is not sent back to callers; every
	 * other key is left as ProxyHandler returned it.
	 */
	public static JSONObject getProxySetting() throws Exception {
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		if (proxySettings.has("PASSWORD")) {
			proxySettings.put("PASSWORD", "");
		}
		return proxySettings;
	}

	public static void testProxySettings(JSONObject proxySettings) throws Exception {
		ProxyHandler.testConnection(proxySettings);
	}

	/**
	 * Disables the proxy, then removes ProxyServer, ProxyUser and ProxyPass only where they exist,
	 * so that Remove-ItemProperty does not fail on a missing value. Afterwards it stores an empty
	 * object, which is what makes isProxyConfigured report false.
	 */
	public static void resetProxySettings() throws Exception {
		NativeException ne = new NativeException();
		String proxyCommand = "reg add 'HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' /f /v ProxyEnable /t REG_DWORD /d 0;";
		String deleteConfigurations = "$settings=Get-ItemProperty 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings';";
		deleteConfigurations += " if($settings.ProxyServer -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyServer -force }";
		deleteConfigurations += " if($settings.ProxyUser -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyUser -force }";
		deleteConfigurations += " if($settings.ProxyPass -ne $null){Remove-ItemProperty -path 'HKCU:Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings' -name ProxyPass -force }";
		proxyCommand += deleteConfigurations;
		PSNativeHandler.execPSCommand(proxyCommand, ne);
		if (ne.getErrorMessage() != null) {
			throw new Exception(ne.getErrorMessage().toString());
		}
		ProxyHandler.setProxySettings(new JSONObject());
		PSNativeHandler.proxyConfigured = false;

	}

	/**
	 * True when the stored proxy settings hold at least one key; any exception yields false.
	 */
	public static boolean isProxyConfigured() {
		boolean isProxyConfigured = false;
		try {
			isProxyConfigured = ProductHandler.getProxySetting().length() > 0;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return isProxyConfigured;
	}

	/**
	 * Runs the given command, reads all of its standard output, and returns the text after the
	 * first occurrence of the type tag, trimmed. Example: output ending "Install    REG_DWORD
	 * 0x1" with REG_DWORD yields "0x1", then "1". Returns "" if the tag is absent or the command
	 * fails.
	 */
	public static String queryRegistry(String key, String type) {
		String keyValue = "";
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(key);
			InputStream is = process.getInputStream();
			StringWriter sw = new StringWriter();

			int i;
			while ((i = is.read()) != -1) {
				sw.write(i);
			}
			String result = sw.toString();
			int index = result.indexOf(type);
			if (index == -1) {
				return keyValue;

			}
			keyValue = result.substring(index + type.length()).trim();

			if (type.equalsIgnoreCase(REG_DWORD)) {
				// Removes the hex prefix, so DWORD results compare as plain hex digits; callers
				// test against "1".
				keyValue = keyValue.replace("0x", "");

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return, so the process streams are closed
			// and the child process is ended.
			if (process != null) {
				try {
					process.getInputStream().close();
					process.getErrorStream().close();
					process.getOutputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				process.destroy();
			}
		}
		return keyValue;
	}

	/**
	 * ALLOW_ADD_ACCOUNT needs both the .NET 4 and the PowerShell 3 Install values to equal "1";
	 * the PowerShell version string is reported only and takes no part in the decision. ERROR_MSG
	 * is filled in even when adding is allowed.
	 */
	public static JSONObject getSystemRequirementStatus() {
		JSONObject status = new JSONObject();
		try {
			// check the .net framewrok installed in the system
			status.put("REQ_DOTNET_INSTALLED",
					queryRegistry(DOT_NETV_4_FULL, REG_DWORD).equalsIgnoreCase("1") ? true : false);

			// check the PowerShell installed in the system
			status.put("REQ_POWERSHELL_INSTALLED",
					queryRegistry(POWERSHELL, REG_DWORD).equalsIgnoreCase("1") ? true : false);
			status.put("INSTALLED_POWERSHELL_VERSION", queryRegistry(POWERSHELL_VERSION, REG_SZ));

			Boolean allow_add_account = (status.getBoolean("REQ_DOTNET_INSTALLED")
					&& status.getBoolean("REQ_POWERSHELL_INSTALLED"));
			status.put("ALLOW_ADD_ACCOUNT", allow_add_account);
			status.put("DISALLOW_ADD_ACCOUNT", !allow_add_account);
			// Both missing gives the dot_net_powershell key; only .NET missing gives
			// dot_version_four; .NET present gives win_ps_3_must, whatever the PowerShell state.
			status.put("ERROR_MSG",
					!status.getBoolean("REQ_DOTNET_INSTALLED")
							? !status.getBoolean("REQ_POWERSHELL_INSTALLED")
									? "o365.admin.office_365_stgs.add_account.require_dot_net_powershell"
									: "o365.admin.office_365_stgs.add_account.require_dot_version_four"
							: "o365.admin.office_365_stgs.add_account.win_ps_3_must");

		} catch (Exception e) {

			e.printStackTrace();

		}
		return status;
	}// end of getSystemRequirementStatus

	/**
	 * Satisfied when any account exists, or when both registry Install values equal "1". The ||
	 * skips the registry queries once an account is found, a null account list counts as none, and
	 * any exception yields false.
	 */
	public static boolean isSystemReqSatisfied() {
		try {
			JSONArray accounts = Office365Handler.getAccounts();
			boolean isSystemReqSatisfied = (accounts != null) ? accounts.length() > 0 : false;
			isSystemReqSatisfied = isSystemReqSatisfied || (queryRegistry(DOT_NETV_4_FULL, REG_DWORD).equalsIgnoreCase("1")
					&& queryRegistry(POWERSHELL, REG_DWORD).equalsIgnoreCase("1"));
			return isSystemReqSatisfied;
		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;
	}// end of method

	/**
	 * A null argument loads the stored settings instead. Host and port properties for http and
	 * https are set only when both SERVER_NAME and PORT exist, and the credential properties only
	 * when USER_NAME is non-empty. Properties set by an earlier call are not removed when these
	 * keys are absent.
	 */
	public static void setProxySystemProperties(JSONObject proxySettings) {

		try {
			if (proxySettings == null) {
				proxySettings = ProxyHandler.getProxySettings();
			}
			if (proxySettings != null && proxySettings.has("SERVER_NAME") && proxySettings.has("PORT")) {
				System.setProperty("http.proxyHost", proxySettings.getString("SERVER_NAME"));
				System.setProperty("http.proxyPort", proxySettings.getString("PORT"));
				System.setProperty("https.proxyHost", proxySettings.getString("SERVER_NAME"));
				System.setProperty("https.proxyPort", proxySettings.getString("PORT"));

				String username = proxySettings.optString("USER_NAME");
				if (!username.isEmpty()) {
					System.setProperty("http.proxyUser", username);
					// optString returns "" when PASSWORD is absent, so a user name is never paired
					// with null.
					System.setProperty("http.proxyPassword", proxySettings.optString("PASSWORD"));
					System.setProperty("https.proxyUser", username);
					System.setProperty("https.proxyPassword", proxySettings.optString("PASSWORD"));

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up the AdsProducts row whose TAG_NAME is O365 and returns its PRODUCT_ID.
	 */
	private static Long getProductId() throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get("AdsProducts",
				new Criteria(Column.getColumn("AdsProducts", "TAG_NAME"), "O365", QueryConstants.EQUAL));
		return (Long) dataObject.getRow("AdsProducts").get("PRODUCT_ID");
	}

	/**
	 * Upserts one value keyed by parameter name, account and user: it replaces the value of a
	 * matching row or adds a new row, and a single update call stores either case. Returns the
	 * value it was given.
	 */
	public static String setParam(String param, Long account, Long user, String value)
			throws Exception {
		Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param,
				QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"),
				account, QueryConstants.EQUAL)).and(
				new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), user,
						QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
		if (dataObject.isEmpty()) {
			Row paramRow = new Row("O365ProductParams");
			paramRow.set("PARAM_NAME", param);
			paramRow.set("O365_ACCOUNT_ID", account);
			paramRow.set("USER_ID", user);
			paramRow.set("PARAM_VALUE", value);
			dataObject.addRow(paramRow);
		} else {
			Row oldRow = dataObject.getRow("O365ProductParams");
			oldRow.set("PARAM_VALUE", value);
			dataObject.updateRow(oldRow);
		}
		CommonUtil.getPersistence().update(dataObject);
		return value;
	}

	/**
	 * The default is returned both when no row matches and when the stored value is null.
	 */
	public static String getParam(String param, Long accountId, Long userId, String defaultValue)
			throws Exception {
		String val = getParam(param, accountId, userId);
		if (val != null) {
			return val;
		}
		return defaultValue;
	}

	/**
	 * Returns null when no row matches all three keys.
	 */
	public static String getParam(String param, Long accountId, Long userId) throws Exception {
		Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), param,
				QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365ProductParams", "O365_ACCOUNT_ID"),
				accountId, QueryConstants.EQUAL)).and(
				new Criteria(Column.getColumn("O365ProductParams", "USER_ID"), userId,
						QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get("O365ProductParams", paramCriteria);
		if (!dataObject.isEmpty()) {
			Row oldRow = dataObject.getRow("O365ProductParams");
			return (String) oldRow.get("PARAM_VALUE");
		}
		return null;
	}
	
	/**
	 * Builds a new XMLHandler on every call, so each result reflects the current contents of
	 * server.xml.
	 */
	public static JSONObject getConnectionSettings() throws Exception {
		
		XMLHandler xml = new XMLHandler("server.xml");
		return xml.getConnectionSettings();
		
	}


}// end of class
