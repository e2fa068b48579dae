// Stand-in for the maker's framework (com.calvodex.ads.fw.delegation.TechnicianCredential): the credentials a domain
// technician logged in with, kept in memory (never stored) for acting on the technician's behalf. IMPERSONATE_ADMIN
// (false unless given) says to use the configured admin account instead.
package com.calvodex.ads.fw.delegation;

import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class TechnicianCredential {
    private static final ConcurrentHashMap<Long, JSONObject> CREDENTIALS = new ConcurrentHashMap<Long, JSONObject>();

    /** user: USER_ID, USER_NAME, DOMAIN_NAME, PASSWORD and optionally IMPERSONATE_ADMIN. */
    public static void setTechnicianCredentials(JSONObject user) {
        JSONObject copy = new JSONObject(user.toString());
        if (!copy.has("IMPERSONATE_ADMIN")) copy.put("IMPERSONATE_ADMIN", false);
        CREDENTIALS.put(copy.getLong("USER_ID"), copy);
    }

    /** A copy of the user's credentials, or null when the user has not logged in with a domain account. */
    public static JSONObject getTechnicianCredentials(Long userId) {
        JSONObject c = userId == null ? null : CREDENTIALS.get(userId);
        return c == null ? null : new JSONObject(c.toString());
    }
}
