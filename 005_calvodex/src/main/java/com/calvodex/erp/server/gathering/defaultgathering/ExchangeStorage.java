/*
 * Copies data about mail stores, their servers and disk space into persistence tables for one
 * organization. It keeps two kinds of store tables current: PrivateStores with
 * PrivateStoreServerMap, and PublicStores. These are filled from an Organization's admin groups,
 * and each store is matched to its administrative group and server rows. populateStoreSize then
 * reads those store rows back, asks DefaultGatheringUtil.getStoreSize for sizes, and passes the
 * results to populatePrivateStoreSize and populatePublicStoreSize, which write the daily size
 * rows. populateVolumeSize collects drive letters from the stored database paths and asks data
 * providers for the volume figures of each server. The two instance methods each store one
 * drive-volume record passed in as a Hashtable. The class holds no state. Each method loads the
 * rows it needs into one DataObject, builds new rows in a WritableDataObject, and persists both at
 * the end.
 */
package com.calvodex.erp.server.gathering.defaultgathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.gathering.AdministrativeGroup;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.Organization;
import com.calvodex.erp.server.gathering.PrivateStore;
import com.calvodex.erp.server.gathering.PublicStore;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Has no fields. All static methods take the organization id and a timestamp as arguments and open
 * their own Persistence, so calls do not share state. The two drive-volume methods are instance
 * methods and take their input as an untyped Object.
 */
public class ExchangeStorage
{
    /**
     * Writes one PrivateStoresDaily row per size entry, stamped with date. A size entry is only
     * used when its STORE_ID matches a PrivateStores row loaded for orgId. Each entry must carry
     * Long STORE_ID and SERVER_ID values and numeric EDB_SIZE and STM_SIZE strings.
     */
    public static void populatePrivateStoreSize(List<Properties> priStoreSizes, Long orgId, Timestamp date) throws Exception {
        Persistence per = CommonUtil.getPersistence();

        Criteria c = null;
        String[] tables = { "PrivateStores", "PrivateStoresDaily" };
        // Positions must line up with priStrSizeValues below. For example, index 1 is
        // PRIVATE_STORE_ID and receives storeId, so reordering one array without the other writes
        // values into the wrong columns.
        String[] priStrSizeColumns = {"DATE", "PRIVATE_STORE_ID", "SERVER_ID", "EDB_SIZE", "STM_SIZE"};

        DataObject writableDao = new WritableDataObject();

        Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        // DELETED=false sits in the join condition, not in the WHERE criteria. It therefore limits
        // only which PrivateStoresDaily rows are loaded alongside each store; store rows marked
        // deleted still load and can still match a size entry below.
        c = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_ID"), Column.getColumn(tables[1], "PRIVATE_STORE_ID"), QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(c1);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
        sq.addJoin(join1);

        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        sq.setCriteria(c);

        DataObject dao = per.get(sq);

        // With a null list the query above has still run, but nothing is added or updated, so no
        // daily rows change.
        if (priStoreSizes != null) {
            Iterator<Properties> storeSizeProp = priStoreSizes.iterator();

            while (storeSizeProp.hasNext()) {
                Properties storeSize = storeSizeProp.next();

                // The (Long) casts unbox to long, so a missing STORE_ID or SERVER_ID throws
                // NullPointerException. A missing or non-numeric size string makes parseLong
                // throw. Either exception leaves the method before anything is persisted, so
                // earlier entries in the list are lost too.
                long storeId = (Long)storeSize.get("STORE_ID");
                long serverId = (Long)storeSize.get("SERVER_ID");
                long edbSize =  Long.parseLong(storeSize.getProperty("EDB_SIZE"));
                long stmSize =  Long.parseLong(storeSize.getProperty("STM_SIZE"));

                c = new Criteria(Column.getColumn(tables[0], "PRIVATE_STORE_ID"), storeId, QueryConstants.EQUAL);
                // Looks the store up only in the rows loaded above. An id belonging to another
                // organization finds no row and takes the logged error branch.
                Row privateStoreRow = dao.getRow(tables[0], c);
                if (privateStoreRow != null) {
                    EmpUtil.log(1, "PrivateStore Name: " + privateStoreRow.get("PRIVATE_STORE_NAME"));
                    EmpUtil.log(1, "PrivateStore EDB Size: " + edbSize);
                    EmpUtil.log(1, "PrivateStore STM Size: " + stmSize);
                    Object[] priStrSizeValues = new Object[] { date, storeId, serverId, edbSize, stmSize };
                    // Gets both the loaded dao and writableDao, so the row for this store and date
                    // can end up in either one. Both are therefore persisted below.
                    DefaultGatheringUtil.setRow(writableDao, dao, tables[1], priStrSizeColumns, priStrSizeValues);
                }
                else {
                    EmpUtil.log(3, "Error in retrieving the PrivateStore with the ID " + storeId + " while populating PrivateStoreSizes.");
                }
            }

            // New rows go through add and loaded rows through update. Both calls run only after
            // the whole list has been processed.
            per.add(writableDao);
            per.update(dao);
        }
    }

