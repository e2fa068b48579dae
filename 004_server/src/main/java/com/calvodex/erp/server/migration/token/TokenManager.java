/*
 * Caches EWS access tokens by Office 365 account id and fetches a new one through TokenVendor when
 * none is cached or the cached one has expired. The String overload parses the id and delegates to
 * the Long overload, which owns the cache.
 */
package com.calvodex.erp.server.migration.token;

import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

	/**
	 * Shared across threads and static, so it lives as long as the class. Entries are replaced on
	 * refresh and never removed.
	 */
	private static Map<Long, AccessToken> tenantVsEWSAccessTokenMap = new ConcurrentHashMap<Long, AccessToken>();

	static class AccessToken {

		private String token;
		private long expiresInSeconds;
		private long expiresAtInMilliSeconds;

		public AccessToken(JSONObject responseJson) throws JSONException {

			token = responseJson.optString("access_token", null);
			// Despite its name, expiresInSeconds ends up in milliseconds, 10 seconds shorter than
			// the reported lifetime: expires_in 3600 gives 3,590,000. Without expires_in it is 0,
			// so the token counts as expired once the clock passes its creation time.
			expiresInSeconds = responseJson.has("expires_in") ? (Long.parseLong(responseJson.get("expires_in").toString()) - 10) * 1000 : 0;
			expiresAtInMilliSeconds = new Date().getTime() + expiresInSeconds;
		}

		public String getToken() {
			return token;
		}

		public boolean expired() {
			return new Date().getTime() > expiresAtInMilliSeconds;
		}
	}

	public static String getEWSAccessToken(String accountID) throws Exception {
		return getEWSAccessToken(Long.parseLong(accountID));
	}

	public static String getEWSAccessToken(Long o365AccId) throws Exception {
		AccessToken accessToken = tenantVsEWSAccessTokenMap.getOrDefault(o365AccId, null);
		// The check and the refresh are not locked together, so concurrent callers may each fetch
		// a token, and the last put stays cached.
		if (accessToken == null || accessToken.expired()) {
			JSONObject tenantDetails = MSRestAPIHandler.getRestAPIDetailsByAccoundId(o365AccId, true);
			String tenant = tenantDetails.getString("O365_ACCOUNT");
			String clientId = tenantDetails.getString("APPLICATION_ID");
			String clientSecret = tenantDetails.getString("APPLICATION_SECRET");
			String env = tenantDetails.getString("AZURE_ENVIRONMENT");
			JSONObject ewsAccessToken =  TokenVendor.getEWSAccessToken(tenant, clientId, clientSecret, env);
			accessToken = new AccessToken(ewsAccessToken);
			tenantVsEWSAccessTokenMap.put(o365AccId, accessToken);
		}
		return accessToken.getToken();
	}

}
