// Stand-in for the maker's framework (com.calvodex.ads.fw.adsync.ADSyncHandler): reads directory objects from a domain
// controller and hands them to an ADSyncInterface. The directory is the stand-in organization of nativehost.NativeHost
// (the Windows hosts' stand-in): a sync delivers the described objects of each requested type under the domain's
// DEFAULT_NAMING_CONTEXT (none without a description), then ends the type with waitForCompletion.
package com.calvodex.ads.fw.adsync;

import java.util.Properties;
import java.util.logging.Logger;

public class ADSyncHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public static void synchronizeData(Properties domainDetails, String[] objectTypes, boolean isIncremental, boolean isFullSync,
            boolean isSyncDeleted, ADSyncInterface receiver, int pageSize, Object extra) {
        for (String type : objectTypes) {
            String base = domainDetails == null ? null : (String) domainDetails.get("DEFAULT_NAMING_CONTEXT");
            java.util.List<Properties> objects = nativehost.NativeHost.syncObjects(type, base);
            LOGGER.info("AD sync of " + type + " for " + base + ": " + objects.size() + " objects read");
            for (Properties o : objects) {
                receiver.addRow(o);
            }
            receiver.waitForCompletion(type);
        }
    }
}
