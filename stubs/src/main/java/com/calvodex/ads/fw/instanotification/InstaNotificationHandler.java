// Stand-in for the maker's framework (com.calvodex.ads.fw.instanotification.InstaNotificationHandler): the kinds of
// instant notification and whether each is on. They are kept in the product parameter INSTA_NOTIFICATION_TYPES, a JSON
// array of {"ID","NAME","NOTIFICATION_PARENT_NAME","IS_ENABLED"}; none is defined until the product stores some.
package com.calvodex.ads.fw.instanotification;

import com.calvodex.ads.fw.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstaNotificationHandler {
    private static final String PARAM = "INSTA_NOTIFICATION_TYPES";

    public static JSONArray getAllNotificationTypes() {
        String v = CommonUtil.getProductParamValue(PARAM);
        return v == null ? new JSONArray() : new JSONArray(v);
    }

    /** status: {typeId: enabled}; types not named keep their state. */
    public static synchronized void updateNotificationTypeDetails(JSONObject status) {
        JSONArray types = getAllNotificationTypes();
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            String id = t.optString("ID");
            if (status.has(id)) t.put("IS_ENABLED", Boolean.parseBoolean(status.get(id).toString()));
        }
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), PARAM, types.toString());
    }
}
