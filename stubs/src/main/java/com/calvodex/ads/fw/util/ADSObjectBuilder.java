// Stand-in for the maker's framework object factory com.calvodex.ads.fw.util.ADSObjectBuilder: builds
// the product's implementations of framework hooks, named by the product parameters
// PRODUCT_DATA_PROVIDER_CLASS and SSL_IMPL_CLASS (defaults: the program's ADSProductDataProvider,
// and com.calvodex.ads.fw.ssl.SSLImpl).
package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.ssl.SSLInterface;

public class ADSObjectBuilder {
    private static final ADSObjectBuilder INSTANCE = new ADSObjectBuilder();

    public static ADSObjectBuilder getInstance() {
        return INSTANCE;
    }

    private static Object build(String param, String defaultClass) throws Exception {
        String cls = CommonUtil.getProductParamValue(param);
        return Class.forName(cls == null ? defaultClass : cls).getDeclaredConstructor().newInstance();
    }

    public ProductDataProvider getProductDataProviderImpl() throws Exception {
        return (ProductDataProvider) build("PRODUCT_DATA_PROVIDER_CLASS", "com.calvodex.erp.server.adsimpl.ADSProductDataProvider");
    }

    public SSLInterface getSSLImpl() throws Exception {
        return (SSLInterface) build("SSL_IMPL_CLASS", "com.calvodex.ads.fw.ssl.SSLImpl");
    }
}
