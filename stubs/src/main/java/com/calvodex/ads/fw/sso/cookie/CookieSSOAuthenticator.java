// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator): login module for a user
// arriving with a valid SSO ticket (CookieSSOImpl puts it in the session as CUSTOM_SSO_TICKET_DETAILS and posts the
// ticket value as the password). Subclasses look up the account in init and may add to postAuthenticate.
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthDBUtil;
import javax.security.auth.login.LoginException;

public abstract class CookieSSOAuthenticator extends com.adventnet.authentication.lm.Authenticator {
    protected Ticket ticketObj;

    public void init(Ticket ticket) {
        try {
            accountDO = AuthDBUtil.getAccountDO(ticket.loginName, ticket.serviceName, ticket.domainName);
        } catch (Exception e) {
            accountDO = null;
        }
        ticketObj = ticket;
    }

    public boolean isValidAccount() throws LoginException {
        try {
            return accountDO != null && accountDO.containsTable("AaaAccount");
        } catch (com.adventnet.persistence.DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }

    public void postAuthenticate() throws LoginException {
    }

    @Override
    public boolean authenticate() throws LoginException {
        Object t = request.getSession().getAttribute("CUSTOM_SSO_TICKET_DETAILS");
        if (!(t instanceof Ticket)) throw new LoginException("ads.login.authentication_error_auth_failed_invalid_ticket");
        Ticket ticket = (Ticket) t;
        if (!ticket.isValidTicket || ticket.isExpired() || (password != null && !password.equals(ticket.ticket)))
            throw new LoginException("ads.login.authentication_error_auth_failed_invalid_ticket");
        init(ticket);
        if (!isValidAccount()) throw new LoginException("ads.login.authentication_error_invalid_account");
        postAuthenticate();
        return true;
    }
}
