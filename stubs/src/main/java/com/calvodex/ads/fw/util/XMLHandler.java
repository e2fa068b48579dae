// Stand-in for the maker's web server settings editor com.calvodex.ads.fw.util.XMLHandler: reads and
// rewrites the connectors of server.home/conf/server.xml and the session timeout and transport
// guarantee of server.home/webapps/erp/WEB-INF/web.xml.
package com.calvodex.ads.fw.util;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class XMLHandler {
    private final File file;
    private final Document doc;

    public XMLHandler(String name) throws Exception {
        file = FwDb.file("web.xml".equalsIgnoreCase(name) ? "webapps/erp/WEB-INF/web.xml" : "conf/" + name);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        doc = f.newDocumentBuilder().parse(file);
    }

    private void save() throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(file));
    }

    private Element connector(boolean ssl) {
        NodeList nodes = doc.getElementsByTagName("Connector");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element c = (Element) nodes.item(i);
            if (c.getAttribute("protocol").toUpperCase().startsWith("AJP")) continue;
            boolean isSsl = "true".equalsIgnoreCase(c.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(c.getAttribute("scheme"));
            if (isSsl == ssl) return c;
        }
        return null;
    }

    private Element first(String tag) {
        NodeList n = doc.getElementsByTagName(tag);
        return n.getLength() == 0 ? null : (Element) n.item(0);
    }

    /** HTTP_PORT, HTTPS_PORT, IS_SSL_ENABLED (an https connector exists), SESSION_EXPIRY_TIME (minutes, from web.xml). */
    public JSONObject getConnectionDetails() throws Exception {
        JSONObject d = new JSONObject();
        Element http = connector(false), https = connector(true);
        if (http != null) d.put("HTTP_PORT", http.getAttribute("port"));
        if (https != null) d.put("HTTPS_PORT", https.getAttribute("port"));
        d.put("IS_SSL_ENABLED", https != null);
        File web = FwDb.file("webapps/erp/WEB-INF/web.xml");
        if (web.isFile()) {
            Element timeout = new XMLHandler("web.xml").first("session-timeout");
            if (timeout != null) d.put("SESSION_EXPIRY_TIME", timeout.getTextContent().trim());
        }
        return d;
    }

    /** The ports of the http and https connectors and whether https is on: {HTTP, HTTPS, SSL}. */
    public JSONObject getConnectionSettings() {
        JSONObject d = new JSONObject();
        Element http = connector(false), https = connector(true);
        if (http != null) d.put("HTTP", http.getAttribute("port"));
        if (https != null) d.put("HTTPS", https.getAttribute("port"));
        return d.put("SSL", https != null);
    }

    /** Every attribute of the http and https connectors: {HTTP: {...}, HTTPS: {...}}. */
    public JSONObject getConnectorAttributes() {
        JSONObject d = new JSONObject();
        for (boolean ssl : new boolean[] {false, true}) {
            Element c = connector(ssl);
            if (c == null) continue;
            JSONObject attrs = new JSONObject();
            NamedNodeMap m = c.getAttributes();
            for (int i = 0; i < m.getLength(); i++) attrs.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
            d.put(ssl ? "HTTPS" : "HTTP", attrs);
        }
        return d;
    }

    /** Sets each given attribute (e.g. sslEnabledProtocols, ciphers) on the https connector. */
    public boolean updateAdvancedConnectionSettings(JSONObject settings) throws Exception {
        Element https = connector(true);
        if (https == null) return false;
        for (String k : settings.keySet()) https.setAttribute(k, String.valueOf(settings.get(k)));
        save();
        return true;
    }

    public void updateConnectionSettings(Boolean sslEnabled, String httpPort, String httpsPort) throws Exception {
        Element http = connector(false), https = connector(true);
        if (http != null) {
            http.setAttribute("port", httpPort);
            if (httpsPort != null) http.setAttribute("redirectPort", httpsPort);
        }
        if (Boolean.TRUE.equals(sslEnabled)) {
            if (https == null && http != null) {
                https = doc.createElement("Connector");
                https.setAttribute("SSLEnabled", "true");
                https.setAttribute("scheme", "https");
                https.setAttribute("secure", "true");
                https.setAttribute("keystoreFile", "./conf/server.keystore");
                http.getParentNode().insertBefore(https, http.getNextSibling());
            }
            if (https != null) https.setAttribute("port", httpsPort);
        } else if (https != null) {
            https.getParentNode().removeChild(https);
        }
        save();
    }

    public void updateSessionSettings(String minutes) throws Exception {
        Element timeout = first("session-timeout");
        if (timeout == null) {
            Element config = doc.createElement("session-config");
            timeout = doc.createElement("session-timeout");
            config.appendChild(timeout);
            doc.getDocumentElement().appendChild(config);
        }
        timeout.setTextContent(String.valueOf(minutes).trim());
        save();
    }

    /** CONFIDENTIAL (https only) or NONE for every transport-guarantee of web.xml. */
    public void updateConfidential(Boolean sslEnabled) throws Exception {
        NodeList n = doc.getElementsByTagName("transport-guarantee");
        for (int i = 0; i < n.getLength(); i++) n.item(i).setTextContent(Boolean.TRUE.equals(sslEnabled) ? "CONFIDENTIAL" : "NONE");
        save();
    }
}
