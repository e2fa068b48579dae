/*
 * Sets up two tenants with O365Tenant through an admin ApiSession and enables audit with a profile
 * on each. HDTRolesAction is then driven through O365Call to create, edit, export and delete a
 * role. A technician added through the admin API logs in with WebConsole and polls the report and
 * audit endpoints until the expected rows appear. The finally block deletes the technician if it
 * still exists, then the role, then each tenant's users, audit log, schedules and audit
 * configuration, in reverse tenant order.
 */
package com.calvodex.o365.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.o365.client.audit.AuditAction;
import com.calvodex.o365.client.delegation.HDTRolesAction;
import com.calvodex.o365.client.profiles.ProfileAction;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.WebConsole;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Technicians, the Office 365 module's part: its role page offers its report, audit profile and task actions; creating, editing
 * and deleting a role answer success and write their technician audit rows; a technician given the module's role with the
 * reports and the mailbox-logins audit profile and one of two tenants in the console (the free licence gives the module no
 * technician of its own), signed in to the module, sees the report tree, the rows of a report and the audit data of a
 * profile of its tenant, and is refused them on the other; the role and technician lists export.
 */
public class O365TechnicianJobTest {

	/** Enables the tenant's audit with a profile on the mailbox-logins kind's actions and collects it; the profile's id. */
	private static Object auditProfile(Long account, O365Tenant tenant) throws Exception {
		// SCHEDULE_ID is sent as JSON null with IS_ADD false, and the answer carries the schedule
		// id used to run the collection.
		JSONObject conf = new JSONObject().put("SCHEDULE_ID", JSONObject.NULL).put("O365_ACCOUNT_ID", account).put("ACCOUNT_NAME", tenant.domain).put("IS_ADD", false);
		long scheduleId = new JSONObject(O365Call.call(new AuditAction(), "enableAudit", "AUDIT_CONFIGURATION", conf.toString())).getLong("SCHEDULE_ID");
		// The first EXCHANGE classification's SERVER_VALUE, as text, is the profile kind; only the
		// first of its actions goes into the profile.
		Object kind = new JSONObject(O365Call.call(new ProfileAction(), "getProfileClassification", "O365_ACCOUNT_ID", account.toString())).getJSONArray("EXCHANGE").getJSONObject(0).get("SERVER_VALUE").toString();
		JSONArray actions = new JSONObject(O365Call.call(new ProfileAction(), "getCategoryActions", "CRITERIA", new JSONObject().put("PROFILE_ID", kind).toString())).getJSONArray("O365_ACTIONS");
		String name = "t10-" + System.nanoTime();
		// O365_ACTIONS is a JSON array serialised to a string inside the details object, and the
		// nanoTime name lets the profile be found again.
		O365Call.call(new ProfileAction(), "addReportProfile", "PROFILE_DETAILS", new JSONObject().put("REPORT_PROFILE_NAME", name).put("PROFILE_ID", kind).put("O365_ACCOUNT_ID", account)
			.put("ACCOUNT_NAME", tenant.domain).put("CATEGORY_GROUP", "EXCHANGE").put("O365_ACTIONS", new JSONArray().put(actions.getJSONObject(0).get("SERVER_VALUE")).toString()).put("EXTENDED_PROPERTIES", "{}").toString());
		// The collection runs before the id is read. The id is returned as the database gives it
		// and is later sent unchanged as REPORT_PROFILE_ID.
		O365Call.call(new AuditAction(), "runNow", "SCHEDULE_ID", String.valueOf(scheduleId));
		return SchedulerImpl.one("SELECT report_profile_id FROM o365reportprofiles WHERE report_profile_name = ?", name);
	}

