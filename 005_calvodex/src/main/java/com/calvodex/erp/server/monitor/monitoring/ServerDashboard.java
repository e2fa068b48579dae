/*
 * Builds the server-level panels of a monitoring dashboard for one organization. getDashboardData
 * picks a builder by component name, and each builder returns a two-element list: the table rows,
 * then the column headers. Builders get the organization's server ids from OrgSettingsUtil, look
 * each one up in the Servers table, filter by role flag and version, and fill per-server cells
 * from monitor tables through DashboardUtil and the QueryGenerator. The JSONObject dataModel is
 * both input and output: FROM and TO bound the time window and objectId selects a server, while
 * builders write back the server picker map, the chosen id and report-link keys. Status cells are
 * plain strings such as Healthy, Warning, Critical or a dash, with detail text appended after a
 * semicolon.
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
 * Holds no fields, so every call works only from its arguments, the database and the shared
 * dataModel, and calls do not depend on one another.
 */
public class ServerDashboard implements MonitoringDashboard {

    /**
     * Dispatches on componentName with exact, case-sensitive matches. An unknown name leaves the
     * empty list created first. Each branch returns the builder's own list, so the result shape is
     * whatever that builder produces, usually [rows, headers].
     */
    @Override
    public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            if (componentName.equals("serverSummary")) {
                retVal = this.getServerSummary(orgId, dataModel);
            } else if (componentName.equals("serverAlerts")) {
                // Alerts are filtered to the Server object type and to TIMESTAMP values between
                // dataModel FROM and TO. getString throws JSONException if either key is missing,
                // and the catch then returns the empty list. No org criterion is added here; orgId
                // and a cap of 5 are passed to getDashboardAlerts instead.
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
            } else if (componentName.equals("serverCASSummary")) {
                retVal = this.getCASSummary(orgId, dataModel);
            } else if (componentName.equals("serverMBXSummary")) {
                retVal = this.getMBXSummary(orgId, dataModel);
            } else if (componentName.equals("serverROLESummary")) {
                retVal = this.getOtherSummary(orgId, dataModel);
            } else if (componentName.equals("serverServiceHealth")) {
                retVal = this.getServiceHealth(orgId, dataModel);
            } else if (componentName.equals("mailflowHealth")) {
                retVal = this.getMailflowHealth(orgId, dataModel);
            } else if (componentName.equals("casServerStatus")) {
                retVal = this.getCASStatus(orgId, dataModel);
            } else if (componentName.equals("mbxServerStatus")) {
                retVal = this.getMbxRoleStatus(orgId, dataModel);
            } else if (componentName.equals("serviceStatus")) {
                retVal = this.getAllServicesStatus(orgId, dataModel);
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so a caller gets the same empty or partial
            // list whether the builder failed or simply found no data.
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists each service of one server with its running state, for a panel that has a server
     * picker. The server is resolved from dataModel objectId or falls back to the first id
     * returned for the org. The method then builds the picker map, reads up to 10 role rows from
     * the service-health table and splits their space-separated service lists into [service,
     * state] rows.
     */
    private ArrayList getAllServicesStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            HashMap<String, String> serverIdNameMap = new HashMap();
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_service_name"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_running_state"));
            // cols names both the selected columns and the keys of each result Hashtable.
            // displayCols must stay a subset of cols, because each of its columns is read with
            // get(...).toString() and a missing key would throw.
            String[] cols = new String[]{"TIME_GENERATED", "SERVICE_NOT_RUNNING", "SERVICE_RUNNING", "SERVER_NAME"};
            String[] orderByCols = new String[]{"ROLE_NAME", "TIME_GENERATED"};
            String[] displayCols = new String[]{"SERVICE_NOT_RUNNING", "SERVICE_RUNNING"};
            String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
            String serverName = null;
            Long serverId = null;
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            // objectId is cast to String, so a non-string value makes the cast throw and the catch
            // returns an empty list. The method writes objectId back as a Long at the end.
            String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
            if (serverIdStr != null && !serverIdStr.equals("")) {
                serverId = Long.parseLong(serverIdStr);
            } else {
                // With no objectId the first id from getServerIds is used. An empty id list makes
                // get(0) throw, which leaves retVal empty.
                serverId = (Long) serverIds.get(0);
            }
            // One query loads every Servers row of the org. The loop below then looks up each id
            // in memory rather than querying once per server.
            DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
            for (Iterator iter = serverIds.iterator(); iter.hasNext();) {
                Long id = (Long) iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    // A server whose SERVER_ROLE equals 0x4001 and whose version is 15.0 is left
                    // out of the picker. getServerDetails and getServiceHealthDetails apply the
                    // same exclusion.
                    if (roleFlag == 0x4001 && serverVersion.equalsIgnoreCase("15.0")) {
                        continue;
                    }
                    // The picker map is keyed by the id as a string, with the server name as the
                    // value.
                    serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                }
            }
            // An empty name from getOriginalTable means the org has no such monitor table.
            // reportList then stays empty, but the picker keys are still written below.
            if (!monitorTable.isEmpty()) {
                // The query returns at most 10 rows, one per distinct ROLE_NAME, ordered by
                // ROLE_NAME and then TIME_GENERATED as passed in orderByCols.
                ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", serverId, dataModel, 10L);
                // The server-down state is checked once for the chosen server, and it overrides
                // the running state of every service listed in the rows.
                boolean isServerDown = OrganizationDashboard.checkServerDown(serverId, monitorTable);
                if (resultSet != null && !resultSet.isEmpty()) {
                    ArrayList<String> servicesList = new ArrayList();
                    ArrayList servicesRunningList = new ArrayList();
                    ArrayList servicesNotRunningList = new ArrayList();
                    for (int i = 0; i < resultSet.size(); i++) {
                        Hashtable<String, Object> rowDetails = resultSet.get(i);
                        // serverName ends up as the name on the last result row and is what
                        // objectName carries back to the caller.
                        serverName = rowDetails.get("SERVER_NAME").toString();
                        for (String colName : displayCols) {
                            String tempStr = rowDetails.get(colName).toString();
                            // Empty cells and a lone dash mean the column lists no services. Other
                            // values are split on single spaces; for example, "A B" in
                            // SERVICE_RUNNING yields two rows, A and B, both marked running.
                            if (!tempStr.equals("") && !tempStr.equals("-")) {
                                String[] splitStr = tempStr.split(" ");
                                for (String str : splitStr) {
                                    ArrayList list = new ArrayList();
                                    // servicesList removes duplicates across rows and across both
                                    // columns, so the first occurrence wins. Within a row
                                    // SERVICE_NOT_RUNNING is checked first, so a service named in
                                    // both columns of the same row is reported as not running.
                                    if (!servicesList.contains(str)) {
                                        if (isServerDown) {
                                            list.add(str);
                                            list.add("server down");
                                            servicesNotRunningList.add(list);
                                        } else if (colName.equals("SERVICE_NOT_RUNNING")) {
                                            list.add(str);
                                            list.add("not running");
                                            servicesNotRunningList.add(list);
                                        } else {
                                            list.add(str);
                                            list.add("running");
                                            servicesRunningList.add(list);
                                        }
                                        servicesList.add(str);
                                    }
                                }
                            }

                        }
                    }
                    // Not-running and server-down entries come before running ones, and each group
                    // keeps the order in which the services were found.
                    reportList.addAll(servicesNotRunningList);
                    reportList.addAll(servicesRunningList);
                }
            }
            // These keys drive the server picker. org.json's put with a null value removes the
            // key, so objectName disappears from dataModel when no result rows were read.
            dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
            dataModel.put("hasObjectFilter", true);
            dataModel.put("objectIdNameMap", serverIdNameMap);
            dataModel.put("objectName", serverName);
            dataModel.put("objectId", serverId);
            // This is the result shape shared by the builders: element 0 holds the rows and
            // element 1 the headers. Here each row is a two-item list [service, state], and each
            // header is wrapped in its own list by addToList.
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Produces one row per server that has the Mailbox role, in the form [name, replication
     * status, mailflow status]. The replication cell comes from getMRSData and the mailflow cell
     * from DashboardUtil.getTableData. A localized tooltip is then appended to the mailflow cell
     * when the result is Warning, Critical or No Active Database.
     */
    private ArrayList getMbxRoleStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        HashMap<String, String> serverIdNameMap = new HashMap();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
            // Loads all Servers rows with no org filter. Only the ids that getServerIds returns
            // for this org are looked up in that set.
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
                        // Here the picker map is keyed by server name, with the id string as the
                        // value.
                        serverIdNameMap.put((String) serverRow.get("SERVER_NAME"), serverId.toString());
                        String[] mrsCols = new String[]{"TIME_GENERATED", "CHECK_NAME", "PASSED", "MESSAGE"};
                        String[] mrsDataModelCols = new String[]{"PASSED"};
                        String[] mrsOrderByCols = new String[]{"CHECK_NAME", "TIME_GENERATED"};
                        String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
                        // getMRSData appends exactly one cell here, either a status or one dash
                        // for the single mrsDataModelCols entry. That keeps the mailflow cell at
                        // index 2.
                        getMRSData(orgId, dataModel, monitorTable, "CHECK_NAME", mrsCols, mrsOrderByCols, "SERVER_ID", mrsDataModelCols, 10L, serverId, rowDetails, false);
                        String[] mfCols = new String[]{"TIME_GENERATED", "MAILFLOW_RESULT"};
                        String[] mfDataModelCols = new String[]{"MAILFLOW_RESULT"};
                        monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
                        // The choice between the two getTableData overloads depends only on
                        // whether PRIVATE_STORE_COUNT is set; the longer call passes one extra
                        // false flag.
                        if (serverRow.get("PRIVATE_STORE_COUNT") != null) {
                            DashboardUtil.getTableData(orgId, dataModel, monitorTable, mfCols, "TIME_GENERATED", "SERVER_ID", mfDataModelCols, 1L, serverId, rowDetails, false, true);
                        } else {
                            DashboardUtil.getTableData(orgId, dataModel, monitorTable, mfCols, "TIME_GENERATED", "SERVER_ID", mfDataModelCols, 1L, serverId, rowDetails, false, true, false);
                        }
                        // Index 2 assumes the name is at 0 and the replication cell at 1. The
                        // match ignores case, so for example a Critical result becomes "Critical;"
                        // followed by the localized tooltip text.
                        String currentstatus = (String) rowDetails.get(2);
                        if(currentstatus.equalsIgnoreCase("warning")) {
                            rowDetails.set(2, rowDetails.get(2) + ";" +  rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_warning"));
                        } else if(currentstatus.equalsIgnoreCase("critical")){
                            rowDetails.set(2, rowDetails.get(2) + ";" +  rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_critical"));
                        } else if (currentstatus.equalsIgnoreCase("No Active Database")){
                            rowDetails.set(2, rowDetails.get(2) + ";" +  rb.getString("erp.monitoring.dashboard.tooltip.mailflowresult_no_databases"));
                        }
                        reportList.add(rowDetails);
                    }
                }
            }
            // Only objectIdNameMap is written back. hasObjectFilter and objectId keep whatever
            // values the caller put in dataModel.
            dataModel.put("objectIdNameMap", serverIdNameMap);
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reduces the latest rows for each distinct check to one health cell, appended to reportList.
     * Each row's PASSED value is ANDed into statusVal, and every failing row adds its MESSAGE text
     * with no separator. Example: check A passed and check B failed with message M, giving
     * "Critical;M"; if all checks pass the cell is "Healthy". With no rows, or an empty table
     * name, one dash is added per dataModelCols entry.
     */
    private void getMRSData(Long orgId, JSONObject dataModel, String monitorTable, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink) {
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList<Object> rowDetails = new ArrayList();
            ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
            String message = "";
            if (hasReportLink) {
                DashboardUtil.setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
            }
            String status = "-";
            if (!monitorTable.isEmpty()) {
                resultSet = executeDistinctQuery(monitorTable, distinctColName, cols, orderByCols, whereClauseColName, objId, dataModel, limit);
            }
            if (resultSet != null && !resultSet.isEmpty()) {
                Boolean statusVal = true;
                // Walking from the last row to the first joins the failure messages in reverse
                // query order.
                for (int i = resultSet.size() - 1; i >= 0; i--) {
                    Hashtable<String, Object> map = resultSet.get(i);
                    // PASSED is unboxed, so a null PASSED throws, and the catch then leaves
                    // reportList unchanged for this call.
                    statusVal = statusVal & (Boolean) map.get("PASSED");
                    if (!(Boolean) map.get("PASSED")) {
                        message = message + map.get("MESSAGE");
                    }
                }
                status = statusVal ? "Healthy" : "Critical";
                // A failed check whose message is empty gives plain "Critical" with no semicolon.
                if (!statusVal && !message.equals("")) {
                    status += ";" + message;
                }
                rowDetails.add(status);
            } else {
                for (String colName : dataModelCols) {
                    rowDetails.add("-");
                }
            }
            // addAll flattens the cells into the caller's row instead of nesting a list inside it.
            reportList.addAll(rowDetails);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a per-check status table for one client-access server, with rows [check label,
     * status] for ActiveSync, optionally OWA, then ECP, IMAP, Web and POP. Eligible servers fill
     * the picker map, and the server shown comes from objectId or defaults to a map key. Warning
     * and Critical cells get the newest error text from getCASErrorMessage appended after a
     * semicolon.
     */
    private ArrayList getCASStatus(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            HashMap<String, String> serverIdNameMap = new HashMap();
            ArrayList reportList = new ArrayList();
            ArrayList columnList = new ArrayList();
            // These headers are added as plain strings, not wrapped through addToList as in most
            // other builders.
            columnList.add(rb.getString("erp.audit.event.properties"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_status"));
            String[] cols = new String[]{"TIME_GENERATED", "RESULT"};
            String[] dataModelCols = new String[]{"RESULT"};
            String serverName = null;
            Long serverId = null;
            ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
            for (Iterator iter = serverIds.iterator(); iter.hasNext();) {
                Long id = (Long) iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    // && binds tighter than ||, so a server qualifies when it has the CAS role and
                    // a version other than 15.0, or when its version is 15.0 and it has the
                    // Mailbox role.
                    if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0") || serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)) {
                        serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                    }
                }
            }
            String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
            // With no objectId, the first key of the HashMap's key set is used. HashMap order is
            // not insertion order, so this default need not be the first id from getServerIds. An
            // explicit objectId is used even when it is not in the map.
            if ((serverIdStr == null || serverIdStr.equals("")) && !serverIdNameMap.isEmpty()) {
                serverId = Long.parseLong((String) serverIdNameMap.keySet().toArray()[0]);
            } else if (serverIdStr != null && !serverIdStr.equals("")) {
                serverId = Long.parseLong(serverIdStr);
            }
            // If no server qualifies and none was given, serverId stays null. The rows are then
            // skipped and no dataModel keys are written, so the result is [empty rows, headers].
            if (serverId != null) {
                ArrayList rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_activesync_connectivity"));
                String monitorTable = DashboardUtil.getOriginalTable("TestActiveSyncMonitor", orgId);
                // getTableData is expected to put the status at index 1, after the label at index
                // 0. The check below casts that cell to String.
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                    rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                }
                reportList.add(rowDetails);
                // The OWA row appears only for servers that pass the 2010SP1_TO_2010SP3 version
                // check, so a server shows either five or six rows.
                if (OrgSettingsUtil.checkServerSupportedVersion(serverId, "2010SP1_TO_2010SP3")) {
                    rowDetails = new ArrayList();
                    rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_owa_connectivity"));
                    monitorTable = DashboardUtil.getOriginalTable("TestOwaConnectivityMonitor", orgId);
                    // Fetches up to two rows, distinct on URL_TYPE, and folds their RESULT values
                    // into a single status.
                    ArrayList<Hashtable<String, Object>> resultSet = executeDistinctQuery(monitorTable, "URL_TYPE", cols, new String[]{"URL_TYPE", "TIME_GENERATED"}, "SERVER_ID", serverId, dataModel, 2L);
                    if (resultSet != null && !resultSet.isEmpty()) {
                        // Bit flags: 1 = success, 2 = failure, 4 = skipped, 8 = other
                        int statusVal = 0;
                        for (int i = resultSet.size() - 1; i >= 0; i--) {
                            Hashtable<String, Object> map = resultSet.get(i);
                            String tempVal = map.get("RESULT").toString();
                            if (tempVal.equalsIgnoreCase("success")) {
                                statusVal |= 1;
                            } else if (tempVal.equalsIgnoreCase("failure")) {
                                statusVal |= 2;
                            } else if (tempVal.equalsIgnoreCase("skipped")) {
                                statusVal |= 4;
                            } else {
                                statusVal |= 8;
                            }
                        }
                        // Example outcomes: success with failure gives 3, and failure with skipped
                        // gives 6, both Critical. Success alone (1) is Healthy. Skipped alone (4)
                        // or skipped with success (5) is Warning. Any value with bit 8 set, or all
                        // three outcomes together (7), shows a dash.
                        if (statusVal == 2 || statusVal == 3 || statusVal == 6) {
                            rowDetails.add("Critical");
                        } else if (statusVal == 1) {
                            rowDetails.add("Healthy");
                        } else if (statusVal == 4 || statusVal == 5) {
                            rowDetails.add("Warning");
                        } else {
                            rowDetails.add("-");
                        }
                    } else {
                        rowDetails.add("-");
                    }
                    if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                        // The appended text comes from the newest row of the table within the FROM
                        // to TO window, not from the URL_TYPE rows folded above.
                        rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                    }
                    reportList.add(rowDetails);
                }
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_ecp_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                    rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                }
                reportList.add(rowDetails);
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_imap_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
                // For IMAP, an ERROR value that contains the named service-not-running text is
                // shown as Warning whatever RESULT says, which is why ERROR is added to the
                // selected columns. rowDetails already holds the label, so getImapPopHealth
                // flattens its cells into that row.
                getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT", "ERROR"}, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangeIMAP4' is not running.", "Warning");
                if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                    rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                }
                reportList.add(rowDetails);
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_web_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
                DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
                if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                    rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                }
                reportList.add(rowDetails);
                rowDetails = new ArrayList();
                rowDetails.add(rb.getString("erp.monitor.audmonitor.monitor_name.test_pop_connectivity"));
                monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
                // POP follows the same rule as IMAP, with its own service text.
                getImapPopHealth(orgId, dataModel, monitorTable, new String[]{"TIME_GENERATED", "RESULT", "ERROR"}, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangePOP3' is not running.", "Warning");
                if (((String) rowDetails.get(1)).equalsIgnoreCase("warning") || ((String) rowDetails.get(1)).equalsIgnoreCase("critical")) {
                    rowDetails.set(1, rowDetails.get(1) + ";" + getCASErrorMessage(monitorTable, 1L, serverId, dataModel));
                }
                reportList.add(rowDetails);
                dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
                dataModel.put("hasObjectFilter", true);
                dataModel.put("objectIdNameMap", serverIdNameMap);
                // serverName is still null at this point, so org.json's put removes objectName
                // from dataModel rather than storing a value.
                dataModel.put("objectName", serverName);
                dataModel.put("objectId", serverId);
            }
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Produces one row [server name, mailflow status] per Mailbox-role server of the org, from the
     * single newest row of the mailflow monitor table. The rows are added to retVal before the
     * headers, so a failure while building the headers still returns the rows alone.
     */
    public ArrayList getMailflowHealth(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ArrayList reportList = new ArrayList();
            String[] cols = new String[]{"TIME_GENERATED", "MAILFLOW_RESULT"};
            String[] dataModelCols = new String[]{"MAILFLOW_RESULT"};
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
                        if (serverRow.get("PRIVATE_STORE_COUNT") != null) {
                            // These boolean arguments are true, false, whereas getMbxRoleStatus
                            // passes false, true to the same getTableData calls.
                            DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, true, false);

                        } else {
                            DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, true, false, false);

                        }
                        reportList.add(rowDetails);
                    }
                }
            }
            retVal.add(reportList);
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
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
     * A missing FROM or TO is passed on as null. The generator builds the query text from the
     * table, distinct column, ordering, server filter, window and row cap. fillDetails then turns
     * each result row into a Hashtable keyed by the names in cols.
     */
    private ArrayList<Hashtable<String, Object>> executeDistinctQuery(String monitorTable, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, Object objId, JSONObject dataModel, Long limit) throws JSONException {
        String startDate = dataModel.has("FROM") ? dataModel.getString("FROM") : null;
        String endDate = dataModel.has("TO") ? dataModel.getString("TO") : null;
        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String dbQuery = qr.getDistinctQuery(monitorTable, distinctColName, cols, orderByCols, whereClauseColName, startDate, endDate, objId, limit);
        return DashboardUtil.fillDetails(dbQuery, cols);
    }

    /**
     * Wraps the rows from getServiceHealthDetails with two headers, added as plain strings.
     */
    public ArrayList getServiceHealth(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = this.getServiceHealthDetails(orgId, dataModel);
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
     * Produces one row [server name, status] per server. The status is Server Down, or Healthy
     * when every fetched role row has IS_SERVICES_RUNNING true, or Critical when any row is false,
     * or a dash when there are no rows. Before the loop it writes the report-link keys into
     * dataModel.
     */
    public ArrayList getServiceHealthDetails(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            String[] cols = new String[]{"TIME_GENERATED", "IS_SERVICES_RUNNING"};
            String[] orderByCols = new String[]{"ROLE_NAME", "TIME_GENERATED"};
            String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // startDate and endDate stay null, so the distinct query below carries no time window;
            // builders that read FROM and TO from dataModel do carry one.
            String startDate = null;
            String endDate = null;
            // The report details are looked up by the org's table name, and report_id from them
            // builds the Monitor report link stored in dataModel.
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
                    // Uses the same role and version exclusion as getAllServicesStatus. An empty
                    // table name skips every server, so the result has no rows.
                    if (roleFlag == 0x4001 && serverVersion.equalsIgnoreCase("15.0") || monitorTable.isEmpty()) {
                        continue;
                    }
                    serverDetails.add(serverRow.get("SERVER_NAME"));
                    ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
                    // A down server is not queried. Otherwise up to 10 distinct ROLE_NAME rows are
                    // read; for example, roles whose flags are true, true and false give Critical.
                    if (!OrganizationDashboard.checkServerDown(serverId, monitorTable)) {
                        QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                        String dbQuery = qr.getDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", startDate, endDate, serverId, 10L);
                        resultSet = DashboardUtil.fillDetails(dbQuery, cols);
                        if (resultSet != null && !resultSet.isEmpty()) {
                            Boolean isServicesRunning = true;
                            for (int i = resultSet.size() - 1; i >= 0; i--) {
                                Hashtable<String, Object> rowDetails = resultSet.get(i);
                                isServicesRunning = isServicesRunning & (Boolean) rowDetails.get("IS_SERVICES_RUNNING");
                            }
                            status = isServicesRunning ? "Healthy" : "Critical";
                        }
                    } else {
                        status = "Server Down";
                    }
                    serverDetails.add(status);
                    retVal.add(serverDetails);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * The six single-element headers line up with the cells getOtherDetails builds for each row:
     * name, alert count, then the down-time values that fillRoleDetails appends.
     */
    public ArrayList getOtherSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = this.getOtherDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_cas_down_time"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_hub_down_time"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_mbx_down_time"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_um_down_time"));
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Wraps each header in its own one-element list, so a header row built this way is a list of
     * lists. getCASSummary and getMBXSummary instead put every label of a header tier into one
     * list.
     */
    public void addToList(ArrayList columnList, String columnName) {
        ArrayList subList = new ArrayList();
        subList.add(columnName);
        columnList.add(subList);
    }

    /**
     * For each server of the org, builds [name, count of Server alerts in the FROM to TO window
     * for that server, then down-time values]. The check on the table name sits inside the loop,
     * so an empty name yields no rows at all.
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
                    // Alerts are counted by org, Server object type, this server's id and the time
                    // window. If FROM or TO is missing, getString throws, and the method returns
                    // the rows built so far.
                    Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId, 0));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                    int count = CommonUtil.getCount("AUDAlerts", crit);
                    rowDetails.add(count);
                    QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    // The down-time query covers the same window and server. fillRoleDetails
                    // appends its values directly to rowDetails after the alert count.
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
     * Builds two tiers of headers. The first names five columns (server and four protocols); the
     * second gives an up-time and average-latency pair for each of the four protocols, eight
     * labels in all. Each eligible row is [name, ECP group, IMAP group, Web group, POP group].
     * Each group is a nested list from a get...Details helper, and the call order must match the
     * header order.
     */
    public ArrayList getCASSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList columnList = new ArrayList();
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
            columnList.add(subList1);
            ArrayList subList = new ArrayList();
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));

            columnList.add(subList);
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
                    // Uses the same eligibility rule as getCASStatus.
                    if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0") || serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion)) {
                        ArrayList rowDetails = new ArrayList();
                        rowDetails.add(serverRow.get("SERVER_NAME"));
                        // sId and serverId hold the same id here, because the lookup matched
                        // SERVER_ID to sId.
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
     * Builds two tiers of headers over three groups: assistant (up time, average last DB update),
     * replication (up time, average last scan) and mailflow (up time, average latency). Rows are
     * [name, assistant group, MRS group, mailflow group], one for each Mailbox-role server.
     */
    public ArrayList getMBXSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList columnList = new ArrayList();
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
            columnList.add(subList1);
            ArrayList subList = new ArrayList();
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_dbupdate"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_last_scan"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_up_time"));
            subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_latency"));
            columnList.add(subList);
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
                        getAssistantDetails(orgId, rowDetails, sId, dataModel);
                        getMRSDetails(orgId, rowDetails, sId, dataModel);
                        getMailDetails(orgId, rowDetails, sId, dataModel);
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
     * Appends one nested group to reportList: a fixed tag string, then an up-time result and an
     * average result, both for this server over FROM to TO. The up-time query receives EVENT_TYPE
     * and Information as the column and value to test, and the average is taken over ETSLU.
     */
    private void getAssistantDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestAssistantHealthMonitor", orgId);
            rowList.add("Assistant Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "EVENT_TYPE", "Information", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
                rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
                dbQuery = qr.getMonitoringAvg(monitorTable, "ETSLU", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
                rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            }
            // The group is appended even when the table is missing, in which case it holds only
            // the tag. A failure before this line drops the group entirely and shifts the later
            // groups of the row left.
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern on the MRS table: the up-time query tests PASSED against Boolean
     * true, and the average is taken over SCAN_AGE.
     */
    private void getMRSDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
            rowList.add("MRS Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "PASSED", Boolean.valueOf(true), dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
                rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
                dbQuery = qr.getMonitoringAvg(monitorTable, "SCAN_AGE", dataModel.getString("FROM"), dataModel.getString("TO"), "SERVER_ID", objectId);
                rowList.add(DashboardUtil.getResultFromQuery(dbQuery));
            }
            reportList.add(rowList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern on the mailflow table: the up-time query tests MAILFLOW_RESULT
     * against Success, and the average is taken over MESSAGE_LATENCY.
     */
    private void getMailDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
            rowList.add("Mailflow Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "MAILFLOW_RESULT", "Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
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
     * Follows the same pattern on the ECP table: RESULT is tested against Success and the average
     * is over LATENCY_MILLI_SECONDS. The IMAP, Web and POP helpers differ from this one only in
     * table name and tag.
     */
    private void getECPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
            rowList.add("ECP Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT", "Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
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
     * IMAP group; same query pair as the ECP helper, on the IMAP connectivity table.
     */
    private void getIMAPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
            rowList.add("IMAP Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT", "Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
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
     * Web group; same query pair as the ECP helper, on the web connectivity table.
     */
    private void getWebDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
            rowList.add("Web Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT", "Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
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
     * POP group; same query pair as the ECP helper, on the POP connectivity table.
     */
    private void getPOPDetails(Long orgId, ArrayList reportList, Long objectId, JSONObject dataModel) {
        try {
            ArrayList rowList = new ArrayList();
            String monitorTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
            rowList.add("POP Data");
            if (!monitorTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT", "Success", dataModel.getString("FROM"), dataModel.getString("TO"), objectId);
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
     * The three single-element headers match the rows from getServerDetails: [name, alert count,
     * status label].
     */
    public ArrayList getServerSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = this.getServerDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
            addToList(columnList, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_status"));
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * For each server, the alert count in the window decides the status label: any alert gives the
     * localized Error label, and zero gives the success label. For example, 3 alerts produce
     * [name, 3, Error text].
     */
    private ArrayList getServerDetails(Long orgId, JSONObject dataModel) {
        ArrayList serverDetails = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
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
                    // Applies the same role and version exclusion as the service builders, so
                    // these servers get no summary row.
                    if (roleFlag == 0x4001 && serverVersion.equalsIgnoreCase("15.0")) {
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
                    // The label shows only whether the count is zero; the count itself stays in
                    // the previous cell.
                    if (count > 0) {
                        rowDetails.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
                    } else {
                        rowDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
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
     * Turns the newest rows of a connectivity table into status cells. For each row, taken from
     * last to first, every dataModelCols entry adds one cell. RESULT maps to ftStatus when the
     * ftCol value contains ftColVal, ignoring case; otherwise success maps to Healthy, failure to
     * Critical, skipped to Warning, and anything else to a dash. Other columns are added as raw
     * values. Example: ERROR contains the IMAP not-running text and RESULT is Failure, giving
     * Warning because the ERROR test runs first.
     */
    public static void getImapPopHealth(Long orgId, JSONObject dataModel, String monitorTable, String[] cols, String orderByColName, String whereClauseColName, String[] dataModelCols, Long limit, Object objId, ArrayList reportList, Boolean hasReportLink, Boolean hasTimePeriod, String ftCol, String ftColVal, String ftStatus) {
        try {
            ArrayList<Object> rowDetails = new ArrayList();
            ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
            if (hasReportLink) {
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                DashboardUtil.setReportLinkDetails(monitorTable, rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"), dataModel);
            }
            if (!monitorTable.isEmpty()) {
                // How rows are limited and whether the FROM to TO window applies are passed
                // through to executeSelectQuery as limit and hasTimePeriod.
                resultSet = DashboardUtil.executeSelectQuery(monitorTable, cols, orderByColName, whereClauseColName, objId, dataModel, limit, hasTimePeriod);
            }
            if (resultSet != null && !resultSet.isEmpty()) {
                for (int i = resultSet.size() - 1; i >= 0; i--) {
                    Hashtable<String, Object> row = resultSet.get(i);
                    Object tempCheckVal = row.get(ftCol);
                    // A null ftCol value becomes empty text, so the contains test below does not
                    // throw on it.
                    String ftCheckVal = (tempCheckVal == null) ? "" : tempCheckVal.toString();
                    for (String colName : dataModelCols) {
                        Object val = row.get(colName);
                        if (colName.equalsIgnoreCase("RESULT")) {
                            if (ftCheckVal.toLowerCase().contains(ftColVal.toLowerCase())) {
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
                for (String colName : dataModelCols) {
                    rowDetails.add("-");
                }
            }
            // A non-empty reportList, such as one that already holds a label, receives the cells
            // flattened into it. An empty one receives them as a single nested list.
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
     * Returns the ERROR text of the newest row for serverId whose TIME_GENERATED lies between FROM
     * and TO, with newlines turned into spaces. It returns null when no row falls in that window
     * or when any step throws.
     */
    public static String getCASErrorMessage(String monitorTable, Long limit, Object serverId, JSONObject dataModel) {
        String error = null;
        try {
            Criteria cri = new Criteria(Column.getColumn(monitorTable, "SERVER_ID"), serverId, 0);
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
            SelectQuery query = new SelectQueryImpl(Table.getTable(monitorTable));
            query.addSelectColumn(Column.getColumn(monitorTable, "*"));
            // The descending sort on TIME_GENERATED, combined with Range(0, 1), keeps only the
            // newest matching row.
            SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable, "TIME_GENERATED"), false);
            query.addSortColumn(sortColumn);
            query.setCriteria(cri);
            Range range = new Range(0, 1);
            query.setRange(range);
            DataObject dao = CommonUtil.getPersistence().get(query);
            if (dao.size(monitorTable) > 0) {
                Row row = dao.getFirstRow(monitorTable);
                error = (String) row.get("ERROR");
                // The pattern is an escaped newline, so each line feed becomes a space. A null
                // ERROR throws here, and the caught exception leaves error as null.
                error = error.replaceAll("\\\n", " ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return error;
    }
}
