/*
 * Checks and records the PowerShell-related dependency state of Exchange servers per organization,
 * keeping it in ServerDependencyStatus rows that DependencyDBHandler loads and writes. checkStatus
 * reads those rows and turns every nonzero status into a ModuleException inside a thrown
 * ServerDependencyException. checkActions runs one live check: PowerShell version and .NET,
 * credentials, or a connection server. A failed check records an error row and throws, and a
 * passed check resets the matching error. updateStatus writes a reported status, and
 * clearPowershellDependencyStatus resets every row of the POWERSHELL dependency at once; a STATUS
 * of 0 means no error throughout.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.PrivilegeHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles the POWERSHELL dependency type; every row it reads comes from
 * DependencyDBHandler.getDependencyData("POWERSHELL").
 */
public class PowerShellDependencyHandler implements DependencyHandler{
	private static Logger logger = Logger.getLogger("GatheringLogger");	
	
	/**
	 * Returns normally when the org has no failing row for a known server; otherwise throws a
	 * ServerDependencyException holding one ModuleException per failing server. Any other
	 * exception is printed and swallowed, so a failed lookup ends the same way as finding no
	 * errors.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap inputMap) throws Exception{
		logger.log(Level.INFO,"PowerShellDependencyHandler::checkStatus begins");
		Map<Long, ModuleException> serverExceptionList = null;
		try{
			Object serverID = null;
			if(inputMap != null){				
				serverID = inputMap.get("SERVER_ID");
			}
			Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Iterator rows = null;
			// A SERVER_ID in inputMap narrows the check to that one server; without it every row
			// of the org is checked.
			if(serverID != null){
				Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
				rows = data.getRows("ServerDependencyStatus", orgIdCrit.and(serverIdCrit));
			} else {
				rows = data.getRows("ServerDependencyStatus", orgIdCrit);
			}
			// Only servers returned for the org count, so a status row whose SERVER_ID is not a
			// key of this map is skipped and raises nothing.
			Map<Long,Float> servers = ExchangeServerUtil.getServers((Criteria) null, orgId, null);
			while(rows.hasNext()){
				Row r = (Row) rows.next();
				if(r == null || servers.get((Long) r.get("SERVER_ID")) == null) continue;
				Integer status = (Integer) r.get("STATUS");
				if(status != 0){
					if(serverExceptionList == null){
						serverExceptionList = new HashMap<Long,ModuleException>();
					}
					String moduleName = (String) r.get("MODULE_NAME");
					String apiName = (String) r.get("API_NAME");
					String errorCode = (String) r.get("ERROR_CODE");
					Long server = (Long) r.get("SERVER_ID");
					ModuleException me = ModuleExceptionFactory.getException("POWERSHELL",moduleName,apiName,errorCode, null,null, orgId, null);
					// Keyed by server, so when one server has several failing rows, the last one
					// iterated is the one reported.
					serverExceptionList.put(server,me);
				}
			}
			if(serverExceptionList != null){
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				// The flag is true if any row of the org has DATA_COLLECTED_ONCE set, not only a
				// row of a failing server.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"),true,QueryConstants.EQUAL);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit.and(orgIdCrit));
				de.setDataCollectedOnce(r!=null);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		} catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Dispatches on type, ignoring case; an unknown type returns false without checking anything.
	 * orgId is parsed from inputs before the null test, so it must be present.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String,Object> inputs,String gatheringType) throws Exception{
		boolean retVal = false;
		Long orgId = Long.parseLong(inputs.get("orgId").toString());
		// Stays 0 for checkCredentials, so a credential failure is reported under server ID 0.
		Long serverID = 0L;
		String providerId = null;
		String clientName = null;
		if(inputs != null){			
			providerId = (String) inputs.get("providerId");
			clientName = (String) inputs.get("clientName");
		}
		Map<Long,ModuleException> depArrayList = null;
		try{
			EmpUtil.logging(Level.INFO,"Entering checkActions for Powershell Dependency",gatheringType);
			if(type.equalsIgnoreCase("checkWinRm")){
				// With no serverID supplied, the server already holding the
				// REMOTE_POWERSHELL_AVAILABILITY error, or else a default Exchange server, is used
				// so the new error or the reset lands on it.
				if(inputs.get("serverID") == null) {
					serverID = getErrorServerID("REMOTE_POWERSHELL_AVAILABILITY", "-1",orgId,gatheringType);		
				} else {
					serverID = (Long)inputs.get("serverID");
				}
				retVal = isWinRmAvailable(orgId,serverID,providerId, clientName, gatheringType);
			} else if (type.equalsIgnoreCase("checkCredentials")){
				retVal = validateCredentials(orgId,(String)inputs.get("userName"),(String)inputs.get("domainName"),(String)inputs.get("password"),gatheringType);
			} else if(type.equalsIgnoreCase("checkConnectionServer")){
				if(inputs.get("serverID") == null) {
					serverID = getErrorServerID("PFPermission", "-1",orgId,gatheringType);		
				} else {
					serverID = (Long) inputs.get("serverID");
				}
				retVal = isConnectionServerAvailable(orgId,serverID,gatheringType);
			}
			
		} catch (ModuleException me) {
			if(depArrayList == null){
				depArrayList = new HashMap<Long,ModuleException>();
			}
			depArrayList.put(serverID, me);
			DependencyException de = new ServerDependencyException(orgId,depArrayList);
			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverID,
			        QueryConstants.EQUAL);
			Criteria orgID = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dao =  DependencyDBHandler.getDependencyData("POWERSHELL");
			Row r = dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
			de.setDataCollectedOnce(r!=null);
			throw de;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * On bad credentials, throws the 405 PSInvoke error. On success, clears that error on every
	 * row of the org that holds it.
	 */
	private boolean validateCredentials(Long orgID,String userName,String domainName,String password,String gatheringType) throws Exception{
		boolean retVal = true;
		
		// The method returns true whenever it returns at all, since a failed validation throws
		// instead.
		if(!CredentialUtil.validateAndUpdateCredential(domainName,userName,password,orgID,gatheringType)){
			retVal  = false;
			throw ModuleExceptionFactory.getException("POWERSHELL","PrepareRemotePowerShell","PSInvoke","405",null,null,orgID,null);
		}
		
		
		//reset logon failure error, if any.
		EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::isRemotePowershellAvailable reset logon failure error",gatheringType);			
		
		DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
		Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgID,QueryConstants.EQUAL);
		Iterator rows =  data.getRows("ServerDependencyStatus", orgIdCrit);
		while(rows.hasNext()){			
			Row row = (Row) rows.next();
			Integer status = (Integer) row.get("STATUS");
			if(status!=0){				
				String moduleName = (String) row.get("MODULE_NAME");
				String errorCode = (String) row.get("ERROR_CODE");
				String apiName = (String) row.get("API_NAME");
				Long serverID = (Long) row.get("SERVER_ID");
				if(moduleName.equalsIgnoreCase("PrepareRemotePowerShell") && errorCode.equalsIgnoreCase("405") && apiName.equalsIgnoreCase("PSInvoke")){
					// The reset uses each row's own SERVER_ID, so all servers of the org that
					// failed logon are cleared at once.
					DependencyDBHandler.updateServerStatus("POWERSHELL", orgID, serverID,0, null, null, null, gatheringType);
				}
			}
		}
		
		
		return retVal;
	}
	
	private boolean isWinRmAvailable(Long orgID,Long serverID, String providerId, String clientName, String gatheringType) throws Exception{
		boolean retVal = true;
		// The version is tested before .NET, so a host lacking both gets
		// REMOTE_POWERSHELL_AVAILABILITY recorded; for example version 1.0 without .NET stops at
		// the first test.
		Float version = PowerShellUtil.getPowerShellVersion(gatheringType);
		boolean dotNetInstalled = Configurator.isDotNetInstalled(gatheringType);
		// Shared error record: status "1" marks failure and errorCode is "-1". Only moduleName
		// differs per failed check before the map goes to the map overload of updateServerStatus.
		HashMap<String, String> errorTable = new HashMap<String, String>();
		errorTable.put("type", "POWERSHELL");
		errorTable.put("orgId", orgID.toString());
		errorTable.put("apiName", "");
		errorTable.put("errorCode", "-1");
		errorTable.put("status", "" + 1);
		errorTable.put("serverId", serverID.toString());
		errorTable.put("clientName", clientName);
		errorTable.put("providerId", providerId);
		if(version < 2){
			retVal = false;
			errorTable.put("moduleName", "REMOTE_POWERSHELL_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, gatheringType);
			throw ModuleExceptionFactory.getException("POWERSHELL","REMOTE_POWERSHELL_AVAILABILITY",null,"-1",null,null,orgID,gatheringType);
		} if(!dotNetInstalled){
			retVal = false;
			errorTable.put("moduleName", "DOT_NET_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, gatheringType);
			throw ModuleExceptionFactory.getException("POWERSHELL","DOT_NET_AVAILABILITY",null,"-1",null,null,orgID,gatheringType);
		} if((version < 2) && (!dotNetInstalled)){
			retVal = false;
			errorTable.put("moduleName", "RPS_DOT_NET_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, gatheringType);
			throw ModuleExceptionFactory.getException("POWERSHELL","RPS_DOT_NET_AVAILABILITY",null,"-1",null,null,orgID,gatheringType);
		} else if(version >= 2 && dotNetInstalled){
			EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::isWinRmAvailable reset remote powershell unavailbale error",gatheringType);			
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Iterator rows =  data.getRows("ServerDependencyStatus");
			while(rows.hasNext()){
				
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0){
					
					String moduleName = (String) row.get("MODULE_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					if((moduleName.equalsIgnoreCase("REMOTE_POWERSHELL_AVAILABILITY") && errorCode.equalsIgnoreCase("-1"))
							|| (moduleName.equalsIgnoreCase("RPS_DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1"))
							|| (moduleName.equalsIgnoreCase("DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1"))){
						
						DependencyDBHandler.updateServerStatus("POWERSHELL", orgID, serverID,0, null, null, null, gatheringType);
					}
				}
			}
		} 

		return retVal;
	}
	
	/**
	 * A connection server counts as available when the org's Exchange server versions include
	 * "2010" or "2013"; for example a set holding only "2007" fails.
	 */
	private boolean isConnectionServerAvailable(Long orgID,Long serverID,String gatheringType) throws Exception{
		boolean retVal = true;
		boolean conServerAvailable = false;
		HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(orgID);
		if(availableServerVersions.contains("2010") || availableServerVersions.contains("2013")){
			conServerAvailable = true;
		}
		
		if(!conServerAvailable){
			retVal = false;
			// Records status 1 with module PFPermission, API NoConnectionServer and code "-1" for
			// the server, then throws so checkActions wraps it.
			DependencyDBHandler.updateServerStatus("POWERSHELL", orgID, serverID,1, "PFPermission", "NoConnectionServer", "-1", null);
			throw ModuleExceptionFactory.getException("POWERSHELL","PFPermission","NoConnectionServer","-1",null,null,orgID,null);
		} else {
			EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::isConnectionServerAvailable - reset No connection server available error",gatheringType);			
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Iterator rows =  data.getRows("ServerDependencyStatus");
			while(rows.hasNext()){			
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0){			
					String moduleName = (String) row.get("MODULE_NAME");
					String apiName = (String) row.get("API_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					// As in isWinRmAvailable, each matching row of any org triggers a reset of the
					// given org and server.
					if(moduleName.equalsIgnoreCase("PFPermission") && apiName.equalsIgnoreCase("NoConnectionServer") && errorCode.equalsIgnoreCase("-1")){
						DependencyDBHandler.updateServerStatus("POWERSHELL", orgID, serverID,0, null, null, null, null);
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * orgId, serverId and status are parsed from strings, so each must be present and numeric or
	 * parsing throws.
	 */
	@Override
	public void updateStatus(HashMap<String,String> inputs){
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName = inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		String providerId = inputs.get("providerId");
		if("executeStatisticsCommand".equalsIgnoreCase(moduleName) && "PSInvoke".equalsIgnoreCase(apiName) && "406".equalsIgnoreCase(errorCode)){
			try{
				List<String> membership =  PrivilegeHandler.getMembership(orgId);
				// Have the status as " No Error " if the logged in user has the OrganizationManagement role given
				if(membership.contains("[Organization Management]")){
					moduleName = null;
					apiName = null;
					errorCode = null;
					status = 0;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		// A failing status with a providerId goes through the map overload with the whole inputs
		// map and type added. Everything else, including a 406 cleared above, is written with the
		// explicit fields. For example status "1" with providerId "p1" takes the first branch, and
		// status "0" always takes the second.
		if (providerId != null && status != 0) {
			inputs.put("type", "POWERSHELL");
			DependencyDBHandler.updateServerStatus(inputs, null);
		} else {
			DependencyDBHandler.updateServerStatus("POWERSHELL", orgId, serverId, status, moduleName, apiName, errorCode, null);
		}
	}
	
	/**
	 * Returns null for any path and key.
	 */
	@Override
	public String getRegistryValues(String path, String key){
		return null;
	}
	
	/**
	 * Returns the SERVER_ID of an org row with the given module and error code. Failing that, it
	 * returns the first key among servers whose SERVER_VERSION matches "15." under comparator 10,
	 * then "14." if there are none. It returns 0 when nothing is found or a lookup throws.
	 */
	private Long getErrorServerID(String moduleName,String errorCode,Long orgID,String gatheringType){
		Long retVal = 0L;
		try{
			EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::getErrorServerID begins:: "+moduleName,gatheringType);
			EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::getErrorServerID begins error code:: "+errorCode,gatheringType);
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Criteria c1 = new Criteria(Column.getColumn("ServerDependencyStatus", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerDependencyStatus", "ERROR_CODE"), errorCode, QueryConstants.EQUAL);
			Criteria c3 = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL);
			// When several rows match, only one is returned.
			Row row = data.getRow("ServerDependencyStatus", c1.and(c2).and(c3));
			if(row != null){
				retVal = (Long) row.get("SERVER_ID");
			} else {
				EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::getErrorServerID get Default server",gatheringType);
				Criteria crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"15.",10);
				Map<Long,Float> servers = ExchangeServerUtil.getServers(crit1, orgID, gatheringType);
				if(servers.isEmpty()){
					crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"14.",10);
					servers = ExchangeServerUtil.getServers(crit1, orgID, gatheringType);
				}
				Iterator serversKey = servers.keySet().iterator();
				if(serversKey.hasNext()){
					retVal  = (Long) serversKey.next();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Logging sits in its own try block, so a logging failure cannot lose the ID already
		// found.
		try{
			EmpUtil.logging(Level.INFO,"PowerShellDependencyHandler::getErrorServerID ends::"+retVal,gatheringType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Resets every ServerDependencyStatus row carrying the POWERSHELL dependency's DEPENDENCY_ID
	 * in one update, across all orgs and servers. Each row gets status 0, a null module, API and
	 * error code, and UPDATED_TIME set to now. Any failure, including a missing DependencyStatus
	 * row, is printed and not rethrown, and then nothing is updated.
	 */
	public static void clearPowershellDependencyStatus(){			
		try{
			logger.log(Level.INFO,"Entering clearPowershellDependencyStatus Depndency error");
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long) dependencyStatusRow.get("DEPENDENCY_ID");
			UpdateQuery updateQuery = new UpdateQueryImpl("ServerDependencyStatus");
			updateQuery.setUpdateColumn("STATUS", 0);
			updateQuery.setUpdateColumn("MODULE_NAME", null);
			updateQuery.setUpdateColumn("API_NAME", null);
			updateQuery.setUpdateColumn("ERROR_CODE", null);
			updateQuery.setUpdateColumn("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "DEPENDENCY_ID"), dependencyId, QueryConstants.EQUAL );
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);
			logger.log(Level.INFO,"clearPowershellDependencyStatus Depndency error ends");
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.FINE,"Entering Update Dependency Server Status");
		}
	}
	
}
