/*
 * Prepares and launches one scheduled migration run: it loads the migration's stored row,
 * parameters and type for a schedule, resolves account details, and fetches the object mappings to
 * process. The constructor does all loading eagerly and records success in collectorInitialized.
 * startMigration then instantiates the type's handler class by reflection, hands it the collected
 * state plus this instance, and runs it. Retry runs take a separate path that gathers unmigrated
 * failed items per mailbox folder from an earlier audit. Failures in either phase are written to
 * the audit steps rather than thrown.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationScheduleTaskHandler {

    private static Logger logger = Logger.getLogger("ERPMigrationLogger");
    /**
     * Set true only after every constructor step finishes; any exception during loading leaves it
     * false.
     */
    public boolean collectorInitialized = false;
    Long scheduleId = null;
    Long userCreationScheduleID = null;
    boolean isRetry = false;
    JSONObject migrationDetails = new JSONObject();
    JSONObject accountDetails = new JSONObject();
    Long auditPK;
    Long migrationAuditID;
    /**
     * Filled only in startMigration with the two mapping arrays under the keys
     * userMigrationDetails and migrationMappingDetails, just before the handler's initializer
     * receives it.
     */
    HashMap<String, JSONArray> migrationObjectDetails = new HashMap<>();
    /**
     * Always holds isRetry; on a retry it also holds failedFolderType and failedItemDetails, the
     * folder-keyed map built by getFoldersVsDetails.
     */
    HashMap failedItemDetailsMap = new HashMap<>();
    JSONArray migrationMappingDetails = new JSONArray();
    /**
     * Stays an empty array on retry runs and when userCreationScheduleID is set; only the plain
     * first-run path fills it.
     */
    JSONArray userMigrationDetails = new JSONArray();
    String handlerClass = null;
    String migrationTypeName = null;

    /**
     * Loads everything the handler needs; any exception, including a JSONException when
     * migrationDetails lacks handlerClass, is caught, logged and recorded as a failed audit step
     * instead of propagating.
     */
    public MigrationScheduleTaskHandler(Long scheduleId, long auditPK, Long migrationAuditID, Long userCreationScheduleID, boolean isRetry, JSONObject failedParams) { // NO I18N
        try {
            this.scheduleId = scheduleId;
            this.isRetry = isRetry;
            this.auditPK = auditPK;
            this.userCreationScheduleID = userCreationScheduleID;
            this.migrationDetails = getMigrationDetails(scheduleId);
            this.handlerClass = (String) migrationDetails.get("handlerClass");  // NO I18N
            this.migrationTypeName = (String) migrationDetails.get("migrationTypeName");  // NO I18N
            // Must run after migrationTypeName is assigned, because getAccountDetails reads the
            // field rather than its argument to decide whether to resolve accounts.
            this.accountDetails = getAccountDetails(migrationDetails);
            this.migrationAuditID = migrationAuditID;
            // Recorded even on first runs so the handler can always read the flag from the map.
            failedItemDetailsMap.put("isRetry", isRetry); // NO I18N
            if(isRetry){
                HashMap failedItemDetails = new HashMap();
                // failedParams must carry auditId, folderType and migMapID here; a missing key
                // throws and fails initialization.
                Long failedItemAuditId = failedParams.getLong("auditId");  // NO I18N
                String folderType = failedParams.getString("folderType");  // NO I18N
                Long migMapID = failedParams.getLong("migMapID");  // NO I18N
                // On a retry the mapping lookup is narrowed to the single migMapID and passes no
                // filter array, so userMigrationDetails is left empty.
                this.migrationMappingDetails = MigrationSchedulerUtil.getMigrationMappingDetails((Long) migrationDetails.get("MIGRATION_ID"), (Long) migrationDetails.get("SOURCE_ID"), auditPK, (Long) migrationDetails.get("generationID"), migrationTypeName, null, migMapID);  // NO I18N
                failedItemDetails = (HashMap) getFoldersVsDetails(failedItemAuditId, folderType, migMapID);
                failedItemDetailsMap.put("failedFolderType", folderType); // NO I18N
                failedItemDetailsMap.put("failedItemDetails", failedItemDetails); // NO I18N
            }else{
                if(userCreationScheduleID!=null){
                    // Wait (bounded) for the mailbox report job on the target to finish
                    int i=0;
                    // The loop runs at most 16 checks (i from 0 through 15), sleeping 4 seconds
                    // after each check that finds the job running, so it waits roughly 64 seconds
                    // at most and then proceeds regardless.
                    do {
                        String[] reportNames = {"O365_MAILBOXES"}; // NO I18N
                        Long userReport = ReportHandler.getReportId(reportNames[0]);
                        List<Long> reportIds = new ArrayList();
                        reportIds.add(userReport);
                        Boolean isReportsRunning = MigrationHandler.getReportJob(reportIds, (Long) migrationDetails.get("TARGET_ID"));
                        if (!isReportsRunning) {
                            break;
                        }
                        Thread.sleep(4000); // 4 sec
                        i++;
                    } while (i<=15);
                    // Only mappings matching the filter value "5" are loaded on this path.
                    this.migrationMappingDetails = MigrationSchedulerUtil.getMigrationMappingDetails((Long) migrationDetails.get("MIGRATION_ID"), (Long) migrationDetails.get("SOURCE_ID"), auditPK, (Long) migrationDetails.get("generationID"), migrationTypeName, new String[]{String.valueOf(5L)}, null);  // NO I18N
                }else{
                    // Two lookups split the mappings by filter values: "3" and "4" go to
                    // userMigrationDetails, while "1", "2", "5", "6" and "7" go to
                    // migrationMappingDetails.
                    this.userMigrationDetails = MigrationSchedulerUtil.getMigrationMappingDetails((Long) migrationDetails.get("MIGRATION_ID"), (Long) migrationDetails.get("SOURCE_ID"), auditPK, (Long) migrationDetails.get("generationID"), migrationTypeName, new String[]{String.valueOf(3L), String.valueOf(4L)}, null);  // NO I18N
                    this.migrationMappingDetails = MigrationSchedulerUtil.getMigrationMappingDetails((Long) migrationDetails.get("MIGRATION_ID"), (Long) migrationDetails.get("SOURCE_ID"), auditPK, (Long) migrationDetails.get("generationID"), migrationTypeName, new String[]{String.valueOf(1L), String.valueOf(2L), String.valueOf(5L), String.valueOf(6L), String.valueOf(7L)}, null);  // NO I18N
                }
            }
            collectorInitialized = true;
        } catch (Exception ex) {
            collectorInitialized = false;
            MigrationUtil.updateAuditSteps(migrationAuditID, auditPK, "erp.migration.failed_initialize_migration", MigrationConstants.FAILED, ex.getMessage()); // NO I18N
            logger.log(Level.INFO, "MigrationScheduleTaskHandler constructor Exception : ", ex); // NO I18N
        }
    }

    /**
     * Builds a map from each folder's FOLDER_ID string to a map holding failedAuditID,
     * previousSyncState and the list of failed ITEM_IDs, counting only items from the given audit
     * that are still not migrated; it returns an empty map when nothing matches.
     */
    public HashMap getFoldersVsDetails(Long failedItemAuditId, String folderType, Long migMapID) throws Exception{
        HashMap foldersVsDetails = new HashMap();
        SelectQuery query = new SelectQueryImpl(Table.getTable("MigrationMailboxFolders"));
        query.addSelectColumn(Column.getColumn("MigrationMailboxFolders", "*"));
        query.addSelectColumn(Column.getColumn("MigrationFailedItems", "*"));
        // The inner join keeps only folders that have at least one failed-item row, linking folder
        // UNIQUE_ID to the item's FOLDER_ID column.
        Join failedItemsJoin = new Join("MigrationMailboxFolders", "MigrationFailedItems", new String[]{"UNIQUE_ID"}, new String[]{"FOLDER_ID"}, Join.INNER_JOIN);
        query.addJoin(failedItemsJoin);
        Criteria criteria = new Criteria(Column.getColumn("MigrationMailboxFolders", "MIGRATION_OBJECT_ID"), migMapID, QueryConstants.EQUAL);
        // A Mail request matches every folder whose FOLDER_ID is not Task, Calendar or Contact;
        // any other type matches only the folder whose FOLDER_ID equals that type, for example
        // folderType "Calendar" selects just that folder.
        if(folderType.equalsIgnoreCase("Mail")){ // NO I18N
            criteria = criteria.and(new Criteria(Column.getColumn("MigrationMailboxFolders", "FOLDER_ID"), new String[]{"Task", "Calendar", "Contact"}, QueryConstants.NOT_IN)); // NO I18N
        }else{
            criteria = criteria.and(new Criteria(Column.getColumn("MigrationMailboxFolders", "FOLDER_ID"), folderType, QueryConstants.EQUAL));
        }
        criteria = criteria.and(new Criteria(Column.getColumn("MigrationFailedItems", "AUDIT_ID"), failedItemAuditId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("MigrationFailedItems", "ITEM_MIGRATED"), false, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dObj = CommonUtil.getPersistence().get(query);
        if(dObj.size("MigrationMailboxFolders") > 0){
            Iterator<Row> folderRows = dObj.getRows("MigrationMailboxFolders");
            while(folderRows.hasNext()){
                HashMap failedDetails = new HashMap();
                Row folderRow = folderRows.next();
                Long folderUniqueID = (Long) folderRow.get("UNIQUE_ID");
                String folderId = (String) folderRow.get("FOLDER_ID");
                // The in-memory filter narrows the joined DataObject to this folder's failed items
                // so each folder gets only its own item IDs.
                Criteria failedItemsCriteria = new Criteria(Column.getColumn("MigrationFailedItems", "FOLDER_ID"), folderUniqueID, QueryConstants.EQUAL); // NO I18N
                Row failedItemsRow = dObj.getRow("MigrationFailedItems", failedItemsCriteria);
                // One sync state per folder is taken from the row getRow returns for the folder;
                // the other rows of the same folder contribute only their item IDs.
                String previousSyncState = (String) failedItemsRow.get("PREVIOUS_SYNC_STATE");
                Iterator<Row> failedItemsRows = dObj.getRows("MigrationFailedItems", failedItemsCriteria);
                List<String> failedItemsArray = new ArrayList();
                while(failedItemsRows.hasNext()){
                    Row failedItemsRow2 = failedItemsRows.next();
                    String itemId = (String) failedItemsRow2.get("ITEM_ID");
                    failedItemsArray.add(itemId);
                }
                failedDetails.put("failedAuditID", failedItemAuditId);
                failedDetails.put("previousSyncState", previousSyncState);
                failedDetails.put("failedItems", failedItemsArray);
                // Two folder rows sharing a FOLDER_ID would overwrite one another, leaving the
                // last one iterated.
                foldersVsDetails.put(folderId, failedDetails);
            }
        }
        return foldersVsDetails;
    }

    /**
     * With no handlerClass this only logs; otherwise the handler must have a public no-argument
     * constructor and implement Migration, or the cast or instantiation throws into the catch
     * below.
     */
    public void startMigration() {
        logger.log(Level.INFO, "MigrationScheduleTaskHandler startMigration... "); // NO I18N
        String actionClass = null;
        try {
            if (handlerClass != null) {
                migrationObjectDetails.put("userMigrationDetails", userMigrationDetails); // NO I18N
                migrationObjectDetails.put("migrationMappingDetails", migrationMappingDetails); // NO I18N
                Class classToInvoke = Class.forName(handlerClass.trim());
                Migration migration = (Migration) classToInvoke.newInstance();
                // Passing this lets the handler call back into the task handler; initializer must
                // precede run so the handler holds the loaded state.
                migration.initializer(accountDetails, migrationDetails, migrationObjectDetails, scheduleId, userCreationScheduleID, auditPK, migrationAuditID, failedItemDetailsMap, this);
                migration.run();
            }
            logger.log(Level.INFO, "MigrationScheduleTaskHandler startMigration ends... "); // NO I18N
        } catch (Exception e) {
            // Uses the same audit key as constructor failures, so initialization and run-time
            // errors are recorded alike.
            MigrationUtil.updateAuditSteps(migrationAuditID, auditPK, "erp.migration.failed_initialize_migration", MigrationConstants.FAILED, e.getMessage()); // NO I18N
            logger.log(Level.SEVERE, "MigrationScheduleTaskHandler startMigration Exception : ", e); // NO I18N
        }
    }

    /**
     * Returns an empty object for every migration type except the one named in the check; for that
     * type it pairs the source organization settings with the target REST API details, each tagged
     * with its ID.
     */
    private JSONObject getAccountDetails(JSONObject migrationDetails) throws Exception { // No I18N
        JSONObject accountDetails = new JSONObject();
        // getLong throws if SOURCE_ID or TARGET_ID is absent, which happens when no Migration row
        // was found.
        Long sourceID = migrationDetails.getLong("SOURCE_ID"); // No I18N
        Long targetID = migrationDetails.getLong("TARGET_ID"); // No I18N
        if (migrationTypeName != null && migrationTypeName.equalsIgnoreCase("Exchange Server to Online Migration")) { // No I18N
            JSONObject sourceOrgMap = new JSONObject(OrgSettingsUtil.getOrganizationDetails(sourceID)); // No I18N
            sourceOrgMap.put("sourceID", sourceID); // No I18N
            JSONObject targetTenantMap = MSRestAPIHandler.getRestAPIDetailsByAccoundId(targetID, true);
            targetTenantMap.put("targetID", targetID); // No I18N
            accountDetails.put("sourceAccountDetails", sourceOrgMap); // No I18N
            accountDetails.put("targetAccountDetails", targetTenantMap); // No I18N
        }
        return accountDetails;
    }

    /**
     * Joins Migration to its parameters for the schedule and flattens the first Migration row, its
     * parameters, its type and derived limits into one JSONObject; when no row matches it returns
     * an empty object.
     */
    private JSONObject getMigrationDetails(Long scheduleId) throws Exception { // No I18N
        JSONObject migrationDetails = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Migration")); // No I18N
        sq.addSelectColumn(Column.getColumn("MigrationParams", "*")); // No I18N
        sq.addSelectColumn(Column.getColumn("Migration", "*")); // No I18N
        // A left join keeps the Migration row even when it has no parameters, so the loop below
        // may simply see no rows.
        Join migrationParamsJoin = new Join("Migration", "MigrationParams", new String[]{"MIGRATION_ID"}, new String[]{"MIGRATION_ID"}, Join.LEFT_JOIN); // No I18N
        sq.addJoin(migrationParamsJoin);
        Criteria cri = new Criteria(Column.getColumn("Migration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL); // No I18N
        sq.setCriteria(cri);
        DataObject migrationSchedulerDO = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(sq);
        if (migrationSchedulerDO != null && !migrationSchedulerDO.isEmpty()) {
            // Only the first Migration row is used if several share the schedule.
            Row migrationRow = migrationSchedulerDO.getFirstRow("Migration"); // No I18N
            Long migrationID = (Long) migrationRow.get("MIGRATION_ID"); // No I18N
            Long migrationTypeID = (Long) migrationRow.get("MIGRATION_TYPE_ID"); // No I18N
            Long targetID = (Long) migrationRow.get("TARGET_ACCOUNT"); // No I18N
            Properties paramProps = new Properties();
            JSONObject migFilters = new JSONObject();
            String selectedLocation = null;
            String handlerClass = null;
            String migrationTypeName = null;
            JSONObject userLicense = new JSONObject();
            Iterator<Row> paramsItr = migrationSchedulerDO.getRows("MigrationParams"); // No I18N
            while (paramsItr.hasNext()) {
                Row paramRow = paramsItr.next();
                String paramName = (String) paramRow.get("PARAM_NAME"); // No I18N
                String paramValue = (String) paramRow.get("PARAM_VALUE"); // No I18N
                // Parameters are collapsed by name; a repeated PARAM_NAME keeps the value of the
                // last row read.
                paramProps.put(paramName, paramValue);
            }
            if (paramProps.containsKey("LICENSE_DETAILS")) { // No I18N
                JSONObject license = new JSONObject((String) paramProps.get("LICENSE_DETAILS")); // No I18N
                // The stored license JSON must contain a selectedLicense array; getLicenseToApply
                // resolves it against the target account.
                userLicense = MigrationSchedulerUtil.getLicenseToApply(license.getJSONArray("selectedLicense"), targetID); // No I18N
            }
            if(paramProps.containsKey("USAGE_LOCATION")){ // No I18N
                selectedLocation = (String) paramProps.get("USAGE_LOCATION"); // No I18N
            }
            if (paramProps.containsKey("MIGRATION_CRITERIA")) { // No I18N
                migFilters = new JSONObject((String) paramProps.get("MIGRATION_CRITERIA")); // No I18N
            }
            List<Integer> folders = MigrationSchedulerUtil.getExcludedFolders(migrationID);
            Criteria migrationTypeCriteria = new Criteria(Column.getColumn("MigrationTypes", "MIGRATION_TYPE_ID"), migrationTypeID, QueryConstants.EQUAL);
            // If no type row is found, handlerClass and migrationTypeName stay null, and
            // startMigration will not invoke any handler.
            DataObject migType = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("MigrationTypes", migrationTypeCriteria);
            if (migType != null && !migType.isEmpty()) {
                Row migTypeRow = migType.getFirstRow("MigrationTypes"); // No I18N
                handlerClass = (String) migTypeRow.get("HANDLER_CLASS"); // No I18N
                migrationTypeName = (String) migTypeRow.get("NAME"); // No I18N
            }
            // The configured size is multiplied by 1,048,576; for example a value of 25 becomes
            // 26,214,400.0.
            float maxSize = (MigrationSchedulerList.getMaxSize(migrationTypeName)) * 1024.0F * 1024.0F;
            logger.log(Level.INFO, "MigrationSchedule scheduleId = "+scheduleId+" MaxSize = "+maxSize);
            migrationDetails.put("MIGRATION_ID", migrationID); // No I18N
            migrationDetails.put("MIGRATION_TYPE_ID", migrationTypeID); // No I18N
            // Putting a null value into a JSONObject drops the key, so a missing type row leaves
            // handlerClass absent and the constructor's get throws.
            migrationDetails.put("handlerClass", handlerClass); // No I18N
            migrationDetails.put("migrationTypeName", migrationTypeName); // No I18N
            migrationDetails.put("SOURCE_ID", (Long) migrationRow.get("SOURCE_ACCOUNT")); // No I18N
            migrationDetails.put("TARGET_ID", targetID); // No I18N
            migrationDetails.put("EXCLUDED_FOLDERS_IDS", folders); // No I18N
            migrationDetails.put("licenseMap", userLicense); // No I18N
            migrationDetails.put("MAX_ITEM_SIZE", maxSize); // No I18N
            migrationDetails.put("usageLocation", selectedLocation);
            migrationDetails.put("generationID", (Long) migrationRow.get("GENERATION_ID")); // No I18N
            // migFilters is an empty object unless MIGRATION_CRITERIA was stored; a schedule without
            // a TimeBasedFilter migrates items of any date (type 0).
            JSONObject timeFilter = migFilters.optJSONObject("TimeBasedFilter"); // No I18N
            Long type = timeFilter == null ? 0L : timeFilter.getLong("type"); // No I18N
            migrationDetails.put("TIME_BASED_FILTER_ACTION", type); // No I18N
            if (type.longValue() != 0L) {
                // The Date entry is read only for non-zero types, and it must then exist in the
                // TimeBasedFilter object or get throws.
                migrationDetails.put("TIME_BASED_FILTER", timeFilter.get("Date")); // No I18N
            }
        }
        return migrationDetails;
    }
}
