// Stand-in for the maker's framework locale helper com.calvodex.ads.fw.i18n.I18NUtil: user locales
// from AdsUserVsLocale / AdsLocaleDetails, the default from the DEFAULT_LOCALE product parameter.
package com.calvodex.ads.fw.i18n;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FwDb;
import java.util.Locale;
import org.json.JSONObject;

public class I18NUtil {

    /** "en_US" or "en-US" to a Locale; null or empty gives the default locale. */
    public static Locale getLocale(String locale) {
        if (locale == null || locale.trim().isEmpty()) return getDefaultLocale();
        String[] p = locale.trim().split("[_-]");
        return p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
    }

    public static Locale getLocale(Long localeId) {
        try {
            JSONObject r = FwDb.first("SELECT LANGUAGE, COUNTRY FROM AdsLocaleDetails WHERE LOCALE_ID = ?", localeId);
            if (r != null) return new Locale(r.optString("LANGUAGE", ""), r.optString("COUNTRY", ""));
        } catch (Exception e) {
            // no such locale: default below
        }
        return getDefaultLocale();
    }

    public static Long getLocaleId(Long userId) {
        try {
            return FwDb.toLong(FwDb.scalar("SELECT LOCALE_ID FROM AdsUserVsLocale WHERE USER_ID = ?", userId));
        } catch (Exception e) {
            return null;
        }
    }

    public static Locale getDefaultLocale() {
        String def = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
        return def == null || def.trim().isEmpty() ? Locale.US : getLocale(def);
    }
}
