/*
 * Decides whether DAG monitoring for an organization has a dependency problem, and reports one by
 * throwing a ServerDependencyException. checkStatus combines archived data presence
 * (isTablesNotEmpty), PowerShell and .NET installation, whether the organization has any
 * DatabaseAvailGroups rows (emptyDAG), and any PowerShellMonitor error for the report
 * configuration (checkAndFillException). Every exception is stored under key 0L, so at most one is
 * reported and a later put replaces an earlier one. The order of priority is install problems
 * first, then a missing DAG, then row errors, then an empty data table.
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
import com.calvodex.erp.server.util.EmpUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorDAGDependencyHandler implements DependencyHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	public boolean checkActions(String actionName, HashMap actionParams,String gatheringType) {
		return true;
	}

	/**
	 * Expects Long values under ARCHIVE_ID and REPORT_CONFIG_ID in typeIdMap. Throws only when a
	 * problem is found, and setDataCollectedOnce records whether archived data exists.
	 */
	@SuppressWarnings("unchecked")
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception
	{
		try
		{

			EmpUtil.logging(Level.INFO, "Entering checkStatus for DAG Dependency", "monitor");


			Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
			Long reportConfigId = (Long)typeIdMap.get("REPORT_CONFIG_ID");
			boolean isOnce = isTablesNotEmpty(arcId);
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled("monitor");
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled("monitor");
			// Queried even when the install checks fail, although the result is read only when
			// both components are installed.
			boolean isNoDag = emptyDAG(orgId);

			HashMap<Long, ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Errors from the rows survive only in the branch where both components are installed;
			// the other branches start a fresh map.
			checkAndFillException(orgId, reportConfigId, serverExceptionList);

			if ( !pwrInstalled && !isNetInstalled ) {

				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","BOTH_NET_PS","NOT_INSTALLED","-1", null,null,orgId,"monitor");
				serverExceptionList.put(0L,me);
			}
			else if (pwrInstalled && isNetInstalled) 
			{
				// Stored under the same 0L key, so a missing DAG replaces any row error just
				// gathered. For example, a recorded 405 with no DAG rows throws only EMPTY_DAG.
				if(isNoDag) {
					ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","EMPTY_DAG","NO_ROWS","-1", null,null,orgId,"monitor");
					serverExceptionList.put(0L,me);
				}
				else if(serverExceptionList.size() == 0 && !isOnce){ 
					ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","EMPTY_DAG_DATA_TABLE","NO_ROWS","-1", null,null,orgId,"monitor");
					serverExceptionList.put(0L,me);
				}
			}
			else {
				// Exactly one component is missing here, so exactly one of the two inner branches
				// adds an entry.
				serverExceptionList = new HashMap<Long,ModuleException>();
				if(!isNetInstalled){
					ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","DOT_NET","NOT_INSTALLED","-1", null,null,orgId,"monitor");
					serverExceptionList.put(0L,me);
				}
				else if(!pwrInstalled){
					ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","POWER_SHELL","NOT_INSTALLED","-1", null,null,orgId,"monitor");
					serverExceptionList.put(0L,me);
				}

			}
			if(serverExceptionList.size()!=0)
			{

				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;

			}

		}catch(DependencyException de){
			// Rethrown so that the general handler below does not swallow the report.
			throw de;
		}catch(Exception e){
			// Other failures, including those from the archive lookup, are printed, and the method
			// returns without reporting anything.
			e.printStackTrace();
		}
	}

	/**
	 * True only when the query succeeds and finds no DatabaseAvailGroups row for orgId. A query
	 * failure is printed and yields false, so checkStatus then treats the organization as having
	 * DAGs.
	 */
	private boolean emptyDAG(Long orgId) {
		boolean retVal = false;

		try {
			Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", c);

			if(dobj.isEmpty()) {
				retVal = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * True when the archive table named by the ArchivePolicy row for arcId has rows. Failing that,
	 * it is true when more than one non-deleted ERP_MetaTable row names the table. For example, 0
	 * data rows with 2 metadata rows gives true, and with 1 metadata row gives false.
	 */
	@SuppressWarnings("unused")
	private boolean isTablesNotEmpty(Long arcId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
		DataObject  archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
		Row arcRow = archiveDO.getRow("ArchivePolicy");

		String table = (String) arcRow.get("TABLENAME");
		if(CommonUtil.getCount(table, null) > 0){
			return true;
		}

		/** Table column count should be more than or equal 2 **/
		criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
		criteria = criteria.and( new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
		DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
		if(metaDetails.size("ERP_MetaTable")>1){
			return true;
		}

		return false;
	}

	/**
	 * Adds at most one exception and returns, skipping rows with a null or empty ERROR_CODE. Codes
	 * without a branch here, such as 409, 411 and 412, reach the generic AUDIT_POWERSHELL
	 * exception at the end. Failures are printed and not rethrown.
	 */
	private static void checkAndFillException(Long orgId, Long reportConfigId, HashMap<Long,ModuleException> serverExceptionList) 
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			// Only the first row carrying an error code is reported
			while(itr.hasNext())
			{
				Row pwrRow = (Row)itr.next();
				String errorCode = (String) pwrRow.get("ERROR_CODE");
				// Default message. It is replaced when STATUS is non-null, non-empty and not "-".
				// It is read only by the 402 check and the 455 branch.
				String status = "Some exception occured during data gathering";
				if(pwrRow.get("STATUS") != null && !((String)pwrRow.get("STATUS")).equals("") && !((String)pwrRow.get("STATUS")).equals("-")){
					status = (String) pwrRow.get("STATUS");
				}
				if(errorCode != null && !errorCode.equals("")){
					if(errorCode.equals("405")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","405","Wrong Credentials","-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}
					else if(errorCode.equals("404")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","404","Privilege Issue","-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}
					else if(errorCode.equals("0")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","0","Running","-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}

					else if(errorCode.equals("402")){
						// Case-insensitive match on the PrepareRemotePowerShellExePolicy step
						// selects the ExePolicy code. Any other 402 keeps code 402.
						if(status.equalsIgnoreCase("PrepareRemotePowerShellExePolicy")){
							ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","ExePolicy","Remote Powershell Error","-1", null,null,orgId,"monitor");
							serverExceptionList.put(0L,me);

							return;
						}
						else{
							ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","402","Remote Powershell Error","-1", null,null,orgId,"monitor");
							serverExceptionList.put(0L,me);

							return;
						}
					}
					else if(errorCode.equals("410")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","410","Server Version Issue","-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}
					else if(errorCode.equals("451")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","451","The server returned an invalid or unrecognized response","-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}
					else if(errorCode.equals("499")){
						// When showRemotePSError is false, nothing is added here and control falls
						// through to the generic exception below.
						boolean onPrem = DashboardDependencyHandler.showRemotePSError(orgId, "monitor");
						if(onPrem){
							ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","499","Remote Powershell and Timeout Error","-1", null,null,orgId,"monitor");
							serverExceptionList.put(0L,me);

							return;
						}
					}
					else if(errorCode.equals("455")){
						ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE","455",status,"-1", null,null,orgId,"monitor");
						serverExceptionList.put(0L,me);

						return;
					}

					// Uses the raw STATUS value, not the defaulted status, so it can still be
					// null, empty or "-".
					ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL","MONITORING","OBJECT_ERROR",(String) pwrRow.get("STATUS"), null,null,orgId,"monitor");
					serverExceptionList.put(0L,me);

					return;
				} 
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public void updateStatus(HashMap<String, String> inputs) {}

	private void updateStatus(Long orgId, Integer status, String moduleName, String apiName, String errorCode, String userName, String domainName) {}

	/**
	 * Returns true for every orgID without doing any work.
	 */
	public static boolean executeCmdlet(Long orgID) throws Exception {
		return true;
	}

	/**
	 * Returns null for every path and key.
	 */
	@Override
	public String getRegistryValues(String path, String key) {
		return null;
	}
}
