package com.calvodex.o365.server.msrestapi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Plain REST calls to Microsoft Graph with a bearer token.
 */
public class MSRestAPIRequestHandler {

	private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Sends the request and returns the response body ("" when empty). body is sent as JSON for
	 * POST, PATCH and PUT; null sends an empty object. A non-2xx answer throws MSRestAPIException
	 * with its status and the service's error code and message; an unreachable host throws it with
	 * -1.
	 */
	public static String makeRestCall(String url, String token, String method, String body) throws MSRestAPIException {
		String verb = method == null ? "GET" : method.toUpperCase();
		RequestBody requestBody = null;
		if (verb.equals("POST") || verb.equals("PATCH") || verb.equals("PUT")) {
			requestBody = RequestBody.create(JSON, body != null ? body : "{}");
		}
		Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).header("Accept", "application/json").method(verb, requestBody).build();
		try (Response response = CLIENT.newCall(request).execute()) {
			String responseBody = response.body() != null ? response.body().string() : "";
			if (!response.isSuccessful()) {
				String code = null;
				String message = response.message();
				try {
					JSONObject error = new JSONObject(responseBody).getJSONObject("error");
					code = error.optString("code", null);
					message = error.optString("message", message);
				} catch (Exception e) {
					// not a Graph error body
				}
				throw new MSRestAPIException(response.code(), message, null, code, url, null);
			}
			return responseBody;
		} catch (IOException e) {
			throw new MSRestAPIException(-1, e.getMessage(), e);
		}
	}
}
