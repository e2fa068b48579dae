// Stand-in for the maker's framework JSON helper com.calvodex.ads.fw.util.JSONUtil: conversions
// between JSON, Properties, requests and persistence DataObjects. Only the members the program calls.
package com.calvodex.ads.fw.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    /** The first object of array whose key equals value (compared as text), or null. */
    public static JSONObject getJSONObject(JSONArray array, String key, Object value) {
        if (array == null) return null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.has(key) && String.valueOf(o.get(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public static JSONObject getJSONObject(Properties props) {
        JSONObject json = new JSONObject();
        if (props != null) for (String k : props.stringPropertyNames()) json.put(k, props.getProperty(k));
        return json;
    }

    public static String[] getStringArray(JSONArray array) {
        if (array == null) return new String[0];
        String[] s = new String[array.length()];
        for (int i = 0; i < s.length; i++) s[i] = array.isNull(i) ? null : String.valueOf(array.get(i));
        return s;
    }

    public static JSONObject convertRequestToJSON(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String n = names.nextElement();
            json.put(n, request.getParameter(n));
        }
        return json;
    }

    public static Properties getProperties(JSONObject json) {
        Properties p = new Properties();
        if (json != null) for (String k : json.keySet()) if (!json.isNull(k)) p.setProperty(k, String.valueOf(json.get(k)));
        return p;
    }

    private static void putRow(JSONObject json, Row row) {
        for (Object c : row.getColumns()) {
            Object v = row.get((String) c);
            if (v != null) json.put((String) c, v);
        }
    }

    public static JSONArray getTableDataAsJSON(DataObject dobj, String table) throws Exception {
        JSONArray rows = new JSONArray();
        Iterator<?> it = dobj.getRows(table);
        while (it.hasNext()) {
            JSONObject json = new JSONObject();
            putRow(json, (Row) it.next());
            rows.put(json);
        }
        return rows;
    }

    /** Puts the columns of table's first row into json (a new one when null); json unchanged when there is no row. */
    public static JSONObject getTableFirstRowInJSON(DataObject dobj, String table, JSONObject json) throws Exception {
        JSONObject result = json == null ? new JSONObject() : json;
        Row row = dobj.isEmpty() ? null : dobj.getFirstRow(table);
        if (row != null) putRow(result, row);
        return result;
    }

    public static JSONObject getTableFirstRowAsJSON(DataObject dobj, String table) throws Exception {
        return getTableFirstRowInJSON(dobj, table, new JSONObject());
    }

    /** The entries of params whose keys are columns of table. */
    public static JSONObject getTableParamsfromJSON(String table, JSONObject params) throws Exception {
        JSONObject result = new JSONObject();
        for (JSONObject r : FwDb.query("SELECT column_name FROM information_schema.columns WHERE table_name = ?", table.toLowerCase())) {
            String col = r.getString("COLUMN_NAME");
            for (String k : params.keySet()) if (k.equalsIgnoreCase(col)) result.put(k, params.get(k));
        }
        return result;
    }

    /** Sorted by key, largest (newest) first; numbers compare as numbers, the rest as text. */
    public static JSONArray sortJSONArray(JSONArray array, String key) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        list.sort((a, b) -> {
            Object x = a.opt(key), y = b.opt(key);
            if (x instanceof Number && y instanceof Number) return Double.compare(((Number) y).doubleValue(), ((Number) x).doubleValue());
            return String.valueOf(y).compareTo(String.valueOf(x));
        });
        return new JSONArray(list);
    }

    public static JSONArray concatJSONArray(JSONArray first, JSONArray second) {
        JSONArray result = new JSONArray();
        if (first != null) for (int i = 0; i < first.length(); i++) result.put(first.get(i));
        if (second != null) for (int i = 0; i < second.length(); i++) result.put(second.get(i));
        return result;
    }

    /** A copy of target with source's entries added; existing keys are replaced only when overwrite. */
    public static JSONObject mergeJSON(JSONObject target, JSONObject source, boolean overwrite) {
        JSONObject result = target == null ? new JSONObject() : new JSONObject(target.toString());
        if (source != null) for (String k : source.keySet()) if (overwrite || !result.has(k)) result.put(k, source.get(k));
        return result;
    }
}
