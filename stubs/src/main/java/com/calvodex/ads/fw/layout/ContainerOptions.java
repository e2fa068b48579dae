// Stand-in for the maker's dashboard chart options com.calvodex.ads.fw.layout.ContainerOptions: the
// container's ADSContainerVsType rows under TYPE, keyed by PRIORITY_ID.
package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public class ContainerOptions {
    public JSONObject getDataModel(Long containerId) throws Exception {
        return LayoutStore.options(containerId);
    }
}
