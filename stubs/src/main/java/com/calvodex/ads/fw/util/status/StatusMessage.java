// Stand-in for the maker's status banner provider com.calvodex.ads.fw.util.status.StatusMessage
// (implemented by the program): trims the visible message tags to those it wants shown.
package com.calvodex.ads.fw.util.status;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public interface StatusMessage {
    JSONObject getStatusMsg(HttpServletRequest request, JSONObject visibleMsgTags);
}
