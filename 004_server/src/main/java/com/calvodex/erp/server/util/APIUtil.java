package com.calvodex.erp.server.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between the collections the server code builds (maps, hashtables, lists of rows)
 * and the JSON objects the REST API sends and receives. Nested maps, lists and arrays are
 * converted too; map keys become strings.
 */
public class APIUtil {

	private static volatile APIUtil instance = null;

	private APIUtil() {

	}

	public static APIUtil getInstance() {
		if (instance == null) {
			synchronized (APIUtil.class) {
				if (instance == null) {
					instance = new APIUtil();
				}
			}
		}
		return instance;
	}

	public JSONArray listToJSONArray(List list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}

	public JSONObject mapToJSONObject(Map map) {
		return map == null ? new JSONObject() : new JSONObject(map);
	}

	public String mapToJSONString(Map map) {
		return mapToJSONObject(map).toString();
	}

	public JSONObject mapToJsonObj(Map map) {
		return mapToJSONObject(map);
	}

	public JSONObject stringMapToJsonObj(Map map) {
		return mapToJSONObject(map);
	}

	public JSONObject hashtableToJsonObj(Hashtable table) {
		return mapToJSONObject(table);
	}

	/**
	 * One JSON object per map entry: {keyName: key, valueName: value}.
	 */
	public JSONArray hashmapToJsonArray(HashMap map, String keyName, String valueName) {
		JSONArray array = new JSONArray();
		for (Object entryObj : map.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObj;
			JSONObject obj = new JSONObject();
			obj.put(keyName, entry.getKey());
			obj.put(valueName, JSONObject.wrap(entry.getValue()));
			array.put(obj);
		}
		return array;
	}

	public String[] JSONArrayToStringArray(JSONArray array) {
		String[] values = new String[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(array.get(i));
		}
		return values;
	}

	public Long[] JSONArrayToLongArray(JSONArray array) {
		Long[] values = new Long[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.getLong(i);
		}
		return values;
	}

	/**
	 * The elements of the array as they are (numbers, strings, JSON objects).
	 */
	public List JSONArrayToList(JSONArray array) {
		List list = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.get(i));
		}
		return list;
	}

	/**
	 * The top-level members of the object; nested JSON values are kept as they are.
	 */
	public HashMap<String, Object> JSONObjectToMap(JSONObject obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, obj.get(key));
		}
		return map;
	}

	/**
	 * The top-level members of the object, with their values as strings.
	 */
	public HashMap jsonObjToMap(JSONObject obj) {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, String.valueOf(obj.get(key)));
		}
		return map;
	}

	/**
	 * Name of the JSONP callback to wrap replies in. The REST API replies with plain JSON: no
	 * caller sets a callback, so there is none.
	 */
	public String getjsoncallback() {
		return null;
	}
}