	@Test
	public void technicianSeesTheReportsAndAuditOfItsRoleOnItsTenantOnly() throws Exception {
		long now = System.currentTimeMillis();
		// Both tenants are built from the same timestamp.
		O365Tenant[] tenants = {new O365Tenant(now), new O365Tenant(now)};
		Long[] accounts = new Long[2];
		Object[] profiles = new Object[2];
		ApiSession s = new ApiSession();
		String role = "O365 Operator " + System.nanoTime(), name = "t10o" + System.nanoTime(), report = SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = 'ALL_USERS'").toString();
		try {
			// accounts[i] is assigned before auditProfile runs, so a tenant whose add throws
			// leaves its slot null, which the cleanup checks.
			for (int i = 0; i < 2; i++) profiles[i] = auditProfile(accounts[i] = tenants[i].add(s), tenants[i]);
			HDTRolesAction roles = new HDTRolesAction();
			JSONArray page = new JSONObject(O365Call.call(roles, "getRoleSettings")).getJSONArray("DATA_MODEL"), chosen = new JSONArray();
			for (Object o : page) {
				JSONObject action = (JSONObject) o;
				// Padding with spaces makes this an exact word match: REPORTS and AUDIT match,
				// while O365_REPORTS does not, since " O365_REPORTS " is not in the string.
				if (" REPORTS AUDIT ".contains(" " + action.getString("ACTION_NAME") + " ")) chosen.put(action.get("ACTION_ID"));
				// An action without SUB_MENU gets an empty array, so its loop is skipped.
				for (Object sub : action.optJSONArray("SUB_MENU") == null ? new JSONArray() : action.getJSONArray("SUB_MENU")) {
					// Every sub-item under O365_REPORTS is chosen; elsewhere only MAILBOX_LOGINS
					// is.
					if (action.getString("ACTION_NAME").equals("O365_REPORTS") || ((JSONObject) sub).getString("ACTION_NAME").equals("MAILBOX_LOGINS")) chosen.put(((JSONObject) sub).get("ACTION_ID"));
				}
			}
			assertEquals(page.toString(), 10, chosen.length()); // the two tabs, the seven reports and the audit profile kind
			JSONObject created = new JSONObject(O365Call.call(roles, "createRole", "ROLE_DETAILS", new JSONObject().put("ROLE_NAME", role).put("ACTIONS", chosen).toString()));
			Object roleId = SchedulerImpl.one("SELECT role_id FROM adsroles WHERE role_name = ?", role);
			// The same createRole call with ROLE_ID set edits the existing role instead of adding
			// one.
			JSONObject edited = new JSONObject(O365Call.call(roles, "createRole", "ROLE_DETAILS",
				new JSONObject().put("ROLE_ID", roleId).put("ROLE_NAME", role).put("ROLE_DESCRIPTION", "edited").put("ACTIONS", chosen).toString()));
			// A success answer holds no eSTATUS key; both answers are shown on failure.
			assertFalse(created + " " + edited, created.has("eSTATUS") || edited.has("eSTATUS"));
			// the tenant delegated in the console is the technician's tenant in the module
			s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name)
				.put("password", "Tech#2024pass").put("roleName", roleId.toString()).put("exportPermission", "true").put("editPasswordPermission", "false")
				.put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject())
				.put("delegatedTenants", new JSONObject().put(accounts[0] + "_" + tenants[0].domain, tenants[0].domain)).toString()));

			// The technician signs in with the password set by the admin call above.
			WebConsole tech = new WebConsole();
			tech.login(name, "Tech#2024pass");
			String tree = tech.post("/o365/RestAPI/WC/TabElements?operation=getReportLHS").body();
			assertTrue(tree, tree.contains("\"MENU_NAME\":\"ALL_USERS\"") && new JSONObject(tree).getJSONArray("TOP_MENU").length() > 0);
			String url = "/o365/RestAPI/WC/Reports?operation=";
			// A real-time report is requested for the delegated tenant, and its rows are read by
			// polling.
			tech.post(url + "generateReport", "REPORT_ID", report, "O365_ACCOUNT_ID", accounts[0].toString(), "IS_REAL_TIME", "true");
			String rows = "";
			// Polls every 500 ms for up to 60 seconds until a row for cid@ of the first tenant
			// shows; the sleep runs after each request. On timeout the loop ends quietly and the
			// count check fails instead.
			for (long end = System.currentTimeMillis() + 60000; !rows.contains("cid@" + tenants[0].domain) && System.currentTimeMillis() < end; Thread.sleep(500)) {
				rows = tech.post(url + "getReportData", "REPORT_ID", report, "O365_ACCOUNT_ID", accounts[0].toString()).body();
			}
			assertEquals(rows, 3, new JSONObject(rows).getJSONObject("TABLE_DATA").getJSONArray("ROWS").length());
			// The tenant not delegated to the technician must answer with a body containing
			// O0000002, and the audit call on that tenant below expects the same.
			String other = tech.post(url + "getReportData", "REPORT_ID", report, "O365_ACCOUNT_ID", accounts[1].toString()).body();
			assertTrue(other, other.contains("O0000002"));

			String audit = "";
			// Same polling as for the report, here waiting for ann@ of the first tenant in the
			// audit data.
			for (long end = System.currentTimeMillis() + 60000; !audit.contains("ann@" + tenants[0].domain) && System.currentTimeMillis() < end; Thread.sleep(500)) {
				audit = tech.post("/o365/RestAPI/WC/Audit?operation=getAuditData", "PROFILE_DETAILS", new JSONObject().put("REPORT_PROFILE_ID", profiles[0]).put("O365_ACCOUNT_ID", accounts[0]).toString()).body();
			}
			assertEquals(audit, 1, new JSONObject(audit).getJSONArray("DATA_ARRAY").length());
			other = tech.post("/o365/RestAPI/WC/Audit?operation=getAuditData", "PROFILE_DETAILS", new JSONObject().put("REPORT_PROFILE_ID", profiles[1]).put("O365_ACCOUNT_ID", accounts[1]).toString()).body();
			assertTrue(other, other.contains("O0000002"));

			assertTrue(new JSONObject(O365Call.call(roles, "getSettings", "REQUEST_DETAILS", new JSONObject().put("ROLE_DETAILS", new JSONObject().put("ROLE_NAME", role)).toString())).has("EXPORT_DETAILS"));
			// The roles export and the technicians export are concatenated, so each piece checked
			// may come from either of them.
			String csv = O365Call.call(roles, "exportReport", "FILE_FORMAT", "csv") + O365Call.call(new Technicians(), "exportReport", "FILE_FORMAT", "csv");
			assertTrue(csv, csv.contains("Super Admin") && csv.contains(role + "," + name) && csv.contains(tenants[0].domain));
			// The technician is deleted through the admin API before its role is deleted.
			s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(UserHandler.getLoginId(name))).toString()));
			JSONObject deleted = new JSONObject(O365Call.call(roles, "deleteRole", "ROLE_DETAILS", new JSONObject().put("ROLE_ID", roleId).put("ROLE_NAME", role).toString()));
			assertFalse(deleted.toString(), deleted.has("eSTATUS"));
			// the technician audit rows: created (2), modified (1), deleted (3), each by the admin
			assertEquals("2,1,3 admin", SchedulerImpl.one("SELECT string_agg(audit_action_id::text, ',' ORDER BY audit_id) || ' ' || min(technician_name)"
				+ " FROM adshddauditdetails WHERE managed_on = ? AND category_id = 2 AND audit_time IS NOT NULL", role));
		} finally {
			// getLoginId is positive only while the technician still exists, so this deletes it
			// only when the test ended before the API deletion.
			if (UserHandler.getLoginId(name) > 0) UserHandler.deleteUser(UserHandler.getLoginId(name), false);
			SchedulerImpl.exec("DELETE FROM adsroles WHERE role_name = ?", role);
			// Tenants are cleaned from the second to the first. The SQL runs only for an account
			// that was added, while remove is called for both.
			for (int i = 1; i >= 0; i--) {
				// The schedule rows are found through a subquery on o365auditconfiguration, so
				// they must be deleted before that table's rows.
				for (String sql : new String[] {"DELETE FROM o365users WHERE o365_account_id = ?", "DELETE FROM o365unifiedauditlog WHERE o365_account_id = ?",
						"DELETE FROM schedule WHERE schedule_id IN (SELECT schedule_id FROM o365auditconfiguration WHERE o365_account_id = ?)",
						"DELETE FROM o365auditconfiguration WHERE o365_account_id = ?"}) if (accounts[i] != null) SchedulerImpl.exec(sql, accounts[i]);
				tenants[i].remove(s, accounts[i]);
			}
		}
	}
}
