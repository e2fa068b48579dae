// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.AuthObject): the logged-in user's login id, kept
// in the session as AUTH_OBJECT.
package com.calvodex.ads.fw.authentication;

public class AuthObject implements java.io.Serializable {
    private final Long loginId;

    public AuthObject(Long loginId) { this.loginId = loginId; }

    public Long getLoginId() { return loginId; }
}
