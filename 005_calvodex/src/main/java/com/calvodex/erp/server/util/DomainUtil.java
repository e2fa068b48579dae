/*
 * Looks up domain records for an organisation, a domain controller or a domain name in the Domains
 * table and its joined DomainController rows, and returns names, IDs, org IDs or detail bundles.
 * Most lookups read through CommonUtil's persistence, while getAllDomains and getConfiguredDomain
 * use the cached one. getDomains filters the result of getConfiguredDomain in memory instead of
 * querying again. Most methods catch and print exceptions and return an empty collection, null or
 * 0, but the Properties-based getDomainDetails overloads, getDomainID and getConfiguredDomain pass
 * exceptions to the caller.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class DomainUtil {
	/**
	 * Filters the cached DataObject from getConfiguredDomain by org and DELETED in memory, so the
	 * result holds only domain names that are also admin-enabled. On error the list built so far
	 * is returned.
	 */
	public static ArrayList getDomains(Long orgId) {
		ArrayList domainList = new ArrayList();
		try {
			DataObject domainDO = getConfiguredDomain();
			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
			c = c.and(new Criteria(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), 0));
			Iterator it = domainDO.getRows("Domains", c);
			while (it.hasNext()) {
				Row rw = (Row) it.next();
				domainList.add((String) rw.get("DOMAIN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Matches either the NetBIOS name or the DNS name, so "CORP" and "corp.local" can both resolve
	 * to the same domain. If several rows match, the first one is used; if none match, null is
	 * returned.
	 */
	public static Long getDomainId(String domainName)
	{
		Long domainId = null;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, 0);
			cri = cri.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, 0));
			DataObject domainDO = CommonUtil.getPersistence().get("Domains", cri);
			Row domainRow = domainDO.getFirstRow("Domains");
			if(domainRow!= null)
				domainId = (Long)domainRow.get("DOMAIN_ID");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return domainId;
	}

	/**
	 * Returns null when no row has this ID or the lookup throws.
	 */
	public static String getDomainName(Long domainId)
	{
		String domainName = null;
		try
		{

			DataObject domainDO = CommonUtil.getPersistence().get("Domains", new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), domainId, 0));
			Row domainRow = domainDO.getFirstRow("Domains");
			if(domainRow!= null)
				domainName = (String)domainRow.get("DOMAIN_NAME");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return domainName;
	}

	/**
	 * Matches DOMAIN_NAME only, not the NetBIOS name. If there is no matching row, the failure is
	 * caught and null is returned.
	 */
	public static String getDomainDN(String domainName)
	{
		String domainDN = null;
		try
		{
			Criteria crit = new Criteria(new Column("Domains", "DOMAIN_NAME"), domainName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("Domains", crit);
			Row r = dataObject.getFirstRow("Domains");
			domainDN = (String)r.get("DOMAIN_DN");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return domainDN;
	}

	/**
	 * Like getDomainDN, this matches DOMAIN_NAME only and returns null on any failure.
	 */
	public static Long getDomainOrgId(String domainName)
	{
		Long orgId = null;
		try
		{
			Criteria crit = new Criteria(new Column("Domains", "DOMAIN_NAME"), domainName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("Domains", crit);
			Row r = dataObject.getFirstRow("Domains");
			orgId = (Long)r.get("ORG_ID");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return orgId;
	}

	/**
	 * Keys are DOMAIN_ID converted to a string, for example 5L becomes "5", and values are domain
	 * names. Only admin-enabled, undeleted rows of the given org are included.
	 */
	public static Map<String, String> getAllDomains(Long orgID) {
		Map<String, String> retVal = new HashMap();

		try { EmpUtil.log(Level.FINE, "getAllDomains method begins...");
			SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));

			Criteria orgIdCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, 0);
			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), Boolean.valueOf(true), 0));
			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), 0));

			sqDomains.setCriteria(orgIdCriteria);

			Iterator domainRowIt = CommonUtil.getCachedPersistence().get(sqDomains).getRows("Domains");
			while (domainRowIt.hasNext()) {
				Row serverRow = (Row)domainRowIt.next();
				Object domainID = serverRow.get("DOMAIN_ID");
				String domainName = (String)serverRow.get("DOMAIN_NAME");
				retVal.put(domainID.toString(), domainName);
			}
			EmpUtil.log(Level.FINE, "getAllDomains method ends...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Resolves the name (DNS or NetBIOS) to a DOMAIN_ID and delegates to the Long overload. If
	 * nothing matches, retVal is left unchanged, without even the controller lists or the
	 * authentication flag.
	 */
	public static void getDomainDetails(String domainName, boolean fillCredenital, Properties retVal) throws Exception
	{

		Criteria nameCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, 0);
		Criteria flatNameCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, 0, false);
		DataObject domainDataObject = CommonUtil.getPersistence().get("Domains", flatNameCriteria.or(nameCriteria));

		if(!domainDataObject.isEmpty()) {
			Row row = domainDataObject.getRow("Domains");

			if(row != null) {
				getDomainDetails((Long)row.get("DOMAIN_ID"), fillCredenital, retVal);
			}
		}
	}

	/**
	 * Returns 0, not null, when the controller ID has no joined domain row. This differs from
	 * getDomainId, which returns null when nothing is found.
	 */
	public static Long getDomainID(Long dcID) throws Exception
	{
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));

		Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"), 0);
		Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcID, 0);

		Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
		sqDomains.addJoin(domainJoin);

		sqDomains.setCriteria(dcCriteria);

		DataObject domainDataObject = CommonUtil.getPersistence().get(sqDomains);
		Row domainRow = domainDataObject.getFirstRow("Domains");

		Long retVal = Long.valueOf(0L);
		if (domainRow != null) {
			retVal = (Long)domainRow.get("DOMAIN_ID");
		}

		return retVal;
	}

	/**
	 * Fills the caller's Properties and also returns it. Credentials are merged first, so the
	 * USER_NAME check at the end can see them.
	 */
	public static Properties getDomainDetails(Long domainId, boolean fillCredential, Properties retVal) throws Exception
	{
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));

		Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"), 0);
		Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), domainId, 0);

		Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
		sqDomains.addJoin(domainJoin);

		sqDomains.setCriteria(domainCriteria);

		DataObject domainDataObject = CommonUtil.getPersistence().get(sqDomains);
		Row domainRow = domainDataObject.getFirstRow("Domains");

		if (domainRow != null) {
			// Only when fillCredential is true are the org's credentials loaded into retVal, using
			// the domain row's ORG_ID.
			if(fillCredential) {
				CredentialUtil.getOrganisationCredential((Long)domainRow.get("ORG_ID"), retVal);
			}

			retVal.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
			retVal.put("DOMAIN_FLAT_NAME", domainRow.get("DOMAIN_NETBIOS_NAME"));

			// The optional columns are copied only when present, because Properties, being a
			// Hashtable, rejects null values.
			if (domainRow.get("DEFAULT_NAMING_CONTEXT") != null) {
				retVal.put("DEFAULT_NAMING_CONTEXT", domainRow.get("DEFAULT_NAMING_CONTEXT"));
			}

			if (domainRow.get("ROOT_DOMAIN_NAMING_CONTEXT") != null) {
				retVal.put("ROOT_DOMAIN_NAMING_CONTEXT", domainRow.get("ROOT_DOMAIN_NAMING_CONTEXT"));
			}

			if (domainRow.get("SCHEMA_NAMING_CONTEXT") != null) {
				retVal.put("SCHEMA_NAMING_CONTEXT", domainRow.get("SCHEMA_NAMING_CONTEXT"));
			}

			if (domainRow.get("CONFIGURATION_NAMING_CONTEXT") != null) {
				retVal.put("CONFIGURATION_NAMING_CONTEXT", domainRow.get("CONFIGURATION_NAMING_CONTEXT"));
			}

			if (domainRow.get("CONFIGURATION_NAMING_CONTEXT") != null) {
				retVal.put("CONFIGURATION_NAMING_CONTEXT", domainRow.get("CONFIGURATION_NAMING_CONTEXT"));
			}
			if (domainRow.get("DOMAIN_DNS_NAME") != null) {
				retVal.put("DOMAIN_DNS_NAME", domainRow.get("DOMAIN_DNS_NAME"));
			}
		}

		// Controller rows come from the same joined query. If the domain row is missing, this
		// still runs and puts empty lists.
		Iterator<Row> dcRows = domainDataObject.getRows("DomainController");
		List<String> dcList = new ArrayList<>();
		List<String> dcDnsNameList = new ArrayList<>();

		while(dcRows.hasNext()) {
			Row dc = dcRows.next();
			// Builds two parallel lists, one entry per controller. For example, DC1 with host name
			// h1 and DC2 with none give [DC1, DC2] and [h1, DC2].
			dcList.add(dc.get("DOMAIN_CONTROLLER_NAME").toString());

			// Fall back to the controller name when no DNS host name is stored
			if (dc.get("DNS_HOST_NAME") != null) {
				dcDnsNameList.add(dc.get("DNS_HOST_NAME").toString());
			}
			else {
				dcDnsNameList.add(dc.get("DOMAIN_CONTROLLER_NAME").toString());
			}
		}

		// The lists are stored as objects, so getProperty returns null for these keys and callers
		// must use get.
		retVal.put("DOMAIN_CONTROLLER_LIST", dcList);
		retVal.put("DOMAIN_CONTROLLER_DNS_NAME_LIST", dcDnsNameList);
		// getProperty returns null for a missing or non-String value. The flag is therefore "true"
		// only if USER_NAME was put as a String, either by the credential lookup or by the caller
		// beforehand.
		if (retVal.getProperty("USER_NAME") == null) {
			retVal.put("IS_AUTHENTICATION_REQUIRED", "false");
		}
		else {
			retVal.put("IS_AUTHENTICATION_REQUIRED", "true");
		}
		return retVal;
	}

	/**
	 * Returns 0 when the domain is not found or the lookup fails.
	 */
	public static Long getOrgIDofDomain(Long domainID) {
		Long retVal = Long.valueOf(0L);

		try { DataObject domainDataObject = CommonUtil.getPersistence().get("Domains", new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), domainID, 0));
			Row domainRow = domainDataObject.getFirstRow("Domains");
			if (domainRow != null) {
				retVal = (Long)domainRow.get("ORG_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Uses the same Domains-to-DomainController join as getDomainID, but returns the org ID. The
	 * result is 0 when nothing matches or on error.
	 */
	public static Long getOrgID(Long dcId) {
		Long retVal = Long.valueOf(0L);

		try { SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));

			Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID"), 0);

			Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcId, 0);

			Join domainJoin = new Join("Domains", "DomainController", joinCriteria, 1);
			sqDomains.addJoin(domainJoin);

			sqDomains.setCriteria(dcCriteria);

			DataObject domainDataObject = CommonUtil.getPersistence().get(sqDomains);
			Row domainRow = domainDataObject.getFirstRow("Domains");

			if (domainRow != null) {
				retVal = (Long)domainRow.get("ORG_ID");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Copies every column of the first row matching the DNS or NetBIOS name into a JSON object.
	 * org.json drops keys whose value is null, so empty columns are absent. If no domain matches,
	 * the result is an empty object.
	 */
	public static JSONObject getDomainDetails(String domainName)
	{
		JSONObject domainDetails = new JSONObject();
		try
		{
			String tableName = "Domains";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0, false);
			criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_NETBIOS_NAME"), domainName, 0, false);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
			if(!dataObj.isEmpty())
			{
				Row row = dataObj.getFirstRow(tableName);
				List<String> columns = row.getColumns();
				for(String col : columns)
				{
					domainDetails.put(col, row.get(col));
				}
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return domainDetails;
	}

	/**
	 * Fetches the matching controllers before deleting them, because their IDs are needed to
	 * remove each controller's audit task. queryConstant is supplied by the caller and decides how
	 * dcList is compared with DOMAIN_CONTROLLER_DN.
	 */
	public static void deleteDomainControllers(ArrayList dcList, ArrayList domainIdList, Long orgID,int queryConstant) {
		try {
			EmpUtil.log(Level.INFO, "DomainUtil.deleteDomainControllers() method starts..." + domainIdList);

			Criteria dcdnDelCri = new Criteria(new Column("DomainController", "DOMAIN_CONTROLLER_DN"), dcList.toArray(new String[dcList.size()]), queryConstant);
			Criteria domainIdDelCri = new Criteria(new Column("DomainController", "DOMAIN_ID"), domainIdList.toArray(), 8);
			DataObject dao = CommonUtil.getPersistence().get("DomainController", domainIdDelCri.and(dcdnDelCri));
			Iterator<Row> iter = dao.getRows("DomainController");
			while (iter.hasNext()) {
				Row row = iter.next();
				Long dcId = (Long)row.get("DOMAIN_CONTROLLER_ID");
				EventLogTaskUtil.deleteAuditTask(dcId, ServerType.DomainController.toString(), orgID);
			}
			// Rows are deleted only after all audit tasks have been removed. If an audit deletion
			// throws, the rows are kept and the error is printed.
			CommonUtil.getPersistenceLite().delete(dcdnDelCri.and(domainIdDelCri));
			EmpUtil.log(Level.INFO, "DomainUtil.deleteDomainControllers() method ends...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads only five columns, admin-enabled and undeleted rows, through the cached persistence.
	 * ORG_ID and DELETED are selected so that getDomains can filter on them in memory.
	 */
	public static DataObject getConfiguredDomain() throws Exception
	{
		SelectQuery domainList = new SelectQueryImpl(Table.getTable("Domains"));
		String[] columnList = {"DOMAIN_ID","DOMAIN_NAME","DOMAIN_NETBIOS_NAME","ORG_ID","DELETED"};
		domainList.addSelectColumns(DBUtil.getSelectColumnList("Domains", columnList));
		Criteria c = new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), Boolean.valueOf(true), 0);
		c = c.and(Column.getColumn("Domains", "DELETED"), Boolean.valueOf(false), 0);
		domainList.setCriteria(c);
		return CommonUtil.getCachedPersistence().get(domainList);

	}

	/**
	 * Returns the DNS name of the first domain row of the org that passes the DOMAIN_DNS_NAME
	 * condition, or null if none does or the lookup fails.
	 */
	public static String getDominByOrgId(Long orgID)
	{
		String domain = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, 0,false);
			crit = crit.and(new Criteria(Column.getColumn("Domains", "DOMAIN_DNS_NAME"), null, 1));
			DataObject obj = CommonUtil.getPersistence().get("Domains", crit);
			if(!obj.isEmpty())
			{
				Row r = obj.getFirstRow("Domains");
				domain = (String)r.get("DOMAIN_DNS_NAME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return domain;
	}
}
