/*
 * Lists and restores audit archive files recorded in AUDBackupedFileDetails. Category ids are
 * first turned into table names through AUDBackupDataConfig, and each file row is returned as a
 * map with a display status and a check that the file still exists on disk. A restore runs
 * createTableAndLoadData, then loadData, which unzips the archive, loads each table's CSV and
 * adjusts the columns of certain traffic tables before and after each load. Other methods record
 * the result in the status, IS_LOADED and RESTORE_COUNT columns. No state is shared in memory:
 * everything lives in those tables and in the archive directory, and many methods log exceptions
 * and return false, 0 or an empty collection.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.csvreader.CsvReader;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Holds only static helpers, so callers never create an instance and no call order is kept between
 * methods beyond the restore sequence.
 */
public class RestoreUtil {

    /**
     * Most methods log through this logger; others call Logger.getLogger("ERPLogger") directly,
     * which java.util.logging resolves to the same named logger.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Sets the size of the byte array for each read from a zip entry and the buffer size of the
     * output stream it writes to.
     */
    static final int BUFFER = 2048;

    /**
     * Builds one page of archive file rows for a category, or for every category when categoryId
     * is 0, optionally filtered by a file-name substring. Each row is returned as a map holding a
     * localized STATUS string. Exceptions are printed and whatever rows were built so far are
     * returned, so a failure part-way through gives a short list rather than an error.
     */
    public static ArrayList getArchievedFileList(Long categoryId,String searchText, int start, int rangeValue) throws Exception{
        ArrayList backupList = new ArrayList();
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // Only these columns are fetched; any column read below must appear in this list.
            String[] columnList = {"ARCHIVE_FILE_ID","TABLE_NAME","START_TIME","END_TIME","FILE_NAME","FILE_DIRECTORY","IS_LOADED","STATUS"};
            Criteria crit = null;
            // Both maps are looked up by the row's TABLE_NAME to get display names for the
            // category and the parent category.
            HashMap categoryMap = Restore.getInstance().getCateogryMap();
            HashMap parentCategoryMap=Restore.getInstance().getParentCateogryMap();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails",columnList));
            // A specific category narrows the rows to the tables configured for it in
            // AUDBackupDataConfig, matched as either sub-category or report category.
            if( categoryId != 0)
            {
                String[] tableNames = getTableNames(categoryId);
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
                selectQuery.setCriteria(crit);
            }
            else
            {
                // With id 0, the table names of every category id that ArchiveUtil supplies are
                // gathered in a single lookup.
                ArrayList categoryIdList = ArchiveUtil.getCategoryIds();
                String[] tableNames = getTableNames(categoryIdList);
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
                selectQuery.setCriteria(crit);
            }
            // An empty searchText means no file-name filter, and the asterisks make the match a
            // substring match, so searching for "2021" matches any FILE_NAME containing it.
            if(!searchText.equals(""))
            {
                if(crit == null)
                {
                    crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), "*"+searchText+"*",QueryConstants.LIKE);
                }
                else
                {

                    crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), "*"+searchText+"*",QueryConstants.LIKE) );
                }
            }
            // Sets the criteria again because the LIKE filter may have been ANDed on after the
            // earlier setCriteria call.
            selectQuery.setCriteria(crit);
            selectQuery.addSortColumn(new SortColumn("AUDBackupedFileDetails","ARCHIVE_FILE_ID",true));
            // Requests rangeValue rows starting at position start+1; for example start 20 and
            // rangeValue 10 ask for rows 21 to 30 in ARCHIVE_FILE_ID order.
            Range range = new Range(start+1,rangeValue);
            selectQuery.setRange(range);
            DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
            boolean isPresent =false;
            Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
            while (backUpIterator.hasNext()) {

                HashMap backupMap = new HashMap();
                Row row = backUpIterator.next();
                Boolean isLoaded = (Boolean)row.get("IS_LOADED");
                String status = (String)row.get("STATUS");

                // When STATUS is null, a resource key is chosen from IS_LOADED: a loaded file
                // becomes the restored text and an unloaded one becomes the archived text.
                if(status==null && isLoaded)
                {
                    status = "erp.audit.archive.restore_restored_text";
                }

                else if(status==null && !(isLoaded))
                {
                    status = "erp.audit.archive.restore_archived_text";
                }
                // A file missing from its directory overrides every other status, including a
                // non-null status stored in the row.
                isPresent = isFilePresent((String)row.get("FILE_DIRECTORY"),(String)row.get("FILE_NAME"));


                if(!isPresent ){
                    status="File not Found";
                }

                backupMap.put("IS_LOADED",isLoaded);

                backupMap.put("CATEGORY_NAME", categoryMap.get(row.get("TABLE_NAME")));
                backupMap.put("PARENT_CATEGORY_NAME",parentCategoryMap.get(row.get("TABLE_NAME")));
                // START_TIME and END_TIME are epoch-millisecond longs here and are wrapped as Date
                // objects, unlike getArchievedFileDetails, which returns the raw longs.
                backupMap.put("FROM", new Date((Long) row.get("START_TIME")));
                backupMap.put("TO", new Date((Long) row.get("END_TIME")));
                backupMap.put("FILE_NAME", row.get("FILE_NAME"));
                backupMap.put("DIRECTORY",row.get("FILE_DIRECTORY"));

                // Stored values "Archived" and "Restored", in any case, are mapped to their bundle
                // keys. Any other value is used as the key as it is, because rb.getString below
                // always treats status as a key.
                if(status!=null && status.equalsIgnoreCase("Archived") ){
                    status = "erp.audit.archive.restore_archived_text";
                }
                else if(status!=null  && status.equalsIgnoreCase("Restored") ){
                    status = "erp.audit.archive.restore_restored_text";
                }
                backupMap.put("STATUS",rb.getString(status));
                backupList.add(backupMap);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return backupList;
    }

    /**
     * Uses the same table-name and file-name criteria as getArchievedFileList, so the total agrees
     * with the pages that method returns. Unlike the list method, it lets exceptions propagate to
     * the caller.
     */
    public static int getArchievedFileListCount(Long categoryId,String searchText) throws Exception{
        Criteria crit = null;
        if( categoryId != 0)
        {
            String[] tableNames = getTableNames(categoryId);
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
        }
        else
        {
            ArrayList categoryIdList = ArchiveUtil.getCategoryIds();
            String[] tableNames = getTableNames(categoryIdList);
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
        }
        if(!searchText.equals(""))
        {
            if(crit == null)
            {
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), "*"+searchText+"*",QueryConstants.LIKE);
            }
            else
            {

                crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), "*"+searchText+"*",QueryConstants.LIKE) );
            }
        }
        int size = CommonUtil.getCount("AUDBackupedFileDetails", crit);
        return size;

    }

    /**
     * Returns the TABLE_NAME of every AUDBackupDataConfig row whose sub-category or report
     * category equals categoryId. The array is empty when nothing matches, and a table configured
     * in several matching rows appears once per row.
     */
    public static String[] getTableNames(Long categoryId) throws Exception{
        ArrayList<String> tableNames = new ArrayList<String>();
        Criteria crit = new Criteria(Column.getColumn("AUDBackupDataConfig","SUB_CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
        // The OR lets one id match both levels, so a report category id returns the tables of
        // every row carrying it as REPORT_CATEGORY_ID.
        crit = crit.or(new Criteria(Column.getColumn("AUDBackupDataConfig","REPORT_CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
        DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig",crit);
        Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
        while(iterator.hasNext()){
            Row row = iterator.next();
            tableNames.add((String)row.get("TABLE_NAME"));
        }
        // The array is passed straight into IN criteria by the callers.
        return tableNames.toArray(new String[tableNames.size()]);
    }

    /**
     * Works like the single-id overload but matches any of the ids in the list. The list elements
     * are passed as-is, so they must have the type the id columns expect.
     */
    public static String[] getTableNames(ArrayList categoryId) throws Exception{
        ArrayList<String> tableNames = new ArrayList<String>();
        Criteria crit = new Criteria(Column.getColumn("AUDBackupDataConfig","SUB_CATEGORY_ID"),categoryId.toArray(),QueryConstants.IN);
        crit = crit.or(new Criteria(Column.getColumn("AUDBackupDataConfig","REPORT_CATEGORY_ID"),categoryId.toArray(),QueryConstants.IN));
        DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig",crit);
        Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
        while(iterator.hasNext()){
            Row row = iterator.next();
            tableNames.add((String)row.get("TABLE_NAME"));
        }
        return tableNames.toArray(new String[tableNames.size()]);
    }
    /**
     * Checks whether fileName exists in makDirectory by listing the directory and comparing names
     * case-insensitively, so "Backup.zip" matches "backup.zip". File.listFiles returns null when
     * the path is not a readable directory; the resulting exception is caught, and the method then
     * reports false.
     */
    public static boolean isFilePresent(String makDirectory,String fileName){
        boolean isPresent=false;
        String repfileName = null;
        File cpFile=new File(makDirectory);
        try{
            File[] fList = cpFile.listFiles();
            for(int i=0; i<fList.length; i++){
                repfileName = fList[i].getName();

                // Returns as soon as a match is found; a directory without a match falls through
                // to the false initial value.
                if(repfileName.equalsIgnoreCase(fileName)){
                    return true;
                }
            }
        }catch(Exception e){
            return false;
        }

        return isPresent;
    }

    /**
     * Writes message into the STATUS column of every AUDBackupedFileDetails row with this
     * FILE_NAME. A null message or the loaded-text key also increments RESTORE_COUNT, which
     * happens in its own update before the STATUS update runs.
     */
    public static void updateFileDetailsStatus(String message,String fileName) throws Exception{
        Logger.getLogger("ERPLogger").log(Level.INFO,"Start: update Message for FileDetails : "+message);
        // The original argument is kept because message is replaced below. The column is written
        // with tempMessage, so a null argument stores null in STATUS rather than the bundle text.
        String tempMessage = message;
        if(message==null){
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            message = rb.getString("erp.audit.archive.restore_loaded_text");
        }
        Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), fileName, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
        updateQuery.setUpdateColumn("STATUS" , tempMessage);

        // The null check runs first: for a null argument, message holds the translated bundle text
        // rather than the key, so only a caller passing the key itself reaches the second test.
        if(tempMessage==null || message.equalsIgnoreCase("erp.audit.archive.restore_loaded_text")){
            updateRestoreCount(fileName);
        }
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        Logger.getLogger("ERPLogger").log(Level.INFO,"End: update Message for FileDetails");
    }

    /**
     * Reads RESTORE_COUNT from the first row with this FILE_NAME and writes that value plus one to
     * every row with that name. Exceptions are printed and swallowed, so the caller's status
     * update still goes ahead.
     */
    public static void updateRestoreCount(String fileName){
        try {
            Logger.getLogger("ERPLogger").log(Level.INFO,"Start: updateRestoreCount: ");
            Long restore_count = 0L;
            Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), fileName, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedFileDetails", c);
            // When no row matches, the count stays 0 and the update that follows writes 1 to no
            // rows, so no effect remains.
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("AUDBackupedFileDetails");
                restore_count = (Long) r.get("RESTORE_COUNT");
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
            updateQuery.setUpdateColumn("RESTORE_COUNT" , ((restore_count+1)));
            updateQuery.setCriteria(c);
            CommonUtil.getPersistence().update(updateQuery);
            Logger.getLogger("ERPLogger").log(Level.INFO,"End: updateRestoreCount: ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks every row with this FILE_NAME as loaded or unloaded and records dumpTime in DUMP_TIME,
     * with both columns set in a single update.
     */
    public static void updateFileDetailsStatus(Boolean isLoaded,String fileName,Long dumpTime) throws Exception{
        Logger.getLogger("ERPLogger").log(Level.INFO,"Start: updating table Load Status");
        Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"), fileName, QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
        updateQuery.setUpdateColumn("IS_LOADED" , isLoaded);
        updateQuery.setUpdateColumn("DUMP_TIME" , dumpTime);
        updateQuery.setCriteria(c);
        CommonUtil.getPersistence().update(updateQuery);
        Logger.getLogger("ERPLogger").log(Level.INFO,"End: updating table Load Status");
    }

    /**
     * Finds the archive file that holds archiveTableName through AUDBackupedTableDetails, then
     * returns that file's IS_LOADED flag. It returns false when either lookup finds nothing or
     * throws.
     */
    public static boolean getTableLoadStatus(String archiveTableName) throws Exception
    {
        logger.log(Level.INFO, "ResoreUtil::getTableLoadStatus() for : " + archiveTableName);
        boolean isLoaded = false;
        Long archiveFileId = 0L;
        try
        {
            // The LIKE has no asterisks added, so it matches only names equal to the argument,
            // unless the caller passes wildcards itself. Only the first matching row's file id is
            // used.
            Criteria c = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVED_TABLENAME"), archiveTableName, QueryConstants.LIKE);
            DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedTableDetails", c);
            if (!dataObj.isEmpty())
            {
                Row r = dataObj.getFirstRow("AUDBackupedTableDetails");
                archiveFileId = (Long) r.get("ARCHIVE_FILE_ID");
            }
            // If no table row matched, the id stays 0 and this lookup is made with ARCHIVE_FILE_ID
            // 0.
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "ARCHIVE_FILE_ID"), archiveFileId, QueryConstants.EQUAL);
            DataObject dataObj2 = CommonUtil.getPersistence().get("AUDBackupedFileDetails", crit);
            if (!dataObj2.isEmpty())
            {
                Row r = dataObj2.getFirstRow("AUDBackupedFileDetails");
                isLoaded = (Boolean) r.get("IS_LOADED");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "ResoreUtil::getTableLoadStatus() for " + archiveTableName + " is " + isLoaded);
        return isLoaded;
      }
    
    /**
     * Returns IS_LOADED for the archive file with this id, or false when no row exists or the
     * lookup throws.
     */
    public static boolean getFileLoadStatus(Long archiveFileId) throws Exception
    {
        logger.log(Level.INFO, "ResoreUtil::getFileLoadStatus() for : " + archiveFileId);
        boolean isLoaded = false;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "ARCHIVE_FILE_ID"), archiveFileId, QueryConstants.EQUAL);
            DataObject dataObj2 = CommonUtil.getPersistence().get("AUDBackupedFileDetails", crit);
            if (!dataObj2.isEmpty())
            {
                Row r = dataObj2.getFirstRow("AUDBackupedFileDetails");
                isLoaded = (Boolean) r.get("IS_LOADED");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "ResoreUtil::getFileLoadStatus() for " + archiveFileId + " is " + isLoaded);
        return isLoaded;
      }


  /**
   * Reports whether any archive file of tableName covers date. The first covering row ends the
   * scan, and errors give false.
   */
  public static boolean isInArchivedDataRange(String tableName, Long date)
    throws Exception
  {
    logger.log(Level.INFO, "ResoreUtil::isInArchivedDataRange() of table : " + tableName);
    boolean isInRange = false;
    try
    {
      Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedFileDetails", c);
      if (!dataObj.isEmpty()) {
        Iterator ite = dataObj.getRows("AUDBackupedFileDetails");
        while (ite.hasNext()) {
          Row r = (Row)ite.next();
          Long startTime = (Long)r.get("START_TIME");
          Long endTime = (Long)r.get("END_TIME");
          // Both bounds are inclusive: with START_TIME 1000 and END_TIME 2000, the dates 1000 and
          // 2000 are in range and 2001 is not.
          if ((date <= endTime.longValue()) && (date >= startTime.longValue())) {
            isInRange = true;
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    logger.log(Level.INFO, "ResoreUtil::isInArchivedDataRange() of " + tableName + " is " + isInRange);
    return isInRange;
  }

  /**
   * Finds an archive file id in one of two ways, depending on whether date is given. It returns 0
   * when nothing matches or a query fails.
   */
  public static Long getArchiveFileId(String baseTableName, String archiveTableName, Long date)
    throws Exception
  {
    Long archiveFileId = Long.valueOf(0L);
    try
    {
      // Without a date, the id comes from the first AUDBackupedTableDetails row whose archived
      // table name equals archiveTableName, and baseTableName is not used.
      if (date == null) {
        logger.log(Level.INFO, "ResoreUtil::getArchiveFileId() of table : " + archiveTableName);
        Criteria c = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVED_TABLENAME"), archiveTableName, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedTableDetails", c);
        if (!dataObj.isEmpty()) {
          Row r = dataObj.getFirstRow("AUDBackupedTableDetails");
          archiveFileId = (Long)r.get("ARCHIVE_FILE_ID");
          logger.log(Level.INFO, "ResoreUtil::getArchiveFileId() of " + archiveTableName + " is " + archiveFileId);
          return archiveFileId;
        }
      } else {
        // With a date, any TABLE_NAME containing baseTableName is a candidate, so a name that is
        // part of a longer table name also matches those longer tables. archiveTableName is not
        // used in this branch.
        Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), "*" + baseTableName + "*", QueryConstants.LIKE);
        DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedFileDetails", c);
        if (!dataObj.isEmpty()) {
          logger.log(Level.INFO, "ResoreUtil::getArchiveFileId() of table : " + baseTableName);
          Iterator ite = dataObj.getRows("AUDBackupedFileDetails");
          while (ite.hasNext()) {
            Row r = (Row)ite.next();
            Long startTime = (Long)r.get("START_TIME");
            Long endTime = (Long)r.get("END_TIME");
            // Uses the same inclusive range test as isInArchivedDataRange and returns the first
            // covering file in row order.
            if ((date <= endTime.longValue()) && (date >= startTime.longValue())) {
              archiveFileId = (Long)r.get("ARCHIVE_FILE_ID");
              logger.log(Level.INFO, "ResoreUtil::getArchiveFileId() of " + baseTableName + " is " + archiveFileId);
              return archiveFileId;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    logger.log(Level.INFO, "ResoreUtil::getArchiveFileId() - archiveFileId : " + archiveFileId);
    return archiveFileId;
  }

    /**
     * Returns true when ArchivedTrafLogTables holds at least one row; the null criteria fetches
     * the whole table.
     */
    public static boolean checkArchivedTrafLogTables() throws Exception
    {
        logger.log(Level.INFO, "ResoreUtil::checkArchivedTrafLogTables() Starts ");
        boolean isDataPresent = false;
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get("ArchivedTrafLogTables", (Criteria) null);
            if (!dataObj.isEmpty())
            {
                isDataPresent = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "ResoreUtil::checkArchivedTrafLogTables() isDataPresent - " + isDataPresent);
        return isDataPresent;
    }

    /**
     * Deletes the ArchivedTrafLogTables rows whose ARCHIVE_TABLENAME equals the argument, rather
     * than modifying them. Failures are printed and ignored.
     */
    public static void updateArchivedTrafLogTables(String archiveTableName) throws Exception
    {
        logger.log(Level.INFO, "ResoreUtil::updateArchivedTrafLogTables() Starts ");
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ArchivedTrafLogTables", "ARCHIVE_TABLENAME"), archiveTableName, QueryConstants.EQUAL);
            CommonUtil.getPersistenceLite().delete(crit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "ResoreUtil::updateArchivedTrafLogTables() Ends");
    }

    /**
     * Lists the archived table names recorded for one archive file. Each entry is converted with
     * toString, so the list holds Strings, and it is empty on no match or error.
     */
    public static ArrayList getArchivedTableList(Long archiveFileId){
        ArrayList archivedTableList = new ArrayList();
        try{
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedTableDetails","ARCHIVE_FILE_ID"),archiveFileId,QueryConstants.EQUAL);
            DataObject archiveDo = CommonUtil.getPersistence().get("AUDBackupedTableDetails",crit);
            if(!archiveDo.isEmpty()) {
                Iterator ite = archiveDo.getRows("AUDBackupedTableDetails");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    archivedTableList.add(r.get("ARCHIVED_TABLENAME").toString());
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
        return archivedTableList;
    }

    /**
     * Returns a map for each ArchivedTrafLogTables row of tableName, holding its archive table
     * name, status and file id. Because toString is called on the name and the status, a null in
     * either column throws, and the catch then returns only the maps built before that row.
     */
    public static ArrayList getArchivedTableMap(String tableName){
        ArrayList archivedTableList = new ArrayList();
        try{
            Criteria crit = new Criteria(Column.getColumn("ArchivedTrafLogTables","TABLE_NAME"),tableName,QueryConstants.EQUAL);
            DataObject archiveDo = CommonUtil.getPersistence().get("ArchivedTrafLogTables",crit);
            if(!archiveDo.isEmpty()) {
                Iterator ite = archiveDo.getRows("ArchivedTrafLogTables");
                while (ite.hasNext()) {
                    HashMap archiveMap = new HashMap();
                    Row r = (Row) ite.next();
                    archiveMap.put("ARCHIVE_TABLENAME" , r.get("ARCHIVE_TABLENAME").toString());
                    archiveMap.put("TABLE_STATUS" , r.get("TABLE_STATUS").toString());
                    archiveMap.put("ARCHIVE_FILE_ID" , (Long)r.get("ARCHIVE_FILE_ID"));
                    archivedTableList.add(archiveMap);
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
        return archivedTableList;
    }

    /**
     * Loads the detail columns of the file row with this FILE_NAME into a single map; the map is
     * empty when there is no match. Unlike most lookups here, exceptions are rethrown after
     * printing.
     */
    public static HashMap getFileDetails(String fileName)  throws Exception {
        HashMap fileDetailMap = new HashMap();
        try{
            String[] columnList ={"ARCHIVE_FILE_ID","TABLE_NAME","FILE_NAME","IS_LOADED","FILE_DIRECTORY"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails",columnList));
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails","FILE_NAME"),fileName,QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
            // When several rows share the file name, each one overwrites the keys, so the last row
            // returned wins.
            while (backUpIterator.hasNext()) {
                Row row = backUpIterator.next();
                fileDetailMap.put("ARCHIVE_FILE_ID",row.get("ARCHIVE_FILE_ID"));
                fileDetailMap.put("TABLE_NAME",row.get("TABLE_NAME"));
                fileDetailMap.put("IS_LOADED",row.get("IS_LOADED"));
                fileDetailMap.put("FILE_NAME",row.get("FILE_NAME"));
                fileDetailMap.put("FILE_DIRECTORY",row.get("FILE_DIRECTORY"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return fileDetailMap;
    }

    /**
     * Returns only FILE_NAME and FILE_DIRECTORY for the given file id. ARCHIVE_FILE_ID is selected
     * but not copied into the map, and errors give an empty map.
     */
    public  static HashMap getArchiveFileDetails(Long archiveFileId) throws Exception
    {
        HashMap fileDetailMap = new HashMap();
        try{
            String[] columnList ={"ARCHIVE_FILE_ID","FILE_NAME","FILE_DIRECTORY"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails",columnList));
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails","ARCHIVE_FILE_ID"),archiveFileId,QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
            while (backUpIterator.hasNext()) {
                Row row = backUpIterator.next();
                fileDetailMap.put("FILE_NAME",row.get("FILE_NAME"));
                fileDetailMap.put("FILE_DIRECTORY",row.get("FILE_DIRECTORY"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fileDetailMap;
    }

    /**
     * Lists the archived table names of one archive file as the raw column values, without a
     * toString conversion; these names also serve as the CSV base names inside the archive.
     */
    public static ArrayList getFileNameList(Long archiveFileId)
    {

        ArrayList fileList = new ArrayList();
        try
        {
            String[] columnList = {"BACKUP_TABLE_ID", "ARCHIVED_TABLENAME"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedTableDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedTableDetails", columnList));
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVE_FILE_ID"), archiveFileId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            DataObject fileDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> backUpIterator = fileDO.getRows("AUDBackupedTableDetails");
            while (backUpIterator.hasNext())
            {
                Row row = backUpIterator.next();
                fileList.add(row.get("ARCHIVED_TABLENAME"));
            }
        }
        catch(Exception e){e.printStackTrace();}
        return fileList;
    }

    /**
     * Restores one archive file. It creates any missing table for each non-"_new" name, clears the
     * DELETED flag in the meta table for it, then unzips the archive and loads every CSV.
     * fileDetailMap needs the TABLE_NAME, FILE_NAME and FILE_DIRECTORY keys that getFileDetails
     * fills, and the result is false if table creation or loading fails.
     */
    public static boolean createTableAndLoadData(HashMap fileDetailMap,ArrayList fileNameList)
    {
        boolean createStatus = true;
        try
        {
            // The base table name decides the table structure; each archive table gets a copy of
            // this structure under its own name.
            String tableName = (String)fileDetailMap.get("TABLE_NAME");
            for(int i=0;i<fileNameList.size();i++)
            {
                String archiveTableName = (String)fileNameList.get(i);
                // Names containing "_new" get no table created here; loadData sends their CSV into
                // the table named by their prefix.
                if(!archiveTableName.contains("_new"))
                {
                    Long reportCatId = ArchiveUtil.checkIfReportTable(tableName);
                    // A non-zero report category id selects the traffic table layout, and 0
                    // selects the report table layout. Either is created only when
                    // checkIfTableExists returns null, so a table that already exists is reused.
                    if(reportCatId!=0 && ArchiveUtil.checkIfTableExists(archiveTableName)==null)
                    {
                        AuditCategoryHandler.getInstance();
                        AuditCategoryHandler.createTrafficOwaTable(tableName, archiveTableName, reportCatId);
                    }
                    else if(reportCatId==0 && ArchiveUtil.checkIfTableExists(archiveTableName)==null)
                    {
                        AuditCategoryHandler.getInstance();
                        AuditCategoryHandler.createReportTable(tableName, archiveTableName);
                    }
                    // Runs for every non-"_new" name, whether or not the table was just created,
                    // so earlier restored tables are also marked not deleted.
                    changeERPMetaTable(archiveTableName,false);
                }
            }
            String folderName = (String)fileDetailMap.get("FILE_NAME");
            String fileDirectory = (String)fileDetailMap.get("FILE_DIRECTORY");
            // Loading starts only after the loop has finished, so every table exists before any
            // CSV is read into it.
            createStatus = loadData(folderName,fileDirectory,fileNameList);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            createStatus = false;
        }
        return createStatus;
    }

    /**
     * Sets the DELETED flag of the ERP_MetaTable row whose LOOKUP_TABLE_NAME is archiveTableName,
     * and persists it. Only the first matching row is changed, no match does nothing, and errors
     * are printed and ignored.
     */
    public static void changeERPMetaTable(String archiveTableName,boolean status)
    {
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable","LOOKUP_TABLE_NAME"),archiveTableName,QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("ERP_MetaTable",crit);
            Row r = dobj.getRow("ERP_MetaTable");
            if(r!=null){
                r.set("DELETED",status);
                dobj.updateRow(r);
                CommonUtil.getPersistence().update(dobj);
            }
        }
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Unzips the archive, then loads each listed table from its CSV file in list order. The first
     * failure stops the loop and returns false, and tables loaded before it keep their data.
     */
    private static boolean loadData(String folderName,String fileDirectory,ArrayList fileNameList)
            throws Exception{
        boolean loadData=true;
        try {
            // The archive is extracted into its own directory, so each CSV is expected at
            // fileDirectory/<archive table name>.csv.
            unZipFile(fileDirectory + File.separator + folderName, fileDirectory);
            for(int i=0;i<fileNameList.size();i++){
                String archiveTableName = (String)fileNameList.get(i);
                // The CSV path is built from the full name before the "_new" rename below, so the
                // file read keeps its "_new" suffix even though the target table does not.
                String csvfileName = fileDirectory + File.separator + archiveTableName+ ".csv";
                /* A "_new" archive file is loaded into the table named by the part before the first underscore */
                if(archiveTableName.contains("_new")){
                    archiveTableName = archiveTableName.substring(0,archiveTableName.indexOf("_"));
                }
                // Doubles every backslash, turning C:\arch\T1.csv into C:\\arch\\T1.csv. The path
                // given to the loader and to the reader is the doubled form.
                csvfileName = csvfileName.replaceAll("\\\\","\\\\\\\\");
                Logger.getLogger("ERPLogger").log(Level.INFO, "Loading Data for table : " + archiveTableName);

                QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // Must run before the load and before the file is deleted: it reads the CSV's
                // first record and may drop columns so that the table matches the file. The count
                // it returns is passed to alterColumns afterwards.
                int columnCount=RestoreUtil.getColumnsCount(archiveTableName,csvfileName);
                String loadDataQuery = qr.loadDataQuery(archiveTableName,null,csvfileName, ",", "\\n", "\"");
                // The generator reports failure through the returned string rather than by
                // throwing, so a result starting with CopyException is turned into an exception
                // that stops the loop.
                if (loadDataQuery != null && loadDataQuery.startsWith("CopyException")){
                    throw new Exception(loadDataQuery);
                }
                File file = new File(csvfileName);
                // The extracted CSV is deleted only after its table has loaded without error; the
                // zip archive itself is kept.
                file.delete();
                RestoreUtil.alterColumns(archiveTableName, columnCount);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            loadData = false;
        }
        return loadData;
    }

    /**
     * Extracts every entry of the zip at folderName into folderDirectory, joining the entry name
     * to that directory. Entries that would resolve outside it are skipped with a warning. Errors
     * are printed rather than thrown, so callers learn of a failed extraction only when a CSV
     * later turns out to be missing.
     */
    public static void unZipFile(String folderName,String folderDirectory){
        BufferedOutputStream bufopStream = null;
        FileInputStream fileipStream = null;
        ZipInputStream zipipStream = null;
        FileOutputStream fileopStream = null;
        try {
            fileipStream = new FileInputStream(folderName);
            zipipStream = new ZipInputStream(new BufferedInputStream(fileipStream));
            File baseDir = new File(folderDirectory + File.separator);
            ZipEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while((entry = zipipStream.getNextEntry())!=null) {
                byte data[] = new byte[BUFFER];

                // write the files to the disk
                String destname = folderDirectory+ File.separator + entry.getName();
                // The check compares canonical paths, so an entry named "../x.csv" resolves
                // outside the base directory and is skipped instead of written.
                if(!isInsideDirectory(baseDir, new File(destname))) {
                    logger.log(Level.WARNING, "Skipping zip entry outside the extraction directory : " + entry.getName());
                    continue;
                }
                fileopStream = new FileOutputStream(destname);
                bufopStream = new BufferedOutputStream(fileopStream, BUFFER);
                int count;
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this copies exactly one entry.
                while ((count = zipipStream.read(data, 0, BUFFER)) != -1) {
                    bufopStream.write(data, 0, count);
                }
                bufopStream.flush();
                // Each entry's stream is closed here; the finally block closes the last one again
                // and also covers a stream left open by an exception.
                bufopStream.close();
            }
            zipipStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try
            {
                if(bufopStream != null)
                {
                    bufopStream.close();
                }
                if(zipipStream != null)
                {
                    zipipStream.close();
                }
                if(fileopStream != null)
                {
                    fileopStream.close();
                }
                if(fileipStream != null)
                {
                    fileipStream.close();
                }
            }
            catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Reports whether target's canonical path lies under baseDir. Canonical paths resolve ".."
     * segments and symbolic links before the prefix test.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops sibling paths from passing: base /data/arch must not accept
        // /data/archive2/f.csv, which shares the text prefix /data/arch.
        if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Returns JSON whose statusMessage is "failed" when any archive file row has STATUS
     * "Processing", and "success" otherwise.
     */
    public static JSONObject checkLoadStatus()throws Exception
    {
        JSONObject json=new JSONObject();
        String statusMessage="success";
        Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "STATUS"), "Processing", QueryConstants.EQUAL);
        int size = CommonUtil.getCount("AUDBackupedFileDetails", c);
        if(size>0){
            statusMessage="failed";
        }
        json.put("statusMessage",statusMessage);
        return json;
    }

    /**
     * Returns one page of file rows for a single table name, or for every table when category is
     * "All". Rows are sorted by TABLE_NAME, and exceptions are rethrown after printing.
     */
    public static ArrayList getArchievedFileDetails(String category,int start, int rangeValue) throws Exception{
        ArrayList backupList = new ArrayList();
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String[] columnList = {"ARCHIVE_FILE_ID","TABLE_NAME","START_TIME","END_TIME","FILE_NAME","FILE_DIRECTORY","IS_LOADED","STATUS"};
            Criteria crit = null;
            HashMap categoryMap = Restore.getInstance().getCateogryMap();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails",columnList));
            // Here category is compared directly with TABLE_NAME, unlike the Long overload, which
            // maps a category id to table names first.
            if(!category.equalsIgnoreCase("All"))
            {
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), category, QueryConstants.EQUAL);
                selectQuery.setCriteria(crit);
            }
            // The sort is by table name, whereas getArchievedFileList sorts by file id, so paging
            // over the same rows can differ between the two.
            selectQuery.addSortColumn(new SortColumn("AUDBackupedFileDetails", "TABLE_NAME", true));
            Range range = new Range(start + 1, rangeValue);
            selectQuery.setRange(range);
            RelationalAPI.getInstance().getSelectSQL(selectQuery);
            DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
            boolean isPresent =false;
            Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
            while (backUpIterator.hasNext()) {

                HashMap backupMap = new HashMap();
                Row row = backUpIterator.next();
                Boolean isLoaded = (Boolean)row.get("IS_LOADED");
                String status = (String)row.get("STATUS");

                // Unlike getArchievedFileList, this stores the translated loaded or unloaded text
                // itself, so STATUS in these maps is never a bundle key.
                if(status==null && isLoaded)
                {
                    status = rb.getString("erp.audit.archive.restore_loaded_text");
                }
                else if(status==null && !(isLoaded)){
                    status = rb.getString("erp.audit.archive.restore_unloaded_text");
                }
                String filePath =row.get("FILE_DIRECTORY")+File.separator+row.get("FILE_NAME");
                // A missing file replaces the status with a literal, untranslated string.
                isPresent = isFilePresent((String)row.get("FILE_DIRECTORY"), (String)row.get("FILE_NAME"));
                if(!isPresent ){
                    status="File not found";
                }
                backupMap.put("IS_LOADED", isLoaded);
                backupMap.put("CATEGORY_NAME", categoryMap.get(row.get("TABLE_NAME")));
                // FROM and TO stay as the stored long values instead of being converted to Date.
                backupMap.put("FROM", row.get("START_TIME"));
                backupMap.put("TO", row.get("END_TIME"));
                backupMap.put("FILE_NAME", row.get("FILE_NAME"));
                backupMap.put("DIRECTORY",row.get("FILE_DIRECTORY"));
                backupMap.put("STATUS", status);
                backupList.add(backupMap);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return backupList;
    }

    /**
     * Like the String overload, but categoryId 0 means every category of the selected tab, and the
     * maps also carry PARENT_CATEGORY_NAME.
     */
    public static ArrayList getArchievedFileDetails(Long categoryId,int start, int rangeValue ,String selectedTab) throws Exception{
        ArrayList backupList = new ArrayList();
        ArrayList subcat = new ArrayList();
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String[] columnList = {"ARCHIVE_FILE_ID","TABLE_NAME","START_TIME","END_TIME","FILE_NAME","FILE_DIRECTORY","IS_LOADED","STATUS"};
            Criteria crit = null;
            HashMap categoryMap = Restore.getInstance().getCateogryMap();
            HashMap parentCategoryMap=Restore.getInstance().getParentCateogryMap();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails",columnList));

            if( categoryId != 0)
            {
                String[] tableNames = getTableNames(categoryId);
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
                selectQuery.setCriteria(crit);
            }
            else
            {
                // "audit", in any case, selects category type 1 and every other tab value selects
                // 3; the SUB_CATEGORY_ID of each category of that type is then turned into table
                // names.
                Long categoryType=selectedTab.equalsIgnoreCase("audit")?1L:3L;
                Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
                DataObject modcat= CommonUtil.getPersistence().get("AUDCategories", module);
                for(Iterator<Row> catgy =modcat.getRows("AUDCategories"); catgy.hasNext();) {
                    Row row = catgy.next();
                    subcat.add(row.get("SUB_CATEGORY_ID"));
                }
                String[] tableNames = getTableNames(subcat);
                crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
                selectQuery.setCriteria(crit);
            }

            selectQuery.addSortColumn(new SortColumn("AUDBackupedFileDetails", "TABLE_NAME", true));
            Range range = new Range(start + 1, rangeValue);
            selectQuery.setRange(range);
            RelationalAPI.getInstance().getSelectSQL(selectQuery);
            DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
            boolean isPresent =false;
            Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
            while (backUpIterator.hasNext()) {

                HashMap backupMap = new HashMap();
                Row row = backUpIterator.next();
                Boolean isLoaded = (Boolean)row.get("IS_LOADED");
                String status = (String)row.get("STATUS");

                if(status==null && isLoaded)
                {
                    status = rb.getString("erp.audit.archive.restore_loaded_text");
                }
                else if(status==null && !(isLoaded)){
                    status = rb.getString("erp.audit.archive.restore_unloaded_text");
                }
                String filePath =row.get("FILE_DIRECTORY")+File.separator+row.get("FILE_NAME");
                isPresent = isFilePresent((String)row.get("FILE_DIRECTORY"), (String)row.get("FILE_NAME"));
                if(!isPresent ){
                    status="File not found";
                }
                backupMap.put("IS_LOADED", isLoaded);
                backupMap.put("CATEGORY_NAME", categoryMap.get(row.get("TABLE_NAME")));
                backupMap.put("PARENT_CATEGORY_NAME",parentCategoryMap.get(row.get("TABLE_NAME")));
                backupMap.put("FROM", row.get("START_TIME"));
                backupMap.put("TO", row.get("END_TIME"));
                backupMap.put("FILE_NAME", row.get("FILE_NAME"));
                backupMap.put("DIRECTORY",row.get("FILE_DIRECTORY"));
                backupMap.put("STATUS", status);
                backupList.add(backupMap);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw ex;
        }
        return backupList;
    }

    /**
     * Counts file rows with the same criteria as the Long overload of getArchievedFileDetails, so
     * the total matches its pages; selectedTab matters only when category is 0.
     */
    public static int getArchievedFileCount(Long category,String selectedTab) throws Exception{
        Criteria crit = null;
        if( category != 0)
        {
            String[] tableNames = getTableNames(category);
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
        }
        else
        {  ArrayList subcat = new ArrayList();
            Long categoryType=selectedTab.equalsIgnoreCase("audit")?1L:3L;
            Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
            DataObject modcat= CommonUtil.getPersistence().get("AUDCategories", module);
            for(Iterator<Row> catgy =modcat.getRows("AUDCategories"); catgy.hasNext();) {
                Row row = catgy.next();
                subcat.add(row.get("SUB_CATEGORY_ID"));
            }
            String[] tableNames = getTableNames(subcat);
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
        }

        int size = CommonUtil.getCount("AUDBackupedFileDetails", crit);
        return size;
    }

    /**
     * Counts rows for one table name, or for all tables of the selected tab's category type when
     * category is "All", matching the String overload of getArchievedFileDetails.
     */
    public static int getArchievedFileCount(String category,String selectedTab) throws Exception{
        Criteria crit = null;
        if(!category.equalsIgnoreCase("All"))
        {
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), category, QueryConstants.EQUAL);
        }
        else
        {  ArrayList subcat = new ArrayList();
            Long categoryType=selectedTab.equalsIgnoreCase("audit")?1L:3L;
            Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType,QueryConstants.EQUAL);
            DataObject modcat= CommonUtil.getPersistence().get("AUDCategories", module);
            for(Iterator<Row> catgy =modcat.getRows("AUDCategories"); catgy.hasNext();) {
                Row row = catgy.next();
                subcat.add(row.get("SUB_CATEGORY_ID"));
            }
            String[] tableNames = getTableNames(subcat);
            crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tableNames,QueryConstants.IN);
        }

        int size = CommonUtil.getCount("AUDBackupedFileDetails", crit);
        return size;
    }

    /**
     * For certain traffic tables, counts the fields in the CSV's first record and drops columns
     * from the table when that count equals a fixed value for its kind. The count is returned so
     * that alterColumns can add the same columns back after the load; other tables give 0.
     */
    public static int getColumnsCount(String tableName, String fileName)
    {
        int columnCount=0;
        try
        {

            // Only names containing one of the four traffic names qualify, and names containing
            // the two Daily mailbox names are excluded even though they contain a qualifying part.
            if((tableName.contains("RawSentTraf") || tableName.contains("RawRcvdTraf")||tableName.contains("MailboxSentTraf") || tableName.contains("MailboxRcvdTraf")) && !(tableName.contains("MailboxRcvdTrafDaily") || tableName.contains("MailboxSentTrafDaily")))
            {
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                CsvReader csvReader;
                csvReader = new CsvReader(new FileReader(fileName), ',');
                try
                {
                // An empty file has no first record, so the count stays 0 and no column is
                // dropped.
                if (csvReader.readRecord())
                {
                    columnCount = csvReader.getColumnCount();
                }
                // The branches are tested in this order, and only the first name part found
                // decides which count and which columns apply.
                if(tableName.contains("RawSentTraf"))
                {
                    if(columnCount==16)
                    {
                        queryGenerator.dropColumn(tableName, "RECIPIENT_ADDRESS_TYPE");
                    }
                }

                else if(tableName.contains("RawRcvdTraf"))
                {
                    if(columnCount==15)
                    {
                        queryGenerator.dropColumn(tableName, "RECIPIENT_ADDRESS_TYPE");
                    }
                }

                else if(tableName.contains("MailboxSentTraf"))
                {
                    if(columnCount==10)
                    {
                        queryGenerator.dropColumn(tableName, "TO_STATUS_COUNT");
                        queryGenerator.dropColumn(tableName, "CC_STATUS_COUNT");
                        queryGenerator.dropColumn(tableName, "BCC_STATUS_COUNT");
                    }
                }

                else if(tableName.contains("MailboxRcvdTraf"))
                {
                    if(columnCount==9)
                    {
                        queryGenerator.dropColumn(tableName, "TO_STATUS_COUNT");
                        queryGenerator.dropColumn(tableName, "CC_STATUS_COUNT");
                        queryGenerator.dropColumn(tableName, "BCC_STATUS_COUNT");
                    }
                }
                }
                finally
                {
                    csvReader.close();
                }
            }
        }

        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // The reader is closed in the finally block even when a drop fails, and any error still
        // returns the count read so far.
        return columnCount;
    }

    /**
     * Adds back the columns that getColumnsCount dropped for the same table and count, then calls
     * dropAndAddPrimaryColumn with the table's id column. The name and count tests must stay in
     * step with getColumnsCount, or a dropped column is not restored.
     */
    public static void alterColumns(String tableName, int columnCount)
    {
        try
        {
            // The configured database name selects the column type for RECIPIENT_ADDRESS_TYPE.
            String dbServerName=PersistenceInitializer.getConfigurationValue("DBName");
            if((tableName.contains("RawSentTraf") || tableName.contains("RawRcvdTraf")||tableName.contains("MailboxSentTraf") || tableName.contains("MailboxRcvdTraf")) && !(tableName.contains("MailboxRcvdTrafDaily") || tableName.contains("MailboxSentTrafDaily")))
            {
                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                if(tableName.contains("RawSentTraf"))
                {
                    if(columnCount==16)
                    {
                        // On postgres the column is CITEXT with a length check of 255, and on any
                        // other database it is VARCHAR(255).
                        if(!dbServerName.equalsIgnoreCase("postgres")){
                            queryGenerator.addColumn(tableName, "RECIPIENT_ADDRESS_TYPE", "VARCHAR(255)");
                        }else
                            queryGenerator.addColumn(tableName, "RECIPIENT_ADDRESS_TYPE", "CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS_TYPE) <=255)");
                        // Runs after the new column is added, for the table's id column, only in
                        // this count-matched case.
                        queryGenerator.dropAndAddPrimaryColumn(tableName, "RAW_SENT_TRAF_ID");
                    }
                }

                else if(tableName.contains("RawRcvdTraf"))
                {
                    if(columnCount==15)
                    {
                        if(!dbServerName.equalsIgnoreCase("postgres")){
                            queryGenerator.addColumn(tableName, "RECIPIENT_ADDRESS_TYPE", "VARCHAR(255)");
                        }else
                            queryGenerator.addColumn(tableName, "RECIPIENT_ADDRESS_TYPE", "CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS_TYPE) <=255)");
                        queryGenerator.dropAndAddPrimaryColumn(tableName, "RAW_RCVD_TRAF_ID");
                    }
                }

                else if(tableName.contains("MailboxSentTraf"))
                {
                    if(columnCount==10)
                    {
                        // Each restored count column is added as NOT NULL with default 0, so rows
                        // loaded from the CSV get 0 in it.
                        queryGenerator.addColumn(tableName, "TO_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.addColumn(tableName, "BCC_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.addColumn(tableName, "CC_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.dropAndAddPrimaryColumn(tableName, "MAILBOX_SENT_TRAF_ID");
                    }
                }

                else if(tableName.contains("MailboxRcvdTraf"))
                {
                    if(columnCount==9)
                    {
                        queryGenerator.addColumn(tableName, "TO_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.addColumn(tableName, "BCC_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.addColumn(tableName, "CC_STATUS_COUNT", "BIGINT NOT NULL DEFAULT 0");
                        queryGenerator.dropAndAddPrimaryColumn(tableName, "MAILBOX_RCVD_TRAF_ID");
                    }
                }
            }
        }

        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

}
