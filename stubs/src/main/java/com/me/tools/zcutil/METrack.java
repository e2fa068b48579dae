// Stand-in for the maker's usage-tracking client (com.me.tools.zcutil.METrack): uploads product usage to the maker.
// That service is not part of this build: the tracker thread ends at once and nothing is ever sent.
package com.me.tools.zcutil;

import java.util.Properties;
import java.util.logging.Logger;

public class METrack implements Runnable {
    private static final Logger LOG = Logger.getLogger(METrack.class.getName());
    private static String confDir;

    public METrack(String confDir, String homeDir, String name, ZCDataHandler handler) { METrack.confDir = confDir; }

    public METrack(String confDir, String homeDir, String name, ZCDataHandler handler, String formName, boolean schedule, Properties proxy, String productName) {
        METrack.confDir = confDir;
    }

    public void run() { LOG.info("Usage tracking is not part of this build; nothing will be uploaded"); }

    public static String getConfDir() { return confDir; }
    public static void enable() { }
    public static void disable() { }
    public static void ZCScheduler() { }
    public static void ZCScheduler(Properties proxy) { }
    public static void shutdown() { }
    public static void shutdown(Properties proxy) { }

    /** Nothing is sent; the answer is null (no response). */
    public static String updateMultiFormdData(ApplicationData data, Properties proxy) { return null; }
}
