/*
 * Decides whether client-access monitoring for an organization is blocked, and reports a problem
 * by throwing a ServerDependencyException. checkStatus gathers four inputs: whether archived data
 * exists (isTablesNotEmpty), whether PowerShell is installed, whether .NET is installed, and a
 * ModuleException built by checkAndFillException from the first stored error code. An install
 * problem replaces that error-code entry. A missing-data entry is added only when both are
 * installed, no code was stored and no data exists. Every entry is put under key 0L, so the map
 * carried by the exception holds at most one problem.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorClientAccessServerHandler implements DependencyHandler
{

	/**
	 * Logger.getLogger returns the same instance for the same name, so this handler shares the
	 * GatheringLogger with anything else that asks for it.
	 */
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Accepts every action without looking at its arguments.
	 */
	@Override
	public boolean checkActions(String action, HashMap hashmap)
	{
		return true;
	}

	/**
	 * Returns normally when no problem is found and throws a DependencyException otherwise. Any
	 * other exception is printed and swallowed, so the check then ends without throwing. That
	 * includes a failed archive lookup in isTablesNotEmpty, which is not guarded separately here.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception
	{
		try
		{
			logger.log(Level.INFO, "Entering checkStatus for Client Access Server Dependency");
			Long arcId = (Long) typeIdMap.get("ARCHIVE_ID");
			Long reportConfigId = (Long) typeIdMap.get("REPORT_CONFIG_ID");
			// True once archived data has been collected; it is passed on to the thrown exception
			// through setDataCollectedOnce.
			boolean isOnce = isTablesNotEmpty(arcId);
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled(); // check whether Dot net and powershell correctly installed or not
			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Runs before the install checks so a stored error code is known, though the install
			// branches below may discard it.
			checkAndFillException(orgId,reportConfigId,serverExceptionList);
			// Neither component is installed. A fresh map drops any error-code entry, so only the
			// combined install problem is reported.
			if(pwrInstalled == false && isNetInstalled == false)
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "BOTH_NET_PS", "NOT_INSTALLED", "-1", null, null, orgId);
				serverExceptionList.put(0L, me);
			}
			else if(pwrInstalled == true && isNetInstalled == true)
			{
				// Example: both installed, no coded monitor row, an empty archive table and at
				// most one metadata row gives EMPTY_DATA_TABLE.
				if(serverExceptionList.size() == 0 && !isOnce) // check wether old data available or not
				{
					ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "EMPTY_DATA_TABLE", "NO_ROWS", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
			}
			else
			{
				// Exactly one component is missing here, so one inner branch always fires, and the
				// earlier error-code entry is discarded.
				serverExceptionList = new HashMap<Long,ModuleException>();
				if(isNetInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "DOT_NET", "NOT_INSTALLED", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
				else if(pwrInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "POWER_SHELL", "NOT_INSTALLED", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
			}
			// An empty map means nothing blocks monitoring, and the method returns quietly.
			if(serverExceptionList.size() != 0)
			{
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		}
		catch(DependencyException de)
		{
			// Rethrown so the caller receives the result; the broader catch below would otherwise
			// swallow it.
			throw de;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the PowerShellMonitor rows for the report configuration. Rows whose ERROR_CODE is null
	 * or empty are skipped. The first row that has a code becomes one ModuleException under key
	 * 0L. A query failure is printed and leaves the map unchanged.
	 */
	private static void checkAndFillException(Long orgId,Long reportConfigId,HashMap<Long,ModuleException> serverExceptionList)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			while(itr.hasNext())
			{
				Row pwrRow = (Row) itr.next();
				String errorCode = (String) pwrRow.get("ERROR_CODE");
				// Fallback text, used only by code 455 when STATUS is null, empty or "-".
				String status="Some exception occured during data gathering";
				if(pwrRow.get("STATUS")!=null && !((String) pwrRow.get("STATUS")).equals("") && !((String) pwrRow.get("STATUS")).equals("-"))
				{
					status = (String) pwrRow.get("STATUS");
				}
				// Every branch below ends with break, so no later row is examined once a coded row
				// is found.
				if(errorCode != null && errorCode.equals("") == false){
					if(errorCode.equals("405")){
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "405", "Wrong Credentials", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("404")){
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "404", "Privilege Issue", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("0")){
						// Code 0 still adds an entry, so checkStatus throws for it just as for any
						// failure code.
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "0", "Running", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("409")){ 
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "409", "Unable to Execute Commands test user missing", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("411")){ 
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "411", "Unable to Execute Commands using test user", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("402")) { 
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "402", "Remote Powershell Error", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("410")) { 
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "410", "Server Version Issue", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("451")) {
						// This code is filed under the DAG_EXCHANGE module, whereas the other
						// named codes here use CLIENT_ACCESS.
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE","451", "The server returned an invalid or unrecognized responseThe server returned an invalid or unrecognized response", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("412")) {
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "412", "Waiting", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("499")) {
						// If showRemotePSError returns false, no entry is added, but the loop
						// still stops, so a 499 row hides any later rows.
						if(DashboardDependencyHandler.showRemotePSError(orgId, "monitor")) {
							ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId);
							serverExceptionList.put(0L, me);
						}
						break;
					}  else if(errorCode.equals("455")) {
						ModuleException me = ModuleExceptionFactory.getException("CLIENT_ACCESS", "455", status, "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else {
						// Any other code passes the raw STATUS value. Unlike the 455 case, it is
						// not replaced by the fallback text and can be null.
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING", "OBJECT_ERROR", (String) pwrRow.get("STATUS"), null, null, orgId); 
						serverExceptionList.put(0L, me);
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the table named in the ArchivePolicy row has rows. Failing that, it
	 * returns true when more than one non-deleted ERP_MetaTable row carries that name. Example: a
	 * count of 0 with 2 metadata rows gives true, and with 1 gives false. Lookup failures
	 * propagate to checkStatus.
	 */
	private boolean isTablesNotEmpty(Long arcId) throws Exception 
	{
		Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
		DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
		Row arcRow = archiveDO.getRow("ArchivePolicy");

		String table = (String) arcRow.get("TABLENAME");
		if (CommonUtil.getCount(table, null) > 0) 
		{
			return true;
		} 
		else 
		{
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if (metaDetails.size("ERP_MetaTable") > 1) 
			{
				return true;
			} 
			else 
			{
				return false;
			}
		}
	}

	/**
	 * Does nothing; the inputs are ignored.
	 */
	@Override
	public void updateStatus(HashMap<String, String> inputs)
	{

	}

	private void updateStatus(Long orgId, Integer status, String moduleName, String apiName, String errorCode, String userName, String domainName)
	{

	}

	/**
	 * Returns true without using orgID.
	 */
	public static boolean executeCmdlet(Long orgID) throws Exception
	{

		return true;
	}

	/**
	 * Returns null for any property and key.
	 */
	@Override
	public String getRegistryValues(String propertyName, String registryKey)
	{
		return null;
	}

}
