// Stand-in for the maker's dashboard tab helper com.calvodex.ads.fw.layout.customization.TabsHandler.
package com.calvodex.ads.fw.layout.customization;

import com.calvodex.ads.fw.layout.LayoutStore;
import com.calvodex.ads.fw.util.FwDb;

public class TabsHandler {
    /** The layout's first tab (lowest PRIORITY_ID in ADSLayoutLHS). */
    public static Long getTabIdWithLowestPriority(Long layoutId) throws Exception {
        return LayoutStore.firstTab(layoutId);
    }

    public static boolean isTabInLayout(Long tabId, Long layoutId) throws Exception {
        return FwDb.first("SELECT TAB_ID FROM ADSLayoutTabs WHERE TAB_ID = ? AND LAYOUT_ID = ?", tabId, layoutId) != null;
    }

    public static Long addTab(long layoutId, String tabName) throws Exception {
        return LayoutStore.addTab(layoutId, tabName);
    }

    public static void updateTab(long layoutId, long tabId, String tabName) throws Exception {
        LayoutStore.updateTab(layoutId, tabId, tabName);
    }

    /** The template file (relative to server.dir) of the dashboard template: ADSTabTemplates.CONF_FILE. */
    public static String getConfFilePath(Long templateId) {
        try {
            Object f = FwDb.scalar("SELECT CONF_FILE FROM ADSTabTemplates WHERE ID = ?", templateId);
            return f == null ? null : f.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
