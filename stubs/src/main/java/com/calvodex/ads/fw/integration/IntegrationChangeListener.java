// Stand-in for the maker's framework (com.calvodex.ads.fw.integration.IntegrationChangeListener): told before and after
// this product is integrated with, or removed from, a suite of products.
package com.calvodex.ads.fw.integration;

public interface IntegrationChangeListener {
    boolean preRemove();

    void postRemove();

    boolean preUpdate();

    void postUpdate();
}
