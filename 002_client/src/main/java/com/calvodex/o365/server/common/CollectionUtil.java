package com.calvodex.o365.server.common;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * Conversions between JSON arrays and collections.
 */
public class CollectionUtil {

	/**
	 * The distinct values of the array, JSON nulls left out. Integers become Long, so ids match
	 * the Long ids read from the database.
	 */
	public static HashSet jsonArrayToHashSet(JSONArray array) {
		HashSet set = new HashSet();
		for (int i = 0; array != null && i < array.length(); i++) {
			if (!array.isNull(i)) {
				Object value = array.get(i);
				set.add(value instanceof Integer ? Long.valueOf(((Integer) value).longValue()) : value);
			}
		}
		return set;
	}
}
