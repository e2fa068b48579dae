/*
 * Struts action that saves or removes the settings for linking to another product through
 * JumpToHandler. On INTEGRATE_NOW it stores protocol, host and port, reads the settings back and
 * tests the stored URL. If the URL is missing or the test fails, it removes the settings again. On
 * REMOVE it deletes them. After either branch, or when neither parameter is present, it exposes
 * the current integrated settings as PRODUCT_SETTINGS and forwards to "JumpToSettings".
 */
package com.calvodex.erp.client.admin;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class JumpToSettings extends DispatchAction {

	/**
	 * Overriding execute bypasses the methodToCall dispatch of DispatchAction. The branch is
	 * chosen only by whether the INTEGRATE_NOW or REMOVE parameter is present, and INTEGRATE_NOW
	 * wins if both are.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		try {
			
			 ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			
			String productName = "CalvoDex Office365 Manager Plus";
			if (request.getParameter("INTEGRATE_NOW") != null) {
				JSONObject productSettings = new JSONObject();
				JSONObject settings = new JSONObject();
				productSettings.put("PROTOCOL", request.getParameter("PROTOCOL"));
				productSettings.put("HOST", request.getParameter("HOST"));
				// A missing or non-numeric PORT throws here before anything is stored. The catch
				// below then skips setting both STATUS_MESSAGE and PRODUCT_SETTINGS.
				productSettings.put("PORT", Integer.valueOf(request.getParameter("PORT")));
				
				integrateNow(productName,productSettings);
				// Reading back confirms the save, since integrateNow swallows its own errors. The
				// URL tested next comes from the stored settings, not from the request.
				settings = getProductSettings(productName);
				String urlString = (settings != null) ? settings.getString("URL") : null;
                if(urlString != null && JumpToHandler.testConnection(urlString)) {
                	request.setAttribute("STATUS_MESSAGE", rb.getString("erp.admin.omp_integration.successfully_integrated"));
                } else {
                	// This rollback keeps settings that failed the connection test from staying
                	// stored as integrated.
                	removeIntegration(productName);
                	request.setAttribute("STATUS_MESSAGE", rb.getString("erp.admin.omp_product_not_running"));
                }
			} else if (request.getParameter("REMOVE") != null) {
				removeIntegration(productName);
				request.setAttribute("STATUS_MESSAGE", rb.getString("erp.admin.omp_integration.successfully_removed"));
			}
			request.setAttribute("PRODUCT_SETTINGS", getProductSettings(productName));
		}catch(Exception e) {
			e.printStackTrace();
		}
		return mapping.findForward("JumpToSettings");
		
	}
	
	/**
	 * Adds the product id and this product's name to the settings before storing them. Nothing is
	 * stored when the id lookup yields null. Exceptions are printed rather than rethrown, so the
	 * caller only sees a failure through the read-back.
	 */
	private static void integrateNow(String productName, JSONObject productSettings) throws Exception{
		try {
			Long productId = (productName != null) ? CommonUtil.getProductId(productName) : null;
			if(productId != null) {
				productSettings.put("PRODUCT_ID", productId);
				productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				JumpToHandler.updateSettings(productSettings);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first entry of the handler's result that has an IS_INTEGRATED key. It returns
	 * null when none does or when the lookup fails. When several entries qualify, the JSONObject
	 * key order decides which one is returned.
	 */
	private static JSONObject getProductSettings(String productName) {
		try {
			JSONObject integratedProducts = JumpToHandler.getProductSettings(productName);
			Iterator it = integratedProducts.keys();
			while(it.hasNext()) {
				String key = (String) it.next();
				JSONObject settings = integratedProducts.getJSONObject(key);
				if(settings.has("IS_INTEGRATED")) {
					return settings;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Removal errors are printed and swallowed, so the caller still reports success after REMOVE.
	 */
	private static void removeIntegration(String productName) throws Exception{
		try {
			JumpToHandler.removeSettings(productName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
