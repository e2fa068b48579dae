/*
 * Reads the OrgProviders table, inner-joined to OrgAdditionalProviders, into a DataObject once
 * when an instance is built, and holds that result in a field for the life of the instance.
 */
package com.calvodex.erp.server.providers.provideraccessor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.List;

public class OrgProviders implements IProviderAccessor {

    /**
     * Null until the constructor's load succeeds, and still null if the query throws, because the
     * exception is only printed.
     */
    private DataObject orgProvidersDAO = null;

    public OrgProviders() {
        loadProviders();
    }

    private void loadProviders() {
        try {
            Table table1 = Table.getTable("OrgProviders");
            SelectQuery sq = new SelectQueryImpl(table1);
            // A null table with "*" selects every column of the joined tables.
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            // The inner join on ORG_PROVIDER_ID drops any OrgProviders row that has no matching
            // OrgAdditionalProviders row, so such rows never reach the cached object.
            Criteria c = new Criteria(Column.getColumn("OrgProviders", "ORG_PROVIDER_ID"), Column.getColumn("OrgAdditionalProviders", "ORG_PROVIDER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("OrgProviders", "OrgAdditionalProviders", c, Join.INNER_JOIN);
            sq.addJoin(join1);
            this.orgProvidersDAO = CommonUtil.getPersistence().get(sq);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

    }

    public List<IDataProvider> getProvider(ProviderInfo providerInfo, String gatheringType) {
        return null;

    }

    public void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected, String gatheringType) {
    }

    public String getDependencyType(String clientName, Long orgID) {
        return null;

    }

    public boolean isDataCollectedOnce(String clientName, Long orgID) {
        return false;

    }

    public String getUsedDependencyType(ProviderInfo providerInfo) {
        return null;
    }
}
