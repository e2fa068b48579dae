/*
 * Reads the IIS logging settings of an Exchange server's OWA virtual directory and turns on the
 * wanted logging where it is not already on. getIISDetails is the only public entry point. It
 * loads the server row and its organization's global catalog from the database, then resolves the
 * metabase paths through a native directory search that depends on the server version. It then
 * reads the logging properties and default logon domain, and calls the native setters when the log
 * type bit or the field flags fall short, recording when each change was made. Each native call
 * gets a fresh NativeException, which the wrapper throws when its "OWA" severity is SEVERE.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains methods to get IIS log details.
 */

public class IISHandler {
    static {
        // The library is loaded when the class is initialized, so every native method below
        // depends on it; if loading fails, the first use of the class fails with an error instead
        // of any method running.
        System.loadLibrary("CalvoDexExDataGathering");
    }

    /**
     * The logger is shared by name with the rest of the gathering code, so these entry and exit
     * messages appear in the same log.
     */
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Natives do not throw by themselves; every wrapper in this class reads the passed exception's
     * severity afterward and throws it only if that severity is SEVERE.
     */
    private static native String getOWAMetabasePath(String serverDN,String globalCatalogServer, Properties domainCredentials, ArrayList<String> returnArrayList, String searchString,NativeException nativeException);

    private static native Properties getOWALoggingInfo(String virtualDirectoryMetaBasePath, Properties domainCredentials, NativeException nativeException);

    private static native String getOWADefaultLogonDomain(String metaBasePath, Properties domainCredentials, NativeException nativeException);

    private static native void setLoggingFieldFlags(String metaBasePath, Properties domainCredentials, NativeException nativeException);

    private static native void setLogType(String metaBasePath, Properties domainCredentials, NativeException nativeException);


