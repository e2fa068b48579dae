// Stand-in for the maker's framework (com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator): a sequence number
// unique to this installation (product parameter PRODUCT_SEQ_NUMBER, created on first use) that marks the rows it
// publishes to integrated products.
package com.calvodex.ads.fw.service.util;

import com.calvodex.ads.fw.util.CommonUtil;

public class ProductUniqueSeqGenerator {
    public static synchronized String getCurrentSeqNumber() {
        String seq = CommonUtil.getProductParamValue("PRODUCT_SEQ_NUMBER");
        if (seq == null) {
            seq = String.valueOf(System.currentTimeMillis());
            CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()), "PRODUCT_SEQ_NUMBER", seq);
        }
        return seq;
    }
}
