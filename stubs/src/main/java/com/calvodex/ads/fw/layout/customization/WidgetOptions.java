// Stand-in for the maker's dashboard widget catalogue com.calvodex.ads.fw.layout.customization.WidgetOptions.
package com.calvodex.ads.fw.layout.customization;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.LayoutStore;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetOptions {
    public static Long getModuleId(String moduleName) throws Exception {
        return LayoutStore.moduleId(moduleName);
    }

    /** Components not yet shown in the layout LAYOUT_ID, optionally only of the MODULE_IDS given: {COMP_ID: {...}}. */
    public static JSONObject getUnusedWidgetDetails(JSONObject params, ADSResourceBundle rb) throws Exception {
        List<Long> modules = null;
        JSONArray m = params.optJSONArray("MODULE_IDS");
        if (m != null) { modules = new ArrayList<>(); for (int i = 0; i < m.length(); i++) modules.add(m.getLong(i)); }
        return LayoutStore.unusedComponents(params.getLong("LAYOUT_ID"), modules, rb);
    }
}
