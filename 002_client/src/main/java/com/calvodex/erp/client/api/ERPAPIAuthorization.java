/*
 * Decides whether a REST request may proceed. isAuthorized normalizes the domain, checks that the
 * API is delegated to the session's role and that any userName parameter matches the session
 * login, then routes on substrings of the request URI and query string to per-endpoint checks.
 * Most branches either return a result or throw an Exception whose message is a numeric code.
 * Requests that match no branch, or leave a branch without returning, are allowed. The two
 * isUserAuthorized overloads check the account's login domain and validity, and the three-argument
 * one also requires a role action.
 */
package com.calvodex.erp.client.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.erp.client.ember.api.RestAPIHandler;
import com.calvodex.erp.server.authentication.EMPADAuthenticator;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ERPAPIAuthorization implements RestAPIAuthorization {	
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	@Override
	public boolean isAuthorized(HttpServletRequest request) throws Exception {
		String requestAPI = request.getRequestURI();
		String userName=request.getParameter("userName");
		String domainName=request.getParameter("domainName");
		String isProductUser= request.getParameter("isProductUser");
		HttpSession session = request.getSession();
		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
		Long apiId = (Long) request.getAttribute("API_ID");
		// Role id is null when the session holds no auth object, and it is passed as-is to the
		// delegation check below.
		Long roleId = authObject!=null ? authObject.getADSRoleId() : null;
		
		// Product users are pinned to a fixed authentication domain. Otherwise the given domain is
		// looked up and replaced by its DOMAIN_NAME, and the raw parameter is kept when the lookup
		// returns an empty object.
		if(isProductUser != null && "true".equalsIgnoreCase(isProductUser)) {
			domainName = "ERP Authentication";
		}
		else {
			JSONObject domaindetails = DomainUtil.getDomainDetails(domainName);
			if(domaindetails.length() != 0) {
				domainName = domaindetails.optString("DOMAIN_NAME", null);
			}
		}
		
		LOGGER.log(Level.INFO, "Inside ERPAPIAuthorization - isAuthorized method");
		LOGGER.log(Level.INFO, "requestAPI "+requestAPI);
		LOGGER.log(Level.INFO, "userName "+userName);
		LOGGER.log(Level.INFO, "domainName "+domainName);
		// Runs before any endpoint-specific check, so an undelegated API is rejected with 00000009
		// whatever its URI.
		boolean isApiAuthorized = RestAPIHandler.getInstance().isAdsApiDelegated(apiId, roleId);
		if (!isApiAuthorized) {
			throw new Exception("00000009");
		}
		Credential sessionCredential = (Credential)session.getAttribute("com.adventnet.authentication.credential");
		// Applies only when both a userName parameter and a session credential exist: the login id
		// resolved for userName in the normalized domain must equal the session's. Without
		// userName the check is skipped.
		if (userName != null && sessionCredential != null
				&& !Long.valueOf(UserHandler.getLoginId(userName, domainName)).equals(sessionCredential.getLoginId())) {
			throw new Exception("00000009");
		}
		// Self-service TFA actions require the current user to be enrolled. A request that passes
		// still continues into the MailSettings/TwoFactorAction branch below.
		if(requestAPI.contains("TwoFactorAction") && request.getQueryString() != null && (request.getQueryString().contains("getSelfEnrollmentConfiguration")
					|| request.getQueryString().contains("getUserTrustedBrowsers")
					|| request.getQueryString().contains("verifySelfEnrollmentSecretCode")
					|| request.getQueryString().contains("sendSelfEnrollmentSecretCode")
					|| request.getQueryString().contains("deleteUserTrustedBrowser")
					|| request.getQueryString().contains("generateBackupVerificationCode")
					|| request.getQueryString().contains("exportBackupVerificationCode")
					|| request.getQueryString().contains("emailBackupVerificationCode")
					|| request.getQueryString().contains("printBackupVerificationCode")
					|| request.getQueryString().contains("getBackupVerificationCode"))){
			if(!isUserTFAEnrolled(request)){
				throw new Exception("00000009");
			}
		}
		
		if(requestAPI.contains("/MyFavReport.do") && request.getQueryString() != null && request.getQueryString().contains("deleteReport")) {
			// Deletion is allowed only when the report sits in a category owned by the session
			// login. Long.valueOf throws NumberFormatException if favRepId is missing or not
			// numeric.
			if (isUsersFavReport((Long) session.getAttribute("AAA_LOGIN_ID"), Long.valueOf(request.getParameter("favRepId")))){
				return true;
			}
			else {
				throw new Exception("00000009");
			}
		}
		else if(requestAPI.contains("GetDashboard")) {
            // Needs a params JSON that contains a domainName key, but its value is not used. The
            // check runs on the request's userName and normalized domain against the HOME action.
            if (request.getParameter("params") != null) {
                JSONObject params = new JSONObject(request.getParameter("params"));
                LOGGER.log(Level.INFO, "params = " + params);
                if(params.has("domainName")){
                    return isUserAuthorized(userName, domainName, "HOME");
                } else {
                    throw new Exception("00000009");
                }
            } else {
                throw new Exception("00000009");
            }
        }
		else if(requestAPI.contains("Support") && request.getQueryString() != null && request.getQueryString().contains("createLog")) {
			Credential credential = (Credential)session.getAttribute("com.adventnet.authentication.credential");
			// Without a session credential this branch passes. With one, the credential's role
			// must have the SUPPORT action.
			if(credential != null && !HDTRoleHandler.isActionNameAvailable("SUPPORT", UserHandler.getADSRoleId(credential.getLoginId()))){
				throw new Exception("00000009");
			}
		}
		else if(requestAPI.contains("api/json/taskscheduling")){
			if(!isUserAuthorized(userName, domainName, "TASK_SCHEDULING")){
				throw new Exception("00000009");
			}
		}
		else if(requestAPI.contains("api/json/reportscheduling")){
			if(!isUserAuthorized(userName, domainName,"SCHEDULE_REPORTS")){
				throw new Exception("00000009");
			}
		}
		else if(requestAPI.contains("GetURIResponse") || requestAPI.contains("/RestAPI/Reports")){
			// Boolean.parseBoolean yields false for a missing isResource, so such requests get the
			// user check below.
			Boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
			String url = request.getParameter("url");
			String operation = request.getParameter("operation");

			// These operations need only a valid account, not a role action. Any other operation
			// falls through to the index.html/resource test.
			if (operation != null) {
				if (operation.equals("getReportsList") || operation.equalsIgnoreCase("getComplianceData")
						|| operation.equalsIgnoreCase("exportComplianceData")) {
					return isUserAuthorized(userName, domainName);
				}
			}
			// for index.html and not a resource
			if("index.html".equalsIgnoreCase(url) || !isResource){
				return isUserAuthorized(userName, domainName);
			}
		}
		else if(requestAPI.contains("RestAPI/SSLAction")){
			return isUserAuthorized(userName, domainName,"PRODUCT_SETTINGS");
		}
		else if(requestAPI.contains("RestAPI/WC/SSLAction")){
			String menu = "erp.admin.common.tileName_product";
			// Allowed only if the menu whose display name is the product tile key is among the
			// session's delegated menus. A missing auth object or menu row denies by returning
			// false rather than throwing.
			if(authObject != null) {
				ArrayList delegatedList = authObject.getDelgatedMenus();

			    Criteria c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_DISPLAY_NAME"), menu, QueryConstants.EQUAL);	
				DataObject dao = DataAccess.get("ERPLHSPanelMenu",c1);
				if (!dao.isEmpty()) {
					Row row = dao.getFirstRow("ERPLHSPanelMenu");
					if(delegatedList.contains((Long)row.get("MENU_ID"))) {
						return true;
					}
					else {
						return false;
					}
				}
				else {
					return false;
				}
			}else {
				return false;
			}
		}
		else if(requestAPI.contains("CentralisedTechnician")){
		    return isUserAuthorized(userName, domainName, "TECHNICIANS");
		}
		else if(requestAPI.contains("RestAPI/IPRestriction")){
			// The boolean result is ignored, but a failed account check still throws 00000004 or
			// 00000013. The role must then be super admin, or 00000008 is thrown.
			isUserAuthorized(userName, domainName);
			Long adsRoleId = UserHandler.getADSRoleId(Long.valueOf(UserHandler.getLoginId(userName, domainName)));
			if (!HDTRoleHandler.isSuperAdminRole(adsRoleId)) {
				throw new Exception("00000008");
			}
			return true;
		} 
		else if(requestAPI.contains("RestAPI/LicenseMgr") || requestAPI.contains("RestAPI/ERPUpgradeLicense") || requestAPI.contains("RestAPI/ERPUpgradeBundledLicense") || requestAPI.contains("RestAPI/WC/License")){
			return isUserAuthorized(userName, domainName, "LICENSE");
		}
		else if(requestAPI.contains("MailSettings") || requestAPI.contains("SMSSettings") || requestAPI.contains("TwoFactorAction")){
			// Defaults to the Server Settings menu, and admin TFA configuration actions switch it
			// to the Two Factor Authentication menu. The per-user TFA actions in the next test
			// return true with no menu check.
			String menuName = "Server Settings";
			String url = request.getParameter("url");
			if(requestAPI.contains("TwoFactorAction") && request.getQueryString() != null && (request.getQueryString().contains("saveTwoFactorModeConfig")
						|| request.getQueryString().contains("getTwoFactorModeConfig")
						|| request.getQueryString().contains("getUserEnrollmentConfig")
						|| request.getQueryString().contains("deleteEnrolledUsers")
						|| request.getQueryString().contains("enableDisableTwoFactorAuthConfig"))){
				menuName = "Two Factor Authentication";
			}
			else if(requestAPI.contains("TwoFactorAction") && request.getQueryString() != null && (request.getQueryString().contains("getEnrollmentDetails")
					|| request.getQueryString().contains("sendSecretCode")
					|| request.getQueryString().contains("sessionInvalidate")
					|| request.getQueryString().contains("verifySecretCode")
					|| request.getQueryString().contains("getSelfEnrollmentConfiguration")
					|| request.getQueryString().contains("getSelfEnrollmentDetails")
					|| request.getQueryString().contains("getUserTrustedBrowsers")
					|| request.getQueryString().contains("deleteUserTrustedBrowser")
					|| request.getQueryString().contains("verifySelfEnrollmentDUOAuth")
					|| request.getQueryString().contains("verifySelfEnrollmentSecretCode")
					|| request.getQueryString().contains("sendSelfEnrollmentSecretCode")
					|| request.getQueryString().contains("generateBackupVerificationCode")
					|| request.getQueryString().contains("exportBackupVerificationCode")
					|| request.getQueryString().contains("emailBackupVerificationCode")
					|| request.getQueryString().contains("printBackupVerificationCode")
					|| request.getQueryString().contains("getBackupVerificationCode"))){
				return true;
			}
			ArrayList list = authObject.getDelgatedMenus();

		    Criteria c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_NAME"), menuName, QueryConstants.EQUAL);	
			DataObject dao = DataAccess.get("ERPLHSPanelMenu",c1);
			// Only a matching row is compared with the delegated menus. When no row has that name,
			// the branch falls through and the request is allowed.
			if (!dao.isEmpty()) {
				Row row = dao.getFirstRow("ERPLHSPanelMenu");
				if(list.contains((Long)row.get("MENU_ID"))) {
					return true;
				}
				else {
					return false;
				}
				
			}
		}
		// Reached for unmatched URIs and for branches that finish without returning or throwing.
		return true;
	}
	
	/**
	 * Left-joins reports to their categories and filters on the category's LOGIN_ID and the report
	 * id. A row therefore comes back only when that login owns the category holding the report.
	 */
	private boolean isUsersFavReport(Long aaaLoginId, Long favRepId) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavReports"));
		Join join1 = new Join("ADSMyFavReports", "ADSMyFavCategory", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN);
		sq.addJoin(join1);
		sq.addSelectColumn(Column.getColumn("ADSMyFavReports", "*"));
		sq.addSelectColumn(Column.getColumn("ADSMyFavCategory", "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), aaaLoginId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), favRepId, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		
		if (dataObject.getRows("ADSMyFavReports").hasNext()) {
				return true;
		}
		
		return false;
	}

	@Override
	public void cleanupTask(final HttpServletRequest request, final HttpServletResponse response) {
		
	}	
	
	/**
	 * Identifies the user from the ADS session login id when it is present, otherwise from the TFA
	 * login name and domain stored in the session. Reports enrollment when ADSTFAUserEnrollment
	 * has a row matching both. Any exception is logged and yields false.
	 */
	private boolean isUserTFAEnrolled(HttpServletRequest request) {
		boolean isUserEnrolled = false;
		try {
			HttpSession session = request.getSession();
			String loginName = null, domainName = null;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = com.calvodex.ads.fw.util.CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
			} else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			Criteria crit = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
			crit = crit.and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dobj = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSTFAUserEnrollment", crit);
			isUserEnrolled = !dobj.isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ERPAPIAuthorization::isUserTFAEnrolled() - Error Occured while checking user is enrolled for TFA");
		}
		return isUserEnrolled;
	}
	
	/**
	 * First resolves domainName to the account's login domain, through the domain handler's
	 * details or else a Domains-table match on upper-cased NetBIOS name or DOMAIN_NAME. Failures
	 * in that resolution are only printed. It then validates the account, turning any exception
	 * into 00000013 for the disabled-user message and 00000004 otherwise. Returns true whenever it
	 * does not throw.
	 */
	private boolean isUserAuthorized(String userName, String domainName) throws Exception {
		boolean isUserAuthorized = true;
		LOGGER.log(Level.INFO, "Inside ERPAPIAuthorization - isUserAuthorized method");
		try {
			try {
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				if (domainDetails.has("DOMAIN_NAME")) {
					domainName = EMPADAuthenticator.getAAALoginDomainName(userName, domainDetails.optString("DOMAIN_NAME", null),
							domainDetails.optString("DOMAIN_DNS_NAME", null),
							domainDetails.optString("DOMAIN_FLAT_NAME", null));
				}
			} catch (Exception exp) {
				try {
					Persistence per = (Persistence) BeanUtil.lookup("Persistence");
					// domainName.toUpperCase throws on null, and the inner catch swallows that.
					Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName.toUpperCase(), QueryConstants.EQUAL, false);
					c = c.or(new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
					DataObject dao = per.get("Domains", c);
					Row rw = dao.getRow("Domains");
					domainName	= EMPADAuthenticator.getAAALoginDomainName(userName, (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NAME"), (String) rw.get("DOMAIN_NETBIOS_NAME"));
				} catch(Exception exp2) {
					exp2.printStackTrace();
				}
			}
			
			// The returned id is discarded, so only an exception from this lookup affects the
			// outcome.
			AuthUtil.getUserId(userName, domainName);
			DataObject userDO = UserHandler.getAccountDO(userName, null, domainName);
			EMPADAuthenticator.isValidAccount(userDO);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			if ("erp.login.authentication_error_user_is_disabled_in_exchange_reporter_plus".equalsIgnoreCase(ex.getMessage()))
			{
				throw new Exception("00000013");
			}
			else {
				throw new Exception("00000004");
			}
		}
		LOGGER.log(Level.INFO, "isUserAuthorized = " + isUserAuthorized);
		return isUserAuthorized;
	}
	
	/**
	 * Requires a valid account, and then the role must carry actionName or pass the
	 * limited-technician rule, else 00000008 is thrown. The login id here is looked up with the
	 * caller's domainName, not the login domain resolved inside the two-argument overload.
	 */
	private boolean isUserAuthorized(String userName, String domainName, String actionName) throws Exception {
		boolean isUserAuthorized = isUserAuthorized(userName, domainName);
		Long adsRoleId = UserHandler.getADSRoleId(Long.valueOf(UserHandler.getLoginId(userName, domainName)));
		if (isUserAuthorized && !HDTRoleHandler.isActionNameAvailable(actionName, adsRoleId) && !isLimitedTechnicianAuthorization(actionName,adsRoleId)) {
			throw new Exception("00000008");
		}
		return true;
	}

	/**
	 * Grants LICENSE, and grants TECHNICIANS only under a server-based license, to the role whose
	 * ROLE_NAME equals one fixed name. Every other case returns false.
	 */
	private boolean isLimitedTechnicianAuthorization(String actionName,Long adsRoleId) {
		if((actionName.equals("LICENSE") && HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User")) ||
				(actionName.equals("TECHNICIANS") && LicenseUtil.isErpServerBasedLicense() && HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User"))) {
			return true;
		}
		return false;
	}
}
