/*
 * Routes data-provider requests to one of two accessors, one for server providers and one for
 * organization providers, chosen by the ProviderType given. A single lazily created instance holds
 * both accessors for the life of the process. Overloads without a gathering type forward null for
 * it.
 */
package com.calvodex.erp.server.providers;

import com.calvodex.erp.server.providers.provideraccessor.IProviderAccessor;
import com.calvodex.erp.server.providers.provideraccessor.OrgProviders;
import com.calvodex.erp.server.providers.provideraccessor.ServerProviders;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;

import java.util.List;

public class DataProviderManager {
	
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully constructed object
	 * to threads that skip the lock.
	 */
	private static volatile DataProviderManager instance = null;
	private IProviderAccessor serverProviders = null;
	private IProviderAccessor orgProviders = null;

	public static DataProviderManager getInstance() {
		// The unsynchronized check keeps later calls lock-free; the second check inside the lock
		// stops two racing threads from each creating an instance.
		if(instance == null){
			synchronized (DataProviderManager.class) {
				if(instance == null)
					instance = new DataProviderManager();
			}
		}
		return instance;
	}
	
	private DataProviderManager(){
		serverProviders = new ServerProviders();
		orgProviders = new OrgProviders();
	}
	
	/*
	 * Returns the client gatherer / shell client obj
	 */
	public List<IDataProvider> getProvider(ProviderInfo providerInfo, String gatheringType){
		ProviderType type = providerInfo.getProviderType();
		List<IDataProvider> idataProvider = null;
		if( type == ProviderType.SERVER )
			idataProvider = serverProviders.getProvider(providerInfo, gatheringType);
		else if( type == ProviderType.ORG ){
		}
		return idataProvider;
	}

	/*
	 * call this function to update the Provide account usage info
	 */
	public void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected, String gatheringType) {
		ProviderType type = providerInfo.getProviderType();
		// A type other than SERVER or ORG does nothing.
		if( type == ProviderType.SERVER )
			serverProviders.updateProvider(providerInfo, providerID, dataCollected, gatheringType);
		else if( type == ProviderType.ORG )
			orgProviders.updateProvider(providerInfo, providerID, dataCollected, gatheringType);
	}

	public List<IDataProvider> getProvider(ProviderInfo providerInfo){
		return getProvider(providerInfo, null);
	}

	public void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected) {
		updateProvider(providerInfo, providerID, dataCollected, null);
	}

	public String getDependencyType(String clientName, ProviderType type, Long orgID) {
		String retVal = null;
		// Returns null when the type is neither SERVER nor ORG.
		if( type == ProviderType.SERVER )
			retVal = serverProviders.getDependencyType(clientName, orgID);
		else if( type == ProviderType.ORG )
			retVal = orgProviders.getDependencyType(clientName, orgID);
		return retVal;
	}

	public String getUsedDependencyType(ProviderInfo providerInfo, ProviderType type) {
		String retVal = null;
		if( type == ProviderType.SERVER )
			retVal = serverProviders.getUsedDependencyType(providerInfo);
		else if( type == ProviderType.ORG )
			retVal = orgProviders.getUsedDependencyType(providerInfo);
		return retVal;
	}

	public boolean isDataCollectedOnce(String clientName, ProviderType type, Long orgID) {
		// Defaults to true, so a type other than SERVER or ORG reports data as already collected.
		boolean retVal = true;
		if( type == ProviderType.SERVER )
			retVal = serverProviders.isDataCollectedOnce(clientName, orgID);
		else if( type == ProviderType.ORG )
			retVal = orgProviders.isDataCollectedOnce(clientName, orgID);
		return retVal;
	}

}
