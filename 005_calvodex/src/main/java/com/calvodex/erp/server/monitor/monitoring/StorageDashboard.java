/*
 * Builds storage dashboard data for one organization. For "sizeAlerts" it limits alert rows by
 * object id and by the FROM/TO timestamps in the data model, then hands them to DashboardUtil. For
 * "storageDashboard", getStorageSummary picks one server and reads that server's drive rows. For
 * each drive it calls fillVolumeDetails twice, once for mailbox stores and once for public folder
 * stores. fillVolumeDetails keeps the stores whose database path starts with the drive letter and
 * asks getVolumeData for each store's latest size. Errors are printed and whatever was gathered so
 * far is returned.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class StorageDashboard implements MonitoringDashboard {

    /**
     * Any other component name returns an empty list. So does any exception, such as a null
     * componentName or a data model without FROM or TO, because the lookups run inside the try.
     */
    @Override
    public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        try {
            if (componentName.equals("sizeAlerts")) {
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), 0L, 0);
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
                crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
                retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5, true);
            } else if (componentName.equals("storageDashboard")) {
                retVal = getStorageSummary(orgId, dataModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Description:
     * 	This method is used to fetch the information about storage summary
     * Parameters:
     * 	orgId - organization id
     * 	dataModel - dashboard data model, filled with the server filter details
     * Output:
     *  Returns a list holding the volume details per drive and the column names
     *
     * @param orgId
     * @param dataModel
     * @return
     */
    private ArrayList getStorageSummary(Long orgId, JSONObject dataModel) {
        ArrayList retVal = new ArrayList();
        SelectQuery sq = null;
        try {
            DataObject driveDao = null;
            DataObject serverDao = null;
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList<Long> serverIds = new ArrayList<>();

            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.audit.AUDRuleVariables.variable_display_name.Object_Name"));
            columnList.add(rb.getString("erp.report.common.graph_axis_text_size_GB"));

            Long serverId = 0L;
            HashMap<String, String> serverIdNameMap = new HashMap<>();
            serverIds = (ArrayList) OrgSettingsUtil.getServerIds("NOT_APPLICABLE", orgId);
            // All servers of the organization are loaded in one query, and each id is then looked
            // up in memory. Ids with no Servers row get no entry in the name map.
            serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
            Iterator<Long> iter = serverIds.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, 0);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                }
            }
            // An absent or empty objectId falls back to the first configured server. If the
            // organization has no servers, get(0) throws, and the caught exception leaves the
            // result empty.
            String serverIdStr = (dataModel.has("objectId")) ? (String) dataModel.get("objectId") : null;
            String serverName = "";
            if (serverIdStr != null && !serverIdStr.equals("")) {
                serverId = Long.parseLong(serverIdStr);
            } else {
                serverId = serverIds.get(0);
            }
            serverName = serverIdNameMap.get(serverId.toString());
            Hashtable volumeInfo = new Hashtable();
            // If no table name comes back, the drive loop is skipped and volumeInfo stays empty,
            // but the data model is still filled for the filter.
            String monitorTable = DashboardUtil.getOriginalTable("DriveVolumeMonitor", orgId);
            if (!monitorTable.isEmpty()) {
                sq = new SelectQueryImpl(Table.getTable(monitorTable));
                sq.addSelectColumn(Column.getColumn(monitorTable, "*"));
                // The whole monitor table is loaded, and the next line filters it in memory by
                // server name.
                driveDao = CommonUtil.getPersistence().get(sq);
                // drives are matched by server name
                Iterator it = driveDao.getRows(monitorTable, new Criteria(new Column(monitorTable, "SERVER_NAME"), serverName, 0));
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String name = (String) r.get("DRIVE_LETTER");
                    Long freeSpace = (Long) r.get("FREE_SPACE");
                    // Integer division truncates to whole gigabytes. For example, 1,610,612,736
                    // bytes (1.5 GB) becomes 1, and anything under 1 GB becomes 0.
                    freeSpace = freeSpace / (1024 * 1024 * 1024);
                    Long totVol = (Long) r.get("TOTAL_VOLUME");
                    totVol = totVol / (1024 * 1024 * 1024);
                    Hashtable driveInfo = new Hashtable();
                    driveInfo.put("FREE_SPACE", freeSpace + "GB");
                    driveInfo.put("TOTAL_SPACE", totVol + "GB");
                    // The status is computed from the truncated GB values, not from raw bytes.
                    Hashtable driveStatus = DashboardUtil.getDriveStatus(totVol, freeSpace);
                    driveInfo.putAll(driveStatus);
                    // Reusing monitorTable here does not disturb the drive loop, because the drive
                    // rows were already fetched into driveDao.
                    monitorTable = DashboardUtil.getOriginalTable("MbxDatabaseSizeMonitor", orgId);
                    String colNames[] = {"PRIVATE_STORE_ID", "UPDATED_EDB_PATH", "PRIVATE_STORE_NAME"};
                    // The full DRIVE_LETTER value is compared with the first two characters of
                    // each database path, so a drive stored as "D:" matches a path like "D:\...".
                    Hashtable storeDetails = fillVolumeDetails("PrivateStores", monitorTable, colNames, serverId, name, "Mailbox Database");
                    driveInfo.putAll(storeDetails);
                    monitorTable = DashboardUtil.getOriginalTable("PFDatabaseSizeMonitor", orgId);
                    String pfColNames[] = {"PUBLIC_STORE_ID", "UPDATED_EDB_PATH", "PUBLIC_STORE_NAME"};
                    Hashtable pfStoreDetails = fillVolumeDetails("PublicStores", monitorTable, pfColNames, serverId, name, "Public Folder Database");
                    driveInfo.putAll(pfStoreDetails);
                    // Drives that hold neither a mailbox database nor a public folder database are
                    // left out of the result.
                    if (pfStoreDetails.isEmpty() && storeDetails.isEmpty()) {
                        continue;
                    }
                    // Only the first character becomes the key, for example "D:" becomes "D". Two
                    // drive rows that start with the same letter overwrite each other.
                    name = name.substring(0, 1);
                    volumeInfo.put(name, driveInfo);
                }
            }
            // These entries drive the server selector on the dashboard. They record the server
            // that was actually shown, including the fallback choice.
            dataModel.put("selectComponentName", rb.getString("erp.monitoring.dashboard.popup.server_name"));
            dataModel.put("hasObjectFilter", true);
            dataModel.put("objectIdNameMap", serverIdNameMap);
            dataModel.put("objectName", serverName);
            dataModel.put("objectId", serverId);
            retVal.add(volumeInfo);
            retVal.add(columnList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns a map from "storeName (objectType)" to a size string in GB, merged across all
     * non-deleted stores of the server that sit on the given drive. colNames[0] must be the store
     * id and colNames[2] the store name, while the path is always read from UPDATED_EDB_PATH.
     */
    private Hashtable fillVolumeDetails(String tableName, String monitorTable, String[] colNames, Long serverId, String name, String objectType) {
        Hashtable volumeInfo = new Hashtable();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SERVER_ID"), serverId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), false, 0));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList(tableName, colNames));
            DataObject storeDO = (DataObject) CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = storeDO.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long priStoreId = (Long) row.get(colNames[0]);
                String edbPath = (String) row.get("UPDATED_EDB_PATH");
                String priStoreName = (String) row.get(colNames[2]);
                // The first two characters of the path, such as "D:" from "D:\Db\x.edb", are
                // compared case-insensitively with the drive letter. A null or one-character path
                // is skipped.
                if (edbPath == null || edbPath.length() < 2) {
                    continue;
                }
                String driveLtr = edbPath.substring(0, 2);
                if (driveLtr.equalsIgnoreCase(name)) {
                    String whereClause = "DATABASE_ID";
                    // In the public folder monitor table the store id column is PF_DATABASE_ID.
                    // Every other store table uses DATABASE_ID.
                    if (tableName.equalsIgnoreCase("PUBLICSTORES")) {
                        whereClause = "PF_DATABASE_ID";
                    }
                    // If no monitor table name was found, the store is matched but no size is
                    // added for it.
                    if (!monitorTable.isEmpty()) {
                        Hashtable retVal = getVolumeData(monitorTable, whereClause, priStoreId, objectType, priStoreName);
                        if (!retVal.isEmpty()) {
                            volumeInfo.putAll(retVal);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return volumeInfo;
    }

    /**
     * Selects the rows at the latest TIME_GENERATED for the given id. The id is a Long, so it is
     * written into the SQL as a plain number. Several rows at that time all write the same key,
     * and the last one read wins.
     */
    private Hashtable getVolumeData(String monitorTable, String whereClause, Long whereClauseValue, String objectType, String objectName) {
        Hashtable retVal = new Hashtable();
        String query = "SELECT * FROM " + monitorTable + " WHERE TIME_GENERATED = (SELECT MAX(TIME_GENERATED) FROM " + monitorTable + " WHERE " + whereClause + " = " + whereClauseValue + ") AND " + whereClause + "=" + whereClauseValue;
        ResultSet rs = null;
        Statement stmt = null;
        Connection conn = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = QueryUtil.executeQuery("result:", stmt, query);
            while (rs.next()) {
                Hashtable eachRetVal = new Hashtable();
                // JDBC getLong returns 0 for SQL NULL, and a stored -1 is also shown as 0.
                Long size = rs.getLong("SIZE");
                if (size == -1) {
                    size = 0l;
                }
                DecimalFormat f = new DecimalFormat("#0.00");
                // Float division keeps two decimals. For example, 5,368,709,120 bytes formats as
                // "5.00" and 536,870,912 bytes formats as "0.50".
                String formattedValue = f.format((float) size / (1024 * 1024 * 1024));
                retVal.put(objectName + " (" + objectType + ")", formattedValue);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The result set, statement and connection are closed whether or not the query failed.
            DBUtil.safeClose(rs, stmt, conn);
        }
        return retVal;
    }
}
