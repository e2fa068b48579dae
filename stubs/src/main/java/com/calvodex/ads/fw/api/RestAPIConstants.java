// Stand-in for the maker's REST API constants holder com.calvodex.ads.fw.api.RestAPIConstants (no constant is used by the program).
package com.calvodex.ads.fw.api;

public interface RestAPIConstants {
}
