// Stand-in for the maker's framework resource bundle com.calvodex.ads.fw.i18n.ADSResourceBundle: the
// program's ApplicationResources properties under server.dir/resources (erp/ and top level; the
// _<language> and _<language>_<COUNTRY> files override the base one). A missing or empty key
// answers the key itself.
package com.calvodex.ads.fw.i18n;

import com.calvodex.ads.fw.util.FwDb;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class ADSResourceBundle extends ResourceBundle {
    private static final String[] BASES = {"resources/ApplicationResources", "resources/erp/ApplicationResources"};
    private final Properties props = new Properties();
    private final Locale locale;

    public ADSResourceBundle(Locale locale) {
        this.locale = locale;
        for (String base : BASES) {
            load(base + ".properties");
            if (locale != null && !locale.getLanguage().isEmpty()) {
                load(base + "_" + locale.getLanguage() + ".properties");
                if (!locale.getCountry().isEmpty()) load(base + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties");
            }
        }
    }

    private void load(String relative) {
        File f = new File(FwDb.serverDir(), relative);
        if (!f.isFile()) return;
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (Exception e) {
            // unreadable file: its keys answer themselves
        }
    }

    @Override
    protected Object handleGetObject(String key) {
        String v = props.getProperty(key);
        return v == null || v.isEmpty() ? key : v;
    }

    /** The message of key with {0}, {1}... filled from params. */
    public String handleGetObject(String key, String[] params) {
        String text = (String) handleGetObject(key);
        return params == null || params.length == 0 ? text : MessageFormat.format(text, (Object[]) params);
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(props.stringPropertyNames());
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
