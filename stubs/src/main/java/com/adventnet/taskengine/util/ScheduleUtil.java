// Stand-in for the maker's task engine (com.adventnet.taskengine.util): next run time of a schedule from its
// Calendar row (REPEAT_FREQUENCY None/Daily/Weekly/Monthly, TIME_OF_DAY in UNIT_OF_TIME, 0-based MONTH_OF_YEAR,
// DAY_OF_WEEK 1 = Sunday, SKIP_FREQUENCY = repeat every N+1 days/weeks/months, TZ) or its Periodic row
// (TIME_PERIOD in UNIT_OF_TIME, optional START_DATE).
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Function;

public class ScheduleUtil {
    /**
     * Next time (ms) after previousScheduleTime (-1: the first time from now) for the Calendar or Periodic row in
     * schedule; -1 when there is none (a one-off schedule already run, or no such row). The flag changes nothing here.
     */
    public static Long calculateNextScheduleTime(DataObject schedule, Long previousScheduleTime, boolean flag) {
        Row calendar, periodic;
        try {
            calendar = schedule.getFirstRow("Calendar");
            periodic = calendar == null ? schedule.getFirstRow("Periodic") : null;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        long previous = previousScheduleTime == null ? -1 : previousScheduleTime;
        return next(calendar == null ? null : calendar::get, periodic == null ? null : periodic::get, previous, System.currentTimeMillis());
    }

    /** The engine's computation, on column getters of a Calendar row or (if that is null) a Periodic row. */
    public static long next(Function<String, Object> cal, Function<String, Object> per, long prev, long now) {
        if (cal == null && per == null) {
            return -1;
        }
        if (cal == null) {
            long period = Math.max(1000L, num(per.apply("TIME_PERIOD"), 0) * unitMillis(per.apply("UNIT_OF_TIME")));
            if (prev > 0) {
                return prev + period;
            }
            Object start = per.apply("START_DATE");
            if (start == null) {
                return now + period;
            }
            long s = ((Date) start).getTime();
            return s >= now ? s : s + ((now - s) / period + 1) * period;
        }
        String freq = cal.apply("REPEAT_FREQUENCY") == null ? "None" : cal.apply("REPEAT_FREQUENCY").toString();
        Object tz = cal.apply("TZ");
        Calendar c = Calendar.getInstance(tz == null || tz.toString().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz.toString()));
        long tod = num(cal.apply("TIME_OF_DAY"), 0) * unitMillis(cal.apply("UNIT_OF_TIME")) / 1000 % 86400;
        int step = (int) Math.max(0, num(cal.apply("SKIP_FREQUENCY"), 0)) + 1;
        int dom = (int) num(cal.apply("DATE_OF_MONTH"), -1), dow = (int) num(cal.apply("DAY_OF_WEEK"), -1);
        if (freq.equalsIgnoreCase("None")) {
            if (prev > 0) {
                return -1;
            }
            int year = (int) num(cal.apply("YEAR_OF_DECADE"), -1), month = (int) num(cal.apply("MONTH_OF_YEAR"), -1);
            c.setTimeInMillis(now);
            c.set(year < 0 ? c.get(Calendar.YEAR) : year, month < 0 ? c.get(Calendar.MONTH) : month, dom < 1 ? c.get(Calendar.DATE) : dom);
            return at(c, tod);
        }
        if (prev > 0) {
            c.setTimeInMillis(prev);
            if (freq.equalsIgnoreCase("Monthly")) {
                c.set(Calendar.DATE, 1);
                c.add(Calendar.MONTH, step);
                c.set(Calendar.DATE, Math.min(dom < 1 ? 1 : dom, c.getActualMaximum(Calendar.DATE)));
            } else {
                c.add(Calendar.DATE, freq.equalsIgnoreCase("Weekly") ? 7 * step : step);
            }
            return at(c, tod);
        }
        c.setTimeInMillis(now);
        for (int i = 0; i < 400; i++, c.add(Calendar.DATE, 1)) {
            boolean day = freq.equalsIgnoreCase("Weekly") ? dow < 1 || c.get(Calendar.DAY_OF_WEEK) == dow
                    : !freq.equalsIgnoreCase("Monthly") || c.get(Calendar.DATE) == Math.min(dom < 1 ? 1 : dom, c.getActualMaximum(Calendar.DATE));
            if (day && at(c, tod) > now) {
                return at(c, tod);
            }
        }
        return -1;
    }

    private static long at(Calendar c, long secondOfDay) {
        c.set(Calendar.HOUR_OF_DAY, (int) (secondOfDay / 3600));
        c.set(Calendar.MINUTE, (int) (secondOfDay % 3600 / 60));
        c.set(Calendar.SECOND, (int) (secondOfDay % 60));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long unitMillis(Object unit) {
        String u = unit == null ? "seconds" : unit.toString().toLowerCase();
        return u.startsWith("min") ? 60_000L : u.startsWith("hour") ? 3_600_000L : u.startsWith("day") ? 86_400_000L
                : u.startsWith("week") ? 604_800_000L : u.startsWith("milli") ? 1L : 1000L;
    }

    private static long num(Object value, long dflt) {
        return value instanceof Number ? ((Number) value).longValue() : value == null ? dflt : Long.parseLong(value.toString().trim());
    }
}
