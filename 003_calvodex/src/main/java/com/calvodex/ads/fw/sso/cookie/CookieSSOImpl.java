/*
 * Handles cookie-based SSO tickets for one request. For a user already logged in, it does logout
 * cleanup and keeps the ticket cookies and cached ticket expiry current. For a user not yet logged
 * in, it checks the ticket from the CUSTOM_SSO_TICKET and CUSTOM_SSO_APP_NAME cookies and
 * redirects to j_security_check to log in with it. Session attributes link it to the other SSO
 * classes: it stores the ticket and authenticator class name that CustomSSOAuthHandler reads, and
 * it reads back the IS_CUSTOM_SSO_AUTHENTICATED result that the handler writes. It never calls the
 * filter chain itself.
 */
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.sso.CustomSSOConstants;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CookieSSOImpl implements CustomSSOConstants
{
    public static boolean authenticated = false;

    public static void doAction(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain fc, final FilterConfig config) throws IOException, ServletException {
        final Logger out = Logger.getLogger("ADSLogger");
        final HttpServletRequest request = (HttpServletRequest)servletRequest;
        final HttpServletResponse response = (HttpServletResponse)servletResponse;
        HttpSession session = request.getSession();
        String domainConfigTable = null;
        boolean isDomAuthentication = false;
        final String uri = request.getRequestURI();
        try {
            Object isIntegrated = session.getServletContext().getAttribute("IS_PRODUCT_INTEGRATED");
            if (isIntegrated == null) {
                isIntegrated = CommonUtil.isProductIntegrated();
                session.getServletContext().setAttribute("IS_PRODUCT_INTEGRATED", isIntegrated);
            }
            if (!(boolean)isIntegrated) {
                out.log(Level.INFO, "Product Not Integrated! Do Nothing!");
                return;
            }
            final String excludedURLs = config.getInitParameter("EXCLUDE_URL_PATTERN");
            domainConfigTable = config.getInitParameter("DOMAIN_CONFIG_TABLE");
            if (excludedURLs != null && Pattern.matches(excludedURLs, uri)) {
                out.log(Level.INFO, "Excluded URL : {0}! Do Nothing!", uri);
                return;
            }
            final TicketHandler ticketHandler = TicketHandler.init(config);
            final String ticket = ticketHandler.getCookie(request, "CUSTOM_SSO_TICKET");
            final String appName = ticketHandler.getCookie(request, "CUSTOM_SSO_APP_NAME");
            // A container principal together with a stored credential counts as logged in;
            // otherwise the else branch tries a ticket login.
            if (request.getUserPrincipal() != null && AuthUtil.getUserCredential() != null) {
                // Strips the context path to compare with LOGOUT_URL, e.g. "/app/logout" under
                // context "/app" gives "/logout".
                final String logoutURI = uri.substring(request.getContextPath().length());
                if (config.getInitParameter("LOGOUT_URL").equals(logoutURI)) {
                    out.log(Level.INFO, "Logout URL! Cookie cleanup in action!");
                    ticketHandler.removeTicket(request, response);
                    // CustomSSOFilter reads this cookie as a logout and stops starting NTLM domain
                    // lookup again.
                    final Cookie customSSOTicket = new Cookie("NTLM_LOGGED_OUT", "true");
                    response.addCookie(customSSOTicket);
                    return;
                }
                // A logged-in user lacking either cookie gets a fresh ticket written to the
                // response.
                if (ticket == null || appName == null) {
                    out.log(Level.INFO, "Already Authenticated! Set the ticket in cookies");
                    session.setAttribute("Cookie_set", "true");
                    ticketHandler.setTicket(request, response, config);
                }
                if (ticketHandler.getTicketFrmCache(ticket) != null) {
                    final Ticket updateTicket = ticketHandler.getTicketFrmCache(ticket);
                    // Keeps the cached ticket's expiry in step with the session: a negative
                    // interval (no timeout) stores -1; otherwise it stores now in seconds plus the
                    // interval, e.g. 1000 + 1800 = 2800.
                    if (session.getMaxInactiveInterval() < 0) {
                        updateTicket.validUpTo = -1L;
                    }
                    else {
                        updateTicket.validUpTo = System.currentTimeMillis() / 1000L + session.getMaxInactiveInterval();
                    }
                    ticketHandler.updateTicket(updateTicket);
                }
                boolean result = false;
                if (SSOutHandler.isSSOutEnabled()) {
                    // Skipped when the TICKET_FROM_CACHE session attribute already equals this
                    // ticket.
                    if (ticket != null && (session.getAttribute("TICKET_FROM_CACHE") == null || !session.getAttribute("TICKET_FROM_CACHE").equals(ticket))) {
                        final Ticket ticketObject = ticketHandler.getTicketFrmCache(ticket);
                        // A ticket is live when marked valid and its validUpTo in seconds is in
                        // the future or -1 (no expiry); the login path below uses the same rule.
                        if (ticketObject != null && ticketObject.isValidTicket && (ticketObject.validUpTo > System.currentTimeMillis() / 1000L || ticketObject.validUpTo == -1L)) {
                            SSOutHandler.addUserSession(request, session, ticketObject, domainConfigTable);
                            result = true;
                        }
                        // If the cached ticket cannot be registered, a new ticket is issued in the
                        // cookies instead.
                        if (!result) {
                            session.setAttribute("Cookie_set", "true");
                            ticketHandler.setTicket(request, response, config);
                        }
                    }
                }
            }
            else {
                // The result CustomSSOAuthHandler left from the last attempt; on success, the SSO
                // attributes are cleared once a request reaches any URI but "/", and "false" below
                // also stops further tries.
                if ("true".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))) {
                    if (!uri.equals("/")) {
                        out.log(Level.INFO, "Custom SSO is Authenticated. Remove the session attributes!");
                        session.removeAttribute("IS_CUSTOM_SSO_AUTHENTICATED");
                        session.removeAttribute("CUSTOM_SSO_TICKET_DETAILS");
                        session.removeAttribute("CUSTOM_SSO_AUTH_CLASS");
                    }
                    return;
                }
                if ("false".equals(session.getAttribute("IS_CUSTOM_SSO_AUTHENTICATED"))) {
                    return;
                }
                if (ticket == null || appName == null) {
                    return;
                }
                // A ticket issued by this same product is ignored unless the product name is the
                // one compared here.
                if (appName.equals(CommonUtil.getProductName()) && !CommonUtil.getProductName().equals("CalvoDex AD360")) {
                    return;
                }
                final Ticket ticketObj = ticketHandler.getTicket(ticket, appName, request, config);
                if (ticketObj == null || !ticketObj.isValidTicket || (ticketObj.validUpTo <= System.currentTimeMillis() / 1000L && ticketObj.validUpTo != -1L)) {
                    out.log(Level.INFO, "Invalid Ticket! Cookie cleanup in action!");
                    ticketHandler.removeCookie(request, response, "CUSTOM_SSO_TICKET");
                    ticketHandler.removeCookie(request, response, "CUSTOM_SSO_APP_NAME");
                    return;
                }
                out.log(Level.INFO, "Valid Ticket! Setting SSO details in session for authenticaton!");
                session.setAttribute("CUSTOM_SSO_TICKET_DETAILS", ticketObj);
                session.setAttribute("CUSTOM_SSO_AUTH_CLASS", config.getInitParameter("CUSTOM_SSO_AUTH_CLASS"));
                // The login URL carries the URL-encoded login name as j_username and the ticket as
                // j_password, and it names the CustomSSOAuthenticator rule.
                final StringBuilder jURL = new StringBuilder();
                jURL.append("j_security_check?j_username=");
                jURL.append(URLEncoder.encode(ticketObj.loginName, "UTF-8"));
                jURL.append("&j_password=");
                jURL.append(ticketObj.ticket);
                jURL.append("&");
                jURL.append("AUTHRULE_NAME");
                jURL.append("=");
                jURL.append("CustomSSOAuthenticator");
                isDomAuthentication = ticketObj.isDomainAuthentication;
                // A domain-authenticated ticket supplies its own domain, otherwise the
                // application's domain is used; the parameter is left out when that is null.
                final String domainName = isDomAuthentication ? ticketObj.domainName : CommonUtil.getApplicationDomainName();
                if (domainName != null) {
                    jURL.append("&domainName=");
                    jURL.append(URLEncoder.encode(domainName, "UTF-8"));
                }
                session.setAttribute("Cookie_set", "true");
                session.setAttribute("sso_type", "cookie");
                // Makes CustomSSOFilter return right after this call without running the chain,
                // since the redirect already answers the request.
                session.setAttribute("authenticated", "true");
                response.sendRedirect(jURL.toString());
            }
        }
        catch (Exception e) {
            // Errors are printed and swallowed, so the filter carries on as if no ticket were
            // present.
            e.printStackTrace();
        }
    }
}
