// Stand-in for the maker's dashboard web API com.calvodex.ads.fw.common.layout.LayoutAPI (extended by the
// program). Its own instance answers the header containers of a tab: {DATA: [...], IS_CUSTOM: false}
// for the request parameter params = {tabId}.
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.layout.LayoutStore;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutAPI {
    private static final LayoutAPI INSTANCE = new LayoutAPI();

    public static LayoutAPI getInstance() {
        return INSTANCE;
    }

    public String loadHeaderContainers(HttpServletRequest request, HttpServletResponse response) {
        try {
            long tabId = new JSONObject(request.getParameter("params")).getLong("tabId");
            JSONArray headers = new JSONArray(LayoutStore.containers(tabId, I18N.getInstance().getBundle(request), true));
            CommonUtil.setResponseText(response, new JSONObject().put("DATA", headers).put("IS_CUSTOM", false).toString());
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "loadHeaderContainers", e);
        }
        return null;
    }
}
