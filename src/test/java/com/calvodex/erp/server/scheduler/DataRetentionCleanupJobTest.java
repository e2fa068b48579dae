/*
 * Runs the cleanup task once through the task engine against rows it seeds, and checks both what
 * was deleted and the mail that was sent. Before the run it seeds rows on both sides of each age
 * limit, points the alert address and mail settings at a local SMTP sink, and then checks which
 * rows survive and where the mail went. Every seeded row carries the suffix mark so that the
 * asserts and the finally block find exactly these rows; the finally block also puts back the
 * settings that were changed.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.FwDb;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.testutil.SmtpSink;
import com.calvodex.testutil.TaskRun;

/**
 * The Cleanup Task run by the task engine. Elasticsearch is not running here, so its indices are left alone;
 * the task removes expired database rows and mails the administrator when schedules failed in the last two days.
 */
public class DataRetentionCleanupJobTest {
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000).
	 */
	private static final long DAY = 86400000L;

	@Test
	public void expiredRowsAreRemovedAndFailedSchedulesAreMailed() throws Exception {
		long now = System.currentTimeMillis();
		// Keeps the clock below one billion, so the suffix stays short and -mark, -mark - 1 are
		// two distinct ids. For example, now = 1700000123456 gives mark = 123456 and the ids
		// -123456 and -123457.
		long mark = now % 1000000000L;
		String alertName = "t4-alert-" + mark, failedSchedule = "t4-failing-" + mark;
		// Saved before anything changes, so the finally block can write back the address and the
		// mail settings.
		String savedAlertMail = CommonUtil.getSymParameter("ALERT_MAIL_ID");
		JSONObject savedMail = MailHandler.getMailSettings();
		// True only when no Retention row exists; the test then adds one and deletes it
		// afterwards, otherwise it uses and keeps the existing value.
		boolean retentionAdded = SchedulerImpl.one("SELECT 1 FROM alertsettings WHERE parameter_name = 'Retention'") == null;
		// Made before the try so the finally block always has an id to delete by; the audit rows
		// below hang off this schedule.
		Long auditSchedule = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO schedule (schedule_name) VALUES (?) RETURNING schedule_id", failedSchedule));
		try (SmtpSink smtp = new SmtpSink()) {
			if (retentionAdded) SchedulerImpl.exec("INSERT INTO alertsettings (parameter_name, parameter_value) VALUES ('Retention', '30')");
			// Read back so the old alert's age follows whatever value is in force. With 30, the
			// alerts sit 32 days and 1 day in the past, and only the first is past the limit.
			int retention = Integer.parseInt((String) SchedulerImpl.one("SELECT parameter_value FROM alertsettings WHERE parameter_name = 'Retention'"));
			SchedulerImpl.exec("INSERT INTO audalerts (timestamp, alert_profile_name, alert_profile_type) VALUES (?, ?, 1), (?, ?, 1)",
					new Timestamp(now - (retention + 2) * DAY), alertName + "-old", new Timestamp(now - DAY), alertName + "-new");
			// creation_time is in epoch milliseconds: one row is 3 hours old and one is 1 minute
			// old, and only the newer is expected to remain.
			SchedulerImpl.exec("INSERT INTO erpobjectgenerationdetails (creation_time, report_generation_id, description) VALUES (?, ?, 'old'), (?, ?, 'new')",
					now - 3 * 3600000L, -mark, now - 60000L, -mark - 1);
			// Both failures are in the past: one 100 days back, expected to be deleted, and one an
			// hour back, which must remain and fall inside the two-day window that triggers the
			// mail.
			SchedulerImpl.exec("INSERT INTO schedule_audit (schedule_id, schedule_name, task_name, schedule_start_time, task_execution_status, status_message)"
					+ " VALUES (?, ?, 'Mailbox Account Properties', ?, 'FAILURE', 'old failure'),"
					+ " (?, ?, 'Mailbox Account Properties', ?, 'FAILURE', 'Access denied on EX01')",
					auditSchedule, failedSchedule, new Timestamp(now - 100 * DAY), auditSchedule, failedSchedule, new Timestamp(now - 3600000L));
			SchedulerImpl.exec("UPDATE systemparams SET param_value = 'admin@example.test' WHERE param_name = 'ALERT_MAIL_ID'");
			// Security id 0 together with the sink's port makes the task's mail land in
			// smtp.mails.
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
					.put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));

			Map<String, Object> audit = TaskRun.run("Cleanup Task");
			// The whole audit row is the failure message, so a failed run shows its status
			// message.
			assertEquals(audit.toString(), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));

			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM audalerts WHERE alert_profile_name LIKE ?", alertName + "%")).longValue());
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM audalerts WHERE alert_profile_name = ?", alertName + "-new"));
			// string_agg joins whatever rows remain, so the value is exactly "new" only when the
			// 3-hour-old row was removed and the 1-minute-old row kept.
			assertEquals("new", SchedulerImpl.one("SELECT string_agg(description, ',') FROM erpobjectgenerationdetails WHERE report_generation_id IN (?, ?)", -mark, -mark - 1));
			assertEquals("Access denied on EX01", SchedulerImpl.one("SELECT string_agg(status_message, ',') FROM schedule_audit WHERE schedule_id = ?", auditSchedule));

			// the failure summary goes to the alert address (its text comes from the product's resource file)
			assertFalse(smtp.mails.isEmpty());
			// Only the first captured mail is checked, and the mail text itself is the failure
			// message.
			assertTrue(smtp.mails.get(0), smtp.mails.get(0).contains("To: admin@example.test"));
		} finally {
			SchedulerImpl.exec("DELETE FROM audalerts WHERE alert_profile_name LIKE ?", alertName + "%");
			SchedulerImpl.exec("DELETE FROM erpobjectgenerationdetails WHERE report_generation_id IN (?, ?)", -mark, -mark - 1);
			SchedulerImpl.exec("DELETE FROM schedule_audit WHERE schedule_id = ?", auditSchedule);
			SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", auditSchedule);
			if (retentionAdded) SchedulerImpl.exec("DELETE FROM alertsettings WHERE parameter_name = 'Retention'");
			SchedulerImpl.exec("UPDATE systemparams SET param_value = ? WHERE param_name = 'ALERT_MAIL_ID'", savedAlertMail);
			// Mail settings are wiped and then restored only when some had been set; a table that
			// started empty stays empty.
			FwDb.update("DELETE FROM ADSMailSettings");
			if (savedMail.has("SERVER_NAME")) MailHandler.setMailSettings(savedMail);
		}
	}
}
