// Stand-in for the maker's licence library (com.adventnet.tools.prevalent.LUtil): where the licence store lives.
package com.adventnet.tools.prevalent;

public class LUtil {
    private static String licenseDir = "lib";
    public static void setLicenseDir(String dir) { licenseDir = dir; }
}
