// Stand-in for the maker's framework (com.calvodex.ads.fw.dbsync.DBSynchronizer): sends the queued sync events to the
// subscribing products: the integrated products (ADSProducts) that registered a sync receiver, the API
// com.calvodex.ads.fw.dbsync.DBSyncAPI, as this product serves its own at /RestAPI/DBSync. Each event goes to each of them
// through the REST API client (parameter EVENT, as DBSyncAPI takes it); with no subscribing product the events are taken
// and logged as undelivered.
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DBSynchronizer {
    private static final Logger LOGGER = Logger.getLogger("ADSDBSyncLogger");
    private static final String SYNC_API = DBSyncAPI.class.getName();

    public static synchronized void syncWithSubscribers() {
        List<JSONObject> events = DBSyncLogHandler.takeEvents();
        if (events.isEmpty()) return;
        List<JSONObject> subscribers;
        try {
            subscribers = FwDb.query("SELECT PRODUCT_ID FROM ADSProductAPIs WHERE API_NAME = ? AND PRODUCT_ID <> ?", SYNC_API, CommonUtil.getProductId());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, events.size() + " DB sync event(s) not sent: the subscribing products cannot be read", e);
            return;
        }
        if (subscribers.isEmpty()) LOGGER.info(events.size() + " DB sync event(s) not sent: no subscribing product is integrated");
        for (JSONObject subscriber : subscribers) {
            Long productId = FwDb.toLong(subscriber.get("PRODUCT_ID"));
            for (JSONObject event : events) {
                try {
                    Properties params = new Properties();
                    params.setProperty("EVENT", event.toString());
                    RestAPI api = new RestAPI();
                    api.execute(productId, SYNC_API, params);
                    LOGGER.fine("DB sync event sent to product " + productId + ": " + api.getResponseText());
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "DB sync event not sent to product " + productId, e);
                }
            }
        }
    }
}
