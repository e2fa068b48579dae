/*
 * Collects public folder sizes from Exchange servers on its own thread and passes each folder to a
 * shared queue. The constructor starts the thread. run registers with the queue, describes the
 * target tables through pre-invoke, then asks each server's data providers to gather, passing this
 * object as CALLBACK_OBJ. updateData turns each folder record into a PublicFolder stamped with the
 * server, provider and registration that run set most recently. Servers with versions "6.", "8."
 * and "14." are tried first and then "15." servers; run then waits for the queue, post-invokes,
 * deregisters and sets isCompleted.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.PowerShellDependencyHandler;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Background gatherer that is also the NativeListener receiving per-folder records; run writes the
 * fields serverID, providerID, iDataProvider and registrationID, and updateData reads them.
 */
public class PublicFolderSizeListener extends Thread implements NativeListener {

    /**
     * Queue registration obtained at the start of run; it tags every queued folder and is released
     * by deRegister at the end.
     */
    private Long registrationID;
    private Long orgID;

    private QueueFactory qf = null;
    /**
     * Volatile because other threads poll isCompleted while run writes it.
     */
    private volatile boolean isCompleted = false;
    // Credentials
    private String userName;
    private String password;
    private String domainName;
    private String currentTimeStamp;
    private String tabName;
    private String providerName;
    private Long providerID;
    private IDataProvider iDataProvider;
    /**
     * Server currently being gathered; it is reassigned before each provider call, so folders are
     * stamped with the server in progress.
     */
    private Long serverID;
    /**
     * Counts updateData calls across all servers and both passes.
     */
    private Integer publicFoldersCount = 0;

    public PublicFolderSizeListener(final Long orgID, final String userName, final String password, final String domainName, final String currentTimeStamp, final String tabName) {
        this.qf = QueueFactory.getInstance();
        this.orgID = orgID;
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.tabName = tabName;
        this.currentTimeStamp = currentTimeStamp;
        // start is the last step so run sees every field already assigned.
        this.start();
    }

    @Override
    public void updateData(Object data) {
        // The record must be a Hashtable; TotalItemSize and ItemCount must be non-null Longs, or
        // unboxing them below throws.
        Hashtable prop = (Hashtable) data;
        // ORG_ID is added before formatData so the formatter of the current provider sees it.
        prop.put("ORG_ID", orgID);
        iDataProvider.formatData(prop);
        PublicFolder pf = new PublicFolder((String) prop.get("Name"), (String) prop.get("ParentPath"), ((Long) prop.get("TotalItemSize")).longValue(), ((Long) prop.get("ItemCount")).longValue(), (String) prop.get("LastModificationTime"), (ArrayList) prop.get("Replicas"), (String) prop.get("sourcekey"), (String) prop.get("folderType"));
        pf.setServerID(serverID);
        pf.setEntryID((String) prop.get("EntryID"));
        pf.setProviderID(providerID);
        pf.setOrgID(orgID);
        pf.setDateTime(currentTimeStamp);
        pf.setRegistrationID(registrationID);
        // Queued under the registration from run, so this must only be reached after
        // registerForUpdation has returned.
        qf.updateData(registrationID, pf);
        this.publicFoldersCount++;
    }

    @Override
    public String getDependencyType() {
        // Delegates to DataProviderManager for the Public_Folder_Properties server dependency of
        // this organization.
        return DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties", ProviderType.SERVER, orgID);
    }

