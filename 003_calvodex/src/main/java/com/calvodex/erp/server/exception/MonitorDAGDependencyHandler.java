/*
 * Decides whether DAG monitoring for an organization is blocked, and reports a problem by throwing
 * a ServerDependencyException. checkStatus gathers five inputs: whether archived data exists,
 * whether PowerShell is installed, whether .NET is installed, whether the organization has any
 * database availability group rows, and the first stored error code via checkAndFillException. An
 * install problem replaces the error-code entry. With both components installed, a missing DAG or
 * missing data is recorded instead. Every entry uses key 0L, so at most one problem travels with
 * the exception.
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

public class MonitorDAGDependencyHandler implements DependencyHandler
{

	/**
	 * Logger.getLogger returns the same instance for the same name, so both handlers write to the
	 * one GatheringLogger.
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
	 * Returns normally when no problem is found and throws a DependencyException otherwise. Other
	 * exceptions are printed and swallowed, which ends the check without throwing.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception
	{
		try
		{
			logger.log(Level.INFO, "Entering checkStatus for DAG Dependency");
			Long arcId = (Long) typeIdMap.get("ARCHIVE_ID");
			Long reportConfigId = (Long) typeIdMap.get("REPORT_CONFIG_ID");
			boolean isOnce = false;
			// Guarded on its own, so a failed archive lookup only leaves isOnce false instead of
			// ending the whole check.
			try
			{
				isOnce = isTablesNotEmpty(arcId);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled(); // check whether Dot net and powershell correctly installed or not
			boolean isNoDag = emptyDAG(orgId);
			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Runs before the install checks; the branches below may overwrite or discard what it
			// records.
			checkAndFillException(orgId,reportConfigId,serverExceptionList);
			if(pwrInstalled == false && isNetInstalled == false)
			{
				// Neither component is installed. A fresh map drops any error-code entry, leaving
				// only the combined install problem.
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "BOTH_NET_PS", "NOT_INSTALLED", "-1", null, null, orgId);
				serverExceptionList.put(0L, me);
			}
			else if(pwrInstalled == true && isNetInstalled == true)
			{
				// An empty DAG takes precedence and, because it shares key 0L, overwrites any
				// error-code entry. Example: a stored 405 and no DatabaseAvailGroups rows gives
				// EMPTY_DAG, not 405.
				if(isNoDag)
				{
					ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "EMPTY_DAG", "NO_ROWS", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
				else if(serverExceptionList.size() == 0 && !isOnce) // check wether old data available or not
				{
					// Reached only when a DAG exists, no coded row was found and no archived data
					// exists.
					ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "EMPTY_DAG_DATA_TABLE", "NO_ROWS", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
			}
			else
			{
				// Exactly one component is missing here, so one inner branch always fires, and the
				// earlier entry is discarded.
				serverExceptionList = new HashMap<Long,ModuleException>();
				if(isNetInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "DOT_NET", "NOT_INSTALLED", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
				else if(pwrInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "POWER_SHELL", "NOT_INSTALLED", "-1", null, null, orgId);
					serverExceptionList.put(0L, me);
				}
			}
			if(serverExceptionList.size() != 0)
			{
				DependencyException de = new ServerDependencyException(orgId,serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		}
		catch(DependencyException de)
		{
			// Rethrown so the caller receives the result rather than having it swallowed below.
			throw de;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True only when the query succeeds and finds no DatabaseAvailGroups row for orgId. A failed
	 * query is printed and yields false, so the organization is then treated as having a DAG.
	 */
	private boolean emptyDAG(Long orgId)
	{
		boolean retVal = false;
		try
		{
			Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", c);
			if(dobj.isEmpty())
			{
				retVal = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns true when the table named in the ArchivePolicy row has rows, or else when more than
	 * one non-deleted ERP_MetaTable row carries that name. Example: 0 rows with 2 metadata rows
	 * gives true, and with 1 gives false. Failures propagate to checkStatus.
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
	 * Records one DAG_EXCHANGE ModuleException under key 0L for the first PowerShellMonitor row,
	 * for this report configuration, whose ERROR_CODE is non-null and non-empty. Earlier rows
	 * without a code are skipped, and a query failure is printed and leaves the map unchanged.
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
				// Every branch ends with break, so later rows are never examined once a coded row
				// is found.
				if(errorCode != null && errorCode.equals("") == false){
					if(errorCode.equals("405")){
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "405", "Wrong Credentials", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("404")){
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "404", "Privilege Issue", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("0")){
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "0", "Running", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("402")) { 
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "402", "Remote Powershell Error", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else if(errorCode.equals("410")) { 
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "410", "Server Version Issue", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("451")) {
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE","451", "The server returned an invalid or unrecognized responseThe server returned an invalid or unrecognized response", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("499") && DashboardDependencyHandler.showRemotePSError(orgId, "monitor")) {
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					}  else if(errorCode.equals("455")) {
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "455", status, "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						break;
					} else {
						// Catches every code not matched above, including 499 when
						// showRemotePSError returns false. It passes the raw STATUS value, which
						// can be null.
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING", "OBJECT_ERROR", (String) pwrRow.get("STATUS"), null, null, orgId); 
						serverExceptionList.put(0L, me);
						break;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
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
