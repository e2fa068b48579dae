// Stand-in for the commercial NTLM library jespa (jespa.security.Account): a directory account and its attributes.
package jespa.security;

public interface Account {
    String getProperty(String name);
}