    /**
     * Mirrors populatePrivateStoreSize for PublicStoresDaily. One difference: the input entries
     * carry no SERVER_ID; the value is read from the matched PublicStores row.
     */
    public static void populatePublicStoreSize(List<Properties> pubStoreSizes, Long orgId, Timestamp date) throws Exception {
        Persistence per = CommonUtil.getPersistence();

        Criteria c = null;
        String[] tables = { "PublicStores", "PublicStoresDaily" };
        // SERVER_ID is last here, unlike the private-store column list. The value array at the
        // setRow call keeps that same order.
        String[] pubStrSizeColumns = {"DATE", "PUBLIC_STORE_ID", "EDB_SIZE", "STM_SIZE", "SERVER_ID"};

        DataObject writableDao = new WritableDataObject();

        Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        c = new Criteria(Column.getColumn(tables[0], "PUBLIC_STORE_ID"), Column.getColumn(tables[1], "PUBLIC_STORE_ID"), QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(c1);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
        sq.addJoin(join1);

        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        sq.setCriteria(c);

        DataObject dao = per.get(sq);

        if (pubStoreSizes != null) {
            Iterator<Properties> storeSizeProp = pubStoreSizes.iterator();

            while (storeSizeProp.hasNext()) {
                Properties storeSize = storeSizeProp.next();

                long storeId = (Long)storeSize.get("STORE_ID");
                // Any missing or non-numeric size string throws out of the method, so no row from
                // this call is persisted.
                long edbSize =  Long.parseLong(storeSize.getProperty("EDB_SIZE"));
                long stmSize = Long.parseLong(storeSize.getProperty("STM_SIZE"));

                c = new Criteria(Column.getColumn(tables[0], "PUBLIC_STORE_ID"), storeId, QueryConstants.EQUAL);
                Row publicStoreRow = dao.getRow(tables[0], c);
                if (publicStoreRow != null) {
                    EmpUtil.log(1, "PublicStore Name: " + publicStoreRow.get("PUBLIC_STORE_ID"));
                    EmpUtil.log(1, "PublicStore EDB Size: " + edbSize);
                    EmpUtil.log(1, "PublicStore STM Size: " + stmSize);
                    // The server id comes from publicStoreRow, so the daily row follows the server
                    // recorded on the store row.
                    Object[] pubStrSizeValues = new Object[] { date, storeId, edbSize, stmSize, publicStoreRow.get("SERVER_ID") };
                    DefaultGatheringUtil.setRow(writableDao, dao, tables[1], pubStrSizeColumns, pubStrSizeValues);
                }
                else {
                    EmpUtil.log(3, "Error in retrieving the PublicStore with the ID " + storeId + " while populating PublicStoreSizes.");
                }
            }

            per.add(writableDao);
            per.update(dao);
        }
    }

    /**
     * Updates the PrivateStores rows for orgId from each admin group's mailbox databases in
     * organization. It links each database to its admin group row by GUID and to its owning server
     * by DN, and records one PrivateStoreServerMap row per server DN the database lists.
     * Everything written in this run carries dateTime, which setDeleted and the map clean-up at
     * the end rely on.
     */
    public static void populateMailboxDatabases(Organization organization, Long orgId, Timestamp dateTime) throws Exception {
        Persistence per = CommonUtil.getPersistence();

        Criteria c = null;
        String[] tables = { "AdministrativeGroups", "PrivateStores", "PrivateStoreServerMap" };
        // Index-aligned with privateStoreValues. For example, "SERVER_ID" at index 11 takes
        // serverRow.get("SERVER_ID"), and "ADMIN_ID" at index 12 takes the admin group's id.
        // DELETED is always written as false and TIMESTAMP as dateTime.
        String[] priStoreColumns = {"PRIVATE_STORE_GUID", "PRIVATE_STORE_NAME", "PRIVATE_STORE_DN", "CANONICAL_NAME", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "OVER_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID", "JOURNAL_MAILBOX_DN", "RECOVERY_DB", "MAILBOX_RETENTION_PERIOD", "DELETED_ITEM_RETENTION_PERIOD", "BACKGROUND_DB_MAINTENANCE", "IS_EXCLUDED_FROM_PROVISIONING"};
        String[] priStoreMapColumns = {"PRIVATE_STORE_ID", "SERVER_ID", "TIMESTAMP"};

        DataObject writableDao = new WritableDataObject();

        Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);

        // The ORG_ID test is part of the join condition, and the query has no WHERE criteria.
        // AdministrativeGroups rows load without an organization filter, but PrivateStores rows
        // are joined only for this organization's groups.
        c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c = c.and(c1);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);

        // Brings in the existing server mappings of each joined store, so the TIMESTAMP clean-up
        // near the end can see them in dao.
        c = new Criteria(Column.getColumn(tables[1], "PRIVATE_STORE_ID"), Column.getColumn(tables[2], "PRIVATE_STORE_ID"), QueryConstants.EQUAL);
        Join join2 = new Join(tables[1], tables[2], c, Join.LEFT_JOIN);

        sq.addJoin(join1);
        sq.addJoin(join2);
        DataObject dao = per.get(sq);

