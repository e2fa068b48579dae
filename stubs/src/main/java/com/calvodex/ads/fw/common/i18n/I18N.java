// Stand-in for the maker's framework i18n entry point com.calvodex.ads.fw.common.i18n.I18N: as
// com.calvodex.ads.fw.i18n.I18N, handing out com.calvodex.ads.fw.common.i18n.ADSResourceBundle.
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

public class I18N {
    private static final I18N INSTANCE = new I18N();
    private final Map<Locale, ADSResourceBundle> bundles = new ConcurrentHashMap<>();

    public static I18N getInstance() {
        return INSTANCE;
    }

    public ADSResourceBundle getBundle() {
        return getBundle(I18NUtil.getDefaultLocale());
    }

    public ADSResourceBundle getBundle(Locale locale) {
        Locale l = locale == null ? I18NUtil.getDefaultLocale() : locale;
        return bundles.computeIfAbsent(l, ADSResourceBundle::new);
    }

    public ADSResourceBundle getBundle(HttpServletRequest request) {
        return getBundle(com.calvodex.ads.fw.i18n.I18N.localeOf(request));
    }
}
