// Stand-in for the maker's dashboard customization web API com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI
// (extended by the program, which hands each call on to getInstance()). Each call reads its input from
// the request parameter "params" (or "request") as JSON plus the plain parameters, changes the ADS
// layout tables and writes a JSON answer; a layout the logged-in user may not change answers
// HACKING_ATTEMPT and demo mode answers OPERATION_NOT_ALLOWED_DEMO for changes.
package com.calvodex.ads.fw.common.layout;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.layout.LayoutStore;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutCustomizationAPI {
    private static final LayoutCustomizationAPI INSTANCE = new LayoutCustomizationAPI();

    public static LayoutCustomizationAPI getInstance() {
        return INSTANCE;
    }

    private interface Call {
        Object run(JSONObject p, ResourceBundle rb) throws Exception;
    }

    private static String answer(HttpServletRequest request, HttpServletResponse response, boolean change, Call call) {
        Object result;
        try {
            JSONObject p = new JSONObject();
            String json = request.getParameter("params") != null ? request.getParameter("params") : request.getParameter("request");
            if (json != null) p = new JSONObject(json);
            Enumeration<String> names = request.getParameterNames();
            while (names.hasMoreElements()) { String n = names.nextElement(); if (!p.has(n)) p.put(n, request.getParameter(n)); }
            if (change && CommonUtil.isDemo()) result = "OPERATION_NOT_ALLOWED_DEMO";
            else if (p.has("LAYOUT_ID") && LayoutStore.loginUserLayoutId(p.getLong("LAYOUT_ID")) != p.getLong("LAYOUT_ID")) result = "HACKING_ATTEMPT";
            else result = call.run(p, I18N.getInstance().getBundle(request));
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "layout customization", e);
            result = new JSONObject().put("STATUS_MSG", "Failed").put("ERROR", String.valueOf(e.getMessage()));
        }
        CommonUtil.setResponseText(response, String.valueOf(result));
        return null;
    }

    private static JSONObject ok() {
        return new JSONObject().put("STATUS_MSG", "Success");
    }

    private static JSONArray ids(JSONObject p, String key) {
        Object v = p.get(key);
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray(v.toString());
    }

    /** LAYOUT_ID absent: a new layout LAYOUT_NAME of the user; else renames it. */
    public String addOrUpdateView(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            if (p.has("LAYOUT_ID")) {
                FwDb.update("UPDATE ADSLayout SET LAYOUT_NAME = ? WHERE LAYOUT_ID = ?", p.getString("LAYOUT_NAME"), p.getLong("LAYOUT_ID"));
                return ok().put("LAYOUT_ID", p.getLong("LAYOUT_ID"));
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("LAYOUT_NAME", p.getString("LAYOUT_NAME"));
            row.put("USER_ID", LayoutStore.currentUserId());
            return ok().put("LAYOUT_ID", FwDb.insert("ADSLayout", "LAYOUT_ID", row));
        });
    }

    public String addTab(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> ok().put("TAB_ID", LayoutStore.addTab(p.getLong("LAYOUT_ID"), p.getString("TAB_NAME"))));
    }

    public String updateTab(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            LayoutStore.updateTab(p.getLong("LAYOUT_ID"), p.getLong("TAB_ID"), p.getString("TAB_NAME"));
            return ok().put("TAB_ID", p.getLong("TAB_ID"));
        });
    }

    public String changeContainerName(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            LayoutStore.renameContainer(p.getLong("LAYOUT_ID"), p.getLong("CONTAINER_ID"), p.getString("CONTAINER_NAME"));
            return ok();
        });
    }

    public String getWidgetName(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> new JSONObject().put("CONTAINER_NAME",
                LayoutStore.text(rb, LayoutStore.container(p.getLong("CONTAINER_ID")).opt("CONTAINER_NAME"))));
    }

    public String getTabName(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> {
            JSONObject t = FwDb.first("SELECT TAB_NAME, IS_TRANSLATION_NEEDED FROM ADSLayoutTabs WHERE TAB_ID = ?", p.getLong("TAB_ID"));
            return new JSONObject().put("TAB_NAME", t == null ? null : Boolean.FALSE.equals(t.opt("IS_TRANSLATION_NEEDED")) ? t.opt("TAB_NAME") : LayoutStore.text(rb, t.opt("TAB_NAME")));
        });
    }

    /** The components of MODULE_ID (all when absent). */
    public String getComponentsList(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> {
            JSONArray list = new JSONArray();
            for (JSONObject c : FwDb.query("SELECT mc.*, m.NAME AS MODULE_NAME FROM ADSModuleVsComponent mc JOIN ADSLayoutModules m ON m.MODULE_ID = mc.MODULE_ID "
                    + "WHERE CAST(? AS BIGINT) IS NULL OR mc.MODULE_ID = ? ORDER BY mc.COMPONENT_ID", p.has("MODULE_ID") ? p.getLong("MODULE_ID") : null, p.has("MODULE_ID") ? p.getLong("MODULE_ID") : null))
                list.put(LayoutStore.widget(c, rb));
            return list;
        });
    }

    /** With CONTAINER_ID: points it at COMPONENT_ID / MODULE_ID; without: a new container (LAYOUT_ID, TAB_ID, ...). */
    public String addOrUpdateComponent(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            if (p.has("CONTAINER_ID")) { LayoutStore.updateComponent(p); return ok().put("CONTAINER_ID", p.getLong("CONTAINER_ID")); }
            return ok().put("CONTAINER_ID", LayoutStore.addContainer(p));
        });
    }

    /** CONTAINER_ID with any of CONTAINER_NAME, WIDTH, HEIGHT, COMPONENT_ID, MODULE_ID. */
    public String updateWidget(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            long id = p.getLong("CONTAINER_ID");
            JSONObject c = LayoutStore.container(id);
            FwDb.update("UPDATE ADSLayoutContainers SET CONTAINER_NAME = ?, WIDTH = ?, HEIGHT = ? WHERE CONTAINER_ID = ?",
                    p.optString("CONTAINER_NAME", c.optString("CONTAINER_NAME", "")), p.optInt("WIDTH", c.optInt("WIDTH", 4)), p.optInt("HEIGHT", c.optInt("HEIGHT", 3)), id);
            if (p.has("COMPONENT_ID") || p.has("MODULE_ID")) LayoutStore.updateComponent(p);
            return ok();
        });
    }

    /** TAB_IDS: the layout's tabs in their new order. */
    public String setTabsOrder(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            JSONArray tabs = ids(p, "TAB_IDS");
            for (int i = 0; i < tabs.length(); i++)
                FwDb.update("UPDATE ADSLayoutLHS SET PRIORITY_ID = ? WHERE TAB_ID = ? AND LAYOUT_ID = ?", i + 1, tabs.getLong(i), p.getLong("LAYOUT_ID"));
            return ok();
        });
    }

    /** CONTAINER_IDS: the tab's (TAB_ID) containers in their new order. */
    public String setComponentsOrder(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            JSONArray cons = ids(p, "CONTAINER_IDS");
            for (int i = 0; i < cons.length(); i++)
                FwDb.update("UPDATE ADSTabVsContainer SET PRIORITY_ID = ? WHERE CONTAINER_ID = ? AND TAB_ID = ?", i + 1, cons.getLong(i), p.getLong("TAB_ID"));
            return ok();
        });
    }

    /** The layout's tabs that hold no container. */
    public String getEmptyTabs(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> {
            JSONArray empty = new JSONArray();
            JSONArray tabs = LayoutStore.tabs(p.getLong("LAYOUT_ID"), null, rb);
            for (int i = 0; i < tabs.length(); i++)
                if (FwDb.first("SELECT CONTAINER_ID FROM ADSTabVsContainer WHERE TAB_ID = ?", tabs.getJSONObject(i).getLong("TAB_ID")) == null) empty.put(tabs.get(i));
            return empty;
        });
    }

    /** The components the layout does not show yet. */
    public String getWidgets(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> LayoutStore.unusedComponents(p.getLong("LAYOUT_ID"), null, rb));
    }

    /** The widget modules (ADSLayoutModules). */
    public String getWidgetOptions(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> new JSONArray(FwDb.query("SELECT * FROM ADSLayoutModules ORDER BY MODULE_ID")));
    }

    /** The quick links of CONTAINER_ID (ADSQuickLinks: CONTAINER_ID, PRODUCT_ID, DISPLAY_NAME, URL, TARGET, as QuickLinksDataProvider reads them). */
    public String getQuickLinksList(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, false, (p, rb) -> {
            JSONArray links = new JSONArray();
            for (JSONObject l : FwDb.query("SELECT * FROM ADSQuickLinks WHERE CONTAINER_ID = ?", p.getLong("CONTAINER_ID")))
                links.put(l.put("DISPLAY_NAME", LayoutStore.text(rb, l.opt("DISPLAY_NAME"))));
            return links;
        });
    }

    /** Replaces the quick links of CONTAINER_ID with LINKS [{DISPLAY_NAME, URL, TARGET}]: TARGET a report category id or "alert". */
    public String addOrUpdateQuickLinksComponent(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return answer(request, response, true, (p, rb) -> {
            long id = p.getLong("CONTAINER_ID");
            JSONArray links = ids(p, "LINKS");
            FwDb.update("DELETE FROM ADSQuickLinks WHERE CONTAINER_ID = ?", id);
            for (int i = 0; i < links.length(); i++) {
                JSONObject l = links.getJSONObject(i);
                FwDb.update("INSERT INTO ADSQuickLinks (CONTAINER_ID, DISPLAY_NAME, URL, TARGET) VALUES (?, ?, ?, ?)", id, l.getString("DISPLAY_NAME"), l.optString("URL", null), l.optString("TARGET", null));
            }
            return ok();
        });
    }

    /** Copies LAYOUT_ID (tabs, containers, components, chart types) into a new layout of the user named LAYOUT_NAME. */
    public String copyLayout(HttpServletRequest request, HttpServletResponse response) {
        return answer(request, response, true, (p, rb) -> {
            long from = p.getLong("LAYOUT_ID");
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("LAYOUT_NAME", p.optString("LAYOUT_NAME", "Copy of " + FwDb.scalar("SELECT LAYOUT_NAME FROM ADSLayout WHERE LAYOUT_ID = ?", from)));
            l.put("USER_ID", LayoutStore.currentUserId());
            long to = FwDb.insert("ADSLayout", "LAYOUT_ID", l);
            JSONArray tabs = LayoutStore.tabs(from, null, null);
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject t = tabs.getJSONObject(i);
                long tab = LayoutStore.addTab(to, t.optString("TAB_NAME", ""));
                FwDb.update("UPDATE ADSLayoutTabs SET ICON_STYLE = ?, IS_CUSTOMIZABLE = ?, IS_TRANSLATION_NEEDED = ? WHERE TAB_ID = ?",
                        t.opt("ICON_STYLE"), t.opt("IS_CUSTOMIZABLE"), t.opt("IS_TRANSLATION_NEEDED"), tab);
                for (boolean header : new boolean[] {false, true}) {
                    List<JSONObject> cons = LayoutStore.containers(t.getLong("TAB_ID"), null, header);
                    for (JSONObject c : cons) {
                        JSONObject n = new JSONObject(c.toString()).put("LAYOUT_ID", to).put("TAB_ID", tab).put("IS_HEADER", header);
                        long copy = LayoutStore.addContainer(n);
                        FwDb.update("INSERT INTO ADSContainerVsType (CONTAINER_ID, TYPE, PRIORITY_ID, IS_STACKED, IS_LOGARITHMIC, CHART_COLOR) "
                                + "SELECT ?, TYPE, PRIORITY_ID, IS_STACKED, IS_LOGARITHMIC, CHART_COLOR FROM ADSContainerVsType WHERE CONTAINER_ID = ?", copy, c.getLong("CONTAINER_ID"));
                    }
                }
            }
            return ok().put("LAYOUT_ID", to);
        });
    }
}
