// Stand-in for the maker's task engine (com.adventnet.taskengine): the "Scheduler" bean. The engine behind it is
// com.adventnet.taskengine.internal.SchedulerImpl (schedules kept in the database, tasks run in-process).
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public interface Scheduler {
    /** Binds the Task_Input rows of taskInputDO to the stored schedule and task of these names, arms and stores them. */
    void scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception;

    /** Stores the changed schedule rows and re-arms the schedule's task inputs from its new times. */
    void updateSchedule(DataObject scheduleDO) throws Exception;

    void removeSchedule(Long scheduleID) throws Exception;

    /** 3 = enabled, 4 = disabled. */
    void setScheduledTaskAdminStatus(Long scheduleID, Long taskID, int adminStatus) throws Exception;
}
