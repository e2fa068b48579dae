/*
 * Holds one server's directory attributes from a Properties map, resolving its name to an IP
 * address and choosing the role and log-path attributes by the version string. Versions starting
 * with "8." or "14." take the role from msExchCurrentServerRoles and fill each log path only when
 * the matching role bit is set. Any other version takes serverRole, msExchDataPath and a fixed IIS
 * path. StorageGroup objects are attached afterwards through addStorageGroup and returned as the
 * live list.
 */
package com.calvodex.erp.server.gathering;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** This is a bean class for storing the server objects. This object contains all the properties of a server.
 * 
*/
public class Server 
{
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
	private String routingGroupDN;
	
	private String dagDN;
	
	private List<StorageGroup> storageGroup = new ArrayList<StorageGroup>();
	
	public Server(Properties prop)
	{
		guid = prop.getProperty("objectGUID");
		name = prop.getProperty("cn");
		canonicalName = prop.getProperty("canonicalName");
		dn = prop.getProperty("distinguishedName");
		legacyExchDN = prop.getProperty("legacyExchangeDN");
		
		try
		{
			// Looks up cn through the platform resolver. On failure the stack trace is printed,
			// ipAddress stays null and construction continues.
			ipAddress = InetAddress.getByName(name).getHostAddress();
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}

		// serialNumber must be present, since its prefix picks the branch below.
		version = prop.getProperty("serialNumber");
		
		if(version.startsWith("8.") || version.startsWith("14."))
		 {
			// The role text is trimmed before parsing. For example, role 36 has both bits 32 and 4
			// set, so the tracking path is read and the IIS path is set, while role 2 leaves both
			// null.
			role = Integer.parseInt(prop.getProperty("msExchCurrentServerRoles").trim()); 
			if((role & 32) == 32) //Check for Hub Transport Role
				msgTrkLogPath = prop.getProperty("msExchTransportMessageTrackingPath");
			if((role & 4) == 4)	//Check for Client Access Role
			  {
				if(version.startsWith("8.")) 
					iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1"); 	//Specifying the default IIS log path
				else
					iisLogPath = new String("C:\\inetpub\\logs\\LogFiles\\W3SVC1");	//Specifying the default IIS log path
			  }
		 }
		else
		 {
			role = Integer.parseInt(prop.getProperty("serverRole").trim());
			msgTrkLogPath = prop.getProperty("msExchDataPath");	
			iisLogPath = new String("C:\\WINDOWS\\system32\\LogFiles\\W3SVC1");	//Specifying the default IIS log path
		 }
		 
		dagDN = prop.getProperty("msExchMDBAvailabilityGroupLink");
		
		routingGroupDN = prop.getProperty("msExchHomeRoutingGroup");
	}

	
	public void addStorageGroup(StorageGroup strGroup)
	 {
		storageGroup.add(strGroup);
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
}
