/*
 * Specializes the framework security advisory so that the alert data returned by getCommanData
 * carries this product's fixed name constant.
 */
package com.calvodex.erp.server.securityhardening;

import com.zoho.me.security.alert.common.AlertCommonData;

public class SecurityAdvisoryImpl  extends com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl {
   
    private static final String PRODUCT_NAME = "Exchange Reporter Plus";
    @Override
    public AlertCommonData getCommanData()
    {
        return new AlertCommonData( PRODUCT_NAME);
    }
}
