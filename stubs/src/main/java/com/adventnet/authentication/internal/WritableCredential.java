// Stand-in for the maker's authentication framework (com.adventnet.authentication.internal.WritableCredential): a
// Credential built by the caller (API requests without a login session).
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

public class WritableCredential extends Credential {
    public void setUserId(Long userId) { this.userId = userId; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public void setDomainName(String domainName) { this.domainName = domainName; }
}
