package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps one AppCredential per tenant app, so tokens are reused across calls.
 */
public class CredentialManager {

	private static final ConcurrentHashMap<String, AppCredential> CREDENTIALS = new ConcurrentHashMap<String, AppCredential>();

	/**
	 * restApiDetails holds APPLICATION_ID, APPLICATION_SECRET and O365_ACCOUNT (the tenant), and
	 * may hold AZURE_ENVIRONMENT. A changed secret replaces the cached credential. Missing details
	 * throw IllegalArgumentException.
	 */
	public static AppCredential getAppCredentialFor(JSONObject restApiDetails) {
		if (restApiDetails == null || !restApiDetails.has("APPLICATION_ID") || !restApiDetails.has("APPLICATION_SECRET") || !restApiDetails.has("O365_ACCOUNT")) {
			throw new IllegalArgumentException("No Azure AD application details for the tenant");
		}
		String applicationId = restApiDetails.getString("APPLICATION_ID");
		String tenant = restApiDetails.getString("O365_ACCOUNT");
		String secret = restApiDetails.getString("APPLICATION_SECRET");
		String key = tenant + "|" + applicationId + "|" + secret;
		synchronized (CREDENTIALS) {
			AppCredential credential = CREDENTIALS.get(key);
			if (credential == null) {
				CREDENTIALS.keySet().removeIf(old -> old.startsWith(tenant + "|" + applicationId + "|"));
				credential = new AppCredential(applicationId, tenant, secret, Environment.getEnvironmentName(restApiDetails.optString("AZURE_ENVIRONMENT", null)));
				CREDENTIALS.put(key, credential);
			}
			return credential;
		}
	}
}
