// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.TicketGenerator): issues a ticket for the logged-in
// user: a 256-bit random value plus the user's credential details, valid as long as the session.
package com.calvodex.ads.fw.sso.cookie;

import com.adventnet.authentication.Credential;
import com.calvodex.ads.fw.util.CommonUtil;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class TicketGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public Ticket generateTicket(HttpServletRequest request, Credential credential) {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        Ticket t = new Ticket();
        t.ticket = hex.toString();
        t.userId = credential.getUserId();
        t.loginId = credential.getLoginId();
        t.loginName = credential.getLoginName();
        t.domainName = credential.getDomainName();
        t.serviceName = credential.getServiceName();
        Object roles = credential.getRoles();
        t.roles = roles instanceof Collection ? new JSONArray((Collection<?>) roles) : roles != null && roles.getClass().isArray() ? new JSONArray(roles) : new JSONArray();
        Object locale = credential.getUserLocale();
        if (locale instanceof Locale) { t.localeLanguage = ((Locale) locale).getLanguage(); t.localeCountry = ((Locale) locale).getCountry(); }
        t.applicationName = CommonUtil.getProductName();
        t.hostName = request.getServerName();
        t.ipAddress = request.getRemoteAddr();
        t.isValidTicket = true;
        t.isDomainAuthentication = t.domainName != null && !t.domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName());
        int idle = request.getSession().getMaxInactiveInterval();
        t.validUpTo = idle < 0 ? -1 : System.currentTimeMillis() / 1000L + idle;
        return t;
    }
}
