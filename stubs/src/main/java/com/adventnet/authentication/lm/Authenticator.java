// Stand-in for the maker's authentication framework (com.adventnet.authentication.lm.Authenticator): base of the login
// modules. The host fills the login fields through login(...) (PAM.login calls it), then the module's authenticate()
// checks them and leaves the user's account in accountDO.
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class Authenticator {
    protected static Logger logger = Logger.getLogger(Authenticator.class.getName());
    protected String loginName, password, domainName, serviceName;
    protected HttpServletRequest request;
    protected DataObject accountDO;

    public abstract boolean authenticate() throws LoginException;

    /** Runs authenticate() for these login values; the signed-in user's account (AaaLogin, AaaRole... rows), null on failure. */
    public DataObject login(HttpServletRequest request, String loginName, String password, String domainName, String serviceName) throws LoginException {
        this.request = request;
        this.loginName = loginName;
        this.password = password;
        this.domainName = domainName;
        this.serviceName = serviceName;
        if (!authenticate()) return null;
        // authenticate() may have rewritten the names (DOMAIN\\user, user@domain) or read the account itself
        try {
            Row login = accountDO == null ? null : accountDO.getRow("AaaLogin");
            return AuthDBUtil.getAccountDO(login != null ? (String) login.get("NAME") : this.loginName, null,
                login != null ? (String) login.get("DOMAINNAME") : this.domainName);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }
}
