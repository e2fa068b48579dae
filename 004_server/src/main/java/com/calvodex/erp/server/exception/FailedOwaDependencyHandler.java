/*
 * Checks that each managed Exchange server's IIS logging can be read and is set up as the OWA
 * failed-logon data needs, storing results under OWA_FAILED_LOGON. checkStatus normally reads the
 * stored per-server rows and turns each failed one into a ModuleException. When the stored status
 * data reports size -1, it runs a live check on one server instead. A live check first fetches IIS
 * logging details with organization credentials and saves them, then inspects the saved IISServer
 * row's log type and field flags. Each failing step writes a status 1 row and throws; per-server
 * exceptions are gathered into a ServerDependencyException, and a passing server gets status 0.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class FailedOwaDependencyHandler implements DependencyHandler
{
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public void checkStatus(Long orgId,HashMap typeIdMap ) throws Exception
	{
		Map<Long,ModuleException> serverExceptionList = null;
		try
		{
			logger.log(Level.INFO,"Entering checkStatus for Failed OWA Dependency");
			DataObject data = DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c1 = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId,QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn("Servers","DELETED"),false,QueryConstants.EQUAL));
			sqServer.setCriteria(c1);
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");
	
			int dependencyStatusSize = data.size("ServerDependencyStatus"); 
			while(serverRowIt.hasNext())
			{
				Row serverRow = serverRowIt.next();
				Long serverId = (Long)serverRow.get("SERVER_ID");
				Integer serverRole = (Integer) serverRow.get("SERVER_ROLE");
				String serverStatus = (String)serverRow.get("STATUS");
				// A role of 0 or 1, both bits of 0x4001, or bit 0x4 qualifies; for example, role
				// 0x4003 passes because 0x4003 & 0x4001 is 0x4001. The server must also be
				// Managed.
				if((serverRole == 0 || serverRole == 1 || (serverRole & 0x4001) == 0x4001 || (serverRole & 0x00000004) == 0x00000004) && serverStatus.equalsIgnoreCase("Managed"))
				{
					// With size -1, only the first qualifying server is checked live, and the loop
					// stops whatever the result.
					if(dependencyStatusSize == -1)
					{
						try
						{
							checkCurrentServerStatus(orgId, serverId);
						}
						catch(ModuleException me)
						{
							serverExceptionList = new HashMap<Long,ModuleException>();
							serverExceptionList.put(serverId, me);
						}
						break;
					}
					else
					{
						// Otherwise each qualifying server's stored row is read; a missing row or
						// STATUS 0 adds nothing.
						Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"), serverId,QueryConstants.EQUAL);
						Row r = data.getRow("ServerDependencyStatus",serverIdCrit);
						if(r != null)
						{
							Integer status = (Integer)r.get("STATUS");
							if(status != 0)
							{
								String moduleName= (String)r.get("MODULE_NAME");
								String apiName =  (String)r.get("API_NAME");
								String errorCode = (String)r.get("ERROR_CODE");
								// A failed row with a null module name adds nothing.
								if(moduleName != null)
								{
									if(serverExceptionList == null)
									{
										serverExceptionList = new HashMap<Long,ModuleException>();
									}
									ModuleException me = ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId, (String)null);
									serverExceptionList.put(serverId, me);
								}
							}
						}
					}
				}
			}
			
			if(serverExceptionList != null)
			{
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				// Reported true if any status row in the data has DATA_COLLECTED_ONCE set, not
				// only rows of the failed servers.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"), true, QueryConstants.EQUAL);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);
				de.setDataCollectedOnce(r != null);
				throw de;
			}
		}
		catch(DependencyException de)
		{
			throw de;
		}
		catch(Exception e)
		{
			// Exceptions other than DependencyException are printed and the method returns
			// normally.
			e.printStackTrace();
		}
	}

	/**
	 * Fetches IIS details before running the log checks, so the checks read freshly stored
	 * IISServer data. A ModuleException is rethrown; anything else is printed and dropped.
	 */
	private void checkCurrentServerStatus(Long orgId,Long serverId) throws Exception
	{
		try
		{
			checkOWAInfo(orgId,serverId);
			checkOWAErrors(orgId,serverId);
		}
		catch (ModuleException me)
		{
			me.printStackTrace();
			throw me;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public boolean checkActions(String type,HashMap<String,Object> inputs,String gatheringType) throws Exception 
	{
		try
		{
			logger.log(Level.INFO,"Entering checkActions for OWA Dependency");
			// The credentials under test are saved here only if the check over every CAS server
			// throws no DependencyException. orgId must arrive as a String because of the cast.
			if(type.equalsIgnoreCase("checkCredentials"))
			{
				Long orgId = Long.parseLong((String)inputs.get("orgId"));
				String domainName = (String)inputs.get("domainName");
				String userName = (String)inputs.get("userName");
				String password = (String)inputs.get("password");
				checkOWAInfo(orgId,userName,password,domainName);
				CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
				return true;
			}
			else if(type.equalsIgnoreCase("checkLogType"))
			{
				// Returns the raw check result: true means the log-type bit is missing and the
				// time comparison held.
				Row iisRow = (Row)inputs.get("iisRow");
				return checkLogType(iisRow);
			}
			else if(type.equalsIgnoreCase("checkLogField"))
			{
				Row iisRow = (Row)inputs.get("iisRow");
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
		// Unknown types and swallowed exceptions give false.
		return false;
	}
	
	
	public void updateStatus(HashMap<String, String> inputs)
	{
		// Long.parseLong and Integer.parseInt throw NumberFormatException when orgId, serverId or
		// status is absent.
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName =inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON", orgId, serverId, status, moduleName, apiName, errorCode,null);
	}
	private void checkOWAInfo(Long orgId, Long serverId)throws Exception 
	{
		// Uses the organization's stored credentials, while the credentials check in checkActions
		// passes the ones under test.
		Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		String userName = credentialMap.get("userName");
		String password = credentialMap.get("password");
		String domainName = credentialMap.get("domainName");
		checkOWAInfo(orgId, serverId, userName, password, domainName);
	}

	/**
	 * Checks every Managed, non-deleted server with the CAS role. Per-server ModuleExceptions are
	 * gathered and thrown together.
	 */
	private void checkOWAInfo(Long orgId, String userName, String password,String domainName) throws Exception 
	{
		try
		{
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn(null, "*"));
			sqServer.setCriteria(new Criteria(Column.getColumn("Servers", "ORG_ID"),orgId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL)));
			Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");   
			Map<Long,ModuleException> serverExceptionList = null;
			while(serverRowIt.hasNext())
			{
				Row serverRow = serverRowIt.next();
				Long serverId = (Long)serverRow.get("SERVER_ID");
				Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
				String serverStatus = (String) serverRow.get("STATUS");
				String serverVersion = (String) serverRow.get("SERVER_VERSION");
				
				// CAS membership is decided by ExchangeServerUtil from role and version, not by
				// the bit test used in checkStatus.
				boolean roleInstalled = ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersion, null);
				if(roleInstalled && serverStatus.equalsIgnoreCase("Managed"))
				{
					try
					{
						checkOWAInfo(orgId,serverId,userName,password,domainName);
						checkOWAErrors(orgId,serverId);
					}
					catch(ModuleException me)
					{
						if(serverExceptionList == null)
						{
							serverExceptionList = new HashMap<Long,ModuleException>();
						}
						serverExceptionList.put(serverId, me);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			if(serverExceptionList != null)
			{
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				
				DataObject data = DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"), true, QueryConstants.EQUAL);
				Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);
				de.setDataCollectedOnce(r != null);
				// On severity 1 or 2, the credentials are still saved before the exception is
				// thrown.
				if( de.getSeverity() == 1 || de.getSeverity() == 2 )
				{
					CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
				}
				throw de;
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
	}

	private void checkOWAInfo(Long orgId, Long serverId, String userName, String password , String domainName)  throws Exception 
    {
		try
		{
			Properties loggingProps;
			// Fetches the server's IIS logging properties with the given credentials and stores
			// them for checkOWAErrors; nothing is written to the status table on success.
			loggingProps = IISHandler.getIISDetails(serverId,userName,password,domainName);
			IISDBHandler.updateIISServerLogInfo(serverId,loggingProps);
		}
		catch(NativeException ne)
		{
			// The native error's critical table supplies the module, API and error code, which are
			// stored as status 1 and rethrown as a ModuleException.
			Hashtable hash = ne.getCriticalError();			
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON", orgId, serverId, 1, moduleName, apiName, errorCode,null);			
			ModuleException me = ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId, (String)null);
			throw me;
		}
    }

	private void checkOWAErrors(Long orgId,Long serverId) throws Exception
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("IISServer"));
			sq.addSelectColumn(Column.getColumn("IISServer","*"));
			Criteria crit = new Criteria(Column.getColumn("IISServer","SERVER_ID"),serverId,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			DataObject iisDO = CommonUtil.getPersistence().get(sq);
			Row r = iisDO.getRow("IISServer");
			// With no IISServer row, both checks are skipped and the status is still reset to 0.
			if(r != null)
			{
				// Log type is checked before log fields, so at most one failure is stored per run.
				// updateServerStatus always throws, so the status 0 write below runs only when
				// neither check fired.
				if(checkLogType(r))
				{
					updateServerStatus(orgId,serverId,"LogType");
				}
				else if(checkLogField(r))
				{
					updateServerStatus(orgId,serverId,"LogFields");
				}
			}
			
			DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON", orgId, serverId, 0, null, null, null,null);
		}	
		catch(ModuleException me)
		{
			me.printStackTrace();
			throw me;
		}
		catch(Exception e)
		{
			// Other exceptions are printed and not rethrown, and the status 0 write may then have
			// been skipped.
			e.printStackTrace();
		}
	}
	
	private boolean checkLogField(Row r)
	{
		Long logFieldFlag = (Long)r.get("LOG_FIELD_FLAG");
		// All bits of 198415 must be set. A flag equal to 198415 gives false without looking at
		// the time, while a flag of 0 returns TimeUtil.compareCurrentTime on LOG_FIELD_SET_TIME.
		return ((logFieldFlag & 198415) != 198415 ? TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_FIELD_SET_TIME")) : false);
	}

	private boolean checkLogType(Row r)
	{
		Long logType = (Long)r.get("LOG_TYPE");
		// An odd LOG_TYPE gives false; an even one returns the time comparison on
		// LOG_TYPE_SET_TIME.
		return ((logType & 1) != 1 ? TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_TYPE_SET_TIME")) : false);
	}

	/**
	 * Always throws: it writes status 1 with API name moduleName + "_API" (LogType gives
	 * LogType_API) and error code -1, then raises the matching ModuleException.
	 */
	private void updateServerStatus(Long orgId,Long serverId,String moduleName) throws ModuleException
	{
		String apiName = new String(moduleName+"_API");
		String errorCode ="-1";
		DependencyDBHandler.updateServerStatus("OWA_FAILED_LOGON", orgId, serverId, 1, moduleName, apiName, errorCode,null);
		ModuleException me = ModuleExceptionFactory.getException("OWA_FAILED_LOGON",moduleName,apiName,errorCode,null,null,orgId, (String)null);
		throw me;
	}
	
	/**
	 * This handler reads no registry and always returns null.
	 */
	public String getRegistryValues(String path, String key)
	{
		return null;
	}

}
