package com.calvodex.o365.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.o365.client.delegation.HDTRolesAction;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import java.util.Collections;
import java.util.HashSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 10, the Office 365 module: a role made in the module is given in the console to a technician with one of two
 * tenants; the module takes that tenant as the technician's. Creating, editing and deleting the role answer success and
 * each writes its technician audit row; the role and technician lists export.
 */
public class O365RoleAuditJobTest {

	@Test
	public void consoleTenantReachesTheModuleAndRoleChangesAreAuditedAndExported() throws Exception {
		long now = System.currentTimeMillis();
		O365Tenant[] tenants = {new O365Tenant(now), new O365Tenant(now)};
		Long[] accounts = new Long[2];
		ApiSession s = new ApiSession();
		String role = "t10-o365role-" + System.nanoTime(), tech = "t10o365tech" + System.nanoTime();
		HDTRolesAction roles = new HDTRolesAction();
		try {
			for (int i = 0; i < 2; i++) accounts[i] = tenants[i].add(s);
			Object tenant = SchedulerImpl.one("SELECT o365_account FROM o365accountconfiguration WHERE o365_account_id = ?", accounts[0]);
			JSONObject created = new JSONObject(O365Call.call(roles, "createRole", "ROLE_DETAILS", new JSONObject().put("ROLE_NAME", role).put("ACTIONS", new JSONArray()).toString()));
			assertFalse(created.toString(), created.has("eSTATUS"));
			Long roleId = SchedulerImpl.lng(SchedulerImpl.one("SELECT role_id FROM adsroles WHERE role_name = ?", role));
			JSONObject edited = new JSONObject(O365Call.call(roles, "createRole", "ROLE_DETAILS",
				new JSONObject().put("ROLE_ID", roleId).put("ROLE_NAME", role).put("ROLE_DESCRIPTION", "edited").put("ACTIONS", new JSONArray()).toString()));
			assertFalse(edited.toString(), edited.has("eSTATUS"));

			s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", tech)
				.put("password", "Tech#2024pass").put("roleName", roleId.toString()).put("exportPermission", "true").put("editPasswordPermission", "false")
				.put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject())
				.put("delegatedTenants", new JSONObject().put(accounts[0] + "_" + tenant, tenant)).toString()));
			Long userId = com.calvodex.o365.server.authentication.account.UserHandler.getUserId(tech, "ERP Authentication");
			assertEquals(new HashSet<>(Collections.singleton(accounts[0])), new HDTAuthObject(userId).allowedTenants);
			JSONArray technicians = new JSONObject(O365Call.call(new Technicians(), "getTechnicianSettings")).getJSONArray("TECHNICIAN_DETAILS");
			String listed = null;
			for (int i = 0; i < technicians.length(); i++) {
				if (tech.equals(technicians.getJSONObject(i).getString("USER_NAME"))) listed = technicians.getJSONObject(i).getJSONArray("DELEGATED_ACCOUNTS").toString();
			}
			assertEquals(new JSONArray().put(tenant).toString(), listed);

			JSONObject settings = new JSONObject(O365Call.call(roles, "getSettings", "REQUEST_DETAILS", new JSONObject().put("ROLE_DETAILS", new JSONObject().put("ROLE_NAME", role)).toString()));
			assertTrue(settings.toString(), settings.has("EXPORT_DETAILS"));
			String rolesCsv = O365Call.call(roles, "exportReport", "FILE_FORMAT", "csv");
			assertTrue(rolesCsv, rolesCsv.contains("Super Admin") && rolesCsv.contains(role + "," + tech));
			String techniciansCsv = O365Call.call(new Technicians(), "exportReport", "FILE_FORMAT", "csv");
			assertTrue(techniciansCsv, techniciansCsv.contains(tech) && techniciansCsv.contains(tenant.toString()));

			s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(UserHandler.getLoginId(tech))).toString()));
			JSONObject deleted = new JSONObject(O365Call.call(roles, "deleteRole", "ROLE_DETAILS", new JSONObject().put("ROLE_ID", roleId).put("ROLE_NAME", role).toString()));
			assertFalse(deleted.toString(), deleted.has("eSTATUS"));
			// created (2), modified (1), deleted (3), each by the admin
			assertEquals("2,1,3 admin", SchedulerImpl.one("SELECT string_agg(audit_action_id::text, ',' ORDER BY audit_id) || ' ' || min(technician_name)"
				+ " FROM adshddauditdetails WHERE managed_on = ? AND category_id = 2 AND audit_time IS NOT NULL", role));
		} finally {
			if (UserHandler.getLoginId(tech) > 0) UserHandler.deleteUser(UserHandler.getLoginId(tech), false);
			SchedulerImpl.exec("DELETE FROM adsroles WHERE role_name = ?", role);
			for (int i = 1; i >= 0; i--) tenants[i].remove(s, accounts[i]);
		}
	}
}
