/*
 * Verifies a login by first parsing the credential into a lowercased login name and a domain, then
 * loading the account record and checking its status. It then picks one of three checks:
 * MickeyAuthenticator for the built-in domain, an OAuth redirect check when the request carries a
 * matching state, or an Office 365 password check. On success it reloads the account, and for
 * non-built-in domains it stores the technician credentials and drops a stale session cache. It
 * then puts an HDTAuthObject in the HTTP session and in HDTAuthHandler and writes a success audit
 * entry. loginName, domainName, password, serviceName, request, accountDO and logger are inherited
 * superclass fields, and this method overwrites the first two.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.delegation.TechnicianCredential;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.powershell.O365CredentialProvider;

import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class Authenticator extends com.adventnet.authentication.lm.Authenticator {

	public boolean authenticate() throws LoginException {
		logger.log(Level.INFO, "Authenticator invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		boolean result = false;
		HttpSession session = request.getSession();

		JSONObject activity = new JSONObject();
		try {
			JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
			// With no domain in the parsed credential, the built-in O365_AUTHENTICATION domain is
			// used, and that later routes the check to MickeyAuthenticator.
			domainName = loginDetails.has("domainName") ? loginDetails.getString("domainName") : AuthConstants.O365_AUTHENTICATION;
			loginName = loginDetails.getString("loginName").toLowerCase();

			activity.put("TARGET", domainName);
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOGIN);
			activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.LOGIN);
			activity.put("TECHNICIAN_NAME", loginName);

			// The account lookup uses the lowercased login name, so the stored login name must be
			// lowercase to be found.
			accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);

			if (!isValidAccount(accountDO)) {
				activity.put("STATUS", "o365.login.authentication_error_invalid_account");
				HDTAuditHandler.updateHDDAudit(activity, false);
				logger.log(Level.INFO, "Authentication failed for loginName {0}, domainName {1}", new Object[]{loginName, domainName});
				throw new LoginException("o365.login.authentication_error_invalid_account");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Exception occured while authenticating for loginName {0}, domainName {1}", new Object[]{loginName, domainName});
			throw new LoginException(e.getMessage());
		}

		if (domainName.equals(AuthConstants.O365_AUTHENTICATION)) {
			result = MickeyAuthenticator.authenticate(loginName, password, domainName, serviceName);
		} else if ((request.getParameter("oauthAuthSuccess") != null) && (request.getParameter("oauthAuthSuccess").equalsIgnoreCase((String) request.getSession().getAttribute("STATE"))) && (request.getSession().getAttribute("OAUTH_VERIIFIED_UUID") != null)) {
			result = Office365Authenticator.authenticateByRestAPI(request) && (loginName + "@" + domainName).equalsIgnoreCase((String) request.getSession().getAttribute("USERNAME"));
			// Clears the state, nonce and verified-UUID attributes once the OAuth check has run,
			// so the same redirect cannot pass this branch again.
			removeSessionLoginAttributes(request);
		} else {
			result = Office365Authenticator.authenticate(loginName, password, domainName, serviceName);
		}

		if (result) {
			try {
				// The account is read again through UserHandler, and its AaaUser row supplies the
				// user ID that keys the credential store, the session cache and the auth object.
				accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
				Row row = accountDO.getRow("AaaUser");
				Long userId = (Long) row.get("USER_ID");
				if (!domainName.equals(AuthConstants.O365_AUTHENTICATION)) {
					JSONObject user = new JSONObject();
					user.put("USER_ID", userId);
					user.put("PASSWORD", password);
					user.put("USER_NAME", loginName);
					user.put("DOMAIN_NAME", domainName);
					TechnicianCredential.setTechnicianCredentials(user);

					O365CredentialProvider.O365Credential cache = Office365Handler.getSessionCacheForUser(userId);
					// The cached credential is cleared only if it exists and its password or its
					// "login@domain" username differs from the one just verified. A null cache
					// needs nothing.
					if ((cache != null) && ((!cache.getPassword().equals(password)) || (!cache.getUsername().equals(loginName + "@" + domainName)))) {
						logger.log(Level.INFO, "Need to clear session cache for user as creds ::" + userId);
						Office365Handler.clearSessionCacheForUser(userId);
					} else {
						logger.log(Level.INFO, "No need to clear session cache for user ::" + userId);
					}

				}
				activity.put("STATUS", "o365.delegation.hdt_audit.success");
				HDTAuthObject authObject = new HDTAuthObject(userId);
				session.setAttribute("HDT_AUTH_OBJECT", authObject);
				session.setAttribute("O365_SESSION_LOGIN_ID", userId);
				HDTAuthHandler.setAuthObject(authObject);
				HDTAuditHandler.updateHDDAudit(activity, false);
			} catch (DataAccessException dae) {
				logger.log(Level.INFO, "Data Access Exception for loginName {0}, domainName {1}", new Object[]{loginName, domainName});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Loads the account DataObject and applies the same checks as the overload below.
	 */
	public static boolean isValidAccount(String loginName, String serviceName, String domainName) throws Exception {
		return isValidAccount(AuthDBUtil.getAccountDO(loginName, serviceName, domainName));
	}

	/**
	 * Returns true or throws a LoginException whose message is a key naming the first failed
	 * check. Checks run in order: null object, required tables, a user status of DISABLED (any
	 * case), an account status of DEACTIVATED or LOCKED (exact case), and an MD5 password
	 * algorithm.
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException {
		try {
			if (accountDO == null) {
				throw new LoginException("o365.login.authentication_error_account_do_fetched_is_null");
			} else if (!accountDO.containsTable("AaaAccount")) {
				throw new LoginException("o365.login.authentication_error_no_such_account_configured_for_the_user");
			} else if (!accountDO.containsTable("AaaUserStatus")) {
				throw new LoginException("o365.login.authentication_error_no_such_user_is_configured");
			} else if (!accountDO.containsTable("AaaAccountStatus")) {
				throw new LoginException("o365.login.authentication_error_no_such_accnt_configured");
			} else {
				Row userStatusRow = accountDO.getRow("AaaUserStatus");
				String userStatus = (String) userStatusRow.get("STATUS");
				if ("DISABLED".equalsIgnoreCase(userStatus)) {
					throw new LoginException("o365.login.authentication_error_user_is_disabled");
				}
				Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
				String accountStatus = (String) accountStatusRow.get("STATUS");
				if ("DEACTIVATED".equals(accountStatus)) {
					throw new LoginException("o365.login.authentication_error_user_acc_is_deactivated");
				}
				if ("LOCKED".equals(accountStatus)) {
					throw new LoginException("o365.login.authentication_error_user_acc_is_locked");
				}
				Row passwordRow = accountDO.getFirstRow("AaaPassword");
				String algorithm = (String) passwordRow.get("ALGORITHM");
				// A null ALGORITHM is rejected the same way as any algorithm other than MD5.
				if ((algorithm == null) || (!algorithm.equals("MD5"))) {
					throw new LoginException("o365.login.authentication_error_unknown_algorithm_only_md5_is_supported");
				}
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			// Data access errors all collapse to the generic invalid-account key.
			throw new LoginException("o365.login.authentication_error_invalid_account");
		}
		return true;
	}

	/**
	 * Errors while removing the attributes are printed and swallowed, so the caller always
	 * continues.
	 */
	public static void removeSessionLoginAttributes(HttpServletRequest httpServletRequest) {
		try {
			HttpSession session = httpServletRequest.getSession();
			session.removeAttribute("STATEKEY");
			session.removeAttribute("STATE");
			session.removeAttribute("NONCE");
			session.removeAttribute("OAUTH_VERIIFIED_UUID");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
