// Stand-in for the commercial NTLM library jespa (jespa.http.HttpSecurityService): the servlet filter that performs
// NTLM single sign-on. NTLM is not available in this build: the filter authenticates no one and passes every request
// on unchanged, so users get the normal login page.
package jespa.http;

import java.io.IOException;
import java.util.Map;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import jespa.security.SecurityProviderException;

public class HttpSecurityService implements Filter {
    public void init(Map properties) throws SecurityProviderException { onPropertiesUpdate(properties); }
    protected void onPropertiesUpdate(Map properties) throws SecurityProviderException { }

    public void init(FilterConfig config) throws ServletException { }
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }
    public void destroy() { }
}
