// Stand-in for the maker's "run query" console switches com.calvodex.ads.fw.util.RunQueryHandler: the
// console is on when the product parameter ENABLE_RUN_QUERY is "true"; unless RUN_QUERY_NO_AUTH_CONSTRAINT
// is "true", only the built-in admin of the product's own domain may use it.
package com.calvodex.ads.fw.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import javax.servlet.http.HttpServletRequest;

public class RunQueryHandler {
    public static boolean getQueryConfig() {
        return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("ENABLE_RUN_QUERY"));
    }

    public static boolean getAuthConstraint() {
        return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("RUN_QUERY_NO_AUTH_CONSTRAINT"));
    }

    public static boolean isSuperAdmin(HttpServletRequest request) {
        try {
            Credential c = AuthUtil.getUserCredential();
            return c != null && "admin".equalsIgnoreCase(c.getLoginName())
                    && CommonUtil.getApplicationDomainName().equalsIgnoreCase(c.getDomainName());
        } catch (Exception e) {
            return false;
        }
    }
}
