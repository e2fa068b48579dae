// Stand-in for the maker's stored credential names com.calvodex.ads.fw.common.credentials.CredentialHandler:
// ADSAuthCredentials.LINK_NAME of an AUTH_CREDENTIAL_NAME.
package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.util.FwDb;

public class CredentialHandler {
    public static String getLinkName(String authCredentialName) throws Exception {
        Object v = FwDb.scalar("SELECT LINK_NAME FROM ADSAuthCredentials WHERE AUTH_CREDENTIAL_NAME = ?", authCredentialName);
        return v == null ? null : v.toString();
    }
}
