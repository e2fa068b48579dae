package com.calvodex.o365.client.audit;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/**
 * Job 48: enabling the Office 365 audit for a tenant (AuditAction.enableAudit) schedules the hourly Office365AuditTask
 * and stores the tenant's audit configuration; the default audit and alert profiles come only with a licence that has
 * the AUDIT_ALERT module, so an unlicensed install gets none.
 */
public class AuditProfilesJobTest {

	@Test
	public void enablingAuditSchedulesTheHourlyTaskWithoutProfilesWhenUnlicensed() throws Exception {
		long account = 900000000L + System.nanoTime() % 100000000L;
		JSONObject conf = new JSONObject().put("SCHEDULE_ID", JSONObject.NULL).put("O365_ACCOUNT_ID", account).put("ACCOUNT_NAME", "t4tenant").put("IS_ADD", false);
		Long scheduleId = null;
		try {
			JSONObject resp = new JSONObject(O365Call.call(new AuditAction(), "enableAudit", "AUDIT_CONFIGURATION", conf.toString()));
			scheduleId = resp.getLong("SCHEDULE_ID");
			assertEquals("Audit -" + account + "t4tenant", SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = ?", scheduleId));
			assertEquals(scheduleId, SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365auditconfiguration WHERE o365_account_id = ?", account)));
			assertEquals(365L, SchedulerImpl.lng(SchedulerImpl.one("SELECT alert_threshold FROM o365auditconfiguration WHERE o365_account_id = ?", account)).longValue());
			assertEquals("Office365AuditTask", SchedulerImpl.one("SELECT t.task_name FROM scheduled_task st JOIN taskengine_task t ON t.task_id = st.task_id WHERE st.schedule_id = ?", scheduleId));
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM task_input WHERE schedule_id = ? AND schedule_time IS NOT NULL", scheduleId));
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365reportprofiles WHERE o365_account_id = ?", account));
		} finally {
			SchedulerImpl.exec("DELETE FROM o365auditconfiguration WHERE o365_account_id = ?", account);
			if (scheduleId != null) SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", scheduleId);
		}
	}
}
