// Stand-in for the maker's authentication framework (com.adventnet.authentication.lm.ADAuthenticator): checks a
// user's password against Active Directory with an LDAP simple bind (user@domain) through JNDI. Without a reachable
// domain controller the bind fails and the answer is false.
package com.adventnet.authentication.lm;

import java.util.Hashtable;
import java.util.logging.Level;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.LoginException;

public class ADAuthenticator extends Authenticator {

    public boolean authenticate() throws LoginException {
        return authenticateUser(domainName, domainName, loginName, password, false);
    }

    public boolean authenticateUser(String serverName, String domainName, String loginName, String password, boolean useLDAPS) {
        if (password == null || password.isEmpty() || serverName == null) return false;
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (useLDAPS ? "ldaps://" : "ldap://") + serverName + (useLDAPS ? ":636" : ":389"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, loginName.contains("@") || domainName == null ? loginName : loginName + "@" + domainName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        try {
            new InitialDirContext(env).close();
            return true;
        } catch (NamingException e) {
            logger.log(Level.INFO, "AD bind failed for " + loginName + "@" + domainName + " on " + serverName + ": " + e);
            return false;
        }
    }
}
