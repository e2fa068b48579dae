// Stand-in for the maker's framework JSON helper com.calvodex.ads.fw.common.util.JSONUtil: the same
// conversions as com.calvodex.ads.fw.util.JSONUtil plus the empty and number-array checks.
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.DataObject;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
    public static String[] getStringArray(JSONArray array) {
        return com.calvodex.ads.fw.util.JSONUtil.getStringArray(array);
    }

    public static boolean isNullOrEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    public static JSONArray getTableDataAsJSON(DataObject dobj, String table) throws Exception {
        return com.calvodex.ads.fw.util.JSONUtil.getTableDataAsJSON(dobj, table);
    }

    public static Long[] toLongArray(JSONArray array) {
        Long[] l = new Long[array.length()];
        for (int i = 0; i < l.length; i++) l[i] = Long.valueOf(String.valueOf(array.get(i)).trim());
        return l;
    }

    public static JSONObject getJSONObject(Properties props) {
        return com.calvodex.ads.fw.util.JSONUtil.getJSONObject(props);
    }

    public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
        return com.calvodex.ads.fw.util.JSONUtil.getJSONObject(array, key, value);
    }
}
