/*
 * Helpers over the task engine's Scheduled_Task row for a named schedule, plus a time-zone
 * conversion for schedule settings. disableScheduler and enableScheduler write ADMIN_STATUS 4 or
 * 3, and isEnabled reports whether the status is 3. All three log or print errors instead of
 * throwing. getScheduleTimeByTimeZone rewrites the hour, minute and day of week in place, moving
 * them between the user's time zone and the server's.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerUtil {
    private static Logger out = Logger.getLogger("O365Logger");

    public static void disableScheduler(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
            // If no row matches, nothing is written. Any error is only logged at INFO, and the
            // caller is not told.
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", Integer.valueOf(4));
                obj.updateRow(r);
                // Saves the changed DataObject through a fresh persistence call.
                CommonUtil.getPersistence(new boolean[0]).update(obj);
                out.log(Level.INFO, "Scheduler Disabled for " + scheduleId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    public static void enableScheduler(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow("Scheduled_Task");
                r.set("ADMIN_STATUS", Integer.valueOf(3));
                obj.updateRow(r);
                CommonUtil.getPersistence(new boolean[0]).update(obj);
                out.log(Level.INFO, "Scheduler enabled for " + scheduleId);
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage());
        }
    }

    public static Boolean isEnabled(String schedulerName) {
        try {
            long scheduleId = PersistenceUtil.getIDByNameForSchedule(schedulerName);
            Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("Scheduled_Task", c);
            if (!obj.isEmpty()) {
                Row row = obj.getFirstRow("Scheduled_Task");
                return ((Integer) row.get("ADMIN_STATUS")).intValue() == 3; //Active - Enable.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false both when no row exists and when the lookup fails.
        return false;
    }
    
    /**
     * With isDisplay true the stored time moves from the server zone to the user zone; with false
     * it moves from the user zone to the server zone. Missing TIME_OF_DAY, MIN_OF_HOUR or
     * DAY_OF_WEEK keys are read as 0 by optInt.
     */
    public static void getScheduleTimeByTimeZone(JSONObject scheduleProps, Long userId, Boolean isDisplay) throws Exception {
		Long currentTime = System.currentTimeMillis();
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date(currentTime));
		// The day of the week is compared after the shift to detect
		// crossing midnight.
		int dateBeforeConvert = cal.get(Calendar.DAY_OF_WEEK);
		int userOffset = TimeZone.getTimeZone(PersonalizeHandler.getUserPersonalizedSettings(userId).getString("TIME_ZONE")).getOffset(currentTime);
		int currentOffset = TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(currentTime);
		// The difference is in minutes. For example, a user zone of UTC+5:30 (19800000 ms) against
		// a server on UTC (0) with isDisplay true gives 330.
		int timeDifference = (isDisplay?(userOffset - currentOffset):(currentOffset - userOffset))/(1000*60);
		// Today's date is kept and only the clock is replaced, so the day-of-week comparison
		// reflects only the zone shift.
		cal.set(Calendar.HOUR_OF_DAY, scheduleProps.optInt("TIME_OF_DAY"));
		cal.set(Calendar.MINUTE, scheduleProps.optInt("MIN_OF_HOUR"));
		cal.set(Calendar.SECOND, 0);
		// 330 splits into 5 hours plus 30 minutes. A difference of -330 gives -5 and -30, because
		// Java integer division truncates toward zero.
		cal.add(Calendar.HOUR_OF_DAY, (timeDifference/60));
		cal.add(Calendar.MINUTE, (timeDifference%60));
		int dateAfterConvert = cal.get(Calendar.DAY_OF_WEEK);
		scheduleProps.put("TIME_OF_DAY", cal.get(Calendar.HOUR_OF_DAY));
		scheduleProps.put("MIN_OF_HOUR", cal.get(Calendar.MINUTE));
		// The shift is normalised into 0..6, and values above 3 are read as going back. For
		// example, before Sunday (1) and after Saturday (7) gives (7-1+7)%7=6, which is applied as
		// -1.
		int dayShift = (dateAfterConvert - dateBeforeConvert + 7) % 7;
		int dayOfWeek = scheduleProps.optInt("DAY_OF_WEEK") + (dayShift > 3 ? dayShift - 7 : dayShift);
		// Wraps the result back into 1..7: 7+1=8 becomes 1, and 1-1=0 becomes 7.
		if(dayOfWeek > 7) {
			dayOfWeek = dayOfWeek%7;
		}
		else if(dayOfWeek < 1) {
			dayOfWeek = 7 + dayOfWeek;
		}
		scheduleProps.put("DAY_OF_WEEK", dayOfWeek);
	}
}
