// Stand-in for the maker's dashboard layout reader com.calvodex.ads.fw.layout.LayoutBean: layouts, tabs,
// containers (rows of a 12-column grid) and components from the ADS layout tables.
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class LayoutBean {
    private final HttpServletRequest request;

    public LayoutBean() {
        this(null);
    }

    public LayoutBean(HttpServletRequest request) {
        this.request = request;
    }

    public JSONObject getLayout(Long userId, String layoutName) throws Exception {
        return LayoutStore.layout(userId, layoutName);
    }

    /** {LAYOUT, TABS, LHSDATA (first tab's containers), HEADERDATA {DATA, IS_CUSTOM}, RHSDATA} */
    public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest req) throws Exception {
        Long user = userId == null || userId.isEmpty() ? LayoutStore.currentUserId() : Long.valueOf(userId);
        return LayoutStore.details(LayoutStore.layout(user, layoutName), rb, Boolean.TRUE.equals(fillComponentData));
    }

    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb) throws Exception {
        return LayoutStore.tabContainers(tabId, rb, false);
    }

    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, boolean fillComponentData, HttpServletRequest req) throws Exception {
        return LayoutStore.tabContainers(tabId, rb, fillComponentData);
    }

    public Long getFirstTabId(Long layoutId) throws Exception {
        return LayoutStore.firstTab(layoutId);
    }

    public JSONObject getContainerComponent(Long containerId) throws Exception {
        return LayoutStore.container(containerId);
    }

    public JSONObject getComponentDetails(Long componentId) throws Exception {
        return LayoutStore.component(componentId, null);
    }

    public JSONObject getContainerOptions(Long containerId) throws Exception {
        return LayoutStore.options(containerId);
    }

    /** Drops the layout state the layout tag keeps in the session. */
    public void removeSession() {
        HttpSession session = request == null ? null : request.getSession(false);
        if (session != null) session.removeAttribute("layoutTag");
    }
}
