/*
 * Provides two static checks of an Office 365 login. The password check first requires an internet
 * connection, then calls Office365Handler, turning REST errors or native error text into message
 * keys. The redirect check parses an OpenID Connect response rebuilt from the request, matches its
 * upn and nonce claims against the session, then exchanges the code for user data. Both throw a
 * LoginException with a message key on failure.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Office365Authenticator extends Authenticator {

	public static boolean authenticate(String loginName, String password, String domainName, String serviceName) throws LoginException {
		logger.log(Level.FINE, "Office365Authenticator invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		boolean result = false;
		// Starts as the generic key; later steps replace it. The outer catch rethrows with
		// whatever key holds at that point, so a specific key set earlier survives.
		String message = "o365.login.authentication_error_unexpected_error";
		try {
			JSONObject internetStatus = Office365Handler.getInternetStatus();
			boolean hasInternet = (Boolean) internetStatus.get("HAS_INTERNET_CONNECTION");
			if (!hasInternet) {
				message = "o365.login.authentication_error_check_internet";
				throw new LoginException(message);
			}
			JSONObject userDetails = new JSONObject();
			userDetails.put("USER_NAME", loginName);
			userDetails.put("PASSWORD", password);
			userDetails.put("HOST_NAME", domainName);
			try {
				// A MSRestAPIException supplies its own message key, while result stays false.
				result = Office365Handler.authenticate(userDetails);
			} catch (MSRestAPIException me) {
				message = me.getCustomMessage();
			} catch (NativeException ne) {
				JSONObject errorMsg = ne.getErrorMessage();
				String error = errorMsg.getString("UNMODIFIED_ERROR_MSG");
				// Native error text is matched ignoring case, and the first match wins. For
				// example, "Access denied: password must be changed" maps to the change-password
				// key, because that phrase is tested before "access denied".
				if (error.toLowerCase().contains("incorrect")) {
					message = "o365.login.authentication_error_invalid_username_password";
				} else {
					if (error.toLowerCase().contains("unable to authenticate")) {
						message = "o365.login.authentication_error_check_username_format";
					} else {
						if (error.toLowerCase().contains("blocked")) {
							message = "o365.login.authentication_error_account_blocked";
						} else {
							if (error.toLowerCase().contains("password must be changed")) {
								message = "o365.login.authentication_error_change_password";
							} else {
								if (error.toLowerCase().contains("credentials could not be authenticated")) {
									message = "o365.login.authentication_error_multi_factor_auth";
								} else {
									if (error.toLowerCase().contains("access denied")) {
										message = "o365.login.authentication_error_access_denied";
									} else {
										message = "o365.login.authentication_error_invalid_account";
									}
								}
							}
						}
					}
				}
			}
			// A false result with no exception keeps the current key, for example the generic
			// unexpected-error key.
			if (!result) {
				throw new LoginException(message);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Office365 authentication is failed for loginName {0}, domainName {1}", new Object[]{loginName, domainName});
			throw new LoginException(message);
		}
		return result;
	}

	public static boolean authenticateByRestAPI(HttpServletRequest request) throws LoginException {
		boolean result = false;
		try {
			Map<String, java.util.List<String>> params = new HashMap<>();
			for (String key : request.getParameterMap().keySet()) {
				// Only the first value of each parameter is kept, wrapped in a one-element list
				// for the parser.
				params.put(key, java.util.Collections.singletonList(((String[]) request.getParameterMap().get(key))[0]));
			}
			String userName = (String) request.getSession().getAttribute("USERNAME");
			String currentUri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/webclient/VerifyUser";
			String fullUrl = currentUri + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
			AuthenticationResponse authResponse = AuthenticationResponseParser.parse(new URI(fullUrl), params);
			// A response that is not a success returns false without throwing.
			if (MSRestAPIAuthentication.isAuthenticationSuccessful(authResponse)) {
				AuthenticationSuccessResponse oidcResponse = (AuthenticationSuccessResponse) authResponse;
				// A missing upn or nonce claim makes get return null, and toString then throws.
				// That exception becomes the validation-error key below.
				if ((oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("upn").toString().equalsIgnoreCase(userName)) && (oidcResponse.getIDToken().getJWTClaimsSet().getClaims().get("nonce").toString().equalsIgnoreCase((String) request.getSession().getAttribute("NONCE")))) {
					JSONObject restDetails = MSRestAPIHandler.getRestApiDetailsByUser(userName);
					JSONObject user = MSRestAPIAuthentication.getLoginUserData(oidcResponse.getAuthorizationCode(), currentUri, restDetails);
					// The principal name from the exchanged code must also match the session user,
					// not only the token claim.
					if (!user.getString("userPrincipalName").equalsIgnoreCase(userName)) {
						throw new LoginException("o365.login.authentication_validation_error");
					}
					result = true;
				}
			}
		} catch (Exception e) {
			// Every failure, including the LoginException thrown just above, is reported with the
			// single validation-error key.
			e.printStackTrace();
			throw new LoginException("o365.login.authentication_validation_error");
		}
		return result;
	}
}
