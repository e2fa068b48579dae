/*
 * Tests technician accounts made through /admin/addOrUpdateUser, both through ApiSession and the
 * web console. add() builds the payload those calls share. Tests then log in through PAM with
 * EMPADAuthenticator, reach role-gated admin calls, delete the account, and read the technician
 * history and audit. Users, roles, domains and organizations a test makes are removed in its
 * finally block, except in the first test, which deletes its technician as part of what it checks.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.PAM;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.WebConsole;
import java.util.HashMap;
import javax.security.auth.login.LoginException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Technicians (/admin/addOrUpdateUser, /admin/deleteUser). */
public class TechnicianJobTest {

	/**
	 * Builds an add payload with role id "1", export allowed, password editing not allowed and no
	 * delegated organizations, forests or tenants. Callers replace operation, roleName or
	 * delegatedOrganizations with put.
	 */
	private static JSONObject add(String name, String password) {
		return new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name).put("password", password)
			.put("roleName", "1").put("exportPermission", "true").put("editPasswordPermission", "false")
			.put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject()).put("delegatedTenants", new JSONObject());
	}

	@Test
	public void technicianIsAddedCanLogInAndIsDeleted() throws Exception {
		// A unique name per run, since accounts are looked up by name.
		String name = "t1tech" + System.nanoTime();
		ApiSession s = new ApiSession();
		// A successful add answers with statusMessage; a refused one answers with errorMessage, as
		// the weak-password tests show.
		JSONObject added = new JSONObject(s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", add(name, "Tech#2024pass").toString())).body);
		assertTrue(added.toString(), added.has("statusMessage"));
		// getLoginId gives 0 for a name with no account, so a positive id means the account
		// exists.
		long loginId = UserHandler.getLoginId(name);
		assertTrue(loginId > 0);
		ApiSession tech = new ApiSession();
		// PAM.login returns non-null on success and throws LoginException on failure, which the
		// check after the delete relies on.
		assertNotNull(PAM.login(new EMPADAuthenticator(), tech.request("/j_security_check", new HashMap<>()), name, "Tech#2024pass", "ERP Authentication", "System"));
		// delegated the Super Admin role, the technician reaches the admin calls (checked against the delegation role)
		assertEquals(200, new ApiSession(name, "Tech#2024pass").call("/admin/getReportSettings", new HashMap<>()).code);

		// deleteUser takes the login id as a string inside queryParams.
		JSONObject deleted = new JSONObject(s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(loginId)).toString())).body);
		assertTrue(deleted.toString(), deleted.has("statusMessage"));
		assertFalse(UserHandler.isUserAccountAvailable(name, ""));
		// fail throws an AssertionError, which this catch does not take, so a login that succeeds
		// still fails the test.
		try {
			PAM.login(new EMPADAuthenticator(), tech.request("/j_security_check", new HashMap<>()), name, "Tech#2024pass", "ERP Authentication", "System");
			fail("a deleted technician must not log in");
		} catch (LoginException expected) {
		}
	}

	/** The technician history lists a report export (ERPUserAuditInfo) together with the Office 365 activities. */
	@Test
	public void technicianHistoryListsAnExport() throws Exception {
		// The default session exports report 1 as CSV, so the history holds at least that export.
		ApiSession s = new ApiSession();
		JSONObject tab = new JSONObject().put("reportId", 1).put("cvId", 1).put("fromIndex", 1).put("range", 25)
			.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("timeZone", "GMT"));
		s.call("/report/exportReport", ApiSession.params("reportType", "csv", "params", new JSONObject().put("tabInputParams", tab).toString()));
		// startValue 1 with rangeValue 25 asks for the first page of up to 25 rows.
		JSONObject history = new JSONObject(s.call("/admin/getTechnicianHistory", ApiSession.params("JSONString", new JSONObject().put("startValue", 1).put("rangeValue", 25).toString())).body);
		assertTrue(history.toString(), history.getInt("reportRowsCount") > 0);
		assertTrue(history.toString(), history.getJSONArray("customColumnMap").length() > 0);
		JSONObject first = history.getJSONArray("technicianHistoryList").getJSONObject(0);
		// The first row must belong to admin, the user the default session acts as.
		assertEquals(history.toString(), "admin", first.getString("USER_NAME"));
	}

	/** The technician audit: two technicians of a role made in the console log in (one first with a wrong password), open, run
	 *  and export report 1 of an organization and add a mail domain in the report settings; admin's viewHDTAudit lists it all. */
	@Test
	public void technicianAuditListsLoginsReportsExportsAndSettings() throws Exception {
		// One prefix serves every console post. Nanotime suffixes keep the role and the
		// technicians apart between runs.
		String api = "/exchange/api/json", role = "Report Auditor " + System.nanoTime(), name = "t10hdt" + System.nanoTime();
		WebConsole admin = new WebConsole();
		admin.login("admin", "admin");
		JSONArray chosen = new JSONArray(), loginIds = new JSONArray();
		// Padding both the list and the name with spaces makes contains match whole names only. "
		// REPORTS " is found, but a name such as "EXCHANGE" would not be, since " EXCHANGE " is
		// not in the list.
		for (Object o : new JSONObject(admin.post(api + "/delegation/getRoleSettings").body()).getJSONArray("DATA_MODEL")) {
			if (" REPORTS EXCHANGE_SERVER_REPORTS EXCHANGE_REPORTS REPORT_SETTINS ".contains(" " + ((JSONObject) o).getString("ACTION_NAME") + " ")) chosen.put(((JSONObject) o).get("ACTION_ID"));
		}
		admin.post(api + "/delegation/createRole", "roleDetails", new JSONObject().put("ROLE_NAME", role).put("ACTIONS", chosen).toString());
		// The role id is read back by its unique name.
		String roleId = SchedulerImpl.one("SELECT role_id FROM adsroles WHERE role_name = ?", role).toString();
		Long orgId = GatheringTestSupport.addDescribedOrg("h" + System.nanoTime());
		try {
			// Two technicians, name+"0" and name+"1"; rows() prints them by these suffixes.
			for (int i = 0; i < 2; i++) {
				admin.post(api + "/admin/addOrUpdateUser", "queryParams", add(name + i, "Tech#2024pass").put("roleName", roleId)
					.put("delegatedOrganizations", new JSONObject().put("All Organizations", "All Organizations")).toString());
				loginIds.put(UserHandler.getLoginId(name + i));
				WebConsole tech = new WebConsole();
				// Only the first technician fails a login before succeeding, so it has one more
				// login row: six rows against five, eleven in all.
				if (i == 0) tech.login(name + i, "Wrong#2024pass");
				tech.login(name + i, "Tech#2024pass");
				JSONObject tab = new JSONObject().put("reportId", 1).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 25)
					.put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC").put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId.toString()).put("timeZone", "GMT"));
				// Each technician opens, runs and exports report 1 and adds a mail domain, which
				// gives four audit rows beside its logins.
				tech.post(api + "/report/getReportInputParams", "JSONString", new JSONObject().put("reportId", 1).put("orgId", orgId).toString());
				tech.post(api + "/report/generateReport", "params", tab.toString());
				tech.post(api + "/report/exportReport", "reportType", "csv", "params", new JSONObject().put("tabInputParams", tab).toString());
				tech.post(api + "/admin/setReportSettings", "queryParams", new JSONObject().put("setting", "mailDomain").put("internalMailDomainList", name + i + ".local").toString());
			}
			// technicianName holds both login ids, so only these two technicians' activity today
			// is counted.
			JSONObject query = new JSONObject().put("technicianName", loginIds).put("timeduration", "today");
			// query is one object changed by each put. The first page takes rows 1 and 2, the
			// second rows 3 and 4, and later puts keep whatever earlier ones set.
			JSONObject first = view(admin, query.put("startValue", 1).put("range", 2)), third = view(admin, query.put("startValue", 3).put("range", 2));
			JSONObject all = view(admin, query.put("startValue", 1).put("range", 25));
			// newest first: each technician's setting change, export, run and view of the report, and logins (the first one's failed login last)
			assertEquals(all.toString(), "11 1:report_settings/added 1:report/export 1:report/generate 1:report/access 1:login/login "
				+ "0:report_settings/added 0:report/export 0:report/generate 0:report/access 0:login/login 0:login/login", rows(all, name));
			assertTrue(all.toString(), all.getJSONArray("customColumnMap").length() > 0);
			// one page at a time, each with the count over all pages
			assertEquals("11 1:report_settings/added 1:report/export", rows(first, name));
			// Rows 3 and 4 of the newest-first order are technician 1's run and view of the
			// report.
			assertEquals("11 1:report/generate 1:report/access", rows(third, name));
			// a search on the report category, its id as categoriesList gives it, narrows the list to the report rows
			String report = null;
			// The search needs the category's id, not its name. If several names end in
			// .activity_report, the last one wins.
			for (Object o : all.getJSONArray("categoriesList")) if (((JSONObject) o).getString("NAME").endsWith(".activity_report")) report = ((JSONObject) o).getString("ID");
			// The search adds to the same query, so startValue 1 and range 25 still hold. Three
			// report rows per technician make 6.
			assertEquals("6 1:report/export 1:report/generate 1:report/access 0:report/export 0:report/generate 0:report/access",
				rows(view(admin, query.put("searchText", new JSONObject().put("CATEGORY", report))), name));
		} finally {
			// Only accounts that exist are deleted, since a failed add leaves getLoginId at 0.
			for (int i = 0; i < 2; i++) if (UserHandler.getLoginId(name + i) > 0) UserHandler.deleteUser(UserHandler.getLoginId(name + i), false);
			// The LIKE prefix removes both technicians' domains, name+"0.local" and
			// name+"1.local".
			SchedulerImpl.exec("DELETE FROM internaldomainlist WHERE internal_domain_name LIKE ?", name + "%");
			admin.post(api + "/delegation/deleteRole", "queryParams", new JSONObject().put("roleId", roleId).toString());
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Posts the audit query as JSONString and parses the reply.
	 */
	private static JSONObject view(WebConsole admin, JSONObject query) throws Exception {
		return new JSONObject(admin.post("/exchange/api/json/delegation/viewHDTAudit", "JSONString", query.toString()).body());
	}

	/** The count over all pages and the page's rows, each as technician suffix:category/activity ("11 1:report/export ..."). */
	private static String rows(JSONObject answer, String name) {
		// The string starts with reportRowsCount and adds one entry per row of the page.
		StringBuilder b = new StringBuilder().append(answer.opt("reportRowsCount"));
		// An answer without customFieldsList yields just the count.
		for (Object o : answer.optJSONArray("customFieldsList", new JSONArray())) {
			JSONObject row = (JSONObject) o;
			// substring(name.length()) leaves the technician's suffix, and the category loses its
			// prefix: "erp.delegation.hdt_audit.activity_report" becomes "report". Every row's
			// technician name must start with name, or substring gives a wrong suffix or throws.
			b.append(' ').append(row.getString("TECHNICIAN_NAME").substring(name.length())).append(':').append(row.getString("CATEGORY").replace("erp.delegation.hdt_audit.activity_", ""))
				.append('/').append(row.getString("ACTIVITY").replace("erp.delegation.hdt_audit.", ""));
		}
		return b.toString();
	}

	@Test
	public void weakPasswordIsRefused() throws Exception {
		// "password" fails the password rules, so the add must be refused and no account made.
		String name = "t1weak" + System.nanoTime();
		JSONObject r = new JSONObject(new ApiSession().call("/admin/addOrUpdateUser", ApiSession.params("queryParams", add(name, "password").toString())).body);
		assertTrue(r.toString(), r.getString("errorMessage").contains("password_requirements_not_meet"));
		// A login id of 0 means no account was created.
		assertTrue(UserHandler.getLoginId(name) == 0);
	}

	/** An update with a weak new password is refused, as an add is, and the old password stays. */
	@Test
	public void weakPasswordIsRefusedOnUpdate() throws Exception {
		String name = "t1upd" + System.nanoTime();
		ApiSession s = new ApiSession();
		s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", add(name, "Tech#2024pass").toString()));
		long loginId = UserHandler.getLoginId(name);
		assertTrue(loginId > 0);
		try {
			// The update keeps every other field of add() and changes only the password, to a weak
			// one.
			JSONObject r = new JSONObject(s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams",
				add(name, "password").put("operation", "update").put("loginId", String.valueOf(loginId)).toString())).body);
			assertTrue(r.toString(), r.has("errorMessage"));
			ApiSession tech = new ApiSession();
			// The old password still logs in, so the refused update left the account unchanged.
			assertNotNull(PAM.login(new EMPADAuthenticator(), tech.request("/j_security_check", new HashMap<>()), name, "Tech#2024pass", "ERP Authentication", "System"));
		} finally {
			// Runs even when an assertion fails, so the technician never outlives the test.
			UserHandler.deleteUser(loginId, false);
		}
	}
}
