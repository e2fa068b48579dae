// Stand-in for the maker's framework (com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil): login step levels.
package com.calvodex.ads.fw.authentication;

public class ADSAuthenticatorUtil {
    public static final Long FIRST_FACTOR_AUTH = 1L;
    public static final Long SECOND_FACTOR_AUTH = 2L;
}
