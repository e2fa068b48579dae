/*
 * Runs one storage-monitor command by executing its command text as an SQL query and turning each
 * non-deleted row into a size or volume record for the command's callback handler. The category id
 * picks which result columns hold the object name, id and sizes, and which flag decides whether a
 * row is kept: ADMIN_ENABLED for volumes, MANAGED for mailboxes. Kept values are also gathered
 * into parallel lists. If any row was kept, those lists go in one summary event per enabled
 * monitor to AlertProfileManager. Status is reported to the command as Running, then as an empty
 * map after the rows, then as 415 when nothing was kept or 515 on any exception.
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

/**
 * This class runs the storage query of a command and passes the collected sizes
 * to the callback handler and the enabled monitors.
 *
 */

public class StorageMonitorCollector implements Runnable {

	private PowerShellCommand psCmd = null;

	private int count = 0;
	/**
	 * Gathering type label for log and alert calls; the start message uses the same literal.
	 */
	private String gatheringType = "monitor";

	public StorageMonitorCollector(PowerShellCommand psCmd) {
		super();
		this.psCmd = psCmd;
	}

	/**
	 * checks the Audit License
	 *
	 * @return the boolean value true/false
	 */
	public boolean canRunTask() throws Exception {
		// Only the audit licence gates the work; without it, run does nothing beyond logging.
		if (!LicenseUtil.isAuditEnabledLicense()) {
			EmpUtil.logging(Level.INFO, "StorageMonitorCollector.run license not available...", gatheringType);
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
			EmpUtil.logging(Level.INFO, "StorageMonitorCollector.run starts...", "monitor");
			// The connection is opened before the licence check, so it is acquired and then closed
			// by the finally block even when the task does not run.
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			Long catId = psCmd.getCategoryId();
			String objType = "";
			// Slots hold the display name, the id, and one or two size columns; mailbox size fills
			// only three, leaving the fourth null.
			String[] columns = new String[4];

			// Category ids are resolved on every run from their message keys, then compared with
			// the command's category through equals.
			Long mbxsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");
			Long mbxDbsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size");
			Long pfDbsizeCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size");
			Long serverVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume");
			Long driveVolCatId = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume");

			if(catId.equals(mbxsizeCatId)) {

				columns[0] = "MAILBOX_ALIAS_NAME";
				columns[1] = "MAILBOX_ID";
				columns[2] = "SIZE";
				objType = "Mailbox";
			}else if(catId.equals(mbxDbsizeCatId)) {

				columns[0] = "PRIVATE_STORE_NAME";
				columns[1] = "PRIVATE_STORE_ID";
				columns[2] = "EDB_SIZE";
				columns[3] = "STM_SIZE";
				objType = "TargetDatabase";
			}
			else if(catId.equals(pfDbsizeCatId)) {

				columns[0] = "PUBLIC_STORE_NAME";
				columns[1] = "PUBLIC_STORE_ID";
				columns[2] = "EDB_SIZE";
				columns[3] = "STM_SIZE";
				objType = "TargetPFDatabase";
			}
			else if(catId.equals(serverVolCatId)) {

				columns[0] = "SERVER_NAME";
				columns[1] = "SERVER_ID";
				columns[2] = "TOTAL_VOLUME_SIZE";
				columns[3] = "FREE_SPACE";
				objType = "Server";
			}
			else if(catId.equals(driveVolCatId)) {

				// Drive rows are keyed by drive letter, so columns[1] holds the letter; SERVER_ID
				// is read separately below.
				columns[0] = "SERVER_NAME";
				columns[1] = "DRIVE_LETTER";
				columns[2] = "TOTAL_VOLUME_SIZE";
				columns[3] = "FREE_SPACE";
				objType = "Server";
			}
			// Parallel lists: each kept row adds one entry to objNames and one to totalVols and
			// freeSpaces (volume categories) or to sizes (the others), so index i names the same
			// object across them.
			ArrayList<String> objNames = new ArrayList<String>();
			ArrayList<String> serverNames = new ArrayList<String>();
			ArrayList<Long> sizes = new ArrayList<Long>();
			ArrayList<Long> totalVols = new ArrayList<Long>();
			ArrayList<Long> freeSpaces = new ArrayList<Long>();			

			if(canRunTask()) {
				HashMap<String, Object> runStatus = new HashMap<>();
				runStatus.put("STATUS", "Running");
				runStatus.put("ERROR_CODE", "0");
				psCmd.updateStatus(runStatus);
				String query = psCmd.getcommandLet();
				rs = stmt.executeQuery(query);
				while (rs.next()) {
					boolean isDeleted = rs.getBoolean("DELETED");
					if(!isDeleted) {					
						Hashtable ht = new Hashtable();
						// Rows of categories without a flag column are always kept.
						boolean isManaged = true;
						if(catId.equals(serverVolCatId)) {
							isManaged = rs.getBoolean("ADMIN_ENABLED");
							if(isManaged) {
								ht.put("TotalVolume", rs.getLong(columns[2]));
								totalVols.add(rs.getLong(columns[2]));//total
								ht.put("FreeSpace", rs.getLong(columns[3]));
								freeSpaces.add(rs.getLong(columns[3]));//free.
							}
						}
						else if(catId.equals(driveVolCatId)) {
							isManaged = rs.getBoolean("ADMIN_ENABLED");
							if(isManaged) {
								totalVols.add(rs.getLong(columns[2]));//total
								freeSpaces.add(rs.getLong(columns[3]));//free.
								ht.put("TotalVolume", rs.getLong(columns[2]));
								ht.put("FreeSpace", rs.getLong(columns[3]));
								serverNames.add(rs.getString("SERVER_ID"));
							}
						}
						else if(catId.equals(mbxsizeCatId)) {
							isManaged = rs.getBoolean("MANAGED");
							if(isManaged) {
								ht.put("Size", rs.getLong(columns[2]));
								sizes.add(rs.getLong(columns[2]));
							}
						}
						else {
							// Database categories, and any category not matched above, add the two
							// store sizes: EDB_SIZE 500 and STM_SIZE 20 give Size 520. A NULL
							// column reads as 0.
							Long val = rs.getLong(columns[2]) + rs.getLong(columns[3]);
							ht.put("Size", val);
							sizes.add(val);
						}
						if(isManaged) {
							ht.put("OBJECT_NAME", rs.getString(columns[0]));
							// objNames collects the id column, while OBJECT_NAME in the record
							// takes the name column; for drives that id is the drive letter.
							objNames.add(rs.getString(columns[1]));
							if(!catId.equals(driveVolCatId)) {
								// Non-drive rows take their id from the category's id column and
								// their time from DATE; drive rows use SERVER_ID and TIMESTAMP and
								// add the drive letter and name.
								ht.put("TIME_GENERATED", rs.getString("DATE"));
								ht.put("OBJECT_ID", rs.getLong(columns[1]));
							}
							else {
								ht.put("TIME_GENERATED", rs.getString("TIMESTAMP"));
								ht.put("OBJECT_ID", rs.getLong("SERVER_ID"));
								ht.put("DRIVE_LETTER", rs.getString(columns[1]));
								ht.put("DRIVE_NAME", rs.getString("DRIVE_NAME"));
							}
							ht.put("MONITOR_LIST", psCmd.getMonitorList());
							ht.put("EVENT_ID", 1000);
							ht.put("CategoryId", catId);
							ht.put("ORG_ID", psCmd.getOrgId());
							PowerShellCallbackHandler pwrshellHandler = psCmd.getCallBackListener();
							pwrshellHandler.update(ht);
						}
					}
				}

				// The status map is still empty here, so this reports an empty status before the
				// outcome is known.
				psCmd.updateStatus(status);
				// An empty objNames means no row survived the DELETED and managed filters.
				if(!objNames.isEmpty()) {
					ArrayList monitorIdsList = psCmd.getMonitorList();
					HashMap monitorList = MonitoringManager.getInstance().getMonitors();
					Iterator itr = monitorIdsList.iterator();
					while(itr.hasNext()) {
						Long monId = (Long) itr.next();
						Hashtable eventTable = new Hashtable();
						// monitorList is keyed by monitor id; every enabled monitor gets its own
						// event table that refers to the same list objects.
						NewMonitor elm = (NewMonitor) monitorList.get(monId);
						boolean isEnabled = elm.getIsEnabled();
						if(isEnabled) {
							eventTable.put("TIME_GENERATED", new Date().getTime());
							eventTable.put("EVENT_ID", 1000);
							eventTable.put("OBJECT_ALERT_NAME", objNames);
							// The total-volume list is sent under the UsedSpace key; the event
							// names its objects through these lists, and OBJECT_ALERT_ID is fixed
							// at 0.
							eventTable.put("UsedSpace", totalVols);
							eventTable.put("FreeSpace", freeSpaces);
							eventTable.put("Size", sizes);
							eventTable.put("OBJECT_ALERT_ID", 0l);
							eventTable.put("OBJECT_ALERT_TYPE", objType);
							if(!serverNames.isEmpty()) {
								eventTable.put("SERVER_NAMES", serverNames);
							}
							// GENERATED_TIME is a GMT text stamp, while TIME_GENERATED above holds
							// epoch milliseconds.
							SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							datetimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
							eventTable.put("GENERATED_TIME", datetimeFormat.format(new Date()));
							eventTable.put("EVENT_ID", 1000);
							eventTable.put("CategoryId", catId);
							eventTable.put("ORG_ID", psCmd.getOrgId());
							eventTable.put("TableName",elm.getTableName());
							eventTable.put("ReportId", elm.getReportId());
							AlertProfileManager alm = AlertProfileManager.getInstance(gatheringType);
							alm.update(eventTable);
						}
					}
				}
				else {
					// 415 marks a run that completed but kept no rows.
					status.put("ERROR_CODE", "415");
					status.put("STATUS", "NO DATA AVAILABLE");
					psCmd.updateStatus(status);
				}
			}

			EmpUtil.logging(Level.INFO, "StorageMonitorCollector.run ends...", gatheringType);
		} catch (Exception ex) {
			// Any failure, including SQL, category lookup or callback errors, ends the run with
			// 515; records already passed to the handler stay passed.
			status.put("ERROR_CODE", "515");
			status.put("STATUS", "Some Exception");
			psCmd.updateStatus(status);
			ex.printStackTrace();
		}finally {
			// Closes whatever was opened, whether or not the query ran.
			DBUtil.safeClose(rs, stmt, conn);
		}
	}
}
