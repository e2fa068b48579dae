// Stand-in for the maker's dashboard tab helper com.calvodex.ads.fw.common.layout.customization.TabsHandler.
package com.calvodex.ads.fw.common.layout.customization;

import com.calvodex.ads.fw.layout.LayoutStore;
import java.util.ResourceBundle;
import org.json.JSONArray;

public class TabsHandler {
    /** Removes the tab with its container placements, order and header settings. */
    public static void removeTab(long layoutId, long tabId) throws Exception {
        LayoutStore.removeTab(layoutId, tabId);
    }

    /** The layout's tabs in order (only tabId when given), names translated where asked. */
    public static JSONArray getLayoutTabsDetails(long layoutId, Long tabId, ResourceBundle rb) throws Exception {
        return LayoutStore.tabs(layoutId, tabId, rb);
    }
}
