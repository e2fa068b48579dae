/*
 * Builds the JSON data behind the migration job screens and maintains the mapping rows that pair
 * source mailboxes with target mailboxes, all through static methods over the persistence layer.
 * Mapping rows are grouped by GENERATION_ID: autoMatchObject creates a set, the update methods
 * change single rows in it, duplicateMappingTemp copies a set under a random id and
 * deleteTempMapValues removes one. Run status comes from getLatestStatus, which reads the newest
 * audit found by getScheduledAuditID. getSelectedObjectsStatus refines a successful result, and
 * updateFailedStatus writes failure back when a run has stalled. The logger is the only shared
 * state, and methods that catch exceptions log them at INFO and return an empty or zero value.
 */
package com.calvodex.erp.server.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MigrationSchedulerList {
    /**
     * Logger shared by every method. Caught exceptions go out at INFO, the generated automatch SQL
     * at FINE, and finished list results at CONFIG.
     */
    private static java.util.logging.Logger logger = Logger.getLogger("ERPMigrationLogger");
    /**
     * Counts the mapping rows of one audit by loading the whole unpaged view through
     * getViewDataObject and taking the number of MigrationObjects rows. The count therefore
     * follows the same joins and search filters as getViewList. Any exception is logged and yields
     * 0.
     */
    public static Long getViewListCount(Long auditID,JSONObject searchText){
        Long count = 0L;
        try{
            DataObject viewDO = getViewDataObject(auditID, searchText);
            if(viewDO.size("MigrationObjects") > 0 ){
                count = (long)viewDO.size("MigrationObjects");
            }
        }
        catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getViewListCount Exception : ", e);
        }
        return  count;
    }

    /**
     * Unpaged, unsorted form used for counting. Passing null range and sort arguments skips both
     * the Range and the SortColumn steps of the full method.
     */
    public static DataObject getViewDataObject(Long auditID, JSONObject searchText) throws Exception{
        return getViewDataObject(auditID, searchText, null, null, null, null);
    }
    /**
     * Loads mapping rows of one audit in a single query, together with their status row, user
     * attribute values, source Mailbox row and target O365Mailboxes row. Every join is a LEFT join
     * from MigrationObjects, so a row without an attribute or target row still comes back with
     * those columns empty. Aliases such as OBJECT_MIGRATION_OBJECT_ID and SOURCE_MAILBOX_EMAIL
     * keep same-named columns of different tables apart in the result.
     */
    public static DataObject getViewDataObject(Long auditID, JSONObject searchText, Integer fromIndex, Integer range, String sortColumn, String sortOrder) throws Exception {

        Persistence persistence = CommonUtil.getPersistenceLite();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "MIGRATION_OBJECT_ID", "OBJECT_MIGRATION_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "GENERATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "TARGET_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "ACTION_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "MATCHED"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjects", "IS_SELECTED"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ATTRIB_VALUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID", "USER_MIGRATION_OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "USER_PRINCIPAL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues", "PASSWORD"));
        selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus", "*"));
        selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID", "SOURCE_MAILBOX_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL", "SOURCE_MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME", "SOURCE_MAILBOX_DISPLAY_NAME"));

        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL","TARGET_MAILBOX_EMAIL"));
        selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME", "TARGET_MAILBOX_DISPLAY_NAME"));

        Join join = new Join(Table.getTable("MigrationObjects"), Table.getTable("MigrationObjectStatus"), new String[]{"MIGRATION_OBJECT_ID"}, new String[]{"MIGRATION_OBJECT_ID"}, Join.LEFT_JOIN);
        Join join1 = new Join(Table.getTable("MigrationObjects"), Table.getTable("MigrationObjectsAttributeValues"), new String[]{"MIGRATION_OBJECT_ID"}, new String[]{"MIGRATION_OBJECT_ID"}, Join.LEFT_JOIN);
        Join join2 = new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[]{"SOURCE_OBJECT_ID"}, new String[]{"MAILBOX_ID"}, Join.LEFT_JOIN);
        Join join3 = new Join(Table.getTable("MigrationObjects"), Table.getTable("O365Mailboxes"), new String[]{"TARGET_OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        selectQuery.addJoin(join1);
        selectQuery.addJoin(join2);
        selectQuery.addJoin(join3);

        // The audit filter is on the left-joined MigrationObjectStatus table. Because it sits in
        // the WHERE clause, a mapping row with no status row for this audit is dropped, since a
        // null AUDIT_ID never equals the given value.
        Criteria c = new Criteria(Column.getColumn("MigrationObjectStatus", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
        // Each key present in searchText adds one AND-ed LIKE filter. The value is wrapped in '*'
        // on both sides, the wildcard form used throughout this class, so it matches anywhere in
        // the column. For example {SOURCE_MAILBOXES: "sales"} becomes Mailbox.MAILBOX_EMAIL LIKE
        // *sales*. Keys not listed here are ignored.
        if(searchText != null) {
            if (searchText.has("SOURCE_MAILBOX_DISPLAY_NAME")) {
                c = c.and( new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), "*" + (searchText.getString("SOURCE_MAILBOX_DISPLAY_NAME")) + "*", QueryConstants.LIKE));
            }
            if (searchText.has("TARGET_MAILBOX_DISPLAY_NAME")) {

                c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"), "*" + (searchText.getString("TARGET_MAILBOX_DISPLAY_NAME")) + "*", QueryConstants.LIKE));
            }
            if (searchText.has("SOURCE_MAILBOXES")) {

                c = c.and( new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), "*" + (searchText.getString("SOURCE_MAILBOXES")) + "*", QueryConstants.LIKE));
            }
            if (searchText.has("TARGET_MAILBOXES")) {

                c = c.and( new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), "*" + (searchText.getString("TARGET_MAILBOXES")) + "*", QueryConstants.LIKE));
            }
            if (searchText.has("USER_PRINCIPAL_NAME")) {
                c = c.and(new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "USER_PRINCIPAL_NAME"), "*" + (searchText.getString("USER_PRINCIPAL_NAME")) + "*", QueryConstants.LIKE));
            }
        }
        selectQuery.setCriteria(c);
        // Sorting is applied only when both sortColumn and sortOrder are given. The four UI column
        // names map to a table and column: the TARGET_ names to O365Mailboxes and the SOURCE_
        // names to Mailbox. Any other name is passed through unchanged and sorted as a column of
        // O365Mailboxes.
        if(sortColumn != null && sortOrder != null) {
            String sortTable = "O365Mailboxes";
            if (sortColumn.equalsIgnoreCase("TARGET_MAILBOX_DISPLAY_NAME")) {
                sortColumn = "MAILBOX_DISPLAY_NAME";
            } else if (sortColumn.equalsIgnoreCase("SOURCE_MAILBOX_DISPLAY_NAME")) {
                sortTable = "Mailbox";
                sortColumn = "MAILBOX_DISPLAY_NAME";
            } else if (sortColumn.equalsIgnoreCase("TARGET_MAILBOXES")) {
                sortColumn = "MAILBOX_EMAIL";
            } else if (sortColumn.equalsIgnoreCase("SOURCE_MAILBOXES")) {
                sortTable = "Mailbox";
                sortColumn = "MAILBOX_EMAIL";
            }

            SortColumn sortColumn1 = null;
            // Only the exact, case-sensitive string "DESC" sorts descending. "desc" or any other
            // value sorts ascending.
            if (sortOrder.equals("DESC")) {
                sortColumn1 = new SortColumn(sortTable, sortColumn, false);
            } else {
                sortColumn1 =  new SortColumn(sortTable, sortColumn, true);
            }
            selectQuery.addSortColumn(sortColumn1);
        }
        // Range takes a start index and a row count. Both must be given for paging; otherwise
        // every matching row is loaded.
        if(fromIndex != null && range != null) {
            selectQuery.setRange(new Range(fromIndex, range));
        }
        return persistence.get(selectQuery);
    }

    /**
     * Turns one page of the audit view into a JSON array with one object per mapping row. Each
     * object combines the counts and messages of MigrationObjectStatus with source and target
     * mailbox details. The related status, mailbox and attribute rows are found again inside the
     * same DataObject by key rather than by new queries. Each row is built inside its own try, so
     * a row that throws is logged and left out while the others are still returned. A failure
     * before the loop returns an empty array.
     */
    public static JSONArray getViewList(Long scheduleID, Long auditID, Integer fromIndex, Integer range, String sortColumn, String sortOrder,JSONObject searchText){
        JSONArray migrationMappingViewList = new JSONArray();
        try{

            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

            DataObject viewDO = getViewDataObject(auditID, searchText, fromIndex, range, sortColumn, sortOrder);

            Iterator<Row> viewDOItr = viewDO.getRows("MigrationObjects");

            while (viewDOItr.hasNext()) {

                try {
                    JSONObject statusRow = new JSONObject();
                    Row mapRow = viewDOItr.next();

                    Long migMapID = (Long) mapRow.get("MIGRATION_OBJECT_ID");
                    Long sourceMbxID = (Long) mapRow.get("SOURCE_OBJECT_ID");
                    String targetMbxID = (String) mapRow.get("TARGET_OBJECT_ID");
                    Long actionType = (Long) mapRow.get("ACTION_TYPE");
                    // The status row is matched on MIGRATION_OBJECT_ID inside viewDO. If one
                    // object has several status rows, only the one getRow returns is used.
                    Criteria c1 = new Criteria(Column.getColumn("MigrationObjectStatus", "MIGRATION_OBJECT_ID"), migMapID, QueryConstants.EQUAL);

                    Row mapStatusRow = viewDO.getRow("MigrationObjectStatus", c1);

                    // When a mapping's source Mailbox row is missing, sourceMailboxRow is null.
                    // The get call on it further down then throws, and the per-row catch drops
                    // that mapping.
                    Row sourceMailboxRow = viewDO.getRow("Mailbox", new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), sourceMbxID, QueryConstants.EQUAL));
                    Row targetMailboxRow = viewDO.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), targetMbxID, QueryConstants.EQUAL));
                    Row userDetailsRow = viewDO.getRow("MigrationObjectsAttributeValues", new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID"), migMapID, QueryConstants.EQUAL));

                    statusRow.put("auditID", auditID);
                    statusRow.put("scheduleID", scheduleID);
                    // ScheduleUtil is called for every row with the same scheduleID, so every
                    // object in the array carries the same scheduleName.
                    statusRow.put("scheduleName", ScheduleUtil.getScheduleName(scheduleID));
                    statusRow.put("migMapID", migMapID);
                    statusRow.put("ACTION", actionType);
                    if(mapStatusRow != null){

                        // Bytes are shown as mebibytes with five decimals, 1048576 being 1024 *
                        // 1024. For example, 3145728 bytes gives "3.00000" and 524288 gives
                        // "0.50000", while zero stays as the plain string "0". String.format uses
                        // the JVM default locale, so the decimal separator follows it. A null
                        // TOTAL_DATA_MIGRATED throws on the comparison and drops the row.
                        Long migratedSize = (Long) mapStatusRow.get("TOTAL_DATA_MIGRATED");
                        String backupSize = "0";
                        if(migratedSize > 0 ){
                            backupSize = String.format("%.5f", (double)(migratedSize) / 1048576.0);
                        }

                        Long totalItems = (Long) mapStatusRow.get("TOTAL_ITEMS");
                        Long processedItem = (Long) mapStatusRow.get("PROCESSED_ITEM_COUNT");
                        Long totalItemsMigrated = (Long) mapStatusRow.get("TOTAL_ITEMS_MIGRATED");
                        long status = (Long) mapStatusRow.get("STATUS");
                        long statusConstValue = MigrationConstants.SUCCESSFUL;

                        statusRow.put("MigMapStatusID", mapStatusRow.get("UNIQUE_ID"));
                        statusRow.put("TOTAL_ITEM", totalItems);
                        statusRow.put("TOTAL_ITEM_MIGRATED",totalItemsMigrated);
                        statusRow.put("TOTAL_ITEM_PROCESSED",processedItem);
                        statusRow.put("TOTAL_DATA_MIGRATED", backupSize);

                        String errorMessage = null;
                        String message = null;
                        String messageKey = null;
                        // ERROR_MESSAGE and MESSAGE hold resource bundle keys, which are swapped
                        // here for their localized text. A key missing from the bundle makes
                        // getString throw, and the row is dropped. The unexpected-failure key, the
                        // one updateFailedStatus writes, also sets SHOW_ONLY_ERROR. messageKey
                        // keeps the raw key because the troubleshooting test below matches on the
                        // key, not on the localized text.
                        if(mapStatusRow.get("ERROR_MESSAGE")!=null){
                            errorMessage = (String)mapStatusRow.get("ERROR_MESSAGE");
                            if(errorMessage.equalsIgnoreCase("erp.migration.exception.unexpectedly")){
                                statusRow.put("SHOW_ONLY_ERROR", true);
                            }
                            errorMessage = resourceBundle.getString((String)mapStatusRow.get("ERROR_MESSAGE"));
                        }
                        if(mapStatusRow.get("MESSAGE")!=null){
                            messageKey = (String)mapStatusRow.get("MESSAGE");
                            message = resourceBundle.getString((String)mapStatusRow.get("MESSAGE"));
                        }

                        // A stored SUCCESSFUL is shown as PARTIALLY_COMPLETED, each case with its
                        // own message, in two cases: TOTAL_ITEMS above 0 with PROCESSED_ITEM_COUNT
                        // of 0 or less, and TOTAL_ITEMS of 0 or less. Only TOTAL_ITEMS above 0
                        // with at least one processed item stays SUCCESSFUL. For example, 50 total
                        // and 0 processed shows partially completed with the no-more-changes text.
                        // Null counts throw on unboxing and drop the row.
                        if(status==statusConstValue){  //status is successful
                            if(totalItems > 0){ // total item migrated is greater than 0
                                if(processedItem <= 0L){ //no items selected for migration
                                    status = MigrationConstants.PARTIALLY_COMPLETED;
                                    message = resourceBundle.getString("erp.migration.no_more_changes_available_on_the_source_mailbox");
                                }
                            }else{
                                status = MigrationConstants.PARTIALLY_COMPLETED;
                                message = resourceBundle.getString("erp.migration.no_items_available_on_the_source_mailbox");
                            }
                        }else{
                            // For any status other than SUCCESSFUL, a localized text containing an
                            // anchor tag marks the row as HTML. Otherwise hasTroubleShootURL is
                            // set for the targeted-user-missing key or for any error message. The
                            // two flags never appear together, and a successful row sets neither.
                            if((message != null && message.contains("<a")) || (errorMessage != null && errorMessage.contains("<a"))){
                                statusRow.put("IS_HTML_MESSAGE", true);
                            }else if((messageKey != null && messageKey.contains("erp.migration.targeted_user_not_present_in_mailbox_users")) || (errorMessage != null ) ){
                                statusRow.put("hasTroubleShootURL", true);
                            }
                        }
                        // troubleShootURL is written on every row that has a status row, whether
                        // or not hasTroubleShootURL was set.
                        statusRow.put("troubleShootURL","/help/migration/troubleshooting-tips.html");
                        statusRow.put("STATUS", status);
                        statusRow.put("ERROR_MESSAGE", errorMessage);
                        statusRow.put("MESSAGE", message);
                    }else{
                        // Without a status row, the count and status fields are filled with "-".
                        // MigMapStatusID, TOTAL_ITEM_PROCESSED, ERROR_MESSAGE and MESSAGE are left
                        // out entirely.
                        statusRow.put("TOTAL_ITEM", "-");
                        statusRow.put("TOTAL_ITEM_MIGRATED", "-");
                        statusRow.put("TOTAL_DATA_MIGRATED", "-");
                        statusRow.put("STATUS", "-");
                    }

                    statusRow.put("sourceMbxID", sourceMbxID);
                    statusRow.put("SOURCE_MAILBOX_DISPLAY_NAME", sourceMailboxRow.get("MAILBOX_DISPLAY_NAME"));
                    statusRow.put("SOURCE_MAILBOXES", sourceMailboxRow.get("MAILBOX_EMAIL"));
                    statusRow.put("targetMbxID", targetMbxID);
                    // A mapping with no target row, for example one whose TARGET_OBJECT_ID was
                    // cleared for user creation, shows "-" for both target fields.
                    if(targetMailboxRow != null) {

                        statusRow.put("TARGET_MAILBOX_DISPLAY_NAME", targetMailboxRow.get("MAILBOX_DISPLAY_NAME"));
                        statusRow.put("TARGET_MAILBOXES", targetMailboxRow.get("MAILBOX_EMAIL"));
                    }else{
                        statusRow.put("TARGET_MAILBOX_DISPLAY_NAME", "-");
                        statusRow.put("TARGET_MAILBOXES", "-");
                    }
                    // Credentials are added only when an attribute row exists and ACTION_TYPE is
                    // 3, 4, 5, 6 or 7. For any other action, including 1, both fields are "-" and
                    // MASK is left out. MASK is a run of '*' as long as the password, capped at
                    // 256, so "abc12" gives "*****". A null password throws on length() and drops
                    // the row.
                    if((userDetailsRow != null)&&(actionType == 6L || actionType == 4L || actionType == 3L || actionType == 5L || actionType == 7L)){

                        String password = (String)userDetailsRow.get("PASSWORD");

                        char[] ca = new char[java.lang.Math.min(password.length(), 256)];
                        Arrays.fill(ca, '*');
                        statusRow.put("MASK", new String(ca));
                        statusRow.put("PASSWORD", password);
                        statusRow.put("USER_PRINCIPAL_NAME", userDetailsRow.get("USER_PRINCIPAL_NAME"));
                    }else{
                        statusRow.put("PASSWORD", "-");
                        statusRow.put("USER_PRINCIPAL_NAME", "-");
                    }
                    migrationMappingViewList.put(statusRow);
                }catch(Exception e){
                    logger.log(Level.INFO,"MigrationSchedulerList getViewList Exception : ", e);
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList createRunImmediatelySchedule Exception : ", e);
        }
        return  migrationMappingViewList;
    }

    /**
     * Gathers the header data for one migration job: the source and target account ids from the
     * Migration row, whether a run is active, and the formatted finish time of the given audit.
     * Each part is written only when its lookup succeeds. Any exception stops filling and returns
     * what was written so far.
     */
    public static JSONObject summaryDetails(Long scheduleId, Long loginId, Long auditId){
        JSONObject summaryDetails = new JSONObject();
        try{
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Migration"));

            List<Column> colsList = new ArrayList<Column>();
            selectQuery.addSelectColumns(colsList);
            selectQuery.addSelectColumn(Column.getColumn("Migration", "MIGRATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Migration", "SOURCE_ACCOUNT"));
            selectQuery.addSelectColumn(Column.getColumn("Migration", "TARGET_ACCOUNT"));
            Criteria c = new Criteria(Column.getColumn("Migration", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            selectQuery.setCriteria(c);
            DataObject migrationDataObject = persistence.get(selectQuery);
            // When several Migration rows share the schedule, only the first one is read. With
            // none, SOURCE_SERVER and TARGET_TENANT are left out.
            if(migrationDataObject != null && !migrationDataObject.isEmpty()) {
                Row migrationRow = migrationDataObject.getFirstRow("Migration");
                summaryDetails.put("SOURCE_SERVER", migrationRow.get("SOURCE_ACCOUNT"));
                summaryDetails.put("TARGET_TENANT", migrationRow.get("TARGET_ACCOUNT"));
            }

            // A latest audit in WAITING_STATE counts as running even when no Schedule_Audit row is
            // PROCESSING; otherwise the answer comes from isMigrationRunning. The primitive long
            // cast needs STATUS to be stored as a Long and throws ClassCastException for other
            // number types.
            JSONObject latestStatus = getLatestStatus(scheduleId);
            if(latestStatus.has("STATUS")==true && (long)latestStatus.get("STATUS")==MigrationConstants.WAITING_STATE){
                summaryDetails.put("IS_RUNNING", true);        
            }else{
              summaryDetails.put("IS_RUNNING", isMigrationRunning(scheduleId));
            }


            DataObject scheduleAuditObj = (CommonUtil.getPersistenceLite()).get("SCHEDULE_AUDIT", (new Criteria(Column.getColumn("SCHEDULE_AUDIT", "AUDIT_ID"), auditId, QueryConstants.EQUAL)));
            if(scheduleAuditObj != null && !scheduleAuditObj.isEmpty()) {
                Row scheduleAuditRow = scheduleAuditObj.getFirstRow("SCHEDULE_AUDIT");
                // The stored finish time is shifted into the user's TIMEZONE setting: the raw
                // offset of the JVM default zone is subtracted and the raw offset of the user zone
                // added. For a server at UTC and a user at UTC+05:30, 19800000 ms are added. Raw
                // offsets ignore daylight saving, and an unknown zone id makes
                // TimeZone.getTimeZone fall back to GMT with offset 0. A null finish time throws
                // and leaves lastRunTime out.
                Timestamp maxScheduleFinishTime=(Timestamp)scheduleAuditRow.get("SCHEDULE_FINISH_TIME");
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                int sysTimeZoneOffset = offtime_zone.getRawOffset();
                TimeZone local_zone = TimeZone.getDefault();
                int localTimeZoneOffset = local_zone.getRawOffset();
                maxScheduleFinishTime = new Timestamp(maxScheduleFinishTime.getTime() - localTimeZoneOffset + sysTimeZoneOffset);
                String scheduleFinishTime = CommonUtil.formatDate(maxScheduleFinishTime, (TimeUtil.getDateFormat(loginId) + " " +TimeUtil.getTimeFormat(loginId)), timeZone).toString();
                summaryDetails.put("lastRunTime", scheduleFinishTime);
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList summaryDetails Exception : ", e);
        }
        return summaryDetails;
    }
    /**
     * Finds the newest audit of a schedule, counting both its own runs and the failed-item retry
     * runs, which are found by a fixed name prefix followed by this id. The inner join keeps only
     * audits that have a MigrationAudit row. The descending sort on SCHEDULE_START_TIME is relied
     * on to make the first row the latest start. Returns 0 when nothing matches; query errors
     * propagate to the caller.
     */
    public static Long getScheduledAuditID(Long scheduleId) throws Exception {

        Long auditID = 0L;
        String failedScheduleName = "Migrate Failed items , triggered for schedule_ID :"+scheduleId;
        Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        // The space before '*' anchors the id. For schedule 1 the pattern "...schedule_ID :1 *"
        // matches a name continuing with "1 " but not one continuing with "12 ", so retries of
        // schedule 12 are not counted for schedule 1.
        crit = crit.or(new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_NAME"),failedScheduleName+" *", QueryConstants.LIKE));  // this condition is for failed retry records

        SelectQuery scheduleAuditSelectQuery =  new SelectQueryImpl(Table.getTable("Schedule_Audit"));
        scheduleAuditSelectQuery.setCriteria(crit);
        scheduleAuditSelectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
        Join scheduleAuditJoin = new Join("Schedule_Audit", "MigrationAudit",new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.INNER_JOIN);
        scheduleAuditSelectQuery.addJoin(scheduleAuditJoin);
        scheduleAuditSelectQuery.addSelectColumn(Column.getColumn("MigrationAudit", "*"));
        SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
        scheduleAuditSelectQuery.addSortColumn(auditSort);
        DataObject dObj = CommonUtil.getPersistenceLite().get(scheduleAuditSelectQuery);
        if(dObj != null && !dObj.isEmpty()) {
            Row auditRow = dObj.getFirstRow("Schedule_Audit");
            auditID = (Long)auditRow.get("AUDIT_ID");
        }
        return auditID;
    }

    /**
     * Convenience form that excludes no targets up front and matches searchNames against display
     * names rather than exact email addresses.
     */
    public static int autoMatchObject(Long sourceID, Long targetID, int generationID, JSONArray autoMatchValue, String[] searchNames, String initialDomain, JSONArray totalMatchedItems, JSONArray totalUnMatchedItems) {
        return autoMatchObject(sourceID, targetID, generationID, autoMatchValue, searchNames, initialDomain, totalMatchedItems, totalUnMatchedItems, new ArrayList<String>(), false);
    }

    /**
     * Creates a set of mapping rows under generationID by pairing mailboxes of source organization
     * sourceID with mailboxes of target account targetID. Each entry of autoMatchValue is one
     * matching rule, tried in order. A pair forms when the chosen source and target values are
     * equal ignoring case, and a mailbox matched by an earlier rule is excluded from later ones.
     * Source mailboxes left over get unmatched rows with a generated user principal name. Source
     * ids are appended to the two caller arrays, and all rows are written in one add at the end.
     */
    public static int autoMatchObject(Long sourceID, Long targetID, int generationID, JSONArray autoMatchValue, String[] searchNames, String initialDomain, JSONArray totalMatchedItems, JSONArray totalUnMatchedItems, ArrayList<String> selectedTargets, boolean isCsvSearch) {
        Connection connection = null;
        DataSet dataset = null;
        // selectedSource and the caller's selectedTargets record every id already paired. They
        // feed the NOT IN filters of later rules and the duplicate checks in the result loop.
        // Targets passed in by the caller are excluded from the start, and that list grows in
        // place, so the caller sees every target used afterwards.
        ArrayList<String> selectedSource = new ArrayList<String>();

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // One connection is held for the whole method for the raw SQL queries. It is closed
            // together with the last DataSet in the finally block.
            connection = relationalAPI.getConnection();

            Persistence persistence = CommonUtil.getPersistenceLite();
            DataObject m = persistence.constructDataObject();
            // Mailboxes whose RECIPIENT_TYPE_DETAILS is one of these values are left out of
            // matching. The same list appears in getMigrationMapList and getMappingCount, so all
            // three see the same source set.
            String[] recipientDetails = new String[]
                    {
                            "8388608", "536870912", "549755813888"
                    };

            SelectQuery sourceQuery = new SelectQueryImpl(Table.getTable("Mailbox"));

            Column column = Column.getColumn("Mailbox", "MAILBOX_EMAIL");
            Function chatIndex = Column.createFunction("CHARINDEX", new Object[]{"@", column});
            chatIndex.setType(12);
            Column substringColumn = Column.createFunction("SUBSTRING", new Object[]{column, 0, chatIndex});
            substringColumn.setType(12);
            substringColumn.setColumnAlias("SOURCE_EMAIL_SUBSTRING");

            List<Column> colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_EMAIL", "SOURCE_MAILBOX_EMAIL"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_FIRST_NAME", "SOURCE_FIRST_NAME"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_LAST_NAME", "SOURCE_LAST_NAME"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME", "SOURCE_DISPLAY_NAME"));
            colsList.add(substringColumn);
            sourceQuery.addSelectColumns(colsList);

            // Base source filter: managed, not deleted mailboxes of the source organization whose
            // SAM_ACCOUNT_NAME is not "-" and whose recipient type is not excluded. c is reused as
            // the starting point of every rule and again for the final unmatched query.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), sourceID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), "-", QueryConstants.NOT_EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), recipientDetails, QueryConstants.NOT_IN));

            Criteria c2 = null;
            // In CSV mode, searchNames are exact addresses matched with IN against MAILBOX_EMAIL.
            // Otherwise each name becomes a substring LIKE on the display name, and these are
            // OR-ed together, so {"ann", "bob"} keeps mailboxes whose display name contains
            // either. An empty array in non-CSV mode adds no filter, so every eligible mailbox is
            // considered.
            if (isCsvSearch) {
                c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), searchNames, QueryConstants.IN);
            } else {
                for (int i = 0; i < searchNames.length; i++) {
                    if (c2 != null) {
                        c2 = c2.or(new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), "*" + searchNames[i] + "*", QueryConstants.LIKE));
                    } else {
                        c2 = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), "*" + searchNames[i] + "*", QueryConstants.LIKE);
                    }
                }
            }
            if (c2 != null) {
                c = c.and(c2);
            }

            // Target side: mailboxes of account targetID, inner-joined to O365Users by
            // EXT_OBJECT_ID so that first and last names come from the user record. A mailbox
            // without a matching user is never a candidate. The email part before '@' is built the
            // same way as on the source side.
            SelectQuery targetQuery = new SelectQueryImpl(Table.getTable("O365Mailboxes"));

            Column targetColumn = Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL");
            Function targetChatIndex = Column.createFunction("CHARINDEX", new Object[]{"@", targetColumn});
            targetChatIndex.setType(12);
            Column targetSubstringColumn = Column.createFunction("SUBSTRING", new Object[]{targetColumn, 0, targetChatIndex});
            targetSubstringColumn.setType(12);
            targetSubstringColumn.setColumnAlias("TARGET_EMAIL_SUBSTRING");

            targetQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "EXT_OBJECT_ID"));
            targetQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
            targetQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"));
            targetQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL", "TARGET_MAILBOX_EMAIL"));
            targetQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME", "TARGET_DISPLAY_NAME"));
            targetQuery.addSelectColumn(Column.getColumn("O365Users", "FIRST_NAME", "TARGET_FIRST_NAME"));
            targetQuery.addSelectColumn(Column.getColumn("O365Users", "LAST_NAME", "TARGET_LAST_NAME"));
            targetQuery.addSelectColumn(targetSubstringColumn);

            Join join = new Join(Table.getTable("O365Mailboxes"), Table.getTable("O365Users"), new String[]{"EXT_OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
            targetQuery.addJoin(join);

            // Base target filter, reused by every rule: managed, not deleted mailboxes of the
            // target account.
            Criteria targetCriteria = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), targetID, QueryConstants.EQUAL));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));

            // Each rule holds selectedSourceValue and selectedTargetValue as numeric strings.
            // parseLong throws for any other text, which ends the whole method in the outer catch
            // before anything is saved.
            for (int itr = 0; itr < autoMatchValue.length(); ++itr) {

                String pattern = null;
                JSONObject auto = autoMatchValue.getJSONObject(itr);
                Long spID = Long.parseLong((String) auto.get("selectedSourceValue"));
                Long tpID = Long.parseLong((String) auto.get("selectedTargetValue"));

                // Both base queries are cloned per rule, so a rule's extra criteria and its
                // CUSTOM_MATCH column stay out of later rules and out of the final unmatched
                // query.
                SelectQuery cloneSourceQuery = (SelectQuery) sourceQuery.clone();
                SelectQuery cloneTargetQuery = (SelectQuery) targetQuery.clone();


                Criteria criteria = c;
                // Source mailboxes paired by earlier rules are excluded, with their ids passed as
                // strings in the NOT IN list. In the first rule the list is empty and no such
                // filter is added.
                if (selectedSource.size() > 0) {
                    criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), selectedSource.toArray(new String[selectedSource.size()]), QueryConstants.NOT_IN));
                }

                // The rule value picks the source value to compare: 1 is the email part before
                // '@', 2 first name, 3 last name, and 4 a custom pattern built by
                // getAutoMatchCriteria. Any other value keeps the display name. Each numbered case
                // also drops rows where that value is null, and the pattern case drops empty
                // results too, so blank patterns cannot pair with each other.
                String sourceJoinColumn = "SOURCE_DISPLAY_NAME";
                switch (Integer.parseInt(String.valueOf(spID))) {
                    case 1:
                        sourceJoinColumn = "SOURCE_EMAIL_SUBSTRING";
                        criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 2:
                        sourceJoinColumn = "SOURCE_FIRST_NAME";
                        criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_FIRST_NAME"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 3:
                        sourceJoinColumn = "SOURCE_LAST_NAME";
                        criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_LAST_NAME"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 4:
                        pattern = (String) auto.get("selectedSourceMacrosValue");
                        Column patternColumn = getAutoMatchCriteria("Mailbox", null, pattern);
                        criteria = criteria.and(new Criteria(patternColumn, null, QueryConstants.NOT_EQUAL));
                        criteria = criteria.and(new Criteria(patternColumn, "", QueryConstants.NOT_EQUAL));
                        cloneSourceQuery.addSelectColumn(patternColumn);
                        sourceJoinColumn = "CUSTOM_MATCH";
                }
                cloneSourceQuery.setCriteria(criteria);

                // The target side follows the same rule codes, comparing TARGET_EMAIL_SUBSTRING,
                // the O365Users names or a pattern built with O365Users as the join table. It
                // excludes targets already used in this run or supplied by the caller.
                Criteria criteria2 = targetCriteria;
                if (selectedTargets.size() > 0) {
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), selectedTargets.toArray(new String[selectedTargets.size()]), QueryConstants.NOT_IN));
                }

                String targetJoinColumn = "TARGET_DISPLAY_NAME";
                switch (Integer.parseInt(String.valueOf(tpID))) {
                    case 1:
                        targetJoinColumn = "TARGET_EMAIL_SUBSTRING";
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 2:
                        targetJoinColumn = "TARGET_FIRST_NAME";
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("O365Users", "FIRST_NAME"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 3:
                        targetJoinColumn = "TARGET_LAST_NAME";
                        criteria2 = criteria2.and(new Criteria(Column.getColumn("O365Users", "LAST_NAME"), null, QueryConstants.NOT_EQUAL));
                        break;
                    case 4:
                        pattern = (String) auto.get("selectedTargetMacrosValue");
                        Column patternColumn = getAutoMatchCriteria("O365Mailboxes", "O365Users", pattern);
                        criteria2 = criteria2.and(new Criteria(patternColumn, null, QueryConstants.NOT_EQUAL));
                        criteria2 = criteria2.and(new Criteria(patternColumn, "", QueryConstants.NOT_EQUAL));
                        cloneTargetQuery.addSelectColumn(patternColumn);
                        targetJoinColumn = "CUSTOM_MATCH";
                }
                cloneTargetQuery.setCriteria(criteria2);

                // Both queries are rendered to SQL and joined as derived tables on a
                // case-insensitive equality of the chosen columns, for example
                // lower(MailboxAlias."SOURCE_FIRST_NAME") = lower(O365alias."TARGET_FIRST_NAME").
                // The join columns are referenced by their aliases in double quotes, so they must
                // match the aliases set on the select columns exactly.
                String query = "SELECT * FROM (" + relationalAPI.getSelectSQL(cloneSourceQuery) + ") MailboxAlias " +
                        "INNER JOIN ( SELECT * FROM ("+relationalAPI.getSelectSQL(cloneTargetQuery) + ") s1 ) O365alias " +
                        "ON lower(MailboxAlias.\""+sourceJoinColumn+"\") = lower( O365alias.\"" +targetJoinColumn+"\");";
                logger.log(Level.FINE,Thread.currentThread()+" Automatch Exection for Criteria :" + itr + " Query : " + query);
                // The previous rule's DataSet is closed before the next query runs, so at most one
                // result set is open on the shared connection.
                if (dataset != null) {
                    dataset.close();
                    dataset = null;
                }
                dataset = relationalAPI.executeQuery(query, connection);

                // A result may repeat a source or a target when several candidates share the same
                // value. Only the first pairing seen for each source and for each target is kept.
                // If one source and two targets all have first name "Ann", the source pairs with
                // whichever row comes first, and the second row is skipped because the source is
                // already taken. Rows without a target OBJECT_ID are ignored.
                while (dataset.next()) {
                    long sourceMailboxId = (Long) dataset.getValue("MAILBOX_ID");
                    String objectId = (String) dataset.getValue("OBJECT_ID");

                    if (objectId != null && !selectedSource.contains(String.valueOf(sourceMailboxId)) && !selectedTargets.contains(objectId)) {
                        selectedSource.add(String.valueOf(sourceMailboxId));
                        selectedTargets.add(objectId);

                        // Matched rows get MATCHED true and ACTION_TYPE 1, with no attribute row.
                        // They are only collected in m and reach the database in the single add
                        // after all rules.
                        Row mappingTemp = new Row("MigrationObjects");
                        mappingTemp.set("SOURCE_OBJECT_ID", sourceMailboxId);
                        mappingTemp.set("TARGET_OBJECT_ID", objectId);
                        mappingTemp.set("MATCHED", Boolean.valueOf(true));
                        totalMatchedItems.put(sourceMailboxId);
                        mappingTemp.set("ACTION_TYPE", Integer.valueOf(1));
                        mappingTemp.set("GENERATION_ID", generationID);
                        m.addRow(mappingTemp);
                    }
                }
            }

            // After all rules, the remaining sources are read with the base criteria plus a NOT IN
            // of every paired source. This uses the original sourceQuery rather than a clone, so
            // no rule-specific criteria apply.
            if (selectedSource.size() > 0) {
                c = c.and( new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), selectedSource.toArray(new String[selectedSource.size()]), QueryConstants.NOT_IN));
            }
            sourceQuery.setCriteria(c);
            if (dataset != null) {
                dataset.close();
                dataset = null;
            }
            dataset = relationalAPI.executeQuery(sourceQuery, connection);

            while (dataset.next()) {
                long sourceMailboxId = (Long) dataset.getValue("MAILBOX_ID");
                selectedSource.add(String.valueOf(sourceMailboxId));

                Row mappingTemp = new Row("MigrationObjects");
                mappingTemp.set("SOURCE_OBJECT_ID", sourceMailboxId);
                mappingTemp.set("ACTION_TYPE", Integer.valueOf(3));
                mappingTemp.set("MATCHED", Boolean.valueOf(false));
                totalUnMatchedItems.put(sourceMailboxId);

                Row attrRow = new Row("MigrationObjectsAttributeValues");
                // The attribute row takes MIGRATION_OBJECT_ID from the new mapping row before that
                // column is set explicitly, so the link between the two rows rests on the value
                // the new Row already carries for it.
                attrRow.set("MIGRATION_OBJECT_ID", mappingTemp.get("MIGRATION_OBJECT_ID"));
                attrRow.set("FIRST_NAME", (String) dataset.getValue("SOURCE_FIRST_NAME"));
                attrRow.set("LAST_NAME", (String) dataset.getValue("SOURCE_LAST_NAME"));
                attrRow.set("DISPLAY_NAME", (String) dataset.getValue("SOURCE_DISPLAY_NAME"));
                attrRow.set("USER_PRINCIPAL_NAME", ((String) dataset.getValue("SOURCE_EMAIL_SUBSTRING")) + "@" + initialDomain);
                m.addRow(attrRow);

                mappingTemp.set("GENERATION_ID", generationID);
                m.addRow(mappingTemp);
            }

            // All matched and unmatched rows are inserted in one add. If any earlier step throws,
            // nothing is written, but ids already appended to totalMatchedItems and
            // totalUnMatchedItems stay there.
            CommonUtil.getPersistenceLite().add(m);
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList autoMatchObject Exception : ", e);
        }finally{
            DBUtil.safeClose(dataset,connection);
        }
        // generationID is returned unchanged, also when matching failed.
        return generationID;
    }

    /**
     * Returns one page of mapping rows of a generation, either matched or unmatched, sorted by
     * source email, with source details, target details and optional user details for each. Source
     * data comes from one query joined to Mailbox and the attribute table. Targets come from a
     * second query holding every managed mailbox of the target account and are looked up per row
     * by OBJECT_ID. A row that throws is logged and skipped.
     */
    public static JSONArray getMigrationMapList(int sourceID, int targetID, int generationID, JSONObject searchText, boolean matched,int fromIndex, int numOfObjects, String sortOrder) {
        JSONArray migrationMappingDetailsList = new JSONArray();
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));

            List<Column> colsList = new ArrayList<Column>();
            List<Column> colsList1 = new ArrayList<Column>();

            colsList.add(Column.getColumn("MigrationObjects", "MIGRATION_OBJECT_ID"));
            colsList.add(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"));
            colsList.add(Column.getColumn("MigrationObjects", "GENERATION_ID"));
            colsList.add(Column.getColumn("MigrationObjects", "TARGET_OBJECT_ID"));
            colsList.add(Column.getColumn("MigrationObjects", "ACTION_TYPE"));
            colsList.add(Column.getColumn("MigrationObjects", "MATCHED"));
            colsList.add(Column.getColumn("MigrationObjects", "IS_SELECTED"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ATTRIB_VALUE_ID"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID", "USER_MIGRATION_OBJECT_ID"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "FIRST_NAME"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "LAST_NAME"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "DISPLAY_NAME"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "USER_PRINCIPAL_NAME"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "PASSWORD"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "HAS_OVERRIDDEN"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "IS_RANDOM"));
            colsList.add(Column.getColumn("MigrationObjectsAttributeValues", "FORCE_RESET_PASSWORD"));

            SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
            colsList1.add(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
            colsList1.add(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"));
            colsList1.add(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
            colsList1.add(Column.getColumn("O365Mailboxes", "MAILBOX_UPN"));
            colsList1.add(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"));

            selectQuery1.addSelectColumns(colsList1);

            colsList.add(Column.getColumn("Mailbox", "MAILBOX_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_GUID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_UPN"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
            colsList.add(Column.getColumn("Mailbox", "ORG_ID"));
            selectQuery.addSelectColumns(colsList);
            Join join = new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[]{"SOURCE_OBJECT_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN);
            Join join1 = new Join(Table.getTable("MigrationObjects"), Table.getTable("MigrationObjectsAttributeValues"), new String[]{"MIGRATION_OBJECT_ID"},new String[]{"MIGRATION_OBJECT_ID"},Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            String[] recipientDetails = new String[]{"8388608",
                    "536870912", "549755813888"};
            // Target rows are limited to managed mailboxes of targetID and are not paged, so the
            // whole account's mailbox list is loaded for every page.
            Criteria c1 = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), targetID, QueryConstants.EQUAL));
            selectQuery1.setCriteria(c1);
            // The source filter has the same conditions as getMappingCount: organization, managed
            // flag, SAM_ACCOUNT_NAME, recipient types, generation, MATCHED flag and the
            // SOURCE_MAILBOXES search. The page and the count therefore cover the same rows for
            // the same search text. No other search key is honoured here.
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), sourceID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), "-", QueryConstants.NOT_EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), recipientDetails, QueryConstants.NOT_IN));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "MATCHED"), Boolean.valueOf(matched), QueryConstants.EQUAL));
            if(searchText!=null) {
                if (searchText.has("SOURCE_MAILBOXES")) {
                    c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), "*" + (searchText.getString("SOURCE_MAILBOXES")) + "*", QueryConstants.LIKE));
                }
            }

            selectQuery.setCriteria(c);
            // sortOrder is dereferenced here, so a null value throws and the method returns an
            // empty array. Only "DESC" sorts descending.
            SortColumn sortColumn1 = null;
            if (sortOrder.equals("DESC")) {
                sortColumn1 = new SortColumn("Mailbox", "MAILBOX_EMAIL", false);
            } else {
                sortColumn1 =  new SortColumn("Mailbox", "MAILBOX_EMAIL", true);
            }
            selectQuery.addSortColumn(sortColumn1);
            selectQuery.setRange(new Range(fromIndex, numOfObjects));
            DataObject migrationDataObject = persistence.get(selectQuery);
            DataObject o365DataObject = persistence.get(selectQuery1);

            Iterator<Row> migrationRowIterator = migrationDataObject.getRows("MigrationObjects");
            while (migrationRowIterator.hasNext()) {
                try {
                    Row migMapTemp = migrationRowIterator.next();
                    JSONObject mappingRow = new JSONObject();

                    Row sourceRow = migrationDataObject.getRow("Mailbox", new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), migMapTemp.get("SOURCE_OBJECT_ID"), QueryConstants.EQUAL));
                    Row userDetailsRow = migrationDataObject.getRow("MigrationObjectsAttributeValues", new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID"), migMapTemp.get("MIGRATION_OBJECT_ID"), QueryConstants.EQUAL));

                    mappingRow.put("SOURCE_MAILBOX_UPN", sourceRow.get("MAILBOX_UPN"));
                    mappingRow.put("SOURCE_MAILBOX_EMAIL", sourceRow.get("MAILBOX_EMAIL"));
                    mappingRow.put("SOURCE_MAILBOX_DISPLAY_NAME", sourceRow.get("MAILBOX_DISPLAY_NAME"));
                    mappingRow.put("SOURCE_MAILBOX_ID", sourceRow.get("MAILBOX_ID"));
                    mappingRow.put("SOURCE_MAILBOX_GUID", sourceRow.get("MAILBOX_GUID"));

                    Row targetRow = o365DataObject.getRow("O365Mailboxes", new Criteria(Column.getColumn("O365Mailboxes", "OBJECT_ID"), migMapTemp.get("TARGET_OBJECT_ID"), QueryConstants.EQUAL));
                    // With no target row, either because TARGET_OBJECT_ID is null or because the
                    // target is not a managed mailbox of this account, all five target fields are
                    // "-". When the row exists, TARGET_MAILBOX_ID and TARGET_MAILBOX_GUID both
                    // hold OBJECT_ID.
                    if (targetRow == null) {

                        mappingRow.put("TARGET_MAILBOX_UPN", "-");
                        mappingRow.put("TARGET_MAILBOX_EMAIL", "-");
                        mappingRow.put("TARGET_MAILBOX_DISPLAY_NAME", "-");
                        mappingRow.put("TARGET_MAILBOX_ID", "-");
                        mappingRow.put("TARGET_MAILBOX_GUID", "-");
                    } else {

                        mappingRow.put("TARGET_MAILBOX_UPN", targetRow.get("MAILBOX_UPN"));
                        mappingRow.put("TARGET_MAILBOX_EMAIL", targetRow.get("MAILBOX_EMAIL"));
                        mappingRow.put("TARGET_MAILBOX_DISPLAY_NAME", targetRow.get("MAILBOX_DISPLAY_NAME"));
                        mappingRow.put("TARGET_MAILBOX_ID", targetRow.get("OBJECT_ID"));
                        mappingRow.put("TARGET_MAILBOX_GUID", targetRow.get("OBJECT_ID"));
                    }
                    mappingRow.put("ACTION", migMapTemp.get("ACTION_TYPE"));

                    if(userDetailsRow!=null){
                        JSONObject userDetails = new JSONObject();
                        userDetails.put("firstName",userDetailsRow.get("FIRST_NAME"));
                        userDetails.put("lastName",userDetailsRow.get("LAST_NAME"));
                        userDetails.put("displayName",userDetailsRow.get("DISPLAY_NAME"));
                        String upn = (String)userDetailsRow.get("USER_PRINCIPAL_NAME");
                        String upnValue = upn.substring(0,upn.indexOf('@'));
                        String domain = upn.substring( upn.indexOf('@')+1);

                        userDetails.put("upnValue", upnValue);
                        userDetails.put("initialDomain", domain);

                        // Password settings are exposed only when HAS_OVERRIDDEN is true.
                        // Otherwise password is an empty string, forcePasswordReset is false, and
                        // isRandom is left out. A null HAS_OVERRIDDEN, IS_RANDOM or
                        // FORCE_RESET_PASSWORD throws on booleanValue and skips the row.
                        boolean hasOverrideProp = ((Boolean) userDetailsRow.get("HAS_OVERRIDDEN")).booleanValue();
                        userDetails.put("hasOverridden",hasOverrideProp);
                        if(hasOverrideProp) {
                            boolean isRandom = ((Boolean)userDetailsRow.get("IS_RANDOM")).booleanValue();
                            userDetails.put("isRandom",isRandom);
                            userDetails.put("password",userDetailsRow.get("PASSWORD"));
                            boolean forcePasswordReset = ((Boolean)userDetailsRow.get("FORCE_RESET_PASSWORD")).booleanValue();
                            userDetails.put("forcePasswordReset",forcePasswordReset);
                        }else{
                            userDetails.put("password","");
                            userDetails.put("forcePasswordReset", false);
                        }
                        mappingRow.put("userDetails",userDetails);
                    }
                    migrationMappingDetailsList.put(mappingRow);
                }catch(Exception e){
                    logger.log(Level.INFO,"MigrationSchedulerList getMigrationMapList iterator Exception : ", e);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getMigrationMapList Exception : ", e);
        }
        return migrationMappingDetailsList;
    }

    /**
     * Count only; the id list is a fresh array that is filled nowhere else.
     */
    public static Long getMappingCount(int sourceID,int generationID,Boolean isMatched,JSONObject searchText){
        return getMappingCount(sourceID, generationID, isMatched, searchText, false, new JSONArray());
    }
    /**
     * Counts the mapping rows of a generation that pass the same source filters as
     * getMigrationMapList, using the number of MigrationObjects rows in the loaded DataObject.
     * With updateIds true and a non-zero count, the MAILBOX_ID of every loaded Mailbox row is
     * appended to idsList, which the caller passes in and reads back. Errors are logged and give
     * 0.
     */
    public static Long getMappingCount(int sourceID,int generationID,Boolean isMatched,JSONObject searchText, Boolean updateIds, JSONArray idsList){
        Long migMapCount = 0L;
        try{
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));
            String[] recipientDetails = new String[]{"8388608","536870912","549755813888"};
            Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), sourceID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), "-", QueryConstants.NOT_EQUAL));
            c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), recipientDetails, QueryConstants.NOT_IN));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "MATCHED"), isMatched, QueryConstants.EQUAL));
            Join join = new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[]{"SOURCE_OBJECT_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            List<Column> colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("MigrationObjects", "*"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_ID"));
            colsList.add(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            colsList.add(Column.getColumn("Mailbox", "ORG_ID"));
            selectQuery.addSelectColumns(colsList);
            if(searchText!=null) {
                if (searchText.has("SOURCE_MAILBOXES")) {
                    c = c.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_EMAIL"), "*" + (searchText.getString("SOURCE_MAILBOXES")) + "*", QueryConstants.LIKE));
                }
            }
            selectQuery.setCriteria(c);

            DataObject migrationDataObject = persistence.get(selectQuery);

            if (migrationDataObject.size("MigrationObjects") > 0) {
                migMapCount = (long) migrationDataObject.size("MigrationObjects");
            }

            if (updateIds && migMapCount > 0) {
                Iterator<Row> mailboxRowIterator = migrationDataObject.getRows("Mailbox");
                while (mailboxRowIterator.hasNext()) {
                    Row mailboxRow = mailboxRowIterator.next();
                    long mailId = (Long)mailboxRow.get("MAILBOX_ID");
                    idsList.put(mailId);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getMappingCount Exception : ", e);
        }
        return migMapCount;
    }

    /**
     * Builds a VARCHAR column aliased CUSTOM_MATCH from a pattern of '%'-delimited pieces.
     * FIRST_NAME, LAST_NAME, DISPLAY_NAME and EMAIL stand for mailbox values, and every other
     * piece is literal text. The pieces are folded left into nested CONCAT calls starting from
     * CONCAT('', ''). For "%FIRST_NAME%.%LAST_NAME%", split gives "", "FIRST_NAME", "." and
     * "LAST_NAME", so Ann Lee yields "Ann.Lee".
     */
    public static Column getAutoMatchCriteria(String tableName,String joinTableName,String tPattern){
        ArrayList<String> macros=new ArrayList<String>();
        macros.add("FIRST_NAME");
        macros.add("LAST_NAME");
        macros.add("DISPLAY_NAME");
        macros.add("EMAIL");

        String pattern[]=tPattern.split("%");
        Column custom = Column.createFunction("CONCAT", new Object[] { "", "" });
        for(int i=0;i<pattern.length;i++){
            String pat=pattern[i];
            // Macro names are recognized only in exact upper case because the list lookup is
            // case-sensitive. A piece such as "first_name" is concatenated as literal text.
            if(macros.contains(pattern[i])){
                Column concatValue = Column.createFunction("CONCAT", new Object[] { "", "" });
                // EMAIL yields the part of MAILBOX_EMAIL before '@', the same expression
                // autoMatchObject uses. It is aliased TARGET_EMAIL_SUBSTRING even when tableName
                // is the source table.
                if(pat.equalsIgnoreCase("EMAIL")){
                    Column columnMail = Column.getColumn(tableName, "MAILBOX_EMAIL");
                    Function chatIndexMail = Column.createFunction("CHARINDEX", new Object[] { "@", columnMail });
                    chatIndexMail.setType(12);

                    concatValue = Column.createFunction("SUBSTRING", new Object[] { columnMail, Integer.valueOf(0), chatIndexMail });
                    concatValue.setType(12);
                    concatValue.setColumnAlias("TARGET_EMAIL_SUBSTRING");
                }else if(pat.equalsIgnoreCase("FIRST_NAME")){
                    // With a join table, first and last names come from its FIRST_NAME and
                    // LAST_NAME columns, which is how the O365Users record is used on the target
                    // side. Without one, they come from the MAILBOX_FIRST_NAME and
                    // MAILBOX_LAST_NAME columns of tableName. DISPLAY_NAME always reads tableName.
                    if(joinTableName!=null){
                        concatValue=Column.getColumn(joinTableName, "FIRST_NAME");
                    }else{
                        concatValue=Column.getColumn(tableName, "MAILBOX_FIRST_NAME");
                    }
                }else if(pat.equalsIgnoreCase("LAST_NAME")){
                    if(joinTableName!=null){
                        concatValue=Column.getColumn(joinTableName, "LAST_NAME");
                    }else{
                        concatValue=Column.getColumn(tableName, "MAILBOX_LAST_NAME");
                    }
                }else if(pat.equalsIgnoreCase("DISPLAY_NAME")){
                    concatValue=Column.getColumn(tableName, "MAILBOX_DISPLAY_NAME");
                }
                custom = Column.createFunction("CONCAT", new Object[] { custom, concatValue });
            }else{
                custom = Column.createFunction("CONCAT", new Object[] {custom,pat});
            }
        }

        // Type 12 is java.sql.Types.VARCHAR. autoMatchObject uses the CUSTOM_MATCH alias as the
        // join column name for pattern rules.
        custom.setType(12);
        custom.setColumnAlias("CUSTOM_MATCH");
        return custom;
    }
    /**
     * Counts migration jobs, meaning Schedule rows inner-joined to a Migration row, using the
     * number of Migration rows loaded. Without MIGRATION_JOB_NAME no criteria are set and every
     * joined row counts; with it, only job names containing the text count. Errors give 0.
     */
    public static Long getMigrationListCount(JSONObject searchText){
        Long count = 0L;
        try{
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));

            List<Column> colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            selectQuery.addSelectColumns(colsList);

            String[] migScheColList = {"MIGRATION_ID"};
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("Migration",migScheColList));

            Join join = new Join(Table.getTable("Schedule"), Table.getTable("Migration"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Criteria c = new Criteria();
            if(searchText != null) {
                if (searchText.has("MIGRATION_JOB_NAME")) {
                    c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + (searchText.getString("MIGRATION_JOB_NAME")) + "*", QueryConstants.LIKE);
                    selectQuery.setCriteria(c);
                }
            }

            DataObject migrationDataObject = persistence.get(selectQuery);

            if(migrationDataObject.size("Migration") > 0 ){
                count = (long)migrationDataObject.size("Migration");
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getMigrationListCount Exception : ", e);
        }
        return count;
    }

    /**
     * Builds one page of the migration job list. Each job gets its name, schedule timing, enable
     * state, source and target names, whether its source and target are both delegated, whether it
     * is running, and its latest status. While reading status, this method also marks stalled runs
     * as failed through updateFailedStatus. Jobs whose source organization or target account row
     * is missing are deleted through ReportSchedulerList.deleteSchedule, and jobs without a
     * Calendar row are left out.
     */
    public static JSONArray getMigrationList(int fromIndex, int numOfObjects,JSONObject searchText, String sortOrder,String sortColumn, ArrayList<Long> delegatedOrg, ArrayList<Long> delegatedTenant, ResourceBundle rb) {
        JSONArray migrationDetailsList = new JSONArray();
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));
            List<Column> colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            colsList.add(Column.getColumn("Schedule", "DESCRIPTION"));
            colsList.add(Column.getColumn("Organizations", "ORG_ID"));
            colsList.add(Column.getColumn("Organizations", "DISPLAY_NAME"));
            colsList.add(Column.getColumn("o365AccountConfiguration", "O365_ACCOUNT_ID"));
            colsList.add(Column.getColumn("o365AccountConfiguration", "O365_ACCOUNT"));
            selectQuery.addSelectColumns(colsList);
            selectQuery.addSelectColumn(Column.getColumn("Migration", "MIGRATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Migration", "SCHEDULE_ID","MIGRATION_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Migration", "SOURCE_ACCOUNT"));
            selectQuery.addSelectColumn(Column.getColumn("Migration","TARGET_ACCOUNT"));
            Join join = new Join(Table.getTable("Schedule"), Table.getTable("Migration"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join join1 = new Join(Table.getTable("Migration"), Table.getTable("Organizations"), new String[]{"SOURCE_ACCOUNT"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join(Table.getTable("Migration"), Table.getTable("o365AccountConfiguration"), new String[]{"TARGET_ACCOUNT"}, new String[]{"O365_ACCOUNT_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            Criteria c = new Criteria();
            if(searchText != null) {
                if (searchText.has("MIGRATION_JOB_NAME")) {
                    c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + (searchText.getString("MIGRATION_JOB_NAME")) + "*", QueryConstants.LIKE);
                    selectQuery.setCriteria(c);
                }
            }
            SortColumn sortColumn1 = null;
            // sortColumn and sortOrder must be non-null. SOURCE_SERVER_NAME sorts by the joined
            // organization name and TARGET_TENANT_NAME by the tenant account; any other value
            // sorts by job name. The order is ascending unless sortOrder is exactly "DESC".
            if(sortColumn.equalsIgnoreCase("SOURCE_SERVER_NAME")) {
                sortColumn1 =  new SortColumn("Organizations", "DISPLAY_NAME", (!sortOrder.equals("DESC")));
            } else if(sortColumn.equalsIgnoreCase("TARGET_TENANT_NAME")) {
                sortColumn1 =  new SortColumn("o365AccountConfiguration", "O365_ACCOUNT", (!sortOrder.equals("DESC")));
            } else {
                sortColumn1 =  new SortColumn("Schedule", "SCHEDULE_NAME", (!sortOrder.equals("DESC")));
            }
            selectQuery.addSortColumn(sortColumn1);
            selectQuery.setRange(new Range(fromIndex, numOfObjects));
            DataObject migrationDataObject = persistence.get(selectQuery);
            Iterator<Row> migrationRowIterator = migrationDataObject.getRows("Schedule");
            while (migrationRowIterator.hasNext()) {
              try{
                JSONObject scheduleDetails = new JSONObject();
                Row row = migrationRowIterator.next();
                Long scheduleID = (Long) row.get("SCHEDULE_ID");
                // The Migration row is found again in the DataObject by SCHEDULE_ID. The inner
                // join means one exists for each Schedule row loaded.
                Row migrationSchedule = migrationDataObject.getRow("Migration", new Criteria(Column.getColumn("Migration","SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                Long sourceServer = (Long) (migrationSchedule.get("SOURCE_ACCOUNT"));
                Long targetTenant = (Long) (migrationSchedule.get("TARGET_ACCOUNT"));
                Row orgRow = migrationDataObject.getRow("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"), sourceServer, QueryConstants.EQUAL));
                Row tenantRow = migrationDataObject.getRow("o365AccountConfiguration",new Criteria(Column.getColumn("o365AccountConfiguration","O365_ACCOUNT_ID"), targetTenant, QueryConstants.EQUAL));
                // techAllowed stays true only when the source organization is in delegatedOrg and
                // the target account is in delegatedTenant. contains compares with Long.equals, so
                // the lists must hold Long values. The flag is set even for jobs that are later
                // deleted or skipped.
                scheduleDetails.put("techAllowed", true);
                if(!(delegatedOrg.contains(sourceServer) && delegatedTenant.contains(targetTenant))){
                    scheduleDetails.put("techAllowed", false);
                }
                // Both left-joined rows must exist for the job to be listed. If either is missing,
                // the schedule is deleted, not just hidden.
                if(orgRow != null && tenantRow != null) {
                    String tenantName = (String) tenantRow.get("O365_ACCOUNT");
                    String orgName = (String) orgRow.get("DISPLAY_NAME");
                    scheduleDetails.put("scheduleID", scheduleID);
                    scheduleDetails.put("MIGRATION_JOB_NAME", row.get("SCHEDULE_NAME"));
                    // Calendar is read with a separate query per job, and only the first Calendar
                    // row is used. A job with none is neither listed nor deleted.
                    DataObject calendarDataObject = persistence.get(("Calendar"),new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                    Iterator<Row> calendarRows = calendarDataObject.getRows("Calendar");
                    if (calendarRows.hasNext()) {
                        Row calendarRow = calendarRows.next();
                       
                        ScheduledDetails.getScheduleTimeDetails(calendarRow, scheduleDetails);
                        // getEnableDisableScheduleStatus is called up to twice. Code 3 sets
                        // enableStatus true, code 4 sets it false, and any other code leaves the
                        // key out.
                        if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 3) {
                            scheduleDetails.put("enableStatus", true);
                        }
                        else if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 4) {
                            scheduleDetails.put("enableStatus", false);
                        }
                        scheduleDetails.put("SOURCE_SERVER_NAME", orgName);
                        scheduleDetails.put("TARGET_TENANT_NAME", tenantName);
                        // latestStatus holds AUDIT_ID (0 when the job has no audit) and holds
                        // STATUS only when a MigrationAudit row was found; that decides the branch
                        // below. A missing AUDIT_ID key makes get throw, and the job is skipped.
                        JSONObject latestStatus = getLatestStatus(scheduleID);
                        Long auditID = (Long)latestStatus.get("AUDIT_ID");
                        if(latestStatus.has("STATUS")==true ) {
                            long state = (long)latestStatus.get("STATUS");
                            // A run in WAITING_STATE depends on a user creation schedule named
                            // with both the job id and the audit id, for example
                            // "UserCreationSchedule for ID=12 AuditID= 40". The run is marked
                            // failed in three cases: that schedule has no id and no audit row; its
                            // Task_Input row has no schedule, start or finish time; or it has no
                            // Task_Input row and no audit row. IS_RUNNING is reported true in
                            // every waiting case, even right after marking the run failed.
                            if(state==MigrationConstants.WAITING_STATE){
                                String scheduleName = "UserCreationSchedule for ID="+scheduleID + " AuditID= "+auditID;
                                long userCreationScheduleID = ScheduleStatus.getScheduleID(scheduleName);
                                DataObject scheduleAuditDataObject = persistence.get(("Schedule_Audit"),new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME"),scheduleName, QueryConstants.EQUAL));
                                if(userCreationScheduleID == 0 && scheduleAuditDataObject != null && scheduleAuditDataObject.isEmpty()){
                                    updateFailedStatus(auditID);      // schedule id is not present failed condition
                                }else{
                                    DataObject taskInputDO = persistence.get(("Task_Input"),new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),userCreationScheduleID, QueryConstants.EQUAL));
                                    if(taskInputDO != null && !taskInputDO.isEmpty()) {
                                        Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
                                        if(taskInputRow.get("SCHEDULE_TIME") == null && taskInputRow.get("EXECUTION_START_TIME") == null && taskInputRow.get("EXECUTION_FINISH_TIME") == null) {
                                            updateFailedStatus(auditID); // task_input does not have necessary records failed condition
                                        }
                                    }else{
                                        if(scheduleAuditDataObject == null || (scheduleAuditDataObject != null && scheduleAuditDataObject.isEmpty())){
                                            updateFailedStatus(auditID);      // schedule id is not present failed condition
                                        }
                                    }
                                }
                              
                                scheduleDetails.put("IS_RUNNING",true);
                            }else if(state==MigrationConstants.SUCCESSFUL){
                                Long generationID = MigrationSchedulerUtil.getGenerationID(scheduleID);
                                Long status = getSelectedObjectsStatus(auditID, generationID);
                                latestStatus.put("STATUS",status);
                                scheduleDetails.put("IS_RUNNING",false);
                            }else {
                                boolean isRunning = isMigrationRunning(scheduleID);
                                scheduleDetails.put("IS_RUNNING", isRunning);

                                if(state==MigrationConstants.RUNNING && isScheduleFailed(auditID)){
                                    //schedule failed status
                                    updateFailedStatus(auditID);
                                }
                                if(state==MigrationConstants.RUNNING && !isRunning){
                                    //schedule failed status
                                    updateFailedStatus(auditID);
                                }
                            }
                        }else{
                            // With no STATUS, meaning no audit or no MigrationAudit row, the
                            // running state comes from Schedule_Audit alone.
                            scheduleDetails.put("IS_RUNNING",isMigrationRunning(scheduleID));
                        }
                        scheduleDetails.put("latestStatus", latestStatus);
                        migrationDetailsList.put(scheduleDetails);
                    }
                } else {
                    ReportSchedulerList.deleteSchedule(scheduleID);
                }
                }catch(Exception e){
                    logger.log(Level.INFO,"MigrationSchedulerList getMigrationList Iterator Exception : ", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList getMigrationList Exception : ", e);
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" migrationDetailsList : " +migrationDetailsList);
        return migrationDetailsList;
    }

    /**
     * Running check that excludes no audit; passing 0 skips the AUDIT_ID filter.
     */
    public static boolean isMigrationRunning(Long scheduleID){
        return isMigrationRunning(scheduleID,0L);
    }

    /**
     * Reports whether any Schedule_Audit row with TASK_EXECUTION_STATUS PROCESSING belongs to the
     * job, either by SCHEDULE_ID or by name for its user creation and failed-item retry schedules.
     * A non-zero auditID excludes that one audit, so a caller can ask whether some other run is
     * active. Errors are logged and give false.
     */
    public static boolean isMigrationRunning(Long scheduleID,Long auditID){
        boolean isRunning = false;
        try{
            String userCreationScheduleName = "UserCreationSchedule for ID="+scheduleID;
            String failedScheduleName = "Migrate Failed items , triggered for schedule_ID :"+scheduleID;
            Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            // As in getScheduledAuditID, the space before '*' ties the pattern to this exact id.
            // For ID=1 it matches "...ID=1 AuditID= 7" but not "...ID=15 AuditID= 7".
            crit = crit.or(new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_NAME"),userCreationScheduleName+" *", QueryConstants.LIKE));  // this condition is for actual conversion record
            crit = crit.or(new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_NAME"),failedScheduleName+" *", QueryConstants.LIKE));  // this condition is for failed retry records
            Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit","TASK_EXECUTION_STATUS"),new String("PROCESSING"), QueryConstants.EQUAL);
            if (auditID != 0) {
                crit1  = crit1.and(new Criteria(Column.getColumn("Schedule_Audit","AUDIT_ID"),auditID, QueryConstants.NOT_EQUAL));
            }
            DataObject scheduleAuditDataObject = CommonUtil.getPersistenceLite().get(("Schedule_Audit"),(crit1.and(crit)));
            Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
            if(scheduleAuditRows.hasNext()) {
                isRunning = true;
            }
        }catch(Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList createRunImmediatelySchedule Exception : ", e);
        }
        return isRunning;
    }

    /**
     * Returns AUDIT_ID of the newest audit from getScheduledAuditID. When its MigrationAudit row
     * exists, STATUS, MESSAGE and ERROR_MESSAGE are added, the last two as raw resource keys. With
     * no audit, the object holds only AUDIT_ID 0. If getScheduledAuditID throws, the exception is
     * logged and the object is empty.
     */
    public static JSONObject getLatestStatus(Long scheduleID){
        JSONObject latestHistory = new JSONObject();
        try{
            Long auditID = getScheduledAuditID(scheduleID);
            latestHistory.put("AUDIT_ID",auditID);
            if(auditID == 0){
                return latestHistory;
            }
        Criteria crit = new Criteria(Column.getColumn("MigrationAudit", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
        DataObject scheduleAuditDataObject = CommonUtil.getPersistenceLite().get(("MigrationAudit"),(crit));
        if(scheduleAuditDataObject != null && !scheduleAuditDataObject.isEmpty()) {
            Row row = scheduleAuditDataObject.getFirstRow("MigrationAudit");
                    latestHistory.put("STATUS",row.get("STATUS"));
                    latestHistory.put("MESSAGE",(String)row.get("MESSAGE"));
                    latestHistory.put("ERROR_MESSAGE",(String)row.get("ERROR_MESSAGE"));
        }
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getLatestStatus Exception : ", e);
        }
        return latestHistory;
    }

    /**
     * True when a Schedule_Audit row of this audit has TASK_EXECUTION_STATUS FAILURE. Errors are
     * logged and give false.
     */
    public static boolean isScheduleFailed(Long auditID){
        boolean isFailed = false;
        try{
            Criteria crit = new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), auditID, QueryConstants.EQUAL);
            Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit","TASK_EXECUTION_STATUS"),new String("FAILURE"), QueryConstants.EQUAL);
            DataObject scheduleAuditDataObject = CommonUtil.getPersistenceLite().get(("Schedule_Audit"),(crit1.and(crit)));
            Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
            if(scheduleAuditRows.hasNext()) {
                isFailed = true;
                String statusMessage = (String) scheduleAuditDataObject.getFirstRow("Schedule_Audit").get("STATUS_MESSAGE");
            }
        }catch(Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList isScheduleFailed Exception : ", e);
        }
        return isFailed;
    }

    /**
     * Marks a run as failed after it stopped unexpectedly. The MigrationAudit row gets FAILED and
     * the unexpected-failure key, and every object status and folder status of the audit that is
     * not already SUCCESSFUL or FAILED is changed the same way. Rows that already finished keep
     * their values. All changes are collected in one DataObject and written by the single update
     * call at the end.
     */
    public static void updateFailedStatus(Long auditID) {
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationAudit"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationAudit","*"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus","*"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationMailboxFoldersStatus","*"));
            // Both child tables are LEFT joined, so the audit row is loaded and updated even when
            // it has no object or folder status rows.
            Join join1= new Join("MigrationAudit", "MigrationObjectStatus", new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.LEFT_JOIN);
            Join join2= new Join("MigrationAudit", "MigrationMailboxFoldersStatus", new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            Criteria c = new Criteria(Column.getColumn("MigrationAudit", "AUDIT_ID"),auditID, QueryConstants.EQUAL);
            selectQuery.setCriteria(c);
            DataObject migAudit = CommonUtil.getPersistenceLite().get(selectQuery);
            if(migAudit != null && !migAudit.isEmpty()) {
                Row migAuditRow = migAudit.getFirstRow("MigrationAudit");
                migAuditRow.set("ERROR_MESSAGE", "erp.migration.exception.unexpectedly");
                migAuditRow.set("STATUS",MigrationConstants.FAILED);
                migAudit.updateRow(migAuditRow);
                Iterator<Row> migrationObjRowIterator = migAudit.getRows("MigrationObjectStatus");
                while (migrationObjRowIterator.hasNext()) {
                    // Each child row is handled in its own try, so a row with a null or non-Long
                    // STATUS is logged and skipped while the rest are still marked.
                    try {
                      Row row = migrationObjRowIterator.next();
                       long status = (long) row.get("STATUS");
                       if(status != MigrationConstants.SUCCESSFUL && status != MigrationConstants.FAILED){
                           row.set("STATUS",MigrationConstants.FAILED);
                           row.set("ERROR_MESSAGE","erp.migration.exception.unexpectedly");
                           migAudit.updateRow(row);
                       }
                    }catch (Exception e){
                        logger.log(Level.INFO,"MigrationSchedulerList updateFailedStatus migrationObjRowIterator Exception : ", e);
                    }
                }
                Iterator<Row> migrationFailedRowIterator = migAudit.getRows("MigrationMailboxFoldersStatus");
                while (migrationFailedRowIterator.hasNext()) {
                    try {
                    Row row = migrationFailedRowIterator.next();
                    long status = (long) row.get("STATUS");
                    if(status != MigrationConstants.SUCCESSFUL && status != MigrationConstants.FAILED) {
                        row.set("STATUS", MigrationConstants.FAILED);
                        row.set("ERROR_MESSAGE", "erp.migration.exception.unexpectedly");
                        migAudit.updateRow(row);
                    }
                    }catch (Exception e){
                        logger.log(Level.INFO,"MigrationSchedulerList updateFailedStatus migrationFailedRowIterator Exception : ", e);
                    }
                }
            }
            CommonUtil.getPersistenceLite().update(migAudit);
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList updateFailedStatus Exception : ", e);
        }
    }

    /**
     * True only when the job's Migration row exists and both its source organization and target
     * account appear in the given lists. A missing row or any error gives false.
     */
    public static boolean isMigrationScheduleDelegated(Long scheduleID, ArrayList<Long> delegatedOrg, ArrayList<Long> delegatedTenant){
        try{
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Migration"));
            String[] migScheColList = {"SOURCE_ACCOUNT","TARGET_ACCOUNT","MIGRATION_ID","SCHEDULE_ID"};
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("Migration",migScheColList));
            Criteria criteria=new Criteria(Column.getColumn("Migration", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject migrationDataObject = persistence.get(selectQuery);
            Row migRow = migrationDataObject.getRow("Migration");
            if(migRow==null){
                return false;
            }
            Long sourceServer = (Long) (migRow.get("SOURCE_ACCOUNT"));
            Long targetTenant = (Long) (migRow.get("TARGET_ACCOUNT"));
            if(!(delegatedOrg.contains(sourceServer) && delegatedTenant.contains(targetTenant))){
                return false;
            }else{
                return true;
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList isMigrationScheduleDelegated Exception : ", e);
        }
        return false;
    }

    /**
     * Lists migration jobs as SERVER_VALUE/CLIENT_VALUE pairs of schedule id and name, sorted by
     * name ascending. Only jobs whose source and target are both in the delegated lists are kept.
     * A job that throws while being read is logged and skipped.
     */
    public static JSONArray getScheduleList(ArrayList<Long> delegatedOrg, ArrayList<Long> delegatedTenant){
        JSONArray scheduleList = new JSONArray();
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));

            List<Column> colsList = new ArrayList<Column>();
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            colsList.add(Column.getColumn("Schedule", "DESCRIPTION"));
            selectQuery.addSelectColumns(colsList);

            String[] migScheColList = {"SOURCE_ACCOUNT", "TARGET_ACCOUNT", "MIGRATION_ID", "SCHEDULE_ID"};
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("Migration",migScheColList));

            Join join = new Join(Table.getTable("Schedule"), Table.getTable("Migration"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            SortColumn sortColumn1 = null;
            sortColumn1 =  new SortColumn("Schedule", "SCHEDULE_NAME",true);
            selectQuery.addSortColumn(sortColumn1);

            DataObject migrationDataObject = persistence.get(selectQuery);
            Iterator<Row> migrationRowIterator = migrationDataObject.getRows("Schedule");
            while (migrationRowIterator.hasNext()) {
                try {
                    Row row = migrationRowIterator.next();
                    Long scheduleId = (Long) row.get("SCHEDULE_ID");
                    Row migRow = migrationDataObject.getRow("Migration", new Criteria(Column.getColumn("Migration","SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
                    Long sourceServer = (Long) (migRow.get("SOURCE_ACCOUNT"));
                    Long targetTenant = (Long) (migRow.get("TARGET_ACCOUNT"));
                    if ((delegatedOrg.contains(sourceServer) && delegatedTenant.contains(targetTenant))) {
                        JSONObject scheduleDetails = new JSONObject();
                        scheduleDetails.put("SERVER_VALUE", scheduleId);
                        scheduleDetails.put("CLIENT_VALUE", row.get("SCHEDULE_NAME"));
                        scheduleList.put(scheduleDetails);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO,"MigrationSchedulerList getScheduleList migrationRowIterator Exception : ", e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList getScheduleList Exception : ", e);
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" scheduleList length : " +scheduleList.length());
        return scheduleList;
    }

    /**
     * Summarizes the folder results of one mapping in one audit into four groups, added in the
     * order mail, contact, calendar, task. Each group lists its folders, sums their total,
     * processed, success, failure and skipped counts, and counts failed items per error key;
     * formatFailedItems then turns those counts into display strings. A folder whose type is not
     * Task, Contact or Calendar, compared ignoring case, falls into the mail group.
     */
    public static JSONArray getFolderWiseMigDetails(Long scheduleID, Long migMapID, Long auditID){
        JSONArray folderWiseDetails = new JSONArray();
        HashMap<String, Long> failedItemsMap = new HashMap<String, Long>();
        JSONArray mails = new JSONArray();
        JSONArray contacts = new JSONArray();
        JSONArray events = new JSONArray();
        JSONArray tasks = new JSONArray();
        JSONObject mailsTotal = new JSONObject();
        JSONObject contactsTotal = new JSONObject();
        JSONObject eventsTotal = new JSONObject();
        JSONObject tasksTotal = new JSONObject();
        // The group headers hold resource keys and icon classes. Count fields are added only when
        // a folder of that type exists, so an empty group carries just these fields and an empty
        // folderList.
        mailsTotal.put("displayName", "erp_migration_view_items_emails");
        mailsTotal.put("icon", "erp-inline-icon icn-mail-sm erp-mt-m1 erp-mr-4");
        mailsTotal.put("folderType", "Mail");
        contactsTotal.put("displayName", "erp_migration_view_items_contacts");
        contactsTotal.put("icon", "erp-inline-icon icn-contact-sm erp-mr-4");
        contactsTotal.put("folderType", "Contact");
        eventsTotal.put("displayName", "erp_migration_view_items_events");
        eventsTotal.put("icon", "erp-inline-icon icn-calendar-sm erp-mr-4");
        eventsTotal.put("folderType", "Calendar");
        tasksTotal.put("displayName", "erp_migration_view_items_tasks");
        tasksTotal.put("icon", "erp-inline-icon icn-task-sm erp-mr-4");
        tasksTotal.put("folderType", "Task");
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MigrationMailboxFolders"));
            sq.addSelectColumn(Column.getColumn("MigrationMailboxFolders","*"));
            sq.addSelectColumn(Column.getColumn("MigrationMailboxFoldersStatus","*"));
            sq.addSelectColumn(Column.getColumn("MigrationFailedItems","*"));
            // Folders join their status rows on UNIQUE_ID = FOLDER_ID with an inner join, so a
            // folder without a status row for this audit is skipped. Failed items are attached
            // with a LEFT join. Both the mapping id and the audit id must match.
            Criteria c = new Criteria(Column.getColumn("MigrationMailboxFolders", "MIGRATION_OBJECT_ID"), migMapID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("MigrationMailboxFoldersStatus", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
            sq.setCriteria(c);
            Join join1 = new Join("MigrationMailboxFolders", "MigrationMailboxFoldersStatus", new String[] { "UNIQUE_ID" }, new String[] { "FOLDER_ID" }, Join.INNER_JOIN);
            Join join2 = new Join("MigrationMailboxFoldersStatus", "MigrationFailedItems", new String[] { "FOLDER_ID" }, new String[] { "FOLDER_ID" }, Join.LEFT_JOIN);

            sq.addJoin(join1);
            sq.addJoin(join2);
            // Rows are requested in ascending CHILD_FOLDER_COUNT, which sets the order of each
            // folderList as long as the DataObject keeps the query order.
            SortColumn sortColumn = new SortColumn(Column.getColumn("MigrationMailboxFolders", "CHILD_FOLDER_COUNT"), true);
            sq.addSortColumn(sortColumn);
            DataObject folderWiseDO = CommonUtil.getPersistenceLite().get(sq);
            Iterator<Row> folderWiseItr = folderWiseDO.getRows("MigrationMailboxFolders");
            while (folderWiseItr.hasNext()) {
                JSONObject folderObj = new JSONObject();
                JSONArray folderArray = new JSONArray();
                Row folderRow = folderWiseItr.next();
                Criteria c1 = new Criteria(Column.getColumn("MigrationMailboxFoldersStatus", "FOLDER_ID"), folderRow.get("UNIQUE_ID"), QueryConstants.EQUAL);
                Row folderStatusRow = folderWiseDO.getRow("MigrationMailboxFoldersStatus", c1);
                String folderType = (String) folderRow.get("FOLDER_TYPE");
                String displayName = (String) folderRow.get("DISPLAY_NAME");
                String parentPath = (String) folderRow.get("PARENT_PATH_NAME");
                // A null count passes through to folderObj but makes the group sums below throw on
                // unboxing. That ends the whole method before the groups are added, so the result
                // is an empty array.
                Long totalCount = (Long) folderStatusRow.get("TOTAL_COUNT");
                Long failureAuditId = (Long) folderStatusRow.get("FAILURE_AUDIT_ID");
                Long processedCount = (Long) folderStatusRow.get("PROCESSED_ITEM_COUNT");
                Long itemSuccessCount = (Long) folderStatusRow.get("ITEM_SUCCESS_COUNT");
                Long itemFailureCount = (Long) folderStatusRow.get("ITEM_FAILURE_COUNT");
                Long itemSkippedCount = (Long) folderStatusRow.get("ITEM_SKIPPED_COUNT");
                String parentFolderID = (String) folderRow.get("PARENT_FOLDER_ID");
                String folderID = (String) folderRow.get("FOLDER_ID");

                folderObj.put("folderType", folderType);
                // displayName is PARENT_PATH_NAME followed directly by DISPLAY_NAME with no
                // separator added, so "Inbox/" and "Projects" give "Inbox/Projects".
                folderObj.put("displayName", parentPath + displayName);
                folderObj.put("totalCount", totalCount);
                folderObj.put("itemSuccessCount", itemSuccessCount);
                folderObj.put("itemFailureCount", itemFailureCount);
                folderObj.put("itemSkippedCount", itemSkippedCount);
                folderObj.put("folderID", folderID);
                folderObj.put("parentFolderID", parentFolderID);
                folderArray.put(folderObj);
                JSONObject failedItemsCount = new JSONObject();
                Criteria c2 = new Criteria(Column.getColumn("MigrationFailedItems", "FOLDER_ID"), folderRow.get("UNIQUE_ID"), QueryConstants.EQUAL);
                c2 = c2.and(new Criteria(Column.getColumn("MigrationFailedItems", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
                // Failed items are matched on the folder's UNIQUE_ID and the audit and counted per
                // ERROR_MESSAGE key: three rows with key k1 and one with k2 give {k1: 3, k2: 1}.
                // If any of them has ITEM_MIGRATED true, the group's failureCompleted flag is set.
                // Once set, it stays set for the rest of the folders of that group.
                Iterator<Row> failedItemsItr = folderWiseDO.getRows("MigrationFailedItems", c2);

                boolean isMigrated = false;
                while (failedItemsItr.hasNext()) {
                    Row failedRow = failedItemsItr.next();
                    String errorMessage = (String) failedRow.get("ERROR_MESSAGE");
                    if ((Boolean) failedRow.get("ITEM_MIGRATED")) {
                        isMigrated = true;
                    }
                    if (failedItemsCount.has(errorMessage)) {
                        Long messageCount = (Long) failedItemsCount.getLong(errorMessage);
                        failedItemsCount.put(errorMessage, messageCount + 1);
                    } else {
                        failedItemsCount.put(errorMessage, 1L);
                    }
                }
                // All four branches follow the same steps. The first folder of a type copies its
                // counts and failed-message map into the group, and each later folder adds to the
                // running sums and merges its failed-message counts key by key. For example, mail
                // folders with totalCount 10 and 5 and failed maps {k1: 2} and {k1: 1, k2: 3} give
                // totalCount 15 and {k1: 3, k2: 3}.
                if (folderType.equalsIgnoreCase("Task")) {
                    tasks.put(folderObj);
                    if (tasksTotal.has("totalCount")) {
                        Long count = (Long) tasksTotal.get("totalCount") + totalCount;
                        Long pCount = (Long) tasksTotal.get("processedCount") + processedCount;
                        Long migratedCount = (Long) tasksTotal.get("migratedCount") + itemSuccessCount;
                        Long failedCount = (Long) tasksTotal.get("failedCount") + itemFailureCount;
                        Long skippedCount = (Long) tasksTotal.get("skippedCount") + itemSkippedCount;

                        tasksTotal.put("migratedCount", migratedCount);
                        tasksTotal.put("totalCount", count);
                        tasksTotal.put("processedCount", pCount);
                        tasksTotal.put("failedCount", failedCount);
                        tasksTotal.put("skippedCount", skippedCount);
                        JSONObject failedMessages = new JSONObject();
                        if (tasksTotal.has("failedMessages")) {
                            failedMessages = (JSONObject) tasksTotal.get("failedMessages");
                        }
                        // When this folder had no failed items, the group's existing map is kept.
                        // The folder's empty map is stored only when nothing has been recorded
                        // yet. In every case failedMessages stays a JSONObject until formatting at
                        // the end of the method.
                        if (failedItemsCount.length() > 0) {
                            Iterator keys = failedItemsCount.keys();
                            while (keys.hasNext()) {
                                Long failedMessageCount = 0L;
                                String key = (String) keys.next();
                                if (failedMessages.has(key)) {
                                    failedMessageCount = (Long) failedItemsCount.get(key) + (Long) failedMessages.get(key);

                                } else {
                                    failedMessageCount = (Long) failedItemsCount.get(key);
                                }
                                failedMessages.put(key, failedMessageCount);
                            }
                            tasksTotal.put("failedMessages", failedMessages);
                        } else if (failedMessages.length() > 0) {
                            tasksTotal.put("failedMessages", failedMessages);
                        } else {
                            tasksTotal.put("failedMessages", failedItemsCount);
                        }
                    } else {
                        tasksTotal.put("processedCount", processedCount);
                        tasksTotal.put("totalCount", totalCount);
                        tasksTotal.put("migratedCount", itemSuccessCount);
                        tasksTotal.put("failedCount", itemFailureCount);
                        tasksTotal.put("skippedCount", itemSkippedCount);
                        tasksTotal.put("failedMessages", failedItemsCount);
                    }
                    if (tasksTotal.has("failureCompleted") || isMigrated) {
                        tasksTotal.put("failureCompleted",true);
                    }
                } else if (folderType.equalsIgnoreCase("Contact")) {
                    contacts.put(folderObj);
                    if (contactsTotal.has("totalCount")) {
                        Long count = (Long) contactsTotal.get("totalCount") + totalCount;
                        Long pCount = (Long) contactsTotal.get("processedCount") + processedCount;
                        Long failedCount = (Long) contactsTotal.get("failedCount") + itemFailureCount;
                        Long skippedCount = (Long) contactsTotal.get("skippedCount") + itemSkippedCount;
                        Long migratedCount = (Long) contactsTotal.get("migratedCount") + itemSuccessCount;

                        contactsTotal.put("migratedCount", migratedCount);
                        contactsTotal.put("totalCount", count);
                        contactsTotal.put("processedCount", pCount);
                        contactsTotal.put("failedCount", failedCount);
                        contactsTotal.put("skippedCount", skippedCount);
                        JSONObject failedMessages = new JSONObject();
                        if (contactsTotal.has("failedMessages")) {
                            failedMessages = (JSONObject) contactsTotal.get("failedMessages");
                        }
                        if (failedItemsCount.length() > 0) {
                            Iterator keys = failedItemsCount.keys();
                            while (keys.hasNext()) {
                                Long failedMessageCount = 0L;
                                String key = (String) keys.next();
                                if (failedMessages.has(key)) {
                                    failedMessageCount = (Long) failedItemsCount.get(key) + (Long) failedMessages.get(key);

                                } else {
                                    failedMessageCount = (Long) failedItemsCount.get(key);
                                }
                                failedMessages.put(key, failedMessageCount);
                            }
                            contactsTotal.put("failedMessages", failedMessages);
                        } else if (failedMessages.length() > 0) {
                            contactsTotal.put("failedMessages", failedMessages);
                        } else {
                            contactsTotal.put("failedMessages", failedItemsCount);
                        }
                    } else {
                        contactsTotal.put("processedCount", processedCount);
                        contactsTotal.put("totalCount", totalCount);
                        contactsTotal.put("migratedCount", itemSuccessCount);
                        contactsTotal.put("failedCount", itemFailureCount);
                        contactsTotal.put("skippedCount", itemSkippedCount);
                        contactsTotal.put("failedMessages", failedItemsCount);
                    }
                    if (contactsTotal.has("failureCompleted") || isMigrated) {
                        contactsTotal.put("failureCompleted",true);
                    }
                } else if (folderType.equalsIgnoreCase("Calendar")) {
                    events.put(folderObj);
                    if (eventsTotal.has("totalCount")) {
                        Long pCount = (Long) eventsTotal.get("processedCount") + processedCount;
                        Long count = (Long) eventsTotal.get("totalCount") + totalCount;
                        Long migratedCount = (Long) eventsTotal.get("migratedCount") + itemSuccessCount;
                        Long failedCount = (Long) eventsTotal.get("failedCount") + itemFailureCount;
                        Long skippedCount = (Long) eventsTotal.get("skippedCount") + itemSkippedCount;

                        eventsTotal.put("migratedCount", migratedCount);
                        eventsTotal.put("totalCount", count);
                        eventsTotal.put("processedCount", pCount);
                        eventsTotal.put("failedCount", failedCount);
                        eventsTotal.put("skippedCount", skippedCount);
                        JSONObject failedMessages = new JSONObject();
                        if (eventsTotal.has("failedMessages")) {
                            failedMessages = (JSONObject) eventsTotal.get("failedMessages");
                        }
                        if (failedItemsCount.length() > 0) {
                            Iterator keys = failedItemsCount.keys();
                            while (keys.hasNext()) {
                                Long failedMessageCount = 0L;
                                String key = (String) keys.next();
                                if (failedMessages.has(key)) {
                                    failedMessageCount = (Long) failedItemsCount.get(key) + (Long) failedMessages.get(key);

                                } else {
                                    failedMessageCount = (Long) failedItemsCount.get(key);
                                }
                                failedMessages.put(key, failedMessageCount);
                            }
                            eventsTotal.put("failedMessages", failedMessages);
                        } else if (failedMessages.length() > 0) {
                            eventsTotal.put("failedMessages", failedMessages);
                        } else {
                            eventsTotal.put("failedMessages", failedItemsCount);
                        }
                    } else {
                        eventsTotal.put("processedCount", processedCount);
                        eventsTotal.put("totalCount", totalCount);
                        eventsTotal.put("migratedCount", itemSuccessCount);
                        eventsTotal.put("failedCount", itemFailureCount);
                        eventsTotal.put("skippedCount", itemSkippedCount);
                        eventsTotal.put("failedMessages", failedItemsCount);
                    }
                    if (eventsTotal.has("failureCompleted") || isMigrated) {
                        eventsTotal.put("failureCompleted",true);
                    }
                } else {
                    mails.put(folderObj);
                    if (mailsTotal.has("totalCount")) {
                        Long pCount = (Long) mailsTotal.get("processedCount") + processedCount;
                        Long count = (Long) mailsTotal.get("totalCount") + totalCount;
                        Long migratedCount = (Long) mailsTotal.get("migratedCount") + itemSuccessCount;
                        Long failedCount = (Long) mailsTotal.get("failedCount") + itemFailureCount;
                        Long skippedCount = (Long) mailsTotal.get("skippedCount") + itemSkippedCount;
                        mailsTotal.put("processedCount", pCount);
                        mailsTotal.put("migratedCount", migratedCount);
                        mailsTotal.put("totalCount", count);
                        mailsTotal.put("failedCount", failedCount);
                        mailsTotal.put("skippedCount", skippedCount);
                        JSONObject failedMessages = new JSONObject();
                        if (mailsTotal.has("failedMessages")) {
                            failedMessages = (JSONObject) mailsTotal.get("failedMessages");
                        }
                        if (failedItemsCount.length() > 0) {
                            Iterator keys = failedItemsCount.keys();
                            while (keys.hasNext()) {
                                Long failedMessageCount = 0L;
                                String key = (String) keys.next();
                                if (failedMessages.has(key)) {
                                    failedMessageCount = (Long) failedItemsCount.get(key) + (Long) failedMessages.get(key);

                                } else {
                                    failedMessageCount = (Long) failedItemsCount.get(key);
                                }
                                failedMessages.put(key, failedMessageCount);
                            }
                            mailsTotal.put("failedMessages", failedMessages);
                        } else if (failedMessages.length() > 0) {
                            mailsTotal.put("failedMessages", failedMessages);
                        } else {
                            mailsTotal.put("failedMessages", failedItemsCount);
                        }
                    } else {
                        mailsTotal.put("processedCount", processedCount);
                        mailsTotal.put("totalCount", totalCount);
                        mailsTotal.put("migratedCount", itemSuccessCount);
                        mailsTotal.put("failedCount", itemFailureCount);
                        mailsTotal.put("skippedCount", itemSkippedCount);
                        mailsTotal.put("failedMessages", failedItemsCount);
                    }
                    if (mailsTotal.has("failureCompleted") || isMigrated) {
                        mailsTotal.put("failureCompleted",true);
                    }
                }
            }

            // The folder lists are attached only after all folders are read, and each
            // failedMessages map is then replaced by the display array from formatFailedItems.
            // Groups without folders get no failedMessages key.
            mailsTotal.put("folderList",mails);
            contactsTotal.put("folderList",contacts);
            eventsTotal.put("folderList",events);
            tasksTotal.put("folderList", tasks);
            if(mailsTotal.has("failedMessages")) {
                JSONArray failed = formatFailedItems((JSONObject)mailsTotal.get("failedMessages"));
                mailsTotal.put("failedMessages", failed);
            }
            if(contactsTotal.has("failedMessages")) {
                JSONArray failed = formatFailedItems((JSONObject)contactsTotal.get("failedMessages"));
                contactsTotal.put("failedMessages", failed);
            }
            if(eventsTotal.has("failedMessages")) {
                JSONArray failed = formatFailedItems((JSONObject)eventsTotal.get("failedMessages"));
                eventsTotal.put("failedMessages", failed);
            }
            if(tasksTotal.has("failedMessages")) {
                JSONArray failed = formatFailedItems((JSONObject)tasksTotal.get("failedMessages"));
                tasksTotal.put("failedMessages", failed);
            }
            folderWiseDetails.put(mailsTotal);
            folderWiseDetails.put(contactsTotal);
            folderWiseDetails.put(eventsTotal);
            folderWiseDetails.put(tasksTotal);
        } catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getFolderWiseMigDetails Exception : ", e);
        }
        return folderWiseDetails;
    }

    /**
     * Turns error-key counts into display entries. SERVER_VALUE is the count, the localized
     * items-failed text, a dash and the localized error, and CLIENT_VALUE is the first 50
     * characters of that text. A 62-character message keeps all 62 in SERVER_VALUE and 50 in
     * CLIENT_VALUE. Every key must exist in the resource bundle and every value must be a Long, or
     * the call throws to its caller.
     */
    public static JSONArray formatFailedItems(JSONObject failedItemsCount) {
        JSONArray failedItems = new JSONArray();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

        if (failedItemsCount.length() > 0) {
            Iterator keys = failedItemsCount.keys();
            while (keys.hasNext()) {
                JSONObject failedItem = new JSONObject();
                Long failedMessageCount = 0L;
                String key = (String) keys.next();
                failedMessageCount = (Long) failedItemsCount.get(key);
                String message = failedMessageCount + " " + resourceBundle.getString("erp.migration.items_failed") + " - " + resourceBundle.getString(key);
                failedItem.put("SERVER_VALUE", message);
                if(message.length()>50) {
                    failedItem.put("CLIENT_VALUE", message.substring(0, 50));
                } else {
                    failedItem.put("CLIENT_VALUE", message);
                }
                failedItems.put(failedItem);
            }
        }
        return failedItems;
    }


    /**
     * Counts the audits stored under the job's SCHEDULE_ID that have a MigrationAudit row,
     * optionally narrowed by a substring of the job name. It uses the same joins and filters as
     * getMigHistory, so the count matches the rows that method pages through. Errors give 0.
     */
    public static Long getMigHistoryCount(Long scheduleID, JSONObject searchText){
        Long count = 0L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID", "Schedule_Audit_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID", "SCHEDULE_AUDIT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME", "SCHEDULE_AUDIT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationAudit", "AUDIT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            Criteria c = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            Join join2 = new Join("Schedule_Audit", "MigrationAudit", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(Table.getTable("Schedule_Audit"), Table.getTable("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            if (searchText != null) {
                if (searchText.has("SCHEDULE_NAME")) {
                    Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + (searchText.getString("SCHEDULE_NAME")) + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
            }
            selectQuery.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            if(dataObject.size("Schedule_Audit") > 0 ) {
                count = (long)dataObject.size("Schedule_Audit");
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList getMigHistoryCount Exception : ", e);
        }
        return count;
    }

    /**
     * Builds one page of run history for a job. Each audit gets localized start and end times,
     * item and size totals, the mailbox count, and a display status and message, ordered by the
     * requested column. For a SUCCESSFUL run, the status is recalculated from the selected
     * objects, and the message explains partial, failed or empty results.
     */
    public static JSONArray getMigHistory(Long scheduleID, Long loginId, int fromIndex, int range, JSONObject searchText, String sortOrder, String sortColumn){
        JSONArray migHistory = new JSONArray();
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit","SCHEDULE_ID","Schedule_Audit_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit","SCHEDULE_FINISH_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID", "SCHEDULE_AUDIT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME", "SCHEDULE_AUDIT_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationAudit", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "DESCRIPTION"));
            Criteria c = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            Join join2= new Join("Schedule_Audit", "MigrationAudit", new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.INNER_JOIN);
            Join join3=new Join(Table.getTable("Schedule_Audit"), Table.getTable("Schedule"),new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            if(searchText != null) {
                if (searchText.has("SCHEDULE_NAME")) {
                    Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + (searchText.getString("SCHEDULE_NAME")) + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
            }
            selectQuery.setCriteria(c);
            String sortTable = "Schedule_Audit";
            // END_TIME and START_TIME map to the Schedule_Audit time columns. Any other sortColumn
            // is used as a Schedule_Audit column name as given, and a null sortColumn throws, so
            // the method returns an empty array.
            if(sortColumn.equals("END_TIME")){
                sortColumn = "SCHEDULE_FINISH_TIME";
            }else if(sortColumn.equals("START_TIME")) {
                sortColumn = "SCHEDULE_START_TIME";
            }
            SortColumn sortColumn1 = null;
            if (sortOrder.equals("DESC")) {
                sortColumn1 =  new SortColumn(sortTable,sortColumn, false);
            } else {
                sortColumn1 =  new SortColumn(sortTable,sortColumn, true);
            }
            selectQuery.addSortColumn(sortColumn1);
            selectQuery.setRange(new Range(fromIndex, range));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            Iterator iterator = dataObject.getRows("Schedule_Audit");
            while (iterator.hasNext()) {
                JSONObject migAudit = new JSONObject();
                Row scheduleAudit = (Row) iterator.next();
                Long auditID = (Long)scheduleAudit.get("AUDIT_ID");
                Row migAuditRow = dataObject.getRow("MigrationAudit", new Criteria(Column.getColumn("MigrationAudit", "AUDIT_ID"), auditID, QueryConstants.EQUAL));
                // A null MIGRATED_ITEM_SIZE or STATUS throws on unboxing and ends the whole page,
                // since this loop has no per-row try. Sizes use the same mebibyte format as
                // getViewList.
                Long migratedSize = (Long)migAuditRow.get("MIGRATED_ITEM_SIZE");
                String backupSize = "0";
                Long migratedItemCount = (Long)migAuditRow.get("MIGRATED_ITEM_COUNT");
                Long processedItemCount = (Long)migAuditRow.get("PROCESSED_ITEM_COUNT");
                if(migratedSize > 0 ){
                    backupSize = String.format("%.5f", (double)(migratedSize) / 1048576.0);
                }
                long status = (long)migAuditRow.get("STATUS");

                Timestamp minScheduleStartTime=(Timestamp)scheduleAudit.get("SCHEDULE_START_TIME");
                Timestamp maxScheduleFinishTime=(Timestamp)scheduleAudit.get("SCHEDULE_FINISH_TIME");
                // The user's time zone is read again for each row, and both times get the same
                // raw-offset shift as in summaryDetails. A null start or finish time throws and
                // ends the page.
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                int sysTimeZoneOffset = offtime_zone.getRawOffset();
                TimeZone local_zone = TimeZone.getDefault();
                int localTimeZoneOffset = local_zone.getRawOffset();
                minScheduleStartTime = new Timestamp(minScheduleStartTime.getTime() - localTimeZoneOffset + sysTimeZoneOffset);
                maxScheduleFinishTime = new Timestamp(maxScheduleFinishTime.getTime() - localTimeZoneOffset + sysTimeZoneOffset);
                String scheduleStartTime = CommonUtil.formatDate(minScheduleStartTime, (TimeUtil.getDateFormat(loginId)+" "+TimeUtil.getTimeFormat(loginId)), timeZone).toString();
                String scheduleFinishTime = CommonUtil.formatDate(maxScheduleFinishTime, (TimeUtil.getDateFormat(loginId)+ " "+TimeUtil.getTimeFormat(loginId)), timeZone).toString();
                // An unset time is detected from the formatted text: a string containing 1970,
                // 1969, ", 69 " or "Jan 01, 70" is treated as the epoch shifted into the user's
                // zone. For a user west of UTC the epoch shows as Dec 31, 1969, so 1969 must be
                // caught too. An unset start blanks both times to "-"; otherwise an unset finish,
                // or a run still in WAITING_STATE, blanks only the finish.
                if(scheduleStartTime.contains("Jan 01, 70") || scheduleStartTime.contains("1969") || scheduleStartTime.contains(", 69 ") || scheduleStartTime.contains("1970")) {
                    scheduleStartTime = "-";
                    scheduleFinishTime = "-";
                }
                else if(scheduleFinishTime.contains("1970") || scheduleFinishTime.contains("1969")|| scheduleFinishTime.contains(", 69 ") || scheduleFinishTime.contains("Jan 01, 70") ||status==MigrationConstants.WAITING_STATE ) {
                    scheduleFinishTime = "-";
                }

                migAudit.put("auditID", auditID);
                String scheduleName=(String)scheduleAudit.get("SCHEDULE_NAME");
                // Retry runs are labelled with the fixed text "Failed Items retried", and their
                // full audit name is kept under the "retired Name" key.
                if(scheduleName.startsWith("Migrate Failed items , triggered for schedule_ID")){
                    migAudit.put("MIGRATION_JOB_NAME","Failed Items retried");
                    migAudit.put("retired Name",scheduleName);
                }else {
                    migAudit.put("MIGRATION_JOB_NAME", scheduleAudit.get("SCHEDULE_NAME"));
                }
                migAudit.put("START_TIME", scheduleStartTime);
                migAudit.put("END_TIME", scheduleFinishTime);
                migAudit.put("MIGRATED_ITEM_COUNT",migratedItemCount);
                migAudit.put("MIGRATED_ITEM_SIZE",backupSize);
                migAudit.put("PROCESSED_ITEM_COUNT",processedItemCount);
                migAudit.put("NO_OF_MAILBOXES", migAuditRow.get("NO_OF_MAILBOXES"));
                String errorMessage = null;
                String message = null;
                // As in getViewList, stored keys are localized, and the unexpected-failure key
                // sets SHOW_ONLY_ERROR. A key missing from the bundle throws and ends the page.
                if(migAuditRow.get("ERROR_MESSAGE")!=null){
                    errorMessage = (String)migAuditRow.get("ERROR_MESSAGE");
                    if(errorMessage.equalsIgnoreCase("erp.migration.exception.unexpectedly")){
                        migAudit.put("SHOW_ONLY_ERROR", true);
                    }
                    errorMessage = resourceBundle.getString((String)migAuditRow.get("ERROR_MESSAGE"));
                }
                if(migAuditRow.get("MESSAGE")!=null){
                    message = resourceBundle.getString((String)migAuditRow.get("MESSAGE"));
                }
                long statusConstValue = MigrationConstants.SUCCESSFUL;
                // The generation id is looked up by scheduleID, not by auditID, so every run on
                // the page is checked against the same generation. The first applicable case sets
                // the message: partial, failed, or zero migrated items; otherwise the stored
                // MESSAGE stays. A null MIGRATED_ITEM_COUNT throws at the zero test.
                if(status==statusConstValue){
                    Long generationID = MigrationSchedulerUtil.getGenerationID(scheduleID);
                    status = getSelectedObjectsStatus(auditID,generationID);
                    if(status == MigrationConstants.PARTIALLY_COMPLETED) { //partially completed
                        message = resourceBundle.getString("erp.migration.migration_partially_completed_click_mailboxes_migrated_to_view_status");
                    }else if(status == MigrationConstants.FAILED) { // FAILED
                        message = resourceBundle.getString("erp.migration.migration_failed_click_mailboxes_migrated_to_view_status");
                    }else if(migratedItemCount == 0 ) { //no items migrated and success return
                        message = resourceBundle.getString("erp.migration.no_items_migrated_click_mailboxes_migrated_to_view_status");
                    }
                }else{   //not successfull
                    if((message != null && message.contains("<a")) || (errorMessage != null && errorMessage.contains("<a"))){
                        migAudit.put("IS_HTML_MESSAGE", true);
                    }
                }
                migAudit.put("STATUS", status);
                migAudit.put("ERROR_MESSAGE", errorMessage);
                migAudit.put("MESSAGE", message);
                migHistory.put(migAudit);
            }
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getMigHistory Exception : ", e);
        }
        return migHistory;
    }

    /**
     * Rolls up the object statuses of one audit for the selected rows of one generation. Any
     * PARTIALLY_COMPLETED object gives PARTIALLY_COMPLETED. Otherwise, some but not all FAILED
     * gives PARTIALLY_COMPLETED, and all FAILED gives FAILED. With 10 selected objects, 3 failed
     * gives partial and 10 failed gives failed. No selected objects, no failures or an error leave
     * SUCCESSFUL.
     */
    public static long getSelectedObjectsStatus(Long auditID,Long generationID){
        long status = MigrationConstants.SUCCESSFUL;
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjects","*"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjectStatus","*"));
            selectQuery.addSelectColumn(Column.getColumn("Mailbox","*"));
            selectQuery.addSelectColumn(Column.getColumn("O365Mailboxes","*"));
            Join join= new Join(Table.getTable("MigrationObjects"), Table.getTable("MigrationObjectStatus"), new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.INNER_JOIN);
            Join join2= new Join(Table.getTable("MigrationObjects"), Table.getTable("Mailbox"), new String[] { "SOURCE_OBJECT_ID" }, new String[] { "MAILBOX_ID" }, Join.LEFT_JOIN);
            Join join3= new Join(Table.getTable("MigrationObjects"), Table.getTable("O365Mailboxes"), new String[] { "TARGET_OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(join);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            Criteria c= new Criteria(Column.getColumn("MigrationObjects","GENERATION_ID"), generationID, QueryConstants.EQUAL);
            c= c.and(new Criteria(Column.getColumn("MigrationObjectStatus","AUDIT_ID"), auditID, QueryConstants.EQUAL));
            c= c.and(new Criteria(Column.getColumn("MigrationObjects","IS_SELECTED"), true, QueryConstants.EQUAL));
            // sq2 is cloned before the criteria are set and sq after, but each gets its own
            // criteria before use, so both run as c plus one STATUS condition.
            SelectQuery sq2 = (SelectQuery)selectQuery.clone();
            selectQuery.setCriteria(c);
            DataObject viewDO = persistence.get(selectQuery);
            if(viewDO != null && viewDO.size("MigrationObjects") > 0 ) {
                int totalSize = viewDO.size("MigrationObjects");
                SelectQuery sq = (SelectQuery)selectQuery.clone();
                Criteria c2 = c.and(new Criteria(Column.getColumn("MigrationObjectStatus","STATUS"), MigrationConstants.PARTIALLY_COMPLETED, QueryConstants.EQUAL));
                sq2.setCriteria(c2);

                DataObject viewDOPartiallyCompleted = persistence.get(sq2);
                if(viewDOPartiallyCompleted != null && viewDOPartiallyCompleted.size("MigrationObjectStatus")>  0) {
                    status = MigrationConstants.PARTIALLY_COMPLETED;
                }else {
                    Criteria c1 = c.and(new Criteria(Column.getColumn("MigrationObjectStatus", "STATUS"), MigrationConstants.FAILED, QueryConstants.EQUAL));
                    sq.setCriteria(c1);
                    DataObject viewDOFailed = persistence.get(sq);
                    int failedSize = 0;
                    if (viewDOFailed != null && viewDOFailed.size("MigrationObjectStatus") > 0) {
                        failedSize = viewDOFailed.size("MigrationObjects");
                    }
                    if (failedSize != 0) {
                        if (totalSize != failedSize) {
                            status = MigrationConstants.PARTIALLY_COMPLETED;
                        } else {
                            status = MigrationConstants.FAILED;
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getSelectedObjectsStatus Exception : ", e);
        }
        return status;
    }

    /**
     * Collects what the edit screen needs to reopen a job: schedule and account ids, migration
     * type, excluded folders, selected attributes, license, location, filter and password settings
     * from MigrationParams, and the selected, matched and unmatched source ids of the current
     * generation. As a side effect it copies the current mapping rows to a new random generation
     * through duplicateMappingTemp and returns that id as duplicateGenerationID. Exceptions are
     * logged and whatever was filled so far is returned.
     */
    public static JSONObject getEditDetails(Long scheduleID) throws Exception {
        JSONObject editDetails = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Migration"));
            selectQuery.addSelectColumn(Column.getColumn("Migration", "*"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationParams", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
            Join join1 = new Join("Migration", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("Migration", "MigrationParams", new String[]{"MIGRATION_ID"}, new String[]{"MIGRATION_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            Criteria c = new Criteria(Column.getColumn("Migration", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            selectQuery.setCriteria(c);
            DataObject editDO = CommonUtil.getPersistenceLite().get(selectQuery);
            if (editDO != null && !editDO.isEmpty()) {
                Row migSchedule = editDO.getFirstRow("Migration");
                Properties paramProps = new Properties();
                JSONObject migFilters = new JSONObject();
                JSONObject passwordDetails = new JSONObject();
                JSONObject license = new JSONObject();
                String selectedLocation = null;
                // Parameters are name/value strings, and a repeated PARAM_NAME keeps the last
                // value read. A null name or value makes Properties.put throw, which stops filling
                // the result.
                Iterator<Row> paramsItr = editDO.getRows("MigrationParams");
                while (paramsItr.hasNext()) {
                    Row paramRow = paramsItr.next();
                    String paramName = (String) paramRow.get("PARAM_NAME");
                    String paramValue = (String) paramRow.get("PARAM_VALUE");
                    paramProps.put(paramName, paramValue);
                }

                Row scheduleRow = editDO.getFirstRow("Schedule");
                Long migrationID = (Long) migSchedule.get("MIGRATION_ID");
                Long sourceID = (Long) migSchedule.get("SOURCE_ACCOUNT");
                Long targetID = (Long) migSchedule.get("TARGET_ACCOUNT");
                Long scheduleId = (Long) migSchedule.get("SCHEDULE_ID");

                // LICENSE_DETAILS, MIGRATION_CRITERIA and PASSWORD_DETAILS are stored as JSON text
                // and parsed here. Missing ones stay empty objects, and a missing USAGE_LOCATION
                // stays null. Malformed JSON throws and stops filling.
                if(paramProps.containsKey("LICENSE_DETAILS")){
                    license = new JSONObject((String)paramProps.get("LICENSE_DETAILS"));
                }

                if(paramProps.containsKey("USAGE_LOCATION")){
                    selectedLocation = (String)  paramProps.get("USAGE_LOCATION");
                }
                if(paramProps.containsKey("MIGRATION_CRITERIA")){
                    migFilters = new JSONObject( (String) paramProps.get("MIGRATION_CRITERIA"));
                }
                if(paramProps.containsKey("PASSWORD_DETAILS")){
                    passwordDetails = new JSONObject( (String) paramProps.get("PASSWORD_DETAILS"));
                }
                HashMap<String, ArrayList> attributesDetails = MigrationSchedulerUtil.getSelectedAttributes(migrationID);
                List<Integer> folderIDs = MigrationSchedulerUtil.getExcludedFolders(migrationID);
                Long generationID = (Long)  migSchedule.get("GENERATION_ID");
                // The copy is made from the original generation before the counts below are read.
                // A failed copy yields 0 rather than an exception.
                long duplicateGenerationID = duplicateMappingTemp(migrationID,generationID);
                editDetails.put("duplicateGenerationID",duplicateGenerationID);
                JSONObject selectedIDS = getSelectedMap(migrationID, generationID);
                JSONArray totalMatchedItems = new JSONArray();
                JSONArray totalUnMatchedItems = new JSONArray();
                // Long ids are converted to int through their string form, so a value outside the
                // int range throws NumberFormatException. The count calls also fill
                // totalMatchedItems and totalUnMatchedItems with mailbox ids.
                Long totalMatchedCount =  getMappingCount(Integer.parseInt(String.valueOf(sourceID)),Integer.parseInt(String.valueOf(generationID)),true,new JSONObject(),true, totalMatchedItems);
                Long totalUnMatchedCount =  getMappingCount(Integer.parseInt(String.valueOf(sourceID)),Integer.parseInt(String.valueOf(generationID)),false,new JSONObject(),true, totalUnMatchedItems);

                editDetails.put("scheduleID", scheduleId);
                editDetails.put("migrationName", (String) scheduleRow.get("SCHEDULE_NAME"));
                editDetails.put("sourceID", sourceID);
                editDetails.put("targetID", targetID);
                editDetails.put("migTypeId", migSchedule.get("MIGRATION_TYPE_ID"));
                editDetails.put("excludedFoldersIds", folderIDs);
                editDetails.put("attributesDetails", attributesDetails);
                editDetails.put("licensesMapIds", license);
                editDetails.put("passwordDetails", passwordDetails);
                editDetails.put("generationID", generationID);
                editDetails.put("selectedLocation", selectedLocation);
                editDetails.put("migFilters", migFilters);
                editDetails.put("selectedIDS", selectedIDS);
                editDetails.put("totalMatchedCount",totalMatchedCount);
                editDetails.put("totalUnMatchedCount",totalUnMatchedCount);
                editDetails.put("totalMatchedItems",totalMatchedItems);
                editDetails.put("totalUnMatchedItems", totalUnMatchedItems);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList getEditDetails Exception : ", e);
        }
        return editDetails;
    }

    /**
     * Lists the source ids of the selected mapping rows of one generation and migration: all of
     * them in bulkValue, split by MATCHED into matchedValue and unMatchedValue. A null MATCHED
     * throws on unboxing, which is caught and leaves selectedIDS without these keys.
     */
    private static JSONObject getSelectedMap(Long migrationID, Long generationID) {
        JSONObject selectedIDS = new JSONObject();
        try {
            Persistence persistence = CommonUtil.getPersistenceLite();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MigrationObjects"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjects","MIGRATION_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjects","SOURCE_OBJECT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjects","MATCHED"));
            selectQuery.addSelectColumn(Column.getColumn("MigrationObjects","IS_SELECTED"));
            Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "IS_SELECTED"), true, QueryConstants.EQUAL));
            selectQuery.setCriteria(c);
            DataObject migrationDataObject = persistence.get(selectQuery);
            Iterator<Row> migrationObjects = migrationDataObject.getRows("MigrationObjects");
            JSONArray bulkValue = new JSONArray();
            JSONArray matchedValue = new JSONArray();
            JSONArray unMatchedValue = new JSONArray();
            while (migrationObjects.hasNext()) {
                Row objectRow = migrationObjects.next();
                Long sourceID = (Long) objectRow.get("SOURCE_OBJECT_ID");
                Boolean matched = (Boolean) objectRow.get("MATCHED");
                if (matched) {
                    matchedValue.put(sourceID);
                } else {
                    unMatchedValue.put(sourceID);
                }
                bulkValue.put(sourceID);
            }
            selectedIDS.put("bulkValue", bulkValue);
            selectedIDS.put("matchedValue", matchedValue);
            selectedIDS.put("unMatchedValue", unMatchedValue);
        }catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getSelectedMap Exception : ", e);
        }
        return selectedIDS;
    }
    /**
     * Copies every mapping row of the migration's generation, together with its attribute row when
     * one exists, to a new generation id drawn from RandomNumberGenerator, and inserts the copies
     * in one add. The id is drawn once, so all copied rows share it. Returns the new id, or 0 when
     * the copy fails.
     */
    private static long duplicateMappingTemp(Long migrationID, Long generationID) {
        long dupID = 0L;
        int r= RandomNumberGenerator.GetRandomInteger();
        try{
            Persistence persistence = CommonUtil.getPersistenceLite();
            DataObject dataObject = persistence.constructDataObject();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
            sq.addSelectColumn(Column.getColumn("MigrationObjects","*"));
            sq.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues","*"));
            Join join1 = new Join("MigrationObjects", "MigrationObjectsAttributeValues", new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
            c = c.and((new Criteria(Column.getColumn("MigrationObjects", "MIGRATION_ID"), migrationID, QueryConstants.EQUAL)));
            sq.setCriteria(c);
            DataObject migrationDataObject = persistence.get(sq);

            Iterator<Row> migrationRowIterator = migrationDataObject.getRows("MigrationObjects");
            while(migrationRowIterator.hasNext())
            {
                Row tempRow = migrationRowIterator.next();
                Row mappingTemp = new Row("MigrationObjects");
                // migObjID is read from the new, not yet stored mapping row and set on the copied
                // attribute row. The copy is therefore linked to the new row's value rather than
                // to the original MIGRATION_OBJECT_ID.
                Object migObjID = mappingTemp.get("MIGRATION_OBJECT_ID");
                Criteria c1 = new Criteria(Column.getColumn("MigrationObjectsAttributeValues","MIGRATION_OBJECT_ID"),tempRow.get("MIGRATION_OBJECT_ID"), QueryConstants.EQUAL);
                Row objAttriRow = migrationDataObject.getRow("MigrationObjectsAttributeValues",c1);
                mappingTemp.set("MIGRATION_ID", tempRow.get("MIGRATION_ID"));
                mappingTemp.set("GENERATION_ID", r);
                mappingTemp.set("SOURCE_OBJECT_ID", tempRow.get("SOURCE_OBJECT_ID"));
                mappingTemp.set("TARGET_OBJECT_ID", tempRow.get("TARGET_OBJECT_ID"));
                mappingTemp.set("MATCHED",tempRow.get("MATCHED"));
                mappingTemp.set("IS_SELECTED", tempRow.get("IS_SELECTED"));
                mappingTemp.set("ACTION_TYPE", tempRow.get("ACTION_TYPE"));
                dataObject.addRow(mappingTemp);

                if(objAttriRow != null) {
                    Row attrRow = new Row("MigrationObjectsAttributeValues");
                    attrRow.set("MIGRATION_OBJECT_ID", migObjID);
                    attrRow.set("FIRST_NAME", objAttriRow.get("FIRST_NAME"));
                    attrRow.set("LAST_NAME", objAttriRow.get("LAST_NAME"));
                    attrRow.set("DISPLAY_NAME", objAttriRow.get("DISPLAY_NAME"));
                    attrRow.set("USER_PRINCIPAL_NAME", objAttriRow.get("USER_PRINCIPAL_NAME"));
                    attrRow.set("HAS_OVERRIDDEN", objAttriRow.get("HAS_OVERRIDDEN"));
                    attrRow.set("IS_RANDOM", objAttriRow.get("IS_RANDOM"));
                    attrRow.set("PASSWORD", objAttriRow.get("PASSWORD"));
                    attrRow.set("FORCE_RESET_PASSWORD", objAttriRow.get("FORCE_RESET_PASSWORD"));
                    dataObject.addRow(attrRow);
                }
            }
            CommonUtil.getPersistenceLite().add(dataObject);
            dupID = r;
        } catch (Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList duplicateMappingTemp Exception : ", e);
        }
        return dupID;
    }

    /**
     * Removes every mapping row of generation gID by deleting the rows from the loaded DataObject
     * and then persisting it with update. Errors propagate to the caller.
     */
    public static void deleteTempMapValues(int gID) throws Exception{
        DataObject tempMap = CommonUtil.getPersistenceLite().get("MigrationObjects",(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), gID, QueryConstants.EQUAL)));
        if(tempMap!=null && !tempMap.isEmpty()) {
            tempMap.deleteRows("MigrationObjects",(new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), gID, QueryConstants.EQUAL)));
        }
        CommonUtil.getPersistenceLite().update(tempMap);
    }
    /**
     * Prepares the first mapping row of source mappingSourceID in generation gID for a new user.
     * Its attribute row is updated or created from userDetails, TARGET_OBJECT_ID is cleared, and
     * ACTION_TYPE is set to action. userDetails must hold firstName, lastName, displayName, UPN
     * and hasOverridden, plus forcePasswordReset, isRandom and password when hasOverridden is
     * true; a missing key makes JSONObject.get throw.
     */
    public static void updateTempUserCreationDetails(int gID, int mappingSourceID, JSONObject userDetails, Long action) throws Exception{

        SelectQuery sq = new SelectQueryImpl(Table.getTable("MigrationObjects"));
        sq.addSelectColumn(Column.getColumn("MigrationObjects","*"));
        sq.addSelectColumn(Column.getColumn("MigrationObjectsAttributeValues","*"));
        Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), gID, QueryConstants.EQUAL);
        c = c.and(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), mappingSourceID, QueryConstants.EQUAL);
        sq.setCriteria(c);
        Join join1 = new Join("MigrationObjects", "MigrationObjectsAttributeValues", new String[] { "MIGRATION_OBJECT_ID" }, new String[] { "MIGRATION_OBJECT_ID" }, Join.LEFT_JOIN);
        sq.addJoin(join1);
        DataObject tempMap = CommonUtil.getPersistenceLite().get(sq);

        if(tempMap!=null && !tempMap.isEmpty()) {
            Row temp = tempMap.getFirstRow("MigrationObjects");
            Long migObjID = (Long)temp.get("MIGRATION_OBJECT_ID");
            Row objAttrRow = tempMap.getRow("MigrationObjectsAttributeValues",(new Criteria(Column.getColumn("MigrationObjectsAttributeValues", "MIGRATION_OBJECT_ID"), migObjID, QueryConstants.EQUAL)));
            String firstName = (String)userDetails.get("firstName");
            String lastName = (String)userDetails.get("lastName");
            Boolean hasOverridden = ((Boolean) userDetails.get("hasOverridden")).booleanValue();
            Boolean resetOption = false;
            // Empty first or last names are stored as null.
            if(firstName.equalsIgnoreCase("")){
                firstName = null;
            }
            if(lastName.equalsIgnoreCase("")){
                lastName = null;
            }

            if(objAttrRow != null) {
                objAttrRow.set("MIGRATION_OBJECT_ID", migObjID);
                objAttrRow.set("FIRST_NAME", firstName);
                objAttrRow.set("LAST_NAME", lastName);
                objAttrRow.set("DISPLAY_NAME", userDetails.get("displayName"));
                objAttrRow.set("USER_PRINCIPAL_NAME", userDetails.get("UPN"));
                // Without an override, the row gets no password, IS_RANDOM false and
                // FORCE_RESET_PASSWORD false. An override copies the given password settings.
                if(hasOverridden){
                    resetOption = ((Boolean)userDetails.get("forcePasswordReset")).booleanValue();
                    objAttrRow.set("IS_RANDOM", userDetails.get("isRandom"));
                    objAttrRow.set("PASSWORD", userDetails.get("password"));
                    objAttrRow.set("FORCE_RESET_PASSWORD",resetOption);
                }else{
                    objAttrRow.set("IS_RANDOM", false);
                    objAttrRow.set("PASSWORD", null);
                    objAttrRow.set("FORCE_RESET_PASSWORD",resetOption);
                }
                objAttrRow.set("HAS_OVERRIDDEN", hasOverridden);
                tempMap.updateRow(objAttrRow);
            }else{
                Row attrRow = new Row("MigrationObjectsAttributeValues");
                attrRow.set("MIGRATION_OBJECT_ID", migObjID);
                attrRow.set("FIRST_NAME", firstName);
                attrRow.set("LAST_NAME", lastName);
                attrRow.set("DISPLAY_NAME", userDetails.get("displayName"));
                attrRow.set("USER_PRINCIPAL_NAME", userDetails.get("UPN"));
                attrRow.set("HAS_OVERRIDDEN", hasOverridden);
                if(hasOverridden){
                    resetOption = ((Boolean)userDetails.get("forcePasswordReset")).booleanValue();
                    attrRow.set("IS_RANDOM", userDetails.get("isRandom"));
                    attrRow.set("PASSWORD", userDetails.get("password"));
                    attrRow.set("FORCE_RESET_PASSWORD",resetOption);
                }else{
                    attrRow.set("IS_RANDOM", false);
                    attrRow.set("PASSWORD", null);
                    attrRow.set("FORCE_RESET_PASSWORD",resetOption);
                }
                tempMap.addRow(attrRow);
            }
            temp.set("TARGET_OBJECT_ID", null);
            temp.set("ACTION_TYPE", action);
            tempMap.updateRow(temp);
        }
        CommonUtil.getPersistenceLite().update(tempMap);
    }

    /**
     * Points the first mapping row of source mappingSourceID in generation gID at target mailbox
     * mailboxID and sets its ACTION_TYPE, leaving the attribute row untouched. Errors propagate to
     * the caller.
     */
    public static void updateSelectUserDetails(int gID, int mappingSourceID, String mailboxID, Long action) throws Exception {
        Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), gID, QueryConstants.EQUAL);
        c = c.and(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), mappingSourceID, QueryConstants.EQUAL);
        DataObject tempMap = CommonUtil.getPersistenceLite().get("MigrationObjects",c);

        if (tempMap != null && !tempMap.isEmpty()) {
            Row temp = tempMap.getFirstRow("MigrationObjects");
            temp.set("TARGET_OBJECT_ID", mailboxID);
            temp.set("ACTION_TYPE", action);
            tempMap.updateRow(temp);
        }
        CommonUtil.getPersistenceLite().update(tempMap);
    }

    /**
     * Stores size as MIGRATION_MAX_SIZE on the first MigrationTypes row named migrationTypeName.
     * Nothing is written when no such row exists.
     */
    public static void updateMaxSize(float size, String migrationTypeName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("MigrationTypes", "NAME"), migrationTypeName, QueryConstants.EQUAL);
        DataObject tempMap = CommonUtil.getPersistenceLite().get("MigrationTypes",c);
        float maxsize = size;
        if(tempMap != null && !tempMap.isEmpty()) {
            Row temp = tempMap.getFirstRow("MigrationTypes");
            temp.set("MIGRATION_MAX_SIZE", maxsize);
            tempMap.updateRow(temp);
            CommonUtil.getPersistenceLite().update(tempMap);
        }
    }

    /**
     * Reads MIGRATION_MAX_SIZE of the named migration type and returns 0 when the type or the
     * value is missing or on error. The cast expects the column to come back as a Float.
     */
    public static float getMaxSize(String migrationTypeName){
        float maxSize = 0;
        try {
            Criteria c = new Criteria(Column.getColumn("MigrationTypes", "NAME"), migrationTypeName, QueryConstants.EQUAL);
            DataObject tempMap = CommonUtil.getPersistenceLite().get("MigrationTypes", c);
            if (tempMap != null && !tempMap.isEmpty()) {
                Row temp = tempMap.getFirstRow("MigrationTypes");
                if(temp.get("MIGRATION_MAX_SIZE")!=null) {
                    maxSize = (float) temp.get("MIGRATION_MAX_SIZE");
                }
            }
        }catch(Exception e){
            logger.log(Level.INFO,"MigrationSchedulerList getMaxSize Exception : ", e);
        }
        return maxSize;
    }

    /**
     * True when at least one of the given source ids has a mapping row in this generation with
     * ACTION_TYPE 3 or 4. The ids are passed as strings for the IN list. Errors are logged and
     * give false.
     */
    public static boolean isApplyLicensePresent(JSONArray selectedMappings, int generationID) {
        boolean isApplyLicense = false;
        try {
            String[] array = APIUtil.getInstance().JSONArrayToStringArray(selectedMappings);
            String[] actionType = {String.valueOf(3L), String.valueOf(4L)};
            Criteria c = new Criteria(Column.getColumn("MigrationObjects", "GENERATION_ID"), generationID, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "SOURCE_OBJECT_ID"), array, QueryConstants.IN));
            c = c.and(new Criteria(Column.getColumn("MigrationObjects", "ACTION_TYPE"), actionType, QueryConstants.IN));
            DataObject migrationObject = CommonUtil.getPersistenceLite().get("MigrationObjects", c);
            if (migrationObject != null && (migrationObject.size("MigrationObjects") > 0)) {
                isApplyLicense = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO,"MigrationSchedulerList isApplyLicensePresent Exception : ", e);
        }
        return isApplyLicense;
    }

    /**
     * Starts the LICENSE_DETAILS report for account accountId as the default admin user, then
     * waits for it to finish by polling MigrationHandler.getReportJob once a second. The calling
     * thread stays in the loop for as long as getReportJob returns true. Returns true once polling
     * ends, and false if starting the report throws.
     */
    public static boolean generateO365LicenseDetailsReport(Long accountId) {
        boolean status = false;
        try {

            List<Long> reportIds = new ArrayList<>();

            JSONObject tenants = new JSONObject();
            JSONArray tenantDetails = new JSONArray();
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            Long reportId = ReportHandler.getReportId("LICENSE_DETAILS");
            reportIds.add(reportId);
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", accountId);
            reportProps.put("USER_ID", adminUserId);
            reportProps.put("IS_GRAPH", false);
            reportProps.put("REPORT_ID", reportId);
            logger.log(Level.INFO,"Sync Report Props: {0}", reportProps);
            ReportHandler.executeReport(reportProps);
            Boolean isReportsRunning = MigrationHandler.getReportJob(reportIds, accountId);
            logger.log(Level.INFO,"isReportsRunning", isReportsRunning);
            // An interrupted sleep is logged and polling continues, so an interruption does not
            // end the wait.
            while(MigrationHandler.getReportJob(reportIds, accountId)){
                try{
                    Thread.sleep(1000);
                }catch (Exception e){
                    logger.log(Level.INFO,"MigrationSchedulerList generateO365LicenseDetailsReport getReportJob Exception : ", e);
                }
            }
            tenants.put("SERVER_VALUE", accountId);
            tenantDetails.put(tenants);
            status = true;
        }catch(Exception e){
            status = false;
            logger.log(Level.INFO,"MigrationSchedulerList generateO365LicenseDetailsReport Exception : ", e);
        }
        return status;
    }
}
