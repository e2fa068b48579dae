/*
 * Checks whether an organization's servers can be reached for OWA failed-logon data collection,
 * and reports failures by throwing a ServerDependencyException that maps each failing server id to
 * a ModuleException. checkStatus reads stored per-server status rows under the "OWA_FAILED_LOGON"
 * key, or runs a live check when no such rows exist. A live check fetches IIS logging settings
 * with the organization's credentials and stores them. It then inspects the stored IISServer row's
 * log type and log field flags, writing each outcome back as status 1 (failed, with module, API
 * and error code) or 0 (cleared). checkActions lets callers validate new credentials, which are
 * saved on success, or run a single flag check.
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

public class FailedOwaDependencyHandler implements DependencyHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Reports problems only by throwing. A normal return means no failing server was found, or an
	 * unexpected error was printed and swallowed. typeIdMap is not read.
	 */
	@Override
	public void checkStatus(Long orgId,HashMap typeIdMap)
	throws Exception
	{
		// Created lazily at the first failure, so a null map after the loop means there is nothing
		// to report.
		Map<Long,ModuleException> serverExceptionList=null;
		try
		{
			logger.log(Level.INFO,"Entering checkStatus for Failed OWA Dependency");
			// Stored status rows for this dependency; the same DataObject later answers the
			// DATA_COLLECTED_ONCE lookup.
			DataObject data=DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null,"*"));
			Criteria c1 = new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,0);
			c1 = c1.and(new Criteria(Column.getColumn("Servers","DELETED"), Boolean.valueOf(false), 0));
			sqServer.setCriteria(c1);
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");
			// A value of -1 is treated below as having no stored status, which switches the loop
			// to a live check.
			int dependencyStatusSize = data.size("ServerDependencyStatus");
			
			while(serverRowIt.hasNext()) {
				Row serverRow = serverRowIt.next();
				Long serverId = (Long) serverRow.get("SERVER_ID");
				Integer serverRole=(Integer) serverRow.get("SERVER_ROLE");
				String serverStatus=(String)serverRow.get("STATUS");
				// skip servers that are not managed or whose role bits do not include a checked role
				if(serverRole != 0 && serverRole != 1 && ((serverRole & 0x4001) != 0x4001) && ((serverRole & 4) != 4) || !serverStatus.equalsIgnoreCase("Managed")) {
					continue;
				}
				if(dependencyStatusSize != -1){
					Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverId,0);
					// A server without a stored row contributes nothing.
					Row r = data.getRow("ServerDependencyStatus",serverIdCrit);
					if(r != null) {
						Integer status=(Integer)r.get("STATUS");
						// A nonzero status marks a recorded failure; rows with no MODULE_NAME are
						// ignored.
						if(status != 0) {
							String moduleName=(String)r.get("MODULE_NAME");
							String apiName=(String)r.get("API_NAME");
							String errorCode=(String)r.get("ERROR_CODE");
							if(moduleName != null) {
								if(serverExceptionList==null) {
									serverExceptionList=new HashMap<Long,ModuleException>();
								}
								ModuleException me=ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId);
								serverExceptionList.put(serverId,me);
							}
						}
					}
				} else {
					// The live check runs against the first qualifying server only; the break
					// below ends the loop whether or not it failed.
					try{
					checkCurrentServerStatus(orgId,serverId);										
					} catch(ModuleException me) {
						// dependencyStatusSize is the same on every iteration, so the map is still
						// empty whenever this branch runs.
						serverExceptionList=new HashMap<Long,ModuleException>();
						serverExceptionList.put(serverId,me);
					}
					break;
				}
			}
			
			if(serverExceptionList != null) {
				DependencyException de=new ServerDependencyException(orgId,serverExceptionList);
				// The flag is true when any stored row has DATA_COLLECTED_ONCE set, not only the
				// rows of the failing servers.
				Criteria dataCollectedOnceCrit=new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"),Boolean.valueOf(true),0);
				Row r=data.getRow("ServerDependencyStatus",dataCollectedOnceCrit);
				de.setDataCollectedOnce(r != null);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A ModuleException from either step propagates. Other exceptions are printed and the method
	 * returns normally. checkOWAErrors runs only if checkOWAInfo did not throw.
	 */
	private void checkCurrentServerStatus(Long orgId,Long serverId)
	throws Exception
	{
		try
		{
			checkOWAInfo(orgId,serverId);
			checkOWAErrors(orgId,serverId);
		}catch(ModuleException me) {
			me.printStackTrace();
			throw me;
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true after a successful credential check, or when the named flag check fires.
	 * Unknown types and swallowed errors give false.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs)
	throws Exception
   	{
		try
		{
			logger.log(Level.INFO,"Entering checkActions for OWA Dependency");
			if(type.equalsIgnoreCase("checkCredentials"))
			{
				// orgId arrives as a String; a non-numeric value throws NumberFormatException,
				// which the generic catch prints, and the method returns false.
				Long orgId=Long.parseLong((String)inputs.get("orgId"));
				String domainName=(String)inputs.get("domainName");
				String userName=(String)inputs.get("userName");
				String password=(String)inputs.get("password");
				checkOWAInfo(orgId,userName,password,domainName);
				// Reached only if validation threw nothing; the validator itself may also save the
				// credentials for severity 1 or 2 failures.
				CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
				return true;
			}
			else if(type.equalsIgnoreCase("checkLogType"))
			{
				Row iisRow=(Row)inputs.get("iisRow");
				return checkLogType(iisRow);		
			}
			else if(type.equalsIgnoreCase("checkLogField"))
			{
				Row iisRow=(Row)inputs.get("iisRow");
				return checkLogField(iisRow);		
			}
		}	
		catch(DependencyException de)
		{
			throw de;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * Every value arrives as a String. orgId, serverId and status must parse as numbers, or
	 * NumberFormatException escapes, since nothing here catches it.
	 */
	@Override
	public void updateStatus(HashMap<String,String> inputs)
	{
		Long orgId=Long.parseLong(inputs.get("orgId"));
		Long serverId=Long.parseLong(inputs.get("serverId"));
		String moduleName=inputs.get("moduleName");
		String apiName=inputs.get("apiName");
		String errorCode=inputs.get("errorCode");
		Integer status=Integer.parseInt(inputs.get("status"));
		DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON",orgId,serverId,status,moduleName,apiName,errorCode);
	}
	
	private void checkOWAInfo(Long orgId,Long serverId)
	throws Exception
	{
		// Uses the organization's stored credentials, unlike the four-argument overload, which
		// takes them from the caller.
		Hashtable<String,String> credentialMap=ScheduleUtil.getOrganizationCredentialsMap(orgId);
		String userName=credentialMap.get("userName");
		String password=credentialMap.get("password");
		String domainName=credentialMap.get("domainName");
		checkOWAInfo(orgId,serverId,userName,password,domainName);
	}
	
	/**
	 * Validates caller-supplied credentials against every Managed server with the CAS role
	 * installed. Each server is checked independently, so one failure does not stop the rest.
	 */
	private void checkOWAInfo(Long orgId,String userName,String password,String domainName)
	throws Exception
	{
		try{
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null,"*"));
			sqServer.setCriteria(new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,0).and(new Criteria(Column.getColumn("Servers","DELETED"), Boolean.valueOf(false), 0)));
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");
			Map<Long,ModuleException> serverExceptionList=null;
			while(serverRowIt.hasNext()) {
				Row serverRow = serverRowIt.next();
				Long serverId = (Long) serverRow.get("SERVER_ID");
				Integer serverRole=(Integer) serverRow.get("SERVER_ROLE");
				String serverStatus=(String)serverRow.get("STATUS");
				String serverVersion=(String)serverRow.get("SERVER_VERSION");
				// CAS detection also takes the server version, unlike the raw bit tests in
				// checkStatus.
				boolean roleInstalled=ExchangeServerUtil.isServerRoleInstalled(serverRole,ExchangeServerUtil.ServerRoles.CAS,serverVersion);
				if(roleInstalled && serverStatus.equalsIgnoreCase("Managed")){
					try{
						checkOWAInfo(orgId,serverId,userName,password,domainName);
						checkOWAErrors(orgId,serverId);
					}catch(ModuleException me) {
						if(serverExceptionList==null) {
							serverExceptionList=new HashMap<Long,ModuleException>();
						}
						serverExceptionList.put(serverId,me);					
					} catch(Exception e) {
						e.printStackTrace();												
					}
				}
			}
			
			if(serverExceptionList != null) {
				DependencyException de=new ServerDependencyException(orgId,serverExceptionList);
				DataObject data=DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
				Criteria dataCollectedOnceCrit=new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"),Boolean.valueOf(true),0);
				Row r=data.getRow("ServerDependencyStatus",dataCollectedOnceCrit);
				de.setDataCollectedOnce(r != null);
				// Severity 1 or 2 failures still save the credentials before throwing; any other
				// severity leaves the stored credentials unchanged.
				if(de.getSeverity()==1 || de.getSeverity()==2) {
					CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
				}
				throw de;
			}
					
		}catch(DependencyException de){
			throw de;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A NativeException becomes a stored failure (status 1) plus a ModuleException built from the
	 * same module, API and error code. Other exceptions propagate unchanged.
	 */
	private void checkOWAInfo(Long orgId,Long serverId,String userName,String password,String domainName)
	throws Exception
	{
		try{			 
			Properties loggingProps=IISHandler.getIISDetails(serverId,userName,password,domainName);
			IISDBHandler.updateIISServerLogInfo(serverId,loggingProps);
		}catch(NativeException ne) {
			Hashtable hash=ne.getCriticalError();
			String moduleName=(String)hash.get("MODULE_NAME");
			String apiName=(String)hash.get("API_NAME");
			String errorCode=(String)hash.get("ERROR_CODE");
			DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON",orgId,serverId,Integer.valueOf(1),moduleName,apiName,errorCode);
			ModuleException me=ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId);
			throw me;
		}
	}
			
	/**
	 * Fails on the first flagged check, log type before log fields, so at most one failure is
	 * recorded per call.
	 */
	private void checkOWAErrors(Long orgId,Long serverId)
	throws Exception
	{
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
			sq.addSelectColumn(Column.getColumn("IISServer","*"));
			Criteria crit = new Criteria(Column.getColumn("IISServer","SERVER_ID"),serverId,0);
			sq.setCriteria(crit);
			DataObject iisDO = CommonUtil.getPersistence().get(sq);
			Row r = iisDO.getRow("IISServer");
			if(r != null){
				if(checkLogType(r)){
					// updateServerStatus always throws, so the status-0 write below is skipped
					// when either check fires.
					updateServerStatus(orgId,serverId,"LogType");
				}else if(checkLogField(r)){					
					updateServerStatus(orgId,serverId,"LogFields");
				}
			}
			// Reached when no IISServer row exists or neither check fired; this clears any earlier
			// failure with status 0 and null details.
			DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON",orgId,serverId,Integer.valueOf(0),null,null,null);
		}catch(ModuleException me) {
			me.printStackTrace();
			throw me;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
   
	/**
	 * Signals a problem only when some bit of mask 0x3070f is missing and
	 * TimeUtil.compareCurrentTime on LOG_FIELD_SET_TIME returns true. For flag 0x3070f the masked
	 * value equals the mask, so the result is false; for 0x1070f it differs, and the time check
	 * decides.
	 */
	private boolean checkLogField(Row r)
	{
		Long logFieldFlag = (Long)r.get("LOG_FIELD_FLAG");
		return ((logFieldFlag & 0x3070fL) != 0x3070fL) ?(TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_FIELD_SET_TIME"))):false;
	}
	
	/**
	 * Same pattern with bit 1: LOG_TYPE 3 gives 3&1=1, so the result is false. LOG_TYPE 2 gives 0,
	 * and the time check on LOG_TYPE_SET_TIME decides.
	 */
	private boolean checkLogType(Row r)
	{
		Long logType = (Long)r.get("LOG_TYPE");
		return ((logType & 1L) != 1L) ?(TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_TYPE_SET_TIME"))):false;
	}
	
	/**
	 * Never returns normally. It records status 1 with API name moduleName+"_API" (for example
	 * "LogType_API") and error code "-1", then throws the matching ModuleException.
	 */
	private void updateServerStatus(Long orgId,Long serverId,String moduleName)
	throws ModuleException
	{
		String apiName = new String(moduleName+"_API");
		String errorCode = "-1";
		DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON",orgId,serverId,Integer.valueOf(1),moduleName,apiName,errorCode);
		ModuleException me=ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId);
		throw me;
	}
	
	/**
	 * Returns null for every path and key.
	 */
	@Override
	public String getRegistryValues(String path,String key)
	{
		return null;
	}	
}
