/*
 * Builds one server's record from a map of directory attributes, adds the DNS name and failed-log
 * path stored in the Servers table, and picks an address by pinging the DNS name first and then
 * the flat name. It reads role bits and log paths from the version prefix in serialNumber. After
 * construction, callers attach storage groups and endpoint Properties through the add methods and
 * read values back through the getters. getIPAddressFromDNS can later change dnsName, ipAddress
 * and name on the same object, and none of this state is synchronized.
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

public class Server
{
	private String guid;
	/**
	 * Starts as flatName and becomes dnsName only when that name pings and resolves;
	 * getIPAddressFromDNS may change it again.
	 */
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
	 * A non-null value from the Servers row takes priority over the default that the constructor
	 * picks from the version.
	 */
	private String failedLogPath = null;
	private String routingGroupDN;
	private String dagDN;
	private String dnsName;
	private String flatName;
	
	/**
	 * getStorageGroups returns this same list, so any change a caller makes to it is kept here.
	 */
	private List<StorageGroup> storageGroup = new ArrayList<StorageGroup>();
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * These three Properties stay null until the matching add method stores a caller's map.
	 */
	private Properties rpcVirutalDirectory;
	private Properties ewsUrl;
	private Properties connectionUri;
	
	private String activesyncInternalUrl;
	private String activesyncExternalUrl;
	
	/**
	 * Any exception is printed and passed on, so no partly filled object is returned. For example,
	 * a missing serialNumber or a failed Servers lookup fails the construction.
	 */
	public Server(Properties prop)
	{
		try
        {
			guid = prop.getProperty("objectGUID");
			setFlatName(prop.getProperty("cn"));
			name = flatName;
			canonicalName = prop.getProperty("canonicalName");
			dn = prop.getProperty("distinguishedName");
			legacyExchDN = prop.getProperty("legacyExchangeDN");
			String tempFailedLogPath = null;
			
            // Only one row is read for the flat name, even if several match.
            Criteria criteria = new Criteria(Column.getColumn("Servers", "SERVER_FLAT_NAME"), flatName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("Servers", criteria);
            if(dataObject.size("Servers") > 0)
            {
                Row serverRow = dataObject.getRow("Servers");
                if (serverRow != null)
                {
                    dnsName = (String)serverRow.get("SERVER_DNS_NAME");
                    failedLogPath  = (String)serverRow.get("IIS_FAILED_LOG_PATH");
                }
            }
            
            // A resolution failure here is only printed, so the flat-name attempt below still
            // runs.
            if (dnsName != null)
            {
                boolean isReachable = NetworkUtil.execPing(dnsName);
                if (isReachable)
                {
                    try
                    {
                        ipAddress = InetAddress.getByName(dnsName).getHostAddress();
                        name = dnsName;
                    }
                    catch (Exception e)
                    {
                        ipAddress = null;
                        e.printStackTrace();
                    }
                }
            }
            
            // Runs when there is no DNS name, the ping failed or the lookup threw; if the flat
            // name also fails, ipAddress stays null and name stays flatName.
            if (ipAddress == null)
            {
                boolean isReachable = NetworkUtil.execPing(flatName);
                if (isReachable)
                {
                    try
                    {
                        ipAddress = InetAddress.getByName(flatName).getHostAddress();
                        name = flatName;
                    }
                    catch (Exception e)
                    {
                        ipAddress = null;
                        e.printStackTrace();
                    }
                }
                
            }
			// The prefix picks the branch: "8." and "14." share one, "15." has its own, and any
			// other value falls to the last branch.
			version = prop.getProperty("serialNumber");
			if(version.startsWith("8.") || version.startsWith("14."))
			{
				// A missing or non-numeric attribute throws here, and the outer catch passes it on.
				role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim());
				// Each mask is tested separately, so role 0x24 passes both this check and the 0x4
				// check below and sets both kinds of path.
				if((role & 0x20) == 0x20)
					msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
				if((role & 0x4) == 0x4)
				{
                    // "8." gets the system32 paths and "14." gets the inetpub paths.
                    if (version.startsWith("8."))
                    {
                        iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1");
                        tempFailedLogPath = new String("C:\\WINDOWS\\system32\\FailedReqLogFiles\\W3SVC1");
                    }
                    else
                    {
                        iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");
                        tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
                    }
				}
			}else if(version.startsWith("15."))
			{
				role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim());
				// Every bit of the mask must be set: role 0x36 passes, but role 0x20 gives 0x20 &
				// 0x36 = 0x20 and sets nothing.
				if((role & 0x36) == 0x36)
					msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
				// Both bits are needed: 0x4000 alone gives 0x4000, not 0x4001, and leaves both
				// paths null.
				if((role & 0x4001) == 0x4001)
				{
					iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");
					tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
				}
			}
			else
			{
			    // When serverRole is absent, role stays 0 and the case is only logged.
			    if(prop.getProperty("serverRole") != null){
			    	role = Integer.parseInt(prop.getProperty("serverRole").trim());
			    }else {
			    	logger.log(Level.CONFIG, Thread.currentThread() + "server role is empty for the props : "+prop);
			    }
				// In this branch the paths are set whatever the role is.
				msgTrkLogPath = prop.getProperty("msExchDataPath");
				iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1");
				tempFailedLogPath = new String("C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1");
			}
			
			// If failed log path is modified then use that value, else use tempFailedLogPath
			if(failedLogPath == null){
				failedLogPath =  tempFailedLogPath;
			}
			
			dagDN = prop.getProperty("msExchMDBAvailabilityGroupLink");
			routingGroupDN = prop.getProperty("msExchHomeRoutingGroup");
			// Endpoint data starts empty and is filled later by the add methods.
			rpcVirutalDirectory = null;
			ewsUrl = null;
			connectionUri = null;
			activesyncInternalUrl = null;
			activesyncExternalUrl = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * If given a name that differs from dnsName by reference (!=), it stores that name and, if the
	 * name pings, resolves it. If ipAddress is still null after that, it resolves flatName without
	 * pinging. When the new name doesn't ping, an address set earlier is kept. Exceptions are
	 * printed, and the current ipAddress is returned, which may be null.
	 */
	public String getIPAddressFromDNS(String dnsHostName){
				
		try
        {
			if((dnsHostName != null) && (dnsName != dnsHostName)){
				dnsName = dnsHostName;
				
		        boolean isReachable = NetworkUtil.execPing(dnsHostName);
		        if (isReachable)
		        {
		        	ipAddress = InetAddress.getByName(dnsName).getHostAddress();
		            name = dnsName;
		        }
			}
			if (ipAddress == null){
		    	ipAddress = InetAddress.getByName(flatName).getHostAddress();
		        name = flatName;
		    }         
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
		return ipAddress;
	}
	
	public void addStorageGroup(StorageGroup strGroup)
	{
		storageGroup.add(strGroup);
	}
	
	public void addRPCVirtualDirectory(Properties prop)
	{
		rpcVirutalDirectory = prop;
	}
	
	public void addEWSUrl(Properties prop)
	{
		ewsUrl = prop;
	}
	
	public void addConnectionUri(Properties prop)
	{
		connectionUri = prop;
	}
	
	/**
	 * Only the two host-name values are taken from prop; the map itself is not kept.
	 */
	public void addActiveSyncUrl(Properties prop)
	{
		activesyncInternalUrl = prop.getProperty("msExchInternalHostName");
		activesyncExternalUrl = prop.getProperty("msExchExternalHostName");
	}
	
	public String getGuid()
	{
		return guid;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getCanonicalName()
	{
		return canonicalName;
	}
	
	public String getDN()
	{
		return dn;
	}
	
	public String getLegacyExchDN()
	{
		return legacyExchDN;
	}
	
	public String getIPAddress()
	{
		return ipAddress;
	}
	
	public String getVersion()
	{
		return version;
	}
	
	public int getRole()
	{
		return role;
	}

	public String getMsgTrkLogPath() 
	{
		return msgTrkLogPath;
	}

	public String getIISLogPath() 
	{
		return iisLogPath;
	}
	
	public String getFailedPath() 
	{
		return failedLogPath;
	}

	public String getDAGDN() 
	{
		return dagDN;
	}
	
	public String getRoutingGroupDN()
	{
		return routingGroupDN;
	}
	
	public List<StorageGroup> getStorageGroups()
	{
		return storageGroup;
	}
	
	public Properties getRPCHTTPvirtualDirectory()
	{
		return rpcVirutalDirectory;
	}
	
	public Properties getEWSUrl()
	{
		return ewsUrl;
	}

	/**
	 * @return the dnsName
	 */
	public String getDnsName() {
		return dnsName;
	}

	/**
	 * @param dnsName the dnsName to set
	 */
	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * @return the flatName
	 */
	public String getFlatName() {
		return flatName;
	}

	/**
	 * @param flatName the flatName to set
	 */
	public void setFlatName(String flatName) {
		this.flatName = flatName;
	}

	public Properties getConnectionUri() 
	{
		return connectionUri;
	}
	
	public String getActivesyncInternalUrl()
	{
		return activesyncInternalUrl;
	}

	public String getActivesyncExternalUrl()	
	{
		return activesyncExternalUrl;
	}
}
