/*
 * Exposes product-wide and proxy settings as Struts dispatch methods. Each method passes straight
 * through to ProductHandler, parses one JSON request parameter where one is needed, and replies
 * through CommonUtil.setResponseText. The two getters write the handler's JSON as it is; on
 * failure they only print a stack trace, leaving the body empty. The update, test and reset
 * methods reply with a status object. It holds an sSTATUS message key when the handler returns and
 * an eSTATUS key when it throws. None of them reads the caller's credential.
 */
package com.calvodex.o365.client.admin;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class ProductSettings extends DispatchAction {

    /**
     * Get Product Specific Settings
     * @apiGroup Admin
     */
    public ActionForward getSettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        try {
            JSONObject productSettings = ProductHandler
                .getSettings();
            CommonUtil.setResponseText(
                response,
                productSettings.toString()
            );
        }
        catch (Exception e) {

            // Nothing is written on failure, so the client receives an empty body rather than an
            // error object.
            e.printStackTrace();
        }
        return actionmapping.findForward(null);
    }

    /**
     * Updates Product Specific Settings
     * @apiGroup Admin
     * @apiParam {JSONObject} PRODUCT_SETTINGS Settings to update
     * @apiSuccess {String} sSTATUS Success Message
     * @apiSuccess {String} eSTATUS Error Message
     */

    public ActionForward updateSettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {

            // PRODUCT_SETTINGS must be JSON object text; a missing parameter or bad JSON throws
            // here and the reply is failed_to_save_stgs.
            JSONObject productSettings = new JSONObject(
                request.getParameter("PRODUCT_SETTINGS")
            );

            // The parsed object goes to the handler whole; the sSTATUS key is set only if this
            // call returns without throwing.
            ProductHandler.updateSettings(
                productSettings
            );
            status.put(
                "sSTATUS",
                "o365.admin.connection.saved_stgs_success"
            );
        }
        catch (Exception e) {
            status.put(
                "eSTATUS",
                "o365.admin.connection.failed_to_save_stgs"
            );
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Updates Proxy Specific Settings
     * @apiGroup Admin
     * @apiParam {JSONObject} PROXY_SETTINGS
     * @apiSuccess {String} sSTATUS Success Message
     * @apiSuccess {String} eSTATUS Error Message
     */

    public ActionForward updateProxySettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {

            // PROXY_SETTINGS is parsed the same way as in testProxySettings, and a parse failure
            // is reported as proxy_stgs_failed.
            JSONObject productSettings = new JSONObject(
                request.getParameter("PROXY_SETTINGS")
            );

            ProductHandler.updateProxySettings(
                productSettings
            );
            status.put(
                "sSTATUS",
                "o365.admin.connection.proxy_stgs_success"
            );
        }
        catch (Exception e) {
            status.put(
                "eSTATUS",
                "o365.admin.connection.proxy_stgs_failed"
            );
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Tests the given Proxy Settings
     * @apiGroup Admin
     * @apiParam {JSONObject} PROXY_SETTINGS
     * @apiSuccess {String} sSTATUS Success Message
     * @apiSuccess {String} eSTATUS Error Message
     */

    public ActionForward testProxySettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {

            JSONObject productSettings = new JSONObject(
                request.getParameter("PROXY_SETTINGS")
            );

            // Success means only that the handler returned without throwing; any value it returns
            // is not read.
            ProductHandler.testProxySettings(
                productSettings
            );
            status
                .put(
                    "sSTATUS",
                    "o365.admin.connection.proxy.test_success"
                );
        }
        catch (Exception e) {
            // Parse errors and handler failures both end here and are reported with the same
            // test_failure key.
            status
                .put(
                    "eSTATUS",
                    "o365.admin.connection.proxy.test_failure"
                );
            e.printStackTrace();
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Returns the current saved proxy settings
     * @apiGroup Admin
     */

    public ActionForward getProxySettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        try {

            // The handler's object is sent as it is, with no status field added.
            JSONObject proxySettings = ProductHandler
                .getProxySetting();
            CommonUtil.setResponseText(
                response,
                proxySettings.toString()
            );
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        return actionmapping.findForward(null);
    }

    /**
     * Resets the proxy settings
     * @apiGroup Admin
     * @apiSuccess {String} sSTATUS Success Message
     * @apiSuccess {String} eSTATUS Error Message
     */

    public ActionForward resetProxySettings(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response
    ) throws Exception {

        JSONObject status = new JSONObject();
        try {

            // No request parameters are read; the reply depends only on whether the handler
            // throws.
            ProductHandler.resetProxySettings();
            status.put(
                "sSTATUS",
                "o365.admin.connection.proxy.reset_success"
            );
        }
        catch (Exception e) {
            status
                .put(
                    "eSTATUS",
                    "o365.admin.connection.proxy.reset_failure"
                );
            e.printStackTrace();
        }
        // Written outside the try so the client receives a status object on both success and
        // failure.
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }
}
