// Stand-in for the maker's security filter library (com.adventnet.iam.security.IAMSecurityException): a request the
// security layer rejects.
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {
    public IAMSecurityException(String message) { super(message); }
}
