// Stand-in for the maker's framework host (com.adventnet.mfw): the container login of the web layer. A Tomcat form
// login (j_security_check) whose Realm runs the webapp's login module through PAM.login: the module named by the
// context-param LOGIN_MODULE (or LOGIN_MODULE.<AUTHRULE_NAME> when the form sends AUTHRULE_NAME), for the form's
// domainName (default: the login-config realm-name) and the AAA service "System". When that class is not in the build,
// a plain check of the AaaPassword hash stands in. PAM.login puts JSESSIONIDSSO and the Credential in the session; the
// Realm also sets the JSESSIONIDSSO cookie. CredentialFilter binds the session's Credential to each request
// (AuthUtil.getUserCredential()) and serves /Logout.do. LoginRequiredFilter asks for the form login on the URLs that the
// security constraints leave open so that the SSO filters see them first (web.xml maps it after CustomSSOFilter).
package com.adventnet.mfw;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.IOException;
import java.security.Principal;
import java.util.logging.Logger;
import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class WebLogin extends FormAuthenticator {
    private static final Logger LOG = Logger.getLogger(WebLogin.class.getName());
    private static final ThreadLocal<Request> REQUEST = new ThreadLocal<>();

    public WebLogin() {
        setCharacterEncoding("UTF-8");
        setLandingPage("/");
        // the session of a login may come from the program's own pages or SSO redirects, not from this authenticator;
        // the Realm changes its id itself
        setChangeSessionIdOnAuthentication(false);
    }

    @Override
    protected boolean doAuthenticate(Request request, HttpServletResponse response) throws IOException {
        REQUEST.set(request);
        try {
            return super.doAuthenticate(request, response);
        } finally {
            REQUEST.remove();
        }
    }

    private static Cookie ssoCookie(String value, int maxAge) {
        Cookie c = new Cookie(PAM.SSO_ATTRIBUTE, value);
        c.setPath("/");
        c.setHttpOnly(true);
        c.setMaxAge(maxAge);
        return c;
    }

    public static class Realm extends RealmBase {
        @Override
        public Principal authenticate(String username, String password) {
            Request request = REQUEST.get();
            if (request == null || username == null) return null;
            String domain = request.getParameter("domainName");
            if (domain == null || domain.isEmpty()) domain = request.getContext().getLoginConfig().getRealmName();
            String rule = request.getParameter("AUTHRULE_NAME");
            String module = rule == null ? null : request.getContext().findParameter("LOGIN_MODULE." + rule);
            if (module == null) module = request.getContext().findParameter("LOGIN_MODULE");
            try {
                String ssoId = PAM.login(loginModule(module), request, username, password == null ? "" : password, domain, "System");
                request.changeSessionId();
                request.getResponse().addCookie(ssoCookie(ssoId, -1));
                Credential c = PAM.getCredential(ssoId);
                return new GenericPrincipal(c.getLoginName(), null, c.getRoles());
            } catch (LoginException e) {
                LOG.info("Login failed for " + username + " (" + domain + "): " + e.getMessage());
                request.setAttribute("login_status", e.getMessage());
                return null;
            }
        }

        private static Authenticator loginModule(String className) throws LoginException {
            if (className != null) {
                try {
                    return (Authenticator) Class.forName(className).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException | LinkageError e) {
                    LOG.warning("Login module " + className + " is not in the build; checking the AaaPassword hash instead");
                } catch (ReflectiveOperationException e) {
                    throw new LoginException("Cannot create the login module " + className + ": " + e);
                }
            }
            return new PasswordCheck();
        }

        @Override
        protected String getPassword(String username) { return null; }

        @Override
        protected Principal getPrincipal(String username) { return null; }
    }

    /** The account's AaaPassword hash (AuthUtil.getEncryptedPassword with its SALT and ALGORITHM); the user must not be DISABLED. */
    static class PasswordCheck extends Authenticator {
        @Override
        public boolean authenticate() throws LoginException {
            try {
                DataObject account = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                Row pwd = account.getFirstRow("AaaPassword"), status = account.getFirstRow("AaaUserStatus");
                if (pwd == null || status != null && "DISABLED".equalsIgnoreCase((String) status.get("STATUS"))) return false;
                return String.valueOf(pwd.get("PASSWORD")).equals(AuthUtil.getEncryptedPassword(password, (String) pwd.get("SALT"), (String) pwd.get("ALGORITHM")));
            } catch (DataAccessException e) {
                throw new LoginException(e.getMessage());
            }
        }
    }

    /** Binds the Credential of the session's SSO id to the request and hands the request on as the maker's security
     *  filter does (a SecurityRequestWrapper, which gives the uploaded files); /Logout.do ends the login session. */
    public static class CredentialFilter implements Filter {
        @Override
        public void init(FilterConfig config) { }

        @Override
        public void destroy() { }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpSession session = request.getSession(false);
            Object ssoId = session == null ? null : session.getAttribute(PAM.SSO_ATTRIBUTE);
            if ("/Logout.do".equals(request.getServletPath())) {
                if (ssoId instanceof String) PAM.logout((String) ssoId);
                if (session != null) session.invalidate();
                ((HttpServletResponse) res).addCookie(ssoCookie("", 0));
                ((HttpServletResponse) res).sendRedirect(request.getContextPath() + "/");
                return;
            }
            Credential c = ssoId instanceof String ? PAM.getCredential((String) ssoId) : null;
            if (c != null) AuthUtil.setUserCredential(c);
            try {
                chain.doFilter(new SecurityRequestWrapper(request), res);
            } finally {
                AuthUtil.flushCredentials();
            }
        }
    }

    /**
     * The login the security constraint would ask for, asked after the filters before this one (CustomSSOFilter) had
     * their turn: a request without a user is saved and the login page shown, as the container's form login does.
     */
    public static class LoginRequiredFilter implements Filter {
        @Override
        public void init(FilterConfig config) { }

        @Override
        public void destroy() { }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            if (request.getUserPrincipal() == null && !request.authenticate((HttpServletResponse) res)) return;
            chain.doFilter(req, res);
        }
    }
}
