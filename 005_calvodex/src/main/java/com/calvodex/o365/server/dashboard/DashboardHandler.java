/*
 * Builds and serves the Office 365 dashboard on top of the inherited layout, tab and container
 * handling. setupDefaultDashboard writes a layout with one tab the first time a user needs one,
 * then calls addGraph once per graph model. Each addGraph call writes a graph row, links it to a
 * component, container, tab slot and widget, and saves a date range for each of the model's
 * reports. getGraph builds charts through the data provider and generator classes and caches them
 * per user until a realtime request or invalidateGraphCachesForUsers replaces them. Shared links
 * are export rows keyed by a random id, which the getExported methods look up by id and type and
 * render as the sharing user.
 */
package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.o365.handler.O365DashboardHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.graphs.GraphHandler;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Office 365 dashboard. Layouts, tabs, containers and graph look-ups are those of the
 * Exchange module's O365DashboardHandler (inherited). Each graph on a dashboard is an
 * O365DashboardGraphs row shown in a layout container of the user's first tab through the
 * "O365Graphs" layout module. Shared (embedded) dashboards, graphs and recent-alert lists are
 * O365DashboardExports rows whose random EXPORT_ID is the link.
 */
public class DashboardHandler extends O365DashboardHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	public static final String GRAPH_MODULE = "O365Graphs";
	public static final String DATA_PROVIDER = "com.calvodex.o365.client.graphs.GraphDataProvider";
	public static final String GENERATOR = "com.calvodex.o365.server.graphs.GraphGenerator";
	private static final String EXPORTS = "O365DashboardExports";
	/**
	 * Source of every EXPORT_ID; addExport clears the sign bit of each value it draws, so the ids
	 * are never negative.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Charts keyed by user id, then by "gId:accId". Entries never expire on their own: only a
	 * realtime getGraph call overwrites one, and invalidateGraphCachesForUsers drops a whole user.
	 */
	private static final ConcurrentHashMap<Long, ConcurrentHashMap<String, JSONObject>> GRAPH_CACHE = new ConcurrentHashMap<Long, ConcurrentHashMap<String, JSONObject>>();

	/**
	 * Every method that acts for "the signed-in user" gets that user's id from here.
	 */
	private static Long currentUserId() {
		return AuthUtil.getUserCredential().getUserId();
	}

	/**
	 * The graph containers of the tab for the signed-in user.
	 */
	public static JSONArray getContainers(long tabId, long accId) {
		// Delegates to the inherited three-argument form, which getExportedDashboard also calls
		// with the sharing user's id instead.
		return getContainers(tabId, accId, currentUserId());
	}

	/**
	 * Header containers (the right-hand column) of the layout's tabs.
	 */
	public static JSONArray getRHS(long layoutId, HttpServletRequest request) {
		JSONArray containers = new JSONArray();
		try {
			// Each tab is queried on its own, and only its rows with IS_HEADER true are kept, as
			// {conId, priId}; a layout without tabs gives an empty array.
			JSONArray tabs = getTabs(layoutId);
			for (int i = 0; i < tabs.length(); i++) {
				Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabs.getJSONObject(i).getLong("Id"), QueryConstants.EQUAL);
				c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "IS_HEADER"), true, QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
				for (Iterator it = dObj.getRows("ADSTabVsContainer"); it.hasNext();) {
					Row row = (Row) it.next();
					containers.put(new JSONObject().put("conId", row.get("CONTAINER_ID")).put("priId", row.get("PRIORITY_ID")));
				}
			}
		} catch (Exception e) {
			// On an error, the containers collected before the failure are still returned.
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return containers;
	}

	/**
	 * Finds the "O365Graphs" module row, or creates it with the provider and generator classes the
	 * first time a graph is added.
	 */
	private static Long getModuleId() throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("ADSLayoutModules", new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), GRAPH_MODULE, QueryConstants.EQUAL));
		if (!dObj.isEmpty()) {
			return (Long) dObj.getFirstRow("ADSLayoutModules").get("MODULE_ID");
		}
		WritableDataObject module = new WritableDataObject();
		Row row = new Row("ADSLayoutModules");
		row.set("NAME", GRAPH_MODULE);
		row.set("DATA_PROVIDER_CLASS", DATA_PROVIDER);
		row.set("GENERATOR_CLASS", GENERATOR);
		module.addRow(row);
		CommonUtil.getPersistence().add(module);
		// Read back from the row after the add, which is where the new module's generated id is
		// taken from.
		return (Long) row.get("MODULE_ID");
	}

	/**
	 * Creates the signed-in user's dashboard: a layout with one tab holding every graph model
	 * that is not deprecated, then starts the graphs' reports for the tenant.
	 */
	public static void setupDefaultDashboard(Long accId) throws Exception {
		Long userId = currentUserId();
		// getLayout gives -1 when the user has no layout, so a repeat call builds nothing new and
		// only refreshes the tenant's reports below.
		if (getLayout(userId) == -1L) {
			WritableDataObject dObj = new WritableDataObject();
			Row layout = new Row("ADSLayout");
			layout.set("LAYOUT_NAME", "Ember_Dashboard_" + userId);
			layout.set("USER_ID", userId);
			dObj.addRow(layout);
			Row tab = new Row("ADSLayoutTabs");
			tab.set("TAB_NAME", "o365.dashboard.tab.overview");
			// The tab and LHS rows take their ids from rows in the same data object, so the single
			// add at the end writes all three together.
			tab.set("LAYOUT_ID", layout.get("LAYOUT_ID"));
			tab.set("IS_CUSTOMIZABLE", true);
			tab.set("IS_TRANSLATION_NEEDED", true);
			dObj.addRow(tab);
			Row lhs = new Row("ADSLayoutLHS");
			lhs.set("TAB_ID", tab.get("TAB_ID"));
			lhs.set("LAYOUT_ID", layout.get("LAYOUT_ID"));
			lhs.set("PRIORITY_ID", 1L);
			dObj.addRow(lhs);
			CommonUtil.getPersistence().add(dObj);
			DataObject models = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), true, QueryConstants.NOT_EQUAL));
			for (Iterator it = models.getRows("O365GraphModels"); it.hasNext();) {
				Row model = (Row) it.next();
				// Every model gets its own container, 33 wide, covering
				// GraphHandler.DEFAULT_PERIOD_DAYS.
				addGraph((Long) model.get("GRAPH_MODEL_ID"), GraphHandler.DEFAULT_PERIOD_DAYS, String.valueOf(model.get("NAME")), 33L);
			}
		}
		// Runs for both new and existing layouts, but only when a real tenant id (above 0) is
		// given.
		if (accId != null && accId > 0) {
			updateDashboard(userId, accId);
		}
	}

	/**
	 * Adds a graph of the model to the signed-in user's first tab, covering the last period days.
	 * Returns its DASHBOARD_GRAPH_ID.
	 */
	public static long addGraph(long graphModelId, int period, String name, long width) throws Exception {
		Long userId = currentUserId();
		long layoutId = getLayout(userId);
		JSONArray tabs = getTabs(layoutId);
		// A user without a layout gets no tabs here (getLayout gives -1), so a graph cannot be
		// added before setupDefaultDashboard has run.
		if (tabs.length() == 0) {
			throw new Exception("o365.dashboard.no_layout");
		}
		Long moduleId = getModuleId();
		WritableDataObject dObj = new WritableDataObject();
		Row graph = new Row("O365DashboardGraphs");
		graph.set("GRAPH_MODEL_ID", graphModelId);
		graph.set("USER_ID", userId);
		dObj.addRow(graph);
		// The graph row is written alone first, so its generated DASHBOARD_GRAPH_ID exists before
		// the rows that refer to it.
		CommonUtil.getPersistence().add(dObj);
		Long dashGraphId = (Long) graph.get("DASHBOARD_GRAPH_ID");

		dObj = new WritableDataObject();
		Row component = new Row("ADSModuleVsComponent");
		// The component id is the dashboard graph id itself; removeGraph depends on this match,
		// together with MODULE_TABLE_NAME, to find the graph row.
		component.set("COMPONENT_ID", dashGraphId);
		component.set("COMPONENT_DISPLAY_NAME", name);
		component.set("COMPONENT_NAME", String.valueOf(dashGraphId));
		component.set("MODULE_ID", moduleId);
		component.set("MODULE_TABLE_NAME", "O365DashboardGraphs");
		component.set("CRITERIA_COLUMN", "DASHBOARD_GRAPH_ID");
		component.set("REQUIRED_COLUMN", "DASHBOARD_GRAPH_ID");
		dObj.addRow(component);
		Row container = new Row("ADSLayoutContainers");
		container.set("LAYOUT_ID", layoutId);
		container.set("CONTAINER_NAME", name);
		container.set("WIDTH", (int) width);
		container.set("HEIGHT", 300);
		dObj.addRow(container);
		Row containerComponent = new Row("ADSContainerVsComponent");
		containerComponent.set("CONTAINER_ID", container.get("CONTAINER_ID"));
		containerComponent.set("COMPONENT_ID", dashGraphId);
		containerComponent.set("MODULE_ID", moduleId);
		dObj.addRow(containerComponent);
		// New graphs always go on the first tab.
		Long tabId = tabs.getJSONObject(0).getLong("Id");
		Row tabContainer = new Row("ADSTabVsContainer");
		tabContainer.set("TAB_ID", tabId);
		tabContainer.set("CONTAINER_ID", container.get("CONTAINER_ID"));
		// Places the container last: with 3 containers already on the tab, header ones included,
		// PRIORITY_ID becomes 4.
		tabContainer.set("PRIORITY_ID", (long) CommonUtil.getPersistence().get("ADSTabVsContainer", new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL)).size("ADSTabVsContainer") + 1);
		tabContainer.set("IS_HEADER", false);
		dObj.addRow(tabContainer);
		Row widget = new Row("ERPWidgets");
		widget.set("CONTAINER_ID", container.get("CONTAINER_ID"));
		widget.set("LAYOUT_ID", layoutId);
		widget.set("SERVICE_NAME", "EXCHANGE_ONLINE");
		widget.set("WIDGET_TYPE", "GRAPH");
		dObj.addRow(widget);
		CommonUtil.getPersistence().add(dObj);

		long end = System.currentTimeMillis();
		// Period days become milliseconds: for period 7, startDate is end minus 604,800,000, with
		// both sent as strings.
		JSONObject params = new JSONObject().put("datePicked", new JSONObject().put("startDate", String.valueOf(end - period * 86400000L)).put("endDate", String.valueOf(end)));
		JSONArray reports = GraphHandler.getReportsList(graphModelId);
		for (int i = 0; i < reports.length(); i++) {
			// Every report of the model gets the same range, saved against this dashboard graph
			// and user.
			GraphHandler.setGraphParams(reports.getJSONObject(i).getLong("report_id"), dashGraphId, userId, params);
		}
		return dashGraphId;
	}

	/**
	 * Removes the container and, for a graph container, its dashboard graph.
	 */
	public static void removeGraph(long containerId) throws Exception {
		DataObject components = CommonUtil.getPersistence().get("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
		for (Iterator it = components.getRows("ADSContainerVsComponent"); it.hasNext();) {
			Long componentId = (Long) ((Row) it.next()).get("COMPONENT_ID");
			// Only components registered to the O365DashboardGraphs table count as graphs; for
			// those, the component row and the graph row are deleted.
			Criteria graphComponent = new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_TABLE_NAME"), "O365DashboardGraphs", QueryConstants.EQUAL, false));
			if (!CommonUtil.getPersistence().get("ADSModuleVsComponent", graphComponent).isEmpty()) {
				CommonUtil.getPersistence().delete(graphComponent);
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), componentId, QueryConstants.EQUAL));
			}
		}
		// The link rows are removed before the container row itself; components of other modules
		// keep their own rows.
		for (String table : new String[] { "ADSContainerVsComponent", "ADSTabVsContainer", "ERPWidgets", "ADSLayoutContainers" }) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "CONTAINER_ID"), containerId, QueryConstants.EQUAL));
		}
	}

	/**
	 * The chart of one dashboard graph. params: gId, accId, and optionally isRealtime (to skip the
	 * cached chart) and userId (default: the signed-in user).
	 */
	public static JSONObject getGraph(JSONObject params) throws Exception {
		Long userId = params.has("userId") ? params.getLong("userId") : currentUserId();
		// Written back so the data provider receives the user id even when the caller left it out.
		params.put("userId", userId);
		// For example, gId 12 and accId 5 give "12:5"; a missing value is read as 0.
		String key = params.optLong("gId") + ":" + params.optLong("accId");
		ConcurrentHashMap<String, JSONObject> cache = GRAPH_CACHE.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, JSONObject>());
		// A realtime request skips the cached chart but still stores the new one, so it also
		// refreshes the cache.
		if (!params.optBoolean("isRealtime") && cache.containsKey(key)) {
			return cache.get(key);
		}
		JSONObject graph = generateGraph(GENERATOR, getDataModel(DATA_PROVIDER, null, params));
		cache.put(key, graph);
		return graph;
	}

	/**
	 * Drops the cached charts of these users, for example after their roles changed.
	 */
	public static void invalidateGraphCachesForUsers(List<Long> userIds) {
		for (Object userId : userIds) {
			// Entries are parsed from their text, so any element whose text is not a number throws
			// NumberFormatException.
			GRAPH_CACHE.remove(Long.valueOf(userId.toString()));
		}
	}

	/**
	 * The graph models a user can add: {graph_id, name, type, added, HAS_INPUT}.
	 */
	public static JSONArray getGraphWidgetDisplayList(Long userId) throws Exception {
		JSONArray list = new JSONArray();
		DataObject models = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "IS_DEPRECATED"), true, QueryConstants.NOT_EQUAL));
		DataObject added = CommonUtil.getPersistence().get("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "USER_ID"), userId, QueryConstants.EQUAL));
		for (Iterator it = models.getRows("O365GraphModels"); it.hasNext();) {
			Row model = (Row) it.next();
			Long modelId = (Long) model.get("GRAPH_MODEL_ID");
			JSONObject entry = new JSONObject();
			entry.put("graph_id", modelId);
			entry.put("name", model.get("NAME"));
			entry.putOpt("type", model.get("MODEL_TYPE"));
			// True when the user already has any dashboard graph of this model.
			entry.put("added", added.getRow("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL)) != null);
			entry.put("HAS_INPUT", hasTimePeriodInput(modelId));
			list.put(entry);
		}
		return list;
	}

	/**
	 * True when a report of the model takes a time period.
	 */
	public static boolean hasTimePeriodInput(long graphModelId) throws Exception {
		JSONArray reports = GraphHandler.getReportsList(graphModelId);
		for (int i = 0; i < reports.length(); i++) {
			Criteria c = new Criteria(Column.getColumn("O365ReportUIComponents", "REPORT_ID"), reports.getJSONObject(i).getLong("report_id"), QueryConstants.EQUAL);
			// COMPONENT_TYPE is matched ignoring case against the two time-period kinds; the first
			// report that has one ends the search.
			c = c.and(new Criteria(Column.getColumn("O365ReportUIComponents", "COMPONENT_TYPE"), new String[] { "TIME_PERIOD", "DB_TIME_PERIOD" }, QueryConstants.IN, false));
			if (!CommonUtil.getPersistence().get("O365ReportUIComponents", c).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts for the tenant: TOTAL_USERS, MANAGED_USERS, TOTAL_MAILBOXES, MANAGED_MAILBOXES and
	 * ALERTS (the last 24 hours).
	 */
	public static JSONObject getDashboardStats(Long accId, Long userId) {
		JSONObject stats = new JSONObject();
		// Rows whose deleted flag is null or false are counted as live users and mailboxes.
		Criteria users = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365Users", "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
		Criteria mailboxes = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), true, QueryConstants.NOT_EQUAL));
		stats.put("TOTAL_USERS", DBUtil.getCount("O365Users", users));
		stats.put("MANAGED_USERS", DBUtil.getCount("O365Users", users.and(new Criteria(Column.getColumn("O365Users", "MANAGED"), true, QueryConstants.EQUAL))));
		stats.put("TOTAL_MAILBOXES", DBUtil.getCount("O365Mailboxes", mailboxes));
		stats.put("MANAGED_MAILBOXES", DBUtil.getCount("O365Mailboxes", mailboxes.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL))));
		// Alerts are counted from exactly 24 hours before now, not from the start of the day.
		stats.put("ALERTS", DBUtil.getCount("O365AlertMessages", new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365AlertMessages", "CREATION_TIME"), new Date(System.currentTimeMillis() - 86400000L), QueryConstants.GREATER_EQUAL))));
		return stats;
	}

	private static JSONObject addExport(String type, Long accountId, Long graphId, long refreshPeriod) throws Exception {
		// Clearing the sign bit keeps the id in 0..Long.MAX_VALUE; this value is the whole shared
		// link.
		long exportId = RANDOM.nextLong() & Long.MAX_VALUE;
		WritableDataObject dObj = new WritableDataObject();
		Row row = new Row(EXPORTS);
		row.set("EXPORT_ID", exportId);
		row.set("EXPORT_TYPE", type);
		row.set("USER_ID", currentUserId());
		row.set("O365_ACCOUNT_ID", accountId);
		row.set("GRAPH_ID", graphId);
		row.set("REFRESH_PERIOD", refreshPeriod);
		row.set("CREATED_TIME", System.currentTimeMillis());
		dObj.addRow(row);
		CommonUtil.getPersistence().add(dObj);
		// The caller builds the link from unique_id.
		return new JSONObject().put("unique_id", exportId).put("refresh_period", refreshPeriod);
	}

	private static Row getExport(long exportId, String type) throws Exception {
		// The type must match as well, so a GRAPH export id cannot be opened as a dashboard or an
		// alert list.
		Criteria c = new Criteria(Column.getColumn(EXPORTS, "EXPORT_ID"), exportId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(EXPORTS, "EXPORT_TYPE"), type, QueryConstants.EQUAL));
		DataObject dObj = CommonUtil.getPersistence().get(EXPORTS, c);
		if (dObj.isEmpty()) {
			throw new Exception("o365.dashboard.export_not_found");
		}
		return dObj.getFirstRow(EXPORTS);
	}

	private static void setRefreshPeriod(long exportId, long refreshPeriod) throws Exception {
		// Matches the id alone, with no type, so both update methods below change any kind of
		// export; an unknown id changes nothing and throws nothing.
		DataObject dObj = CommonUtil.getPersistence().get(EXPORTS, new Criteria(Column.getColumn(EXPORTS, "EXPORT_ID"), exportId, QueryConstants.EQUAL));
		if (!dObj.isEmpty()) {
			Row row = dObj.getFirstRow(EXPORTS);
			row.set("REFRESH_PERIOD", refreshPeriod);
			dObj.updateRow(row);
			CommonUtil.getPersistence().update(dObj);
		}
	}

	/**
	 * Shares the signed-in user's dashboard of the tenant; refreshPeriod -1 means no refresh.
	 * Returns {unique_id, refresh_period}.
	 */
	public static JSONObject exportDashboard(long accountId, long refreshPeriod) throws Exception {
		// Dashboard and alert exports leave GRAPH_ID null.
		return addExport("DASHBOARD", accountId, null, refreshPeriod);
	}

	public static JSONObject exportGraph(long graphId, long accountId, long refreshPeriod) throws Exception {
		return addExport("GRAPH", accountId, graphId, refreshPeriod);
	}

	public static JSONObject embedRecentAlerts(long accountId, long refreshPeriod) throws Exception {
		return addExport("ALERTS", accountId, null, refreshPeriod);
	}

	public static void updateEmdedDashboardRefreshPeriod(long exportId, long refreshPeriod) throws Exception {
		setRefreshPeriod(exportId, refreshPeriod);
	}

	public static void updateEmbedWidgetRefreshPeriod(long exportId, long refreshPeriod) throws Exception {
		setRefreshPeriod(exportId, refreshPeriod);
	}

	/**
	 * The shared dashboard: Lhs [{Tab, Containers [container with its GRAPH]}] of the owner's
	 * layout, with refresh_period and account_id.
	 */
	public static JSONObject getExportedDashboard(long exportId) throws Exception {
		Row export = getExport(exportId, "DASHBOARD");
		// Everything below is built as the sharing user, for the stored tenant, not as whoever
		// opens the link.
		Long userId = (Long) export.get("USER_ID");
		Long accountId = (Long) export.get("O365_ACCOUNT_ID");
		JSONArray lhs = new JSONArray();
		JSONArray tabs = getTabs(getLayout(userId));
		for (int i = 0; i < tabs.length(); i++) {
			JSONArray containers = getContainers(tabs.getJSONObject(i).getLong("Id"), accountId, userId);
			for (int j = 0; j < containers.length(); j++) {
				JSONObject container = containers.getJSONObject(j);
				// Realtime, so each view generates fresh charts, which also replaces the sharing
				// user's cached ones.
				container.put("GRAPH", getGraph(new JSONObject().put("gId", container.get("gId")).put("accId", accountId).put("userId", userId).put("isRealtime", true)));
			}
			lhs.put(new JSONObject().put("Tab", tabs.getJSONObject(i)).put("Containers", containers));
		}
		return new JSONObject().put("Lhs", lhs).put("refresh_period", export.get("REFRESH_PERIOD")).put("account_id", accountId);
	}

	/**
	 * The shared graph: {gId, accId, GRAPH, refresh_period}.
	 */
	public static JSONObject getExportedGraph(long exportId) throws Exception {
		Row export = getExport(exportId, "GRAPH");
		JSONObject params = new JSONObject().put("gId", export.get("GRAPH_ID")).put("accId", export.get("O365_ACCOUNT_ID")).put("userId", export.get("USER_ID"));
		// The copy is taken before isRealtime is added, because the receiver is evaluated before
		// the argument, so the reply carries only gId, accId and userId next to GRAPH and
		// refresh_period.
		return new JSONObject(params.toString()).put("GRAPH", getGraph(params.put("isRealtime", true))).put("refresh_period", export.get("REFRESH_PERIOD"));
	}

	/**
	 * The 25 latest alerts of the shared tenant: {ALERTS [{ALERT_MESSAGE, SEVERITY, CREATION_TIME,
	 * CALLER, TARGET}], refresh_period}.
	 */
	public static JSONObject getExportedRecentAlerts(long exportId) throws Exception {
		Row export = getExport(exportId, "ALERTS");
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365AlertMessages"));
		query.addSelectColumn(Column.getColumn("O365AlertMessages", "*"));
		query.setCriteria(new Criteria(Column.getColumn("O365AlertMessages", "O365_ACCOUNT_ID"), export.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("O365AlertMessages", "CREATION_TIME"), false));
		// Newest first, rows 1 to 25 of the sorted result.
		query.setRange(new Range(1, 25));
		DataObject dObj = CommonUtil.getPersistence().get(query);
		JSONArray alerts = new JSONArray();
		for (Iterator it = dObj.getRows("O365AlertMessages"); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject alert = new JSONObject();
			for (String column : new String[] { "ALERT_MESSAGE", "SEVERITY", "CREATION_TIME", "CALLER", "TARGET" }) {
				// Null columns are left out of the alert.
				alert.putOpt(column, row.get(column));
			}
			alerts.put(alert);
		}
		return new JSONObject().put("ALERTS", alerts).put("refresh_period", export.get("REFRESH_PERIOD"));
	}
}
