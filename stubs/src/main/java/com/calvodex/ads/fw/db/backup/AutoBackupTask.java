// Stand-in for the maker's framework task of the scheduled database backup: the TaskEngine_Task "AutomaticDBBackupTask"
// of the schedule "AutomaticDBBackupSchedule" that the backup settings page saves (AutoBackupHandler); at the schedule's
// time it backs up with the settings stored for the schedule's instance (AutoBackupHandler.doBackup).
package com.calvodex.ads.fw.db.backup;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

public class AutoBackupTask implements Task {
    public void executeTask(TaskContext taskContext) {
        AutoBackupHandler.doBackup();
    }

    public void stopTask() {
    }
}
