/*
 * Wraps native MAPI profile and directory calls together with the database lookups around them. A
 * static initializer loads one of two native libraries chosen by the PRODUCT_ARCHITECTURE
 * parameter; on the 64-bit path createProfile first makes sure the named pipe server process is
 * running through isNamedPipeSrvStarted. getMapiProfileData resolves a user's mailbox email,
 * server name, version label and, for 14.x servers, client access server names, first from the
 * Mailbox tables and otherwise through a global catalog search. The native calls report failure by
 * filling a NativeException, which the create and open wrappers inspect and rethrow when its MAPI
 * severity is SEVERE; the create paths first try one repair-and-retry pass for error code
 * 80004005. The profile methods and isNamedPipeSrvStarted are static synchronized, so they share
 * the class lock and never run concurrently with each other.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.NativeListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapiUtil {

	/**
	 * Shared by every method here; most messages are prefixed with the calling thread's id so
	 * interleaved gathering threads can be told apart in the log.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");

	static {

		// Runs once, when the class is initialized. Only the values "32" and "64" load a library;
		// for any other value nothing is loaded and the first native call then fails with
		// UnsatisfiedLinkError.
		if (CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE")
				.equals("32")) {
			logger.log(Level.INFO, "Thread ID : " + Thread.currentThread().getId() + " -CalvoDexExMapiGathering.dll loaded");
			System.loadLibrary("CalvoDexExMapiGathering");
		} else if (CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE")
				.equals("64")) {
			logger.log(Level.INFO, "Thread ID : " + Thread.currentThread().getId() + " -NamedPipeClient.dll loaded");
			System.loadLibrary("NamedPipeClient");
		}

	}

	/**
	 * The native methods are bound to whichever library the static block loaded. They do not throw
	 * for MAPI errors; they record them in the NativeException argument, which the Java wrappers
	 * below read back with getSeverityLevel after the call returns.
	 */
	public native static void gatherMailboxNativeProperties(String storeDN,
			String[] attribValues, String domainBindName, String userName,
			String password, String searchString, String globalCatalog,
			String containerDN, int searchScope, boolean useLDAPS,
			NativeListener listener, NativeException ne);

	public native static void gatherPublicFolderProperties(String storeDN,
			String userName, String domainBindName, String password,
			String searchString, String containerDN, int searchScope,
			boolean useLDAPS, NativeListener listener, NativeException ne);

	public native static void gatherUnreadMailsNative(String storeDN,
			String[] attribValues, String domainBindName, String userName,
			String password, String searchString, String containerDN,
			String domainName, int searchScope, boolean useLDAPS,
			NativeListener listener, NativeException ne, String folder);

	/**
	 * createProfile passes its serviceInstalledFlag as isRPCEnabled and the CDO installation check
	 * result as isMAPIEnabled, so the parameter names do not match the caller's argument names.
	 */
	private native static void createProfileNative(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			List<String> casServerList, boolean isRPCEnabled,
			boolean isMAPIEnabled, NativeException ne);

	private native static void openProfileStoreNative(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			boolean isMAPIEnabled, NativeException ne);

	private native static void deleteProfileNative(String profileName,
			String domainName, String userName, String password,
			NativeException ne);

	private native static void deleteProfileNativePF(String profileName,
			String domainName, String userName, String password,
			NativeException ne);

	/**
	 * Its only caller supplies the internal host name from the RPCHTTPVirtualDirectory row,
	 * connectionType 2, rpcHttpFlag 13 or 1, and serviceInstalledFlag as isMAPIEnabled.
	 */
	private native static void createProfileNative2k13(String internalHostName,
			int connectionType, int rpcHttpFlag, String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			boolean isMAPIEnabled, NativeException ne);

	/**
	 * Method to log messages
	 * 
	 * @param level
	 *            integer
	 * @param logMessage
	 *            String
	 * 
	 */
	public static void log(int level, String logMessage)
			throws TaskExecutionException {
		// Level 1 logs at INFO and level 2 at CONFIG; any other value except 3 logs nothing. For
		// level 3 the message is logged as given but is also used as a resource bundle key for the
		// exception text, so a message that is not a key makes getString throw
		// MissingResourceException instead of TaskExecutionException.
		if (level == 1) {
			logger.log(Level.INFO, "Thread ID : " + Thread.currentThread().getId()+ " - " + logMessage);
		} else if (level == 2) {
			logger.log(Level.CONFIG, "Thread ID : " + Thread.currentThread().getId()+ " - " + logMessage);
		} else if (level == 3) {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			logger.log(Level.SEVERE, "Thread ID : " + Thread.currentThread().getId()+ " - " + logMessage);
			throw new TaskExecutionException(rb.getString(logMessage));
		}
	}

	public static String getServerDir() {
		// If server.dir is unset, string concatenation yields the literal text null followed by
		// the separator and bin.
		return System.getProperty("server.dir") + File.separator + "bin";
	}

	/**
	 * Tries each 15.x client access server that has an RPC over HTTP row, stopping at the first
	 * attempt that leaves no MAPI severity. Per server it makes up to three native attempts: the
	 * first, one after the fixmapi repair, and one without SSL.
	 */
	public static synchronized void createProfile2k13(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			List<String> clientAccessServers, boolean serviceInstalledFlag)
			throws Exception {
		logger.log(Level.INFO,
				"Thread ID : " + Thread.currentThread().getId() + " - Calling createProfileNative2k13...");
		NativeException ne = null;
		HashMap<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("orgId", OrgSettingsUtil.getOrgId(domainName).toString());
		DependencyChecker.getInstance().getHandler("MAPI", null)
				.checkActions("checkMAPI", inputs, null);
		// Only gates the repair-and-retry step below; it is not passed to the native call on this
		// path.
		boolean isMAPICdoInstalled = DependencyChecker.getInstance().getHandler("MAPI", null).checkActions("checkCDOInstallation", null, null);
		
		// When the list is empty, or no server has an RPC over HTTP row, the loop never assigns
		// ne, so the method returns normally without having created a profile.
		List<Row> casServers = get2013CASServers(OrgSettingsUtil
				.getOrgId(domainName));
		Persistence per = CommonUtil.getPersistence();
		Iterator<Row> rows = casServers.iterator();
		// Each server gets a fresh NativeException, so an error from an earlier server does not
		// carry over. Servers without an RPC over HTTP row are skipped and leave ne as it was.
		while (rows.hasNext()) {
			Row row = rows.next();
			Criteria c = new Criteria(Column.getColumn("RPCHTTPVirtualDirectory",
					"SERVER_ID"), row.get("SERVER_ID"), QueryConstants.EQUAL);
			// getRow yields null when the server has no RPCHTTPVirtualDirectory row, which is how
			// servers are skipped.
			Row rpcHttpRow = per.get("RPCHTTPVirtualDirectory", c).getRow(
					"RPCHTTPVirtualDirectory");
			if (rpcHttpRow != null) {
				ne = new NativeException();
				logger.log(Level.INFO, "MapiUtil createProfileNative2k13 rpcHttpRow..."+rpcHttpRow);
				// SSL_ENABLED true sends flag 13 on the first attempt, false sends flag 1; the SSL
				// fallback further down always retries with 1.
				Boolean sslEnabled = (Boolean) rpcHttpRow.get("SSL_ENABLED");
				Integer rpcHttpFlag = 0;
				if (sslEnabled) {
					logger.log(Level.INFO, "MapiUtil createProfileNative2k13 SSL_ENALBED...");
					rpcHttpFlag = 13;
				} else {
					logger.log(Level.INFO, "MapiUtil createProfileNative2k13 CONNECT_USING_RPC_HTTP...");
					rpcHttpFlag = 1;
				}
				createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME")
						.toString(), 2, rpcHttpFlag, serverName, mailboxName,
						profileName, domainName, userName, password,
						serverVersion, serviceInstalledFlag, ne);
				String severity=ne.getSeverityLevel("MAPI");
				// The repair runs only for a SEVERE result with error code 80004005 and CDO
				// detected; it rewrites system MAPI configuration and then repeats the identical
				// native call.
				if(severity!=null && severity.equals("SEVERE") && isMAPICdoInstalled){
					//Check whether exception is 80004005
					Hashtable hash=ne.getCriticalError();
					Object errorCode=hash.get("ERROR_CODE");
					if(errorCode!=null && errorCode.equals("80004005")){
						logger.log(Level.INFO, "MapiUtil MAPI_CALL_FAILED:Execute fix mapi and replace MAPISVC.inf");
						executeFixMapiExe();
						replaceMAPISVCfile();
						// A fresh exception object makes the retry's outcome alone decide the
						// severity read at the next step.
						ne = new NativeException();
						createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME")
								.toString(), 2, rpcHttpFlag, serverName, mailboxName,
								profileName, domainName, userName, password,
								serverVersion, serviceInstalledFlag, ne);
					}
				}
				severity=ne.getSeverityLevel("MAPI");
				// Reached after a failed first attempt or a failed repair retry alike, so an SSL
				// server can get its third attempt here.
				if(severity!=null && severity.equals("SEVERE") && sslEnabled){
					logger.log(Level.INFO, "MapiUtil Error occured:Retry without SSL flag");
					ne = new NativeException();
					createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME")
							.toString(), 2, 1, serverName, mailboxName,
							profileName, domainName, userName, password,
							serverVersion, serviceInstalledFlag, ne);
					severity=ne.getSeverityLevel("MAPI");
				}
				// Only a null severity counts as success. A non-SEVERE severity neither breaks the
				// loop nor makes the final check throw, so the next server is tried and the method
				// still ends normally.
				if (severity == null) {
					break;
				}
			}
		}
		// Only the outcome of the last server attempted decides whether an exception is thrown;
		// earlier servers' failures are discarded.
		if(ne!=null){
			String severity=ne.getSeverityLevel("MAPI");
			if(severity!=null && severity.equals("SEVERE")){
				throw ne;
			}
		}
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Finished createProfileNative2k13...");
	}

	/**
	 * Returns Servers rows for the given organization whose SERVER_VERSION starts with "15." and
	 * whose role has both required bits set; on any failure it returns what was collected so far,
	 * possibly empty.
	 */
	public static List<Row> get2013CASServers(Long orgID) {
		List<Row> retVal = new ArrayList<Row>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			// A null table with "*" selects every column, so callers can read SERVER_ID and other
			// fields from each returned row.
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("Servers",
					"SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
			Criteria c1 = new Criteria(
					Column.getColumn("Servers", "ORG_ID"), orgID,
					QueryConstants.EQUAL);
			sq.setCriteria(c.and(c1));
			Persistence per = CommonUtil.getPersistence();
			DataObject dao = per.get(sq);
			Iterator<Row> iterator = dao.getRows("Servers");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Integer role = (Integer) row.get("SERVER_ROLE");
				// 16385 is 16384 + 1, so both bits must be set: a role of 16389 passes (16389 &
				// 16385 = 16385), while 16384 alone fails. A null SERVER_ROLE throws on unboxing
				// and ends the scan through the catch below.
				if ((role & 16385) == 16385) {
					retVal.add(row);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Same repair-and-retry rule as createProfile2k13, but a single native call against the given
	 * server and client access server list, with no per-server loop or SSL fallback.
	 */
	public static synchronized void createProfile(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			List<String> clientAccessServers, boolean serviceInstalledFlag)
			throws Exception {
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Calling createProfileNative...");
		NativeException ne = new NativeException();
		HashMap<String, Object> inputs = new HashMap<String, Object>();
		inputs.put("orgId", OrgSettingsUtil.getOrgId(domainName).toString());
		DependencyChecker.getInstance().getHandler("MAPI", null)
				.checkActions("checkMAPI", inputs, null);
		boolean isMAPICdoInstalled = DependencyChecker.getInstance().getHandler("MAPI", null).checkActions("checkCDOInstallation", null, null);
		
		// Always true on the 32-bit architecture; only the 64-bit path actually checks for or
		// starts the pipe server.
		boolean isNamedPipeSrvStarted= isNamedPipeSrvStarted("MapiNamedPipeSrv.exe", "mapinamedpipe");
		// Returns normally here, so a caller cannot tell a skipped profile creation from a
		// successful one.
		if(!isNamedPipeSrvStarted){
			logger.log(Level.CONFIG,
					"Thread ID : " + Thread.currentThread().getId() + " - NamedPipeServer exe not Started...");
			return;
		}
				
		createProfileNative(serverName, mailboxName, profileName,
				domainName, userName, password, serverVersion, clientAccessServers,
				serviceInstalledFlag,isMAPICdoInstalled, ne);
		String severity = ne.getSeverityLevel("MAPI");
		if(severity!=null && severity.equals("SEVERE") && isMAPICdoInstalled){
			//Check whether exception is 80004005
			Hashtable hash=ne.getCriticalError();
			Object errorCode=hash.get("ERROR_CODE");
			if(errorCode!=null && errorCode.equals("80004005")){
				logger.log(Level.INFO, "MAPI_CALL_FAILED:Execute fix mapi and replace MAPISVC.inf");
				executeFixMapiExe();
				replaceMAPISVCfile();
				ne = new NativeException();
				createProfileNative(serverName, mailboxName, profileName,
						domainName, userName, password, serverVersion, clientAccessServers,
						serviceInstalledFlag,isMAPICdoInstalled, ne);
			}
		}
		// Read again because ne may have been replaced by the retry; only that latest result
		// decides whether to throw.
		severity = ne.getSeverityLevel("MAPI");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Finished createProfileNative...");
	}

	/**
	 * Single attempt with no repair step; a SEVERE MAPI severity is rethrown as the
	 * NativeException itself.
	 */
	public static synchronized void openProfileStore(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion,
			boolean serviceInstalledFlag) throws Exception {
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Calling openProfileStore...");
		NativeException ne = new NativeException();
		openProfileStoreNative(serverName, mailboxName, profileName,
				domainName, userName, password, serverVersion, serviceInstalledFlag,
				ne);
		String severity = ne.getSeverityLevel("MAPI");
		if (severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Finished openProfileStore...");
	}

	/**
	 * Unlike the create and open wrappers, the NativeException filled by the native call is never
	 * inspected, so this returns normally whatever the native layer records.
	 */
	public static synchronized void deleteProfile(String profileName,
			String domainName, String userName, String password)
			throws Exception {
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Calling deleteProfileNative...");
		NativeException ne = new NativeException();
		deleteProfileNative(profileName, domainName, userName, password, ne);
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Finished deleteProfileNative...");
	}
	
	/**
	 * Same contract as deleteProfile but calls the PF native entry point; errors recorded in ne
	 * are not surfaced.
	 */
	public static synchronized void deleteProfilePF(String profileName,
			String domainName, String userName, String password)
			throws Exception {
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Calling deleteProfileNativePF...");
		NativeException ne = new NativeException();
		deleteProfileNativePF(profileName, domainName, userName, password, ne);
		logger.log(Level.CONFIG,
				"Thread ID : " + Thread.currentThread().getId() + " - Finished deleteProfileNativePF...");
	}

	/**
	 * Appends a random 36-character UUID string to at most the first 20 characters of the mailbox
	 * name. Example: "alice" gives a 41-character name, and a 30-character name keeps only its
	 * first 20 characters, giving 56. A null mailboxName throws NullPointerException.
	 */
	public static String getProfileName(String mailboxName) {
		String profileName = null;
		if (mailboxName.length() > 20) {
			profileName = mailboxName.substring(0, 20)
					+ UUID.randomUUID().toString();
		} else {
			profileName = mailboxName + UUID.randomUUID().toString();
		}
		if (profileName.length() > 64) {
			profileName = profileName.substring(0, 63);
		}
		return profileName;
	}
	
	/**
	 * Looks up LEGACY_EXCHANGE_DN for a SAM account name within a NetBIOS domain; when
	 * samAccountName is null the current logon identity is used instead.
	 */
	public static String getUserLegacyDN(String domainNetBiosName,String samAccountName,String password ) throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread() + " getUserLegacyDN Method Begin...");
		logger.log(Level.CONFIG,Thread.currentThread() + " getUserLegacyDN Input... domainNetBiosName"+ domainNetBiosName);
		logger.log(Level.CONFIG,Thread.currentThread() + " getUserLegacyDN Input... samAccountName"+ samAccountName);
		String retVal = "";
		try{
			String tempSamAccountName = null;   // To get Particular User Name
			if (samAccountName == null) {
				String userNameStr = DefaultGatheringUtil.getLogonUserName();
				// The logon name is split at the first backslash and the domain part overrides the
				// caller's domainNetBiosName. Example: "CORP\jdoe" gives domain CORP and account
				// jdoe.
				if (userNameStr != null && userNameStr.indexOf("\\") != -1) {
					int backSlashindex = userNameStr.indexOf("\\");
					domainNetBiosName = userNameStr.substring(0,backSlashindex);
					tempSamAccountName = userNameStr.substring(backSlashindex+ 1);
				} else {
					// Without a backslash the JVM user.name property is used and the caller's
					// domainNetBiosName is kept unchanged.
					tempSamAccountName = System.getProperty("user.name");
				}
			} else {
				tempSamAccountName = samAccountName;
			}
			
			SelectQuery sqMailbox =  new SelectQueryImpl(Table.getTable("Mailbox"));
			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
 			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
 			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "DOMAIN_ID"));
 			// The inner join to Domains lets the criteria below filter by NetBIOS name; mailboxes
 			// whose domain row is missing are never matched.
 			Criteria joinCrit = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("Mailbox", "Domains",joinCrit, Join.INNER_JOIN);
			sqMailbox.addJoin(join1);
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), tempSamAccountName, QueryConstants.EQUAL);
			crit=crit.and((new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"), domainNetBiosName, QueryConstants.EQUAL)));
			sqMailbox.setCriteria(crit);
					 
			DataObject mailboxDO = CommonUtil.getPersistence().get(sqMailbox);
			Iterator iterator=mailboxDO.getRows("Mailbox");
 			Row row = null;
			// If several rows match, the last one wins. "" is returned when none match; a failed
			// query is rethrown.
			while (iterator.hasNext()) {
				row = (Row) iterator.next();
				retVal = (String) row.get("LEGACY_EXCHANGE_DN");
			}
		}catch(Exception ex){
			throw ex;
		}
		logger.log(Level.CONFIG,Thread.currentThread() + " getUserLegacyDN Method ends..."+ retVal);
		return retVal;
	}
	
	/**
	 * Returns only the account part of the logon name. Example: "CORP\jdoe" returns "jdoe"; a name
	 * without a backslash falls back to the user.name property.
	 */
	public static String getUserName() throws Exception
	{
		
			logger.log(Level.CONFIG,Thread.currentThread() + " getUserName Method Begin...");
			String tempSamAccountName = "";          // To get Particular User Name
			String domainNetBiosName= "";
			try
			{
			String userNameStr = DefaultGatheringUtil.getLogonUserName();
			 if (userNameStr != null && userNameStr.indexOf("\\") != -1)
			 {
					int backSlashindex = userNameStr.indexOf("\\");
					domainNetBiosName = userNameStr.substring(0,backSlashindex);
					tempSamAccountName = userNameStr.substring(backSlashindex+ 1);
			 }
			 else 
			 {
				 tempSamAccountName = System.getProperty("user.name");
			 }
			 // A missing user.name property yields a single space rather than null, so callers
			 // always receive a non-null string.
			 if (tempSamAccountName == null)
			 {
				 tempSamAccountName= " ";
			 }
		    }
			catch(Exception ex)
			{
				// Any failure is only printed; the initial value "" is returned if
				// getLogonUserName throws before an assignment.
				ex.printStackTrace();
			}
			logger.log(Level.CONFIG,Thread.currentThread() + " getUserName Method ends..."+ tempSamAccountName);
			return tempSamAccountName;
	}
	
	/**
	 * Builds a map with keys mailboxEmail, serverName, serverVersion and clientAccessServerList.
	 * The database is tried first; if no mailbox matches, the user is searched for through the
	 * domain's global catalog and the server is resolved from the mailbox's private store DN.
	 * Search failures are recorded through the MAPI dependency handler before a module exception
	 * is thrown.
	 */
	public static Map<String, Object> getMapiProfileData(String domainNetBiosName,String samAccountName,String password) throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread() + " getMapiProfileData Method Begin...");
		Map<String, Object> mapiProfileData=new HashMap<String, Object>();
		
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		
		try{
			connection = RelationalAPI.getInstance().getConnection(); 
			
			String tempSamAccountName = null;   // To get Particular User Name
			if (samAccountName == null) {
				String userNameStr = DefaultGatheringUtil.getLogonUserName();
				if (userNameStr != null && userNameStr.indexOf("\\") != -1) {
					int backSlashindex = userNameStr.indexOf("\\");
					domainNetBiosName = userNameStr.substring(0,backSlashindex);
					tempSamAccountName = userNameStr.substring(backSlashindex+ 1);
				} else {
					tempSamAccountName = System.getProperty("user.name");
				}
			} else {
				tempSamAccountName = samAccountName;
			}
			String query = "SELECT Mailbox.MAILBOX_EMAIL as MAILBOX_EMAIL, MailboxProperties.HIDDEN as IS_HIDDEN, Servers.SERVER_NAME as SERVER_NAME, Servers.SERVER_VERSION as SERVER_VERSION, Servers.ORG_ID as ORG_ID FROM Mailbox INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID INNER JOIN Servers ON Mailbox.SERVER_ID = Servers.SERVER_ID  INNER JOIN MailboxProperties ON Mailbox.MAILBOX_ID=MailboxProperties.MAILBOX_ID WHERE Mailbox.SAM_ACCOUNT_NAME=? AND Domains.DOMAIN_NETBIOS_NAME=?";
			// Account and domain are bound as parameters, so their values are never spliced into
			// the SQL text.
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, tempSamAccountName);
			preparedStatement.setString(2, domainNetBiosName);
			resultSet = preparedStatement.executeQuery();
            
			String mailboxEmail = null;
			String serverName = null;
			String tempServerVersion = null;
			Long orgId = null;
			
			// Only the first matching row is read; further matches for the same account and domain
			// are ignored.
			if(resultSet.next()){
				mailboxEmail = resultSet.getString("MAILBOX_EMAIL");
				serverName = resultSet.getString("SERVER_NAME");
				tempServerVersion = resultSet.getString("SERVER_VERSION");
				orgId = resultSet.getLong("ORG_ID");				
			}else{
				// Example: account jdoe gives the search string samAccountName=jdoe.
				String searchString = "samAccountName" + "=" + tempSamAccountName;
				String gc = DefaultGatheringUtil.getGCNameForNetBiosName(domainNetBiosName);
				// Without a global catalog for the domain no directory search is possible, so the
				// method fails with IllegalArgumentException.
				if(gc == null)
				{
					logger.log(Level.CONFIG,"GC is null for the Domain Netbios name : " + domainNetBiosName + " for samAccountName : " + tempSamAccountName);
					throw new IllegalArgumentException("Unable to find the global catalog server for the domain "+domainNetBiosName);
				}
				// getOrganizationId returns -1 when no organization row has this global catalog.
				orgId = getOrganizationId(gc);

				Properties domainCredentials = new Properties();
				// Explicit credentials are set only when the caller supplied both account and
				// password, and they use the caller's samAccountName, not a name derived from the
				// logon identity.
				if (samAccountName != null && password != null) {
					domainCredentials.put("USER_NAME", samAccountName);
					domainCredentials.put("PASSWORD", password);
				}
				domainCredentials.put("DOMAIN_NAME", domainNetBiosName);
				// The LDAPS setting is stored in its string form because Properties values here
				// are strings.
				domainCredentials.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(orgId));
				
				List<Mailbox> list = null;
				try {
					list = searchMailboxes(searchString, gc,domainCredentials);
				} catch(NativeException ne){
						Hashtable hash=ne.getCriticalError("MailboxGathering");
						String moduleName=(String)hash.get("MODULE_NAME");
						String apiName=(String)hash.get("API_NAME");
						String errorCode=(String)hash.get("ERROR_CODE");
						HashMap<String, String> inputs = new HashMap<String, String>();
						inputs.put("orgId", orgId.toString());
						inputs.put("moduleName", moduleName);
						inputs.put("apiName", apiName);
						inputs.put("errorCode", errorCode);
						inputs.put("status", "1");
						inputs.put("userName", samAccountName);
						inputs.put("domainName", domainNetBiosName);
						DependencyChecker.getInstance().getHandler("MAPI",null).updateStatus(inputs);
						throw ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, samAccountName, domainNetBiosName, orgId, null);
				}
				// An empty or null result is handled exactly like a search failure, using a
				// constructed error entry with code "-1" for the GetMailBoxEnabledUsers API.
				if(list == null || list.isEmpty()) {
					NativeException ne=new NativeException();
					ne.setErrorList("MailboxGathering", "SEVERE", "-1", "GetMailBoxEnabledUsers","Mailbox_Check", "error");
					Hashtable hash=ne.getCriticalError("MailboxGathering");
					String moduleName=(String)hash.get("MODULE_NAME");
					String apiName=(String)hash.get("API_NAME");
					String errorCode=(String)hash.get("ERROR_CODE");
					HashMap<String, String> inputs = new HashMap<String, String>();
					inputs.put("orgId", orgId.toString());
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode", errorCode);
					inputs.put("status", "1");
					inputs.put("userName", samAccountName);
					inputs.put("domainName", domainNetBiosName);
					DependencyChecker.getInstance().getHandler("MAPI",null).updateStatus(inputs);
					throw ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, samAccountName, domainNetBiosName, orgId, null);
				}
				logger.log(Level.CONFIG," List of Mailboxes after search : "+ list.size() + " for search string : " + searchString);
				// Only the first returned mailbox is used when the search matches several.
				Mailbox mb = list.get(0);
				logger.log(Level.CONFIG," Mailbox Properties : "+mb.getPrivateStoreDN() +", "+mb.getAliasName() +", "+mb.getMail());
		        // Joins PrivateStores to Servers so the server row can be found from the mailbox's
		        // home store DN; no match raises IllegalArgumentException.
		        Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"), mb.getPrivateStoreDN(), QueryConstants.EQUAL));
				DataObject dbo = CommonUtil.getPersistence().get("Servers", crit);
				Row serverRow = dbo.getFirstRow("Servers");
				if (serverRow == null) {
					throw new IllegalArgumentException("Unable to find the server for the private store "+mb.getPrivateStoreDN());
				}
				mailboxEmail = mb.getMail();
				serverName = (String) serverRow.get("SERVER_NAME");
				tempServerVersion = (String) serverRow.get("SERVER_VERSION");
				orgId = (Long) serverRow.get("ORG_ID");				
			}
			
			String serverVersion = "";
			List<String> casList = null;
			// Maps the server version prefix to a label: "15." gives "2013", "14." gives "2010"
			// and also loads client access servers, "8." gives "2007", "6.5" gives "2003", "6.0"
			// gives "2000"; any other prefix leaves "". Example: "14.3.123" gives "2010".
			if(tempServerVersion.startsWith("15.")){
				serverVersion = "2013";
			}else if(tempServerVersion.startsWith("14.")){
				serverVersion = "2010";
				casList = getCASServers(orgId);
			}else if(tempServerVersion.startsWith("8.")){
				serverVersion = "2007";
			}else if(tempServerVersion.startsWith("6.5")){
				serverVersion = "2003";
			}else if(tempServerVersion.startsWith("6.0")){
				serverVersion = "2000";
			}
			
			mapiProfileData.put("mailboxEmail", mailboxEmail);
			mapiProfileData.put("serverName", serverName);
			mapiProfileData.put("serverVersion", serverVersion);
			// The key is always present; an empty list and a non-14.x server both store null.
			if(casList!=null && !casList.isEmpty()){
				mapiProfileData.put("clientAccessServerList", casList);
			}else{
				mapiProfileData.put("clientAccessServerList", null);
			}
			logger.log(Level.CONFIG,Thread.currentThread() + " mapiProfileData : "+ mapiProfileData);
			logger.log(Level.CONFIG,Thread.currentThread() + " getMapiProfileData Method End...");
		
		}catch(Exception e){
			throw e;
		}finally
		{
			// Closes the result set, statement and connection on every path, including the rethrow
			// above.
			DBUtil.safeClose(resultSet, preparedStatement, connection);
		}
		return mapiProfileData;
	}
	
	/**
	 * Returns names of servers in the organization whose SERVER_ROLE has bit 4 set; no match
	 * yields an empty list. orgId is a primitive long, so the concatenated SQL contains only
	 * digits for it.
	 */
	public static List<String> getCASServers(long orgId) throws Exception{
		logger.log(Level.CONFIG,Thread.currentThread() + " getCASServers Method Begin...");
		List<String> CASList=new ArrayList<String>();
		Connection connection = null;
		Statement statement=null;
		ResultSet resultSet=null;
		try{
			connection = RelationalAPI.getInstance().getConnection(); 
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT Servers.SERVER_NAME as SERVER_NAME FROM Servers WHERE Servers.ORG_ID="+orgId + " AND Servers.SERVER_ROLE & 4 = 4"); 
			while (resultSet.next())
			{
				CASList.add(resultSet.getString("SERVER_NAME"));				
			}
			logger.log(Level.CONFIG,Thread.currentThread() + " getCASServers Method End...");
		
		}catch(Exception e){
			throw e;
		}finally
		{
			DBUtil.safeClose(resultSet, statement, connection);
		}return CASList;		
	}
	
	/**
	 * Requests the fixed attribute list below for entries matching the search string; errors
	 * recorded under "MailboxGathering" are turned into a thrown NativeException by handleError,
	 * otherwise the gathered list is returned.
	 */
	private static List<Mailbox> searchMailboxes(String tempSearchString,
	        String globalCatalog, Properties domainCredentials) throws Exception
	{
                    String[] attribValue = {"objectGUID","mailNickname","mail","userPrincipalName", "displayName", "canonicalName", "legacyExchangeDN", 
                                    "homeMDB","distinguishedName","department", "sAMAccountName",  "userAccountControl", "msExchHomeServerName", 
                                    "protocolSettings","msExchOmaAdminWirelessEnable", "submissionContLength", "delivContLength", "msExchRecipLimit","mDBUseDefaults", 
                                    "mDBStorageQuota", "mDBOverQuotaLimit", "mDBOverHardQuotaLimit", "msExchHideFromAddressLists", "msExchRequireAuthToSendTo","authOrig", 
                                    "unauthOrig", "dLMemSubmitPerms", "dLMemRejectPerms", "altRecipient", "publicDelegates", "msExchRecipientTypeDetails","msExchMobileMailboxPolicyLink", 
                                    "msExchMailboxAuditEnable","objectSid","msExchPoliciesIncluded",
                                    "msExchMailboxTemplateLink","msExchELCMailboxFlags","msExchELCExpirySuspensionStart","msExchELCExpirySuspensionEnd",
                                    "msExchArchiveAddress","msExchArchiveDatabaseLink","msExchArchiveGUID","msExchArchiveName","msExchArchiveQuota",
                                    "msExchArchiveWarnQuota","msExchDisabledArchiveGUID"};
	
                    ArrayList<String> attributesList = new ArrayList<String>();
                    for (int i=0; i< attribValue.length;i++) {
                                    attributesList.add(attribValue[i]);
                    }
	
	
                    NativeException ne = new NativeException();
                    List<Mailbox> list = DefaultGatheringUtil.searchMailboxes(globalCatalog,domainCredentials,attributesList, tempSearchString, ne);
                    handleError(ne,"MailboxGathering");
                    return list;
	 }
	 
	/**
	 * Throws the given exception object itself when its severity for objectName is "SEVERE"; a
	 * null or any other severity returns normally.
	 */
	private static void handleError(NativeException errHdlr, Object objectName) throws Exception {
        	String errorSeverity=errHdlr.getSeverityLevel(objectName);
	        if(errorSeverity!=null && errorSeverity.equals("SEVERE"))
        	{
            		String severity=errHdlr.getSeverityLevel(objectName);
            		if(severity.equals("SEVERE"))
            		{
                		throw errHdlr;
            		}
        	}
	}
	/**
	 * Returns ORG_ID of the first organization whose GLOBAL_CATALOG equals gc, or -1 when none
	 * matches or the query fails.
	 */
	private static Long getOrganizationId(String gc) {
		Long orgId=-1L;
		try{
				Criteria crit = new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, QueryConstants.EQUAL);
		        DataObject orgDO = CommonUtil.getPersistence().get("Organizations", crit);
		        Row orgRow = orgDO.getFirstRow("Organizations");
		        if(orgRow!=null){
		           orgId=(Long)orgRow.get("ORG_ID");
		        }
			}catch(Exception e){
				e.printStackTrace();
			}
				return orgId;
	} 
	
	/**
	 * Runs fixmapi.exe from the Windows system32 directory and blocks until it exits, logging its
	 * exit status. Failures are only printed, so callers go on to their retry regardless.
	 */
	private static void executeFixMapiExe(){
		
		try{
			logger.log(Level.INFO, "executeFixMapiExe starts");
			ProcessBuilder processBuilder=new ProcessBuilder(System.getenv("WINDIR")+File.separator+"system32"+File.separator+"fixmapi.exe");
			Process process = processBuilder.start();
			long status=process.waitFor();
			logger.log(Level.INFO, "fixmapi exe status:"+status);
			process.destroy();
			logger.log(Level.INFO, "executeFixMapiExe ends");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	
	}
	
	/**
	 * Backs up the system MAPISVC.inf as MAPISVC.inf.old_erp and copies the product's conf copy in
	 * its place. Errors are only printed.
	 */
	private static void replaceMAPISVCfile(){
		try{
			logger.log(Level.INFO, "replaceMAPISVCfile starts");
			File mapisvc=new File(System.getenv("WINDIR")+File.separator+"system32"+File.separator+"MAPISVC.inf");
			File mapisvcbck=new File(System.getenv("WINDIR")+File.separator+"system32"+File.separator+"MAPISVC.inf.old_erp");
			// Clears the previous backup so the rename below has a free target name.
			if(mapisvcbck.exists()){
				mapisvcbck.delete();
				logger.log(Level.INFO, "replaceMAPISVCfile delete MAPISVC.inf.old_erp file");
			}
			boolean renamed=false;
			if(com.calvodex.start.FileUtil.isEveryThingOk(mapisvc)){
				renamed=mapisvc.renameTo(mapisvcbck);
				logger.log(Level.INFO, "replaceMAPISVCfile renameTo::"+renamed);
			}
			// The copy runs only when the original was moved aside or never existed; if the file
			// exists and was not renamed, it is left untouched.
			if(renamed || !mapisvc.exists()){
				String fromFile=System.getProperty("product.home")+File.separator+"conf"+File.separator+"MAPISVC.inf";
				String toFile=System.getenv("WINDIR")+File.separator+"system32"+File.separator+"MAPISVC.inf";
				boolean copied=com.calvodex.start.FileUtil.copy(fromFile,toFile);
				logger.log(Level.INFO, "replaceMAPISVCfile copied::"+copied);
			}
			logger.log(Level.INFO, "replaceMAPISVCfile ends");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	
	}
	
	/**
	 * On 32-bit returns true without checking. On 64-bit, lists running processes; if the image
	 * name appears it returns true at once, otherwise it starts the server from
	 * server.dir/lib/native with the pipe name as its only argument, waits five seconds and
	 * returns true. Any failure, or any other architecture value, returns false.
	 */
	public static synchronized boolean isNamedPipeSrvStarted(String namedPipeSrv,String pipeNasme) {
		boolean retVal = false;
		if (CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE")
				.equals("32")) {
			retVal = true;
		} else if (CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE")
				.equals("64")) {

			String pidInfo = "";
			try {
				String commandToExecute = System.getenv("windir")
						+ "\\system32\\tasklist.exe";
				ProcessBuilder processBuilder = new ProcessBuilder(
						commandToExecute);

				Process process = processBuilder.start();
				BufferedReader input = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
					// Lines are joined without separators, and the check is a plain substring
					// match of the image name against the whole tasklist output.
					pidInfo += line;
				}
				input.close();
				if (pidInfo.contains(namedPipeSrv)) {
					retVal = true;
					return retVal;
				} else {

					// The started process is neither awaited nor checked, so a launch that later
					// exits still reports success.
					ArrayList shellCommandParms = new ArrayList();
					String NamedPipeSrvExePath = System
							.getProperty("server.dir") + File.separator + "lib"
							+ File.separator + "native" + File.separator
							+ namedPipeSrv;
					shellCommandParms.add(NamedPipeSrvExePath);
					shellCommandParms.add(pipeNasme);
					processBuilder = new ProcessBuilder(shellCommandParms);
					process = processBuilder.start();
				}
				// give the freshly started pipe server time to come up
				Thread.sleep(5000);
				return true;

			} catch (Exception ex) {
				// Failures while running tasklist or launching the server leave retVal false.
				ex.printStackTrace();
			}
			return retVal;
				}
		// Reached only when PRODUCT_ARCHITECTURE is neither "32" nor "64", returning false.
		return retVal;
	}
}
