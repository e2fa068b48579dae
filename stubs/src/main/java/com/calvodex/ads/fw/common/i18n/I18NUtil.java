// Stand-in for the maker's framework locale helper com.calvodex.ads.fw.common.i18n.I18NUtil: the same
// look-ups as com.calvodex.ads.fw.i18n.I18NUtil.
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

public class I18NUtil {
    public static Locale getLocale(String locale) {
        return com.calvodex.ads.fw.i18n.I18NUtil.getLocale(locale);
    }

    public static Locale getLocale(Long localeId) {
        return com.calvodex.ads.fw.i18n.I18NUtil.getLocale(localeId);
    }

    public static Long getLocaleId(Long userId) {
        return com.calvodex.ads.fw.i18n.I18NUtil.getLocaleId(userId);
    }

    public static Locale getDefaultLocale() {
        return com.calvodex.ads.fw.i18n.I18NUtil.getDefaultLocale();
    }
}
