/*
 * Builds the server-level views of a monitoring dashboard from per-organization monitor tables.
 * getDashboardData picks a builder by component name, and most builders return a two-element list:
 * the report rows first, then localized column headers. Each builder walks the organization's
 * server ids from OrgSettingsUtil, looks each one up in the Servers table, filters by installed
 * role and version, and reads that server's results from the table name
 * DashboardUtil.getOriginalTable resolves. The caller's JSONObject supplies the FROM and TO bounds
 * and an optional objectId, and gets back picker and report-link keys. Status cells are strings
 * such as Healthy, Warning, Critical, Server Down or '-', sometimes followed by a semicolon and
 * detail text, and each builder catches and prints its own exceptions.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * -------------------------
 *  Operation Summary
 * -------------------------
 */

public class ServerDashboard implements MonitoringDashboard {

    /**
     * Loaded once when the class is initialized and shared by every method for headers, status
     * labels and picker titles; getString throws for a missing key, and the surrounding catch then
     * turns that into an empty or partial result.
     */
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Dispatches on componentName with exact, case-sensitive matches. An unknown name leaves the
     * empty list, and a null name or any exception from a builder is printed and also yields the
     * empty list. Most branches return [rows, headers]; the alert branch returns whatever
     * DashboardUtil.getDashboardAlerts builds.
     */
    @Override
    public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {

        ArrayList retVal = new ArrayList();
        try {
            if (componentName.equals("serverSummary")) {
                retVal = getServerSummary(orgId, dataModel);
            } else if (componentName.equals("serverAlerts")) {
                // Alerts are narrowed to object type Server and to a TIMESTAMP bounded by FROM on
                // one side and TO on the other; getString throws when either key is missing, so
                // the call returns empty. The org goes to getDashboardAlerts as orgId, not through
                // this criteria.
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
            }else if (componentName.equals("serverCASSummary")){
                retVal = getCASSummary(orgId, dataModel);
            } else if (componentName.equals("serverMBXSummary")) {
                retVal = getMBXSummary(orgId, dataModel);
            } else if (componentName.equals("serverROLESummary")) {
                retVal = getOtherSummary(orgId, dataModel);
            } else if (componentName.equals("serverServiceHealth")) {
                retVal = getServiceHealth(orgId, dataModel);
            } else if (componentName.equals("mailflowHealth")) {
                retVal = getMailflowHealth(orgId, dataModel);
            }else if (componentName.equals("casServerStatus")) {
                retVal = getCASStatus(orgId, dataModel);
            } else if (componentName.equals("mbxServerStatus")) {
                retVal = getMbxRoleStatus(orgId, dataModel);
            } else if (componentName.equals("serviceStatus")) {
                retVal = getAllServicesStatus(orgId, dataModel);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists every service of one server with its running state. The server is the one named by the
     * objectId key or, when that key is absent or empty, the first id from getServerIds. Rows are
     * [service, state] pairs, with not-running and server-down pairs ahead of running ones, and
     * dataModel is filled with the server picker state.
     */
    private ArrayList getAllServicesStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_running_state"));
            // cols is what fillDetails reads back for each row; SERVICE_NOT_RUNNING and
            // SERVICE_RUNNING are treated below as space-separated names, with '-' or an empty
            // string meaning none.
            String[] cols = {"TIME_GENERATED", "SERVICE_NOT_RUNNING", "SERVICE_RUNNING", "SERVER_NAME"};
            String[] orderByCols = {"ROLE_NAME", "TIME_GENERATED"};
            String[] displayCols = {"SERVICE_NOT_RUNNING", "SERVICE_RUNNING"};
            // An empty table name skips the query, so the report list stays empty while the picker
            // keys are still written.
            String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
            String serverName = null;
            Long serverId = null;
            ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            // objectId is cast to String here; non-numeric text makes parseLong throw and the
            // catch returns an empty list.
            String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
            if (serverIdStr != null && !serverIdStr.equals("")) {
                serverId = Long.parseLong(serverIdStr);
            } else {
                // With no servers configured, get(0) throws IndexOutOfBoundsException and the
                // method returns an empty list.
                serverId = serverIds.get(0);
            }
            //Check for specific Servers
            DataObject serverDao = CommonUtil.getPersistence().get("Servers",
                    new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
            // Builds the picker map from id string to server name. Ids with no Servers row are
            // left out, as are servers whose SERVER_ROLE is 16385 with version 15.0, the same
            // exclusion getServiceHealthDetails and getServerDetails apply. The selected serverId
            // itself is not checked against this map.
            Iterator<Long> iter = serverIds.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    if (roleFlag == 16385 && (serverVersion.equalsIgnoreCase("15.0"))) {
                        continue;
                    }
                    serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                }
            }
            if (!monitorTable.isEmpty()) {
                // Passes ROLE_NAME as the distinct column, ROLE_NAME and TIME_GENERATED as order
                // columns, the chosen server id and a limit of 10.
                ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", serverId, dataModel, 10L);
                // Checked once per call; when the server is reported down, every service found
                // gets the server-down label, whichever column listed it.
                boolean isServerDown = OrganizationDashboard.checkServerDown(serverId, monitorTable);
                if (resultSet != null && !resultSet.isEmpty()) {
                    ArrayList<String> servicesList = new ArrayList<String>();
                    ArrayList servicesRunningList = new ArrayList();
                    ArrayList servicesNotRunningList = new ArrayList();
                    // servicesList keeps only the first label a service gets. Rows are taken in
                    // result order and, within a row, SERVICE_NOT_RUNNING before SERVICE_RUNNING,
                    // so a service named in both columns of one row is shown as not running.
                    for (int i = 0; i < resultSet.size(); i++) {

                        Hashtable<String, Object> rowDetails = resultSet.get(i);
                        // serverName ends as the SERVER_NAME of the last row and is used only for
                        // objectName; it stays null when no rows come back.
                        serverName = rowDetails.get("SERVER_NAME").toString();
                        for (String colName : displayCols) {
                            String tempStr = rowDetails.get(colName).toString();
                            if (!tempStr.equals("") && !tempStr.equals("-")) {
                                // Each space-separated token becomes one entry; for example, 'svcA
                                // svcB' gives two services with the same state.
                                String[] splitStr = tempStr.split(" ");
                                for (String str : splitStr) {
                                    ArrayList list = new ArrayList();
                                    if (!servicesList.contains(str)) {
                                        if(isServerDown){
                                            list.add(str);
                                            list.add(rb.getString("erp.monitoring.dashboard.result.server_down"));
                                            servicesNotRunningList.add(list);
                                        } else if (colName.equals("SERVICE_NOT_RUNNING")) {
                                            list.add(str);
                                            list.add(rb.getString("erp.monitoring.dashboard.result.not_running"));
                                            servicesNotRunningList.add(list);
                                        } else {
                                            list.add(str);
                                            list.add(rb.getString("erp.monitoring.dashboard.result.running"));
                                            servicesRunningList.add(list);
                                        }
                                        servicesList.add(str);
                                    }
                                }
                            }
                        }
                    }
                    // Not-running and server-down entries come before running ones in the report
                    // list.
                    reportList.addAll(servicesNotRunningList);
                    reportList.addAll(servicesRunningList);
                }
            }
            // hasObjectFilter enables the object picker, objectIdNameMap lists its choices, and
            // objectId records the server this call used.
            dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
            dataModel.put("hasObjectFilter", true);
            dataModel.put("objectIdNameMap", serverIdNameMap);
            dataModel.put("objectName", serverName);
            dataModel.put("objectId", serverId);
            // Order is fixed: index 0 holds the rows and index 1 the headers.
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one row per Mailbox-role server: [name, MRS health, mailflow health]. The cells come
     * from getMRSData and DashboardUtil.getTableData appending to the same row list, so the header
     * order depends on the order of those calls.
     */
    private ArrayList getMbxRoleStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        HashMap<String, String> serverIdNameMap = new HashMap<String, String>();
        try {
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));                                               
            // Loads every Servers row without an org criterion; only ids that getServerIds returns
            // for this org are looked up in it.
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    ArrayList rowDetails = new ArrayList();
                    Long serverId = (Long) serverRow.get("SERVER_ID");
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)) {
                        rowDetails.add(serverRow.get("SERVER_NAME"));
                        // Keyed by server name with the id as value, the reverse of the id-to-name
                        // maps built by getAllServicesStatus and getCASStatus.
                        serverIdNameMap.put((String) serverRow.get("SERVER_NAME"), serverId.toString());
                        //MRS. For TestMRSHealthMonitor.
                        String[] mrsCols = {"TIME_GENERATED", "CHECK_NAME", "PASSED", "MESSAGE"};
                        String[] mrsDataModelCols = {"PASSED"};
                        String[] mrsOrderByCols = {"CHECK_NAME", "TIME_GENERATED"};
                        String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
                        // Folds up to 10 rows distinct on CHECK_NAME into one cell at index 1:
                        // Healthy, Critical with failure messages, or '-' without data.
                        getMRSData(orgId, dataModel, monitorTable, "CHECK_NAME", mrsCols, mrsOrderByCols, "SERVER_ID", mrsDataModelCols, 10L, serverId, rowDetails, false);
                        //Mailflow. For TestMailflowMonitor.
                        String[] mfCols = {"TIME_GENERATED", "MAILFLOW_RESULT"};
                        String[] mfDataModelCols = {"MAILFLOW_RESULT"};
                        monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
                        // Appends the mailflow cell from the newest row. Reading index 2 assumes
                        // the name and the MRS cell came first; when getMRSData appended nothing,
                        // get(2) throws and the outer catch returns an empty list.
                        DashboardUtil.getTableData(orgId, dataModel, monitorTable, mfCols, "TIME_GENERATED", "SERVER_ID", mfDataModelCols, 1L, serverId, rowDetails, false, true);
                        // A Warning or Critical value, matched case-insensitively, gets a
                        // semicolon and a localized explanation appended; for example, 'Critical'
                        // becomes 'Critical;' followed by the critical tooltip string.
                        String currentstatus=(String)rowDetails.get(2);
                        if(currentstatus.equalsIgnoreCase("warning"))
                            rowDetails.set(2,rowDetails.get(2)+";"+rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_warning"));
                        else if(currentstatus.equalsIgnoreCase("critical"))
                            rowDetails.set(2,rowDetails.get(2)+";"+rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_critical"));
                        reportList.add(rowDetails);
                    }
                }
            }
            // Only the id map is written here; the picker flags that other components set are not.
            dataModel.put("objectIdNameMap", serverIdNameMap);
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }


    /**
     * Reduces MRS check rows to one status cell appended to reportList. All PASSED flags are
     * ANDed, and the MESSAGE of each failed check is concatenated with no separator. Because the
     * loop runs from the last row back, rows passed, failed 'x', failed 'y' give 'Critical;yx'.
     * With no rows it appends one '-' per dataModelCols entry.
     */
    private void getMRSData(Long orgId, JSONObject dataModel, String monitorTable, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink) {
        try {
            ArrayList<Object> rowDetails = new ArrayList<Object>();
            ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
            String message="";            
            // dataModel gets report-link settings only when hasReportLink is true;
            // getMbxRoleStatus passes false.
            if (hasReportLink) {
                DashboardUtil.setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
            }
            String status = "-";
            // An empty table name skips the query and falls to the '-' branch.
            if (!monitorTable.isEmpty()) {               
                resultSet = executeDistinctQuery(monitorTable, distinctColName, cols, orderByCols, whereClauseColName, objId, dataModel, limit);
            }
            if (resultSet != null && !resultSet.isEmpty()) {
                Boolean statusVal = true;
                for (int i = resultSet.size() - 1; i >= 0; i--) {
                    Hashtable<String, Object> map = resultSet.get(i);
                    // The & operator unboxes both sides, so every row counts; a null PASSED
                    // throws, and the catch then leaves reportList untouched.
                    statusVal = statusVal & (Boolean) map.get("PASSED");      
                    if(!((Boolean) map.get("PASSED")))
                        message=message+map.get("MESSAGE");
                }
                // The message is attached only to a failing status that has message text, giving
                // 'Critical' alone when the failed checks had empty messages.
                status = statusVal ? "Healthy" : "Critical";
                if(!statusVal && !message.isEmpty())    
                    status=status+";"+message;
                rowDetails.add(status);
            } else {                  
                for (String colName : dataModelCols) {
                    rowDetails.add(status);
                }
            }
            // Appended flat with addAll so the status sits in the caller's row next to the server
            // name rather than as a nested list.
            reportList.addAll(rowDetails);
        } catch (Exception ex) {
            ex.printStackTrace();
        }    
    }

    /**
     * Produces [check name, status] rows for one client-access server: ActiveSync, then OWA only
     * for servers in the 2010SP1_TO_2010SP3 range, then ECP, IMAP, Web and POP. A Warning or
     * Critical status gets ';' and the latest ERROR text from getCASErrorMessage appended. With no
     * selectable server, no rows are built but the picker keys are still written.
     */
    private ArrayList getCASStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            HashMap<String, String> serverIdNameMap = new HashMap<String, String>();            
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.audit.event.properties"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_status"));
            String[] cols = {"TIME_GENERATED", "RESULT"};
            String[] dataModelCols = {"RESULT"};
            String serverName = null;
            Long serverId = null;
            
            ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            //Check for CAS servers
            DataObject serverDao = CommonUtil.getPersistence().get("Servers",
                    new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
            // A server qualifies when it has the CAS role and a version other than 15.0, or
            // version 15.0 with the Mailbox role; getCASSummary applies the same test.
            Iterator<Long> iter = serverIds.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0"))
                            || (serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion))) {
                        serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                    }
                }
            }
            
            
            // An explicit objectId wins even if it is not in the map. Otherwise the first key of
            // the HashMap is used, which follows hash order rather than the order of getServerIds.
            String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
            if (serverIdStr != null && !(serverIdStr.equals(""))){
                serverId = Long.parseLong(serverIdStr);
            }else if (!serverIdNameMap.isEmpty()) {
                serverId = Long.parseLong((String) serverIdNameMap.keySet().toArray()[0]);
            }
            
            // serverId is null only when no objectId was given and no server qualified.
            if (serverId != null) {
                ArrayList rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity"));
                String monitorTable = DashboardUtil.getOriginalTable("TestActiveSyncMonitor", orgId);
                // getTableData is expected to append the newest RESULT after the check name, so
                // index 1 is the status tested below.
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                // Matching is case-insensitive; for example, 'Critical' becomes 'Critical;'
                // followed by the text getCASErrorMessage returns.
                if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))            
                    rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                reportList.add(rowDetails);
                
                // The OWA row exists only when the server's version passes this range check, so
                // the row count differs between servers.
                if(OrgSettingsUtil.checkServerSupportedVersion(serverId, "2010SP1_TO_2010SP3")){
                    rowDetails = new ArrayList();
                    rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_owa_connectivity"));
                    monitorTable = DashboardUtil.getOriginalTable("TestOwaConnectivityMonitor", orgId);
                    // Passes URL_TYPE as the distinct column, URL_TYPE and TIME_GENERATED as order
                    // columns and a limit of 2; the rows are then folded into one status through
                    // the bit flags below.
                    ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "URL_TYPE", cols, new String[] {"URL_TYPE", "TIME_GENERATED"}, "SERVER_ID", serverId, dataModel, 2L);
                    if (resultSet != null && !resultSet.isEmpty()) {
                        // Bit flags: 1 = success, 2 = failure, 4 = skipped
                        int statusVal = 0;

                        // Every row ORs in the flag for its RESULT, compared case-insensitively;
                        // any other text adds nothing.
                        for (int i = resultSet.size() - 1; i >= 0; i--) {
                            Hashtable<String, Object> map = resultSet.get(i);
                            String tempVal = map.get("RESULT").toString();                        
                            if (tempVal.equalsIgnoreCase("success")) {
                                statusVal |= 1;
                            } else if (tempVal.equalsIgnoreCase("failure")) {
                                statusVal |= 2;
                            } else if (tempVal.equalsIgnoreCase("skipped")) {                           
                                statusVal |= 4;
                            }
                        }                    
                        // Any failure is Critical: 2 alone, 3 with success and 6 with skipped. 1
                        // is Healthy, 4 and 5 (skipped, with or without success) are Warning, and
                        // 0 (no recognized RESULT) falls to '-'. The value 7 would also give '-',
                        // but two rows can set at most two flags.
                        if (statusVal==2 || statusVal==3 || statusVal==6) {                        
                            rowDetails.add("Critical"); 
                        } else if (statusVal==1) {
                            rowDetails.add("Healthy");
                        } else if(statusVal==4||statusVal==5) {
                            rowDetails.add("Warning");
                        } else {
                            rowDetails.add("-");
                        }
                    } else {
                        rowDetails.add("-");
                    }
                    // getCASErrorMessage reads the newest row of the OWA table, whatever its
                    // URL_TYPE.
                    if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))            
                        rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                    reportList.add(rowDetails);
                } 
                // ECP and Web rows use getTableData like ActiveSync; their status is the newest
                // RESULT in the window.
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_ecp_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))            
                    rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                reportList.add(rowDetails);
                
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_imap_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
                // IMAP goes through getImapPopHealth so that an ERROR containing the given
                // service-not-running text is shown as Warning instead of the RESULT-based status.
                getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT", "ERROR"}, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangeIMAP4' is not running.", "Warning");
                if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))    
                    rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                reportList.add(rowDetails);
                
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_web_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))            
                    rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                reportList.add(rowDetails);
                
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_pop_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
                // Same override as IMAP, using the POP table and its own service-not-running text.
                getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT", "ERROR"}, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangePOP3' is not running.", "Warning");
                if(((String)rowDetails.get(1)).equalsIgnoreCase("warning") ||((String)rowDetails.get(1)).equalsIgnoreCase("critical"))    
                    rowDetails.set(1,rowDetails.get(1)+";"+getCASErrorMessage(monitorTable,1L,serverId,dataModel));
                reportList.add(rowDetails);
                
            }
            
            // Written even when serverId is null, so the picker still lists the qualifying
            // servers.
            dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
            dataModel.put("hasObjectFilter", true);
            dataModel.put("objectIdNameMap", serverIdNameMap);
            dataModel.put("objectName", serverName);
            dataModel.put("objectId", serverId);
            
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one row per Mailbox-role server with its name and the newest MAILFLOW_RESULT. It
     * passes true for the report link and false for the time-period flag, the reverse of the flags
     * getMbxRoleStatus passes for the same table. No tooltip text is appended to Warning or
     * Critical here.
     */
    public ArrayList getMailflowHealth(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ArrayList reportList = new ArrayList();
            String[] cols = {"TIME_GENERATED", "MAILFLOW_RESULT"};
            String[] dataModelCols = {"MAILFLOW_RESULT"};
            // Loads every Servers row without an org criterion; only this org's server ids are
            // looked up.
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    ArrayList rowDetails = new ArrayList();
                    Long serverId = (Long) serverRow.get("SERVER_ID");
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)) {
                        rowDetails.add(serverRow.get("SERVER_NAME"));
                        String monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
                        DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, true, false);
                        reportList.add(rowDetails);
                    }
                }
            }
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"));                   
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lets the QueryGenerator build a distinct-value query string, then runs it through
     * DashboardUtil.fillDetails with the same cols, so callers read each returned row by those
     * column names. FROM and TO are optional here: a missing key becomes null instead of throwing
     * as getString would. Only JSONException is declared, and every caller wraps the call in its
     * own try.
     */
    private ArrayList<Hashtable<String, Object>> executeDistinctQuery(String monitorTable, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, Object objId, JSONObject dataModel, Long limit) throws JSONException {
        String startDate = dataModel.has("FROM") ? dataModel.getString("FROM") : null;
        String endDate = dataModel.has("TO") ? dataModel.getString("TO") : null;
        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String dbQuery = qr.getDistinctQuery(monitorTable, distinctColName, cols, orderByCols, whereClauseColName, startDate, endDate, objId, limit);
        return DashboardUtil.fillDetails(dbQuery, cols);
    }

    /**
     * Wraps getServiceHealthDetails as [rows, headers] with a server-name column and a
     * services-status column.
     */
    public ArrayList getServiceHealth(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ArrayList reportList = getServiceHealthDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
            
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * For each server except the 16385/15.0 combination, reports Server Down when
     * OrganizationDashboard.checkServerDown says so. Otherwise it reports Healthy when every
     * IS_SERVICES_RUNNING flag in up to 10 rows distinct on ROLE_NAME is true, Critical when any
     * is false, and '-' when no rows come back. It also writes report-link keys into dataModel.
     */
    public ArrayList getServiceHealthDetails(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            String[] cols = {"TIME_GENERATED", "IS_SERVICES_RUNNING"};
            String[] orderByCols = {"ROLE_NAME", "TIME_GENERATED"};
            String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);

            // The FROM and TO keys of dataModel are not read in this method; null bounds are
            // passed to getDistinctQuery instead.
            String startDate = null;
            String endDate = null;
            // The report-link keys are written before any server is examined, so they are present
            // even when no row is produced.
            Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
            Long categoryId = (Long) tableDetails.get("category_id");
            Long reportId = (Long) tableDetails.get("report_id");
            String reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
            dataModel.put("HAS_REPORT_LINK", true);
            dataModel.put("REPORT_LINK", reportLink);
            dataModel.put("REPORT_LINK_COLUMN", rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    ArrayList serverDetails = new ArrayList();
                    Long serverId = (Long) serverRow.get("SERVER_ID");
                    String status = "-";
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    if(roleFlag == 16385 && (serverVersion.equalsIgnoreCase("15.0"))){
                        continue;
                    }
                    // An empty table name drops every server from the list, not just its status.
                    if (!monitorTable.isEmpty()) {
                        serverDetails.add(serverRow.get("SERVER_NAME"));
                        ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
                        if(!OrganizationDashboard.checkServerDown(serverId, monitorTable)){
                            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                            String dbQuery = qr.getDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", startDate, endDate, serverId, 10L);
                            resultSet = DashboardUtil.fillDetails(dbQuery, cols);
                            if (resultSet != null && !resultSet.isEmpty()) {
                                Boolean isServicesRunning = true;
                                for (int i = resultSet.size() - 1; i >= 0; i--) {
                                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                                    // The & operator unboxes both sides, so every row counts; for
                                    // example, flags true, false, true give Critical.
                                    isServicesRunning = isServicesRunning & (Boolean) rowDetails.get("IS_SERVICES_RUNNING");
                                }
                                status = isServicesRunning ? "Healthy" : "Critical";
                            }
                        }else{
                            status = "Server Down";
                        }
                        serverDetails.add(status);
                        retVal.add(serverDetails);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Wraps getOtherDetails as [rows, headers]. The headers expect each row to hold the name, the
     * alert count and then the CAS, hub, mailbox and UM down-time values.
     */
    public ArrayList getOtherSummary(Long orgId, JSONObject dataModel) {

        ArrayList retVal = new ArrayList();
        try {
            ArrayList reportList = getOtherDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_cas_down_time"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_hub_down_time"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mbx_down_time"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_um_down_time"));
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * For every listed server, without the 16385/15.0 exclusion that getServerDetails applies,
     * counts its alerts in the FROM/TO window. It then lets DashboardUtil.fillRoleDetails append
     * the role down-time values from a generated query. Nothing is produced when the monitor table
     * name is empty.
     */
    private ArrayList getOtherDetails(Long orgId, JSONObject dataModel) {
        ArrayList serverDetails = new ArrayList();
        try {
            String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null && !monitorTable.isEmpty()) {
                    ArrayList rowDetails = new ArrayList();
                    Long serverId = (Long) serverRow.get("SERVER_ID");
                    rowDetails.add(serverRow.get("SERVER_NAME"));
                    // Same alert criteria as getServerDetails: org, object type Server, this
                    // server id, and TIMESTAMP bounded by FROM and TO.
                    Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId, 0));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                    int count = CommonUtil.getCount("AUDAlerts", crit);
                    rowDetails.add(count);
                    QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    // Both FROM and TO are required here; getString throws without them, and the
                    // catch returns the rows collected so far.
                    String dbQuery = qr.getRoleDownTime(monitorTable, dataModel.getString("FROM"), dataModel.getString("TO"), serverId);
                    DashboardUtil.fillRoleDetails(dbQuery, rowDetails);
                    serverDetails.add(rowDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverDetails;
    }
  
    /**
     * The header is the server-name label followed by four sublists, ECP, IMAP, Web and POP, each
     * [label, up time, average latency]. Each qualifying server row holds its name and then one
     * sublist per detail call in that same order. Adding or moving a protocol therefore means
     * changing both the header sublists and the call order.
     */
    public ArrayList getCASSummary(Long orgId, JSONObject dataModel) {
      
        ArrayList retVal = new ArrayList();
        try {
            ArrayList columnList = new ArrayList();
            //Server name + 4 sub ArrayList
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            //ECP 
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
	    subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList1);
            //IMAP
            ArrayList subList = new ArrayList();            
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList);
            //WEB
            ArrayList subList2 = new ArrayList();
            subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
	    subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList2);
            //POP
            ArrayList subList3 = new ArrayList();
            subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
	    subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList3.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList3);
            
            //Data
            ArrayList reportList = new ArrayList();
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    Long serverId = (Long) serverRow.get("SERVER_ID");                    
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    // Same role and version test as getCASStatus.
                    if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0"))
                            || (serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion))) {
                        ArrayList rowDetails = new ArrayList();
                        rowDetails.add(serverRow.get("SERVER_NAME"));                        
                        // Each helper appends exactly one sublist; with an empty table name it
                        // holds only its fixed label, and when a helper throws midway it appends
                        // nothing, so later sublists shift left.
                        getECPDetails(orgId, rowDetails, sId, dataModel);
                        getIMAPDetails(orgId, rowDetails, sId, dataModel);                        
                        getWebDetails(orgId, rowDetails, sId, dataModel);
                        getPOPDetails(orgId, rowDetails, sId, dataModel);                        
                        reportList.add(rowDetails);
                    }
                }
            }

            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Same layout as getCASSummary for Mailbox-role servers, with three sublists: assistant health
     * with an average of ETSLU, replication from the MRS table with an average of SCAN_AGE, and
     * mailflow with an average of MESSAGE_LATENCY.
     */
    public ArrayList getMBXSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ArrayList columnList = new ArrayList();
            //Server name + 3 sub ArrayList
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            //Assistant health
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
	    subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_dbupdate"));
            columnList.add(subList1);
            //Replication health
            ArrayList subList = new ArrayList();            
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_scan"));
            columnList.add(subList);
            //Mailflow health
            ArrayList subList2 = new ArrayList();
            subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
	    subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList2.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList2);
            //Data
            ArrayList reportList = new ArrayList();
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    Long serverId = (Long) serverRow.get("SERVER_ID");                    
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)) {
                        ArrayList rowDetails = new ArrayList();
                        rowDetails.add(serverRow.get("SERVER_NAME"));                                                
                        // Call order must match the header sublists: assistant, replication,
                        // mailflow.
                        getAssistantDetails(orgId, rowDetails, sId, dataModel);
                        getMRSDetails(orgId, rowDetails, sId, dataModel);
                        getMailDetails(orgId, rowDetails, sId, dataModel);                        
                        reportList.add(rowDetails);
                    } 
                }
            }
            //Data Preparation - Ends
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Builds one sublist [fixed label, up time, average] for a server and appends it to reportList
     * as a single nested element. It passes EVENT_TYPE and Information to
     * getMonitoringUpTimeQuery, where the ECP, IMAP, Web and POP helpers pass RESULT and Success,
     * and averages ETSLU for the same server and window.
     */
    private void getAssistantDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestAssistantHealthMonitor", orgId);
            // The label is a fixed English string, not one from the resource bundle.
            rowList.add("Assistant Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // dataModel must hold FROM and TO; getString throws otherwise, and this sublist is not
            // appended.
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "EVENT_TYPE","Information", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "ETSLU", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same shape for the MRS table, except that the up-time query tests PASSED against Boolean
     * true rather than a string, and the average is over SCAN_AGE.
     */
    private void getMRSDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
            rowList.add("MRS Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "PASSED", Boolean.valueOf(true), dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable,"SCAN_AGE", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same shape for the mailflow table: MAILFLOW_RESULT is tested against Success, and the
     * average is over MESSAGE_LATENCY.
     */
    private void getMailDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
            rowList.add("Mailflow Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "MAILFLOW_RESULT","Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "MESSAGE_LATENCY", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 
    /**
     * ECP sublist: RESULT tested against Success for up time and LATENCY_MILLI_SECONDS averaged,
     * both filtered by SERVER_ID and the FROM/TO window.
     */
    private void getECPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
            rowList.add("ECP Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT","Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "LATENCY_MILLI_SECONDS", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same queries as getECPDetails, run on the IMAP monitor table under its own label.
     */
    private void getIMAPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
            rowList.add("IMAP Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT","Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "LATENCY_MILLI_SECONDS", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same queries as getECPDetails, run on the web monitor table under its own label.
     */
    private void getWebDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
            rowList.add("Web Data");
             if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT","Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "LATENCY_MILLI_SECONDS", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
             }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    /**
     * Same queries as getECPDetails, run on the POP monitor table under its own label.
     */
    private void getPOPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String dbQuery;
            String monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
            rowList.add("POP Data");
            if (!monitorTable.isEmpty()) {
            
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT","Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            
           
            dbQuery = qr.getMonitoringAvg(monitorTable, "LATENCY_MILLI_SECONDS", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
            rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
           
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps getServerDetails as [rows, headers] with name, alert-count and status columns.
     */
    public ArrayList getServerSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ArrayList reportList = getServerDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_status"));
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one row per listed server, except the 16385/15.0 combination, as [name, alert count,
     * status]. The status is Error when at least one Server alert falls in the FROM/TO window and
     * Success otherwise; for example, a count of 3 gives [name, 3, Error] and 0 gives [name, 0,
     * Success].
     */
    private ArrayList getServerDetails(Long orgId, JSONObject dataModel) {
        ArrayList serverDetails = new ArrayList();
        try {
            DataObject dobj = CommonUtil.getPersistence().get("Servers", (Criteria) null);
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            Iterator itr = serverIds.iterator();
            while (itr.hasNext()) {
                Long sId = (Long) itr.next();
                Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
                Row serverRow = dobj.getRow("Servers", c);
                if (serverRow != null) {
                    ArrayList rowDetails = new ArrayList();
                    Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
                    String serverVersion = (String) serverRow.get("SERVER_VERSION");
                    if (roleFlag == 16385 && (serverVersion.equalsIgnoreCase("15.0"))) {
                        continue;
                    }
                    rowDetails.add(serverRow.get("SERVER_NAME"));
                    Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverRow.get("SERVER_ID"), 0));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                    int count = CommonUtil.getCount("AUDAlerts", crit);
                    rowDetails.add(count);
                    if (count > 0) {
                        rowDetails.add("Error");
                    } else {
                        rowDetails.add("Success");
                    }
                    serverDetails.add(rowDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serverDetails;
    }  
    
    /**
     * Reads recent rows through DashboardUtil.executeSelectQuery and maps RESULT to a status, with
     * the ftCol override checked first. When ftCol's text contains ftColVal, ignoring case,
     * ftStatus is used. Otherwise exact 'success' gives Healthy, text containing 'failure' gives
     * Critical, 'skipped' gives Warning, and anything else gives '-'. Columns other than RESULT in
     * dataModelCols are copied unchanged.
     */
    public static void getImapPopHealth(Long orgId, JSONObject dataModel, String monitorTable, String[] cols, String orderByColName, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod, String ftCol, String ftColVal, String ftStatus) {
        try {
            ArrayList<Object> rowDetails = new ArrayList<Object>();
            if (hasReportLink) {
                DashboardUtil.setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
            }
            ArrayList<Hashtable<String, Object>> resultSet = DashboardUtil.executeSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, objId, dataModel, limit, hasTimePeriod);
            if (resultSet != null && !resultSet.isEmpty()) {
                // Rows are handled from last to first; with a limit of 1, as getCASStatus passes,
                // there is one row and one cell per dataModelCols entry.
                for (int i = resultSet.size() - 1; i >= 0; i--) {
                    Hashtable<String, Object> row = resultSet.get(i);
                    Object tempCheckVal = row.get(ftCol);
                    // A missing ftCol value counts as empty text, so only the RESULT mapping
                    // applies.
                    String ftCheckVal = (tempCheckVal==null)?"":tempCheckVal.toString();
                    for (String colName : dataModelCols) {
                        Object val = row.get(colName);
                        if (colName.equalsIgnoreCase("RESULT")) {
                            // The override wins even over a 'success' RESULT; for example, an
                            // ERROR containing the not-running text gives Warning.
                            if(ftCheckVal.toLowerCase().contains(ftColVal.toLowerCase())) {
                                rowDetails.add(ftStatus);
                            } else if (val.toString().toLowerCase().equalsIgnoreCase("success")) {
                                rowDetails.add("Healthy");
                            } else if (val.toString().toLowerCase().contains("failure")) {
                                rowDetails.add("Critical");
                            } else if (val.toString().toLowerCase().contains("skipped")) {
                                rowDetails.add("Warning");
                            } else {
                                rowDetails.add("-");
                            }
                        } else {
                            rowDetails.add(val);
                        }
                    }
                }
            } else {
                // Without rows, each dataModelCols entry gets '-', so the cell count matches the
                // case with data.
                for (String colName : dataModelCols) {
                    rowDetails.add("-");
                }
            }
            // A non-empty reportList, such as a row already holding its check name, gets the cells
            // appended flat; an empty one gets them as one nested list.
            if (reportList.size() > 0) {
                reportList.addAll(rowDetails);
            } else {
                reportList.add(rowDetails);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the ERROR text of the newest row for the server whose TIME_GENERATED lies in the
     * FROM/TO window. The rows are sorted descending and cut to one by Range(0, 1). Newlines
     * become spaces so the text stays on one line after the status and semicolon. It returns null
     * when no row matches or anything throws.
     */
    public static String getCASErrorMessage(String monitorTable, Long limit, Object serverId, JSONObject dataModel) {
        String error=null;
        try {            
            Criteria cri = new Criteria(Column.getColumn(monitorTable, "SERVER_ID"), serverId, 0);
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
            SelectQuery query = new SelectQueryImpl(Table.getTable(monitorTable));
            // All columns are selected, so ERROR is read from the row itself; a null ERROR makes
            // replaceAll throw, and the catch leaves error null.
            query.addSelectColumn(Column.getColumn(monitorTable, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable,"TIME_GENERATED"), false);
            query.addSortColumn(sortColumn);
            query.setCriteria(cri);
            Range range = new Range(0, 1);
            query.setRange(range);

            DataObject dao = CommonUtil.getPersistence().get(query);            
            // Zero rows leaves error null, and the caller then appends that null after the
            // semicolon.
            if (dao.size(monitorTable) > 0) {
                Row row = dao.getFirstRow(monitorTable);
                error=(String)row.get("ERROR");                 
                // The pattern is an escaped newline, so each newline becomes one space; for
                // example, 'line1\nline2' gives 'line1 line2'.
                error=error.replaceAll("\\\n"," ");
            } 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return error;
    }
}
