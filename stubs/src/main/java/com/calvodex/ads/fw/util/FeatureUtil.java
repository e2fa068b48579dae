// Stand-in for the maker's feature switches com.calvodex.ads.fw.util.FeatureUtil: rows of ADSFeatures
// (FEATURE_NAME, IS_ENABLED); a feature without a row is off.
package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class FeatureUtil {
    public static JSONObject getFeatureDetails(String name) {
        JSONObject d = new JSONObject().put("FEATURE_NAME", name).put("IS_ENABLED", false);
        JSONObject row;
        try {
            row = FwDb.first("SELECT FEATURE_NAME, IS_ENABLED FROM ADSFeatures WHERE FEATURE_NAME = ?", name);
        } catch (Exception e) {
            return d;
        }
        if (row != null) d.put("IS_ENABLED", Boolean.TRUE.equals(row.opt("IS_ENABLED")) || "true".equalsIgnoreCase(String.valueOf(row.opt("IS_ENABLED"))));
        return d;
    }

    public static boolean enableFeature(String name) {
        return set(name, true);
    }

    public static boolean disableFeature(String name) {
        return set(name, false);
    }

    private static boolean set(String name, boolean on) {
        try {
            if (FwDb.update("UPDATE ADSFeatures SET IS_ENABLED = ? WHERE FEATURE_NAME = ?", on, name) == 0)
                FwDb.update("INSERT INTO ADSFeatures (FEATURE_NAME, IS_ENABLED) VALUES (?, ?)", name, on);
            return true;
        } catch (Exception e) {
            java.util.logging.Logger.getLogger("ADSLogger").log(java.util.logging.Level.INFO, "feature " + name, e);
            return false;
        }
    }
}
