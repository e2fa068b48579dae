// Stand-in for the maker's framework (com.calvodex.ads.fw.globalsearch.GlobalSearchInterface): a product's source of
// global-search entries (its tabs, reports and settings).
package com.calvodex.ads.fw.globalsearch;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public interface GlobalSearchInterface {
    JSONArray getGlobalSearchData(HttpServletRequest request);
}
