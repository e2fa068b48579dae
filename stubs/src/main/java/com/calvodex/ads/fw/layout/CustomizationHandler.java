// Stand-in for the maker's dashboard customization helper com.calvodex.ads.fw.layout.CustomizationHandler.
package com.calvodex.ads.fw.layout;

public class CustomizationHandler {
    /** The layout id when the logged-in user may change that layout, else another id (the user's own, or -1). */
    public static long getLoginUserLayoutId(long layoutId) throws Exception {
        return LayoutStore.loginUserLayoutId(layoutId);
    }

    /** The highest PRIORITY_ID of table's rows whose column has value (0 when none). */
    public static long getMaxPriorityId(String table, String column, String value) {
        try {
            return LayoutStore.maxPriority(table, column, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
