// Stand-in for the maker's task engine (com.adventnet.taskengine.internal): the engine behind the "Scheduler" bean.
// Schedules live in the database (Schedule, Scheduled_Task, Calendar/Periodic, Task_Input, TaskEngine_Task,
// ThreadPool, Schedule_Audit). Task_Input.SCHEDULE_TIME is each task input's next due time (NULL once a one-off
// schedule has run). A poller reads the due rows every few seconds, moves SCHEDULE_TIME on to the next time and runs
// the Task (TaskEngine_Task.CLASS_NAME) in-process on a small pool per POOL_ID, recording the run in Schedule_Audit
// (PROCESSING, then SUCCESS or FAILURE with the status message) and in Task_Input EXECUTION_START/FINISH_TIME.
// Scheduled_Task.ADMIN_STATUS 4 (or Task_Input.ADMIN_STATUS 4) disables a schedule: its time moves on, it does not run.
// The host calls start() at boot and stop() at shutdown; BeanUtil returns getInstance().
package com.adventnet.taskengine.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.util.ScheduleUtil;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerImpl implements Scheduler {
    private static final Logger LOG = Logger.getLogger("TaskEngine");
    private static final SchedulerImpl INSTANCE = new SchedulerImpl();
    private static final String INPUTS = "SELECT ti.instance_id, ti.schedule_id, te.task_id, ti.pool_id, ti.schedule_time,"
            + " ti.admin_status AS ti_admin_status, st.admin_status, st.audit_flag, st.skip_missed_schedule,"
            + " s.schedule_name, te.task_name, te.class_name FROM task_input ti"
            + " JOIN schedule s ON s.schedule_id = ti.schedule_id"
            + " JOIN scheduled_task st ON st.schedule_id = ti.schedule_id AND (ti.task_id IS NULL OR st.task_id = ti.task_id)"
            + " JOIN taskengine_task te ON te.task_id = COALESCE(ti.task_id, st.task_id)";
    /** Instances running now (value: their Task once made), so none runs twice at once. */
    private static final Map<Long, Object> RUNNING = new ConcurrentHashMap<>();
    private static final Map<Object, ExecutorService> POOLS = new ConcurrentHashMap<>();
    private static ScheduledExecutorService poller;

    public static SchedulerImpl getInstance() {
        return INSTANCE;
    }

    /** Boot: closes runs left PROCESSING by a stop, arms the stored task inputs, starts polling every 5 seconds. */
    public static synchronized void start() {
        if (poller != null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            exec("UPDATE schedule_audit SET task_execution_status = 'FAILURE', status_message = ?, schedule_finish_time = ?"
                    + " WHERE task_execution_status = 'PROCESSING'", "The server stopped while the task ran", new Timestamp(now));
            for (Map<String, Object> r : query(INPUTS)) {
                Long id = lng(r.get("INSTANCE_ID")), sid = lng(r.get("SCHEDULE_ID"));
                Timestamp due = (Timestamp) r.get("SCHEDULE_TIME");
                if (due == null && isRecurring(sid)) {
                    setTime(id, following(sid, -1, now));
                } else if (due != null && due.getTime() < now && !Boolean.FALSE.equals(r.get("SKIP_MISSED_SCHEDULE"))) {
                    setTime(id, following(sid, due.getTime(), now));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Task engine: cannot arm the stored schedules", e);
        }
        poller = Executors.newSingleThreadScheduledExecutor(threads("TaskEngine-Poller"));
        poller.scheduleWithFixedDelay(SchedulerImpl::poll, 0, 5, TimeUnit.SECONDS);
        LOG.info("Task engine started");
    }

    /** Shutdown: stops polling, asks running tasks to stop and ends the pools. */
    public static synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        for (Object task : RUNNING.values()) {
            try {
                if (task instanceof Task) {
                    ((Task) task).stopTask();
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "stopTask failed", e);
            }
        }
        POOLS.values().forEach(ExecutorService::shutdownNow);
        POOLS.clear();
    }

    @Override
    public void scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception {
        Long sid = lng(one("SELECT MAX(schedule_id) FROM schedule WHERE schedule_name = ?", scheduleName));
        Long tid = lng(one("SELECT task_id FROM taskengine_task WHERE task_name = ?", taskName));
        if (sid == null || tid == null) {
            throw new Exception("No schedule " + scheduleName + " or no task " + taskName);
        }
        exec("UPDATE scheduled_task SET admin_status = 3 WHERE schedule_id = ? AND admin_status IS NULL", sid);
        long first = following(sid, -1, System.currentTimeMillis());
        for (Iterator<?> it = taskInputDO.getRows("Task_Input"); it.hasNext();) {
            Row row = (Row) it.next();
            row.set("SCHEDULE_ID", sid);
            row.set("TASK_ID", tid);
            if (row.get("SCHEDULE_TIME") == null && first > 0) {
                row.set("SCHEDULE_TIME", new Timestamp(first));
            }
            if (row.get("POOL_ID") == null) {
                row.set("POOL_ID", com.adventnet.taskengine.util.PersistenceUtil.getPoolID(null));
            }
        }
        persistence().add(taskInputDO);
        wake();
    }

    @Override
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        persistence().update(scheduleDO);
        Set<Long> ids = new LinkedHashSet<>();
        for (String table : new String[] {"Schedule", "Calendar", "Periodic"}) {
            for (Iterator<?> it = scheduleDO.getRows(table); it.hasNext();) {
                ids.add(lng(((Row) it.next()).get("SCHEDULE_ID")));
            }
        }
        long now = System.currentTimeMillis();
        for (Long sid : ids) {
            long first = following(sid, -1, now);
            exec("UPDATE task_input SET schedule_time = ? WHERE schedule_id = ?", first > 0 ? new Timestamp(first) : null, sid);
        }
        wake();
    }

    /** Deletes the Schedule row; the rows that refer to it go by their foreign keys (ON DELETE CASCADE). */
    @Override
    public void removeSchedule(Long scheduleID) throws Exception {
        exec("DELETE FROM schedule WHERE schedule_id = ?", scheduleID);
    }

    @Override
    public void setScheduledTaskAdminStatus(Long scheduleID, Long taskID, int adminStatus) throws Exception {
        exec("UPDATE scheduled_task SET admin_status = ? WHERE schedule_id = ? AND task_id = ?", adminStatus, scheduleID, taskID);
        wake();
    }

    /** Runs the task input now, whatever its schedule says; its next scheduled time stays as it is. */
    public void preponeTask(Long instanceID) throws Exception {
        List<Map<String, Object>> rows = query(INPUTS + " WHERE ti.instance_id = ?", instanceID);
        if (!rows.isEmpty()) {
            dispatch(rows.get(0), System.currentTimeMillis(), false);
        }
    }

    private static void poll() {
        try {
            long now = System.currentTimeMillis();
            for (Map<String, Object> r : query(INPUTS + " WHERE ti.schedule_time <= ?", new Timestamp(now))) {
                Long id = lng(r.get("INSTANCE_ID"));
                if (RUNNING.containsKey(id)) {
                    continue;
                }
                long due = ((Timestamp) r.get("SCHEDULE_TIME")).getTime();
                long next = following(lng(r.get("SCHEDULE_ID")), due, now);
                boolean enabled = num(r.get("ADMIN_STATUS")) != 4 && num(r.get("TI_ADMIN_STATUS")) != 4;
                if (next > 0) {
                    setTime(id, next);
                }
                if (enabled) {
                    dispatch(r, due, next <= 0);
                }
            }
        } catch (Throwable e) {
            LOG.log(Level.WARNING, "Task engine poll failed", e);
        }
    }

    private static void dispatch(Map<String, Object> r, long due, boolean oneOff) {
        Long id = lng(r.get("INSTANCE_ID"));
        if (RUNNING.putIfAbsent(id, Boolean.TRUE) != null) {
            return;
        }
        Object poolKey = r.get("POOL_ID") == null ? "default" : r.get("POOL_ID");
        try {
            POOLS.computeIfAbsent(poolKey, k -> Executors.newFixedThreadPool(3, threads("TaskEngine-Pool" + k)))
                    .execute(() -> run(r, due, oneOff));
        } catch (RuntimeException e) {
            RUNNING.remove(id);
            throw e;
        }
    }

    private static void run(Map<String, Object> r, long due, boolean oneOff) {
        Long id = lng(r.get("INSTANCE_ID")), sid = lng(r.get("SCHEDULE_ID")), tid = lng(r.get("TASK_ID"));
        TaskContext ctx = new TaskContext(sid, tid, id, due);
        Long auditId = null;
        String status = "FAILURE";
        try {
            Timestamp start = new Timestamp(System.currentTimeMillis());
            exec("UPDATE task_input SET execution_start_time = ? WHERE instance_id = ?", start, id);
            Persistence persistence = persistence();
            DataObject audit = persistence.constructDataObject();
            Row row = new Row("Schedule_Audit");
            row.set("SCHEDULE_ID", sid);
            row.set("TASK_ID", tid);
            row.set("TASK_INPUT_ID", id);
            row.set("SCHEDULE_NAME", r.get("SCHEDULE_NAME"));
            row.set("TASK_NAME", r.get("TASK_NAME"));
            row.set("SCHEDULED_TIME", new Timestamp(due));
            row.set("SCHEDULE_START_TIME", start);
            row.set("TASK_EXECUTION_STATUS", "PROCESSING");
            audit.addRow(row);
            if (!Boolean.FALSE.equals(r.get("AUDIT_FLAG"))) {
                audit = persistence.add(audit);
                row = audit.getFirstRow("Schedule_Audit");
                auditId = lng(row.get("AUDIT_ID"));
            }
            ctx.setAudit(audit, row);
            Object className = r.get("CLASS_NAME");
            if (className == null) {
                throw new ClassNotFoundException("TaskEngine_Task " + r.get("TASK_NAME") + " names no CLASS_NAME");
            }
            Task task = (Task) Class.forName(className.toString().trim()).getDeclaredConstructor().newInstance();
            RUNNING.put(id, task);
            LOG.info("Task engine: running " + r.get("TASK_NAME") + " for schedule " + r.get("SCHEDULE_NAME") + " (instance " + id + ")");
            task.executeTask(ctx);
            status = "SUCCESS";
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            if (ctx.getAuditStatusMessage() == null) {
                ctx.setAuditStatusMessage(cause.getMessage() != null ? cause.getMessage() : cause.toString());
            }
            LOG.log(Level.WARNING, "Task " + r.get("TASK_NAME") + " (instance " + id + ") failed", cause);
        } finally {
            try {
                Timestamp end = new Timestamp(System.currentTimeMillis());
                if (auditId != null) {
                    exec("UPDATE schedule_audit SET task_execution_status = ?, status_message = ?, schedule_finish_time = ? WHERE audit_id = ?",
                            status, ctx.getAuditStatusMessage(), end, auditId);
                }
                exec("UPDATE task_input SET execution_finish_time = ? WHERE instance_id = ?", end, id);
                if (oneOff) {
                    exec("UPDATE task_input SET schedule_time = NULL WHERE instance_id = ? AND schedule_time = ?", id, new Timestamp(due));
                }
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Task engine: cannot record the run of instance " + id, e);
            } finally {
                RUNNING.remove(id);
            }
        }
    }

    /** The next due time after prev (-1: the first one) that lies after now; -1 when there is none. */
    private static long following(Long scheduleID, long prev, long now) throws SQLException {
        List<Map<String, Object>> cal = query("SELECT * FROM calendar WHERE schedule_id = ?", scheduleID);
        List<Map<String, Object>> per = cal.isEmpty() ? query("SELECT * FROM periodic WHERE schedule_id = ?", scheduleID) : cal;
        Map<String, Object> c = cal.isEmpty() ? null : cal.get(0), p = per.isEmpty() ? null : per.get(0);
        long next = ScheduleUtil.next(c == null ? null : c::get, p == null ? null : p::get, prev, now);
        for (int i = 0; prev > 0 && next > 0 && next <= now && i < 100_000; i++) {
            next = ScheduleUtil.next(c == null ? null : c::get, p == null ? null : p::get, next, now);
        }
        return prev > 0 && next <= now ? -1 : next;
    }

    private static boolean isRecurring(Long scheduleID) throws SQLException {
        return one("SELECT 1 FROM periodic WHERE schedule_id = ?", scheduleID) != null
                || one("SELECT 1 FROM calendar WHERE schedule_id = ? AND UPPER(COALESCE(repeat_frequency, 'NONE')) <> 'NONE'", scheduleID) != null;
    }

    private static void setTime(Long instanceID, long time) throws SQLException {
        exec("UPDATE task_input SET schedule_time = ? WHERE instance_id = ?", time > 0 ? new Timestamp(time) : null, instanceID);
    }

    private static void wake() {
        ScheduledExecutorService p = poller;
        if (p != null) {
            try {
                p.execute(SchedulerImpl::poll);
            } catch (RuntimeException e) {
                // shutting down
            }
        }
    }

    private static java.util.concurrent.ThreadFactory threads(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    public static Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    // ---- plain JDBC through RelationalAPI; column labels come back upper case ----

    private static Connection connection() throws SQLException {
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (Exception e) {
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    public static List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static Object one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() || rows.get(0).isEmpty() ? null : rows.get(0).values().iterator().next();
    }

    public static int exec(String sql, Object... args) throws SQLException {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    public static Long lng(Object value) {
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    private static long num(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : -1;
    }
}
