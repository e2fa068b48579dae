/*
 * Builds the email queue widgets of a monitoring dashboard: an alert list read from AUDAlerts and
 * a summary table of three mail queues. getDashboardData picks the widget by component name. The
 * summary goes through getEmailQueueSummary, which pairs the rows from getEmailQueueValues with
 * localized column headers. Each queue row merges two values: the average and peak message counts,
 * queried from the org's EmailQueueMonitor table over the FROM–TO window in dataModel, and the
 * latest counts from DashboardUtil.getEmailQueueCount. Errors are printed and swallowed, so
 * callers get an empty or partly filled list instead of an exception.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class EmailQueueDashboard implements MonitoringDashboard
{
	/**
	 * Any component name other than the two handled yields an empty list. A null name throws
	 * inside the try and also ends as an empty list.
	 */
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel)
	{
		ArrayList retVal = new ArrayList();
		try
		{
			if (componentName.equals("emailQueueAlerts"))
			{
				Long serverId = dataModel.getLong("serverId");

				// Only alerts of the email queue profile are kept, with timestamps bounded by the
				// dataModel FROM and TO strings. serverId further narrows them to one alert
				// object.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"), "Email Queue Alert", 11);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));

				if (serverId != null)
				{
					crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId, 0));
				}

				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
			else if (componentName.equals("emailQueueSummary"))
			{
				retVal = this.getEmailQueueSummary(orgId, dataModel);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * The result has two elements: index 0 holds the queue rows and index 1 the headers, each
	 * header wrapped in its own one-element list by addToList. The five headers match, in order,
	 * the five cells of each row built in getEmailQueueValues.
	 */
	public ArrayList getEmailQueueSummary(Long orgId, JSONObject dataModel)
	{
		ArrayList retVal = new ArrayList();
		try
		{
			ArrayList reportList = getEmailQueueValues(orgId, dataModel);
			retVal.add(reportList);

			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_health"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_no_of_messages"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_max_messages"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_last_value"));

			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	private ArrayList getEmailQueueValues(Long orgId, JSONObject dataModel)
	{
		ArrayList emailQueueCount = new ArrayList();
		Connection con = null;
		DataSet ds = null;
		try
		{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// lastValues is read by index: 0 for the poison queue, 1 for unreachable and 2 for
			// submission. A negative value shows as "-" in the health column.
			ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId, dataModel);
			RelationalAPI relapi = RelationalAPI.getInstance();
			// One connection serves all three queries and is closed only in the finally block.
			con = relapi.getConnection();
			String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
			Long serverId = dataModel.getLong("serverId");

			Long aveCount = 0L;
			Long maxCount = 0L;

			ArrayList rowDetails = new ArrayList();

			// With no grouping, the aggregate returns a single row, so the loop ends holding that
			// row's average and maximum.
			SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
			Column averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
			averageColumn.setColumnAlias("AVERAGE_COUNT");
			selQuery.addSelectColumn(averageColumn);
			Column maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
			maxColumn.setColumnAlias("MAX_COUNT");
			selQuery.addSelectColumn(maxColumn);
			Criteria crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Poison",
			    12);
			crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, 0));
			crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
			    dataModel.getString("FROM"), 4));
			crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
			    dataModel.getString("TO"), 6));
			selQuery.setCriteria(crit);
			ds = RelationalAPI.getInstance().executeQuery(selQuery, con);

			aveCount = 0L;
			maxCount = 0L;

			while (ds.next())
			{
				aveCount = (Long) ds.getValue("AVERAGE_COUNT");
				maxCount = (Long) ds.getValue("MAX_COUNT");
			}
			// Passing a null connection releases only this result set, which leaves con open for
			// the next two queries.
			DBUtil.safeClose(ds, (Connection) null);
			ds = null;
			rowDetails.add(rb.getString("erp.monitoring.dashboard.email.poison"));
			// Any queued poison message marks the row Critical. For example, lastValues [3, -1,
			// 1500] gives Poison as Critical with last value 3, Unreachable as "-" with last value
			// 0, and Submission as Warning with 1500.
			if ((Long) lastValues.get(0) > 0)
			{
				rowDetails.add("Critical");
			}
			else if ((Long) lastValues.get(0) < 0)
			{
				rowDetails.add("-");
			}
			else
			{
				rowDetails.add("Healthy");
			}

			// AVG and MAX yield null when no rows fall in the window, so the counts fall back to
			// 0.
			if (aveCount == null)
			{
				aveCount = 0l;
			}
			if (maxCount == null)
			{
				maxCount = 0l;
			}

			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());

			// A reading of -1 is shown as an Integer 0, while any other value keeps its Long type.
			// Other negative numbers pass through unchanged.
			if (((Long) lastValues.get(0)) == -1L)
			{
				rowDetails.add(0);
			}
			else
			{
				rowDetails.add(lastValues.get(0));
			}

			emailQueueCount.add(rowDetails);

			rowDetails = new ArrayList();

			// The unreachable query runs only when the resolved table name is non-empty, and the
			// submission query below has the same condition.
			if (!emailQueueTable.isEmpty())
			{
				selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
				averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
				averageColumn.setColumnAlias("AVERAGE_COUNT");
				selQuery.addSelectColumn(averageColumn);
				maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
				maxColumn.setColumnAlias("MAX_COUNT");
				selQuery.addSelectColumn(maxColumn);
				crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Unreachable",
				    12);
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, 0));
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
				    dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
				    dataModel.getString("TO"), 6));
				selQuery.setCriteria(crit);
				ds = RelationalAPI.getInstance().executeQuery(selQuery, con);

				aveCount = 0L;
				maxCount = 0L;

				while (ds.next())
				{
					aveCount = (Long) ds.getValue("AVERAGE_COUNT");
					maxCount = (Long) ds.getValue("MAX_COUNT");
				}
			}

			DBUtil.safeClose(ds, (Connection) null);
			ds = null;
			rowDetails.add(rb.getString("erp.monitoring.dashboard.email.unreachable"));
			// Unreachable messages raise only Warning, never Critical.
			if ((Long) lastValues.get(1) > 0)
			{
				rowDetails.add("Warning");
			}
			else if ((Long) lastValues.get(1) < 0)
			{
				rowDetails.add("-");
			}
			else
			{
				rowDetails.add("Healthy");
			}

			if (aveCount == null)
			{
				aveCount = 0l;
			}
			if (maxCount == null)
			{
				maxCount = 0l;
			}

			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());

			if (((Long) lastValues.get(1)) == -1)
			{
				rowDetails.add(0);
			}
			else
			{
				rowDetails.add(lastValues.get(1));
			}
			emailQueueCount.add(rowDetails);

			rowDetails = new ArrayList();
			if (!emailQueueTable.isEmpty())
			{
				selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));
				averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
				averageColumn.setColumnAlias("AVERAGE_COUNT");
				selQuery.addSelectColumn(averageColumn);
				maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
				maxColumn.setColumnAlias("MAX_COUNT");
				selQuery.addSelectColumn(maxColumn);
				crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Submission",
				    12);
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId, 0));
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
				    dataModel.getString("FROM"), 4));
				crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"),
				    dataModel.getString("TO"), 6));
				selQuery.setCriteria(crit);
				ds = RelationalAPI.getInstance().executeQuery(selQuery, con);

				aveCount = 0L;
				maxCount = 0L;

				while (ds.next())
				{
					aveCount = (Long) ds.getValue("AVERAGE_COUNT");
					maxCount = (Long) ds.getValue("MAX_COUNT");
				}
			}

			// This last result set is not closed here; the finally block releases it together with
			// the connection.
			rowDetails.add(rb.getString("erp.monitoring.dashboard.email.submission"));
			// The submission queue allows a backlog: up to 1000 messages stays Healthy, and 1001
			// or more is Warning.
			if ((Long) lastValues.get(2) > 1000)
			{
				rowDetails.add("Warning");
			}
			else if ((Long) lastValues.get(2) < 0)
			{
				rowDetails.add("-");
			}
			else
			{
				rowDetails.add("Healthy");
			}

			if (aveCount == null)
			{
				aveCount = 0l;
			}
			if (maxCount == null)
			{
				maxCount = 0l;
			}

			rowDetails.add(aveCount.toString());
			rowDetails.add(maxCount.toString());

			if (((Long) lastValues.get(2)) == -1)
			{
				rowDetails.add(0);
			}
			else
			{
				rowDetails.add(lastValues.get(2));
			}
			emailQueueCount.add(rowDetails);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes whichever result set is still open plus the shared connection, and does so
			// even after an exception.
			DBUtil.safeClose(ds, con);
		}
		return emailQueueCount;
	}
}
