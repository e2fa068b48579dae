// Stand-in for the Skype for Business module (com.calvodex.skype.server.util.ReportUtil): report texts.
package com.calvodex.skype.server.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ReportUtil {
    /** The bundle's text for the key, the key itself when the bundle has none. */
    public static String getString(ResourceBundle bundle, String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }
}
