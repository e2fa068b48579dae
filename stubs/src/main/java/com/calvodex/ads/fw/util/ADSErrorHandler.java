// Stand-in for the maker's framework error helper com.calvodex.ads.fw.util.ADSErrorHandler: turns an
// error code (the message of the exception) into {ERROR_CODE, ERROR_MESSAGE}, the message being the
// resource text of "ads.error.<code>".
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.i18n.I18N;
import org.json.JSONObject;

public class ADSErrorHandler {
    public static JSONObject getErrorObject(String code) {
        return new JSONObject().put("ERROR_CODE", String.valueOf(code))
                .put("ERROR_MESSAGE", I18N.getInstance().getBundle().getString("ads.error." + code));
    }
}
