// Stand-in for the maker's framework (com.calvodex.ads.fw.adsync.ADSyncHandler): reads directory objects from a domain
// controller and hands them to an ADSyncInterface. No Active Directory can be reached from this machine, so a sync
// delivers no objects: each requested object type ends at once with waitForCompletion.
package com.calvodex.ads.fw.adsync;

import java.util.Properties;
import java.util.logging.Logger;

public class ADSyncHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public static void synchronizeData(Properties domainDetails, String[] objectTypes, boolean isIncremental, boolean isFullSync,
            boolean isSyncDeleted, ADSyncInterface receiver, int pageSize, Object extra) {
        for (String type : objectTypes) {
            LOGGER.info("AD sync of " + type + " for " + (domainDetails == null ? null : domainDetails.get("DEFAULT_NAMING_CONTEXT"))
                    + ": no domain controller reachable, no objects read");
            receiver.waitForCompletion(type);
        }
    }
}
