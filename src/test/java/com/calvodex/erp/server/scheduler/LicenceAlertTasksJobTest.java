/*
 * Checks two licence-related scheduled tasks against the running task engine and database. The
 * first test reads each upkeep schedule's next run time by joining task_input to schedule on
 * schedule_id. It then points the mail settings at a local SMTP sink through an API session, moves
 * the security alert instance forward and polls the sink for the alert. The second test turns the
 * audit licence parameter on, runs the weekly task directly and expects the task to set it back to
 * false.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.testutil.SmtpSink;
import java.sql.Timestamp;
import org.json.JSONObject;
import org.junit.Test;

/** The licence tasks. The install here is unlicensed (free edition). */
public class LicenceAlertTasksJobTest {

	/** A fresh install holds the upkeep schedules; the security alert one, when its time comes, mails the admin. */
	@Test
	public void securityAlertScheduleRunsAndMailsTheAdmin() throws Exception {
		ApiSession s = new ApiSession();
		for (String name : new String[] {"LicenseAlarmSchedule", "Security Alerts", "ERP DailyScheduler", "ERP WeeklyScheduler", "LicenseExpiryTask", "Cleanup Task"}) {
			Timestamp due = (Timestamp) SchedulerImpl.one("SELECT ti.schedule_time FROM task_input ti JOIN schedule s ON s.schedule_id = ti.schedule_id WHERE s.schedule_name = ?", name);
			assertNotNull(name + " is armed", due);
			// The bound is eight days in milliseconds (8 × 86,400,000 = 691,200,000), so a
			// schedule due exactly seven days out still passes with a day to spare.
			assertTrue(name + " is due within a week", due.getTime() < System.currentTimeMillis() + 8L * 86400000L);
		}
		try (SmtpSink sink = new SmtpSink()) {
			// Mail goes to the sink's port on loopback with no authentication and no connection
			// security, so the alert arrives in sink.mails; licence expiry notifications are
			// switched off.
			JSONObject q = new JSONObject().put("mailServer", "127.0.0.1").put("mailPort", String.valueOf(sink.port())).put("isAuthenticationRequired", "false")
				.put("fromAddress", "erp@example.com").put("toAddress", "admin@example.com").put("conSecurity", "None").put("isLicenseExpNotifReq", "false")
				.put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}").put("save", true);
			s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", q.toString()));
			Long instance = SchedulerImpl.lng(SchedulerImpl.one("SELECT ti.instance_id FROM task_input ti JOIN schedule s ON s.schedule_id = ti.schedule_id WHERE s.schedule_name = ?", "Security Alerts"));
			// Moving the instance forward makes it run now rather than at its due time.
			SchedulerImpl.getInstance().preponeTask(instance);
			// Waits at most 30 s, checking every 200 ms (up to 150 checks), and stops at the first
			// mail; the assertion message prints every mail received if none matches.
			long end = System.currentTimeMillis() + 30000;
			while (sink.mails.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
			assertTrue(sink.mails.toString(), sink.mails.stream().anyMatch(m -> m.contains("admin@example.com") && m.contains("security settings")));
		}
	}

	/** The weekly task re-reads whether the licence includes auditing; a free licence does not. */
	@Test
	public void weeklyTaskWithdrawsAuditingFromAFreeLicence() throws Exception {
		String before = CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE");
		try {
			CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", "true");
			new WeeklySchedulerTask().executeTask(new TaskContext(1L, 1L, 1L, System.currentTimeMillis()));
			assertEquals("false", CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE"));
		} finally {
			// The earlier value is put back only if one existed; when it was null, the false
			// written by the task stays.
			if (before != null) CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", before);
		}
	}
}
