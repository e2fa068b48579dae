// Stand-in for the maker's dashboard widget data hook com.calvodex.ads.fw.layout.ComponentDataProvider (implemented by the program).
package com.calvodex.ads.fw.layout;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public interface ComponentDataProvider {
    JSONObject getDataModel(HttpServletRequest request, JSONObject params) throws Exception;

    boolean isDataAvailable();
}
