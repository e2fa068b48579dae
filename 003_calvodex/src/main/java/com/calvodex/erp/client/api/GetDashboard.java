/*
 * Builds a LayoutTag for a dashboard's left-hand containers and forwards to the lhsContainers
 * view. Before the params JSON from the request is set on the tag, a fixed tab id of 1 and the
 * tag's unique id are added to it.
 */
package com.calvodex.erp.client.api;

import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.taglib.LayoutTag;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class GetDashboard extends LayoutAction{
	Logger out = Logger.getLogger("ADSLogger");

	public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			LayoutTag layoutTag = new LayoutTag();
			layoutTag.loadConfiguration();
			layoutTag.setResourceBundleBaseName("erp/ApplicationResources");
			// A missing or malformed params value throws here. The exception is only printed, no
			// layoutTag attribute is set, and the forward still happens.
			JSONObject params = new JSONObject(request.getParameter("params"));
			params.put("tabId", 1L);
			params.put("layoutTagId", layoutTag.getUniqueLayoutTagId());
			layoutTag.setParams(params);
			request.setAttribute("layoutTag", layoutTag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("lhsContainers");
	}
	
}
