// Stand-in for the maker's task engine (com.adventnet.taskengine.util): ids of thread pools, schedules and tasks by name.
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerImpl;

public class PersistenceUtil {
    /** THREADPOOL_ID of the named pool (DefaultThreadPool for an empty name); the ThreadPool row is made if missing. */
    public static Long getPoolID(String poolName) {
        String name = poolName == null || poolName.isEmpty() ? "DefaultThreadPool" : poolName;
        try {
            Long id = SchedulerImpl.lng(SchedulerImpl.one("SELECT threadpool_id FROM threadpool WHERE threadpool_name = ?", name));
            if (id != null) {
                return id;
            }
            Persistence persistence = SchedulerImpl.persistence();
            DataObject data = persistence.constructDataObject();
            Row row = new Row("ThreadPool");
            row.set("THREADPOOL_NAME", name);
            data.addRow(row);
            data = persistence.add(data);
            return SchedulerImpl.lng(data.getFirstRow("ThreadPool").get("THREADPOOL_ID"));
        } catch (Exception e) {
            throw new IllegalStateException("Thread pool " + name + ": " + e, e);
        }
    }

    /** SCHEDULE_ID of the newest schedule of this name, or null. */
    public static Long getIDByNameForSchedule(String scheduleName) {
        try {
            return SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(schedule_id) FROM schedule WHERE schedule_name = ?", scheduleName));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** TASK_ID of the TaskEngine_Task of this name, or null. */
    public static Long getIDByNameForTask(String taskName) {
        try {
            return SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM taskengine_task WHERE task_name = ?", taskName));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
