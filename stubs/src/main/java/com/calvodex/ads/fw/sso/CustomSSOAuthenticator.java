// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.CustomSSOAuthenticator): a product's check of a user who
// arrives through custom SSO, either with a cookie ticket (init(Ticket)) or through NTLM (init(Properties) with
// loginName, domainName, serviceName).
package com.calvodex.ads.fw.sso;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.sso.cookie.Ticket;
import java.util.Properties;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface CustomSSOAuthenticator {
    void init(Ticket ticket);

    void init(Properties ntlmProperties);

    boolean isValidAccount() throws LoginException;

    boolean authenticate() throws LoginException;

    boolean ntlmAuthenticate() throws LoginException;

    void setSessionAttributes(HttpServletRequest request) throws LoginException;

    /** The user's account data object (AaaLogin, AaaAccount...). */
    DataObject getDataObject();
}
