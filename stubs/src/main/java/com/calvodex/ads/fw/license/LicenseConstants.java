// Stand-in for the maker's licence constants holder com.calvodex.ads.fw.license.LicenseConstants (no constant is used by the program).
package com.calvodex.ads.fw.license;

public interface LicenseConstants {
}
