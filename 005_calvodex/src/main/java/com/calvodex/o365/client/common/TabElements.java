/*
 * Supplies the main UI shell with its navigation and per-user settings. It returns tab and
 * left-hand menu models for the current user, a combined personal-settings object, all i18n
 * strings, and a service-install trigger. The user comes from the current authentication
 * credential, and getPersonalSettings also reads the delegation object stored in the session under
 * HDT_AUTH_OBJECT to decide which actions the user may see. Every handler writes JSON as the
 * response text, and on failure most write nothing.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.WrapperUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.NotificationCenter;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class TabElements extends DispatchAction {

	/**
	 * Each of the tab and menu handlers takes the user id from the current credential and passes
	 * it to TabHandler, so the result is always scoped to the logged-in user.
	 */
	public ActionForward getMainTabs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONArray tabList = TabHandler.getMainTabs(userId);
			CommonUtil.setResponseText(response, tabList.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getReportLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getReportLHS(userId);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * The admin and delegation menus share TabHandler.getLHS and differ only in the section name
	 * passed.
	 */
	public ActionForward getAdminLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getLHS(userId, "ADMIN");
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getTasksLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getTasksLHS(userId);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getAuditLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {			
			// Without a PARAMS request parameter, null is passed to TabHandler, so the handler
			// must accept a missing filter.
			JSONObject params = null;
			if (request.getParameter("PARAMS") != null) {
				params = new JSONObject(request.getParameter("PARAMS"));
			}
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getAuditLHS(userId, params);
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward getDelegationLHS(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject dataModel = TabHandler.getLHS(userId, "DELEGATION");
			CommonUtil.setResponseText(response, dataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Combines identity, tabs, personalization, roles, notifications, mail status, delegation
	 * flags and rating-prompt state into one object for the client.
	 */
	public ActionForward getPersonalSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			
			HttpSession session=request.getSession();			
			// The delegation object is read from the session, and the flags below depend on it.
			HDTAuthObject authObject=(HDTAuthObject)session.getAttribute("HDT_AUTH_OBJECT");
			Credential cred = AuthUtil.getUserCredential();
			Long userId = cred.getUserId();
			JSONObject personalSettings = new JSONObject();
			personalSettings.put("USER_ID", userId);
			personalSettings.put("USER_NAME", cred.getLoginName());
			personalSettings.put("DOMAIN_NAME", cred.getDomainName());
			personalSettings.put("MAIN_TABS", TabHandler.getMainTabs(userId));
			personalSettings.put("IS_INTEGRATED_PRODUCT", ProductHandler.isIntegratedProduct);
			personalSettings.put("IS_NATIVE_PRODUCT", !ProductHandler.isIntegratedProduct);
			personalSettings.put("PERSONALIZE", PersonalizeHandler.getPersonalizeSettings(userId));
			JSONArray roles = RoleHandler.getUserRoles(userId);
			personalSettings.put("ROLE", roles);
			personalSettings.put("NOTIFICATIONS", NotificationCenter.getNotifications(userId));			
			personalSettings.put("IS_MAIL_CONFIGURED",MailHandler.isMailConfigured());	
			JSONObject delegationFlags = new JSONObject();
			// A user with at least one super-admin account gets every flag true, except
			// CAN_CHANGE_PASSWORD, which still depends on RoleHandler for the user's domain.
			if(authObject.superAdminAccounts.size()>0){		
				delegationFlags.put("CAN_CHANGE_PASSWORD", RoleHandler.canChangePassword(cred.getDomainName()));
				delegationFlags.put("SHOW_SCHEDULE_REPORTS", true);
				delegationFlags.put("SHOW_PERSONALIZE_SETTINGS",true);
				delegationFlags.put("SHOW_ACCOUNT_SETTINGS",true);
				delegationFlags.put("CONFIGURE_MAIL",true);
				delegationFlags.put("EXPORT_REPORTS",true);
				delegationFlags.put("EMBED_DASHBOARD",true);
				delegationFlags.put("GRAPH_EXPORT",true);
				delegationFlags.put("AUDIT_CONFIGURATION",true);
				delegationFlags.put("ALERT_CONFIGURATION",true);
				delegationFlags.put("LICENSE_DETAILS",true);
			}
			else{
				// Other users get each flag from membership of a menu name in lhsMenus. Several
				// names differ from the flag: REPORT_PROFILES drives AUDIT_CONFIGURATION,
				// ALERT_PROFILES drives ALERT_CONFIGURATION, OFFICE365_SETTINGS drives
				// SHOW_ACCOUNT_SETTINGS and MAIL_SERVER drives CONFIGURE_MAIL.
				HashSet settings = authObject.lhsMenus;
				// Password change needs both the role check and the PERSONALIZE menu. For example,
				// a user whose role allows it but who lacks PERSONALIZE gets false.
				delegationFlags.put("CAN_CHANGE_PASSWORD", RoleHandler.canChangePassword(cred.getDomainName()) && settings.contains("PERSONALIZE"));				
				delegationFlags.put("SHOW_SCHEDULE_REPORTS", settings.contains("SCHEDULE_REPORTS"));
				delegationFlags.put("SHOW_PERSONALIZE_SETTINGS",settings.contains("PERSONALIZE"));
				delegationFlags.put("SHOW_ACCOUNT_SETTINGS",settings.contains("OFFICE365_SETTINGS"));
				delegationFlags.put("CONFIGURE_MAIL",settings.contains("MAIL_SERVER"));
				delegationFlags.put("EXPORT_REPORTS",settings.contains("EXPORT_REPORTS"));
				delegationFlags.put("EMBED_DASHBOARD",settings.contains("EMBED_DASHBOARD"));				
				delegationFlags.put("GRAPH_EXPORT",settings.contains("GRAPH_EXPORT"));
				delegationFlags.put("AUDIT_CONFIGURATION",settings.contains("REPORT_PROFILES"));
				delegationFlags.put("ALERT_CONFIGURATION",settings.contains("ALERT_PROFILES"));
				delegationFlags.put("LICENSE_DETAILS",settings.contains("LICENSE_DETAILS"));
			}
			personalSettings.put("DELEGATED_ACTIONS", delegationFlags);
			boolean isRated = SupportAction.isRated();
			personalSettings.put("IS_RATED",isRated );
			// The usage check, which queries schedulers and report counts, runs only when the
			// product is not yet rated. Otherwise GET_PRODUCT_RATING is false.
			personalSettings.put("GET_PRODUCT_RATING",((!isRated)?SupportAction.isProductUsedEfficiently():false));		
			CommonUtil.setResponseText(response, personalSettings.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	/**
	 * Flattens every key the bundle reports into one JSON object of key to translated string. A
	 * repeated key keeps the last value put.
	 */
	public ActionForward getI18NKeys(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject i18nDataModel = new JSONObject();
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			Enumeration keys = rb.getKeys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				i18nDataModel.put(key, rb.getString(key));
			}
			CommonUtil.setResponseText(response, i18nDataModel.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	public ActionForward installAsService(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			WrapperUtil.installAsService();
			status.put("sSTATUS", "o365.header.tab_component.notification.service_install_success");
		} catch (Exception e) {
			// On failure the raw exception message goes under eSTATUS in place of an i18n key. If
			// that message is null, org.json leaves the key out.
			status.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, status.toString());
		return mapping.findForward(null);
	}

}
