/*
 * Decides whether PowerShell-based monitoring for an organization has an unmet dependency and, if
 * so, throws a ServerDependencyException carrying one ModuleException. checkStatus reads
 * ARCHIVE_ID and REPORT_CONFIG_ID from the type map and asks isTablesNotEmpty whether data already
 * exists. It then lets checkAndFillException turn the first PowerShellMonitor row with an error
 * code into an exception. The PowerShell and .NET install checks then override or keep that
 * result. Every exception is stored under key 0L, so the thrown map holds at most one entry.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

//check for the error code of source object and the monitor event whether the monitor is running..
//no powershell / no .net installed takes precedence over monitor errors
@SuppressWarnings("rawtypes")
public class MonitorPowerShellDependencyHandler implements DependencyHandler {

    private static Logger logger = Logger.getLogger( "GatheringLogger" );
    public void checkStatus( Long orgId, HashMap typeIdMap ) throws Exception {
        try{
            // Both ids are cast straight from the raw map; a missing key gives null, which is
            // passed on to the lookups unchanged.
            Long arcId = (Long)typeIdMap.get( "ARCHIVE_ID" );
            Long reportConfigId = (Long)typeIdMap.get( "REPORT_CONFIG_ID" );
            // Computed once before the branches because it is used twice: to gate the no-data
            // exception and to flag the thrown exception.
            boolean isOnce = isTablesNotEmpty(arcId);
            boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
            boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled();
            HashMap<Long,ModuleException> serverExceptionList=new HashMap<Long,ModuleException> ();
            // Monitor errors are gathered first but kept only in the branch where both PowerShell
            // and .NET are installed; the other two branches replace the map with a fresh one.
            checkAndFillException(orgId,reportConfigId,serverExceptionList);
            // Neither is installed, so a single combined BOTH_NET_PS exception replaces any
            // monitor error.
            if(( !pwrInstalled && !isNetInstalled )){
                serverExceptionList=new HashMap<Long,ModuleException> ();
                ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "BOTH_NET_PS", "NOT_INSTALLED", "-1", null, null, orgId );
                serverExceptionList.put( 0L, me );
            }
            else if(pwrInstalled && isNetInstalled){
                // With both installed and no monitor error, MONITOR_NO_DATA is added only if no
                // data has been collected; if data exists, nothing is thrown.
                if(serverExceptionList.size() == 0 && !isOnce){
                    ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "MONITOR_NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId );
                    serverExceptionList.put( 0L, me );
                }
            }
            else{
                // Exactly one of the two is installed here, so exactly one inner branch fires,
                // with the .NET check tested first.
                serverExceptionList=new HashMap<Long,ModuleException> ();
                if( !isNetInstalled ){
                    ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "DOT_NET", "NOT_INSTALLED", "-1", null, null, orgId );
                    serverExceptionList.put( 0L, me );
                }
                else if( !pwrInstalled ){
                    ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "POWER_SHELL", "NOT_INSTALLED", "-1", null, null, orgId );
                    serverExceptionList.put( 0L, me );    
                }
            }
            // An empty map means every dependency is met, and the method returns normally.
            if(serverExceptionList.size()!=0){
                DependencyException de = new ServerDependencyException( orgId, serverExceptionList );
                // Tells the caller whether data already exists alongside the error.
                de.setDataCollectedOnce( isOnce );
                throw de;
            }
        }catch( DependencyException de ){
            throw de;
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Scans the PowerShellMonitor rows for the report configuration and stores an exception for
     * the first row whose ERROR_CODE is neither null nor empty, then returns. Codes 405, 402, 404,
     * 407 and 0 each map to a fixed module and API pair. Code 499 does so only when
     * DashboardDependencyHandler.showRemotePSError allows it; otherwise it falls into the generic
     * MONITORING case, which passes the row's STATUS as the error code. Example: rows with codes
     * null, "" and "407" produce the DAG_EXCHANGE 407 exception, and later rows are not read.
     * Failures are printed and leave the map unchanged.
     */
    private static void checkAndFillException( Long orgId, Long reportConfigId,
            HashMap<Long, ModuleException> serverExceptionList ) {
        try{
            Criteria criteria = new Criteria( Column.getColumn( "PowerShellMonitor", "REPORT_CONFIG_ID" ), reportConfigId, 0 );
            DataObject monitorDO = CommonUtil.getPersistence().get( "PowerShellMonitor", criteria );
            Iterator itr = monitorDO.getRows( "PowerShellMonitor" );
            // the first monitor row with an error code decides the exception
            while( itr.hasNext() ){
                Row pwrRow = (Row)itr.next();
                String errorCode = (String)pwrRow.get( "ERROR_CODE" );
                if(errorCode != null && !errorCode.equals( "" )){
                    if ( errorCode.equals("405") )
                    {
                    	ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "MONITORING_INVALID_CREDENTIAL", "CREDENTIALS_WRONG", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else if (errorCode.equals("402"))
					{ 
                    	ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE", "402", "Remote Powershell Error", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else if (errorCode.equals("404"))
					{
                    	ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "MAILBOX_LOG", "USER_CANNOT_EXECUTE_COMMAND", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else if (errorCode.equals("407"))
					{
                    	ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE", "407", "Privilege Issue", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else if (errorCode.equals("0"))
					{
                    	ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "COLLECTION_RUNNING", "DATA_GATHERING_RUNNING", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else if (errorCode.equals("499") && DashboardDependencyHandler.showRemotePSError(orgId))
					{
                    	ModuleException me = ModuleExceptionFactory.getException( "DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
					}
                    else{
                        ModuleException me = ModuleExceptionFactory.getException( "AUDIT_POWERSHELL", "MONITORING", "OBJECT_ERROR", (String)pwrRow.get( "STATUS" ), null, null, orgId );
                        serverExceptionList.put( 0L, me );
                        return;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }

    /**
     * Returns true when data exists for the archive policy. That holds when the policy's TABLENAME
     * table has at least one row, or when ERP_MetaTable lists more than one non-deleted entry for
     * that table name. Example: a count of 0 with two undeleted meta rows gives true, and a count
     * of 0 with one gives false. Any exception is printed and reported as false, which checkStatus
     * treats as no data collected.
     */
    private static boolean isTablesNotEmpty( Long arcId ) {
        try{
            Criteria criteria = new Criteria( Column.getColumn( "ArchivePolicy", "ARCHIVE_POLICY_ID" ), arcId, 0 );
            DataObject archiveDO = CommonUtil.getPersistence().get( "ArchivePolicy", criteria );
            Row arcRow = archiveDO.getRow("ArchivePolicy");
            String table = (String)arcRow.get("TABLENAME");
            if(CommonUtil.getCount( table, null )>0){
                return true;
            }else{
                criteria = new Criteria( Column.getColumn( "ERP_MetaTable", "TABLE_NAME" ), table, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), (Object) new Boolean(false), 0));
                DataObject metaDetails = (DataObject)CommonUtil.getPersistence().get( "ERP_MetaTable", criteria );
                int size = metaDetails.size("ERP_MetaTable");
                if(size > 1){
                    return true;    
                }
                return false;
            }   
        }catch( Exception e ){
            e.printStackTrace();
            return false;
        }    
    }

    /**
     * Has no registry lookup for this handler and returns null for any path and key.
     */
    public String getRegistryValues(String impath, String key){
        return null;
    }
    public void updateStatus( HashMap<String, String> inputs ) {

    }
    /**
     * Performs no action checks for this handler; every call returns false.
     */
    public boolean checkActions( String type, HashMap<String, Object> inputs ) throws Exception {
        return false;
    }

}
