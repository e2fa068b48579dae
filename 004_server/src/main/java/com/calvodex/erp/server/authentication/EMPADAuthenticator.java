/*
 * Authenticates a web login either against locally stored password hashes or against an Active
 * Directory domain, then builds the HTTP session for the user. authenticate splits the login name
 * into user and domain, takes the local path when the domain equals ERP_AUTHENTICATION and the
 * directory path otherwise, and in both paths loads the account data object and checks it with
 * isValidAccount before checking the password. Each outcome goes to an audit record built up in
 * one JSON object. On success the account is reloaded under the resolved domain and
 * setSessionAttributes fills the session with login, locale, role, delegation, date-format and
 * timeout settings.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.ADAuthenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class EMPADAuthenticator extends ADSAuthenticator {
	/**
	 * Domain value that selects local password checking instead of directory checking; it is also
	 * passed as the domain when local accounts are loaded.
	 */
	public static final String ERP_AUTHENTICATION = "ERP Authentication";

	@Override
	public boolean authenticate() throws LoginException {
		// LoginException messages inside this method carry resource-bundle keys, which the catch
		// blocks turn into localized text before rethrowing.
		EmpUtil.emplog(2, "Authentication Started...");
		boolean result = false;
		JSONObject activity = new JSONObject();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		int backSlashindex = loginName.indexOf("\\");
		int atIndex = loginName.indexOf("@");
		try {
			if (backSlashindex != -1) {
				domainName = loginName.substring(0, backSlashindex);
				loginName = loginName.substring(backSlashindex + 1);
				try {
					Persistence per = (Persistence) BeanUtil.lookup("Persistence");
					// The NetBIOS name is matched in upper case and replaced by the stored full
					// domain name; if no row is found the exception is printed and the NetBIOS
					// name is kept.
					Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), QueryConstants.EQUAL, false);
					DataObject dao = per.get("Domains", c);
					Row rw = dao.getRow("Domains");
					domainName = (String) rw.get("DOMAIN_NAME");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (atIndex != -1) {
				domainName = loginName.substring(atIndex + 1);
				loginName = loginName.substring(0, atIndex);
			}
			EmpUtil.emplog(1, "User Name : " + loginName);
			EmpUtil.emplog(1, "Domain Name : " + domainName);
			if (domainName.equals(ERP_AUTHENTICATION)) {
				EmpUtil.emplog(2, "Normal Authentication");
				logger.log(Level.INFO, "Authenticate invoked with loginName [{0}]", loginName);

				Row passwordRow = null;
				try {
					// The activity object collects audit fields; each failure branch adds STATUS
					// and writes the record before throwing.
					activity.put("MESSAGE", domainName);
					activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOGIN);
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.LOGIN);
					activity.put("TECHNICIAN_NAME", loginName);
					activity.put("CLIENT_IP", request.getRemoteHost());

					accountDO = UserHandler.getAccountDO(loginName, serviceName, ERP_AUTHENTICATION);
					Row aaaLoginrow = accountDO.getFirstRow("AaaLogin");
					Long loginId = (Long) aaaLoginrow.get("LOGIN_ID");
					activity.put("LOGIN_ID", loginId);
					isValidAccount(accountDO);
					Row pwdRow = accountDO.getFirstRow("AaaPassword");
					String pwdFrmDB = (String) pwdRow.get("PASSWORD");
					String salt = (String) pwdRow.get("SALT");
					String algorithm = (String) pwdRow.get("ALGORITHM");
					// The typed password is hashed with the stored salt and algorithm, so the
					// result is compared with the stored hash and the plain password is never
					// compared directly.
					String encPwd = AuthUtil.getEncryptedPassword(this.password, salt, algorithm);
					result = pwdFrmDB.equals(encPwd);
					// An empty password is rejected even when its hash matches the stored one.
					if (password.equalsIgnoreCase("")) {
						activity.put("STATUS", rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
						HDTAuditHandler.updateHDDAudit(activity, false);
						throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
					}
					if (!result) {
						activity.put("STATUS", rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
						HDTAuditHandler.updateHDDAudit(activity, false);
						throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
					}
					// After a successful MD5 match the password is rehashed with bcrypt while the
					// plain text is still at hand.
					if (algorithm.equalsIgnoreCase("MD5")) {
						changePasswordAlgorithm();
					}
				} catch (DataAccessException dae) {
					dae.printStackTrace();
					throw new LoginException(rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
				} catch (LoginException e) {
					// The message thrown above is a bundle key, so it is resolved to localized
					// text here.
					throw new LoginException(rb.getString(e.getMessage()));
				}
			} else {
				EmpUtil.emplog(2, "Domain Authentication");
				// A global catalog server is preferred; without one, the first listed domain
				// controller is used and the domain name is normalized from the domain details.
				String serverName = DefaultGatheringUtil.getGCNameForNetBiosName(domainName);
				long orgId = DomainUtil.getDomainOrgId(domainName);
				boolean isLDAPSEnabled = DomainUtil.getIsLDAPSEnabled(orgId);
				if (serverName == null) {
					serverName = (String) ADSDomainHandler.getDCList(domainName).get(0);
					try {
						JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
						if (domainDetails.has("DOMAIN_NAME")) {
							// Rewrites the domain to the spelling stored with this user's login
							// record, so the account lookup below finds it.
							domainName = getAAALoginDomainName(loginName, domainDetails.optString("DOMAIN_NAME", null), domainDetails.optString("DOMAIN_DNS_NAME", null), domainDetails.optString("DOMAIN_FLAT_NAME", null));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Persistence per = (Persistence) BeanUtil.lookup("Persistence");
						Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), QueryConstants.EQUAL, false);
						// Matches either the NetBIOS name or the full name, because the domain may
						// have arrived in either form.
						c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
						DataObject dao = per.get("Domains", c);
						Row rw = dao.getRow("Domains");
						// The stored full domain name is passed as both the full and the DNS name.
						domainName = getAAALoginDomainName(loginName, (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				EmpUtil.emplog(1, "Server Name : " + serverName);
				try {
					accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
					activity.put("MESSAGE", domainName);
					activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOGIN);
					activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.LOGIN);
					activity.put("TECHNICIAN_NAME", loginName);
					activity.put("CLIENT_IP", request.getRemoteHost());
					isValidAccount(accountDO);
					try {
						// Any exception from the directory bind is printed and leaves result
						// false, which then fails the login below.
						result = new ADAuthenticator().authenticateUser(serverName, domainName, loginName, password, isLDAPSEnabled);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!result) {
						activity.put("STATUS", rb.getString("erp.login.authentication_error_invalid_loginName_or_password"));
						HDTAuditHandler.updateHDDAudit(activity, false);
						throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
					}
				} catch (LoginException e) {
					e.printStackTrace();
					// Audits only when no STATUS was set yet, so a failed password check is not
					// recorded twice.
					if (!activity.has("STATUS")) {
						activity.put("STATUS", e.getMessage());
						HDTAuditHandler.updateHDDAudit(activity, false);
					}
					throw new LoginException(rb.getString(e.getMessage()));
				}
			}
			try {
				// The account is reloaded with the final domain name, which may differ from the
				// name used on entry, to record the login ID and build the session.
				accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
				Row aaaLoginrow = accountDO.getFirstRow("AaaLogin");
				Long loginId = (Long) aaaLoginrow.get("LOGIN_ID");
				activity.put("LOGIN_ID", loginId);
				activity.put("STATUS", rb.getString("erp.delegation.hdt_audit.success"));
				HDTAuditHandler.updateHDDAudit(activity, false);
				setSessionAttributes(accountDO, request);
			} catch (LoginException e) {
				e.printStackTrace();
				String msg = e.getMessage();
				// Translates only when the message is a known key, because errors from
				// setSessionAttributes carry plain exception text.
				throw new LoginException(msg != null && rb.containsKey(msg) ? rb.getString(msg) : msg);
			}
		} catch (LoginException e) {
			throw new LoginException(e.getMessage());
		} catch (Exception e) {
			// Any other exception is printed and the current result is returned instead of being
			// thrown.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Checks run in a fixed order and the first failing one throws with a bundle key: null data
	 * object, missing account, password and user-status tables, disabled user, a password status
	 * of BADLOGIN, and an algorithm other than MD5 or bcrypt. Returns true only when every check
	 * passes.
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException {
		try {
			if ((accountDO == null)) {
				throw new PAMException("erp.login.authentication_error_account_DO_fetched_is_null");
			}
			if (!(accountDO.containsTable("AaaAccount"))) {
				throw new LoginException("erp.login.authentication_error_no_such_account_configured_for_the_user");
			}
			if (!(accountDO.containsTable("AaaPassword"))) {
				throw new LoginException("erp.login.authentication_error_no_password_configured_for_this_account");
			}
			if (!(accountDO.containsTable("AaaUserStatus"))) {
				throw new LoginException("erp.login.authentication_error_no_such_user_is_configured");
			}
			Row userStatusRow = accountDO.getRow("AaaUserStatus");
			String userStatus = (String) userStatusRow.get("STATUS");
			if ("DISABLED".equalsIgnoreCase(userStatus)) {
				throw new LoginException("erp.login.authentication_error_user_is_disabled_in_exchange_reporter_plus");
			}
			Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
			String accountStatus = (String) accountStatusRow.get("STATUS");

			Row passwordStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
			String passwordStatus = (String) passwordStatusRow.get("STATUS");
			if ("BADLOGIN".equals(passwordStatus)) {
				throw new LoginException("erp.login.authentication_error_user_acc_is_locked");
			}
			Row passwordRow = accountDO.getFirstRow("AaaPassword");
			String algorithm = (String) passwordRow.get("ALGORITHM");
			if ((algorithm == null) || (!(algorithm.equals("MD5") || algorithm.equals("bcrypt")))) {
				throw new PAMException("erp.login.authentication_error_unknown_algorithm_only_MD5_is_supported");
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
			// Data access failures are reported as a generic invalid login instead of exposing the
			// cause.
			throw new LoginException("erp.login.authentication_error_invalid_loginName_or_password");
		}
		return true;
	}

	/**
	 * Every failure inside is rethrown as a LoginException with the original exception message, so
	 * callers see one exception type.
	 */
	public static void setSessionAttributes(DataObject accountDO, HttpServletRequest request) throws LoginException {
		HttpSession session = request.getSession();
		try {
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long) loginRow.get("LOGIN_ID");
			Long userId = (Long) loginRow.get("USER_ID");
			String domainName = loginRow.get("DOMAINNAME").toString();

			session.setAttribute("AAA_LOGIN_ID", loginId);
			session.setAttribute("AAA_DOMAINNAME", domainName);

			// The symbolic USER_LOCALE parameter holds a numeric locale ID; it feeds the per-user
			// locale map keyed by user ID, while the session locale itself comes from the request.
			String lang = CommonUtil.getSymParameter("USER_LOCALE");
			long localeId = Long.parseLong(lang);
			Locale locale = ResourceBundleMgr.getInstance().getServerLocale(request);
			session.setAttribute("USER_LOCALE", locale);
			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
			PersonalizeHandler.userVsLocale.put(userId, CommonUtil.getADSLocaleId(localeId));
			Row adsRoleRow = accountDO.getRow("ADSTechnicianDelegatedRoles");
			Long adsRoleId = (Long) adsRoleRow.get("ROLE_ID");

			Row roleRow = accountDO.getRow("AaaRole");
			Long roleId = (Long) roleRow.get("ROLE_ID");
			
			// In limited-feature mode the role is replaced: users with the Admin or "log360" role
			// get the "log360" role and its delegated role, and everyone else gets "log360user".
			if(CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) { //No I18N
				String log360Role = "log360";			//No I18N
				if(UserHandler.getRoleId("Admin") != roleId.longValue() && UserHandler.getRoleId("log360") != roleId.longValue()) {			//No I18N
					log360Role = "log360user";			//No I18N
				}
				roleId = UserHandler.getRoleId(log360Role);
				adsRoleId = UserHandler.getADSRoleId(log360Role);
			}
			
			// A cloud license overrides the delegated role ID, even after the limited-feature
			// remapping above.
			if(LicenseUtil.isLog360CloudLicense()) {
				adsRoleId = UserHandler.getADSRoleId("Log360Cloud");			//No I18N
			}	
			
			// Reports, categories, menus and dashboards are delegated by the ADS role ID,
			// organizations and forests by login ID, and tenants by user ID.
			ERPAuthObject authObject = new ERPAuthObject(roleId);
			authObject.setDelgatedReports(adsRoleId);
			authObject.setDelgatedCategories(adsRoleId);
			authObject.setDelgatedMenus(adsRoleId);
			authObject.setDelgatedDashboards(adsRoleId);
			authObject.setDelgatedHomeDashboards(adsRoleId);
			authObject.setDelgatedSkypeReports(adsRoleId);
			authObject.setDelgatedOrganizations(loginId);
			authObject.setDelgatedTenants(userId);
			authObject.setDelgatedForests(loginId);
			authObject.setADSRoleId(adsRoleId);
			session.setAttribute("ERP_AUTH_OBJ", authObject);
			setDateTimeFormats(loginId);
			setSessionExpiryTime(request, loginId);
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}
	
	/**
	 * Stores the user's date and time formats under the login ID so later formatting calls can
	 * look them up.
	 */
	public static void setDateTimeFormats(Long loginId) {
		Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
		String dateFormat = (String) dateTimeFormats.get("dateFormat");
		String timeFormat = (String) dateTimeFormats.get("timeFormat");
		TimeUtil.setDateFormat(loginId, dateFormat);
		TimeUtil.setTimeFormat(loginId, timeFormat);
	}

	/**
	 * The stored expiry is in minutes and converted to seconds: 30 becomes 1800. Values of zero or
	 * below are passed to the session unchanged, and the log line divides by 60 again, so it shows
	 * minutes.
	 */
	public static void setSessionExpiryTime(HttpServletRequest request, Long loginId) {
		HttpSession session = request.getSession();
		String timeOut = DateTimeFormatUtil.getSessionExpiryTime(loginId);
		int sessionTime = Integer.parseInt(timeOut);
		if (sessionTime > 0) {
			sessionTime = sessionTime * 60;
		}
		session.setMaxInactiveInterval(sessionTime);
		logger.log(Level.INFO, "Maximum idle time for the session" + loginId + " will be " + (sessionTime / 60) + " mins");
	}

	/**
	 * Finds the login row whose name matches and whose domain equals any of the three given forms,
	 * and returns that row's stored domain spelling. With no match or on an error it returns the
	 * domainName argument unchanged.
	 */
	public static String getAAALoginDomainName(String loginName, String domainName, String domainDNSName, String domainFlatName) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainFlatName, QueryConstants.EQUAL));
			c = c.or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainDNSName, QueryConstants.EQUAL));
			Criteria d = c.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
			query.setCriteria(d);

			DataObject dataObject = DataAccess.get(query);
			if (!(dataObject.isEmpty())) {
				Row r = dataObject.getFirstRow("AaaLogin");
				domainName = (String) r.get("DOMAINNAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainName;
	}

	/**
	 * Rehashes the current password with bcrypt and saves it over the MD5 entry in the account's
	 * password row.
	 */
	public void changePasswordAlgorithm() {
		try {
			// The cost defaults to 12 and is replaced by the profile's FACTOR only when that is
			// positive: FACTOR 10 gives gensalt(10), while null or 0 keeps 12.
			int workload = 12;
			Row pwdProfileRow = accountDO.getFirstRow("AaaPasswordProfile");
			Object workFactor = pwdProfileRow.get("FACTOR");
			if ((workFactor != null) && (Integer.parseInt(workFactor.toString()) > 0)) {
				workload = Integer.parseInt(workFactor.toString());
			}
			String algorithm = "bcrypt";
			String salt = BCrypt.gensalt(workload);
			String encPwd = AuthUtil.getEncryptedPassword(this.password, salt, algorithm);
			Row row = accountDO.getRow("AaaPassword");
			row.set("ALGORITHM", algorithm);
			row.set("PASSWORD", encPwd);
			row.set("SALT", salt);
			// Marks the changed row in the data object before the whole object is written back
			// through persistence.
			accountDO.updateRow(row);
			CommonUtil.getPersistence().update(accountDO);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
}
