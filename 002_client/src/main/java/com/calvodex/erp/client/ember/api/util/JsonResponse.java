package com.calvodex.erp.client.ember.api.util;

import com.calvodex.erp.server.util.CommonUtil;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the JSON reply of a REST API handler. The value is written as its string form (a JSON
 * document, or a plain value such as an id), through CommonUtil.sendResponse, which sets the JSON
 * content type and wraps the reply in a JSONP callback when one is set.
 */
public class JsonResponse {

	private static volatile JsonResponse instance = null;

	private JsonResponse() {

	}

	public static JsonResponse getInstance() {
		if (instance == null) {
			synchronized (JsonResponse.class) {
				if (instance == null) {
					instance = new JsonResponse();
				}
			}
		}
		return instance;
	}

	/**
	 * Sends the given JSON to the client. Errors while writing are logged by CommonUtil and not
	 * thrown, so the handlers may call this from their catch blocks.
	 */
	public void sendResponse(HttpServletResponse response, Object json) {
		CommonUtil.sendResponse(response, String.valueOf(json));
	}
}
