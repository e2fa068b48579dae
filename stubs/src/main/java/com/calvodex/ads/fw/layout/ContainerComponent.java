// Stand-in for the maker's dashboard container model com.calvodex.ads.fw.layout.ContainerComponent:
// a container with its component and module (DATA_PROVIDER_CLASS, GENERATOR_CLASS), {} when unknown.
package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public class ContainerComponent {
    public JSONObject getDataModel(Long containerId) throws Exception {
        return LayoutStore.container(containerId);
    }
}
