/*
 * Builds the organization-level monitoring dashboard. getDashboardData picks one of three views by
 * component name: an object summary, an alert list, or a per-server health grid. The summary
 * counts DatabaseAvailGroups, server and PrivateStores rows for the org and pairs each count with
 * an alert count inside the dataModel FROM–TO window. The health grid loads server rows once, then
 * walks the org's server IDs five times to build service, client-connectivity, mail-flow, storage
 * and email-queue rows, and joins them by position into one row per server. Exceptions are printed
 * and swallowed, so callers can get partial or empty lists.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class OrganizationDashboard implements MonitoringDashboard {
	@Override
	public ArrayList getDashboardData(final Long orgId, final String componentName, final JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("organizationSummary")) {
				retVal = this.getOrganizationSummary(orgId, dataModel);
			}
			else if (componentName.equals("organizationAlerts")) {
				// The FROM and TO strings are applied to AUDAlerts.TIMESTAMP as two conditions
				// joined with and(). The same window is reused by the per-object alert counts
				// further down.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 5);
			}
			else if (componentName.equals("orgMonitoringSummary")) {
				retVal = this.getOrgMonitoringSummary(orgId, dataModel);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns a two-element list: first the data rows, then the header labels. Each row is [label,
	 * object count, alert count, status label]. The rows come in the fixed order DAG, servers,
	 * databases, matching the calls below.
	 */
	public ArrayList getOrganizationSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList retVal = new ArrayList();
		try {
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList reportList = new ArrayList();
			// If a helper throws, it returns the partial list built so far, so a row can be
			// shorter than four entries.
			reportList.add(this.getDAGDetails(orgId, dataModel));
			reportList.add(this.getServersDetails(orgId, dataModel));
			reportList.add(this.getDatabaseDetails(orgId, dataModel));
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_type"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_alert_count"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_object_status"));
			columnList = MonitorDashBoardUtil.addToList(columnList);
			retVal.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * The object count ignores the time window and excludes rows flagged DELETED. The alert count
	 * only covers TargetDAG alerts for this org inside FROM–TO.
	 */
	private ArrayList getDAGDetails(final Long orgId, final JSONObject dataModel) {
		final ArrayList dagDetails = new ArrayList();
		try {
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			dagDetails.add(rb.getString("erp.home.layout.header.heading_dag"));
			Criteria crit = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), false, 0));
			dagDetails.add(CommonUtil.getCount("DatabaseAvailGroups", crit));
			crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDAG", 0));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
			final int count = CommonUtil.getCount("AUDAlerts", crit);
			dagDetails.add(count);
			// Any alert at all gives the error label. For example, 3 alerts yields [label, n, 3,
			// error text]. Zero alerts yields the success label.
			if (count > 0) {
				dagDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else {
				dagDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return dagDetails;
	}
	
	/**
	 * Counts this org's Servers rows whose SERVER_ID is in the ID list returned for
	 * "2010SP1_AND_ABOVE". The alerts use ALERT_OBJECT_TYPE condition type 11 with "Server",
	 * unlike the DAG and database counts.
	 */
	private ArrayList getServersDetails(final Long orgId, final JSONObject dataModel) {
		final ArrayList serverDetails = new ArrayList();
		try {
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			serverDetails.add(rb.getString("erp.home.layout.header.heading_server"));
			Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			final ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE");
			// The IDs are turned into strings so they can be used as an array value in the
			// SERVER_ID criterion. An empty ID list gives a zero-length array.
			final String[] sIds = new String[serverIds.size()];
			int i = 0;
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				sIds[i++] = itr.next().toString();
			}
			crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), sIds, 8));
			serverDetails.add(CommonUtil.getCount("Servers", crit));
			crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", 11));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
			final int count = CommonUtil.getCount("AUDAlerts", crit);
			serverDetails.add(count);
			if (count > 0) {
				serverDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else {
				serverDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return serverDetails;
	}
	
	/**
	 * Databases are counted through their server: PrivateStores rows are counted when they sit on
	 * one of the org's qualifying servers and are not DELETED. Alerts are those of type
	 * TargetDatabase in the time window.
	 */
	private ArrayList getDatabaseDetails(final Long orgId, final JSONObject dataModel) {
		final ArrayList dbDetails = new ArrayList();
		try {
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			dbDetails.add(rb.getString("erp.home.layout.header.heading_database"));
			final ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
			final String[] sIds = new String[serverIds.size()];
			int i = 0;
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				sIds[i++] = itr.next().toString();
			}
			Criteria crit = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sIds, 8);
			crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0));
			dbDetails.add(CommonUtil.getCount("PrivateStores", crit));
			crit = new Criteria(Column.getColumn("AUDAlerts", "ORG_ID"), orgId, 0);
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "TargetDatabase", 0));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("FROM"), 4));
			crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.getString("TO"), 6));
			final int count = CommonUtil.getCount("AUDAlerts", crit);
			dbDetails.add(count);
			if (count > 0) {
				dbDetails.add(rb.getString("erp.report.common.column_heading_text_error"));
			}
			else {
				dbDetails.add(rb.getString("erp.admin.reportScheduling.schedule_run_successfully"));
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return dbDetails;
	}
	
	/**
	 * Same shape as getOrganizationSummary: [rows from getAllDetails, six header labels]. Each row
	 * from getAllDetails holds 17 values, so the headers do not map one-to-one onto row positions.
	 */
	public ArrayList getOrgMonitoringSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList retVal = new ArrayList();
		try {
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final ArrayList reportList = this.getAllDetails(orgId, dataModel);
			retVal.add(reportList);
			ArrayList columnList = new ArrayList();
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_server_name"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_services_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_diskUsage_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_emailqueue_status"));
			columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_client_connectivity"));
			retVal.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * FROM and TO are optional here and passed on as null when absent. Servers are read in one
	 * query sorted by SERVER_ROLE. The loops then look up each ID from OrgSettingsUtil in that
	 * result, so the ID list's order, not the sort, sets the row order.
	 */
	public ArrayList getAllDetails(final Long orgId, final JSONObject dataModel) {
		final ArrayList finalReportList = new ArrayList();
		try {
			final String startDate = dataModel.has("FROM") ? dataModel.getString("FROM") : null;
			final String endDate = dataModel.has("TO") ? dataModel.getString("TO") : null;
			// An empty string from getOriginalTable is treated everywhere below as "no monitor
			// table for this org".
			String monitorTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
			sq.addSortColumn(new SortColumn("Servers", "SERVER_ROLE", true));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ROLE"));
			sq.addSelectColumn(Column.getColumn("Servers", "PRIVATE_STORE_COUNT"));
			// Counted over the whole Servers table with no criteria. It is used only to decide
			// whether a PowerShell error should mark a server down.
			final int serverCount = CommonUtil.getCount("Servers", (Criteria) null);
			sq.setCriteria((Criteria) null);
			DataObject dobj = CommonUtil.getPersistence().get(sq);
			final ArrayList serverIds = (ArrayList) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
			final QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			Long serverId = 0L;
			String status = "";
			String toolTipstatus = "";
			// This writes into the caller's dataModel, which is then handed to the DashboardUtil
			// and ServerDashboard helpers below.
			dataModel.put("HAS_REPORT_LINK", true);
			final ArrayList serverHealthDetails = new ArrayList();
			String[] cols = { "TIME_GENERATED", "IS_SERVICES_RUNNING", "SERVICE_NOT_RUNNING" };
			final String[] orderByCols = { "ROLE_NAME", "TIME_GENERATED" };
			String reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.server_layout&selectedTab=monitoring&reportId=3&type=Dashboard&init=true";
			// Service-health rows have five entries: name, id as string, status, link, tooltip.
			// The merge at the end copies exactly these five, so any change to this layout must be
			// matched there.
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				serverId = (Long) itr.next();
				final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
				final Row serverRow = dobj.getRow("Servers", c);
				if (serverRow != null) {
					final ArrayList serverDetails = new ArrayList();
					status = "-";
					toolTipstatus = "-";
					serverDetails.add(serverRow.get("SERVER_NAME"));
					serverDetails.add(serverRow.get("SERVER_ID").toString());
					final Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
					final String serverVersion = (String) serverRow.get("SERVER_VERSION");
					// Servers matching this role/version pair, and every server when there is no
					// service monitor table, get "N/A" with the not-applicable tooltip key instead
					// of being queried.
					if ((roleFlag == 16385 && serverVersion.equalsIgnoreCase("15.0")) || monitorTable.isEmpty()) {
						serverDetails.add("N/A");
						serverDetails.add("-");
						serverDetails.add("erp.monitoring.dashboard.tooltip.not_applicable_for_pure_2013_cas");
					}
					else {
						ArrayList<Hashtable<String, Object>> resultSet = new ArrayList<Hashtable<String, Object>>();
						String dbQuery = qr.getDistinctQuery(monitorTable, "ROLE_NAME", cols, orderByCols, "SERVER_ID", startDate, endDate, serverId, 10L);
						resultSet = DashboardUtil.fillDetails(dbQuery, cols);
						String notrunningServices = "";
						// Status stays "-" when the query returns no rows.
						if (!checkServerDown(serverId, monitorTable)) {
							if (resultSet != null && !resultSet.isEmpty()) {
								Boolean isServicesRunning = true;
								// The rows are folded with AND and the names of stopped services
								// are collected. For example, rows running=true, false (svcA) and
								// true give Critical with the tooltip "Services not running: svcA
								// ".
								for (int size = resultSet.size(), i = size - 1; i >= 0; --i) {
									final Hashtable<String, Object> rowDetails = resultSet.get(i);
									if (!(boolean) rowDetails.get("IS_SERVICES_RUNNING")) {
										notrunningServices = notrunningServices + rowDetails.get("SERVICE_NOT_RUNNING") + " ";
									}
									isServicesRunning &= (boolean) rowDetails.get("IS_SERVICES_RUNNING");
								}
								notrunningServices = "Services not running: " + notrunningServices;
								status = (isServicesRunning ? "Healthy" : "Critical");
								toolTipstatus = (isServicesRunning ? "erp.monitoring.dashboard.tooltip.healthy" : notrunningServices);
							}
						}
						else {
							status = "Server Down";
							toolTipstatus = "erp.monitoring.dashboard.result.server_down";
						}
						// This check runs after the service result and overrides it, but only in a
						// one-server installation. A PowerShell 402 error then reports Server Down
						// with the not-reachable tooltip even if services looked healthy.
						if (checkPSError(serverId, monitorTable) && serverCount == 1) {
							status = "Server Down";
							toolTipstatus = "erp.monitoring.dashboard.result.server_not_reachable";
						}
						serverDetails.add(status);
						serverDetails.add(reportLink);
						serverDetails.add(toolTipstatus);
					}
					serverHealthDetails.add(serverDetails);
				}
			}
			final ArrayList clientConnDetails = new ArrayList();
			cols = new String[] { "TIME_GENERATED", "RESULT" };
			final String[] dataModelCols = { "RESULT" };
			// Unlike the other sections, this one looks up servers in a separate ORG_ID-filtered
			// read rather than in dobj.
			DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0));
			reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.clientaccessserversummary&selectedTab=monitoring&reportId=4&type=Dashboard&init=true";
			Iterator<Long> iter = serverIds.iterator();
			while (iter.hasNext()) {
				serverId = iter.next();
				Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
				Row row = serverDao.getRow("Servers", cri);
				if (row != null) {
					ArrayList tempList = new ArrayList();
					serverId = (Long) row.get("SERVER_ID");
					final Integer roleFlag = (Integer) row.get("SERVER_ROLE");
					final String serverVersion = (String) row.get("SERVER_VERSION");
					tempList.add(row.get("SERVER_NAME"));
					tempList.add(serverId);
					// Client connectivity applies when CAS is installed on a non-"15.0" server, or
					// when Mailbox is installed on a "15.0" server. Otherwise the row gets "N/A"
					// with a tooltip chosen by version.
					if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion) && !serverVersion.equalsIgnoreCase("15.0")) || (serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion))) {
						ArrayList rowDetails = null;
						final String[] tableNames = { "TestActiveSyncMonitor", "TestOwaConnectivityMonitor", "TestECPConnectivityMonitor", "TestIMAPConnectivityMonitor", "TestWEBConnectivityMonitor", "TestPOPConnectivityMonitor" };
						String statusVal = "-";
						// Each of the six monitor tables adds one result, and the helper writes
						// that result into rowDetails.get(0).get(0).
						for (final String tableName : tableNames) {
							rowDetails = new ArrayList();
							monitorTable = DashboardUtil.getOriginalTable(tableName, orgId);
							// POP and IMAP go through getImapPopHealth, which also reads the ERROR
							// column and is given a service-not-running message paired with
							// "Warning". The other tables use getTableData.
							if (tableName.equalsIgnoreCase("TestPOPConnectivityMonitor") && !monitorTable.isEmpty()) {
								ServerDashboard.getImapPopHealth(orgId, dataModel, monitorTable, new String[] { "TIME_GENERATED", "RESULT", "ERROR" }, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangePOP3' is not running.", "Warning");
							}
							else if (tableName.equalsIgnoreCase("TestIMAPConnectivityMonitor")) {
								ServerDashboard.getImapPopHealth(orgId, dataModel, monitorTable, new String[] { "TIME_GENERATED", "RESULT", "ERROR" }, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true, "ERROR", "Service 'MSExchangeIMAP4' is not running.", "Warning");
							}
							else {
								DashboardUtil.getTableData(orgId, dataModel, monitorTable, cols, "TIME_GENERATED", "SERVER_ID", dataModelCols, 1L, serverId, rowDetails, false, true);
							}
							status = (String) ((ArrayList) rowDetails.get(0)).get(0);
							// The worst result wins. Critical always replaces the current value,
							// warning replaces "-" or healthy, and healthy only replaces "-". For
							// example, healthy, warning, critical, healthy ends as critical.
							if (status.equalsIgnoreCase("healthy") && statusVal.equals("-")) {
								statusVal = status;
								toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
							}
							else if (status.equalsIgnoreCase("warning") && (statusVal.equals("-") || statusVal.equalsIgnoreCase("healthy"))) {
								statusVal = status;
								toolTipstatus = "erp.monitoring.dashboard.tooltip.warning";
							}
							else if (status.equalsIgnoreCase("critical")) {
								statusVal = status;
								toolTipstatus = "erp.monitoring.dashboard.tooltip.critical";
							}
						}
						tempList.add(statusVal);
						tempList.add(reportLink);
						tempList.add(toolTipstatus);
					}
					else {
						tempList.add("N/A");
						tempList.add("-");
						toolTipstatus = (serverVersion.equalsIgnoreCase("15.0") ? "erp.monitoring.dashboard.tooltip.not_applicable_for_pure_2013_cas" : "erp.monitoring.dashboard.tooltip.not_applicable_for_mailbox_role_alone_server");
						tempList.add(toolTipstatus);
					}
					clientConnDetails.add(tempList);
				}
			}
			final ArrayList mailFlowDetails = new ArrayList();
			String[] columns = { "TIME_GENERATED", "MAILFLOW_RESULT" };
			final String[] dataModelColumns = { "MAILFLOW_RESULT" };
			// When there is no mail-flow table, reportLink keeps the client-connectivity link.
			// Those rows still end up "N/A", because the check below also needs a table.
			monitorTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
			if (!monitorTable.isEmpty()) {
				final Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
				final Long reportId = (Long) tableDetails.get("report_id");
				reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId, null);
			}
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				final Long sId = (Long) itr.next();
				final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
				final Row serverRow = dobj.getRow("Servers", c);
				if (serverRow != null) {
					final ArrayList rowDetails = new ArrayList();
					serverId = (Long) serverRow.get("SERVER_ID");
					final Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
					final String serverVersion = (String) serverRow.get("SERVER_VERSION");
					rowDetails.add(serverRow.get("SERVER_NAME"));
					rowDetails.add(serverId);
					// Mail flow applies only to servers with the Mailbox role. getTableData
					// appends the status after name and id, which is why the status is read from
					// index 2.
					if (ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion) && !monitorTable.isEmpty()) {
						// A null PRIVATE_STORE_COUNT selects the getTableData overload that takes
						// one extra false argument.
						if (serverRow.get("PRIVATE_STORE_COUNT") != null) {
							DashboardUtil.getTableData(orgId, dataModel, monitorTable, columns, "TIME_GENERATED", "SERVER_ID", dataModelColumns, 1L, serverId, rowDetails, false, true);
						}
						else {
							DashboardUtil.getTableData(orgId, dataModel, monitorTable, columns, "TIME_GENERATED", "SERVER_ID", dataModelColumns, 1L, serverId, rowDetails, false, true, false);
						}
						final String currentstatus = (String) rowDetails.get(2);
						String mailFlowLink = reportLink;
						if (currentstatus.equalsIgnoreCase("Healthy")) {
							toolTipstatus = "erp.monitoring.dashboard.tooltip.healthy";
						}
						else if (currentstatus.equalsIgnoreCase("warning")) {
							toolTipstatus = "erp.monitoring.dashboard.tooltip.mailflowresult_warning";
						}
						else if (currentstatus.equalsIgnoreCase("critical")) {
							toolTipstatus = "erp.monitoring.dashboard.tooltip.mailflowresult_critical";
						}
						else if (currentstatus.equalsIgnoreCase("No Active Database")) {
							toolTipstatus = "erp.monitoring.dashboard.tooltip.mailflowresult_no_databases";
							mailFlowLink = "";
						}
						rowDetails.add(mailFlowLink);
						rowDetails.add(toolTipstatus);
					}
					else {
						rowDetails.add("N/A");
						rowDetails.add("-");
						toolTipstatus = "erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server";
						rowDetails.add(toolTipstatus);
					}
					mailFlowDetails.add(rowDetails);
				}
			}
			// Storage rows hold name, id, then status, link, tooltip, plus a final link appended
			// after both branches. The merge reads only positions 2–4, so that trailing link is
			// not copied.
			final ArrayList storageDetails = new ArrayList();
			monitorTable = DashboardUtil.getOriginalTable("DriveVolumeMonitor", orgId);
			DashboardUtil.getOriginalTable("ServerVolumeMonitor", orgId);
			reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.DiskUsage&selectedTab=monitoring&reportId=7&type=Dashboard&init=true";
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				final Long sId = (Long) itr.next();
				final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
				final Row serverRow = dobj.getRow("Servers", c);
				// No volume data is read when the volume table is unavailable for the
				// organization.
				if (serverRow != null) {
					final ArrayList rowDetails = new ArrayList();
					serverId = (Long) serverRow.get("SERVER_ID");
					final Integer roleFlag = (Integer) serverRow.get("SERVER_ROLE");
					final String serverVersion = (String) serverRow.get("SERVER_VERSION");
					final String serverName = (String) serverRow.get("SERVER_NAME");
					rowDetails.add(serverName);
					rowDetails.add(serverId);
					// Escape quotes so the server name cannot break out of the SQL literal
					final String escapedServerName = (serverName != null) ? serverName.replace("'", "''") : null;
					// TIME_GENERATED is pinned to the newest snapshot for this server name, so
					// only the latest volume readings are checked.
					final String query = "SELECT TOTAL_VOLUME,FREE_SPACE FROM " + monitorTable + " WHERE TIME_GENERATED = (SELECT MAX(TIME_GENERATED) FROM " + monitorTable + " WHERE SERVER_NAME like '" + escapedServerName + "') AND SERVER_NAME like '" + escapedServerName + "'";
					status = "Healthy";
					final String[] driveCols = { "TOTAL_VOLUME", "FREE_SPACE" };
					// No query runs when there is no volume table. driveInfo is then null and the
					// PrivateStores fallback below decides the row.
					final ArrayList<Hashtable<String, Object>> driveInfo = monitorTable.isEmpty() ? null : DashboardUtil.fillDetails(query, driveCols);
					if (driveInfo != null && !driveInfo.isEmpty()) {
						final ArrayList driveDetails = new ArrayList();
						// Status starts as Healthy, and any single drive that getDriveStatus
						// reports as not healthy makes the whole server Critical. The tooltip is
						// then the literal word rather than a resource key.
						for (int j = 0; j < driveInfo.size(); ++j) {
							final Hashtable<String, Object> volumes = driveInfo.get(j);
							final Long totVol = (Long) volumes.get("TOTAL_VOLUME");
							final Long freeSpace = (Long) volumes.get("FREE_SPACE");
							final Hashtable driveStatus = DashboardUtil.getDriveStatus(totVol, freeSpace);
							final String value = (String) driveStatus.get("STATUS");
							if (!value.equalsIgnoreCase("healthy")) {
								status = "Critical";
							}
						}
						rowDetails.add(status);
						rowDetails.add(reportLink);
						toolTipstatus = (status.equalsIgnoreCase("healthy") ? "erp.monitoring.dashboard.tooltip.healthy" : status);
						rowDetails.add(toolTipstatus);
					}
					else {
						final Criteria privateStoresCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), sId, 0);
						final DataObject privateStoresDataObject = CommonUtil.getPersistence().get("PrivateStores", privateStoresCriteria);
						final Row privateStoreRow = privateStoresDataObject.getRow("PrivateStores", privateStoresCriteria);
						if (privateStoreRow != null) {
							rowDetails.add("-");
							rowDetails.add("-");
							toolTipstatus = "No Data Available";
						}
						else {
							final Criteria privateStoresServerMapCriteria = new Criteria(Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), sId, 0);
							final DataObject privateStoresServerMapDataObject = CommonUtil.getPersistence().get("PrivateStoreServerMap", privateStoresServerMapCriteria);
							final Row privateStoresServerMapRow = privateStoresServerMapDataObject.getRow("PrivateStoreServerMap", privateStoresServerMapCriteria);
							if (privateStoresServerMapRow != null) {
								rowDetails.add("-");
								rowDetails.add("-");
								toolTipstatus = "No Data Available";
							}
							else {
								rowDetails.add("N/A");
								rowDetails.add("-");
								toolTipstatus = "erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server";
							}
						}
						rowDetails.add(toolTipstatus);
					}
					rowDetails.add(reportLink);
					storageDetails.add(rowDetails);
				}
			}
			final ArrayList emailQueueDetails = new ArrayList();
			reportLink = "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.email_queue&selectedTab=monitoring&reportId=11&type=Dashboard&init=true";
			// status is reset to "-" for each server, because the shared variable otherwise
			// carries the previous server's value.
			for (final Iterator itr = serverIds.iterator(); itr.hasNext();) {
				status = "-";
				final Long sId = (Long) itr.next();
				final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), sId, 0);
				final Row serverRow = dobj.getRow("Servers", c);
				if (serverRow != null) {
					final ArrayList rowDetails = new ArrayList();
					serverId = (Long) serverRow.get("SERVER_ID");
					final int serverrole = (int) serverRow.get("SERVER_ROLE");
					final String serverVersion = (String) serverRow.get("SERVER_VERSION");
					final String serverName = (String) serverRow.get("SERVER_NAME");
					rowDetails.add(serverName);
					rowDetails.add(serverId);
					// The EmailQueueMonitor table is looked up again for each server, with the
					// same arguments every time.
					final String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
					if (ExchangeServerUtil.isServerRoleInstalled(serverrole, ExchangeServerUtil.ServerRoles.HUB, serverVersion) && !emailQueueTable.isEmpty()) {
						// getEmailQueueCount reads the server through dataModel, so the last HUB
						// server's ID stays in the caller's dataModel afterwards.
						dataModel.put("serverId", sId);
						final ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId, dataModel);
						// The checks are tried in order. Index 0 above zero gives Critical.
						// Otherwise index 1 above zero, or index 2 above 1000, gives Warning. All
						// three negative gives "-". For example, (0, 0, 1500) is Warning, (-1, -1,
						// -1) is "-", and (0, -1, -1) is Healthy.
						if ((long) lastValues.get(0) > 0L) {
							status = "Critical";
						}
						else if ((long) lastValues.get(1) > 0L || (long) lastValues.get(2) > 1000L) {
							status = "Warning";
						}
						else if ((long) lastValues.get(0) < 0L && (long) lastValues.get(1) < 0L && (long) lastValues.get(2) < 0L) {
							status = "-";
						}
						else {
							status = "Healthy";
						}
						rowDetails.add(status);
						rowDetails.add(reportLink);
						toolTipstatus = (status.equalsIgnoreCase("healthy") ? "erp.monitoring.dashboard.tooltip.healthy" : status);
						rowDetails.add(toolTipstatus);
					}
					else {
						rowDetails.add("N/A");
						rowDetails.add("-");
						rowDetails.add("erp.monitoring.dashboard.tooltip.not_applicable_for_client_access_server");
					}
					emailQueueDetails.add(rowDetails);
				}
			}
			// Merge the per-server rows: the first five service-health values, then status, link and tooltip of each section
			for (int k = 0; k < serverHealthDetails.size(); ++k) {
				final ArrayList retVal = new ArrayList();
				for (int l = 0; l < 5; ++l) {
					final String val = (String) ((ArrayList) serverHealthDetails.get(k)).get(l);
					retVal.add(val);
				}
				// Sections are appended in the order storage, mail flow, email queue, client
				// connectivity. That differs from the order they are built in and from the header
				// order.
				this.copyToArrayList(retVal, storageDetails, k);
				this.copyToArrayList(retVal, mailFlowDetails, k);
				this.copyToArrayList(retVal, emailQueueDetails, k);
				this.copyToArrayList(retVal, clientConnDetails, k);
				finalReportList.add(retVal);
			}
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return finalReportList;
	}
	
	/**
	 * Copies positions 2, 3 and 4 (status, link, tooltip) of sourceList's row at index. The values
	 * are cast to String, so these slots must hold strings, while the id at position 1 may be a
	 * Long.
	 */
	private void copyToArrayList(final ArrayList retVal, final ArrayList sourceList, final int index) {
		for (int l = 2; l < 5; ++l) {
			final String val = (String) ((ArrayList) sourceList.get(index)).get(l);
			retVal.add(val);
		}
	}
	
	/**
	 * Resolves the monitor table to its report_config_id, then counts PowerShellMonitor rows for
	 * this server and config whose STATUS matches the RPC-unavailable text under condition type
	 * 12. One or more matching rows means down.
	 */
	public static boolean checkServerDown(final Long serverId, final String monitorTable) {
		final Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
		final Long reportconfigId = (Long) tableDetails.get("report_config_id");
		boolean isServerDown = false;
		Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, 0);
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, 0));
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "STATUS"), "The RPC server is unavailable", 12));
		final int count = CommonUtil.getCount("PowerShellMonitor", crit);
		if (count > 0) {
			isServerDown = true;
		}
		return isServerDown;
	}
	
	/**
	 * Same lookup as checkServerDown, but it matches ERROR_CODE "402" instead of the status text.
	 * getAllDetails acts on the result only when exactly one server exists.
	 */
	public static boolean checkPSError(final Long serverId, final String monitorTable) {
		final Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
		final Long reportconfigId = (Long) tableDetails.get("report_config_id");
		boolean isPSError = false;
		Criteria crit = new Criteria(Column.getColumn("PowerShellMonitor", "OBJECT_ID"), serverId, 0);
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "REPORT_CONFIG_ID"), reportconfigId, 0));
		crit = crit.and(new Criteria(Column.getColumn("PowerShellMonitor", "ERROR_CODE"), "402", 0));
		final int count = CommonUtil.getCount("PowerShellMonitor", crit);
		if (count > 0) {
			isPSError = true;
		}
		return isPSError;
	}
}
