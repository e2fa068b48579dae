/*
 * Runs a database query taken from a PowerShell command and turns each live, managed row into a
 * storage event for the command's callback. It then sends one aggregated event per enabled monitor
 * to the alert profile manager. The command's category id chooses which result columns are read
 * and which object type the alert carries. The command's status moves from Running to an
 * empty-status update, followed by code 415 when no rows qualify, or to code 515 on any exception.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SimpleTimeZone;
import java.util.logging.Level;

public class StorageMonitorCollector implements Runnable {

    /**
     * Source of the query, category id, monitor ids, org id, callback and status sink; every step
     * of run reads from this one command.
     */
    private PowerShellCommand psCmd = null;

    private int count = 0;

    public StorageMonitorCollector(PowerShellCommand psCmd) {
        this.psCmd = psCmd;
    }

    /**
     * Gates the whole collection on the audit license; when it returns false, run skips the query
     * and sets no status, but still logs its end and closes the connection.
     */
    public boolean canRunTask() throws Exception {
        if (!LicenseUtil.isAuditEnabledLicense()) {
            EmpUtil.log(Level.INFO, "StorageMonitorCollector.run license not available...");
            return false;
        }
        return true;
    }

    @Override
    public void run() {
		HashMap<String, Object> status = new HashMap<String, Object>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            EmpUtil.log(Level.INFO, "StorageMonitorCollector.run starts...");
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            Long catId = psCmd.getCategoryId();

            String objType = "";
            // Slot 0 is the display name, slot 1 the id or drive letter, and slots 2 and 3 are the
            // size figures; mailbox size fills only three slots, so slot 3 stays null there.
            String[] columns = new String[4];
            Long mbxsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
            Long mbxDbsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
            Long pfDbsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size");
            Long serverVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume");
            Long driveVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume");
            // Category ids are looked up by key on every run and compared with equals, so the
            // first matching branch fixes the columns and the alert type.
            if (catId.equals(mbxsizeCatId)) {
                columns[0] = "MAILBOX_ALIAS_NAME";
                columns[1] = "MAILBOX_ID";
                columns[2] = "SIZE";
                objType = "Mailbox";
            } else if (catId.equals(mbxDbsizeCatId)) {
                columns[0] = "PRIVATE_STORE_NAME";
                columns[1] = "PRIVATE_STORE_ID";
                columns[2] = "EDB_SIZE";
                columns[3] = "STM_SIZE";
                objType = "TargetDatabase";
            } else if (catId.equals(pfDbsizeCatId)) {
                columns[0] = "PUBLIC_STORE_NAME";
                columns[1] = "PUBLIC_STORE_ID";
                columns[2] = "EDB_SIZE";
                columns[3] = "STM_SIZE";
                objType = "TargetPFDatabase";
            } else if (catId.equals(serverVolCatId)) {
                columns[0] = "SERVER_NAME";
                columns[1] = "SERVER_ID";
                columns[2] = "TOTAL_VOLUME_SIZE";
                columns[3] = "FREE_SPACE";
                objType = "Server";
            } else if (catId.equals(driveVolCatId)) {
                columns[0] = "SERVER_NAME";
                columns[1] = "DRIVE_LETTER";
                columns[2] = "TOTAL_VOLUME_SIZE";
                columns[3] = "FREE_SPACE";
                objType = "Server";
            }


            String query ;
            ArrayList<String> objNames = new ArrayList<String>();
            ArrayList<String> serverNames = new ArrayList<String>();
            ArrayList<Long> sizes = new ArrayList<Long>();
            ArrayList<Long> totalVols = new ArrayList<Long>();
            ArrayList<Long> freeSpaces = new ArrayList<Long>();
            if (canRunTask()) {
				HashMap<String, Object> runStatus = new HashMap<String, Object>();
				runStatus.put("STATUS","Running");
				runStatus.put("ERROR_CODE","0");
				psCmd.updateStatus(runStatus);
                String query1 = psCmd.getcommandLet();
				query = query1;
				rs = stmt.executeQuery(query);
				while (rs.next()) {
					// Deleted rows are dropped before any flag is read, so they reach neither the
					// callback nor the aggregated lists.
					boolean isDeleted = rs.getBoolean("DELETED");
					if (!isDeleted) {
						// Defaults to true because the database-size categories have no managed
						// flag and always pass.
						boolean isManaged = true;
						Hashtable ht = new Hashtable();
						if (catId.equals(serverVolCatId)) {
							isManaged = rs.getBoolean("ADMIN_ENABLED");
							if (isManaged) {
								ht.put("TotalVolume",(rs.getLong(columns[2])));
								totalVols.add(rs.getLong(columns[2]));
								ht.put("FreeSpace",(rs.getLong(columns[3])));
								freeSpaces.add(rs.getLong(columns[3]));
							}
						} else if (catId.equals(driveVolCatId)) {
							isManaged = rs.getBoolean("ADMIN_ENABLED");
							if (isManaged) {
								totalVols.add(rs.getLong(columns[2]));
								freeSpaces.add(rs.getLong(columns[3]));
								ht.put("TotalVolume",(rs.getLong(columns[2])));
								ht.put("FreeSpace",(rs.getLong(columns[3])));
								serverNames.add(rs.getString("SERVER_ID"));
							}
						} else if (catId.equals(mbxsizeCatId)) {
							isManaged = rs.getBoolean("MANAGED");
							if (isManaged) {
								ht.put("Size",(rs.getLong(columns[2])));
								sizes.add(rs.getLong(columns[2]));
							}
						} else {
							// database size is the sum of the EDB and STM file sizes
							Long val = rs.getLong(columns[2]) + rs.getLong(columns[3]);
							// For example, an EDB_SIZE of 700 and an STM_SIZE of 300 give a
							// reported Size of 1000.
							ht.put("Size",val);
							sizes.add(val);
						}
						if (isManaged) {
							ht.put("OBJECT_NAME",(rs.getString(columns[0])));
							// Adds the id column, not the name, so the lists stay parallel by row
							// order; only the lists that belong to the current category grow
							// alongside this one.
							objNames.add(rs.getString(columns[1]));
							if (!catId.equals(driveVolCatId)) {
								ht.put("TIME_GENERATED",rs.getString("DATE"));
								ht.put("OBJECT_ID",rs.getLong(columns[1]));
							} else {
								// Drive rows use TIMESTAMP and the numeric SERVER_ID as object id,
								// and keep the drive letter and drive name as separate keys.
								ht.put("TIME_GENERATED",rs.getString("TIMESTAMP"));
								ht.put("OBJECT_ID",rs.getLong("SERVER_ID"));
								ht.put("DRIVE_LETTER",rs.getString(columns[1]));
								ht.put("DRIVE_NAME",rs.getString("DRIVE_NAME"));
							}
							// Each qualifying row is pushed to the callback at once, before any
							// monitor-level event is built.
							ht.put("MONITOR_LIST",psCmd.getMonitorList());
							ht.put("EVENT_ID",1000);
							ht.put("CategoryId",catId);
							ht.put("ORG_ID",psCmd.getOrgId());
							PowerShellCallbackHandler pwrshellHandler = psCmd.getCallBackListener();
							pwrshellHandler .update(ht);
						}
					}
				}
				// Sends the still-empty status map after the loop; the no-data branch below
				// follows it with a second update.
				psCmd.updateStatus(status);
				// No data means no row survived the deleted and managed checks, even if the query
				// returned rows.
				if (!objNames.isEmpty()) {
					ArrayList monitorIdsList = psCmd.getMonitorList();
					HashMap monitorList = MonitoringManager.getInstance().getMonitors();
					Iterator itr = monitorIdsList.iterator();
					while ( itr.hasNext() ) {
						Long monId = (Long)itr.next();
						Hashtable eventTable = new Hashtable();
						// Resolves each monitor id against the global monitor map; only enabled
						// monitors get an event.
						NewMonitor elm = (NewMonitor) monitorList.get(monId);
						boolean isEnabled= elm.getIsEnabled();
						if (isEnabled)
						{
							eventTable.put("TIME_GENERATED",(new Date()).getTime());
							eventTable.put("EVENT_ID",1000);
							eventTable.put("OBJECT_ALERT_NAME",(objNames));
							// The UsedSpace key carries the total-volume list, so receivers see
							// total sizes under that name.
							eventTable.put("UsedSpace",(totalVols));
							eventTable.put("FreeSpace",(freeSpaces));
							eventTable.put("Size",(sizes));
							eventTable.put("OBJECT_ALERT_ID",0L);
							eventTable.put("OBJECT_ALERT_TYPE",objType);
							if (!serverNames.isEmpty()) {
                                eventTable.put("SERVER_NAMES",(serverNames));
                            }
							// A fresh formatter is built for each monitor, fixed at zero offset,
							// so GENERATED_TIME is a UTC text stamp, while TIME_GENERATED above
							// holds epoch milliseconds.
							SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
							eventTable.put("GENERATED_TIME",(datetimeFormat.format(new Date())));
							eventTable.put("EVENT_ID",1000);
							eventTable.put("CategoryId",catId);
							eventTable.put("ORG_ID",psCmd.getOrgId());
							eventTable.put("TableName",(elm.getTableName()));
							eventTable.put("ReportId",elm.getReportId());
							AlertProfileManager alm = AlertProfileManager.getInstance();
							alm.update(eventTable);
						}
					}
				} else {
					status.put("ERROR_CODE","415");
					status.put("STATUS","NO DATA AVAILABLE");
					psCmd.updateStatus(status);
                }
            }
            EmpUtil.log(Level.INFO, "StorageMonitorCollector.run ends...");
        } catch (Exception ex) {
			// Any failure, including the license check or the query, ends here; events already
			// handed to the callback or to alerts are not undone.
			status.put("ERROR_CODE","515");
			status.put("STATUS","Some Exception");
			psCmd.updateStatus(status);
            ex.printStackTrace();
        } finally {
            // Closes the result set, statement and connection on every path, including the
            // license-off path where rs is still null.
            DBUtil.safeClose(rs, stmt, conn);
        }

    }
}
