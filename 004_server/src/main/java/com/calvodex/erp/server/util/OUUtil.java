/*
 * Looks up organizational unit rows, either with direct queries on the OrganizationalUnits table
 * or through a cached data object held by the single OUUtil instance. The static methods run a
 * fresh query on each call. They filter by domain id, which they resolve through DomainUtil, by
 * distinguished name, GUID or a caller's criteria, and return names, Properties, counts or paged
 * data objects. The instance methods go through getInstance and share organizationalUnitsDO, which
 * loadOUs fills on first use. They match OU_ID against distinguished name within an ORG_ID using
 * that cache alone.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Singleton class to maintain OrganizationalUnits details.
 */
public class OUUtil {

	/**
	 * Filled only by loadOUs, on first use by either instance lookup; no shown method clears or
	 * reloads it, so later table changes are not seen here.
	 */
	private DataObject organizationalUnitsDO = null;
	private static OUUtil ouUtil = null;

	/**
	 * Method to retrieve an instance of OUUtil
	 *
	 */
	public static OUUtil getInstance() {
		// Creation is done under the class lock so that concurrent first calls share one instance
		// and one cache.
		synchronized (OUUtil .class) {
			if (ouUtil  == null) {
				ouUtil = new OUUtil();
			}
		}
		return ouUtil;
	}
	
