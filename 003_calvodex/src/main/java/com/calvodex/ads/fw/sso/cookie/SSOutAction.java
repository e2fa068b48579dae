/*
 * Struts dispatch actions for single sign-out. logout ends the sessions registered for one user
 * hash and answers with plain text. logoutAll asks the integrated products to log the user out,
 * then forwards to the logout page.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.util.CommonUtil;

import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SSOutAction extends DispatchAction
{
    private static Logger out;
    
    static {
        SSOutAction.out = Logger.getLogger("ADSLogger");
    }
    
    public ActionForward logout(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        String message = "FAILED";
        try {
            // A missing USER_HASH_VALUE parameter makes decode throw, so the reply stays "FAILED".
            final String userHashValue = URLDecoder.decode(request.getParameter("USER_HASH_VALUE"), "UTF-8");
            SSOutHandler.removeUserSession(userHashValue);
            message = "SUCCESS";
        }
        catch (Exception e) {
            SSOutAction.out.log(Level.INFO, "Exception in SSOutAction: logout() " + e.getMessage());
        }
        CommonUtil.setResponseText(response, message);
        return null;
    }
    
    public ActionForward logoutAll(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            // Runs only when the product is integrated and single sign-out is enabled; any error
            // is logged and the logout page is still shown.
            if (CommonUtil.isProductIntegrated() && SSOutHandler.isSSOutEnabled()) {
                final SSOutHandler ssout = new SSOutHandler();
                ssout.logoutIntegratedProducts(request);
            }
        }
        catch (Exception e) {
            SSOutAction.out.log(Level.INFO, "Exception in SSOutAction: logoutAll() " + e.getMessage());
        }
        return mapping.findForward("logoutPage");
    }
}
