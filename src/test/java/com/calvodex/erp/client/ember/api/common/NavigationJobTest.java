package com.calvodex.erp.client.ember.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Navigation, search, favourites and pickers (/common/listTabs, getGlobalSearchData, getLeftTreeList, getPopupData, /util favourites). */
public class NavigationJobTest {

	/** The seeded admin is the super admin and sees every tab with its sub tabs, Home the default, and every menu of the admin
	 *  tab's tree, of its right side and of the audit and monitoring tabs' bottom trees; a technician whose role, made in the
	 *  console, holds the home, reports and audit tabs (and their Exchange sub tabs), Task Scheduling, Report Settings, the audit
	 *  alerts and the monitoring report configuration, but not the monitoring alerts, sees exactly those tabs and menus. */
	@Test
	public void tabsAndMenusFollowTheRole() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject tabs = new JSONObject(s.call("/common/listTabs", ApiSession.params()).body);
		JSONObject user = tabs.getJSONObject("userDetails");
		assertTrue(user.getBoolean("IS_ADMIN"));
		assertTrue(user.getBoolean("isSuperAdmin"));
		assertEquals(1, tabs.getJSONObject("loginDetails").getLong("loginId"));
		assertEquals("#/home", tabs.getString("defaultTab"));
		assertEquals("home reports:exchangeServer,exchangeOnline audit:exchangeServer,exchangeOnline monitoring:exchangeServer"
				+ " contentsearch:exchangeServer,exchangeOnline migration settings support", tabs(tabs));

