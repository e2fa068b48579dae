// Stand-in for the maker's framework (com.calvodex.ads.fw.proxy.ProxyHandler): the proxy server settings (SERVER_NAME,
// PORT, USER_NAME, PASSWORD), kept as the product parameter PROXY_SETTINGS; empty when no proxy is set.
package com.calvodex.ads.fw.proxy;

import com.calvodex.ads.fw.util.CommonUtil;
import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONObject;

public class ProxyHandler {
    private static final String PARAM = "PROXY_SETTINGS";

    public static JSONObject getProxySettings() {
        String v = CommonUtil.getProductParamValue(PARAM);
        return v == null ? new JSONObject() : new JSONObject(v);
    }

    public static void setProxySettings(JSONObject settings) throws Exception {
        if (!CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), PARAM, settings.toString()))
            throw new Exception("Proxy settings not saved");
    }

    /** Throws when the proxy does not accept a connection within 10 seconds. */
    public static void testConnection(JSONObject settings) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(settings.getString("SERVER_NAME"), Integer.parseInt(settings.get("PORT").toString())), 10000);
        }
    }
}
