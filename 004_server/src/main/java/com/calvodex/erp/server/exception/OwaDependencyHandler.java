/*
 * Checks whether OWA data gathering can run on an organization's managed Exchange servers and
 * raises a ServerDependencyException that maps each failing server id to its ModuleException.
 * checkStatus mostly replays the per-server results stored in ServerDependencyStatus, while
 * checkActions validates new credentials live against every managed CAS server. The live path
 * reads IIS logging details per server, stores them, and then tests the log type and log field
 * settings. Each live check writes its outcome back through
 * DependencyDBHandler.updateServerStatus: status 1 with module, API and error code on failure, and
 * 0 on success.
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

public class OwaDependencyHandler implements DependencyHandler{
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Throws a ServerDependencyException when at least one qualifying server has a failure. If no
     * server fails, it returns normally. Any other exception is printed, and the method also
     * returns normally.
     */
    @Override
    public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
        Map<Long,ModuleException> serverExceptionList = null;
        try{
            DependencyException de;
            logger.log(Level.INFO, "Entering checkStatus for OWA Dependency");
            DataObject data = DependencyDBHandler.getDependencyData("OWA");
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,QueryConstants.EQUAL);
            c1 =c1.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            sqServer.setCriteria(c1);
            // Qualifying servers are managed, non-deleted rows of this organization whose role
            // passes the mask test below.
            Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");

            // The -1 case below is treated as having no stored status yet, and it switches to a
            // live probe.
            int dependencyStatusSize = data.size("ServerDependencyStatus");
            while(serverRowIt.hasNext()){
                Row serverRow = serverRowIt.next();
                Long serverId = (Long)serverRow.get("SERVER_ID");
                Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
                String serverStatus = (String)serverRow.get("STATUS");
                // A role qualifies when it is 0 or 1, contains every bit of 16385, or has bit 4
                // set. For example, role 16389 qualifies through both masks, and role 2 does not
                // qualify. The status string is compared without regard to case, and it must not
                // be null.
                if((serverRole == 0 || serverRole == 1 || (serverRole & 16385) == 16385 || (serverRole & 4) == 4) && serverStatus.equalsIgnoreCase("Managed")){
                    // With no stored status, only the first qualifying server is probed live, and
                    // the loop then stops. A failure on it becomes the only entry in the map.
                    if(dependencyStatusSize == -1){
                        try{
                            checkCurrentServerStatus(orgId,serverId);
                        }
                        catch(ModuleException me){
                            serverExceptionList = new HashMap<Long,ModuleException>();
                            serverExceptionList.put(serverId,me);
                        }
                        break;
                    }
                    else {
                        Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverId,QueryConstants.EQUAL);
                        // Servers without a stored row are skipped, and they count as not failing.
                        Row r  = data.getRow("ServerDependencyStatus",serverIdCrit);
                        if(r != null){
                            Integer status = (Integer)r.get("STATUS");
                            // Any non-zero stored status counts as a failure. The exception is
                            // rebuilt from the stored module, API and error code, so no server is
                            // contacted on this path.
                            if(status != 0){
                                if(serverExceptionList == null){
                                    serverExceptionList = new HashMap<Long,ModuleException>();
                                }
                                String moduleName = (String)r.get("MODULE_NAME");
                                String apiName = (String)r.get("API_NAME");
                                String errorCode = (String)r.get("ERROR_CODE");
                                ModuleException me = ModuleExceptionFactory.getException("OWA",moduleName,apiName,errorCode,null,null,orgId,null);
                                serverExceptionList.put(serverId,me);
                            }
                        }
                    }
                }
            }
            if(serverExceptionList != null){
                de = new ServerDependencyException(orgId,serverExceptionList);
                // The flag is true when any stored row has DATA_COLLECTED_ONCE set, not only the
                // rows of the failing servers.
                Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"),true,QueryConstants.EQUAL);
                Row r = data.getRow("ServerDependencyStatus",dataCollectedOnceCrit);
                de.setDataCollectedOnce(r != null);
                throw de;
            }
        }
        catch(DependencyException de){
            throw de;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the live IIS read and then the log checks for one server, using the organization's
     * stored credentials. A ModuleException is passed on. Other failures are only printed, so the
     * caller sees success.
     */
    private void checkCurrentServerStatus(Long orgId,Long serverId) throws Exception{
        try{
            checkOWAInfo(orgId,serverId);
            checkOWAErrors(orgId,serverId);
        }
        catch(ModuleException me){
            me.printStackTrace();
            throw me;
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean checkActions(String type, HashMap<String,Object> inputs, String gatheringType) throws Exception {
        try{
            logger.log(Level.INFO, "Entering checkActions for OWA Dependency");
            if(type.equalsIgnoreCase("checkCredentials")){
                // orgId must arrive as a numeric string in inputs. A missing or non-numeric value
                // gives a NumberFormatException, which ends as a false result.
                Long orgId = Long.parseLong((String)inputs.get("orgId"));
                String domainName = (String)inputs.get("domainName");
                String userName = (String)inputs.get("userName");
                String password = (String)inputs.get("password");
                // If any server fails, this call throws, so the credentials are saved on the next
                // line only when no server raised a failure.
                checkOWAInfo(orgId,userName,password,domainName);
                CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
                return true;
            }
            else if(type.equalsIgnoreCase("checkLogType")){
                // For the log checks, true means the setting is wrong and the time check has
                // passed. It does not mean the server is fine.
                Row iisRow = (Row)inputs.get("iisRow");
                return checkLogType(iisRow);
            }
            else if(type.equalsIgnoreCase("checkLogField")){
                Row iisRow = (Row)inputs.get("iisRow");
                return checkLogField(iisRow);
            }
            return false;
        }
        catch(DependencyException de){
            throw de;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void updateStatus(HashMap<String, String> inputs) {
        Long orgId = Long.parseLong(inputs.get("orgId"));
        Long serverId = Long.parseLong(inputs.get("serverId"));
        String moduleName = inputs.get("moduleName");
        String apiName = inputs.get("apiName");
        String errorCode = inputs.get("errorCode");
        Integer status = Integer.parseInt(inputs.get("status"));
        DependencyDBHandler.updateServerStatus("OWA", orgId, serverId, status, moduleName, apiName, errorCode, null);
    }

    @Override
    public String getRegistryValues(String path, String key) {
        // OWA has no registry lookup here, so the result is always null.
        return null;
    }

    /**
     * Takes the credentials from the organization's stored credential map rather than from the
     * caller.
     */
    private void checkOWAInfo(Long orgId,Long serverId) throws Exception{
        Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
        String userName = credentialMap.get("userName");
        String password = credentialMap.get("password");
        String domainName =credentialMap.get("domainName");
        checkOWAInfo(orgId,serverId,userName,password,domainName);
    }

    /**
     * Probes every managed, non-deleted server of the organization that has the CAS role
     * installed, with the given credentials, and collects a ModuleException per failing server.
     * Failures other than ModuleException are printed, and that server is treated as passing.
     */
    private void checkOWAInfo(Long orgId, String userName, String password,String domainName) throws Exception{
        try{
            DependencyException de;
            SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn(null, "*"));
            sqServer.setCriteria(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL)));
            Iterator<Row> serverRowIt = CommonUtil.getCachedPersistence().get(sqServer).getRows("Servers");

            Map<Long,ModuleException> serverExceptionList = null;
            while(serverRowIt.hasNext()){
                Row serverRow = serverRowIt.next();
                Long serverId = (Long)serverRow.get("SERVER_ID");
                Integer serverRole = (Integer)serverRow.get("SERVER_ROLE");
                String serverStatus = (String)serverRow.get("STATUS");
                String serverVersion = (String)serverRow.get("SERVER_VERSION");
                boolean roleInstalled = ExchangeServerUtil.isServerRoleInstalled(serverRole,ExchangeServerUtil.ServerRoles.CAS,serverVersion,null);
                // Role membership here is decided by ExchangeServerUtil for the server's version,
                // unlike the fixed bit masks in checkStatus.
                if(roleInstalled && serverStatus.equalsIgnoreCase("Managed")){
                    try{
                        checkOWAInfo(orgId,serverId,userName,password,domainName);
                        checkOWAErrors(orgId, serverId);
                    }
                    catch(ModuleException me){
                        if(serverExceptionList == null){
                            serverExceptionList = new HashMap<Long,ModuleException>();
                        }
                        serverExceptionList.put(serverId,me);
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            if(serverExceptionList != null){
                de = new ServerDependencyException(orgId,serverExceptionList);
                DataObject data = DependencyDBHandler.getDependencyData("OWA");
                Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus","DATA_COLLECTED_ONCE"),true,QueryConstants.EQUAL);
                Row r = data.getRow("ServerDependencyStatus",dataCollectedOnceCrit);
                de.setDataCollectedOnce(r != null);
                // When the combined severity is 1 or 2, the credentials are still saved before
                // throwing. Other severities throw without saving.
                if(de.getSeverity() == 1 || de.getSeverity() == 2){
                    CredentialUtil.updateOWACredentials(orgId,domainName,userName,password);
                }
                throw de;
            }
        }
        catch(DependencyException de){
            throw de;
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Reads IIS logging properties for one server and stores them. A NativeException is turned
     * into a stored failure, with status 1 and the module, API and error code from its
     * critical-error table, and then into a ModuleException. Other exceptions reach the caller
     * unchanged.
     */
    private void checkOWAInfo(Long orgId,Long serverId,String userName,String password,String domainName) throws Exception{
        try{
            Properties loggingProps = IISHandler.getIISDetails(serverId,userName,password,domainName);
            IISDBHandler.updateIISServerLogInfo(serverId,loggingProps);
        }
        catch(NativeException ne){
            Hashtable hash = ne.getCriticalError();
            String moduleName = (String)hash.get("MODULE_NAME");
            String apiName = (String)hash.get("API_NAME");
            String errorCode = (String)hash.get("ERROR_CODE");
            DependencyDBHandler.updateServerStatus("OWA",orgId,serverId,1,moduleName,apiName,errorCode,null);
            ModuleException me = ModuleExceptionFactory.getException("OWA",moduleName,apiName,errorCode,null,null,orgId,null);
            throw me;
        }
    }

    /**
     * Loads the server's IISServer row and tests the log type first. The log fields are tested
     * only when the log type passes. A failing test throws from updateServerStatus, so the success
     * status on the last step is written only when both tests pass or no IISServer row exists.
     */
    private void checkOWAErrors(Long orgId,Long serverId) throws Exception{
        try{
            DataObject iisDO;
            SelectQuery sq = new SelectQueryImpl(Table.getTable("IISServer"));
            sq.addSelectColumn(Column.getColumn("IISServer", "*"));
            Criteria crit = new Criteria(Column.getColumn("IISServer","SERVER_ID"),serverId,QueryConstants.EQUAL);
            sq.setCriteria(crit);
            // Reads through getPersistence, while the server queries read through
            // getCachedPersistence.
            iisDO = CommonUtil.getPersistence().get(sq);
            Row r  = iisDO.getRow("IISServer");
            if(r != null){
                if(checkLogType(r)){
                    updateServerStatus(orgId,serverId,"LogType");
                }
                else if(checkLogField(r)){
                    updateServerStatus(orgId,serverId,"LogFields");
                }
            }
            DependencyDBHandler.updateServerStatus("OWA",orgId,serverId,0,null,null,null,null);
        }
        catch(ModuleException me){
            me.printStackTrace();
            throw me;
        }
        catch(Exception e){
            // Other exceptions, including a failure to write the success status, are printed and
            // not passed on.
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the flag contains every bit of the 198415 mask. Otherwise it defers to
     * TimeUtil.compareCurrentTime on LOG_FIELD_SET_TIME. A null flag makes the unboxing throw.
     */
    private boolean checkLogField(Row r){
        Long logFieldFlag = (Long)r.get("LOG_FIELD_FLAG");
        return (logFieldFlag & 198415) != 198415 ? TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_FIELD_SET_TIME")) : false;
    }

    /**
     * Returns false when bit 1 of LOG_TYPE is set, so a value of 3 passes without any time check.
     * When that bit is clear, as in 2, the result is TimeUtil.compareCurrentTime on
     * LOG_TYPE_SET_TIME.
     */
    private boolean checkLogType(Row r){
        Long logType = (Long)r.get("LOG_TYPE");
        return (logType & 1) != 1 ? TimeUtil.compareCurrentTime((Timestamp)r.get("LOG_TYPE_SET_TIME")):false;
    }

    /**
     * Records a failed status for the given module in the db and throws the matching ModuleException.
     */
    private void updateServerStatus(Long orgId,Long serverId,String moduleName) throws ModuleException{
        // The API name is the module name with "_API" appended, so "LogType" gives "LogType_API".
        // The error code is always "-1", and the stored status is 1.
        String apiName = new String(moduleName+"_API");
        String errorCode = "-1";
        DependencyDBHandler.updateServerStatus("OWA",orgId,serverId,1,moduleName,apiName,errorCode,null);
        ModuleException me1 = ModuleExceptionFactory.getException("OWA",moduleName,apiName,errorCode,null,null,orgId,null);
        throw me1;
    }
}
