package com.calvodex.erp.client.ember.api.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Job 43: dashboards and home (/exchange/api/json/home/loadComponent with DashboardTableDataProvider over report 1, getDashboardData). */
public class DashboardJobTest {
	private final long org = 900000000L + (System.nanoTime() % 100000000L);
	private Long module, container, graph, graphOpt;

	private static Long id(String sql, Object... args) throws Exception {
		return SchedulerImpl.lng(SchedulerImpl.one(sql, args));
	}

	/** A container whose component is a home graph over report 1 ("Mailboxes", view 1); one mailbox in a fresh org. */
	private void seed() throws Exception {
		graphOpt = id("INSERT INTO GraphOptions (CV_ID, GRAPH_TYPE, GRAPH_NAME, GRAPH_TITLE, XCOLUMN, YCOLUMN) VALUES (1, 'bar', 'Mailboxes', 'Mailboxes', 'MAILBOX_DISPLAY_NAME', 'MAILBOX_EMAIL') RETURNING GRAPH_OPT_ID");
		graph = id("INSERT INTO HomeGraphs (GRAPH_TITLE, ES_ENABLED, REPORT_ID, CV_ID, GRAPH_OPT_ID, GRAPH_HEIGHT, GRAPH_WIDTH) VALUES ('Mailboxes', false, 1, 1, ?, 300, 400) RETURNING HOME_GRAPHS_ID", graphOpt);
		module = id("INSERT INTO ADSLayoutModules (NAME, DATA_PROVIDER_CLASS) VALUES (?, ?) RETURNING MODULE_ID", "t8-" + org, DashboardTableDataProvider.class.getName());
		SchedulerImpl.exec("INSERT INTO ADSModuleVsComponent (COMPONENT_ID, COMPONENT_NAME, MODULE_ID) VALUES (?, ?, ?)", graph, "t8-" + org, module);
		container = id("INSERT INTO ADSLayoutContainers (CONTAINER_NAME, WIDTH, HEIGHT) VALUES ('Mailboxes', 4, 3) RETURNING CONTAINER_ID");
		SchedulerImpl.exec("INSERT INTO ADSContainerVsComponent (CONTAINER_ID, COMPONENT_ID, MODULE_ID) VALUES (?, ?, ?)", container, graph, module);
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL) VALUES (?, false, 'Ann Lee', 'ann@t8.test')", org);
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL) VALUES (?, false, 'Bob Roe', 'bob@t8.test')", org + 1);
	}

	@After
	public void clean() throws Exception {
		SchedulerImpl.exec("DELETE FROM Mailbox WHERE ORG_ID IN (?, ?)", org, org + 1);
		SchedulerImpl.exec("DELETE FROM ADSContainerVsComponent WHERE CONTAINER_ID = ?", container);
		SchedulerImpl.exec("DELETE FROM ADSLayoutContainers WHERE CONTAINER_ID = ?", container);
		SchedulerImpl.exec("DELETE FROM ADSModuleVsComponent WHERE MODULE_ID = ?", module);
		SchedulerImpl.exec("DELETE FROM ADSLayoutModules WHERE MODULE_ID = ?", module);
		SchedulerImpl.exec("DELETE FROM HomeGraphs WHERE HOME_GRAPHS_ID = ?", graph);
		SchedulerImpl.exec("DELETE FROM GraphOptions WHERE GRAPH_OPT_ID = ?", graphOpt);
	}

	@Test
	public void loadComponentGivesTheReportGraphTable() throws Exception {
		seed();
		JSONObject params = new JSONObject().put("isEmber", false).put("containerId", String.valueOf(container))
				.put("componentName", "Mailboxes").put("domainName", org);
		ApiSession.Reply r = new ApiSession().call("/home/loadComponent", ApiSession.params("params", params.toString()));
		assertEquals(200, r.code);
		JSONObject widget = new JSONObject(r.body).getJSONObject("DATA");
		assertEquals("ui-table", widget.getString("NAME"));
		JSONArray rows = widget.getJSONObject("DATA").getJSONArray("reportList");
		assertEquals("only the chosen organization's mailbox", 1, rows.length());
		assertEquals("Ann Lee", rows.getJSONArray(0).getJSONObject(0).get("value"));
		assertEquals("ann@t8.test", rows.getJSONArray(0).getJSONObject(1).get("value"));
	}

	/** A container without a component (or an unknown one) answers nothing: the widget shows "unavailable". */
	@Test
	public void containerWithoutComponentAnswersNothing() throws Exception {
		container = id("INSERT INTO ADSLayoutContainers (CONTAINER_NAME, WIDTH, HEIGHT) VALUES ('empty', 4, 3) RETURNING CONTAINER_ID");
		JSONObject params = new JSONObject().put("isEmber", false).put("containerId", String.valueOf(container)).put("componentName", "x");
		ApiSession.Reply r = new ApiSession().call("/home/loadComponent", ApiSession.params("params", params.toString()));
		assertEquals(200, r.code);
		assertEquals("", r.body);
	}

	/** The home page lists the organizations with their credential (domain\\user, "-" when no user is stored) and global catalog. */
	@Test
	public void dashboardDataListsOrganizationsWithCredentials() throws Exception {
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
			for (int i = 0; i < orgs.length(); i++) {
				if (orgs.getJSONObject(i).getLong("OrgId") == org) mine = orgs.getJSONObject(i);
				if (orgs.getJSONObject(i).getLong("OrgId") == org + 1) other = orgs.getJSONObject(i);
			}
			assertEquals("t8-" + org, mine.getString("OrgName"));
			assertEquals("t8dom\\svc", mine.getString("UserName"));
			assertEquals("gc.t8.test", mine.getString("GC"));
			assertEquals("-", other.getString("UserName"));
		} finally {
			SchedulerImpl.exec("DELETE FROM Organizations WHERE ORG_ID IN (?, ?)", org, org + 1);
			SchedulerImpl.exec("DELETE FROM CREDENTIALS WHERE CREDENTIAL_ID IN (?, ?)", cred, bare);
		}
	}
}
