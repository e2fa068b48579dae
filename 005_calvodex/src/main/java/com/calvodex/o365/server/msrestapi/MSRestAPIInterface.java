package com.calvodex.o365.server.msrestapi;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit service for the Azure AD Graph calls of MSRestAPIHandler. Every call takes the full
 * URL, the query parameters (api-version) and the headers (bearer token).
 */
public interface MSRestAPIInterface {

	@POST
	Call<ResponseBody> post(@Body JsonObject body, @Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

	@PATCH
	Call<ResponseBody> patch(@Body JsonObject body, @Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);

	@GET
	Call<ResponseBody> getRawjson(@Url String url, @QueryMap Map<String, String> query, @HeaderMap Map<String, String> headers);
}