        // Loads every Servers row of the organization once. The per-store lookups below then
        // search this object instead of querying again.
        DataObject serverDao = per.get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));

        List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
        for (Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
            AdministrativeGroup adminGroup = it1.next();
            // Matches by GUID among the loaded admin groups. When none matches, all of that
            // group's databases are skipped and one error is logged.
            c = new Criteria(Column.getColumn(tables[0], "ADMIN_GUID"), adminGroup.getGuid(), QueryConstants.EQUAL);
            Row adminGroupRow = dao.getRow(tables[0], c);

            if (adminGroupRow != null) {
                List<PrivateStore> mailboxDBs = adminGroup.getMailboxDatabases();

                for (Iterator<PrivateStore> it2 = mailboxDBs.iterator(); it2.hasNext();) {
                    PrivateStore privateStore = it2.next();
                    // The owning server must be a non-deleted row in serverDao. Otherwise the
                    // database is skipped: no PrivateStores row, no map rows, and only an error in
                    // the log.
                    c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), privateStore.getOwningServer(), QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                    Row serverRow = serverDao.getRow("Servers", c);

                    if (serverRow != null) {
                        EmpUtil.log(1, "Mailbox Database GUID: " + privateStore.getGuid());
                        EmpUtil.log(1, "Mailbox Database Name: " + privateStore.getName());

                        // Both flags default to true for a store that has no row yet, so a new
                        // store gets its gathered paths as its UPDATED_* paths.
                        boolean updateEDBPath = true;
                        boolean updateSTMPath = true;
                        c = new Criteria(Column.getColumn(tables[1], "PRIVATE_STORE_GUID"), privateStore.getGuid(), QueryConstants.EQUAL);
                        Row privateStoreRow = dao.getRow(tables[1], c);
                        if (privateStoreRow != null) {
                            String edbPath = (String)privateStoreRow.get("EDB_PATH");
                            String stmPath = (String)privateStoreRow.get("STM_PATH");

                            if (edbPath != null) {
                                // Reads the stored values before setRow writes the gathered path.
                                // The flag stays true only while the stored EDB_PATH equals the
                                // stored UPDATED_EDB_PATH, ignoring case. For example,
                                // "D:\db1.edb" and "d:\DB1.EDB" keep it true. "D:\db1.edb" against
                                // "E:\db1.edb", or against null, makes it false, so
                                // UPDATED_EDB_PATH keeps its current value.
                                updateEDBPath = edbPath.equalsIgnoreCase((String)privateStoreRow.get("UPDATED_EDB_PATH"));
                            }

                            if (stmPath != null) {
                                updateSTMPath = stmPath.equalsIgnoreCase((String)privateStoreRow.get("UPDATED_STM_PATH"));
                            }
                        }

                        // The order of this array must match priStoreColumns. Quota limits,
                        // retention periods and flags are passed through from PrivateStore as they
                        // are.
                        Object[] privateStoreValues = { privateStore.getGuid(), privateStore.getName(), privateStore.getDN(), privateStore.getCanonicalName(), privateStore.getEDBPath(), privateStore.getSTMPath(), privateStore.getStorageQuotaLimit(), privateStore.getOverQuotaLimit(), privateStore.getHardQuotaLimit(), false, dateTime, serverRow.get("SERVER_ID"), adminGroupRow.get("ADMIN_ID"), orgId, privateStore.getJournalMbxDN(), privateStore.getrecoverydb(), privateStore.getMailboxRetentionPeriod(), privateStore.getDeletedItemRetentionPeriod(), privateStore.getBackgroundDatabaseMaintenance(), privateStore.getIsExcludedFromProvisioning() };
                        // The returned row is used below both to set UPDATED_* columns and to read
                        // PRIVATE_STORE_ID for the map rows.
                        Row storeRow = DefaultGatheringUtil.setRow(writableDao, dao, tables[1], priStoreColumns, privateStoreValues);

                        if (updateEDBPath) {
                            storeRow.set("UPDATED_EDB_PATH", privateStore.getEDBPath());
                        }
                        if (updateSTMPath) {
                            storeRow.set("UPDATED_STM_PATH", privateStore.getSTMPath());
                        }

                        // The UPDATED_* values are set on storeRow after setRow, so storeRow is updated again
                        // in whichever data object holds it: dao when findRow matches it there,
                        // otherwise writableDao.
                        if (dao.findRow(storeRow) != null) {
                            dao.updateRow(storeRow);
                        }
                        else {
                            writableDao.updateRow(storeRow);
                        }

                        if (storeRow != null) {
                            // Every server DN the database lists gets a map row. DNs that are
                            // unknown or belong to deleted servers are logged and left out.
                            List<String> serverDNs = privateStore.getServerDNs();
                            for (Iterator<String> iterator = serverDNs.iterator(); iterator.hasNext();) {
                                String serverDN = iterator.next();
                                c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), serverDN, QueryConstants.EQUAL);
                                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                                Row mappedServerRow = serverDao.getRow("Servers", c);

                                if (mappedServerRow != null) {
                                    Object[] privateStoreMapValues = { storeRow.get("PRIVATE_STORE_ID"), mappedServerRow.get("SERVER_ID"), dateTime };
                                    // Each map row carries dateTime, which is what keeps it from
                                    // being removed by the TIMESTAMP clean-up below.
                                    DefaultGatheringUtil.setRow(writableDao, dao, tables[2], priStoreMapColumns, privateStoreMapValues);
                                } else {
                                    EmpUtil.log(3, "Error in retrieving ID for the Server " + serverDN + " while populating Mailbox Databases Server Map.");
                                }

                            }
                        }
                    } else {
                        // When the owning server is unknown, the store row is not touched in this
                        // run.
                        EmpUtil.log(3, "Error in retrieving ID for the Server " + privateStore.getOwningServer() + " while populating Mailbox Databases.");
                    }
                }
            } else {
                EmpUtil.log(3, "Error in retrieving ID for the Admin Group " + adminGroup.getName() + " while populating Mailbox Databases...");
            }
        }

        // Called once all stores have been written. It receives dateTime, the value each store row
        // touched in this run now carries in TIMESTAMP.
        DefaultGatheringUtil.setDeleted(dao, tables[1], dateTime);

        // Deletes loaded map rows whose TIMESTAMP is not dateTime. A server mapping that was not
        // written in this run is therefore removed from the dao.
        c = new Criteria(Column.getColumn(tables[2], "TIMESTAMP"), dateTime, QueryConstants.NOT_EQUAL);
        dao.deleteRows(tables[2], c);

        // Persists new rows, then changes to loaded rows. An exception anywhere earlier leaves the
        // tables untouched.
        per.add(writableDao);
        per.update(dao);
    }

    /**
     * Does for public folder databases what populateMailboxDatabases does for mailbox databases,
     * with the same admin-group and owning-server matching. It also sets HAS_PUBLIC_FOLDER on each
     * owning server that receives a store. No server-map table is written here.
     */
    public static void populatePublicFolderDatabases(Organization organization, Long orgId, Timestamp dateTime) throws Exception {
        Persistence per = CommonUtil.getPersistence();

        Criteria c = null;
        String[] tables = { "AdministrativeGroups", "PublicStores" };
        // Index-aligned with pubStoreValues. The warning limit goes to STORAGE_QUOTA_LIMIT, the
        // prohibit limit to HARD_QUOTA_LIMIT, and the maximum item size to
        // MAXIMUM_ITEM_SIZE_LIMIT.
        String[] pubStoreColumns = {"PUBLIC_STORE_GUID", "PUBLIC_STORE_NAME", "CANONICAL_NAME", "PUBLIC_STORE_EMAIL", "PUBLIC_STORE_LEGACY_EXCH_DN", "EDB_PATH", "STM_PATH", "STORAGE_QUOTA_LIMIT", "HARD_QUOTA_LIMIT", "MAXIMUM_ITEM_SIZE_LIMIT", "DELETED", "TIMESTAMP", "SERVER_ID", "ADMIN_ID", "ORG_ID"};

        DataObject writableDao = new WritableDataObject();

        Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);

        c = new Criteria(Column.getColumn(tables[0], "ADMIN_ID"), Column.getColumn(tables[1], "ADMIN_ID"), QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c = c.and(c1);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);

        sq.addJoin(join1);
        DataObject dao = per.get(sq);

        // Unlike the mailbox case, this object is also written back at the end, because server
        // rows may get HAS_PUBLIC_FOLDER set.
        DataObject serverDao = per.get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));

        List<AdministrativeGroup> adminGroups = organization.getAdminGroups();
        for (Iterator<AdministrativeGroup> it1 = adminGroups.iterator(); it1.hasNext();) {
            AdministrativeGroup adminGroup = it1.next();
            c = new Criteria(Column.getColumn(tables[0], "ADMIN_GUID"), adminGroup.getGuid(), QueryConstants.EQUAL);
            Row adminGroupRow = dao.getRow(tables[0], c);

            if (adminGroupRow != null) {
                List<PublicStore> publicFolderDBs = adminGroup.getPublicFolderDatabases();

                for (Iterator<PublicStore> it2 = publicFolderDBs.iterator(); it2.hasNext();) {
                    PublicStore publicStore = it2.next();
                    c = new Criteria(Column.getColumn("Servers", "SERVER_DN"), publicStore.getOwningServer(), QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
                    Row serverRow = serverDao.getRow("Servers", c);

                    if (serverRow != null) {
                        EmpUtil.log(1, "Public Folder Database GUID: " + publicStore.getGuid());
                        EmpUtil.log(1, "Public Folder Database Name: " + publicStore.getName());

                        // Same rule as for mailbox databases: the UPDATED_* path follows the
                        // gathered path only for new stores, null stored paths, or stored paths
                        // still equal to their UPDATED_* value.
                        boolean updateEDBPath = true;
                        boolean updateSTMPath = true;
                        c = new Criteria(Column.getColumn(tables[1], "PUBLIC_STORE_GUID"), publicStore.getGuid(), QueryConstants.EQUAL);
                        Row publicStoreRow = dao.getRow(tables[1], c);
                        if (publicStoreRow != null) {
                            String edbPath = (String)publicStoreRow.get("EDB_PATH");
                            String stmPath = (String)publicStoreRow.get("STM_PATH");

                            if (edbPath != null) {
                                updateEDBPath = edbPath.equalsIgnoreCase((String)publicStoreRow.get("UPDATED_EDB_PATH"));
                            }

                            if (stmPath != null) {
                                updateSTMPath = stmPath.equalsIgnoreCase((String)publicStoreRow.get("UPDATED_STM_PATH"));
                            }
                        }

                        Object[] pubStoreValues = { publicStore.getGuid(), publicStore.getName(), publicStore.getCanonicalName(), publicStore.getMail(), publicStore.getLegacyExchDN(), publicStore.getEDBPath(), publicStore.getSTMPath(), publicStore.getWarningLimit(), publicStore.getProhibitLimit(), publicStore.getMaxItemSize(), false, dateTime, serverRow.get("SERVER_ID"), adminGroupRow.get("ADMIN_ID"), orgId };
                        Row storeRow = DefaultGatheringUtil.setRow(writableDao, dao, tables[1], pubStoreColumns, pubStoreValues);

                        if (updateEDBPath) {
                            storeRow.set("UPDATED_EDB_PATH", publicStore.getEDBPath());
                        }
                        if (updateSTMPath) {
                            storeRow.set("UPDATED_STM_PATH", publicStore.getSTMPath());
                        }

                        // Updates the row again in whichever object holds it, so the UPDATED_*
                        // values set after setRow are included.
                        if (dao.findRow(storeRow) != null) {
                            dao.updateRow(storeRow);
                        }
                        else {
                            writableDao.updateRow(storeRow);
                        }

                        // Set that public folder database is configured in server table
                        boolean hasPublicFolder = (Boolean)serverRow.get("HAS_PUBLIC_FOLDER");
                        // Only ever switches the flag from false to true, and updates the row only
                        // when it changes. Because the cast unboxes, a null HAS_PUBLIC_FOLDER
                        // throws NullPointerException.
                        if (!hasPublicFolder) {
                            serverRow.set("HAS_PUBLIC_FOLDER", true);
                            serverDao.updateRow(serverRow);
                        }
                    }
                    else {
                        EmpUtil.log(3, "Error in retrieving ID for the Server " + publicStore.getOwningServer() + " while populating Public Folder Databases.");
                    }
                }
            }
            else {
                EmpUtil.log(3, "Error in retrieving ID for the Admin Group " + adminGroup.getName() + " while populating Public Folder Databases...");
            }
        }

        // As for mailbox databases, this runs after every public store has been written with
        // TIMESTAMP dateTime.
        DefaultGatheringUtil.setDeleted(dao, tables[1], dateTime);

        per.add(writableDao);
        per.update(dao);
        // Saves any HAS_PUBLIC_FOLDER changes made in the loop.
        per.update(serverDao);
    }

    /**
     * Builds a list of Properties, one per stored private store, holding STORE_ID, paths, server
     * id, name and IP, and passes it to DefaultGatheringUtil.getStoreSize. It then hands the
     * returned sizes to populatePrivateStoreSize, and repeats the same steps for public stores.
     * Paths come from UPDATED_EDB_PATH and UPDATED_STM_PATH, so it depends on the store population
     * methods having filled them.
     */
    public static void populateStoreSize(Long orgId, Timestamp date, Properties domainCredentials) throws Exception {
        Persistence per = CommonUtil.getPersistence();

        Criteria c = null;
        Criteria c1 = null;
        Criteria c2 = null;
        String[] tables = { "Servers", "PrivateStores", "PublicStores" };

        Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        Column col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), QueryConstants.EQUAL);
        c2 = new Criteria(Column.getColumn(tables[1], "DELETED"), false, QueryConstants.EQUAL);
        // Joins on SERVER_ID with DELETED=false in the join condition, so non-deleted servers with
        // no live private store still load, just without store rows.
        c = c.and(c1).and(c2);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
        sq.addJoin(join1);
        c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dao = per.get(sq);

        List<Properties> privateStoreList = new ArrayList<Properties>();
        if (dao.size(tables[0]) > 0) {
            // Loops over the server rows of the joined result. Null criteria means the rows are
            // not filtered further.
            for (Iterator<Row> serverIt = dao.getRows(tables[0], (Criteria)null); serverIt.hasNext();) {
                Row serverRow = serverIt.next();
                String serverName = (String)serverRow.get("SERVER_NAME");
                String serverVersion = (String)serverRow.get("SERVER_VERSION");

                // A server version that does not start with "14." takes this path, which finds
                // private stores by their own SERVER_ID. A null SERVER_VERSION throws
                // NullPointerException and ends the whole method.
                if (!serverVersion.startsWith("14.")) {
                    c = new Criteria(Column.getColumn(tables[1], "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                    for (Iterator<Row> privateStoreIt = dao.getRows(tables[1], c); privateStoreIt.hasNext();) {
                        Properties privateStore = new Properties();
                        Row privateStoreRow = privateStoreIt.next();

                        privateStore.put("STORE_ID", privateStoreRow.get("PRIVATE_STORE_ID"));

                        // The UPDATED_* path is passed on, not EDB_PATH. A null path is simply
                        // omitted from the Properties, because Properties does not accept null
                        // values.
                        String edbPath = (String)privateStoreRow.get("UPDATED_EDB_PATH");
                        if (edbPath != null) {
                            privateStore.put("EDB_PATH", edbPath);
                        }

                        String stmPath = (String)privateStoreRow.get("UPDATED_STM_PATH");
                        if (stmPath != null) {
                            privateStore.put("STM_PATH", stmPath);
                        }

                        // Server identity is copied into each store entry, so getStoreSize
                        // receives everything it needs per store without looking up the server
                        // again.
                        privateStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
                        privateStore.put("SERVER_NAME", serverName);

                        String serverIP = (String)serverRow.get("SERVER_IP");
                        if (serverIP != null) {
                            privateStore.put("SERVER_IP", serverIP);
                        }

                        privateStoreList.add(privateStore);
                    }
                }
            }
        }

        // Second pass over the same organization. Private stores are reached through
        // PrivateStoreServerMap, and the server version is not checked. Entries found here are
        // appended to the same privateStoreList.
        sq = new SelectQueryImpl(table1);
        col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), QueryConstants.EQUAL);
        c = c.and(c1);
        // Both joins are inner joins, so only servers with at least one mapping to a non-deleted
        // private store load in this pass.
        join1 = new Join(tables[0], "PrivateStoreServerMap", c, Join.INNER_JOIN);
        sq.addJoin(join1);

        c = new Criteria(Column.getColumn("PrivateStoreServerMap", "PRIVATE_STORE_ID"), Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), QueryConstants.EQUAL);
        c1 = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(c1);
        join1 = new Join("PrivateStoreServerMap", "PrivateStores", c, Join.INNER_JOIN);
        sq.addJoin(join1);

        c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        sq.setCriteria(c);
        dao = per.get(sq);

        if (dao.size(tables[0]) > 0) {
            for (Iterator<Row> serverIt = dao.getRows(tables[0], (Criteria)null); serverIt.hasNext();) {
                Row serverRow = serverIt.next();
                String serverName = (String)serverRow.get("SERVER_NAME");

                c = new Criteria(Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                for (Iterator<Row> privateStoreMapIt = dao.getRows("PrivateStoreServerMap", c); privateStoreMapIt.hasNext();) {
                    Row priStoreServerMapRow = privateStoreMapIt.next();

                    c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), priStoreServerMapRow.get("PRIVATE_STORE_ID"), QueryConstants.EQUAL);
                    for (Iterator<Row> privateStoreIt = dao.getRows("PrivateStores", c); privateStoreIt.hasNext();) {
                        Properties privateStore = new Properties();
                        Row privateStoreRow = privateStoreIt.next();

                        privateStore.put("STORE_ID", privateStoreRow.get("PRIVATE_STORE_ID"));

                        String edbPath = (String)privateStoreRow.get("UPDATED_EDB_PATH");
                        if (edbPath != null) {
                            privateStore.put("EDB_PATH", edbPath);
                        }
                        String stmPath = (String)privateStoreRow.get("UPDATED_STM_PATH");
                        if (stmPath != null) {
                            privateStore.put("STM_PATH", stmPath);
                        }

                        privateStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
                        privateStore.put("SERVER_NAME", serverName);

                        String serverIP = (String)serverRow.get("SERVER_IP");
                        if (serverIP != null) {
                            privateStore.put("SERVER_IP", serverIP);
                        }

                        privateStoreList.add(privateStore);
                    }
                }
            }
        }

        // Sizes for both passes are gathered in one call, then written through
        // populatePrivateStoreSize with the same orgId and date.
        List<Properties> priStoreSizes = DefaultGatheringUtil.getStoreSize(domainCredentials, privateStoreList);
        populatePrivateStoreSize(priStoreSizes, orgId, date);

        // Third query, for public stores. It uses the same left-join pattern as the first pass,
        // but there is no version check and no map table.
        sq = new SelectQueryImpl(table1);
        col = Column.getColumn(null, "*");
        sq.addSelectColumn(col);
        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[2], "SERVER_ID"), QueryConstants.EQUAL);
        c2 = new Criteria(Column.getColumn(tables[2], "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(c1).and(c2);
        join1 = new Join(tables[0], tables[2], c, Join.LEFT_JOIN);
        sq.addJoin(join1);
        c = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject publicStoreDao = per.get(sq);

        List<Properties> publicStoreList = new ArrayList<Properties>();

        if (publicStoreDao.size(tables[0]) > 0) {
            for (Iterator<Row> serverIt = publicStoreDao.getRows(tables[0], (Criteria)null); serverIt.hasNext();) {
                Row serverRow = serverIt.next();
                String serverName = (String)serverRow.get("SERVER_NAME");
                c = new Criteria(Column.getColumn(tables[2], "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);

                for (Iterator<Row> publicStoreIt = publicStoreDao.getRows(tables[2], c); publicStoreIt.hasNext();) {
                    Properties publicStore = new Properties();
                    Row publicStoreRow = publicStoreIt.next();

                    publicStore.put("STORE_ID", publicStoreRow.get("PUBLIC_STORE_ID"));

                    String edbPath = (String)publicStoreRow.get("UPDATED_EDB_PATH");
                    if (edbPath != null) {
                        publicStore.put("EDB_PATH", edbPath);
                    }
                    String stmPath = (String)publicStoreRow.get("UPDATED_STM_PATH");
                    if (stmPath != null) {
                        publicStore.put("STM_PATH", stmPath);
                    }

                    publicStore.put("SERVER_ID", serverRow.get("SERVER_ID"));
                    publicStore.put("SERVER_NAME", serverName);

                    String serverIP = (String)serverRow.get("SERVER_IP");
                    if (serverIP != null) {
                        publicStore.put("SERVER_IP", serverIP);
                    }

                    publicStoreList.add(publicStore);
                }
            }
        }

        // A null result from getStoreSize leaves PublicStoresDaily unchanged, because of the null
        // check in populatePublicStoreSize.
        List<Properties> pubStoreSizes = DefaultGatheringUtil.getStoreSize(domainCredentials, publicStoreList);
        populatePublicStoreSize(pubStoreSizes, orgId, date);
    }

    /**
     * For each non-deleted server of orgId, collects the distinct drive prefixes of its store
     * paths and passes them to the data providers listed for that server. Only when no store path
     * is found, or no provider succeeds, does it write a ServersDaily row itself, with zero sizes.
     * Failures are handled per server, so one bad server does not stop the rest.
     */
    public static void populateVolumeSize(final Properties domainCredentials, final Long orgId, final Timestamp date) throws Exception {
        EmpUtil.log(2, "populateVolumeSize"+" starts...");
        final Persistence per = CommonUtil.getPersistence();
        // One set is reused for all servers and cleared at the start of each loop, so drives never
        // carry over between servers.
        final Set<String> driveName = new HashSet<String>();
        boolean dataCollected=false;
        final String[] tables = { "Servers", "PrivateStores", "PublicStores", "ServersDaily" };
        final DataObject writableDao = new WritableDataObject();
        // Loads the ServersDaily rows for date without filtering by organization, so setRow can be
        // given the day's existing rows.
        Criteria c = new Criteria(Column.getColumn(tables[3], "DATE"), date, QueryConstants.EQUAL);
        final DataObject dao = per.get(tables[3], c);
        final String[] serverDailyColumns = { "SERVER_ID", "DATE", "TOTAL_VOLUME_SIZE", "FREE_SPACE" };

        final Table table1 = Table.getTable(tables[0]);
        SelectQuery sq = new SelectQueryImpl(table1);
        final Column col = Column.getColumn((String)null, "*");
        sq.addSelectColumn(col);
        // Three left joins: PrivateStores by SERVER_ID, PrivateStoreServerMap by SERVER_ID, and
        // PublicStores by SERVER_ID. The DELETED=false tests are in the join conditions, so
        // deleted stores contribute no paths.
        Criteria c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[1], "SERVER_ID"), QueryConstants.EQUAL);
        final Criteria c2 = new Criteria(Column.getColumn(tables[1], "DELETED"), false, QueryConstants.EQUAL);
        c = c1.and(c2);
        Join join1 = new Join(tables[0], tables[1], c, Join.LEFT_JOIN);
        sq.addJoin(join1);
        c = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), QueryConstants.EQUAL);
        join1 = new Join(tables[0], "PrivateStoreServerMap", c, Join.LEFT_JOIN);
        sq.addJoin(join1);
        c1 = new Criteria(Column.getColumn(tables[0], "SERVER_ID"), Column.getColumn(tables[2], "SERVER_ID"), QueryConstants.EQUAL);
        final Criteria c3 = new Criteria(Column.getColumn(tables[2], "DELETED"), false, QueryConstants.EQUAL);
        c = c1.and(c3);
        join1 = new Join(tables[0], tables[2], c, Join.LEFT_JOIN);
        sq.addJoin(join1);
        c = new Criteria(Column.getColumn(tables[0], "ORG_ID"), orgId, QueryConstants.EQUAL);
        c1 = new Criteria(Column.getColumn(tables[0], "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(c1);
        sq.setCriteria(c);
        final DataObject serverVolDao = per.get(sq);
        EmpUtil.log(1, "populateVolumeSize"+" - serverVolDao : "+serverVolDao);
        if (serverVolDao.size(tables[0]) > 0) {
            final Iterator<Row> serverIt = serverVolDao.getRows(tables[0], (Criteria)null);
            while (serverIt.hasNext()) {
                final Row serverRow = serverIt.next();
                // The try encloses all of one server's work. Any exception is logged, and the loop
                // moves on to the next server.
                try {
                    driveName.clear();
                    final String serverName = (String)serverRow.get("SERVER_NAME");
                    EmpUtil.log(2, "populateVolumeSize"+" - serverName : "+serverName);
                    boolean isDag = false;
                    c = new Criteria(Column.getColumn("PrivateStoreServerMap", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                    // If the server has any map rows, isDag becomes true and paths come only from
                    // the mapped stores. The stores whose own SERVER_ID points at it are then not
                    // read.
                    for (Iterator<Row> privateStoreMapIt = serverVolDao.getRows("PrivateStoreServerMap", c); privateStoreMapIt.hasNext();) {
                        isDag = true;
                        EmpUtil.log(2, "populateVolumeSize"+" - isDag : "+isDag);
                        final Row priStoreServerMapRow = privateStoreMapIt.next();
                        c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"), priStoreServerMapRow.get("PRIVATE_STORE_ID"), QueryConstants.EQUAL);
                        for (Iterator<Row> privateStoreIt = serverVolDao.getRows("PrivateStores", c); privateStoreIt.hasNext();) {
                            final Row privateStoreRow = privateStoreIt.next();
                            final String edbPath = (String)privateStoreRow.get("EDB_PATH");
                            if (edbPath != null) {
                                // Keeps the first two characters, lower-cased: "E:\Mail\db1.edb"
                                // becomes "e:". A path shorter than two characters throws, and
                                // that server then gets no ServersDaily row from this method.
                                driveName.add(edbPath.substring(0, 2).toLowerCase());
                            }
                            final String stmPath = (String)privateStoreRow.get("STM_PATH");
                            if (stmPath != null) {
                                driveName.add(stmPath.substring(0, 2).toLowerCase());
                            }
                        }
                    }
                    // Used only for servers with no map rows. It reads the private stores that
                    // name this server directly.
                    if(!isDag){
                    	EmpUtil.log(2, "DEBUG - 5150 - 2 - isDag : "+isDag);
                    	c = new Criteria(Column.getColumn(tables[1], "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                    	final Iterator<Row> privateStoreIt = serverVolDao.getRows(tables[1], c);
                    	while (privateStoreIt.hasNext()) {
                    		final Row privateStoreRow = privateStoreIt.next();
                    		final String edbPath = (String)privateStoreRow.get("EDB_PATH");
                    		if (edbPath != null) {
                    			driveName.add(edbPath.substring(0, 2).toLowerCase());
                    		}
                    		final String stmPath = (String)privateStoreRow.get("STM_PATH");
                    		if (stmPath != null) {
                    			driveName.add(stmPath.substring(0, 2).toLowerCase());
                    		}
                    	}
                    }
                    // Public store paths are always added, whatever the isDag value, so a server
                    // can end up with drives from both kinds of store.
                    c = new Criteria(Column.getColumn(tables[2], "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                    final Iterator<Row> publicStoreIt = serverVolDao.getRows(tables[2], c);
                    while (publicStoreIt.hasNext()) {
                        final Row publicStoreRow = publicStoreIt.next();
                        final String edbPath = (String)publicStoreRow.get("EDB_PATH");
                        if (edbPath != null) {
                            driveName.add(edbPath.substring(0, 2).toLowerCase());
                        }
                        final String stmPath = (String)publicStoreRow.get("STM_PATH");
                        if (stmPath != null) {
                            driveName.add(stmPath.substring(0, 2).toLowerCase());
                        }
                    }
                    // An empty set means that no store path was found for this server.
                    if (!driveName.isEmpty()) {
                        final String[] drives = driveName.toArray(new String[driveName.size()]);
                        // Identifies the "Server_Storage" client for this server version and id.
                        // The provider manager uses this to choose which providers to return and
                        // to record each one's outcome.
                        final ProviderInfo providerInfo = new ProviderInfo("Server_Storage", (String)serverRow.get("SERVER_VERSION"), (Long)serverRow.get("SERVER_ID"), ProviderType.SERVER);
                        final Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
                        inputParams.put("DOMAIN_NAME", domainCredentials.getProperty("DOMAIN_NAME"));
                        inputParams.put("SERVER_VERSION", serverRow.get("SERVER_VERSION"));
                        inputParams.put("CLIENT_NAME", "Server_Storage");
                        inputParams.put("DRIVE_NAME", drives);
                        inputParams.put("SERVER_NAME", serverRow.get("SERVER_NAME"));
                        inputParams.put("SERVER_IP", serverRow.get("SERVER_IP"));
                        inputParams.put("DATE", date);
                        inputParams.put("SERVER_ID", serverRow.get("SERVER_ID"));
                        // The credentials are sent only when USER_NAME is set. Hashtable rejects
                        // null values, so a null PASSWORD here, or a null DOMAIN_NAME or SERVER_IP
                        // above, throws. The per-server catch then logs it.
                        if (domainCredentials.getProperty("USER_NAME") != null) {
                            inputParams.put("USER_NAME", domainCredentials.getProperty("USER_NAME"));
                            inputParams.put("PASSWORD", domainCredentials.getProperty("PASSWORD"));
                        }
                        IDataProvider iDataProvider = null;
                        // Reset for each server, so a success on an earlier server cannot hide a
                        // failure on this one.
                        dataCollected = false;
                        List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);

                        // Try each provider until one collects the volume data
                        final Iterator iterator = providerList.iterator();
                        // Providers are tried in list order. An empty list leaves dataCollected
                        // false, so the zero row below is written.
                        while(iterator.hasNext()){
                            iDataProvider = (IDataProvider)iterator.next();
                            dataCollected = iDataProvider.getVolume(inputParams);
                            // Records every attempt, failed or successful, against the provider id
                            // before deciding whether to stop.
                            DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                            if (dataCollected) {
                                break;
                            }
                        }

                        // The fallback row has TOTAL_VOLUME_SIZE and FREE_SPACE of 0L. When a
                        // provider succeeds, this method writes no ServersDaily row for that
                        // server.
                        if (!dataCollected) {
                            EmpUtil.log(1, "Problem in retriving storage information with all providers");
                            final Object[] serverDailyValues = { (Long)serverRow.get("SERVER_ID"), date, 0L, 0L };
                            DefaultGatheringUtil.setRow(writableDao, dao, tables[3], serverDailyColumns, serverDailyValues);
                        }
                    }
                    else {
                        // A server with no store paths also gets a zero row for date.
                        EmpUtil.log(1, "The Server has no information store");
                        final Object[] serverDailyValues = { (Long)serverRow.get("SERVER_ID"), date, 0L, 0L };
                        DefaultGatheringUtil.setRow(writableDao, dao, tables[3], serverDailyColumns, serverDailyValues);
                    }
                }
                catch (Exception e) {
                    // The server name is logged and the stack trace printed. Rows already built
                    // for earlier servers stay in writableDao and are still persisted.
                    EmpUtil.log(3, "Problem in retrieving Volume info for server: " + serverRow.get("SERVER_NAME"));
                    e.printStackTrace();
                }
            }
        }
        // Runs even if some servers failed, so the rows gathered so far are saved.
        per.add(writableDao);
        per.update(dao);
    }
    
    /**
     * Stores one drive-volume result, given as a Hashtable with DRIVE_LETTER, SERVER_NAME,
     * DRIVE_NAME, TOTAL_VOLUME and FREE_SPACE, as a DriveVolume row dated with the value from
     * TimeUtil.setZero. Every exception is caught and printed, so callers get no failure signal.
     */
    public void populateDriveVols(Object data){
    	try{

            EmpUtil.log(2,"populateDriveVols() - Going to populate Drive volumes");
            
			Date today = new Date();
			Calendar.getInstance();
			Timestamp date = new Timestamp(today.getTime());
			date = TimeUtil.setZero(date);
    		
			Persistence per = CommonUtil.getPersistence();
	        final DataObject writableDao = new WritableDataObject();
	        
	        Criteria c = null;
	        // No criteria is passed, so DriveVolume is not filtered before setRow receives it.
	        final DataObject dao = per.get("DriveVolume", c);
	        final String[] serverDailyColumns = { "DATE","SERVER_NAME","DRIVE_LETTER","DRIVE_NAME","TOTAL_VOLUME_SIZE", "FREE_SPACE" };

    		Hashtable result 		= (Hashtable)data;
    		String driveLetter 		= (String)result.get("DRIVE_LETTER");
    		String serverName 		= (String)result.get("SERVER_NAME");
    		String driveName 		= (String)result.get("DRIVE_NAME");
    		
    		// In this input "-" means there is no drive name, and it is stored as a null
    		// DRIVE_NAME.
    		if("-".equals(driveName)){
    			driveName = null;
    		}
    		
    		String totalSize 		= (String)result.get("TOTAL_VOLUME");
    		String freeSpace 		= (String)result.get("FREE_SPACE");

    		EmpUtil.log(1, "ExchangeStorage - populateDriveVols() Drive name : "+ driveName);
    		EmpUtil.log(1, "ExchangeStorage - populateDriveVols() total volume : "+ totalSize);
    		EmpUtil.log(1, "ExchangeStorage - populateDriveVols() free space : "+ freeSpace);
    		
            // Both sizes arrive as decimal strings, for example "536870912000" becomes
            // 536870912000L. A null or non-numeric value throws before anything is persisted.
            final Object[] driveVolValues = { date,serverName,driveLetter,driveName,Long.parseLong(totalSize),Long.parseLong(freeSpace) };
            DefaultGatheringUtil.setRow(writableDao, dao, "DriveVolume", serverDailyColumns, driveVolValues);
            
            per.add(writableDao);
            per.update(dao);
            
            EmpUtil.log(2,"Completed - populateDriveVols() method");
            
    	}catch(Exception ex){
    		// After a failure neither data object is persisted, so a partly built row is never
    		// saved.
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Stores one drive-volume result given with keys SERVER_NAME, DeviceID, VolumeName, Size and
     * FreeSpace. It writes the same DriveVolume columns as populateDriveVols, with DeviceID as the
     * drive letter.
     */
    public void populateDriveVolsPS(Object data){
    	try{

            EmpUtil.log(2,"populateDriveVolsPS() - Going to populate Drive volumes");
            
			Date today = new Date();
			Calendar.getInstance();
			Timestamp date = new Timestamp(today.getTime());
			date = TimeUtil.setZero(date);
    		
            
            Persistence per = CommonUtil.getPersistence();
	        final DataObject writableDao = new WritableDataObject();
	        
	        Criteria c = null;
	        final DataObject dao = per.get("DriveVolume", c);
	        final String[] serverDailyColumns = { "DATE","SERVER_NAME","DRIVE_LETTER","DRIVE_NAME","TOTAL_VOLUME_SIZE", "FREE_SPACE" };
	        
            Hashtable result = (Hashtable)data;
            
    		String serverName 		= (String)result.get("SERVER_NAME");
    		
    		EmpUtil.log(2,"populateDriveVolsPS() - Going to populate Drive volumes");
    		
    		EmpUtil.log(1, "ExchangeStorage - populateDriveVolsPS() Drive name : "+ (String)result.get("VolumeName"));
    		// The sizes are already parsed inside these log calls, so a missing or non-numeric
    		// Size or FreeSpace throws here, before any row is built.
    		EmpUtil.log(1, "ExchangeStorage - populateDriveVolsPS() total volume : "+ Long.parseLong((String)result.get("Size")));
    		EmpUtil.log(1, "ExchangeStorage - populateDriveVolsPS() free space : "+ Long.parseLong((String)result.get("FreeSpace")));
    		
            
    		// This is the opposite of populateDriveVols: a missing or blank VolumeName is stored
    		// as "-", and a present name is stored trimmed.
    		String driveName = "-";
    		if((String)result.get("VolumeName") != null){
    			driveName = (result.get("VolumeName")).toString().trim();

    			if(driveName.equalsIgnoreCase("")){
    				driveName = "-";
    			}
    		}
    		
            // Size and FreeSpace are parsed a second time here, and DeviceID is stored as given in
            // DRIVE_LETTER.
            final Object[] driveVolValues = { date,serverName,(String)result.get("DeviceID"),driveName, Long.parseLong((String)result.get("Size")),Long.parseLong((String)result.get("FreeSpace")) };
            DefaultGatheringUtil.setRow(writableDao, dao, "DriveVolume", serverDailyColumns, driveVolValues);
            
            per.add(writableDao);
            per.update(dao);

            EmpUtil.log(2,"Completed - populateDriveVolsPS() method");
            
    	}catch(Exception ex){
    		// Any failure is only printed, and nothing from this call is persisted.
    		ex.printStackTrace();
    	}
    }

}
