// Stand-in for the maker's Windows service wrapper helper com.calvodex.ads.fw.util.WrapperUtil. Windows
// services do not exist here: the product is never installed as one, and installing fails.
package com.calvodex.ads.fw.util;

public class WrapperUtil {
    public static boolean isInstalledAsService() {
        return false;
    }

    public static void installAsService() throws Exception {
        throw new Exception("o365.header.tab_component.notification.service_install_failed");
    }
}
