// Stand-in for the maker's dashboard layout settings com.calvodex.ads.fw.common.layout.Layout.
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.util.FwDb;

public class Layout {
    /** Stores the layout's auto refresh interval (ADSLayout.REFRESH_INTERVAL). */
    public static void updateLayoutRefreshInterval(long layoutId, long refreshInterval) throws Exception {
        FwDb.update("UPDATE ADSLayout SET REFRESH_INTERVAL = ? WHERE LAYOUT_ID = ?", refreshInterval, layoutId);
    }
}
