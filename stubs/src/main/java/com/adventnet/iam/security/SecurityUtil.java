// Stand-in for the maker's security filter library (com.adventnet.iam.security.SecurityUtil): cookie helpers.
package com.adventnet.iam.security;

import java.util.UUID;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityUtil {
    public static final String CSRF_COOKIE = "csrfcookie";

    /** Value of the named cookie, null when the request has none. */
    public static String getCookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) for (Cookie c : request.getCookies()) if (c.getName().equals(name)) return c.getValue();
        return null;
    }

    /** Gives the request's session a CSRF token (kept in the session) and sends it as a cookie. */
    public static void setCSRFCookie(HttpServletRequest request, HttpServletResponse response) {
        String token = (String) request.getSession().getAttribute(CSRF_COOKIE);
        if (token == null) request.getSession().setAttribute(CSRF_COOKIE, token = UUID.randomUUID().toString());
        Cookie c = new Cookie(CSRF_COOKIE, token);
        c.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
        response.addCookie(c);
    }
}
