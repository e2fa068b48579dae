/*
 * Serves the information store path admin page. In modify mode with a save parameter, it sends the
 * edited store's paths to StorePathUtil for update. It then puts the organization map on the
 * request and, when the selected organization has servers, the server map and that server's store
 * paths, before forwarding to "storePath". The form carries organizationId and serverId between
 * requests; organizationId falls back to the session's orgId and serverId to the organization's
 * default server.
 */
package com.calvodex.erp.client.admin;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.StorePathUtil;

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

public class StorePathAction extends DispatchAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DynaActionForm dyForm = (DynaActionForm) form;
		ResourceBundle messageResources = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		String statusMessage = null;
		String operation = (String) dyForm.get("operation");
		EmpUtil.emplog(1, "StorePathAction : updateStorePath : Operation : "+operation);
		if(operation.equals("modify")) {
			if(request.getParameter("save")!= null) {
				Long storeId = (Long) dyForm.get("STORE_ID");
				String storeType = (String) dyForm.get("STORE_TYPE");
				String edbPath = (String) dyForm.get("EDB_PATH");
				String stmPath = (String) dyForm.get("STM_PATH");
				EmpUtil.emplog(1, "StorePathAction : updateStorePath : edbPath : "+edbPath);
				EmpUtil.emplog(1, "StorePathAction : updateStorePath : stmPath : "+stmPath);
				// updateStorePath yields null on success; any non-null result is shown as the
				// status, and the form keeps the entered values.
				statusMessage = StorePathUtil.updateStorePath(messageResources, storeId, storeType, edbPath, stmPath);
				if(statusMessage == null) {
					statusMessage = messageResources.getString("erp.admin.storePath.modify.status_msg_successfully_updated_the_information_store_path");
					// Clears only the edit fields, so organizationId and serverId survive and the
					// list below reloads for the same server.
					reInit(dyForm);
				}
			}
		}
		if(statusMessage != null)	request.setAttribute("statusMessage", statusMessage);
		
		request.setAttribute("organizationMap", LogPathUtil.getOrganizationMap());
		Long organizationId = (Long) dyForm.get("organizationId");
		Long serverId = (Long) dyForm.get("serverId");
		// On a first visit no organization is chosen yet, so the session's orgId string is parsed
		// and stored in the form, and the server is reset to that organization's default even if
		// one was posted.
		if(organizationId == null) {
			HttpSession session = request.getSession();
			organizationId = Long.parseLong((String)session.getAttribute("orgId"));
			dyForm.set("organizationId", organizationId);
			serverId = StorePathUtil.getDefaultServerId(organizationId);
		}
		
		Map<Long,String> serverMap = StorePathUtil.getServerMap(organizationId);
		if(!serverMap.isEmpty()) {
			request.setAttribute("serverMap", serverMap); 
			if(serverId == null)	
				serverId = StorePathUtil.getDefaultServerId(organizationId);
			// getDefaultServerId may still give null; then no storePathList is set and the page
			// gets only the server map.
			if(serverId != null) {
				dyForm.set("serverId", serverId);
				request.setAttribute("storePathList", StorePathUtil.getStorePaths(serverId));
			}
		}

		return mapping.findForward("storePath");
	}
	
	private void reInit(DynaActionForm dyForm) {
		String[] keys = { "operation","STORE_NAME", "EDB_PATH", "STM_PATH","STORE_TYPE"};
		for(String key:keys)	dyForm.set(key, "");
		dyForm.set("STORE_ID", null);
	}
	
}
