// Stand-in for the maker's news feed reader com.calvodex.ads.fw.util.FeedParserUtil: fetches an RSS
// feed over HTTP and answers its items as [{title, link, description, pubDate}].
package com.calvodex.ads.fw.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedParserUtil {
    public static JSONArray getRSSAsJSON(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        JSONArray items = new JSONArray();
        try (InputStream in = c.getInputStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = f.newDocumentBuilder().parse(in).getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                JSONObject item = new JSONObject();
                for (String tag : new String[] {"title", "link", "description", "pubDate"}) {
                    NodeList t = e.getElementsByTagName(tag);
                    if (t.getLength() > 0) item.put(tag, t.item(0).getTextContent().trim());
                }
                items.put(item);
            }
        } finally {
            c.disconnect();
        }
        return items;
    }
}
