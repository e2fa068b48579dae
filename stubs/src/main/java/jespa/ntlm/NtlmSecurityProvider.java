// Stand-in for the commercial NTLM library jespa (jespa.ntlm.NtlmSecurityProvider): NTLM against a domain controller,
// which this build does not do; no account is ever known.
package jespa.ntlm;

import jespa.security.Account;
import jespa.security.SecurityProvider;
import jespa.security.SecurityProviderException;

public class NtlmSecurityProvider implements SecurityProvider {
    public Account getAccount(String name, String[] attributes) throws SecurityProviderException {
        throw new SecurityProviderException(0, "NTLM authentication is not available in this build", null);
    }
}
