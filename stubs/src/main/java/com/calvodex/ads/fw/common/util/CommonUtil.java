// Stand-in for the maker's framework utility com.calvodex.ads.fw.common.util.CommonUtil: the members
// the program calls, served like com.calvodex.ads.fw.util.CommonUtil, plus the ADSKeyMapper look-up.
package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.FwDb;
import javax.servlet.http.HttpServletResponse;

public class CommonUtil {
    public static Persistence getPersistence() {
        return com.calvodex.ads.fw.util.CommonUtil.getPersistence();
    }

    public static void setResponseText(HttpServletResponse response, String text) {
        com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, text);
    }

    public static boolean isDemo() {
        return com.calvodex.ads.fw.util.CommonUtil.isDemo();
    }

    public static String getApplicationDomainName() {
        return com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
    }

    /** ADSKeyMapper.CRITERIA_VALUE of the row whose UNIQUE_NAME is key, or null. */
    public static String getMappedValueFromMappingKey(String key) throws Exception {
        Object v = FwDb.scalar("SELECT CRITERIA_VALUE FROM ADSKeyMapper WHERE UNIQUE_NAME = ?", key);
        return v == null ? null : v.toString();
    }
}
