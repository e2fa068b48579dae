// Stand-in for the maker's REST API client com.calvodex.ads.fw.api.RestAPI: calls an API of an
// integrated product over HTTP (form POST with this product's name, a fresh handshake key from
// RestAPIKey and RESPONSE_TYPE=json) and keeps the answer.
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.util.CommonUtil;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import org.json.JSONObject;

public class RestAPI {
    private String responseText;

    public void execute(Long productId, String apiName, Properties params) throws Exception {
        String product = CommonUtil.getProductName(String.valueOf(productId));
        if (product == null) throw new Exception("00000006");
        StringBuilder form = new StringBuilder();
        Properties all = new Properties();
        if (params != null) all.putAll(params);
        all.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
        all.setProperty("HANDSHAKE_KEY", handshakeKey());
        all.setProperty("RESPONSE_TYPE", "json");
        for (String k : all.stringPropertyNames()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(all.getProperty(k), StandardCharsets.UTF_8));
        }
        responseText = RestAPIUtil.getConnectionResult(RestAPIUtil.getAPIURL(product, apiName), form.toString());
    }

    /** The program's current handshake key (com.calvodex.ads.fw.api.RestAPIKey, looked up so the stubs build alone). */
    private static String handshakeKey() throws Exception {
        return (String) Class.forName("com.calvodex.ads.fw.api.RestAPIKey").getMethod("getKey").invoke(null);
    }

    public String getResponseText() {
        return responseText;
    }

    public JSONObject getResponseJSON() {
        return new JSONObject(responseText);
    }

    public boolean isResponseAvailable() {
        return responseText != null && !responseText.trim().isEmpty();
    }
}
