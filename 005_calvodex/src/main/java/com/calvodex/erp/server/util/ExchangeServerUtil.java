/*
 * Looks up and filters rows of the Servers table, along with Mailbox, Domains and PrivateStores,
 * through the persistence layer reached from CommonUtil, answering questions about one server or
 * about all servers of an organization. Some methods query the database directly, others go
 * through cached persistence, and several filter in memory the whole Servers DataObject returned
 * by getServerDataObject. Role checks in getServers, isHubOrCasServer and the Long overload all
 * end in isServerRoleInstalled(Integer, ServerRoles, String), which reads the SERVER_ROLE flag
 * according to the SERVER_VERSION prefix. Every method catches its own exceptions, prints the
 * stack trace and returns a default, so a failure reaches callers only as that default value.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds only static methods and no fields, so no instance or call order is needed; callers must
 * treat each method's fallback value (0L, "", "-1", -1, false, true, null or an empty collection)
 * as "not found or failed".
 */
public class ExchangeServerUtil 
{   public enum ServerRoles {Mailbox,CAS,HUB,EDGE,UM};  //NO I18N
	/**
	 * Returns the ORG_ID of the server row with this SERVER_ID, read through cached persistence;
	 * 0L when no row matches or the lookup throws, and null if the row's ORG_ID is null.
	 */
	public static Long getOrgID(Long serverID){
		Long retVal = 0L;
		try {
			EmpUtil.log(Level.FINE,"getOrgID method begins...");
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);
			DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers",serverIDCri);
			Row serverRow = serverDO.getFirstRow("Servers"); //NO I18N
			if(serverRow!=null){
				retVal = (Long)serverRow.get("ORG_ID"); //NO I18N
			}
			EmpUtil.log(Level.FINE,"getOrgID method ends...");			
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;		
	}
	
