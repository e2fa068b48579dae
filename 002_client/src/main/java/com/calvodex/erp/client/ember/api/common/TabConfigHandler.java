/*
 * Serves the JSON endpoints that the browser client calls for the signed-in user: the session
 * check, the alert summary, the tab layout with its delegated sub-tabs, license data, localized
 * script messages, service installation and the organization and tenant picker. Several endpoints
 * read the session's ERP_AUTH_OBJ and the request's locale bundle, combine flags from the role,
 * license and settings helpers, and write one JSON body through JsonResponse; failures are logged
 * or printed rather than rethrown. The report menu is built as a tree. getReportUICategories loads
 * categories, sub-categories and reports in one cached query, and getSubCategoriesAndItsReports
 * walks the sub-categories. getSubCatReports lists one sub-category's reports, with compliance
 * mappings checked by isCorrectReport as a fallback, and fillReportRow shapes those fallback
 * entries.
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.SMSServerUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.skype.server.util.SkypeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabConfigHandler {

    /**
     * Shared logger named ERPLogger; both the static report-tree helpers and the instance
     * endpoints write their FINE trace and SEVERE failure entries here.
     */
    protected static Logger logger = Logger.getLogger("ERPLogger");
    
    /**
     * Marked volatile so that a thread reading a non-null value through the unlocked first check
     * in getInstance sees a fully constructed handler.
     */
    private static volatile TabConfigHandler instance = null;

    /**
     * Double-checked lazy creation. The outer null test skips the lock once the handler exists.
     * The inner test, made while holding the class lock, stops two threads that both saw null from
     * each creating their own handler.
     */
    public static TabConfigHandler getInstance() {
        if (instance == null) {
            synchronized (TabConfigHandler.class) {
                if (instance == null) {
                    instance = new TabConfigHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler and at most one exists.
     */
    private TabConfigHandler() {
    }
    
    /**
     * Replies {"result":"SUCCESS"} once the locale bundle for the request has been looked up. If
     * that lookup or the write throws, the error is logged at SEVERE and no body is written.
     */
    public void getUserSession(HttpServletRequest request, HttpServletResponse response) {   	
    	JSONObject resultObject = new JSONObject();
    	try {
        ResourceBundleMgr.getInstance().getBundle(request);
        logger.log(Level.FINE, "TabConfigHandler::getUserSession() Method started");        
        resultObject.put("result", "SUCCESS");  
        JsonResponse.getInstance().sendResponse(response, resultObject.toString());
        }
    	catch(Exception e) {
    		logger.log(Level.SEVERE, "TabConfigHandler::getUserSession() Exception while getting user session : ", e);
    	}
    }
    
    /**
     * Builds the alert badge for the header. It counts up to four conditions: the search engine is
     * enabled but not running, an admin's password is within the expiry threshold, the default
     * password is unchanged, and the security-hardening score is below 100. It replies {"details":
     * {...}} carrying the count, showAlert and the supporting values. Any exception is printed and
     * no body is sent.
     */
    public void notificationList(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try {
    		logger.log(Level.FINE, "TabConfigHandler::notificationList() Method Started");
    		ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
    		
    		boolean showAlert = false;
    		boolean isPasswordExpiryAlert = false;
    		Long count = 0L ;   
    		ESManager esManager = ESManager.getInstance();
    		String esStatus = "RUNNING";
			Long expireDue = 0L;
			int threshold = 0;
			String passwordStatus = null;
			Long lastpasswordupdated = 0L;
			String role = null;
			
			boolean isAdminUser = request.isUserInRole("Admin");
			// Takes the login name from the framework credential when one is bound to the current
			// thread, and otherwise from the servlet container's principal.
			String loginName = AuthUtil.getUserCredential() == null ? request.getUserPrincipal().getName() : AuthUtil.getUserCredential().getLoginName();
			
			if (isAdminUser) {
				role = new String("Admin");
			} else {
				role = new String("Operator");
			}
		   
			LicenseUtil.checkForLicenseRelatedMessage(rb);
			HashMap<String, Object> details= new HashMap<String, Object>();
			// Password expiry data is fetched only for the Admin role. Operators keep 0 for every
			// value, and the expiry check below is gated on the same role, so they never raise
			// that alert.
			if (role.equalsIgnoreCase("Admin")) {
				expireDue =  UserHandler.getPasswordExpiryDue(loginName);
				threshold = UserHandler.getPasswordThreshold();
				lastpasswordupdated = UserHandler.getLastPasswordSet(loginName);
			}
			if (esManager.isESEnabled()) {
				// isESRunning reports failure by throwing. A throw raises one alert and switches
				// esStatus to "NOT RUNNING"; when search is disabled the status stays "RUNNING"
				// and nothing is counted.
				try {
					esManager.isESRunning();
				} catch (Exception ex) {
					 count = count + 1;
					 showAlert = true;
					 esStatus = "NOT RUNNING";
				}
			}
			// Uses <=, so the alert also fires on the threshold day itself. With expireDue 7 and
			// threshold 7 the count goes up, and only then is the password status text looked up.
			if (role.equalsIgnoreCase("Admin") && expireDue <= threshold) {

				count = count + 1;
				showAlert = true;
				isPasswordExpiryAlert = true;
				passwordStatus = UserHandler.getPasswordStatus(loginName);

			}
			
			// An account missing from the default-account list counts as configured. If the lookup
			// throws, isConfigured stays false, so the unchanged-default-password alert is raised.
			boolean isConfigured = false;
            try {
                ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
                JSONArray defaultAccounts = adsobject.getProductDataProviderImpl().getAllDefaultAccounts();
                JSONObject userObject = JSONUtil.getJSONObject(defaultAccounts, "USER_NAME", loginName);
                if (userObject != null) {
					isConfigured = ForcePasswordResetHandler.isDefaultPasswordChanged(userObject);
                } else {
                    isConfigured = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }     
            details.put("esStatus", esStatus);
			details.put("isPasswordExpiryAlert", isPasswordExpiryAlert);
			details.put("passwordStatus", passwordStatus);
			details.put("lastpasswordupdated", lastpasswordupdated);
			details.put("IS_DEFAULTPASSWORD_CHANGED", isConfigured);
    		// optInt yields 0 when SECURE_PERCENTAGE is absent, so a missing score also counts as
    		// an alert in the check below.
    		JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
    		details.put("SECURE_PERCENTAGE",securitySettings.optInt("SECURE_PERCENTAGE"));
    		if (!isConfigured) {
    			count = count + 1;
				showAlert = true;
            }
    		// For example, an admin whose password is due in 5 days with threshold 7, a search
    		// engine that is running, the default password changed and a score of 80 ends with
    		// count 2 and showAlert true.
    		if (securitySettings.optInt("SECURE_PERCENTAGE") < 100 ) {
    			count = count + 1;
				showAlert = true;                     
            }
    		details.put("showAlert", showAlert);
			details.put("count", count);
			
			HashMap<Object, Object> retMap = new HashMap<>();
			retMap.put("details", details);
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(retMap));
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	logger.log(Level.FINE, "TabConfigHandler::notificationList() Method Ended");
    }
    
    /**
     * Answers whether an ADS role holds a named action. It inner-joins ADSRoleVsActions to
     * ADSActions on ACTION_ID and filters on both ROLE_ID and ACTION_NAME; any exception is
     * printed and reported as false.
     */
    public boolean checkDelegation(Long roleId, String actionName) {
    	try {
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
    		sq.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
    		sq.addSelectColumn(Column.getColumn("ADSActions", "*"));

    		Join join = new Join(new Table("ADSRoleVsActions"), new Table("ADSActions"), 
    				new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);

    		sq.addJoin(join);

    		Criteria c = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),roleId,QueryConstants.EQUAL);
    		Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"),actionName,QueryConstants.EQUAL);
    		c= c.and(c1);
    		sq.setCriteria(c);
    		DataObject dObj = CommonUtil.getPersistence().get(sq);
    		// An empty DataObject (size 0) means no mapping row matched, so the role lacks the
    		// action.
    		if(dObj != null && dObj.size("ADSActions") > 0) {
    			return true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }

    /**
     * Main layout endpoint. It gathers login, license, alert and delegation details, filters the
     * delegated tabs into the visible tab list with sub-tabs, picks a default tab, and writes
     * everything as one JSON map. It reads ERP_AUTH_OBJ from the session, so it expects login to
     * have stored that object first.
     */
    public void listTabs(HttpServletRequest request, HttpServletResponse response) {
        try {
        	ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
            logger.log(Level.FINE, "TabConfigHandler::listTabs() Method started");
            HashMap<Object, Object> retMap = new HashMap<>();
            String loginName = AuthUtil.getUserCredential() == null ? request.getUserPrincipal().getName() : AuthUtil.getUserCredential().getLoginName();
            // domainName stays null when no framework credential is bound. In that case the "ERP
            // Authentication" check below is false and the two-factor lookup receives null.
            String domainName = AuthUtil.getUserCredential() == null ? null : AuthUtil.getUserCredential().getDomainName();
            Map<String, Object> licenseProps = LicenseUtil.checkForLicenseRelatedMessage(rb);
            Long expireDue = 0L;
			int threshold = 0;
			String passwordStatus = null;
			Long lastpasswordupdated = 0L;
			String role = null;
			boolean isAdminUser = request.isUserInRole("Admin");
			boolean showAlert = false;
			boolean isPasswordExpiryAlert = false;	
			boolean log360User = false;
			boolean isL3CLicense = LicenseUtil.isLog360CloudLicense();
			String esStatus = "RUNNING";	
			
			if (isAdminUser) {
				role = new String("Admin");
			} else {
				role = new String("Operator");
			}
			
			// Same Admin-only password lookup as in notificationList. It runs before role can be
			// overwritten with "log360" below, so it reflects the container's Admin role alone.
			if (role.equalsIgnoreCase("Admin")) {
				expireDue =  UserHandler.getPasswordExpiryDue(loginName);
				threshold = UserHandler.getPasswordThreshold();
				lastpasswordupdated = UserHandler.getLastPasswordSet(loginName);
			}
			 Long count = 0L ;   
	       	 ESManager esManager = ESManager.getInstance();
	       	// Same running check as in notificationList. This method repeats all four alert checks
	       	// so that loginDetails can carry its own AlertCount.
	       	if (esManager.isESEnabled()) {
				try {
					esManager.isESRunning();
				} catch (Exception ex) {
					 count = count + 1;
					 showAlert = true;
					 esStatus = "NOT RUNNING";
				}
			}
			if (role.equalsIgnoreCase("Admin") && expireDue <= threshold) {

				count = count + 1;
				showAlert = true;
				isPasswordExpiryAlert = true;
				passwordStatus = UserHandler.getPasswordStatus(loginName);

			}
			
			String logoURL = CommonUtil.getSymParameter("LOGO_URL");

			HttpSession session = request.getSession();
			// Two role ids are used from here on. roleId, from getRoleId, drives the admin (1) and
			// log360 comparisons, while adsRoleId, from getADSRoleId, drives every delegation
			// lookup on HDTRoleHandler.
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");   
			Long roleId = authObject.getRoleId();

			Long loginId = UserHandler.getLoginId(loginName);
			Long adsRoleId = authObject.getADSRoleId();

			String adsActionType = "SETTINGS";
			// The SETTINGS-type delegations are reused twice: for isMailDelegated through
			// MAIL_SERVER, and for showChangePassword through the "REPORT_SETTINS" key, which is
			// matched exactly as spelled.
			ArrayList delegatedSettings = HDTRoleHandler.getDelegatedTypes(adsRoleId, adsActionType );
			if( delegatedSettings.contains("MAIL_SERVER") ) {
				retMap.put("isMailDelegated", true);
			}else {
				retMap.put("isMailDelegated", false);
			}
			boolean showChangePassword = false;
			// The change-password link is offered only to accounts of the "ERP Authentication"
			// domain, compared without case, that also hold that settings delegation.
			if ("ERP Authentication".equalsIgnoreCase(domainName) && delegatedSettings.contains("REPORT_SETTINS")) {
				showChangePassword = true;
			}
			String log360Role = "log360";
			// This overwrites role, so a matching user is reported with role "log360" and gets
			// log360User set. That flag later grants canChangePass and canJumpTo and trims the
			// other report sub-tabs.
			if (roleId == UserHandler.getRoleId(log360Role)) {
				role = new String("log360");
				log360User = true;
			}
			
			
			String licenseType = LicenseUtil.getLicenseType();
			Long expiryDays = LicenseUtil.getDaysToExpire();
			
			String errorMsg = (String) licenseProps.get("errorMsg");
			Boolean getQuote = (Boolean) licenseProps.get("getQuoteButton");
			Boolean purchase = (Boolean) licenseProps.get("purchaseButton");

			Boolean showPurchase = false;

			// The purchase button needs both license flags to be Boolean true; a null or false
			// flag hides it. Two overrides follow: a cloud license always hides it, and an
			// "Enterprise" license string hides it and also replaces licenseType with
			// "Enterprise".
			if (getQuote != null && getQuote.equals(true) && purchase != null && purchase.equals(true)) {
				showPurchase = true;
			}
			
			if(isL3CLicense) 
				showPurchase = false;
			
			if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
				showPurchase = false;
				licenseType="Enterprise";
			}

			HashMap<String, Object> loginDetails = new HashMap<String, Object>();
			
			loginDetails.put("loginName", loginName);
			loginDetails.put("licenseType", licenseType);
			loginDetails.put("buildNumber", CommonUtil.getBuildNumber());
			loginDetails.put("passwordStatus", passwordStatus);
			loginDetails.put("roleId", roleId);
			loginDetails.put("expireDue", expireDue);
			loginDetails.put("threshold", threshold);
			loginDetails.put("lastpasswordupdated", lastpasswordupdated);
			loginDetails.put("role", role);
			loginDetails.put("loginId", loginId);
			loginDetails.put("isPasswordExpiryAlert", isPasswordExpiryAlert);
			loginDetails.put("errorMsg", errorMsg);
			loginDetails.put("showPurchase", showPurchase);
			loginDetails.put("logoURL", logoURL);
			loginDetails.put("showChangePassword", showChangePassword);
			loginDetails.put("esStatus", esStatus);
			
			boolean isTwoFactorConfigured = false;
			// The two-factor enrollment lookup is skipped when two-factor is off globally or when
			// the session carries IS_CUSTOM_SSO_AUTHENTICATED. In either case
			// isTwoFactorConfigured reports false.
			if(ADSTwoFactorHandler.isTwoFactorAuthEnabled() && session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED") == null) {
				JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
					isTwoFactorConfigured = true;
				}
			}
			loginDetails.put("isTwoFactorConfigured", isTwoFactorConfigured);

			
			// These keys are only ever set to true. For other users canChangePass and canJumpTo
			// are absent from loginDetails rather than false.
			if (isAdminUser || log360User) {
				loginDetails.put("canChangePass", true);
			}
			
			if (isAdminUser || log360User) {
				loginDetails.put("canJumpTo", true);
			}
			
			JSONObject notificationDetails = new JSONObject();
			notificationDetails.put("licenseType", licenseType);
			notificationDetails.put("isProfLicense", LicenseUtil.isProfessionalLicense());

			// The license type letter chooses at most one of freeVersion ("F"), trialVersion ("T")
			// or expiryDays. expiryDays is sent only for "R", an Admin and at most 20 days left:
			// 15 days is sent, 21 is not. licenseType is an "Enterprise" string at this point when
			// the override above applied, so none of these branches match then.
			if(licenseType.equals("F")){
				notificationDetails.put("freeVersion", true);
			}
			else if (licenseType.equals("T")) {
				notificationDetails.put("trialVersion", true);
			}
			else if (licenseType.equals("R") && isAdminUser  && !(expiryDays > 20) ){
				notificationDetails.put("expiryDays", expiryDays);
			}
			// An "R" license whose background-service flag is unset also shows the service
			// notification, independently of the expiryDays branch above.
			if (licenseType.equals("R") && !(EmpUtil.getInstance().getNTServiceInstalledFlag())) {
				notificationDetails.put("showNotification", true);
				notificationDetails.put("serviceNotInstalled", true);
			}
			// An "Enterprise" license hides license details outright; otherwise visibility follows
			// the LICENSE action of the ADS role.
			if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
				loginDetails.put("showLicenseDetails", false);
			} else {
				loginDetails.put("showLicenseDetails", HDTRoleHandler.isActionNameAvailable("LICENSE", adsRoleId));
			}
			loginDetails.put("showOrgSettingsDetails", HDTRoleHandler.isActionNameAvailable("OFFICE365_SETTINGS", adsRoleId));			
			loginDetails.put("showtwofactor", HDTRoleHandler.isActionNameAvailable("TWO_FACTOR_AUTH", adsRoleId));
			loginDetails.put("notificationDetails", notificationDetails);

			// Reading auth object from session

			AuthObject authObjectads = (AuthObject) session.getAttribute("AUTH_OBJECT");
			HashMap<String, Object> userDetails = new HashMap<String, Object>();

			boolean isDomainUser = false;
			// Looked up by the numeric loginId resolved from the login name above.
			isDomainUser = UserHandler.isDomainUser(loginId);
			
			userDetails.put("IS_DOMAINUSER", isDomainUser ); 
			Boolean isSuperAdmin=false;
			isSuperAdmin= HDTRoleHandler.isSuperAdminRole(adsRoleId);

			// Same default-password test as in notificationList, except that a lookup failure is
			// logged at INFO. isConfigured then stays false and counts as an alert below.
			boolean isConfigured = false;
			try {
				ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
				JSONArray defaultAccounts = adsobject.getProductDataProviderImpl().getAllDefaultAccounts();
				JSONObject userObject = JSONUtil.getJSONObject(defaultAccounts, "USER_NAME", loginName);
				if (userObject != null) {
					isConfigured = ForcePasswordResetHandler.isDefaultPasswordChanged(userObject);
				} else {
					isConfigured = true;
				}
			} catch (Exception e) {
				logger.log(Level.INFO, " ", e);
			}
			userDetails.put("IS_DEFAULTPASSWORD_CHANGED", isConfigured);
			JSONObject securitySettings = SecurityHardeningHandler.getSecuritySettings();
			userDetails.put("SECURE_PERCENTAGE",securitySettings.optInt("SECURE_PERCENTAGE"));
			userDetails.put("isSuperAdmin", isSuperAdmin);
			if (!isConfigured) {
				count = count + 1;
				showAlert = true;                   
            }
			String delgationUser="ERP USER"; 
            boolean admin = false; 
			// IS_ADMIN is true for role id 1, or for the log360 role when the login name is
			// "admin" without regard to case. Every other user gets false.
			if (roleId == 1 || (roleId == UserHandler.getRoleId(log360Role) && loginName.equalsIgnoreCase("admin") )) {
				userDetails.put("IS_ADMIN", true);
				admin=true;
			}else{
				userDetails.put("IS_ADMIN", false);
			}
						
			// This is the last of the four alert checks. It has to run before showAlert and
			// AlertCount are copied into loginDetails below, or the badge would miss this alert.
			if (securitySettings.optInt("SECURE_PERCENTAGE") < 100) {
				count = count + 1;
				showAlert = true;                     
            }
			
			
			retMap.put("userDetails", userDetails);

			HashMap<String, Object> generalDetails = new HashMap<String, Object>();
			generalDetails.put("IS_DEMO", LicenseUtil.isDemo());			
			retMap.put("generalDetails", generalDetails);	

			loginDetails.put("showAlert", showAlert);
			loginDetails.put("AlertCount", count);
			retMap.put("loginDetails", loginDetails);
			
			// The admin settings panel is derived only from the menu ids delegated on the
			// session's auth object.
			ArrayList<Long> delgatedMenus = authObject.getDelgatedMenus();
			retMap.put("adminSettings", HDTRoleHandler.getAdminTabSettings(delgatedMenus));
			
			// Each flag is true when the auth object holds at least one delegated organization,
			// forest or tenant. These flags gate most of the sub-tab choices in the loop below.
			boolean isdelegatedOrganization = authObject.getDelgatedOrganizations().size() > 0;
			boolean isdelegatedForest = authObject.getDelgatedForests().size() > 0;
			boolean isdelegatedTenants = authObject.getDelegatedTenants().size() > 0;
			
			retMap.put("isdelegatedOrganization", isdelegatedOrganization );
			retMap.put("isdelegatedForest", isdelegatedForest);
			retMap.put("isdelegatedTenant", isdelegatedTenants);
			retMap.put("EXCHANGE_SERVER_REPORTS",  checkDelegation(adsRoleId, "EXCHANGE_SERVER_REPORTS"));
			retMap.put("EXCHANGE_ONLINE_REPORTS", checkDelegation(adsRoleId, "EXCHANGE_ONLINE_REPORTS"));
			// adminUser keys off the ADS role id 1 and isAdminUser off the container Admin role;
			// the tab filtering below uses adminUser.
			boolean adminUser = authObject.getADSRoleId() == 1? true : false;
			HashMap<String,HashMap<String,Object>> defaultRouteDetails = new HashMap<String, HashMap<String,Object>>();
			List<Map<String, Object>> availableTabs = HDTRoleHandler.getDelegatedTabs(rb, adsRoleId);
			
			// The home tab is hidden when no home section is both delegated and selected
			   boolean isExchangeSelect = HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_SERVER", authObject.getADSRoleId());
	           boolean isOnlineSelected = HDTRoleHandler.isActionNameAvailable("HOME_EXCHANGE_ONLINE", authObject.getADSRoleId());
	           boolean isSkypeSelected = HDTRoleHandler.isActionNameAvailable("HOME_SKYPE_SERVER", authObject.getADSRoleId());
	           boolean flag = false;
	           // Worked case: an ADS admin whose role grants only HOME_EXCHANGE_ONLINE keeps the
	           // home tab (flag false). A non-admin with the same grant but no delegated tenants
	           // loses it (flag true), even when organizations are delegated.
	           if(((isdelegatedOrganization || adminUser) && isExchangeSelect) || ((isdelegatedTenants || adminUser) && isOnlineSelected) || ((isdelegatedForest || adminUser) && isSkypeSelected)){
	               flag = false;	
	           }else{
	        	   flag = true;
	           }
			
			adsActionType = "SUB_TAB";
			// SUB_TAB delegations decide which report, audit and content-search entries appear
			// inside their parent tabs.
			ArrayList delegatedSubTabs = HDTRoleHandler.getDelegatedTypes(adsRoleId, adsActionType );
			// The session receives the full delegated tab list before any filtering, so
			// AVAILABLE_TABS can include tabs that the loop below drops.
			request.getSession().setAttribute("AVAILABLE_TABS",availableTabs);
			ArrayList<Properties> tabsList = new ArrayList<Properties>();
			JSONArray tabs = new JSONArray();
			// Each delegated tab is copied into tabs unless a rule skips it with continue. tabId
			// comes from the index in the unfiltered list, so ids can have gaps: if index 2 is
			// skipped, the ids run TabId_0, TabId_1, TabId_3.
			for (int i = 0; i < availableTabs.size(); i++) { 
				Map tabRow = availableTabs.get(i);
				JSONObject tabProps = new JSONObject();
				JSONObject tabProperties = new JSONObject();				
				String tabName=(String) tabRow.get("TAB_NAME");
				String tabURL=(String) tabRow.get("TAB_URL");
				if(tabName.equalsIgnoreCase("home")&&flag){
					continue;
				}
				Integer tabPriorityId=(Integer) i;
				if(tabRow.get("TAB_NAME").toString().equals("reports")) {
					// The reports tab needs some delegation or the ADS admin role, and it is
					// dropped when none of its up to three sub-entries qualify.
					if (isdelegatedOrganization || isdelegatedTenants || isdelegatedForest || adminUser) {
						tabProps.put("SHOW_SEARCH", true);
						tabProps.put("SHOW_FAV_REPORTS", true);
						JSONArray subList = new JSONArray();
						JSONObject list = new JSONObject();
						if(delegatedSubTabs.contains("EXCHANGE_SERVER_REPORTS") && (isdelegatedOrganization || adminUser)){
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.home.subtab_heading.exchange_onpremise"));
							list.put("ROUTE", "reports.index");
							list.put("TAB", "exchangeServer");	
							list.put("MODEL_ID", "Mailboxes");
							// For a log360 user the parent tab's URL is switched to the Email
							// Traffic report, and that changed tabURL is what the reports tab
							// carries as TAB_URL.
							if (log360User) {
								tabURL = "#/reports/index/Email%20Traffic?callback=default";
								list.put("MODEL_ID", "Email Traffic");
							}
							subList.put(list);
						}
						if(!(log360User)) {
							if(delegatedSubTabs.contains("EXCHANGE_ONLINE_REPORTS") && (isdelegatedTenants || adminUser)){
								// A fresh JSONObject per entry keeps later puts from changing the
								// entry already appended to subList.
								list = new JSONObject();
								list.put("TAB_DISPLAY_NAME", rb.getString("erp.common.tab_name_office365"));
								list.put("ROUTE", "reports.o365reports");
								list.put("MODEL_ID", "index");
								list.put("TAB", "exchangeOnline");
								subList.put(list);
							}
							if(delegatedSubTabs.contains("SKYPE_SERVER_REPORTS") && (isdelegatedForest || adminUser)){
							    list = new JSONObject();
								list.put("TAB_DISPLAY_NAME", rb.getString("skype.home.subtab_heading.skype_for_business"));
								list.put("ROUTE", "reports.skypereports.index");
								list.put("TAB", "skypeServer");			
								list.put("MODEL_ID", "FirstDelegatedCategory");
								subList.put(list);
							}
						}					
						tabProps.put("LIST", subList);
						if(subList.length() <= 0) {
							continue;
						}
						tabProperties.put("SUB_TABS", tabProps);
					}
					else {
						continue;
					}

				}else if(tabRow.get("TAB_NAME").toString().equals("audit")) {
					// Unlike reports, audit ignores forest delegation, and with a cloud license
					// the search, favourite and alert quick links are switched off.
					if (isdelegatedOrganization || isdelegatedTenants || adminUser) {
						tabProps.put("SHOW_SEARCH", !isL3CLicense);
						tabProps.put("SHOW_FAV_REPORTS", !isL3CLicense);
						tabProps.put("SHOW_ALERT_QUICKLINKS", !isL3CLicense);
						JSONArray subList = new JSONArray();
						JSONObject list = new JSONObject();
						if(delegatedSubTabs.contains("EXCHANGE_SERVER_AUDIT") && (isdelegatedOrganization || adminUser)){
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.home.subtab_heading.exchange_onpremise"));
							list.put("ROUTE", "audit");
							list.put("TAB", "exchangeServer");	
							// With a cloud license the on-premise audit entry opens straight on
							// the MailboxAudit sub-tab.
							if(isL3CLicense)
								list.put("SUBTAB", "MailboxAudit");
							subList.put(list);
						}
						if(!log360User && delegatedSubTabs.contains("EXCHANGE_ONLINE_AUDIT") && (isdelegatedTenants || adminUser)){
							list = new JSONObject();
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.common.tab_name_office365"));
							list.put("ROUTE", "audit.o365audit");
							list.put("TAB", "exchangeOnline");
							list.put("MODEL_ID", "index");
							subList.put(list);
						}
						tabProps.put("LIST", subList);
						if(subList.length() <= 0) {
							continue;
						}
						tabProperties.put("SUB_TABS", tabProps);
					}
					else {
						continue;
					}
					

				}else if(tabRow.get("TAB_NAME").toString().equals("monitoring")) {
					if (isdelegatedOrganization || adminUser) {
						tabProps.put("SHOW_SEARCH", true);
						tabProps.put("SHOW_FAV_REPORTS", true);
						tabProps.put("SHOW_ALERT_QUICKLINKS", true);
						JSONArray subList = new JSONArray();
						JSONObject list = new JSONObject();
						// This repeats the outer condition, so the monitoring list always holds
						// exactly one entry when reached and the empty-list skip below cannot
						// trigger.
						if(isdelegatedOrganization || adminUser){
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.home.subtab_heading.exchange_onpremise"));
							list.put("ROUTE", "monitoring");
							list.put("TAB", "exchangeServer");	
							subList.put(list);
						}
						tabProps.put("LIST", subList);
						if(subList.length() <= 0) {
							continue;
						}
						tabProperties.put("SUB_TABS", tabProps);
					}
					else {
						continue;
					}

				}
				else if(tabRow.get("TAB_NAME").toString().equals("contentsearch")) {
					if (isdelegatedOrganization || isdelegatedTenants || adminUser) {
						tabProps.put("SHOW_SEARCH", true);
						tabProps.put("SHOW_FAV_REPORTS", true);
						tabProps.put("SHOW_ALERT_QUICKLINKS", false);
						JSONArray subList = new JSONArray();
						JSONObject list = new JSONObject();
						// Each content-search entry needs both its SUB_TAB delegation and a
						// matching delegation or the ADS admin role; log360 users never get the
						// second entry.
						if((isdelegatedOrganization || adminUser) && delegatedSubTabs.contains("EXCHANGE_SERVER_CONTENT_SEARCH")){
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.home.subtab_heading.exchange_onpremise"));
							list.put("ROUTE", "contentsearch");
							list.put("TAB", "exchangeServer");						
							subList.put(list);
						}
						if(!log360User && delegatedSubTabs.contains("EXCHANGE_ONLINE_CONTENT_SEARCH") && (isdelegatedTenants || adminUser)){
							list = new JSONObject();
							list.put("TAB_DISPLAY_NAME", rb.getString("erp.common.tab_name_office365"));
							list.put("ROUTE", "contentsearch.o365contentsearch");
							list.put("MODEL_ID", "index");
							list.put("TAB", "exchangeOnline");
							subList.put(list);
						}
						tabProps.put("LIST", subList);
						if(subList.length() <= 0) {
							continue;
						}
						tabProperties.put("SUB_TABS", tabProps);
					}
					else {
						continue;
					}

				}else if(tabRow.get("TAB_NAME").toString().equals("migration")) {
					// Migration is dropped on a 32-bit build. For non-admins it also needs both
					// organizations and tenants delegated: with organizations only,
					// !isdelegatedTenants is true and the tab is skipped.
					if(com.calvodex.ads.fw.util.CommonUtil.getBuildArchitecture().contains("32") || ((!(isdelegatedOrganization) || !(isdelegatedTenants)) && !(adminUser))) {
						continue;
					}
				}
				// Tabs with no special rule reach this point unchanged; the special tabs arrive
				// here with SUB_TABS already attached.
				tabProperties.put("TAB_NAME", tabName);
				tabProperties.put("TAB_URL", tabURL);
				tabProperties.put("TAB_DISPLAY_NAME", tabRow.get("TAB_DISPLAY_NAME"));
				tabProperties.put("tabId", "TabId_"  + tabPriorityId);     
				tabs.put(tabProperties);	
				// When the tab at index 1 of the unfiltered list is emitted, defaultRouteDetails
				// gains a defaultTab entry routed to "home".
				if(i == 1){
        		    HashMap<String, Object> defaultTab = new HashMap<String, Object>();
					defaultTab.put("routeName", "home");
					defaultRouteDetails.put("defaultTab", defaultTab);
	       }
			}
			// tabsList is placed under "tabList" as it stands; the built tab objects go under
			// "tabs" further down.
			retMap.put("tabList", tabsList);
			String[] l3cProfile = {"log360cloudForward"};
			boolean isL3CForwardEnabled = LogForwardHandler.getInstance().isAnyProfileEnabled(l3cProfile);
			// The default landing URL is the first emitted tab's TAB_URL. A cloud license without
			// the cloud forwarding profile enabled lands on its admin page instead, and an empty
			// tab list sends the client to Logout.do.
			if(tabs.length()>0) {
				JSONObject defaultTabs = (JSONObject) tabs.get(0);
				if(!(isL3CForwardEnabled) && isL3CLicense)
				{
					retMap.put("defaultTab","#/admin/log360cloud");
				}
				else {
				retMap.put("defaultTab",defaultTabs.get("TAB_URL"));	
				}	
			}
			else {
				retMap.put("defaultTab","Logout.do");
			}
			retMap.put("tabs", tabs);
			retMap.put("delegatedSettings", delegatedSettings);
			logger.log(Level.FINE, "TabConfigHandler::listTabs() Tabs List : " + tabsList);
		    // The reports, audit and monitoring tabs get fixed default routes, in addition to the
		    // optional defaultTab entry set in the loop.
		    HashMap<String, Object> reportsRoute = new HashMap<String, Object>();
    		reportsRoute.put("routeName", "reports.index");
    		defaultRouteDetails.put("reports", reportsRoute);
        	HashMap<String, Object> audit = new HashMap<String, Object>();
    		audit.put("routeName", "audit.index");
        	defaultRouteDetails.put("audit",audit);	
        	HashMap<String, Object> monitoring = new HashMap<String, Object>();
    		monitoring.put("routeName", "monitoring.index");
    		defaultRouteDetails.put("monitoring",monitoring);
    		retMap.put("defaultRouteDetails", defaultRouteDetails);
    		retMap.put("isDemo", LicenseUtil.isDemo());
      		retMap.put("jumpToEntries",getJumpToEntries(request));
      		// Page-size choices come from getItemsPerPageData, which caches them after the first
      		// call.
      		retMap.put("itemsPerPage", getItemsPerPageData());
            // The response is written before the audit report refresh and the re-initialisation
            // below, so the client has its body even if those later steps throw; such a throw is
            // only logged and printed.
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(retMap));
			AuditCategoryHandler.updateSupportedAUDReports();
			Long userId = AuthUtil.getUserCredential().getUserId();
			HDTAuthObject.reinitHDTAuthObject(userId);
			
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "TabConfigHandler::listTabs() Exception while getting Tab List : ", ex);
            ex.printStackTrace();
        }
    }

	/**
	 * Returns the page-size choices and keeps the RANGE parameter at the smallest one. When the
	 * itemsPerPage cache already exists, its stored list is returned without parsing again.
	 * Otherwise the list is built from the custom property and cached, or the defaults 25, 50, 75,
	 * 100 are cached with RANGE "25".
	 */
	private static List<Integer> getItemsPerPageData() {
		CacheManager cacheManager = CacheManager.getInstance();
		if (cacheManager.getCache("itemsPerPage") != null) {
			return (List<Integer>) cacheManager.getCache("itemsPerPage").get("customPropertiesItemsPerPage");
		}
		try {
			// Order matters: distinct and limit(5) run on the untrimmed text before trimming and
			// parsing. For "100, 25,abc,5000,50" the entries 100, 25, 50 survive ("abc" fails to
			// parse, 5000 is above 2000) and are sorted to [25, 50, 100].
			List<Integer> customPropertiesItemsPerPage = Arrays.stream(CommonUtil.getCustomProp("ERP.PAGINATION_ITEMS_PER_PAGE").split(",")).distinct().limit(5).map(String::trim).filter(limit -> {
				try {
					Integer.parseInt(limit);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}).map(Integer::parseInt).filter(limit -> 0 < limit && limit <= 2000).sorted().collect(Collectors.toList());
			if (!customPropertiesItemsPerPage.isEmpty()) {
				// The smallest accepted value becomes RANGE, "25" in the example above, so the
				// default page size is always one of the offered choices.
				CommonUtil.updateSymParameter("RANGE", customPropertiesItemsPerPage.get(0).toString());
				cacheManager.updateCache("itemsPerPage", new Hashtable<String, List<Integer>>() {{ put("customPropertiesItemsPerPage", customPropertiesItemsPerPage); }});
				return customPropertiesItemsPerPage;
			} else {
				// A property with no usable entry ends up on the same default path as an
				// exception.
				logger.log(Level.SEVERE, "TabConfigHandler::getItemsPerPageData - Custom Properties is not provided. Using the defaults");
			}
		} catch (NumberFormatException numberFormatException) {
			logger.log(Level.SEVERE, "TabConfigHandler::getItemsPerPageData - Provided Custom Properties does not represent a valid integer value. Using the defaults");
			numberFormatException.printStackTrace();
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "TabConfigHandler::getItemsPerPageData - Exception while getting itemsPerPageData");
			exception.printStackTrace();
		}
		// Fallback for an empty result or any exception. It is cached as well, so later calls
		// return it until that cache is replaced.
		List<Integer> itemsPerPage = Arrays.asList(25, 50, 75, 100);
		CommonUtil.updateSymParameter("RANGE", "25");
		cacheManager.updateCache("itemsPerPage", new Hashtable<String, List<Integer>>() {{ put("customPropertiesItemsPerPage", itemsPerPage); }});
		return itemsPerPage;
	}

    /**
     * Replies {"LICENSE_DATA": ...} built from the request's locale bundle; on failure the
     * exception is logged and no body is sent.
     */
    public void getLicenseData(HttpServletRequest request, HttpServletResponse response) {
        try {
        	ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
            logger.log(Level.FINE, "TabConfigHandler::getLicenseData() Method started");            
            HashMap<Object, Object> retMap = new HashMap<>();
            retMap.put("LICENSE_DATA", LicenseUtil.loadLicenseDetails(rb));            
            JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(retMap));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "TabConfigHandler::getLicenseData() Exception while getting licensedata : ", ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Lists the product settings for the jump-to menu in alphabetical key order and reports
     * whether any of them has IS_INTEGRATED "true". If anything throws, the partly filled object
     * is returned, possibly without either key.
     */
    private JSONObject getJumpToEntries(final HttpServletRequest request) {
        JSONObject jumpToEntries = new JSONObject();
        JSONArray productArray = new JSONArray();
		try {
			
			JSONObject integratedProducts = JumpToHandler.getProductSettingsWOP(request);
			logger.log(Level.FINE, "TabConfigHandler::getJumpToEntries() Integrated Products JSONObject is : ", integratedProducts);

			Iterator it = integratedProducts.keys();
			List<String> list = new ArrayList();

			while (it.hasNext()) {
				list.add((String) it.next());
			}

			// Sorting the keys gives productArray a stable order, because JSONObject key iteration
			// order is not defined.
			Collections.sort(list);
			it = list.iterator();
			boolean isAnyProductIntegrated = false;

			while (it.hasNext()) {
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				String isIntegrated = settings.optString("IS_INTEGRATED", "false");
				productArray.put(settings);
				// Every product is added to productArray whether or not it is integrated; only the
				// flag depends on IS_INTEGRATED.
				if (isIntegrated.equals("true") && isAnyProductIntegrated == false) {
					isAnyProductIntegrated = true;
				}

			}
			jumpToEntries.put("isAnyProductIntegrated", isAnyProductIntegrated);
			jumpToEntries.put("productArray", productArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        
        
		 return jumpToEntries;
    }
    
    /**
     * Builds the category menu for one tab. It runs one cached query over categories, their
     * sub-categories and their reports, sorted by each level's PRIORITY, then hands the shared
     * DataObject to getSubCategoriesAndItsReports for each category. On failure the returned
     * object may lack the "reports" key.
     */
    public static JSONObject getReportUICategories(final String tabName,HttpServletRequest request,boolean isQuickLink) {
        logger.log(Level.FINE, "TabConfigHandler::getReportUICategories() Method started for tab name - " + tabName);
        JSONObject reportCategoriesObj = new JSONObject();
        ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        try {
        	HttpSession session = request.getSession();
			ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            /* get menu details from DB */
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
            // A null table name selects every column of each joined table, so the single
            // DataObject holds the rows of all three tables.
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"),Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"),QueryConstants.EQUAL);

            Join join1 = new Join("ReportCategories", "ReportsSubCategory",c,Join.INNER_JOIN);

            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"),Column.getColumn("Reports", "SUB_CATEGORY_ID"),QueryConstants.EQUAL);

            // A left join keeps sub-categories that have no reports; the inner join before it
            // drops categories without any sub-category.
            Join join2 = new Join("ReportsSubCategory", "Reports",c1,Join.LEFT_JOIN);

            sq.addJoin(join1);
            sq.addJoin(join2);

            sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories","PRIORITY"),true));
            sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory","PRIORITY"),true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

            Criteria crit = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"),tabName,QueryConstants.EQUAL,false);
	            // The reports tab also takes categories whose CATEGORY_TYPE is "O365", beside
	            // those matching the tab name.
	            if (tabName.equalsIgnoreCase("reports")) {
	            	crit = crit.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"),"O365",QueryConstants.EQUAL));
	            }
            sq.setCriteria(crit);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);

            JSONArray reportCategories = new JSONArray();
            Iterator<Row> iterator=dataObject.getRows("ReportCategories");
            while (iterator.hasNext())
            {
            	JSONObject reportCategoriesMap = new JSONObject();
            	Row row = iterator.next();
            	Long reportCategoryId=(Long)row.get("REPORT_CATEGORY_ID");
            	// Categories with ids 13 and 11 are left out of the menu.
            	if(reportCategoryId!=13L && reportCategoryId!=11L) {
            		reportCategoriesMap.put("REPORT_CATEGORY_ID", reportCategoryId);
            		reportCategoriesMap.put("NAME", row.get("NAME"));
            		reportCategoriesMap.put("DISPLAY_NAME", rb.getString(row.get("DISPLAY_NAME").toString()));
            		reportCategoriesMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
            		reportCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
            		reportCategoriesMap.put("MENU_STYLE", row.get("MENU_STYLE"));
            		// The untranslated DISPLAY_NAME key is passed on, because the next level
            		// compares it against the custom-reports key.
            		reportCategoriesMap.put("reportsList", getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null, row.get("DISPLAY_NAME").toString(),null));
            		reportCategories.put(reportCategoriesMap);
            	}
            }

            reportCategoriesObj.put("reports", reportCategories);
            
        	logger.log(Level.FINE, "TabConfigHandler::getReportUICategories() Method completed");
        } catch (Exception e) {
            e.printStackTrace();

        }
        return reportCategoriesObj;
    }

    /**
     * Produces one menu entry per sub-category of rootCategoryID, in PRIORITY order. subCatId
     * marks the open sub-category and selectedReport the active report. Sub-categories whose
     * report list comes back empty are left out, so an empty array means nothing to show.
     */
    public static JSONArray getSubCategoriesAndItsReports(HttpServletRequest request,DataObject dataObject, Long rootCategoryID, Long subCatId, String categoryName, Long selectedReport) {

        logger.log(Level.FINE, "TabConfigHandler::getSubCategoriesAndItsReports() Method started for report category ID - " + rootCategoryID);
        JSONArray retVal = new JSONArray();
        ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        try {
            //get the sub category list from db
            Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), rootCategoryID, QueryConstants.EQUAL);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true);
            // The rows are sorted in place on the caller's DataObject, so later readers of that
            // object also see ReportsSubCategory in PRIORITY order.
            dataObject.sortRows("ReportsSubCategory", new SortColumn[]{sortColumn});
            Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c);
            while (iterator.hasNext()) { //loop through sub cat
            	JSONObject reportSubCategoriesMap = new JSONObject();
            	Row row = iterator.next();
            	Long reportSubCategoryId= (Long) row.get("SUB_CATEGORY_ID");
                reportSubCategoriesMap.put("SUB_CATEGORY_ID", reportSubCategoryId);
                reportSubCategoriesMap.put("MENU_ID",reportSubCategoryId);
                reportSubCategoriesMap.put("NAME", rb.getString(row.get("SUB_CATEGORY_NAME").toString()));
                reportSubCategoriesMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
                reportSubCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
                reportSubCategoriesMap.put("HAS_DROP_DOWN", true);
            	if(subCatId != null && subCatId.equals(reportSubCategoryId)){
                	 reportSubCategoriesMap.put("CLASS_NAME", "open");
                }else{
               	 reportSubCategoriesMap.put("CLASS_NAME", "");
                }
            	// Only sub-categories of the custom-reports category are flagged IS_CUSTOMIZABLE;
            	// other entries carry no such key.
            	if(categoryName.equals("erp.reports.title.custom_reports")) {
            		reportSubCategoriesMap.put("IS_CUSTOMIZABLE", true);
            	}
            	Long mbxcontentoldsubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_mailbox_content_reports");
        		Long pfcontentoldsubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_pf_content_reports");
            	JSONArray list;
        		// The two content-report sub-categories are served from their custom counterparts
        		// and treated as custom reports. getSubCatReports then lists reports from the
        		// delegated audit configuration instead of the static Reports rows.
        		if(reportSubCategoryId.equals(mbxcontentoldsubcatId) || reportSubCategoryId.equals(pfcontentoldsubcatId)) {
            		SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));
                	sq.addSelectColumn(Column.getColumn(null, "*"));
                	CommonUtil.getCachedPersistence().get(sq);  	
                	Long customSubcatId=0L;
                	if(reportSubCategoryId.equals(mbxcontentoldsubcatId))
                		customSubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_custom_mailbox_content_reports");
                	if(reportSubCategoryId.equals(pfcontentoldsubcatId))
                		customSubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_custom_public_folder_content_reports");
            		list = getSubCatReports(request, customSubcatId, dataObject, selectedReport,"erp.reports.title.custom_reports");
            	}else {
            		list = getSubCatReports(request, reportSubCategoryId, dataObject, selectedReport,categoryName);
            	}
            	// Empty sub-categories are dropped here, so a category can end up with an empty
            	// reportsList.
            	if(list.length()>0) {
            		reportSubCategoriesMap.put("LIST", list);
                	retVal.put(reportSubCategoriesMap);
            	}
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists one category's reports as rows of at most three entries. Seven reports give
     * [[r1,r2,r3],[r4,r5,r6],[r7]], and no reports gives [[]], because the last row is always
     * appended.
     */
    private static JSONArray getReports(HttpServletRequest request,Long reportCategoryId, DataObject dataObject) {

        logger.log(Level.FINE, "TabConfigHandler::getReports() Method started for report category ID - " + reportCategoryId);
        JSONArray retVal = new JSONArray();
        ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        try {
            Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL);
            int i = 0;
            JSONArray list = new JSONArray();
            Iterator<Row> iterator = dataObject.getRows("Reports", c);
            while (iterator.hasNext()) {
            	// A full row of three is appended and replaced only when another report follows,
            	// which is why the final row is appended after the loop.
            	if(i==3){
                	retVal.put(list);
                	list = new JSONArray();
                	i=0;
                }
                JSONObject reportsMap = new JSONObject();
                Row row = iterator.next();
                Long reportId=(Long) row.get("REPORT_ID");
                reportsMap.put("REPORT_ID", reportId);
                reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
                reportsMap.put("PRIORITY", row.get("PRIORITY"));
                reportsMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
                reportsMap.put("name", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
                reportsMap.put("modelId", reportId);
                // Categories 8 and 9 open under the audit route, 12 under monitoring, and any
                // other category under the reports route.
                if( (Long)row.get("REPORT_CATEGORY_ID") == 8L || (Long)row.get("REPORT_CATEGORY_ID") == 9L)
                	reportsMap.put("routeName", "audit.report");
                else if((Long)row.get("REPORT_CATEGORY_ID") == 12L) 
                	reportsMap.put("routeName", "monitoring.report");
                else 
            		reportsMap.put("routeName", "reports.report");
                reportsMap.put("isCustomizable", false);
                list.put(reportsMap);
                i++;
            }
            retVal.put(list);
        } catch (Exception ex) {
            ex.printStackTrace(); 
        }
        return retVal;
    }

    /**
     * Lists the reports of one sub-category. Custom-report categories first re-query the reports
     * through delegated audit categories and organizations. When no report row matches, the list
     * falls back to the compliance mapping unless IS_ERP_LIMITED_FEATURE is "true". An exception
     * returns whatever was collected so far.
     */
    private static JSONArray getSubCatReports(HttpServletRequest request,Long reportSubCategoryId, DataObject dataObject, Long selectedReport, String categoryName) {

        logger.log(Level.FINE, "TabConfigHandler::getSubCatReports() Method started for report subcategory ID - " + reportSubCategoryId);
        JSONArray retVal = new JSONArray();
        ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        try {
            Criteria c = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), reportSubCategoryId, QueryConstants.EQUAL);
            
    		HttpSession session = request.getSession();
    		ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
    		Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
    		
    		ArrayList delegatedOrgList = authObject.getDelgatedOrganizations(); 
    		
    		// For custom reports the passed DataObject is replaced by this query's result. Only
    		// reports whose audit configuration lies in a delegated category and a delegated
    		// organization remain.
    		if (categoryName.equalsIgnoreCase("erp.reports.title.custom_reports")) {
    			ArrayList delegatedCategory = authObject.getDelgatedCategories();
    			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDCategories"));
    			
    			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
    			
    	        Join join1 = new Join("AUDCategories", "AUDReportConfig", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
    	        Join join2 = new Join("AUDReportConfig", "Reports", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
    	
    	        selectQuery.addJoin(join1);
    	        selectQuery.addJoin(join2);
    	
    	        Criteria cri = new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), reportSubCategoryId, QueryConstants.EQUAL);
    	        cri = cri.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategory.toArray(), QueryConstants.IN));
    	        cri = cri.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), delegatedOrgList.toArray(), QueryConstants.IN));   
    	    	
    	        selectQuery.setCriteria(cri);
    	        dataObject = CommonUtil.getPersistence().get(selectQuery);
    		}

            SortColumn sortColumn = new SortColumn(Column.getColumn("Reports", "PRIORITY"), true);
            // Sorting in place gives the listing below PRIORITY order; when dataObject was not
            // replaced above, the caller's object is reordered as well.
            dataObject.sortRows("Reports", new SortColumn[]{sortColumn});
            Iterator<Row> iterator = dataObject.getRows("Reports", c);
           if(iterator.hasNext()) {        	
            while (iterator.hasNext()) {
                JSONObject reportsMap = new JSONObject();
                Row row = iterator.next();
                Long reportId=(Long) row.get("REPORT_ID");
                reportsMap.put("REPORT_ID", reportId);
                reportsMap.put("MENU_ID",reportId);
                reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
                reportsMap.put("PRIORITY", row.get("PRIORITY"));
                reportsMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
                boolean hasToolTip = false;
                reportsMap.put("NAME", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
                // Titles longer than 30 characters get a shortened SUB_NAME and a tooltip: a
                // 40-character title shows its first 25 characters plus "...", while a
                // 30-character title is left as is.
                if((ScheduledDetails.getString(rb, (String) row.get("TITLE"))).length()>30){
                	reportsMap.put("SUB_NAME", ((ScheduledDetails.getString(rb, (String) row.get("TITLE"))).substring(0,25) + "..."));
                	hasToolTip = true;
                }
                reportsMap.put("HAS_TOOL_TIP", hasToolTip);
                reportsMap.put("MODEL_ID", reportId);
                // Only the report equal to selectedReport is marked active; a null selectedReport
                // marks none.
                if((selectedReport!=null) && (reportId).equals(selectedReport)){
                	 reportsMap.put("CLASS_NAME", "active");
                }else{
               	 reportsMap.put("CLASS_NAME", "");
                }
                if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 8 || ((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 9)
                	reportsMap.put("ROUTE", "audit.report");
                else if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 12)
                	reportsMap.put("ROUTE", "monitoring.report");
                else
                	reportsMap.put("ROUTE", "reports.report");
                reportsMap.put("IS_CUSTOMIZABLE", false);	
                retVal.put(reportsMap);
            }
           }			
           else { 
		   	// The compliance fallback runs only when the sub-category has no direct report rows
		   	// and the limited-feature parameter is not "true".
		   	if(!CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")){
		   		ArrayList<Long> delegatedCategory = authObject.getDelgatedCategories();
		   		ArrayList<Long> delegatedReports = authObject.getDelgatedReports();
		   		
	            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceSubCatReports"));
	            sq.addSelectColumn(Column.getColumn("ComplianceSubCatReports", "*"));
				sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
				sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_NAME"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "IS_ENABLED"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
				sq.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
				sq.addSelectColumn(Column.getColumn("ReportActionMap", "*"));
				sq.addSelectColumn(Column.getColumn("AUDMonitorActionsMap", "*"));
		    	sq.addSelectColumn(Column.getColumn("InputDataComponentMap", "*"));
		    	sq.addSelectColumn(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"));
		    	sq.addSelectColumn(Column.getColumn("ContentKeywords","INPUT_DATA_ID"));
		    	sq.addSelectColumn(Column.getColumn("ContentKeywords","FILTER_NAME"));
		   		  	
	            Criteria c1 = new Criteria(Column.getColumn("ComplianceSubCatReports", "REPORT_CATEGORY_NAME"), Column.getColumn("AUDCategories", "CATEGORY_NAME"), QueryConstants.EQUAL);
	            // Left joins keep every compliance row of the sub-category even when it has no
	            // matching audit category, configuration, action map or keyword rows. Missing
	            // matches simply contribute no child rows.
	            Join join1 = new Join("ComplianceSubCatReports", "AUDCategories", c1, Join.LEFT_JOIN);
	            
	            Criteria c2 = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), Column.getColumn("AUDReportConfig", "CATEGORY_ID"), QueryConstants.EQUAL);
				c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
				c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
				// The enabled, not-deleted and delegated-category conditions sit in the join, not
				// the WHERE clause, so they remove configuration rows without removing the
				// compliance row.
				c2 = c2.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategory.toArray(),QueryConstants.IN));
				Join join2 = new Join("AUDCategories", "AUDReportConfig",c2, Join.LEFT_JOIN);
						
				Criteria c3 = new Criteria(Column.getColumn("ComplianceSubCatReports", "COMPSUBCAT_REPORT_ID"),Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"), QueryConstants.EQUAL);
				Join join3 = new Join("ComplianceSubCatReports", "ReportActionMap",c3, Join.LEFT_JOIN);
							
	    		Criteria c4 = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"), QueryConstants.EQUAL);
	    		Join join4 = new Join("AUDReportConfig", "AUDMonitorActionsMap",c4, Join.LEFT_JOIN);
	    	
    			Criteria c5 = new Criteria(Column.getColumn("AUDReportConfig", "INPUT_ID"),Column.getColumn("InputDataComponentMap", "INPUT_ID"), QueryConstants.EQUAL);
				// Input-data rows of components 9 and 10 (public-folder content) are joined.
				c5 = c5.and(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), Long.valueOf(9L), QueryConstants.EQUAL).or(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), Long.valueOf(10L), QueryConstants.EQUAL)));
				Join join5 = new Join("AUDReportConfig", "InputDataComponentMap", c5, Join.LEFT_JOIN);

    			Criteria c6 = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"),Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), QueryConstants.EQUAL);
    			Join join6 = new Join("InputDataComponentMap", "ContentKeywords", c6, Join.LEFT_JOIN);					
							
				sq.addJoin(join3);
	            sq.addJoin(join1);
	            sq.addJoin(join2);
	    		sq.addJoin(join4);
	    		sq.addJoin(join5);
	    		sq.addJoin(join6);		
	            sq.addSortColumn(new SortColumn(Column.getColumn("ComplianceSubCatReports", "PRIORITY"), true));			
	            		
	            Criteria crit = new Criteria(Column.getColumn("ComplianceSubCatReports", "SUB_CATEGORY_ID"),reportSubCategoryId,QueryConstants.EQUAL);
				sq.setCriteria(crit);
	            
				// One cached query supplies every table that isCorrectReport later filters in
				// memory.
				DataObject complianceDataObj = CommonUtil.getCachedPersistence().get(sq);
	            Iterator<Row> iterator1=complianceDataObj.getRows("ComplianceSubCatReports");
	            while (iterator1.hasNext()) {
	            	Row complianceDatarow = iterator1.next();
	            	
	            	// The CATEGORY_TYPE of each compliance row picks the source. "Reports" looks
	            	// up a static report by title among the delegated reports. "Audit" and
	            	// "Custom" walk the audit configurations of the named category.
	            	if(complianceDatarow.get("CATEGORY_TYPE").equals("Reports")){
	            		Criteria criteria = new Criteria(Column.getColumn("Reports", "TITLE"),complianceDatarow.get("REPORT_CATEGORY_NAME"),QueryConstants.EQUAL);
	            		criteria = criteria.and(new Criteria(Column.getColumn("Reports", "REPORT_ID"),delegatedReports.toArray(),QueryConstants.IN));
	            		Row row = dataObject.getRow("Reports", criteria);
	            		if(row != null)
	            			retVal.put(fillReportRow(row,"Reports", rb));
	            	}else if(complianceDatarow.get("CATEGORY_TYPE").equals("Audit")) {
	            		Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig",new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"),complianceDatarow.get("REPORT_CATEGORY_NAME"),QueryConstants.EQUAL));
	            		while (iterator2.hasNext()) {
	            			 Row audReportConfigRow = iterator2.next();
		            		// An audit configuration is listed only when it is enabled, not
		            		// deleted, belongs to a delegated organization, and either needs no
		            		// action check or passes isCorrectReport's action comparison.
		            		if((Boolean)audReportConfigRow.get("IS_ENABLED") && !((Boolean)audReportConfigRow.get("DELETED")) && (!((Boolean)complianceDatarow.get("IS_ACTION_CHECK_NEEDED")) || isCorrectReport(complianceDataObj, complianceDatarow, audReportConfigRow,"Audit", (Long)audReportConfigRow.get("ORG_ID"))) && delegatedOrgList.contains(audReportConfigRow.get("ORG_ID"))) {
			            		Row row1 = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"),(Long)audReportConfigRow.get("REPORT_ID"),QueryConstants.EQUAL));
			            		if(row1 != null)
			    					retVal.put(fillReportRow(row1, "Audit", rb));
			    				}
	            		}
	    			}else if(complianceDatarow.get("CATEGORY_TYPE").equals("Custom")) {
    					Criteria customCriteria = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"),complianceDatarow.get("REPORT_CATEGORY_NAME"),QueryConstants.EQUAL);
	            		Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig",customCriteria);
	            		while (iterator2.hasNext()) {
	            			Row audReportConfigRow = iterator2.next();
		            		// Custom rows are always checked with isCorrectReport, which matches
		            		// on a content keyword filter, and the configuration must also belong
		            		// to a delegated organization.
		            		if(isCorrectReport(complianceDataObj, complianceDatarow, audReportConfigRow, "Custom",(Long)audReportConfigRow.get("ORG_ID")) && delegatedOrgList.contains(audReportConfigRow.get("ORG_ID"))) {
		            			Row row1 = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"),(Long)audReportConfigRow.get("REPORT_ID"),QueryConstants.EQUAL));
		            			if(row1 != null)
		    						retVal.put(fillReportRow(row1, "Reports", rb));

		            		}
		            	}
	    			} 	
	            }
	            	    	
	        }
	    }		    
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
  
  /**
   * Decides whether an audit configuration matches a compliance row. The row's SUPPORTED_VERSION
   * must be "NOT_APPLICABLE" or shown for the organization. "Audit" then needs the two action sets
   * to be equal, and "Custom" needs a keyword filter whose name matches. Any other reportType, or
   * any exception, gives false.
   */
  public static boolean isCorrectReport(DataObject complianceDataObj,Row complianceDatarow,Row audReportConfigRow,String reportType,Long orgId) {
	  	boolean retVal=false;
		try {
			String displayVersion = (String) complianceDatarow.get("SUPPORTED_VERSION");
        	
        	if(displayVersion.equals("NOT_APPLICABLE") || AuditCategoryHandler.checkCanShowCategory(orgId, displayVersion))
        	{
        	if(reportType.equals("Audit")) {
        		Criteria c1 = new Criteria(Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"),(Long) complianceDatarow.get("COMPSUBCAT_REPORT_ID"),QueryConstants.EQUAL);
				Criteria c2 = new Criteria(Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"),(Long) audReportConfigRow.get("REPORT_CONFIG_ID"),QueryConstants.EQUAL);

				Iterator<Row> iterator1=complianceDataObj.getRows("ReportActionMap",c1);
				Iterator<Row> iterator2=complianceDataObj.getRows("AUDMonitorActionsMap",c2);
				ArrayList<Long> reportActions = new ArrayList<Long>();
				ArrayList<Long> audReportActions = new ArrayList<Long>();
				// The compliance row's expected action ids are collected first, so the monitored
				// actions can then be matched off against them one by one.
				while(iterator1.hasNext()){
					Row row=iterator1.next();
					reportActions.add((Long)row.get("ACTION_ID"));
				}			
				while(iterator2.hasNext()){
					Row row=iterator2.next();
					Long action_id = (Long)row.get("ACTION_ID");
					// Removing by Long value drops one matching occurrence per monitored action,
					// and unmatched monitored actions are kept separately so that extra actions
					// also fail the check.
					if(reportActions.contains(action_id))
						reportActions.remove((Long)action_id);
					else {
						audReportActions.add((Long)action_id);
					}
				}				
				// Both lists must end empty. Expected {1,2} against monitored {2,1} passes, {1,2}
				// against {1} leaves 2 and fails, and {1} against {1,3} leaves 3 unmatched and
				// fails.
				if(reportActions.size() == 0 && audReportActions.size() == 0) {
            		retVal = true;
            	}          			
		    }else if(reportType.equals("Custom")) {
		    	Long componentId = 9L;
				// Public-folder content categories use input component 10 and others use 9,
				// matching the two components joined into the compliance query.
				if(complianceDatarow.get("REPORT_CATEGORY_NAME").toString().contains("public_folder_content")) {
					componentId = 10L;
				}
		    	Long inputDataId = AuditCategoryHandler.getinputdataid((Long)audReportConfigRow.get("INPUT_ID"),componentId );
		    	Criteria c1 = new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"),inputDataId,QueryConstants.EQUAL);
		    	Iterator<Row> iterator1=complianceDataObj.getRows("ContentKeywords",c1);
		            while (iterator1.hasNext()) { //loop through predefined filters
		                Row row=iterator1.next();
                        // The first keyword row whose FILTER_NAME equals the compliance row's
                        // filter name returns true at once.
                        if ((row.get("FILTER_NAME").toString().equals(((String)complianceDatarow.get("FILTER_NAME"))))) {
               			 retVal=true;
               			 return retVal;
                        }
		             }
		     }	
		 }	
		} 
		catch (Exception ex) {
            ex.printStackTrace(); 
		}
        return retVal;
  }
    
  /**
   * Shapes one report entry for the compliance fallback. The route defaults to reports.report;
   * "Audit", compared without case, switches it to audit.report and adds the report's organization
   * id parsed as a long. A failure returns the entry filled so far.
   */
  public static JSONObject fillReportRow(Row row,String tabName, ResourceBundle rb) {
	  JSONObject reportsMap = new JSONObject();
	  try {
		  Long reportId=(Long) row.get("REPORT_ID");
          reportsMap.put("REPORT_ID", reportId);
          reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
          reportsMap.put("PRIORITY", row.get("PRIORITY"));
          reportsMap.put("DESCRIPTION", rb.getString((String) row.get("DESCRIPTION")));
          reportsMap.put("NAME", ScheduledDetails.getString(rb, (String) row.get("TITLE")));
          reportsMap.put("MODEL_ID", reportId);
          reportsMap.put("IS_CUSTOMIZABLE", false);
          reportsMap.put("ROUTE", "reports.report");	         
           	if(tabName.equalsIgnoreCase("Audit")){
           		reportsMap.put("ROUTE", "audit.report");
           		reportsMap.put("OrgId", Long.parseLong(AuditReportConfigView.getOrgId(reportId)));
           	}  	          
 	} catch (Exception e) {
 		e.printStackTrace();
    }
    return reportsMap;
  }
  /**
   * Writes the localized script messages as the raw body; when building them throws, an empty body
   * is sent instead.
   */
  public void getJsMessage(HttpServletRequest request, HttpServletResponse response){
	  String ret = "";
	  try {
		  ret = ResourceBundleMgr.getInstance().getJsMessage2(request);
	  } catch(Exception e) {
		  e.printStackTrace();
	  }
	  JsonResponse.getInstance().sendResponse(response, ret);
  }
    /**
     * The result starts as a failure message so that any exception from the install leaves success
     * false; only a completed install switches it to true with a localized message. A reply is
     * written in both cases.
     */
    public void installService(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.FINE, "TabConfigHandler::installService() Method started");
        JSONObject ret = new JSONObject();
        ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
        try {
            ret.put("success", false);
            ret.put("message", "Failed to install service");

            EmpUtil.getInstance().installAsService();

            ret.put("success", true);
            ret.put("message", rb.getString("erp.common.alertText.InstalledService"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }

    /**
     * Feeds the organization and tenant picker. It lists delegated organizations with their audit
     * and monitoring setup state and picks default organization and tenant, then adds server time
     * zone, setup flags and role flags. An exception stops the filling, but the partly filled
     * object is still sent.
     */
    public void getOrganizationsList(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.FINE, "TabConfigHandler::getOrganizationsList() Method started");
        JSONObject ret = new JSONObject();
        HttpSession session = request.getSession();
        ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
        try {
        	String paramString = request.getParameter("JSONString") ;
        	if(paramString!=null) {
        		JSONObject params = new JSONObject(request.getParameter("JSONString"));
        		// Only role id 1 may ask for REFRESH_DELEGATED_DETAILS. The refresh reloads the
        		// delegated tenants for the current user and pushes them to the dashboard
        		// containers before the lists below are read.
        		if(params.has("REFRESH_DELEGATED_DETAILS") && params.getBoolean("REFRESH_DELEGATED_DETAILS") && authObject.getRoleId() == 1L) {
        			Long userId = AuthUtil.getUserCredential().getUserId();
        			authObject.setDelgatedTenants(userId);
        			JSONArray delegatedOrg = new JSONArray(authObject.getDelegatedTenants());
                    DashboardUtil.updateDashboardContainers("EXCHANGE_ONLINE",delegatedOrg, null);
        		}
        	}
            List orgDetails = OrgSettingsUtil.getDelegatedOrgDetails(loginId);
            String loginName  = AuthUtil.getUserCredential() == null ? request.getUserPrincipal().getName() : AuthUtil.getUserCredential().getLoginName();
            Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
            Boolean defaultOrgSet = false;
             JSONArray retArray = new JSONArray();
			JSONArray auditConfiguredList = new JSONArray();
            JSONArray monitorConfiguredList = new JSONArray();

			// Each organization adds three parallel entries keyed by the same org id: its picker
			// option, its audit-configured state and its monitoring-configured state.
			for (int i = 0; i < orgDetails.size(); i++) {
				JSONObject jo = new JSONObject();
				Map<String, Object> map = (Map<String, Object>) orgDetails.get(i);
				jo.put("name", (map.get("OrgName")).toString());            
				jo.put("value", (map.get("OrgId")).toString());
				jo.put("orgDisplayName", map.get("DisplayName"));
				retArray.put(jo);
				Long orgId = (Long) map.get("OrgId");
				if(orgId.equals(defaultOrgId)){    				
					defaultOrgSet = true;
				}
				JSONObject auditConfigured = new JSONObject();
				auditConfigured.put("orgId", (map.get("OrgId")).toString());            
				auditConfigured.put("configured", EventLogServerDBHandler.isAlreadyConfigured(orgId));
				auditConfiguredList.put(auditConfigured);
                JSONObject monitorConfigured = new JSONObject();
                monitorConfigured.put("orgId", (map.get("OrgId")).toString());            
				monitorConfigured.put("configured", MonitoringManager.isMonitoringConfigured(orgId));
                monitorConfiguredList.put(monitorConfigured);

			}
            
            ret.put("orgList", retArray);
			ret.put("auditConfiguredList", auditConfiguredList);
            ret.put("monitorConfiguredList", monitorConfiguredList);
            ret.put("monitoringEnabledLicense", LicenseUtil.isAuditEnabledLicense());
            // When the stored default organization is not among the delegated ones, the first
            // delegated organization becomes the default. With no organizations the stored id is
            // kept, and it is sent only when not null.
            if(!defaultOrgSet && !orgDetails.isEmpty()){
		    defaultOrgId = (Long)((Map<String, Object>) orgDetails.get(0)).get("OrgId");
		    }
            if(defaultOrgId != null) {
            	ret.put("defaultOrgId", defaultOrgId.toString());
            	ret.put("selectedOrg", defaultOrgId.toString());
            }


		JSONArray tenantDetails = authObject.getDelegatedTenantsDetails(); 
            Long defaultAccountId = Office365Handler.getDefaultAccountId();
            ret.put("tenantList", tenantDetails);
            Boolean defaultTenantSet = false;
            // The stored default tenant is chosen when it is delegated; otherwise the first
            // delegated tenant, and with no tenants the defaultTenant key is left out.
            for (int i = 0; i < tenantDetails.length(); i++) {
       		 	JSONObject jo = (JSONObject) tenantDetails.get(i);
       		 	long accountID = jo.getLong("SERVER_VALUE");
       		 	if(accountID == defaultAccountId){
       		 		ret.put("defaultTenant",defaultAccountId);
       		 		defaultTenantSet = true;
       		 	}
            }
            if(tenantDetails.length() > 0 && !defaultTenantSet){
            	JSONObject jo = (JSONObject) tenantDetails.get(0);
            	ret.put("defaultTenant",jo.getLong("SERVER_VALUE"));
            }
            TimeZone timeZone = TimeZone.getDefault();
            String serverTimeZoneID = null;
            // Uses the short daylight name while daylight saving is in effect, so for example the
            // standard-time abbreviation is sent in winter and the summer one in summer.
            if(timeZone.inDaylightTime(new Date()))
            {
                            serverTimeZoneID = timeZone.getDisplayName(true, TimeZone.SHORT);
            }
            else
            {
                            serverTimeZoneID = timeZone.getDisplayName(false, TimeZone.SHORT);
            }
            ret.put("serverTimeZoneID", serverTimeZoneID);
            // getOffset at the current instant returns milliseconds and already includes any
            // daylight-saving shift.
            ret.put("serverTimeZoneOffset",TimeZone.getDefault().getOffset(System.currentTimeMillis()));

            ret.put("timeDiff", CommonUtil.getLocalTimeZone());
            ret.put("selectedTimeZone", CommonUtil.getSymParameter("TIMEZONE"));

            ret.put("isAuditConfigured", EventLogServerDBHandler.isAnyOneOrgConfigured());		
            ret.put("isExchangeOnlineConfigured", CommonUtil.getCount("O365AccountConfiguration", (Criteria) null)>0);
            ret.put("isSkypeConfigured", SkypeUtil.getForestDetails(null).length()>0);
            ret.put("isExchangeServerConfigured", retArray.length()>0); 
            ret.put("defaultDirectoryPath", System.getProperty("server.dir"));
            ret.put("isSMSConfigured", SMSServerUtil.isSMSConfigured());           
            ret.put("isMailConfigured", MailServerUtil.isMailConfigured());


			Long roleId = authObject.getRoleId();

			String log360Role = "log360";
			String delgationUser = "ERP USER"; 

            // Role flags: id 1 is admin; the log360 role is admin only for the login "admin"; the
            // "ERP USER" role sets isErpUser; any other role gets both admin and log360 flags
            // false.
            if(roleId ==  1){
            	ret.put("isAdminUser", true);
            } else if( roleId == UserHandler.getRoleId(log360Role) && loginName.equalsIgnoreCase("admin")){
				ret.put("isLog360User" , true);
				ret.put("isAdminUser", true);
			}else if (roleId == UserHandler.getRoleId(log360Role)){
            	ret.put("isLog360User" , true);
            	ret.put("isAdminUser", false);
            }else if (roleId == UserHandler.getRoleId(delgationUser)){
            	ret.put("isErpUser" , true);
            	ret.put("isAdminUser", false);
            }else{
            	ret.put("isAdminUser", false);
            	ret.put("isLog360User", false);
            }
            if(LicenseUtil.isLog360CloudLicense()) {
            	ret.put("isLog360CloudUser" , true);
            }
            		 
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Reached also after an exception, so the client always receives a body, possibly missing
        // later keys.
        logger.log(Level.FINE, "TabConfigHandler::getOrganizationsList() Method completed, List of organizations - " + ret);
        JsonResponse.getInstance().sendResponse(response, ret.toString());
    }
}
