// Stand-in for the commercial NTLM library jespa (jespa.security.SecurityProvider): what authenticated a request.
package jespa.security;

public interface SecurityProvider {
}
