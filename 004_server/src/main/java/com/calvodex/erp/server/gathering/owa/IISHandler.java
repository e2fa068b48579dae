/*
 * Reads and adjusts the logging setup of a server's OWA virtual directory through native methods
 * from the CalvoDexExDataGathering library. getIISDetails drives the flow. It reads the server row
 * and its organisation's global catalog, finds the metabase paths with a directory search chosen
 * by SERVER_VERSION, reads the logging properties and the default logon domain, and sets the log
 * type and field flags when they are not already set, recording the time it did so. Each native
 * call reports problems into a NativeException, and a SEVERE severity for "OWA" is thrown to the
 * caller. Other exceptions in getIISDetails are printed, and whatever properties were collected so
 * far are returned.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IISHandler {
	private static Logger logger = Logger.getLogger("GatheringLogger");

	static {
		// Runs once when the class is initialised; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and none of these methods can be used.
		System.loadLibrary("CalvoDexExDataGathering");
	}
	/**
	 * The native methods do not throw; each fills the NativeException it is given, and the Java
	 * wrappers below check its severity.
	 */
	private native static String getOWAMetabasePath(String serverDN, String globalCatalog, Properties domainCredentials, 
			ArrayList<String> attributes, String searchString, NativeException ne);
	private native static Properties getOWALoggingInfo(String virtualDirectoryMetaBasePath, Properties domainCredentials, NativeException ne);
	private native static String getOWADefaultLogonDomain(String metabasePath, Properties domainCredentials, NativeException ne);
	private native static void setLoggingFieldFlags(String virtualDirectoryMetaBasePath, Properties domainCredentials, NativeException ne);
	private native static void setLogType(String virtualDirectoryMetaBasePath, Properties domainCredentials, NativeException ne);

	public static Properties getIISDetails(Long gatheringServerID, String userName, String password, String domainName) throws NativeException {
		logger.log(Level.INFO, "Entering getIISDetails");
		Properties loggingProps = new Properties();
		try {
			Properties domainCredentials = new Properties();
			// Username and password are passed only when a username is given; otherwise the
			// credentials hold just the LDAPS flag and the domain name.
			if(userName != null) {
				domainCredentials.put("USER_NAME", userName);
				domainCredentials.put("PASSWORD", password);	
			}
			domainCredentials.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(DomainUtil.getDomainOrgId(domainName)));
			domainCredentials.put("DOMAIN_NAME", domainName);
			HashMap<String, String> serverProps = new HashMap<String, String> ();
			// If the lookup fails, the returned map lacks SERVER_VERSION, the null version fails
			// inside getIISMetabasePath, and the generic catch returns empty properties.
			serverProps = getServerProps(gatheringServerID);
			Properties pathProps = getIISMetabasePath(serverProps.get("SERVER_VERSION"), serverProps.get("SERVER_DN"), serverProps.get("SERVER_NAME"), domainCredentials, serverProps.get("GLOBAL_CATALOG"));
			loggingProps = getIISLoggingProps((String) pathProps.get("virtualMetabasePath"), domainCredentials);
			// The virtual path is kept so that IISDBHandler can derive the W3SVC directory number
			// from it.
			loggingProps.put("virtualMetabasePath", (String) pathProps.get("virtualMetabasePath"));
			String defaultLogonDomain = getDefaultLogonDomain((String) pathProps.get("metabasePath"), domainCredentials);
			if(defaultLogonDomain != null) {
				loggingProps.put("defaultLogonDomain", defaultLogonDomain);
			}
			// Update the log type if its lowest bit is not set
			int logType = Integer.parseInt(loggingProps.get("LogType").toString());
			String logTypeSetTime = null;
			if((logType & 1) != 1) {
				logTypeSetTime = new String(setLogType((String) pathProps.get("virtualMetabasePath"), domainCredentials));
				loggingProps.put("logTypeSetTime", logTypeSetTime);
			}
			// Update Extended Log Flags if all required flags are not set
			int logFlags = Integer.parseInt(loggingProps.get("LogExtFileFlags").toString());
			String logFlagsSetTime = null;
			// Every bit of the mask must already be set; a value that has all of them plus other
			// bits passes, and a value missing any one of them triggers setLogFlags.
			if((logFlags & 198415) != 198415) {
				logFlagsSetTime = new String(setLogFlags((String) pathProps.get("virtualMetabasePath"), domainCredentials));
				loggingProps.put("logFlagsSetTime", logFlagsSetTime);
			}
		} catch(NativeException ne) {
			ne.printStackTrace();
			throw ne;
		} catch(Exception exp) {
			exp.printStackTrace();
		}
		logger.log(Level.INFO, "Leaving getIISDetails");
		return loggingProps;
	}

	private static Properties getIISMetabasePath(String serverVersion, String serverDN, String serverName, Properties domainCredentials, String globalCatalog) throws NativeException {
		NativeException ne = new NativeException();
		String metabasePath = null;
		String virtualDirectoryMetaBasePath = null;
		Properties pathProps = new Properties();
		// Server versions 8.x and 14.x
		if(serverVersion.startsWith("8.") || serverVersion.startsWith("14.")) {
			String searchString = "(&(objectClass=msExchOWAVirtualDirectory)(cn=owa*))";
			ArrayList<String> attributes = new ArrayList<String> ();
			attributes.add("msExchMetabasePath");
			metabasePath = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
			if(metabasePath != null) {
				virtualDirectoryMetaBasePath = metabasePath.substring(0, metabasePath.toLowerCase().lastIndexOf("/root"));
				pathProps.put("metabasePath", metabasePath);
				pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
			}
		}
		// Server version 15.x
		else if(serverVersion.startsWith("15.")) {
			// This branch matches only the directory entry with that exact cn rather than the owa*
			// wildcard.
			String searchString = "(&(objectClass=msExchOWAVirtualDirectory)(cn=owa (Default Web Site)))";
			ArrayList<String> attributes = new ArrayList<String> ();
			attributes.add("msExchMetabasePath");
			metabasePath = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
			if(metabasePath != null) {
				virtualDirectoryMetaBasePath = metabasePath.substring(0, metabasePath.toLowerCase().lastIndexOf("/root"));
				pathProps.put("metabasePath", metabasePath);
				pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
			}
		}
		// Any other server version
		else {		
			// Here the search returns a distinguished name rather than a metabase path, and both
			// paths are built from it below.
			String searchString = "(&(objectClass=msExchProtocolCfgHTTPVirtualDirectory)(cn=Exchange))";
			ArrayList<String> attributes = new ArrayList<String> ();
			attributes.add("distinguishedName");
			String directoryDN = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
			if(directoryDN != null) {
				virtualDirectoryMetaBasePath = convertDNToVirtualMetabasePath(directoryDN, serverName);
				metabasePath = convertToMetabasePath(virtualDirectoryMetaBasePath);
				pathProps.put("metabasePath", metabasePath);
				pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
			}
		}
		// Severity is checked once, after whichever search ran; a less serious problem returns
		// pathProps, which is empty if nothing was found.
		String severity = ne.getSeverityLevel("OWA");
		// Check for connected or Server down
		if(severity != null && severity.equals("SEVERE")) {
			throw ne; 
		}
		return pathProps;
	}

	private static String convertDNToVirtualMetabasePath(String directoryDN, String serverName) {
		String subDN = directoryDN.substring(0, directoryDN.indexOf(",CN=HTTP"));
		String virtualDirectoryNo = subDN.substring(subDN.lastIndexOf("=") + 1, subDN.length());
		String virtualDirectoryMetaBasePath =  "IIS://"+serverName+"/w3svc/"+virtualDirectoryNo;
		return virtualDirectoryMetaBasePath;
	}

	private static String convertToMetabasePath(String virtualDirectoryMetaBasePath) {
		// Appends the fixed suffix, so this branch yields the same metabasePath and
		// virtualMetabasePath pair as the other branches.
		String metaBasePath = virtualDirectoryMetaBasePath+"/root/Exchange";
		return metaBasePath;
	}

	private static Properties getIISLoggingProps(String virtualDirectoryMetaBasePath, Properties domainCredentials) throws NativeException {
		logger.log(Level.INFO, "Entering getIISLoggingProps");
		NativeException ne = new NativeException();
		Properties loggingProps = getOWALoggingInfo(virtualDirectoryMetaBasePath, domainCredentials, ne);
		String severity = ne.getSeverityLevel("OWA");
		// Check for connected or Server down
		if(severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.INFO, "Entering getIISLoggingProps");
		return loggingProps;
	}

	private static String getDefaultLogonDomain(String metabasePath, Properties domainCredentials) throws NativeException {
		logger.log(Level.INFO, "Entering getDefaultLogonDomain");
		NativeException ne = new NativeException();
		String defaultLogonDomain = getOWADefaultLogonDomain(metabasePath, domainCredentials, ne);
		String severity = ne.getSeverityLevel("OWA");
		// Check for connected or Server down
		if(severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.INFO, "Leaving getDefaultLogonDomain");
		return defaultLogonDomain;
	}

	private static String setLogType(String virtualDirectoryMetaBasePath, Properties domainCredentials) throws NativeException {
		logger.log(Level.INFO, "Entering setLogType");
		//Get the data collection Time
		java.util.Date today = new java.util.Date();
		Calendar cal = Calendar.getInstance();
		// The zone and daylight offsets in milliseconds are subtracted so the timestamp text shows
		// UTC wall-clock time; for example, at UTC+5:30 the offset is 19,800,000 ms.
		int offset = cal.get (Calendar.ZONE_OFFSET) + cal.get (Calendar.DST_OFFSET);
		Timestamp dateTime = new java.sql.Timestamp ((today.getTime()-offset));
		// Dropping the fractional seconds makes toString end in ".0".
		dateTime.setNanos(0);
		NativeException ne = new NativeException();
		// The three-argument call resolves to the native method, not to this two-argument wrapper.
		setLogType(virtualDirectoryMetaBasePath, domainCredentials, ne);
		String severity = ne.getSeverityLevel("OWA");
		// Check for connected or Server down
		if(severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.INFO, "Leaving setLogType");
		// The time taken before the native call is returned as text and stored under
		// logTypeSetTime.
		return dateTime.toString();
	}

	private static String setLogFlags(String virtualDirectoryMetaBasePath, Properties domainCredentials) throws NativeException {
		logger.log(Level.INFO, "Leaving setLogFlags");
		//Get the data collection Time
		java.util.Date today = new java.util.Date();
		Calendar cal = Calendar.getInstance();
		int offset = cal.get (Calendar.ZONE_OFFSET) + cal.get (Calendar.DST_OFFSET);
		Timestamp dateTime = new java.sql.Timestamp ((today.getTime()-offset));
		dateTime.setNanos(0);
		NativeException ne = new NativeException();
		// Calls the native flag setter; the returned time is stored under logFlagsSetTime.
		setLoggingFieldFlags(virtualDirectoryMetaBasePath, domainCredentials, ne);
		String severity = ne.getSeverityLevel("OWA");
		// Check for connected or Server down
		if(severity != null && severity.equals("SEVERE")) {
			throw ne;
		}
		logger.log(Level.INFO, "Leaving setLogFlags");
		return dateTime.toString();
	}

	private static HashMap<String, String> getServerProps(Long serverID) {
		HashMap<String, String> serverProps = new HashMap<String, String>();
		try { 
			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			Column col = Column.getColumn("Servers", "*");
			sq.addSelectColumn(col);
			Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverID,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject serversDataObject = persistence.get(sq);
			Iterator<Row> serversRows = serversDataObject.getRows("Servers");
			// Only the first matching row is used; with no row, the server fields stay absent.
			if (serversRows.hasNext()){		
				Row row = serversRows.next();
				serverProps.put("SERVER_ID", row.get("SERVER_ID").toString());
				serverProps.put("SERVER_NAME", row.get("SERVER_NAME").toString());
				serverProps.put("SERVER_DN", row.get("SERVER_DN").toString());
				serverProps.put("ORG_ID", row.get("ORG_ID").toString());
				serverProps.put("SERVER_VERSION", row.get("SERVER_VERSION").toString());
				// Included only when set, so callers must treat this key as optional.
				if (row.get("UPDATED_IIS_LOG_PATH") != null)
					serverProps.put("UPDATED_IIS_LOG_PATH",row.get("UPDATED_IIS_LOG_PATH").toString());
			}
			// Get Global Catalog from Org
			sq = new SelectQueryImpl(Table.getTable("Organizations"));
			col = Column.getColumn("Organizations", "*");
			sq.addSelectColumn(col);
			// With no server row, ORG_ID is null and parseLong throws, so the map is returned
			// without GLOBAL_CATALOG.
			crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"),Long.parseLong(serverProps.get("ORG_ID")),QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject organizationDataObject = persistence.get(sq);
			Row org = organizationDataObject.getFirstRow("Organizations");
			// A null GLOBAL_CATALOG throws here and also leaves that key out of the returned map.
			String globalCatalog = org.get("GLOBAL_CATALOG").toString();
			serverProps.put("GLOBAL_CATALOG", globalCatalog);
		} catch (Exception e) {
			// Errors are printed and the partly filled map is returned, so callers see missing
			// keys rather than an exception.
			e.printStackTrace();
		}
		return serverProps;
	}
}
