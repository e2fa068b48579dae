/*
 * Builds server-level monitoring dashboard widgets for one organization, where a component name
 * selects one of four health summaries or an alerts table. Each details method resolves per-org
 * table names through DashboardUtil and builds one last-polling query per table for the server in
 * dataModel's objectId within the FROM to TO window. Queries are paired with their column arrays
 * by index. The matching summary method wraps those rows with two localized header rows.
 * getDashboardData returns these raw lists, while getDashboardJsonData turns them into JSON, and
 * no state is kept between calls.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DashboardUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless. Every public method catches its own exceptions, prints them and returns an empty or
 * partial result instead of throwing.
 */
public class ObjectDashboard implements MonitoringDashboard
{
	/**
	 * Returns the raw lists for a component. For the four summary names this is a two-item list of
	 * rows and header rows, and for serverAlertsObj it is whatever
	 * DashboardUtil.getDashboardAlerts gives. An unknown name, a null name (the
	 * NullPointerException is caught) or any other exception returns the empty list created first.
	 */
	@Override
	public ArrayList getDashboardData(final Long orgId, final String componentName, final JSONObject dataModel) {
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("serverMbxObj")) {
				retVal = this.getMbxObjSummary(orgId, dataModel);
			}
			else if (componentName.equals("serverCASObj")) {
				retVal = this.getCasObjSummary(orgId, dataModel);
			}
			else if (componentName.equals("serverOtherObj")) {
				retVal = this.getOtherObjSummary(orgId, dataModel);
			}
			else if (componentName.equals("serverDagObj")) {
				retVal = this.getServerDagObjSummary(orgId, dataModel);
			}
			else if (componentName.equals("serverAlertsObj")) {
				// The alert filter requires an object type ending in "Server", a TIMESTAMP between
				// FROM and TO inclusive, and an alert object id equal to objectId. A missing FROM
				// or TO is passed on as null, while a missing objectId makes getLong throw, so the
				// empty list is returned.
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", (String)null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", (String)null), QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), Long.valueOf(dataModel.getLong("objectId")), QueryConstants.EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns [rows, headers], where headers holds a one-label group row and a four-label
	 * sub-header row. The sub-headers follow the order CHECK_NAME, TIME_GENERATED, RESULT, ERROR
	 * used in getServerDagObjDetails. That single four-column group is why getDashboardJsonData
	 * uses a span of 4 for this component.
	 */
	public ArrayList getServerDagObjSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList retVal = new ArrayList();
		try {
			// Rows are added before the resource bundle is read. A missing bundle key therefore
			// leaves a one-item list, getDashboardJsonData then fails on retVal.get(1), and it
			// returns empty JSON.
			final ArrayList reportList = this.getServerDagObjDetails(orgId, dataModel);
			retVal.add(reportList);
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final ArrayList columnList = new ArrayList();
			ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.report.common.column_heading_text_server_health_last"));
			columnList.add(subList1);
			subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.checkName"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Result"));
			subList1.add(rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Error"));
			columnList.add(subList1);
			retVal.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Runs one query against the org's replication health table, fetching the last polling for
	 * objectId inside the FROM to TO window. A missing objectId throws inside the try, and the
	 * empty list is returned.
	 */
	public ArrayList getServerDagObjDetails(final Long orgId, final JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {
			final String srTable = DashboardUtil.getOriginalTable("ServerReplicationHealthMonitor", orgId);
			final String[] dbQuery = new String[1];
			final ArrayList columns = new ArrayList();
			final QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0] = qr.getLastPolling(srTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] dbCopyColumns = { "CHECK_NAME", "TIME_GENERATED", "RESULT", "ERROR" };
			columns.add(dbCopyColumns);
			// Queries and column arrays are matched by index, so dbQuery[0] is read with the first
			// array in columns.
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * The four group labels (the ecp, imap, web service and pop keys) and the twelve sub-headers
	 * (result, latency, polled time, repeated four times) line up with getCasObjDetails. That
	 * method uses the same table order and reads RESULT, LATENCY_MILLI_SECONDS and TIME_GENERATED
	 * from each table, so reordering only one side misaligns the table.
	 */
	public ArrayList getCasObjSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList objDetails = new ArrayList();
		try {
			final ArrayList reportList = this.getCasObjDetails(orgId, dataModel);
			objDetails.add(reportList);
			final ArrayList columnList = new ArrayList();
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_ecp_connectivity"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_imap_connectivity"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_web_service"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_pop_connectivity"));
			columnList.add(subList1);
			final ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			objDetails.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Runs four queries, one per per-org connectivity table, all filtered by the same objectId and
	 * FROM/TO values. Each query must stay at the same index as its column array and as its header
	 * group in getCasObjSummary.
	 */
	public ArrayList getCasObjDetails(final Long orgId, final JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {
			final String ecpTable = DashboardUtil.getOriginalTable("TestECPConnectivityMonitor", orgId);
			final String imapTable = DashboardUtil.getOriginalTable("TestIMAPConnectivityMonitor", orgId);
			final String webTable = DashboardUtil.getOriginalTable("TestWEBConnectivityMonitor", orgId);
			final String popTable = DashboardUtil.getOriginalTable("TestPOPConnectivityMonitor", orgId);
			// The array size must equal the number of queries filled in; any unfilled slot would
			// be passed to getColumnsFromQuery as null.
			final String[] dbQuery = new String[4];
			final ArrayList columns = new ArrayList();
			final QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0] = qr.getLastPolling(ecpTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] ecpColumns = { "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(ecpColumns);
			dbQuery[1] = qr.getLastPolling(imapTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] imapColumns = { "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(imapColumns);
			dbQuery[2] = qr.getLastPolling(webTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] webColumns = { "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(webColumns);
			dbQuery[3] = qr.getLastPolling(popTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] popColumns = { "RESULT", "LATENCY_MILLI_SECONDS", "TIME_GENERATED" };
			columns.add(popColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * The nine sub-headers form three groups of three that match getMbxObjDetails. The first group
	 * is result, latency and polled time for EVENT_TYPE, ETSLU and TIME_GENERATED. The second is
	 * check name, result and polled time for CHECK_NAME, PASSED and TIME_GENERATED. The third is
	 * result, latency and polled time for MAILFLOW_RESULT, MESSAGE_LATENCY and TIME_GENERATED.
	 */
	public ArrayList getMbxObjSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList objDetails = new ArrayList();
		try {
			final ArrayList reportList = this.getMbxObjDetails(orgId, dataModel);
			objDetails.add(reportList);
			final ArrayList columnList = new ArrayList();
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final ArrayList subList1 = new ArrayList();
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_assistant_health"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_repl_health"));
			subList1.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_mailflow_health"));
			columnList.add(subList1);
			final ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.report.common.column_heading_text_check_name"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_result"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_latency"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			objDetails.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return objDetails;
	}
	
	/**
	 * Runs three queries over three per-org tables. Each table has its own column set, so every
	 * query gets its own array, added to columns in the same order as dbQuery.
	 */
	public ArrayList getMbxObjDetails(final Long orgId, final JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {
			final String asTable = DashboardUtil.getOriginalTable("TestAssistantHealthMonitor", orgId);
			final String mrsTable = DashboardUtil.getOriginalTable("TestMRSHealthMonitor", orgId);
			final String mailTable = DashboardUtil.getOriginalTable("TestMailflowMonitor", orgId);
			final String[] dbQuery = new String[3];
			final ArrayList columns = new ArrayList();
			final QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0] = qr.getLastPolling(asTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] asColumns = { "EVENT_TYPE", "ETSLU", "TIME_GENERATED" };
			columns.add(asColumns);
			dbQuery[1] = qr.getLastPolling(mrsTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] mrsColumns = { "CHECK_NAME", "PASSED", "TIME_GENERATED" };
			columns.add(mrsColumns);
			dbQuery[2] = qr.getLastPolling(mailTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] mailColumns = { "MAILFLOW_RESULT", "MESSAGE_LATENCY", "TIME_GENERATED" };
			columns.add(mailColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Has one group with three sub-headers (role name, is service running, polled time) that match
	 * ROLE_NAME, IS_SERVICES_RUNNING and TIME_GENERATED in getOtherObjDetails.
	 */
	public ArrayList getOtherObjSummary(final Long orgId, final JSONObject dataModel) {
		final ArrayList retVal = new ArrayList();
		try {
			// Unlike the other summary methods, the bundle is fetched before the rows are loaded.
			// A bundle failure here returns an empty list rather than a one-item list.
			final ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			final ArrayList reportList = this.getOtherObjDetails(orgId, dataModel);
			retVal.add(reportList);
			final ArrayList columnList = new ArrayList();
			ArrayList subList = new ArrayList();
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_service_health"));
			columnList.add(subList);
			subList = new ArrayList();
			subList.add(rb.getString("erp.report.common.column_heading_text_role_name"));
			subList.add(rb.getString("erp.report.common.column_heading_text_is_service_running"));
			subList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_polled_time"));
			columnList.add(subList);
			retVal.add(columnList);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Runs one query over the org's service health table with the same objectId and FROM/TO filter
	 * as the other details methods.
	 */
	public ArrayList getOtherObjDetails(final Long orgId, final JSONObject dataModel) {
		ArrayList rowList = new ArrayList();
		try {
			final String ssTable = DashboardUtil.getOriginalTable("ServerServiceHealthMonitor", orgId);
			final String[] dbQuery = new String[1];
			final ArrayList columns = new ArrayList();
			final QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			dbQuery[0] = qr.getLastPolling(ssTable, "SERVER_ID", dataModel.getLong("objectId"), dataModel.optString("FROM", (String)null), dataModel.optString("TO", (String)null));
			final String[] asColumns = { "ROLE_NAME", "IS_SERVICES_RUNNING", "TIME_GENERATED" };
			columns.add(asColumns);
			rowList = DashboardUtil.getColumnsFromQuery(dbQuery, columns);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return rowList;
	}
	
	/**
	 * Builds the JSON form of the same data. A summary gives DATA with COLUMN_LIST, REPORT_LIST,
	 * COMPONENT_TYPE "multiHeaderSummary" and HEIGHT, plus NAME "dashboard-component". Alerts give
	 * DATA with columnList and reportList, plus NAME "ui-table". An unknown name, or any exception
	 * before the final puts, leaves the object empty.
	 */
	@Override
	public JSONObject getDashboardJsonData(final Long orgId, final String componentName, final JSONObject dataModel) {
		final JSONObject finalJsonObject = new JSONObject();
		// span is the column count of each header group: 3 for the three-column groups and 4 for
		// the single DAG group. It stays 0 for alerts, which never read it.
		Long span = 0L;
		final ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		ArrayList retVal = new ArrayList();
		try {
			if (componentName.equals("serverMbxObj")) {
				retVal = this.getMbxObjSummary(orgId, dataModel);
				span = 3L;
			}
			else if (componentName.equals("serverCASObj")) {
				retVal = this.getCasObjSummary(orgId, dataModel);
				span = 3L;
			}
			else if (componentName.equals("serverOtherObj")) {
				retVal = this.getOtherObjSummary(orgId, dataModel);
				span = 3L;
			}
			else if (componentName.equals("serverDagObj")) {
				retVal = this.getServerDagObjSummary(orgId, dataModel);
				span = 4L;
			}
			else if (componentName.equals("serverAlertsObj")) {
				Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_TYPE"), "Server", QueryConstants.ENDS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM", (String)null), QueryConstants.GREATER_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO", (String)null), QueryConstants.LESS_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), Long.valueOf(dataModel.getLong("objectId")), QueryConstants.EQUAL));
				retVal = DashboardUtil.getDashboardAlerts(orgId, crit, 10);
			}
			// Relies on the summary contract: item 0 is the rows, and item 1 holds the group
			// header row followed by the sub-header row.
			if (componentName.equals("serverCASObj") || componentName.equals("serverOtherObj") || componentName.equals("serverDagObj") || componentName.equals("serverMbxObj")) {
				final ArrayList reportList = (ArrayList)retVal.get(0);
				final ArrayList columnList = (ArrayList)retVal.get(1);
				final JSONArray reporListJsonArray = new JSONArray();
				final JSONArray columnListJsonArray = new JSONArray();
				JSONObject headerRow = new JSONObject();
				// Each header list is converted through its toString text, which JSONArray parses
				// back into string elements. SPAN_LIMIT is set only on the group row; the
				// sub-header row carries just LIST.
				headerRow.put("LIST", new JSONArray(columnList.get(0).toString()));
				headerRow.put("SPAN_LIMIT", span);
				columnListJsonArray.put(headerRow);
				headerRow = new JSONObject();
				headerRow.put("LIST", new JSONArray(columnList.get(1).toString()));
				columnListJsonArray.put(headerRow);
				// Each report row becomes one flat JSON array: its inner lists are appended in
				// order, with each kept value wrapped as {"VALUE": text}. A null value throws on
				// toString, and the whole result comes back empty.
				for (final Object rowObject : reportList) {
					final ArrayList row = (ArrayList)rowObject;
					final JSONArray rowJsonArray = new JSONArray();
					for (final Object innerObject : row) {
						final ArrayList innerArray = (ArrayList)innerObject;
						int i = 0;
						// the first value of each inner list is skipped
						for (final Object rowValue : innerArray) {
							if (i == 0) {
								++i;
								continue;
							}
							final JSONObject cellValue = new JSONObject();
							final String value = rowValue.toString();
							cellValue.put("VALUE", value);
							rowJsonArray.put(cellValue);
							++i;
						}
					}
					reporListJsonArray.put(rowJsonArray);
				}
				final JSONObject data = new JSONObject();
				data.put("COLUMN_LIST", columnListJsonArray);
				data.put("REPORT_LIST", reporListJsonArray);
				data.put("COMPONENT_TYPE", "multiHeaderSummary");
				// HEIGHT must be present in dataModel, because get throws when it is absent. DATA
				// and NAME are then never set, and an empty object is returned.
				data.put("HEIGHT", dataModel.get("HEIGHT"));
				finalJsonObject.put("DATA", data);
				finalJsonObject.put("NAME", "dashboard-component");
			}
			else if (componentName.equals("serverAlertsObj")) {
				// The alerts result is expected as [rows, header lists]. All header lists are
				// flattened in order into one array of column names for the table.
				final ArrayList reportList = (ArrayList)retVal.get(0);
				final ArrayList columnList = (ArrayList)retVal.get(1);
				final JSONArray reporListJsonArray = new JSONArray();
				final JSONArray columnListJsonArray = new JSONArray();
				for (int j = 0; j < columnList.size(); ++j) {
					final ArrayList subList = (ArrayList)columnList.get(j);
					for (int i = 0; i < subList.size(); ++i) {
						columnListJsonArray.put(subList.get(i));
					}
				}
				for (final Object object : reportList) {
					final ArrayList row = (ArrayList)object;
					final Boolean serverLink = false;
					final JSONArray rowJsonArray = new JSONArray();
					for (final Object rowValue : row) {
						final JSONObject cellValue = new JSONObject();
						String value = rowValue.toString();
						cellValue.put("value", value);
						// Severity is matched by substring, in the order Critical, then Trouble,
						// then Attention. Text containing two of these words gets the label and
						// icon class of the first one found.
						if (value.contains("Critical")) {
							cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.critical"));
							cellValue.put("i_tag_left_class", "icn-severity critical-circle");
						}
						else if (value.contains("Trouble")) {
							cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.trouble"));
							cellValue.put("i_tag_left_class", "icn-severity trouble-circle");
						}
						else if (value.contains("Attention")) {
							cellValue.put("value", resourceBundle.getString("erp.audit.alert.severity.attention"));
							cellValue.put("i_tag_left_class", "icn-severity attention-circle");
						}
						// The length test uses the raw string, not the localized label. For
						// example, a 100-character value becomes its first 70 characters plus
						// "..." (73 in all), replacing any severity label set above, and the full
						// text goes into tooltip. Text already containing the localized "more"
						// word is left whole.
						if (value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))) {
							value = value.substring(0, 70) + "...";
							cellValue.put("value", value);
							cellValue.put("tooltip", rowValue.toString());
						}
						rowJsonArray.put(cellValue);
					}
					reporListJsonArray.put(rowJsonArray);
				}
				final JSONObject data = new JSONObject();
				// This path uses lowercase keys (columnList, reportList, value), unlike the
				// uppercase keys of the summary path, so each spelling must be kept as it is.
				data.put("columnList", columnListJsonArray);
				data.put("reportList", reporListJsonArray);
				finalJsonObject.put("DATA", data);
				finalJsonObject.put("NAME", "ui-table");
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return finalJsonObject;
	}
}
