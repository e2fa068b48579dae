/*
 * Turns gathered mailbox permission data into lists of storage rows, calling
 * MailboxPermUtil.getPermissionStringList once per access entry. populateMailboxPermission picks
 * the path from dataFrom: "emsexe" parses PowerShell text, "powershell" takes an already parsed
 * list of maps, "Esm" hands a list of Properties to populateMailboxPermissionFor2003Server, and
 * any other value gives null. populateSendAsPermission receives users as SIDs and resolves them
 * through the SID caches of the shared CacheManager and the Domains table.
 * getMailboxPermissionData reads a gathering server's mailboxes into parallel arrays.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.powershell.PowerShellFileParser;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPermissionHandler
{
	/**
	 * Shared by all static methods; only the SID conversion methods read from it.
	 */
	private static CacheManager cm = CacheManager.getInstance();
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public static ArrayList populateMailboxPermission(Object result, Long mailboxId, Long serverId, Long orgId, String dataFrom) throws Exception
	{
		if(dataFrom.equalsIgnoreCase("powershell") || dataFrom.equalsIgnoreCase("emsexe"))
		{
			// Columns pulled out by parsePowerShellString for "emsexe"; for "powershell" the
			// caller's maps must already use these key names.
			String[] keys = {"User", "AccessRights" , "IsInherited", "Deny"};
			
			List<Map<String, String>> permissionList = null; 
			
			if(dataFrom.equalsIgnoreCase("emsexe"))
				permissionList  = PowerShellFileParser.parsePowerShellString(result.toString(), keys);
			
			else
				permissionList = (List<Map<String, String>>)result;
			
			ArrayList dbStringList = new ArrayList(); 
			
			Long isInheritId = 0l;
			Long denyId = 0l;
			
			for(int i = 0; i < permissionList.size(); i++)
			{
				Map permissionMap = permissionList.get(i);

				isInheritId = MailboxPermUtil.getBooleanID((String)permissionMap.get("IsInherited"));
				
				denyId = MailboxPermUtil.getBooleanID((String)permissionMap.get("Deny"));
				
				String user = (String)permissionMap.get("User");
				
				String domain = "-";
				
				int index = user.indexOf("\\");
				
				if(index > 0)
				{
					domain = user.substring(0, index);
					
					user = user.substring(index + 1, user.length());
				}
				
				String rights = (String)permissionMap.get("AccessRights");
				
				// The braces become spaces rather than being removed, so "{FullAccess,
				// ReadPermission}" splits into " FullAccess" and " ReadPermission ", with the
				// spaces left for getPermissionStringList to handle.
				rights = rights.replace('{', ' ');
				
				rights = rights.replace('}', ' ');
			
				String accessRights[] = null;
				
				accessRights = rights.split(",");
				
				dbStringList.addAll(MailboxPermUtil.getPermissionStringList(accessRights, mailboxId, domain, user, isInheritId, denyId, serverId, orgId));
			}
			return dbStringList;   	
		}
		
		else if(dataFrom.equalsIgnoreCase("Esm"))
			return populateMailboxPermissionFor2003Server((ArrayList)result, mailboxId, serverId, orgId, dataFrom);

		else
			return null;
	}

	/**
	 * Each element is a Properties with trustee, isInherit, aceType and permission. The trustee is
	 * split at the backslash like the PowerShell path, but both parts are trimmed, and the rights
	 * are separated by "^" instead of commas.
	 */
	public static ArrayList populateMailboxPermissionFor2003Server(ArrayList result, Long mailboxId, Long serverId, Long orgId, String dataFrom) throws Exception
	{
		Properties props = null;
		String[] accessrights = null;
		String dn = "";
		String domainuserName = "";  
		String domainName = "";
		String userName = "";
		String password = "";
		String gatherStatus = "";
		ArrayList dbStringList = new ArrayList();
	
		Long isInheritID = 0l;
		Long denyID = 0l;
		for(int i=0;i<result.size();i++)
        {
			props = (Properties)result.get(i);
			domainuserName= (String)props.get("trustee");
			int index = domainuserName.indexOf("\\");
			if (index>0)
			{
				domainName = domainuserName.substring(0,index).trim();
				userName = domainuserName.substring(index + 1, domainuserName.length()).trim();
			}
			else 
			{
				domainName = "-";
				userName = domainuserName.trim();
			}
			isInheritID = MailboxPermUtil.getBooleanID((String)props.get("isInherit"));
			// The deny flag comes from aceType through the same boolean mapping as the inherit
			// flag.
			denyID = MailboxPermUtil.getBooleanID((String)props.get("aceType"));
			String temp = (String)props.get("permission");
			accessrights = temp.split("\\^");
			// An empty permission string adds no rows; without this check "".split would yield one
			// blank right.
			if (temp.length()>0) 
			dbStringList.addAll(MailboxPermUtil.getPermissionStringList(accessrights, mailboxId, domainName, userName, isInheritID, denyID, serverId, orgId));
		}
		return dbStringList;
	}
	/**
	 * Every parsed entry is stored with the single right "SendAs"; its User value is a SID that is
	 * turned into a domain and a name before storing.
	 */
	public static ArrayList populateSendAsPermission(String result, Long mailboxId, Long serverId, Long orgId ) throws Exception
	{
		String[] keys = {"User", "IsInherited", "Deny"};
		List<Map<String, String>> permissionList = PowerShellFileParser.parsePowerShellString(result, keys);
		ArrayList dbStringList = new ArrayList();
		Long isInheritId = 0l;
		Long denyId = 0l;
		String[] accessRights = new String[]{"SendAs"};
		for(int j = 0; j < permissionList.size(); j++)
		{
			Map permissionMap = permissionList.get(j);
			isInheritId = MailboxPermUtil.getBooleanID((String)permissionMap.get("IsInherited"));
			denyId = MailboxPermUtil.getBooleanID((String)permissionMap.get("Deny"));
			String user = (String)permissionMap.get("User");
			String domain = convertsIdToDomainName(user);
			// A SID whose domain can't be resolved is stored under domain "-", as the other paths
			// do.
			if(domain == null) {
				domain = "-";
			}
			user = convertsIdToName(user);
			dbStringList.addAll(MailboxPermUtil.getPermissionStringList(accessRights, mailboxId, domain, user, isInheritId, denyId, serverId, orgId));

		}
		return dbStringList;   	
	}

	/**
	 * The DN is escaped by MailboxPermUtil.escapeDN before the lookup; any exception is printed
	 * and null is returned.
	 */
	public static ArrayList getMailBoxRights(String dn, String gc, Properties domainCredentials) throws Exception
	{
		ArrayList list=null;
		try{
			list = DefaultGatheringUtil.GetMailBoxRights(gc,MailboxPermUtil.escapeDN(dn), domainCredentials);
		}catch(Exception e){e.printStackTrace();}
		return list;
	}
	
	/**
	 * Two SIDs are answered directly, "S-1-5-10" as "NT-AUTHORITY" and "S-1-1-0" as "-". Any other
	 * SID is looked up by its lowercase form, first in the user SID cache and then in the group
	 * SID cache, to get a DOMAIN_ID whose Domains row supplies the NetBIOS name. On no matching
	 * row or an exception the result is null.
	 */
	public static String convertsIdToDomainName(String sid) {
		String domainName = null;
		if(sid.equals("S-1-5-10"))
		{
			return "NT-AUTHORITY";
		}
		else if(sid.equals("S-1-1-0"))
		{
			return "-";
		}
		try {
			String domainId = null;
			String temp = null;
			if(cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "DOMAIN_ID") != null)
				domainId = (cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "DOMAIN_ID")).toString();
			else if(cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "DOMAIN_ID") != null)
				domainId = (cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "DOMAIN_ID")).toString();

			// 0: equality comparison
			DataObject dataObj = CommonUtil.getCachedPersistence().get("Domains",new Criteria(Column.getColumn("Domains","DOMAIN_ID"),domainId,0));
			if(dataObj.containsTable("Domains")) {
				Row domainRow = dataObj.getFirstRow("Domains");
				domainName = (String) domainRow.get("DOMAIN_NETBIOS_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainName;
	}

	/**
	 * Same two fixed SIDs map to "SELF" and "Everyone". Otherwise it takes NAME from the user SID
	 * cache, then COMMON_NAME from the group SID cache, and falls back to the SID itself, so an
	 * unknown SID is stored as its raw text.
	 */
	public static String convertsIdToName(String sid) {
		String username = null;
		if(sid.equals("S-1-5-10"))
		{
			return "SELF";
		}
		else if(sid.equals("S-1-1-0"))
		{
			return "Everyone";
		}
		try {
			String temp = null;
			if(cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "NAME") != null)
			{
				username = (cm.getCacheValue("UserSIDCache", sid.toLowerCase(), "NAME")).toString();

			}
			else if(cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "COMMON_NAME") != null)
			{
				username = (cm.getCacheValue("GroupSIDCache", sid.toLowerCase(), "COMMON_NAME")).toString();

			}
			else
			{
				username = sid;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return username;
	}
	
	/**
	 * Returns three arrays of equal length under the keys Mailbox_Email_Array, Mailbox_Id_Array
	 * and Mailbox_Dn_Array, where position i in each refers to the same mailbox row; an empty
	 * table is returned when the server has no mailboxes.
	 */
	public static Hashtable<String, String[]> getMailboxPermissionData(Long gatheringServerID) throws Exception{
		
		logger.log(Level.INFO, Thread.currentThread() + " Mailbox Permission Gathering Task - gatherMailboxPermission Method Begin...");

		Hashtable<String, String[]> mailboxPermissionData = new Hashtable<String, String[]>();
		
		DataObject dataObject = null;
		
		int i = 0;
		
		ArrayList columnList = new ArrayList();
		
		columnList.add("MAILBOX_DN");
		
		columnList.add("MAILBOX_EMAIL");
		
		DataObject mailboxDO = MailboxPermUtil.getMailboxProperties(columnList,gatheringServerID);
		
		int doSize = mailboxDO.size("Mailbox");
		
		if(doSize <= 0 )
			return mailboxPermissionData;

		// The arrays are sized from the Mailbox row count, and the loop below fills one slot per
		// row in iteration order.
		String[] mailboxEmailArray = new String[doSize];
		
		String[] mailboxArray = new String[doSize];
		
		String[] mailboxdnArray = new String[doSize];

		Iterator itr = mailboxDO.getRows("Mailbox");
		
		while (itr.hasNext()) 
		{
			Row row = (Row) itr.next();
			
			mailboxEmailArray[i] = row.get("MAILBOX_EMAIL").toString();
			
			mailboxArray[i] = row.get("MAILBOX_ID")+"" ;
			
			mailboxdnArray[i] = row.get("MAILBOX_DN")+"" ;
			
			i++;
		}
		
		mailboxPermissionData.put("Mailbox_Email_Array",mailboxEmailArray);
		
		mailboxPermissionData.put("Mailbox_Id_Array",mailboxArray);
		
		mailboxPermissionData.put("Mailbox_Dn_Array",mailboxdnArray);
		
		return mailboxPermissionData;
	}
}
