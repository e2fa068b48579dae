/*
 * Connects Java code to native MAPI routines for profiles and gathering, and provides the database
 * and directory lookups those routines need. A static initializer loads one of two native
 * libraries, chosen by product architecture. The native calls report problems by filling a
 * NativeException passed to them; the wrappers read its "MAPI" severity and throw it when that
 * severity is SEVERE. Profile creation runs dependency checks first, then the native call, and on
 * one error code it repairs the local MAPI setup and retries once. getMapiProfileData turns an
 * account into the mailbox email, server name, version label and client access servers that
 * profile creation takes as input.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

/**
 * All members are static, and the synchronized methods share the class lock. So createProfile,
 * createProfile2k13, openProfileStore, deleteProfile, deleteProfilePF and isNamedPipeSrvStarted
 * never run at the same time in different threads.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapiUtil {
	
	// Most messages start with the calling thread id, so lines written by concurrent gathering
	// threads can be told apart.
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	static {
		// The library is loaded once, when the class initializes. If PRODUCT_ARCHITECTURE is
		// neither "32" nor "64", no library is loaded, and calling any native method then fails
		// with UnsatisfiedLinkError.
		if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("32")) {
			logger.log(Level.INFO, "Thread ID : "+ Thread.currentThread().getId() + " -CalvoDexExMapiGathering.dll loaded");
			System.loadLibrary("CalvoDexExMapiGathering");
		} else if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("64")) {
			logger.log(Level.INFO, "Thread ID : "+ Thread.currentThread().getId() + " -NamedPipeClient.dll loaded");
			System.loadLibrary("NamedPipeClient");
		}
	}
	
	// The public gathering entry points return nothing. Each takes a NativeListener and a
	// NativeException, along with credentials, a store identity and a page size.
	public static native void gatherMailboxNativeProperties(String gatherServer, String[] propertyNames, String domainName, String userName, String password, String gatherServerForAdProperties, String storeDN, String storeID, int pageSize, boolean getPassword, NativeListener listener, NativeException errhdlr);

	public static native void gatherPublicFolderProperties(String gatherServer, String publicFolderName, String domainName, String userName, String password, String storeID, int pageSize, boolean getPassword, NativeListener listener, NativeException errhdlr);

	public static native void gatherUnreadMailsNative(String gatherServer, String[] propertyNames, String domainName, String userName, String password, String gatherServerForAdProperties, String storeDN, String storeID, int pageSize, boolean getPassword, NativeListener listener, NativeException errhdlr, String lastGatheredTime);

	// The private native routines are reached only through the synchronized wrappers below. Each
	// wrapper creates the NativeException that the routine fills.
	private static native void createProfileNative(String cassName, String mailboxName, String profileName, String domainName, String userName, String password, int serverType, List<String> excAOWserverList, boolean connectOverRPC, boolean isMAPICdoInstalled, NativeException hdlr);

	private static native void openProfileStoreNative(String cassName, String mailboxName, String profileName, String domainName, String userName, String password, int serverType, boolean serviceInstalledFlag, NativeException hdlr);

	private static native void deleteProfileNative(String profileName, String domainName, String userName, String password, NativeException exceptionHandler);

	private static native void deleteProfileNativePF(String profileName, String domainName, String userName, String password, NativeException exceptionHandler);
		
	private static native void createProfileNative2k13(String cas, int connectFlags, int rpcHttpFlags, String serverName, String mailboxName, String profileName, String domainName, String userName, String password,int serverType, boolean connectOverRPC, NativeException hdlr);

	// Level 1 maps to INFO and level 2 to CONFIG. Level 3 logs at SEVERE and then throws a
	// TaskExecutionException, using logMessage as a resource bundle key, so level 3 needs a key
	// that exists in the bundle. Any other level is ignored.
	public static void log(int level,String logMessage) throws TaskExecutionException
	{
		if(level == 1){
			logger.log(Level.INFO, "Thread ID : "+ Thread.currentThread().getId() + " - "+logMessage);
		}
		else if(level == 2){
			logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+logMessage);
		}
		else if(level == 3){
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			logger.log(Level.SEVERE, "Thread ID : "+ Thread.currentThread().getId() + " - "+logMessage);
			throw new TaskExecutionException(rb.getString(logMessage));
		}
	}
	
	// Appends the separator and "bin" to the server.dir property. If that property is unset,
	// string concatenation gives "null" as the first part.
	public static String getServerDir() {
		String retVal = System.getProperty("server.dir")+File.separator+"bin";
		return retVal;
	}
	
	// Tries each 2013 CAS server with an RPC-over-HTTP directory in turn until one native profile
	// creation records no MAPI error. Each server can get up to three attempts: the first try, one
	// retry after the fixmapi repair, and one retry without the SSL flag. Dependency checks run
	// first and may throw before any native call. The clientAccessServers argument is not read
	// here, and no named-pipe check is made, unlike createProfile.
	public static synchronized void createProfile2k13(String serverName, String mailboxName, String profileName, String domainName, String userName, String password, int serverVersion, List<String> clientAccessServers, boolean serviceInstalledFlag) throws Exception {
		
		logger.log(Level.INFO, "Thread ID : "+ Thread.currentThread().getId() + " - "+ "Calling createProfileNative2k13...");
		NativeException ne = null;
		HashMap<String, Object> inputs = new HashMap<String ,Object>();		
		inputs.put("orgId", OrgSettingsUtil.getOrgId(domainName).toString());
		DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkMAPI", inputs);
		boolean isMAPICdoInstalled = DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkCDOInstallation", null);
		// Servers are tried in query order. If the list is empty, or no server has a directory
		// row, ne stays null and the method returns without creating a profile or throwing.
		List<Row> casServers = get2013CASServers(OrgSettingsUtil.getOrgId(domainName));
		Persistence per = CommonUtil.getPersistence();
		Iterator<Row> rows = casServers.iterator();
		while(rows.hasNext()) {
			Row row = rows.next();
			Criteria c = new Criteria(Column.getColumn("RPCHTTPVirtualDirectory","SERVER_ID"), row.get("SERVER_ID"), 0);
			Row rpcHttpRow = per.get("RPCHTTPVirtualDirectory", c).getRow("RPCHTTPVirtualDirectory");
			// A server is skipped before ne is replaced, so ne still holds the outcome from the
			// last server that was actually tried.
			if(rpcHttpRow==null) {
				continue;
			}
			ne = new NativeException();
			logger.log(Level.INFO, "MapiUtil createProfileNative2k13 rpcHttpRow..."+rpcHttpRow);
			
			// SSL picks flag 13 and otherwise 1. The flag is passed unchanged as rpcHttpFlags,
			// with connectFlags fixed at 2.
			Boolean sslEnabled = (Boolean)rpcHttpRow.get("SSL_ENABLED");
			Integer rpcHttpFlag = 0;
			if(sslEnabled) {
				logger.log(Level.INFO, "MapiUtil createProfileNative2k13 SSL_ENALBED...");
				rpcHttpFlag = 13;
			} else {
				logger.log(Level.INFO, "MapiUtil createProfileNative2k13 CONNECT_USING_RPC_HTTP...");
				rpcHttpFlag = 1;
			}
			
			
			createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME").toString(), 2,rpcHttpFlag, serverName, mailboxName, profileName, domainName, userName, password,serverVersion, serviceInstalledFlag, ne);			
			String severity = ne.getSeverityLevel("MAPI");
			// The repair path runs only when severity is SEVERE, CDO was detected and the critical
			// error code equals the string "80004005". It runs fixmapi.exe, replaces MAPISVC.inf,
			// then retries once with a fresh NativeException, so the retry is judged on its own
			// errors only.
			if (severity != null && severity.equals("SEVERE") ) {
				if(isMAPICdoInstalled) {
					Hashtable hash = ne.getCriticalError();
					Object errorCode = hash.get("ERROR_CODE");
					if (errorCode != null && errorCode.equals("80004005")) {
						logger.log(Level.INFO, "MapiUtil MAPI_CALL_FAILED:Execute fix mapi and replace MAPISVC.inf" );
						executeFixMapiExe();
						replaceMAPISVCfile();	
						ne = new NativeException();
						createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME").toString(), 2,rpcHttpFlag, serverName, mailboxName, profileName, domainName, userName, password,serverVersion, serviceInstalledFlag, ne);
					}
				}
			} 
			
			// Severity is read again because ne may now hold the retry's outcome. If the result is
			// still SEVERE on an SSL directory, one more attempt is made with flag 1. A failure
			// without SSL moves on to the next server.
			severity = ne.getSeverityLevel("MAPI");
			if (severity != null && severity.equals("SEVERE") && sslEnabled ) {
				logger.log(Level.INFO, "MapiUtil Error occured:Retry without SSL flag");
				ne = new NativeException();
				createProfileNative2k13(rpcHttpRow.get("INTERNAL_HOST_NAME").toString(), 2,1, serverName, mailboxName, profileName, domainName, userName, password,serverVersion, serviceInstalledFlag, ne);
				severity = ne.getSeverityLevel("MAPI");
			}
			
			// Only a null severity ends the loop. A severity that is non-null but not SEVERE also
			// moves on to the next server, yet if it is the final outcome, nothing is thrown
			// below.
			if(severity==null) {
				break;
			}
		}
		
		// Only the last attempted server's NativeException is checked here. For example, with two
		// servers where the first fails and the second succeeds, the loop breaks on the second and
		// nothing is thrown.
		if (ne != null) {
			String severity = ne.getSeverityLevel("MAPI");
			if (severity != null && severity.equals("SEVERE") ) {
				throw ne;
			}
		}
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+ "Finished createProfileNative2k13...");
	}
	
	// Returns the Servers rows for orgID that pass the SERVER_VERSION criterion against "15." and
	// whose SERVER_ROLE contains the whole mask. Any exception is printed and the rows collected
	// so far, possibly none, are returned, so to createProfile2k13 a query failure looks the same
	// as having no servers.
	public static List<Row> get2013CASServers(Long orgID) {
		List<Row> retVal = new ArrayList<Row>();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			Column col = Column.getColumn(null,"*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria (
					Column.getColumn("Servers", "SERVER_VERSION"),
					"15.",10);
			Criteria c1 = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);
			sq.setCriteria(c.and(c1));
			
			Persistence per = CommonUtil.getPersistence();
			DataObject dao = per.get(sq);
			Iterator<Row> iterator = dao.getRows("Servers");
			while(iterator.hasNext()) {
				Row row = iterator.next();
				Integer role = (Integer)row.get("SERVER_ROLE");
				// A row is kept only when every bit of 16385 is set in role. Role 16389 gives
				// 16389 & 16385 = 16385 and is kept; role 16384 gives 16384 and is dropped.
				if((role & 16385) == 16385){
					retVal.add(row);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	
	// Creates a profile with a single native call, after dependency checks and a check that the
	// named-pipe server is running. It allows at most one repair-and-retry and has no server loop
	// or SSL fallback. The client access server list and the CDO flag are passed to the native
	// side; createProfile2k13 passes neither.
	public static synchronized void createProfile(String serverName, String mailboxName, String profileName, String domainName, String userName, String password, int serverVersion, List<String> clientAccessServers, boolean serviceInstalledFlag) throws Exception {
		
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+ "Calling createProfileNative...");
		NativeException ne = new NativeException();
		HashMap<String, Object> inputs = new HashMap<String ,Object>();		
		inputs.put("orgId", OrgSettingsUtil.getOrgId(domainName).toString());
		DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkMAPI", inputs);
		boolean isMAPICdoInstalled = DependencyChecker.getInstance().getHandler("MAPI").checkActions("checkCDOInstallation", null);
		
		// If the pipe server check returns false, the method returns normally with no profile and
		// no exception. The CONFIG log line is the only record of that outcome.
		if(!isNamedPipeSrvStarted("MapiNamedPipeSrv.exe","mapinamedpipe")) {
			logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+ "NamedPipeServer exe not Started...");
			return;
		}
		createProfileNative(serverName, mailboxName, profileName, domainName, userName, password,serverVersion, clientAccessServers, serviceInstalledFlag,isMAPICdoInstalled, ne);
		
		String severity = ne.getSeverityLevel("MAPI");
		// This is the same repair-and-retry as in createProfile2k13, keyed on CDO being installed
		// and the error code being "80004005".
		if (severity != null && severity.equals("SEVERE") ) {
			if(isMAPICdoInstalled) {
				Hashtable hash = ne.getCriticalError();
				Object errorCode = hash.get("ERROR_CODE");
				if (errorCode != null && errorCode.equals("80004005")) {
					logger.log(Level.INFO, "MAPI_CALL_FAILED:Execute fix mapi and replace MAPISVC.inf" );
					executeFixMapiExe();
					replaceMAPISVCfile();	
					ne = new NativeException();					
					createProfileNative(serverName, mailboxName, profileName, domainName, userName, password,serverVersion, clientAccessServers, serviceInstalledFlag,isMAPICdoInstalled, ne);
				}
			}
		} 
		// Read again after a possible retry, so the exception thrown is the retry's whenever a
		// retry happened.
		severity = ne.getSeverityLevel("MAPI");
		if (severity != null && severity.equals("SEVERE") ) {
			throw ne;
		}
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Finished createProfileNative...");
	}
	
	// Makes one native call with no retry. A SEVERE MAPI severity is thrown as the NativeException
	// itself; any other result returns normally.
	public static synchronized void openProfileStore(String serverName, String mailboxName, String profileName, String domainName, String userName, String password, int serverVersion, boolean serviceInstalledFlag) throws Exception {
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Calling openProfileStore...");
		NativeException ne = new NativeException();
		openProfileStoreNative(serverName, mailboxName, profileName, domainName, userName, password,serverVersion,serviceInstalledFlag, ne);
		String severity = ne.getSeverityLevel("MAPI");
		if (severity != null && severity.equals("SEVERE") ) {
			throw ne;
		}
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Finished openProfileStore...");
	}
	
	// The NativeException passed to the native call is not read afterwards. Errors it records are
	// therefore not raised, and the method returns normally unless something is thrown directly.
	public static synchronized void deleteProfile(String profileName, String domainName, String userName, String password) throws Exception {
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Calling deleteProfileNative...");
		NativeException ne = new NativeException();
		deleteProfileNative(profileName, domainName, userName, password, ne);
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Finished deleteProfileNative...");
	}
	
	// Works like deleteProfile but through the separate PF native routine. Its recorded errors are
	// not read either.
	public static synchronized void deleteProfilePF(String profileName, String domainName, String userName, String password) throws Exception {
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Calling deleteProfileNativePF...");
		NativeException ne = new NativeException();
		deleteProfileNativePF(profileName, domainName, userName, password, ne);
		logger.log(Level.CONFIG, "Thread ID : "+ Thread.currentThread().getId() + " - "+"Finished deleteProfileNativePF...");
	}
	
	// Keeps at most the first 20 characters of the mailbox name and appends a random UUID string
	// of 36 characters, so every call gives a different name. A 25-character name gives 20 + 36 =
	// 56 characters. A null mailboxName throws NullPointerException at length().
	public static String getProfileName(String mailboxName)
	{
		 String profileName = null;
		 if(mailboxName.length() > 20) {
			 profileName = mailboxName.substring(0,20)+UUID.randomUUID().toString();
		 } else {
			 profileName = mailboxName+UUID.randomUUID().toString();
		 }
		 if(profileName.length()>64) {
			 profileName = profileName.substring(0, 63);
		 }
		 return profileName;
	}
	
	// Finds the stored LEGACY_EXCHANGE_DN of the Mailbox row that matches an account and NetBIOS
	// domain. When samAccountName is null, the account comes from the current logon. The password
	// argument is not used.
	public static String getUserLegacyDN(String domainNetBiosName,String samAccountName,String password) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserLegacyDN Method Begin...");
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserLegacyDN Input... domainNetBiosName"+domainNetBiosName);
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserLegacyDN Input... samAccountName"+samAccountName);
		String retVal = "";
		try {
			String tempSamAccountName = null;
			// With no account given, the logon name is split at its first backslash.
			// "SALES\svcgather" gives domain SALES and account svcgather, and that domain replaces
			// the caller's domainNetBiosName. Without a backslash, the JVM's user.name is used and
			// the caller's domain is kept.
			if (samAccountName == null) {
				String userNameStr = DefaultGatheringUtil.getLogonUserName();
				if (userNameStr != null && userNameStr.indexOf("\\") != -1) {
					int backSlashindex = userNameStr.indexOf("\\");
					domainNetBiosName = userNameStr.substring(0, backSlashindex);
					tempSamAccountName = userNameStr.substring(backSlashindex + 1);
				} else {
					tempSamAccountName = System.getProperty("user.name");
				}
			} else {
				tempSamAccountName = samAccountName;
			}
			
			SelectQuery sqMailbox  = new SelectQueryImpl(Table.getTable("Mailbox"));
			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "LEGACY_EXCHANGE_DN"));
			sqMailbox.addSelectColumn(Column.getColumn("Mailbox", "DOMAIN_ID"));
			
			// Mailbox is joined to Domains on DOMAIN_ID so the query can filter on the NetBIOS
			// name, which is stored only in Domains.
			Criteria joinCrit = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"),Column.getColumn("Domains", "DOMAIN_ID"),0);
			Join join1=new Join("Mailbox", "Domains", joinCrit, 2);
			sqMailbox.addJoin(join1);
			
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"),tempSamAccountName ,0);
			crit = crit.and(new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainNetBiosName, 0));
			sqMailbox.setCriteria(crit);
       
			DataObject mailboxDO = CommonUtil.getPersistence().get(sqMailbox);
			
			// If several rows match, the last one wins. No match returns "", and an exception is rethrown.
			Iterator iterator = mailboxDO.getRows("Mailbox");
			while (iterator.hasNext()) {
				Row row = (Row)iterator.next();
				retVal= (String)row.get("LEGACY_EXCHANGE_DN");
			}
		} catch (Exception ex) {
			throw ex;
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserLegacyDN Method ends..."+retVal);
		return retVal;
	}
	
	// Returns only the account part of the logon name. With no backslash it returns the JVM
	// user.name, or a single space if that is null. The domain part is split off and discarded.
	// Exceptions are printed, and the current value, at first an empty string, is returned.
	public static String getUserName() throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserName Method Begin...");
		String tempSamAccountName = "";	
		String domainNetBiosName = "";	
		try {
			String userNameStr = DefaultGatheringUtil.getLogonUserName();
			if (userNameStr != null && userNameStr.indexOf("\\") != -1) {
				int backSlashindex = userNameStr.indexOf("\\");
				domainNetBiosName = userNameStr.substring(0, backSlashindex);
				tempSamAccountName = userNameStr.substring(backSlashindex + 1);
			} else {
				tempSamAccountName = System.getProperty("user.name");
			}
			
			if(tempSamAccountName==null) {
				tempSamAccountName = " ";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" getUserName Method ends..."+tempSamAccountName);
		return tempSamAccountName;
	}
	
	// Returns a map with mailboxEmail, serverName, serverVersion and clientAccessServerList for
	// one account. It looks the account up in the database first and falls back to a global
	// catalog search. Missing catalogs, failed or empty searches and unknown private stores raise
	// exceptions. Search failures are also recorded through the MAPI dependency handler.
	public static Map<String, Object> getMapiProfileData(String domainNetBiosName,String samAccountName,String password) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" getMapiProfileData Method Begin...");
		Map<String, Object> mapiProfileData = new HashMap<String, Object>();

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();
			String tempSamAccountName = null;
			// The account is resolved the same way as in getUserLegacyDN. The resolved account and
			// domain are then bound as the query's two parameters.
			if (samAccountName == null) {
				String userNameStr = DefaultGatheringUtil.getLogonUserName();
				if (userNameStr != null && userNameStr.indexOf("\\") != -1) {
					int backSlashindex = userNameStr.indexOf("\\");
					domainNetBiosName = userNameStr.substring(0, backSlashindex);
					tempSamAccountName = userNameStr.substring(backSlashindex + 1);
				} else {
					tempSamAccountName = System.getProperty("user.name");
				}
			} else {
				tempSamAccountName = samAccountName;
			}
			
			statement = connection.prepareStatement("SELECT Mailbox.MAILBOX_EMAIL as MAILBOX_EMAIL, MailboxProperties.HIDDEN as IS_HIDDEN, Servers.SERVER_NAME as SERVER_NAME, Servers.SERVER_VERSION as SERVER_VERSION, Servers.ORG_ID as ORG_ID "
					+ "FROM Mailbox "
					+ "INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID "
					+ "INNER JOIN Servers ON Mailbox.SERVER_ID = Servers.SERVER_ID "
					+ " INNER JOIN MailboxProperties ON Mailbox.MAILBOX_ID=MailboxProperties.MAILBOX_ID "
					+ "WHERE Mailbox.SAM_ACCOUNT_NAME=? AND "
					+ "Domains.DOMAIN_NETBIOS_NAME=?");
			statement.setString(1, tempSamAccountName);
			statement.setString(2, domainNetBiosName);
			resultSet = statement.executeQuery();
			

			String mailboxEmail = null;
			String serverName = null;
			String tempServerVersion = null;
			Long orgId = null;
			// Only the first matching row is used. Because the joins are inner joins, a mailbox
			// missing its Domains, Servers or MailboxProperties row is not found here and goes
			// down the directory path.
			if (resultSet.next()) {
				mailboxEmail = resultSet.getString("MAILBOX_EMAIL");
				serverName = resultSet.getString("SERVER_NAME");
				tempServerVersion = resultSet.getString("SERVER_VERSION");
				orgId = resultSet.getLong("ORG_ID");
			} else {
				
				// The fallback searches the domain's global catalog for the account. A missing
				// catalog raises IllegalArgumentException before any search. orgId is looked up by
				// catalog name and is -1 when no organization matches.
				String searchString = "samAccountName=" + tempSamAccountName;
				String gc = DefaultGatheringUtil.getGCNameForNetBiosName(domainNetBiosName);
				if(gc==null) {
					logger.log(Level.CONFIG, "GC is null for the Domain Netbios name : "+domainNetBiosName+ " for samAccountName : "+tempSamAccountName);
					throw new IllegalArgumentException("Unable to find the global catalog server for the domain "+domainNetBiosName);
				}
				
				orgId = getOrganizationId(gc);

				Properties domainCredentials = new Properties();
				// Explicit credentials are added only when both samAccountName and password were
				// given; otherwise only DOMAIN_NAME is set.
				if(samAccountName!=null && password!=null) {
					domainCredentials.put("USER_NAME", samAccountName);
					domainCredentials.put("PASSWORD", password);	
				}
				domainCredentials.put("DOMAIN_NAME", domainNetBiosName);
				
				List<Mailbox> list = null;
		    	
		    	try {
		    		list = searchMailboxes(searchString, gc, domainCredentials);
		        }
			    catch(NativeException ne){
			    	
			    	 Hashtable hash = ne.getCriticalError("MailboxGathering");
					 	String moduleName = (String)hash.get("MODULE_NAME");
						String apiName = (String)hash.get("API_NAME");
						String errorCode = (String)hash.get("ERROR_CODE");
						HashMap <String, String> inputs = new HashMap <String, String>();
						inputs.put("orgId", orgId.toString());
						inputs.put("moduleName", moduleName);
						inputs.put("apiName", apiName);
						inputs.put("errorCode",errorCode );
						inputs.put("status", "1");
						inputs.put("userName", samAccountName);
						inputs.put("domainName", domainNetBiosName);
						DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs); 
			    	throw ModuleExceptionFactory.getException("MailboxMAPI",moduleName,apiName,errorCode,samAccountName,domainNetBiosName,orgId);
			    	
			    }

				
				// A null or empty result is treated as a failure. A SEVERE MailboxGathering entry
				// with code "-1" is built here so the same status update and exception path can be
				// reused.
				if ( list == null || list.isEmpty() ) {
					NativeException ne = new NativeException();
					ne.setErrorList("MailboxGathering", "SEVERE", "-1", "GetMailBoxEnabledUsers", "Mailbox_Check", "error");
					Hashtable hash = ne.getCriticalError("MailboxGathering");
					String moduleName = (String)hash.get("MODULE_NAME");
					String apiName = (String)hash.get("API_NAME");
					String errorCode = (String)hash.get("ERROR_CODE");
					HashMap <String, String> inputs = new HashMap <String, String>();
					inputs.put("orgId", orgId.toString());
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode",errorCode );
					inputs.put("status", "1");
					inputs.put("userName", samAccountName);
					inputs.put("domainName", domainNetBiosName);
					DependencyChecker.getInstance().getHandler("MAPI").updateStatus(inputs); 
					throw ModuleExceptionFactory.getException("MailboxMAPI",moduleName,apiName,errorCode,samAccountName,domainNetBiosName,orgId);
					
				}
				
				logger.log(Level.CONFIG, " List of Mailboxes after search : " + list.size() + " for search string : " + searchString );
				// Only the first search hit is used. Its private store DN is matched in
				// PrivateStores joined to Servers, and if there is no match an
				// IllegalArgumentException is raised. Server name, version and orgId then come
				// from that Servers row, replacing the orgId found through the catalog.
				Mailbox mb = list.get(0);
				logger.log(Level.CONFIG, " Mailbox Properties : " + mb.getPrivateStoreDN() + ", " + mb.getAliasName() + ", " + mb.getMail());
				Criteria crit =new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), 0);
				crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"), mb.getPrivateStoreDN(), 0));
				DataObject dbo = CommonUtil.getPersistence().get("Servers", crit);
				Row serverRow = dbo.getFirstRow("Servers");
				if(serverRow==null) {
					throw new IllegalArgumentException("Unable to find the server for the private store "+mb.getPrivateStoreDN());
				}
				
				mailboxEmail = mb.getMail();
				serverName = (String)serverRow.get("SERVER_NAME");
				tempServerVersion = (String)serverRow.get("SERVER_VERSION");
				orgId = (Long)serverRow.get("ORG_ID");
			}

			String serverVersion = "";
			List<String> casList = null;
			// Version prefixes map to labels: "15." to 2013, "14." to 2010, "8." to 2007, "6.5" to
			// 2003 and "6.0" to 2000. Anything else leaves an empty label. For example, "14.3.123"
			// gives 2010, and only this case loads client access servers. A null version from
			// either source throws NullPointerException here.
			if(tempServerVersion.startsWith("15.")) {
				serverVersion = "2013";
			} else if(tempServerVersion.startsWith("14.")) {
				serverVersion = "2010";
				casList = getCASServers(orgId);
			} else if(tempServerVersion.startsWith("8.")) {
				serverVersion = "2007";
			} else if(tempServerVersion.startsWith("6.5")) {
				serverVersion = "2003";
			} else if(tempServerVersion.startsWith("6.0")) {
				serverVersion = "2000";
			}
			
			mapiProfileData.put("mailboxEmail", mailboxEmail);
			mapiProfileData.put("serverName", serverName);
			mapiProfileData.put("serverVersion", serverVersion);
			
			// The clientAccessServerList key is always present. It holds null unless the 2010
			// lookup found at least one server.
			if (casList != null && !casList.isEmpty()) {
				mapiProfileData.put("clientAccessServerList", casList);
			} else {
				mapiProfileData.put("clientAccessServerList", null);
			}
			logger.log(Level.CONFIG, Thread.currentThread()+" mapiProfileData : "+mapiProfileData);
			logger.log(Level.CONFIG, Thread.currentThread()+" getMapiProfileData Method End...");
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the result set, statement and connection on every exit, including when an
			// exception is rethrown.
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return mapiProfileData;
	}
	
	// Returns the names of servers in the organization whose SERVER_ROLE has bit 4 set, tested in
	// SQL. Role 6 gives 6 & 4 = 4 and is included; role 3 gives 0 and is not. The list is empty
	// when nothing matches, and failures propagate after the resources are closed.
	public static List<String> getCASServers(long orgId) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" getCASServers Method Begin...");

		List<String> CASList = new ArrayList<String>();

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			
			resultSet = statement.executeQuery("SELECT Servers.SERVER_NAME as SERVER_NAME FROM Servers "
					+ "WHERE Servers.ORG_ID="+orgId+" AND Servers.SERVER_ROLE & 4 = 4");

			while (resultSet.next()) {
				CASList.add(resultSet.getString("SERVER_NAME"));
			}
			logger.log(Level.CONFIG, Thread.currentThread()+" getCASServers Method End...");
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}

		return CASList;
	}
	
	// Runs the directory search with a fresh error collector and throws that collector when it
	// holds a SEVERE MailboxGathering entry. Otherwise it returns the list, which may be null or
	// empty.
	private static List<Mailbox> searchMailboxes( String searchString, String gc, Properties domainCredentials) throws Exception {
	    	
	    	NativeException ne = new NativeException();
	    
			List<Mailbox> list = DefaultGatheringUtil.searchMailboxes(gc, domainCredentials, searchString, ne);
		
			handleError(ne,"MailboxGathering");
		
			return list;
	}
	
	// Throws the NativeException it was given when its severity for objectName is SEVERE. A null
	// or other severity returns quietly.
	private static void handleError(NativeException errHdlr,Object objectName)throws Exception{
		String errorSeverity=  errHdlr.getSeverityLevel(objectName);
		if ( errorSeverity != null && errorSeverity.equals("SEVERE") ) {
			String severity = errHdlr.getSeverityLevel(objectName);
			if (severity.equals("SEVERE"))
				throw errHdlr;
		}
	}
	
	// Returns -1 when no Organizations row has this GLOBAL_CATALOG value or when the lookup
	// throws. With several matches, the first row wins.
	private static Long getOrganizationId(String gc) {
		Long orgId =-1L;
		try {
			Criteria crit = new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, 0);
			DataObject orgDO = CommonUtil.getPersistence().get("Organizations", crit);    				
			Row orgRow = orgDO.getFirstRow("Organizations");
			if(orgRow!=null) {
				orgId = (Long) orgRow.get("ORG_ID");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return orgId;
	}
	
	// Runs fixmapi.exe from the Windows system32 directory, blocks until it exits and logs its
	// exit status. Any failure, such as a missing executable, is printed and swallowed, so the
	// callers go on to replace MAPISVC.inf and retry either way.
	private static void executeFixMapiExe() {
		try {
			logger.log(Level.INFO, "executeFixMapiExe starts" );
			ProcessBuilder processBuilder = new ProcessBuilder(System.getenv("WINDIR") + File.separator + "system32" + File.separator + "fixmapi.exe");
	        Process process = processBuilder.start();
	        long status = process.waitFor();
	        logger.log(Level.INFO, "fixmapi exe status:" + status); 
	        process.destroy();
	        logger.log(Level.INFO, "executeFixMapiExe ends" );
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	// Moves the system MAPISVC.inf aside as MAPISVC.inf.old_erp and installs the copy shipped
	// under product.home/conf. Exceptions are printed and swallowed.
	private static void replaceMAPISVCfile() {
		try {
			

			logger.log(Level.INFO, "replaceMAPISVCfile starts" );
			boolean renamed = false;
			File mapisvc = new File(System.getenv("WINDIR") + File.separator + "system32" + File.separator + "MAPISVC.inf");
			File mapisvcbck = new File(System.getenv("WINDIR") + File.separator + "system32" + File.separator + "MAPISVC.inf.old_erp");
			
			// Any earlier backup is removed first so the rename below does not hit an existing
			// target. The result of delete is not checked.
			if(mapisvcbck.exists()) {
				mapisvcbck.delete();
				logger.log(Level.INFO, "replaceMAPISVCfile delete MAPISVC.inf.old_erp file");
			}
			if(com.calvodex.start.FileUtil.isEveryThingOk(mapisvc)) {
				renamed = mapisvc.renameTo(mapisvcbck);
				logger.log(Level.INFO, "replaceMAPISVCfile renameTo::"+renamed);
			}
			
			// The shipped file is copied only when the old file was moved aside or no file exists.
			// If the rename fails on an existing file, that file is left as it is and nothing is
			// copied.
			if(renamed || !mapisvc.exists()) {
				String fromFile = System.getProperty("product.home") + File.separator + "conf" + File.separator + "MAPISVC.inf";
				String toFile = System.getenv("WINDIR") + File.separator + "system32" + File.separator + "MAPISVC.inf";
				boolean copied = com.calvodex.start.FileUtil.copy(fromFile, toFile);
				logger.log(Level.INFO, "replaceMAPISVCfile copied::"+copied);
			}
			
			logger.log(Level.INFO, "replaceMAPISVCfile ends" );
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	// On 32-bit it returns true without checking anything. On 64-bit it checks the Windows task
	// list for the named-pipe server and launches the server if it is not listed.
	public static synchronized boolean isNamedPipeSrvStarted(String namedPipeSrv,String pipeNasme) {
		boolean retVal = false;
		if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("32")) {
			retVal = true;
		} else if(CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE").equals("64")) {
			String pidInfo ="";
			try {
				// All tasklist lines are joined without separators and then searched for the
				// executable name. Any listing that contains that name counts as running.
				Process process = Runtime.getRuntime().exec(System.getenv("windir") +"\\system32\\"+"tasklist.exe");
				BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
				     pidInfo+=line; 
				}
				input.close();
				if(pidInfo.contains(namedPipeSrv)) {
					retVal = true;
				} else {
					// If the server is not running, it is started from server.dir/lib/native with
					// the pipe name as its only argument. The method reports true after the wait
					// without checking that the process is listening.
					ArrayList shellCommandParms = new ArrayList();
					String NamedPipeSrvExePath = System.getProperty("server.dir") + File.separator + "lib"+ File.separator +"native"+File.separator+namedPipeSrv;
					shellCommandParms.add(NamedPipeSrvExePath);
					shellCommandParms.add(pipeNasme);
					ProcessBuilder processBuilder  = new ProcessBuilder(shellCommandParms);
					process = processBuilder.start();
					// give the named pipe server time to start listening
					Thread.sleep(1000 * 5);
					retVal = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return retVal;
	}
}
