/*
 * Struts dispatch actions that read, save and delete business-hour settings for the logged-in user
 * and answer with JSON written straight into the response body. Each action takes the user id from
 * the current credential, not from the request, and passes it to BusinessHoursHandler. Each action
 * returns findForward(null), so the JSON written is the whole reply. Save and delete report their
 * outcome as sSTATUS or eSTATUS, whose values are resource keys rather than display text.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.BusinessHoursHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class BusinessHours extends DispatchAction {

    private static Logger logger = Logger.getLogger("O365Logger");

    public BusinessHours() { }

    public ActionForward getSettings(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) {
        JSONObject dataModel = null;

        try {
            Long userId = AuthUtil.getUserCredential().getUserId();

            dataModel = new JSONObject();
            // The reply combines the UI component description with this user's stored hours under
            // two fixed keys.
            dataModel.put("UI_COMPONENT", BusinessHoursHandler.getUIComponents());
            dataModel.put("BUSINESS_HOURS", BusinessHoursHandler.getBusinessHours(userId));

            CommonUtil.setResponseText(response, dataModel.toString());
        }
        catch(Exception e){
            // On failure nothing is written and the status is 500.
            logger.log(Level.INFO, "Exception:"+e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return mapping.findForward(null);
    }

    public ActionForward setBusinessHours(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();

        try {
            // A missing BUSINESS_HOURS parameter or malformed JSON makes this constructor throw,
            // which ends in the eSTATUS reply below.
            JSONObject businessSettings = new JSONObject(request.getParameter("BUSINESS_HOURS"));
            Long userId = AuthUtil.getUserCredential().getUserId();

            // USER_ID is set from the credential after parsing, so any USER_ID sent by the client
            // is replaced before saving.
            businessSettings.put("USER_ID", userId);
            BusinessHoursHandler.setBusinessHours(businessSettings);
            status.put("sSTATUS", "o365.admin.business_hrs.updated_success");
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception:"+e);
            status.put("eSTATUS", "o365.admin.business_hrs.failed_to_save_stgs");
        }

        // The status is written whether or not saving succeeded.
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }

    public ActionForward deleteBusinessHours(ActionMapping mapping, ActionForm actform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();

        try {
            // Deletion is keyed only by the credential's user id, and the request parameters are
            // not read.
            BusinessHoursHandler.deleteBusinessHours(AuthUtil.getUserCredential().getUserId());
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception:"+e);
            status.put("eSTATUS", "o365.admin.business_hrs.failed_to_save_stgs");
        }

        // An empty JSON object is written on success; on failure it carries eSTATUS.
        CommonUtil.setResponseText(response, status.toString());
        return mapping.findForward(null);
    }
}
