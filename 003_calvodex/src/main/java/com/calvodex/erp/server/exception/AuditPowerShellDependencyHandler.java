/*
 * Checks, for one organisation, whether each server listed under the ExchangeServer key of
 * typeIdMap is ready for PowerShell-based audit collection, and reports problems by throwing a
 * ServerDependencyException. checkStatus classifies each server from its PowerShellServer row, its
 * error code and its configuration bits, and uses checkReportAction to see whether the archive
 * policy monitors a given action. It then applies organisation-wide overrides when PowerShell or
 * .NET is missing. isTablesNotEmpty decides whether data has been collected, which both selects
 * NO_DATA and is stored on the thrown exception. The remaining interface methods are empty.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class AuditPowerShellDependencyHandler  implements DependencyHandler{
	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public String getRegistryValues(String path, String key)
	{
		return null;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs)
	{
	}


	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception
	{
		return false;
	}
	
	@Override
	public void checkStatus(Long orgId,HashMap typeIdMap)throws Exception
	{
		try{
			HashMap<Long,ArrayList<Long>> serverList = (HashMap<Long,ArrayList<Long>>)typeIdMap.get("ExchangeServer");
			boolean isConfig = (Boolean)typeIdMap.get("CONFIG");
			Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
			boolean isOnce = isTablesNotEmpty(arcId);
			// Installation state is read once for all servers and applied only after the loop,
			// where it replaces the per-server results.
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled();
			int configuredCount = 0,unaddedCount=0;
			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Each server gets exactly one map entry, from the first matching case in this order:
			// not added; bit 1 with the owner-access action monitored; bit 8; error code 402, 404
			// or 405; otherwise configured. For example, a configured value of 9 gives
			// SERVER_NOT_CONFIGURED if that action is monitored and
			// DEFAULT_MBX_AUDIT_SETTING_NOT_SET if it is not.
			for(Iterator<Long> serverIdIterator = serverList.keySet().iterator();serverIdIterator.hasNext();){
				Long serverId = serverIdIterator.next();
				boolean isServerAdded = getServerStatus(serverId);
				String errorCode = PowerShellServerDBHandler.getErrorCode(serverId);
				int isServerConfigured = PowerShellServerDBHandler.getIsServerConfigured(serverId);
				if (!isServerAdded){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "SERVER_UNADDED", "ADD", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
					unaddedCount++;
				}
				else if((isServerConfigured & 1)==1 && checkReportAction(arcId,"erp.audit.action_name.owner_access_audit")){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "SERVER_NOT_CONFIGURED", "CONFIGURED", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else if((isServerConfigured & 8)==8){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "DEFAULT_MBX_AUDIT_SETTING_NOT_SET", "CONFIGURED", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else if(errorCode.equals("402")){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "REMOTE_POWERSHELL", "ACCESS", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else if(errorCode.equals("404")){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "MAILBOX_LOG", "PRIVILEGE", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else if(errorCode.equals("405")){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "INVALID_CREDENTIAL", "CREDENTIALS_WRONG", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else{
					// A configured server still gets a ONE_SERVER entry, so when only some servers
					// are ready, they are reported alongside the failing ones.
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "ONE_SERVER", "CONFIGURED", "-1",null,null,orgId);
					serverExceptionList.put(serverId, me);
					configuredCount++;

				}
			}
			// When every server is configured, the per-server entries are dropped, and only
			// NO_DATA under key 0 can remain, when no data has been collected.
			if (configuredCount == serverList.size())
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				if (!isOnce)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "NO_DATA", "EMPTY_TABLE", "-1",null,null,orgId);
					serverExceptionList.put(0L, me);
				}
			}
			// ALL_UNADDED takes precedence over the installation checks, which sit in the else
			// branches. With an empty server map both counts are zero, so this branch is taken and
			// ALL_UNADDED replaces any NO_DATA set just above.
			if(unaddedCount==serverList.size())
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "ALL_UNADDED", "ADD", "-1", null,null,orgId);
				serverExceptionList.put(0L, me);
			}
			else if (pwrInstalled == false && isNetInstalled == false)
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "BOTH_NET_PS", "NOT_INSTALLED", "-1",null,null,orgId);
				serverExceptionList.put(0L, me);
			}
			else if (pwrInstalled == false || isNetInstalled == false){
				serverExceptionList = new HashMap<Long,ModuleException>();
				if (isNetInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "DOT_NET", "NOT_INSTALLED", "-1",null,null,orgId);
					serverExceptionList.put(0L, me);
				}else if (pwrInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "POWER_SHELL", "NOT_INSTALLED", "-1",null,null,orgId);
					serverExceptionList.put(0L, me);
				}
					
			}
			// The map is keyed by server id, or by 0 for the organisation-wide cases built after
			// the loop.
			if (serverExceptionList.size() != 0) {
					DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
					de.setDataCollectedOnce(isOnce);
					throw de;
			}
		}
		catch(DependencyException de)
		{
			throw de; 
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	//To check the Server is added or not
	private static boolean getServerStatus(Long serverId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("PowerShellServer", criteria);
			// The server counts as added unless the PowerShellServer lookup reports -1. Exceptions
			// give false, which checkStatus treats as unadded.
			boolean retVal = !(archiveDO.size("PowerShellServer") == -1);
			return retVal;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Looks up the policy's TABLENAME and returns true if that table has rows. Otherwise it
	 * returns true only when more than one non-deleted ERP_MetaTable entry has that name. Any
	 * exception gives false.
	 */
	private static boolean isTablesNotEmpty(Long arcId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String)arcRow.get("TABLENAME");
			if (CommonUtil.getCount(table,null)>0)
				return true;
			
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if (metaDetails.size("ERP_MetaTable")<=1)
				return false;
			else
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true if any non-deleted report configuration of the archive policy is mapped,
	 * through AUDMonitorActionsMap, to an AUDAction whose ACTION_NAME equals actionName. Any
	 * failure is printed and gives false.
	 */
	public boolean checkReportAction(Long arcId,String actionName){
		boolean retVal = false;
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
			sql.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));

			sql.addSelectColumn(Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"));
			sql.addSelectColumn(Column.getColumn("AUDMonitorActionsMap", "ACTION_ID"));
			
			sql.addSelectColumn(Column.getColumn("AUDAction", "ACTION_ID"));
			sql.addSelectColumn(Column.getColumn("AUDAction", "ACTION_NAME"));
			
			// The inner joins drop report configurations that have no mapped actions, so a policy
			// with none of them gives false.
			Join join1 = new Join("AUDReportConfig","AUDMonitorActionsMap",new String[]{"REPORT_CONFIG_ID"},new String[]{"REPORT_CONFIG_ID"},Join.INNER_JOIN);
			Join join2 = new Join("AUDMonitorActionsMap","AUDAction",new String[]{"ACTION_ID"},new String[]{"ACTION_ID"},Join.INNER_JOIN);
			Criteria actionCri = (new Criteria(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL));
			actionCri = actionCri.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"), false, QueryConstants.EQUAL));
			
			sql.addJoin(join1);
			sql.addJoin(join2);
			sql.setCriteria(actionCri);
			
			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao != null && !dao.isEmpty()){
				// The action-name filter runs in memory on the fetched AUDAction rows, not in the
				// query criteria, so the query fetches every action of the policy.
				Iterator iter =dao.getRows("AUDAction", new Criteria(Column.getColumn("AUDAction","ACTION_NAME"), actionName, QueryConstants.EQUAL));
				if(iter.hasNext()){
					retVal = true;
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
