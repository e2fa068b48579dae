/*
 * Tests adding and removing Office 365 tenants, both through the admin API and through the
 * module's own web client and Office365Settings calls. Each test creates tenants under unique
 * names, built from nanoTime or by O365Tenant, and removes them in a finally block so later tests
 * start without them. Several tests then read the account tables directly, through
 * SchedulerImpl.one or persistence lookups, to confirm what the API replies claim.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.o365.client.admin.Office365Settings;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.WebConsole;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Adding an Office 365 tenant (/admin/addAccount), then removing it (/admin/deleteAccount). The Office 365
 * stand-in answers as a reachable tenant without mailboxes, or as a described tenant that checks its admin's password.
 * The tenant is the Office 365 module's account too (same id), and goes with it.
 */
public class O365TenantJobTest {

	@Test
	public void tenantIsAddedOnceAndRemoved() throws Exception {
		// A unique admin name per run, so the first add cannot hit an existing account.
		String user = "admin" + System.nanoTime() + "@t1tenant.onmicrosoft.com";
		String add = new JSONObject().put("ACTION", "add").put("USER_NAME", user).put("PASSWORD", "secret").toString();
		ApiSession s = new ApiSession();
		ApiSession.Reply r = s.call("/admin/addAccount", ApiSession.params("params", add));
		assertTrue(r.body, new JSONObject(r.body).getBoolean("status"));
		assertTrue(O365AccountUtil.isAccountExists(user));
		// Looks up, by the tenant's user name, the id that deleteAccount needs.
		Long accountId = (Long) CommonUtil.getPersistence().get("ADSIAMAppConfig", new Criteria(Column.getColumn("ADSIAMAppConfig", "USER_NAME"), user, 0))
			.getFirstRow("ADSIAMAppConfig").get("APP_CONFIG_ID");
		// The checks after the add sit inside try, so the tenant is deleted even when they fail.
		try {
			assertTrue("a tenant is always the default when there is no other", O365AccountUtil.getDefaultAccountId() != 0L);

			// The same request again: the reply must refuse it with an already_exists status
			// message.
			JSONObject again = new JSONObject(s.call("/admin/addAccount", ApiSession.params("params", add)).body);
			assertFalse(again.getBoolean("status"));
			assertTrue(again.toString(), again.getString("statusMessage").contains("already_exists"));
		} finally {
			// On success, deleteAccount replies with the plain body true.
			assertEquals("true", s.call("/admin/deleteAccount", ApiSession.params("accountId", accountId.toString())).body);
		}
		assertFalse(O365AccountUtil.isAccountExists(user));
	}

