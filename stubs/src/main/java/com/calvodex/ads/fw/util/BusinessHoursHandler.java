// Stand-in for the maker's business hours store com.calvodex.ads.fw.util.BusinessHoursHandler: one row
// per user in ADSBusinessHours (USER_ID, FROM_TIME and TO_TIME as hours, DAYS as a JSON array of
// Calendar day numbers 1=Sunday..7=Saturday, TIME_ZONE).
package com.calvodex.ads.fw.util;

import java.text.DateFormatSymbols;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHoursHandler {

    /** The user's hours, or null when none are stored. */
    public static JSONObject getBusinessHours(Long userId) throws Exception {
        JSONObject r = FwDb.first("SELECT * FROM ADSBusinessHours WHERE USER_ID = ?", userId);
        if (r == null) return null;
        JSONObject h = new JSONObject().put("USER_ID", userId)
                .put("FROM_TIME", FwDb.toLong(r.get("FROM_TIME"))).put("TO_TIME", FwDb.toLong(r.get("TO_TIME")))
                .put("DAYS", new JSONArray(r.optString("DAYS", "[]")));
        if (r.has("TIME_ZONE")) h.put("TIME_ZONE", r.getString("TIME_ZONE"));
        return h;
    }

    /** {USER_ID, FROM_TIME, TO_TIME, DAYS[, TIME_ZONE]} */
    public static void setBusinessHours(JSONObject h) throws Exception {
        Long user = h.getLong("USER_ID");
        deleteBusinessHours(user);
        FwDb.update("INSERT INTO ADSBusinessHours (USER_ID, FROM_TIME, TO_TIME, DAYS, TIME_ZONE) VALUES (?, ?, ?, ?, ?)", user,
                h.getLong("FROM_TIME"), h.getLong("TO_TIME"), h.getJSONArray("DAYS").toString(), h.optString("TIME_ZONE", null));
    }

    public static void deleteBusinessHours(Long userId) throws Exception {
        FwDb.update("DELETE FROM ADSBusinessHours WHERE USER_ID = ?", userId);
    }

    /** The choices the settings page offers: hours 0-23 and the week days. */
    public static JSONObject getUIComponents() {
        JSONArray hours = new JSONArray();
        for (int i = 0; i < 24; i++) hours.put(i);
        JSONArray days = new JSONArray();
        String[] names = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
        for (int d = 1; d <= 7; d++) days.put(new JSONObject().put("VALUE", d).put("NAME", names[d]));
        return new JSONObject().put("HOURS", hours).put("DAYS", days);
    }
}
