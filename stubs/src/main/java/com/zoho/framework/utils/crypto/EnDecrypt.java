// Stand-in for the maker's crypto utility (com.zoho.framework.utils.crypto.EnDecrypt): decrypts stored secrets.
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {
    String decrypt(String encrypted);
}
