// Stand-in for the maker's favourite reports store com.calvodex.ads.fw.reports.favourites.MyFavRepHandler:
// the logged-in user's categories (ADSMyFavCategory: CATEGORY_ID, LOGIN_ID, CATEGORY_NAME, PRIORITY),
// their reports (ADSMyFavReports: FAV_REP_ID, CATEGORY_ID, REPORT_NAME, PRIORITY) and each report's
// parameters (ADSMyFavReportParams: FAV_REP_ID, PARAM_NAME, PARAM_VALUE; "reportId" names the report).
package com.calvodex.ads.fw.reports.favourites;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavRepHandler {

    private static Long loginId() {
        try {
            Credential c = AuthUtil.getUserCredential();
            return c == null ? null : c.getLoginId();
        } catch (Exception e) {
            return null;
        }
    }

    private static List<JSONObject> categories() throws Exception {
        return FwDb.query("SELECT * FROM ADSMyFavCategory WHERE LOGIN_ID = ? ORDER BY PRIORITY, CATEGORY_ID", loginId());
    }

    private static List<JSONObject> reports() throws Exception {
        List<JSONObject> reps = FwDb.query("SELECT r.* FROM ADSMyFavReports r JOIN ADSMyFavCategory c ON c.CATEGORY_ID = r.CATEGORY_ID WHERE c.LOGIN_ID = ? ORDER BY r.PRIORITY, r.FAV_REP_ID", loginId());
        for (JSONObject r : reps) {
            JSONObject params = new JSONObject();
            for (JSONObject p : FwDb.query("SELECT PARAM_NAME, PARAM_VALUE FROM ADSMyFavReportParams WHERE FAV_REP_ID = ?", r.get("FAV_REP_ID")))
                params.put(p.getString("PARAM_NAME"), p.opt("PARAM_VALUE"));
            r.put("PARAMS", params);
        }
        return reps;
    }

    /** Whether the logged-in user keeps a favourite of the report. */
    public static boolean isBookmarked(String reportId) throws Exception {
        return FwDb.first("SELECT p.FAV_REP_ID FROM ADSMyFavReportParams p JOIN ADSMyFavReports r ON r.FAV_REP_ID = p.FAV_REP_ID "
                + "JOIN ADSMyFavCategory c ON c.CATEGORY_ID = r.CATEGORY_ID WHERE p.PARAM_NAME = 'reportId' AND p.PARAM_VALUE = ? AND c.LOGIN_ID = ?", reportId, loginId()) != null;
    }

    /** The user's categories, each with its reports under REPORTS. */
    public static JSONArray getCategoryList() {
        JSONArray result = new JSONArray();
        try {
            List<JSONObject> reps = reports();
            for (JSONObject c : categories()) {
                JSONArray mine = new JSONArray();
                for (JSONObject r : reps) if (r.getLong("CATEGORY_ID") == c.getLong("CATEGORY_ID")) mine.put(r);
                result.put(c.put("REPORTS", mine));
            }
        } catch (Exception e) {
            java.util.logging.Logger.getLogger("ADSLogger").log(java.util.logging.Level.INFO, "getCategoryList", e);
        }
        return result;
    }

    public static JSONArray getAllCategoryList() throws Exception {
        return new JSONArray(categories());
    }

    /** catObj: the categories, repObj: the reports (both ArrayList&lt;JSONObject&gt;). */
    public static JSONObject getDataSource() throws Exception {
        JSONObject json = new JSONObject();
        json.put("catObj", (Object) new ArrayList<>(categories()));
        json.put("repObj", (Object) new ArrayList<>(reports()));
        return json;
    }

    public static Long getCategoryId(String categoryName, Long loginId) throws Exception {
        return FwDb.toLong(FwDb.scalar("SELECT CATEGORY_ID FROM ADSMyFavCategory WHERE CATEGORY_NAME = ? AND LOGIN_ID = ?", categoryName, loginId));
    }

    /** Puts the next free PRIORITY of json's LOGIN_ID into json. */
    public static JSONObject setCategoryDetails(JSONObject json) throws Exception {
        Object max = FwDb.scalar("SELECT MAX(PRIORITY) FROM ADSMyFavCategory WHERE LOGIN_ID = ?", json.getLong("LOGIN_ID"));
        return json.put("PRIORITY", max == null ? 1L : FwDb.toLong(max) + 1L);
    }

    /** Puts the local FAV_REP_ID of the report named REPORT_NAME in CATEGORY_ID into json, when there is one. */
    public static JSONObject getReportId(JSONObject json) throws Exception {
        if (json.has("REPORT_NAME") && json.has("CATEGORY_ID")) {
            Object id = FwDb.scalar("SELECT FAV_REP_ID FROM ADSMyFavReports WHERE REPORT_NAME = ? AND CATEGORY_ID = ?", json.getString("REPORT_NAME"), json.getLong("CATEGORY_ID"));
            if (id != null) json.put("FAV_REP_ID", FwDb.toLong(id));
        }
        return json;
    }

    /** {CATEGORY_NAME} */
    public static Long addCategory(JSONObject json) throws Exception {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("LOGIN_ID", loginId());
        row.put("CATEGORY_NAME", json.getString("CATEGORY_NAME"));
        row.put("PRIORITY", setCategoryDetails(new JSONObject().put("LOGIN_ID", loginId())).getLong("PRIORITY"));
        return FwDb.insert("ADSMyFavCategory", "CATEGORY_ID", row);
    }

    /** {CATEGORY_ID or CATEGORY_NAME, REPORT_NAME, PARAMS: {reportId: ..., ...}} */
    public static Long addReport(JSONObject json) throws Exception {
        Long cat = json.has("CATEGORY_ID") ? Long.valueOf(json.getLong("CATEGORY_ID")) : getCategoryId(json.getString("CATEGORY_NAME"), loginId());
        if (cat == null) cat = addCategory(json);
        Object max = FwDb.scalar("SELECT MAX(PRIORITY) FROM ADSMyFavReports WHERE CATEGORY_ID = ?", cat);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("CATEGORY_ID", cat);
        row.put("REPORT_NAME", json.optString("REPORT_NAME", ""));
        row.put("PRIORITY", max == null ? 1L : FwDb.toLong(max) + 1L);
        Long id = FwDb.insert("ADSMyFavReports", "FAV_REP_ID", row);
        JSONObject params = json.optJSONObject("PARAMS");
        if (params != null) for (String k : params.keySet())
            FwDb.update("INSERT INTO ADSMyFavReportParams (FAV_REP_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)", id, k, String.valueOf(params.get(k)));
        return id;
    }

    /** Takes the PRIORITY (and a report's CATEGORY_ID) of the entries in catObj and repObj, as getDataSource gives them. */
    public static void saveLayout(JSONObject json) throws Exception {
        JSONArray cats = json.optJSONArray("catObj");
        if (cats != null) for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            FwDb.update("UPDATE ADSMyFavCategory SET PRIORITY = ? WHERE CATEGORY_ID = ? AND LOGIN_ID = ?", c.optLong("PRIORITY", i + 1), c.getLong("CATEGORY_ID"), loginId());
        }
        JSONArray reps = json.optJSONArray("repObj");
        if (reps != null) for (int i = 0; i < reps.length(); i++) {
            JSONObject r = reps.getJSONObject(i);
            FwDb.update("UPDATE ADSMyFavReports SET PRIORITY = ?, CATEGORY_ID = ? WHERE FAV_REP_ID = ?", r.optLong("PRIORITY", i + 1), r.getLong("CATEGORY_ID"), r.getLong("FAV_REP_ID"));
        }
    }

    public static void deleteReport(Long favRepId) throws Exception {
        FwDb.update("DELETE FROM ADSMyFavReportParams WHERE FAV_REP_ID = ?", favRepId);
        FwDb.update("DELETE FROM ADSMyFavReports WHERE FAV_REP_ID = ?", favRepId);
    }

    /** Removes every favourite (of any user) that names the report. */
    public static void deleteReport(String reportId) throws Exception {
        for (JSONObject r : FwDb.query("SELECT FAV_REP_ID FROM ADSMyFavReportParams WHERE PARAM_NAME = 'reportId' AND PARAM_VALUE = ?", reportId))
            deleteReport(r.getLong("FAV_REP_ID"));
    }
}
