// Helper of the stand-ins for the maker's dashboard layout framework (com.calvodex.ads.fw.layout and
// com.calvodex.ads.fw.common.layout); not a maker class. Reads and writes the layout tables:
// ADSLayout (LAYOUT_ID, LAYOUT_NAME, USER_ID, REFRESH_INTERVAL), ADSLayoutTabs, ADSLayoutLHS (tab order),
// ADSTabVsContainer (container order, IS_HEADER), ADSLayoutContainers, ADSContainerVsComponent,
// ADSModuleVsComponent, ADSLayoutModules (DATA_PROVIDER_CLASS, GENERATOR_CLASS), ADSContainerVsType.
package com.calvodex.ads.fw.layout;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.FwDb;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LayoutStore {
    private LayoutStore() {}

    public static String text(ResourceBundle rb, Object key) {
        return key == null ? null : rb == null ? key.toString() : rb.getString(key.toString());
    }

    public static Long currentUserId() {
        try {
            Credential c = AuthUtil.getUserCredential();
            return c == null ? null : c.getUserId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The layout named layoutName, else the user's own layout, else a shared (userless) one; LAYOUT_ID as text. */
    public static JSONObject layout(Long userId, String layoutName) throws Exception {
        JSONObject l = null;
        if (layoutName != null && !layoutName.isEmpty()) {
            l = FwDb.first("SELECT * FROM ADSLayout WHERE LAYOUT_NAME = ? ORDER BY (USER_ID = ?) DESC NULLS LAST, LAYOUT_ID", layoutName, userId);
        }
        if (l == null && userId != null) l = FwDb.first("SELECT * FROM ADSLayout WHERE USER_ID = ? ORDER BY LAYOUT_ID", userId);
        if (l == null) l = FwDb.first("SELECT * FROM ADSLayout WHERE USER_ID IS NULL ORDER BY LAYOUT_ID");
        if (l == null) throw new Exception("No dashboard layout" + (layoutName == null ? "" : " named " + layoutName));
        return l.put("LAYOUT_ID", String.valueOf(l.get("LAYOUT_ID")));
    }

    /** The layout's tabs in their order (one tab when tabId is given), names translated where asked. */
    public static JSONArray tabs(long layoutId, Long tabId, ResourceBundle rb) throws Exception {
        JSONArray tabs = new JSONArray();
        for (JSONObject t : FwDb.query("SELECT t.*, l.PRIORITY_ID FROM ADSLayoutTabs t LEFT JOIN ADSLayoutLHS l ON l.TAB_ID = t.TAB_ID "
                + "WHERE t.LAYOUT_ID = ? AND (CAST(? AS BIGINT) IS NULL OR t.TAB_ID = ?) ORDER BY l.PRIORITY_ID, t.TAB_ID", layoutId, tabId, tabId)) {
            if (!Boolean.FALSE.equals(t.opt("IS_TRANSLATION_NEEDED"))) t.put("TAB_NAME", text(rb, t.opt("TAB_NAME")));
            tabs.put(t);
        }
        return tabs;
    }

    public static Long firstTab(Long layoutId) throws Exception {
        JSONArray t = tabs(layoutId, null, null);
        return t.length() == 0 ? null : t.getJSONObject(0).getLong("TAB_ID");
    }

    /** The tab's containers in their order: the header ones, or the others. */
    public static List<JSONObject> containers(long tabId, ResourceBundle rb, boolean header) throws Exception {
        List<JSONObject> list = FwDb.query("SELECT c.*, tc.TAB_ID, tc.PRIORITY_ID, tc.IS_HEADER, cc.COMPONENT_ID, cc.MODULE_ID FROM ADSTabVsContainer tc "
                + "JOIN ADSLayoutContainers c ON c.CONTAINER_ID = tc.CONTAINER_ID LEFT JOIN ADSContainerVsComponent cc ON cc.CONTAINER_ID = c.CONTAINER_ID "
                + "WHERE tc.TAB_ID = ? AND COALESCE(tc.IS_HEADER, FALSE) = ? ORDER BY tc.PRIORITY_ID, c.CONTAINER_ID", tabId, header);
        for (JSONObject c : list) c.put("CONTAINER_NAME", text(rb, c.opt("CONTAINER_NAME")));
        return list;
    }

    /** Containers packed into rows of a 12-column grid by their WIDTH. */
    public static JSONArray rows(List<JSONObject> containers) {
        JSONArray rows = new JSONArray();
        JSONArray row = new JSONArray();
        int used = 0;
        for (JSONObject c : containers) {
            int w = Math.max(1, Math.min(12, c.optInt("WIDTH", 12)));
            if (used + w > 12 && row.length() > 0) { rows.put(row); row = new JSONArray(); used = 0; }
            row.put(c);
            used += w;
        }
        if (row.length() > 0) rows.put(row);
        return rows;
    }

    /** The container with its component and module (DATA_PROVIDER_CLASS, GENERATOR_CLASS, NAME); {} when unknown. */
    public static JSONObject container(Long containerId) throws Exception {
        JSONObject c = FwDb.first("SELECT c.*, cc.COMPONENT_ID, cc.MODULE_ID FROM ADSLayoutContainers c "
                + "LEFT JOIN ADSContainerVsComponent cc ON cc.CONTAINER_ID = c.CONTAINER_ID WHERE c.CONTAINER_ID = ?", containerId);
        if (c == null) return new JSONObject();
        if (c.has("COMPONENT_ID")) {
            c.put("COMP_ID", c.get("COMPONENT_ID"));
            JSONObject comp = component(c.getLong("COMPONENT_ID"), c.has("MODULE_ID") ? c.getLong("MODULE_ID") : null);
            for (String k : comp.keySet()) if (!c.has(k)) c.put(k, comp.get(k));
        }
        return c;
    }

    /** The component with its module's columns; moduleId overrides the component's own module. */
    public static JSONObject component(Long componentId, Long moduleId) throws Exception {
        JSONObject comp = FwDb.first("SELECT * FROM ADSModuleVsComponent WHERE COMPONENT_ID = ?", componentId);
        if (comp == null) return new JSONObject();
        Long module = moduleId != null ? moduleId : FwDb.toLong(comp.opt("MODULE_ID"));
        JSONObject m = FwDb.first("SELECT * FROM ADSLayoutModules WHERE MODULE_ID = ?", module);
        if (m != null) for (String k : m.keySet()) comp.put(k, m.get(k));
        return comp;
    }

    /** {CONTAINER_ID, TYPE: {PRIORITY_ID: {TYPE, IS_STACKED, IS_LOGARITHMIC, CHART_COLOR, PRIORITY_ID}}} */
    public static JSONObject options(Long containerId) throws Exception {
        JSONObject types = new JSONObject();
        for (JSONObject t : FwDb.query("SELECT * FROM ADSContainerVsType WHERE CONTAINER_ID = ? ORDER BY PRIORITY_ID", containerId))
            types.put(String.valueOf(t.opt("PRIORITY_ID")), t);
        return new JSONObject().put("CONTAINER_ID", containerId).put("TYPE", types);
    }

    public static long maxPriority(String table, String column, String value) throws Exception {
        Object max = FwDb.scalar("SELECT MAX(PRIORITY_ID) FROM " + table + " WHERE CAST(" + column + " AS VARCHAR) = ?", value);
        return max == null ? 0L : FwDb.toLong(max);
    }

    /** The layout id when the logged-in user may change it (own or shared layout), else the user's own layout id (-1 if none). */
    public static long loginUserLayoutId(long layoutId) throws Exception {
        Long user = currentUserId();
        JSONObject l = FwDb.first("SELECT USER_ID FROM ADSLayout WHERE LAYOUT_ID = ?", layoutId);
        if (l != null && (!l.has("USER_ID") || (user != null && user.equals(FwDb.toLong(l.get("USER_ID")))))) return layoutId;
        Object own = user == null ? null : FwDb.scalar("SELECT MIN(LAYOUT_ID) FROM ADSLayout WHERE USER_ID = ?", user);
        return own == null ? -1L : FwDb.toLong(own);
    }

    public static Long addTab(long layoutId, String name) throws Exception {
        Map<String, Object> tab = new LinkedHashMap<>();
        tab.put("TAB_NAME", name);
        tab.put("LAYOUT_ID", layoutId);
        tab.put("IS_CUSTOMIZABLE", Boolean.TRUE);
        tab.put("IS_TRANSLATION_NEEDED", Boolean.FALSE);
        Long tabId = FwDb.insert("ADSLayoutTabs", "TAB_ID", tab);
        FwDb.update("INSERT INTO ADSLayoutLHS (TAB_ID, LAYOUT_ID, PRIORITY_ID) VALUES (?, ?, ?)", tabId, layoutId,
                maxPriority("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutId)) + 1);
        return tabId;
    }

    public static void updateTab(long layoutId, long tabId, String name) throws Exception {
        FwDb.update("UPDATE ADSLayoutTabs SET TAB_NAME = ?, IS_TRANSLATION_NEEDED = ? WHERE TAB_ID = ? AND LAYOUT_ID = ?", name, Boolean.FALSE, tabId, layoutId);
    }

    public static void removeTab(long layoutId, long tabId) throws Exception {
        FwDb.update("DELETE FROM ADSTabVsContainer WHERE TAB_ID = ?", tabId);
        FwDb.update("DELETE FROM ADSLayoutTabsVsHeaderComponent WHERE TAB_ID = ?", tabId);
        FwDb.update("DELETE FROM ADSLayoutLHS WHERE TAB_ID = ? AND LAYOUT_ID = ?", tabId, layoutId);
        FwDb.update("DELETE FROM ADSLayoutTabs WHERE TAB_ID = ? AND LAYOUT_ID = ?", tabId, layoutId);
    }

    /** {LAYOUT_ID, TAB_ID, CONTAINER_NAME, WIDTH, HEIGHT, COMPONENT_ID or COMPONENT_NAME, MODULE_ID, GRAPH_TYPE, COLOR} */
    public static Long addContainer(JSONObject p) throws Exception {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("LAYOUT_ID", p.getLong("LAYOUT_ID"));
        c.put("CONTAINER_NAME", p.optString("CONTAINER_NAME", ""));
        c.put("WIDTH", p.optInt("WIDTH", 4));
        c.put("HEIGHT", p.optInt("HEIGHT", 3));
        Long id = FwDb.insert("ADSLayoutContainers", "CONTAINER_ID", c);
        if (p.has("TAB_ID")) FwDb.update("INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID, IS_HEADER) VALUES (?, ?, ?, ?)",
                p.getLong("TAB_ID"), id, maxPriority("ADSTabVsContainer", "TAB_ID", String.valueOf(p.get("TAB_ID"))) + 1, p.optBoolean("IS_HEADER", false));
        if (p.has("GRAPH_TYPE")) FwDb.update("INSERT INTO ADSContainerVsType (CONTAINER_ID, TYPE, PRIORITY_ID, IS_STACKED, IS_LOGARITHMIC, CHART_COLOR) VALUES (?, ?, ?, ?, ?, ?)",
                id, String.valueOf(p.get("GRAPH_TYPE")), 1, Boolean.FALSE, Boolean.TRUE, p.optString("COLOR", null));
        updateComponent(new JSONObject(p.toString()).put("CONTAINER_ID", id));
        return id;
    }

    /** Points the container (CONTAINER_ID) at COMPONENT_ID (or the component named COMPONENT_NAME) of MODULE_ID. */
    public static void updateComponent(JSONObject p) throws Exception {
        Long comp = p.has("COMPONENT_ID") ? Long.valueOf(p.getLong("COMPONENT_ID")) : p.has("COMPONENT_NAME")
                ? FwDb.toLong(FwDb.scalar("SELECT COMPONENT_ID FROM ADSModuleVsComponent WHERE COMPONENT_NAME = ?", p.getString("COMPONENT_NAME"))) : null;
        Long module = p.has("MODULE_ID") ? p.getLong("MODULE_ID") : null;
        long containerId = p.getLong("CONTAINER_ID");
        JSONObject old = FwDb.first("SELECT * FROM ADSContainerVsComponent WHERE CONTAINER_ID = ?", containerId);
        if (old == null) {
            if (comp == null) return;
            FwDb.update("INSERT INTO ADSContainerVsComponent (CONTAINER_ID, COMPONENT_ID, MODULE_ID) VALUES (?, ?, ?)", containerId, comp,
                    module != null ? module : FwDb.toLong(FwDb.scalar("SELECT MODULE_ID FROM ADSModuleVsComponent WHERE COMPONENT_ID = ?", comp)));
        } else {
            FwDb.update("UPDATE ADSContainerVsComponent SET COMPONENT_ID = ?, MODULE_ID = ? WHERE CONTAINER_ID = ?",
                    comp != null ? comp : FwDb.toLong(old.get("COMPONENT_ID")), module != null ? module : FwDb.toLong(old.opt("MODULE_ID")), containerId);
        }
    }

    public static void renameContainer(Long layoutId, Long containerId, String name) throws Exception {
        if (name != null) FwDb.update("UPDATE ADSLayoutContainers SET CONTAINER_NAME = ? WHERE CONTAINER_ID = ? AND LAYOUT_ID = ?", name, containerId, layoutId);
    }

    public static Long moduleId(String name) throws Exception {
        return FwDb.toLong(FwDb.scalar("SELECT MODULE_ID FROM ADSLayoutModules WHERE NAME = ?", name));
    }

    /** Components of modules (all, or the given ones) that no container of the layout shows: {COMP_ID: {...}}. */
    public static JSONObject unusedComponents(Long layoutId, List<Long> modules, ResourceBundle rb) throws Exception {
        JSONObject result = new JSONObject();
        for (JSONObject c : FwDb.query("SELECT mc.*, m.NAME AS MODULE_NAME FROM ADSModuleVsComponent mc JOIN ADSLayoutModules m ON m.MODULE_ID = mc.MODULE_ID "
                + "WHERE NOT EXISTS (SELECT 1 FROM ADSContainerVsComponent cc JOIN ADSLayoutContainers lc ON lc.CONTAINER_ID = cc.CONTAINER_ID "
                + "WHERE cc.COMPONENT_ID = mc.COMPONENT_ID AND lc.LAYOUT_ID = ?) ORDER BY mc.COMPONENT_ID", layoutId)) {
            if (modules != null && !modules.contains(c.getLong("MODULE_ID"))) continue;
            result.put(String.valueOf(c.get("COMPONENT_ID")), widget(c, rb));
        }
        return result;
    }

    public static JSONObject widget(JSONObject c, ResourceBundle rb) {
        return new JSONObject().put("COMP_ID", c.get("COMPONENT_ID")).put("COMPONENT_ID", c.get("COMPONENT_ID"))
                .put("COMP_NAME", c.optString("COMPONENT_NAME", "")).put("COMP_DISPLAY_NAME", text(rb, c.optString("COMPONENT_DISPLAY_NAME", c.optString("COMPONENT_NAME", ""))))
                .put("MODULE_ID", c.get("MODULE_ID")).put("MODULE_NAME", c.optString("MODULE_NAME", ""));
    }

    /** The embed details kept under UNIQUE_ID in ADSEmbedDetails (UNIQUE_ID, TYPE, DETAILS as JSON text). */
    public static JSONObject saveEmbed(String type, JSONObject details) throws Exception {
        Long id = details.has("UNIQUE_ID") ? details.getLong("UNIQUE_ID") : null;
        if (id != null && FwDb.update("UPDATE ADSEmbedDetails SET DETAILS = ? WHERE UNIQUE_ID = ? AND TYPE = ?", details.toString(), id, type) > 0)
            return details;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("TYPE", type);
        row.put("DETAILS", details.toString());
        id = FwDb.insert("ADSEmbedDetails", "UNIQUE_ID", row);
        JSONObject saved = new JSONObject(details.toString()).put("UNIQUE_ID", id);
        FwDb.update("UPDATE ADSEmbedDetails SET DETAILS = ? WHERE UNIQUE_ID = ?", saved.toString(), id);
        return saved;
    }

    public static JSONObject embed(String type, Long id) throws Exception {
        Object d = FwDb.scalar("SELECT DETAILS FROM ADSEmbedDetails WHERE UNIQUE_ID = ? AND TYPE = ?", id, type);
        return d == null ? new JSONObject() : new JSONObject(d.toString());
    }

    /** The layout bean's full model; see LayoutBean.getLayoutDetails. */
    public static JSONObject details(JSONObject layout, ADSResourceBundle rb, boolean fill) throws Exception {
        long layoutId = layout.getLong("LAYOUT_ID");
        JSONArray tabs = tabs(layoutId, null, rb);
        JSONObject d = new JSONObject().put("LAYOUT", layout).put("TABS", tabs).put("RHSDATA", new JSONObject());
        Long first = tabs.length() == 0 ? null : tabs.getJSONObject(0).getLong("TAB_ID");
        d.put("LHSDATA", first == null ? new JSONObject().put("DATA", new JSONArray()) : tabContainers(first, rb, fill));
        d.put("HEADERDATA", new JSONObject().put("IS_CUSTOM", false).put("DATA", first == null ? new JSONArray() : new JSONArray(containers(first, rb, true))));
        return d;
    }

    /** {TAB_ID, DATA: rows of the tab's (non-header) containers}; with fill each container carries its COMPONENT. */
    public static JSONObject tabContainers(long tabId, ResourceBundle rb, boolean fill) throws Exception {
        List<JSONObject> list = containers(tabId, rb, false);
        if (fill) for (JSONObject c : list) c.put("COMPONENT", container(c.getLong("CONTAINER_ID")));
        return new JSONObject().put("TAB_ID", tabId).put("DATA", rows(list));
    }
}
