// Stand-in for the maker's framework (com.calvodex.ads.fw.sms.SMSHandler): SMS through an HTTP SMS gateway. Settings are
// the product parameter SMS_SETTINGS: {"SELECTED_PROVIDER":"custom","API_SETTINGS":{"URL","HTTP_METHOD" (GET/POST),
// "ACCESS_PARAM" ("name":"value" pairs sent with every request),"MESSAGE_PARAM","MOBILE_PARAM" (names of the message and
// phone number parameters; default message, mobile)}}.
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.util.CommonUtil;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class SMSHandler {
    public static JSONObject getSMSSettings() {
        String v = CommonUtil.getProductParamValue("SMS_SETTINGS");
        return v == null ? new JSONObject() : new JSONObject(v);
    }

    public static boolean isSMSConfigured() {
        JSONObject api = getSMSSettings().optJSONObject("API_SETTINGS");
        return api != null && !api.optString("URL").isEmpty();
    }

    public static void sendSMS(String[] phoneNumbers, String message) throws Exception {
        JSONObject api = getSMSSettings().optJSONObject("API_SETTINGS");
        if (api == null || api.optString("URL").isEmpty()) throw new Exception("SMS gateway not configured");
        String access = api.optString("ACCESS_PARAM", "").trim();
        JSONObject fixed = access.isEmpty() ? new JSONObject() : new JSONObject(access.startsWith("{") ? access : "{" + access + "}");
        for (String phone : phoneNumbers) {
            StringBuilder q = new StringBuilder();
            for (String k : fixed.keySet()) q.append(q.length() == 0 ? "" : "&").append(enc(k)).append('=').append(enc(String.valueOf(fixed.get(k))));
            q.append(q.length() == 0 ? "" : "&").append(enc(api.optString("MESSAGE_PARAM", "message"))).append('=').append(enc(message));
            q.append('&').append(enc(api.optString("MOBILE_PARAM", "mobile"))).append('=').append(enc(phone));
            boolean post = "POST".equalsIgnoreCase(api.optString("HTTP_METHOD"));
            String url = api.getString("URL");
            HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + (url.contains("?") ? "&" : "?") + q).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (post) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) { out.write(q.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            c.disconnect();
            if (code < 200 || code >= 300) throw new Exception("SMS gateway answered HTTP " + code + " for " + phone);
        }
    }

    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
