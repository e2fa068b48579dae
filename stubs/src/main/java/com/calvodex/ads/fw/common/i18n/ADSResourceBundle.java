// Stand-in for the maker's framework resource bundle com.calvodex.ads.fw.common.i18n.ADSResourceBundle:
// the same properties bundle as com.calvodex.ads.fw.i18n.ADSResourceBundle (a subclass of it, so a
// bundle of this kind serves callers that declare either one).
package com.calvodex.ads.fw.common.i18n;

import java.util.Locale;

public class ADSResourceBundle extends com.calvodex.ads.fw.i18n.ADSResourceBundle {
    public ADSResourceBundle(Locale locale) {
        super(locale);
    }
}
