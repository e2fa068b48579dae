/*
 * Builds one server's record from a string property map of directory attributes and adds details
 * from the persisted Servers table. The constructor looks up the stored row by GUID to get the DNS
 * name and any saved failed-request log path. It then tries to resolve an IP address, first from
 * the DNS name and otherwise from the flat name. The flat name is used only when no other live row
 * shares it under a different legacy DN. The version prefix picks which role attribute is parsed
 * and which log paths are set. Afterwards the add methods attach virtual directory, web service,
 * connection and mobile sync details, and getIPAddressFromDNS can resolve the address again.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.NetworkUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to store server details
 *
 */
public class Server {

    private String guid;
    private String name;
    private String dn;
    private String canonicalName;
    private String legacyExchDN;
    private String ipAddress;
    private String version;
    private int role;
    private String msgTrkLogPath;
    private String iisLogPath;
    /**
     * A value saved in the Servers row takes precedence; otherwise it gets the default chosen from
     * the version and role.
     */
    private String failedLogPath = null;
    private String routingGroupDN;
    private String dagDN;
    private String dnsName;
    private String flatName;
    private List<StorageGroup> storageGroup = new ArrayList<StorageGroup>();
    /**
     * One static logger shared by every instance.
     */
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private Properties rpcVirutalDirectory;
    private Properties ewsUrl;
    private Properties connectionUri;
    private String activesyncInternalUrl;
    private String activesyncExternalUrl;
    /**
     * True when another live Servers row has the same flat name but a different legacy DN. In that
     * case the flat name is never used to resolve the address.
     */
    private boolean sameFlatName = false;

