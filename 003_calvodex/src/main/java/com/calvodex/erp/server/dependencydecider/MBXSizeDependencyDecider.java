package com.calvodex.erp.server.dependencydecider;

import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;

/**
 * Decides the dependency of the mailbox size data from the Mailbox_Account_Properties server data provider.
 *
 */
public class MBXSizeDependencyDecider implements DependencyDecider {

    @Override
    public String getDependencyType(Long orgID) {
        // Both methods defer to the Mailbox_Account_Properties server provider, so this
        // collector's status always matches that provider's for the organisation.
        return DataProviderManager.getInstance().getDependencyType("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
    }

    @Override
    public boolean isDataCollectedOnce(Long orgID) {
        return DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
    }

}
