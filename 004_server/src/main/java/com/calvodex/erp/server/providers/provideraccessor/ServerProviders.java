/*
 * Chooses and records data providers per server and client name, using the ServerProviders,
 * ServerAdditionalProviders, ServerUsedProviders and Servers tables. Provider definitions for the
 * current product architecture are cached by loadProviders, while used-provider and Servers rows
 * are queried fresh on each call. getProvider returns the provider last recorded in
 * ServerUsedProviders first, followed by the default and additional providers from the cache, each
 * resolved through DataProviderFactory, and updateProvider writes back which provider was used.
 * getDependencyType and isDataCollectedOnce work across all servers of an organization, and each
 * public method catches exceptions and returns its partial or default result.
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
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.providercollection.DataProviderFactory;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Provider rows are read once, at construction (and again on first use if that read failed), and
 * cached, so later table changes are not seen
 * until a new instance is built.
 */
public class ServerProviders implements IProviderAccessor {

    /**
     * Merged ServerProviders and ServerAdditionalProviders rows for this architecture; null until
     * a load succeeds.
     */
    private DataObject serverProvidersDAO = null;
    /**
     * PRODUCT_ARCHITECTURE parameter read at load; a row matches when its PRODUCT_ARCHITECTURE
     * equals this value or equals "all".
     */
    private String productArchitecture = null;

    public ServerProviders() {
        loadProviders();
    }

