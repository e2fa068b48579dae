/*
 * Reports MTL gathering failures per server and validates credentials for MTL. checkStatus scans
 * ServerDependencyStatus rows from the MTL dependency data for the organisation, optionally
 * narrowed to one SERVER_ID, and skips servers that have no non-deleted Servers row. Each non-zero
 * STATUS becomes a ModuleException keyed by server id, and all of them are thrown together as one
 * ServerDependencyException. updateStatus writes one status back through DependencyDBHandler.
 * checkActions handles only "checkCredentials", where validateCredentials either throws or clears
 * the matching stored failures.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MtlDependencyHandler implements DependencyHandler {
	
	private static Logger logger =Logger.getLogger("GatheringLogger");

	/**
	 * The map stays null until a failing row appears, so a null map at the end means nothing to
	 * report and the method returns normally. Exceptions that are not dependency exceptions are
	 * printed and swallowed.
	 */
	public void checkStatus(Long orgId, HashMap inputMap) throws Exception {
		logger.log(Level.INFO, "MtlDependencyHandler::checkStatus begins");
		Map<Long,ModuleException > serverExceptionList = null;
		try{
			Iterator<Row> rows = null;
			Object serverID = null ;
			if(inputMap != null)
			{
				serverID = inputMap.get("SERVER_ID");
			}
			Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, 0);
			DataObject data = DependencyDBHandler.getDependencyData("MTL");		
			// With SERVER_ID in inputMap, only that server's row is examined; without it, or with
			// a null inputMap, every server of the organisation is examined.
			if(serverID != null)
			{
				Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, 0);
				rows = data.getRows("ServerDependencyStatus", orgIdCrit.and(serverIdCrit));
			}
			else
				rows = data.getRows("ServerDependencyStatus", orgIdCrit);
			
			while(rows.hasNext()){
				Row r = rows.next();
				if(r != null){
					// Rows of servers that are deleted or absent from Servers are ignored, even
					// when their status shows a failure.
					Criteria serverDelCrit = new Criteria(Column.getColumn("Servers","DELETED"), false, 0);
					serverDelCrit = serverDelCrit.and(new Criteria(Column.getColumn("Servers","SERVER_ID"), r.get("SERVER_ID"),0));
					DataObject serverDO = CommonUtil.getPersistence().get("Servers",serverDelCrit);
					if(serverDO.size("Servers") <= 0){
						continue;
					}
					Integer status = (Integer) r.get("STATUS");
					if(status != 0){
						//Fill exception			
						if(serverExceptionList == null){
							serverExceptionList = new HashMap<Long,ModuleException>();
						}
						String moduleName = (String) r.get("MODULE_NAME");
						String apiName = (String) r.get("API_NAME");
						String errorCode = (String) r.get("ERROR_CODE");
						Long server = (Long)r.get("SERVER_ID");
						ModuleException me = ModuleExceptionFactory.getException("MTL", moduleName, apiName, errorCode , null ,null , orgId , null );
						// The map holds one entry per server: if two failing rows share a
						// SERVER_ID, the row iterated later replaces the earlier one.
						serverExceptionList.put(server, me);
					}
				}
			}
			if(serverExceptionList != null){
				//Collect dependency exception in this hash table
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);

				// The flag is true if any row of this organisation in the MTL data has
				// DATA_COLLECTED_ONCE set, whatever its server.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, 0).and(orgIdCrit);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);

				de.setDataCollectedOnce(r != null);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO, "MtlDependencyHandler::checkStatus ends");
	}
	
	/**
	 * All values arrive as strings. orgId, serverId and status are parsed, so a missing or
	 * non-numeric value throws NumberFormatException before anything is written.
	 */
	public void updateStatus(HashMap<String,String> inputs){		
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName = (String)inputs.get("moduleName");
		String apiName = (String)inputs.get("apiName");
		String errorCode = (String)inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		
		DependencyDBHandler.updateServerStatus("MTL",orgId,serverId,status,moduleName,apiName,errorCode,null);
	}
	
	public boolean checkActions(String type, HashMap<String, Object> inputs, String gatheringType)throws Exception {

		logger.log(Level.INFO,"Entering checkActions for MTL Dependency");
		Map<Long,ModuleException>depArrayList= null;
		Long orgId = null;
		// No server is known in this path, so any credential failure is reported under server id
		// 0.
		Long serverID = 0L;
		if(inputs != null )
		    orgId = Long.parseLong((String)inputs.get("orgId"));
		try
		{
			// Any type other than checkCredentials returns false; true is returned only after
			// validateCredentials succeeds.
			if(type.equalsIgnoreCase("checkCredentials"))
			{
				String domainName=(String)inputs.get("domainName");
				String userName=(String)inputs.get("userName");
				String password=(String)inputs.get("password");
			    if(!validateCredentials(orgId,userName,domainName,password))
				   return false;
			}
			else
			{
				return false;
			}
			return true;
		}
		catch(ModuleException me)
		{
			// The credential failure is wrapped in a ServerDependencyException. Here the
			// data-collected flag only says whether a ServerDependencyStatus row exists for this
			// organisation with SERVER_ID 0.
			if(depArrayList == null)
				depArrayList= new HashMap<Long, ModuleException>();
			depArrayList.put(serverID, me);
			DependencyException de =new ServerDependencyException(orgId,depArrayList);
			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverID,0);
			Criteria orgID =new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,0);
			DataObject dao= DependencyDBHandler.getDependencyData("MTL");
			Row r = dao.getRow("ServerDependencyStatus",orgID.and(serverIDCri));
			de.setDataCollectedOnce(r!=null);
			throw de;
			
		}catch(Exception e)
		{
			// Exceptions other than ModuleException are printed, and the method falls through to
			// return false.
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Throws a ModuleException when the credentials do not validate. Otherwise every stored logon
	 * failure of the organisation (getLogFileNames, FindFirstFile, 8007052e) is reset to status 0, and true is
	 * returned.
	 */
	private boolean validateCredentials(Long orgID ,String userName, String domainName,String password)throws Exception
	{
		boolean retVal = true;
		// validateAndUpdateCredential is called with null as its last argument. A false result
		// becomes a ModuleException built from the same module, API and code that the loop below
		// clears.
		if (!CredentialUtil.validateAndUpdateCredential(domainName,userName, password, orgID, null))
		{
			retVal =false;
			throw ModuleExceptionFactory.getException("MTL", "getLogFileNames","FindFirstFile","8007052e",userName,domainName,orgID,null);
		}
		logger.log(Level.INFO,"MtlDependencyHandler::validateCredentials() logon failure - unknown username or bad password error");
		DataObject data = DependencyDBHandler.getDependencyData("MTL");
		Iterator rows =  data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, 0));
		while(rows.hasNext()){
			Row row=(Row)rows.next();
			Integer status = (Integer) row.get("STATUS");
			// Only rows with a non-zero STATUS are examined, and module, code and API name are
			// compared ignoring case. Matching rows are set back to status 0 with null module, API
			// and code.
			if(status != 0)
			{
				String moduleName = (String) row.get("MODULE_NAME");	
				String errorCode = (String) row.get("ERROR_CODE");
				String apiName = (String) row.get("API_NAME");
				Long serverID = (Long)row.get("SERVER_ID");
				if((moduleName.equalsIgnoreCase("getLogFileNames")) && (errorCode.equalsIgnoreCase("8007052e")) && (apiName.equalsIgnoreCase("FindFirstFile")))
					DependencyDBHandler.updateServerStatus("MTL",orgID,serverID,0,null,null,null,null);
			}
		}

		
		// retVal is always true at this point, since the false path throws.
		return retVal;
	}
	
	public String getRegistryValues(String path,String key){
		return null;
	}
	
}
