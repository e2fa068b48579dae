/*
 * Serves admin requests that read and update log forwarder settings, passing the work to
 * LogForwarderUtil and returning its JSON. The L3C-prefixed methods simply call the plain ones. A
 * stateless, lazily created singleton provides access.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.util.LogForwarderUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogForwarderHandler {
    private static volatile LogForwarderHandler instance = null;
    private static Logger logger = Logger.getLogger("ERPLogger");

    private LogForwarderHandler() {
    }

    public static LogForwarderHandler getInstance() {
        if (instance == null) {
            synchronized(LogForwarderHandler.class) {
                if (instance == null) {
                    instance = new LogForwarderHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Same behaviour as getLogForwarderSettings.
     */
    public void getL3CLogForwarderSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        getLogForwarderSettings(request, response);
    }

    public void getLogForwarderSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String gatheringType = "audit";
        JSONObject retVal = null;

        // retVal stays null if getSettings throws, so no response is written in that case. If
        // sending the response fails instead, the catch sends it again, then rethrows.
        try {
            retVal = LogForwarderUtil.getSettings();
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while getting Log Forwarder Configuration : ", e);
            if (retVal != null) {
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
            }
            throw new Exception("Exception while getting Log Forwarder Configuration");
        }
    }

    /**
     * Same behaviour as updateLogForwarderSettings.
     */
    public void updateL3CLogForwarderSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        updateLogForwarderSettings(request, response);
    }

    public void updateLogForwarderSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status;
        try {
            // The "SETTINGS" parameter must be JSON. A parse or update failure is rethrown as a
            // generic Exception and no response is sent.
            JSONObject settings = new JSONObject(request.getParameter("SETTINGS"));
            status = LogForwarderUtil.updateSettings(settings);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while updating Log Forwarder Configuration : ", e);
            throw new Exception("Exception while updating Log Forwarder Configuration");
        }
        // The reply is sent outside the try, so a failure here propagates unchanged.
        JsonResponse.getInstance().sendResponse(response, status.toString());
    }
}