	/** The Office 365 module's own reach: two tenants added through /o365/RestAPI/WC/Office365Settings, one without its name refused. */
	@Test
	public void tenantsAreAddedThroughTheModulesWebClient() throws Exception {
		WebConsole web = new WebConsole();
		web.login("admin", "admin");
		// Both tenants share the prefix t, which is how the cleanup loop finds them again.
		String url = "/o365/RestAPI/WC/Office365Settings?operation=addAccount", t = "t1o" + System.nanoTime();
		for (String tenant : new String[] {t + "a", t + "b"}) {
			String r = web.post(url, "O365_ACCOUNT", tenant, "ACCOUNT_NAME", "admin@" + tenant + ".onmicrosoft.com", "PASSWORD", "secret").body();
			assertEquals(r, "o365.admin.office_365_stgs.acc_add_successfully", new JSONObject(r).getString("sSTATUS"));
		}
		// Without O365_ACCOUNT, the reply must carry an error status.
		assertTrue(new JSONObject(web.post(url, "ACCOUNT_NAME", "admin@" + t + "c.onmicrosoft.com", "PASSWORD", "secret").body()).has("eSTATUS"));
		JSONArray accounts = Office365Handler.getAccountDetails();
		int added = 0;
		// Deletes each account whose name starts with the prefix while counting them; exactly two
		// must be found.
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).optString("O365_ACCOUNT").startsWith(t)) {
				added++;
				web.post("/o365/RestAPI/WC/Office365Settings?operation=deleteAccount", "O365_ACCOUNT_ID", accounts.getJSONObject(i).get("O365_ACCOUNT_ID").toString());
			}
		}
		assertEquals(2, added);
	}

	/** Two described tenants added in the console answer at once, each for its own admin's password (the module's testConnection). */
	@Test
	public void twoDescribedTenantsAnswerAtOnce() throws Exception {
		O365Tenant a = new O365Tenant(), b = new O365Tenant();
		ApiSession s = new ApiSession();
		// Null until added, so the finally block passes null for a tenant whose add never ran.
		Long ida = null, idb = null;
		try {
			ida = a.add(s);
			idb = b.add(s);
			for (O365Tenant t : new O365Tenant[] {a, b}) {
				// Each tenant's own credentials must succeed while the other tenant is also
				// registered.
				String ok = O365Call.call(new Office365Settings(), "testConnection", "O365_ACCOUNT", t.domain, "ACCOUNT_NAME", t.admin, "PASSWORD", t.password, "IS_UPDATE", "true");
				assertEquals(ok, "o365.admin.office_365_stgs.test_con_success", new JSONObject(ok).optString("sSTATUS"));
			}
			// A wrong password for tenant a must give an error status.
			String other = O365Call.call(new Office365Settings(), "testConnection", "O365_ACCOUNT", a.domain, "ACCOUNT_NAME", a.admin, "PASSWORD", "not-" + a.password, "IS_UPDATE", "true");
			assertTrue(other, new JSONObject(other).has("eSTATUS"));
		} finally {
			// Removed in the reverse order of adding.
			b.remove(s, idb);
			a.remove(s, ida);
		}
	}

	/** The module's refreshAccount (Office365Settings) re-tests and re-saves the account. */
	@Test
	public void describedTenantRefusesAWrongPasswordAndIsTheModulesAccount() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long id = null;
		try {
			// Adding with a wrong password must fail and leave no account behind.
			JSONObject wrong = tenant.add(s, "not-" + tenant.password);
			assertFalse(wrong.toString(), wrong.getBoolean("status"));
			assertFalse(O365AccountUtil.isAccountExists(tenant.admin));
			id = tenant.add(s);
			// The id returned by add is also the module's O365_ACCOUNT_ID, for the same admin and
			// domain.
			assertEquals(tenant.domain, SchedulerImpl.one("SELECT o365_account FROM o365accountconfiguration WHERE o365_account_id = ? AND account_name = ?", id, tenant.admin));
			String refresh = O365Call.call(new Office365Settings(), "refreshAccount", "O365_ACCOUNT_ID", id.toString());
			assertEquals(refresh, "o365.admin.office_365_stgs.acc_refresh_successfully", new JSONObject(refresh).optString("sSTATUS"));
			// the module's own domains (updateDomains), from Microsoft Graph
			assertEquals("Managed", SchedulerImpl.one("SELECT authentication FROM o365domains WHERE o365_account_id = ? AND domain_name = ?", id, tenant.domain));
		} finally {
			tenant.remove(s, id);
		}
		// After remove, the module's configuration row for the id is gone too.
		assertEquals(null, SchedulerImpl.one("SELECT 1 FROM o365accountconfiguration WHERE o365_account_id = ?", id));
	}

	/** The module's getRestAPIDetails registers the tenant's app with the console's reply URLs (the web server's http port). */
	@Test
	public void registeredAppListsItsReplyUrls() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		// Added before try, so a failed add leaves nothing to remove.
		Long id = tenant.add(s);
		try {
			JSONObject app = new JSONObject(O365Call.call(new Office365Settings(), "getRestAPIDetails", "O365_ACCOUNT_ID", id.toString()));
			// The reply URLs come as a JSON array inside a string, hence the second parse.
			assertTrue(app.toString(), new JSONArray(app.getString("APPLICATION_REPLY_URLS")).toList().contains("http://localhost:8080/*"));
		} finally {
			tenant.remove(s, id);
		}
	}
}
