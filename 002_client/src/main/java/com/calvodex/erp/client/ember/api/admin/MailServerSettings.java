/*
 * Serves the admin endpoints for the mail server, notification settings and alert mail address.
 * Each public method reads request parameters, calls MailServerUtil, AlertMailer or CommonUtil,
 * and writes its result through the shared JsonResponse singleton. One lazily created instance
 * lives in a volatile field behind double-checked locking, and the class keeps no per-request
 * state. Reads send stored settings as JSON with the password replaced by a mask. Writes parse a
 * JSON string from the queryParams parameter, and the two methods that change notification or
 * alert settings pass an activity JSON object to HDTAuditHandler.updateHDDAudit before responding.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.o365.server.alert.AlertMailer;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MailServerSettings {
	/**
	 * Being volatile means a thread that sees a non-null value in the unlocked first check of
	 * getInstance also sees a fully constructed object.
	 */
	private volatile static MailServerSettings instance = null;

	private static Logger logger = Logger.getLogger("ERPLogger");

	private MailServerSettings() {

	}

	/**
	 * The first check skips the lock once the instance exists. The second check, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static MailServerSettings getInstance() {
		if (instance == null) {
			synchronized (MailServerSettings.class) {
				if (instance == null) {
					instance = new MailServerSettings();
				}
			}
		}
		return instance;
	}

	/**
	 * Actions performed during this method execution:
	 * loading the contents of mailServerSettings page..
	 * 
	 * @param request
	 * @param response
	 */
	public void getMailServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		JSONObject map = new JSONObject();
		try {
			Map<String, Object> settings = MailServerUtil.getMailServerSettings();
			boolean gdprneeded = UserHandler.isGDPREnbaled();
			map.put("gdprneeded", gdprneeded);
			// With no stored settings, only gdprneeded and a default mailPort of "25" are sent, so
			// the page starts as an empty form with that port.
			if (settings != null) {
				map.put("mailServer", settings.get("mailServer"));
				map.put("mailPort", settings.get("mailPort"));
				// The cast unboxes directly, so a map without an isAuthenticationRequired entry
				// throws NullPointerException here, and the catch turns it into the generic
				// exception.
				boolean isAuthReq = (Boolean) settings.get("isAuthenticationRequired");
				map.put("isAuthenticationRequired", isAuthReq);
				if (isAuthReq) {
					map.put("userName", settings.get("userName"));
					// The stored password is never sent to the client; a fixed mask is sent
					// instead. setMailServerSettings relies on the isPwdChanged flag to tell
					// whether the client sent back this mask or a newly typed password.
					map.put("password", "**********");
				} else {
					map.put("userName", "");
					map.put("password", "");
				}
				map.put("fromAddress", settings.get("fromAddress"));
				map.put("toAddress", settings.get("toAddress"));
				// The stored key CONNECTION_SECURITY_ID goes out as conSecurity, which is the name
				// setMailServerSettings reads back.
				map.put("conSecurity", settings.get("CONNECTION_SECURITY_ID"));
			} else {
				map.put("mailPort", "25");
			}
			JsonResponse.getInstance().sendResponse(response, map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "Exception while loading Mail Server Settings page", e);
			throw new Exception("Exception while loading Mail Server Settings page");
		}
	}

	public void getNotificationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		JSONObject map = new JSONObject();

		try {
			JSONObject notificationSettings = MailServerUtil.getNotificationSettings();

			map.put("NOTIFICATION_SETTINGS", notificationSettings);
			map.put("IS_GDPR_ENANLED", UserHandler.isGDPREnbaled());

			JsonResponse.getInstance().sendResponse(response, map.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception while loading Notification Settings page", ex);
			throw new Exception("Exception while loading Notification Settings page");
		}
	}

	public void refreshMailServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try{

			// The success status is sent only if updateSession returns without throwing.
			AlertMailer.updateSession();
			JSONObject retVal = new JSONObject();
			retVal.put("status", "success");
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}

		catch(Exception ex){
			// Failures are logged and rethrown, like the other settings calls.
			logger.log(Level.WARNING,ex.getMessage());
			throw new Exception("Exception while refreshing Mail Server Settings");
		}
	}

	public void setNotificationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject retVal = new JSONObject();
		JSONObject action = new JSONObject();
		// The bundle is fetched outside the try, so a failure here propagates directly to the
		// caller.
		ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_SERVER_SETTINGS);
			action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
			action.put("MESSAGE",RB.getString("erp.delegation.activity.server_settings"));
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			HttpSession session = request.getSession();
			// With no mail server configured, no update is made. The reply carries a localized
			// eSTATUS message, and the activity is marked Failure but is still audited.
			if(MailServerUtil.isMailConfigured()){
				retVal = MailServerUtil.updateNotificationSettings(RB,reqParams);
				action.put("STATUS", RB.getString("erp.audit.Success"));
			}else{
				retVal.put("eSTATUS",RB.getString("erp.admin.mailServer.Configure_MailServer_settings"));
				action.put("STATUS", RB.getString("erp.audit.Failure"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			action.put("STATUS", ex.getMessage());
			logger.log(Level.WARNING, "Exception while Changing Notification Settingss ",ex);
			throw new Exception("Exception while Changing Notification Settings");
		}
		com.calvodex.erp.server.delegation.HDTAuditHandler.updateHDDAudit(action, false);
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}

	/**
	 * Actions performed during this method execution:
	 * saving/testing the contents of mailServerSettings page..
	 * 
	 * @param request
	 * @param response
	 */
	public void setMailServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject retVal = new JSONObject();
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);

			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			HttpSession session = request.getSession();

			Map<String, Object> mailServerInput = new HashMap<String, Object>();
			mailServerInput.put("mailServer", reqParams.optString("mailServer", null));
			// For example, "587" becomes 587L. A missing or non-numeric mailPort throws
			// NumberFormatException, which ends in the generic exception.
			mailServerInput.put("mailPort", Long.parseLong(reqParams.optString("mailPort", null)));

			// parseBoolean is true only for "true" in any letter case; a missing or different
			// value gives false.
			boolean isAuthenticationRequired = Boolean.parseBoolean(
					reqParams.optString("isAuthenticationRequired", null));
			mailServerInput.put("isAuthenticationRequired", isAuthenticationRequired);

			String userName = "";
			String password = "";
			// Credentials are read only when authentication is required. Otherwise empty strings
			// are stored.
			if (isAuthenticationRequired) {
				userName = reqParams.optString("userName", null);
				password = reqParams.optString("password", null);
			}
			mailServerInput.put("userName", userName);

			boolean isPwdChanged = Boolean.parseBoolean(reqParams.optString("isPwdChanged", null));
			// An unchanged password field holds the mask, so the stored password is reloaded and
			// kept. If no password is stored, null is used.
			if (isAuthenticationRequired && !isPwdChanged) {
				password = null;
				Map<String, Object> storedSettings = MailServerUtil.getMailServerSettings();
				if (storedSettings != null && storedSettings.get("password") != null) {
					password = storedSettings.get("password").toString();
				}
			}

			mailServerInput.put("password", password);
			mailServerInput.put("fromAddress", reqParams.optString("fromAddress", null));
			mailServerInput.put("toAddress", reqParams.optString("toAddress", null));
			mailServerInput.put("ConnectionSecurityId", reqParams.optString("conSecurity", null));
			mailServerInput.put("isLicenseExpiry", reqParams.optString("isLicenseExpNotifReq", null));
			mailServerInput.put("ENABLE_INSTA_NOTIFICATION", reqParams.optString("ENABLE_INSTA_NOTIFICATION", null));
			// This value must parse as a JSON object; if it does not, the request fails through
			// the catch.
			mailServerInput.put("INSTA_NOTIFICATION_TYPES_STATUS", new JSONObject(reqParams.optString("INSTA_NOTIFICATION_TYPES_STATUS", null)));

			// save is checked before testMail, so a request carrying both keys only saves. With
			// neither key present, retVal stays empty and {} is sent.
			if (reqParams.has("save")) {
				String errorMessage = MailServerUtil.setMailServerSettings(RB, mailServerInput);
				// In both branches, a null result from MailServerUtil means success; any other
				// string is sent as eSTATUS.
				if (errorMessage == null) {
					retVal.put("sSTATUS",
							RB.getString("erp.admin.mailServer.status_msg_successfully_updated_the_mail_server_settings"));
				} else {
					retVal.put("eSTATUS", errorMessage);
				}
			} else if (reqParams.has("testMail")) {
				String errorMessage = MailServerUtil.sendMail(null);
				if (errorMessage == null) {
					retVal.put("sSTATUS", RB.getString("erp.admin.mailServer.status_msg_mail_sent_successfully"));
				} else {
					retVal.put("eSTATUS", errorMessage);
				}
			}

			// The submitted password is returned under oldPwd only when authentication is required
			// and the client marked the password as changed.
			if (retVal != null && isAuthenticationRequired) {
				if (isPwdChanged) {
					retVal.put("oldPwd", password);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while Changing Mail Server Settingss ", e);
			throw new Exception("Exception while Changing Mail Server Settings");
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}

	/**
	 * Actions performed during this method execution:
	 * checking whether mail server is configured
	 * 
	 * @param request
	 * @param response
	 */
	public void isMailServerConfigured(HttpServletRequest request, HttpServletResponse response) {
		// The response is the plain text true or false, not a JSON object. A lookup failure is
		// answered with an internal server error status.
		Boolean flag = false;
		try {
			Map<String, Object> mailServerSettings = MailServerUtil.getMailServerSettings();
			if (mailServerSettings != null) {
				flag = true;
			}
			// The value is true whenever a settings map exists, whatever it contains.
			JsonResponse.getInstance().sendResponse(response, flag.toString());
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}

	/**
	 * Actions performed during this method execution:
	 * Update the alert mail settings..
	 * 
	 * @param request
	 * @param response
	 */
	public void updateAlertMailId(HttpServletRequest request, HttpServletResponse response) {
		Boolean status = true;
		JSONObject activity = new JSONObject();
		try {
			// This uses the no-argument getBundle, unlike the other methods, which pass the
			// request.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_ALERT);
			activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.MODIFIED);
			activity.put("MESSAGE", rb.getString("erp.delegation.activity_type.alert_me_config"));
			activity.put("STATUS", rb.getString("erp.delegation.hdt_audit.success"));
			logger.log(Level.INFO,Thread.currentThread()+"  Inside updateAlertMailId::Setting mail id:"+request.getParameter("toAddress"));
			// The toAddress parameter is stored as the ALERT_MAIL_ID parameter exactly as
			// received.
			CommonUtil.updateSymParameter("ALERT_MAIL_ID", request.getParameter("toAddress"));
		} catch (Exception e) {
			// This catch does not rethrow, so the audit entry and the false status are still sent.
			status = false;
			e.printStackTrace();
			try {
				activity.put("STATUS", "Failed");
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		HDTAuditHandler.updateHDDAudit(activity, false);
		JsonResponse.getInstance().sendResponse(response, status.toString());
		logger.log(Level.INFO,Thread.currentThread()+" Leaving updateAlertMailId..");
	}

}
