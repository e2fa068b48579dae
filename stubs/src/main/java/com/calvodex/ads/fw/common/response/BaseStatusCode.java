// Stand-in for the maker's status error com.calvodex.ads.fw.common.response.BaseStatusCode: an error
// carrying a resource key; its display text is that key's resource text.
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.i18n.I18N;

public class BaseStatusCode extends RuntimeException {
    public BaseStatusCode(String key) {
        super(key);
    }

    public String getDisplayText() {
        return I18N.getInstance().getBundle().getString(String.valueOf(getMessage()));
    }
}
