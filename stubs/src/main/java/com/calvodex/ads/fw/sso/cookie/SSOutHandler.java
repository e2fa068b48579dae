// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.SSOutHandler): single sign-out. Sessions opened
// with an SSO ticket are remembered per user (hash of login name and domain) so that a logout elsewhere ends them all.
// Enabled by the product parameter SSOUT_ENABLED. The integrated products live on other hosts and cannot be reached
// from here, so logoutIntegratedProducts ends only this server's other sessions of the user.
package com.calvodex.ads.fw.sso.cookie;

import com.calvodex.ads.fw.util.CommonUtil;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SSOutHandler {
    private static final Map<String, Set<HttpSession>> SESSIONS = new ConcurrentHashMap<String, Set<HttpSession>>();

    public static boolean isSSOutEnabled() { return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("SSOUT_ENABLED")); }

    /** The value integrated products send as USER_HASH_VALUE for this user. */
    public static String getUserHash(String loginName, String domainName) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((String.valueOf(loginName) + "@" + domainName).toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void addUserSession(HttpServletRequest request, HttpSession session, Ticket ticket, String domainConfigTable) {
        SESSIONS.computeIfAbsent(getUserHash(ticket.loginName, ticket.domainName), k -> ConcurrentHashMap.newKeySet()).add(session);
        session.setAttribute("TICKET_FROM_CACHE", ticket.ticket);
        session.setAttribute("SSOUT_USER_HASH", getUserHash(ticket.loginName, ticket.domainName));
    }

    /** Ends every remembered session of the user. */
    public static void removeUserSession(String userHash) {
        Set<HttpSession> sessions = SESSIONS.remove(userHash);
        if (sessions != null) for (HttpSession s : sessions) {
            try { s.invalidate(); } catch (IllegalStateException alreadyEnded) { }
        }
    }

    public void logoutIntegratedProducts(HttpServletRequest request) {
        HttpSession current = request.getSession(false);
        Object hash = current == null ? null : current.getAttribute("SSOUT_USER_HASH");
        if (hash == null) return;
        Set<HttpSession> sessions = SESSIONS.get(hash.toString());
        if (sessions != null) for (HttpSession s : sessions) {
            if (s == current) continue;
            sessions.remove(s);
            try { s.invalidate(); } catch (IllegalStateException alreadyEnded) { }
        }
        Logger.getLogger("ADSLogger").info("Single sign-out: no integrated product reachable; local sessions of the user ended");
    }
}
