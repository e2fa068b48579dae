/*
 * Selects which DataProviderManager accessor, server or organization, handles a provider call.
 */
package com.calvodex.erp.server.providers;

public enum ProviderType {
    SERVER(),
    ORG();
}
