/*
 * Builds the view data for the apps pane home page from the integrated product settings. It reads
 * the redirect path that AppsPaneFilter stored on the request and the completeURL saved in the
 * session. It then either switches to the reload view or rewrites this product's entry so it
 * points at this server. When no exception occurs, the settings object is placed on the request as
 * INTEGRATED_PRODUCTS in both branches. An exception is printed, and the current forward name is
 * still looked up.
 */
package com.calvodex.ads.fw.appspane;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class AppsPaneAction extends DispatchAction {
	private static Logger out = Logger.getLogger("ADSLogger");

	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Default forward, kept unless RELOAD=true selects the apps pane reload view or clears it.
		String forward = "homePage";
		String redirect = null;
		try {
			HttpSession session = request.getSession();
			Boolean isSingleConsoleEnabled = AppsPaneHandler
					.isSingleConsoleEnabled();
			redirect = (String) request.getAttribute("redirect_url");
			String completeURL = (String) session.getAttribute("completeURL");
			JSONObject integratedProducts = JumpToHandler
					.getProductSettingsWPC(request);
			if (request.getParameter("RELOAD") != null
					&& request.getParameter("RELOAD").equals("true")) {
				if (isSingleConsoleEnabled) {
					request.setAttribute("AppsPaneReload", "true");
					forward = "appsPane";
				} else {
					// With RELOAD=true but single console off, null is passed to findForward.
					forward = null;
				}
			} else {
				Iterator it = integratedProducts.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					JSONObject settings = integratedProducts.getJSONObject(key);
					String productName = settings.getString("PRODUCT_NAME");
					String urlString = settings.getString("URL");
					if (productName.equals(CommonUtil.getProductName())) {
						urlString = request.getRequestURL().toString();
						urlString = urlString.replace(request.getRequestURI(),
								"");
						urlString = urlString + redirect;
						settings.put("URL", urlString);
						settings.put("IS_INTEGRATED", true);
						// A completeURL in the session, saved by the filter before its home page
						// redirect, wins so the user lands on the page first asked for; the
						// rebuilt URL is only the fallback.
						if (completeURL == null) {
							completeURL = urlString;
						}
						request.setAttribute("DEFAULT_PRODUCT_URL",
								completeURL);
						request.setAttribute("DEFAULT_PRODUCT_NAME",
								productName);
						request.setAttribute("PARENT_APP",
								AppsPaneHandler.getParentApp());
					}
				}
			}
			request.setAttribute("INTEGRATED_PRODUCTS", integratedProducts);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward(forward);
	}
}
