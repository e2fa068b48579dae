/*
 * Manages the InternalDomainList table: it adds new domain names from a comma-separated list,
 * deletes or renames a domain by id and lists every domain by id. The add, delete and update
 * methods return a localized status message from the given ResourceBundle and turn failures into a
 * failure message instead of throwing. Each method runs its own persistence calls and shares no
 * state with the others.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	 * Adds each distinct name from domainsList that is not already stored, writing all new rows in
	 * one add call.
	 */
	public static String addNewMailDomains(String domainsList,ResourceBundle resourceBundle){
		String		status		= null;
		int 		newDomains	= 0;
		try{
			Persistence		per		= CommonUtil.getPersistence();
			// Existing domains are loaded once, and each candidate is checked against these rows
			// in memory.
			DataObject		dao		= per.get("InternalDomainList", (Criteria)null);
			DataObject		writableDao	= new WritableDataObject();
			// The set removes repeated names in the input, so "a.com,a.com" adds a single row.
			HashSet<String> domainsSet	= StringUtil.getUniqueStrings(domainsList, ",");
			Iterator<String> it			= domainsSet.iterator();
			String			domainName	= null;
			Row				rw			= null;
			Criteria		c			= null;
			while(it.hasNext()){
				domainName	= it.next();
				c	= new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName, 0, false);
				rw	= dao.getRow("InternalDomainList", c);
				if(rw == null){
					newDomains++;
					rw	= new Row("InternalDomainList");
					rw.set("INTERNAL_DOMAIN_NAME", domainName);
					writableDao.addRow(rw);
					status	= resourceBundle.getString("erp.admin.server.status_msg_successfully_added_new_mail_domain");
				}    
			}
			// When nothing is new, the add call is skipped; if it throws, the failure message
			// replaces the success message.
			if(newDomains == 0){
				status	= resourceBundle.getString("erp.admin.server.status_msg_no_new_domains_added");
			}else{
				per.add(writableDao);
			}  
		}catch(Exception e){
			status	= resourceBundle.getString("erp.admin.server.status_msg_failed_added_new_mail_domain");
			e.printStackTrace();
		}
		return status;
	}
	
	
	public static String deleteDomainName(String domainId,ResourceBundle resourceBundle) throws Exception{
		String status = null;
		try{
			Criteria c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"),domainId, 0);
			// Deletes the matching rows by condition without loading them first; the success
			// message does not depend on how many rows matched.
			CommonUtil.getPersistenceLite().delete(c);
			status	= resourceBundle.getString("erp.admin.updatestatus.successfully_deleted_internal_domain");
		}catch(Exception e){
			status	= resourceBundle.getString("erp.admin.updatestatus.failed_deleted_internal_domain");
			e.printStackTrace();				
		}
		return status;
	}
	
	public static String updateDomainName(String domainId, String domainName, ResourceBundle resourceBundle) throws Exception
	{
		String status = null;
		try 
		{
			// Removes every "@" and then trims, so " @example.com " becomes "example.com".
			domainName = domainName.replace("@", "").trim();
			Criteria c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_NAME"), domainName, 0);
			Criteria c1 =new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"), domainId, 1);
			// Any row matching this name together with the id condition counts as a clash, and no
			// update is made.
			DataObject domainDataObject = CommonUtil.getPersistence().get("InternalDomainList", c.and(c1));
			Row row = domainDataObject.getRow("InternalDomainList");
			if (row!=null) 
			{
				status	= resourceBundle.getString("erp.admin.updatestatus.domain_name_already_exists");
			}
			else {
				c = new Criteria(Column.getColumn("InternalDomainList", "INTERNAL_DOMAIN_ID"), domainId, 0);
				domainDataObject = CommonUtil.getPersistence().get("InternalDomainList", c);
				// Loads the row by id; when no row has that id, the failed-update message is
				// returned and nothing is written.
				row = domainDataObject.getFirstRow("InternalDomainList");
				if (row!=null) 
				{
					row.set("INTERNAL_DOMAIN_NAME",domainName);
					domainDataObject.updateRow(row);
					// Runs only when a row has domainId; otherwise the failure message is returned.
					CommonUtil.getPersistence().update(domainDataObject);
					status	= resourceBundle.getString("erp.admin.updatestatus.successfully_updated_internal_domain");
				}
				else
				{
					status	= resourceBundle.getString("erp.admin.updatestatus.failed_updated_internal_domain");
				}
			}
		}
		catch (Exception e) 
		{
			status	= resourceBundle.getString("erp.admin.updatestatus.failed_updated_internal_domain");
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Returns a map from INTERNAL_DOMAIN_ID to INTERNAL_DOMAIN_NAME; it is null if the query fails
	 * before the map is created, and partly filled if a later row fails.
	 */
	public static HashMap<Long, String> getInternalDomainList(){
		
		Persistence 	per 						= CommonUtil.getPersistence();
		DataObject		dao							= null;
		Row				r							= null;
		Iterator<Row>	it							= null;
		String 			internalDomainName			= null;
		Long 			internalDomainId			= null;
		HashMap<Long, String> userDefinedInternalDomainList = null;
		
		try {
			
			 dao		= per.get("InternalDomainList", (Criteria)null);
			 it			= dao.getRows("InternalDomainList");
			 userDefinedInternalDomainList = new HashMap<Long, String>();
			 while(it.hasNext()){
			 r								= it.next();
			 internalDomainName				= (String)r.get("INTERNAL_DOMAIN_NAME");
			 internalDomainId				= (Long)r.get("INTERNAL_DOMAIN_ID");
			 userDefinedInternalDomainList.put(internalDomainId, internalDomainName);
			}
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return userDefinedInternalDomainList;
	}
	
}
