// Stand-in for the maker's dashboard time ranges com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset:
// the offsets a dashboard widget offers, each with its id and its date range up to now.
package com.calvodex.ads.fw.common.layout.customization;

import java.util.ArrayList;
import java.util.Calendar;

public enum CalendarRangeOffset {
    TODAY(1), YESTERDAY(2), LAST_7_DAYS(3), LAST_30_DAYS(4), THIS_WEEK(5), THIS_MONTH(6), LAST_MONTH(7), THIS_YEAR(8);

    private final long value;

    CalendarRangeOffset(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /** The offset with that id; an unknown id gives LAST_7_DAYS. */
    public static CalendarRangeOffset getCalendarRangeOffset(long value) {
        for (CalendarRangeOffset o : values()) if (o.value == value) return o;
        return LAST_7_DAYS;
    }

    public static ArrayList<Long> getAllOffsetValues() {
        ArrayList<Long> list = new ArrayList<>();
        for (CalendarRangeOffset o : values()) list.add(o.value);
        return list;
    }

    public DateRange getDateRange() {
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long end = now.getTimeInMillis();
        switch (this) {
            case YESTERDAY: end = start.getTimeInMillis() - 1; start.add(Calendar.DATE, -1); break;
            case LAST_7_DAYS: start.add(Calendar.DATE, -6); break;
            case LAST_30_DAYS: start.add(Calendar.DATE, -29); break;
            case THIS_WEEK: start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek()); break;
            case THIS_MONTH: start.set(Calendar.DAY_OF_MONTH, 1); break;
            case LAST_MONTH: start.set(Calendar.DAY_OF_MONTH, 1); end = start.getTimeInMillis() - 1; start.add(Calendar.MONTH, -1); break;
            case THIS_YEAR: start.set(Calendar.DAY_OF_YEAR, 1); break;
            default: break;
        }
        return new DateRange(start.getTimeInMillis(), end);
    }

    public static class DateRange {
        private final long start, end;

        DateRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStartTime() {
            return start;
        }

        public long getEndTime() {
            return end;
        }
    }
}
