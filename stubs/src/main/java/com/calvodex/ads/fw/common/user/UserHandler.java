// Stand-in for the maker's user helper com.calvodex.ads.fw.common.user.UserHandler: whether the logged-in
// user holds an administrator role (a role named Admin or Administrator).
package com.calvodex.ads.fw.common.user;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import java.util.List;

public class UserHandler {
    public static boolean isAdmin() {
        try {
            Credential c = AuthUtil.getUserCredential();
            List<?> roles = c == null ? null : c.getRoles();
            if (roles != null) for (Object r : roles)
                if ("Admin".equalsIgnoreCase(String.valueOf(r)) || "Administrator".equalsIgnoreCase(String.valueOf(r))) return true;
        } catch (Exception e) {
            // no credential: not an admin
        }
        return false;
    }
}
