// Stand-in for the maker's framework hook com.calvodex.ads.fw.util.ProductDataProvider, extended by the
// program: the product's built-in accounts (none unless the product says so).
package com.calvodex.ads.fw.util;

import org.json.JSONArray;

public class ProductDataProvider {
    public JSONArray getAllDefaultAccounts() {
        return new JSONArray();
    }
}
