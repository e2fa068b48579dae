/*
 * Edits, tests and loads the outgoing mail server settings in one Struts action. A "save" request
 * parameter persists the posted values and a "testMail" parameter sends a test mail with them. A
 * request with neither loads the stored settings into the form. Stored passwords never reach the
 * page; the session attribute "oldPwd" holds the real one while the form shows a mask.
 */
package com.calvodex.erp.client.admin;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.MailServerUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

public class MailServerAction extends DispatchAction {
	
	/**
	 * Overrides execute, so the method-name dispatch of DispatchAction is bypassed and the request
	 * parameters choose the path.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
			DynaActionForm bean = (DynaActionForm) form;
			HttpSession session = request.getSession();
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			try{
				String statusMessage = null;
				// The input map uses the key "ConnectionSecurityId", which differs from the form
				// field name CONNECTION_SECURITY_ID.
				Map<String, Object> mailServerInput = new HashMap<String, Object>();
				Object mailServer = bean.get("mailServer");
				Object mailPort = bean.get("mailPort");
				Object connectionSecurityId = bean.get("CONNECTION_SECURITY_ID");
				mailServerInput.put("mailServer", mailServer);
				mailServerInput.put("mailPort", mailPort);
				mailServerInput.put("ConnectionSecurityId", connectionSecurityId);
				// The form bean starts both flags false (struts-config.xml), so a request that posts neither unboxes false.
				boolean isAuthenticationRequired = (Boolean) bean.get("isAuthenticationRequired");
				mailServerInput.put("isAuthenticationRequired", isAuthenticationRequired);
				Object userName = bean.get("userName");
				mailServerInput.put("userName", userName);
				
				String password = (String) bean.get("password");
				boolean isPwdChanged = (Boolean) bean.get("isPwdChanged");
				// The form shows a masked placeholder; keep the stored password unless it was edited
				if(!isPwdChanged){
					// When the session has no "oldPwd", the password sent on becomes null.
					password = (String) session.getAttribute("oldPwd");
				}
				mailServerInput.put("password", password);
				Object mailFrom = bean.get("fromAddress");
				mailServerInput.put("fromAddress", mailFrom);
				Object mailTo = bean.get("toAddress");
				mailServerInput.put("toAddress", mailTo);
				// "save" is checked first, so it wins when both buttons' parameters are present.
				if(request.getParameter("save") != null){
					// A null return means success; any other return is the message to show.
					statusMessage = MailServerUtil.setMailServerSettings(resourceBundle,mailServerInput);
					if (statusMessage == null){
						statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_successfully_updated_the_mail_server_settings");
					}
				}else if(request.getParameter("testMail") != null){
					
					statusMessage = MailServerUtil.sendTestMail(resourceBundle,null,mailServerInput);
					if(statusMessage == null){
						statusMessage = resourceBundle.getString("erp.admin.mailServer.status_msg_mail_sent_successfully");
					}
				}else{
					Map<String, Object> mailServerSettings = MailServerUtil.getMailServerSettings();
					// A null result leaves the form as posted.
					if (mailServerSettings != null) {
						bean.set("mailServer", mailServerSettings.get("mailServer"));
						bean.set("mailPort", mailServerSettings.get("mailPort"));
						boolean isAuthReq = (Boolean) mailServerSettings.get("isAuthenticationRequired");
						bean.set("isAuthenticationRequired", isAuthReq);
						// The real password is kept in the session only when a user name is
						// stored; with no user name, both fields are cleared.
						if((mailServerSettings.get("userName") != null) && !(mailServerSettings.get("userName").equals(""))){
							bean.set("userName", mailServerSettings.get("userName"));
							session.setAttribute("oldPwd", mailServerSettings.get("password"));
							bean.set("password", "**********");
						} else{
							bean.set("userName", "");
							bean.set("password", "");
						}
						bean.set("isPwdChanged", false);
						bean.set("fromAddress", mailServerSettings.get("fromAddress"));
						bean.set("toAddress", mailServerSettings.get("toAddress"));
						bean.set("CONNECTION_SECURITY_ID", mailServerSettings.get("CONNECTION_SECURITY_ID"));
					}
				}
				// This block runs only after save or test, because loading sets no status message.
				if(statusMessage != null){
					request.setAttribute("statusMessage", statusMessage);
					// A newly typed password replaces the session copy, so a later unedited post
					// reuses it.
					if (isPwdChanged) {
						session.setAttribute("oldPwd", password);
					}
					// The field is re-masked unless the password is empty, so the stored value is
					// not echoed back.
					if(!(password == null || password.equals(""))){
						bean.set("password", "**********");
					}
					bean.set("isPwdChanged", false);
				}
			}catch(Exception e){
				e.printStackTrace();
				String errorMessage = e.getLocalizedMessage();
				// The exception's localised message is shown, falling back to toString when it has
				// none.
				request.setAttribute("statusMessage", errorMessage != null ? errorMessage : e.toString());
			}
			return mapping.findForward("MailServerSettings");
		}
}
