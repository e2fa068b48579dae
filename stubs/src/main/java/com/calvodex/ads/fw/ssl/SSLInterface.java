// Stand-in for the maker's framework (com.calvodex.ads.fw.ssl.SSLInterface): handling of the HTTPS keystore password
// (kept encrypted instead of in plain text in server.xml).
package com.calvodex.ads.fw.ssl;

public interface SSLInterface {
    /** Null arguments take the values from server.xml (keystoreFile, keystoreType; alias unused). */
    void initalize(String keystoreFile, String keystorePass, String keystoreType, String alias);

    boolean verifyKeystorePass();

    boolean isKeystoreEncryptionEnabled();

    void setKeystoreEncryptionStatus(boolean enabled);

    /** Puts the placeholder ${keystore.password} in place of the password in server.xml. */
    void setKeystoreMacro();

    /** Puts the password back into server.xml in plain text; false when that fails. */
    boolean removeKeystoreMacro();

    /** Stores the password, encrypted, as the product parameter KEYSTORE_PASSWORD. */
    void setEncryptedKeystorePass();
}
