/*
 * Loads archived audit zip files into the database, or drops their tables again, on a background
 * thread. One shared instance keeps a FIFO queue of file names: addToQueue enqueues names and
 * starts a LoadAction worker when none runs, and the worker drains the queue through process,
 * which writes a status text per file. Queue access and worker replacement go through methods
 * synchronized on the instance. The instance also maps backed-up table names to localized category
 * names.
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
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 Description: Restore class is used for restoring the backed up data in DB

 Here
     1.data can be restored in DB (load table action)
     2.data can be deleted from DB (unload table action)
 */

public class Restore {
    private static Logger logger = Logger.getLogger("ERPLogger");
    private String doAction = "";
    private HashMap categoryMap = null;
    private HashMap parentCategoryMap = null;
    /**
     * volatile makes the fully built instance visible to threads that pass the unlocked null
     * check.
     */
    private static volatile Restore restoreHandler = null;
    private Queue<String> loadDataQueue = null;
    /**
     * Starts unstarted; it is replaced by a new unstarted thread whenever the queue is found
     * empty, so isAlive tells addToQueue whether to start one.
     */
    private LoadAction action = null;

    public static Restore getInstance() {
        if (restoreHandler == null) {
            synchronized (Restore.class) {
                if (restoreHandler == null) {
                    restoreHandler = new Restore();
                }
            }
        }
        return restoreHandler;
    }

    private Restore() {

        // The queue and worker thread are created before the category map loads, so an exception
        // there leaves both usable.
        try {
            loadDataQueue = new LinkedList<String>();
            action = new LoadAction();
            loadCategoryMap();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Keys both maps by TABLE_NAME; parentCategoryMap takes the localized SUB_CATEGORY_ID name, or
     * the row's own display name when that id is null. New maps are assigned before the loop, so a
     * bundle key that getString cannot find leaves them partly filled.
     */
    public void loadCategoryMap() throws Exception {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
        sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"));
        sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "CATEGORY_DISPLAY_NAME"));
        sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"));
        DataObject categoryDO = CommonUtil.getCachedPersistence().get(sq);
        parentCategoryMap = new HashMap();
        categoryMap = new HashMap();
        HashMap parentCatIdNameMap = AuditCategoryHandler.getInstance().getSubCategories();
        for (Iterator<Row> iterator = categoryDO.getRows("AUDBackupDataConfig"); iterator.hasNext(); ) {
            Row row = iterator.next();
            categoryMap.put(row.get("TABLE_NAME"), rb.getString((String) row.get("CATEGORY_DISPLAY_NAME")));
            if (row.get("SUB_CATEGORY_ID") != null) {
                parentCategoryMap.put(row.get("TABLE_NAME"), rb.getString((String) parentCatIdNameMap.get((Long) row.get("SUB_CATEGORY_ID"))));
            } else {
                parentCategoryMap.put(row.get("TABLE_NAME"), rb.getString((String) row.get("CATEGORY_DISPLAY_NAME")));
            }
        }
    }


    public HashMap getCateogryMap() {
        return categoryMap;
    }

    public HashMap getParentCateogryMap() {
        return parentCategoryMap;
    }

