// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface): the
// product's own security checks; getSettings({"SETTING_NAME":...}) answers with IS_CONFIGURED.
package com.calvodex.ads.fw.onpremise.securityhardening;

import org.json.JSONObject;

public interface SecurityHardeningInterface {
    JSONObject getSettings(JSONObject params);
}
