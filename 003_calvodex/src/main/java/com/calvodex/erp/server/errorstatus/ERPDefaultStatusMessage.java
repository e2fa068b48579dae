package com.calvodex.erp.server.errorstatus;

import com.calvodex.ads.fw.util.status.StatusMessage;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 *
 * Default status message that returns the visible message tags unchanged.
 *
 */
public class ERPDefaultStatusMessage implements StatusMessage{

    /**
     * Returns the same object it was given, so every incoming tag stays visible.
     */
    public JSONObject getStatusMsg(HttpServletRequest request, JSONObject visibleMsgTags) {
        return visibleMsgTags;
    }

}
