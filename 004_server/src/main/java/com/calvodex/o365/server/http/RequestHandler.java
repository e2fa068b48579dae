package com.calvodex.o365.server.http;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends a request to a REST service (Microsoft Graph) with a bearer token.
 */
public class RequestHandler {

	private static final CloseableHttpClient CLIENT = HttpClients.custom().useSystemProperties().build();

	/**
	 * type is GET, POST, PATCH, PUT or DELETE (any case; anything else is sent as GET). The payload,
	 * when not null, goes as the JSON body of POST, PATCH and PUT. queryMap entries are added to
	 * the URL and headersMap entries as headers; either may be null. The caller reads the
	 * response's entity. An unreachable host throws IOException.
	 */
	public static HttpResponse makeRequest(String url, String token, String type, String payload, Map queryMap, Map headersMap) throws Exception {
		URIBuilder uri = new URIBuilder(url);
		if (queryMap != null) {
			for (Object key : queryMap.keySet()) {
				uri.addParameter(String.valueOf(key), String.valueOf(queryMap.get(key)));
			}
		}
		HttpRequestBase request;
		String method = type == null ? "GET" : type.toUpperCase();
		switch (method) {
			case "POST":
				request = new HttpPost(uri.build());
				break;
			case "PATCH":
				request = new HttpPatch(uri.build());
				break;
			case "PUT":
				request = new HttpPut(uri.build());
				break;
			case "DELETE":
				request = new HttpDelete(uri.build());
				break;
			default:
				request = new HttpGet(uri.build());
		}
		if (token != null) {
			request.setHeader("Authorization", "Bearer " + token);
		}
		request.setHeader("Accept", "application/json");
		if (headersMap != null) {
			for (Object key : headersMap.keySet()) {
				request.setHeader(String.valueOf(key), String.valueOf(headersMap.get(key)));
			}
		}
		if (payload != null && request instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
		}
		return CLIENT.execute(request);
	}
}
