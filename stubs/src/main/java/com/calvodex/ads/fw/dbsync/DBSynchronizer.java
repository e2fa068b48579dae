// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.DBSynchronizer): sends the queued sync events to the
// subscribing products. Those are other products integrated with this one (AD360, Log360...) on other hosts; none can
// run here, so the queued events are taken and logged as undelivered.
package com.calvodex.ads.fw.dbsync;

import java.util.List;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DBSynchronizer {
    private static final Logger LOGGER = Logger.getLogger("ADSDBSyncLogger");

    public static synchronized void syncWithSubscribers() {
        List<JSONObject> events = DBSyncLogHandler.takeEvents();
        if (!events.isEmpty()) LOGGER.info(events.size() + " DB sync event(s) not sent: no subscribing product is integrated");
    }
}
