/*
 * Each test calls PasswordExpiryAction through O365Call with a schedule-properties JSON string,
 * then reads the rows it wrote with SQL through SchedulerImpl, so the checks cover the database as
 * well as the reply. Schedule names end in System.nanoTime(), so each run gets a name of its own.
 * The last two tests first add a tenant through O365Tenant and an ApiSession, and the third also
 * fills that tenant's users with a real-time ALL_USERS report. Each test removes what it made in a
 * finally block: through deleteSchedule once a schedule id is known, or with raw deletes.
 */
package com.calvodex.o365.client.admin;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.o365.client.reports.ReportsAction;
import com.calvodex.testutil.O365Call;
import com.calvodex.testutil.O365Tenant;

/**
 * Office 365 password-expiry notification schedules: create, refuse a duplicate name, delete. Run now of a
 * schedule of a tenant added in the console runs the tenant's password-expiry report, which stops where the program's
 * PSNativeHandler opens no MSOnline session (prepareMsolSession), so no user is mailed; the tenant's users that its
 * Exchange Online report stored without a password expiry date are passed over. A schedule limited to a domain of the
 * tenant, with no group, runs the same way.
 */
public class PasswordExpiryJobTest {

	@Test
	public void scheduleIsCreatedRunAndDeleted() throws Exception {
		// The nanoTime suffix keeps leftovers from an earlier run from meeting the duplicate-name
		// refusal this test asserts further down.
		String name = "t4-pwexp-" + System.nanoTime();
		// The schedule is Daily with hour field 0 and minute field 1, and an empty ACCOUNTS array;
		// NOTIFY_BEFORE_DAYS is a comma-separated string that is read back unchanged from the
		// mail-details table.
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("ACCOUNTS", new JSONArray()).put("NOTIFY_BEFORE_DAYS", "5,1").put("IS_MAIL_TO_ADMIN", true);
		PasswordExpiryAction action = new PasswordExpiryAction();
		// id stays null until the schedule is found and is set back to null after a successful
		// delete, so the finally block cleans up only when something failed in between.
		Long id = null;
		try {
			// Replies report success as an sSTATUS message key and refusal as eSTATUS; the whole
			// reply is the assertion message, so a failure shows it.
			JSONObject created = new JSONObject(O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString()));
			assertEquals(created.toString(), "o365.admin.pass_exp.sch_added_success", created.optString("sSTATUS"));
			// The id is read back by schedule name, because only the status of the create reply is
			// checked.
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365passwordexpscheduledetails WHERE schedule_name = ?", name));
			assertNotNull(id);
			assertEquals("5,1", SchedulerImpl.one("SELECT notify_before_days FROM o365passwordexpmaildetails WHERE schedule_id = ?", id));

			// The same props, and so the same name, are sent a second time.
			JSONObject dup = new JSONObject(O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString()));
			assertEquals("o365.admin.pass_exp.o365.schedule_already_avail", dup.optString("eSTATUS"));

