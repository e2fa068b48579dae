package com.calvodex.o365.server.msrestapi;

import com.microsoft.azure.AzureEnvironment;
import com.microsoft.azure.credentials.UserTokenCredentials;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Sign-in against Azure AD: a tenant admin's user name and password (resource-owner flow through
 * the Azure SDK), and the OpenID Connect sign-in of technicians through the tenant's own app.
 */
public class MSRestAPIAuthentication {

	/** The public client the admin sign-in uses; MSRestAPIHandler signs in with the same one. */
	private static final String PUBLIC_CLIENT_ID = "1950a258-227b-4e31-a9cf-717495945fc2";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Credentials for credential's USER_NAME and PASSWORD in the tenant DOMAIN (by default the
	 * part of the user name after "@"). A null environment takes the account's AZURE_ENVIRONMENT.
	 * With validate, a Graph token is fetched at once, so bad credentials throw here as
	 * MSRestAPIException.
	 */
	public static UserTokenCredentials getToken(JSONObject credential, AzureEnvironment environment, boolean validate) throws MSRestAPIException {
		String userName = credential.getString("USER_NAME");
		String domain = credential.optString("DOMAIN", userName.substring(userName.indexOf('@') + 1));
		if (environment == null) {
			environment = getEnvironment(credential).azureEnvironment();
		}
		UserTokenCredentials credentials = new UserTokenCredentials(PUBLIC_CLIENT_ID, domain, userName, credential.getString("PASSWORD"), environment);
		if (validate) {
			try {
				credentials.getToken(getEnvironment(credential).msGraph());
			} catch (Exception e) {
				throw toException(e);
			}
		}
		return credentials;
	}

	/**
	 * True when Azure AD accepts the credentials. A refusal throws MSRestAPIException with 401 and
	 * Azure's error text; a service that cannot be reached throws it with -1.
	 */
	public static boolean authenticateUser(JSONObject credential, AzureEnvironment environment) throws MSRestAPIException {
		getToken(credential, environment, true);
		return true;
	}

	private static Environment getEnvironment(JSONObject details) {
		return Environment.getEnvironmentName(details.optString("AZURE_ENVIRONMENT", null));
	}

	private static MSRestAPIException toException(Exception e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof UnknownHostException || cause instanceof ConnectException || cause instanceof SocketTimeoutException) {
				return new MSRestAPIException(-1, cause.getMessage(), e);
			}
		}
		String message = e.getMessage();
		String code = null;
		if (message != null && message.contains("AADSTS")) {
			int start = message.indexOf("AADSTS");
			int end = start + 6;
			while (end < message.length() && Character.isDigit(message.charAt(end))) {
				end++;
			}
			code = message.substring(start, end);
		}
		return new MSRestAPIException(401, message, e, code, "authenticateUser", null);
	}

	/**
	 * True when the request carries an OpenID Connect answer (id_token, code or error).
	 */
	public static boolean containsAuthenticationData(HttpServletRequest request) {
		return request.getParameter("id_token") != null || request.getParameter("code") != null || request.getParameter("error") != null;
	}

	public static boolean isAuthenticationSuccessful(AuthenticationResponse response) {
		return response instanceof AuthenticationSuccessResponse;
	}

	/**
	 * The Azure AD sign-in URL for userName through the tenant's app (restDetails APPLICATION_ID
	 * and O365_ACCOUNT), answering to currentUri. It keeps STATE, STATEKEY and NONCE in the
	 * session; the state sent is STATE followed by the user name, encrypted with STATEKEY.
	 */
	public static String getRedirectUrl(HttpServletRequest request, String userName, JSONObject restDetails, String currentUri) throws Exception {
		HttpSession session = request.getSession();
		String state = UUID.randomUUID().toString();
		String nonce = UUID.randomUUID().toString();
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		Key key = generator.generateKey();
		session.setAttribute("STATE", state);
		session.setAttribute("STATEKEY", key);
		session.setAttribute("NONCE", nonce);
		return getEnvironment(restDetails).azureEnvironment().activeDirectoryEndpoint() + encode(restDetails.getString("O365_ACCOUNT")) + "/oauth2/authorize"
				+ "?client_id=" + encode(restDetails.getString("APPLICATION_ID"))
				+ "&response_type=" + encode("code id_token")
				+ "&response_mode=form_post"
				+ "&scope=openid"
				+ "&redirect_uri=" + encode(currentUri)
				+ "&state=" + encode(encryptState(state + userName, key))
				+ "&nonce=" + encode(nonce)
				+ "&login_hint=" + encode(userName);
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * AES-GCM; the result is the URL-safe Base64 of the 12-byte IV followed by the cipher text.
	 */
	private static String encryptState(String state, Key key) throws Exception {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(state.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	/**
	 * Reverses the state encryption of getRedirectUrl. A state that was not made with this key
	 * throws.
	 */
	public static String decryptState(String state, Key key) throws Exception {
		byte[] data = Base64.getUrlDecoder().decode(state);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	/**
	 * Redeems the sign-in's authorization code with the tenant app's secret (restDetails
	 * APPLICATION_ID, APPLICATION_SECRET, O365_ACCOUNT) and returns the signed-in user's Graph
	 * profile (/v1.0/me), which has userPrincipalName. A refused code throws.
	 */
	public static JSONObject getLoginUserData(AuthorizationCode code, String redirectUri, JSONObject restDetails) throws Exception {
		Environment environment = getEnvironment(restDetails);
		URI tokenEndpoint = new URI(environment.azureEnvironment().activeDirectoryEndpoint() + restDetails.getString("O365_ACCOUNT") + "/oauth2/token");
		ClientSecretBasic clientAuth = new ClientSecretBasic(new ClientID(restDetails.getString("APPLICATION_ID")), new Secret(restDetails.getString("APPLICATION_SECRET")));
		String graph = environment.msGraph();
		TokenRequest tokenRequest = new TokenRequest(tokenEndpoint, clientAuth, new AuthorizationCodeGrant(code, new URI(redirectUri)), null, Collections.singletonList(new URI(graph.substring(0, graph.length() - 1))), null);
		TokenResponse tokenResponse = OIDCTokenResponseParser.parse(tokenRequest.toHTTPRequest().send());
		if (!tokenResponse.indicatesSuccess()) {
			throw new MSRestAPIException(401, tokenResponse.toErrorResponse().getErrorObject().getDescription(), null, tokenResponse.toErrorResponse().getErrorObject().getCode(), "getLoginUserData", null);
		}
		String accessToken = tokenResponse.toSuccessResponse().getTokens().getAccessToken().getValue();
		return new JSONObject(MSRestAPIRequestHandler.makeRestCall(graph + "v1.0/me", accessToken, "GET", null));
	}
}
