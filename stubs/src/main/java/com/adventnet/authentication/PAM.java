// Stand-in for the maker's authentication framework (com.adventnet.authentication.PAM): login sessions. A successful
// login registers the user's Credential under a new SSO id (the JSESSIONIDSSO cookie value); logout drops it together
// with the session's rows in AAAACCSESSIONPROP.
package com.adventnet.authentication;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PAM {
    public static final String SSO_ATTRIBUTE = "JSESSIONIDSSO", CREDENTIAL_ATTRIBUTE = "com.adventnet.authentication.credential";
    private static final Map<String, Credential> SSO = new ConcurrentHashMap<>();
    private static final AtomicLong SESSIONS = new AtomicLong(System.currentTimeMillis());

    /**
     * Host hook for j_security_check: runs the login module for the request. On success it registers the user's
     * Credential under a new SSO id, stores id and Credential in the HTTP session (JSESSIONIDSSO,
     * com.adventnet.authentication.credential) and returns the id, which the host sets as the JSESSIONIDSSO cookie.
     */
    public static String login(Authenticator module, HttpServletRequest request, String loginName, String password, String domainName, String serviceName) throws LoginException {
        DataObject account = module.login(request, loginName, password, domainName, serviceName);
        Credential c = new Credential();
        try {
            Row login = account == null ? null : account.getRow("AaaLogin"), service = account == null ? null : account.getRow("AaaService");
            if (login == null) throw new LoginException("Authentication failed for " + loginName);
            c.loginId = (Long) login.get("LOGIN_ID");
            c.userId = (Long) login.get("USER_ID");
            c.loginName = (String) login.get("NAME");
            c.domainName = (String) login.get("DOMAINNAME");
            c.serviceName = service != null ? (String) service.get("NAME") : serviceName;
            for (Iterator<Row> it = account.getRows("AaaRole"); it.hasNext(); ) c.roles.add((String) it.next().get("NAME"));
        } catch (LoginException e) {
            throw e;
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        if (request.getRemoteHost() != null) c.hostName = request.getRemoteHost();
        HttpSession session = request.getSession();
        Object locale = session.getAttribute("USER_LOCALE");
        c.userLocale = locale instanceof Locale ? (Locale) locale : request.getLocale();
        c.sessionId = SESSIONS.incrementAndGet();
        String ssoId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        SSO.put(ssoId, c);
        session.setAttribute(SSO_ATTRIBUTE, ssoId);
        session.setAttribute(CREDENTIAL_ATTRIBUTE, c);
        return ssoId;
    }

    /** The Credential registered under the SSO id, null when there is none. */
    public static Credential getCredential(String ssoId) { return ssoId == null ? null : SSO.get(ssoId); }

    public static void logout(String ssoId) {
        Credential c = SSO.remove(ssoId);
        if (c == null || c.sessionId == null || c.sessionId < 0) return;
        try {
            DataAccess.delete(new Criteria(Column.getColumn("AAAACCSESSIONPROP", "SESSION_ID"), c.sessionId, QueryConstants.EQUAL));
        } catch (Exception e) {
            Logger.getLogger(PAM.class.getName()).log(Level.WARNING, "Cannot drop the properties of session " + c.sessionId, e);
        }
    }
}
