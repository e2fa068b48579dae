// Stand-in for the maker's authentication framework (com.adventnet.authentication.Credential): the signed-in user of a
// request (ids and names from AaaLogin, roles from AaaRole, the session id of AAAACCSESSIONPROP, host and locale).
// PAM.login fills it; AuthUtil.getUserCredential() hands it out.
package com.adventnet.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Credential implements java.io.Serializable {
    protected Long userId, loginId, sessionId = -1L;
    protected String loginName, domainName, serviceName, hostName = "unknown";
    protected List<String> roles = new ArrayList<>();
    protected Locale userLocale = Locale.getDefault();

    public Long getUserId() { return userId; }
    public Long getLoginId() { return loginId; }
    /** -1 when the credential belongs to no login session. */
    public Long getSessionId() { return sessionId; }
    public String getLoginName() { return loginName; }
    public String getDomainName() { return domainName; }
    public String getServiceName() { return serviceName; }
    public String getHostName() { return hostName; }
    public List<String> getRoles() { return roles; }
    public Locale getUserLocale() { return userLocale; }
    public boolean isEmpty() { return userId == null; }

    public String toString() {
        return "Credential[user=" + loginName + "@" + domainName + ", userId=" + userId + ", loginId=" + loginId + ", session=" + sessionId + ", roles=" + roles + "]";
    }
}
