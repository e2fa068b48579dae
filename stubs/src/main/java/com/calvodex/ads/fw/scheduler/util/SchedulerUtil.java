// Stand-in for the maker's framework (com.calvodex.ads.fw.scheduler.util.SchedulerUtil): the same schedule editing as
// com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil, plus the weekday name keys (English names, which a
// bundle may translate).
package com.calvodex.ads.fw.scheduler.util;

import com.adventnet.persistence.DataObject;
import org.json.JSONObject;

public class SchedulerUtil {
    public static final int ADMIN_STATUS_ENABLE = 3, ADMIN_STATUS_DISABLE = 4;
    public static final String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    public static void changeStatus(Long scheduleId, String adminStatus) throws Exception {
        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.changeStatus(scheduleId, adminStatus);
    }

    public static void deleteScheduler(Long scheduleId) throws Exception {
        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.deleteScheduler(scheduleId);
    }

    public static void populateScheduleTables(JSONObject scheduleProps, DataObject dataObject) throws Exception {
        com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil.populateScheduleTables(scheduleProps, dataObject);
    }
}
