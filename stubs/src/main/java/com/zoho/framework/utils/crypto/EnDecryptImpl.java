// Stand-in for the maker's crypto utility (com.zoho.framework.utils.crypto.EnDecryptImpl): CryptoUtil's cipher.
package com.zoho.framework.utils.crypto;

public class EnDecryptImpl implements EnDecrypt {
    public String decrypt(String encrypted) { return CryptoUtil.decrypt(encrypted); }
}
