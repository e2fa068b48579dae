// Stand-in for the commercial NTLM library jespa (jespa.security.SecurityProviderException).
package jespa.security;

public class SecurityProviderException extends Exception {
    public SecurityProviderException(int code, String message, Throwable cause) { super(message, cause); }
}
