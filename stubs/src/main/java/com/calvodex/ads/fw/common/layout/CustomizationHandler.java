// Stand-in for the maker's dashboard customization helper com.calvodex.ads.fw.common.layout.CustomizationHandler
// (the same rules as com.calvodex.ads.fw.layout.CustomizationHandler).
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.layout.LayoutStore;

public class CustomizationHandler {
    public static long getLoginUserLayoutId(long layoutId) throws Exception {
        return LayoutStore.loginUserLayoutId(layoutId);
    }

    public static long getMaxPriorityId(String table, String column, String value) {
        try {
            return LayoutStore.maxPriority(table, column, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
