// Stand-in for the maker's dashboard container model com.calvodex.ads.fw.common.layout.ContainerComponent:
// the container with its component (COMPONENT_ID, also as COMP_ID) and module, {} when unknown.
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.layout.LayoutStore;
import org.json.JSONObject;

public class ContainerComponent {
    public JSONObject getDataModel(Long containerId) throws Exception {
        return LayoutStore.container(containerId);
    }
}
