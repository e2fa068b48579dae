// Stand-in for the maker's framework i18n entry point com.calvodex.ads.fw.i18n.I18N: one
// ADSResourceBundle per locale; a request's locale is the session's USER_LOCALE, else the browser's.
package com.calvodex.ads.fw.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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
        return getBundle(localeOf(request));
    }

    public static Locale localeOf(HttpServletRequest request) {
        if (request == null) return null;
        HttpSession session = request.getSession(false);
        Object l = session == null ? null : session.getAttribute("USER_LOCALE");
        return l instanceof Locale ? (Locale) l : request.getLocale();
    }
}
