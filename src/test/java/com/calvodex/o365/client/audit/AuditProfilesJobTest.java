/*
 * The first test calls enableAudit for a made-up account and checks what it writes: the schedule,
 * the audit configuration, the task link and a pending task input, with no profiles. The second
 * starts the module service and sends mail to a local SmtpSink. It then adds two tenants built
 * from one timestamp, and auditWithAlert enables audit with a plain and an alert profile on each.
 * It runs both audits, and for each tenant waits for its alert mail and lists its audit data.
 * Cleanup deletes each account's module rows, children before parents, newest tenant first, then
 * stops the service.
 */
package com.calvodex.o365.client.audit;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.o365.client.profiles.ProfileAction;
import com.calvodex.o365.server.service.O365Service;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.SmtpSink;

/**
 * Enabling the Office 365 audit for a tenant (AuditAction.enableAudit) schedules the hourly Office365AuditTask
 * and stores the tenant's audit configuration; the default audit and alert profiles come only with a licence that has
 * the AUDIT_ALERT module, so an unlicensed install gets none. A profile the admin makes on the mailbox-logins kind
 * collects, on run now, the described tenant's mailbox logins (not its other audit entries), getAuditData lists them,
 * and an alert profile on them mails the alert address through the module's mailer.
 */
public class AuditProfilesJobTest {

