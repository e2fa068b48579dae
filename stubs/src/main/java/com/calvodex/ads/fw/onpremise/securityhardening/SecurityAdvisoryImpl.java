// Stand-in for the maker's framework (com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl): base of the
// product's security-advisory provider, which names the product in advisory alerts (an AlertCommonData).
package com.calvodex.ads.fw.onpremise.securityhardening;

public abstract class SecurityAdvisoryImpl {
    public abstract Object getCommanData();
}
