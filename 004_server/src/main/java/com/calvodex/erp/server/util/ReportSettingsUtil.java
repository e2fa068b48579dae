/*
 * Keeps the InternalDomainList table of mail domain names. It can add a comma-separated batch of
 * names, rename or delete one entry by id, look up a name by id, and return every id-to-name pair.
 * The three methods that change data catch all exceptions themselves and return a localized status
 * message from the caller's ResourceBundle. The lookup methods print the stack trace and return
 * null or partial data instead. All reads and writes go through the persistence objects obtained
 * from CommonUtil.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ReportSettingsUtil {
	/**
	 * Reads the whole table once, then checks each distinct input name against that snapshot.
	 * Names not yet stored become new rows in a separate writable object, which is added in a
	 * single call. For example, "a.com,b.com,a.com" with a.com already stored collapses to {a.com,
	 * b.com}, so one row is added and the success message is returned.
	 */
	public static String addNewMailDomains(String domainsList, ResourceBundle resourceBundle) {
		String status = null;
		int newDomains = 0;
		try {
			Persistence per = CommonUtil.getPersistence();
			
			// A null criteria loads every row, so each existence check below is an in-memory
			// lookup rather than a query per domain.
			DataObject dao = per.get("InternalDomainList", (Criteria) null);
			// Only this object is passed to add, so rows that already exist are never written
			// again.
			DataObject writableDao = new WritableDataObject();
			HashSet<String> domainsSet = StringUtil.getUniqueStrings(domainsList, ",");
			
			Iterator<String> it = domainsSet.iterator();
			while(it.hasNext()) {
				String domainName = it.next();
				
				Criteria c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"),domainName, QueryConstants.EQUAL, false);
				Row rw = dao.getRow("InternalDomainList", c);
				if (rw == null) {
					newDomains ++;
					rw = new Row("InternalDomainList");
					rw.set("INTERNAL_DOMAIN_NAME", domainName);
					writableDao.addRow(rw);
					// Set on every new row; it is replaced below only when nothing was new.
					status = resourceBundle.getString("erp.admin.server.status_msg_successfully_added_new_mail_domain");
				}
			}
			
			// When every name already exists, no write is attempted at all.
			if (newDomains==0) {
				status = resourceBundle.getString("erp.admin.server.status_msg_no_new_domains_added");
			} else {
				per.add(writableDao);	
			}			
		} catch (Exception e) {
			// A failure anywhere, including the final add, replaces any earlier message with the
			// failure text.
			status = resourceBundle.getString("erp.admin.server.status_msg_failed_added_new_mail_domain");
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Returns the success message whenever delete returns normally; the number of rows the id
	 * matched is not checked.
	 */
	public static String deleteDomainName(String domainId, ResourceBundle resourceBundle) throws Exception {
		String status =null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"),domainId, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(c);
			status = resourceBundle.getString("erp.admin.updatestatus.successfully_deleted_internal_domain");
	    }
		catch(Exception e)
		{
			status = resourceBundle.getString("erp.admin.updatestatus.failed_deleted_internal_domain");
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Takes INTERNAL_DOMAIN_NAME from the first matching row. When no row matches, the chained
	 * call fails, the catch prints the trace and the method returns null.
	 */
	public static String getDomainNameFromId(String domainId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InternalDomainList"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"),domainId, QueryConstants.EQUAL));
			String domainName = CommonUtil.getPersistence().get(selectQuery).getFirstRow("InternalDomainList").get("INTERNAL_DOMAIN_NAME").toString();
			return domainName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static String updateDomainName(String domainId, String domainName, ResourceBundle resourceBundle) throws Exception {
		String status = null;
		try
		{   
			domainName = domainName.replace("@", "").trim();	
			Criteria c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"),domainName, QueryConstants.EQUAL);			
			Criteria c1 = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"),domainId,QueryConstants.NOT_EQUAL);			
			// The name-equal AND id-not-equal test means renaming a row to its own current name is
			// not reported as a duplicate.
			DataObject taskExecutionStatusDO = CommonUtil.getPersistence().get("InternalDomainList", c.and(c1));
			Row row = taskExecutionStatusDO.getRow("InternalDomainList"); 
			if(row != null){
				status = resourceBundle.getString("erp.admin.updatestatus.domain_name_already_exists");		   			
	        }
		    else{		 
				 c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"),domainId, QueryConstants.EQUAL);
			     taskExecutionStatusDO = CommonUtil.getPersistence().get("InternalDomainList", c);		    
			     row = taskExecutionStatusDO.getFirstRow("InternalDomainList");
			     // An id with no row gives the failure message rather than the success message.
			     if(row != null){
				     row.set("INTERNAL_DOMAIN_NAME",domainName);
				     // updateRow marks the row as changed in the DataObject, and the following
				     // update call writes that change to the database.
				     taskExecutionStatusDO.updateRow(row);
				     CommonUtil.getPersistence().update(taskExecutionStatusDO);
				     status = resourceBundle.getString("erp.admin.updatestatus.successfully_updated_internal_domain");
			     } else {
				     status = resourceBundle.getString("erp.admin.updatestatus.failed_updated_internal_domain");
			     }
		    }			
	    } catch(Exception e) {
	    	status = resourceBundle.getString("erp.admin.updatestatus.failed_updated_internal_domain");
	    	e.printStackTrace();
	    }
		return status;
	}
	
	/**
	 * Maps INTERNAL_DOMAIN_ID to INTERNAL_DOMAIN_NAME. An empty table gives an empty map. If the
	 * read fails the result stays null, and a failure while iterating returns the entries gathered
	 * so far.
	 */
	public static HashMap<Long, String> getInternalDomainList() {
    	Persistence per = CommonUtil.getPersistence();		
		HashMap<Long, String> userDefinedInternalDomainList = null;
		try {
			DataObject dao = per.get("InternalDomainList", (Criteria) null);
			Iterator<Row> it = dao.getRows("InternalDomainList");
			userDefinedInternalDomainList = new HashMap<Long, String>();
			while (it.hasNext()) {
				Row r = it.next();
				String internalDomainName = (String) r.get("INTERNAL_DOMAIN_NAME");
				Long internalDomainId = (Long) r.get("INTERNAL_DOMAIN_ID");
				userDefinedInternalDomainList.put(internalDomainId, internalDomainName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userDefinedInternalDomainList;
	}
}
