/*
 * Tests call DashboardAction and TabElements through O365Call and inspect the JSON they return.
 * The sync test also runs the O365DashboardUpdater task through TaskRun, then reads its results
 * from the graph call and the mail-traffic table. Each test that fetches the dashboard tears its
 * layout down again with removeDashboard, table by table. The menu test only reads.
 */
package com.calvodex.o365.client.dashboard;

import static org.junit.Assert.*;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.o365.client.common.TabElements;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.TaskRun;

/**
 * The Office 365 dashboard of the signed-in admin (DashboardAction.getDashboard): its layout with the overview
 * tab; the module's tabs and menus (TabElements: reports, management tasks, admin) as the admin's role sees them. With a tenant added in the console, the
 * dashboard sync (O365DashboardUpdater, through the task engine) fills the dashboard's graph, which counts the
 * described tenant's two mailboxes and three users, and stores the tenant's mail traffic (MAIL_TRAFFIC_SUMMARY).
 */
public class O365DashboardJobTest {

	@Test
	public void adminGetsTheOverviewDashboard() throws Exception {
		JSONObject dashboard = new JSONObject(O365Call.call(new DashboardAction(), "getDashboard"));
		// The dashboard belongs to user id 1, the user whose graphs removeDashboard deletes.
		assertEquals(dashboard.toString(), 1L, dashboard.getLong("UserId"));
		assertTrue(dashboard.toString(), dashboard.getLong("LayoutId") > 0);
		assertEquals("o365.dashboard.tab.overview", dashboard.getJSONArray("Lhs").getJSONObject(0).getJSONObject("Tab").getString("Name"));
		assertTrue(dashboard.has("Rhs"));
		removeDashboard(dashboard.getLong("LayoutId"));
	}

	/** The admin's dashboard goes again, as the other dashboards' tests find the layouts of a fresh install. */
	private static void removeDashboard(long layout) throws Exception {
		// Component links are deleted before o365dashboardgraphs, because the subquery reads the
		// graph ids from it.
		SchedulerImpl.exec("DELETE FROM adsmodulevscomponent WHERE module_table_name = 'O365DashboardGraphs' AND component_id IN (SELECT dashboard_graph_id FROM o365dashboardgraphs WHERE user_id = 1)");
		SchedulerImpl.exec("DELETE FROM o365dashboardgraphs WHERE user_id = 1");
		// Child rows go first: container-component links, widgets and tab-container links, each
		// reached through the layout, then containers, LHS, tabs and finally the layout row.
		SchedulerImpl.exec("DELETE FROM adscontainervscomponent WHERE container_id IN (SELECT container_id FROM adslayoutcontainers WHERE layout_id = ?)", layout);
		SchedulerImpl.exec("DELETE FROM erpwidgets WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adstabvscontainer WHERE tab_id IN (SELECT tab_id FROM adslayouttabs WHERE layout_id = ?)", layout);
		SchedulerImpl.exec("DELETE FROM adslayoutcontainers WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adslayoutlhs WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adslayouttabs WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adslayout WHERE layout_id = ?", layout);
	}

	@Test
	public void dashboardSyncCountsTheTenantsUsersAndMailboxes() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		Long layout = null;
		try {
			JSONObject dashboard = new JSONObject(O365Call.call(new DashboardAction(), "getDashboard"));
			layout = dashboard.getLong("LayoutId");
			// The first container of the first LHS tab supplies the gId passed to getGraph.
			JSONObject graph = dashboard.getJSONArray("Lhs").getJSONObject(0).getJSONArray("Containers").getJSONObject(0);
			// TaskRun.run returns the task's result, whose TASK_EXECUTION_STATUS must be SUCCESS.
			assertEquals("SUCCESS", TaskRun.run("O365DashboardUpdater").get("TASK_EXECUTION_STATUS"));
			String counts = null;
			// Asks for the real-time graph every 500 ms, for up to 60 s, and stops early on a
			// Count row of 2 mailboxes and 3 users; counts keeps the last reply for the assertion
			// message.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(500)) {
				JSONObject chart = new JSONObject(O365Call.call(new DashboardAction(), "getGraph", "params",
					new JSONObject().put("gId", graph.get("gId")).put("accId", account).put("isRealtime", true).toString()));
				counts = chart.toString();
				if (counts.contains("[\"Count\",2,3]")) break;
			}
			assertTrue(counts, counts.contains("[\"Count\",2,3]"));
			// Waits for at least 2 mail-traffic rows, then expects their message counts to sum to
			// 17.
			for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM o365mailtraffic WHERE o365_account_id = ?", account)) < 2
					&& System.currentTimeMillis() < end; Thread.sleep(300)) { }
			assertEquals(17L, SchedulerImpl.lng(SchedulerImpl.one("SELECT sum(message_count) FROM o365mailtraffic WHERE o365_account_id = ?", account)).longValue());
		} finally {
			if (layout != null) removeDashboard(layout);
			// The rows the sync stored for the tenant are deleted before the tenant is removed.
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", account);
			SchedulerImpl.exec("DELETE FROM o365mailboxes WHERE o365_account_id = ?", account);
			SchedulerImpl.exec("DELETE FROM o365mailtraffic WHERE o365_account_id = ?", account);
			tenant.remove(s, account);
		}
	}

	@Test
	public void adminSeesTheModulesTabsAndMenus() throws Exception {
		JSONArray tabs = new JSONArray(O365Call.call(new TabElements(), "getMainTabs"));
		assertTrue(tabs.toString(), tabs.toString().contains("\"TAB_NAME\":\"REPORTS\"") && tabs.toString().contains("\"TAB_NAME\":\"ADMIN\""));
		JSONObject reports = new JSONObject(O365Call.call(new TabElements(), "getReportLHS"));
		// The first quick-link menu of the reports LHS is expected to be EXCHANGE; ALL_USERS must
		// be in it and also in QL_BLOCKED_T.
		JSONObject exchange = reports.getJSONArray("QL_MENU").getJSONObject(0);
		assertEquals("EXCHANGE", exchange.getString("MENU_NAME"));
		assertTrue(exchange.toString(), exchange.toString().contains("\"MENU_NAME\":\"ALL_USERS\""));
		assertTrue(reports.toString(), reports.getJSONArray("QL_BLOCKED_T").toString().contains("ALL_USERS"));
		JSONObject tasks = new JSONObject(O365Call.call(new TabElements(), "getTasksLHS"));
		// In the tasks LHS, ENABLE_ARCHIVE must appear in the first menu and in QL_BLOCKED_T.
		assertTrue(tasks.toString(), tasks.getJSONArray("QL_MENU").getJSONObject(0).toString().contains("\"MENU_NAME\":\"ENABLE_ARCHIVE\"")
				&& tasks.getJSONArray("QL_BLOCKED_T").toString().contains("ENABLE_ARCHIVE"));
		JSONObject admin = new JSONObject(O365Call.call(new TabElements(), "getAdminLHS"));
		// OFFICE_365_SETTINGS must be the first child menu of the admin LHS.
		assertEquals("OFFICE_365_SETTINGS", admin.getJSONArray("CHILD_MENUS").getJSONObject(0).getString("MENU_NAME"));
	}
}
