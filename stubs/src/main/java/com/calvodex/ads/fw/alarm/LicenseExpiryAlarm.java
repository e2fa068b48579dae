// Stand-in for the maker's scheduled licence expiry alert com.calvodex.ads.fw.alarm.LicenseExpiryAlarm:
// runs the expiry check of com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm. LICENCE: stays in force.
package com.calvodex.ads.fw.alarm;

import org.json.JSONObject;

public class LicenseExpiryAlarm {
    public static JSONObject triggerMail(boolean scheduled) throws Exception {
        return com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm.constructMail();
    }
}
