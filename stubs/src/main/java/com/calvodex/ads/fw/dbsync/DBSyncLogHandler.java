// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.DBSyncLogHandler): queue of published sync events
// waiting for DBSynchronizer.
package com.calvodex.ads.fw.dbsync;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DBSyncLogHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSDBSyncLogger");
    private static final ConcurrentLinkedQueue<JSONObject> EVENTS = new ConcurrentLinkedQueue<JSONObject>();

    public static void addEvent(JSONObject event) {
        if (event == null || event.optJSONArray("ROWS") == null || event.getJSONArray("ROWS").length() == 0) return;
        EVENTS.add(event);
        LOGGER.fine("DB sync event queued: " + event);
    }

    static List<JSONObject> takeEvents() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject e; (e = EVENTS.poll()) != null; ) out.add(e);
        return out;
    }
}
