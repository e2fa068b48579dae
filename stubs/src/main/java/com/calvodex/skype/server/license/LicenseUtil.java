// Stand-in for the Skype for Business module (com.calvodex.skype.server.license.LicenseUtil), which is not part of this
// build and has no licence: 0 licensed users, counts from SkypeUsers, and every change of the managed users is refused.
package com.calvodex.skype.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.skype.server.util.CommonUtil;
import com.calvodex.skype.server.util.SkypeUtil;
import java.util.ResourceBundle;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseUtil {
    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("Skype for Business users cannot be managed: the module and its licence are not part of this build");
    }

    /** Managed, not deleted rows of SkypeUsers (and the Criteria when given). */
    public static long getManagedUserCount(Criteria criteria) {
        Criteria c = new Criteria(Column.getColumn("SkypeUsers", "MANAGED"), true, QueryConstants.EQUAL)
            .and(new Criteria(Column.getColumn("SkypeUsers", "DELETED"), false, QueryConstants.EQUAL));
        return CommonUtil.getCount("SkypeUsers", criteria == null ? c : c.and(criteria));
    }

    public static JSONObject getLicenseDetails(ResourceBundle bundle) {
        long managed = getManagedUserCount(null);
        return new JSONObject().put("b1_txt", "Licensed users").put("b1_val", 0).put("b2_txt", "Managed users").put("b2_val", managed)
            .put("b3_txt", "Remaining users").put("b3_val", -managed).put("licenseType", "F");
    }

    public static JSONArray getForestDetailsLicIncluded(Criteria criteria) {
        JSONArray forests = SkypeUtil.getForestDetails((Object) criteria);
        for (int i = 0; i < forests.length(); i++) forests.getJSONObject(i).put("LICENSED_USERS", 0);
        return forests;
    }

    /** No Skype user columns can be matched to a CSV here. */
    public static JSONArray getColumnParams() { return new JSONArray(); }
    /** No Skype licence-management schedules exist here. */
    public static JSONArray getScheduleDetails(String reportName) { return new JSONArray(); }
    /** No licence count to warn about: "" (no message). */
    public static String checkRemainingCount(String count, String type) { return ""; }

    public static void setEnabled(Long forestId, boolean isOrg) { throw refused(); }
    public static void updateUsersStatus(Long forestId, boolean isOrg, JSONArray users, JSONObject params, boolean manage) { throw refused(); }
    public static void manageAllUsers(Long forestId, JSONObject params) { throw refused(); }
    public static void unmanageAllUsers(Long forestId, JSONObject params) { throw refused(); }
    public static void manageUsers() { throw refused(); }
}
