// Stand-in for the maker's framework task of the schedule AutomaticDownTimeSchedule, which the notification settings
// switch on and off (MailServerUtil.updateDownTimeAlarm): each run looks at when its previous run ended; when that was
// before this server started, the server was down in between and DownTimeAlarm.triggerMail mails the administrator.
package com.calvodex.ads.fw.alarm;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerImpl;
import java.lang.management.ManagementFactory;
import java.sql.Timestamp;

public class DownTimeAlarmTask implements Task {
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            Object lastEnd = SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", taskContext.getID());
            if (lastEnd != null && ((Timestamp) lastEnd).getTime() < ManagementFactory.getRuntimeMXBean().getStartTime()) {
                DownTimeAlarm.triggerMail();
            }
        } catch (Exception e) {
            throw new TaskExecutionException(e.toString());
        }
    }

    @Override
    public void stopTask() {
    }
}