	/**
	 * Method that are call to retrieve the OU Properties List
	 *
	 */
	public static ArrayList getOUProps(String domainName,ArrayList ouList){
		ArrayList ouProps	=	new ArrayList();
		try{
			// An empty input list returns at once, which keeps an empty IN clause out of the
			// query.
			if(ouList.size() == 0){
				return ouProps;
			}
			String[] mailboxDN	=	new String[ouList.size()];
			for(int i = 0;i<ouList.size();i++){
				mailboxDN[i]	=	(String)ouList.get(i);
			}
			// Matches any of the given distinguished names, skips rows whose DELETED is not 0 and
			// limits them to the named domain; the results come back as Properties sorted by NAME
			// with the ascending flag set.
			Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","DISTINGUISHED_NAME"),mailboxDN,QueryConstants.IN);
			crit	=	crit.and(new Criteria(Column.getColumn("OrganizationalUnits","DELETED"),0,QueryConstants.EQUAL));
			Criteria c	=	new Criteria(Column.getColumn("OrganizationalUnits","DOMAIN_ID"),DomainUtil.getDomainId(domainName),QueryConstants.EQUAL);
			c = c.and(crit);
			SelectQuery query	=	new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
			query.addSelectColumn(Column.getColumn("OrganizationalUnits","*"));
			query.setCriteria(c);
			query.addSortColumn(new SortColumn(Column.getColumn("OrganizationalUnits","NAME"), true));
			DataObject ouObj	=	CommonUtil.getPersistence().get(query);
			Iterator ouIterations	=	ouObj.getRows("OrganizationalUnits");
			while(ouIterations.hasNext()){
				Properties ouProp	=	new Properties();
				Row ou	=	(Row)ouIterations.next();
				ouProp.put("DISTINGUISHED_NAME",ou.get("DISTINGUISHED_NAME"));
				ouProp.put("OU_NAME",ou.get("NAME"));
				ouProp.put("OBJECT_GUID",ou.get("OBJECT_GUID"));
				ouProps.add(ouProp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouProps;
	}
	
	public static String getOUDNFromGUID(String guid){
		String ouDNName	=	null;
		try{
			// The GUID is matched with no domain or DELETED filter; if several rows match, only
			// the first row's distinguished name is returned, and null means no match or a failed
			// query.
			Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","OBJECT_GUID"),guid,QueryConstants.EQUAL);
			SelectQuery query	=	new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
			query.addSelectColumn(Column.getColumn("OrganizationalUnits","*"));
			query.setCriteria(crit);
			DataObject ouObj	=	CommonUtil.getPersistence().get(query);
			if(!ouObj.isEmpty()){
				Row ou    =   ouObj.getFirstRow("OrganizationalUnits");
				ouDNName  =   (String)ou.get("DISTINGUISHED_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouDNName;
	}

	/**
	 * Method that are call to retrieve the OU List
	 *
	 */
	public static ArrayList getOUList(Long domainId,Criteria c){
		ArrayList ouList	=	new ArrayList();
		try{
			// Unlike getOUCount, this overload does not add a DELETED filter, so deleted units are
			// listed too unless c excludes them.
			Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
			if(c!=null){
				crit = crit.and(c);
			}
			DataObject roleObj	=	CommonUtil.getPersistence().get("OrganizationalUnits",crit);
			Iterator it	=	roleObj.getRows("OrganizationalUnits");
			while(it.hasNext()){
				Row r	=	(Row)it.next();
				ouList.add(r.get("DISTINGUISHED_NAME"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouList;
	}
	
	/**
	 * Gets the child OUs of the given OU.
	 *
	 */
	public static ArrayList getChildOU(String dn){
		ArrayList ouList	=	new ArrayList();
		try{
			// This is a plain text suffix match over every domain: for dn OU=Sales,DC=x it keeps
			// OU=East,OU=Sales,DC=x and drops the unit itself through NOT_EQUAL.
			Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","DISTINGUISHED_NAME"),dn,QueryConstants.ENDS_WITH);
			crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits","DISTINGUISHED_NAME"),dn,QueryConstants.NOT_EQUAL));
			DataObject dataObj	=	CommonUtil.getPersistence().get("OrganizationalUnits",crit);
			Iterator it	=	dataObj.getRows("OrganizationalUnits");
			while(it.hasNext()){
				Row r	=	(Row)it.next();
				ouList.add(r.get("DISTINGUISHED_NAME"));
			}
			// The suffix matches are passed to validateChildOUs with the parent dn, and its result
			// replaces the list.
			ouList	=	DirectoryObjectUtil.validateChildOUs(ouList,dn);
		}catch(Exception e){
			e.printStackTrace();
		}
		return ouList;
	}
	
	/**
	 * <p>Method to get the count of the organizationalunits in a domain.
	 * @param domainName
	 * @param c
	 * @return count
	 */
	public static int getOUCount(String domainName,Criteria c) throws Exception{
		Long domainId = DomainUtil.getDomainId(domainName);
		Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits","DELETED"),0,QueryConstants.EQUAL));
		if(c!=null){
			crit = crit.and(c);
		}
		// The Integer from getCount is unboxed into the int return value.
		Integer count = CommonUtil.getCount("OrganizationalUnits", crit);
        return count;
	}
	
	/**
	 * <p>Method to get the organizationalunits in a domain.
	 * @param domainName
	 * @param startIndex
	 * @param rangeValue
	 * @param c
	 */
	public static DataObject getOUList(String domainName,int startIndex,int rangeValue,Criteria c) throws Exception{
		Long domainId = DomainUtil.getDomainId(domainName);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
        Criteria crit	=	new Criteria(Column.getColumn("OrganizationalUnits","DOMAIN_ID"),domainId,QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits","DELETED"),0,QueryConstants.EQUAL));
        // The caller's criteria is joined with no null check, unlike the other criteria-taking
        // methods here.
        crit = crit.and(c);
        
        sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "OU_ID"));
        sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "NAME"));
        sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"));
        sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"));
        sq.setCriteria(crit);
        // Range takes the starting index and the number of rows, so callers can fetch one page at
        // a time; rows are sorted by NAME with the ascending flag false.
        Range range = new Range(startIndex,rangeValue);
        sq.setRange(range);
        SortColumn sortcolumn = new SortColumn(Column.getColumn("OrganizationalUnits", "NAME"), false);
        sq.addSortColumn(sortcolumn);
        DataObject ouObj = CommonUtil.getPersistence().get(sq);
        return ouObj;
	}
	
	/**
     * <p>
     * Load the OU details.
     */
    public void loadOUs() {
        try {
            // Only OU_ID, DISTINGUISHED_NAME and ORG_ID are loaded for every domain, which is all
            // the two instance lookups filter or read. On failure the field stays null and the
            // next lookup retries.
            Table departmentsTable = Table.getTable("OrganizationalUnits");
            SelectQuery sqDepartments = new SelectQueryImpl(departmentsTable);
            sqDepartments.addSelectColumn(Column.getColumn("OrganizationalUnits", "OU_ID"));
            sqDepartments.addSelectColumn(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"));
            sqDepartments.addSelectColumn(Column.getColumn("OrganizationalUnits", "ORG_ID"));
            
            organizationalUnitsDO = CommonUtil.getPersistence().get(sqDepartments);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    /**
     * <p>
     * Get the organizationalunitID for the given distinguished name and organizationID.
     * 
     * @param organizationalUnitName
     * @param orgId
     * 
     * @return organizationalUnitId as long
     */
    public long getOrganizationalUnitID(String organizationalUnitName, Long orgId) {
        // Stays 0 when no cached row matches or the lookup throws, including when loading left the
        // cache null.
        Long organizationalUnitId = new Long(0);
        try {
            if (organizationalUnitsDO == null) {
                loadOUs();
            }
            
            // The cached rows are filtered in memory by distinguished name and ORG_ID; no database
            // query runs here once the cache is loaded.
            Criteria c = new Criteria(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"), organizationalUnitName, QueryConstants.EQUAL, false);
            Criteria c1 = new Criteria(Column.getColumn("OrganizationalUnits", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(c1);
            
            Row ouRow = organizationalUnitsDO.getRow("OrganizationalUnits", c);
            if (ouRow != null) {
                organizationalUnitId = (Long) ouRow.get("OU_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return organizationalUnitId;
    }
    
    /**
     * <p>
     * Get the distinguished name for the given organizationalunitID and organizationID.
     * 
     * @param organizationalUnitsID
     * @param orgId
     * 
     * @return organizationalUnitName as String
     */
    public String getOUDistinguishedName(Long organizationalUnitsID, Long orgId) {
        // Stays null when no cached row matches the OU_ID and ORG_ID pair or the lookup throws.
        String organizationalUnitName = null;
        try {
            if (organizationalUnitsDO == null) {
                loadOUs();
            }
            
            Criteria c = new Criteria(Column.getColumn("OrganizationalUnits", "OU_ID"), organizationalUnitsID, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("OrganizationalUnits", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(c1);
            
            Row organizationalUnitRow = organizationalUnitsDO.getRow("OrganizationalUnits", c);
            if (organizationalUnitRow != null) {
                organizationalUnitName = (String) organizationalUnitRow.get("DISTINGUISHED_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return organizationalUnitName;
    }
	
}
