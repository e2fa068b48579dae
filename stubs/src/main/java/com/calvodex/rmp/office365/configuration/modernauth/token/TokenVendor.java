// Stand-in for the maker's Office 365 module (com.calvodex.rmp.office365.configuration.modernauth.token.TokenVendor):
// gets EWS access tokens from Azure AD. Office 365 cannot be reached from this build, so no token is issued.
package com.calvodex.rmp.office365.configuration.modernauth.token;

import org.json.JSONObject;

public class TokenVendor {
    public static JSONObject getEWSAccessToken(String tenant, String clientId, String clientSecret, String environment) throws Exception {
        throw new Exception("No EWS access token for " + tenant + ": Office 365 is not reachable from this build");
    }
}
