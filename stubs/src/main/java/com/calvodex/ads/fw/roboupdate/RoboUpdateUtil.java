// Stand-in for the maker's framework (com.calvodex.ads.fw.roboupdate.RoboUpdateUtil): automatic-update state. The
// update settings are the single ADSRoboUpdateManager row; each update attempt is an ADSRUMAudit row (PRODUCT_ID,
// VERSION, BUILD_NO, UPDATED_TIME, STATUS, STATUS_MESSAGE), a STATUS naming a failure when it failed.
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class RoboUpdateUtil {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    /** Sets ENABLE_UPDATE and UPDATE_MY_SELF of this product's update settings; other products keep theirs. */
    public static void updateColumnsSelfProduct(String productName, boolean enableUpdate, boolean updateMySelf) {
        if (productName == null || !productName.equalsIgnoreCase(CommonUtil.getProductName())) return;
        try {
            DataObject d = DataAccess.get("ADSRoboUpdateManager", (Criteria) null);
            if (d.isEmpty()) return;
            Row r = d.getFirstRow("ADSRoboUpdateManager");
            r.set("ENABLE_UPDATE", String.valueOf(enableUpdate));
            r.set("UPDATE_MY_SELF", String.valueOf(updateMySelf));
            d.updateRow(r);
            DataAccess.update(d);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Updating the update settings failed", e);
        }
    }

    private static Row latest(String productName) throws Exception {
        Long id = CommonUtil.getProductId(productName);
        DataObject d = DataAccess.get("ADSRUMAudit", new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), id == null ? CommonUtil.getProductId() : id, 0));
        Row last = null;
        for (Iterator<Row> it = d.getRows("ADSRUMAudit"); it.hasNext(); ) {
            Row r = it.next();
            if (last == null || ((Number) r.get("UPDATED_TIME")).longValue() > ((Number) last.get("UPDATED_TIME")).longValue()) last = r;
        }
        return last;
    }

    public static boolean isPreviousUpgradeFailed(String productName) {
        try {
            Row r = latest(productName);
            return r != null && String.valueOf(r.get("STATUS")).toLowerCase().contains("fail");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading the update audit failed", e);
            return false;
        }
    }

    /** Columns of the last update attempt when it failed, else empty. */
    public static JSONObject getFailedUpdateDetails(String productName) {
        JSONObject o = new JSONObject();
        try {
            Row r = latest(productName);
            if (r != null && String.valueOf(r.get("STATUS")).toLowerCase().contains("fail"))
                for (String col : r.getColumns()) if (r.get(col) != null) o.put(col, r.get(col));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Reading the update audit failed", e);
        }
        return o;
    }
}
