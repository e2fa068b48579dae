// Stand-in for the maker's dashboard widget renderer hook com.calvodex.ads.fw.layout.ComponentGenerator
// (implemented by the program). The program's renderers take either kind of resource bundle: a call with
// the common bundle reaches a renderer written for the other kind through the default method.
package com.calvodex.ads.fw.layout;

import org.json.JSONObject;

public interface ComponentGenerator {
    default JSONObject generate(JSONObject dataModel, com.calvodex.ads.fw.common.i18n.ADSResourceBundle... rb) throws Exception {
        return generate(dataModel, (com.calvodex.ads.fw.i18n.ADSResourceBundle[]) rb);
    }

    default JSONObject generate(JSONObject dataModel, com.calvodex.ads.fw.i18n.ADSResourceBundle... rb) throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " renders no component");
    }
}
