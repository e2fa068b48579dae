/*
 * Gathers message logs for the organization's data-source servers over the fromDate/toDate window
 * inherited from ReportHandler. It runs at most five MsgLogGatheringTask objects at once. It polls
 * every 100 ms, dropping completed tasks to free slots, and then waits until every task has
 * finished.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.scheduler.MsgLogGatheringTask;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONObject;

public class RealTimeTrafficHandler extends ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try {
			EmpUtil.log(2, "RealTimeTrafficHandler::gatherReportData Starts...");
			ArrayList<Long> serverIDs = getDataSourceServerIDs(orgId);
			ArrayList<MsgLogGatheringTask> gathreingObjects = new ArrayList<MsgLogGatheringTask>();
			int i = 0;
			while (i < serverIDs.size()) {
				EmpUtil.log(2, "RealTimeTrafficHandler::Going to gather data for serverID->" + serverIDs.get(i));

				// Spins until a slot is free. The server index advances only when a task is
				// actually created.
				while (true) {
					if (gathreingObjects.size() < 5) {
						// log gathering can be initiated now
						MsgLogGatheringTask mlgt = new MsgLogGatheringTask(serverIDs.get(i), this.fromDate, this.toDate);
						gathreingObjects.add(mlgt);
						EmpUtil.log(2, "RealTimeTrafficHandler::Gathering initiated for serverID->" + serverIDs.get(i));
						Thread.sleep(100);
						i++;
						break;
					} else {
						Thread.sleep(100);
						for (int j = 0; j < gathreingObjects.size(); j++) {
							if (gathreingObjects.get(j).isCompleted()) {
								// remove from array
								gathreingObjects.remove(j);
								// Stepping j back compensates for the shift after removal, so the
								// element that moved into slot j is still checked.
								j--;
							}
						}
					}
				}
			}

			EmpUtil.log(2, "RealTimeTrafficHandler-> waiting for gathering completion");
			while (gathreingObjects.size() != 0) {
				Thread.sleep(100);
				for (int j = 0; j < gathreingObjects.size(); j++) {
					if (gathreingObjects.get(j).isCompleted()) {
						// remove from array
						gathreingObjects.remove(j);
						j--;
					}
				}
			}
			EmpUtil.log(2, "RealTimeTrafficHandler-> gathering completed for all the servers");
			EmpUtil.log(2, "RealTimeTrafficHandler::gatherReportData Ends...");
		} catch (Exception e) {
			// Restores the interrupt flag before reporting failure, so code above this call can
			// still see the interruption.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject triggerDataListeners(Long  reportId, Long orgId, Long loginId) {
		return null;
	}
	
	public ArrayList<Long> getDataSourceServerIDs(Long orgId) {

		ArrayList<Long> serverIDs = new ArrayList<Long>();

		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {

			con = RelationalAPI.getInstance().getConnection();
			stmt = con.createStatement();

			// Keeps servers whose role is 0 or has bit 32 set. For example, role 33 qualifies
			// because 33 & 32 = 32, while role 1 does not.
			rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Servers.DELETED=" + DBUtil.getDBBooleanValue("false") + " AND Organizations.ORG_ID=" + orgId);
			while (rs.next()) {
				serverIDs.add(rs.getLong(1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(rs, stmt, con);
		}

		return serverIDs;
	}

}
