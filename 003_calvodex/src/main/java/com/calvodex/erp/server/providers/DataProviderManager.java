/*
 * Routes provider lookups and updates to one of two accessors, ServerProviders or OrgProviders,
 * chosen by ProviderType. A single process-wide instance is created lazily on the first
 * getInstance call. Its constructor builds both accessors, so they live as long as the manager.
 */
package com.calvodex.erp.server.providers;

import com.calvodex.erp.server.providers.provideraccessor.IProviderAccessor;
import com.calvodex.erp.server.providers.provideraccessor.OrgProviders;
import com.calvodex.erp.server.providers.provideraccessor.ServerProviders;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;

import java.util.List;

public class DataProviderManager {

    private static DataProviderManager s_instance = null;

    private IProviderAccessor m_serverProviderstObj = null;
    private IProviderAccessor m_orgProviderstObj = null;

    /**
     * Double-checked locking: the class lock is taken only while no instance exists. The second
     * null check stops two threads that both saw null from each creating one.
     */
    public static DataProviderManager getInstance() {
        if (s_instance == null) {
            synchronized (DataProviderManager.class) {
                if (s_instance == null) {
                    s_instance = new DataProviderManager();
                }
            }
        }

        return s_instance;
    }

    private DataProviderManager() {
        m_serverProviderstObj = new ServerProviders();
        m_orgProviderstObj = new OrgProviders();
    }

    public List<IDataProvider> getProvider(ProviderInfo providerInfo) {
        ProviderType type = providerInfo.getProviderType();
        List<IDataProvider> idataProvider = null;
        if (type == ProviderType.SERVER) {
            idataProvider = m_serverProviderstObj.getProvider(providerInfo);
        } else if (type == ProviderType.ORG) {

        }
        return idataProvider;
    }

    /**
     * The type comes from providerInfo itself; a null type matches neither branch, and nothing is
     * updated.
     */
    public void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected) {
        ProviderType type = providerInfo.getProviderType();
        if (type == ProviderType.SERVER) {
            m_serverProviderstObj.updateProvider(providerInfo, providerID, dataCollected);
        } else if (type == ProviderType.ORG) {
            m_orgProviderstObj.updateProvider(providerInfo, providerID, dataCollected);
        }
    }

    /**
     * Here the caller passes the type explicitly; null is returned when it is neither SERVER nor
     * ORG, for example when it is null.
     */
    public String getDependencyType(String clientName, ProviderType type, Long orgID) {
        String retVal = null;
        if (type == ProviderType.SERVER) {
            retVal = m_serverProviderstObj.getDependencyType(clientName, orgID);
        } else if (type == ProviderType.ORG) {
            retVal = m_orgProviderstObj.getDependencyType(clientName, orgID);
        }
        return retVal;
    }

    /**
     * The type parameter, not providerInfo's own type, picks the accessor, so the two may differ.
     */
    public String getUsedDependencyType(ProviderInfo providerInfo, ProviderType type) {
        String retVal = null;
        if (type == ProviderType.SERVER) {
            retVal = m_serverProviderstObj.getUsedDependencyType(providerInfo);
        } else if (type == ProviderType.ORG) {
            retVal = m_orgProviderstObj.getUsedDependencyType(providerInfo);
        }
        return retVal;
    }

    /**
     * Defaults to true when the type matches neither branch, so an unknown type reads as already
     * collected.
     */
    public boolean isDataCollectedOnce(String clientName, ProviderType type, Long orgID) {
        boolean retVal = true;
        if (type == ProviderType.SERVER) {
            retVal = m_serverProviderstObj.isDataCollectedOnce(clientName, orgID);
        } else if (type == ProviderType.ORG) {
            retVal = m_orgProviderstObj.isDataCollectedOnce(clientName, orgID);
        }
        return retVal;
    }
}
