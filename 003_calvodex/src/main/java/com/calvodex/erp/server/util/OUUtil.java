/*
 * Looks up organizational units in the OrganizationalUnits table through
 * CommonUtil.getPersistence(). Callers can fetch properties for given DNs in a domain, map a GUID
 * to its DN, list a domain's DNs, find child OUs of a DN, and count or page through a domain's
 * non-deleted OUs. Domain names become ids through DomainUtil.getDomainId. The lookup helpers
 * print exceptions and return an empty or partial list or null, while getOUCount and the paged
 * getOUList pass exceptions to the caller.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class OUUtil
{
	/**
	 * Returns one Properties per matching OU with keys DISTINGUISHED_NAME, OU_NAME and
	 * OBJECT_GUID, sorted by NAME ascending. An empty ouList returns at once, and a null list or
	 * non-String entry ends in an empty result.
	 */
	public static ArrayList getOUProps(String domainName, ArrayList ouList)
	{
		ArrayList ouProps = new ArrayList();
		try
		{
			if ( ouList.size() == 0 ) return ouProps;
			String[] mailboxDN = new String[ouList.size()]; 
			for ( int i =0 ;i<ouList.size(); i++ )
			{
				mailboxDN[i] = (String) ouList.get(i);
			}
			// Every DN in the array is matched, and the domain criteria below restricts results to
			// the named domain.
			Criteria crit = new Criteria(Column.getColumn( "OrganizationalUnits", "DISTINGUISHED_NAME") , mailboxDN , 8);
			Criteria c = new Criteria(Column.getColumn("OrganizationalUnits", "DOMAIN_ID"), DomainUtil.getDomainId(domainName) , 0);
			c=c.and(crit);
			SelectQuery query = new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
			query.addSelectColumn(Column.getColumn("OrganizationalUnits", "*"));
			query.setCriteria(c);
			query.addSortColumn(new SortColumn(Column.getColumn("OrganizationalUnits", "NAME"), true));
			DataObject ouObj = CommonUtil.getPersistence().get(query);
			Iterator ouIterations = ouObj.getRows("OrganizationalUnits");
			while ( ouIterations.hasNext() )
			{
			    Properties ouProp =  new Properties();
			    Row ou = ( Row ) ouIterations.next();
			    ouProp.put("DISTINGUISHED_NAME", ou.get("DISTINGUISHED_NAME"));
			    ouProp.put("OU_NAME", ou.get("NAME"));
			    ouProp.put("OBJECT_GUID", ou.get("OBJECT_GUID"));
			    ouProps.add( ouProp );
			}
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		return ouProps;
	}
	
	/**
	 * Returns null when no OU has this GUID or the query fails; if several rows share it, the
	 * first row's DN is used.
	 */
	public static String getOUDNFromGUID(String guid)
	{
	    String ouDNName = null;
	    try
	    {
	        Criteria crit = new Criteria(Column.getColumn( "OrganizationalUnits", "OBJECT_GUID") , guid , 0);
	        SelectQuery query = new SelectQueryImpl(Table.getTable("OrganizationalUnits"));
	        query.addSelectColumn(Column.getColumn("OrganizationalUnits", "*"));
	        query.setCriteria(crit);
	        DataObject ouObj = CommonUtil.getPersistence().get(query);
	        if ( !ouObj.isEmpty() )
	        {
	            Row ou = ouObj.getFirstRow("OrganizationalUnits");
	            ouDNName = (String) ou.get("DISTINGUISHED_NAME");
	        }
	    }
	    catch ( Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ouDNName;
	}
	
	/**
	 * A null criteria filters by domain alone. Unlike the count and paged queries, deleted OUs are
	 * not excluded; the result holds DN values only.
	 */
	public static ArrayList getOUList(Long domainId,Criteria c)
	{
	    ArrayList ouList = new ArrayList();
	    try
	    {
	        Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DOMAIN_ID"), domainId , 0);
	        if(c!=null)
	        {
	        crit = crit.and(c);
	        }
	        DataObject roleObj = CommonUtil.getPersistence().get("OrganizationalUnits",crit);
	        Iterator it = roleObj.getRows("OrganizationalUnits");
	        while ( it.hasNext() )
	        {
	            Row r = ( Row )it.next();
	            ouList.add( r.get("DISTINGUISHED_NAME") );
	        }
	    }
	    catch ( Exception e)
	    {
	        e.printStackTrace();
	    }
	    return ouList;
	}
	
	public static ArrayList getChildOU( String dn )
	{
		ArrayList ouList = new ArrayList();
		try
		{
			// DNs ending with the given DN, excluding the DN itself
			Criteria crit = new Criteria( new Column("OrganizationalUnits", "DISTINGUISHED_NAME") , dn ,  11 );
			// The search spans all domains, since no domain criteria is added.
			crit = crit.and( new Criteria( new Column("OrganizationalUnits", "DISTINGUISHED_NAME") , dn , 1 ) );
    		
			DataObject dataObj = CommonUtil.getPersistence().get("OrganizationalUnits",crit);
			Iterator it = dataObj.getRows("OrganizationalUnits");
			
			while ( it.hasNext() )
			{
				Row r = ( Row )it.next();
				ouList.add( r.get("DISTINGUISHED_NAME") );
			}
			
			// The list from DirectoryObjectUtil.validateChildOUs replaces the raw query result. If
			// that call throws, the unvalidated list is returned.
			ouList = DirectoryObjectUtil.validateChildOUs(ouList, dn);
			
		}
		catch ( Exception e)
		{
			e.printStackTrace();	
		}
		return ouList;
	}
	
	/**
	 * Counts OUs in the domain whose DELETED is 0, further narrowed by c when it is non-null.
	 */
	public static int getOUCount(String domainName, Criteria c ) throws Exception
    {
        Long domainId= DomainUtil.getDomainId(domainName);
        Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DOMAIN_ID"), domainId, 0);
        crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits", "DELETED"), 0, 0));
        if(c!=null)
        {
        	crit = crit.and(c);
        }
        Integer count = (Integer)CommonUtil.getCount("OrganizationalUnits", crit);
        return count;
    }
	
	/**
	 * Returns one page of the domain's non-deleted OUs with only OU_ID, NAME, DISTINGUISHED_NAME
	 * and OBJECT_GUID selected; startIndex and rangeValue become the query Range.
	 */
	public static DataObject getOUList(String domainName, int startIndex, int rangeValue, Criteria c ) throws Exception
    {
	    Long  domainId = DomainUtil.getDomainId(domainName);
	    SelectQuery sq = new SelectQueryImpl( Table.getTable("OrganizationalUnits") );
        Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DOMAIN_ID"), domainId, 0);
        crit = crit.and(new Criteria(Column.getColumn("OrganizationalUnits", "DELETED"), 0, 0));
        crit = crit.and(c);
        sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "OU_ID"));
    	sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "NAME"));
    	sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "DISTINGUISHED_NAME"));
    	sq.addSelectColumn(Column.getColumn("OrganizationalUnits", "OBJECT_GUID"));
        sq.setCriteria(crit);
        Range range = new Range(startIndex, rangeValue);
        sq.setRange(range);        
        // False sorts by NAME descending, the opposite of getOUProps.
        SortColumn sortcolumn = new SortColumn(Column.getColumn("OrganizationalUnits", "NAME"), false);
        sq.addSortColumn(sortcolumn);
        
        DataObject ouObj = CommonUtil.getPersistence().get(sq);
        return ouObj;
    }
}
