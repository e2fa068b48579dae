// Stand-in for the maker's REST API registry com.calvodex.ads.fw.api.RestAPIUtil: the APIs of this and
// the integrated products in ADSProductAPIs (API_ID, PRODUCT_ID, API_NAME, API_URL, API_PARAMS as a JSON
// array of allowed parameter names, IS_HS_REQUIRED, IS_ALLOWED_ON_DEMO, API_AUTHORIZATION,
// API_ERROR_HANDLER) and plain HTTP calls to a product's API.
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIUtil {
    /** Parameters the API framework itself sends with every call. */
    private static final Set<String> FRAMEWORK_PARAMS = new HashSet<>(Arrays.asList("PRODUCT_NAME", "HANDSHAKE_KEY", "RESPONSE_TYPE", "userName", "domainName", "operation"));

    /** This product's API served at uri, or null. */
    public static JSONObject getAPIDetails(String uri, Properties params) throws Exception {
        JSONObject api = FwDb.first("SELECT * FROM ADSProductAPIs WHERE PRODUCT_ID = ? AND API_URL = ?", CommonUtil.getProductId(), uri);
        if (api == null) return null;
        api.put("IS_HS_REQUIRED", Boolean.TRUE.equals(api.opt("IS_HS_REQUIRED")));
        api.put("IS_ALLOWED_ON_DEMO", Boolean.TRUE.equals(api.opt("IS_ALLOWED_ON_DEMO")));
        return api;
    }

    /** Whether every parameter is one the API lists (an API listing none takes any). */
    public static boolean isParameterAuthorized(long apiId, Properties params) throws Exception {
        Object list = FwDb.scalar("SELECT API_PARAMS FROM ADSProductAPIs WHERE API_ID = ?", apiId);
        if (list == null || list.toString().trim().isEmpty()) return true;
        JSONArray allowed = new JSONArray(list.toString());
        Set<String> names = new HashSet<>(FRAMEWORK_PARAMS);
        for (int i = 0; i < allowed.length(); i++) names.add(allowed.getString(i));
        return names.containsAll(params.stringPropertyNames());
    }

    /** The full URL of the product's API apiName; "00000006" when there is none. */
    public static String getAPIURL(String productName, String apiName) throws Exception {
        Long productId = CommonUtil.getProductId(productName);
        Object path = FwDb.scalar("SELECT API_URL FROM ADSProductAPIs WHERE PRODUCT_ID = ? AND API_NAME = ?", productId, apiName);
        String base = productId == null ? null : CommonUtil.getProductURL(productId);
        if (path == null || base == null) throw new Exception("00000006");
        return base.replaceAll("/+$", "") + path;
    }

    /** POSTs the form-encoded params to url and answers the response body. */
    public static String getConnectionResult(String url, String params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(30000);
            c.setReadTimeout(120000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) { out.write(params.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) { i.transferTo(body); }
            if (code >= 400) throw new Exception("HTTP " + code + ": " + body.toString(StandardCharsets.UTF_8.name()));
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            c.disconnect();
        }
    }

    /** Registers an integrated product's API ({PRODUCT_ID, API_NAME, API_URL, API_PARAMS, ...}); replace drops its old entry first. */
    public static void addProductApis(JSONObject api, boolean replace) throws Exception {
        long productId = api.getLong("PRODUCT_ID");
        if (replace) FwDb.update("DELETE FROM ADSProductAPIs WHERE PRODUCT_ID = ? AND API_NAME = ?", productId, api.getString("API_NAME"));
        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
        row.put("PRODUCT_ID", productId);
        row.put("API_NAME", api.getString("API_NAME"));
        row.put("API_URL", api.optString("API_URL", null));
        row.put("API_PARAMS", api.has("API_PARAMS") ? api.get("API_PARAMS").toString() : null);
        row.put("IS_HS_REQUIRED", Boolean.parseBoolean(api.optString("IS_HS_REQUIRED", "false")));
        row.put("IS_ALLOWED_ON_DEMO", Boolean.parseBoolean(api.optString("IS_ALLOWED_ON_DEMO", "false")));
        row.put("API_AUTHORIZATION", api.optString("API_AUTHORIZATION", null));
        row.put("API_ERROR_HANDLER", api.optString("API_ERROR_HANDLER", null));
        FwDb.insert("ADSProductAPIs", "API_ID", row);
    }
}
