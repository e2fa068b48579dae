// Stand-in for the maker's dashboard layout model com.calvodex.ads.fw.layout.Layout: a user's layout
// and the embed (shared widget / dashboard) details kept in ADSEmbedDetails.
package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public class Layout {
    /** {LAYOUT_ID (text), LAYOUT_NAME, USER_ID, REFRESH_INTERVAL} of the named layout or the user's. */
    public JSONObject getDataModel(Long userId, String layoutName) throws Exception {
        return LayoutStore.layout(userId, layoutName);
    }

    public static JSONObject updateEmbedWidgetDetails(JSONObject details) throws Exception {
        return LayoutStore.saveEmbed("WIDGET", details);
    }

    public static JSONObject getEmbedWidgetDetails(Long uniqueId) throws Exception {
        return LayoutStore.embed("WIDGET", uniqueId);
    }

    public static JSONObject updateEmbedDashboardDetails(JSONObject details) throws Exception {
        return LayoutStore.saveEmbed("DASHBOARD", details);
    }

    public static JSONObject getEmbedDashboardDetails(Long uniqueId) throws Exception {
        return LayoutStore.embed("DASHBOARD", uniqueId);
    }
}
