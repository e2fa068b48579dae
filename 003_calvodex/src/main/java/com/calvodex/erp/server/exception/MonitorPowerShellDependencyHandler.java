/*
 * Checks whether PowerShell-based monitoring can run for an organization and, if it cannot,
 * reports why by throwing a ServerDependencyException. checkStatus reads the archive and report
 * configuration ids from the map and asks PowerShellServerDBHandler whether PowerShell and .NET
 * are installed. It takes the first error recorded in the PowerShellMonitor rows through
 * checkAndFillException, and uses isTablesNotEmpty to decide whether data was ever gathered. A
 * missing prerequisite replaces any monitor error. The remaining interface methods return fixed
 * values or do nothing.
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
import java.util.logging.Logger;

public class MonitorPowerShellDependencyHandler implements DependencyHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		try {
			// Both values must be Long; any other type raises a ClassCastException, which the
			// generic catch prints and swallows, so the check then reports no problem.
			Long arcId = (Long) typeIdMap.get("ARCHIVE_ID");
			Long reportConfigId = (Long) typeIdMap.get("REPORT_CONFIG_ID");
			boolean isOnce = isTablesNotEmpty(arcId);
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled();
			//Adding Fresh Instance for keeping the Exception details clear.
			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>(); 
			// The monitor rows are read first, but the branches below discard that result whenever
			// PowerShell or .NET is missing, so installation problems take priority over monitor
			// errors.
			checkAndFillException(orgId,reportConfigId,serverExceptionList);
			// There are four cases: neither component installed gives BOTH_NET_PS; both installed
			// keeps the monitor error, if any; exactly one missing names that component.
			if (!pwrInstalled && !isNetInstalled){
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "BOTH_NET_PS", "NOT_INSTALLED", "-1", null, null, orgId);
				serverExceptionList.put(0L, me);
			}else
				if (pwrInstalled && isNetInstalled){
					// With both components installed and no monitor error, an archive without data
					// means nothing was gathered yet; for example, clean monitor rows and
					// isTablesNotEmpty false give MONITOR_NO_DATA.
					if(serverExceptionList.size() == 0 && (!isOnce)){///i.e There is no error in PowershellMonitor
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITOR_NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
					}
				}
				else{
					serverExceptionList = new HashMap<Long,ModuleException>();
					// Only one of the two flags is false in this branch, so exactly one of these
					// inner cases applies.
					if (!isNetInstalled){
							ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "DOT_NET", "NOT_INSTALLED", "-1", null, null, orgId);
							serverExceptionList.put(0L, me);
						}else
							if (!pwrInstalled){
							ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "POWER_SHELL", "NOT_INSTALLED", "-1", null, null, orgId);
							serverExceptionList.put(0L, me);
						}
				}
			
			// Every entry is stored under key 0L, so the map holds at most one exception.
			if(serverExceptionList.size() != 0){				
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		} catch (DependencyException de) {			
			throw de;
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the PowerShellMonitor rows of this report configuration and stops at the first row
	 * with a non-empty ERROR_CODE, putting one mapped exception under key 0. If no row has a code,
	 * the map stays empty. A database failure is printed and leaves the map unchanged.
	 */
	private static void checkAndFillException(Long orgId,Long reportConfigId,HashMap<Long,ModuleException> serverExceptionList){
		try{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportConfigId, QueryConstants.EQUAL);
			DataObject monitorDO = CommonUtil.getPersistence().get("PowerShellMonitor", criteria);
			Iterator itr = monitorDO.getRows("PowerShellMonitor");
			while(itr.hasNext()){
				Row pwrRow = (Row) itr.next();
				String errorCode = (String) pwrRow.get("ERROR_CODE");
				if(errorCode == null || errorCode.equals("")){
					//No error for this row.
				}else{
					if(errorCode.equals("405")){
						// Credential Issue
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING_INVALID_CREDENTIAL", "CREDENTIALS_WRONG", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						return;
					}
					if(errorCode.equals("404")){
						// User cannot execute the command
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MAILBOX_LOG", "USER_CANNOT_EXECUTE_COMMAND", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						return;
					}
					// Code 407 maps to the same exception as 404.
					if(errorCode.equals("407")){
						// User cannot execute the command
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MAILBOX_LOG", "USER_CANNOT_EXECUTE_COMMAND", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						return;
					}
					if(errorCode.equals("0")){
						// Data Gathering Underprocess
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "COLLECTION_RUNNING", "DATA_GATHERING_RUNNING", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						return;
					}
					// A 499 is reported as a remote PowerShell error only when
					// DashboardDependencyHandler.showRemotePSError allows it; otherwise it falls
					// through to the generic case below.
					if(errorCode.equals("499") && DashboardDependencyHandler.showRemotePSError(orgId)){
						//Remote Powershell Error or a Timeout Error
						ModuleException me = ModuleExceptionFactory.getException("DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId);
						serverExceptionList.put(0L, me);
						return;
					}
					// Any other code, including a suppressed 499, gives a generic MONITORING error
					// that carries the row's STATUS value as its error code.
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MONITORING", "OBJECT_ERROR", (String)pwrRow.get("STATUS"), null, null, orgId);
					serverExceptionList.put(0L, me);
					return;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if the archive policy's current table has rows, or if more than one non-deleted
	 * ERP_MetaTable entry exists for that table name. For example, a count of 0 with two live
	 * entries gives true, and with one entry gives false. Any exception, such as a missing policy
	 * row, yields false.
	 */
	private static boolean isTablesNotEmpty(Long arcId){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String) arcRow.get("TABLENAME");
			//Data in the current table means data was collected
			if(CommonUtil.getCount(table, null) > 0) return true;
			//Otherwise more than one partition entry also means data was collected
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable",criteria);
			if (metaDetails.size("ERP_MetaTable") > 1) //Assuming First Partition is Empty.
				return true;
			return false;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
		// No actions are supported; every type returns false.
		return false;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs) {

	}	

	@Override
	public String getRegistryValues(String path, String key) {
		return null; // No registry values
	}
}
