package com.calvodex.o365.client.dashboard;

import static org.junit.Assert.*;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.o365.client.common.TabElements;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.calvodex.testutil.O365Call;

/**
 * Job 51: the Office 365 dashboard of the signed-in admin (DashboardAction.getDashboard): its layout with the overview
 * tab; the module's tabs and menus (TabElements) as the admin's role sees them.
 */
public class O365DashboardJobTest {

	@Test
	public void adminGetsTheOverviewDashboard() throws Exception {
		JSONObject dashboard = new JSONObject(O365Call.call(new DashboardAction(), "getDashboard"));
		assertEquals(dashboard.toString(), 1L, dashboard.getLong("UserId"));
		assertTrue(dashboard.toString(), dashboard.getLong("LayoutId") > 0);
		assertEquals("o365.dashboard.tab.overview", dashboard.getJSONArray("Lhs").getJSONObject(0).getJSONObject("Tab").getString("Name"));
		assertTrue(dashboard.has("Rhs"));
		// the admin's dashboard goes again, as the other dashboards' tests find the layouts of a fresh install
		long layout = dashboard.getLong("LayoutId");
		SchedulerImpl.exec("DELETE FROM adstabvscontainer WHERE tab_id IN (SELECT tab_id FROM adslayouttabs WHERE layout_id = ?)", layout);
		SchedulerImpl.exec("DELETE FROM adslayoutlhs WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adslayouttabs WHERE layout_id = ?", layout);
		SchedulerImpl.exec("DELETE FROM adslayout WHERE layout_id = ?", layout);
	}

	@Test
	public void adminSeesTheModulesTabsAndMenus() throws Exception {
		JSONArray tabs = new JSONArray(O365Call.call(new TabElements(), "getMainTabs"));
		assertTrue(tabs.toString(), tabs.toString().contains("\"TAB_NAME\":\"REPORTS\"") && tabs.toString().contains("\"TAB_NAME\":\"ADMIN\""));
		JSONObject reports = new JSONObject(O365Call.call(new TabElements(), "getReportLHS"));
		JSONObject exchange = reports.getJSONArray("QL_MENU").getJSONObject(0);
		assertEquals("EXCHANGE", exchange.getString("MENU_NAME"));
		assertTrue(exchange.toString(), exchange.toString().contains("\"MENU_NAME\":\"ALL_USERS\""));
		assertTrue(reports.toString(), reports.getJSONArray("QL_BLOCKED_T").toString().contains("ALL_USERS"));
		JSONObject admin = new JSONObject(O365Call.call(new TabElements(), "getAdminLHS"));
		assertEquals("OFFICE_365_SETTINGS", admin.getJSONArray("CHILD_MENUS").getJSONObject(0).getString("MENU_NAME"));
	}
}
