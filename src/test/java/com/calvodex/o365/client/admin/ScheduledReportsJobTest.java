/*
 * Tests call ScheduleReports through O365Call and check its writes with SQL through SchedulerImpl:
 * the schedule row, the report mapping, the mapping's parameter rows and the task-engine link. The
 * first test uses a made-up account id; the second adds a technician user and calls as that user;
 * the third sends mail to a local SmtpSink, fills a console tenant's users, and waits for the sink
 * to receive the report mail. Each test deletes its schedule in finally, and also removes any user
 * or tenant it added.
 */
package com.calvodex.o365.client.admin;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;
import com.calvodex.testutil.SmtpSink;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.o365.client.reports.ReportsAction;

/**
 * Office 365 scheduled reports: addScheduler stores the schedule and its reports, a second one of the same name
 * is refused, runNow on a tenant that is not managed (licensed) sends nothing, answers that it failed and records no run, deleteScheduler removes it;
 * the schedule list (getSchedulers) shows a schedule and tenant added in the console, and runNow of its schedule mails the report's export to the schedule's address.
 */
public class ScheduledReportsJobTest {

	@Test
	public void scheduleIsStoredRefusedTwiceNotRunForAnUnmanagedTenantAndDeleted() throws Exception {
		String name = "t4-schrep-" + System.nanoTime();
		// The negated nanoTime, modulo one million, gives a value from -999999 to 0. For example,
		// a nanoTime of 123456789012 gives -789012; the run-now below handles this account as an
		// unmanaged tenant.
		long account = -System.nanoTime() % 1000000;
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("O365_ACCOUNT_ID", account).put("FORMAT", "pdf")
				.put("REPORTS_DETAILS", new JSONArray().put(new JSONObject().put("REPORT_ID", 4242).put("PERIOD", "LAST_7_DAYS")));
		ScheduleReports action = new ScheduleReports();
		Long id = null;
		try {
			JSONObject added = new JSONObject(O365Call.call(action, "addScheduler", "SCHEDULE_PROPS", props.toString()));
			assertEquals(added.toString(), "o365.admin.sch_rep.sch_added_success", added.optString("sSTATUS"));
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365schedulereports WHERE schedule_name = ?", name));
			assertEquals(4242L, SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM o365schedulereportids WHERE schedule_id = ?", id)).longValue());
			// PERIOD is stored as a name/value row on the mapping, and is reached through
			// schedule_report_mapping_id.
			assertEquals("LAST_7_DAYS", SchedulerImpl.one("SELECT p.param_value FROM o365schedulereportparams p JOIN o365schedulereportids m"
					+ " ON m.schedule_report_mapping_id = p.schedule_report_mapping_id WHERE m.schedule_id = ? AND p.param_name = 'PERIOD'", id));
			// The schedule must be linked in the task engine to a task named
			// O365ScheduleReportsTask.
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM scheduled_task st JOIN taskengine_task t ON t.task_id = st.task_id"
					+ " WHERE st.schedule_id = ? AND t.task_name = 'O365ScheduleReportsTask'", id));

			JSONObject dup = new JSONObject(O365Call.call(action, "addScheduler", "SCHEDULE_PROPS", props.toString()));
			assertEquals("o365.admin.sch_rep.schedule_already_avail", dup.optString("eSTATUS"));

			// an unmanaged tenant: the task sends nothing, and the page is told it failed to complete
			JSONObject run = new JSONObject(O365Call.call(action, "runNow", "SCHEDULE_ID", id.toString()));
			assertEquals(run.toString(), "o365.admin.sch_rep.task_failed_to_complete", run.optString("eSTATUS"));
			// No schedule_audit row, so the failed run is not recorded as a run.
			assertNull(SchedulerImpl.one("SELECT 1 FROM schedule_audit WHERE schedule_id = ?", id));

			JSONObject del = new JSONObject(O365Call.call(action, "deleteScheduler", "SCHEDULE_ID", id.toString()));
			assertEquals(del.toString(), "o365.admin.sch_rep.sch_del_success", del.optString("sSTATUS"));
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365schedulereports WHERE schedule_id = ?", id));
			// Deleting removes both the module's row and the scheduler's schedule row.
			assertNull(SchedulerImpl.one("SELECT 1 FROM schedule WHERE schedule_id = ?", id));
			id = null;
		} finally {
			if (id != null) {
				// The fallback deletes in order: the mapping rows, then the schedule-report row,
				// then the scheduler's schedule row.
				SchedulerImpl.exec("DELETE FROM o365schedulereportids WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM o365schedulereports WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", id);
			}
		}
	}

	/** Run now of a schedule is refused to a technician who does not own it, as its edit and delete are. */
	@Test
	public void anotherUsersScheduleIsNotRunNow() throws Exception {
		// This name, with no hyphens, is also the technician's user name below.
		String name = "t97schrep" + System.nanoTime();
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("O365_ACCOUNT_ID", -System.nanoTime() % 1000000).put("REPORTS_DETAILS", new JSONArray().put(new JSONObject().put("REPORT_ID", 4242)));
		// The schedule is created through O365Call's default caller, so the technician below does
		// not own it.
		O365Call.call(new ScheduleReports(), "addScheduler", "SCHEDULE_PROPS", props.toString());
		// The id is kept as a string, since every later call passes it as a request parameter.
		String id = SchedulerImpl.one("SELECT schedule_id FROM o365schedulereports WHERE schedule_name = ?", name).toString();
		try {
			// Adds an ERPUser with role name "1" and empty delegated organizations, forests and
			// tenants.
			new ApiSession().call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", name)
					.put("password", "Tech#2024pass").put("roleName", "1").put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject()).put("delegatedTenants", new JSONObject()).toString()));
			// Signing in as the new user gives a session whose attributes hold its Credential. The
			// credential overload of O365Call then calls as that user.
			Credential tech = (Credential) new ApiSession(name, "Tech#2024pass").attributes.get(PAM.CREDENTIAL_ATTRIBUTE);
			JSONObject run = new JSONObject(O365Call.call(tech, new ScheduleReports(), "runNow", "SCHEDULE_ID", id));
			assertEquals(run.toString(), "o365.restapi.error.api_not_allowed_for_user", run.optString("eSTATUS"));
		} finally {
			// Cleanup runs as the default caller, which created the schedule; the technician is
			// then deleted by its login id.
			O365Call.call(new ScheduleReports(), "deleteScheduler", "SCHEDULE_ID", id);
			UserHandler.deleteUser(UserHandler.getLoginId(name), false);
		}
	}

	@Test
	public void consoleTenantsScheduledReportIsMailed() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s);
		Long id = null;
		// The sink is closed when the try block ends, before the finally block removes the
		// schedule and tenant.
		try (SmtpSink sink = new SmtpSink()) {
			// Mail goes to the loopback address on the sink's port, with no authentication or
			// connection security, and save is true.
			s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject().put("mailServer", "127.0.0.1").put("mailPort", String.valueOf(sink.port()))
				.put("isAuthenticationRequired", "false").put("fromAddress", "erp@example.com").put("toAddress", "admin@example.com").put("conSecurity", "None")
				.put("isLicenseExpNotifReq", "false").put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}").put("save", true).toString()));
			String report = SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = 'ALL_USERS'").toString();
			O365Call.call(new ReportsAction(), "generateReport", "REPORT_ID", report, "O365_ACCOUNT_ID", account.toString(), "IS_REAL_TIME", "true");
			// Polls every 300 ms, for up to 60 s, until the tenant has at least 3 stored users; on
			// timeout it ends without failing.
			for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM o365users WHERE o365_account_id = ?", account)) < 3
					&& System.currentTimeMillis() < end; Thread.sleep(300)) { }
			Thread.sleep(1500);
			String name = "t27-schrep-" + System.nanoTime();
			// The subject includes the schedule name, so the mail check below matches only this
			// schedule's mail.
			JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("O365_ACCOUNT_ID", account).put("FILE_FORMAT", "csv").put("IS_NOTIFICATION_ENABLED", true).put("TO_MAIL_ADDRESS", "boss@example.com")
				.put("MAIL_SUBJECT", "Users of " + name).put("MAIL_CONTENT", "attached").put("REPORTS_DETAILS", new JSONArray().put(new JSONObject().put("REPORT_ID", Long.valueOf(report))));
			O365Call.call(new ScheduleReports(), "addScheduler", "SCHEDULE_PROPS", props.toString());
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365schedulereports WHERE schedule_name = ?", name));
			String list = O365Call.call(new ScheduleReports(), "getSchedulers");
			// The list reply must contain the schedule name, and its O365_ACCOUNTS array must
			// include the tenant's domain.
			assertTrue(list, list.contains(name) && new JSONObject(list).getJSONArray("O365_ACCOUNTS").toString().contains(tenant.domain));
			JSONObject run = new JSONObject(O365Call.call(new ScheduleReports(), "runNow", "SCHEDULE_ID", id.toString()));
			// Here the run-now status sits at the top level of the reply, under sSTATUS.
			assertEquals(run.toString(), "o365.admin.sch_rep.run_now.task.scheduled_and_sent_success", run.optString("sSTATUS"));
			// Waits up to 30 s, in 200 ms steps, for the first captured mail.
			for (long end = System.currentTimeMillis() + 30000; sink.mails.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200)) { }
			// Passes if any captured mail contains both the schedule's recipient and its subject;
			// on failure all captured mails are printed.
			assertTrue(sink.mails.toString(), sink.mails.stream().anyMatch(m -> m.contains("boss@example.com") && m.contains("Users of " + name)));
		} finally {
			if (id != null) O365Call.call(new ScheduleReports(), "deleteScheduler", "SCHEDULE_ID", id.toString());
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", account);
			tenant.remove(s, account);
		}
	}
}
