// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler): two-factor
// login settings and user enrolment. The settings are the product parameter TFA_SETTINGS ({"IS_ENABLED":bool,
// "ENABLED_MODES":[module ids]}); enrolments are rows of ADSTFAUserEnrollment (LOGIN_NAME, DOMAIN_NAME, PAMMODULE_ID).
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    private static JSONObject settings() {
        String value = CommonUtil.getProductParamValue("TFA_SETTINGS");
        return value == null ? new JSONObject() : new JSONObject(value);
    }

    public static boolean isTwoFactorAuthEnabled() {
        return settings().optBoolean("IS_ENABLED", false);
    }

    public static List<Long> getEnabledTFAModes() {
        List<Long> modes = new ArrayList<Long>();
        JSONArray ids = settings().optJSONArray("ENABLED_MODES");
        for (int i = 0; ids != null && i < ids.length(); i++) modes.add(ids.getLong(i));
        return modes;
    }

    /** The user's enrolment row as JSON plus IS_ENROLLED; {"IS_ENROLLED":false} when there is none. */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
        JSONObject details = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, 0, false)
                    .and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, 0, false));
            DataObject dobj = DataAccess.get("ADSTFAUserEnrollment", c);
            Row row = dobj.isEmpty() ? null : dobj.getFirstRow("ADSTFAUserEnrollment");
            if (row != null) for (String col : row.getColumns()) if (row.get(col) != null) details.put(col, row.get(col));
            details.put("IS_ENROLLED", row != null);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Two-factor enrolment lookup failed", e);
            details.put("IS_ENROLLED", false);
        }
        return details;
    }
}
