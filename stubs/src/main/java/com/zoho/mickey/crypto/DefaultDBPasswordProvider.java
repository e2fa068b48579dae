// Stand-in for the maker's framework (com.zoho.mickey.crypto.DefaultDBPasswordProvider): encrypts and decrypts the
// database password kept in database_params.conf, with CryptoUtil's cipher (a plain password decrypts to itself).
package com.zoho.mickey.crypto;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class DefaultDBPasswordProvider {
    public String getEncryptedPassword(String password) { return CryptoUtil.encrypt(password); }
    public String getPassword(String encrypted) { return CryptoUtil.decrypt(encrypted); }
}