			O365Call.call(action, "deleteSchedule", "SCHEDULE_ID", id.toString());
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id));
			// The action has already deleted the schedule, so the fallback in finally must not
			// run.
			id = null;
		} finally {
			if (id != null) {
				// This fallback runs only if an assertion failed before deleteSchedule. It deletes
				// the module's details row and the scheduler's own schedule row.
				SchedulerImpl.exec("DELETE FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", id);
			}
		}
	}

	@Test
	public void failedEditKeepsTheSchedule() throws Exception {
		String name = "t91-pwexp-" + System.nanoTime();
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("ACCOUNTS", new JSONArray()).put("NOTIFY_BEFORE_DAYS", "5");
		PasswordExpiryAction action = new PasswordExpiryAction();
		Long id = null;
		try {
			O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString());
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365passwordexpscheduledetails WHERE schedule_name = ?", name));
			// This turns the create into an edit: SCHEDULE_ID names the stored schedule,
			// NOTIFY_BEFORE_DAYS becomes "3", and a DOMAINS entry holds only O365_ACCOUNT_ID 1
			// with no DOMAIN_NAME. The test expects this request to be refused.
			props.put("SCHEDULE_ID", id).put("NOTIFY_BEFORE_DAYS", "3").put("DOMAINS", new JSONArray().put(new JSONObject().put("O365_ACCOUNT_ID", 1)));
			JSONObject edited = new JSONObject(O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString()));
			assertEquals(edited.toString(), "o365.admin.pass_exp.failed_to_add_sch", edited.optString("eSTATUS"));
			// After the refused edit the stored notify value is still "5" and the scheduler row
			// still exists, so the schedule keeps its old state.
			assertEquals("5", SchedulerImpl.one("SELECT notify_before_days FROM o365passwordexpmaildetails WHERE schedule_id = ?", id));
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM schedule WHERE schedule_id = ?", id));
		} finally {
			if (id != null) O365Call.call(action, "deleteSchedule", "SCHEDULE_ID", id.toString());
		}
	}

	@Test
	public void consoleTenantsScheduleRunsItsReportUpToTheMsolSession() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		// tenant.add returns the console tenant's account id; id is declared on the same line and
		// starts as null.
		Long account = tenant.add(s), id = null;
		// The ALL_USERS report id is looked up by name.
		String allUsers = SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = 'ALL_USERS'").toString();
		O365Call.call(new ReportsAction(), "generateReport", "REPORT_ID", allUsers, "O365_ACCOUNT_ID", account.toString(), "IS_REAL_TIME", "true");
		// This loop has no body: it polls every 500 ms, for up to 60 s, until at least 3 users of
		// the tenant are stored. On timeout it just ends, and the later assertions run with
		// whatever rows exist.
		for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM o365users WHERE o365_account_id = ?", account)) < 3
				&& System.currentTimeMillis() < end; Thread.sleep(500)) { }
		String name = "t50-pwexp-" + System.nanoTime();
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("ACCOUNTS", new JSONArray().put(account)).put("NOTIFY_BEFORE_DAYS", "5").put("IS_MAIL_TO_ADMIN", false);
		PasswordExpiryAction action = new PasswordExpiryAction();
		try {
			O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString());
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365passwordexpscheduledetails WHERE schedule_name = ?", name));
			JSONObject run = new JSONObject(O365Call.call(action, "runSchedule", "SCHEDULE_ID", id.toString()));
			// The run-now reply nests its status under a STATUS object, unlike the create and
			// delete replies.
			assertEquals(run.toString(), "o365.admin.pass_exp.run_now.task.scheduled_and_sent_success", run.getJSONObject("STATUS").optString("sSTATUS"));
			// A last_run_time is stored even though the report stops before any mail goes out.
			assertNotNull(SchedulerImpl.one("SELECT last_run_time FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id));
			// The generation row holds only a report id, so the join on o365reports picks out this
			// tenant's PASSWORD_EXPIRY_USERS run, whose status must be STOPPED.
			assertEquals("STOPPED", SchedulerImpl.one("SELECT g.status FROM o365reportgenerationdetails g JOIN o365reports r ON r.report_id = g.report_id"
					+ " WHERE g.o365_account_id = ? AND r.report_name = 'PASSWORD_EXPIRY_USERS'", account));
			// No notify rows exist for the schedule, which shows that no user was mailed.
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365passwordexpnotifydetails WHERE schedule_id = ?", id));
		} finally {
			if (id != null) O365Call.call(action, "deleteSchedule", "SCHEDULE_ID", id.toString());
			// The users the ALL_USERS report stored are deleted before the tenant itself is
			// removed.
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", account);
			tenant.remove(s, account);
		}
	}

	@Test
	public void scheduleLimitedToADomainRuns() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long account = tenant.add(s), id = null;
		String name = "t93-pwexp-" + System.nanoTime();
		// The single DOMAINS entry pairs the tenant's account id with tenant.domain; there is no
		// group field.
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("ACCOUNTS", new JSONArray().put(account)).put("DOMAINS", new JSONArray().put(new JSONObject().put("O365_ACCOUNT_ID", account).put("DOMAIN_NAME", tenant.domain)))
				.put("NOTIFY_BEFORE_DAYS", "5").put("IS_MAIL_TO_ADMIN", false);
		PasswordExpiryAction action = new PasswordExpiryAction();
		try {
			O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString());
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365passwordexpscheduledetails WHERE schedule_name = ?", name));
			JSONObject run = new JSONObject(O365Call.call(action, "runSchedule", "SCHEDULE_ID", id.toString()));
			assertEquals(run.toString(), "o365.admin.pass_exp.run_now.task.scheduled_and_sent_success", run.getJSONObject("STATUS").optString("sSTATUS"));
		} finally {
			if (id != null) O365Call.call(action, "deleteSchedule", "SCHEDULE_ID", id.toString());
			// No user rows are deleted here, because this test generates no report.
			tenant.remove(s, account);
		}
	}
}
