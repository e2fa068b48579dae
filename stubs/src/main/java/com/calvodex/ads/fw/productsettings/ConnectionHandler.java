// Stand-in for the maker's framework (com.calvodex.ads.fw.productsettings.ConnectionHandler): the advanced connection
// settings (protocols, ciphers) of the web server, as server.xml holds them.
package com.calvodex.ads.fw.productsettings;

import com.calvodex.ads.fw.util.XMLHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;

public class ConnectionHandler {
    public static JSONObject getSettings(HttpSession session) {
        try {
            return new XMLHandler("server.xml").getConnectorAttributes();
        } catch (Exception e) {
            Logger.getLogger("ADSLogger").log(Level.INFO, "Cannot read the connection settings", e);
            return new JSONObject();
        }
    }
}
