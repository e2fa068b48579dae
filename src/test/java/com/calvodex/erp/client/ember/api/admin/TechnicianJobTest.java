package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.authentication.PAM;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.authentication.util.UserHandler;
import java.util.HashMap;
import javax.security.auth.login.LoginException;
import org.json.JSONObject;
import org.junit.Test;

/** Job 10: technicians (/admin/addOrUpdateUser, /admin/deleteUser). */
public class TechnicianJobTest {

	private static JSONObject add(String name, String password) {
		return new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name).put("password", password)
			.put("roleName", "1").put("exportPermission", "true").put("editPasswordPermission", "false")
			.put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject()).put("delegatedTenants", new JSONObject());
	}

	@Test
	public void technicianIsAddedCanLogInAndIsDeleted() throws Exception {
		String name = "t1tech" + System.nanoTime();
		ApiSession s = new ApiSession();
		JSONObject added = new JSONObject(s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", add(name, "Tech#2024pass").toString())).body);
		assertTrue(added.toString(), added.has("statusMessage"));
		long loginId = UserHandler.getLoginId(name);
		assertTrue(loginId > 0);
		ApiSession tech = new ApiSession();
		assertNotNull(PAM.login(new EMPADAuthenticator(), tech.request("/j_security_check", new HashMap<>()), name, "Tech#2024pass", "ERP Authentication", "System"));
		// delegated the Super Admin role, the technician reaches the admin calls (checked against the delegation role)
		assertEquals(200, new ApiSession(name, "Tech#2024pass").call("/admin/getReportSettings", new HashMap<>()).code);

		JSONObject deleted = new JSONObject(s.call("/admin/deleteUser", ApiSession.params("queryParams", new JSONObject().put("loginId", String.valueOf(loginId)).toString())).body);
		assertTrue(deleted.toString(), deleted.has("statusMessage"));
		assertFalse(UserHandler.isUserAccountAvailable(name, ""));
		try {
			PAM.login(new EMPADAuthenticator(), tech.request("/j_security_check", new HashMap<>()), name, "Tech#2024pass", "ERP Authentication", "System");
			fail("a deleted technician must not log in");
		} catch (LoginException expected) {
		}
	}

	/** The technician history lists a report export (ERPUserAuditInfo) together with the Office 365 activities. */
	@Test
	public void technicianHistoryListsAnExport() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject tab = new JSONObject().put("reportId", 1).put("cvId", 1).put("fromIndex", 1).put("range", 25)
			.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("timeZone", "GMT"));
		s.call("/report/exportReport", ApiSession.params("reportType", "csv", "params", new JSONObject().put("tabInputParams", tab).toString()));
		JSONObject history = new JSONObject(s.call("/admin/getTechnicianHistory", ApiSession.params("JSONString", new JSONObject().put("startValue", 1).put("rangeValue", 25).toString())).body);
		assertTrue(history.toString(), history.getInt("reportRowsCount") > 0);
		JSONObject first = history.getJSONArray("technicianHistoryList").getJSONObject(0);
		assertEquals(history.toString(), "admin", first.getString("USER_NAME"));
	}

	@Test
	public void weakPasswordIsRefused() throws Exception {
		String name = "t1weak" + System.nanoTime();
		JSONObject r = new JSONObject(new ApiSession().call("/admin/addOrUpdateUser", ApiSession.params("queryParams", add(name, "password").toString())).body);
		assertTrue(r.toString(), r.getString("errorMessage").contains("password_requirements_not_meet"));
		assertTrue(UserHandler.getLoginId(name) == 0);
	}
}
