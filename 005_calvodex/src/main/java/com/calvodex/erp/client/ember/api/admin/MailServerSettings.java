/*
 * Backs the mail server settings page: it loads saved settings for display, saves or test-sends
 * new ones, reports whether any settings exist, and stores the alert mail recipient. Settings pass
 * between this class and MailServerUtil as a map, and JSON is used only at the request and
 * response edges. The saved password never goes to the client: the read path returns a fixed mask,
 * and the write path reuses the stored password when the client says it was not changed. Unlike
 * the other two methods, the get and set methods log failures and rethrow a generic Exception to
 * their caller.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailServerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MailServerSettings {

	/**
	 * Volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile MailServerSettings instance = null;
	private static Logger logger = Logger.getLogger("ERPLogger");

	private MailServerSettings() {

	}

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

	public void getMailServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This creates a session if none exists; the returned session is not used.
		request.getSession();
		JSONObject map = new JSONObject();
		try {
			Map<String, Object> settings = MailServerUtil.getMailServerSettings();
			// Null means nothing is configured yet, so the reply holds only mailPort "25" as a
			// starting value for the form.
			if (settings != null) {
				map.put("mailServer", settings.get("mailServer"));
				map.put("mailPort", settings.get("mailPort"));

				// Unboxing throws a NullPointerException if the flag is missing, which is logged
				// and rethrown as a generic Exception.
				boolean isAuthReq = (Boolean) settings.get("isAuthenticationRequired");
				map.put("isAuthenticationRequired", isAuthReq);

				if (isAuthReq == true) {
					map.put("userName", settings.get("userName"));
					// A fixed mask replaces the real password, so the form never holds it;
					// setMailServerSettings relies on isPwdChanged so this mask is not saved.
					map.put("password", "**********");
				} else {
					map.put("userName", "");
					map.put("password", "");
				}

				map.put("fromAddress", settings.get("fromAddress"));
				map.put("toAddress", settings.get("toAddress"));
				// The value is read from CONNECTION_SECURITY_ID but sent as conSecurity, the same
				// key the set method reads back.
				map.put("conSecurity", settings.get("CONNECTION_SECURITY_ID"));
				map.put("isLicenseExpNotifReq", settings.get("isLicenseExpiry"));
			} else
				map.put("mailPort", "25");
			JsonResponse.getInstance().sendResponse(response, map.toString());
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.WARNING, "Exception while loading Mail Server Settings page", e);
			throw new Exception ("Exception while loading Mail Server Settings page");
		}
	}

	public void setMailServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject retVal = new JSONObject();
		try {
			ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
			request.getSession();
			Map<String, Object> mailServerInput = new HashMap<String, Object>();
			String errorMessage = null;

			mailServerInput.put("mailServer", reqParams.getString("mailServer"));
			// The port arrives as text, so "587" becomes 587L; a non-numeric value throws and the
			// caller gets the generic Exception.
			mailServerInput.put("mailPort", Long.parseLong(reqParams.getString("mailPort")));
			boolean isAuthenticationRequired = Boolean
					.parseBoolean(reqParams.getString("isAuthenticationRequired"));
			mailServerInput.put("isAuthenticationRequired", isAuthenticationRequired);

			String userName = "";
			String password = "";

			// With authentication off, the user name and password stay empty whatever the client
			// sent.
			if (isAuthenticationRequired == true) {
				userName = reqParams.getString("userName");
				password = reqParams.getString("password");
			}

			mailServerInput.put("userName", userName);

			boolean isPwdChanged = Boolean.parseBoolean(reqParams.getString("isPwdChanged"));
			// When the password is unchanged, the client only holds the mask, so the stored
			// password is used instead, or "" if none is stored.
			if (isAuthenticationRequired == true && isPwdChanged == false) {
				Map<String, Object> storedSettings = MailServerUtil.getMailServerSettings();
				password = (storedSettings != null && storedSettings.get("password") != null)
						? (String) storedSettings.get("password") : "";
			}

			mailServerInput.put("password", password);
			mailServerInput.put("fromAddress", reqParams.getString("fromAddress"));
			mailServerInput.put("toAddress", reqParams.getString("toAddress"));
			mailServerInput.put("ConnectionSecurityId", reqParams.getString("conSecurity"));
			mailServerInput.put("isLicenseExpiry", reqParams.getString("isLicenseExpNotifReq"));

			// "save" wins over "testMail" when both are present; with neither, nothing is called
			// and "{}" is sent.
			if (reqParams.has("save")) {
				errorMessage = MailServerUtil.setMailServerSettings(RB, mailServerInput);
				if (errorMessage == null)
					retVal.put("sSTATUS", RB
							.getString("erp.admin.mailServer.status_msg_successfully_updated_the_mail_server_settings"));
				else
					retVal.put("eSTATUS", errorMessage);
			} else if (reqParams.has("testMail")) {
				// The test mail uses the form's values, including any reused stored password,
				// without saving them.
				errorMessage = MailServerUtil.sendTestMail(RB, null, mailServerInput);
				if (errorMessage == null)
					retVal.put("sSTATUS", RB.getString("erp.admin.mailServer.status_msg_mail_sent_successfully"));
				else
					retVal.put("eSTATUS", errorMessage);
			}

		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while Changing Mail Server Settingss ", e);
			throw new Exception ("Exception while Changing Mail Server Settings");
		}
		// The send is outside the try, so it runs only on success; on failure the exception
		// propagates and this method writes nothing.
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	/*
	 * Function to check whether mail server settings configured or not.
	 */

	public void isMailServerConfigured(HttpServletRequest request, HttpServletResponse response) {
		// The reply is true only when the util returns a non-null settings map.
		Boolean flag = false;
		try {
			if(MailServerUtil.getMailServerSettings() != null){
				flag = true;
			}
			JsonResponse.getInstance().sendResponse(response, flag.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * To update the ALERT_MAIL_ID for Threshold Breach.
	 */
	
	public void updateAlertMailId(HttpServletRequest request, HttpServletResponse response) {
		Boolean status = true;
		try {
			//updating the To Address as default Alert mailId
			logger.log(Level.INFO, Thread.currentThread() + "  Inside updateAlertMailId::Setting mail id:"+request.getParameter("toAddress"));
			// The address comes from a plain "toAddress" request parameter, not from queryParams,
			// and the reply is the bare text "true" or "false".
			CommonUtil.updateSymParameter("ALERT_MAIL_ID",request.getParameter("toAddress"));
		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		JsonResponse.getInstance().sendResponse(response, status.toString());
		logger.log(Level.INFO, Thread.currentThread() + " Leaving updateAlertMailId..");
	}
}
