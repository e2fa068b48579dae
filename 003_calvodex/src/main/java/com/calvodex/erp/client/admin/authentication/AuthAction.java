/*
 * Struts DispatchAction for user administration, with one public method per request kind: view,
 * add/modify/change password, delete, and enable or disable. Each method puts the users, domains
 * and roles lists on the request and forwards to "viewUsers". Results reach the page through the
 * statusMessage and ErrorMessage request attributes, and exceptions inside the try blocks are
 * printed, not rethrown. UserHandler does the storage work. In addOrUpdateUser, the form's
 * operation field and whether a save parameter is present decide between writing a change and only
 * preloading form fields.
 */
package com.calvodex.erp.client.admin.authentication;

import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

public class AuthAction extends DispatchAction {

	public ActionForward viewUsers(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse resp) {
		try {
			// Any failure here leaves the remaining lists unset, but the page is still forwarded.
			req.setAttribute("usersList", UserHandler.getUsers());
			req.setAttribute("domainList", UserHandler.getDomainNameList());
			req.setAttribute("rolesList", UserHandler.getRoles());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("viewUsers");
	}
	
	public ActionForward addOrUpdateUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse resp) {
		String statusMessage = null;
		String errorMessage = "";
		ResourceBundle messageResources = ResourceBundleMgr.getInstance().getBundle(req.getLocale());
		try {
			DynaValidatorForm dyForm = (DynaValidatorForm) form;
			String loginName = (String) dyForm.get("userName");
			int backSlashindex = loginName.indexOf("\\");
			if(backSlashindex != -1)	loginName = loginName.substring(backSlashindex+1);
			String pwd = (String) dyForm.get("pwd");
			String roleName = (String) dyForm.get("roleName");
			String domainName = (String) dyForm.get("domainName");
			String operation = (String) dyForm.get("operation");
			
			EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : LoginName : "+loginName);
			EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : RoleName : "+roleName);
			EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : DomainName : "+domainName);
			EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : Operation : "+operation);
			
			if(operation.equals("add")) {
				if(req.getParameter("save")!=null) {
					// The error prefix is set before the call so that, if addUser throws, the
					// catch block names the action that failed.
					errorMessage = messageResources.getString("erp.admin.userMgmt.addUser.error_msg_error_in_adding_user")+" : ";
					UserHandler.addUser(loginName, pwd, domainName, roleName);
					statusMessage = messageResources.getString("erp.admin.userMgmt.addUser.status_msg_successfully_added_the_user");
					statusMessage = statusMessage+ " - "+loginName;
					// Blanking the form after success makes the page open an empty form instead of
					// the values just saved.
					reInit(dyForm);
				}
			} else if(operation.equals("modify")) {
				long loginId = (Long) dyForm.get("loginID");
				EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : modify : LoginId : "+loginId);
				if(req.getParameter("save")!=null) {
					errorMessage = messageResources.getString("erp.admin.userMgmt.modifyUser.error_msg_error_in_updating_user")+" : ";
					// Modify only changes the role; loginName is used just for the status text.
					UserHandler.updateUser(loginId, roleName);
					statusMessage = messageResources.getString("erp.admin.userMgmt.modifyUser.status_msg_successfully_updated_the_user");
					statusMessage = statusMessage+ " - "+loginName;
					reInit(dyForm);
				} else if(req.getParameter("loginID")!=null) {
					Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
					dyForm.set("userName", userMap.get("LOGIN_NAME"));
					dyForm.set("domainName", userMap.get("DOMAIN_NAME"));
					dyForm.set("roleName", userMap.get("ROLE_NAME"));
				}
			} else if(operation.equals("changePwd")) {
				long loginId = (Long) dyForm.get("loginID");
				EmpUtil.emplog(1, "AuthAction : addOrUpdateUser : changePwd : LoginId : "+loginId);
				if(req.getParameter("save")!=null) {
					errorMessage = messageResources.getString("erp.admin.userMgmt.updatePwd.error_msg_error_in_updating_password")+" : ";
					UserHandler.updateUserPwd(loginId, pwd);
					statusMessage = messageResources.getString("erp.admin.userMgmt.updatePwd.status_msg_successfully_updated_the_password_for_the_user");
					statusMessage = statusMessage+ " - "+loginName;
					reInit(dyForm);
				} else if(req.getParameter("loginID")!=null) {
					// Only the user name is preloaded for the password form.
					Map<String, Object> userMap = UserHandler.getUserDetails(loginId);
					dyForm.set("userName", userMap.get("LOGIN_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			if(message != null) {
				// The exception message is used as a resource bundle key, and its localized text
				// is appended to the action's error prefix, for example the add prefix followed by
				// the text for that key. A null message sets no ErrorMessage.
				message = messageResources.getString(message);
				message = errorMessage+message;
				req.setAttribute("ErrorMessage",message);
			}
		}
		if(statusMessage != null)	req.setAttribute("statusMessage",statusMessage);
		// The lists are reloaded after the try so they show the change just made; these calls are
		// outside the catch.
		req.setAttribute("usersList", UserHandler.getUsers());
		req.setAttribute("domainList", UserHandler.getDomainNameList());
		req.setAttribute("rolesList", UserHandler.getRoles());
		return mapping.findForward("viewUsers");
	}
	
	/**
	 * Resets the user form fields, including both password fields, to empty strings and clears
	 * loginID, so no previous user's data or operation carries into the next request.
	 */
	private void reInit(DynaValidatorForm dyForm) {
		String[] keys = { "operation", "roleName", "userType", "userName", "domainName", "pwd", "cnfPwd" };
		for(String key:keys)	dyForm.set(key, "");
		dyForm.set("loginID", null);
	}
	
	public ActionForward deleteUser(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse resp) {
		String statusMessage = null;
		try {
			ResourceBundle messageResources = ResourceBundleMgr.getInstance().getBundle(req.getLocale());
			DynaValidatorForm dyForm = (DynaValidatorForm) form;
			String idString = req.getParameter("id");
			// A missing or non-numeric id makes parseLong throw; the catch only prints it, so the
			// page shows neither a status nor an error.
			Long loginId = Long.parseLong(idString);
			UserHandler.deleteUser(loginId);
			statusMessage = messageResources.getString("erp.admin.userMgmt.status_msg_successfully_deleted_the_user");
			reInit(dyForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (statusMessage != null) {
			req.setAttribute("statusMessage", statusMessage);
		}
		req.setAttribute("usersList", UserHandler.getUsers());
		req.setAttribute("domainList", UserHandler.getDomainNameList());
		req.setAttribute("rolesList", UserHandler.getRoles());
		return mapping.findForward("viewUsers");
	}
	
	public ActionForward updateUserStatus(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse resp) {
		String statusMessage = null;
		ResourceBundle messageResources = ResourceBundleMgr.getInstance().getBundle(req.getLocale());
		try {
			String idString = req.getParameter("id");
			String status = req.getParameter("status");
			Long loginId = Long.parseLong(idString);
			// status is matched case-insensitively; any other value, including a missing one, only
			// reports that no action was specified.
			if ("disable".equalsIgnoreCase(status)) {
				UserHandler.disableAccount(loginId);
				statusMessage = messageResources.getString("erp.admin.userMgmt.status_msg_successfully_disabled_the_user");
			} else if ("enable".equalsIgnoreCase(status)) {
				UserHandler.enableAccount(loginId);
				statusMessage = messageResources.getString("erp.admin.userMgmt.status_msg_successfully_enabled_the_user");
			} else {
				statusMessage = messageResources.getString("erp.admin.userMgmt.status_msg_no_action_specified");
			}
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			if(message != null) {
				// Unlike addOrUpdateUser, this appends the exception message as it is rather than
				// looking it up as a resource key.
				message = messageResources.getString("erp.admin.userMgmt.status_msg_error_in_modifying_user_status")+" : "+message;
				req.setAttribute("ErrorMessage",message);
			}
		}
		if (statusMessage != null) {
			req.setAttribute("statusMessage", statusMessage);
		}
		req.setAttribute("usersList", UserHandler.getUsers());
		req.setAttribute("domainList", UserHandler.getDomainNameList());
		req.setAttribute("rolesList", UserHandler.getRoles());
		return mapping.findForward("viewUsers");
	}

}
