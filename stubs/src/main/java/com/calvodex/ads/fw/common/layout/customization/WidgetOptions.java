// Stand-in for the maker's dashboard widget catalogue com.calvodex.ads.fw.common.layout.customization.WidgetOptions.
package com.calvodex.ads.fw.common.layout.customization;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.LayoutStore;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.util.Iterator;
import java.util.ResourceBundle;
import org.json.JSONObject;

public class WidgetOptions {
    /** The components of the ADSLayoutModules rows that crit selects: {LHS_COMPONENTS: {COMP_ID: {COMP_ID, COMP_NAME, COMP_DISPLAY_NAME, MODULE_ID, MODULE_NAME}}}. */
    public static JSONObject getWidgetsBasedOnCriteria(Criteria crit, ResourceBundle rb) throws Exception {
        JSONObject lhs = new JSONObject();
        Iterator<?> modules = CommonUtil.getPersistence().get("ADSLayoutModules", crit).getRows("ADSLayoutModules");
        while (modules.hasNext()) {
            Row m = (Row) modules.next();
            for (JSONObject c : FwDb.query("SELECT mc.*, m.NAME AS MODULE_NAME FROM ADSModuleVsComponent mc JOIN ADSLayoutModules m ON m.MODULE_ID = mc.MODULE_ID "
                    + "WHERE mc.MODULE_ID = ? ORDER BY mc.COMPONENT_ID", FwDb.toLong(m.get("MODULE_ID"))))
                lhs.put(String.valueOf(c.get("COMPONENT_ID")), LayoutStore.widget(c, rb));
        }
        return new JSONObject().put("LHS_COMPONENTS", lhs);
    }
}
