// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.logging.logforwarder.impl.SplunkForwarder): sends a
// message to a Splunk HTTP Event Collector at protocol://HOST:PORT/services/collector/event with the config's token.
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SplunkForwarder implements LogForwardInterface {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public boolean sendMessage(HashMap message, HashMap config) {
        return sendMessage(message, config, null);
    }

    public boolean sendMessage(HashMap message, HashMap config, Long time) {
        try {
            String protocol = String.valueOf(config.getOrDefault("protocol", "https")).toLowerCase();
            URL url = new URL((protocol.equals("http") ? "http" : "https") + "://" + config.get("HOST") + ":" + config.get("PORT") + "/services/collector/event");
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Content-Type", "application/json");
            Object token = config.containsKey("token") ? config.get("token") : config.get("TOKEN");
            c.setRequestProperty("Authorization", "Splunk " + token);
            JSONObject body = new JSONObject().put("time", (time == null ? System.currentTimeMillis() : time) / 1000.0).put("event", new JSONObject(message));
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Splunk forwarding failed", e);
            return false;
        }
    }
}
