package com.calvodex.o365.client.admin;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.O365Call;

/** Job 50: Office 365 password-expiry notification schedules: create, refuse a duplicate name, run now, delete. */
public class PasswordExpiryJobTest {

	@Test
	public void scheduleIsCreatedRunAndDeleted() throws Exception {
		String name = "t4-pwexp-" + System.nanoTime();
		JSONObject props = new JSONObject().put("SCHEDULE_NAME", name).put("SCHEDULE_TYPE", "Daily").put("TIME_OF_DAY", 0).put("MIN_OF_HOUR", 1)
				.put("ACCOUNTS", new JSONArray()).put("NOTIFY_BEFORE_DAYS", "5,1").put("IS_MAIL_TO_ADMIN", true);
		PasswordExpiryAction action = new PasswordExpiryAction();
		Long id = null;
		try {
			JSONObject created = new JSONObject(O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString()));
			assertEquals(created.toString(), "o365.admin.pass_exp.sch_added_success", created.optString("sSTATUS"));
			id = SchedulerImpl.lng(SchedulerImpl.one("SELECT schedule_id FROM o365passwordexpscheduledetails WHERE schedule_name = ?", name));
			assertNotNull(id);
			assertEquals("5,1", SchedulerImpl.one("SELECT notify_before_days FROM o365passwordexpmaildetails WHERE schedule_id = ?", id));

			JSONObject dup = new JSONObject(O365Call.call(action, "createPasswordSchedule", "SCHEDULE_PROPS", props.toString()));
			assertEquals("o365.admin.pass_exp.o365.schedule_already_avail", dup.optString("eSTATUS"));

			JSONObject run = new JSONObject(O365Call.call(action, "runSchedule", "SCHEDULE_ID", id.toString()));
			assertEquals(run.toString(), "o365.admin.pass_exp.run_now.task.scheduled_and_sent_success", run.getJSONObject("STATUS").optString("sSTATUS"));
			assertNotNull(SchedulerImpl.one("SELECT last_run_time FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id));

			O365Call.call(action, "deleteSchedule", "SCHEDULE_ID", id.toString());
			assertNull(SchedulerImpl.one("SELECT 1 FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id));
			id = null;
		} finally {
			if (id != null) {
				SchedulerImpl.exec("DELETE FROM o365passwordexpscheduledetails WHERE schedule_id = ?", id);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", id);
			}
		}
	}
}
