/*
 * Admin endpoints that read and save the current user's business hours as JSON. getBusinessHours
 * sends the UI component definitions together with the stored hours, falling back to CommonUtil's
 * defaults when none exist. setBusinessHours parses the BUSINESS_HOURS request parameter and
 * stamps it with the logged-in user's id before saving. It always answers with a localized
 * message. Both methods take the user from the AuthUtil credential, never from the request.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BusinessHours {
    private static volatile BusinessHours instance  = null;
    private static Logger logger = Logger.getLogger("ERPLogger");
    public static Long loginId = 1L;


    private BusinessHours(){}

    /**
     * Creates the single instance lazily with double-checked locking; the volatile field keeps
     * other threads from seeing a partly built object.
     */
    public static BusinessHours getInstance() {
        if (instance == null) {
            synchronized (ProductSettings.class) {
                if (instance == null) {
                    instance = new BusinessHours();
                }
            }
        }
        return instance;
    }

    /**
     * Hours are read for the logged-in user from AuthUtil, not from request parameters. When none
     * are stored, CommonUtil.setBusinessHours supplies them. On any exception the error is
     * logged and an internal server error status is sent.
     */
    public void getBusinessHours(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject dataModel = null;
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            dataModel = new JSONObject();
            dataModel.put("UI_COMPONENT",BusinessHoursHandler.getUIComponents());
            JSONObject businessSettings = BusinessHoursHandler.getBusinessHours(userId);
            if(businessSettings == null) {
                businessSettings = CommonUtil.setBusinessHours(userId);
            }
            dataModel.put("BUSINESS_HOURS", businessSettings);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception:" + e, e);
            // Once JsonResponse has begun writing, the response may be committed and sendError
            // would throw IllegalStateException, so the error status is only sent before that.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Always answers with JSON: success is reported under key sSTATUS and failure under eSTATUS,
     * so the client tells them apart by key, not by HTTP status.
     */
    public void setBusinessHours(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        // Fetched outside the try block, so a failure here propagates to the caller instead of
        // producing an eSTATUS reply.
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
            // A malformed BUSINESS_HOURS value makes parsing throw and leads to the eSTATUS branch
            // without saving anything.
            JSONObject businessSettings = new JSONObject(request.getParameter("BUSINESS_HOURS"));
            Long userId = AuthUtil.getUserCredential().getUserId();
            // Any USER_ID the client sent is overwritten with the logged-in user's id.
            businessSettings.put("USER_ID",userId);
            BusinessHoursHandler.setBusinessHours(businessSettings);
            status.put("sSTATUS",rb.getString("erp.admin.business_hrs_updated_success"));
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
            status.put("eSTATUS",rb.getString("erp.admin.business_hrs_failed_to_save_stgs"));
        }
        JsonResponse.getInstance().sendResponse(response, status.toString());
    }
}
