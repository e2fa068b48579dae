/*
 * Runs the monitoring dashboard's dependency checks and actions for an organization's Exchange
 * PowerShell gathering. checkStatus reports most states by throwing a ModuleException, even a
 * healthy "Running" one. It checks in order for missing .NET or PowerShell, an empty database
 * availability group table, and then the highest-priority error code stored on enabled
 * PowerShellMonitor rows. checkActions runs two dashboard actions. One creates a test mailbox user
 * on the first server that accepts it, which moves 409 rows to 412. The other retests the servers
 * listed in error and clears each one that now connects. The status check and the retest share
 * showRemotePSError's 75% threshold.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DashboardDependencyHandler implements DependencyHandler {

    private static Logger logger = Logger.getLogger("GatheringLogger");

    @Override
    public boolean checkActions(final String actionName, final HashMap params) {
        
        // Any exception in either action is printed and leaves the result false; action names not
        // listed here are treated as passing.
        boolean retVal = false;
        if ( actionName.equalsIgnoreCase("createTestUser") ) {
            try {
                retVal = createTestUserMbx(params);
            } catch ( final Exception e ) {
                e.printStackTrace();
            }
        } else if ( actionName.equalsIgnoreCase("testPowershellConnection") ) {
            try {
                final String dependencyType = "MONITOR_AUDIT_PS";
                // params must hold "orgId"; its toString is parsed, so a missing key or a
                // non-numeric value ends in the catch and returns false.
                final Long orgID = Long.parseLong(params.get("orgId").toString());
                final ArrayList<String> errorServerList = DependencyDBHandler.geterrorServerList(orgID,dependencyType);
                // The result is true only when, after the retest, the servers still in error reach
                // the showRemotePSError threshold.
                retVal = testPowershellConnection(errorServerList, orgID);
            } catch ( final Exception e ) {
                e.printStackTrace();
            }    
        } else {
            retVal = true;
        }
        return retVal;
    }
    
    @Override
    public void checkStatus( final Long orgId,final HashMap typeIdMap) throws Exception { 
        
        // Both installs are checked before any table query, and the combined case is tested first,
        // so an org missing both gets BOTH_NET_PS rather than one of the single codes.
        final boolean pwrInstalled = PowerShellServerDBHandler.isPowerShellInstalled();
        final boolean isNetInstalled = PowerShellServerDBHandler.isDotNetInstalled();
        if ( (!isNetInstalled) && (!pwrInstalled) ) {
            final ModuleException me = (ModuleException)ModuleExceptionFactory.getException("DAG_EXCHANGE", "BOTH_NET_PS",
                    "MonitoringDashboard", "-1", null, null, orgId);
            throw me;
        } else if ( !isNetInstalled )   {
            final ModuleException me = (ModuleException)ModuleExceptionFactory.getException("DAG_EXCHANGE", "DOT_NET",
                    "MonitoringDashboard", "-1", null, null, orgId);
            throw me;
            
        } else if ( !pwrInstalled ) {
            final ModuleException me = (ModuleException)ModuleExceptionFactory.getException("DAG_EXCHANGE", "POWERSHELL_NOT_INSTALLED",
                        "MonitoringDashboard", "-1", null, null, orgId);
            throw me;
            
        }
        try {
            // typeIdMap must map "DAG" to a Boolean, because a missing key unboxes null and throws
            // NullPointerException. The DAG table check runs before the error-code scan, so
            // EMPTY_DAG hides any monitor error.
            final boolean hasDAG = (Boolean)typeIdMap.get("DAG");
            if ( hasDAG ) {
                checkDatabaseAvailGroups(orgId);
            }
            checkCurrentStatus(orgId,typeIdMap);
        }
        catch (final ModuleException me) {
            throw me;
        }
        
    }
    
    
    /**
     * Throws the ModuleException for the single most urgent error code among this org's monitor
     * rows whose report config is enabled and not deleted. It returns normally only when the
     * winning code is -1, or when it is 409, 411 or 412 and typeIdMap's "CAS" is false.
     */
    public static void checkCurrentStatus( final Long orgId,final HashMap typeIdMap ) throws Exception {
        final SelectQuery sq = new SelectQueryImpl(new Table("PowerShellMonitor"));
        final Column column = Column.getColumn("PowerShellMonitor", "*");
        final ArrayList<Column> columnList = new ArrayList<>();
        columnList.add(column);
        sq.addSelectColumns(columnList);
        final Criteria criteria1 = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, 0);
        final Criteria criteria2 = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), 0);
        // The org match and the config-id match together form the join condition, and DELETED and
        // IS_ENABLED are applied afterwards as the query criteria.
        final Join join = new Join("PowerShellMonitor", "AUDReportConfig", criteria1.and(criteria2), 2);
        sq.addJoin(join);
        final Criteria criteria3 = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, 0);
        final Criteria criteria4 = criteria3.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"), true, 0));
        sq.setCriteria(criteria4);
        final DataObject powershellDO = CommonUtil.getPersistence().get(sq);
        final ArrayList<String> exceptions = new ArrayList<>();
        // Error codes in order of priority; a lower index wins, -1 is the default
        final ArrayList<Integer> exceptionPriority = new ArrayList<>();
        exceptionPriority.add(0);
        exceptionPriority.add(405);
        exceptionPriority.add(404);
        exceptionPriority.add(407);
        exceptionPriority.add(409);
        exceptionPriority.add(402);
        exceptionPriority.add(410);
        exceptionPriority.add(411);
        exceptionPriority.add(412);
        exceptionPriority.add(-1);
        // j starts at 9, the index of -1, so when no row has a higher-ranked code the result stays
        // -1, and no branch below throws for -1.
        int j = 9;
        final Iterator itrerator = powershellDO.getRows("PowerShellMonitor");
        while (itrerator.hasNext()) {
            final Row dbRow = (Row) itrerator.next();
            // A null ERROR_CODE counts as -1, the lowest-priority code.
            String errorCode = "-1";
            if (dbRow.get("ERROR_CODE") != null) {
                errorCode = (String) dbRow.get("ERROR_CODE");
            }
            exceptions.add(errorCode);
        }
        // 499 is not in the priority list, so it is reported only here, and only when at least 75%
        // of connection servers are in error; otherwise the ranking loop ignores it.
        if (exceptions.contains("499") && showRemotePSError(orgId)) {
            final ModuleException me2 = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "499", "Remote Powershell and Timeout Error", "-1", null, null, orgId);
            throw me2;
        }
        ModuleException me;
        for (int i = 0; i < exceptions.size(); ++i) {
            // indexOf returns -1 for codes outside the list, which the k >= 0 test skips, and a
            // non-numeric code makes parseInt throw NumberFormatException out of the method.
            // Example: codes 404, 0 and -1 give indices 2, 0 and 9, so j ends at 0 and "Running"
            // is thrown even though one row has 404.
            final int k = exceptionPriority.indexOf(Integer.parseInt(exceptions.get(i)));
            if (k < j && k >= 0) {
                j = k;
            }
        }
        final String errorCode2 = String.valueOf(exceptionPriority.get(j));
        if (errorCode2.equals("0")) {
            // Code 0 is raised as a "Running" exception, so the caller receives success through
            // the same throw as the failures.
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "0", "Running", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("402")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "402", "Remote Powershell Error", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("404")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "404", "Privilege Issue", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("407")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "407", "Privilege Issue", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("405")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "405", "Wrong Credentials", "-1", null, null, orgId);
            throw me;
        }
        // 409, 411 and 412 are raised only when typeIdMap's "CAS" is true. The && means "CAS" is
        // read only for these codes, and it must then hold a Boolean because the cast unboxes it.
        if (errorCode2.equals("409") && (boolean) typeIdMap.get("CAS")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "409", "Unable to Execute Commands test user missing", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("411") && (boolean) typeIdMap.get("CAS")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "411", "Unable to Execute Commands using test user", "-1", null, null, orgId);
            throw me;
        }
        if (errorCode2.equals("410")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "410", "Server Version Issue", "-1", null, null, orgId);
            throw me;
        }
        // 412 is the code updateStatus(Long) writes after a test user is created.
        if (errorCode2.equals("412") && (boolean) typeIdMap.get("CAS")) {
            me = (ModuleException) ModuleExceptionFactory.getException("DAG_EXCHANGE", "412", "Wait till next schedule is run", "-1", null, null, orgId);
            throw me;
        }
    }
    
    /**
     * Any DatabaseAvailGroups row for the org is enough to pass; with none, EMPTY_DAG is thrown.
     */
    private void checkDatabaseAvailGroups(final Long orgId) throws Exception {
        final Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);
        final DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", c);
        if ( dobj.isEmpty()) {
            final ModuleException me = (ModuleException)ModuleExceptionFactory.getException("DAG_EXCHANGE", "EMPTY_DAG", "NO_ROWS", "-1", null, null, orgId);
            throw me;            
        }
    }
    
    @Override
    public void updateStatus(final HashMap<String, String> inputs) {
    }
    
    private void updateStatus(final Long orgId,final Integer status,final String moduleName, 
            final String apiName,final String errorCode,final String userName,final String domainName) {
        
    }
    
    public static boolean executeCmdlet(final Long orgID) throws Exception {
        boolean retval = true;
        return retval;
    }
    
    @Override
    public String getRegistryValues(final String path,final String key) {
        return null;
    }
    
    /**
     * Returns true once one server creates the user. Any thrown exception, including a missing
     * orgId, PASSWORD or USERNAME in params, is printed and leaves false.
     */
    private boolean createTestUserMbx(final HashMap params) {
        boolean retVal = false;
        String domainDNSName = "";
        try {
            logger.log(Level.INFO,"DashboardDependencyHandler::createTestUser begins:");
            final Long orgID = Long.parseLong(params.get("orgId").toString());
            final String pwd = params.get("PASSWORD").toString();
            final String testUserName = params.get("USERNAME").toString();
            final Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
            String user = credentialMap.get("userName");
            String passWord = null;
            // Without a stored user name the credentials Properties stay empty and are still
            // passed to every create call.
            if ( user != null ) {
                passWord = credentialMap.get("password");
            }
            final String domain = credentialMap.get("domainName");
            final Properties credentials = new Properties();
            if ( user != null ) {
                credentials.put("USER_NAME", user);
                credentials.put("DOMAIN_NAME", domain);
                credentials.put("PASSWORD", passWord);
            } else {
                logger.log(Level.INFO,"DashboardDependencyHandler:username is null.");
                user = "";
            } 
            try {
                // domain may match either the NetBIOS name, compared upper-cased, or the domain
                // name. If domain is null, no row is found, or the query fails, the exception is
                // printed and domainDNSName keeps its initial value.
                Criteria c = new Criteria(Column.getColumn("Domains","DOMAIN_NETBIOS_NAME"),domain.toUpperCase(),0,false);
                c = c.or(new Criteria(Column.getColumn("Domains","DOMAIN_NAME"),domain,0,false));
                final DataObject dao = CommonUtil.getPersistence().get("Domains",c);
                final Row rw = dao.getRow("Domains");
                domainDNSName = (String)rw.get("DOMAIN_DNS_NAME");
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            final String uPN = testUserName+"@"+domainDNSName;
            final String orgUnit = domainDNSName.toUpperCase()+"/Users";
            final HashMap<String,String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgID);
            // HashMap key order is unspecified, so which server gets the first attempt is not
            // fixed.
            final Iterator mapIterator = serverUriMap.keySet().iterator();
            // Try each server until the test user is created on one of them
            while (mapIterator.hasNext()) {
                final String connectionServerName = (String) mapIterator.next();
                final String connectionUri = serverUriMap.get(connectionServerName);
                NativeException ne = null;
                String severity = null;
                // A fresh NativeException per server keeps one server's severity from marking the
                // next server's attempt as failed.
                ne = new NativeException();
                PSNativeHandler.createTestUser(connectionServerName, connectionUri, credentials, testUserName, uPN, pwd, orgUnit, ne);
                severity = ne.getSeverityLevel("POWERSHELL");
                // A non-null POWERSHELL severity means this server's attempt failed.
                if ( severity != null) {
                    continue;
                }
                else {
                    retVal = true;
                    // Success moves this org's 409 rows to 412, which checkCurrentStatus reports
                    // as waiting for the next schedule instead of a missing test user.
                    updateStatus(orgID);
                    break;
                }
            }
        }
        catch (final Exception e2) {
            e2.printStackTrace();
        }
        logger.log(Level.INFO,"DashboardDependencyHandler::createTestUser ends with retval:"+retVal);
        return retVal;
    }
    
    /**
     * Marks each PowerShellMonitor row of the org's Exchange servers that still has ERROR_CODE 409
     * as 412, with the current time and status "Created TestUser". Failures are printed and
     * swallowed.
     */
    public void updateStatus(final Long orgID) {
        try {
            final ArrayList<Long> objIds = ExchangeServerUtil.getServerIds(orgID);
            final int size = objIds.size();
            final String[] objectIds = new String[size];
            // The OBJECT_ID criteria takes the server IDs as a String array, so each Long is
            // converted first.
            for (int i = 0; i < size; ++i) {
                objectIds[i] = objIds.get(i).toString();
            }
            Criteria orgCri = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"),objectIds,8);
            orgCri = orgCri.and(new Criteria(Column.getColumn("PowerShellMonitor", "ERROR_CODE"), "409", 0));
            final DataObject dao = CommonUtil.getPersistence().get("PowerShellMonitor", orgCri);
            final String dateTime = TimeUtil.getCurrentDateTime();
            final Iterator itr = dao.getRows("PowerShellMonitor");
            while (itr.hasNext()) {
                final Row orgRow = (Row)itr.next();
                orgRow.set("LAST_READ_TIME", (Object)dateTime);
                orgRow.set("STATUS", (Object)"Created TestUser");
                orgRow.set("ERROR_CODE", (Object)"412");
                // Rows are changed in the DataObject first, and nothing is written until the
                // single update call after the loop.
                dao.updateRow(orgRow);
            }
            CommonUtil.getPersistence().update(dao);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True when the number of servers in error is at least 75% of the org's connection servers.
     * Example: with 4 servers, 3 in error gives 3 >= 3.0, which is true, and 2 in error gives
     * false. With zero connection servers the test is 0 >= 0, also true. Any exception, such as a
     * null size, yields false.
     */
    public static boolean showRemotePSError(final Long orgId) {
        boolean retVal = false;
        try {
            logger.log(Level.INFO,"DashboardDependencyHandler::showRemotePSError() starts...");            
            final String dependencyType = "MONITOR_AUDIT_PS";
            final Long connectionServerSize = PowerShellOrgDBHandler.getConnectionServerListSize(orgId);
            final ArrayList<String> errorServerList = DependencyDBHandler.geterrorServerList(orgId,dependencyType);
            final int errServerSize = errorServerList.size();
            final Long errorServerSize = new Long(errServerSize);
            logger.log(Level.INFO,"DashboardDependencyHandler::showRemotePSError() - connectionServerSize : "+connectionServerSize);
            logger.log(Level.INFO,"DashboardDependencyHandler::showRemotePSError() - errorServerSize : "+errorServerSize);
            if ( errorServerSize >= ( 0.75 * connectionServerSize ) ) {
                retVal = true;
            }    
            logger.log(Level.INFO,"DashboardDependencyHandler::showRemotePSError() ends - retVal : "+retVal);
        }
        catch ( final Exception e )  {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Retests each server in the error list and clears the error of each one that now connects,
     * while busy servers are skipped and keep their error. An empty list returns false without
     * testing or checking the threshold.
     */
    private static boolean testPowershellConnection(final ArrayList<String> errorServerList,final Long orgID) {
        boolean retVal = false;
        try {
            logger.log(Level.INFO,"DashboardDependencyHandler::testPowershellConnection Starts...");
            final Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
            final String userName = credentialMap.get("userName");
            final Properties credentials = new Properties();
            if ( userName != null ) {
                credentials.put("USER_NAME", userName);
                credentials.put("DOMAIN_NAME", credentialMap.get("domainName"));
                credentials.put("PASSWORD", credentialMap.get("password"));
            } else {
                logger.log(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - username is null");
            }
            String errServer = "";
            final HashMap<String,String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(orgID);
            if ( errorServerList.size() != 0 ) {
                final Iterator<String> it = errorServerList.iterator();
                while (it.hasNext()) {
                    NativeException ne = null;
                    String severity = null;
                    errServer = it.next();                    
                    // A server missing from the URI map is still tested, with a null URI.
                    final String connectionUri = serverUriMap.get(errServer);
                    final Long serverID = ExchangeServerUtil.getServerID(errServer.toLowerCase());
                    ne = new NativeException();
                    final boolean serverBusy = PSNativeHandler.checkServerBusy(errServer.toLowerCase());
                    if ( serverBusy ) {
                        logger.log(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - Server busy : "+errServer);
                    } else {
                        PSNativeHandler.testPowershellConnection(errServer, connectionUri, credentials, ne);
                        // The PowerShellGathering severity takes precedence and POWERSHELL is read
                        // only when it is null, so a server counts as connected only when both are
                        // null.
                        severity = ((ne.getSeverityLevel("PowerShellGathering") == null) ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering"));
                        if ( severity == null) {
                            logger.log(Level.INFO,"DashboardDependencyHandler::testPowershellConnection - update server status as null - Server : "+errServer);
                            // Writing status 0 with null error fields for the recovered server
                            // shrinks the error list that showRemotePSError counts next.
                            DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS", orgID, serverID, 0, (String)null, (String)null, (String)null);
                        }   
                    }
                }
                // The threshold is rechecked after the retests, so true means enough servers are
                // still failing.
                if ( showRemotePSError(orgID) ) {
                    retVal = true;
                }
            }
            logger.log(Level.INFO,"DashboardDependencyHandler::testPowershellConnection Ends - retval : "+retVal);
        }
        catch ( final Exception e ) {
            e.printStackTrace();
        }
        return retVal;
    }
}
