/*
 * Contract for looking up data providers: list providers for a server, record which provider was
 * used and whether data was collected, and read dependency types per client and organization.
 */
package com.calvodex.erp.server.providers.provideraccessor;

import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;

import java.util.List;

public interface IProviderAccessor {

    public List<IDataProvider> getProvider(ProviderInfo providerInfo, String gatheringType);

    public void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected, String gatheringType);

    public String getDependencyType(String client, Long orgID);

    public String getUsedDependencyType(ProviderInfo providerInfo);

    public boolean isDataCollectedOnce(String clientName, Long orgID);
}