    @Override
    public void run() {
        // dataCollected and dataCollected2k13 hold only the result of the last provider tried,
        // not a total over all servers; anyDataCollected keeps the first pass total.
        boolean dataCollected = false;
        boolean anyDataCollected = false;
        boolean dataCollected2k13=false;
        try {
            // Registration comes first, because pre-invoke, updateData, the wait loop and
            // deregistration all use this id.
            registrationID = qf.registerForUpdation("PublicFolderMapi");
            EmpUtil.log(2, "PublicFolderSizeListener:run PublicFolderMapi Queue Registered: Reg ID " + (registrationID));
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

            Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("ORG_ID", orgID);
            inputParams.put("DOMAIN_NAME", domainName);
            // Credentials are sent only when a user name was given; otherwise the parameters carry
            // no USER_NAME or PASSWORD.
            if (this.userName != null) {
                inputParams.put("USER_NAME", this.userName);
                inputParams.put("PASSWORD", this.password);
            }
            inputParams.put("CALLBACK_OBJ", this);
            inputParams.put("TAB_NAME", this.tabName);

            Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.", 10);
            Criteria crit2 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "8.", 10);
            Criteria crit3 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", 10);
            // Maps server id to version as a Float; toString turns 14.0f into "14.0" for
            // SERVER_VERSION.
            Map<Long, Float> server2k10 = ExchangeServerUtil.getServers(crit.or(crit2).or(crit3), this.orgID);
            Iterator<Long> serverIDs = server2k10.keySet().iterator();
            while (serverIDs.hasNext()) {
                serverID = (Long) serverIDs.next();
                String serverVersion = server2k10.get(serverID).toString();
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_VERSION", serverVersion);
                ProviderInfo providerInfo = new ProviderInfo("Public_Folder_Properties", serverVersion, serverID, ProviderType.SERVER);
                inputParams.put("CLIENT_NAME", providerInfo.getClientName());
                // Providers are tried in list order; the inner loop stops at the first that
                // reports success, and updateProvider records each provider's result.
                List<IDataProvider> iDataProviderList = DataProviderManager.getInstance().getProvider(providerInfo);

                for (Iterator iterator = iDataProviderList.iterator(); iterator.hasNext();) {
                    iDataProvider = (IDataProvider) iterator.next();

                    this.providerName = iDataProvider.getProviderName();
                    this.providerID = iDataProvider.getProviderID();
                    dataCollected = iDataProvider.getPublicFolderSize(inputParams);

                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                    if (dataCollected) {
                        break;
                    }
                }
                anyDataCollected = anyDataCollected || dataCollected;
                // When the MAPICDO provider succeeds, the PowerShell dependency status is cleared
                // and the remaining older servers are skipped. For servers A and B, success on A
                // means B is never asked.
                if ("MAPICDO".equals(this.providerName) && dataCollected) {
                    PowerShellDependencyHandler.clearPowershellDependencyStatus();
                    break;
                }
            }
            // Second pass over "15." servers, using the same inputParams. SERVER_ID,
            // SERVER_VERSION and CLIENT_NAME are overwritten per server.
            Criteria crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", 10);
            // Servers with version 15.x
                Map<Long, Float> server2k13 = ExchangeServerUtil.getServers(crit1, this.orgID);
            Iterator<Long> serverID2k13= server2k13.keySet().iterator();
            while (serverID2k13.hasNext()) {
                serverID = (Long) serverID2k13.next();
                String serverVersion2k13 = server2k13.get(serverID).toString();
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_VERSION", serverVersion2k13);
                ProviderInfo providerInfo2k13 = new ProviderInfo("Public_Folder_Properties", serverVersion2k13, serverID, ProviderType.SERVER);
                inputParams.put("CLIENT_NAME", providerInfo2k13.getClientName());
                List<IDataProvider> iDataProviderList2k13 = DataProviderManager.getInstance().getProvider(providerInfo2k13);

                for (Iterator iterator2k13 = iDataProviderList2k13.iterator(); iterator2k13.hasNext();) {
                    iDataProvider = (IDataProvider) iterator2k13.next();

                    this.providerName = iDataProvider.getProviderName();
                    this.providerID = iDataProvider.getProviderID();
                    dataCollected2k13 = iDataProvider.getPublicFolderSize(inputParams);

                    DataProviderManager.getInstance().updateProvider(providerInfo2k13, iDataProvider.getProviderID(), dataCollected2k13);
                    if (dataCollected2k13) {
                        break;
                    }
                }
                // The first successful 15.x server marks DATA_COLLECTED on every server in
                // server2k13 and ends the pass, so the other 15.x servers are not gathered.
                if (dataCollected2k13) {
                    updateProvider(server2k13);
                    break;
                }
            }
           
                
            
        } catch (final Exception e) {
            e.printStackTrace();
        }


