// Stand-in for the commercial NTLM library jespa (jespa.http.HttpSecurityServletRequest): a request authenticated by a
// security provider.
package jespa.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import jespa.security.SecurityProvider;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {
    private final SecurityProvider provider;

    public HttpSecurityServletRequest(HttpServletRequest request, SecurityProvider provider) { super(request); this.provider = provider; }

    public SecurityProvider getSecurityProvider() { return provider; }
}
