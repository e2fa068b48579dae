/*
 * Lets every license upgrade proceed, returning true beforehand and doing nothing afterwards.
 */
package com.calvodex.erp.server.adsimpl;

import org.json.JSONObject;

public class LicenseAdapter implements com.calvodex.ads.fw.license.LicenseAdapter
{
    @Override
    public boolean preLicenseUpgrade(JSONObject jsonObject)
    {
        return true;
    }

    @Override
    public void postLicenseUpgrade(JSONObject jsonObject)
    {
        
    }
}
