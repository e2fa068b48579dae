/*
 * Checks, for one organisation, whether audit gathering over PowerShell can run on each of its
 * servers, and reports any problem by throwing a dependency exception that maps server IDs to
 * module exceptions. checkStatus walks the server IDs from the input map and gives each one a
 * result from getServerStatus, stored configuration flags, checkReportAction and stored error
 * codes. Conditions that cover the whole organisation can then replace the per-server results.
 * isTablesNotEmpty decides whether data has ever been collected; that flag chooses the no-data
 * case and is also set on the thrown exception. The remaining interface methods do nothing.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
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

public class AuditPowerShellDependencyHandler implements DependencyHandler
{
    private static Logger logger=Logger.getLogger("GatheringLogger");
    /**
     * The map must hold the server map under "ExchangeServer", a Boolean under "CONFIG" and the
     * archive policy ID under "ARCHIVE_ID". If a key is missing, a cast or unboxing fails into the
     * generic catch and the method returns without throwing. A normal return means no dependency
     * problem was reported.
     */
    public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception
    {
        try
        {
            // Only the keys of this map are used; the server ID lists held as values are ignored.
            HashMap<Long,ArrayList<Long>> serverList=(HashMap)typeIdMap.get("ExchangeServer");
            ((Boolean)typeIdMap.get("CONFIG")).booleanValue();

            Long arcId=(Long)typeIdMap.get("ARCHIVE_ID");

            // Computed once before the loop and reused both for the no-data decision and for the
            // flag on the thrown exception.
            boolean isOnce=isTablesNotEmpty(arcId);

            boolean pwrInstalled=PowerShellServerDBHandler.isPowerShellInstalled("audit");
            boolean isNetInstalled=PowerShellServerDBHandler.isDotNetInstalled("audit");

            // configuredCount counts only servers that reach the final else branch, and
            // unaddedCount only servers for which getServerStatus is false. Both are later
            // compared with the number of servers.
            int configuredCount=0;
            int unaddedCount=0;
            HashMap<Long,ModuleException> serverExceptionList=new HashMap<Long, ModuleException>();
            Iterator serverIdIterator=serverList.keySet().iterator();
            while(serverIdIterator.hasNext())
            {
                Long serverId=(Long)serverIdIterator.next();
                boolean isServerAdded = getServerStatus(serverId);
                String errorCode=PowerShellServerDBHandler.getErrorCode(serverId,"audit");
                int isServerConfigured=PowerShellServerDBHandler.getIsServerConfigured(serverId);

                // The branches are tested in order and the first match wins, so each server gets
                // exactly one entry. For example, a configured value of 9 has bit 0x01 set, so a
                // policy with the owner access audit action gives SERVER_NOT_CONFIGURED. Without
                // that action, bit 0x08 gives DEFAULT_MBX_AUDIT_SETTING_NOT_SET and the error code
                // is never examined.
                if(!isServerAdded){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","SERVER_UNADDED","ADD","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                    unaddedCount++;
                }
                else if( (isServerConfigured & 0x01) == 0x01 && checkReportAction(arcId,"erp.audit.action_name.owner_access_audit") )
                {
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","SERVER_NOT_CONFIGURED","CONFIGURED","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                }
                else if( (isServerConfigured & 0x08) == 0x08 )
                {
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","DEFAULT_MBX_AUDIT_SETTING_NOT_SET","CONFIGURED","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                }
                else if(errorCode.equals("402")){
                    // Error codes are compared as strings. A null code would throw on equals and
                    // end the check in the generic catch.
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","REMOTE_POWERSHELL","ACCESS","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                }
                else if(errorCode.equals("404")){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","MAILBOX_LOG","PRIVILEGE","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                }
                else if(errorCode.equals("405")){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","INVALID_CREDENTIAL","CREDENTIALS_WRONG","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                }
                else{
                    // A server with no recognised problem still gets a ONE_SERVER entry. That
                    // entry is kept only if some other server has a problem, because the
                    // all-configured case below clears the map.
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","ONE_SERVER","CONFIGURED","-1",null,null,orgId,"audit");
                    serverExceptionList.put(serverId,me);
                    configuredCount ++;
                }
            }
            // With three servers that all reach the final branch, the map is cleared. If no data
            // was ever collected, a single NO_DATA entry under key 0 remains. An empty server map
            // also passes this test, since 0 == 0.
            if(configuredCount==serverList.size())
            {
                serverExceptionList=new HashMap<Long, ModuleException>();
                if(!isOnce)
                {
                    ModuleException me1=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","NO_DATA","EMPTY_TABLE","-1",null,null,orgId,"audit");
                    serverExceptionList.put(0L,me1);
                }
            }
            // Each check below replaces the whole map with one entry under key 0. So an
            // all-unadded result outranks installation problems, and installation problems outrank
            // every per-server result. With no servers, unaddedCount also equals the size, so
            // ALL_UNADDED is what gets reported.
            if(unaddedCount == serverList.size()){
                serverExceptionList = new HashMap<Long, ModuleException>();
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","ALL_UNADDED","ADD","-1",null,null,orgId,"audit");
                serverExceptionList.put(0L,me);
            }
            else if(!pwrInstalled && !isNetInstalled){
                serverExceptionList = new HashMap<Long, ModuleException>();
                ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","BOTH_NET_PS","NOT_INSTALLED","-1",null,null,orgId,"audit");
                serverExceptionList.put(0L,me);
            }
            else if(!pwrInstalled || !isNetInstalled){
                serverExceptionList = new HashMap<Long, ModuleException>();
                // When only one of the two is missing, .NET is checked first.
                if(!isNetInstalled){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","DOT_NET","NOT_INSTALLED","-1",null,null,orgId,"audit");
                    serverExceptionList.put(0L,me);
                }
                else if(!pwrInstalled){
                    ModuleException me=ModuleExceptionFactory.getException("AUDIT_POWERSHELL","POWER_SHELL","NOT_INSTALLED","-1",null,null,orgId,"audit");
                    serverExceptionList.put(0L,me);
                }
            }

            // An empty map means every check passed and data exists, so nothing is thrown.
            if(serverExceptionList.size()!=0)
            {
                DependencyException de=new ServerDependencyException(orgId,serverExceptionList);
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
            // Any other failure is only printed, so the caller sees the same normal return as a
            // passed check.
            e.printStackTrace();
        }

    }

    /**
     * Returns false only when the lookup throws or the DataObject reports a size of -1 for
     * PowerShellServer.
     */
    private static boolean getServerStatus(Long serverId){
        try{
            Criteria criteria = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId,QueryConstants.EQUAL);
            DataObject archiveDO = CommonUtil.getPersistence().get("PowerShellServer", criteria);
            boolean retVal = archiveDO.size("PowerShellServer") != -1;
            return retVal;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the policy's data table has rows, or when it is empty but more than one
     * non-deleted ERP_MetaTable row names that table. For example, an empty table with three such
     * rows gives true, and with one such row gives false. Any failure while reading gives false.
     */
    private static boolean isTablesNotEmpty(Long arcId)
    {
        try
        {
            Criteria criteria= new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
            DataObject archiveDO=CommonUtil.getPersistence().get("ArchivePolicy", criteria);

            Row arcRow=archiveDO.getRow("ArchivePolicy");

            String table=(String)arcRow.get("TABLENAME");

            if(CommonUtil.getCount(table,null)>0)
            {
                return true;
            }
            else
            {
                criteria=new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"),table,QueryConstants.EQUAL);
                criteria=criteria.and(new Criteria(Column.getColumn("ERP_MetaTable","DELETED"),false,QueryConstants.EQUAL));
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
    /**
     * Joins the policy's non-deleted report configs to their monitored actions and action names.
     * It then filters the fetched AUDAction rows by name in memory. Returns true when at least one
     * row matches, and false when none match, the result is empty or the query fails.
     */
    public boolean checkReportAction(Long arcId,String actionName) {
        boolean retVal = false;
        try{
            SelectQuery sql=new SelectQueryImpl(Table.getTable("AUDReportConfig"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"));
            sql.addSelectColumn(Column.getColumn("AUDReportConfig","DELETED"));
            sql.addSelectColumn(Column.getColumn("AUDMonitorActionsMap","REPORT_CONFIG_ID"));
            sql.addSelectColumn(Column.getColumn("AUDMonitorActionsMap","ACTION_ID"));
            sql.addSelectColumn(Column.getColumn("AUDAction","ACTION_ID"));
            sql.addSelectColumn(Column.getColumn("AUDAction","ACTION_NAME"));

            Join join1=new Join("AUDReportConfig","AUDMonitorActionsMap",new String[] { "REPORT_CONFIG_ID" }, new String[] {"REPORT_CONFIG_ID"} , Join.INNER_JOIN);
            Join join2=new Join("AUDMonitorActionsMap","AUDAction",new String[] { "ACTION_ID" }, new String[] {"ACTION_ID"} , Join.INNER_JOIN);

            Criteria actionCri = new Criteria(Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
            actionCri = actionCri.and(new Criteria(Column.getColumn("AUDReportConfig","DELETED"), false, QueryConstants.EQUAL));

            sql.addJoin(join1);
            sql.addJoin(join2);
            sql.setCriteria(actionCri);
            DataObject dao=CommonUtil.getPersistence().get(sql);
            if(dao != null && !dao.isEmpty()) {
                Iterator iter = dao.getRows("AUDAction",new Criteria(Column.getColumn("AUDAction", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
                if(iter.hasNext()) {
                    retVal = true;
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
}
