package com.calvodex.erp.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.msrestapi.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status book-keeping of a mailbox migration run: the run itself (MigrationAudit, one row per
 * Schedule_Audit AUDIT_ID), each mapping of the run (MigrationObjectStatus, UNIQUE_ID is the
 * migMapStatusID), each folder of a mapping (MigrationMailboxFoldersStatus, UNIQUE_ID is the
 * folderStatusID) and the schedules that depend on a migration schedule
 * (MigrationScheduleDependency).
 *
 * Status and message columns hold the MigrationConstants status codes and resource keys; the views
 * in MigrationSchedulerList pass every message through the resource bundle.
 */
public class MigrationUtil {

    private static Logger logger = Logger.getLogger("ERPMigrationLogger");

    /**
     * Counters are read, added to and written back, and several mailbox and folder tasks of one
     * run report at the same time, so every counter update holds this lock.
     */
    private static final Object COUNTER_LOCK = new Object();

    /**
     * EWS endpoints of Exchange Online per Azure cloud. The system property o365.ews.url, when set,
     * replaces the endpoint for every cloud, as o365.graph.url does for Graph.
     */
    private static final String EWS_GLOBAL = "https://outlook.office365.com/EWS/Exchange.asmx";
    private static final String EWS_CHINA = "https://partner.outlook.cn/EWS/Exchange.asmx";
    private static final String EWS_US_GOVERNMENT = "https://outlook.office365.us/EWS/Exchange.asmx";
    private static final String EWS_GERMANY = "https://outlook.office.de/EWS/Exchange.asmx";

    /**
     * Updates the status row of one mapping of the run.
     */
    public static void updateSteps(Long migMapStatusID, Long auditPK, String message, Long status, String errorMsg) {
        updateSteps(migMapStatusID, auditPK, message, status, errorMsg, false);
    }

