/*
 * Checks and maintains the PowerShell dependency state that is stored as ServerDependencyStatus
 * rows under the POWERSHELL dependency. checkStatus reads an org's rows, optionally narrowed to
 * one server, and turns each nonzero-status row of a known server into a ModuleException gathered
 * into a thrown ServerDependencyException. checkActions dispatches an action type to a private
 * probe for the PowerShell/.NET prerequisites, the credentials or a connection server. Each probe
 * records or clears status rows and throws a ModuleException on failure, which checkActions wraps,
 * keyed by the server id it resolved. updateStatus and clearPowershellDependencyStatus write
 * status rows directly.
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
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellDependencyHandler implements DependencyHandler {
	private static Logger logger =Logger.getLogger("GatheringLogger");

	/**
	 * Returns normally when no matching row has a nonzero STATUS. Otherwise it throws a
	 * ServerDependencyException. Any other exception is printed and swallowed, so the caller then
	 * sees a normal return.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap inputMap) throws Exception{
		logger.log(Level.INFO,"PowerShellDependencyHandler::checkStatus begins");
		Map<Long,ModuleException> serverExceptionList = null;
		try{
			Iterator<Row> rows=null;
			Object serverID = null;
			// With no map or no SERVER_ID entry, every row of the org is examined.
			if(inputMap!=null){
				serverID = (inputMap.get("SERVER_ID"));
			}
			Criteria orgIdCrit = new Criteria( Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			if(serverID!=null){
				Criteria serverIdCrit = new Criteria( Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
				rows= data.getRows("ServerDependencyStatus", orgIdCrit.and(serverIdCrit)) ;
			}else{
				rows= data.getRows("ServerDependencyStatus", orgIdCrit);
			}
			// Acts as a filter: rows whose SERVER_ID is not a key of the org's server map, fetched
			// with no extra criteria, are skipped.
			Map<Long,Float> servers=ExchangeServerUtil.getServers((Criteria) null,orgId);


			while(rows.hasNext()){
				Row r = rows.next();
				if(r!=null && servers.get((Long)r.get("SERVER_ID")) != null ){
					Integer status = (Integer)r.get("STATUS");
					if(status!=0){
						// Created lazily, so a null map after the loop means no failing row was
						// found.
						if(serverExceptionList == null){
							serverExceptionList= new HashMap<Long,ModuleException>();
						}
						String moduleName = (String)r.get("MODULE_NAME");
						String apiName=(String)r.get("API_NAME");
						String errorCode=(String)r.get("ERROR_CODE");
						Long server = (Long) r.get("SERVER_ID");
						ModuleException me = ModuleExceptionFactory.getException("POWERSHELL", moduleName, apiName,errorCode, null, null, orgId);
						// One entry per server. If server 7 has two failing rows, the one iterated
						// later replaces the earlier exception.
						serverExceptionList.put(server,me);
					}
				}
			}
			if(serverExceptionList != null){
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				// This flag looks at any row of the org with DATA_COLLECTED_ONCE true, regardless
				// of the SERVER_ID filter used above.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true,QueryConstants.EQUAL);
				Row r =data.getRow("ServerDependencyStatus", dataCollectedOnceCrit.and(orgIdCrit));
				de.setDataCollectedOnce(r!=null);
				throw(de);
			}
		}catch(DependencyException de){
			throw de;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Type is matched case-insensitively against checkWinRm, checkCredentials and
	 * checkConnectionServer. Any other type returns false. Each probe returns true or throws, so
	 * true means the check passed. A non-ModuleException failure is printed and yields false.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String,Object> inputs) throws Exception{
		boolean retVal = false;
		// The value is parsed from toString, so the orgId entry may be a Long or a numeric String,
		// but it must be present.
		Long orgId = Long.parseLong(inputs.get("orgId").toString());
		// Stays 0 for checkCredentials, so a credential failure is keyed under server 0 in the
		// thrown exception.
		Long serverID =0l;
		String providerId = null;
		String clientName = null;
		if(inputs!=null){
			providerId = (String)inputs.get("providerId");
			clientName = (String)inputs.get("clientName");
		}
		Map<Long,ModuleException> serverExceptionMap = null;
		try{
			logger.log(Level.INFO,"Entering checkActions for Powershell Dependency");
			if(type.equalsIgnoreCase("checkWinRm")){
				// Without an explicit server, the error is attached to the server already carrying
				// this module's -1 error, or to a fallback server from getErrorServerID.
				if(inputs.get("serverID") == null ){
					serverID = getErrorServerID("REMOTE_POWERSHELL_AVAILABILITY","-1", orgId);
				}else{
					// The serverID entry must hold a Long, or the cast fails and the generic catch
					// returns false.
					serverID = (Long) inputs.get("serverID");
				}
				retVal = isWinRmAvailable(orgId,serverID,providerId, clientName);
			}else if(type.equalsIgnoreCase("checkCredentials")){
				retVal = validateCredentials(orgId, (String)inputs.get("userName"), (String)inputs.get("domainName"), (String)inputs.get("password") );
			}else if(type.equalsIgnoreCase("checkConnectionServer")){
				if(inputs.get("serverID") == null ){
					serverID = getErrorServerID("PFPermission","-1", orgId);
				}else{
					serverID = (Long) inputs.get("serverID");
				}
				retVal = isConnectionServerAvailable(orgId,serverID);
			}
		}catch(ModuleException me){
			if(serverExceptionMap==null)
				serverExceptionMap=new HashMap<Long,ModuleException>();
			serverExceptionMap.put(serverID,me);
			DependencyException de=new ServerDependencyException(orgId,serverExceptionMap);
			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverID,QueryConstants.EQUAL);
			Criteria orgID = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,QueryConstants.EQUAL);
			DataObject dao = DependencyDBHandler.getDependencyData("POWERSHELL");
			// Unlike checkStatus, the flag here is true when any status row exists for this org
			// and server, not when DATA_COLLECTED_ONCE is set.
			Row r=dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
			de.setDataCollectedOnce(r!=null);
			throw de;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Throws the PSInvoke 405 error when the credential does not validate. On success it clears
	 * that same error on every status row of this org that carries it.
	 */
	private boolean validateCredentials(Long orgID, String userName, String domainName, String password) throws Exception {
		boolean retVal = true;
		// The credential is validated and, as the name of the call says, updated through
		// CredentialUtil; a false result becomes the PSInvoke 405 exception.
		if(!CredentialUtil.validateAndUpdateCredential(domainName, userName, password,orgID, null)){
			retVal = false;
			throw ModuleExceptionFactory.getException("POWERSHELL", "PrepareRemotePowerShell", "PSInvoke", "405", null, null, orgID);
		}else{
			logger.log(Level.INFO,"PowerShellDependencyHandler::isRemotePowershellAvailable reset logon failure error");
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			// The scan covers every row of the org, so the logon error is cleared on all its
			// servers, not just one.
			Iterator rows= data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0){
					String moduleName= (String) row.get("MODULE_NAME");
					String errorCode =(String) row.get("ERROR_CODE");
					String apiName = (String) row.get("API_NAME");
					Long serverID =(Long) row.get("SERVER_ID");
					if(moduleName.equalsIgnoreCase("PrepareRemotePowerShell") && errorCode.equalsIgnoreCase("405")&& apiName.equalsIgnoreCase("PSInvoke")){
						// Resetting passes status 0 with null module, API and error code for that
						// server.
						DependencyDBHandler.updateServerStatus("POWERSHELL",orgID,serverID,0,null,null,null,null);

					}
				}
			}
		}
		return retVal;
	}

	/**
	 * The first missing prerequisite is written to the given server's status row through the error
	 * map and thrown as a ModuleException. The version check comes before the .NET check. When
	 * both prerequisites are present, the availability errors are cleared instead.
	 */
	private boolean isWinRmAvailable(Long orgID,Long serverID, String providerId, String clientName) throws Exception {
		boolean retVal = true;
		Float version = PowerShellUtil.getPowerShellVersion();
		boolean dotNetInstalled = Configurator.isDotNetInstalled();
		// The keys mirror the map form that updateStatus passes to
		// DependencyDBHandler.updateServerStatus. moduleName is added only by the failing branch.
		HashMap<String,String> errorTable=new HashMap<String,String>();
		errorTable.put("type","POWERSHELL");
		errorTable.put("orgId",orgID.toString());
		errorTable.put("apiName","");
		errorTable.put("errorCode","-1");
		errorTable.put("status","1");
		errorTable.put("serverId",serverID.toString());
		errorTable.put("clientName",clientName);
		errorTable.put("providerId",providerId);

		// When PowerShell is below version 2 and .NET is also missing, this branch fires first, so
		// REMOTE_POWERSHELL_AVAILABILITY is the error recorded.
		if (version < 2) {
			retVal = false;
			errorTable.put("moduleName","REMOTE_POWERSHELL_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, null);
			throw ModuleExceptionFactory.getException("POWERSHELL","REMOTE_POWERSHELL_AVAILABILITY", null, "-1", null, null ,orgID);
		}
		if(!dotNetInstalled){
			retVal = false;
			errorTable.put("moduleName","DOT_NET_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, null);
			throw ModuleExceptionFactory.getException("POWERSHELL", "DOT_NET_AVAILABILITY", null, "-1", null, null, orgID);
		}
		if (version < 2 && !dotNetInstalled)  {
			retVal = false;
			errorTable.put("moduleName","RPS_DOT_NET_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, null);
			throw ModuleExceptionFactory.getException("POWERSHELL", "RPS_DOT_NET_AVAILABILITY", null, "-1", null, null, orgID);
		}
		if (version >= 2 && dotNetInstalled)  {
			logger.log(Level.INFO,"PowerShellDependencyHandler::isWinRmAvailable reset remote powershell unavailbale error");
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			// Rows are read without an org filter. Each matching row is reset with this method's
			// orgID and the row's own SERVER_ID.
			Iterator rows= data.getRows("ServerDependencyStatus");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0){
					String moduleName= (String) row.get("MODULE_NAME");
					String errorCode =(String) row.get("ERROR_CODE");
					// Only failing rows whose module is one of the three availability checks and
					// whose error code is -1 are reset.
					if((moduleName.equalsIgnoreCase("REMOTE_POWERSHELL_AVAILABILITY") && errorCode.equalsIgnoreCase("-1"))|| (moduleName.equalsIgnoreCase("RPS_DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1") ) || (moduleName.equalsIgnoreCase("DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1"))){
						DependencyDBHandler.updateServerStatus("POWERSHELL",orgID,(Long) row.get("SERVER_ID"),0,null,null,null,null);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Succeeds when the org's available server versions contain the string "2010" or "2013".
	 * Otherwise status 1 with PFPermission/NoConnectionServer/-1 is written for serverID and the
	 * matching exception is thrown.
	 */
	private boolean isConnectionServerAvailable(Long orgID, Long serverID) throws Exception{
		boolean retVal = true;
		boolean conServerAvailable = false;
		HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(orgID);
		if(availableServerVersions.contains("2010") || availableServerVersions.contains("2013")){
			conServerAvailable = true;
		}
		if (!conServerAvailable) {
			retVal = false;
			DependencyDBHandler.updateServerStatus("POWERSHELL", orgID, serverID, 1, "PFPermission", "NoConnectionServer", "-1", null);
			throw ModuleExceptionFactory.getException("POWERSHELL", "PFPermission", "NoConnectionServer", "-1", null, null, orgID);
		}else{
			logger.log(Level.INFO,"PowerShellDependencyHandler::isConnectionServerAvailable - reset No connection server available error");
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			// As in isWinRmAvailable, every failing NoConnectionServer row is reset, whatever its
			// org.
			Iterator rows= data.getRows("ServerDependencyStatus");
			while(rows.hasNext()){
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0){
					String moduleName= (String) row.get("MODULE_NAME");
					String apiName = (String) row.get("API_NAME");
					String errorCode =(String) row.get("ERROR_CODE");
					if(moduleName.equalsIgnoreCase("PFPermission") && apiName.equalsIgnoreCase("NoConnectionServer") && errorCode.equalsIgnoreCase("-1")){
						DependencyDBHandler.updateServerStatus("POWERSHELL",orgID,(Long) row.get("SERVER_ID"),0,null,null,null,null);
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * orgId, serverId and status must parse as numbers. There is no catch around them, so a
	 * missing or non-numeric value escapes as a runtime exception.
	 */
	@Override
	public void updateStatus(HashMap<String,String> inputs) {
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId =Long.parseLong(inputs.get("serverId"));
		String moduleName =inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode= inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		String providerId = inputs.get("providerId");
		// A 406 PSInvoke failure of executeStatisticsCommand is turned into success (status 0,
		// null module, API and code) when the org's membership list contains "[Organization
		// Management]". If reading the membership fails, the error is printed and the original
		// failure is kept.
		if("executeStatisticsCommand".equalsIgnoreCase(moduleName) && "PSInvoke".equalsIgnoreCase(apiName) && "406".equalsIgnoreCase(errorCode)){
			try {
					List<String> membership = PrivilegeHandler.getMembership(orgId);
					if(membership.contains("[Organization Management]")){
						moduleName = null;
						apiName = null;
						errorCode = null;
						status = 0;
					}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Only a failure that carries a providerId goes through the map form, with type added, so
		// the extra keys such as providerId travel with it. Success, or a missing providerId, uses
		// the positional update.
		if(providerId!=null&& status!=0){
			inputs.put("type", "POWERSHELL");
			DependencyDBHandler.updateServerStatus(inputs, null);
		}else{
			DependencyDBHandler.updateServerStatus("POWERSHELL",orgId,serverId,status,moduleName,apiName,errorCode, null);
		}
	}

	/**
	 * The server is the SERVER_ID of a row for this org with the given module and error code.
	 * Failing that, it is the first server whose SERVER_VERSION starts with "15.", then with
	 * "14.". The result is 0 when nothing matches or a lookup throws.
	 */
	private Long getErrorServerID(String moduleName,String errorCode, Long orgID) {
		logger.log(Level.INFO,"PowerShellDependencyHandler::getErrorServerID begins::{0}",moduleName);
		logger.log(Level.INFO,"PowerShellDependencyHandler::getErrorServerID begins error code::{0}",errorCode);
		Long retVal = 0L;
		try{
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			Criteria c1 = new Criteria(Column.getColumn("ServerDependencyStatus", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ServerDependencyStatus", "ERROR_CODE"), errorCode, QueryConstants.EQUAL);
			Criteria c3 = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL);
			Row row = data.getRow("ServerDependencyStatus",c1.and(c2).and(c3));
			if(row!=null){
				retVal = (Long) row.get("SERVER_ID");
			}else{
				logger.log(Level.INFO,"PowerShellDependencyHandler::getErrorServerID get Default server");
				Criteria crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"15." , QueryConstants.STARTS_WITH);
				Map<Long,Float> servers = ExchangeServerUtil.getServers(crit1,orgID);
				if(servers.isEmpty()){
					crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"14." , QueryConstants.STARTS_WITH);
					servers = ExchangeServerUtil.getServers(crit1,orgID);
				}
				// The first key of the returned map is taken, so which server is chosen among
				// several depends on the iteration order of the map ExchangeServerUtil returns.
				Iterator serversKey = servers.keySet().iterator();
				if(serversKey.hasNext()){
					retVal = (Long) serversKey.next();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.INFO,"PowerShellDependencyHandler::getErrorServerID ends::"+retVal);
		return retVal;
	}


	/**
	 * No registry lookup applies to this dependency; null is returned.
	 */
	@Override
	public String getRegistryValues(String path,String key) {
		return null;
	}

	/**
	 * One update query resets every ServerDependencyStatus row of the POWERSHELL dependency,
	 * across all orgs and servers. It sets status 0, nulls the module, API and error code, and
	 * stamps the current time.
	 */
	public static void clearPowershellDependencyStatus(){
		try{
			logger.log(Level.INFO,"Entering clearPowershellDependencyStatus Depndency error");
			DataObject data = DependencyDBHandler.getDependencyData("POWERSHELL");
			// If the dependency data has no DependencyStatus row, the get on the next line throws,
			// and the catch only prints it, so nothing is reset.
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long) dependencyStatusRow.get("DEPENDENCY_ID");
			UpdateQuery updateQuery= new UpdateQueryImpl("ServerDependencyStatus");
			updateQuery.setUpdateColumn("STATUS", 0);
			updateQuery.setUpdateColumn("MODULE_NAME", null);
			updateQuery.setUpdateColumn("API_NAME", null);
			updateQuery.setUpdateColumn("ERROR_CODE", null);
			updateQuery.setUpdateColumn("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "DEPENDENCY_ID"), dependencyId, QueryConstants.EQUAL);
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);
			logger.log(Level.INFO,"clearPowershellDependencyStatus Depndency error ends");
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.FINE,"Entering Update Dependency Server Status");
		}
	}
}
