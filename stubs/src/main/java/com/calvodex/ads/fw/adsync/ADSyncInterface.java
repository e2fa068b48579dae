// Stand-in for the maker's framework (com.calvodex.ads.fw.adsync.ADSyncInterface): receiver of the rows that a directory
// sync reads from Active Directory.
package com.calvodex.ads.fw.adsync;

import java.util.Properties;

public interface ADSyncInterface {
    void updateListener(Object listener, boolean isFullSync);

    /** Told of a sync error (ERROR_KEY, ERROR_MESSAGE, ERROR_CODE); false stops the sync. */
    boolean handleError(Properties properties);

    /** One directory object: attribute name to an ArrayList of its values. */
    void addRow(Properties properties);

    /** Called once per object type after its last row. */
    boolean waitForCompletion(String syncName);
}
