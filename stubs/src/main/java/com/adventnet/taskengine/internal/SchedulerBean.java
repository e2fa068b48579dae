// Stand-in for the maker's task engine (com.adventnet.taskengine.internal): the scheduler as callers make it with
// new SchedulerBean(); every instance drives the one engine of SchedulerImpl.
package com.adventnet.taskengine.internal;

public class SchedulerBean extends SchedulerImpl {
    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception {
        Long scheduleID = lng(one("SELECT MAX(schedule_id) FROM schedule WHERE schedule_name = ?", scheduleName));
        Long taskID = lng(one("SELECT task_id FROM taskengine_task WHERE task_name = ?", taskName));
        if (scheduleID == null || taskID == null) {
            throw new Exception("No schedule " + scheduleName + " with task " + taskName);
        }
        setScheduledTaskAdminStatus(scheduleID, taskID, adminStatus);
    }
}
