// Stand-in for the maker's security filter library (com.adventnet.iam.security.ZSecAuthenticationProviderImpl): tells
// the security filter which cookie carries the sign-in (the SSO cookie unless a product overrides it).
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class ZSecAuthenticationProviderImpl {
    public String GET_IAM_COOKIE(HttpServletRequest request) { return SecurityUtil.getCookie(request, "JSESSIONIDSSO"); }
}
