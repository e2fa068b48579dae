// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm): stores the down-time
// notification settings of a product in its ADSDownTimeSettings row (keyed by PRODUCT_ID).
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class DownTimeAlarm {
    /** settings: PRODUCT_NAME and the columns to set (IS_ENABLED, SUBJECT, CONTENT...). */
    public static void updateDownTimeSettings(JSONObject settings) {
        try {
            String product = settings.optString("PRODUCT_NAME", CommonUtil.getProductName());
            Long productId = CommonUtil.getProductId(product);
            if (productId == null) productId = CommonUtil.getProductId();
            DataObject d = DataAccess.get("ADSDownTimeSettings", new Criteria(Column.getColumn("ADSDownTimeSettings", "PRODUCT_ID"), productId, 0));
            boolean isNew = d.isEmpty();
            Row row = isNew ? new Row("ADSDownTimeSettings") : d.getFirstRow("ADSDownTimeSettings");
            row.set("PRODUCT_ID", productId);
            for (String key : settings.keySet()) if (!key.equals("PRODUCT_NAME")) row.set(key, settings.get(key));
            if (isNew) { d = new WritableDataObject(); d.addRow(row); DataAccess.add(d); }
            else { d.updateRow(row); DataAccess.update(d); }
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "Saving down-time settings failed", e);
        }
    }
}
