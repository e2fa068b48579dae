// Stand-in for the maker's licence file reader com.calvodex.ads.fw.license.LicenseXMLParser: reads an
// uploaded licence XML (Product and Component elements named by a Name attribute, an optional
// ParentAppLicense element) and hands out its parts as text. It validates nothing.
package com.calvodex.ads.fw.license;

import java.io.File;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseXMLParser {
    private final Document doc;

    public LicenseXMLParser(String path) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        doc = f.newDocumentBuilder().parse(new File(path));
    }

    private Element find(String tag, String name) {
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (name == null || name.equals(e.getAttribute("Name"))) return e;
        }
        return null;
    }

    private static String text(Element e) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(e), new StreamResult(w));
        return w.toString();
    }

    public JSONArray getAllProductNames() {
        JSONArray names = new JSONArray();
        NodeList nodes = doc.getElementsByTagName("Product");
        for (int i = 0; i < nodes.getLength(); i++) names.put(((Element) nodes.item(i)).getAttribute("Name"));
        return names;
    }

    public String getProductLicense(String productName) throws Exception {
        Element e = find("Product", productName);
        if (e == null) throw new Exception("No licence for " + productName);
        return text(e);
    }

    public boolean isComponentPresent(String name) {
        return find("Component", name) != null;
    }

    public String getComponentLicense(String name) throws Exception {
        Element e = find("Component", name);
        if (e == null) throw new Exception("No component licence for " + name);
        return text(e);
    }

    public String getParentAppLicense() {
        Element e = find("ParentAppLicense", null);
        return e == null ? null : e.getTextContent().trim();
    }
}