    private void loadProviders() {
        try {
            this.productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
            // Form the table used is ServerAdditionalProviders & ServerProviders.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerAdditionalProviders", "ServerAdditionalProviders"));
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            //Filter based on Product Architecture.
            Criteria c1 = new Criteria(Column.getColumn("ServerAdditionalProviders", "PRODUCT_ARCHITECTURE"), this.productArchitecture, QueryConstants.EQUAL);
            c1 = c1.or(new Criteria(Column.getColumn("ServerAdditionalProviders", "PRODUCT_ARCHITECTURE"), "all", QueryConstants.EQUAL));
            sq.setCriteria(c1);
            // Get ServerAdditionalProviders Data Object
            DataObject sapDAO = CommonUtil.getPersistence().get(sq);
            // Form the table used in "ServerProviders".
            SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ServerProviders", "ServerProviders"));
            sq1.addSelectColumn(col);
            // Filter based on Product Architecture.
            Criteria c2 = new Criteria(Column.getColumn("ServerProviders", "PRODUCT_ARCHITECTURE"), this.productArchitecture, QueryConstants.EQUAL);
            c2 = c2.or(new Criteria(Column.getColumn("ServerProviders", "PRODUCT_ARCHITECTURE"), "all", QueryConstants.EQUAL));
            sq1.setCriteria(c2);
            // Get ServerProviders Data Object
            DataObject spDAO = CommonUtil.getPersistence().get(sq1);
            // Merge both DataObjects
            spDAO.merge(sapDAO);
            // The merged object holds the rows of both tables, so getProvidersList reads both from
            // one cache. The field is assigned only after both queries succeed.
            this.serverProvidersDAO = spDAO;
        } catch (final Exception ex) {
            // The field keeps its prior value, which is null after a failed first load, so
            // getProvidersList retries the load.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the PROVIDER_ID stored in ServerUsedProviders for this server ID and client name, or
     * 0 when there is no such row or the lookup throws. A null server ID returns 2 without
     * querying. Callers treat 0 as no used provider.
     */
    private Long getUsedProviderID(ProviderInfo providerInfo) {
        Long retVal = 0L;
        try {
            Long id = providerInfo.getServerID();
            if (id == null) {
                return 2L;
            }
            Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"), providerInfo.getServerID(), QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), providerInfo.getClientName(), QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1.and(c2));
            Row row = dao.getRow("ServerUsedProviders");
            if (row != null) {
                retVal = (Long) row.get("PROVIDER_ID");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Example: a used provider of 5 and a list of [3, 5, 7] give providers 5, 3, 7. If an
     * exception is thrown part way through, the providers added before it are returned.
     */
    @Override
    public List<IDataProvider> getProvider(ProviderInfo providerInfo, String gatheringType) {
        List<IDataProvider> retVal = new ArrayList<IDataProvider>();
        try {
            Long usedProviderID = getUsedProviderID(providerInfo);
            // With 0 nothing is prepended; a null server ID makes this provider 2.
            if (usedProviderID != 0) {
                retVal.add(DataProviderFactory.getInstance().getProvider(usedProviderID));
            }
            // default & additional providers retrieved from ServerProviders & ServerAdditionalProviders table
            // for the serverversion, clientname and service pack version of the server. 
            List<Long> defaultAndMoreProviders = getProvidersList(providerInfo, gatheringType);
            // getProvidersList returns a list even when it fails, so in practice this only logs
            // the empty case, and the loop below then adds nothing.
            if ((defaultAndMoreProviders == null) || defaultAndMoreProviders.isEmpty()) {
                EmpUtil.logging(Level.INFO, "ServerProviders.getProvider() -defaultAndMoreProviders == null ", gatheringType);
            }
            for (Long id : defaultAndMoreProviders) {
                // Skip the provider, if it is already added as the used provider
                if (id.equals(usedProviderID)) {
                    continue;
                }
                IDataProvider prov = (IDataProvider) DataProviderFactory.getInstance().getProvider(id);
                retVal.add(prov);
            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;

    }

    /**
     * Resolves provider IDs from the cache for the server's version and client name. The default
     * provider of the first matching ServerProviders row comes first, followed by the matching
     * ServerAdditionalProviders rows. Rows with IS_PURE2003_CHECK_NEEDED set are dropped when
     * getIsPure2003Org is true. IDs keep the order in which they are first seen and are never
     * repeated.
     */
    private List<Long> getProvidersList(ProviderInfo providerInfo, String gatheringType) {
        List<Long> retVal = new ArrayList<Long>();
        try {
            Criteria c = new Criteria(Column.getColumn("ServerProviders", "SERVER_PROVIDER_ID"), Column.getColumn("ServerAdditionalProviders", "SERVER_PROVIDER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ServerProviders", "ServerAdditionalProviders", c, Join.INNER_JOIN);
            Criteria c1 = new Criteria(Column.getColumn("ServerProviders", "SERVER_VERSION"), providerInfo.getServerVersion(), QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("ServerProviders", "CLIENT_NAME"), providerInfo.getClientName(), QueryConstants.EQUAL);
            // Retries a failed load. If the retry fails too, the getRow below throws and the
            // caught exception leaves an empty list.
            if (this.serverProvidersDAO == null) {
                loadProviders();
            }
            Row defaultProvider = this.serverProvidersDAO.getRow("ServerProviders", c1.and(c2));
            // Unlike the cached provider rows, this runs a Servers query on every call.
            boolean isPure2003Org = getIsPure2003Org(providerInfo.getServerID());
            // Example: with the flag set and the org reported as pure, both sides are false and
            // the default is left out; a null flag includes the default whatever the org is.
            if ((defaultProvider != null) && ((defaultProvider.get("IS_PURE2003_CHECK_NEEDED") == null) || !isPure2003Org)) {
                Long defaultproviderId = (Long) defaultProvider.get("DEFAULT_PROVIDER_ID");
                if (!retVal.contains(defaultproviderId)) {
                    retVal.add(defaultproviderId);
                }
            }
            // The join keeps only additional rows whose SERVER_PROVIDER_ID links to a
            // ServerProviders row with the same version and client name.
            Iterator iterator = this.serverProvidersDAO.getRows("ServerAdditionalProviders", c1.and(c2), join1);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if ((row.get("IS_PURE2003_CHECK_NEEDED") != null) && isPure2003Org) {
                    continue;
                }
                String servicePack = (String) row.get("SERVICE_PACK");
                Long providerId = (Long) row.get("PROVIDER_ID");
                // A null SERVICE_PACK applies to every service pack. A non-null value must equal
                // getSPVersion exactly, so a null SP version never matches it.
                if (servicePack == null) {
                    if (!retVal.contains(providerId)) {
                        retVal.add(providerId);
                    }
                } else if (servicePack.equals(providerInfo.getSPVersion())) {
                    if (!retVal.contains(providerId)) {
                        retVal.add(providerId);
                    }
                }
            }
            EmpUtil.logging(Level.INFO, "ServerProviders::getProvidersList for Server version: " + providerInfo.getServerVersion() + " Client: " + providerInfo.getClientName() + "->" + retVal.toString(), gatheringType);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;

    }

    /**
     * Synchronized on this instance, so it only serializes calls made through the same object. An
     * existing row is overwritten only when dataCollected is true, and with false it is left as it
     * is. When no row exists, one is inserted carrying the given flag, version, client and server
     * ID.
     */
    @Override
    public synchronized void updateProvider(ProviderInfo providerInfo, Long providerID, boolean dataCollected, String gatheringType) {
        try {
            EmpUtil.logging(Level.INFO, "ServerProviders.updateProvider begins::" + providerID, gatheringType);
            EmpUtil.logging(Level.INFO, "ServerProviders.updateProvider begins::" + dataCollected, gatheringType);
            Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"), providerInfo.getServerID(), QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), providerInfo.getClientName(), QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1.and(c2));
            Row row = dao.getRow("ServerUsedProviders");
            if ((row != null) && dataCollected) {
                row.set("PROVIDER_ID", providerID);
                row.set("DATA_COLLECTED", Boolean.valueOf(dataCollected));
                dao.updateRow(row);
                CommonUtil.getPersistence().update(dao);
            } else if (row == null) {
                Row newRow = new Row("ServerUsedProviders");
                newRow.set("PROVIDER_ID", providerID);
                newRow.set("DATA_COLLECTED", Boolean.valueOf(dataCollected));
                newRow.set("SERVER_VERSION", providerInfo.getServerVersion());
                newRow.set("CLIENT_NAME", providerInfo.getClientName());
                newRow.set("SERVER_ID", providerInfo.getServerID());
                dao.addRow(newRow);
                CommonUtil.getPersistence().update(dao);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Counts how many ServerUsedProviders rows of the organization's servers name each provider
     * for this client. It then takes the entry that CommonUtil.sortByComparator places last and
     * returns that provider's dependency type, or null when there are no rows or a step throws.
     */
    @Override
    public String getDependencyType(String clientName, Long orgID) {
        String dependencyType = null;
        try {
            EmpUtil.log(Level.INFO, "ServerProviders::getDependencyType beings");
            EmpUtil.log(Level.INFO, "ServerProviders::getDependencyType clientName->" + clientName + " orgID->" + orgID);
            Map<Long, Long> providerIDCountMap = new HashMap<Long, Long>();
            Table table1 = Table.getTable("ServerUsedProviders");
            SelectQuery sq = new SelectQueryImpl(table1);
            Column col = Column.getColumn(null, "*");
            sq.addSelectColumn(col);
            Criteria c = new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ServerUsedProviders", "Servers", c, Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria c1 = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), clientName, QueryConstants.EQUAL);
            Criteria c3 = new Criteria(Column.getColumn("ServerUsedProviders", "DATA_COLLECTED"), false, QueryConstants.EQUAL);
            c3 = c3.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
            sq.setCriteria(c1.and(c2).and(c3));
            DataObject serverUsedProvider = CommonUtil.getPersistence().get(sq);
            int size = serverUsedProvider.size("ServerUsedProviders");
            // A size of -1 is taken to mean no uncollected rows on admin-enabled servers, so the
            // query is rerun with only the org and client filters.
            if (size == -1) {
                sq.setCriteria(c1.and(c2));
                serverUsedProvider = CommonUtil.getPersistence().get(sq);
                EmpUtil.log(Level.INFO, "ServerProviders::getDependencyType size==-1 for data_collected false");
            }
            Iterator iterator = serverUsedProvider.getRows("ServerUsedProviders");
            // For example, provider IDs 4, 4, 9 give the counts {4=2, 9=1}.
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long providerID = (Long) row.get("PROVIDER_ID");
                Long value = providerIDCountMap.get(providerID);
                if (value == null) {
                    providerIDCountMap.put(providerID, 1L);
                } else {
                    providerIDCountMap.put(providerID, value + 1L);
                }
            }
            Map<Long, Long> sortedMap = CommonUtil.sortByComparator(providerIDCountMap);
            Iterator iteratorMap = sortedMap.entrySet().iterator();
            Map.Entry<Long, Long> result = null;
            // After the loop, result holds the final entry, so the chosen provider depends on the
            // order that sortByComparator produces.
            while (iteratorMap.hasNext()) {
                result = (Map.Entry<Long, Long>) iteratorMap.next();
            }
            if (result != null) {
                dependencyType = DataProviderFactory.getInstance().getProvider(result.getKey()).getDependencyType();
            }
            EmpUtil.log(Level.INFO, "ServerProviders::getDependencyType ends->" + dependencyType);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return dependencyType;
    }

    /**
     * Collects the distinct provider IDs recorded for the client across the organization's servers
     * and asks each provider's dependency handler for its status with CHECK_CURRENT_STATUS false.
     * A check that returns normally counts as true, and a DependencyException supplies its own
     * answer. The loop stops at the first true, and any other exception ends the search with the
     * value reached so far.
     */
    public boolean isDataCollectedOnce(String clientName, Long orgID) {
        boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "ServerProviders.isDataCollectedOnce method begins" + clientName);
            List<Long> usedProviders = new ArrayList<Long>();
            Criteria ordIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria clientCriteria = new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), clientName, QueryConstants.EQUAL);
            Criteria joinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("ServerUsedProviders", "SERVER_ID"), QueryConstants.EQUAL);
            Join join = new Join("ServerUsedProviders", "Servers", joinCriteria, Join.INNER_JOIN);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerUsedProviders"));
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(ordIDCriteria.and(clientCriteria));
            DataObject dao = CommonUtil.getPersistence().get(sq);
            Iterator iterator = dao.getRows("ServerUsedProviders");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long providerID = (Long) row.get("PROVIDER_ID");
                // Unlike in getDependencyType, there is no DATA_COLLECTED or ADMIN_ENABLED filter
                // here, so every recorded provider is checked, each only once.
                if (!usedProviders.contains(providerID)) {
                    usedProviders.add(providerID);
                }
            }
            Iterator ite = usedProviders.iterator();
            while (ite.hasNext() && !retVal) {
                Long providerID = (Long) ite.next();
                String dependencyType = DataProviderFactory.getInstance().getProvider(providerID).getDependencyType();
                try {
                    HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
                    dependencyInput.put("CHECK_CURRENT_STATUS", false);
                    DependencyChecker.getInstance().getHandler(dependencyType, null).checkStatus(orgID, dependencyInput);
                    retVal = true;
                } catch (DependencyException de) {
                    // A false here lets the loop go on to the next provider.
                    retVal = de.getDataCollectedOnce();
                }
            }
            EmpUtil.log(Level.INFO, "ServerProviders.isDataCollectedOnce method ends" + retVal);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns null when getUsedProviderID yields 0; a null server ID yields the type of provider
     * 2.
     */
    public String getUsedDependencyType(ProviderInfo providerInfo) {
        String retVal = null;
        try {
            Long providerID = getUsedProviderID(providerInfo);
            if (providerID != 0) {
                retVal = DataProviderFactory.getInstance().getProvider(providerID).getDependencyType();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Finds the organization of serverId, then counts that organization's servers whose
     * SERVER_VERSION does not contain "6.5", including serverId itself. Returns true only when
     * that count is zero.
     */
    private boolean getIsPure2003Org(Long serverId) {
        int count = 0;
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            DataObject dao = CommonUtil.getPersistence().get("Servers", c);
            Row row = dao.getRow("Servers");
            Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), (Long) row.get("ORG_ID"), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.5", QueryConstants.NOT_CONTAINS));
            count = CommonUtil.getCount("Servers", crit);
        } catch (final Exception ex) {
            ex.printStackTrace();
            // Any exception, including a missing Servers row for serverId, returns false.
            return false;
        }
        // Example: an org whose versions are "6.5" and "6.5 SP2" gives a count of 0 and returns
        // true; any server with another version makes it false.
        return count <= 0;
    }
}
