// Stand-in for the maker's licence upgrade hook com.calvodex.ads.fw.license.LicenseAdapter (implemented by the program).
package com.calvodex.ads.fw.license;

import org.json.JSONObject;

public interface LicenseAdapter {
    boolean preLicenseUpgrade(JSONObject details);

    void postLicenseUpgrade(JSONObject details);
}
