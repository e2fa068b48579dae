// Stand-in for the maker's persistence framework (com.adventnet.persistence): reads name/value settings from an XML
// file (elements with name and value attributes, or leaf elements whose text is the value) and writes extra settings
// to conf/customer-config.xml (the file ECTagGenerator and MSSQLQueryGenerator look for).
package com.adventnet.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the settings in document order, with a later element of the same name replacing an earlier
 * one; the writer merges new settings over those already in the file, rewrites the whole file with
 * the values escaped, then has PersistenceInitializer reload.
 */
public class ConfigurationParser {
    static final String EXTENDED_FILE = "customer-config.xml";
    private final Map<String, String> values;

    public ConfigurationParser(String path) throws Exception {
        if (!new File(path).isFile()) throw new IOException("No configuration file " + path);
        values = read(new File(path));
    }

    public String getConfigurationValue(String name) { return values.get(name); }

    static Map<String, String> read(File f) {
        Map<String, String> m = new LinkedHashMap<>();
        if (!f.isFile()) return m;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = dbf.newDocumentBuilder().parse(f);
            NodeList all = d.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.hasAttribute("name") && e.hasAttribute("value")) m.put(e.getAttribute("name"), e.getAttribute("value"));
                else if (e != d.getDocumentElement() && e.getElementsByTagName("*").getLength() == 0 && !e.getTextContent().trim().isEmpty())
                    m.put(e.hasAttribute("name") ? e.getAttribute("name") : e.getTagName(), e.getTextContent().trim());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
        return m;
    }

    /** Adds the settings to the extended configuration file and reloads the configuration. */
    public static void writeExtendedPersistenceConfFile(Map confNameVsValue, Object unused1, Object unused2, Object unused3) throws IOException {
        File f = new File(PersistenceInitializer.getServerHome(), "conf/" + EXTENDED_FILE);
        Map<String, String> m = read(f);
        for (Object o : confNameVsValue.entrySet()) { Map.Entry e = (Map.Entry) o; m.put(String.valueOf(e.getKey()), String.valueOf(e.getValue())); }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<persistence-configurations>\n");
        for (Map.Entry<String, String> e : m.entrySet())
            sb.append("  <configuration name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\"/>\n");
        sb.append("</persistence-configurations>\n");
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) { out.write(sb.toString().getBytes("UTF-8")); }
        PersistenceInitializer.loadPersistenceConfigurations();
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }
}