	@Test
	public void enablingAuditSchedulesTheHourlyTaskWithoutProfilesWhenUnlicensed() throws Exception {
		// For a non-negative nanoTime this falls between 900000000 and 999999999; for example,
		// 123456789012 gives 900000000 + 56789012 = 956789012.
		long account = 900000000L + System.nanoTime() % 100000000L;
		// A JSON null SCHEDULE_ID asks enableAudit for a new schedule, whose id it returns.
		JSONObject conf = new JSONObject().put("SCHEDULE_ID", JSONObject.NULL).put("O365_ACCOUNT_ID", account).put("ACCOUNT_NAME", "t4tenant").put("IS_ADD", false);
		Long scheduleId = null;
		try {
			JSONObject resp = new JSONObject(O365Call.call(new AuditAction(), "enableAudit", "AUDIT_CONFIGURATION", conf.toString()));
			scheduleId = resp.getLong("SCHEDULE_ID");
			// The schedule name is "Audit -", then the account id, then the account name, with no
			// separator: for example "Audit -956789012t4tenant".
			assertEquals("Audit -" + account + "t4tenant", SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = ?", scheduleId));
			assertEquals(scheduleId, SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365auditconfiguration WHERE o365_account_id = ?", account)));
			// alert_threshold is not in the configuration sent, yet it is stored as 365.
			assertEquals(365L, SchedulerImpl.lng(SchedulerImpl.one("SELECT alert_threshold FROM o365auditconfiguration WHERE o365_account_id = ?", account)).longValue());
			assertEquals("Office365AuditTask", SchedulerImpl.one("SELECT t.task_name FROM scheduled_task st JOIN taskengine_task t ON t.task_id = st.task_id WHERE st.schedule_id = ?", scheduleId));
			// A task_input row with a schedule_time shows that a run is queued.
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM task_input WHERE schedule_id = ? AND schedule_time IS NOT NULL", scheduleId));
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365reportprofiles WHERE o365_account_id = ?", account));
		} finally {
			// The configuration row is deleted first, then the schedule, but only if enableAudit
			// returned a schedule id.
			SchedulerImpl.exec("DELETE FROM o365auditconfiguration WHERE o365_account_id = ?", account);
			if (scheduleId != null) SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", scheduleId);
		}
	}

	/**
	 * The profile kind goes in as PROFILE_ID and the tenant domain as ACCOUNT_NAME; actions and
	 * extended properties are passed as JSON strings, an empty array and an empty object.
	 */
	private static JSONObject profile(String name, Long account, O365Tenant tenant, String kind) {
		return new JSONObject().put("REPORT_PROFILE_NAME", name).put("PROFILE_ID", kind).put("O365_ACCOUNT_ID", account).put("ACCOUNT_NAME", tenant.domain)
			.put("CATEGORY_GROUP", "EXCHANGE").put("O365_ACTIONS", "[]").put("EXTENDED_PROPERTIES", "{}");
	}

	/** Enables the tenant's audit with a profile on mailbox logins and an alert on them mailed to sec@example.com; the audit's schedule and the profile's name. */
	private static Object[] auditWithAlert(Long account, O365Tenant tenant) throws Exception {
		JSONObject conf = new JSONObject().put("SCHEDULE_ID", JSONObject.NULL).put("O365_ACCOUNT_ID", account).put("ACCOUNT_NAME", tenant.domain).put("IS_ADD", false);
		long scheduleId = new JSONObject(O365Call.call(new AuditAction(), "enableAudit", "AUDIT_CONFIGURATION", conf.toString())).getLong("SCHEDULE_ID");
		// The first entry of the EXCHANGE classification gives the kind through its SERVER_VALUE;
		// both profiles below use it.
		JSONObject kinds = new JSONObject(O365Call.call(new ProfileAction(), "getProfileClassification", "O365_ACCOUNT_ID", account.toString()));
		String kind = kinds.getJSONArray("EXCHANGE").getJSONObject(0).get("SERVER_VALUE").toString();
		String name = "t48-" + System.nanoTime();
		JSONObject added = new JSONObject(O365Call.call(new ProfileAction(), "addReportProfile", "PROFILE_DETAILS", profile(name, account, tenant, kind).toString()));
		assertEquals(added.toString(), "o365.admin.report_profiles.success_add", added.optString("sSTATUS"));
		// The alert profile is named name + "-alert". Its mail subject contains the plain
		// profile's name, which the wait loop matches, and the %USER_ID% placeholders are expected
		// to hold the login user. Its reply is not checked.
		O365Call.call(new ProfileAction(), "addReportProfile", "PROFILE_DETAILS", profile(name + "-alert", account, tenant, kind).put("IS_ALERT", true)
			.put("ALERT_MESSAGE", "Login by %USER_ID%").put("SEVERITY", 3).put("EMAIL_ALERT", true).put("ALERT_MAIL_ID", "sec@example.com")
			.put("ALERT_SUBJECT", "Mailbox login " + name).put("ALERT_EMAIL_MESSAGE", "%USER_ID% opened a mailbox").toString());
		// Index 0 holds the schedule id, boxed as a Long, and index 1 the plain profile's name;
		// callers pass index 0 through String.valueOf and cast index 1 to String.
		return new Object[] {scheduleId, name};
	}

	/** Two tenants whose audit entries bear the same times: each tenant's login arrives, is listed and mailed. */
	@Test
	public void profileCollectsTheTenantsMailboxLoginsAndItsAlertIsMailed() throws Exception {
		O365Service service = new O365Service(); // the module, with its alert mailer, as the host starts it
		service.start();
		long now = System.currentTimeMillis();
		// Both tenants are built from the same time value, so their audit entries share timestamps
		// and only the account keeps them apart.
		O365Tenant[] tenants = {new O365Tenant(now), new O365Tenant(now)};
		Long[] accounts = new Long[2];
		ApiSession s = new ApiSession();
		try (SmtpSink sink = new SmtpSink()) {
			s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject().put("mailServer", "127.0.0.1").put("mailPort", String.valueOf(sink.port()))
				.put("isAuthenticationRequired", "false").put("fromAddress", "erp@example.com").put("toAddress", "admin@example.com").put("conSecurity", "None")
				.put("isLicenseExpNotifReq", "false").put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}").put("save", true).toString()));
			s.call("/admin/refreshMailServerSettings", ApiSession.params()); // as the console does after saving
			Object[][] audits = new Object[2][];
			// accounts[i] is assigned inside the argument, before auditWithAlert runs, so cleanup
			// still finds the account if auditWithAlert throws.
			for (int i = 0; i < 2; i++) audits[i] = auditWithAlert(accounts[i] = tenants[i].add(s), tenants[i]);
			// Both audits are started before any waiting begins.
			for (int i = 0; i < 2; i++) O365Call.call(new AuditAction(), "runNow", "SCHEDULE_ID", String.valueOf(audits[i][0]));
			for (int i = 0; i < 2; i++) {
				String name = (String) audits[i][1], user = "ann@" + tenants[i].domain;
				// Waits up to 60 s, in 300 ms steps, for mail whose subject names this tenant's
				// profile.
				for (long end = System.currentTimeMillis() + 60000; sink.mails.stream().noneMatch(m -> m.contains("Mailbox login " + name)) && System.currentTimeMillis() < end; Thread.sleep(300)) { }
				assertTrue(sink.mails.toString(), sink.mails.stream().anyMatch(m -> m.contains("sec@example.com") && m.contains("Mailbox login " + name) && m.contains(user)));
				// The plain profile is looked up by its name, not the alert profile.
				Object auditProfile = SchedulerImpl.one("SELECT report_profile_id FROM o365reportprofiles WHERE report_profile_name = ?", name);
				JSONObject data = new JSONObject(O365Call.call(new AuditAction(), "getAuditData", "PROFILE_DETAILS",
					new JSONObject().put("REPORT_PROFILE_ID", auditProfile).put("O365_ACCOUNT_ID", accounts[i]).toString()));
				// Exactly one row: the tenant's mailbox login, with neither its other audit
				// entries nor the other tenant's entry of the same time.
				assertEquals(data.toString(), 1, data.getJSONArray("DATA_ARRAY").length());
				assertTrue(data.toString(), data.getJSONArray("DATA_ARRAY").toString().contains(user) && data.toString().contains("MailboxLogin"));
			}
		} finally {
			for (int i = 1; i >= 0; i--) {
				// The order matters: the subqueries on o365reportprofiles and
				// o365auditconfiguration need those rows, so the alert settings and custom views
				// go before the profiles, and the schedules go before the audit configuration.
				for (String sql : new String[] {"DELETE FROM o365unifiedauditlog WHERE o365_account_id = ?", "DELETE FROM o365alertmessages WHERE o365_account_id = ?",
						"DELETE FROM o365alertprofilesettings WHERE report_profile_id IN (SELECT report_profile_id FROM o365reportprofiles WHERE o365_account_id = ?)",
						"DELETE FROM o365reportprofilecustomview WHERE report_profile_id IN (SELECT report_profile_id FROM o365reportprofiles WHERE o365_account_id = ?)",
						"DELETE FROM o365reportprofiles WHERE o365_account_id = ?", "DELETE FROM o365profilelhspanelmenus WHERE o365_account_id = ?",
						"DELETE FROM o365profilegenerationdetails WHERE o365_account_id = ?", "DELETE FROM schedule WHERE schedule_id IN (SELECT schedule_id FROM o365auditconfiguration WHERE o365_account_id = ?)",
						"DELETE FROM o365auditconfiguration WHERE o365_account_id = ?"}) if (accounts[i] != null) SchedulerImpl.exec(sql, accounts[i]);
				tenants[i].remove(s, accounts[i]);
			}
			// The service is stopped only after both tenants have been removed.
			service.stop();
		}
	}
}
