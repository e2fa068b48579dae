/*
 * Serves the email queue monitoring dashboard by answering one of two component requests: a list
 * of email queue alerts for a time window, or a per-queue summary. The summary path goes from
 * getDashboardData through getEmailQueueSummary to getEmailQueueValues. That last method pairs the
 * latest queue counts from DashboardUtil with average and maximum NO_OF_MESSAGES aggregates,
 * querying the per-organisation monitor table for the Poison, Unreachable and Submission queues in
 * that fixed order. Every method catches its own exceptions, prints them and returns whatever list
 * it had built, so callers never see a failure, only a shorter or empty list.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class EmailQueueDashboard implements MonitoringDashboard{

	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	@Override
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel) {
		// An unrecognised component name, or any exception thrown while building the result,
		// leaves this list empty.
		ArrayList retVal = new ArrayList();
		try {
			if(componentName.equals("emailQueueAlerts")) {
				Long serverId = dataModel.getLong("serverId");
				// Alerts are matched on the profile name, on both the FROM and TO strings of the
				// data model against TIMESTAMP, and, when a server is given, on that server's id;
				// DashboardUtil receives the limit of 10.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"), "Email Queue Alert", 11);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				if (serverId!=null) {
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId, QueryConstants.EQUAL));
				}
				retVal = DashboardUtil.getDashboardAlerts(orgId,crit,10);
			} 
			else if (componentName.equals("emailQueueSummary")) {
				retVal = getEmailQueueSummary(orgId, dataModel);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * The result has two entries: first the list of queue rows from getEmailQueueValues, then the
	 * localised header names. The five headers line up with the five cells of each row (name,
	 * health, average, maximum, last value).
	 */
	public ArrayList getEmailQueueSummary(Long orgId, JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			ArrayList reportList = getEmailQueueValues(orgId, dataModel);
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_health"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_no_of_messages"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_max_messages"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_last_value"));
			retVal.add(columnList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Builds one five-cell row per queue. The last-value cells come from indexes 0, 1 and 2 of the
	 * list returned by getEmailQueueCount, so that list must keep the Poison, Unreachable,
	 * Submission order. One connection is shared by all three aggregate queries and is released,
	 * together with the current DataSet, in the finally block.
	 */
	private ArrayList getEmailQueueValues(Long orgId, JSONObject dataModel) {
		ArrayList emailQueueCount = new ArrayList();
		Connection con = null;
		DataSet ds = null;
		try {
			ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId,dataModel);
			RelationalAPI relapi = RelationalAPI.getInstance();
			con = relapi.getConnection();
			// The table name is resolved per organisation, so the same column names are read from
			// whichever table this returns.
			String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
			Long serverId = dataModel.getLong("serverId");
			Long aveCount  = 0L;
			Long maxCount = 0L;
			ArrayList rowDetails = new ArrayList();
			SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
			Column averageColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average());
			averageColumn.setColumnAlias("AVERAGE_COUNT");
			selQuery.addSelectColumn(averageColumn);
			Column maxColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum());
			maxColumn.setColumnAlias("MAX_COUNT");
			selQuery.addSelectColumn(maxColumn);
			Criteria crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Poison", 12);
			crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
			crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
			crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
			selQuery.setCriteria(crit);
			ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
			aveCount = 0L;
			maxCount = 0L;
			// An aggregate query yields a single row, so the loop keeps that row's values; when no
			// records match, both aggregates come back null and are replaced with 0 further down.
			while(ds.next()) {
				aveCount = (Long)ds.getValue("AVERAGE_COUNT");
				maxCount = (Long)ds.getValue("MAX_COUNT");
			}
			rowDetails.add("Poison");
			// Health rules differ per queue: any Poison message is Critical, any Unreachable
			// message is a Warning, and Submission only warns above 1000. For example, last values
			// [3, -1, 1500] give Critical/3, Healthy/0 and Warning/1500.
			if ((Long) lastValues.get(0) > 0){
				rowDetails.add("Critical");
			} else {
				rowDetails.add("Healthy");
			}
			if (aveCount == null){
				aveCount = 0L;
			}
			if (maxCount == null){
				maxCount = 0L;
			}
			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());
			// A last value of -1 is shown as 0; it also counts as Healthy because it is not above
			// the threshold.
			if ((Long)lastValues.get(0) == -1){
				rowDetails.add(0);
			} else {
				rowDetails.add(lastValues.get(0));
			}
			emailQueueCount.add(rowDetails);
			rowDetails  = new ArrayList();
			if (!emailQueueTable.isEmpty()) {
				selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
				averageColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average());
				averageColumn.setColumnAlias("AVERAGE_COUNT");
				selQuery.addSelectColumn(averageColumn);
				maxColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum());
				maxColumn.setColumnAlias("MAX_COUNT");
				selQuery.addSelectColumn(maxColumn);
				crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Unreachable", 12);
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
				selQuery.setCriteria(crit);
				// The previous DataSet is closed before it is replaced, because only the one held
				// at the end is closed in the finally block.
				ds.close();
				ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
				// The counts are reset only inside this branch. If the table name is empty, the
				// row below reuses the aggregates left over from the previous queue.
				aveCount = 0L;
				maxCount = 0L;
				while(ds.next()) {
					aveCount = (Long)ds.getValue("AVERAGE_COUNT");
					maxCount = (Long)ds.getValue("MAX_COUNT");
				}
			}
			rowDetails.add("Unreachable");
			if ((Long) lastValues.get(1) > 0){
				rowDetails.add("Warning");
			} else {
				rowDetails.add("Healthy");
			}
			if (aveCount == null){
				aveCount = 0L;
			}
			if (maxCount == null){
				maxCount = 0L;
			}
			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());
			if ((Long)lastValues.get(1) == -1){
				rowDetails.add(0);
			} else {
				rowDetails.add(lastValues.get(1));
			}
			emailQueueCount.add(rowDetails);
			rowDetails  = new ArrayList();
			if (!emailQueueTable.isEmpty()) {
				selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
				averageColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average());
				averageColumn.setColumnAlias("AVERAGE_COUNT");
				selQuery.addSelectColumn(averageColumn);
				maxColumn = (Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum());
				maxColumn.setColumnAlias("MAX_COUNT");
				selQuery.addSelectColumn(maxColumn);
				crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Submission", 12);
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, QueryConstants.EQUAL));
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("FROM"), 4));
				crit=crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.getString("TO"), 6));
				selQuery.setCriteria(crit);
				ds.close();
				ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
				aveCount = 0L;
				maxCount = 0L;
				while(ds.next()) {
					aveCount = (Long)ds.getValue("AVERAGE_COUNT");
					maxCount = (Long)ds.getValue("MAX_COUNT");
				}
			}
			rowDetails.add("Submission");
			// Submission is the only queue with a non-zero threshold, so a backlog of up to 1000
			// messages still reads Healthy.
			if ((Long) lastValues.get(2) > 1000){
				rowDetails.add("Warning");
			} else {
				rowDetails.add("Healthy");
			}
			if (aveCount == null){
				aveCount = 0L;
			}
			if (maxCount == null){
				maxCount = 0L;
			}
			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());
			if ((Long)lastValues.get(2) == -1){
				rowDetails.add(0);
			} else {
				rowDetails.add(lastValues.get(2));
			}
			emailQueueCount.add(rowDetails);
		}
		catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(ds, con);
		}
		return emailQueueCount;
	}
}
