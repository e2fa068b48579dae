/*
 * Unloads restored archive data and expires old backup zips. cleanUpOldData takes the restored
 * files picked by getLoadedFileList, drops their tables through deleteFromDB and marks each file
 * unloaded only when every drop succeeded. cleanUpZipFiles deletes the zip files and
 * AUDBackupedFileDetails rows whose END_TIME is older than the configured retention in days, with
 * -1 meaning keep forever. Every public method prints and swallows its exceptions.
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUp {
	
	private static Logger logger = Logger.getLogger("ERPLogger");	

	/**
	 * Any exception stops the loop for the remaining files; files already processed keep their new
	 * status.
	 */
	public static void cleanUpOldData() {		
		
		ArrayList fileList = null;
		try {
			ResourceBundleMgr.getInstance().getBundle();
			fileList = getLoadedFileList();
			logger.log(Level.INFO, "Deleting File List : "+fileList);
			
			if(!fileList.isEmpty()){
				for(Object object : fileList){
					HashMap fileDetailMap = (HashMap) object;
					ArrayList tableNameList = RestoreUtil.getFileNameList((Long) fileDetailMap.get("ARCHIVE_FILE_ID"));
					// A file whose tables did not all drop stays loaded, so a later run drops them again.
					if(!deleteFromDB(tableNameList)){
						continue;
					}
					String fileName = (String) fileDetailMap.get("FILE_NAME");
					// Each file's status is updated twice, first through the boolean/0L overload
					// and then with the unloaded message key.
					RestoreUtil.updateFileDetailsStatus(false, fileName,0L);
					
					String loadStatusMsg = "erp.audit.archive.restore_unloaded_text";
					RestoreUtil.updateFileDetailsStatus(loadStatusMsg, fileName);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Names containing "_new" anywhere are skipped. A table that fails to drop is logged and the
	 * remaining tables are still dropped. Returns false when any table failed to drop.
	 */
	public static boolean deleteFromDB(ArrayList tableNameList) {

		boolean dropped = true;
		try {
			if(!tableNameList.isEmpty()){
				for(Object object : tableNameList){
					String archiveTableName = (String) object;
					if(archiveTableName.contains("_new")){
						continue;
					}
					else try{
						logger.log(Level.INFO,"Cleanup Starts Drop table :"+archiveTableName);
						
						// A table that no longer exists counts as dropped, so a file whose tables
						// are already gone can still be marked unloaded.
						if(ArchiveUtil.checkIfTableExists(archiveTableName) != null){
							
							// The prefix check ignores case: arc_ tables are dropped through the
							// persistence layer, and all others through DBUtil.
							if(archiveTableName.toLowerCase().startsWith("arc_")){
								CommonUtil.getPersistence().dropTable(archiveTableName);
							}
							else{
								DBUtil.dropTable(archiveTableName);
							}
							RestoreUtil.changeERPMetaTable(archiveTableName,true);
						}
						
						logger.log(Level.INFO,"Cleanup Ends Drop table :"+archiveTableName);
						
					} catch (Exception ex) {
						ex.printStackTrace();
						dropped = false;
					}
				}	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			dropped = false;
		}
		return dropped;
	}
	
	/**
	 * Returns maps of ARCHIVE_FILE_ID and FILE_NAME for loaded files whose DUMP_TIME is set and
	 * older than two days. On error it returns whatever was collected so far, never null.
	 */
	public static ArrayList getLoadedFileList(){
		
		ArrayList fileList = new ArrayList();
		
		try{
			Long timePeriod = 2L;
			Long multiplyF = 86400000L;
			// 2 × 86,400,000 ms gives 172,800,000 ms, so a file dumped less than 48 hours ago is
			// kept loaded.
			Long timePeriodValue = timePeriod * multiplyF;
			Long from = System.currentTimeMillis() - timePeriodValue;
			String[] columnList = {"ARCHIVE_FILE_ID","FILE_NAME","TABLE_NAME"};
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
			
			Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails","IS_LOADED"),true,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"), 0, QueryConstants.GREATER_THAN));
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupedFileDetails", "DUMP_TIME"), from, QueryConstants.LESS_THAN));
			selectQuery.setCriteria(crit);
			
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails", columnList));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupedFileDetails");
			
			while(iterator.hasNext()){
				Row row = iterator.next();
				String tableName = row.get("TABLE_NAME").toString();
				if(ArchiveUtil.checkifDailyTable(tableName)){
					Long archiveFileId = (Long) row.get("ARCHIVE_FILE_ID");
					ArrayList archivedTables = RestoreUtil.getArchivedTableList(archiveFileId);
					Criteria criteria =  new Criteria(Column.getColumn("ArchivedTrafLogTables","ARCHIVE_TABLENAME"), archivedTables.toArray(), QueryConstants.IN);
		        	DataObject dataObj = CommonUtil.getPersistence().get("ArchivedTrafLogTables",criteria);
		        	// A daily-table file is skipped while any of its archived tables is still
		        	// listed in ArchivedTrafLogTables.
		        	if(!dataObj.isEmpty()){
		        		continue;
		        	}
					HashMap fileDetailMap = new HashMap();
					fileDetailMap.put("ARCHIVE_FILE_ID", row.get("ARCHIVE_FILE_ID"));
					fileDetailMap.put("FILE_NAME", row.get("FILE_NAME"));
					fileList.add(fileDetailMap);
				}
				else{
					HashMap fileDetailMap = new HashMap();
					fileDetailMap.put("ARCHIVE_FILE_ID", row.get("ARCHIVE_FILE_ID"));
					fileDetailMap.put("FILE_NAME", row.get("FILE_NAME"));
					fileList.add(fileDetailMap);
				}
			}	
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return fileList;
	}
	
	public static void cleanUpZipFiles(){
		
		try{
			// Retention is read as a count of days. A non-numeric value throws here, which is
			// caught below, so nothing is deleted.
			Long retention =Long.parseLong( ArchiveUtil.getArchiveRetention());
			if(retention != -1){
				ArrayList archiveIds = getArchiveIdsForDeleting(retention);
				logger.log(Level.INFO, "cleanUpZipFiles - Archive ID list for deleting : "+archiveIds);
				if(archiveIds.size() > 0){
					Criteria criteria =  new Criteria(Column.getColumn("AUDBackupedFileDetails","ARCHIVE_FILE_ID"), archiveIds.toArray(), QueryConstants.IN);
					DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedFileDetails",criteria);
					if(!dataObj.isEmpty()){
						Iterator ite = dataObj.getRows("AUDBackupedFileDetails");
						while(ite.hasNext()){
							Row r = (Row) ite.next();
							String filename = (String)r.get("FILE_NAME");
							String filedirectory = (String)r.get("FILE_DIRECTORY");
							// The path is a plain concatenation, so FILE_DIRECTORY must end with a
							// separator for the file to be found. A failed delete is ignored, and
							// the row is still removed.
							File file = new File(filedirectory+filename);
							file.delete();
						}
					}
					// The rows are marked deleted in the DataObject and removed from the database
					// by the update call that follows.
					dataObj.deleteRows("AUDBackupedFileDetails", criteria);
					CommonUtil.getPersistence().update(dataObj);
				}
			}
			else{
				logger.log(Level.INFO, "cleanUpZipFiles - No files deleted as retention is -1 (forever)");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static ArrayList getArchiveIdsForDeleting(Long retention) {
		ArrayList archiveIds = new ArrayList();
		long multiplyF = 86400000l;
		try {
			
			// For example, a retention of 30 gives 2,592,000,000 ms, so files whose END_TIME in
			// epoch milliseconds is earlier than thirty days ago are selected.
			Long  timePeriodValue = retention * multiplyF;
			Long  timeperiod =System.currentTimeMillis() - timePeriodValue;
			Criteria criteria =  new Criteria(Column.getColumn("AUDBackupedFileDetails","END_TIME"), timeperiod, QueryConstants.LESS_THAN);
			DataObject archiveDo = CommonUtil.getPersistence().get("AUDBackupedFileDetails", criteria);
			if(!archiveDo.isEmpty()){
				Iterator ite = archiveDo.getRows("AUDBackupedFileDetails");
				while(ite.hasNext()){
					Row r= (Row) ite.next();
					archiveIds.add(r.get("ARCHIVE_FILE_ID"));
				}
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return archiveIds;
	}
}