    /**
     * Sets MESSAGE, STATUS and ERROR_MESSAGE of the MigrationObjectStatus row migMapStatusID. With
     * keepFailure a row that is already FAILED is left as it is, so a user mapping keeps the reason
     * its user creation failed when the whole run is failed afterwards. Failures are only logged: a
     * status write never stops the migration.
     */
    public static void updateSteps(Long migMapStatusID, Long auditPK, String message, Long status, String errorMsg, boolean keepFailure) {
        if (migMapStatusID == null) {
            return;
        }
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_OBJECT_STATUS_ID), migMapStatusID, QueryConstants.EQUAL);
            DataObject statusDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, c);
            if (statusDO == null || statusDO.isEmpty()) {
                logger.log(Level.INFO, "MigrationUtil updateSteps: no status row " + migMapStatusID + " for audit " + auditPK);
                return;
            }
            Row statusRow = statusDO.getFirstRow(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
            if (keepFailure && isStatus(statusRow.get(MigrationConstants.MIGRATION_OBJECT_STATUS), MigrationConstants.FAILED)) {
                return;
            }
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_MESSAGE, message);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_STATUS, status);
            statusRow.set(MigrationConstants.MIGRATION_OBJECT_ERROR_MESSAGE, errorMsg);
            statusDO.updateRow(statusRow);
            persistence.update(statusDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil updateSteps Exception : ", e);
        }
    }

    /**
     * Sets MESSAGE, STATUS and ERROR_MESSAGE of the run's MigrationAudit row. The row is the one
     * populateBackupOperation returned (migrationAuditID), which is keyed by the audit id of the
     * run, so auditPK is only used when migrationAuditID is missing.
     */
    public static void updateAuditSteps(Long migrationAuditID, Long auditPK, String message, Long status, String errorMsg) {
        Long auditID = (migrationAuditID != null) ? migrationAuditID : auditPK;
        if (auditID == null) {
            return;
        }
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject auditDO = persistence.get(MigrationConstants.MIGRATION_AUDIT_TABLE, auditCriteria(auditID));
            if (auditDO == null || auditDO.isEmpty()) {
                logger.log(Level.INFO, "MigrationUtil updateAuditSteps: no MigrationAudit row for audit " + auditID);
                return;
            }
            Row auditRow = auditDO.getFirstRow(MigrationConstants.MIGRATION_AUDIT_TABLE);
            auditRow.set(MigrationConstants.MIGRATION_AUDIT_MESSAGE, message);
            auditRow.set(MigrationConstants.MIGRATION_AUDIT_STATUS, status);
            auditRow.set(MigrationConstants.MIGRATION_AUDIT_ERROR_MESSAGE, errorMsg);
            auditDO.updateRow(auditRow);
            persistence.update(auditDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil updateAuditSteps Exception : ", e);
        }
    }

    /**
     * Starts the MigrationAudit row of a run and returns its id (the audit id itself). A run that
     * continues an earlier audit (user creation schedule) finds that audit's row and only gets a
     * new message and status, so the history keeps one row per run. A new row starts with zero
     * counters, because the history view reads them as numbers.
     */
    public static Long populateBackupOperation(Long auditID, String message, Long status) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject auditDO = persistence.get(MigrationConstants.MIGRATION_AUDIT_TABLE, auditCriteria(auditID));
            if (auditDO != null && !auditDO.isEmpty()) {
                Row auditRow = auditDO.getFirstRow(MigrationConstants.MIGRATION_AUDIT_TABLE);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_MESSAGE, message);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_STATUS, status);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_ERROR_MESSAGE, null);
                auditDO.updateRow(auditRow);
                persistence.update(auditDO);
            } else {
                DataObject newAuditDO = persistence.constructDataObject();
                Row auditRow = new Row(MigrationConstants.MIGRATION_AUDIT_TABLE);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_ID, auditID);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_MESSAGE, message);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_STATUS, status);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_ERROR_MESSAGE, null);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_SIZE, 0L);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_COUNT, 0L);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_PROCESSED_ITEM_COUNT, 0L);
                auditRow.set(MigrationConstants.MIGRATION_AUDIT_NO_OF_MAILBOXES, 0L);
                newAuditDO.addRow(auditRow);
                persistence.add(newAuditDO);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil populateBackupOperation Exception : ", e);
        }
        return auditID;
    }

    /**
     * Records that scheduleID was created for baseScheduleID. MigrationScheduleTask reads the row
     * when scheduleID fires: PARAMS must be JSON holding "auditId", and SCHEDULE_TYPE is one of
     * CREATED_USER_MIGRATION_SCHEDULE, FAILED_ITEMS_MIGRATION_SCHEDULE and
     * USER_CREATED_GATHER_O365_MAILBOX.
     */
    public static void populateDependencyTable(Long scheduleID, Long baseScheduleID, JSONObject params, long scheduleType) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject dependencyDO = persistence.constructDataObject();
        Row dependencyRow = new Row(MigrationConstants.MIGRATION_SCHEDULE_DEPENDENCY_TABLE);
        dependencyRow.set(MigrationConstants.MIGRATION_SCHEDULE_ID, scheduleID);
        dependencyRow.set(MigrationConstants.MIGRATION_BASE_SCHEDULE_ID, baseScheduleID);
        dependencyRow.set(MigrationConstants.MIGRATION_DEPENDENCY_PARAMS, (params != null) ? params.toString() : new JSONObject().toString());
        dependencyRow.set(MigrationConstants.MIGRATION_DEPENDENCY_SCHEDULE_TYPE, scheduleType);
        dependencyDO.addRow(dependencyRow);
        persistence.add(dependencyDO);
    }

    /**
     * Sets STATUS, ERROR_MESSAGE and MESSAGE of the folder status row folderStatusID. An id of 0
     * (no row was written for the folder) is ignored.
     */
    public static void updateFolderStatus(Long folderStatusID, Long status, String errorMsg, String message) {
        if (folderStatusID == null || folderStatusID.longValue() == 0L) {
            return;
        }
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, MigrationConstants.MIGRATION_FOLDER_STATUS_UNIQUE_ID), folderStatusID, QueryConstants.EQUAL);
            DataObject folderStatusDO = persistence.get(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, c);
            if (folderStatusDO == null || folderStatusDO.isEmpty()) {
                return;
            }
            Row folderStatusRow = folderStatusDO.getFirstRow(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS, status);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ERROR_MESSAGE, errorMsg);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_MESSAGE, message);
            folderStatusDO.updateRow(folderStatusRow);
            persistence.update(folderStatusDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil updateFolderStatus Exception : ", e);
        }
    }

    /**
     * Stores the new action of a mapping (MigrationConstants AUTO_MATCHED .. USER_NOT_PRESENT_IN_TARGET_TABLE)
     * and, when given, the target object it now points at. Returns whether the mapping row was
     * found and written.
     */
    public static boolean updateMappingAction(Long mailboxMapID, Long actionID, String targetObjectID) {
        boolean isUpdated = false;
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), mailboxMapID, QueryConstants.EQUAL);
            DataObject mappingDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_TABLE, c);
            if (mappingDO != null && !mappingDO.isEmpty()) {
                Row mappingRow = mappingDO.getFirstRow(MigrationConstants.MIGRATION_OBJECT_TABLE);
                mappingRow.set(MigrationConstants.ACTION_TYPE, actionID);
                if (targetObjectID != null) {
                    mappingRow.set(MigrationConstants.TARGET_OBJECT_ID, targetObjectID);
                }
                mappingDO.updateRow(mappingRow);
                persistence.update(mappingDO);
                isUpdated = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil updateMappingAction Exception : ", e);
        }
        return isUpdated;
    }

    /**
     * The managed, not deleted mailboxes of a target tenant that a mapping can be pointed at,
     * paged. queryParams: the tenant as "targetID" (or "accountID"), "startValue" (1-based, default
     * 1), "rangeValue", and an optional "searchText" matched against display name and e-mail.
     * Returns {"mailboxes": [{SERVER_VALUE: OBJECT_ID, CLIENT_VALUE: display name, MAILBOX_EMAIL,
     * MAILBOX_UPN}], "totalCount": n}.
     */
    public static JSONObject getMailboxes(JSONObject queryParams) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray mailboxes = new JSONArray();
        Object accountID = queryParams.has("targetID") ? queryParams.get("targetID") : queryParams.opt("accountID");
        if (accountID == null) {
            accountID = queryParams.opt("O365_ACCOUNT_ID");
        }
        int startValue = queryParams.has("startValue") ? Integer.parseInt(String.valueOf(queryParams.get("startValue"))) : 1;
        int rangeValue = queryParams.has("rangeValue") ? Integer.parseInt(String.valueOf(queryParams.get("rangeValue"))) : 25;

        Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), Boolean.TRUE, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        if (accountID != null) {
            c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), Long.valueOf(String.valueOf(accountID)), QueryConstants.EQUAL));
        }
        String searchText = null;
        Object search = queryParams.opt("searchText");
        if (search instanceof JSONObject) {
            JSONObject searchObj = (JSONObject) search;
            Iterator<String> keys = searchObj.keys();
            if (keys.hasNext()) {
                searchText = String.valueOf(searchObj.get(keys.next()));
            }
        } else if (search != null) {
            searchText = String.valueOf(search);
        }
        if (searchText != null && !searchText.trim().isEmpty()) {
            Criteria nameCriteria = new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE);
            nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), "*" + searchText.trim() + "*", QueryConstants.LIKE));
            c = c.and(nameCriteria);
        }

        Persistence persistence = CommonUtil.getPersistenceLite();
        SelectQuery countQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        countQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        countQuery.setCriteria(c);
        DataObject countDO = persistence.get(countQuery);
        int totalCount = (countDO == null) ? 0 : countDO.size("O365Mailboxes");

        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
        sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"));
        sq.setCriteria(c);
        sq.addSortColumn(new SortColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME", true));
        sq.setRange(new Range(startValue, rangeValue));
        DataObject mailboxDO = persistence.get(sq);
        if (mailboxDO != null && !mailboxDO.isEmpty()) {
            Iterator<Row> rows = mailboxDO.getRows("O365Mailboxes");
            while (rows.hasNext()) {
                Row row = rows.next();
                JSONObject mailbox = new JSONObject();
                mailbox.put("SERVER_VALUE", row.get("OBJECT_ID"));
                mailbox.put("CLIENT_VALUE", row.get("MAILBOX_DISPLAY_NAME"));
                mailbox.put("MAILBOX_EMAIL", row.get("MAILBOX_EMAIL"));
                mailbox.put("MAILBOX_UPN", row.get("MAILBOX_UPN"));
                mailboxes.put(mailbox);
            }
        }
        result.put("mailboxes", mailboxes);
        result.put("totalCount", totalCount);
        result.put("startValue", startValue);
        result.put("rangeValue", rangeValue);
        return result;
    }

    /**
     * Flags with a "toRemove" key the source folders a migration excludes. excludedFolderIds are
     * UNIQUE_IDs of the MigrationTypeVsFolders catalogue, whose FOLDER_NAME is matched, ignoring
     * case, against a folder's DISPLAY_NAME, FOLDER_TYPE or FOLDER_CLASS. Unless keepSubFolders is
     * set, every folder below an excluded one is flagged too. Folders before fromIndex are left
     * alone.
     */
    public static void removeFoldersFromList(List<HashMap> foldersList, List<Integer> excludedFolderIds, boolean keepSubFolders, int fromIndex) {
        if (foldersList == null || foldersList.isEmpty() || excludedFolderIds == null || excludedFolderIds.isEmpty()) {
            return;
        }
        Set<String> excludedNames = getExcludedFolderNames(excludedFolderIds);
        if (excludedNames.isEmpty()) {
            return;
        }
        Set<String> removedFolderIds = new HashSet<String>();
        for (int i = Math.max(fromIndex, 0); i < foldersList.size(); i++) {
            HashMap folder = foldersList.get(i);
            if (matches(folder.get("DISPLAY_NAME"), excludedNames) || matches(folder.get("FOLDER_TYPE"), excludedNames) || matches(folder.get("FOLDER_CLASS"), excludedNames)) {
                folder.put("toRemove", true);
                removedFolderIds.add(String.valueOf(folder.get("FOLDER_ID")));
            }
        }
        if (keepSubFolders) {
            return;
        }
        // Sub folders can come before or after their parent in the list, so the walk repeats
        // until no new folder is flagged.
        boolean changed = !removedFolderIds.isEmpty();
        while (changed) {
            changed = false;
            for (int i = Math.max(fromIndex, 0); i < foldersList.size(); i++) {
                HashMap folder = foldersList.get(i);
                if (!folder.containsKey("toRemove") && removedFolderIds.contains(String.valueOf(folder.get("PARENT_FOLDER_ID")))) {
                    folder.put("toRemove", true);
                    removedFolderIds.add(String.valueOf(folder.get("FOLDER_ID")));
                    changed = true;
                }
            }
        }
    }

    /**
     * Adds a folder's item count to TOTAL_ITEMS of the mapping's status row.
     */
    public static void updateTotalCount(Long auditPK, Long migMapStatusID, Long count) {
        if (migMapStatusID == null || count == null) {
            return;
        }
        synchronized (COUNTER_LOCK) {
            try {
                Persistence persistence = CommonUtil.getPersistence();
                Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_OBJECT_STATUS_ID), migMapStatusID, QueryConstants.EQUAL);
                DataObject statusDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, c);
                if (statusDO == null || statusDO.isEmpty()) {
                    return;
                }
                Row statusRow = statusDO.getFirstRow(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
                statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS, toLong(statusRow.get(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS)) + count.longValue());
                statusDO.updateRow(statusRow);
                persistence.update(statusDO);
            } catch (Exception e) {
                logger.log(Level.INFO, "MigrationUtil updateTotalCount Exception : ", e);
            }
        }
    }

    /**
     * Adds the result of one folder migration to the counters of the mapping (MigrationObjectStatus)
     * and of the run (MigrationAudit): processed items, migrated items and migrated bytes.
     */
    public static void updateMigratedCount(Long migrationAuditID, Long migMapStatusID, long processedCount, long migratedCount, long migratedSize) {
        synchronized (COUNTER_LOCK) {
            try {
                Persistence persistence = CommonUtil.getPersistence();
                if (migMapStatusID != null) {
                    Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, MigrationConstants.MIGRATION_OBJECT_STATUS_ID), migMapStatusID, QueryConstants.EQUAL);
                    DataObject statusDO = persistence.get(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE, c);
                    if (statusDO != null && !statusDO.isEmpty()) {
                        Row statusRow = statusDO.getFirstRow(MigrationConstants.MIGRATION_OBJECT_STATUS_TABLE);
                        statusRow.set(MigrationConstants.MIGRATION_OBJECT_PROCESSED_ITEM_COUNT, toLong(statusRow.get(MigrationConstants.MIGRATION_OBJECT_PROCESSED_ITEM_COUNT)) + processedCount);
                        statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS_MIGRATED, toLong(statusRow.get(MigrationConstants.MIGRATION_OBJECT_TOTAL_ITEMS_MIGRATED)) + migratedCount);
                        statusRow.set(MigrationConstants.MIGRATION_OBJECT_TOTAL_DATA_MIGRATED, toLong(statusRow.get(MigrationConstants.MIGRATION_OBJECT_TOTAL_DATA_MIGRATED)) + migratedSize);
                        statusDO.updateRow(statusRow);
                        persistence.update(statusDO);
                    }
                }
                if (migrationAuditID != null) {
                    DataObject auditDO = persistence.get(MigrationConstants.MIGRATION_AUDIT_TABLE, auditCriteria(migrationAuditID));
                    if (auditDO != null && !auditDO.isEmpty()) {
                        Row auditRow = auditDO.getFirstRow(MigrationConstants.MIGRATION_AUDIT_TABLE);
                        auditRow.set(MigrationConstants.MIGRATION_AUDIT_PROCESSED_ITEM_COUNT, toLong(auditRow.get(MigrationConstants.MIGRATION_AUDIT_PROCESSED_ITEM_COUNT)) + processedCount);
                        auditRow.set(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_COUNT, toLong(auditRow.get(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_COUNT)) + migratedCount);
                        auditRow.set(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_SIZE, toLong(auditRow.get(MigrationConstants.MIGRATION_AUDIT_MIGRATED_ITEM_SIZE)) + migratedSize);
                        auditDO.updateRow(auditRow);
                        persistence.update(auditDO);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "MigrationUtil updateMigratedCount Exception : ", e);
            }
        }
    }

    /**
     * The stored source folders of a mapping as the tree the target side is checked and created
     * from. Called with a null parentFolderID it starts at the top folders (those whose parent is
     * not a stored folder of the mapping) and hangs them below parentFolder, whose "folderId" is the
     * target folder they are created in. Each node holds folderUniqueId, sourceFolderId, name,
     * folderClass, folderType, totalItems, parentFolderId (the target id, for top folders only) and
     * children. The folder path is written to PARENT_PATH_NAME on the way, e.g. "Inbox/" for the
     * folders inside Inbox.
     */
    public static ArrayList getMailBoxFolders(Long mailboxMapID, String parentFolderID, HashMap parentFolder, ArrayList folders, String parentPathName) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, MigrationConstants.MIGRATION_OBJECT_ID), mailboxMapID, QueryConstants.EQUAL);
        DataObject foldersDO = persistence.get(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE, c);
        if (foldersDO == null || foldersDO.isEmpty()) {
            return folders;
        }
        List<Row> folderRows = new ArrayList<Row>();
        Set<String> folderIds = new HashSet<String>();
        Iterator<Row> rows = foldersDO.getRows(MigrationConstants.MIGRATION_MAILBOX_FOLDERS_TABLE);
        while (rows.hasNext()) {
            Row row = rows.next();
            folderRows.add(row);
            folderIds.add(String.valueOf(row.get(MigrationConstants.MIGRATION_FOLDER_ID)));
        }
        addFolderNodes(foldersDO, folderRows, folderIds, parentFolderID, parentFolder, folders, (parentPathName != null) ? parentPathName : "");
        persistence.update(foldersDO);
        return folders;
    }

    private static void addFolderNodes(DataObject foldersDO, List<Row> folderRows, Set<String> folderIds, String parentFolderID, HashMap parentFolder, ArrayList folders, String parentPathName) throws Exception {
        for (Row row : folderRows) {
            String rowParent = String.valueOf(row.get(MigrationConstants.MIGRATION_PARENT_FOLDER_ID));
            boolean isChild = (parentFolderID == null) ? !folderIds.contains(rowParent) : parentFolderID.equals(rowParent);
            if (!isChild) {
                continue;
            }
            String folderID = String.valueOf(row.get(MigrationConstants.MIGRATION_FOLDER_ID));
            String displayName = (String) row.get(MigrationConstants.MIGRATION_FOLDER_DISPLAY_NAME);
            if (!parentPathName.equals(row.get(MigrationConstants.MIGRATION_PARENT_PATH_NAME))) {
                row.set(MigrationConstants.MIGRATION_PARENT_PATH_NAME, parentPathName);
                foldersDO.updateRow(row);
            }
            HashMap folder = new HashMap();
            folder.put("folderUniqueId", row.get(MigrationConstants.MIGRATION_FOLDERS_UNIQUE_ID));
            folder.put("sourceFolderId", folderID);
            folder.put("name", displayName);
            folder.put("folderClass", row.get(MigrationConstants.MIGRATION_FOLDER_CLASS));
            folder.put("folderType", row.get(MigrationConstants.MIGRATION_FOLDER_TYPE));
            folder.put("totalItems", row.get(MigrationConstants.MIGRATION_FOLDER_TOTAL_COUNT));
            if (parentFolder != null && parentFolder.get("folderId") != null) {
                folder.put("parentFolderId", parentFolder.get("folderId"));
            }
            ArrayList children = new ArrayList();
            addFolderNodes(foldersDO, folderRows, folderIds, folderID, folder, children, parentPathName + displayName + "/");
            folder.put("children", children);
            folders.add(folder);
        }
    }

    /**
     * Adds the status row of a folder for this run and returns its UNIQUE_ID. A folder that already
     * has a row in this run (a continued run) gets that row reset and its id returned. Counters
     * start at zero, because the folder view reads them as numbers.
     */
    public static Long populateFolderStatus(Long folderUniqueID, Long auditPK, Long totalCount, String message, Long status) {
        Long folderStatusID = 0L;
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, MigrationConstants.MIGRATION_FOLDER_STATUS_FOLDER_ID), folderUniqueID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, MigrationConstants.MIGRATION_AUDIT_ID), auditPK, QueryConstants.EQUAL));
            DataObject folderStatusDO = persistence.get(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, c);
            boolean isNew = (folderStatusDO == null || folderStatusDO.isEmpty());
            if (isNew) {
                folderStatusDO = persistence.constructDataObject();
            }
            Row folderStatusRow = isNew ? new Row(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE) : folderStatusDO.getFirstRow(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_FOLDER_ID, folderUniqueID);
            folderStatusRow.set(MigrationConstants.MIGRATION_AUDIT_ID, auditPK);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_TOTAL_COUNT, totalCount);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_PROCESSED_ITEM_COUNT, 0L);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_SUCCESS_COUNT, 0L);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_FAILURE_COUNT, 0L);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_SKIPPED_COUNT, 0L);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_MESSAGE, message);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ERROR_MESSAGE, null);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS, status);
            if (isNew) {
                folderStatusDO.addRow(folderStatusRow);
                persistence.add(folderStatusDO);
            } else {
                folderStatusDO.updateRow(folderStatusRow);
                persistence.update(folderStatusDO);
            }
            folderStatusID = (Long) folderStatusRow.get(MigrationConstants.MIGRATION_FOLDER_STATUS_UNIQUE_ID);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil populateFolderStatus Exception : ", e);
        }
        return folderStatusID;
    }

    /**
     * Writes the item counters of a folder's status row. failureAuditID is the run whose failed
     * items this run retried, null on a first run.
     */
    public static void updateFolderCounts(Long folderStatusID, long processedCount, long successCount, long failureCount, long skippedCount, Long failureAuditID) {
        if (folderStatusID == null || folderStatusID.longValue() == 0L) {
            return;
        }
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, MigrationConstants.MIGRATION_FOLDER_STATUS_UNIQUE_ID), folderStatusID, QueryConstants.EQUAL);
            DataObject folderStatusDO = persistence.get(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE, c);
            if (folderStatusDO == null || folderStatusDO.isEmpty()) {
                return;
            }
            Row folderStatusRow = folderStatusDO.getFirstRow(MigrationConstants.MIGRATION_MAILBOX_FOLDER_STATUS_TABLE);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_PROCESSED_ITEM_COUNT, processedCount);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_SUCCESS_COUNT, successCount);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_FAILURE_COUNT, failureCount);
            folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_ITEM_SKIPPED_COUNT, skippedCount);
            if (failureAuditID != null) {
                folderStatusRow.set(MigrationConstants.MIGRATION_FOLDER_STATUS_FAILURE_AUDIT_ID, failureAuditID);
            }
            folderStatusDO.updateRow(folderStatusRow);
            persistence.update(folderStatusDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil updateFolderCounts Exception : ", e);
        }
    }

    /**
     * The EWS endpoint of Exchange Online in the tenant's Azure cloud (O365AccountConfiguration
     * AZURE_ENVIRONMENT); an unknown or missing name is the global cloud.
     */
    public static String getEwsEndPoint(String azureEnvironment) {
        String ewsUrl = EWS_GLOBAL;
        switch (Environment.getEnvironmentName(azureEnvironment)) {
            case AZURE_CHINA:
                ewsUrl = EWS_CHINA;
                break;
            case AZURE_US_GOVERNMENT:
                ewsUrl = EWS_US_GOVERNMENT;
                break;
            case AZURE_GERMANY:
                ewsUrl = EWS_GERMANY;
                break;
            default:
                ewsUrl = EWS_GLOBAL;
        }
        return System.getProperty("o365.ews.url", ewsUrl);
    }

    /**
     * FOLDER_NAMEs of the MigrationTypeVsFolders rows with the given UNIQUE_IDs, lower-cased.
     */
    private static Set<String> getExcludedFolderNames(List<Integer> excludedFolderIds) {
        Set<String> names = new HashSet<String>();
        try {
            Long[] ids = new Long[excludedFolderIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Long.valueOf(excludedFolderIds.get(i).longValue());
            }
            Criteria c = new Criteria(Column.getColumn(MigrationConstants.MIGRATION_FOLDERS_TABLE, MigrationConstants.FOLDER_UNIQUE_ID), ids, QueryConstants.IN);
            DataObject foldersDO = CommonUtil.getPersistenceLite().get(MigrationConstants.MIGRATION_FOLDERS_TABLE, c);
            if (foldersDO != null && !foldersDO.isEmpty()) {
                Iterator<Row> rows = foldersDO.getRows(MigrationConstants.MIGRATION_FOLDERS_TABLE);
                while (rows.hasNext()) {
                    Object name = rows.next().get(MigrationConstants.FOLDER_NAME);
                    if (name != null) {
                        names.add(name.toString().trim().toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "MigrationUtil getExcludedFolderNames Exception : ", e);
        }
        return names;
    }

    private static boolean matches(Object value, Set<String> names) {
        return value != null && names.contains(value.toString().trim().toLowerCase());
    }

    private static Criteria auditCriteria(Long auditID) {
        return new Criteria(Column.getColumn(MigrationConstants.MIGRATION_AUDIT_TABLE, MigrationConstants.MIGRATION_AUDIT_ID), auditID, QueryConstants.EQUAL);
    }

    private static boolean isStatus(Object value, Long status) {
        return value != null && String.valueOf(value).equals(String.valueOf(status));
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
