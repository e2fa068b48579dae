/*
 * Unloads restored archive files that have stayed loaded past a fixed age. cleanUpOldData gets the
 * qualifying files from getLoadedFileList and passes each file's table list to deleteFromDB. Only
 * when every table in that list drops does it reset the file row, passing false, a zero dump time
 * and the localized unloaded message. Each method catches and prints its own exceptions, so a
 * failed query gives an empty list and a failed drop gives false instead of an exception.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
	
	private static Logger logger=Logger.getLogger("ERPLogger");
	
	public static void cleanUpOldData(){
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			
			// An exception anywhere in the loop below ends the whole run, so the remaining files
			// wait for a later call.
			ArrayList fileList = getLoadedFileList();
			logger.log(Level.INFO, "Deleting File List : "+fileList);
			if(!fileList.isEmpty()){
			for(Object object : fileList){
				HashMap fileDetailMap = (HashMap) object;
				
				ArrayList tableNameList1 = RestoreUtil.getFileNameList((Long)fileDetailMap.get("ARCHIVE_FILE_ID"));
				// Tables are dropped before the file row is reset, so the row reads as unloaded
				// only after its tables are gone; a file whose tables did not all drop stays loaded.
				if(!deleteFromDB(tableNameList1)){
					continue;
				}
				
				String fileName = (String) fileDetailMap.get("FILE_NAME");
				
				RestoreUtil.updateFileDetailsStatus(Boolean.valueOf(false), fileName, Long.valueOf(0L));
				String loadStatusMsg = rb.getString("erp.audit.archive.restore_unloaded_text");
				RestoreUtil.updateFileDetailsStatus(loadStatusMsg, fileName);
			}
			}
			}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Drops the tables in list order and marks each one in the metadata through RestoreUtil. It
	 * returns true for an empty list, so a file with no tables is still reset. On the first
	 * failure it returns false at once, and tables already dropped stay dropped.
	 */
	public static boolean deleteFromDB(ArrayList tableNameList)
	{
		try
		{	
			if(!tableNameList.isEmpty())
			{
				for(Object object : tableNameList){
					String archiveTableName = (String) object;
					logger.log(Level.INFO, "Cleanup Starts Drop table :"+archiveTableName);
					 CommonUtil.getPersistence().dropTable(archiveTableName);
					 RestoreUtil.changeERPMetaTable(archiveTableName,true);
					 logger.log(Level.INFO, "Cleanup Ends Drop table :"+archiveTableName);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	// Loaded archive files whose dump time is set and older than two days
	public static ArrayList getLoadedFileList(){
		ArrayList fileList = new ArrayList();
		try {
			Long timePeriod = 2L;
			// 2 days × 24 × 60 × 60 × 1000 = 172,800,000 ms, in the same millisecond unit that
			// Restore writes as the dump time on load.
			Long timePeriodValue = timePeriod*24L*60L*60L*1000L;
			
			// The cutoff moves with the clock: a run at time T picks files dumped before T minus
			// 172,800,000 ms.
			Long from = System.currentTimeMillis() - (timePeriodValue);
			String[] columnList = new String[] {"ARCHIVE_FILE_ID", "FILE_NAME"};

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
			Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "IS_LOADED"), Boolean.valueOf(true), 0);
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"), Integer.valueOf(0), 5));
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"),from, 7));
			
			selectQuery.setCriteria(crit);
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList(
					"AUDBackupedFileDetails", columnList));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			for (Iterator<Row> iterator = dataObject
					.getRows("AUDBackupedFileDetails"); iterator.hasNext();) {
				Row row = iterator.next();
				// Each map holds just the id and the name; cleanUpOldData casts the id to Long and
				// the name to String.
				HashMap fileDetailMap = new HashMap();
				fileDetailMap.put("ARCHIVE_FILE_ID",row.get("ARCHIVE_FILE_ID"));
				fileDetailMap.put("FILE_NAME",row.get("FILE_NAME"));
				fileList.add(fileDetailMap);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileList;
	}
	
}
