package com.calvodex.erp.server.providers.providercollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;

/**
 * Gives the data provider with a PROVIDER_ID of the Providers table. The row's PROVIDER_NAME names
 * the provider (the same names the providers look up their own id by); one instance of each is
 * kept.
 */
public class DataProviderFactory {

	private static volatile DataProviderFactory instance = null;

	private final HashMap<String, IDataProvider> providers = new HashMap<String, IDataProvider>();

	private DataProviderFactory() {

	}

	public static DataProviderFactory getInstance() {
		if (instance == null) {
			synchronized (DataProviderFactory.class) {
				if (instance == null) {
					instance = new DataProviderFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * The provider of the id; null for an id or name that is not known.
	 */
	public synchronized IDataProvider getProvider(Long providerID) {
		String name = null;
		try {
			DataObject dao = CommonUtil.getPersistence().get("Providers", new Criteria(Column.getColumn("Providers", "PROVIDER_ID"), providerID, QueryConstants.EQUAL));
			if (!dao.isEmpty()) {
				name = (String) dao.getFirstRow("Providers").get("PROVIDER_NAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (name == null) {
			return null;
		}
		IDataProvider provider = providers.get(name);
		if (provider == null) {
			provider = createProvider(name);
			if (provider != null) {
				providers.put(name, provider);
			}
		}
		return provider;
	}

	private static IDataProvider createProvider(String name) {
		switch (name.toUpperCase()) {
		case "ADSERVICE": return new ADServiceProvider();
		case "EMS32": return new Ems32DataProvider();
		case "EMS64": return new Ems64DataProvider();
		case "ESM": return new EsmDataProvider();
		case "EWS": return new EwsDataProvider();
		case "MAPICDO": return new MAPICDODataProvider();
		case "POWERSHELL": return new PowershellDataProvider();
		case "WMI": return new WMIDataProvider();
		default: return null;
		}
	}
}
