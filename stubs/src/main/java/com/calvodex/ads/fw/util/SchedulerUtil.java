// Stand-in for the maker's framework schedule helper com.calvodex.ads.fw.util.SchedulerUtil: writes the
// task engine's schedule rows (Schedule, Calendar, Scheduled_Task, ScheduledTask_Retry, Task_Input) and
// hands the schedule to the task engine's Scheduler. Calendar times are minutes after midnight
// (UNIT_OF_TIME "Minutes") from the HOURS / MINUTES / REPEAT_FREQUENCY / DAY_OF_WEEK / DATE_OF_MONTH keys.
package com.calvodex.ads.fw.util;

import static com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.ADMIN_STATUS_ENABLE;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil {
    private static final Logger LOG = Logger.getLogger("ADSLogger");
    private static final String[] TABLES = {"Task_Input", "ScheduledTask_Retry", "Scheduled_Task", "Calendar", "Schedule"};

    /** The schedule's Schedule, Calendar and Scheduled_Task rows. */
    public static DataObject getSchedulerSettings(Long scheduleId) throws Exception {
        Persistence per = CommonUtil.getPersistence();
        DataObject all = per.constructDataObject();
        for (String t : new String[] {"Schedule", "Calendar", "Scheduled_Task"}) {
            Iterator<?> rows = per.get(t, new Criteria(Column.getColumn(t, "SCHEDULE_ID"), scheduleId, 0)).getRows(t);
            while (rows.hasNext()) all.addRow((Row) rows.next());
        }
        return all;
    }

    public static void deleteScheduleRow(Long scheduleId) {
        if (scheduleId == null) return;
        for (String t : TABLES) {
            try {
                FwDb.update("DELETE FROM " + t + " WHERE SCHEDULE_ID = ?", scheduleId);
            } catch (Exception e) {
                LOG.log(Level.INFO, "deleteScheduleRow " + t, e);
            }
        }
    }

    /** Adds the Schedule row, under scheduleId when given. */
    public static Long createScheduleRow(Long scheduleId, String name, String description) {
        try {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("SCHEDULE_NAME", name);
            row.put("DESCRIPTION", description);
            if (scheduleId == null) return FwDb.insert("Schedule", "SCHEDULE_ID", row);
            FwDb.update("INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) VALUES (?, ?, ?)", scheduleId, name, description);
            return scheduleId;
        } catch (Exception e) {
            LOG.log(Level.INFO, "createScheduleRow " + name, e);
            return null;
        }
    }

    public static void createCalenderRow(Long scheduleId, Properties d) {
        try {
            int hours = Integer.parseInt(d.getProperty("HOURS", "0").trim());
            int minutes = Integer.parseInt(d.getProperty("MINUTES", "0").trim());
            FwDb.update("INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME, DAY_OF_WEEK, DATE_OF_MONTH, "
                    + "MONTH_OF_YEAR, YEAR_OF_DECADE, SKIP_FREQUENCY, TZ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", scheduleId,
                    d.getProperty("REPEAT_FREQUENCY", "Daily"), (long) (hours * 60 + minutes), "Minutes",
                    Integer.parseInt(d.getProperty("DAY_OF_WEEK", "-1").trim()), Integer.parseInt(d.getProperty("DATE_OF_MONTH", "-1").trim()),
                    -1, -1, 0, TimeZone.getDefault().getID());
        } catch (Exception e) {
            LOG.log(Level.INFO, "createCalenderRow", e);
        }
    }

    /** Binds the named task to the named schedule (Scheduled_Task and its Task_Input row). */
    public static void createScheduledTaskRow(String scheduleName, String taskName) {
        try {
            Long scheduleId = FwDb.toLong(FwDb.scalar("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?", scheduleName));
            Long taskId = FwDb.toLong(FwDb.scalar("SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = ?", taskName));
            FwDb.update("INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, AUDIT_FLAG, TRANSACTION_TIME, SKIP_MISSED_SCHEDULE, REMOVE_ON_EXPIRY) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?)", scheduleId, taskId, ADMIN_STATUS_ENABLE, Boolean.TRUE, -1, Boolean.TRUE, Boolean.FALSE);
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("SCHEDULE_ID", scheduleId);
            input.put("TASK_ID", taskId);
            input.put("ADMIN_STATUS", ADMIN_STATUS_ENABLE);
            FwDb.insert("Task_Input", "INSTANCE_ID", input);
        } catch (Exception e) {
            LOG.log(Level.INFO, "createScheduledTaskRow " + scheduleName, e);
        }
    }

    public static void createScheduledTaskRetry(Long scheduleId, Long taskId) {
        if (taskId == null) return;
        try {
            FwDb.update("INSERT INTO ScheduledTask_Retry (SCHEDULE_ID, TASK_ID, RETRY_COUNT, RETRY_TIME_PERIOD, RETRY_UNIT_OF_TIME, RETRY_FACTOR) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", scheduleId, taskId, 1, 10, "Minutes", 0);
        } catch (Exception e) {
            LOG.log(Level.INFO, "createScheduledTaskRetry", e);
        }
    }

    /** Hands the (re)written schedule to the task engine. */
    public static void updateScheduledTask(Long scheduleId) {
        try {
            ((Scheduler) BeanUtil.lookup("Scheduler")).updateSchedule(getSchedulerSettings(scheduleId));
        } catch (Exception e) {
            LOG.log(Level.INFO, "updateScheduledTask", e);
        }
    }
}