        // Polls every 100 ms until the queue reports this registration finished, so post-invoke
        // runs only after all queued folders are handled.
        while (!qf.isCompleted(registrationID)) {
            try {
                sleep(100);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // The true flag is passed only when neither pass collected anything.
        if (!dataCollected2k13 && !anyDataCollected) {
            qf.queuePostInvoke(registrationID, true);
        } else {
            qf.queuePostInvoke(registrationID);
        }
        qf.deRegister(registrationID);
        // Set last so a caller polling isCompleted sees true only after deregistration.
        this.isCompleted = true;
    }

    /**
     * The value is final only once isCompleted returns true, because updateData keeps adding to it
     * while run is active.
     */
    public Integer getPublicFoldersCount() {
        return this.publicFoldersCount;
    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * Builds a description of three target tables (folder properties, daily size and message
     * count, replicas). Each entry gives a temp table name and primary key, the final table, its
     * columns, the fields used to match rows for update, and InsertOrUpdate. Only the properties
     * entry carries a GatheredList.
     */
    private Hashtable getPreInvokeDetails() {
        final Hashtable retVal = new Hashtable();
        final Hashtable pfFldrProp = new Hashtable();

        final Hashtable tempTableDetails = new Hashtable();
        // The temp name adds a random integer to the current milliseconds so that separate runs
        // are unlikely to share a temp table.
        tempTableDetails.put("TableName", "PublicFolderProperties_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"PUBLIC_FOLDER_ID"});
        tempTableDetails.put("GatheredList", new Hashtable());
        pfFldrProp.put("TempTableDetails", tempTableDetails);

        final Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "PublicFolderProperties");
        pfFldrProp.put("TargetTableDetails", targetTableDetails);

        final String[] pubFldrPropCol = {"PUBLIC_FOLDER_ID", "FOLDER_SOURCE_KEY", "FOLDER_NAME", "FOLDER_PATH", "FOLDER_TYPE", "LAST_MODIFICATION_TIME", "DELETED", "GATHER_TIMESTAMP", "ORG_ID", "SERVER_ID", "ENTRYID", "PROVIDER_ID"};
        pfFldrProp.put("Columns", Arrays.asList(pubFldrPropCol));
        // Rows are matched on the same key declared as the temp table's primary key.
        pfFldrProp.put("UpdateQueryCriteriaField", new String[]{"PUBLIC_FOLDER_ID"});
        pfFldrProp.put("InsertOrUpdate", true);
        retVal.put("PublicFolderProperties", pfFldrProp);

        final Hashtable pfDaily = new Hashtable();

        final Hashtable pfDailyTempTable = new Hashtable();
        // Keyed by gathering date and folder, so one folder gets one daily row per date.
        pfDailyTempTable.put("TableName", "PublicFoldersDaily_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        pfDailyTempTable.put("PrimaryKey", new String[]{"GATHERING_DATE", "PUBLIC_FOLDER_ID"});
        pfDaily.put("TempTableDetails", pfDailyTempTable);

        final Hashtable pfDailyTargetTable = new Hashtable();
        pfDailyTargetTable.put("TableName", "PublicFoldersDaily");
        pfDaily.put("TargetTableDetails", pfDailyTargetTable);

        final String[] pfDailyColumns = {"GATHERING_DATE", "PUBLIC_FOLDER_ID", "FOLDER_SIZE", "FOLDER_MESSAGE_COUNT"};
        pfDaily.put("Columns", Arrays.asList(pfDailyColumns));
        pfDaily.put("UpdateQueryCriteriaField", new String[]{"GATHERING_DATE", "PUBLIC_FOLDER_ID"});
        pfDaily.put("InsertOrUpdate", true);
        retVal.put("PublicFoldersDaily", pfDaily);

        final Hashtable pfReplicas = new Hashtable();

        final Hashtable pfReplicasTempTable = new Hashtable();
        // Keyed by folder and replica server, so each replica location of a folder is stored once.
        pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        pfReplicasTempTable.put("PrimaryKey", new String[]{"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID"});
        pfReplicas.put("TempTableDetails", pfReplicasTempTable);

        final Hashtable pfReplicasTargetTable = new Hashtable();
        pfReplicasTargetTable.put("TableName", "PublicFolderReplicas");
        pfReplicas.put("TargetTableDetails", pfReplicasTargetTable);

        final String[] pfReplicasColumns = {"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID", "ORG_ID"};
        pfReplicas.put("Columns", Arrays.asList(pfReplicasColumns));
        pfReplicas.put("UpdateQueryCriteriaField", new String[]{"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID"});
        pfReplicas.put("InsertOrUpdate", true);
        retVal.put("PublicFolderReplicas", pfReplicas);

        return retVal;
    }

    /**
     * For each server in the map, loads its ServerUsedProviders row for client
     * Public_Folder_Properties and sets DATA_COLLECTED to true. Errors are printed and swallowed
     * so run still reaches its wait and post-invoke.
     */
    private void updateProvider(Map<Long, Float> server2k13) {
        try {
            EmpUtil.log(2, "PublicFolderSizeListener.updateProvider begins");
           
            Iterator<Long> serverID2k13 = server2k13.keySet().iterator();
            while (serverID2k13.hasNext()) {
                Long serverId = (Long) serverID2k13.next();
                Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"), serverId, 0);
                Criteria c2 = new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), "Public_Folder_Properties", 0);
                DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1.and(c2));
                // getRow yields null when no row matched, and such servers are skipped.
                Row row = dao.getRow("ServerUsedProviders");
                if (row != null) {
                    row.set("DATA_COLLECTED", Boolean.valueOf(true));
                    // The changed row is written back into the DataObject, and the next call
                    // persists it.
                    dao.updateRow(row);
                    CommonUtil.getPersistence().update(dao);
                }
            }
            EmpUtil.log(2, "PublicFolderSizeListener.updateProvider begins");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
