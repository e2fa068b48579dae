package com.calvodex.o365.client.admin;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/**
 * Job 49: Office 365 scheduled reports: addScheduler stores the schedule and its reports, a second one of the same name
 * is refused, runNow on a tenant that is not managed (licensed) sends nothing and records no run, deleteScheduler removes it.
 */
public class ScheduledReportsJobTest {

	@Test
	public void scheduleIsStoredRefusedTwiceNotRunForAnUnmanagedTenantAndDeleted() throws Exception {
		String name = "t4-schrep-" + System.nanoTime();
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
			assertEquals("LAST_7_DAYS", SchedulerImpl.one("SELECT p.param_value FROM o365schedulereportparams p JOIN o365schedulereportids m"
					+ " ON m.schedule_report_mapping_id = p.schedule_report_mapping_id WHERE m.schedule_id = ? AND p.param_name = 'PERIOD'", id));
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM scheduled_task st JOIN taskengine_task t ON t.task_id = st.task_id"
					+ " WHERE st.schedule_id = ? AND t.task_name = 'O365ScheduleReportsTask'", id));

			JSONObject dup = new JSONObject(O365Call.call(action, "addScheduler", "SCHEDULE_PROPS", props.toString()));
			assertEquals("o365.admin.sch_rep.schedule_already_avail", dup.optString("eSTATUS"));

			// an unmanaged tenant: the task returns without sending, and the page is told it was scheduled
			JSONObject run = new JSONObject(O365Call.call(action, "runNow", "SCHEDULE_ID", id.toString()));
			assertEquals(run.toString(), "o365.admin.sch_rep.run_now.task.scheduled_and_sent_success", run.optString("sSTATUS"));
			assertNull(SchedulerImpl.one("SELECT 1 FROM schedule_audit WHERE schedule_id = ?", id));

			JSONObject del = new JSONObject(O365Call.call(action, "deleteScheduler", "SCHEDULE_ID", id.toString()));
			assertEquals(del.toString(), "o365.admin.sch_rep.sch_del_success", del.optString("sSTATUS"));
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365schedulereports WHERE schedule_id = ?", id));
			assertNull(SchedulerImpl.one("SELECT 1 FROM schedule WHERE schedule_id = ?", id));
			id = null;
		} finally {
			if (id != null) {
				SchedulerImpl.exec("DELETE FROM o365schedulereportids WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM o365schedulereports WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", id);
			}
		}
	}
}
