// Stand-in for the maker's dashboard container helper com.calvodex.ads.fw.layout.customization.WidgetsHandler.
package com.calvodex.ads.fw.layout.customization;

import com.calvodex.ads.fw.layout.LayoutStore;
import org.json.JSONObject;

public class WidgetsHandler {
    /** One column of the container (e.g. CONTAINER_NAME), as text. */
    public static String getContainerDetails(Long containerId, String column) throws Exception {
        Object v = LayoutStore.container(containerId).opt(column);
        return v == null ? null : v.toString();
    }

    /** {LAYOUT_ID, TAB_ID, CONTAINER_NAME, WIDTH, HEIGHT, COMPONENT_ID or COMPONENT_NAME, MODULE_ID, GRAPH_TYPE, COLOR} */
    public static Long addContainer(JSONObject params) throws Exception {
        return LayoutStore.addContainer(params);
    }

    /** Points CONTAINER_ID at COMPONENT_ID / MODULE_ID; extra settings are not used. */
    public static void updateComponent(JSONObject params, JSONObject extra) throws Exception {
        LayoutStore.updateComponent(params);
    }

    public static void editContainerName(Long layoutId, Long containerId, String name) throws Exception {
        LayoutStore.renameContainer(layoutId, containerId, name);
    }
}
