/*
 * Reads and edits the per-category archive settings in AUDBackupDataConfig, reads and resets the
 * daily time of the archive schedule, and runs the archive itself. archiveData takes each table
 * flagged IS_BACKUP with its period in days and asks getArchiveTables for archived tables matched
 * against a cutoff derived from that period. For each actual table it then backs up those archived
 * tables and zips them under the tableBackup folder of the ARCHIVE_DIRECTORY parameter. The
 * settings table and that parameter are the state shared between the edit methods and the archive
 * run. Many methods print exceptions and return an empty or partial result instead of throwing.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ArchiveUtil {
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Builds one map per settings row, holding the table name, sub-category id, localized name,
     * period and backup flag. A row is skipped when its version fails checkCanShowCategory or when
     * the tab test holds. On tab audit, categories whose CATEGORY_TYPE is not 1 are dropped; on
     * tab monitoring, those of type 1 are dropped; any other tab keeps all of them. Example: on
     * tab audit a type 3 category is skipped and a type 1 category is listed.
     */
    public static ArrayList getArchiveDataConfig(String selectedTab) {
        ArrayList archiveDataList = new ArrayList();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", (Criteria) null);
            DataObject categoryDao = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria) null);
            DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
            Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
            while (iterator.hasNext()) {
                HashMap archiveDataMap = new HashMap();
                Row row = iterator.next();
                Long catId = (Long) row.get("SUB_CATEGORY_ID");
                String supportedVersion = (String) audCat.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, 0)).get("SUPPORTED_VERSION");
                Boolean isaudit = (((Integer) audCat.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, 0)).get("CATEGORY_TYPE")).intValue() != 1) && selectedTab.equalsIgnoreCase("audit");
                Boolean isMonitoring = (((Integer) audCat.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, 0)).get("CATEGORY_TYPE")).intValue() == 1) && selectedTab.equalsIgnoreCase("monitoring");
                if (!isaudit && !isMonitoring) {
                    if (AuditCategoryHandler.checkCanShowCategory(supportedVersion)) {
                        Row catRow = categoryDao.getRow("ReportsSubCategory", new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), catId, 0));
                        archiveDataMap.put("TABLE_NAME", row.get("TABLE_NAME"));
                        archiveDataMap.put("CATEGORY_ID", catId);
                        // SUB_CATEGORY_NAME is used as a resource bundle key, and a key missing
                        // from the bundle throws. That ends the loop and returns the maps gathered
                        // so far.
                        archiveDataMap.put("CATEGORY_NAME", rb.getString((String) catRow.get("SUB_CATEGORY_NAME")));
                        archiveDataMap.put("TIME_PERIOD", row.get("TIME_PERIOD"));
                        archiveDataMap.put("IS_BACKUP", row.get("IS_BACKUP"));
                        archiveDataList.add(archiveDataMap);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return archiveDataList;
    }

    /**
     * Returns the SCHEDULE_ID of the first Schedule row matched by name, or null when none matches
     * or the lookup throws.
     */
    public static Object getArchiveScheduleId() {
        Object scheduleId = null;
        try {
            Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "EventData Archive Schedule", 2);
            DataObject dao = CommonUtil.getPersistence().get("Schedule", cri);
            if (dao != null && !dao.isEmpty()) {
                Row row = dao.getFirstRow("Schedule");
                scheduleId = row.get("SCHEDULE_ID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleId;
    }

    /**
     * A missing ARCHIVE_DIRECTORY parameter is replaced by server.dir plus "archive" and stored,
     * so later reads get the same path. The default ends with a separator, as archiveData
     * expects before it appends "tableBackup".
     */
    public static String getArchiveDirectory() {
        String paramName = "ARCHIVE_DIRECTORY";
        String archiveDirectory = CommonUtil.getSymParameter(paramName);
        if (archiveDirectory == null) {
            // An unset server.dir property is concatenated as the text null, which gives a
            // relative default path that is then stored.
            String dirName = System.getProperty("server.dir");
            archiveDirectory = dirName + File.separator + "archive" + File.separator;
            CommonUtil.updateSymParameter(paramName, archiveDirectory);
        }
        return archiveDirectory;
    }

    private static ArrayList getCategoryTableNames() throws Exception {
        ArrayList tableNameList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
        sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"));
        DataObject dataObject = CommonUtil.getPersistence().get(sq);
        Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            tableNameList.add((String) row.get("TABLE_NAME"));
        }
        return tableNameList;
    }

    /**
     * Lists the distinct SUB_CATEGORY_ID values of the settings rows for a tab and lets exceptions
     * reach the caller. On tab audit it drops categories of CATEGORY_TYPE 3, on tab monitoring
     * those of type 1, and on any other tab none. Example: for types 1, 2 and 3 on tab monitoring,
     * the ids of the type 2 and type 3 categories are returned.
     */
    private static ArrayList getCategoryIds(String selectedTab) throws Exception {
        ArrayList retVal = new ArrayList();
        DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig", (Criteria) null);
        DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
        Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long catId = (Long) row.get("SUB_CATEGORY_ID");
            Boolean isaudit = (((Integer) audCat.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, 0)).get("CATEGORY_TYPE")).intValue() == 3) && selectedTab.equalsIgnoreCase("audit");
            Boolean isMonitoring = (((Integer) audCat.getRow("AUDCategories", new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, 0)).get("CATEGORY_TYPE")).intValue() == 1) && selectedTab.equalsIgnoreCase("monitoring");
            // The contains check keeps each id once when several settings rows share a
            // sub-category.
            if (!isaudit && !isMonitoring && !retVal.contains(row.get("SUB_CATEGORY_ID"))) {
                retVal.add(row.get("SUB_CATEGORY_ID"));
            }
        }
        return retVal;
    }

    /**
     * Only categories present in checkBoxValue are updated, and the others keep their stored
     * values. The archive directory is written last, so any exception, such as a non-numeric
     * period, skips it along with the remaining categories, and reaches the caller.
     */
    public static void updateArchiveDataConfig(String selectedTab, JSONObject json) throws Exception {
        try {
            JSONObject checkBoxValue = (JSONObject) json.get("checkBoxValue");
            JSONObject textBoxValue = (JSONObject) json.get("textBoxValue");
            ArrayList categoryIdList = getCategoryIds(selectedTab);
            for (int i = 0; i < categoryIdList.size(); i++) {
                Long categoryId = (Long) categoryIdList.get(i);
                if (checkBoxValue.has(categoryId.toString())) {
                    // Boolean.valueOf gives true only for the text true in any case, so any other
                    // checkbox text turns backup off.
                    Boolean isBackup = Boolean.valueOf((String) checkBoxValue.get(categoryId.toString()));
                    Long timePeriod = -1L;
                    // org.json get throws when the key is absent, so textBoxValue needs an entry
                    // for every checked category or the update stops here.
                    String timePeriodStr = (String) textBoxValue.get(categoryId.toString());
                    // The period stays -1 unless backup is on and text was given; a parsed value
                    // of zero or less also becomes -1. Example: true with 30 stores 30, true with
                    // 0 stores -1, and false with 30 stores -1.
                    if (timePeriodStr != null && !timePeriodStr.isEmpty() && isBackup) {
                        timePeriod = Long.parseLong(timePeriodStr);
                        timePeriod = timePeriod <= 0L ? -1L : timePeriod;
                    }
                    Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), categoryId, 0);
                    UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupDataConfig");
                    updateQuery.setUpdateColumn("TIME_PERIOD", timePeriod);
                    updateQuery.setUpdateColumn("IS_BACKUP", isBackup);
                    updateQuery.setCriteria(c);
                    CommonUtil.getPersistence().update(updateQuery);
                }
            }
            // The directory is stored from archiveDir as given; archiveData adds a trailing
            // separator when it is missing.
            CommonUtil.updateSymParameter("ARCHIVE_DIRECTORY", json.getString("archiveDir"));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns 0 when nothing was archived, because no table is flagged for backup or no archived
     * tables matched. Returns 1 when at least one group was archived, and 2 when any table lookup
     * failed or an exception was thrown, even if earlier groups were already written.
     */
    public static int archiveData() {
        int archiveResult = 0;
        try {
            ArrayList backUpTablesAndTimePeriod = getBackUpTableAndTimePeriod();
            if (backUpTablesAndTimePeriod.size() > 0) {
                ArrayList failedTables = new ArrayList();
                HashMap archiveTableMap = getArchiveTables(backUpTablesAndTimePeriod, failedTables);
                Set keySet = archiveTableMap.keySet();
                Iterator keyItr = keySet.iterator();
                while (keyItr.hasNext()) {
                    // Set inside the loop, so the result stays 0 when the map has no keys.
                    archiveResult = 1;
                    String keyName = (String) keyItr.next();
                    ArrayList archiveTableNameList = (ArrayList) archiveTableMap.get(keyName);
                    ArrayList fileNameList = new ArrayList();
                    for (int i = 0; i < archiveTableNameList.size(); i++) {
                        String archiveTableName = (String) archiveTableNameList.get(i);
                        // Each archived table is passed to Backup.backupTable, and its name plus
                        // .csv is collected for the zip step that follows.
                        Backup.backupTable(archiveTableName);
                        fileNameList.add(archiveTableName + ".csv");
                        logger.log(Level.INFO, "BACKUP TABLE : " + archiveTableName);
                    }
                    // The parameter is read directly rather than through getArchiveDirectory, so
                    // no default is created here; a missing trailing separator is added.
                    String baseDataBacUpDir = CommonUtil.getSymParameter("ARCHIVE_DIRECTORY");
                    if (baseDataBacUpDir != null && !baseDataBacUpDir.endsWith(File.separator)) {
                        baseDataBacUpDir = baseDataBacUpDir + File.separator;
                    }
                    // Example: with separator / an ARCHIVE_DIRECTORY of /data/archive becomes
                    // /data/archive/tableBackup/. When the parameter is absent, the concatenation
                    // yields a path beginning with the text null.
                    baseDataBacUpDir = baseDataBacUpDir + "tableBackup" + File.separator;
                    // The zip name joins the actual table name and the current time in
                    // milliseconds, so repeated runs for the same table get different names unless
                    // they fall in the same millisecond.
                    String zipfolderName = keyName + "_" + System.currentTimeMillis();
                    Backup.createZipFile(baseDataBacUpDir, zipfolderName, fileNameList);
                    Backup.backupArchiveTableDetails(keyName, baseDataBacUpDir, zipfolderName, archiveTableNameList);
                }
                // A failed lookup only leaves its table out of the map, so the other tables are
                // still archived before the result becomes 2.
                if (!failedTables.isEmpty()) {
                    archiveResult = 2;
                }
            }
        } catch (Exception e) {
            archiveResult = 2;
            e.printStackTrace();
        }
        return archiveResult;
    }

    /**
     * Collects TABLE_NAME and TIME_PERIOD for each settings row with IS_BACKUP true. An exception
     * is printed and the list gathered so far is returned, so archiveData reports 0 rather than 2
     * if nothing was read.
     */
    private static ArrayList getBackUpTableAndTimePeriod() {
        ArrayList tableNameList = new ArrayList();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
            Criteria crit = new Criteria(Column.getColumn("AUDBackupDataConfig", "IS_BACKUP"), true, 0);
            selectQuery.setCriteria(crit);
            String columnList[] = {"TABLE_NAME", "TIME_PERIOD"};
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupDataConfig", columnList));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
            while (iterator.hasNext()) {
                HashMap tableNameAndTimePeriodMap = new HashMap();
                Row row = iterator.next();
                tableNameAndTimePeriodMap.put("TABLE_NAME", row.get("TABLE_NAME"));
                tableNameAndTimePeriodMap.put("TIME_PERIOD", row.get("TIME_PERIOD"));
                tableNameList.add(tableNameAndTimePeriodMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableNameList;
    }

    /**
     * Maps each actual table name to its archived table names whose data ended before the
     * retention cutoff. Tables with no matches get no key; a table whose lookup fails is added
     * to failedTables and the loop goes on with the next one.
     */
    private static HashMap getArchiveTables(ArrayList backUpTablesAndTimePeriod, ArrayList failedTables) {
        HashMap archiveTableMap = new HashMap();
        for (int i = 0; i < backUpTablesAndTimePeriod.size(); i++) {
            HashMap tableAndPeriodMap = (HashMap) backUpTablesAndTimePeriod.get(i);
            String tableName = (String) tableAndPeriodMap.get("TABLE_NAME");
            try {
                // TIME_PERIOD is a count of days turned into milliseconds, and the product is
                // computed in long because timePeriod is long. Example: 30 days gives
                // 2,592,000,000 ms and a cutoff that far before now, while a stored -1 gives a
                // cutoff one day after now. A null period throws here and marks the table failed.
                long timePeriod = Long.valueOf(tableAndPeriodMap.get("TIME_PERIOD").toString());
                Long timePeriodValue = timePeriod * (24 * 60 * 60 * 1000);
                Long from = System.currentTimeMillis() - timePeriodValue;
                Table baseTable = Table.getTable("ArchiveTableDetails");
                Table joinTable = Table.getTable("ArchiveTableDataDetails");
                SelectQuery selectQuery = new SelectQueryImpl(baseTable);
                Join join = new Join(baseTable, joinTable, new String[]{"ARCHIVE_TABLE_ID"}
                        , new String[]{"ARCHIVE_TABLE_ID"}, 2);
                selectQuery.addJoin(join);
                Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails", "ACTUAL_TABLENAME")
                        , tableName, 10);
                // The three criteria are joined with and, so a row must match the table name and
                // both END_TIME tests.
                crit = crit.and(new Criteria(Column.getColumn("ArchiveTableDataDetails", "END_TIME")
                        , from, 7));
                crit = crit.and(new Criteria(Column.getColumn("ArchiveTableDataDetails", "END_TIME")
                        , 0, 5));
                selectQuery.setCriteria(crit);
                selectQuery.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ARCHIVE_TABLE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"));
                String joinTableColList[] = {"TABLE_DATA_ID", "START_TIME", "END_TIME"};
                selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ArchiveTableDataDetails"
                        , joinTableColList));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                ArrayList archiveTableList = new ArrayList();
                // Names come only from the ArchiveTableDetails rows; the joined data-detail
                // columns are selected but not read here.
                Iterator<Row> iterator = dataObject.getRows("ArchiveTableDetails");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    archiveTableList.add(row.get("ARCHIVED_TABLENAME"));
                }
                if (archiveTableList.size() > 0) {
                    archiveTableMap.put(tableName, archiveTableList);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedTables.add(tableName);
            }
        }
        return archiveTableMap;
    }

    /**
     * Builds the category choices for one CATEGORY_TYPE through the cached persistence. The first
     * entry is a pseudo-entry with id 0 and the localized all label, followed by each matching
     * sub-category with its name localized from the bundle. If anything in the try throws, the
     * entries added so far are returned: none if the query failed, and at least the all entry if
     * it succeeded.
     */
    public static ArrayList getCategoriesList(Long catType) {
        ArrayList categoryList = new ArrayList();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
            sq.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"));
            sq.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"));
            sq.addSelectColumn(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"));
            sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_TYPE"));
            Join join = new Join("ReportsSubCategory", "AUDCategories", new String[]{"SUB_CATEGORY_ID"}
                    , new String[]{"SUB_CATEGORY_ID"}, 2);
            sq.addJoin(join);
            sq.setCriteria(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), catType, 0));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            HashMap categoryMap = new HashMap();
            categoryMap.put("CATEGORY_ID", 0L);
            categoryMap.put("CATEGORY_NAME", rb.getString("erp.report.common.text_all"));
            categoryList.add(categoryMap);
            Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory");
            while (iterator.hasNext()) {
                HashMap categoriesMap = new HashMap();
                Row row = iterator.next();
                categoriesMap.put("CATEGORY_ID", row.get("SUB_CATEGORY_ID"));
                categoriesMap.put("CATEGORY_NAME", rb.getString((String) row.get("SUB_CATEGORY_NAME")));
                categoryList.add(categoriesMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categoryList;
    }

    /**
     * Turns the Calendar row's TIME_OF_DAY into hours and minutes according to UNIT_OF_TIME.
     * Seconds are split, so 5400 becomes 1 h 30 min; Hours are taken as hours with 0 minutes; any
     * other unit is read as minutes, so 90 becomes 1 h 30 min. The map is empty when there is no
     * Calendar row or anything throws, such as on a null unit.
     */
    public static Hashtable<String, Object> getArchiveScheduleTime(Object scheduleId) {
        Hashtable<String, Object> stMap = new Hashtable<String, Object>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject data = persistence.getForPersonality("ScheduleReports_pers",
                    new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0, false));
            Row calendarRow = data.getRow("Calendar");
            if (calendarRow != null) {
                Long scheduleTime = (Long) calendarRow.get("TIME_OF_DAY");
                String unitOfTime = (String) calendarRow.get("UNIT_OF_TIME");
                Long hours = 0L;
                Long minutes = 0L;
                if (unitOfTime.equalsIgnoreCase("seconds")) {
                    hours = scheduleTime / 3600;
                    minutes = (scheduleTime % 3600) / 60;
                } else if (unitOfTime.equalsIgnoreCase("Hours")) {
                    hours = scheduleTime;
                } else {
                    hours = scheduleTime / 60;
                    minutes = scheduleTime % 60;
                }

                // Single-digit values get a leading zero, so 1 and 5 print as 01:05 while 12 and
                // 30 stay 12:30.
                StringBuilder timeStr = new StringBuilder(hours.toString().length() <= 1 ? "0" + hours.toString() : hours.toString());
                timeStr.append(":");
                timeStr.append(minutes.toString().length() <= 1 ? "0" + minutes.toString() : minutes.toString());
                stMap.put("SCHEDULE_INTERVAL_TEXT", timeStr.toString());
                stMap.put("SCHEDULE_INTERVAL_HOURS", hours);
                stMap.put("SCHEDULE_INTERVAL_MINUTES", minutes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stMap;
    }

    /**
     * Resets the schedule's Calendar row to a daily run stored in seconds, then recomputes
     * SCHEDULE_TIME in Task_Input from the updated calendar. Only DataAccessException is caught,
     * so non-numeric hours or minutes throw NumberFormatException to the caller.
     */
    public static void setArchiveScheduleTime(Object scheduleId, Hashtable executionTimeInput) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            DataObject data = persistence.getForPersonality("ScheduleReports_pers",
                    new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0, false));
            Row calendarRow = data.getRow("Calendar");
            calendarRow.set("SCHEDULE_ID", scheduleId);
            calendarRow.set("UNIT_OF_TIME", "seconds");
            calendarRow.set("DATE_OF_MONTH", -1);
            calendarRow.set("MONTH_OF_YEAR", -1);
            calendarRow.set("YEAR_OF_DECADE", -1);
            calendarRow.set("REPEAT_FREQUENCY", "Daily");
            calendarRow.set("DAY_OF_WEEK", -1);
            calendarRow.set("SKIP_FREQUENCY", 0);

            String scheduleHours = (String) executionTimeInput.get("hours");
            String scheduleMinutes = (String) executionTimeInput.get("minutes");
            // Example: hours 2 and minutes 15 give 2*3600 + 15*60 = 8100 seconds.
            Long scheduleTime = new Long(((new Integer(scheduleHours)).intValue() * 60 * 60) + ((new Integer(scheduleMinutes)).intValue() * 60));

            calendarRow.set("TIME_OF_DAY", scheduleTime);
            data.updateRow(calendarRow);
            // The calendar is saved before the Task_Input step, so a failure there still leaves
            // the new time of day stored.
            persistence.update(data);
            DataObject taskInputDO = persistence.get("Task_Input", new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, 0));
            Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(data, new Long(-1), true).longValue()));
            taskInputDO.updateRow(taskInputRow);
            persistence.update(taskInputDO);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
}