	/**
	 * Returns true only when the org has no Servers row meeting the criterion that compares
	 * OS_VERSION with null; any row found, or any failure, gives false. This uses uncached
	 * persistence.
	 */
	public static boolean isOSVersionUpdated(Long orgID){
		boolean retVal = false;
		try {
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);
			Criteria osVersionCri = new Criteria(Column.getColumn("Servers", "OS_VERSION"), null, 0);
			DataObject dao = CommonUtil.getPersistence().get("Servers", serverIDCri.and(osVersionCri));
			if(dao.isEmpty()){
				retVal=true;
			}
			EmpUtil.log(Level.INFO,"isOSVersionUpdated "+retVal);
		} catch (Exception ex) {
			ex.printStackTrace();			
		}		
		return retVal;
	}
	/**
	 * Reads the rows for this SERVER_ID and tests each for the CAS or HUB role through
	 * isServerRoleInstalled; the flag is reassigned per row, so the result reflects the last row
	 * read, and is false when nothing matches or a read throws.
	 */
	public static boolean isHubOrCasServer(Long serverId)
	{
		 boolean isHubOrCas = false;
		 try
		 {
			 Persistence per=CommonUtil.getPersistence();
			 Criteria c =null;
			 c= new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
			 DataObject dataObject = per.get("Servers", c); //NO I18N
			 Iterator<Row> it = dataObject.getRows("Servers");
			 while(it.hasNext())
			 {
				 Row r = it.next();
				 Integer serverRole = (Integer) r.get("SERVER_ROLE"); //NO I18N
				 String serverVersion = (String) r.get("SERVER_VERSION"); //NO I18N
				 isHubOrCas = isServerRoleInstalled(serverRole, ServerRoles.CAS, serverVersion) || 
				 			  isServerRoleInstalled(serverRole, ServerRoles.HUB, serverVersion);
			}
		 }
		 catch(Exception e)
		 {
		     e.printStackTrace();
		 }
		 return isHubOrCas;
	}
	
		/**
		 * Same lookup as isHubOrCasServer, but tests the single given role; e.g. role HUB on a row
		 * with SERVER_ROLE 0x20 and version "14.1" returns true. An empty result or a failure
		 * returns false.
		 */
		public static boolean isServerRoleInstalled(Long serverId,ServerRoles role)
	{
		 boolean isrole = false;
		 try
		 {
			 Persistence per=CommonUtil.getPersistence();
			 Criteria c =null;
			 c= new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
			 DataObject dataObject = per.get("Servers", c); //NO I18N
			 Iterator<Row> it = dataObject.getRows("Servers");
			 while(it.hasNext())
			 {
				 Row r = it.next();
				 Integer serverRole = (Integer) r.get("SERVER_ROLE"); //NO I18N
				 String serverVersion = (String) r.get("SERVER_VERSION"); //NO I18N
				 isrole = isServerRoleInstalled(serverRole, role, serverVersion);
			}
		 }
		 catch(Exception e)
		 {
		     e.printStackTrace();
		 }
		 return isrole;
	}
	
	/**
	 * Reads roleFlag by the version prefix: "8." and "14." test single bits, "15." tests multi-bit
	 * masks, and "6." compares exact values for Mailbox and CAS. A version matching none of the
	 * prefixes, or a role with no case, returns false. A null serverVersion or null roleFlag
	 * throws inside the try and also ends in false.
	 */
	public static boolean isServerRoleInstalled(Integer roleFlag, ServerRoles serverRole,String serverVersion){		
		boolean retVal = false;
		try {
			EmpUtil.log(Level.FINE,"isServerRoleInstalled method roleFlag::"+roleFlag); //NO I18N
			EmpUtil.log(Level.FINE,"isServerRoleInstalled method serverRole::"+serverRole.toString()); //NO I18N
			EmpUtil.log(Level.FINE,"isServerRoleInstalled method serverVersion::"+serverVersion); //NO I18N
			// A bit test passes only if every bit of the mask is set: roleFlag 0x26 & 0x20 = 0x20,
			// so HUB is true, and 0x26 & 0x4 = 0x4 makes CAS true as well.
			if(serverVersion.startsWith("8.") || serverVersion.startsWith("14.")){    //NO I18N
				switch(serverRole){
					case Mailbox:
						if ((roleFlag& 0x2) == 0x2){
							retVal = true;
						}
						break;
					case CAS:
						if ((roleFlag& 0x4) == 0x4){
							retVal = true;
						}
						break;
					case HUB:
						if ((roleFlag& 0x20) == 0x20){
							retVal = true;
						}
						break;
				}
			}else if(serverVersion.startsWith("15.")){  //NO I18N
				switch(serverRole){
				case Mailbox:
					if ((roleFlag& 0x36) == 0x36){
						retVal = true;
					}
					break;
				case CAS:
					if ((roleFlag& 0x4001) == 0x4001){
						retVal = true;
					}
					break;
				case HUB:
					if ((roleFlag& 0x36) == 0x36){
						retVal = true;
					}
					break;
				}
			}
			else if(serverVersion.startsWith("6.")){
				switch (serverRole) {
				case Mailbox:
					if(roleFlag == 0){
						retVal = true;
					}
					break;
				case CAS:
					if(roleFlag == 1 || roleFlag == 0){
						retVal = true;
					}
					break;
				case HUB:
					if ((roleFlag& 0x36) == 0x36){
						retVal = true;
					}
					break;
				}
			}
			EmpUtil.log(Level.FINE,"isServerRoleInstalled method ends::"+retVal); //NO I18N
		}catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;		
	}
	
	/**
	 * Returns SERVER_ID (as a string) mapped to SERVER_NAME for the org's non-deleted, "Managed"
	 * servers that pass the role test below. Passing "allVersions" in any letter case skips the
	 * version criterion; otherwise serverVersion feeds a SERVER_VERSION criterion with comparator
	 * 10. A null serverVersion throws before the query and yields an empty map.
	 */
	public static Map<String,String> getMailboxServers(Long orgID,String serverVersion){
		Map<String,String> retVal = new HashMap<String,String>();
		try {
			EmpUtil.log(Level.FINE,"getExchangeServers method begins...");  //NO I18N
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn(null, "*"));  //NO I18N
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);  //NO I18N
			if(!serverVersion.equalsIgnoreCase("allVersions")){
				crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, 10));	
			} 
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));			
			sqServer.setCriteria(crit);
			Iterator<Row> serverRowIt = CommonUtil.getPersistence().get(sqServer).getRows("Servers");  //NO I18N
			while(serverRowIt.hasNext()){
				Row serverRow = serverRowIt.next();
				Object serverId = serverRow.get("SERVER_ID");  //NO I18N
				String serverName = (String)serverRow.get("SERVER_NAME");  //NO I18N
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE"); //NO I18N
				// The Mailbox role is judged here directly, without the version rules of
				// isServerRoleInstalled: a flag of 0 or 1 always qualifies, and other values need
				// bit 0x2; e.g. 0x6 qualifies, 0x4 does not. A null SERVER_ROLE throws on unboxing
				// and ends the loop, leaving the entries added so far.
				if(serverRole == 0 || serverRole == 1 || (serverRole& 0x2) == 0x2){
					retVal.put(serverId.toString(), serverName);
				}
			}
			EmpUtil.log(Level.FINE,"getExchangeServers method ends...");  //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;		
	}
	
	/**
	 * Reads SERVER_VERSION for this SERVER_ID with uncached persistence, unlike getServerName and
	 * getServerDN; returns "" when no row matches or the read fails, or null if the column is
	 * null.
	 */
	public static String getServerVersion(Long serverID){
		String retVal = ""; //NO I18N
		try {
			EmpUtil.log(Level.FINE,"getServerVersion method begins..."); //NO I18N
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);  //NO I18N
			DataObject serverDO = CommonUtil.getPersistence().get("Servers",serverIDCri);  //NO I18N
			Row serverRow = serverDO.getFirstRow("Servers");  //NO I18N
			if(serverRow!=null){
				retVal = (String)serverRow.get("SERVER_VERSION"); //NO I18N
			}
			EmpUtil.log(Level.FINE,"getServerVersion method ends..."); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Maps the version prefix of each non-deleted, "Managed" server of the org to a year label,
	 * keeping each label once in the set; e.g. rows "14.3" and "14.2" add only "2010". Prefixes
	 * outside the four listed add nothing. A null SERVER_VERSION throws and stops the loop,
	 * returning the labels gathered so far.
	 */
	public static HashSet<String> getAvailableServerVersions(Long orgId) {
		HashSet<String> availableServerVersions = new HashSet<String>();
		try{
			Criteria orgIdCriteria 		= 	new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);		//NO I18N
			orgIdCriteria 				= 	orgIdCriteria.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0)); //NO I18N
			orgIdCriteria 				= 	orgIdCriteria.and(new Criteria(Column.getColumn("Servers", "STATUS"),"Managed", 0)); //NO I18N
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("Servers",orgIdCriteria);		//NO I18N 
			Iterator<Row> serverRows = taskCollectedTimeDO.getRows("Servers");
			while(serverRows.hasNext()){				
				Row serverRow 			= serverRows.next();
				String serverVersion 	= (String)serverRow.get("SERVER_VERSION");	    //NO I18N
				if(serverVersion.startsWith("15.")){    //NO I18N
					availableServerVersions.add("2013");   //NO I18N
				}
				else if(serverVersion.startsWith("14.")){    //NO I18N
					availableServerVersions.add("2010");   //NO I18N
				}
				else if(serverVersion.startsWith("8.")){    //NO I18N
					availableServerVersions.add("2007");   //NO I18N
				}
				else if(serverVersion.startsWith("6.")){    //NO I18N
					availableServerVersions.add("2003");   //NO I18N
				}
			}		
		}catch(Exception e){
			e.printStackTrace();		
		}
		return availableServerVersions;
	}
		
	/**
	 * Finds the version of the server holding a mailbox. It joins Mailbox to Domains on DOMAIN_ID,
	 * filters by domain NetBIOS name and SAM account name with comparator 2 and by org, then reads
	 * SERVER_VERSION of the first mailbox row's server in a second query. Returns "-1" when no
	 * mailbox matches, and also when the server row is absent, since the null row throws before
	 * serverVersion is assigned.
	 */
	public static String getServerVersion(String userName, String domainName,Long orgId){
		String serverVersion = "-1";
		try {
			SelectQuery  sq = new SelectQueryImpl(Table.getTable("Mailbox")); //NO I18N
			sq.addSelectColumn(Column.getColumn(null, "*")); //NO I18N
			Criteria criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"),domainName, 2, false); //NO I18N
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"),userName, 2, false));
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"),orgId, 0));
			Criteria JoinCriteria = new Criteria(Column.getColumn("Mailbox","DOMAIN_ID"),Column.getColumn("Domains", "DOMAIN_ID"),0,false);
			sq.addJoin(new Join("Mailbox","Domains",JoinCriteria,2)); //NO I18N
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row  row =null;
			if(dataObject.getRows("Mailbox").hasNext()) //NO I18N
			{
				row = dataObject.getFirstRow("Mailbox"); //NO I18N
				Long serverId = (Long)row.get("SERVER_ID");//NO I18N
				dataObject =CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId, 0)); //NO I18N
				row = dataObject.getFirstRow("Servers"); //NO I18N
				serverVersion = (String) row.get("SERVER_VERSION"); //NO I18N
			}
		}catch(Exception e){
			e.printStackTrace();	
		}
		return serverVersion;
	}

	/**
	 * Returns SERVER_ROLE for this server, or -1 when no row exists (the null row throws on get)
	 * or the read fails; a null column yields null.
	 */
	public static Integer getServerRole(Long serverId)
	{
		Integer serverRole = -1;
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverId, 0));
			Row row = dataObject.getFirstRow("Servers");
		    serverRole = (Integer) row.get("SERVER_ROLE");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return serverRole;
	}
	
	/**
	 * Same lookup pattern as getOrgID but returns SERVER_NAME, defaulting to "".
	 */
	public static String getServerName(Long serverID){
		String retVal = ""; //NO I18N
		try {
			EmpUtil.log(Level.FINE,"getServerName method begins..."); //NO I18N
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);  //NO I18N
			DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers",serverIDCri);  //NO I18N
			Row serverRow = serverDO.getFirstRow("Servers");  //NO I18N
			if(serverRow!=null){
				retVal = (String)serverRow.get("SERVER_NAME");  //NO I18N
			}
			EmpUtil.log(Level.FINE,"getServerName method ends..."); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Reverse of getServerName: finds the server by SERVER_NAME through cached persistence, using
	 * the four-argument Criteria form with false, and returns its SERVER_ID or 0L. If several rows
	 * share the name, the first row returned wins.
	 */
	public static Long getServerID(String serverName){
		Long retVal = 0L;
		try {
			EmpUtil.log(Level.FINE,"getServerID method begins...");  //NO I18N
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_NAME"), serverName, 0,false);  //NO I18N
			DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers",serverIDCri);  //NO I18N
			Row serverRow = serverDO.getFirstRow("Servers");  //NO I18N
			if(serverRow!=null){
				retVal = (Long)serverRow.get("SERVER_ID");  //NO I18N
			}
			EmpUtil.log(Level.FINE,"getServerID method ends...");   //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}

	/**
	 * Returns the SERVER_LEGACY_EXCH_DN column, not SERVER_DN, for the server, defaulting to "".
	 */
	public static String getServerDN(Long serverID){
		String retVal = ""; //NO I18N
		try {
			EmpUtil.log(Level.FINE,"getServerDN method begins..."); //NO I18N
			Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);  //NO I18N
			DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers",serverIDCri);  //NO I18N
			Row serverRow = serverDO.getFirstRow("Servers");  //NO I18N
			if(serverRow!=null){
				retVal = (String)serverRow.get("SERVER_LEGACY_EXCH_DN");  //NO I18N
			}
			EmpUtil.log(Level.FINE,"getServerDN method ends..."); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Maps each SERVER_ID to its version parsed as a Float, for servers of the org that are
	 * non-deleted, "Managed" and admin-enabled, match inputCri, and hold the Mailbox role by
	 * isServerRoleInstalled. The map is then passed to CommonUtil.sortByComparator, and that
	 * method's result is returned.
	 */
	public static Map<Long,Float> getServers(Criteria inputCri,Long orgID){
		Map<Long,Float> retVal = new HashMap<Long,Float>();
		try {
			EmpUtil.log(Level.FINE,"getServers method begins..."); //NO I18N
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "STATUS")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION")); //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));   //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));   //NO I18N
			sqServer.addSortColumn(new SortColumn(Column.getColumn("Servers", "SERVER_VERSION"), true));//NO I18N
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0); //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0)); //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0)); //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0)); //NO I18N
			// inputCri is ANDed after the fixed conditions, so it can only narrow them further.
			crit = crit.and(inputCri);
			sqServer.setCriteria(crit);
			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			Iterator iterator = serverDO.getRows("Servers"); //NO I18N
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				Long serverId = (Long) row.get("SERVER_ID"); //NO I18N
				String serverVersion = (String)row.get("SERVER_VERSION"); //NO I18N
				boolean flag = ExchangeServerUtil.isServerRoleInstalled((Integer) row.get("SERVER_ROLE"),ExchangeServerUtil.ServerRoles.Mailbox, (String) row.get("SERVER_VERSION")); //NO I18N
				if(flag){
					// Float.parseFloat needs a plain decimal string: "14.3" gives 14.3f, while a
					// value with a second dot throws, which stops the loop and returns the servers
					// mapped so far.
					retVal.put(serverId,Float.parseFloat(serverVersion));
				}
			}			
			EmpUtil.log(Level.FINE,"getServers2k3To2k10 method ends..."); //NO I18N
		}catch (Exception ex) {
			ex.printStackTrace();			
		}
		return CommonUtil.sortByComparator(retVal);
	}
	
	/**
	 * Returns false as soon as the org has any non-deleted server row matching serverVersion under
	 * comparator 3, and true otherwise; a failed query also leaves true, so callers cannot tell a
	 * failure from a unique result.
	 */
	public static boolean isUniqueServers(Long orgID,String serverVersion){
		boolean retVal = true;
		try {
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isUniqueServers begins..."+orgID); //NO I18N
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));  //NO I18N
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, 3));  //NO I18N
			sqServer.setCriteria(crit);
			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			if(!serverDO.isEmpty()){
				retVal =false;
			}							
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isUniqueServers ends... "+retVal); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Counterpart of isUniqueServers using comparator 10 on SERVER_VERSION: true when at least one
	 * non-deleted server of the org matches, false when none does or the query fails. Neither
	 * method filters on STATUS.
	 */
	public static boolean isServerVersionExist(Long orgID,String serverVersion){
		boolean retVal = false;
		try {
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isServerVersionExist begins..."); //NO I18N
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));  //NO I18N
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, 10));  //NO I18N
			sqServer.setCriteria(crit);
			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			if(!serverDO.isEmpty()){
				retVal =true;
			}							
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isServerVersionExist ends... "+retVal); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Returns the whole PrivateStores table through cached persistence by passing a null Criteria,
	 * or null if the read throws.
	 */
	public static DataObject getPrivatestoretable(){
		DataObject dataDO = null;
		try {		
			dataDO  = CommonUtil.getCachedPersistence().get("PrivateStores", (Criteria)null); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dataDO;
	}
	
	/**
	 * Looks the version up in the cached Servers DataObject instead of querying; the ORG_ID
	 * condition is added only for a non-null orgID, so a null org matches the name across all
	 * orgs. A null version value or a failure returns "".
	 */
	public static String getServerVersion(String serverName, Long orgID){
		String retVal = ""; //NO I18N
		try {
			EmpUtil.log(Level.FINE,"getServerVersion method begins..."); //NO I18N
			Criteria serverNameCri = new Criteria(Column.getColumn("Servers", "SERVER_NAME"), serverName, 0);  //NO I18N
			if(orgID!=null){
				serverNameCri = serverNameCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0));  //NO I18N
			}
			Object serverVersion = ExchangeServerUtil.getServerDataObject().getValue("Servers","SERVER_VERSION",serverNameCri); //NO I18N
			if(serverVersion!=null){
				retVal = serverVersion.toString(); 
			}
			EmpUtil.log(Level.FINE,"getServerVersion method ends..."); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Loads the whole Servers table through cached persistence; getServerVersion(String, Long),
	 * getServerIds, getServerLogGatheringInfo and isManaged filter this object in memory. Returns
	 * null on failure; getServerIds checks for that, while the others hit an exception and fall
	 * back to their own defaults.
	 */
	public static DataObject getServerDataObject(){
		DataObject serverDataObject = null;
		try {		
			serverDataObject  = CommonUtil.getCachedPersistence().get("Servers", (Criteria)null); //NO I18N
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return serverDataObject;
	}
	
	/**
	 * Builds a map from SERVER_ID to SERVER_NAME and the version as a Float, for the org's
	 * non-deleted, "Managed", admin-enabled servers whose version is at least 14.0. The sort flag
	 * is false here while getServers passes true, and the LinkedHashMap keeps the order in which
	 * rows come back from the DataObject.
	 */
	public static LinkedHashMap<Long,HashMap> getPsServers(Long orgID){
		LinkedHashMap<Long,HashMap> retVal = new LinkedHashMap<Long,HashMap>();
		try {
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "STATUS"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));  //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));   //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "EWS_URL"));   //NO I18N
			sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));   //NO I18N
			sqServer.addSortColumn(new SortColumn(Column.getColumn("Servers", "SERVER_VERSION"), false));//NO I18N
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));  //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));  //NO I18N
			sqServer.setCriteria(crit);
			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);			
			Iterator iterator = serverDO.getRows("Servers");   //NO I18N
			while(iterator.hasNext()){
				Row row = (Row)iterator.next();
				String serverVersion = (String)row.get("SERVER_VERSION");  //NO I18N
				// e.g. "8.3" parses to 8.3 and is skipped, while "15.0" parses to 15.0 and is
				// kept; a null or unparsable version throws and returns the map built so far.
				Float version = Float.parseFloat(serverVersion);
				if(version >= 14.0){					
					HashMap<String,Object> serverMap = new HashMap<String,Object>();
					serverMap.put("SERVER_NAME", row.get("SERVER_NAME"));  //NO I18N
					serverMap.put("SERVER_VERSION", version);  //NO I18N
					retVal.put((Long) row.get("SERVER_ID"), serverMap);  //NO I18N
				}
			}						
		} catch (Exception ex) {
			ex.printStackTrace();			
		}
		return retVal;
	}
	
	/**
	 * Lists SERVER_IDs of non-deleted, admin-enabled servers of the org from the cached Servers
	 * DataObject; unlike isManaged it does not check STATUS. A null DataObject gives an empty
	 * list.
	 */
	public static ArrayList<Long> getServerIds(Long orgId){
		ArrayList<Long> serverIdList=new ArrayList<Long>();
		try {
			Criteria serverCri = new Criteria(Column.getColumn("Servers","DELETED"),false,0);  //NO I18N
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));  //NO I18N
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));  //NO I18N
			DataObject server = ExchangeServerUtil.getServerDataObject();			
			if(server!=null){
				Iterator<Row> serversIterator = server.getRows("Servers",serverCri);     //NO I18N 
				while(serversIterator.hasNext()){
					Row  serverRow =serversIterator.next();
					Long serverId = (Long)serverRow.get("SERVER_ID");  //NO I18N
					serverIdList.add(serverId);
				}			
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return serverIdList;
	}

	/**
	 * Returns a map whose keys double as Servers column names, preset to "" (false for
	 * HAS_PUBLIC_FOLDER, null for ORG_ID), so callers get every key even when the server is
	 * missing or the read fails.
	 */
	public static HashMap getServerLogGatheringInfo(Long serverID) {
		HashMap columnValueTable = new HashMap();
		try {
			columnValueTable.put("SERVER_ID", "");
			columnValueTable.put("SERVER_LEGACY_EXCH_DN", "");
			columnValueTable.put("SERVER_NAME", "");
			columnValueTable.put("SERVER_VERSION", "");
			columnValueTable.put("UPDATED_MSG_LOG_PATH", "");
			columnValueTable.put("UPDATED_IIS_LOG_PATH", "");
			columnValueTable.put("SERVER_DN", "");
			columnValueTable.put("HAS_PUBLIC_FOLDER", false);
			columnValueTable.put("STATUS", "");
			columnValueTable.put("ORG_ID", null);
			Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID,
					0);
			Iterator<Row> serversRows = ((DataObject) getServerDataObject()).getRows("Servers", criteria1);
			if (serversRows.hasNext()) {
				Row row = serversRows.next();
				// With a matching row, every key is overwritten with that row's column value,
				// including null; only existing keys are replaced, so changing values while
				// walking the key set leaves the map's structure unchanged.
				Iterator columns = columnValueTable.keySet().iterator();
				while (columns.hasNext()) {
					String column = (String) columns.next();
					columnValueTable.put(column, row.get(column));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return columnValueTable;
	}

	/**
	 * True only when the cached Servers DataObject holds a row for this id that is non-deleted,
	 * admin-enabled and "Managed"; a null DataObject throws and gives false.
	 */
	public static boolean isManaged(Long serverID) {
		boolean retval = false;
		try {
			DataObject serverDataObject = getServerDataObject();
			Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);//NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));//NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));//NO I18N
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));//NO I18N
			Row r = serverDataObject.getRow("Servers", crit);//NO I18N
			if(r!=null){
				retval = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
	/**
	 * Returns the SERVER_ID of the non-deleted private store with this id, read through cached
	 * persistence, or 0L when there is none or the query fails.
	 */
	public static Long getSrvIdUsingPrivateStoreId(Long privateStroeID)
	{
		Long retval = 0L;
		try
		{
			SelectQuery sqprivateStroe = new SelectQueryImpl(Table.getTable("PrivateStores"));    //NO I18N
			sqprivateStroe.addSelectColumn(Column.getColumn("PrivateStores","SERVER_ID"));    //NO I18N
			sqprivateStroe.addSelectColumn(Column.getColumn("PrivateStores","PRIVATE_STORE_ID")); //NO I18N
			Criteria c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), privateStroeID, 0);//NO I18N
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));//NO I18N
			sqprivateStroe.setCriteria(c);
			DataObject dao =CommonUtil.getCachedPersistence().get(sqprivateStroe);
			Row r = dao.getRow("PrivateStores");//NO I18N
			if(r!=null)
			{
				retval =(Long) r.get("SERVER_ID"); //NO I18N
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Reads PRIVATE_STORE_COUNT for the server through cached persistence, considering only a
	 * non-deleted, admin-enabled row.
	 */
	public static boolean hasPrivateStores(Long serverID)
	{
		boolean retval = true;
		try
		{
			SelectQuery sqServers = new SelectQueryImpl(Table.getTable("Servers"));    //NO I18N
			sqServers.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));    //NO I18N
			sqServers.addSelectColumn(Column.getColumn("Servers","PRIVATE_STORE_COUNT"));    //NO I18N
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);//NO I18N
			c = c.and (new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));//NO I18N
			c= c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));//NO I18N
			sqServers.setCriteria(c);
			DataObject dao =CommonUtil.getCachedPersistence().get(sqServers);
			Row r = dao.getRow("Servers");//NO I18N
			// A missing, deleted or disabled server, or a null or zero PRIVATE_STORE_COUNT, gives
			// false; any failure leaves true.
			if(r==null || r.get("PRIVATE_STORE_COUNT")==null || ((Number) r.get("PRIVATE_STORE_COUNT")).longValue()==0)
			{
				retval =false; 
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
}
