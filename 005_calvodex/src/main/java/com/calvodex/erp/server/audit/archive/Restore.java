/*
 * Loads archived audit files into the database or unloads them, one at a time, on a background
 * worker. A single shared instance builds table-to-category lookup maps once and keeps a queue of
 * file names guarded by its own lock. addToQueue marks new names as processing, queues them and
 * starts a worker if none is running. The worker hands each name to process, which creates or
 * drops the file's tables and writes the outcome as the file's status text.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Restore {
	private static Logger logger = Logger.getLogger("ERPLogger");

	private String doAction = "";
	private HashMap categoryMap = null;
	private HashMap parentCategoryMap = null;

	private static Restore restoreHandler = null;
	private Queue<String> loadDataQueue = null;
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
		try {
			loadCategoryMap();
			loadDataQueue = new LinkedList<String>();
			// This worker is never started here; addToQueue finds it not alive and replaces it
			// with a started one.
			action = new LoadAction();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Both maps are keyed by TABLE_NAME, and a repeated table name keeps the last row's values.
	 * Every SUB_CATEGORY_ID must appear in the sub-category map, because a missing id gives
	 * getString a null key and that exception aborts the whole load.
	 */
	private void loadCategoryMap() throws Exception {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SelectQuery sq = new SelectQueryImpl(
				Table.getTable("AUDBackupDataConfig"));
		sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"));
		sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig","CATEGORY_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig","SUB_CATEGORY_ID"));
		DataObject categoryDO = CommonUtil.getCachedPersistence().get(sq);

		parentCategoryMap = new HashMap();
		categoryMap = new HashMap();
		HashMap parentCatIdNameMap = AuditCategoryHandler.getInstance().getSubCategories();
		for (Iterator iterator = categoryDO.getRows("AUDBackupDataConfig"); iterator
				.hasNext();) {
			Row row = (Row) iterator.next();
			
			categoryMap.put(row.get("TABLE_NAME"), rb.getString((String) row.get("CATEGORY_DISPLAY_NAME")));
			parentCategoryMap.put(row.get("TABLE_NAME"),rb.getString((String) parentCatIdNameMap.get((Long) row.get("SUB_CATEGORY_ID"))));
		}
	}

	/**
	 * Returns the stored map itself, so any change a caller makes is seen by every later caller.
	 */
	public HashMap getCateogryMap() {
		return categoryMap;
	}

	public HashMap getParentCateogryMap() {
		return parentCategoryMap;
	}

	public void addToQueue(String eventZipFileName, String doAction) {
			
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();			
			
			synchronized (this) {
			// Also changes the action for names still waiting, because process reads this field
			// only when it runs.
			this.doAction = doAction;
			
			// "a.zip^b.zip" becomes ["a.zip", "b.zip"].
			String[] loadFileName = eventZipFileName.split("\\^");
			
			String message = rb.getString("erp.audit.archive.restore_processing_text");
			for (int i = 0; i < loadFileName.length; i++) {
				// A name already waiting is skipped, but one the worker has already removed can be
				// queued again.
				if (!loadDataQueue.contains(loadFileName[i])) {
					RestoreUtil.updateFileDetailsStatus(message,
							loadFileName[i]);
					loadDataQueue.add(loadFileName[i]);
				}
			}
			// The worker clears action under this same lock when it exits, so each name added here
			// is either taken by the running worker or gets a new one.
			if (action == null || !action.isAlive()) {
				action = new LoadAction();
				action.start();
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void process(String zipFileName) {
		String message = null;
		String lookupTableName = null;
		boolean canLoad = true;
		boolean canUnLoad = true;
		
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			// "load" allows only loading and "unload" only unloading; any other value allows both,
			// so the file flips from its current state. If the allowed branch does not apply, as
			// with load on a loaded file, the requested action's status text is written again.
			String loadStatusMsg = doAction;
			if (doAction.equals("load")) {
				canUnLoad = false;
			} else if (doAction.equals("unload")) {
				canLoad = false;
			}

			if (zipFileName != null) {
				HashMap fileDetailMap = RestoreUtil.getFileDetails(zipFileName);
				boolean isLoaded = (Boolean) fileDetailMap.get("IS_LOADED");			
				ArrayList fileNameList = RestoreUtil.getFileNameList((Long)fileDetailMap.get("ARCHIVE_FILE_ID"));

				if (isLoaded && canUnLoad) {
					deleteFromDB(zipFileName, fileNameList);
					// deleteFromDB swallows its own errors, so IS_LOADED is read again; it stays
					// true when a drop failed before the row was reset.
					if ((Boolean) RestoreUtil.getFileDetails(zipFileName).get("IS_LOADED")) {
						throw new Exception("Could not unload " + zipFileName);
					}
					loadStatusMsg = "unload";
				} else if (canLoad && !isLoaded) {
					loadStatusMsg = "load";
					boolean loadStatus = RestoreUtil.createTableAndLoadData(
							fileDetailMap, fileNameList);
					if (loadStatus) {
						// Dump time is stored in milliseconds.
						long dumpTime = System.currentTimeMillis();
						RestoreUtil.updateFileDetailsStatus(Boolean.valueOf(true), zipFileName, Long.valueOf(dumpTime));
					} else {
						throw new Exception("Could not load " + zipFileName);
					}
				}
				if (loadStatusMsg.equals("load")) {
					message = rb.getString("erp.audit.archive.restore_loaded_text");
					RestoreUtil.updateFileDetailsStatus(message, zipFileName);
				} else if (loadStatusMsg.equals("unload")) {
					message = rb.getString("erp.audit.archive.restore_unloaded_text");
					RestoreUtil.updateFileDetailsStatus(message, zipFileName);
				}
			}
		} catch (Exception ex) {
			// Any failure, including a null IS_LOADED while unboxing, becomes the file's status
			// text, or the exception's toString if it has no message.
			ex.printStackTrace();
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
	 * The file row is reset to unloaded with a zero dump time only after every drop succeeds,
	 * because an exception skips that update.
	 */
	public void deleteFromDB(String fileName, ArrayList fileNameList)
	{
		try
		{	
			if(fileNameList.size() > 0)
			{
				for(int i = 0; i < fileNameList.size();i++)
				{
					String archiveTableName = (String)fileNameList.get(i);
					CommonUtil.getPersistence().dropTable(archiveTableName);
					changeERPMetaTable(archiveTableName);
				}
			}
			RestoreUtil.updateFileDetailsStatus(Boolean.valueOf(false), fileName, Long.valueOf(0L));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Errors here, including having no matching row, are printed and not passed on, so the
	 * caller's drop loop carries on.
	 */
	public static void changeERPMetaTable(String archiveTableName){
		try {
			Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"),archiveTableName,0);
			DataObject dobj = CommonUtil.getPersistence().get("ERP_MetaTable",crit);
			Row r = dobj.getRow("ERP_MetaTable");
			r.set("DELETED",Boolean.valueOf(true));
			dobj.updateRow(r);
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Drains the queue, loading or unloading each queued archive file
	class LoadAction extends Thread {
		@Override
		public void run() {
			try{
			// Each name is taken under the instance lock, and the worker clears itself under the
			// same lock once the queue is empty, so names added meanwhile start a new worker.
			while (true) {
				String zipFileName;
				synchronized (Restore.this) {
					if (loadDataQueue.size() == 0) {
						action = null;
						break;
					}
					zipFileName = loadDataQueue.remove();
				}
				logger.log(Level.INFO, "Removing zip file : "+zipFileName);
				// process catches its own exceptions, so one failing file does not stop the worker
				// from taking the next.
				process(zipFileName);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	
}
