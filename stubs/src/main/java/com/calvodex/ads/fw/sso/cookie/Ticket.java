// Stand-in for the maker's framework (com.calvodex.ads.fw.sso.cookie.Ticket): a single sign-on ticket, the logged-in
// user's identity carried between integrated products in the CUSTOM_SSO_TICKET cookie. validUpTo is in epoch seconds,
// -1 for no expiry.
package com.calvodex.ads.fw.sso.cookie;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ticket implements java.io.Serializable {
    public Long userId, loginId, localeId;
    public String ticket, loginName, domainName, serviceName, applicationName, hostName, ipAddress, localeLanguage, localeCountry;
    public transient JSONArray roles = new JSONArray();
    public boolean isValidTicket, isDomainAuthentication;
    public long validUpTo = -1;

    public boolean isExpired() { return validUpTo != -1 && validUpTo <= System.currentTimeMillis() / 1000L; }

    /** The ticket's details, without the ticket value itself. */
    public String toString() {
        return new JSONObject().put("userId", userId).put("loginId", loginId).put("loginName", loginName).put("domainName", domainName)
                .put("serviceName", serviceName).put("applicationName", applicationName).put("hostName", hostName).put("ipAddress", ipAddress)
                .put("roles", roles).put("isValidTicket", isValidTicket).put("isDomainAuthentication", isDomainAuthentication)
                .put("validUpTo", validUpTo).toString();
    }
}
