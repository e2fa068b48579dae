/*
 * Drives the home dashboard API end to end: each test seeds rows with SchedulerImpl SQL, calls the
 * endpoints through ApiSession or a logged-in WebConsole, and checks the JSON they answer. The
 * layout tests take the tab from loadLayout and the container ids from loadContainers, then ask
 * loadComponent for one container, so the shared home layout must be the one they read.
 * Organization ids come from the per-instance org field, with org + 1 as a second organization,
 * and the @After method removes the Mailbox and Servers rows seeded under both.
 */
package com.calvodex.erp.client.ember.api.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Dashboards and home (/home/loadLayout, loadContainers, loadComponent over the shipped "Home" layout, getDashboardData). */
public class DashboardJobTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own id. For example, a
	 * nanoTime ending in 12345678 gives 912345678; org + 1 is then used as a second, distinct
	 * organization.
	 */
	private final long org = 900000000L + (System.nanoTime() % 100000000L);

	/**
	 * Runs an INSERT ... RETURNING statement and passes its single returned value through
	 * SchedulerImpl.lng, so callers get the generated key as a Long.
	 */
	private static Long id(String sql, Object... args) throws Exception {
		return SchedulerImpl.lng(SchedulerImpl.one(sql, args));
	}

	@After
	public void clean() throws Exception {
		// Mailbox rows for both ids are removed before the Servers row they reference by
		// SERVER_ID; the org + 1 mailbox exists only to prove the domain filter.
		SchedulerImpl.exec("DELETE FROM Mailbox WHERE ORG_ID IN (?, ?)", org, org + 1);
		SchedulerImpl.exec("DELETE FROM Servers WHERE ORG_ID = ?", org);
	}

	/** The home layout's tab lists its two widgets: the graph of report 2 and the table of report 1 (containers 1 and 2). */
	@Test
	public void homeLayoutListsItsTabAndWidgets() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject layout = new JSONObject(s.call("/home/loadLayout", ApiSession.params("params", "{\"isEmber\":true}")).body);
		// The shipped home layout has exactly one tab; its TAB_ID is what loadContainers needs.
		assertEquals(1, layout.getJSONArray("TABS").length());
		long tab = layout.getJSONArray("TABS").getJSONObject(0).getLong("TAB_ID");
		// DATA holds rows of containers; only the first row is read, and its two entries must be
		// containers 1 and 2 in that order.
		JSONArray row = new JSONObject(s.call("/home/loadContainers", ApiSession.params("params", new JSONObject().put("isEmber", true).put("tabId", tab).toString())).body)
				.getJSONArray("DATA").getJSONArray(0);
		assertEquals(2, row.length());
		assertEquals(1, row.getJSONObject(0).getLong("CONTAINER_ID"));
		assertEquals(2, row.getJSONObject(1).getLong("CONTAINER_ID"));
	}

	/** The table widget (container 2) shows the chosen organization's mailboxes; the graph widget (container 1) draws them per server as a chart. */
	@Test
	public void loadComponentGivesTheReportTableAndGraph() throws Exception {
		Long server = id("INSERT INTO Servers (ORG_ID, SERVER_NAME, DELETED, ADMIN_ENABLED) VALUES (?, 'EX8', false, true) RETURNING SERVER_ID", org);
		// Only this mailbox is linked to the server, so it is the one the table and graph must
		// show for org.
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL, SERVER_ID) VALUES (?, false, 'Ann Lee', 'ann@t8.test', ?)", org, server);
		// A mailbox under org + 1 with no server, which the domainName filter must leave out of
		// the table.
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL) VALUES (?, false, 'Bob Roe', 'bob@t8.test')", org + 1);
		ApiSession s = new ApiSession();
		// domainName carries the numeric organization id; it stays in params when the same object
		// is reused for the graph request.
		JSONObject params = new JSONObject().put("isEmber", true).put("containerId", "2").put("componentName", "Mailboxes").put("domainName", org);
		ApiSession.Reply r = s.call("/home/loadComponent", ApiSession.params("params", params.toString()));
		assertEquals(200, r.code);
		JSONObject widget = new JSONObject(r.body).getJSONObject("DATA");
		assertEquals("ui-table", widget.getString("NAME"));
		JSONArray rows = widget.getJSONObject("DATA").getJSONArray("reportList");
		assertEquals("only the chosen organization's mailbox", 1, rows.length());
		// Each row is an array of cell objects read by their "value" key: cell 0 holds the display
		// name and cell 1 the email address.
		assertEquals("Ann Lee", rows.getJSONArray(0).getJSONObject(0).get("value"));
		assertEquals("ann@t8.test", rows.getJSONArray(0).getJSONObject(1).get("value"));
		// Reusing params keeps domainName, so the graph counts the single org mailbox: one point
		// on EX8 with y = 1.
		params.put("containerId", "1").put("componentName", "Mailboxes by Server");
		JSONObject graph = new JSONObject(s.call("/home/loadComponent", ApiSession.params("params", params.toString())).body).getJSONObject("DATA");
		assertEquals(graph.toString(), 1, graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0).getInt("y"));
		assertEquals("EX8", graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("name"));
	}

	/** The user's home dashboard is made on first load, copied from the default layout with its quick links widget (the links of
	 *  the Mailbox Reports category and the three alert rows); report 2's graph pinned to its Exchange Server tab shows there
	 *  (Ann and Bob on EX1). */
	@Test
	public void pinnedReportAndQuickLinksShowOnTheUsersDashboard() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("d" + System.nanoTime());
		try {
			com.calvodex.testutil.WebConsole web = new com.calvodex.testutil.WebConsole();
			web.login("admin", "admin");
			// The web console reaches the same operations through /RestAPI/GetEmberDashboard, with
			// the operation name passed as a parameter.
			JSONObject layout = new JSONObject(web.post("/RestAPI/GetEmberDashboard", "operation", "loadLayout", "params", "{\"isEmber\":true}").body());
			long tab = layout.getJSONArray("TABS").getJSONObject(0).getLong("TAB_ID");
			JSONObject pin = new JSONObject(web.post("/exchange/api/json/home/getPinToDashboardDetails", "queryParams",
					new JSONObject().put("SERVICE", "EXCHANGE_SERVER").put("REPORT_ID", "2").put("graphId", 1).toString()).body());
			// TAB_SERVICE maps each tab id, as a string key, to its service; the home tab must
			// accept EXCHANGE_SERVER pins.
			assertEquals(pin.toString(), "EXCHANGE_SERVER", pin.getJSONObject("TAB_SERVICE").getString(String.valueOf(tab)));
			// DOMAIN_SELECTION with DOMAIN_ID scopes the pinned graph to the described
			// organization, whose servers give EX1 two mailboxes and EX2 one.
			web.post("/exchange/api/json/home/pinToDashboard", "queryParams", new JSONObject().put("CONTAINER_NAME", "Mailboxes by Server").put("LAYOUT_ID", pin.get("LAYOUT_ID"))
					.put("GRAPH_TYPE", "bar").put("COLOR", "#0091CC").put("TAB_ID", tab).put("SERVICE", "EXCHANGE_SERVER").put("MODULE_NAME", "dashboardGraph").put("TAB", "REPORTS")
					.put("REPORT_ID", "2").put("GRAPH_ID", 1).put("DOMAIN_SELECTION", true).put("DOMAIN_ID", orgId).put("TAB_SERVICE", "EXCHANGE_SERVER").toString());
			JSONArray row = new JSONObject(web.post("/RestAPI/GetEmberDashboard", "operation", "loadContainers", "params", new JSONObject().put("isEmber", true).put("tabId", tab).toString()).body())
					.getJSONArray("DATA").getJSONArray(0);
			// The pinned widget is taken as the last container of the first row; the first
			// container is read later as the quick links widget.
			String container = String.valueOf(row.getJSONObject(row.length() - 1).getLong("CONTAINER_ID"));
			JSONObject graph = new JSONObject(web.post("/RestAPI/GetEmberDashboard", "operation", "loadComponent", "params",
					new JSONObject().put("isEmber", true).put("containerId", container).put("tabId", tab).toString()).body()).getJSONObject("DATA");
			assertEquals(graph.toString(), "[{\"name\":\"EX1\",\"y\":2},{\"name\":\"EX2\",\"y\":1}]", graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").toString());
			JSONObject widget = new JSONObject(web.post("/RestAPI/GetEmberDashboard", "operation", "loadComponent", "params", new JSONObject().put("isEmber", true)
					.put("containerId", String.valueOf(row.getJSONObject(0).getLong("CONTAINER_ID"))).put("tabId", tab).put("orgId", orgId).toString()).body());
			assertEquals(widget.toString(), "ui-quicklink-custom", widget.getString("NAME"));
			String links = widget.getJSONArray("DATA").toString();
			assertTrue(links, links.contains("{\"display_name\":\"Mailboxes\",\"url\":\"index.do?url=emberapp&selectedTab=index#/reports/1\"}"));
			assertTrue(links, links.contains("{\"alertCount\":\"0\",\"display_name\":\"erp.audit.alert.severity.attention\",\"url\":\"#/audit/alerts/60?methodToCall=getAlerts&selectedTab=audit&filterName_0=Severity&relOperator_0=equals&filterValue_0=%7B%223%22:%22%22%7D&inputDaysWithTime=today\"}"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
			// the user's own dashboard goes too: the home layout tests read the shared one
			SchedulerImpl.exec("DELETE FROM ADSLayout WHERE LAYOUT_ID IN (SELECT LAYOUT_ID FROM ERPDashboard WHERE LOGIN_ID = 1)");
			SchedulerImpl.exec("DELETE FROM ERPDashboard WHERE LOGIN_ID = 1");
		}
	}

	/** An unknown container answers nothing: the widget shows "unavailable". */
	@Test
	public void unknownContainerAnswersNothing() throws Exception {
		// The container id matches no container, and isEmber is false here, unlike the other
		// calls.
		JSONObject params = new JSONObject().put("isEmber", false).put("containerId", "987654321").put("componentName", "x");
		ApiSession.Reply r = new ApiSession().call("/home/loadComponent", ApiSession.params("params", params.toString()));
		assertEquals(200, r.code);
		// Status 200 with an empty body, not an error status, is the expected answer.
		assertEquals("", r.body);
	}

	/** The home page lists the organizations with their credential (domain\\user, "-" when no user is stored) and global catalog. */
	@Test
	public void dashboardDataListsOrganizationsWithCredentials() throws Exception {
		// One credential carries a user name and a second carries only a domain, so both UserName
		// forms are covered.
		Long cred = id("INSERT INTO CREDENTIALS (USER_NAME, DOMAIN_NAME, PASSWORD) VALUES ('svc', 't8dom', 'x') RETURNING CREDENTIAL_ID");
		Long bare = id("INSERT INTO CREDENTIALS (DOMAIN_NAME) VALUES ('t8dom') RETURNING CREDENTIAL_ID");
		try {
			SchedulerImpl.exec("INSERT INTO Organizations (ORG_ID, ORG_NAME, DISPLAY_NAME, CREDENTIAL_ID, GLOBAL_CATALOG, IS_DEFAULT) VALUES (?, ?, ?, ?, 'gc.t8.test', false)", org, "t8-" + org, "T8 " + org, cred);
			SchedulerImpl.exec("INSERT INTO Organizations (ORG_ID, ORG_NAME, DISPLAY_NAME, CREDENTIAL_ID, GLOBAL_CATALOG, IS_DEFAULT) VALUES (?, ?, ?, ?, 'gc.t8.test', false)", org + 1, "t8-" + (org + 1), "T8b", bare);
			ApiSession.Reply r = new ApiSession().call("/home/getDashboardData", ApiSession.params("queryParams", "{}"));
			assertEquals(200, r.code);
			JSONObject data = new JSONObject(r.body);
			assertTrue(data.getBoolean("isExchangeServerConfigured"));
			JSONObject mine = null, other = null;
			JSONArray orgs = data.getJSONArray("orgList");
			// Other organizations in the table are skipped; if either seeded id is missing, mine
			// or other stays null and the later getString call throws.
			for (int i = 0; i < orgs.length(); i++) {
				if (orgs.getJSONObject(i).getLong("OrgId") == org) mine = orgs.getJSONObject(i);
				if (orgs.getJSONObject(i).getLong("OrgId") == org + 1) other = orgs.getJSONObject(i);
			}
			assertEquals("t8-" + org, mine.getString("OrgName"));
			// The Java literal is t8dom\svc: the domain, a backslash, then the user.
			assertEquals("t8dom\\svc", mine.getString("UserName"));
			assertEquals("gc.t8.test", mine.getString("GC"));
			assertEquals("-", other.getString("UserName"));
		} finally {
			// Organizations rows are removed before the CREDENTIALS rows they reference.
			SchedulerImpl.exec("DELETE FROM Organizations WHERE ORG_ID IN (?, ?)", org, org + 1);
			SchedulerImpl.exec("DELETE FROM CREDENTIALS WHERE CREDENTIAL_ID IN (?, ?)", cred, bare);
		}
	}
}
