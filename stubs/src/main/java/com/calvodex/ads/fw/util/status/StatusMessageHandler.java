// Stand-in for the maker's status banner store com.calvodex.ads.fw.util.status.StatusMessageHandler:
// rows of Adsstatusmessages (MODULE_NAME, MESSAGE_TAG, IS_VISIBLE, MESSAGE_PARAMS as JSON text,
// HANDLER_CLASS naming an optional StatusMessage implementation that filters the module's tags).
package com.calvodex.ads.fw.util.status;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.FwDb;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class StatusMessageHandler {
    private static final Logger LOG = Logger.getLogger("ADSLogger");

    /** Shows or hides a banner. A hide that is not forced leaves an already shown banner as it is. */
    public static boolean updateStatusMessage(String module, String tag, boolean isVisible, boolean isForceUpdate, JSONObject params) {
        try {
            String p = params == null ? "{}" : params.toString();
            JSONObject row = FwDb.first("SELECT IS_VISIBLE FROM Adsstatusmessages WHERE MODULE_NAME = ? AND MESSAGE_TAG = ?", module, tag);
            if (row == null) {
                FwDb.update("INSERT INTO Adsstatusmessages (MODULE_NAME, MESSAGE_TAG, IS_VISIBLE, MESSAGE_PARAMS) VALUES (?, ?, ?, ?)", module, tag, isVisible, p);
            } else if (isVisible || isForceUpdate) {
                FwDb.update("UPDATE Adsstatusmessages SET IS_VISIBLE = ?, MESSAGE_PARAMS = ? WHERE MODULE_NAME = ? AND MESSAGE_TAG = ?", isVisible, p, module, tag);
            }
            return true;
        } catch (Exception e) {
            LOG.log(Level.INFO, "updateStatusMessage " + tag, e);
            return false;
        }
    }

    /** Puts the visible banners ({tag: text}) into the request attribute STATUS_MESSAGES and returns them. */
    public static JSONObject getDataSource(HttpServletRequest request, String selectedTab) throws Exception {
        JSONObject result = new JSONObject();
        Map<String, JSONObject> byHandler = new LinkedHashMap<>();
        for (JSONObject r : FwDb.query("SELECT * FROM Adsstatusmessages WHERE IS_VISIBLE = ?", Boolean.TRUE)) {
            JSONObject params = new JSONObject(r.optString("MESSAGE_PARAMS", "{}"));
            String tag = r.getString("MESSAGE_TAG");
            String text = params.has("MESSAGE") ? params.getString("MESSAGE") : I18N.getInstance().getBundle(request).getString(tag);
            byHandler.computeIfAbsent(r.optString("HANDLER_CLASS", ""), k -> new JSONObject()).put(tag, text);
        }
        for (Map.Entry<String, JSONObject> e : byHandler.entrySet()) {
            JSONObject tags = e.getValue();
            if (!e.getKey().isEmpty()) {
                StatusMessage handler = (StatusMessage) Class.forName(e.getKey()).getDeclaredConstructor().newInstance();
                tags = handler.getStatusMsg(request, tags);
            }
            if (tags != null) for (String k : tags.keySet()) result.put(k, tags.get(k));
        }
        request.setAttribute("STATUS_MESSAGES", result);
        return result;
    }
}
