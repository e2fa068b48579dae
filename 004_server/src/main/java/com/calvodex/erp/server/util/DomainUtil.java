/*
 * Looks up domain records in the Domains table, alone or joined with DomainController and
 * Organizations, and converts between domain names, NetBIOS names, domain ids, controller ids, org
 * ids and DNs. Most methods build a Criteria, fetch a DataObject through CommonUtil's plain or
 * cached persistence and read its first row. Most catch exceptions, print the trace and return a
 * default such as an empty list, null, 0 or 1, while the throwing ones pass the exception to the
 * caller. getDomainDetails(String, boolean, Properties) turns a name into an id and hands off to
 * the Long overload. That overload fills the caller's Properties with credentials, naming
 * contexts, controller lists and LDAPS flags. No state is kept between calls.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DomainUtil
{
	/**
	 * This method gets all domains that is currently configured for monitoring
	 *
	 * @param orgId the recieved value
	 * @return ArrayList
	 */
	public static ArrayList getDomains(Long orgId)
	{
		ArrayList domainList = new ArrayList();
		try
		{
			// Reads the cached set of admin-enabled, non-deleted domains and then narrows it by
			// org id in memory, so this adds no database query beyond the one getConfiguredDomain
			// runs. An exception at any point returns whatever names were collected so far,
			// possibly none.
			DataObject domainDO = getConfiguredDomain();

			Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));

			// getRows with a Criteria filters the rows already held in the DataObject; it does not
			// run a new query.
			Iterator<Row> it = domainDO.getRows("Domains", c);
			while (it.hasNext())
			{
				Row rw = it.next();
				domainList.add((String) rw.get("DOMAIN_NAME"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * This method gets all domains
	 * 
	 * @return All domain names in ArrayList
	 */
	public static ArrayList<String> getDomains()
	{
		ArrayList<String> domainNames = new ArrayList<String>();
		try
		{
			// No criteria is set here, so unlike getDomains(Long) this returns disabled and
			// deleted domains too.
			SelectQuery domainList = new SelectQueryImpl(Table.getTable("DOMAINS"));
			domainList.addSelectColumn(new Column("DOMAINS", "*"));
			DataObject domainDO = DataAccess.get(domainList);
			if (domainDO != null)
			{
				Iterator<Row> iterator = domainDO.getRows("DOMAINS");
				while (iterator.hasNext())
				{
					Row row = iterator.next();
					domainNames.add((String) row.get("DOMAIN_NAME"));
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return domainNames;
	}

	/**
	 * This method gets domain id by passing domain name
	 *
	 * @param domainName the recieved value
	 * @return Long
	 */
	public static Long getDomainId(String domainName)
	{
		Long domainId = null;
		try
		{
			// Matching on either the NetBIOS name or the full name lets callers pass either form;
			// if several rows match, only the first one's id is returned.
			Criteria cri = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
			cri = cri.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));

			DataObject domainDO = CommonUtil.getPersistence().get("Domains", cri);
			Row domainRow = domainDO.getFirstRow("Domains");
			// getFirstRow gives null when nothing matched, which leaves the result null.
			if (domainRow != null)
			{
				domainId = (Long) domainRow.get("DOMAIN_ID");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainId;
	}

	/**
	 * This method gets domain name by passing domain id
	 *
	 * @param domainId the recieved value
	 * @return String
	 */
	public static String getDomainName(Long domainId)
	{
		String domainName = null;
		try
		{
			DataObject domainDO = CommonUtil.getPersistence().get("Domains", new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			Row domainRow = domainDO.getFirstRow("Domains");
			if (domainRow != null)
			{
				domainName = (String) domainRow.get("DOMAIN_NAME");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainName;
	}

	/**
	 * This method gets domain dn by passing domain name
	 *
	 * @param domainName the recieved value
	 * @return String
	 */
	public static String getDomainDN(String domainName)
	{
		String domainDN = null;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"),
					domainName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Domains", crit);
			// When no domain matches, r is null and the call on it throws; the catch below then
			// leads to a null return.
			Row r = dataObject.getFirstRow("Domains");
            domainDN = (String) r.get("DOMAIN_DN");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return domainDN;
	}

	/**
	 * This method gets domain org id by passing domain name
	 *
	 * @param domainName the recieved value
	 * @return Long
	 */
	public static Long getDomainOrgId(String domainName)
	{
		Long orgId = null;
		try
		{
			// Like getDomainId this accepts a full or NetBIOS name, but it passes an extra false
			// argument to each Criteria.
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"),
					domainName, QueryConstants.EQUAL, false);
			crit = crit.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"),
					domainName, QueryConstants.EQUAL, false));
			DataObject dataObject = CommonUtil.getPersistence().get("Domains", crit);
			// Checking isEmpty first means a missing domain returns null without going through the
			// catch.
			if (!dataObject.isEmpty())
			{
				Row r = dataObject.getFirstRow("Domains");
				orgId = (Long) r.get("ORG_ID");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return orgId;
	}

	/**
	 * This method gets all domains Name & ID as values in PK Long & Domain Name(String) passing in Map
	 *
	 * @param orgID
	 * @param gatheringType
	 * @return Map
	 */
	public static Map<String, String> getAllDomains(Long orgID,String gatheringType)
	{
		Map<String, String> retVal = new HashMap<String, String>();
		try
		{
			EmpUtil.logging(java.util.logging.Level.FINE, "getAllDomains method begins..." , gatheringType);

			SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
			// A null table with "*" selects every column of Domains.
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));
			Criteria orgIdCriteria = new Criteria(Column.getColumn("Domains", "ORG_ID"),
					orgID, QueryConstants.EQUAL);

			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Domains",
					"ADMIN_STATUS"), true, QueryConstants.EQUAL));

			orgIdCriteria = orgIdCriteria.and(new Criteria(Column.getColumn("Domains", "DELETED"),
					false, QueryConstants.EQUAL));

			sqDomains.setCriteria(orgIdCriteria);
			// Reads through the cached persistence, so the rows may come from the cache rather
			// than a fresh query.
			Iterator<Row> domainRowIt = CommonUtil.getCachedPersistence().get(sqDomains).getRows("Domains");
			while (domainRowIt.hasNext())
			{
				Row serverRow = domainRowIt.next();
				Object domainID = serverRow.get("DOMAIN_ID");
				String domainName = (String) serverRow.get("DOMAIN_NAME");
				// Keys are the id as text: a domain with DOMAIN_ID 5 named "corp.local" gives the
				// entry "5" -> "corp.local".
				retVal.put(domainID.toString(), domainName);
			}
			EmpUtil.logging(java.util.logging.Level.FINE, "getAllDomains method ends..." , gatheringType);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * This method gets all domain properties
	 *
	 * @param domainName the recieved value
	 * @param fillCredenital the recieved value
	 * @param retVal the recieved value
	 * @return void
	 */
	public static void getDomainDetails(String domainName, boolean fillCredenital, Properties retVal)throws Exception
	{
		Criteria nameCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
		Criteria flatNameCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);

		// Whole-name match OR NetBIOS match; only the NetBIOS criteria has the extra false
		// argument.
		DataObject domainDataObject = CommonUtil.getPersistence().get("Domains", flatNameCriteria.or(nameCriteria));

		if (!domainDataObject.isEmpty())
		{
			Row row = domainDataObject.getRow("Domains");
			if (row != null)
			{
				// The delegate fills the caller's Properties in place, so its return value is not
				// needed; when no domain matches, retVal is left unchanged.
				getDomainDetails((Long) row.get("DOMAIN_ID"), fillCredenital, retVal);
			}
		}

	}

	/**
	 * Finds the domain that owns a controller by joining on DOMAIN_ID and filtering on the
	 * controller id. It returns 0 when no row matches, while getDomainId returns null in that
	 * case, and it passes exceptions to the caller.
	 */
	public static Long getDomainID(Long dcID)throws Exception
	{
		SelectQuery sqDomains =new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));

		Criteria joinCriteria=new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID") ,QueryConstants.EQUAL);
		Criteria dcCriteria=new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"),dcID, QueryConstants.EQUAL);

		Join domainJoin=new Join("Domains","DomainController", joinCriteria, Join.LEFT_JOIN);
		sqDomains.addJoin(domainJoin);
		sqDomains.setCriteria(dcCriteria);
		DataObject domainDataObject=CommonUtil.getPersistence().get(sqDomains);

		Row domainRow = domainDataObject.getFirstRow("Domains");
		Long retVal=0L;
		if (domainRow != null)
		{
			retVal=(Long)domainRow.get("DOMAIN_ID");
		}
		return retVal;
	}

	/**
	 * This method gets all domain properties
	 *
	 * @param domainId the recieved value
	 * @param fillCredential the recieved value
	 * @param retVal the recieved value
	 * @return Properties
	 */

	public static Properties getDomainDetails(Long domainId, boolean fillCredential, Properties retVal)throws Exception
	{
		SelectQuery sqDomains = new SelectQueryImpl(Table.getTable("Domains"));
		sqDomains.addSelectColumn(Column.getColumn(null, "*"));

		Criteria joinCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"),
				Column.getColumn("DomainController", "DOMAIN_ID"), QueryConstants.EQUAL);

		Criteria domainCriteria = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"),
				domainId, QueryConstants.EQUAL);

		// The left join keeps the domain row even when it has no controllers, and the controller
		// rows come back in the same DataObject.
		Join domainJoin = new Join("Domains", "DomainController", joinCriteria,
				Join.LEFT_JOIN);
		sqDomains.addJoin(domainJoin);
		sqDomains.setCriteria(domainCriteria);

		DataObject domainDataObject = CommonUtil.getPersistence().get(sqDomains);
		Row domainRow = domainDataObject.getFirstRow("Domains");

		if (domainRow != null)
		{
			if (fillCredential)
			{
				// Credentials are filled first, so any key of the same name that they set is
				// overwritten by the domain values put below.
				CredentialUtil.getOrganisationCredential((Long) domainRow.get("ORG_ID"), retVal);
			}

			retVal.put("DOMAIN_NAME", domainRow.get("DOMAIN_NAME"));
			retVal.put("DOMAIN_FLAT_NAME", domainRow.get("DOMAIN_NETBIOS_NAME"));
			// Optional columns are copied only when non-null, because Properties, being a
			// Hashtable, throws NullPointerException on a null value.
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

		// This runs whether or not a domain row was found; with no rows both lists end up empty.
		Iterator<Row> dcRows = domainDataObject.getRows("DomainController");
		List<String> dcList = new ArrayList<String>();
		List<String> dcDnsNameList = new ArrayList<String>();
		while (dcRows.hasNext())
		{
			Row dc = dcRows.next();
			dcList.add(dc.get("DOMAIN_CONTROLLER_NAME").toString());
			if (dc.get("DNS_HOST_NAME") != null) {
				dcDnsNameList.add(dc.get("DNS_HOST_NAME").toString());
			}
			else {
				// Falling back to the controller name keeps the two lists the same length and
				// aligned by index: controller "DC1" with no DNS host name adds "DC1" to both.
				dcDnsNameList.add(dc.get("DOMAIN_CONTROLLER_NAME").toString());
			}
		}
		// These values are Lists, so Properties.getProperty returns null for them and callers must
		// read them with get.
		retVal.put("DOMAIN_CONTROLLER_LIST", dcList);
        retVal.put("DOMAIN_CONTROLLER_DNS_NAME_LIST", dcDnsNameList);
		/**
		 * If Username is not present, no authentication is required
		 */
		if(retVal.getProperty("USER_NAME") == null)
		{
			// getProperty also returns null when USER_NAME holds a non-String value, which
			// likewise marks authentication as not required.
			retVal.put("IS_AUTHENTICATION_REQUIRED", "false");
		}
		else
		{
			retVal.put("IS_AUTHENTICATION_REQUIRED", "true");
		}

		//To check if ldaps is enabled
		retVal.put("USE_LDAPS", getIsLDAPSEnabled(getOrgIDofDomain(domainId))+"");
		// USE_LDAPS and SSL always get the same "true" or "false" text, and each line runs its own
		// org-id and Organizations queries.
		retVal.put("SSL", getIsLDAPSEnabled(getOrgIDofDomain(domainId))+"");


		return retVal;

	}
	/**
	 * Returns 0 when the domain id has no row or the query fails.
	 */
	public static Long getOrgIDofDomain(Long domainID)
	{
		Long retVal=0L;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), domainID,QueryConstants.EQUAL);
			DataObject domainDataObject = CommonUtil.getPersistence().get("Domains", crit);
			Row domainRow = domainDataObject.getFirstRow("Domains");
			if (domainRow != null)
			{
				retVal=(Long)domainRow.get("ORG_ID");
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Uses the same controller-to-domain join as getDomainID but returns ORG_ID, with 0 when
	 * nothing matches or an error is caught.
	 */
	public static Long getOrgID(Long dcId)
	{
		Long retVal=0L;
		try
		{
			SelectQuery sqDomains =new SelectQueryImpl(Table.getTable("Domains"));
			sqDomains.addSelectColumn(Column.getColumn(null, "*"));

			Criteria joinCriteria=new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("DomainController", "DOMAIN_ID") ,QueryConstants.EQUAL);
			Criteria dcCriteria=new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"),dcId, QueryConstants.EQUAL);

			Join domainJoin=new Join("Domains","DomainController", joinCriteria, Join.LEFT_JOIN);
			sqDomains.addJoin(domainJoin);
			sqDomains.setCriteria(dcCriteria);
			DataObject domainDataObject=CommonUtil.getPersistence().get(sqDomains);

			Row domainRow = domainDataObject.getFirstRow("Domains");
			if (domainRow != null)
			{
				retVal=(Long)domainRow.get("ORG_ID");
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	public static org.json.JSONObject getDomainDetails(String domainName)
	{
		org.json.JSONObject domainDetails = new org.json.JSONObject();
		try {
			String tableName = "Organizations";
			// Numeric input is taken as an org id and looked up in Organizations: "12" reads the
			// Organizations row with ORG_ID 12, so the returned keys are that table's columns.
			Criteria criteria = new Criteria(Column.getColumn(tableName, "ORG_ID"), Long.parseLong(domainName), QueryConstants.EQUAL, false);
			domainDetails = getDomainDetails(criteria, tableName);
		}
		catch (NumberFormatException ex){
			// Non-numeric input such as "corp.local" ends up here and is matched against the full
			// or NetBIOS name in Domains.
			String tableName = "Domains";
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			criteria = criteria.or(Column.getColumn(tableName, "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			domainDetails = getDomainDetails(criteria, tableName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return domainDetails;
	}

	/**
	 * Copies every column of the first matching row into the JSON object under its column name,
	 * and returns an empty object when nothing matches or an error is caught. With org.json,
	 * putting a null value removes the key, so null columns do not appear.
	 */
	public static org.json.JSONObject getDomainDetails(Criteria criteria, String tableName)
	{
		org.json.JSONObject domainDetails = new org.json.JSONObject();
		try {
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow(tableName);
				List<String> columns = row.getColumns();
				for (String col : columns) {
					domainDetails.put(col, row.get(col));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return domainDetails;
	}

	/**
	 * This method will delete the domain Controllers from the domain controller table
	 *
	 * @param dcList the domain controller DNs to match
	 * @param domainIdList the recieved domain id List
	 * @param orgID the organization id
	 * @param queryConstant comparison used for the DN criteria
	 * @return void
	 */
	public static void deleteDomainControllers(ArrayList dcList, ArrayList domainIdList, Long orgID, int queryConstant)
	{
		try
		{
			EmpUtil.log(Level.INFO, "DomainUtil.deleteDomainControllers() method starts..." + domainIdList);
			// queryConstant is applied to the DN array, so the caller picks how the DNs are
			// compared. dcList must hold only Strings, or toArray into a String array throws
			// ArrayStoreException.
			Criteria dcdnDelCri = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_DN"), dcList.toArray(new String[dcList.size()]), queryConstant);
			Criteria domainIdDelCri = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainIdList.toArray(), QueryConstants.IN);

                        // Matching controllers are read before the delete so that their audit
                        // tasks can be removed by id; once the rows are deleted those ids can no
                        // longer be found.
                        DataObject dao = CommonUtil.getPersistence().get("DomainController", domainIdDelCri.and(dcdnDelCri));
                        Iterator<Row> iter = dao.getRows("DomainController");
                        while(iter.hasNext()){
                            Row row = iter.next();
                            Long dcId = (Long)row.get("DOMAIN_CONTROLLER_ID");
                            // If removing any audit task throws, control jumps to the catch and
                            // the delete below never runs.
                            EventLogTaskUtil.deleteAuditTask(dcId, ServerType.DomainController.toString(), orgID);
                        }

			// Deletes with the same two conditions that selected the rows whose audit tasks were
			// removed.
			CommonUtil.getPersistenceLite().delete(dcdnDelCri.and(domainIdDelCri));
			EmpUtil.log(Level.INFO, "DomainUtil.deleteDomainControllers() method ends...");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This method gets configured domain
	 *
	 * @return DataObject
	 */
	public static DataObject getConfiguredDomain() throws Exception{
		// Selects only these five columns, so rows from this DataObject do not carry other Domains
		// columns such as DOMAIN_DNS_NAME or ADMIN_STATUS.
		SelectQuery domainList = new SelectQueryImpl(Table.getTable("Domains"));

		String columnList[] =
		{"DOMAIN_ID", "DOMAIN_NAME", "DOMAIN_NETBIOS_NAME", "ORG_ID", "DELETED"};

		domainList.addSelectColumns(DBUtil.getSelectColumnList("Domains", columnList));
		Criteria c = new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), true, QueryConstants.EQUAL);
		c = c.and(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL);
		domainList.setCriteria(c);
		return CommonUtil.getCachedPersistence().get(domainList);       
	}

	public static DataObject getConfiguredDomain(Long orgID) throws Exception{
		SelectQuery domainList = new SelectQueryImpl(Table.getTable("Domains"));

		String columnList[] =
		{"DOMAIN_ID", "DOMAIN_NAME", "DOMAIN_NETBIOS_NAME", "ORG_ID", "DELETED"};

		domainList.addSelectColumns(DBUtil.getSelectColumnList("Domains", columnList));
		Criteria criteria = new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), true, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL);
		// Same as the no-argument version with an extra org filter; both read through the cached
		// persistence.
		criteria = criteria.and(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
		domainList.setCriteria(criteria);
		return CommonUtil.getCachedPersistence().get(domainList);
	}

	public static String getDominByOrgId(Long orgID){

		String  domain= null;

		try{

			Criteria crit = new Criteria(Column.getColumn("Domains", "ORG_ID"),  orgID, QueryConstants.EQUAL, false);
			// Skips domains without a DNS name, so this returns the first domain in the org that
			// has one, or null if there is none.
			crit = crit.and(new Criteria(Column.getColumn("Domains", "DOMAIN_DNS_NAME"), null, QueryConstants.NOT_EQUAL));
			DataObject obj = CommonUtil.getPersistence().get("Domains", crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow("Domains");
				domain =  (String) r.get("DOMAIN_DNS_NAME");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return domain;

	}
    
    public static boolean getIsLDAPSEnabled(Long orgId) {
        boolean retValue = false;
        try {

            Table table = Table.getTable("Organizations");
            SelectQuery sq = new SelectQueryImpl(table);
            Criteria c = new Criteria(Column.getColumn("Organizations", 
                   "ORG_ID"), orgId, QueryConstants.EQUAL);
            Column col = Column.getColumn(null, "*");
            sq.setCriteria(c);
            sq.addSelectColumn(col);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            Row row = dao.getFirstRow("Organizations");

            // When the org does not exist, row is null and the exception is caught, leaving false;
            // a null USE_LDAPS likewise yields false.
            retValue = row.get("USE_LDAPS").toString().equalsIgnoreCase("true");
        }
        
        catch (Exception exp) {
            exp.printStackTrace();
        }
        return retValue;
    }
    
    /**
     * This method is used to get organization id of domain by passing org dns name.
     *
     * @param dnsDomainName
     * @return orgId from Domain table
     */
    public static Long getOrgId(String dnsDomainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Domains", "DOMAIN_DNS_NAME"), dnsDomainName, QueryConstants.EQUAL, false);
            DataObject dataObject = CommonUtil.getPersistence().get("Domains", criteria);
            // No match makes getFirstRow return null, and the resulting exception falls through to
            // the return of 1 below.
            return (Long) dataObject.getFirstRow("Domains").get("ORG_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1L;
    }

    public static boolean isValidDomainFormat(String domainName){
        // The lookahead limits the whole name to 1–253 characters. Each label is 1–63
        // alphanumerics or hyphens, starting and ending alphanumeric and followed by a dot, and
        // the last label is 2–63 letters. So "corp.example.com" matches, while "corp", "-a.com"
        // and "a.b1" do not. The pattern is compiled again on every call.
        Pattern domainPattern = Pattern.compile("^(?=.{1,253}$)(?!-)(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$");
        Matcher domainMatcher = domainPattern.matcher(domainName);
        return domainMatcher.matches();
    }
}
