// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.DBSyncLogHandler): queue of published sync events
// waiting for DBSynchronizer. The persistence layer hands it every row it writes (logRows): a row of a sync module's table
// (DBSyncModulesContainer) goes through this product's Publisher into an event. The framework's own domain configuration
// (ADSDomainHandler) follows the DomainConfiguration rows this product publishes, as it does those a partner sends
// (DBSyncAPI): they are applied through this product's Executor too.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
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

    public static void logRows(List<Row> rows) {
        for (Row row : rows) {
            if (row.getOperationIndex() < 1 || !DBSyncModulesContainer.getTableModuleMap().containsKey(row.getOriginalTableName())) continue;
            try {
                PublisherImpl publisher = (PublisherImpl) DBSyncModulesContainer.getPublisher();
                publisher.addRow(row);
                JSONObject event = publisher.getEventToPublish();
                addEvent(event);
                for (int i = 0; i < event.getJSONArray("ROWS").length(); i++) {
                    JSONObject r = event.getJSONArray("ROWS").getJSONObject(i);
                    if ("DomainConfiguration".equals(r.optString("MODULE_NAME"))) DBSyncModulesContainer.getExecutor().execute(r);
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Publishing a row of " + row.getOriginalTableName() + " failed", e);
            }
        }
    }

    static List<JSONObject> takeEvents() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject e; (e = EVENTS.poll()) != null; ) out.add(e);
        return out;
    }
}
