// Stand-in for the maker's framework (com.calvodex.ads.fw.ha.HAHandler): high availability (a standby server taking over
// the product). No standby server exists for this installation, so HA is never enabled.
package com.calvodex.ads.fw.ha;

public class HAHandler {
    private static String productHome;

    public static void setProductHome(String home) { productHome = home; }

    public static boolean isHAEnabled() { return false; }
}
