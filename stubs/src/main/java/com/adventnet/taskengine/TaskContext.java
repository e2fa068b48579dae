// Stand-in for the maker's task engine (com.adventnet.taskengine): what a running Task learns about its run
// (schedule, task, task input instance, its Schedule_Audit row) and the status message it leaves in that row.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class TaskContext {
    private final Long scheduleID, taskID, instanceID, actualScheduleTime;
    private DataObject auditInfo;
    private Row auditRow;
    private volatile String auditStatusMessage;

    public TaskContext(Long scheduleID, Long taskID, Long instanceID, Long actualScheduleTime) {
        this.scheduleID = scheduleID;
        this.taskID = taskID;
        this.instanceID = instanceID;
        this.actualScheduleTime = actualScheduleTime;
    }

    public Long getScheduleID() { return scheduleID; }
    public Long getTaskID() { return taskID; }
    /** The Task_Input INSTANCE_ID of this run. */
    public Long getID() { return instanceID; }
    /** The time (ms) this run was due. */
    public Long getActualScheduleTime() { return actualScheduleTime; }
    /** A DataObject holding this run's Schedule_Audit row. */
    public DataObject getAuditInfo() { return auditInfo; }
    public Row getAuditRow() { return auditRow; }
    public void setAuditStatusMessage(String message) { auditStatusMessage = message; }
    public String getAuditStatusMessage() { return auditStatusMessage; }

    public void setAudit(DataObject info, Row row) {
        auditInfo = info;
        auditRow = row;
    }
}
