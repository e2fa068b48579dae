/*
 * Builds the data behind the database availability group dashboard panels: it picks a builder by
 * component name and returns either raw lists or JSON for the UI. Each builder resolves the org's
 * monitor table through DashboardUtil.getOriginalTable and asks the QueryGenerator for SQL bounded
 * by the FROM and TO values in dataModel. Most builders return a two-item list: the rows first,
 * then the column headings. getDashboardJsonData runs the same builders and reshapes that pair
 * into a ui-table, an alert list or a multi-header summary, adding report links and localized
 * status words. Several builders write keys such as objectIdNameMap and objectId back into
 * dataModel, and the JSON step reads them after the builder returns, so both must share one
 * dataModel object. Failures are printed and leave an empty or partial result instead of
 * propagating.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields. Every call works only from its arguments, and per-request state is carried in
 * and out through the dataModel argument.
 */
public class DAGDashboard implements MonitoringDashboard {

    /**
     * Returns the raw builder output for one component, usually a list whose first item is the row
     * list and whose second is the column headings. An unknown componentName falls through every
     * branch and yields the empty list. A null one throws inside the try and also ends in an empty
     * list.
     */
    @Override
    public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();

        try {
            if (componentName.equals("dagSummary")) {
                retVal = getDAGSummary(orgId, dataModel);
            } else if (componentName.equals("dagAlerts")) {
                // Alert filter for the whole-dashboard alert panel: object type TargetDAG and
                // TIMESTAMP between FROM and TO, with both ends inclusive. Because optString has a
                // null default, a missing bound is passed as null into its criterion. The org is
                // not part of this criteria; orgId goes to getDashboardAlerts separately, with 5
                // as the last argument where the per-object panel passes 10.
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit,5);
            } else if (componentName.equals("dagDBObj")) {
            retVal = getDBObjSummary(orgId, dataModel);
            } else if (componentName.equals("dagServerObj")) {
            retVal = getServerObjSummary(orgId, dataModel);
            } else if (componentName.equals("dagAlertsObj")) {
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
                // Narrows the same filter to one DAG. getLong throws when objectId is missing or
                // not numeric, and the catch turns that into an empty list.
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dataModel.getLong("objectId"), QueryConstants.EQUAL));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit,10);
            } else if (componentName.equals("dagReplicationHealth")) {
                retVal = getDagReplicationHealth(orgId, dataModel);
            } else if (componentName.equals("dagDBCopyStatus")) {
                retVal = getDBCopyStatusSummary(orgId, dataModel);
            } else if (componentName.equals("dagCopyQueues")) {
                retVal = getDBCopyQueueSummary(orgId, dataModel);
            } else if (componentName.equals("dagReplayQueues")) {
                retVal = getDBReplayQueueSummary(orgId, dataModel);
            } else if (componentName.equals("dagNetworkHealth")) {
                retVal = getdagNetworkHealth(orgId, dataModel);
            } else if (componentName.equals("dagActivationPreferenceDetails")) {
                retVal = getdagActivationPreference(orgId, dataModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
    
        /**
         * Wraps getDBObjDetails for the per-DAG database panel. Item 0 is the row data and item 1
         * is a two-level heading, with one group title over five column names. The five names line
         * up, in order, with the five columns requested in getDBObjDetails, and the JSON step
         * gives this header a span of 5.
         */
        public ArrayList getDBObjSummary(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = getDBObjDetails(orgId, dataModel);
            objDetails.add(reportList);
            ArrayList columnList = new ArrayList();
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.report.common.column_heading_text_copy_status_last"));
            columnList.add(subList1);
            subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Status"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.CopyQueueLength"));
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ReplayQueueLength"));
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.ActiveDatabaseCopy"));
            columnList.add(subList1);
            objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
        
    /**
     * Looks up the latest polled copy-status values for every database in one DAG. The objectId in
     * dataModel is a DAG id: getServerIdsList turns it into that DAG's servers, and getDBList
     * turns those into their database ids, which are handed to getLastPollingIn as the DATABASE_ID
     * key values. Returns an empty list when the monitor table does not resolve, when the DAG has
     * no databases, or when any lookup throws.
     */
    public ArrayList getDBObjDetails(Long orgId,JSONObject dataModel)
    {
        ArrayList rowList = new ArrayList();
        try{
            String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
            String[] dbQuery = new String[1];
            ArrayList columns = new ArrayList();
            // getDBList gives null when its lookup throws, so the guard below checks for null as
            // well as for length.
            String dbList[] = getDBList(getServerIdsList(dataModel.getLong("objectId")));
            if(!dbCopyTable.isEmpty()){
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The query text is built even when dbList is null or empty; only the call below that
            // runs it is guarded.
            dbQuery[0] = qr.getLastPollingIn(dbCopyTable, "DATABASE_ID", dbList,dataModel.optString("FROM",null),dataModel.optString("TO",null));
            // Order matters here: these column names map one to one onto the five sub-headings
            // added in getDBObjSummary.
            String dbCopyColumns[] = {"STATUS","TIME_GENERATED","COPY_QUEUE_LENGTH","REPLAY_QUEUE_LENGTH","ACTIVE_COPY"};
            columns.add(dbCopyColumns);
            if(dbList != null && dbList.length > 0)
            rowList = DashboardUtil.getColumnsFromQuery(dbQuery,columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }

    /**
     * Same shape as getDBObjSummary, but for server replication checks. One group title sits over
     * four column names, which match the four columns read in getServerObjDetails and the span of
     * 4 used by the JSON step.
     */
    public ArrayList getServerObjSummary(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = getServerObjDetails(orgId, dataModel);
            objDetails.add(reportList);
            ArrayList columnList = new ArrayList();
            ArrayList subList1 = new ArrayList();
            subList1.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
            columnList.add(subList1);
            subList1 = new ArrayList();
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.checkName"));
            subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Result"));
            subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
            columnList.add(subList1);
            objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }

    /**
     * Fetches the latest polled replication-check rows for each live server in the DAG named by
     * objectId, keyed on SERVER_ID. Nothing is queried when the DAG has no live servers or the
     * monitor table name is empty, and the result is then an empty list.
     */
    public ArrayList getServerObjDetails(Long orgId,JSONObject dataModel)
    {
        ArrayList rowList = new ArrayList();
        try{
            String srTable = DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor",orgId);
            String[] dbQuery = new String[1];
            ArrayList columns = new ArrayList();
            ArrayList<Long> sIds =  getServerIdsList(dataModel.getLong("objectId"));
            int size = sIds.size();
            if(size > 0 && !srTable.isEmpty()){
            String serverIds[] = new String[size];
            // getLastPollingIn takes string key values, so the Long ids are converted one by one;
            // for example, ids 11 and 12 become {"11","12"}.
            for (int i=0;i<size;i++)
                serverIds[i] = sIds.get(i).toString();
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            dbQuery[0] = qr.getLastPollingIn(srTable, "SERVER_ID", serverIds,dataModel.optString("FROM",null),dataModel.optString("TO",null));
            String dbCopyColumns[] = {"CHECK_NAME","TIME_GENERATED","RESULT","ERROR"};
            columns.add(dbCopyColumns);
            rowList = DashboardUtil.getColumnsFromQuery(dbQuery,columns);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }

    /**
     * Builds the org-wide DAG table from the rows of getDAGDetails and four headings run through
     * MonitorDashBoardUtil.addToList. The JSON step casts each element of the returned heading
     * list to ArrayList, so addToList must hand the headings back in that nested form.
     */
    public ArrayList getDAGSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList reportList = getDAGDetails(orgId, dataModel);
            retVal.add(reportList);
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_dag_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_copy"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_replay"));
            columnList = MonitorDashBoardUtil.addToList(columnList);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Produces one four-cell row per non-deleted DAG of the org: name, alert count for the window,
     * average copy queue and average replay queue. The averages come from the resolved
     * DatabaseCopyStatusMonitor table through getMonitoringAvgQueue, restricted to the DAG's
     * database ids. If an exception occurs part-way, the rows already added are kept.
     */
    private ArrayList getDAGDetails(Long orgId, JSONObject dataModel) {
        ArrayList dagDetails = new ArrayList();
        try {
            String monitorTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
            // Only live DAGs of this org are listed; DELETED is compared with Boolean.FALSE.
            Criteria c = new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            c =  c.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, QueryConstants.EQUAL));
            DataObject dobj = CommonUtil.getPersistence().get("DatabaseAvailGroups", c);
            Iterator itr = dobj.getRows("DatabaseAvailGroups");
            while (itr.hasNext()) {
                ArrayList rowDetails = new ArrayList();
                Row dagRow = (Row)itr.next();
                rowDetails.add(dagRow.get("DAG_NAME"));
                // Unlike the dagAlerts panel filter, this count also pins ORG_ID and the specific
                // DAG_ID, so each row counts only its own DAG's alerts in the window.
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dagRow.get("DAG_ID"), QueryConstants.EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
                int count = CommonUtil.getCount("AUDAlerts", crit);
                rowDetails.add(count);
                // DAG_ID is read as a Long. The chain runs from DAG to its live servers to their
                // live private stores.
                String[] dbIds = getDBList(getServerIdsList((Long)dagRow.get("DAG_ID")));
                // Either both averages or both placeholders are added, so every row keeps four
                // cells to match the four headings. A '-' marks a DAG with no databases or an org
                // whose monitor table does not resolve.
                if(dbIds != null && dbIds.length > 0 && !monitorTable.isEmpty()){
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getMonitoringAvgQueue(monitorTable,"COPY_QUEUE_LENGTH",dataModel.optString("FROM",null),dataModel.optString("TO",null),dbIds);
                rowDetails.add(DashboardUtil.getResultFromQuery(dbQuery));
                dbQuery = qr.getMonitoringAvgQueue(monitorTable,"REPLAY_QUEUE_LENGTH",dataModel.optString("FROM",null),dataModel.optString("TO",null),dbIds);
                rowDetails.add(DashboardUtil.getResultFromQuery(dbQuery));
                }
                else {
                    rowDetails.add("-");
                    rowDetails.add("-");
                }
                dagDetails.add(rowDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dagDetails;
    }

    /**
     * Returns the ids of the non-deleted servers whose DAG_ID equals dagId. It never returns null:
     * a failed fetch leaves whatever ids were collected, usually none. Callers either pass the
     * result straight to getDBList or check its size.
     */
    private static ArrayList<Long> getServerIdsList(Long dagId) {
        ArrayList<Long> retVal = new ArrayList();
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "DAG_ID"), dagId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
            Iterator itr = serverDO.getRows("Servers");
            while (itr.hasNext()) {
                Row serverRow = (Row) itr.next();
                Long serverId = (Long) serverRow.get("SERVER_ID");
                retVal.add(serverId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Maps server ids to the ids of their non-deleted private stores, as strings ready for an IN
     * filter. The array is sized by a count query with the same criteria and then filled from the
     * fetched rows in iteration order. Any exception yields null rather than an empty array.
     */
    private static String[] getDBList(ArrayList<Long> serverList) {
        try {
            int size = serverList.size();
            String[] serverIds = new String[size];
            for (int i = 0; i < size; i++) {
                serverIds[i] = serverList.get(i).toString();
            }
            Criteria criteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverIds, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL));
            // Counting first fixes the array length; the count and the fetch use the identical
            // criteria object.
            String[] db = new String[CommonUtil.getCount("PrivateStores", criteria)];
            DataObject dbObj = CommonUtil.getPersistence().get("PrivateStores", criteria);
            int i = 0;
            Iterator itrerator = dbObj.getRows("PrivateStores");
            while (itrerator.hasNext()) {
                Row row = (Row) itrerator.next();
                db[i++] = row.get("PRIVATE_STORE_ID").toString();
            }
            return db;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the replication-check table for one selected server, with one row per check: check
     * name, result, and uptime as a percentage. Candidate servers come from
     * OrgSettingsUtil.getServerIds with the key shown. The selection is objectId from dataModel
     * or, when that is absent or empty, the first candidate. After querying, the method writes the
     * server filter state back into dataModel, which getDashboardJsonData then reads.
     */
    public ArrayList getDagReplicationHealth(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            HashMap<String,String> serverIdNameMap=new HashMap<String,String>();
            ArrayList reportList = new ArrayList();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_running_state"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_dag_up_time"));
            columnList = MonitorDashBoardUtil.addToList(columnList);

            // cols are the columns fetched per row, orderByCols and CHECK_NAME feed
            // getDistinctQuery, and displayCols are the two values shown before the uptime cell.
            String cols[] = new String[]{"TIME_GENERATED", "CHECK_NAME", "RESULT", "SERVER_NAME"};
            String[] orderByCols = new String[]{"CHECK_NAME", "TIME_GENERATED"};
            String[] displayCols = new String[]{"CHECK_NAME", "RESULT"};
            String monitorTable = DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor",orgId);
            String serverName = null;
            Long serverId=null;
            ArrayList<Long> serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId, true);
            // All query work and all dataModel writes happen only when there are candidate servers
            // and the monitor table resolves. Otherwise the method returns an empty row list with
            // the headings and leaves dataModel untouched, which the JSON step detects by the
            // absence of objectIdNameMap.
            if (serverIds != null && !serverIds.isEmpty() && !monitorTable.isEmpty()) {
               
                // objectId is read as a string here, and it is replaced by the chosen Long id at
                // the end of this block.
                String serverIdStr = dataModel.has("objectId") ? (String) dataModel.get("objectId") : null;
                if(serverIdStr == null || serverIdStr.equals(""))
                {
                       // Falling back to the first candidate means some server is always shown
                       // when the candidate list is non-empty.
                       serverId = serverIds.get(0) ;
                }
                else {
                    serverId = Long.parseLong(serverIdStr);
                }
                
                // One fetch loads every server of the org that belongs to some DAG, and the loop
                // below then looks each candidate up in memory. A candidate without a DAG has no
                // row, so it gets no entry in serverIdNameMap and is not offered in the server
                // picker.
                DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Servers", "DAG_ID"), null, QueryConstants.NOT_EQUAL)));
                Iterator<Long> iter = serverIds.iterator();
                while (iter.hasNext()) {
                    Long id = iter.next();
                    Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
                    Row row = serverDao.getRow("Servers", cri);
                    if (row != null) {
                        serverIdNameMap.put(id.toString(),(String) row.get("SERVER_NAME"));
                    }
                }
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // Asks for distinct CHECK_NAME rows of the selected server within the window,
                // filtered on SERVER_ID. The 20L is passed through as it is in the other distinct
                // queries here.
                String dbQuery = qr.getDistinctQuery(monitorTable, "CHECK_NAME", cols, orderByCols, "SERVER_ID", dataModel.optString("FROM",null), dataModel.optString("TO",null), serverId,20L);
                // The generated query is wrapped as a derived table named TEMPTABLE so the outer
                // query can re-sort by RESULT ascending. Under an ordering that puts '*' before
                // letters, results starting with '*failed' are listed ahead of 'Passed'.
                dbQuery = "SELECT * FROM (" + dbQuery + ") AS TEMPTABLE ORDER BY RESULT ASC";
                // Rows are read back as maps keyed by the names in cols.
                ArrayList<Hashtable<String, Object>> resultSet = DashboardUtil.fillDetails(dbQuery, cols);
                if (resultSet != null && !resultSet.isEmpty()) {
                    ArrayList servicesList = new ArrayList();
                    for (int i = 0; i < resultSet.size(); i++) {
                        Hashtable<String, Object> rowDetails = resultSet.get(i);
                        // Every row comes from the same selected server, so the last value read is
                        // the name written to dataModel as objectName.
                        serverName = rowDetails.get("SERVER_NAME").toString();
                        ArrayList list = new ArrayList();
                        for (String colName : displayCols) {
                            String str = rowDetails.get(colName).toString();
                            // A result starting with '*failed', in any case, gets the latest error
                            // text for its check appended after a ';', for example '*failed*' then
                            // ';' then the message. When no error row is found, getDAGerrorMessage
                            // returns null and the concatenation writes the text 'null'. The JSON
                            // step splits on the first ';' to read this back.
                            if (str.toLowerCase().startsWith("*failed")) {
                                String checkNametoget = rowDetails.get(displayCols[0]).toString();
                                str = str + ";" + getDAGerrorMessage(monitorTable,serverId, checkNametoget,dataModel);
                            }
                            list.add(str);
                        }
                        String checkName = rowDetails.get("CHECK_NAME").toString();
                        // Uptime for this check comes from a generated query comparing RESULT with
                        // 'Passed' for the same server and window, returned as a string.
                        String dbUpTimeQuery = qr.getMonitoringUpTimeQuery(monitorTable, "RESULT", "Passed", dataModel.optString("FROM",null), dataModel.optString("TO",null), serverId, checkName);
                        String upTime = DashboardUtil.getResultFromQuery(dbUpTimeQuery);
                        // Drops the fraction instead of rounding, so '87.95' becomes '87%'. A
                        // result with no '.' makes indexOf return -1 and substring throw; the
                        // catch then returns an empty list, because retVal has not been filled
                        // yet.
                        upTime = upTime.substring(0, upTime.indexOf(".")) + "%";
                        list.add(upTime);
                        servicesList.add(list);
                    }
                    reportList.addAll(servicesList);
                }
                // These keys are the contract with getDashboardJsonData. objectIdNameMap feeds the
                // server picker, and objectId, now the Long actually used, becomes SELECTED_SERVER
                // and the selectedObjectId in the report links.
                dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
                dataModel.put("hasObjectFilter",true);
                dataModel.put("objectIdNameMap", serverIdNameMap);
                dataModel.put("objectName", serverName);
                dataModel.put("objectId", serverId);
            }
            retVal.add(reportList);
            retVal.add(columnList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    
       /**
        * Wraps getDBCopyStatusDetails with four headings. The details call runs first, so
        * objectIdNameMap is already in dataModel when the JSON step needs it.
        */
       public ArrayList getDBCopyStatusSummary(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ArrayList reportList = getDBCopyStatusDetails(orgId, dataModel);
            objDetails.add(reportList);
           ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
           ArrayList columnList = new ArrayList();
           columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
           columnList.add(rb.getString("erp.monitoring.dashboard.popup.mailbox_server"));
           columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_active_copy"));

           columnList = MonitorDashBoardUtil.addToList(columnList);
           objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
        
       /**
        * Lists the latest row per database copy name in the window from the org's copy-status
        * table. Each row keeps the name, status, mailbox server and active copy. DATABASE_ID is
        * fetched only to build the name-to-id map that is written into dataModel for the report
        * links.
        */
       public ArrayList getDBCopyStatusDetails(Long orgId,JSONObject dataModel)

       
    {
        ArrayList rowList = new ArrayList();
        try{
            String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
            String[] cols = new String[]{"DATABASE_COPY_NAME","STATUS","MAILBOX_SERVER","ACTIVE_COPY","DATABASE_ID"};
            String[] orderByCols = new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
            ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
            if(!dbCopyTable.isEmpty()){
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // No filter column or value is passed, so rows from every database copy in the table
            // are candidates.
            String dbQuery = qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,null,dataModel.optString("FROM",null), dataModel.optString("TO",null),null,20L);
            resultSet = DashboardUtil.fillDetails(dbQuery,cols);
            if(resultSet != null && !resultSet.isEmpty()){
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    ArrayList serverDetails = new ArrayList();
                    // cols.length - 1 is 4, so indexes 0 to 3 are shown and DATABASE_ID at index 4
                    // is left out.
                    for(int j = 0;j<(cols.length)-1;j++){
                        String val = rowDetails.get(cols[j]).toString();
                        serverDetails.add(val);
                    }
                    rowList.add(serverDetails);
                    
                }
                JSONObject dbIdNameMap = new JSONObject();
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    String dbId = rowDetails.get(cols[4]).toString();
                    String dbName = rowDetails.get(cols[0]).toString();
                    // The map is keyed by copy name with the id as value; if two rows share a
                    // name, the later one wins. The JSON step looks the id up using the first cell
                    // of each row.
                    dbIdNameMap.put(dbName,dbId);
               
                }
                dataModel.put("objectIdNameMap", dbIdNameMap);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }

    
     /**
      * Copy-queue panel, with three headings over rows of name, queue length and a status derived
      * from that length.
      */
     public ArrayList getDBCopyQueueSummary(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ArrayList reportList = getDBCopyQueueDetails(orgId, dataModel);
            objDetails.add(reportList);
           ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
           ArrayList columnList = new ArrayList();
           columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
           columnList.add(rb.getString("erp.report.common.column_heading_text_queue_length"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
           columnList = MonitorDashBoardUtil.addToList(columnList);
           objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
        
       /**
        * Reads the latest row per copy name among copies whose IS_ACTIVE_COPY equals false in the
        * database's boolean form, passing 10L where the other distinct queries pass 20L. The
        * STATUS column is fetched, but its value is replaced by a rating computed from the queue
        * length. The method also writes a name-to-id map into dataModel.
        */
       public ArrayList getDBCopyQueueDetails(Long orgId,JSONObject dataModel)   
    {
        ArrayList rowList = new ArrayList();
        ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
        try{
            String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
            String[] cols = new String[]{"DATABASE_COPY_NAME","COPY_QUEUE_LENGTH","STATUS","DATABASE_ID"};
            String[] orderByCols = new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
            if(!dbCopyTable.isEmpty()){
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String dbQuery = qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,"IS_ACTIVE_COPY",dataModel.optString("FROM",null), dataModel.optString("TO",null),DBUtil.getDBBooleanValue("false"),10L);  
            resultSet = DashboardUtil.fillDetails(dbQuery,cols);
            if(resultSet != null && !resultSet.isEmpty()){
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    ArrayList serverDetails = new ArrayList();
                    String val = rowDetails.get("DATABASE_COPY_NAME").toString();
                    serverDetails.add(val);
                    String queueLen = rowDetails.get("COPY_QUEUE_LENGTH").toString();
                    serverDetails.add(queueLen);
                    val = rowDetails.get("STATUS").toString();
                    Long length = Long.parseLong(queueLen);
                    // Bands: 0 to 3 is Healthy, 4 to 6 is Warning, and above 6 is Critical, so a
                    // length of 5 gives Warning. A non-numeric length makes parseLong throw, and
                    // the catch returns the rows built before that one.
                    if(length <= 3L)
                            val = "Healthy";
                    else if(length>3L && length<= 6)
                        val = "Warning";
                    else val = "Critical";
                    serverDetails.add(val);
                    rowList.add(serverDetails);
                    
                }
                // Written into dataModel as a HashMap keyed by copy name with the id as value; a
                // later row with the same name overwrites an earlier one.
                HashMap<String, String> dbIdNameMap = new HashMap();
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    String dbId = rowDetails.get(cols[3]).toString();
                    String dbName = rowDetails.get(cols[0]).toString();
                    dbIdNameMap.put(dbName,dbId);
               
                }
                dataModel.put("objectIdNameMap", dbIdNameMap);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }
    
    /**
     * Replay-queue panel, built like the copy-queue panel but over REPLAY_QUEUE_LENGTH.
     */
    public ArrayList getDBReplayQueueSummary(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ArrayList reportList = getDBReplayQueueDetails(orgId, dataModel);
            objDetails.add(reportList);
           ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
           ArrayList columnList = new ArrayList();
           columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_database_name"));
           columnList.add(rb.getString("erp.report.common.column_heading_text_queue_length"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_State"));
           columnList = MonitorDashBoardUtil.addToList(columnList);
           objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
    
       /**
        * Same query, filter and rating as getDBCopyQueueDetails, but on REPLAY_QUEUE_LENGTH.
        */
       public ArrayList getDBReplayQueueDetails(Long orgId,JSONObject dataModel)   
    {
        ArrayList rowList = new ArrayList();
        ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
        try{
            String dbCopyTable = DashboardUtil.getOriginalTable("DatabaseCopyStatusMonitor",orgId);
            String[] cols = new String[]{"DATABASE_COPY_NAME","REPLAY_QUEUE_LENGTH","STATUS","DATABASE_ID"};
            String[] orderByCols = new String[]{"DATABASE_COPY_NAME","TIME_GENERATED"};
            if(!dbCopyTable.isEmpty()){
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String dbQuery = qr.getDistinctQuery(dbCopyTable,"DATABASE_COPY_NAME",cols,orderByCols,"IS_ACTIVE_COPY",dataModel.optString("FROM",null), dataModel.optString("TO",null) ,DBUtil.getDBBooleanValue("false"),10L);
            resultSet = DashboardUtil.fillDetails(dbQuery,cols);
            if(resultSet != null && !resultSet.isEmpty()){
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    ArrayList serverDetails = new ArrayList();
                    String val = rowDetails.get("DATABASE_COPY_NAME").toString();
                    serverDetails.add(val);
                    String queueLen = rowDetails.get("REPLAY_QUEUE_LENGTH").toString();
                    serverDetails.add(queueLen);
                    val = rowDetails.get("STATUS").toString();
                    // Parsed as an int here, so non-numeric text throws and so does a value beyond
                    // int range; in both cases the catch keeps the rows already built. The bands
                    // are the same as for copy queues, so 7 or more is Critical.
                    int length = Integer.parseInt(queueLen);
                    if(length <= 3)
                            val = "Healthy";
                    else if(length>3 && length<= 6)
                        val = "Warning";
                    else val = "Critical";
                    serverDetails.add(val);
                    rowList.add(serverDetails);
                    
                }
                HashMap<String, String> dbIdNameMap = new HashMap();
                for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    String dbId = rowDetails.get(cols[3]).toString();
                    String dbName = rowDetails.get(cols[0]).toString();
                    dbIdNameMap.put(dbName,dbId);
               
                }
                dataModel.put("objectIdNameMap", dbIdNameMap);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }
    
   /**
    * DAG network panel, with three headings over rows of network name and two derived ratings.
    */
   public ArrayList getdagNetworkHealth(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ArrayList reportList = getdagNetworkHealthDetails(orgId, dataModel);
            objDetails.add(reportList);
           ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
           ArrayList columnList = new ArrayList();
           columnList.add(rb.getString("erp.report.common.column_heading_text_dag_network_name"));
           columnList.add(rb.getString("erp.report.common.column_heading_subnets"));
            columnList.add(rb.getString("erp.report.common.column_heading_text_interfaces"));

           columnList = MonitorDashBoardUtil.addToList(columnList);
           objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
   
      /**
       * Rates each DAG network from its latest SUBNETS and INTERFACES text. Each text is cut on
       * '}', and every piece is counted as up, down or other by a case-insensitive substring test.
       * 'up' is checked first, so a piece containing both words counts as up.
       */
      public ArrayList getdagNetworkHealthDetails(Long orgId,JSONObject dataModel)        
    {
        ArrayList rowList = new ArrayList();
        ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
        try{
            String dbNetworkHealthTable = DashboardUtil.getOriginalTable("DAGNetworkHealthMonitor",orgId);
            String[] cols = new String[]{"DAG_NETWORK_NAME","SUBNETS","INTERFACES"};
            String[] orderByCols = new String[]{"DAG_NETWORK_NAME","TIME_GENERATED"};
            if(!dbNetworkHealthTable.isEmpty()){
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String dbQuery = qr.getDistinctQuery(dbNetworkHealthTable,"DAG_NETWORK_NAME",cols,orderByCols,null,dataModel.optString("FROM",null), dataModel.optString("TO",null),null,20L);
            resultSet = DashboardUtil.fillDetails(dbQuery,cols);
            if(resultSet != null && !resultSet.isEmpty()){
            for (int i = 0; i<resultSet.size();i++){
                    Hashtable<String, Object> rowDetails = resultSet.get(i);
                    ArrayList serverDetails = new ArrayList();
                    String val = rowDetails.get("DAG_NETWORK_NAME").toString();
                    serverDetails.add(val);
                    String subnets = rowDetails.get("SUBNETS").toString();
                    // String.split drops trailing empty pieces, so a trailing '}' adds nothing.
                    // For example, '{a Up}{b Down}' splits into two pieces, counted as up=1 and
                    // down=1.
                    String[] subnetparts = subnets.split("}");
                    int up = 0,down = 0,others = 0;
                    int i1 = 0;
                    while(i1<subnetparts.length){
                        if(subnetparts[i1].toLowerCase().contains("up"))
                            up++;
                        else if(subnetparts[i1].toLowerCase().contains("down"))
                            down++;
                        else others++;
                        i1++;
                    }
                    // A text with no up piece at all is Critical, one where every piece is up is
                    // Healthy, and any mix is Warning; the example above gives Warning. An empty
                    // text splits into one empty piece, which is counted as other and so rates
                    // Critical.
                    if(up == 0)
                        val = "Critical";
                    else if(down == 0 && others == 0)
                        val = "Healthy";
                    else val = "Warning";
                    serverDetails.add(val);
                    String intrfaces = rowDetails.get("INTERFACES").toString();
                    String[] interfaceparts = intrfaces.split("}");
                    // The counters are reset so the interface rating does not depend on the subnet
                    // counts.
                    up = down = others = 0;
                    int i2 = 0;
                    while(i2<interfaceparts.length){
                        if(interfaceparts[i2].toLowerCase().contains("up"))
                            up++;
                        else if(interfaceparts[i2].toLowerCase().contains("down"))
                            down++;
                        else others++;
                        i2++;
                    }
                    if(up == 0)
                        val = "Critical";
                    else if(down == 0 && others == 0)
                        val = "Healthy";
                    else val = "Warning";
                    serverDetails.add(val);
                    rowList.add(serverDetails);
            }
            }
            
        }
    }catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }
/**
 * Activation-preference panel, with four headings over name, active server, mounted flag, and
 * whether the database is mounted on its preferred server.
 */
public ArrayList getdagActivationPreference(Long orgId, JSONObject dataModel) {
        ArrayList objDetails = new ArrayList();
        try {
            ArrayList reportList = getdagActivationPreferenceDetails(orgId, dataModel);
            objDetails.add(reportList);
           ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
           ArrayList columnList = new ArrayList();
           columnList.add(rb.getString("erp.report.common.column_heading_text_database_name"));
           columnList.add(rb.getString("erp.report.common.column_heading_Currently_active_on_server"));
            columnList.add(rb.getString("erp.report.common.column_heading_mounted"));
           columnList.add(rb.getString("erp.report.common.column_heading_mounted_on_prefered_server"));

           columnList = MonitorDashBoardUtil.addToList(columnList);
           objDetails.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objDetails;
    }
       /**
        * Reads the latest row per database name from the activation-preference table in the
        * window. The fourth cell is 'healthy' only when the database is mounted and its preference
        * text begins with the active server; an unmounted database is always 'critical'.
        */
       public ArrayList getdagActivationPreferenceDetails(Long orgId,JSONObject dataModel)
    {
        ArrayList rowList = new ArrayList();
        ArrayList<Hashtable<String, Object>> resultSet = new ArrayList();
        try {
            String dbNetworkHealthTable = DashboardUtil.getOriginalTable("ActivationPreferenceDetailsMonitor", orgId);
            String[] cols = new String[]{"DATABASE_NAME", "ACTIVE_SERVER", "IS_MOUNTED", "ACTIVATION_PREFERENCE"};
            String[] orderByCols = new String[]{"DATABASE_NAME", "TIME_GENERATED"};
            if (!dbNetworkHealthTable.isEmpty()) {
                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                String dbQuery = qr.getDistinctQuery(dbNetworkHealthTable, "DATABASE_NAME", cols, orderByCols, null, dataModel.optString("FROM", null), dataModel.optString("TO", null), null,20L);
                resultSet = DashboardUtil.fillDetails(dbQuery, cols);
                if (resultSet != null && !resultSet.isEmpty()) {
                    for (int i = 0; i < resultSet.size(); i++) {
                        Hashtable<String, Object> rowDetails = resultSet.get(i);
                        ArrayList serverDetails = new ArrayList();
                        // mounted is captured up front, before val is reused for the displayed
                        // cells.
                        String mounted = rowDetails.get("IS_MOUNTED").toString();
                        String val = rowDetails.get("DATABASE_NAME").toString();
                        serverDetails.add(val);
                        val = rowDetails.get("ACTIVE_SERVER").toString();
                        String activeServer = val;
                        serverDetails.add(val);
                        val = rowDetails.get("IS_MOUNTED").toString();
                        serverDetails.add(val);
                        val = rowDetails.get("ACTIVATION_PREFERENCE").toString();
                        // mounted on the preferred server when the preference list starts with the active server
                        if (mounted.equalsIgnoreCase("true") || mounted.equalsIgnoreCase("1")) {
                            // The comparison ignores case and accepts text opening with '{[' or
                            // '['. For active server 'MBX1', a preference starting '[mbx1' counts
                            // as preferred.
                            if (val.toLowerCase().startsWith(("{[" + activeServer).toLowerCase()) || val.toLowerCase().startsWith(("[" + activeServer).toLowerCase())) {
                                val = "healthy";
                            } else {
                                val = "critical";
                            }
                            serverDetails.add(val);
                        } else {
                            serverDetails.add("critical");
                        }
                        rowList.add(serverDetails);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowList;
    }
    
    /**
     * Returns the ERROR text of the newest row for one server and check within the window, with
     * newlines turned into spaces, or null when nothing matches. It queries the given monitor
     * table directly through the persistence layer rather than through QueryGenerator. A null
     * ERROR value throws on replaceAll and ends in null through the catch.
     */
    public static String getDAGerrorMessage(String monitorTable, Object serverId, String checkName, JSONObject dataModel) {
        String error = null;
        try {
            Criteria cri = new Criteria(Column.getColumn(monitorTable, "SERVER_ID"), serverId, QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "CHECK_NAME"), checkName, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
            cri = cri.and(new Criteria(Column.getColumn(monitorTable, "TIME_GENERATED"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable(monitorTable));
            // Selects every column of the monitor table, so ERROR is available on the returned
            // row.
            query.addSelectColumn(Column.getColumn(monitorTable, "*"));
            // The descending TIME_GENERATED sort together with the range makes the first returned
            // row the newest match.
            SortColumn sortColumn = new SortColumn(Column.getColumn(monitorTable, "TIME_GENERATED"), false);
            query.addSortColumn(sortColumn);
            query.setCriteria(cri);
            Range range = new Range(0, 1);
            query.setRange(range);
            DataObject dao = CommonUtil.getPersistence().get(query);
            if (dao.size(monitorTable) > 0) {
                Row row = dao.getFirstRow(monitorTable);
                error = (String) row.get("ERROR");
                // The Java literal is a backslash followed by a newline, which as a regex matches
                // a single newline. This keeps the message on one line so it can follow the ';' in
                // a table cell.
                error = error.replaceAll("\\\n", " ");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return error;
    }

   /**
    * Runs the same builders as getDashboardData and converts their list output into the JSON each
    * UI widget consumes: an alert list, a ui-table, or a multi-header summary. It also builds the
    * report link used by table cells. Any exception returns whatever finalJsonObject holds so far,
    * usually an empty object.
    */
   @Override
   public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel) {
        JSONObject finalJsonObject = new JSONObject();
        ArrayList retVal = new ArrayList();
        // span stays 0 for every component except the two per-object summaries.
        Long span = 0l;
        try {
             ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            if (componentName.equals("dagSummary")) {
                retVal = getDAGSummary(orgId, dataModel);
            } else if (componentName.equals("dagAlerts")) {
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
            } else if (componentName.equals("dagDBObj")) {
            retVal = getDBObjSummary(orgId, dataModel);
                // span is the number of second-level headings in that summary, 5 for database
                // copies and 4 for server checks, and it becomes SPAN_LIMIT on the top header row.
                span = 5l;
            } else if (componentName.equals("dagServerObj")) {
            retVal = getServerObjSummary(orgId, dataModel);
                span = 4l;
            } else if (componentName.equals("dagAlertsObj")) {
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), dataModel.getLong("objectId"), QueryConstants.EQUAL));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
            } else if (componentName.equals("dagReplicationHealth")) {
                retVal = getDagReplicationHealth(orgId, dataModel);
            } else if (componentName.equals("dagDBCopyStatus")) {
                retVal = getDBCopyStatusSummary(orgId, dataModel);
            } else if (componentName.equals("dagCopyQueues")) {
                retVal = getDBCopyQueueSummary(orgId, dataModel);
            } else if (componentName.equals("dagReplayQueues")) {
                retVal = getDBReplayQueueSummary(orgId, dataModel);
            } else if (componentName.equals("dagNetworkHealth")) {
                retVal = getdagNetworkHealth(orgId, dataModel);
            } else if (componentName.equals("dagActivationPreferenceDetails")) {
                retVal = getdagActivationPreference(orgId, dataModel);
            }
            
                String duration = "";
                String fromduration ="";
                String toduration ="";
                Boolean isHomeTab = false;
                String emberAppUrlChar = "?";
                    // The period comes from timeduration when given; otherwise from FROM and TO
                    // together as a custom period; otherwise it defaults to last30days.
                    if(dataModel.has("timeduration"))
                    {
                        duration = dataModel.get("timeduration").toString();
                    }
                    else if(dataModel.has("FROM") && dataModel.has("TO"))
                    {
                        fromduration = (String) dataModel.get("FROM");
                        toduration =(String) dataModel.get("TO");
                        duration = "customPeriod";
                    }
                    else 
                    {
                        isHomeTab = true;
                        duration = "last30days";
                    }
                    // The link is an in-app hash route to the report dashboard layout, with the
                    // period and the return layout added as query parameters.
                    String  reportLink = "#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");
                      if(duration.equalsIgnoreCase("customPeriod"))
                        {
                            // Only in the custom case are spaces and colons percent-encoded across
                            // the whole link, a space becoming %20 and ':' becoming %3A, because
                            // the start and end times carry them. layoutName is read with get, so
                            // it must exist in dataModel or the method returns an empty object.
                            reportLink =  reportLink + emberAppUrlChar+"inputDays="+duration+"&"+"startTime="+fromduration+"&"+"endTime="+toduration+"&"+"previousLayoutName="+dataModel.get("layoutName").toString();
                            reportLink = reportLink.replaceAll(" ","%20");
                            reportLink = reportLink.replaceAll(":","%3A");
                        }
                      else{
                             reportLink =  reportLink + emberAppUrlChar+"inputDays="+duration+"&"+"previousLayoutName="+dataModel.get("layoutName").toString()+"&"+"previousLayoutName="+dataModel.get("layoutName").toString();
                          }    
                     // For dagReplicationHealth, the builder has already replaced objectId with
                     // the selected server id, so the link points at the server being shown.
                     if(dataModel.has("objectId"))
                    {
                        reportLink = reportLink + "&"+"selectedObjectId="+dataModel.optString("objectId",null);
                    }

                        // Alert list: each row is read by index. Index 2 is the message, index 1
                        // is an extra value shown only when it is not '-', and index 3 is shown in
                        // an i tag. A message longer than 70 characters, unless it already
                        // contains the localized 'more' text, is cut to 70 plus '...' with the
                        // HTML-escaped full text as TOOL_TIP, so a 90-character message becomes 73
                        // characters.
                        if (componentName.equals("dagAlerts")) {
                            ArrayList reportList = (ArrayList) retVal.get(0);
                            ArrayList columnList = (ArrayList) retVal.get(1);
                            JSONArray alertList = new JSONArray();
                            for (int i = 0; i < reportList.size(); i++) {
                                ArrayList row = (ArrayList) reportList.get(i);
                                String value = "";
                                String escapedString = "";
                                Boolean showTip = false;
                                value = row.get(2).toString();
                                JSONArray messageList = new JSONArray();
                                JSONObject message = new JSONObject();
                                if (value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
                                    value = value.substring(0, 70) + "...";
                                    showTip = true;
                                    escapedString = CommonUtil.htmlEscape(row.get(2).toString());
                                    message.put("TOOL_TIP", escapedString);

                                }
                                message.put("VALUE", value);
                                message.put("STYLE", "color:#000000");
                                message.put("TAG_TYPE", "span");
                                messageList.put(message);
                                if (!row.get(1).toString().equalsIgnoreCase("-")) {
                                    message = new JSONObject();
                                    message.put("VALUE", row.get(1));
                                    message.put("TAG_TYPE", "span");
                                    messageList.put(message);
                                }
                                message = new JSONObject();
                                message.put("VALUE", row.get(3));
                                message.put("TAG_TYPE", "i");
                                messageList.put(message);
                                alertList.put(messageList);
                            }
                            JSONObject innerData = new JSONObject();
                            // HEIGHT is optional in this view, while containerId is read with get
                            // and must be present.
                            if(dataModel.has("HEIGHT"))
                            {
                                 innerData.put("HEIGHT", dataModel.get("HEIGHT"));
                            }
                           
                            innerData.put("CONTAINER_ID", dataModel.get("containerId"));
                            innerData.put("MESSAGE_LIST", alertList);
                            innerData.put("COMPONENT_TYPE", "alertList");
                            finalJsonObject.put("DATA", innerData);
                            finalJsonObject.put("NAME", "dashboard-component");
                        } else if (componentName.equals("dagDBCopyStatus") || componentName.equals("dagCopyQueues") || componentName.equals("dagReplayQueues") || componentName.equals("dagSummary")|| componentName.equals("dagNetworkHealth") || componentName.equals("dagActivationPreferenceDetails")) {
                            ArrayList reportList = (ArrayList) retVal.get(0);
                            ArrayList columnList = (ArrayList) retVal.get(1);
                            JSONArray reporListJsonArray = new JSONArray();
                            JSONArray columnListJsonArray = new JSONArray();
                            for (int j = 0; j < columnList.size(); j++) {
                                ArrayList subList = (ArrayList) columnList.get(j);
                                for (int i = 0; i < subList.size(); i++) {
                                    columnListJsonArray.put(subList.get(i));
                                }
                            }
                            for (int j = 0; j < reportList.size(); j++) {
                                ArrayList row = (ArrayList) reportList.get(j);
                                Boolean showTip = false;
                                JSONArray rowJsonArray = new JSONArray();
                                // count is the cell's column index within its row, used to target
                                // the first and second copy-status cells.
                                int count=0;
                                String selectedObjectId = null;
                                for (Object rowValue : row) {
                                    JSONObject cellValue = new JSONObject();
                                    String value = rowValue.toString();
                                    cellValue.put("value",value);
                                    
                                    // Activation-preference cells map 'Healthy' and 'true' to a
                                    // localized yes with a green tick. 'Critical', 'false', or
                                    // text starting with 'failed' or 'dismount' map to a localized
                                    // no with a red cross. Anything else, such as names, stays as
                                    // it is.
                                    if (componentName.equals("dagActivationPreferenceDetails")) {
                                        if (value.equalsIgnoreCase("Healthy") || value.equalsIgnoreCase("true")) {
                                            cellValue.put("value", resourceBundle.getString("erp.admin.reportScheduling.yes"));
                                            cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-tick-green erp-ml-m3");
                                        } else if (value.equalsIgnoreCase("Critical") || value.toLowerCase().startsWith("failed") || value.toLowerCase().startsWith("dismount") || value.toLowerCase().startsWith("false")) {
                                            cellValue.put("value", resourceBundle.getString("erp.admin.reportScheduling.no"));
                                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-circle-close-red erp-ml-m3");
                                        }
                                    } else {
                                        // Other tables look up the localized word by key: the
                                        // value, lowercased with spaces turned into underscores,
                                        // is appended to 'erp.monitoring.dashboard.result.', so
                                        // 'Healthy' reads '...result.healthy'. For values that
                                        // only start with 'failed' or 'dismount', the whole value
                                        // becomes the key suffix. A key absent from the bundle
                                        // makes getString throw MissingResourceException, and the
                                        // method then returns an empty object.
                                        if (value.equalsIgnoreCase("Healthy") || value.equalsIgnoreCase("mounted")) {
                                            value = value.toLowerCase().replaceAll(" ","_");
                                            cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is") + " " + resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-tick-green erp-ml-m3");
                                        } else if (value.equalsIgnoreCase("Critical") || value.toLowerCase().startsWith("failed") || value.toLowerCase().startsWith("dismount")) {
                                            value = value.toLowerCase().replaceAll(" ","_");
                                            cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is") + " " + resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-circle-close-red erp-ml-m3");
                                        } else if(value.equalsIgnoreCase("Warning")) {
                                            value = value.toLowerCase().replaceAll(" ","_");
                                            cellValue.put("value",resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is") + " " + resourceBundle.getString("erp.monitoring.dashboard.result." + value));
                                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-attention-sm erp-ml-m3");
                                        }
                                    }
                                    // For copy-status rows, the first cell is the copy name. Its
                                    // id comes from the objectIdNameMap written by
                                    // getDBCopyStatusDetails and is added, with the monitor name,
                                    // to the link on the second (status) cell.
                                    if(count==0 && componentName.equals("dagDBCopyStatus")) {
                                        JSONObject serverIds = new JSONObject(dataModel.get("objectIdNameMap").toString());
                                        selectedObjectId = serverIds.optString(value,null);
                                    }
                                    if(count==1 && componentName.equals("dagDBCopyStatus")){
                                        String monitorName = "Database Copy Status";
                                        cellValue.put("reportLink", reportLink + "&monitorName=" + monitorName + "&selectedObjectId=" +selectedObjectId);
                                    }
                                    // Network ratings keep their icon but drop the tooltip.
                                    if(componentName.equals("dagNetworkHealth") ){
                                        cellValue.remove("tooltip");
                                    }
                                    count++;
                                    rowJsonArray.put(cellValue);
                                }
                                reporListJsonArray.put(rowJsonArray);
                            }
                            JSONObject data = new JSONObject();
                            data.put("columnList",columnListJsonArray);
                            data.put("reportList",reporListJsonArray);
                            finalJsonObject.put("DATA",data);
                            finalJsonObject.put("NAME","ui-table");
                        }
                        else if (componentName.equals("dagReplicationHealth")) {
                // objectIdNameMap is set only when getDagReplicationHealth found candidate servers
                // and the monitor table, so its absence yields an empty table with no server
                // picker.
                if (!dataModel.has("objectIdNameMap")) {
                                JSONObject data = new JSONObject();
                                data.put("columnList", new JSONArray());
                                data.put("reportList", new JSONArray());
                                finalJsonObject.put("DATA", data);
                                finalJsonObject.put("NAME", "ui-table");
                                return finalJsonObject;
                            }
                            // The map is keyed by server id string, with the server name as value.
                            // Each pair becomes one picker entry, with SERVER_VALUE the id and
                            // CLIENT_VALUE the name.
                            JSONObject serverIds = new JSONObject(dataModel.get("objectIdNameMap").toString());
                            Iterator<?> keysItr = serverIds.keys();
                            JSONArray servers = new JSONArray();
                            while (keysItr.hasNext()) {
                                String key = (String) keysItr.next();
                                JSONObject server = new JSONObject();
                                server.put("SERVER_VALUE", key);
                                server.put("CLIENT_VALUE", serverIds.get(key));
                                servers.put(server);
                            }
                            ArrayList reportList = (ArrayList) retVal.get(0);
                            ArrayList columnList = (ArrayList) retVal.get(1);
                            JSONArray reporListJsonArray = new JSONArray();
                            JSONArray columnListJsonArray = new JSONArray();
                            for (int j = 0; j < columnList.size(); j++) {
                                ArrayList subList = (ArrayList) columnList.get(j);
                                for (int i = 0; i < subList.size(); i++) {
                                    columnListJsonArray.put(subList.get(i));
                                }
                            }
                            // Every replication cell links to the report with this monitor name.
                            // Results starting with '*failed*', in any case, are replaced by the
                            // localized failed text with a red icon, and 'passed' by the localized
                            // running text with a green icon. Check names and uptime percentages
                            // pass through unchanged.
                            for (Object object : reportList) {
                                ArrayList row = (ArrayList) object;
                                String value = "-";
                                Boolean showTip = false;
                                JSONArray rowJsonArray = new JSONArray();
                                for (Object rowValue : row) {
                                    JSONObject cellValue = new JSONObject();
                                    value = rowValue.toString();
                                    String monitorName="DAG Replication Health";
                                    cellValue.put("value",value);
                                    cellValue.put("reportLink", reportLink + "&monitorName="+monitorName);
                                    if(value.toLowerCase().startsWith("*failed*")) {
                                        String toolTip = "";
                                        if(value.contains(";")) {
                                            String[] valueParts = value.toString().split(";", 2);
                                            if(!valueParts[1].startsWith("-") && !valueParts[1].equalsIgnoreCase("Not Applicable")) {
                                                toolTip = valueParts[1] + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
                                            } else if(valueParts[1].equalsIgnoreCase("Not Applicable")) {
                                                toolTip = resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver_diagnosticlogging_not_applicable");
                                            } else {
                                                toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical" ) + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
                                            }
                                        } else {
                                            toolTip = resourceBundle.getString("erp.monitoring.dashboard.tooltip.critical") + " " + resourceBundle.getString("erp.monitoring.dashboard.tooltip.click_know_more");
                                        }

                                        value = resourceBundle.getString("erp.monitoring.dashboard.result.failed");
                                        cellValue.put("value", value);
                                        cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-close-red erp-ml-m3");
                                    }
                                    else if (rowValue.toString().equalsIgnoreCase("passed")) {
                                        value = resourceBundle.getString("erp.monitoring.dashboard.result.running");
                                        cellValue.put("value", value);
                                        cellValue.put("i_tag_left_class","erp-inline-icon icn-circle-tick-green erp-ml-m3");
                                    }
                                    rowJsonArray.put(cellValue);
                                }
                                reporListJsonArray.put(rowJsonArray);
                            }
                                JSONObject data = new JSONObject();
                                data.put("columnList", columnListJsonArray);
                                data.put("reportList", reporListJsonArray);

                                // SELECTED_SERVER echoes the id the builder chose, and ID is a
                                // fresh random integer on each call.
                                data.put("SERVERS", servers);
                                data.put("SELECTED_SERVER", dataModel.get("objectId"));
                                data.put("SHOW_SERVER", true);
                                data.put("ID",RandomNumberGenerator.GetRandomInteger());
                                finalJsonObject.put("DATA",data);
                                finalJsonObject.put("NAME","ui-table");

                        }
            // Multi-header summary for the per-object components, with two header rows: the first
            // holds the group title with SPAN_LIMIT set to span, and the second holds the column
            // names. Each header list is converted by parsing its ArrayList toString text as a
            // JSON array. HEIGHT is read with get here, so it must be present.
            if (componentName.equals("dagDBObj") || componentName.equals("dagServerObj") || componentName.equals("serverDagObj") || componentName.equals("serverMbxObj")) {
                ArrayList reportList = (ArrayList) retVal.get(0);
                ArrayList columnList = (ArrayList) retVal.get(1);
                JSONArray reporListJsonArray = new JSONArray();
                JSONArray columnListJsonArray = new JSONArray();
                JSONObject headerRow = new JSONObject();
                headerRow.put("LIST", new JSONArray(columnList.get(0).toString()));
                headerRow.put("SPAN_LIMIT",span);
                columnListJsonArray.put(headerRow);
                headerRow = new JSONObject();
                headerRow.put("LIST", new JSONArray(columnList.get(1).toString()));
                columnListJsonArray.put(headerRow);
                // Each report row is treated as a list of inner lists. The values of all inner
                // lists, after the skip below, are flattened in order into one JSON row.
                for (Object object : reportList) {
                    ArrayList row = (ArrayList) object;
                    JSONArray rowJsonArray = new JSONArray();
                    for (Object innerObject : row) {
                        ArrayList innerArray = (ArrayList) innerObject;
                        int i=0;
                        // the first value of each inner row is not shown
                        for (Object rowValue : innerArray) {
                            if(i == 0){
                                i++;
                                continue;
                            }
                            JSONObject cellValue = new JSONObject();
                            String value = rowValue.toString();
                            cellValue.put("VALUE", value);
                            rowJsonArray.put(cellValue);
                            i++;
                        }
                    }
                    reporListJsonArray.put(rowJsonArray);
                }
                JSONObject data = new JSONObject();
                data.put("COLUMN_LIST", columnListJsonArray);
                data.put("REPORT_LIST", reporListJsonArray);
                data.put("COMPONENT_TYPE", "multiHeaderSummary");
                data.put("HEIGHT", dataModel.get("HEIGHT"));
                finalJsonObject.put("DATA", data);
                finalJsonObject.put("NAME", "dashboard-component");

            }else if (componentName.equals("dagAlertsObj")){
                ArrayList reportList = (ArrayList) retVal.get(0);
                    ArrayList columnList = (ArrayList) retVal.get(1);
                    JSONArray reporListJsonArray = new JSONArray();
                    JSONArray columnListJsonArray = new JSONArray();                    
                    for (int j = 0; j < columnList.size(); j++) {
                        ArrayList subList = (ArrayList) columnList.get(j);
                        for (int i = 0; i<subList.size();i++){
                            columnListJsonArray.put(subList.get(i));
                        }
                    }
                    for (Object object : reportList) {
                        ArrayList row = (ArrayList) object;
                        Boolean showTip = false;
                        JSONArray rowJsonArray = new JSONArray();
                        for (Object rowValue : row) {
                            JSONObject cellValue = new JSONObject();
                            String value = rowValue.toString();
                            cellValue.put("value", value);
                            if (value.contains("Critical")) {
                                cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.critical"));
                                cellValue.put("i_tag_left_class", "icn-severity critical-circle");
                            } else if (value.contains("Trouble")) {
                                cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.trouble"));
                                cellValue.put("i_tag_left_class", "icn-severity trouble-circle");
                            } else if (value.contains("Attention")) {
                                cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.attention"));
                                cellValue.put("i_tag_left_class", "icn-severity attention-circle");
                            }
                            if (value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
                                value = value.substring(0, 70) + "...";
                                cellValue.put("value", value);
                                String escapedString = CommonUtil.htmlEscape(rowValue.toString());
                                cellValue.put("tooltip", escapedString);
                            }
                            rowJsonArray.put(cellValue);
                        }
                        reporListJsonArray.put(rowJsonArray);
                    }
                    JSONObject data = new JSONObject();
                    data.put("columnList",columnListJsonArray);
                    data.put("reportList",reporListJsonArray);
                    finalJsonObject.put("DATA",data);
                    finalJsonObject.put("NAME","ui-table");
            }
        } catch (Exception e) {
            // Missing dataModel keys, missing resource keys and failed casts all end here and
            // leave the partly built finalJsonObject as the result.
            e.printStackTrace();
        }

        return finalJsonObject;
    }

}
