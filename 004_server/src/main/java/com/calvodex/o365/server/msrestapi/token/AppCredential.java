package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.Environment;
import com.microsoft.azure.credentials.ApplicationTokenCredentials;

import java.io.IOException;

/**
 * The Azure AD app of one tenant (its application id and secret), which signs in as itself with
 * the client-credentials flow. Tokens are cached per resource until they expire.
 */
public class AppCredential {

	private final String applicationId;
	private final String tenant;
	private final String secret;
	private final Environment environment;
	private ApplicationTokenCredentials credentials;

	public AppCredential(String applicationId, String tenant, String secret, Environment environment) {
		this.applicationId = applicationId;
		this.tenant = tenant;
		this.secret = secret;
		this.environment = environment;
	}

	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * An access token for the resource (for example the Graph endpoint), from the cache while it
	 * is valid. A sign-in failure or an unreachable host throws IOException.
	 */
	public synchronized String getToken(String resource) throws IOException {
		if (credentials == null) {
			credentials = new ApplicationTokenCredentials(applicationId, tenant, secret, environment.azureEnvironment());
		}
		return credentials.getToken(resource);
	}

	/**
	 * A token fetched afresh, for when the service rejected the cached one.
	 */
	public synchronized String getNewToken(String resource) throws IOException {
		credentials = null;
		return getToken(resource);
	}
}
