// Stand-in for the maker's framework (com.calvodex.ads.fw.globalsearch.GlobalSearchHandler): global search. Entries come
// from the product's GlobalSearchInterface (class named by the product parameter GLOBAL_SEARCH_CLASS, default the ERP
// one). A user's frequently used entries are counted in the product parameter GLOBAL_SEARCH_FAVORITES_<userId>.
package com.calvodex.ads.fw.globalsearch;

import com.calvodex.ads.fw.util.CommonUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSearchHandler {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static final int FAVORITES_SHOWN = 5;

    public JSONArray getGlobalSearchData(HttpServletRequest request) {
        String cls = CommonUtil.getProductParamValue("GLOBAL_SEARCH_CLASS");
        try {
            Object source = Class.forName(cls != null ? cls : "com.calvodex.erp.client.ember.api.common.GlobalSearchHandler").getDeclaredConstructor().newInstance();
            return ((GlobalSearchInterface) source).getGlobalSearchData(request);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "No global search source", e);
            return new JSONArray();
        }
    }

    private static String key(Long userId) { return "GLOBAL_SEARCH_FAVORITES_" + userId; }

    private static JSONObject favorites(Long userId) {
        String v = CommonUtil.getProductParamValue(key(userId));
        return v == null ? new JSONObject() : new JSONObject(v);
    }

    /** Counts one use of the entry given in params (keyed by its ID, else NAME). */
    public synchronized void updateFavoritesSearch(JSONObject params, Long userId) {
        String id = params.optString("ID", params.optString("NAME", params.toString()));
        JSONObject favs = favorites(userId);
        JSONObject entry = favs.optJSONObject(id);
        int count = entry == null ? 0 : entry.optInt("COUNT");
        favs.put(id, new JSONObject().put("DETAILS", params).put("COUNT", count + 1).put("PRODUCT_ID", params.opt("productId")));
        CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), key(userId), favs.toString());
    }

    /** The user's most used entries for the product: {id: details}, at most five. */
    public JSONObject getFavoriteSearches(ResourceBundle rb, Long userId, long productId) {
        JSONObject favs = favorites(userId);
        List<String> ids = new ArrayList<String>(favs.keySet());
        ids.removeIf(id -> favs.getJSONObject(id).has("PRODUCT_ID") && favs.getJSONObject(id).optLong("PRODUCT_ID", productId) != productId);
        ids.sort((a, b) -> favs.getJSONObject(b).optInt("COUNT") - favs.getJSONObject(a).optInt("COUNT"));
        JSONObject out = new JSONObject();
        for (String id : ids.subList(0, Math.min(FAVORITES_SHOWN, ids.size()))) out.put(id, favs.getJSONObject(id).get("DETAILS"));
        return out;
    }
}
