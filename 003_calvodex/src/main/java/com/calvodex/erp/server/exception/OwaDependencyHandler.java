/*
 * Checks whether OWA data gathering can run for an organization's Exchange servers and reports
 * each failing server as a ServerDependencyException whose map is keyed by server id. checkStatus
 * reads the per-server rows stored through DependencyDBHandler. When there are none, it probes one
 * server live. Live probes fetch IIS logging details with the organization's credentials, store
 * them, then test the IIS log type and log field flags. Each probe records status 1 with the
 * failing module, API and error code, or status 0 when nothing failed. Apart from
 * DependencyException, most caught exceptions are printed and swallowed, so callers see a normal
 * return.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.owa.IISDBHandler;
import com.calvodex.erp.server.gathering.owa.IISHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OwaDependencyHandler implements DependencyHandler {
	/**
	 * Shared by all instances; messages go to the gathering log rather than a class-named logger.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");
	public OwaDependencyHandler(){
		
	}
	/**
	 * Reports stored or live OWA failures for the non-deleted servers of orgId by throwing a
	 * ServerDependencyException; it returns normally when no server has failed.
	 */
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception{
		Map<Long, ModuleException> serverExceptionList = null;
		try{
			logger.log(Level.INFO, "Entering checkStatus for OWA Dependency");
			DataObject data = DependencyDBHandler.getDependencyData("OWA");
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c1 = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId,0);
			c1 = c1.and(new Criteria(Column.getColumn("Servers", "DELETED"),Boolean.valueOf(false),0));
			sqServer.setCriteria(c1);
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");
			
			// The else branch below treats -1 as "no stored status rows", and then switches to a
			// single live check.
			int dependencyStatusSize = data.size("ServerDependencyStatus");
			while(serverRowIt.hasNext()){
				Row serverRow = serverRowIt.next();
                Long serverId = (Long)serverRow.get("SERVER_ID");
              
                // The role filter below keeps roles 0 and 1, and any role with both bits of 0x4001
                // or with bit 4 set. For example, role 6 is kept because 6 & 4 = 4, while role 2
                // is skipped.
                Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
                String serverStatus = (String)serverRow.get("STATUS");
            
                // skip servers whose role bits match none of the relevant roles
                if(serverRole != 0 && serverRole != 1 && (serverRole & 0x4001) != 0x4001 && (serverRole & 4) != 4) continue;
                // Only servers whose status is Managed are checked; case is ignored.
                if(!(serverStatus.equalsIgnoreCase("Managed"))){
                	continue;
                }
                // Stored path: a server is reported only if it has a status row with a nonzero
                // STATUS. The exception is rebuilt from the module, API and error code saved with
                // that row.
                if(dependencyStatusSize != -1){
	                Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverId, 0);
	                Row r = data.getRow("ServerDependencyStatus", serverIdCrit);
	                if(r != null){
	                	Integer status = (Integer)r.get("STATUS");
	                	if(status != 0){
	                		// Created lazily, so a null map after the loop means no server failed.
	                		if(serverExceptionList == null){
	                			serverExceptionList = new HashMap<Long, ModuleException>();
	                		}
	                		String moduleName = (String)r.get("MODULE_NAME");
	                    	String apiName = (String)r.get("API_NAME");
	                    	String errorCode = (String)r.get("ERROR_CODE");
	                    	ModuleException me = ModuleExceptionFactory.getException("OWA", moduleName, apiName, errorCode, null, null, orgId);
	                    	serverExceptionList.put(serverId, me);
	                	}
	                }
                }else{
                	// Live path: only the first qualifying server is probed, then the loop ends
                	// whether or not the probe failed.
                	try{
                		checkCurrentServerStatus(orgId, serverId);
                	}catch(ModuleException me){
                		serverExceptionList = new HashMap<Long, ModuleException>();
                		serverExceptionList.put(serverId, me);
                	}
                	break;
                }
			}
			
			if(serverExceptionList != null){
				DependencyException de =  new ServerDependencyException(orgId, serverExceptionList);
				// If any stored status row has DATA_COLLECTED_ONCE set to true, the exception is
				// flagged so callers can tell that data was gathered at least once.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, 0);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);
				if(r != null){
					de.setDataCollectedOnce(true);
				}else{
					de.setDataCollectedOnce(false);
				}
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches IIS info first and then checks log settings, so a credential or IIS failure stops
	 * before the log checks. Only ModuleException propagates.
	 */
	private void checkCurrentServerStatus(Long orgId, Long serverId) throws Exception{
		try{
			checkOWAInfo(orgId, serverId);
			checkOWAErrors(orgId, serverId);
			
		}catch(ModuleException me){
			me.printStackTrace();
			throw me;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on type, ignoring case. It returns false for an unrecognized type or when a
	 * non-dependency exception is swallowed.
	 */
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception{
		try{
			logger.log(Level.INFO, "Entering checkActions for OWA Dependency");
			if(type.equalsIgnoreCase("checkCredentials")){
				// orgId arrives as a String in the map and is parsed here; a missing key makes
				// parseLong throw, which the catch below swallows.
				Long orgId = Long.parseLong((String)inputs.get("orgId"));
				String domainName = (String)inputs.get("domainName");
				String userName = (String)inputs.get("userName");
				String password = (String)inputs.get("password");
				
				// Credentials are saved afterwards only when the check across all servers throws
				// nothing.
				checkOWAInfo(orgId, userName, password, domainName);
				CredentialUtil.updateOWACredentials(orgId, domainName, userName, password);
				return true;
			}
			if(type.equalsIgnoreCase("checkLogType")){
				Row iisRow = (Row)inputs.get("iisRow");
				// true means a log-type problem was detected, not that the check passed.
				return checkLogType(iisRow);
			}
			if(type.equalsIgnoreCase("checkLogField")){
				Row iisRow = (Row)inputs.get("iisRow");
				return checkLogField(iisRow);
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Every value arrives as a String. Numeric fields are parsed here with no catch, so bad input
	 * throws to the caller.
	 */
	public void updateStatus(HashMap<String, String> inputs){
		Long orgId = Long.parseLong((String)inputs.get("orgId"));
		Long serverId = Long.parseLong((String)inputs.get("serverId"));
		String moduleName = (String)inputs.get("moduleName");
		String apiName = (String)inputs.get("apiName");
		String errorCode = (String)inputs.get("errorCode");
		Integer status = Integer.parseInt((String)inputs.get("status"));
		DependencyDBHandler.updateServerStatus("OWA", orgId, serverId, status, moduleName, apiName, errorCode);
	}
	
	public String getRegistryValues(String path, String key){
		return null;
	}
	
	/**
	 * Loads the organization's stored credentials and runs the credential-based check for one
	 * server.
	 */
	private void checkOWAInfo(Long orgId, Long serverId) throws Exception{
		Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		String userName = (String)credentialMap.get("userName");
		String password = (String)credentialMap.get("password");
		String domainName = (String)credentialMap.get("domainName");
		checkOWAInfo(orgId, serverId, userName, password, domainName);
	}
	
	/**
	 * Validates supplied credentials against every Managed server with the CAS role. Unlike
	 * checkStatus, it does not filter out deleted rows, and it keeps going after a failure so that
	 * each failing server is collected.
	 */
	private void checkOWAInfo(Long orgId, String userName, String password, String domainName) throws Exception{
		try{
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null, "*"));
			sqServer.setCriteria(new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId,0));
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");
			Map<Long, ModuleException> serverExceptionList = null;
			while(serverRowIt.hasNext()){
				Row serverRow = serverRowIt.next();
                Long serverId = (Long)serverRow.get("SERVER_ID");
                Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
                String serverStatus = (String)serverRow.get("STATUS");
                String serverVersion =(String) serverRow.get("SERVER_VERSION");
                
                // Role detection is version-aware, so the same SERVER_ROLE value is interpreted
                // against SERVER_VERSION.
                boolean roleInstalled = ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS,serverVersion);
                if(roleInstalled && serverStatus.equalsIgnoreCase("Managed")){
                	try{
                		checkOWAInfo(orgId, serverId, userName, password, domainName);
                		checkOWAErrors(orgId, serverId);	
                	}catch(ModuleException me){
                		if(serverExceptionList == null) serverExceptionList =  new HashMap<Long, ModuleException> ();
                		serverExceptionList.put(serverId, me);
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                }
			}
			if(serverExceptionList != null){
				DependencyException de =  new ServerDependencyException(orgId, serverExceptionList);
				DataObject data = DependencyDBHandler.getDependencyData("OWA");
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, 0);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);
				if(r == null){
					de.setDataCollectedOnce(false);
				}else{
					de.setDataCollectedOnce(true);
				}
				// At severity 1 or 2 the supplied credentials are still saved before the exception
				// is thrown.
				if(de.getSeverity() == 1 ||  de.getSeverity() == 2){
					CredentialUtil.updateOWACredentials(orgId, domainName, userName, password);
				}
				throw de;
			}

		}catch(DependencyException de){
			throw de;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fetches IIS logging properties with the given credentials and stores them for the server. A
	 * native failure is recorded as status 1 with its critical error details, then rethrown as a
	 * ModuleException.
	 */
	private void checkOWAInfo(Long orgId, Long serverId, String userName, String password, String domainName) throws Exception{
		try{
			Properties loggingProps = IISHandler.getIISDetails(serverId, userName, password, domainName);
			IISDBHandler.updateIISServerLogInfo(serverId, loggingProps);
		}catch(NativeException ne){
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			DependencyDBHandler.updateServerStatus("OWA", orgId, serverId, Integer.valueOf(1), moduleName, apiName, errorCode);
			ModuleException me = ModuleExceptionFactory.getException("OWA", moduleName, apiName, errorCode, null, null, orgId);
			throw me;
		}
	}
	
	/**
	 * Checks log type first and log fields only if the type passed. Either failure records status
	 * 1 and throws, so the status-0 update below runs only when both pass or there is no IISServer
	 * row.
	 */
	private void checkOWAErrors(Long orgId, Long serverId) throws Exception{
		try{
			//check IISServer table
    		SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
    		sq.addSelectColumn(Column.getColumn("IISServer", "*"));
    		Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"),serverId,0);
    		sq.setCriteria(crit);
    		DataObject iisDO = CommonUtil.getPersistence().get(sq);
    		Row r = iisDO.getRow("IISServer");
    		if(r != null){
    			if(checkLogType(r)){
    				updateServerStatus(orgId, serverId, "LogType");
    			}else if(checkLogField(r)){
    				updateServerStatus(orgId, serverId, "LogFields");
    			}
    		}
			// Resets the server to status 0 with no error details, clearing any earlier recorded
			// failure.
			DependencyDBHandler.updateServerStatus("OWA", orgId, serverId, Integer.valueOf(0), null, null, null);
		}catch(ModuleException me){
			me.printStackTrace();
			throw me;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private boolean checkLogField(Row r){
		Long logFieldFlag = (Long)r.get("LOG_FIELD_FLAG");
    	// Returns false when all bits of 0x3070F are set. Otherwise the result comes from
    	// comparing LOG_FIELD_SET_TIME with the current time. For example, flag 0x3070F gives
    	// false, while 0x30700 lacks the low bits and falls to the time comparison.
    	return (((logFieldFlag & 0x3070FL) == 0x3070FL) ? false: TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_FIELD_SET_TIME")));
	}
	
	private boolean checkLogType(Row r){
		Long logType = (Long)r.get("LOG_TYPE");
    	// Returns false when bit 0 of LOG_TYPE is set. Otherwise, as for log fields, the result
    	// depends on LOG_TYPE_SET_TIME.
    	return (((logType & 1) == 1) ? false: TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_TYPE_SET_TIME")));
	}
	/**
	 * Always throws. For moduleName "LogType" it records status 1 with API "LogType_API" and error
	 * code "-1", then throws the matching ModuleException.
	 */
	private void updateServerStatus(Long orgId, Long serverId, String moduleName) throws ModuleException{
		String apiName = new String(moduleName+"_API");
		String errorCode = "-1";
		DependencyDBHandler.updateServerStatus("OWA", orgId, serverId, Integer.valueOf(1), moduleName, apiName, errorCode);
		ModuleException me = ModuleExceptionFactory.getException("OWA", moduleName, apiName, errorCode, null, null, orgId);
		throw me;
	}
}
