// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl): the product's hooks
// into the login steps, with the default answers a product without its own rules gets.
package com.calvodex.ads.fw.authentication.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import java.util.ArrayList;
import java.util.List;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class ADSAuthDefaultImpl {
    public boolean isValidUser(String loginName, String domainName) throws LoginException {
        return true;
    }

    /** Authenticators offered at the given step; by default none beyond the password. */
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
        return new ArrayList<ADSAuthDO>();
    }

    public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
        try {
            return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }
}
