// Stand-in for the maker's framework (com.zoho.mickey.tools.crypto.ECTagModifierUtil): would re-key the stored secrets
// under a new ECTag. The stand-in's CryptoUtil has a fixed key, so there is nothing to re-key; the call only logs.
package com.zoho.mickey.tools.crypto;

import java.util.logging.Logger;

public class ECTagModifierUtil {
    public static void modifyECTag(String ecTag) {
        Logger.getLogger(ECTagModifierUtil.class.getName()).info("ECTag change ignored: the stored secrets use the build's fixed key");
    }
}
