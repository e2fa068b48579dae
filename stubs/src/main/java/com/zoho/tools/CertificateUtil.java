// Stand-in for the maker's tools (com.zoho.tools.CertificateUtil): name of the product keystore under conf/.
package com.zoho.tools;

public class CertificateUtil {
    public static final String KEYSTORE = "calvodex.keystore";
}
