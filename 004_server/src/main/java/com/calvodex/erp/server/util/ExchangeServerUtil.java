/*
 * Reads and interprets rows of the Servers table (plus the Mailbox, Domains, PrivateStores and
 * ORGANIZATIONS tables) to answer questions about servers: their organisation, name, version, role
 * and managed state. Single-row lookups use one of two persistence handles, a cached one or a
 * direct one. Several methods scan the whole cached Servers data object from getServerDataObject
 * and filter it in memory. Role checks all go through the four-argument isServerRoleInstalled,
 * which reads a role bit mask differently for each version prefix. Nearly every method catches all
 * exceptions, prints the stack trace and returns its default value, so a failure looks the same to
 * callers as "not found".
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.migration.MigrationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Stateless static helpers; no method depends on another having been called first, and apart from
 * updateEWSUrlIfNotExists none of them throws to the caller.
 */
public class ExchangeServerUtil
{
	/**
	 * Role names tested by isServerRoleInstalled; only Mailbox, CAS and HUB have a case there, so
	 * EDGE and UM always give false.
	 */
	public static enum ServerRoles{

		Mailbox, CAS, HUB, EDGE, UM
	}
	/**
	 * Returns the ORG_ID of the server, read through the cached persistence; gives 0L when no row
	 * matches or the lookup fails.
	 */
	public static Long getOrgID(final Long serverID,final String gatheringType)
	{
		// 0L is the "not found" value callers receive, both for a missing server and for an
		// exception.
		Long retVal = 0L;
		try
		{
			EmpUtil.logging(Level.FINE,"getOrgID method begins...",gatheringType);
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			final DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers", serverIDCri);
			final Row serverRow = serverDO.getFirstRow("Servers");
			if(serverRow != null)
				retVal = (Long) serverRow.get("ORG_ID");
			EmpUtil.logging(Level.FINE,"getOrgID method ends...",gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns true only when no server of the organisation still has a null OS_VERSION; an
	 * organisation with no servers at all also gives true, while a query failure gives false.
	 */
	public static boolean isOSVersionUpdated(final Long orgID)
	{
		boolean retVal = false;
		try
		{
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			final Criteria osVersionCri = new Criteria(Column.getColumn("Servers", "OS_VERSION"), (Object)null, QueryConstants.EQUAL);
			// Goes through the uncached persistence, so a value written just before is seen here.
			final DataObject dao = CommonUtil.getPersistence().get("Servers", serverIDCri.and(osVersionCri));
			if(dao.isEmpty())
			{
				retVal = true;
			}
			EmpUtil.log(Level.INFO, "isOSVersionUpdated " + retVal);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Looks up the server's role flag and version and reports whether either the CAS or the HUB
	 * role is set, using the version-specific rules of isServerRoleInstalled.
	 */
	public static boolean  isHubOrCasServer(final Long serverId){
		boolean isHubOrCas = false;
	try{
	Persistence per = CommonUtil.getPersistence();
	final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId,
		QueryConstants.EQUAL);
	final DataObject dataObject = per.get("Servers", c);
	// If several rows matched, each pass overwrites the result, so the last row decides; no rows
	// leaves false.
	final Iterator<Row> it = dataObject.getRows("Servers");
	while (it.hasNext()) {
		final Row r = it.next();
		final Integer serverRole = (Integer) r.get("SERVER_ROLE");
		final String serverVersion = (String) r.get("SERVER_VERSION");
		// A null gathering type is passed because this path has no gathering context for the log
		// calls.
		isHubOrCas = isServerRoleInstalled(serverRole, ServerRoles.CAS, serverVersion,null) ||  isServerRoleInstalled(serverRole, ServerRoles.HUB, serverVersion,null);

		}
	} catch (final Exception e) {
		e.printStackTrace();
	}
	return isHubOrCas;
	}

	/**
	 * Same lookup as isHubOrCasServer but for one requested role; returns false for an unknown
	 * server or any failure.
	 */
	public static boolean  isServerRoleInstalled(final Long serverId, final ServerRoles role){
		boolean isrole = false;
	try{
	Persistence per = CommonUtil.getPersistence();
	final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId,QueryConstants.EQUAL);
	final DataObject dataObject = per.get("Servers", c);
	final Iterator<Row> it = dataObject.getRows("Servers");
	while (it.hasNext()) {
		final Row r = it.next();
		final Integer serverRole = (Integer) r.get("SERVER_ROLE");
		final String serverVersion = (String) r.get("SERVER_VERSION");
		isrole = isServerRoleInstalled(serverRole, role, serverVersion,null) ;

		}
	} catch (final Exception e) {
		e.printStackTrace();
	}
	return isrole;
	}

	/**
	 * Decides whether one role is set in roleFlag by picking a bit scheme from the prefix of
	 * serverVersion and then testing the role against that scheme. A version with none of the
	 * listed prefixes gives false. A null version or a null flag inside a matching branch throws,
	 * is caught, and also gives false.
	 */
	public static boolean isServerRoleInstalled(final Integer roleFlag, final ServerRoles serverRole, final String serverVersion, final String gatheringType)
	{
		boolean retVal = false;
		try
		{
			EmpUtil.logging(Level.FINE,"isServerRoleInstalled method roleFlag::"+roleFlag, gatheringType);
			EmpUtil.logging(Level.FINE,"isServerRoleInstalled method serverRole::"+serverRole.toString(), gatheringType);
			EmpUtil.logging(Level.FINE,"isServerRoleInstalled method serverVersion::"+serverVersion, gatheringType);
				// Each Exchange version family encodes the installed roles differently
				if(serverVersion.startsWith("8.")||serverVersion.startsWith("14.")||serverVersion.startsWith("15.2"))
				{
					switch(serverRole)
					{
						case Mailbox:
							if((roleFlag & 2) == 2)
								retVal = true;
							break;
						case CAS:
							if((roleFlag & 4) == 4)
								retVal = true;
							break;
						case HUB:
							if((roleFlag & 0x20) == 0x20)
								retVal = true;
							break;
						default:
							break;
					}
				}
				else if(serverVersion.startsWith("15."))
				{
					switch(serverRole)
					{
						case Mailbox:
							if((roleFlag & 0x36) == 0x36)
								retVal = true;
							break;
						case CAS:
							if((roleFlag & 0x4001) == 0x4001)
								retVal = true;
							break;
						case HUB:
							if((roleFlag & 0x36) == 0x36)
								retVal = true;
							break;
						default:
							break;
					}
				}
				else if(serverVersion.startsWith("6."))
				{
					switch(serverRole)
					{
						case Mailbox:
							if(roleFlag == 0)
								retVal = true;
							break;
						case CAS:
							if(roleFlag == 1 || roleFlag == 0)
								retVal = true;
							break;
						case HUB:
							if((roleFlag & 0x36) == 0x36)
								retVal = true;
							break;
						default:
							break;
					}
				}
			EmpUtil.logging(Level.FINE,"isServerRoleInstalled method ends::"+retVal, gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Builds a map from SERVER_ID text to SERVER_NAME for the organisation's non-deleted, Managed
	 * servers whose role flag passes the test below.
	 */
	public static Map<String, String> getMailboxServers(final Long orgID,final String serverVersion)
	{
		Map<String, String> retVal = new HashMap<String, String>();
		try
		{
			EmpUtil.log(Level.FINE,"getExchangeServers method begins...");
			final SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			// The literal "allVersions", in any letter case, drops the version filter; any other
			// value keeps only versions starting with it, so "14." matches "14.3".
			if(!serverVersion.equalsIgnoreCase("allVersions"))
				   crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, QueryConstants.STARTS_WITH));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			sqServer.setCriteria(crit);

			final Iterator<Row> serverRowIt = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
			while(serverRowIt.hasNext())
			{
				Row serverRow = serverRowIt.next();
				Object serverId = serverRow.get("SERVER_ID");
				String serverName = (String) serverRow.get("SERVER_NAME");
				Integer serverRole =(Integer) serverRow.get("SERVER_ROLE");
				// Unlike isServerRoleInstalled, this role test ignores the version: flag 0, flag
				// 1, or any flag with bit 2 set is accepted. A null flag throws while unboxing,
				// which ends the loop, so the map holds only the rows read before it.
				if(serverRole==0||serverRole==1||((serverRole & 2) == 2))
					retVal.put(serverId.toString(), serverName);
			}
			EmpUtil.log(Level.FINE, "getExchangeServers method ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns SERVER_VERSION for the server id, read without the cache; an empty string means no
	 * row or a failure.
	 */
	public static String getServerVersion(final Long serverID)
	{
		String retVal = "";
		try
		{
			EmpUtil.log(Level.FINE, "getServerVersion method begins...");
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			final DataObject serverDO = CommonUtil.getPersistence().get("Servers", serverIDCri);
			final Row serverRow = serverDO.getFirstRow("Servers");
			if(serverRow != null)
				retVal = (String) serverRow.get("SERVER_VERSION");
			EmpUtil.log(Level.FINE, "getServerVersion method ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Turns the version of each non-deleted, Managed server of the organisation into a year label.
	 * For example "15.1" adds "2013" and "8.3" adds "2007". Versions with other prefixes add
	 * nothing, and the set drops duplicate labels.
	 */
	public static HashSet<String> getAvailableServerVersions(final Long orgId)
	{
		HashSet<String> availableServerVersions = new HashSet<String>();
		try
		{
			Criteria orgIdCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			DataObject serverDO = CommonUtil.getPersistence().get("Servers", orgIdCriteria);
			Iterator<Row> serverRows = serverDO.getRows("Servers");
			while(serverRows.hasNext())
			{
				String serverVersion = (String) serverRows.next().get("SERVER_VERSION");
				if(serverVersion.startsWith("15."))
				{
					availableServerVersions.add("2013");
				}
				else if(serverVersion.startsWith("14."))
				{
					availableServerVersions.add("2010");
				}
				else if(serverVersion.startsWith("8."))
				{
					availableServerVersions.add("2007");
				}
				else if(serverVersion.startsWith("6."))
				{
					availableServerVersions.add("2003");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return availableServerVersions;
	}

	/**
	 * Finds a mailbox by account name and domain NetBIOS name within the organisation, then
	 * returns the version of the server holding it; "-1" means no such mailbox or a failure.
	 */
	public static String getServerVersion(final String userName, final String domainName,final Long orgId)
	{
		String serverVersion="-1";
		try{
		SelectQuery sq=new SelectQueryImpl(Table.getTable("Mailbox"));
		sq.addSelectColumn(Column.getColumn(null, "*")); 
		Criteria criteria=new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"),domainName,QueryConstants.LIKE,false);
		criteria=criteria.and(new Criteria(Column.getColumn("Mailbox","SAM_ACCOUNT_NAME"),userName,QueryConstants.LIKE,false));
		criteria=criteria.and(new Criteria(Column.getColumn("Mailbox","ORG_ID"),orgId,QueryConstants.EQUAL));
		Criteria JoinCriteria=new Criteria(Column.getColumn("Mailbox","DOMAIN_ID"),Column.getColumn("Domains","DOMAIN_ID"),QueryConstants.EQUAL,false);
		// The inner join brings in the Domains table, so the domain-name condition can be applied
		// to Mailbox rows.
		sq.addJoin(new Join("Mailbox","Domains",JoinCriteria,Join.INNER_JOIN)); 
		sq.setCriteria(criteria);
		DataObject dataObject =CommonUtil.getPersistence().get(sq);
		Row row=null;
		if(dataObject.getRows("Mailbox").hasNext()){
			// When several mailboxes match, only the first row's server is used.
			row=dataObject.getFirstRow("Mailbox");
		Long serverId=(Long)row.get("SERVER_ID");
		dataObject =CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId,QueryConstants.EQUAL));
		row=dataObject.getFirstRow("Servers");
		serverVersion=(String) row.get("SERVER_VERSION");
		}
		}catch(Exception e){e.printStackTrace();}
		return serverVersion;
	}
	
	/**
	 * Returns the raw SERVER_ROLE flag, or -1 when the lookup throws.
	 */
	public static Integer getServerRole(final Long serverId)
	{
		Integer serverRole=-1;
		try {
			DataObject dataObject =CommonUtil.getPersistence().get("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId,QueryConstants.EQUAL));
            Row row=dataObject.getFirstRow("Servers");
            serverRole=(Integer)row.get("SERVER_ROLE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverRole;
	}
	/**
	 * Convenience form that passes a null gathering type to the logger.
	 */
	public static String getServerName(final Long serverID)
	{
		return getServerName(serverID, null);
	}

	/**
	 * Returns SERVER_NAME from the cached persistence, or an empty string for an unknown id or a
	 * failure.
	 */
	public static String getServerName(final Long serverID,final String gatheringType)
	{
		String retVal = "";
		try
		{
			EmpUtil.logging(Level.FINE, "getServerName method begins...",gatheringType);
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			final DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers", serverIDCri);
			final Row serverRow = serverDO.getFirstRow("Servers");
			if(serverRow != null)
				retVal = (String) serverRow.get("SERVER_NAME");
			EmpUtil.logging(Level.FINE, "getServerName method ends...",gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Looks up the server id by SERVER_FLAT_NAME instead of SERVER_NAME, through the cache; 0L
	 * means not found or a failure.
	 */
	public static Long getServerID(final String serverName,final String gatheringType)
	{
		Long retVal = 0L;
		try
		{
			EmpUtil.logging(Level.FINE, "getServerID method begins...",gatheringType);
			// The fourth argument is false in the same way as the LIKE criteria in
			// getServerVersion(String, String, Long).
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_FLAT_NAME"), serverName, QueryConstants.EQUAL,false);
			final DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers", serverIDCri);
			final Row serverRow = serverDO.getFirstRow("Servers");
			if(serverRow != null)
				retVal = (Long) serverRow.get("SERVER_ID");
			EmpUtil.logging(Level.FINE, "getServerID method ends...",gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns SERVER_LEGACY_EXCH_DN from the cached persistence, or an empty string.
	 */
	public static String getServerDN(final Long serverID)
	{
		String retVal = "";
		try
		{
			EmpUtil.log(Level.FINE, "getServerDN method begins...");
			final Criteria serverIDCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			final DataObject serverDO = CommonUtil.getCachedPersistence().get("Servers", serverIDCri);
			final Row serverRow = serverDO.getFirstRow("Servers");
			if(serverRow != null)
				retVal = (String) serverRow.get("SERVER_LEGACY_EXCH_DN");
			EmpUtil.log(Level.FINE, "getServerDN method ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Convenience form with a null gathering type.
	 */
	public static Map<Long,Float> getServers(final Criteria inputCri, final Long orgID)
	{
		return getServers(inputCri, orgID, null);
	}

	/**
	 * Returns the ids of the organisation's non-deleted, Managed, admin-enabled servers that also
	 * match inputCri and have the Mailbox role, mapped to their version parsed as a float. The map
	 * is then passed through CommonUtil.sortByComparator.
	 */
	public static Map<Long,Float> getServers(final Criteria inputCri, final Long orgID, final String gatheringType)
	{
		final Map<Long,Float> retVal = new HashMap<Long, Float>();
		try
		{
			EmpUtil.logging(Level.FINE,"getServers method begins...",gatheringType);
			final  SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "STATUS"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
			// Rows are read in ascending SERVER_VERSION order, but the HashMap does not keep that
			// order, so the final ordering comes only from sortByComparator.
			sqServer.addSortColumn(new SortColumn(Column.getColumn("Servers", "SERVER_VERSION"),true));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			// The caller's criteria are ANDed after the fixed filters, so they can only narrow the
			// set.
			crit = crit.and(inputCri);
			sqServer.setCriteria(crit);
			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			final Iterator iterator = serverDO.getRows("Servers");
			while(iterator.hasNext())
			{
				final Row row = (Row) iterator.next();
				final Long serverId =(Long) row.get("SERVER_ID");
				final String serverVersion = (String)row.get("SERVER_VERSION");
				// A row counts only when isServerRoleInstalled finds the Mailbox bit for that
				// row's own version scheme.
				final boolean isMailboxServer = isServerRoleInstalled((Integer)row.get("SERVER_ROLE"), ServerRoles.Mailbox, (String)row.get("SERVER_VERSION"),gatheringType);
				if(isMailboxServer)
					retVal.put(serverId,  Float.parseFloat(serverVersion));
			}
			EmpUtil.logging(Level.FINE,"getServers2k3To2k10 method ends...",gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return CommonUtil.sortByComparator(retVal);
	}

	/**
	 * Returns true when no non-deleted server of the organisation has a version that is NOT LIKE
	 * the given pattern, meaning all of them match it. An organisation with no servers, or a query
	 * failure, also gives true.
	 */
	public static boolean isUniqueServers(final Long orgID, final String serverVersion)
	{
		boolean retVal = true;
		try
		{
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isUniqueServers begins..."+ orgID);
			final  SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, QueryConstants.NOT_LIKE));
			sqServer.setCriteria(crit);
			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			if(!serverDO.isEmpty())
				retVal = false;
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isUniqueServers ends... "+retVal);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns true when at least one non-deleted server of the organisation has a version starting
	 * with serverVersion; a failure gives false.
	 */
	public static boolean isServerVersionExist(final Long orgID, final String serverVersion)
	{
		boolean retVal = false;
		try
		{
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isServerVersionExist begins...");
			final  SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), serverVersion, QueryConstants.STARTS_WITH));
			sqServer.setCriteria(crit);
			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			if(!serverDO.isEmpty())
				retVal = true;
			EmpUtil.log(Level.FINE,"ExchangeServerUtil.isServerVersionExist ends... "+retVal);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns every PrivateStores row from the cached persistence, or null if the read fails.
	 */
	public static DataObject getPrivatestoretable()
	{
			DataObject dataDO=null;
			try{
				  dataDO=CommonUtil.getCachedPersistence().get("PrivateStores",(Criteria)null);
			}
			catch(Exception ex)
			{
			ex.printStackTrace();
			}
		 return  dataDO;
	}

	/**
	 * Finds the version of a server given either its SERVER_NAME or its SERVER_FLAT_NAME,
	 * optionally limited to one organisation. The search runs in memory over the whole cached
	 * Servers data object.
	 */
	public static String getServerVersion(final String serverName,final Long orgID)
	{
		String retVal = "";
		try
		{
			EmpUtil.log(Level.FINE, "getServerVersion method begins...");
			Criteria serverNameCri = new Criteria(Column.getColumn("Servers", "SERVER_NAME"), serverName, QueryConstants.EQUAL);
			// The OR is built first and the organisation filter is ANDed onto it afterwards, so
			// the filter covers both name forms; a null orgID searches all organisations.
			serverNameCri = serverNameCri.or(new Criteria(Column.getColumn("Servers", "SERVER_FLAT_NAME"), serverName, QueryConstants.EQUAL));
			if(orgID != null)
				    serverNameCri = serverNameCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL));
			// If getServerDataObject returned null, this call throws and the method returns the
			// empty-string default.
			final Object serverVersion = getServerDataObject().getValue("Servers", "SERVER_VERSION", serverNameCri);
			if(serverVersion != null)
				retVal = serverVersion.toString();
			EmpUtil.log(Level.FINE, "getServerVersion method ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Loads the whole Servers table from the cached persistence, which later in-memory filters
	 * read from; returns null on failure, and callers that do not check for null fall into their
	 * own catch block.
	 */
	public static DataObject getServerDataObject()
	{
		DataObject serverDataObject = null;
		try
		{
			serverDataObject = CommonUtil.getCachedPersistence().get("Servers", (Criteria)null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return serverDataObject;
	}

	/**
	 * Collects the organisation's non-deleted, Managed, admin-enabled servers with a version of at
	 * least 14.0, each mapped to its name and parsed version. The map is ordered by descending
	 * SERVER_VERSION.
	 */
	public static LinkedHashMap<Long,HashMap> getPsServers(final Long orgID)
	{
		final LinkedHashMap<Long,HashMap> retVal = new LinkedHashMap<Long, HashMap>();
		try
		{
			final  SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "DELETED"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "STATUS"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "ADMIN_ENABLED"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "EWS_URL"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
			// false requests descending order, and the LinkedHashMap keeps the rows in the order
			// the query returns them.
			sqServer.addSortColumn(new SortColumn(Column.getColumn("Servers", "SERVER_VERSION"),false));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);
			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			final Iterator iterator = serverDO.getRows("Servers");
			while(iterator.hasNext())
			{
				final Row row = (Row) iterator.next();
				final String serverVersion = (String)row.get("SERVER_VERSION");
				final Float version   =  Float.parseFloat(serverVersion);
				// For example "15.1" parses to 15.1 and is kept, while "8.3" parses to 8.3 and is
				// skipped; an unparsable version throws and ends the loop.
				if(version >= 14.0){
					final HashMap<String,Object>  serverMap = new HashMap<String, Object>();
					serverMap.put("SERVER_NAME", row.get("SERVER_NAME"));
					serverMap.put("SERVER_VERSION", version);
					retVal.put((Long) row.get("SERVER_ID"),  serverMap);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Lists the ids of non-deleted, admin-enabled servers, limited to one organisation when orgId
	 * is not null, by filtering the cached table in memory; STATUS is not checked.
	 */
	public static ArrayList<Long> getServerIds(final Long orgId)
	{
		final ArrayList<Long> serverIdList = new ArrayList<Long>();
		try
		{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			if(orgId != null)
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			final DataObject server = getServerDataObject();
			if(server != null)
			{
				// getRows with criteria filters the already-loaded rows; it does not issue a new
				// query.
				final Iterator<Row> serversIterator = server.getRows("Servers", serverCri);
				while(serversIterator.hasNext())
				{
					final Row serverRow = serversIterator.next();
					Long serverId = (Long) serverRow.get("SERVER_ID");
					serverIdList.add(serverId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return serverIdList;
	}

	/**
	 * Same as getServerIds without the ADMIN_ENABLED condition, so disabled servers are included.
	 */
	public static ArrayList<Long> getAllServerIds(final Long orgId)
	{
		final ArrayList<Long> serverIdList = new ArrayList<Long>();
		try
		{
			Criteria serverCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
			if(orgId != null)
				serverCri = serverCri.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
			final DataObject server = getServerDataObject();
			if(server != null)
			{
				final Iterator<Row> serversIterator = server.getRows("Servers", serverCri);
				while(serversIterator.hasNext())
				{
					final Row serverRow = serversIterator.next();
					Long serverId = (Long) serverRow.get("SERVER_ID");
					serverIdList.add(serverId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return serverIdList;
	}

	/**
	 * Returns the server's values for a fixed set of columns; the keys put below decide which
	 * columns are copied, so adding a key here adds a column to the result.
	 */
	public static HashMap getServerLogGatheringInfo(final Long serverID)
	{
		final HashMap columnValueTable = new HashMap();
		try
		{
			columnValueTable.put("SERVER_ID", "");
			columnValueTable.put("SERVER_LEGACY_EXCH_DN", "");
			columnValueTable.put("SERVER_NAME", "");
			columnValueTable.put("SERVER_VERSION", "");
			columnValueTable.put("UPDATED_MSG_LOG_PATH", "");
			columnValueTable.put("UPDATED_IIS_LOG_PATH", "");
			columnValueTable.put("SERVER_DN", "");
			columnValueTable.put("HAS_PUBLIC_FOLDER", Boolean.FALSE);
			columnValueTable.put("STATUS", "");
			// These defaults are returned unchanged when no row matches or the cached table could
			// not be read.
			columnValueTable.put("ORG_ID", null);
			final Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			final Iterator<Row> serversRows = getServerDataObject().getRows("Servers", criteria1);
			if(serversRows.hasNext())
			{
				Row row = serversRows.next();
				// Replacing the values of existing keys while iterating keySet does not change the
				// map's structure, so the iteration stays valid. A column that is null in the row
				// overwrites its default with null.
				final Iterator columns = columnValueTable.keySet().iterator();
				while(columns.hasNext())
				{
					String column = (String)columns.next();
					columnValueTable.put(column, row.get(column));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return columnValueTable;
	}
	
	/**
	 * Convenience form that accepts only the Managed status.
	 */
	public static boolean isManaged(Long serverID){
		return isManaged(serverID, false);
		
	}

	/**
	 * Reports whether the cached table holds a non-deleted, admin-enabled row for the id with
	 * status Managed; with isEDG true, status Processing also counts.
	 */
	public static boolean isManaged(Long serverID,boolean isEDG) {
		boolean retval = false;
		try{
			DataObject serverDataObject = getServerDataObject();
			Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			Criteria crit2 = new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL);
			if(isEDG)
				crit2 = crit2.or(new Criteria(Column.getColumn("Servers", "STATUS"), "Processing", QueryConstants.EQUAL));
			crit = crit.and(crit2);
			Row r = serverDataObject.getRow("Servers", crit);
			if(r != null)
				retval = true;

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Maps a non-deleted private store id to the id of its server through the cached persistence;
	 * 0L means not found or a failure.
	 */
	public static Long getSrvIdUsingPrivateStoreId(final Long privateStroeID) {
		Long retval = 0L;
		try{
			SelectQuery sqprivateStroe = new SelectQueryImpl(Table.getTable("PrivateStores"));
			sqprivateStroe.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
			sqprivateStroe.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
			Criteria c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), privateStroeID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL));
			sqprivateStroe.setCriteria(c);

			DataObject dao = CommonUtil.getCachedPersistence().get(sqprivateStroe);
			// getRow returns a single row; if several stores matched, the remaining ones are
			// ignored.
			Row r = dao.getRow("PrivateStores");
			if(r != null)
				retval = (Long) r.get("SERVER_ID");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Reads PRIVATE_STORE_COUNT for a non-deleted, admin-enabled server through the cache and
	 * reports whether it is non-zero.
	 */
	public static boolean hasPrivateStores(Long serverID) {
		boolean retval = true;
		try{
			SelectQuery sqServers = new SelectQueryImpl(Table.getTable("Servers"));
			sqServers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServers.addSelectColumn(Column.getColumn("Servers", "PRIVATE_STORE_COUNT"));
			Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
			sqServers.setCriteria(c);

			DataObject dao = CommonUtil.getCachedPersistence().get(sqServers);
			Row r = dao.getRow("Servers");
			// A missing, deleted or disabled server, or a null or zero PRIVATE_STORE_COUNT, gives
			// false; any failure leaves the default true.
			if(r == null || r.get("PRIVATE_STORE_COUNT") == null || ((Number) r.get("PRIVATE_STORE_COUNT")).longValue() == 0)
				retval = false;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Sets the organisation's EWS_URL only when that column is currently null, so an existing URL
	 * is kept; this method lets its exceptions reach the caller.
	 */
	public static void updateEWSUrlIfNotExists(String ewsUrl, Long orgId) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("ORGANIZATIONS");

		updateQuery.setUpdateColumn("EWS_URL", ewsUrl);

		Criteria criteria = new Criteria(Column.getColumn("ORGANIZATIONS", "ORG_ID"),orgId,QueryConstants.EQUAL);
		// The null-equality condition makes the update a no-op for organisations that already have
		// a URL.
		criteria = criteria.and(new Criteria(Column.getColumn("ORGANIZATIONS", "EWS_URL"),null,QueryConstants.EQUAL));

		updateQuery.setCriteria(criteria);

		CommonUtil.getPersistence().update(updateQuery);

		// This runs after every successful update call, whether or not a row was changed; if the
		// update throws, it is skipped.
		MigrationHandler.registerExchangeServers();
	}
}
