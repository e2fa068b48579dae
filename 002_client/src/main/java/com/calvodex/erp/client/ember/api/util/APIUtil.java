package com.calvodex.erp.client.ember.api.util;

import java.util.List;

import org.json.JSONArray;

/**
 * JSON helpers of the REST API handlers; the conversions are those of the server's APIUtil.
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

	/**
	 * Converts a list (of maps, lists and plain values) into a JSONArray.
	 */
	public JSONArray listToJSONArray(List list) {
		return com.calvodex.erp.server.util.APIUtil.getInstance().listToJSONArray(list);
	}
}