    /**
     * process reads the shared doAction, so this action also governs files queued earlier but not
     * yet taken. Splitting on '^' turns "a.zip^b.zip" into two files; a name still waiting in the
     * queue is skipped with its status unchanged.
     */
    public synchronized void addToQueue(String eventZipFileName, String doAction) {
        try {
            ResourceBundleMgr.getInstance().getBundle();
            this.doAction = doAction;
            String loadFileName[] = eventZipFileName.split("\\^");
            String message = "Processing";
            for (int i = 0; i < loadFileName.length; i++) {
                if (!loadDataQueue.contains(loadFileName[i])) {
                    RestoreUtil.updateFileDetailsStatus(message, loadFileName[i]);
                    loadDataQueue.add(loadFileName[i]);
                }
            }
            // A running worker picks up the new names on its next pass; only a never-started or
            // finished thread is replaced.
            if (!action.isAlive()) {
                action = new LoadAction();
                action.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized with addToQueue, the empty check and the worker swap are atomic, so a name
     * added right after this returns false meets a non-running thread and starts a new worker.
     */
    private synchronized boolean hasQueuedFiles() {
        if (loadDataQueue.size() > 0) {
            return true;
        }
        // The worker is about to exit, so the next addToQueue call starts a new one.
        action = new LoadAction();
        return false;
    }

    private synchronized int queueSize() {
        return loadDataQueue.size();
    }

    private synchronized String takeFromQueue() {
        return loadDataQueue.remove();
    }

    class LoadAction extends Thread {
        @Override
        public void run() {
            try {
                while (hasQueuedFiles()) {
                    // queueSize is read again as i grows, so one pass takes about half the queue:
                    // with four names, two are processed before i meets the shrunken size, and the
                    // outer loop repeats until the queue is empty.
                    for (int i = 0; i < queueSize(); i++) {
                        String zipFileName = takeFromQueue();
                        logger.log(Level.INFO, "Removing zip file : " + zipFileName);
                        process(zipFileName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * With "load" only an unloaded file is loaded, with "unload" only a loaded one is dropped, and
     * any other value toggles the state. When the requested state already holds, neither branch
     * runs and loadStatusMsg keeps the action name, so the file still receives the matching status
     * text.
     */
    public void process(String zipFileName) {

        String message = null;
        String lookupTableName = null;
        boolean canLoad = true;
        boolean canUnLoad = true;
        try {
            ResourceBundleMgr.getInstance().getBundle();
            String loadStatusMsg = doAction;
            if (doAction.equals("load")) {
                canUnLoad = false;
            } else if (doAction.equals("unload")) {
                canLoad = false;
            }
            if (zipFileName != null) {
                HashMap fileDetailMap = RestoreUtil.getFileDetails(zipFileName);

                // Unboxing throws on a null IS_LOADED, which ends in the catch block's status
                // update.
                boolean isLoaded = (Boolean) fileDetailMap.get("IS_LOADED");
                ArrayList fileNameList = RestoreUtil.getFileNameList((Long) fileDetailMap.get("ARCHIVE_FILE_ID"));
                if (isLoaded && canUnLoad) {
                    deleteFromDB(zipFileName, fileNameList);
                    // deleteFromDB swallows its own errors, so IS_LOADED is read again; it stays
                    // true when a drop failed, because the unloaded mark is written after the last
                    // drop.
                    if ((Boolean) RestoreUtil.getFileDetails(zipFileName).get("IS_LOADED")) {
                        throw new Exception("Could not unload " + zipFileName);
                    }
                    loadStatusMsg = "unload";
                } else if (canLoad && !isLoaded) { // Check for first time load
                    boolean loadStatus = RestoreUtil.createTableAndLoadData(fileDetailMap, fileNameList);
                    loadStatusMsg = loadStatus ? "load" : "";
                    if (loadStatus) {
                        long dumpTime = System.currentTimeMillis();
                        RestoreUtil.updateFileDetailsStatus(true, zipFileName, dumpTime);
                    } else {
                        throw new Exception("Could not load " + zipFileName);
                    }
                }
                if (loadStatusMsg.equals("load")) {
                    message = "erp.audit.archive.restore_loaded_text";
                    RestoreUtil.updateFileDetailsStatus(message, zipFileName);
                } else if (loadStatusMsg.equals("unload")) {
                    message = "erp.audit.archive.restore_unloaded_text";
                    RestoreUtil.updateFileDetailsStatus(message, zipFileName);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The stored failure status is the message, such as "Could not load a.zip", or
            // toString when the exception has none.
            message = ex.getMessage();
            if (zipFileName != null) {
                try {
                    RestoreUtil.updateFileDetailsStatus(message != null ? message : ex.toString(), zipFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Names containing "_new" are skipped. Tables with an "arc_" prefix, in any case, are dropped
     * through the persistence layer and all others through DBUtil. Each dropped table's
     * ERP_MetaTable row is flagged DELETED. The file is marked unloaded, with time 0, only when
     * every drop succeeded.
     */
    public void deleteFromDB(String fileName, ArrayList fileNameList) {

        try {
            if (fileNameList.size() > 0) {
                for (int i = 0; i < fileNameList.size(); i++) {
                    String archiveTableName = (String) fileNameList.get(i);
                    if (!archiveTableName.contains("_new")) {
                        if (archiveTableName.toLowerCase().startsWith("arc_")) {
                            CommonUtil.getPersistence().dropTable(archiveTableName);
                        } else {
                            DBUtil.dropTable(archiveTableName);
                        }
                        // This runs only after the table's drop returned without throwing.
                        changeERPMetaTable(archiveTableName);
                    }


                }
            }
            RestoreUtil.updateFileDetailsStatus(false, fileName, 0l);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Matches LOOKUP_TABLE_NAME, the column ERPStorageAdapter fills with the archived name when
     * recording a range. Errors are printed and swallowed, so deleteFromDB goes on and can still
     * mark the file unloaded.
     */
    public static void changeERPMetaTable(String archiveTableName) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), archiveTableName, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("ERP_MetaTable", crit);
            Row r = dobj.getRow("ERP_MetaTable");
            r.set("DELETED", true);
            dobj.updateRow(r);
            CommonUtil.getPersistence().update(dobj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
