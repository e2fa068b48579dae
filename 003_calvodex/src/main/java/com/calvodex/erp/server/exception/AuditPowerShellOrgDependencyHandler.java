/*
 * Checks whether one organisation is ready for PowerShell-based admin audit collection, and
 * reports problems by throwing an OrgDependencyException that holds a list of module exceptions.
 * checkStatus reads the organisation's error code and admin-audit configuration from
 * PowerShellOrgDBHandler. Later checks then replace earlier results in a fixed order: first the
 * error-code result, then the admin-audit check, then the PowerShell and .NET installation checks.
 * isTablesNotEmpty decides whether data has been collected, which selects NO_DATA and is stored on
 * the exception. The remaining interface methods are empty.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.OrgDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class AuditPowerShellOrgDependencyHandler implements DependencyHandler{
	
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
			// Computed before the checks, because it both chooses NO_DATA and is recorded on the
			// thrown exception.
			boolean isOnce = isTablesNotEmpty(arcId);
			boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
			boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled();
			int configuredCount = 0,unaddedCount=0;
			ArrayList<ModuleException> orgExceptionList = new ArrayList<ModuleException>();
			boolean isAdminAudConfig = PowerShellOrgDBHandler.getIsConfigured(orgId);
			boolean isOrgAdded = getOrgStatus(orgId);
			String errorCode = PowerShellOrgDBHandler.getErrorCode(orgId);
			// Exactly one entry is added here: the first matching code among 402, 404 and 405, or
			// otherwise ONE_SERVER, which also sets configuredCount to 1.
			if(errorCode.equals("402")){
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "REMOTE_POWERSHELL", "ACCESS", "-1", null,null,orgId);
				orgExceptionList.add(me);
			}
			else if(errorCode.equals("404")){
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "MAILBOX_LOG", "PRIVILEGE", "-1", null,null,orgId);
				orgExceptionList.add(me);
			}
			else if(errorCode.equals("405")){
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL", "INVALID_CREDENTIAL", "CREDENTIALS_WRONG", "-1", null,null,orgId);
				orgExceptionList.add(me);
			}
			else{
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "ONE_SERVER", "CONFIGURED", "-1",null,null,orgId);
				orgExceptionList.add(me);
				configuredCount++;
			}
			// configuredCount is only ever 0 or 1 here. When admin audit is configured and no
			// error code matched, the ONE_SERVER entry is dropped, and only NO_DATA can remain,
			// when no data has been collected.
			if (isAdminAudConfig && configuredCount == 1)
			{
				orgExceptionList = new ArrayList<ModuleException>();
				if (!isOnce)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "NO_DATA", "EMPTY_TABLE", "-1",null,null,orgId);
					orgExceptionList.add(me);
				}
			}
			//AdminAudit Log is not configured for the organization 
			if(isAdminAudConfig==false)
			{
				orgExceptionList = new ArrayList<ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "ADMIN_AUDIT_LOG_NOT_CONFIGURED", "NOT_CONFIGURED", "-1",null,null,orgId);
				orgExceptionList.add(me);
			}
			//DotNet and PowerShell Are not Installed
			 if (pwrInstalled == false && isNetInstalled == false)
			{
				orgExceptionList = new ArrayList<ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "BOTH_NET_PS", "NOT_INSTALLED", "-1",null,null,orgId);
				orgExceptionList.add(me);
			}
			else if (pwrInstalled == false || isNetInstalled == false){
				orgExceptionList = new ArrayList<ModuleException>();
				if (isNetInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "DOT_NET", "NOT_INSTALLED", "-1",null,null,orgId);
					orgExceptionList.add(me);
				}else if (pwrInstalled == false)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG", "POWER_SHELL", "NOT_INSTALLED", "-1",null,null,orgId);
					orgExceptionList.add(me);
				}
					
			}
			// The list is empty only when admin audit is configured, no error code matched, both
			// tools are installed and data exists; then the method returns normally.
			if (orgExceptionList.size() != 0) {
				DependencyException de = new OrgDependencyException(orgExceptionList);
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

	/**
	 * The organisation counts as added unless the PowerShellOrg lookup reports -1. Any failure
	 * gives false.
	 */
	private static boolean getOrgStatus(Long orgId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("PowerShellOrg", criteria);
			boolean retVal = !(archiveDO.size("PowerShellOrg") == -1);
			return retVal;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns true if the policy's TABLENAME table has rows, or else if more than one non-deleted
	 * ERP_MetaTable entry carries that name. Any exception, including a missing policy, gives
	 * false.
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
}