    private static Properties getIISMetabasePath(String serverVersion, String serverDN, String serverName, Properties domainCredentials ,String globalCatalog) throws NativeException{
        NativeException ne = new NativeException();
        String searchString = null;
        String metabasePath = null;
        String virtualDirectoryMetaBasePath = null;
        Properties pathProps = new Properties();
        // The version prefix picks the LDAP filter: 8.x and 14.x match any OWA directory whose cn
        // starts with owa, 15.x matches only the one under the Default Web Site, and all other
        // versions fall back to the HTTP protocol directory named Exchange.
        if(serverVersion.startsWith("8.") || serverVersion.startsWith("14."))
        {
            searchString = "(&(objectClass=msExchOWAVirtualDirectory)(cn=owa*))";
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("msExchMetabasePath");

            metabasePath = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
            if (metabasePath != null)
            {
                virtualDirectoryMetaBasePath = metabasePath.substring(0, metabasePath.toLowerCase().lastIndexOf("/root"));
                pathProps.put("metabasePath", metabasePath);
                pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
            }
        }
        else if (serverVersion.startsWith("15."))
        {
            searchString = "(&(objectClass=msExchOWAVirtualDirectory)(cn=owa (Default Web Site)))";
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("msExchMetabasePath");

            metabasePath = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
            if (metabasePath != null)
            {
                virtualDirectoryMetaBasePath = metabasePath.substring(0, metabasePath.toLowerCase().lastIndexOf("/root"));
                pathProps.put("metabasePath", metabasePath);
                pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
            }
        }
        else {
            searchString = "(&(objectClass=msExchProtocolCfgHTTPVirtualDirectory)(cn=Exchange))";
            ArrayList<String> attributes = new ArrayList<String>();
            attributes.add("distinguishedName");

            // In this branch the search returns a distinguished name, not a metabase path, so both
            // paths are built from it locally.
            String directoryDN = getOWAMetabasePath(serverDN, globalCatalog, domainCredentials, attributes, searchString, ne);
            if (directoryDN != null)
            {
                virtualDirectoryMetaBasePath = convertDNToVirtualMetabasePath(directoryDN, serverName);
                metabasePath = convertToMetabasePath(virtualDirectoryMetaBasePath);
                pathProps.put("metabasePath", metabasePath);
                pathProps.put("virtualMetabasePath", virtualDirectoryMetaBasePath);
            }
        }

        // Only SEVERE aborts; with a lower severity and a null search result the returned
        // Properties is empty, so later lookups of its keys yield null.
        String severity = ne.getSeverityLevel("OWA");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }
        return pathProps;
    }

    private static String convertDNToVirtualMetabasePath(String directoryDN, String serverName)
    {
        String subDN = directoryDN.substring(0, directoryDN.indexOf(",CN=HTTP"));
        String virtualDirectoryNo = subDN.substring(subDN.lastIndexOf("=") + 1, subDN.length());
        String virtualDirectoryMetaBasePath = "IIS://" + serverName + "/w3svc/" + virtualDirectoryNo;
        return virtualDirectoryMetaBasePath;
    }

        private static String convertToMetabasePath(String virtualDirectoryMetaBasePath)
        {
            String metaBasePath = (virtualDirectoryMetaBasePath + "/root/Exchange");
            return metaBasePath;
        }

    private static Properties getIISLoggingProps(String virtualDirectoryMetaBasePath, Properties domainCredentials)
            throws NativeException {
        logger.log(Level.INFO, "Entering getIISLoggingProps");

        NativeException ne = new NativeException();
        Properties loggingProps = getOWALoggingInfo(virtualDirectoryMetaBasePath, domainCredentials, ne);

        String severity = ne.getSeverityLevel("OWA");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }

        logger.log(Level.INFO, "Leaving getIISLoggingProps");
        return loggingProps;
    }

    private static String getDefaultLogonDomain(String metabasePath, Properties domainCredentials)
            throws NativeException {
        logger.log(Level.INFO, "Entering getDefaultLogonDomain");

        NativeException ne = new NativeException();
        String defaultLogonDomain = getOWADefaultLogonDomain(metabasePath, domainCredentials, ne);

        String severity = ne.getSeverityLevel("OWA");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }

        logger.log(Level.INFO, "Leaving getDefaultLogonDomain");
        return defaultLogonDomain;
    }

    private static String setLogType(String virtualDirectoryMetaBasePath, Properties domainCredentials)
            throws NativeException {
        logger.log(Level.INFO, "Entering setLogType");

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        // Subtracting the zone and daylight offsets turns local time into UTC wall time, e.g.
        // 14:30 local at UTC+05:30 gives 09:00; nanos are zeroed, so toString ends in ".0".
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        // The timestamp is taken before the native call, so it marks when the change was
        // requested, not when it finished.
        Timestamp dateTime = new Timestamp(today.getTime() - offset);
        dateTime.setNanos(0);

        NativeException ne = new NativeException();
        setLogType(virtualDirectoryMetaBasePath, domainCredentials, ne);

        String severity = ne.getSeverityLevel("OWA");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }

        logger.log(Level.INFO, "Leaving setLogType");
        return dateTime.toString();
    }

    private static String setLogFlags(String virtualDirectoryMetaBasePath, Properties domainCredentials)
            throws NativeException {
        logger.log(Level.INFO, "Entering setLogFlags");

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp dateTime = new Timestamp(today.getTime() - offset);
        dateTime.setNanos(0);

        NativeException ne = new NativeException();
        setLoggingFieldFlags(virtualDirectoryMetaBasePath, domainCredentials, ne);

        String severity = ne.getSeverityLevel("OWA");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }

        logger.log(Level.INFO, "Leaving setLogFlags");
        return dateTime.toString();
    }

    /**
     * Every exception is caught and printed, so callers get whatever keys were filled before the
     * failure. If no server row matches, ORG_ID is absent, Long.parseLong(null) throws, and the
     * map comes back without GLOBAL_CATALOG.
     */
    private static HashMap<String, String> getServerProps(Long serverID) {
        HashMap<String,String> serverProps = new HashMap<String, String>();
        try {
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table("Servers"));
        Column col = Column.getColumn("Servers", "*");
        sq.addSelectColumn(col);
        Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);
        sq.setCriteria(crit);
        DataObject serversDataObject = persistence.get(sq);
        Iterator serversRows = serversDataObject.getRows("Servers");
        if (serversRows.hasNext()) {
            Row row = (Row) serversRows.next();
            serverProps.put("SERVER_ID", row.get("SERVER_ID").toString());
            serverProps.put("SERVER_NAME", row.get("SERVER_NAME").toString());
            serverProps.put("SERVER_DN", row.get("SERVER_DN").toString());
            serverProps.put("ORG_ID", row.get("ORG_ID").toString());
            serverProps.put("SERVER_VERSION", row.get("SERVER_VERSION").toString());
            // UPDATED_IIS_LOG_PATH is optional and is stored only when the column is not null; the
            // other columns are converted with toString and must not be null.
            if (row.get("UPDATED_IIS_LOG_PATH") != null)
                serverProps.put("UPDATED_IIS_LOG_PATH",row.get("UPDATED_IIS_LOG_PATH").toString());
        }
        // The organization lookup relies on ORG_ID taken from the server row above, so the two
        // queries must stay in this order.
        sq = new SelectQueryImpl(new Table("Organizations"));
        Column column = Column.getColumn("Organizations","*");
        sq.addSelectColumn(column);
        crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),Long.parseLong(serverProps.get("ORG_ID")),0);
        sq.setCriteria(crit);
        DataObject organizationDataObject = persistence.get(sq);
        Row org = organizationDataObject.getFirstRow("Organizations");
        String globalCatalog = org.get("GLOBAL_CATALOG").toString();
        serverProps.put("GLOBAL_CATALOG",globalCatalog);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return serverProps;

    }
        /**
         * Properties rejects null values, so domainName must be non-null, and password must be
         * non-null whenever userName is; leaving userName null sends only the domain name to the
         * natives.
         */
        public static Properties getIISDetails(Long gatheringServerID, String userName, String password, String domainName) throws NativeException {
            logger.log(Level.INFO, "Entering getIISDetails");
            Properties loggingProps = new Properties();
            try {
                Properties domainCredentials = new Properties();
                if (userName != null) {
                    domainCredentials.put("USER_NAME", userName);
                    domainCredentials.put("PASSWORD", password);
                }
                domainCredentials.put("DOMAIN_NAME", domainName);

                HashMap<String, String> serverProps = new HashMap<String, String>();
                serverProps = getServerProps(gatheringServerID);
                // A missing SERVER_VERSION from a failed database read makes startsWith throw a
                // NullPointerException, which this method's catch does not intercept.
                Properties pathProps = getIISMetabasePath(serverProps.get("SERVER_VERSION"),serverProps.get("SERVER_DN"),serverProps.get("SERVER_NAME"),domainCredentials,serverProps.get("GLOBAL_CATALOG"));

                loggingProps = getIISLoggingProps((String) pathProps.get("virtualMetabasePath"), domainCredentials);
                // Only the virtual path is copied into the result; the full metabase path is used
                // solely for the logon domain lookup.
                loggingProps.put("virtualMetabasePath", (String) pathProps.get("virtualMetabasePath"));

                String defaultLogonDomain = getDefaultLogonDomain((String) pathProps.get("metabasePath"), domainCredentials);
                if (defaultLogonDomain != null)
                    loggingProps.put("defaultLogonDomain", defaultLogonDomain);

                // The native result must contain LogType and LogExtFileFlags as integer strings,
                // or toString or parseInt throws here. Example: LogType 0 has the lowest bit
                // clear, so setLogType runs; LogType 1 skips it.
                int logType = Integer.parseInt(loggingProps.get("LogType").toString());
                String logTypeSetTime = null;
                if ((logType & 0x1) != 1) // set the log type when bit 1 is not set
                {
                    logTypeSetTime = new String(setLogType((String) pathProps.get("virtualMetabasePath"), domainCredentials));
                    loggingProps.put("logTypeSetTime", logTypeSetTime);
                }

                // Modify the LOG FLAGS
                int logFlags = Integer.parseInt(loggingProps.get("LogExtFileFlags").toString());
                String logFlagsSetTime = null;
                // 0x3070f equals 198415, so the update runs unless all of the masked bits are
                // already set; e.g. flags 0x3070f or 0x3ffff skip it, while 0x0001 triggers it.
                // Extra bits outside the mask never matter.
                if ((logFlags & 0x3070f) != 198415) {
                    logFlagsSetTime = new String(setLogFlags((String) pathProps.get("virtualMetabasePath"), domainCredentials));
                    loggingProps.put("logFlagsSetTime", logFlagsSetTime);
                }
            } catch (NativeException ne) {
                ne.printStackTrace();
                throw ne;
            }

            logger.log(Level.INFO, "Leaving getIISDetails");
            return loggingProps;
        }
}
