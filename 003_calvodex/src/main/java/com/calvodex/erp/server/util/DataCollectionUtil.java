/*
 * Provides static helpers used during data collection. One helper reports whether an organization
 * has no enabled, undeleted domains. Others look up a domain controller name and delete per-domain
 * rows for domains that are no longer configured. The rest page one column out of a templated SQL
 * query and turn size strings into byte counts. Every database access goes through CommonUtil's
 * persistence objects or RelationalAPI, and the methods share no state.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class DataCollectionUtil 
{
	/**
	 * Returns the string "true" when the organization has no Domains row with ADMIN_STATUS false
	 * and DELETED false, and "false" as soon as one such row exists; the selected columns only
	 * feed the row count.
	 */
	public static String edgCollectionTypeDecider(Long orgId) throws Exception{
		String isGcDecider = "true";
		SelectQuery domainQuery = new SelectQueryImpl(
		Table.getTable("Domains"));
		String[] columnList = {"DOMAIN_ID","DOMAIN_NAME","ADMIN_STATUS","DELETED"};
		domainQuery.addSelectColumns(DBUtil.getSelectColumnList("Domains",columnList));
		Criteria c= new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
		c= c.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), false, QueryConstants.EQUAL));
		c= c.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));		
		domainQuery.setCriteria(c);
		DataObject dataObject = CommonUtil.getPersistence().get(domainQuery);
		if(dataObject.size("Domains") > 0){
			isGcDecider = "false";
		}
		return isGcDecider;
	}

	/**
	 * Fills a Properties object with the domain's details and passes it to DefaultGatheringUtil.
	 * The fresh NativeException handed over is never read afterwards, so any error recorded in it
	 * is dropped here.
	 */
	public static String getValidDCName (Long domainId)throws Exception{
	Properties domainDetails = new Properties();
	DomainUtil.getDomainDetails(domainId, true, domainDetails);
	NativeException ne = new NativeException();
	String validDcName = DefaultGatheringUtil.getValidDcName(domainDetails, ne);
	return validDcName;
	}
	
	/**
	 * For the given organization, keeps the rows of configured domains and deletes its rows for
	 * every other domain from six directory tables. Any exception, including one from a single
	 * table's delete, is printed and swallowed, so the caller never sees a failure and the tables
	 * after the failing one are left untouched.
	 */
	public static void clearUnConfiguredDomainData(Long orgId)
	    throws Exception
	  {
	    try
	    {
	      EmpUtil.emplog(2, "clearUnConfiguredDomainData method starts");
	      DataObject domainList = DomainUtil.getConfiguredDomain();
	      
	      // Sized by every Domains row in domainList, but only rows of orgId are copied in, so
	      // the array is trimmed to the copied ids after the loop.
	      String[] idSet = new String[domainList.size("Domains")];
	      int i = 0;
	      Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
	      for (Iterator iterator = domainList.getRows("Domains", c); iterator.hasNext();)
	      {
	        Row r = (Row)iterator.next();
	        idSet[(i++)] = (r.get("DOMAIN_ID") + "");
	      }
	      idSet = Arrays.copyOf(idSet, i);
	      deleteRows("Mailbox", idSet, orgId);
	      deleteRows("Contacts", idSet, orgId);
	      deleteRows("MailEnabledUsers", idSet, orgId);
	      deleteRows("ADUsers", idSet, orgId);
	      deleteRows("OrganizationalUnits", idSet, orgId);
	      deleteRows("DistributionGroups", idSet, orgId);
	      
	      EmpUtil.emplog(2, "clearUnConfiguredDomainData method ends");
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }
	
	private static void deleteRows(String tableName, String[] idSet, Long orgId)
	    throws Exception
	  {
	    EmpUtil.emplog(2, "clearUnConfiguredDomainData for table: " + tableName);
	    
	    // Matches rows of this organization whose DOMAIN_ID is not among the configured ids. The
	    // ORG_ID clause keeps the delete from reaching other organizations' rows.
	    Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), idSet, QueryConstants.NOT_IN);
	    crit = crit.and(new Criteria(Column.getColumn(tableName, "ORG_ID"), orgId, QueryConstants.EQUAL));
	    CommonUtil.getPersistenceLite().delete(crit);
	  }
	
	/**
	 * Runs a fixed SELECT template whose ${...} placeholders come from the map: TableColumn,
	 * TableName, TableCriteria and OrderByColumns must be supplied by the caller, and the range is
	 * added here. Returns the chosen column of each row as a string. On error, the failure is
	 * logged and the rows read so far are returned, possibly none.
	 */
	public String[] executeQueryTemplate(Object templatevalues, int startIndex, int numberOfObjects) {
		HashMap templateValues = (HashMap)templatevalues;
		ArrayList<String> retVal = new ArrayList<String>();
		Connection con = null;
		ResultSet result = null;
		String queryString = "select ${TableColumn} from ${TableName} as tableName where ${TableCriteria} ORDER BY ${OrderByColumns} ${range}";
		try {
			// Writes into the caller's own map, so the "range" entry is still there after the
			// call.
			templateValues.put("range", new Range(startIndex, numberOfObjects));
			con = RelationalAPI.getInstance().getConnection();
			result = RelationalAPI.getInstance().executeQueryForSQL(queryString, templateValues, con);
			while(result.next()) {
				retVal.add(result.getString((String) templateValues.get("TableColumn")));
			}
		} 
		catch (Exception e) {
			EmpUtil.emplog(1, Thread.currentThread() + "Error in executing the queryString.");
			EmpUtil.emplog(1, Thread.currentThread() + "QueryKey: " + queryString);
			EmpUtil.emplog(1, Thread.currentThread() + "TemplateValues: " + templateValues);
			e.printStackTrace();
		}
		finally{
			// Runs on both success and failure, so the result set and the connection are always
			// released.
			DBUtil.safeClose(result, null, con);
		}
		return retVal.toArray(new String[retVal.size()]);
	}
	
	/**
	 * Converts a size string to bytes, or returns -1 when no branch matches. With a parenthesis,
	 * the digits between "(" and the character before "bytes" are used after commas are removed:
	 * "2.5 GB (2,684,354,560 bytes)" gives 2684354560. Otherwise, "512B" gives 512 directly, and
	 * "10GB" gives 10*1024*1024*1024 = 10737418240. The multiplication is done in long arithmetic.
	 */
	public static Long getTotalItemSizeInBytes(String pwrSize){
		Long bytesValue = -1L;
		String temp="";
		String regex = "[0-9]+";
		if(pwrSize.indexOf("(")>=0){
			temp = pwrSize.substring(pwrSize.indexOf("(")+1,pwrSize.indexOf("bytes")-1);
			bytesValue = Long.parseLong((temp.replaceAll(",","")));
		}
		else{
			// Everything before the first "B" is a plain number only for forms like "512B". For
			// "10GB" this yields "10G", which fails the regex and falls through to the unit
			// checks. A string with no "(" and no "B" makes substring throw.
			temp = pwrSize.substring(0,pwrSize.indexOf("B"));
			if(temp.matches(regex))
				bytesValue = Long.parseLong(temp);
			else if(pwrSize.indexOf("GB")>=0)
			{
				temp = pwrSize.substring(0,pwrSize.indexOf("GB"));
				bytesValue = Long.parseLong(temp)*1024*1024*1024;				
			}
			else if(pwrSize.indexOf("MB")>=0)
			{
				temp = pwrSize.substring(0,pwrSize.indexOf("MB"));
				bytesValue = Long.parseLong(temp)*1024*1024;
			}
			else if(pwrSize.indexOf("KB")>=0)
			{
				temp = pwrSize.substring(0,pwrSize.indexOf("KB"));
				bytesValue = Long.parseLong(temp)*1024;
			}			
		}
		return bytesValue;
	}

}
