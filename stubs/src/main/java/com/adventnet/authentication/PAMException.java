// Stand-in for the maker's authentication framework (com.adventnet.authentication.PAMException): a login failure.
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {
    public PAMException(String message) { super(message); }
}
