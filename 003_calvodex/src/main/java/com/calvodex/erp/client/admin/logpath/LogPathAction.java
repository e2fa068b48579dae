/*
 * Struts dispatch handlers for an admin page listing per-server log paths and information-store
 * paths. viewLogPaths and updateLogPath work out the organization and server, put the organization
 * map, log path list, server map and store path list into request attributes, and forward to
 * "logPath". Either one can also save a store-path edit when the request carries "save".
 * saveLogPath is the asynchronous handler: it applies a JSON set of log-path values to one server
 * and writes a plain-text status straight to the response. For both kinds of save, a null status
 * from the util call means success, after which reInit clears the form.
 */
package com.calvodex.erp.client.admin.logpath;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.StorePathUtil;

import java.io.PrintWriter;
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
import org.json.JSONObject;

public class LogPathAction extends DispatchAction{
		
	/**
	 * Any exception is printed and swallowed, so the page still forwards to "logPath" with
	 * whatever attributes were set before the failure.
	 */
	public ActionForward viewLogPaths(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		try {
			DynaActionForm logPathForm = (DynaActionForm)actionForm;
			Long organizationId = (Long) logPathForm.get("organizationId");
			Long serverId = (Long) logPathForm.get("serverId");
			// With no organization on the form, the session's "orgId" String is parsed and written
			// back onto the form; the server then becomes that organization's default, replacing
			// any submitted serverId.
			if(organizationId == null) {
				HttpSession session = request.getSession();
				organizationId = Long.parseLong((String)session.getAttribute("orgId"));
				logPathForm.set("organizationId", organizationId);
				serverId = StorePathUtil.getDefaultServerId(organizationId);
				
			}
			if(serverId == null) {
				serverId = StorePathUtil.getDefaultServerId(organizationId);
			}
			request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
			// Uses the server resolved above, which may still be null if the organization has no
			// default server.
			request.setAttribute("logPathList", LogPathUtil.getLogPaths(serverId));
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String status = null;
			String operation = (String)logPathForm.get("operation");
			EmpUtil.emplog(1,"StorePathAction : updateStorePath : Operation : "+operation);
			// A store path is saved only for operation "modify" plus a "save" parameter; a null
			// operation throws here and ends in the catch below.
			if(operation.equals("modify") && request.getParameter("save") != null) {
				Long storeId = (Long) logPathForm.get("STORE_ID");
				String storeType = (String) logPathForm.get("STORE_TYPE");
				String edbPath = (String) logPathForm.get("EDB_PATH");
				String stmPath = (String) logPathForm.get("STM_PATH");
				EmpUtil.emplog(1,"StorePathAction : updateStorePath : edbPath : "+edbPath);
				EmpUtil.emplog(1,"StorePathAction : updateStorePath : stmPath : "+stmPath);
				status = StorePathUtil.updateStorePath(resourceBundle, storeId, storeType, edbPath, stmPath);
				// updateStorePath returns null on success or a message otherwise; on success a
				// localized message replaces it and reInit clears the form, including its
				// serverId, while the local serverId is kept.
				if(status == null) {
					status = resourceBundle.getString("erp.admin.storePath.modify.status_msg_successfully_updated_the_information_store_path");
					reInit(logPathForm);
				}		
			}
			if(status != null) {
				request.setAttribute("sStatusAutoClose", status);
			}
			
			request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
			
			Map<Long,String> serverMap = StorePathUtil.getServerMap(organizationId);
			// Servers and store paths are exposed only when the organization has at least one
			// server; writing serverId back restores the selection that reInit may have cleared.
			if(!serverMap.isEmpty()) {
				request.setAttribute("serverMap", serverMap);
				if(serverId == null) {
					serverId = StorePathUtil.getDefaultServerId(organizationId);
				}
				if(serverId != null) {
					logPathForm.set("serverId",serverId);
					request.setAttribute("storePathList", StorePathUtil.getStorePaths(serverId));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return actionMapping.findForward("logPath");
		
	}
	
	/**
	 * Has no try/catch, unlike viewLogPaths, so exceptions propagate to the Struts framework.
	 */
	public ActionForward updateLogPath(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm logPathForm = (DynaActionForm)actionForm;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		String status = null;
		String operation = (String)logPathForm.get("operation");
		EmpUtil.emplog(1,"LogPathAction : updateLogPath : Operation : "+operation);
		Long organizationId = (Long) logPathForm.get("organizationId");
		Long serverId = (Long) logPathForm.get("serverId");
		if(organizationId == null) {
			HttpSession session = request.getSession();
			organizationId = Long.parseLong((String)session.getAttribute("orgId"));
			logPathForm.set("organizationId", organizationId);
		}
		
		// Any "orgChange" parameter discards the submitted serverId and takes the default server
		// of the organization now on the form.
		if(request.getParameter("orgChange") != null) {
			serverId =  StorePathUtil.getDefaultServerId(organizationId);
		}
		if(serverId == null) {
			serverId = StorePathUtil.getDefaultServerId(organizationId);
		}
		request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
		request.setAttribute("logPathList", LogPathUtil.getLogPaths(serverId));
		// This handler saves on operation "modifyStore", where viewLogPaths saves on "modify".
		if(operation.equals("modifyStore") && request.getParameter("save") != null) {
			Long storeId = (Long) logPathForm.get("STORE_ID");
			String storeType = (String) logPathForm.get("STORE_TYPE");
			String edbPath = (String) logPathForm.get("EDB_PATH");
			String stmPath = (String) logPathForm.get("STM_PATH");
			EmpUtil.emplog(1,"StorePathAction : updateStorePath : edbPath : "+edbPath);
			EmpUtil.emplog(1,"StorePathAction : updateStorePath : stmPath : "+stmPath);
			status = StorePathUtil.updateStorePath(resourceBundle, storeId, storeType, edbPath, stmPath);
			if(status == null) {
				status = resourceBundle.getString("erp.admin.storePath.modify.status_msg_successfully_updated_the_information_store_path");
				reInit(logPathForm);
			}		
		}
		if(status != null) {
			request.setAttribute("sStatusAutoClose", status);
		}
		request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
		Map<Long,String> serverMap = StorePathUtil.getServerMap(organizationId);
		if(!serverMap.isEmpty()) {
			request.setAttribute("serverMap", serverMap);			
			// No default-server fallback is needed here because serverId was already resolved
			// above.
			if(serverId != null) {
				logPathForm.set("serverId",serverId);
				request.setAttribute("storePathList", StorePathUtil.getStorePaths(serverId));
			}
		}
		return actionMapping.findForward("logPath");
	}
	
	/**
	 * Expects a numeric "serverId" and a JSON "params" object, writes text only, and returns null
	 * so Struts forwards nowhere.
	 */
	public ActionForward saveLogPath(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) {
		DynaActionForm logPathForm = (DynaActionForm)actionForm;
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		String status = null;
		try {
			PrintWriter writer = response.getWriter();
			long serverId = Long.parseLong(request.getParameter("serverId"));
			String paramString = request.getParameter("params");
			JSONObject jsonObj = new JSONObject(paramString);
			// An empty JSON object skips the update, leaving status null, so the success message
			// is still printed.
			if(jsonObj != null && jsonObj.length() > 0) {
				status = LogPathUtil.updateLogPath(resourceBundle, serverId, jsonObj);
			}
			if(status == null) {
				writer.print(resourceBundle.getString("erp.admin.logPath.modify.status_msg_successfully_updated_the_log_path"));
				reInit(logPathForm);
			} else {
				writer.print(status);
			}
		}catch (Exception e) {
			e.printStackTrace();
			try {
				// Sends the exception message to the client; String.valueOf turns a null message
				// into the text "null".
				response.getWriter().print(String.valueOf(e.getMessage()));
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Resets the five text fields to "" and serverRole and serverId to null, so after a successful
	 * save the form holds no selected server.
	 */
	private void reInit(DynaActionForm logPathForm) {
		String[] keyArray = {"operation","serverName","msgLogPath","owaLogPath","failedOwaLogPath"};
		for (String key : keyArray) {
			logPathForm.set(key,"");
		}
		logPathForm.set("serverRole",null);
		logPathForm.set("serverId",null);
	}
	
}
