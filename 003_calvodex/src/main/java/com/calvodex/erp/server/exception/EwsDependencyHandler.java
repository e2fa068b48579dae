/*
 * Checks and repairs the EWS dependency state of an organization's servers, using the
 * ServerDependencyStatus rows returned by DependencyDBHandler.getDependencyData("EWS").
 * checkStatus turns each non-zero STATUS row of a server the org still has into a ModuleException
 * keyed by server ID, and throws them together as one ServerDependencyException. checkActions
 * dispatches on an action type: the isDotNetInstalled check followed by the EWS install check,
 * credential validation, or PowerShell-driven calendar or mailbox permission setup. Each step that
 * succeeds resets its matching error rows to status 0 through the "EWS" handler's updateStatus.
 * Each step that fails writes a status-1 row with its own error code and throws a ModuleException,
 * and checkActions wraps that exception in a ServerDependencyException for the caller.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EwsDependencyHandler implements DependencyHandler {

    /**
     * Shared by every method here; all progress and reset messages go to the "GatheringLogger"
     * log.
     */
    private static Logger logger = Logger.getLogger("GatheringLogger");
    /**
     * Static, so it is shared by all instances. After isewsinstalled has run the installer once,
     * later calls skip the attempt even if that attempt failed, because this class never sets the
     * flag back to false.
     */
    private static boolean isEwstry = false;

    /**
     * Builds the dependency report for one org and throws it when any error row is found. inputMap
     * may be null; its optional "SERVER_ID" narrows the rows to one server. Its optional
     * "TableName" makes the method check whether that table holds any row. Other exceptions are
     * printed and swallowed, so the method then returns normally. The updated DATA_COLLECTED_ONCE
     * flags are persisted before the exception is thrown, so they survive the throw.
     */
    @Override
    public void checkStatus(Long orgId, HashMap inputMap) throws Exception {
        logger.log(Level.INFO, "EwsDependencyHandler::checkStatus begins,ORGID:"+orgId);
        Map<Long, ModuleException> serverExceptionList = null;
        try {
            Iterator<Row> rows = null;
            Object serverID = null;
            Object tblName = null;
            String tablename = null;
            // Stays true when no TableName is given. Only the listed API names can then mark a row
            // as collected once.
            boolean isEmpty = true;
            if (inputMap != null) {
                tblName = inputMap.get("TableName");
                if (tblName != null) {
                    tablename = tblName.toString();
                }
                serverID = inputMap.get("SERVER_ID");
            }
            // The whole EWS data object is loaded once. The criteria only filter it in memory
            // through getRows, and the same object is later updated and persisted.
            Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, 0);
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            if (serverID != null) {
                Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, 0);
                orgIdCrit = orgIdCrit.and(serverIdCrit);
            }
            rows = data.getRows("ServerDependencyStatus", orgIdCrit);
            if (tablename != null) {
                // Reads at most one UNIQUE_ID, taking the highest one because the sort is
                // descending. Only whether a row exists is used; the id value itself is ignored.
                SelectQuery sq=new SelectQueryImpl(Table.getTable(tablename));
                sq.addSelectColumn(Column.getColumn(tablename, "UNIQUE_ID"));
                SortColumn sortcolumn=new SortColumn(Column.getColumn(tablename, "UNIQUE_ID"),false);
                sq.addSortColumn(sortcolumn);
                sq.setRange(new Range(0, 1));
                DataObject roomDO=CommonUtil.getPersistence().get(sq);

                if(roomDO.isEmpty()){
                    isEmpty=true;
                }
                else{
                    isEmpty=false;
                }
            }
            // Rows whose SERVER_ID is missing from this list are skipped entirely. They are
            // neither marked nor reported, which keeps rows of servers the org no longer returns
            // out of the report.
            ArrayList<Long> serverIdList = ExchangeServerUtil.getServerIds(orgId);
            while (rows.hasNext()) {
                Row r = rows.next();
                if (r != null) {
                    Long server = (Long) r.get("SERVER_ID");
                    if(! serverIdList.contains(server) ){
                        continue;
                    }
                    String apiName = (String) r.get("API_NAME");
                    if(apiName != null){
                        logger.log(Level.INFO, "EwsDependencyHandler::Error API:"+apiName);
                        // A row is marked collected once when the table has data, or when its API
                        // name matches one of these names, ignoring case. Example: with no
                        // TableName, an "EWSLogonFailure" row is marked, but an "EWSnotinstalled"
                        // row is not.
                        if((!isEmpty || apiName.equalsIgnoreCase("ewsnotenoughpermission") || apiName.equalsIgnoreCase("ewsnotenoughpermissionfailure") || apiName.equalsIgnoreCase("EWSnofullaccess") || apiName.equalsIgnoreCase("EWSnofullaccessFailure") || apiName.equalsIgnoreCase("EWSnofullaccesspf") || apiName.equalsIgnoreCase("ewslogonfailure") || apiName.equalsIgnoreCase("ewsnotavailable"))){
                            r.set("DATA_COLLECTED_ONCE", true);
                            data.updateRow(r);
                        }
                    }
                    Integer status = (Integer) r.get("STATUS");
                    // Any non-zero STATUS counts as an error. The map is created only on the first
                    // error, so a null map at the end means nothing is thrown.
                    if (status != 0) {
                        if (serverExceptionList == null) {
                            serverExceptionList = new HashMap<Long, ModuleException>();
                        }
                        String moduleName = (String) r.get("MODULE_NAME");
                        String errorCode = (String) r.get("ERROR_CODE");
                        ModuleException me = ModuleExceptionFactory.getException("EWS", moduleName, apiName, errorCode, null, null, orgId);
                        // Keyed by server, so when one server has several error rows, only the
                        // last row iterated stays in the report.
                        serverExceptionList.put(server, me);
                    }
                }
            }
            // Persists the flag changes made above. This happens whether or not an exception is
            // thrown afterwards.
            CommonUtil.getPersistence().update(data);
            if (serverExceptionList != null) {
                DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
                // This lookup is filtered by org only. Any marked row of this org in the EWS
                // dependency data makes the exception report data collected once.
                Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, 0);
                dataCollectedOnceCrit = dataCollectedOnceCrit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, 0));
                Row r = data.getRow("ServerDependencyStatus", dataCollectedOnceCrit);
                de.setDataCollectedOnce(r != null);
                throw de;
            }
        } catch (DependencyException de) {
            // Rethrown here so the generic catch below does not swallow it.
            throw de;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one repair or check action named by type: "checkEWS", "checkCredentials",
     * "configureRoompermission" or "configureMbxPermission". Any other type returns false. inputs
     * must hold "orgId"; its toString is parsed before the try block, so a missing value fails the
     * call outright. "serverID", when given, must be a Long. A ModuleException from the selected
     * step becomes a ServerDependencyException. Other exceptions are printed, and the method
     * returns false.
     */
    @Override
    public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
        boolean retVal = false;
        boolean isews = false;
        boolean isdotnet = false;
        Long orgId = Long.parseLong(inputs.get("orgId").toString());
        // Key used for the exception map in the catch block, so it must hold the server the
        // failing step was run for.
        Long serverID = 0l;
        Map<Long, ModuleException> depArrayList = null;
        try {
            logger.log(Level.INFO, "Entering checkActions for EWS Dependency:"+type);

            if (type.equals("checkEWS")){
                // Without an explicit server, this picks the server that already carries the
                // EWSDotnetnotinstalled error for the org, or a default server when none does.
                if (inputs.get("serverID") == null){
                    serverID= getErrorServerID("EWSDotnetnotinstalled", orgId);
                }else {
                    serverID=(Long)inputs.get("serverID");
                }
                // Returns only true, because a missing install throws a ModuleException. The EWS
                // install check below therefore runs only after this check passes.
                isdotnet = isdotnetinstalled(orgId, serverID);

                if (isdotnet){
                    // Resolved again because the server with an EWSnotinstalled row can differ
                    // from the one chosen for the isDotNetInstalled check.
                    if (inputs.get("serverID") == null){
                    serverID= getErrorServerID("EWSnotinstalled", orgId);
                    }else {
                        serverID=(Long)inputs.get("serverID");
                    }
                    isews = isewsinstalled(orgId, serverID);
                }
                if (isews && isdotnet) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            } else if (type.equals("checkCredentials")){
                    // The user, domain and password come straight from inputs, and the result is
                    // true only when CredentialUtil accepts them.
                    retVal = validateCredentials(orgId, (String) inputs.get("userName"), (String) inputs.get("domainName"), (String) inputs.get("password"));
            }else if (type.equals("configureRoompermission")){
                if (inputs.get("serverID") == null)
                     serverID= getErrorServerID("EWSnotenoughpermission", orgId);
                else
                     serverID=(Long)inputs.get("serverID");
                    // For these two actions the ModuleException is caught inside the called
                    // method, so the caller gets false plus a status-1 row instead of an
                    // exception.
                    retVal = configureRoompermission(orgId, serverID);
            }else if (type.equals("configureMbxPermission")){
                if (inputs.get("serverID") == null)
                      serverID= getErrorServerID("EWSnofullaccess", orgId);
                else
                      serverID=(Long)inputs.get("serverID");
                      retVal = configureMbxPermission(orgId, serverID);
                }
        } catch (ModuleException me) {
            if(depArrayList == null)
            {
                depArrayList = new HashMap<Long, ModuleException>();
            }
            depArrayList.put(serverID, me);
            DependencyException de = new ServerDependencyException(orgId, depArrayList);
            Criteria serverIDCri=new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, 0);
            Criteria orgID=new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, 0);
            DataObject dao = DependencyDBHandler.getDependencyData("EWS");
            Row r = dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
            de.setDataCollectedOnce(r != null);
            throw de;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns either SERVER_NAME (serUri 0) or CONNECTION_URI (serUri 1) for the org's non-deleted
     * servers matching the "14." or "15." SERVER_VERSION criteria. Any other serUri value gives an
     * empty list. Callers run this twice and walk both lists side by side, so the name at index i
     * is paired with the URI at index i. On a query error the list built so far is returned.
     */
    private List<String> getConnectionServer(Long  orgID,int serUri){ //serUri-0 --> serName 1 --> serURi
        List<String> retVal=new ArrayList<String>();
        Criteria crit=null;
        try{
            SelectQuery sqServer=new SelectQueryImpl(Table.getTable("Servers"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
            sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));
            crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14." ,10);//For Exchange2010
            crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15." , 10));//For ExchangeVesion2013
            // The version alternatives are combined first, and the deleted and org filters are
            // ANDed onto the whole, giving (v14 or v15) and not deleted and same org.
            crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));//server notDeleted
            crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"),orgID, 0));//Server of given orgID
            sqServer.setCriteria(crit);

            Iterator iterator=CommonUtil.getPersistence().get(sqServer).getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if(serUri==0){
                String name = (String) row.get("SERVER_NAME");
                retVal.add(name);
                }if(serUri==1){
                String uri = (String) row.get("CONNECTION_URI");
                retVal.add(uri);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Decides whether EWS is installed from a registry product value read through the "EMC"
     * handler; any non-empty value counts as installed. If it is empty and no install has been
     * tried, the installer runs once, and its result decides. On success, every EWSnotinstalled
     * error row of the org is cleared. On failure, a status-1 row with code "801" is written for
     * serverID and a ModuleException is thrown, so a normal return is always true.
     */
    private boolean isewsinstalled(Long orgID, Long serverID) throws Exception{   
        String isews=DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D", "ProductName");
        boolean retVal = false;
        boolean ewstry = false;
   
        if (!isews.isEmpty()){  
            retVal = true;
        }
        
        if (isews.isEmpty() && !isEwstry){//Try EWS Installation only if not already tried
            logger.log(Level.INFO, "Going to try EWS installation since isews is empty and Ewstry = "+isEwstry);
            ewstry = CustomReport.runewsexe();
            logger.log(Level.INFO, "Completed EWS installation with retval:"+ewstry);
            // Set after the attempt whatever its outcome, so a failed install is not retried on
            // later checks.
            isEwstry = true;
            if (ewstry) {
                    retVal = true;
            }

        }

        if(retVal){
            logger.log(Level.INFO, "EWSDependencyHandler:: reset ews error");
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            // Only this org's rows are cleared. Each row is cleared using its own SERVER_ID, not
            // the serverID argument.
            Iterator rows = data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, 0));
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Integer status = (Integer) row.get("STATUS");
                if (status != 0) {
                    String moduleName = (String) row.get("MODULE_NAME");
                    String errorCode = (String) row.get("ERROR_CODE");
                    String apiName = (String) row.get("API_NAME");
                    Long serID = (Long) row.get("SERVER_ID");
                    if(apiName.equalsIgnoreCase("EWSnotinstalled")){
                        HashMap<String, String> dbInputs = new HashMap<String, String>();
                        dbInputs.put("orgId", orgID.toString());
                        dbInputs.put("moduleName", null);
                        dbInputs.put("apiName", null);
                        dbInputs.put("errorCode", null);
                        dbInputs.put("status", "0");
                        dbInputs.put("serverId",serID.toString());
                        // Status "0" with null module, API and error code is how an error row is
                        // cleared through updateStatus.
                        DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                    }
                }
            }
            CommonUtil.getPersistence().update(data);
        }
        if (!retVal) {
            DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_INSTALLED", "EWSnotinstalled", "801");
            throw ModuleExceptionFactory.getException("EWS", "EWS_NOT_INSTALLED", "EWSnotinstalled", "801", null, null, orgID);
        }
        return retVal;
    }

    /**
     * Validates the credentials and stores them through CredentialUtil. A rejection throws a "803"
     * ModuleException and writes no status row. On success, every EWSlogonfailure row of the org
     * is cleared, so a normal return is always true.
     */
    private boolean validateCredentials(Long orgID, String userName, String domainName, String password) throws Exception {
        boolean retVal = true;
        if (!CredentialUtil.validateAndUpdateCredential(domainName, userName, password, orgID)) {
            retVal = false;
            throw ModuleExceptionFactory.getException("EWS", "EWS_LOGON_FAILURE", "EWSlogonfailure", "803", null, null, orgID);
        }else{ //if ewslogonfailure OnceReported it needs to be cleared.
            logger.log(Level.INFO, "EWSDependencyHandler:: reset logon failure error");
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            Iterator rows = data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, 0));
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Integer status = (Integer) row.get("STATUS");
                if (status != 0) {
                    String moduleName = (String) row.get("MODULE_NAME");
                    String errorCode = (String) row.get("ERROR_CODE");
                    String apiName = (String) row.get("API_NAME");
                    Long serverID = (Long) row.get("SERVER_ID");
                    if(apiName.equalsIgnoreCase("EWSlogonfailure")){
                        HashMap<String, String> dbInputs = new HashMap<String, String>();
                        dbInputs.put("orgId", orgID.toString());
                        dbInputs.put("moduleName", null);
                        dbInputs.put("apiName", null);
                        dbInputs.put("errorCode", null);
                        dbInputs.put("status", "0");
                        dbInputs.put("serverId",serverID.toString());
                        DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * A missing runtime writes a status-1 row with code "800" for serverID and throws. When it is
     * present, EWSDotnetnotinstalled rows are cleared; a normal return is always true.
     */
    private boolean isdotnetinstalled(Long orgID, Long serverID) throws Exception{
        boolean retVal = true;
        boolean dotNetInstalled = Configurator.isDotNetInstalled();
        if (!dotNetInstalled) {
            retVal = false;
             DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "DOT_NET_AVAILABILITY", "EWSDotnetnotinstalled", "800");
            throw ModuleExceptionFactory.getException("EWS", "DOT_NET_AVAILABILITY", "EWSDotnetnotinstalled", "800", null, null, orgID);
        }else{//if EWSDotnetnotinstalled Error Once reported it needs to be cleared
            logger.log(Level.INFO, "EWSDependencyHandler:: reset dotnet error");
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            // Read without an org filter, unlike the EWS install reset. Every matching row is
            // cleared using this call's orgID together with the row's own SERVER_ID.
            Iterator rows = data.getRows("ServerDependencyStatus");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Integer status = (Integer) row.get("STATUS");
                if (status != 0) {
                    String moduleName = (String) row.get("MODULE_NAME");
                    String errorCode = (String) row.get("ERROR_CODE");
                    String apiName = (String) row.get("API_NAME");
                    Long serID = (Long) row.get("SERVER_ID");
                    if(apiName.equalsIgnoreCase("EWSDotnetnotinstalled")){
                        HashMap<String, String> dbInputs = new HashMap<String, String>();
                        dbInputs.put("orgId", orgID.toString());
                        dbInputs.put("moduleName", null);
                        dbInputs.put("apiName", null);
                        dbInputs.put("errorCode", null);
                        dbInputs.put("status", "0");
                        dbInputs.put("serverId",serID.toString());
                        DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                    }
                }
            }
        }
    return retVal;
    }

    /**
     * Takes every value as a string. orgId, serverId and status must parse as numbers, and a
     * missing or malformed one makes the call fail. moduleName, apiName and errorCode may be null,
     * which is how the reset loops in this class clear an error row.
     */
    @Override
    public void updateStatus(HashMap<String, String> inputs) {
        Long orgId = Long.parseLong(inputs.get("orgId"));
        Long serverId = Long.parseLong(inputs.get("serverId"));
        String moduleName = inputs.get("moduleName");
        String apiName = inputs.get("apiName");
        String errorCode = inputs.get("errorCode");
        Integer status = Integer.parseInt(inputs.get("status"));
        DependencyDBHandler.updateServerStatus("EWS", orgId, serverId, status, moduleName, apiName, errorCode);
    }


    /**
     * Returns the SERVER_ID of the org's row with this API name. Without such a row, it falls back
     * to the first key of the servers matching "15.", then "14.", then any server of the org.
     * Example: when no row exists and no "15." server is found but two "14." servers are, the
     * first key of that map is returned. Returns null when nothing is found or a lookup fails.
     */
    private Long getErrorServerID(String api, Long orgID){
        logger.log(Level.INFO, "EWSDependencyHandler::getErrorServerID begins::"+api);
        Long retVal = null;
        try{
           DataObject data = DependencyDBHandler.getDependencyData("EWS");
           Criteria c1=new Criteria(Column.getColumn("ServerDependencyStatus", "API_NAME"), api, 0);
           Criteria c2=new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, 0);
           Row row = data.getRow("ServerDependencyStatus", c1.and(c2));
           if(row != null){
               retVal = (Long)row.get("SERVER_ID");
           } else {
               logger.log(Level.INFO, "EWSDependencyHandler::getErrorServerID get Default server");
               Criteria crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15." ,10);
               Map<Long, Float> servers = ExchangeServerUtil.getServers(crit1, orgID);
               if (servers.isEmpty()){
                   crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14." , 10);
                   servers = ExchangeServerUtil.getServers(crit1, orgID);
               }
               if (servers.isEmpty()){
                   crit1=new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);
                   servers = ExchangeServerUtil.getServers(crit1, orgID);
               }
               // Which server counts as first depends on the iteration order of the map that
               // getServers returns.
               Iterator serversKey = servers.keySet().iterator();
               if (serversKey.hasNext()){
                   retVal= (Long)serversKey.next();
               }
           }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "EWSDependencyHandler::getErrorServerID ends::"+retVal);
        return retVal;
    }

    /**
     * Grants calendar permission on the org's matching mailboxes by trying each connection server
     * in turn until one PowerShell run reports no "POWERSHELL" severity. The "POWERSHELL"
     * handler's checkWinRm check runs first; a DependencyException from it or from later calls
     * ends in the first catch, which records a failure. Every failure leaves a status-1 row with
     * code "806" for serverID and returns false. No exception leaves this method.
     */
    private boolean configureRoompermission(Long orgID, Long serverID){
        logger.log(Level.INFO, "EWSDependencyHandler::configureRoompermission begins:");
        boolean retVal=false;
        try{
        HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
        dependencyInput.put("orgId", orgID);
        dependencyInput.put("serverID", serverID);
        DependencyChecker.getInstance().getHandler("POWERSHELL").checkActions("checkWinRm", dependencyInput);
        List<String> connectionServerList=getConnectionServer(orgID, 0);//serUri-0 --> serName 1 --> serURi
        List<String> connectionUriList=getConnectionServer(orgID, 1);//serUri-0 --> serName 1 --> serURi
        Iterator iterator = connectionServerList.iterator();
        Iterator uriiterator = connectionUriList.iterator();
        // Only logged. The loop below then never runs, so retVal stays false and the failure is
        // recorded further down.
        if(connectionServerList.size()==0){
            logger.log(Level.INFO, "No connection servers for Powershell avaliable");
            retVal=false;
        }
        // When the org has no stored user name, credentials stays empty. The user then falls back
        // to the logon name, or to a single space when that is also null.
        Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
        String user = credentialMap.get("userName");
        String passWord = null;
        if (user != null) {
            passWord = credentialMap.get("password");
        }
        String domain = credentialMap.get("domainName");

        Properties credentials = new Properties();
        if (user != null) {
            credentials.put("USER_NAME", user);
            credentials.put("DOMAIN_NAME", domain);
            credentials.put("PASSWORD", passWord);
        }

        if (user == null) {
            logger.log(Level.INFO, "EWS SetCalendarPermission: Product running with null credentials. Hence going to take logon username");
            user = MapiUtil.getUserName(); // Try to run with loggedInUserName
            if (user == null) {
                logger.log(Level.INFO, "EWS SetCalendarPermission: Still username is null.");
                user = " ";
            }
        }
        NativeException ne = null;
        String severity = null;
        SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
        rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
        rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
        Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, 0);
        c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, 0));
        c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
        c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, 0));//Filter mailbox records against orgID and RecipientTypeDetails value 16

        rq.setCriteria(c);
        // Collects the email of each mailbox passing the filter. An empty result still sends an
        // empty array to every connection server.
        DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
        ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
        Iterator<Row> rmiterator  = mailboxDO.getRows("Mailbox");
        while(rmiterator.hasNext()){
           Row row = rmiterator.next();
           mailboxDNArrayList.add((String)row.get("MAILBOX_EMAIL"));
        }
        String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
        while(iterator.hasNext()){
            // A fresh NativeException for each attempt keeps one server's errors from counting
            // against the next.
            ne = new NativeException();
            String connectionServer=(String)iterator.next();
            // Relies on both lists being in the same row order, so the name and URI taken here
            // belong to the same server.
            String connectionUri=(String)uriiterator.next();
            PSNativeHandler.setCalendarpermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, mbxarray);
            severity=ne.getSeverityLevel("POWERSHELL");
            if(severity==null){
              retVal = true;
              break;
            }
        }
         logger.log(Level.INFO, "EWSDependencyHandler:: reset not enough permission error:"+retVal);
        // Clears EWSnotenoughpermission rows of every org whether or not a run succeeded. A
        // failure is recorded afterwards under a different API name.
        DataObject data = DependencyDBHandler.getDependencyData("EWS");
        Iterator rows = data.getRows("ServerDependencyStatus");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Integer status = (Integer) row.get("STATUS");
            if (status != 0) {
                String moduleName = (String) row.get("MODULE_NAME");
                String errorCode = (String) row.get("ERROR_CODE");
                String apiName = (String) row.get("API_NAME");
                Long serID = (Long) row.get("SERVER_ID");
                if(apiName.equalsIgnoreCase("EWSnotenoughpermission")){
                    HashMap<String, String> dbInputs = new HashMap<String, String>();
                    dbInputs.put("orgId", orgID.toString());
                    dbInputs.put("moduleName", null);
                    dbInputs.put("apiName", null);
                    dbInputs.put("errorCode", null);
                    dbInputs.put("status", "0");
                    dbInputs.put("serverId",serID.toString());
                    DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                }
            }
        }
        if (!retVal) {
            DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806");
            // Thrown inside the try, so this method's own catch blocks take it. The caller sees
            // false plus the row written just above.
            throw ModuleExceptionFactory.getException("EWS", "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806", null, null, orgID);
        }
        }catch (DependencyException ex) {
            retVal=false;
            ex.printStackTrace();
                DataObject data = DependencyDBHandler.getDependencyData("EWS");
                try {
                    Iterator rows = data.getRows("ServerDependencyStatus");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        Integer status = (Integer) row.get("STATUS");
                        if (status != 0) {
                            String moduleName = (String) row.get("MODULE_NAME");
                            String errorCode = (String) row.get("ERROR_CODE");
                            String apiName = (String) row.get("API_NAME");
                            Long serID = (Long) row.get("SERVER_ID");
                            if(apiName.equalsIgnoreCase("EWSnotenoughpermission")){
                                HashMap<String, String> dbInputs = new HashMap<String, String>();
                                dbInputs.put("orgId", orgID.toString());
                                dbInputs.put("moduleName", null);
                                dbInputs.put("apiName", null);
                                dbInputs.put("errorCode", null);
                                dbInputs.put("status", "0");
                                dbInputs.put("serverId", serID.toString());
                                DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "EWSDependencyHandler::configureRoompermission ends with retval:"+retVal);
        return retVal;
    }

    /**
     * Grants mailbox access through PowerShell, trying each connection server until a run leaves
     * both the "POWERSHELL" and "POWERSHELLPERMISSION" severities null. On the org's first run
     * (IS_FIRST_TIME), the server-level grant and the role assignment are both needed. Later runs
     * only regrant the mailboxes listed in AccessDeniedMbx. Success clears IS_FIRST_TIME and that
     * list. Failure writes a status row with code 888, 889 or 887 and returns false. No exception
     * leaves this method.
     */
    private boolean configureMbxPermission(Long orgID, Long serverID){
        logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission Begins...");
        boolean retVal = false;
        String[] mbxArray = null;
        String[] serverArray = null;
        try{
            HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
            dependencyInput.put("orgId", orgID);
            dependencyInput.put("serverID", serverID);
            DependencyChecker.getInstance().getHandler("POWERSHELL").checkActions("checkWinRm", dependencyInput);
            List<String> connectionServerList=getConnectionServer(orgID, 0);//serUri-0 --> serName 1 --> serURi
            List<String> connectionUriList=getConnectionServer(orgID, 1);//serUri-0 --> serName 1 --> serURi
            Iterator iterator = connectionServerList.iterator();
            Iterator uriiterator = connectionUriList.iterator();
            if(connectionServerList.size()==0){
                logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - No connection servers for Powershell avaliable");
                retVal=false;
            }
            Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
            String user = credentialMap.get("userName");
            String passWord = null;
            if (user != null) {
                passWord = credentialMap.get("password");
            }
            String domain = credentialMap.get("domainName");

            Properties credentials = new Properties();
            if (user != null) {
                credentials.put("USER_NAME", user);
                credentials.put("DOMAIN_NAME", domain);
                credentials.put("PASSWORD", passWord);
            }

            if (user == null) {
                logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - Product running with null credentials. Hence going to take logon username");
                user = MapiUtil.getUserName(); // Try to run with loggedInUserName
                if (user == null) {
                    logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - Still username is null.");
                    user = " ";
                }
            }
            NativeException ne = null;
            String severity = null, permSeverity = null;
            ArrayList<String> serverArrayList = new ArrayList<String>();
            // Each of these three version strings is queried in turn, and only the values of each
            // returned map are collected.
            String[] serverVersions = {"8", "14.0", "14.1"};
            for(int i = 0; i < 3; i++){
                Map<String,String> mailboxServers = ExchangeServerUtil.getMailboxServers(orgID, serverVersions[i]);
                Iterator serverItr = mailboxServers.entrySet().iterator();
                while(serverItr.hasNext()){
                    Map.Entry mapEntry = (Map.Entry) serverItr.next();
                    serverArrayList.add(mapEntry.getValue().toString());
                }
            }
            // Stays null when no mailbox server was found. The server-level grant is then skipped
            // on the first run.
            if(serverArrayList.size() != 0) {
                serverArray = serverArrayList.toArray(new String[serverArrayList.size()]);
            }

            ArrayList<String> mbxArrayList = new ArrayList<String>();
            mbxArrayList = getmailbox(orgID);
            if(mbxArrayList.size() != 0) {
                mbxArray = mbxArrayList.toArray(new String[mbxArrayList.size()]);
            }

            Criteria criteria = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
            DataObject dataDO = CommonUtil.getPersistence().get("Organizations", criteria);
            Row orgRow          = dataDO.getRow("Organizations");
            // Unboxed directly, so the org must have an Organizations row with IS_FIRST_TIME set,
            // or the general catch ends the method with false.
            boolean isFirstTime = (Boolean)orgRow.get("IS_FIRST_TIME");
            // On the first run, the role assignment is attempted while this list is non-empty.
            List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP2_AND_ABOVE");
            while(iterator.hasNext()){
                ne = new NativeException();
                String connectionServer=(String)iterator.next();
                String connectionUri=(String)uriiterator.next();
                if(isFirstTime){
               // Once one server grants at server level, serverArray is nulled, so later servers
               // skip this step and only retry whatever is still pending.
               if(serverArray != null){
                    PSNativeHandler.setMbxPermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, serverArray, null);
                    severity=ne.getSeverityLevel("POWERSHELL");
                    if(severity==null){
                         serverArray = null;
                    }

                }
               if(serverIds.size() != 0 ){
                    PSNativeHandler.assignRolePermissionPS(connectionServer, connectionUri, credentials, ne, domain, user);
                    permSeverity=ne.getSeverityLevel("POWERSHELLPERMISSION");
                    if(permSeverity==null){
                        // Only the first entry is removed on success, so the role step repeats on
                        // later servers until the list is empty. Example: for a first run with one
                        // server array and one id, server A's role step succeeds but its grant
                        // fails. Server B then only retries the grant, and if that succeeds, both
                        // severities are null.
                        serverIds.remove(0);
                    }
                }
                }else{
                   PSNativeHandler.setMbxPermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, null, mbxArray);
                }
               // Both severities are read again from this iteration's NativeException. A step
               // skipped in this iteration leaves its severity null.
               severity=ne.getSeverityLevel("POWERSHELL"); //Checks whether Power Shell Script(for mailbox permission) Succesfully Executed of not
                permSeverity=ne.getSeverityLevel("POWERSHELLPERMISSION");//Checks whether Power Shell Script(for permission setting) Succesfully Executed of not

               // Success is persisted before leaving the loop: IS_FIRST_TIME becomes false and the
               // org's access-denied mailboxes are deleted, so later runs take the mailbox-only
               // branch.
               if(severity==null && permSeverity==null){
                    orgRow.set("IS_FIRST_TIME", false);
                    dataDO.updateRow(orgRow);
                    CommonUtil.getPersistence().update(dataDO);
                    deleteFromTable(orgID);
                    retVal=true;
                    break;
                }
            }
            logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - After commandlet execution - retVal :"+retVal);
            // Clears EWSnofullaccess rows of every org whatever the outcome. A failure is then
            // recorded under a more specific API name below.
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            Iterator rows = data.getRows("ServerDependencyStatus");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Integer status = (Integer) row.get("STATUS");
                if (status != 0) {
                    String moduleName = (String) row.get("MODULE_NAME");
                    String errorCode = (String) row.get("ERROR_CODE");
                    String apiName = (String) row.get("API_NAME");
                    Long serID = (Long) row.get("SERVER_ID");
                    if(apiName.equalsIgnoreCase("EWSnofullaccess")){
                        HashMap<String, String> dbInputs = new HashMap<String, String>();
                        dbInputs.put("orgId", orgID.toString());
                        dbInputs.put("moduleName", null);
                        dbInputs.put("apiName", null);
                        dbInputs.put("errorCode", null);
                        dbInputs.put("status", "0");
                        dbInputs.put("serverId", serID.toString());
                        DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                    }
                }
            }
            if (!retVal) {
                // Uses the NativeException of the last attempt. It is null when no connection
                // server was tried, and then the generic codes apply.
                Hashtable hash = (ne != null) ? ne.getCriticalError() : null;
                String errorCode = (hash != null) ? (String)hash.get("ERROR_CODE") : null;
                if(isFirstTime){
                    // On a first run, "888" from the critical error selects the role failure; any
                    // other code gives "889". Later runs always record "887".
                    if("888".equals(errorCode)){
                        DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE", "EWSnofullaccessFailure-Role", "888");
                        throw ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE", "EWSnofullaccessFailure-Role", "888", null, null, orgID);
                    }
                    DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889");
                    throw ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889", null, null, orgID);
                }
                DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE", "EWSMbxnofullaccessFailure", "887");
                throw ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE", "EWSMbxnofullaccessFailure", "887", null, null, orgID);
            }
        }catch (DependencyException ex) {
            retVal=false;
            ex.printStackTrace();
            DataObject data = DependencyDBHandler.getDependencyData("EWS");
            try {
                Iterator rows = data.getRows("ServerDependencyStatus");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Integer status = (Integer) row.get("STATUS");
                    if (status != 0) {
                        String moduleName = (String) row.get("MODULE_NAME");
                        String errorCode = (String) row.get("ERROR_CODE");
                        String apiName = (String) row.get("API_NAME");
                        Long serID = (Long) row.get("SERVER_ID");
                        if(apiName.equalsIgnoreCase("EWSnofullaccess")){
                            HashMap<String, String> dbInputs = new HashMap<String, String>();
                            dbInputs.put("orgId", orgID.toString());
                            dbInputs.put("moduleName", null);
                            dbInputs.put("apiName", null);
                            dbInputs.put("errorCode", null);
                            dbInputs.put("status", "0");
                            dbInputs.put("serverId", serID.toString());
                            DependencyChecker.getInstance().getHandler("EWS").updateStatus(dbInputs);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission Ends - retval:"+retVal);
        return retVal;
    }
        /**
         * Returns the emails of the org's AccessDeniedMbx mailboxes, resolved from their ids by
         * CustomReport.getMbxEmailfromID. Ids are joined with commas, so ids 12, 40 and 7 become
         * "12,40,7". With no rows the lookup is skipped and an empty list is returned. Any error
         * also gives an empty list, since the list is replaced only after a successful lookup.
         */
        public ArrayList getmailbox(Long orgID){
        ArrayList<String> mbxEmailList = new ArrayList<String>();
        ArrayList<Long> mbxIdlList = new ArrayList<Long>();
        try{
        Criteria c1 = new Criteria(Column.getColumn("AccessDeniedMbx", "ORG_ID"), orgID, 0);
        DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx", c1);
        Iterator<Row> iterator = mbxDO.getRows("AccessDeniedMbx");
        while(iterator.hasNext()){
            Row row = iterator.next();
            mbxIdlList.add((Long)row.get("MAILBOX_ID"));
        }

        //To Convert the List to String values to pass to getMbxEmailfromID
        String mbxIds = "";
            for(Iterator<Long> it = mbxIdlList.iterator();it.hasNext();) {
            mbxIds+=it.next();
            if(it.hasNext()) {
                mbxIds += ",";
                }
            }
            if(!mbxIds.equals("")){
               mbxEmailList = CustomReport.getMbxEmailfromID(mbxIds);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return mbxEmailList;
    }
    /**
     * Loads every AccessDeniedMbx row, deletes only this org's rows from the loaded object, then
     * persists that change. Errors are printed, and the rows are left in place.
     */
    public void deleteFromTable(Long orgID){
        try
        {
            DataObject daObj  = CommonUtil.getPersistence().get("AccessDeniedMbx", (Criteria)null);
            daObj.deleteRows("AccessDeniedMbx",new Criteria(new Column("AccessDeniedMbx","ORG_ID"), orgID, 0));
            CommonUtil.getPersistence().update(daObj);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns a single space for any path and key. isewsinstalled reads its registry value through
     * the "EMC" handler, not this one.
     */
    @Override
    public String getRegistryValues(String path, String key) {
        return " ";
    }
}
