/*
 * Checks, for one organisation, whether organisation-level audit gathering over PowerShell can
 * run, and throws an OrgDependencyException carrying the surviving module exceptions. checkStatus
 * first picks a result from the organisation's stored error code, then lets the admin audit
 * configuration and the PowerShell and .NET installation state replace it in turn.
 * isTablesNotEmpty decides whether data has ever been collected; that flag chooses the no-data
 * case and is set on the thrown exception. The remaining interface methods do nothing.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class AuditPowerShellOrgDependencyHandler implements DependencyHandler
{
    private static Logger logger=Logger.getLogger("GatheringLogger");
    /**
     * Only "ARCHIVE_ID" is put to use. "CONFIG" must still be a non-null Boolean, or the unboxing
     * fails into the generic catch and the method returns without throwing.
     */
    public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception
    {
        try
        {
            HashMap<Long,ArrayList<Long>> serverList=(HashMap)typeIdMap.get("ExchangeServer");
            ((Boolean)typeIdMap.get("CONFIG")).booleanValue();

            Long arcId=(Long)typeIdMap.get("ARCHIVE_ID");

            boolean isOnce=isTablesNotEmpty(arcId);

            boolean pwrInstalled=PowerShellServerDBHandler.isPowerShellInstalled("audit");
            boolean isNetInstalled=PowerShellServerDBHandler.isDotNetInstalled("audit");

            int configuredCount=0;
            int unaddedCount=0;
            ArrayList<ModuleException> orgExceptionList = new ArrayList<ModuleException>();

            boolean isAdminAudConfig=PowerShellOrgDBHandler.getIsConfigured(orgId);
            getOrgStatus(orgId);
            // The stored error code decides the first candidate result. With a single
            // organisation, configuredCount ends as 0 or 1.
            String errorCode = PowerShellOrgDBHandler.getErrorCode(orgId);

            if(errorCode.equals("402")){
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","REMOTE_POWERSHELL","ACCESS","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
            }
            else if(errorCode.equals("404")){
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","MAILBOX_LOG","PRIVILEGE","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
            }
            else if(errorCode.equals("405")){
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","INVALID_CREDENTIAL","CREDENTIALS_WRONG","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
            }
            else{
                // This ONE_SERVER entry never reaches the caller: the next two checks clear or
                // replace it in every case.
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","ONE_SERVER","CONFIGURED","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
                configuredCount++;
            }
            // Each later check starts a new list, so installation problems outrank missing admin
            // audit configuration, which outranks the error code. If admin audit is configured and
            // no error code matched, the list ends empty when data exists, or holds only NO_DATA.
            if(isAdminAudConfig && configuredCount == 1){
                orgExceptionList = new ArrayList<ModuleException>();
                if(!isOnce){
                    ModuleException me1=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","NO_DATA","EMPTY_TABLE","-1",null,null,orgId,"audit");
                    orgExceptionList.add(me1);
                }
            }
            // Overrides the error-code result. For example, a stored 405 with admin audit not
            // configured reports ADMIN_AUDIT_LOG_NOT_CONFIGURED.
            if(!isAdminAudConfig){
                orgExceptionList = new ArrayList<ModuleException>();
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","ADMIN_AUDIT_LOG_NOT_CONFIGURED","NOT_CONFIGURED","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
            }
            // Not chained to the previous checks, so a missing PowerShell or .NET replaces any
            // earlier result, including the admin audit one.
            if(!pwrInstalled && !isNetInstalled){
                orgExceptionList = new ArrayList<ModuleException>();
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","BOTH_NET_PS","NOT_INSTALLED","-1",null,null,orgId,"audit");
                orgExceptionList.add(me);
            }
            else if(!pwrInstalled || !isNetInstalled){
                orgExceptionList = new ArrayList<ModuleException>();
                if(!isNetInstalled){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","DOT_NET","NOT_INSTALLED","-1",null,null,orgId,"audit");
                    orgExceptionList.add(me);
                }
                else if(!pwrInstalled){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL_ORG","POWER_SHELL","NOT_INSTALLED","-1",null,null,orgId,"audit");
                    orgExceptionList.add(me);
                }
            }

            // Empty only when admin audit is configured, no error code matched, both installs are
            // present and data was already collected.
            if(orgExceptionList.size()!=0)
            {
                DependencyException de=new OrgDependencyException(orgExceptionList);
                de.setDataCollectedOnce(isOnce);
                throw de;
            }
        }
        catch(DependencyException de)
        {
            // Rethrown so that the generic catch below does not swallow the exception built above.
            throw de;
        }
        catch(Exception e)
        {
            // Any other failure is only printed, and the caller sees a normal return.
            e.printStackTrace();
        }

    }

    /**
     * Returns false only when the lookup throws or the DataObject reports a size of -1;
     * checkStatus discards the result.
     */
    private static boolean getOrgStatus(Long orgId){
        try{
            Criteria criteria = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId,0);
            DataObject archiveDO = CommonUtil.getPersistence().get("PowerShellOrg", criteria);
            boolean retVal = archiveDO.size("PowerShellOrg") != -1;
            return retVal;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns true when the policy's data table has rows, or when it is empty but more than one
     * non-deleted ERP_MetaTable row names it. Returns false otherwise or on any failure.
     */
    private static boolean isTablesNotEmpty(Long arcId)
    {
        try
        {
            Criteria criteria= new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), (Object) arcId, 0);
            DataObject archiveDO=CommonUtil.getPersistence().get("ArchivePolicy", criteria);

            Row arcRow=archiveDO.getRow("ArchivePolicy");

            String table=(String)arcRow.get("TABLENAME");

            if(CommonUtil.getCount(table,null)>0)
            {
                return true;
            }
            else
            {
                criteria=new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"),table,0);
                criteria=criteria.and(new Criteria(Column.getColumn("ERP_MetaTable","DELETED"),false,0));
                DataObject metaDetails=CommonUtil.getPersistence().get("ERP_MetaTable",criteria);
                if(metaDetails.size("ERP_MetaTable")<=1)
                    return false;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Interface methods with no behaviour here: checkActions always answers false, updateStatus
     * ignores its input and getRegistryValues returns null.
     */
    public boolean checkActions(String type, HashMap<String, Object> inputs,String gatheringType) throws Exception
    {

        return false;
    }
    public void updateStatus(HashMap<String,String> inputs)
    {
    }

    public String getRegistryValues(String path,String key)
    {
        return null;
    }
}
