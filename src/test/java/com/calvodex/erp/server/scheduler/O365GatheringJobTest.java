package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * Job 30: a tenant migration schedule (type 3) runs O365GatheringTask through the task engine, which starts the
 * O365_MAILBOXES sync of the tenant named in the schedule's params as the default admin. The report's listener
 * (Exchange Online) can't run here; the sync is seen by its generation row.
 */
public class O365GatheringJobTest {

	@Test
	public void migrationScheduleStartsTheTenantsMailboxSync() throws Exception {
		String name = "t11-tenant-" + System.nanoTime();
		Long accountId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO o365accountconfiguration (o365_account, account_name, password, license_status) VALUES (?, ?, 'secret', true) RETURNING o365_account_id",
				name + ".onmicrosoft.com", "admin@" + name + ".onmicrosoft.com"));
		Long sid = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO schedule (schedule_name) VALUES (?) RETURNING schedule_id", name));
		try {
			SchedulerImpl.exec("INSERT INTO migrationscheduledependency (schedule_id, params, schedule_type) VALUES (?, ?, 3)", sid, "{\"accountID\":" + accountId + "}");
			Long tid = SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM taskengine_task WHERE task_name = 'O365Gathering Task'"));
			SchedulerImpl.exec("INSERT INTO scheduled_task (schedule_id, task_id) VALUES (?, ?)", sid, tid);
			Long iid = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO task_input (schedule_id, task_id) VALUES (?, ?) RETURNING instance_id", sid, tid));
			SchedulerImpl.getInstance().preponeTask(iid);
			long end = System.currentTimeMillis() + 60000;
			while (SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", iid) == null) {
				if (System.currentTimeMillis() > end) throw new AssertionError("O365GatheringTask did not finish within 60 s");
				Thread.sleep(100);
			}
			List<Map<String, Object>> runs = SchedulerImpl.query("SELECT r.report_name, g.user_id, g.is_graph, g.status FROM o365reportgenerationdetails g JOIN o365reports r ON r.report_id = g.report_id WHERE g.o365_account_id = ?", accountId);
			assertEquals(runs.toString(), 1, runs.size());
			Map<String, Object> run = runs.get(0);
			assertEquals("O365_MAILBOXES", run.get("REPORT_NAME"));
			assertEquals(RoleHandler.getDefaultAdminUserId(), SchedulerImpl.lng(run.get("USER_ID")));
			assertEquals(false, run.get("IS_GRAPH"));
			assertEquals("Started", run.get("STATUS"));
		} finally {
			SchedulerImpl.exec("DELETE FROM o365reportgenerationdetails WHERE o365_account_id = ?", accountId);
			SchedulerImpl.exec("DELETE FROM migrationscheduledependency WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM schedule_audit WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM task_input WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM o365accountconfiguration WHERE o365_account_id = ?", accountId);
		}
	}
}
