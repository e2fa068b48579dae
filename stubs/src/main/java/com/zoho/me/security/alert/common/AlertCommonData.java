// Stand-in for the maker's security-alert library (com.zoho.me.security.alert.common.AlertCommonData): product data
// for security advisories.
package com.zoho.me.security.alert.common;

public class AlertCommonData {
    private final String productName;
    public AlertCommonData(String productName) { this.productName = productName; }
    public String getProductName() { return productName; }
}
