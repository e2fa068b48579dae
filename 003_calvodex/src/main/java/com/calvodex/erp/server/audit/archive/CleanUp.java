/*
 * Cleans up restored backup files that were loaded more than two days ago. getLoadedFileList
 * selects those files, and cleanUpOldData drops the tables listed for each one. It then marks each
 * file through RestoreUtil as not loaded and gives it the localized unloaded status text.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUp {

    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * The resource bundle is loaded once, when the class initializes, and is shared by all calls.
     */
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    public static void cleanUpOldData() {
        try {
            ArrayList fileList = getLoadedFileList();
            logger.log(Level.INFO, "Deleting File List : " + fileList);
            // getLoadedFileList returns an empty list when its query fails, so that case drops
            // nothing.
            if (!fileList.isEmpty()) {
                for (Object object : fileList) {
                    HashMap fileDetailMap = (HashMap) object;
                    // The list RestoreUtil returns for this archive file id is used as the names
                    // of the tables to drop.
                    ArrayList tableNameList = RestoreUtil.getFileNameList((Long) fileDetailMap.get("ARCHIVE_FILE_ID"));
                    deleteFromDB(tableNameList);
                    String fileName = (String) fileDetailMap.get("FILE_NAME");
                    // The file is first updated with false and a zero time. It then gets its
                    // status text in a second call.
                    RestoreUtil.updateFileDetailsStatus(false, fileName, 0l);
                    String loadStatusMsg = rb.getString("erp.audit.archive.restore_unloaded_text"); //No I18N
                    RestoreUtil.updateFileDetailsStatus(loadStatusMsg, fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty list does nothing. A failing table is logged and skipped, and the later tables are
     * still dropped.
     */
    public static void deleteFromDB(ArrayList tableNameList) {
        try {
            if (!tableNameList.isEmpty()) {
                for (Object object : tableNameList) {
                    String archiveTableName = (String) object;
                    try {
                        logger.log(Level.INFO, "Cleanup Starts Drop table :" + archiveTableName); //No I18N
                        CommonUtil.getPersistence().dropTable(archiveTableName);
                        RestoreUtil.changeERPMetaTable(archiveTableName, true);
                        logger.log(Level.INFO, "Cleanup Ends Drop table :" + archiveTableName); //No I18N
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one HashMap per matching file, holding ARCHIVE_FILE_ID and FILE_NAME. If the query
     * fails, the error is printed and whatever was gathered so far is returned, usually an empty
     * list.
     */
    public static ArrayList getLoadedFileList() {
        ArrayList fileList = new ArrayList();
        try {
            Long timePeriod = 2l; // Time Period in Day's needed to Mention here
            // Two days gives 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. from is the current time
            // minus that.
            Long timePeriodValue = timePeriod * 24 * 60 * 60 * 1000l;
            Long from = System.currentTimeMillis() - timePeriodValue;
            String[] columnList = new String[]{"ARCHIVE_FILE_ID", "FILE_NAME"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
            Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "IS_LOADED"), true, QueryConstants.EQUAL); //No I18N
            // A DUMP_TIME of zero is excluded. Together with the next criterion, only files loaded
            // with a dump time older than from are kept.
            crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"), 0, QueryConstants.GREATER_THAN)); //No I18N
            crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"), from, QueryConstants.LESS_THAN)); //No I18N
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails", columnList));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows("AUDBackupedFileDetails");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                HashMap fileDetailMap = new HashMap();
                fileDetailMap.put("ARCHIVE_FILE_ID", row.get("ARCHIVE_FILE_ID"));
                fileDetailMap.put("FILE_NAME", row.get("FILE_NAME"));
                fileList.add(fileDetailMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fileList;
    }
}
