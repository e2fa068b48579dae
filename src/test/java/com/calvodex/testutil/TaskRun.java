package com.calvodex.testutil;

import com.adventnet.taskengine.internal.SchedulerImpl;
import java.util.Map;

/** Runs a TaskEngine_Task once through the task engine (a one-off schedule of its own, preponeTask) and removes the schedule. */
public final class TaskRun {
	private TaskRun() { }

	/** The Schedule_Audit row of the run: TASK_EXECUTION_STATUS, STATUS_MESSAGE. */
	public static Map<String, Object> run(String taskName) throws Exception {
		return run(taskName, "t4-" + taskName + "-" + System.nanoTime());
	}

	/** As run(taskName), under the given schedule name (tasks that look their schedule up by name). */
	public static Map<String, Object> run(String taskName, String scheduleName) throws Exception {
		Long sid = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO schedule (schedule_name) VALUES (?) RETURNING schedule_id", scheduleName));
		try {
			Long tid = SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM taskengine_task WHERE task_name = ?", taskName));
			SchedulerImpl.exec("INSERT INTO scheduled_task (schedule_id, task_id) VALUES (?, ?)", sid, tid);
			Long iid = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO task_input (schedule_id, task_id) VALUES (?, ?) RETURNING instance_id", sid, tid));
			SchedulerImpl.getInstance().preponeTask(iid);
			long end = System.currentTimeMillis() + 60000;
			while (SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", iid) == null) {
				if (System.currentTimeMillis() > end) throw new AssertionError(taskName + " did not finish within 60 s");
				Thread.sleep(100);
			}
			return SchedulerImpl.query("SELECT task_execution_status, status_message FROM schedule_audit WHERE task_input_id = ?", iid).get(0);
		} finally {
			SchedulerImpl.exec("DELETE FROM schedule_audit WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM task_input WHERE schedule_id = ?", sid);
			SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", sid);
		}
	}
}