		JSONArray actions = new JSONObject(s.call("/delegation/getRoleSettings", ApiSession.params()).body).getJSONArray("DATA_MODEL");
		JSONArray chosen = new JSONArray();
		for (int i = 0; i < actions.length(); i++) {
			if (" HOME HOME_EXCHANGE_SERVER REPORTS EXCHANGE_SERVER_REPORTS AUDIT EXCHANGE_SERVER_AUDIT TASK_SCHEDULING REPORT_SETTINS AUDIT_ALERTS MONITORING_REPORT_CONFIGURATION ".contains(" " + actions.getJSONObject(i).getString("ACTION_NAME") + " ")) {
				chosen.put(actions.getJSONObject(i).getLong("ACTION_ID"));
			}
		}
		String role = "Report Operator " + System.nanoTime(), name = "t44tech" + System.nanoTime();
		s.call("/delegation/createRole", ApiSession.params("roleDetails", new JSONObject().put("ROLE_NAME", role).put("ACTIONS", chosen).toString()));
		Object roleId = SchedulerImpl.one("SELECT role_id FROM adsroles WHERE role_name = ?", role);
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("n" + System.nanoTime());
		try {
			assertEquals("[admin.taskscheduling, admin.reportscheduling, admin.logpath, admin.customreports, admin.ldapattributes, admin.archivesettings, admin.contentsearch]"
					+ "[admin.orgsettings, admin.reportsettings, admin.productsettings, admin.businesshours, admin.mailserver, admin.o365integration, admin.technician, admin.licensemgmt]"
					+ "[audit.alerts, audit.auditsettings, audit.auditsettings.auditreportconfig][monitoring.alerts, monitoring.monitoringsettings.monitoringreportconfig]true true", menus(new ApiSession(), orgId)); // a fresh login sees the added organization
			s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name)
					.put("password", "Tech#2024pass").put("roleName", roleId.toString()).put("exportPermission", "true").put("editPasswordPermission", "false")
					.put("delegatedOrganizations", new JSONObject().put("All Organizations", "All Organizations")).put("delegatedForests", new JSONObject())
					.put("delegatedTenants", new JSONObject()).toString()));
			ApiSession tech = new ApiSession(name, "Tech#2024pass");
			assertEquals("home reports:exchangeServer audit:exchangeServer", tabs(new JSONObject(tech.call("/common/listTabs", ApiSession.params()).body)));
			assertEquals("[admin.taskscheduling][admin.reportsettings][audit.alerts][monitoring.monitoringsettings.monitoringreportconfig]true true", menus(tech, orgId));
		} finally {
			s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(com.calvodex.erp.server.authentication.util.UserHandler.getLoginId(name))).toString()));
			s.call("/delegation/deleteRole", ApiSession.params("queryParams", new JSONObject().put("roleId", roleId.toString()).toString()));
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The tabs of a listTabs answer, each with the TABs of its sub tabs: "reports:exchangeServer,exchangeOnline audit:…". */
	private static String tabs(JSONObject answer) {
		StringBuilder b = new StringBuilder();
		JSONArray list = answer.getJSONArray("tabs");
		for (int i = 0; i < list.length(); i++) {
			JSONObject tab = list.getJSONObject(i);
			b.append(i > 0 ? " " : "").append(tab.getString("TAB_NAME"));
			JSONArray sub = tab.has("SUB_TABS") ? tab.getJSONObject("SUB_TABS").getJSONArray("LIST") : new JSONArray();
			for (int j = 0; j < sub.length(); j++) {
				b.append(j > 0 ? "," : ":").append(sub.getJSONObject(j).getString("TAB"));
			}
		}
		return b.toString();
	}

	/** Global search lists the Reports tab; the report tree lists the reports of the report's sub category. */
	@Test
	public void globalSearchAndReportTreeAnswer() throws Exception {
		ApiSession s = new ApiSession();
		JSONArray tree = new JSONObject(s.call("/common/getGlobalSearchData", ApiSession.params("params", "{\"productId\":5}")).body).getJSONArray("treeList");
		assertEquals("REPORTS", tree.getJSONObject(0).getString("NAME"));
		JSONArray sub = new JSONObject(s.call("/common/getLeftTreeList", ApiSession.params("JSONString", "{\"REPORT_ID\":\"1\"}")).body)
				.getJSONObject("treeRowsList").getJSONArray("LIST").getJSONObject(0).getJSONArray("LIST");
		assertEquals(10, sub.length()); // reports 1-4, mailbox size (20), automatic replies, policies, account expiration (27-29), room and equipment mailboxes (35, 36)
		assertEquals("Mailboxes by Server", sub.getJSONObject(1).getString("TITLE"));
		assertEquals("Orphaned Mailboxes", sub.getJSONObject(2).getString("TITLE"));
	}

	/** A frequent search answers one JSON object, the user's favourite searches. */
	@Test
	public void frequentSearchAnswersOneObject() throws Exception {
		String body = new ApiSession().call("/common/getGlobalSearchData", ApiSession.params("params", "{\"productId\":5,\"isFreqSearch\":true}")).body;
		JSONObject answer = new JSONObject(new org.json.JSONTokener(body));
		assertTrue(body, answer.has("favReports") && !body.contains("treeList"));
	}

	/** With a described organization added, global search lists the Exchange Servers reports: the mailbox reports and the mailboxes by server. */
	@Test
	public void globalSearchListsTheExchangeServerReports() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("g" + System.nanoTime());
		try {
			JSONArray tree = new JSONObject(new ApiSession().call("/common/getGlobalSearchData", ApiSession.params("params", "{\"productId\":5}")).body).getJSONArray("treeList");
			JSONObject exchange = tree.getJSONObject(0).getJSONArray("LIST").getJSONObject(0);
			assertEquals("EXCHANGE_SERVERS", exchange.getString("NAME"));
			JSONObject category = exchange.getJSONArray("LIST").getJSONObject(0);
			assertEquals("MAILBOX_REPORTS", category.getString("NAME"));
			assertTrue(category.toString(), category.getJSONArray("LIST").toString().contains("\"MAILBOXES BY SERVER\""));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The audit tab's tree lists the organization's default audit reports; the tree beside a monitoring report opens its reports on the monitoring tab. */
	@Test
	public void auditAndMonitoringTreesListTheirReports() throws Exception {
		ApiSession s = new ApiSession();
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("a" + System.nanoTime());
		try {
			String audit = s.call("/common/getLeftTreeList", ApiSession.params("JSONString", new JSONObject().put("TAB_NAME", "audit").put("selectedOrgId", orgId).toString())).body;
			assertTrue(audit, audit.contains("\"TITLE\":\"Directory Object Changes\"") && audit.contains("\"TITLE\":\"Mailbox Logon\""));
			Object cpu = SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 5", orgId);
			JSONArray reports = new JSONObject(s.call("/common/getLeftTreeList", ApiSession.params("JSONString", new JSONObject().put("REPORT_ID", cpu.toString()).put("isAudit", "true").put("selectedOrgId", orgId).toString())).body)
					.getJSONObject("treeRowsList").getJSONArray("LIST").getJSONObject(0).getJSONArray("LIST");
			assertEquals(reports.toString(), "monitoring.report", reports.getJSONObject(0).getString("ROUTE"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** A favourite report is saved under a new category and read back; the mailbox picker lists the organization's mailboxes. */
	@Test
	public void favouritesAndPickerAnswer() throws Exception {
		ApiSession s = new ApiSession();
		String cat = "t44-" + System.nanoTime();
		long org = 600000000L + System.nanoTime() % 100000000L;
		SchedulerImpl.exec("INSERT INTO Mailbox (ORG_ID, DELETED, MANAGED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL) VALUES (?, false, true, 'Ann Lee', 'ann@t44.test')", org);
		try {
			assertEquals("SUCCESS", s.call("/util/addCategory", ApiSession.params("params", new JSONObject().put("CATEGORY_NAME", cat).toString())).body);
			assertEquals("SUCCESS", s.call("/util/addReport", ApiSession.params("params",
					new JSONObject().put("CATEGORY_NAME", cat).put("REPORT_NAME", "Mailboxes").put("REPORT_ID", 1).toString())).body);
			JSONObject fav = new JSONObject(s.call("/util/getDataSource", ApiSession.params("params", "{\"isEmber\":true}")).body);
			assertTrue(fav.toString(), fav.getJSONArray("catObj").toString().contains(cat) && fav.getJSONArray("repObj").toString().contains("Mailboxes"));

			JSONObject picker = new JSONObject().put("inputParams", new JSONObject().put("className", "com.calvodex.erp.server.popup.datasource.MailboxDataSource")
					.put("orgId", String.valueOf(org)).put("startValue", 1).put("rangeValue", 25).put("searchPattern", ""));
			JSONArray rows = new JSONObject(s.call("/common/getPopupData", ApiSession.params("JSONString", picker.toString())).body).getJSONArray("reportData");
			assertEquals(1, rows.length());
			assertEquals("Ann Lee", rows.getJSONObject(0).getString("name"));
		} finally {
			SchedulerImpl.exec("DELETE FROM ADSMyFavReports WHERE CATEGORY_ID IN (SELECT CATEGORY_ID FROM ADSMyFavCategory WHERE CATEGORY_NAME = ?)", cat);
			SchedulerImpl.exec("DELETE FROM ADSMyFavCategory WHERE CATEGORY_NAME = ?", cat);
			SchedulerImpl.exec("DELETE FROM Mailbox WHERE ORG_ID = ?", org);
		}
	}

	/** The Struts picker of the page that configures mailbox auditing (the popup id its answer hands on) lists its users tab. */
	@Test
	public void strutsPickerListsItsTabs() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("p" + System.nanoTime());
		try {
			long popupId = new JSONObject(new ApiSession().call("/admin/getMailboxBasedConfiguration", ApiSession.params("queryParams", "{\"selectedOrgId\":" + orgId + "}")).body).getLong("popupId");
			com.calvodex.testutil.WebConsole web = new com.calvodex.testutil.WebConsole();
			web.login("admin", "admin");
			String body = web.get("/PopupAction.do?methodToCall=getConfigData&popupId=" + popupId).body();
			JSONArray tabs = new JSONArray(body).getJSONObject(0).getJSONObject("objString").getJSONArray("popupTabs");
			assertEquals(body, 4, tabs.getJSONObject(0).getInt("objectTypeId"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The routes of the admin tab's tree, of its right side and of the audit and monitoring tabs' bottom trees, then listTabs' adminSettings. */
	private static String menus(ApiSession s, Long orgId) throws Exception {
		StringBuilder out = new StringBuilder();
		for (String tab : new String[] {"admin_left", "admin_right"}) {
			java.util.List<Object> routes = new java.util.ArrayList<>();
			JSONArray groups = new JSONObject(s.call("/common/getLeftTreeList", ApiSession.params("JSONString", new JSONObject().put("TAB_NAME", tab).toString())).body).getJSONObject("treeRowsList").getJSONArray("LIST");
			for (int i = 0; i < groups.length(); i++) {
				for (Object menu : groups.getJSONObject(i).getJSONArray("LIST")) {
					routes.add(((JSONObject) menu).get("ROUTE"));
				}
			}
			out.append(routes);
		}
		for (String tab : new String[] {"audit", "monitoring"}) {
			java.util.List<Object> routes = new java.util.ArrayList<>();
			for (Object menu : new JSONObject(s.call("/common/getLeftTreeList", ApiSession.params("JSONString", new JSONObject().put("TAB_NAME", tab).put("selectedOrgId", orgId).toString())).body).getJSONArray("BOTTOM_TREE_ROW_LIST")) {
				routes.add(((JSONObject) menu).get("ROUTE"));
			}
			out.append(routes);
		}
		JSONObject settings = new JSONObject(s.call("/common/listTabs", ApiSession.params()).body).getJSONObject("adminSettings");
		return out.append(settings.getBoolean("adminLeft") + " " + settings.getBoolean("adminRight")).toString();
	}
}
