// Stand-in for the maker's licence promotion hook com.calvodex.ads.fw.license.promotion.LicensePromotionHandler:
// records the licence type a licence change left behind (product parameter PREVIOUS_LICENSE_TYPE).
// LICENCE: stays in force; this changes no licence state.
package com.calvodex.ads.fw.license.promotion;

import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.util.CommonUtil;
import org.json.JSONObject;

public class LicensePromotionHandler {
    public static void updatePromotionComponents(boolean parentApp, JSONObject oldDetails) {
        if (oldDetails == null) return;
        String before = oldDetails.optString("LICENSE_TYPE_CODE", null);
        if (before != null && !before.equals(LicenseManager.getLicenseCode()))
            CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PREVIOUS_LICENSE_TYPE", before);
    }
}
