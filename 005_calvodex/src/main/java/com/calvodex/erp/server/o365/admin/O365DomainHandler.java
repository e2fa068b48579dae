/*
 * Gathers the Office 365 accepted domains of one account by running Get-AcceptedDomain through
 * PSNativeHandler with the account's stored credentials, then reports the outcome to the O365
 * dependency handler and writes one O365Domains row per returned domain. A SEVERE PowerShell
 * severity is thrown as the NativeException and reported with status "1" plus the critical error's
 * module, API and error code; success reports status "0" with null details. When no credentials
 * are found, nothing is gathered or reported.
 */
package com.calvodex.erp.server.o365.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class O365DomainHandler {
	
	public static void gatherO365Domains(Long accountId) {
		EmpUtil.emplog(2, "o365DomainHandler:: Domain gathering starts  ...");
		
	    try {
    		Properties credentialsProp = O365AccountUtil.getCredential(accountId);
    		if(credentialsProp != null) {
    			String command="Get-AcceptedDomain | select Name, DomainName, DistinguishedName";
	    		// These names must match the select list, since each returned Hashtable is read by
	    		// them below.
	    		String[] columnList = {"Name", "DomainName", "DistinguishedName"};
	    		NativeException ne = new NativeException();
	    		EmpUtil.emplog(2, "o365DomainHandler:: Domain gathering powershell code started ...");
	    		List data = PSNativeHandler.executePSCommand(command, columnList, credentialsProp, ne);
	    		String severity = ne.getSeverityLevel("POWERSHELL");
	    		EmpUtil.emplog(2, "o365DomainHandler:: Domain gathering powershell code ends ...");
	    		if(severity != null && severity.equals("SEVERE")) {
	    			// Throwing here goes straight to the NativeException handler, so no success
	    			// status is sent and nothing is written to the database.
	    			throw ne;
	    		}
	    		HashMap<String, String> inputs = new HashMap<String, String>();
	    		inputs.put("moduleName", null);
				inputs.put("apiName", null);
				inputs.put("errorCode", null);
				inputs.put("status", "0");
				inputs.put("accountId", accountId.toString());
				// The success status is sent before the rows are written, so a later database
				// error leaves status "0" in place.
				DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
				
				EmpUtil.emplog(2, "o365DomainHandler:: Populating domain data into DB");
				String[] domainColumns = {"DOMAIN_DN", "NAME", "DOMAIN_NAME", "APP_CONFIG_ID"}; 
				Persistence per = (Persistence) CommonUtil.getPersistence();
				DataObject writableDao = new WritableDataObject();
				// Null criteria loads the whole table; setRow gets both the new-row object and
				// these existing rows.
				DataObject dao = per.get("O365Domains", (Criteria) null);
				Iterator<Hashtable> itr = data.iterator();
				while(itr.hasNext()) {
					Hashtable ht = itr.next();
					// Values match domainColumns by position; the account ID is stored as
					// APP_CONFIG_ID.
					Object[] domainValues = {ht.get("DistinguishedName"), ht.get("Name"), ht.get("DomainName"), accountId};
					DefaultGatheringUtil.setRow(writableDao, dao, "O365Domains", domainColumns, domainValues);
				}
				// New rows are inserted first, then the changes to the loaded rows are saved.
				per.add(writableDao);
				per.update(dao);
				EmpUtil.emplog(2, "o365DomainHandler::Finished Populating domain data into DB");
    		}
			EmpUtil.emplog(2, "o365DomainHandler:: Domain gathering ends  ...");
		} catch(NativeException ne) {
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			HashMap<String, String> inputs = new HashMap<String, String>();
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", apiName);
			inputs.put("errorCode", errorCode);
			inputs.put("status", "1");
			inputs.put("accountId", accountId.toString());
			DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
			ne.printStackTrace();
		} catch(Exception e) {
			// Other exceptions are only printed; no status is reported for them.
			e.printStackTrace();
		}
	}
}
