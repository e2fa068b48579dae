// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil): builds and edits the
// task-engine schedule rows (Schedule, Calendar or Periodic, Scheduled_Task, Task_Input). Schedule properties:
// SCHEDULE_NAME, DESCRIPTION, TASK_NAME, SCHEDULE_FREQUENCY (Hourly, Daily, Weekly, Monthly, Once), TIME_OF_DAY (hour;
// for Hourly the period in hours), MIN_OF_HOUR, DAY_OF_WEEK (1 = Sunday), DATE_OF_MONTH, MONTH_OF_YEAR (1-12),
// YEAR_OF_DECADE, ADMIN_STATUS (3 enabled, 4 disabled), POOL_NAME.
package com.calvodex.ads.fw.onpremise.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerUtil {
    public static final int ADMIN_STATUS_ENABLE = 3, ADMIN_STATUS_DISABLE = 4;

    private static Criteria bySchedule(String table, Object scheduleId) { return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, 0); }

    public static Long getTaskId(String taskName) throws Exception {
        DataObject d = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0));
        return d.isEmpty() ? null : (Long) d.getFirstValue("TaskEngine_Task", "TASK_ID");
    }

    private static Long getScheduleId(String scheduleName) throws Exception {
        DataObject d = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        return d.isEmpty() ? null : (Long) d.getFirstValue("Schedule", "SCHEDULE_ID");
    }

    /** Adds the rows of a new schedule to d (not stored); d's Schedule row then holds the SCHEDULE_ID. */
    public static void populateScheduleTables(JSONObject p, DataObject d) throws Exception {
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", p.getString("SCHEDULE_NAME"));
        schedule.set("DESCRIPTION", p.optString("DESCRIPTION", p.getString("SCHEDULE_NAME")));
        d.addRow(schedule);
        Object id = schedule.get("SCHEDULE_ID");
        String freq = p.optString("SCHEDULE_FREQUENCY", "Daily");
        int hour = p.optInt("TIME_OF_DAY", 0), min = p.optInt("MIN_OF_HOUR", 0);
        if (freq.equalsIgnoreCase("Hourly")) {
            Row periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", id);
            periodic.set("TIME_PERIOD", (long) Math.max(1, hour * 60 + min));
            periodic.set("UNIT_OF_TIME", "Minutes");
            d.addRow(periodic);
        } else {
            boolean once = freq.equalsIgnoreCase("Once") || freq.equalsIgnoreCase("OnlyOnce");
            Row cal = new Row("Calendar");
            cal.set("SCHEDULE_ID", id);
            cal.set("REPEAT_FREQUENCY", once ? "None" : freq.equalsIgnoreCase("Weekly") ? "Weekly" : freq.equalsIgnoreCase("Monthly") ? "Monthly" : "Daily");
            cal.set("TIME_OF_DAY", (long) (hour * 3600 + min * 60));
            cal.set("UNIT_OF_TIME", "seconds");
            cal.set("DAY_OF_WEEK", freq.equalsIgnoreCase("Weekly") ? p.optInt("DAY_OF_WEEK", 1) : -1);
            cal.set("DATE_OF_MONTH", freq.equalsIgnoreCase("Monthly") || once ? p.optInt("DATE_OF_MONTH", 1) : -1);
            cal.set("MONTH_OF_YEAR", once ? p.optInt("MONTH_OF_YEAR", 1) - 1 : -1);
            cal.set("YEAR_OF_DECADE", once ? p.optInt("YEAR_OF_DECADE", Calendar.getInstance().get(Calendar.YEAR)) : -1);
            cal.set("SKIP_FREQUENCY", 0);
            cal.set("TZ", TimeZone.getDefault().getID());
            d.addRow(cal);
        }
        Long taskId = getTaskId(p.getString("TASK_NAME"));
        Row task = new Row("Scheduled_Task");
        task.set("SCHEDULE_ID", id);
        task.set("TASK_ID", taskId);
        task.set("ADMIN_STATUS", p.optInt("ADMIN_STATUS", ADMIN_STATUS_ENABLE));
        task.set("AUDIT_FLAG", true);
        task.set("TRANSACTION_TIME", -1);
        task.set("SKIP_MISSED_SCHEDULE", true);
        task.set("REMOVE_ON_EXPIRY", once(freq));
        d.addRow(task);
        Row input = new Row("Task_Input");
        input.set("SCHEDULE_ID", id);
        input.set("TASK_ID", taskId);
        input.set("ADMIN_STATUS", p.optInt("ADMIN_STATUS", ADMIN_STATUS_ENABLE));
        input.set("SCHEDULE_TIME", new Timestamp(nextRun(freq, hour, min, p)));
        if (p.has("POOL_NAME")) {
            DataObject pool = DataAccess.get("ThreadPool", new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), p.getString("POOL_NAME"), 0));
            if (!pool.isEmpty()) input.set("POOL_ID", pool.getFirstValue("ThreadPool", "THREADPOOL_ID"));
        }
        d.addRow(input);
    }

    private static boolean once(String freq) { return freq.equalsIgnoreCase("Once") || freq.equalsIgnoreCase("OnlyOnce"); }

    /** First run time after now, epoch ms. */
    static long nextRun(String freq, int hour, int min, JSONObject p) {
        long now = System.currentTimeMillis();
        if (freq.equalsIgnoreCase("Hourly")) return now + Math.max(1, hour * 60 + min) * 60000L;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (once(freq)) {
            c.set(p.optInt("YEAR_OF_DECADE", c.get(Calendar.YEAR)), p.optInt("MONTH_OF_YEAR", c.get(Calendar.MONTH) + 1) - 1, p.optInt("DATE_OF_MONTH", c.get(Calendar.DATE)));
            return c.getTimeInMillis();
        }
        for (int i = 0; i < 400; i++, c.add(Calendar.DATE, 1)) {
            if (c.getTimeInMillis() <= now) continue;
            if (freq.equalsIgnoreCase("Weekly") && c.get(Calendar.DAY_OF_WEEK) != p.optInt("DAY_OF_WEEK", 1)) continue;
            if (freq.equalsIgnoreCase("Monthly") && c.get(Calendar.DATE) != Math.min(p.optInt("DATE_OF_MONTH", 1), c.getActualMaximum(Calendar.DATE))) continue;
            return c.getTimeInMillis();
        }
        return c.getTimeInMillis();
    }

    /** Puts SCHEDULE_FREQUENCY, TIME_OF_DAY, MIN_OF_HOUR, DAY_OF_WEEK and DATE_OF_MONTH of the schedule into details. */
    public static void getScheduleTableDetails(Long scheduleId, DataObject d, JSONObject details) throws Exception {
        Row cal = d != null && d.containsTable("Calendar") ? d.getRow("Calendar", bySchedule("Calendar", scheduleId)) : null;
        Row per = d != null && d.containsTable("Periodic") ? d.getRow("Periodic", bySchedule("Periodic", scheduleId)) : null;
        if (cal == null && per == null) {
            DataObject c = DataAccess.get("Calendar", bySchedule("Calendar", scheduleId));
            cal = c.isEmpty() ? null : c.getFirstRow("Calendar");
            DataObject pp = cal != null ? null : DataAccess.get("Periodic", bySchedule("Periodic", scheduleId));
            per = pp == null || pp.isEmpty() ? null : pp.getFirstRow("Periodic");
        }
        if (per != null) {
            long minutes = ((Number) per.get("TIME_PERIOD")).longValue();
            if ("Hours".equalsIgnoreCase(String.valueOf(per.get("UNIT_OF_TIME")))) minutes *= 60;
            details.put("SCHEDULE_FREQUENCY", "Hourly").put("TIME_OF_DAY", minutes / 60).put("MIN_OF_HOUR", minutes % 60);
        } else if (cal != null) {
            long secs = ((Number) cal.get("TIME_OF_DAY")).longValue();
            String rf = String.valueOf(cal.get("REPEAT_FREQUENCY"));
            details.put("SCHEDULE_FREQUENCY", rf.equalsIgnoreCase("None") ? "Once" : rf)
                    .put("TIME_OF_DAY", secs / 3600).put("MIN_OF_HOUR", (secs % 3600) / 60)
                    .put("DAY_OF_WEEK", cal.get("DAY_OF_WEEK")).put("DATE_OF_MONTH", cal.get("DATE_OF_MONTH"));
        }
    }

    /** The schedule frequencies offered to the user. */
    public static JSONArray getScheduleTimePeriods(Locale locale) {
        JSONArray out = new JSONArray();
        for (String f : new String[]{"Hourly", "Daily", "Weekly", "Monthly"}) out.put(new JSONObject().put("VALUE", f).put("NAME", f));
        return out;
    }

    /** Sets ADMIN_STATUS (3 enabled, 4 disabled) of the schedule's task instance. */
    public static void setTaskInputAdminStatus(String scheduleName, int status) throws Exception {
        Long id = getScheduleId(scheduleName);
        if (id != null) setStatus("Task_Input", id, status);
    }

    /** ADMIN_STATUS of the schedule's task instance, -1 when there is none. */
    public static int getTaskInputAdminStatus(String scheduleName) throws Exception {
        Long id = scheduleName == null ? null : getScheduleId(scheduleName);
        if (id == null) return -1;
        DataObject d = DataAccess.get("Task_Input", bySchedule("Task_Input", id));
        return d.isEmpty() ? -1 : ((Number) d.getFirstValue("Task_Input", "ADMIN_STATUS")).intValue();
    }

    /** Enables (3) or disables (4) the schedule. */
    public static void changeStatus(Long scheduleId, String adminStatus) throws Exception {
        int status = Integer.parseInt(adminStatus.trim());
        setStatus("Scheduled_Task", scheduleId, status);
        setStatus("Task_Input", scheduleId, status);
    }

    private static void setStatus(String table, Object scheduleId, int status) throws Exception {
        DataObject d = DataAccess.get(table, bySchedule(table, scheduleId));
        for (Iterator<Row> it = d.getRows(table); it.hasNext(); ) {
            Row r = it.next();
            r.set("ADMIN_STATUS", status);
            d.updateRow(r);
        }
        if (!d.isEmpty()) DataAccess.update(d);
    }

    public static void deleteScheduler(Long scheduleId) throws Exception {
        for (String t : new String[]{"Task_Input", "Scheduled_Task", "Calendar", "Periodic", "Schedule"}) DataAccess.delete(bySchedule(t, scheduleId));
    }
}
