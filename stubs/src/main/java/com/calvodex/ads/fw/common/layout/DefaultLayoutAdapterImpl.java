// Stand-in for the maker's default dashboard layout hook com.calvodex.ads.fw.common.layout.DefaultLayoutAdapterImpl
// (extended by the program): every menu is available unless the product says otherwise.
package com.calvodex.ads.fw.common.layout;

public class DefaultLayoutAdapterImpl {
    public boolean isMenuAvailable(String menuName) throws Exception {
        return true;
    }
}