    /**
     * Any exception is printed and passed on, so a failure partway through fails construction
     * instead of leaving the remaining fields at their defaults, for example when serialNumber or
     * msExchCurrentServerRoles is missing.
     */
    public Server(Properties prop) {
        try {
            guid = prop.getProperty("objectGUID");
            // The name starts as the flat name, and later steps replace it with whichever host
            // name actually resolved.
            setFlatName(prop.getProperty("cn"));
            this.name = flatName;
            this.canonicalName = prop.getProperty("canonicalName");
            dn = prop.getProperty("distinguishedName");
            legacyExchDN = prop.getProperty("legacyExchangeDN");
            String tempFailedLogPath = null;
            Criteria criteria = new Criteria(Column.getColumn("Servers", "SERVER_GUID"), this.guid, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("Servers", criteria);
            // The size is checked before getRow, and only the first matching row is read.
            if (dataObject.size("Servers") > 0) {
                Row serverRow = dataObject.getRow("Servers");
                if (serverRow != null) {
                    dnsName = (String) serverRow.get("SERVER_DNS_NAME");
                    failedLogPath = (String) serverRow.get("IIS_FAILED_LOG_PATH");
                }
            }
            // A DNS name is known only from a stored row, so a server that has never been saved
            // skips this step.
            if (dnsName != null) {
                boolean isReachable = NetworkUtil.execPing(dnsName);
                if (isReachable) {
                    try {
                        ipAddress = InetAddress.getByName(dnsName).getHostAddress();
                        // The name switches to the DNS name only if the ping succeeds and the
                        // lookup does not throw. A failed lookup leaves ipAddress null, so the
                        // flat-name attempt below gets its turn.
                        this.name = dnsName;
                    } catch (Exception e) {
                        ipAddress = null;
                        e.printStackTrace();
                    }
                }
            }
            // Counts rows with this flat name that are not deleted and whose legacy DN differs
            // from this server's, meaning rows for some other server.
            Criteria criteria2 = new Criteria(Column.getColumn("Servers", "SERVER_FLAT_NAME"), flatName, QueryConstants.EQUAL, false);
            criteria2 = criteria2.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            criteria2 = criteria2.and(new Criteria(Column.getColumn("Servers", "SERVER_LEGACY_EXCH_DN"), legacyExchDN, QueryConstants.NOT_EQUAL, false));
            this.sameFlatName = CommonUtil.getCount("Servers", criteria2) > 0;
            if (ipAddress == null && !sameFlatName) {
                boolean isReachable = NetworkUtil.execPing(flatName);
                if (isReachable) {
                    try {
                        ipAddress = InetAddress.getByName(flatName).getHostAddress();
                        this.name = flatName;
                    } catch (Exception e) {
                        ipAddress = null;
                        e.printStackTrace();
                    }
                }
            }
            // A missing serialNumber leaves version null, so startsWith throws. The outer catch
            // then wraps the error in a RuntimeException.
            version = prop.getProperty("serialNumber");
            if (version.startsWith("8.") || version.startsWith("14.")) {
                role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim());
                // Example: role 36 (32 + 4) sets both the tracking path and the web log paths,
                // while role 4 sets only the web log paths.
                if ((role & 32) == 32) {
                    msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
                }
                if ((role & 4) == 4) {
                    if (version.startsWith("8.")) {
                        iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1");
                        tempFailedLogPath = new String("C:\\WINDOWS\\system32\\FailedReqLogFiles\\W3SVC1");
                    } else {
                        iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");
                        tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
                    }
                }
            } else if (version.startsWith("15.2")) {
                role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim());
                if ((role & 2) == 2 || (role & 32) == 32) {
                    msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
                }
                // Both bits of 16385 (16384 and 1) must be set. Role 1 alone, or role 16384 alone,
                // leaves the web log paths null.
                if ((role & 16385) == 16385) {
                    iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");
                    tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
                }
            } else if (version.startsWith("15.")) {
                role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim());
                // All four bits of 54 (32, 16, 4 and 2) must be set. Role 36 fails this test, so
                // the tracking path stays null.
                if ((role & 54) == 54) {
                    msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
                }
                if ((role & 16385) == 16385) {
                    iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");
                    tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
                }
            } else {
                // The role is optional in this branch: if serverRole is absent it stays 0 and only
                // a config-level log line is written.
                if (prop.getProperty("serverRole") != null) {
                    role = Integer.parseInt(prop.getProperty("serverRole").trim());
                } else {
                    logger.log(Level.CONFIG, Thread.currentThread() + "server role is empty for the props : " + prop);
                }
                msgTrkLogPath = prop.getProperty("msExchDataPath");
                iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1");
                tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
            }
            // tempFailedLogPath is still null when no web-role test matched, so failedLogPath can
            // remain null.
            if (failedLogPath == null) {
                failedLogPath = tempFailedLogPath;
            }
            dagDN = prop.getProperty("msExchMDBAvailabilityGroupLink");
            routingGroupDN = prop.getProperty("msExchHomeRoutingGroup");
            // These stay null until the matching add method supplies them.
            rpcVirutalDirectory = null;
            ewsUrl = null;
            connectionUri = null;
            activesyncInternalUrl = null;
            activesyncExternalUrl = null;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Given a host name different from the current one, this adopts it as both the DNS name and
     * the display name, clears the old address, and resolves it only if a ping succeeds. If no
     * address results and the flat name is not shared, it resolves the flat name without pinging
     * first. Exceptions are printed and swallowed, and the result is "" rather than null when
     * nothing resolved.
     */
    public String getIPAddressFromDNS(String dnsHostName) {
        try {
            if (dnsHostName != null && this.dnsName != dnsHostName) {
                this.dnsName = dnsHostName;
                this.name = this.dnsName;
                // Cleared so an unreachable new host does not keep the address of the previous
                // one.
                ipAddress = null;
                boolean isReachable = NetworkUtil.execPing(dnsHostName);
                if (isReachable) {
                    ipAddress = InetAddress.getByName(this.dnsName).getHostAddress();
                }
            }
            if (ipAddress == null && !sameFlatName) {
                ipAddress = InetAddress.getByName(flatName).getHostAddress();
                this.name = flatName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ipAddress == null ? "" : ipAddress;
    }

    public void addStorageGroup(StorageGroup strGroup) {
        storageGroup.add(strGroup);
    }

    /**
     * Replaces any earlier value instead of accumulating values.
     */
    public void addRPCVirtualDirectory(Properties prop) {
        rpcVirutalDirectory = prop;
    }

    public void addEWSUrl(Properties prop) {
        ewsUrl = prop;
    }

    public void addConnectionUri(Properties prop) {
        connectionUri = prop;
    }

    /**
     * Keeps only the internal and external host names from the supplied properties.
     */
    public void addActiveSyncUrl(Properties prop) {
        this.activesyncInternalUrl = prop.getProperty("msExchInternalHostName");
        this.activesyncExternalUrl = prop.getProperty("msExchExternalHostName");
    }

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getDN() {
        return dn;
    }

    public String getLegacyExchDN() {
        return legacyExchDN;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getVersion() {
        return version;
    }

    public int getRole() {
        return role;
    }

    public String getMsgTrkLogPath() {
        return msgTrkLogPath;
    }

    public String getIISLogPath() {
        return iisLogPath;
    }

    public String getFailedPath() {
        return failedLogPath;
    }

    public String getDAGDN() {
        return dagDN;
    }

    public String getRoutingGroupDN() {
        return this.routingGroupDN;
    }

    public List<StorageGroup> getStorageGroups() {
        return storageGroup;
    }

    public Properties getRPCHTTPvirtualDirectory() {
        return this.rpcVirutalDirectory;
    }

    public Properties getEWSUrl() {
        return this.ewsUrl;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getFlatName() {
        return flatName;
    }

    public void setFlatName(String flatName) {
        this.flatName = flatName;
    }

    public Properties getConnectionUri() {
        return this.connectionUri;
    }

    public String getActivesyncInternalUrl() {
        return activesyncInternalUrl;
    }

    public String getActivesyncExternalUrl() {
        return activesyncExternalUrl;
    }
}
