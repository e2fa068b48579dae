// Stand-in for the maker's framework string helper com.calvodex.ads.fw.util.StrUtil: user name parsing
// ("user@domain" or "DOMAIN backslash user" give loginName and domainName; a bare name gives loginName only) and
// mail address checks.
package com.calvodex.ads.fw.util;

import java.util.regex.Pattern;
import org.json.JSONObject;

public class StrUtil {
    private static final Pattern MAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static JSONObject parseUserCredential(String domainName, String userName) {
        JSONObject r = new JSONObject();
        String name = userName == null ? "" : userName.trim();
        int at = name.lastIndexOf('@'), slash = name.indexOf('\\');
        if (at > 0) {
            r.put("loginName", name.substring(0, at)).put("domainName", name.substring(at + 1));
        } else if (slash > 0) {
            r.put("domainName", name.substring(0, slash)).put("loginName", name.substring(slash + 1));
        } else {
            r.put("loginName", name);
        }
        return r;
    }

    public static boolean isValidEmailID(String mail) {
        return mail != null && MAIL.matcher(mail.trim()).matches();
    }
}
