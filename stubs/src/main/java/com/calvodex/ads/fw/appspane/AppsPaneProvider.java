// Stand-in for the maker's framework (com.calvodex.ads.fw.appspane.AppsPaneProvider): hook through which a product edits
// the list of integrated products shown in the apps pane before it is sent to the browser.
package com.calvodex.ads.fw.appspane;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public abstract class AppsPaneProvider {
    /** integratedProducts holds RELATED_PRODUCTS and ALL_PRODUCTS; the default leaves them as they are. */
    public void updateProductUrlsIfModified(HttpServletRequest request, JSONObject integratedProducts) {
    }
}
