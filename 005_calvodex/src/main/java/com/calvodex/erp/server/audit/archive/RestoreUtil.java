/*
 * Lists, counts and restores archived audit files recorded in AUDBackupedFileDetails. The listing
 * and count methods filter by a single TABLE_NAME or by table names resolved from sub categories
 * through AUDCategories and AUDBackupDataConfig. Listing also sorts by TABLE_NAME and pages the
 * rows. A restore runs getFileDetails, then getFileNameList with the ARCHIVE_FILE_ID, then
 * createTableAndLoadData, which creates each archive table, sets its ERP_MetaTable DELETED flag to
 * false, unzips the archive and loads one CSV per table. The updateFileDetailsStatus overloads
 * record STATUS text, or IS_LOADED and DUMP_TIME, by file name, and checkLoadStatus reports
 * whether any row is still "Processing".
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class RestoreUtil {
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Chunk size in bytes, used both for the read buffer and for the BufferedOutputStream when
	 * extracting zip entries.
	 */
	static final int BUFFER = 2048;
	
	/**
	 * Returns one map per archived file, with keys IS_LOADED, CATEGORY_NAME, FROM, TO, FILE_NAME
	 * and STATUS. Rows are filtered to one TABLE_NAME, or left unfiltered when category is "All"
	 * in any case, then sorted by TABLE_NAME and paged with start as a zero-based offset and
	 * rangeValue as the page size. Exceptions are printed and rethrown.
	 */
	public static ArrayList getArchievedFileDetails(String category,int start,int rangeValue) throws Exception
	{
		ArrayList<HashMap> backupList = new ArrayList<HashMap>();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String columnList[] = {"ARCHIVE_FILE_ID","TABLE_NAME","START_TIME","END_TIME","FILE_NAME","IS_LOADED","STATUS"};
			
			Criteria crit = null;
			// Maps TABLE_NAME to a display name for CATEGORY_NAME; a table missing from the map
			// yields a null CATEGORY_NAME.
			HashMap<String,String> categoryMap = Restore.getInstance().getCateogryMap();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails", columnList));
			// For "All" no criteria is set, so every AUDBackupedFileDetails row is a candidate.
			if(!category.equalsIgnoreCase("All"))
			{
				crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),category,0);
				selectQuery.setCriteria(crit);
			}
			selectQuery.addSortColumn(new SortColumn("AUDBackupedFileDetails", "TABLE_NAME", true));
			
			// Range start is 1-based
			Range range = new Range(start+1,rangeValue);
			selectQuery.setRange(range);
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
			DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
			while(backUpIterator.hasNext())
			{
				HashMap<String,Object> backupMap = new HashMap<String, Object>();
				Row row = backUpIterator.next();
				Boolean isLoaded = ((Boolean)row.get("IS_LOADED"));
				String status = ((String)row.get("STATUS"));
				// A stored STATUS always wins; only a null STATUS is replaced, by the localized
				// loaded or unloaded text chosen from IS_LOADED.
				if(status == null && isLoaded){
					status = rb.getString("erp.audit.archive.restore_loaded_text");
				}
				else if(status == null && !isLoaded){
					status = rb.getString("erp.audit.archive.restore_unloaded_text");
				}
				backupMap.put("IS_LOADED",isLoaded);
				backupMap.put("CATEGORY_NAME", categoryMap.get(row.get("TABLE_NAME")));
				backupMap.put("FROM", row.get("START_TIME"));
				backupMap.put("TO", row.get("END_TIME"));
				backupMap.put("FILE_NAME",row.get("FILE_NAME"));
				backupMap.put("STATUS",status);
				backupList.add(backupMap);
		}}catch(Exception e){e.printStackTrace();
			throw e;
		}
	return backupList;
	}
	
	
	
	/**
	 * Same result as the String overload, plus PARENT_CATEGORY_NAME, but the filter comes from a
	 * sub category id. A zero id means every sub category whose CATEGORY_TYPE matches selectedTab.
	 */
	public static ArrayList getArchievedFileDetails(Long categoryId,int start,int rangeValue,String selectedTab) throws Exception
	{
		ArrayList<HashMap> backupList = new ArrayList<HashMap>();
		ArrayList subcat = new ArrayList();
		try{
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String columnList[] = {"ARCHIVE_FILE_ID","TABLE_NAME","START_TIME","END_TIME","FILE_NAME","IS_LOADED","STATUS"};
			
			Criteria crit = null;
			HashMap<String,String> categoryMap = Restore.getInstance().getCateogryMap();
			HashMap<String,String> parentCategoryMap = Restore.getInstance().getParentCateogryMap();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails", columnList));
			// A non-zero id limits rows to the table names configured in AUDBackupDataConfig for
			// that one sub category.
			if(categoryId != 0)
			{
				String[] tableNames = getTableNames(categoryId);
				crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),(Object)tableNames,8);
				selectQuery.setCriteria(crit);
			}else{
				// No category selected: take every sub category of the selected tab's type
				Long categoryType = selectedTab.equalsIgnoreCase("audit")?1L:3L;
				Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType, 0);
				DataObject modcat = CommonUtil.getPersistence().get("AUDCategories",module);
				Iterator<Row> catgy = modcat.getRows("AUDCategories");
				while(catgy.hasNext())
				{
				    Row row = catgy.next();
				    subcat.add(row.get("SUB_CATEGORY_ID"));
				 }
				// The collected SUB_CATEGORY_ID values are turned into table names in a single
				// query by the list overload.
				String[] tableNames = getTableNames(subcat);
				crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),(Object)tableNames,8);
				selectQuery.setCriteria(crit);
			}
			
			selectQuery.addSortColumn(new SortColumn("AUDBackupedFileDetails", "TABLE_NAME", true));
			
			// Range start is 1-based
			Range range = new Range(start+1,rangeValue);
			selectQuery.setRange(range);
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
			DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
			while(backUpIterator.hasNext())
			{
				HashMap<String,Object> backupMap = new HashMap<String, Object>();
				Row row = backUpIterator.next();
				Boolean isLoaded = ((Boolean)row.get("IS_LOADED"));
				String status = ((String)row.get("STATUS"));
				if(status == null && isLoaded){
					status = rb.getString("erp.audit.archive.restore_loaded_text");
				}
				else if(status == null && !isLoaded){
					status = rb.getString("erp.audit.archive.restore_unloaded_text");
				}
				backupMap.put("IS_LOADED",isLoaded);
				backupMap.put("CATEGORY_NAME", categoryMap.get(row.get("TABLE_NAME")));
				// Parent display name, looked up by TABLE_NAME just like CATEGORY_NAME.
				backupMap.put("PARENT_CATEGORY_NAME", parentCategoryMap.get(row.get("TABLE_NAME")));
				backupMap.put("FROM", row.get("START_TIME"));
				backupMap.put("TO", row.get("END_TIME"));
				backupMap.put("FILE_NAME",row.get("FILE_NAME"));
				backupMap.put("STATUS",status);
				backupList.add(backupMap);
			}
	}catch(Exception ex){ex.printStackTrace(); throw ex;}
	return backupList;
	}
	
	/**
	 * Collects TABLE_NAME from each AUDBackupDataConfig row whose SUB_CATEGORY_ID matches
	 * categoryId. It returns an empty array when nothing matches, and duplicates are kept.
	 */
	public static String[] getTableNames(Long categoryId) throws Exception
    {
           ArrayList<String> tableNames = new ArrayList<String>();
           Criteria crit;
           int i=0;
           crit = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"),categoryId, 0);
    
           DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig",crit);
           Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
           while(iterator.hasNext())
           {
                  Row row = iterator.next();
                  tableNames.add((String)row.get("TABLE_NAME"));
           }
           return tableNames.toArray(new String[tableNames.size()]);
    }
    
	/**
	 * List form of getTableNames: the SUB_CATEGORY_ID values, as read from AUDCategories, go into
	 * one criteria, so all their configured table names come back from a single query.
	 */
	public static String[] getTableNames(ArrayList categoryId) throws Exception
    {
           ArrayList<String> tableNames = new ArrayList<String>();
           Criteria crit;
           int i=0;
           crit = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"),categoryId.toArray(), 8);
    
           DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig",crit);
           Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
           while(iterator.hasNext())
           {
                  Row row = iterator.next();
                  tableNames.add((String)row.get("TABLE_NAME"));
           }
           return tableNames.toArray(new String[tableNames.size()]);
    }
	
	/**
	 * Row total matching the Long listing overload, built from the same criteria, so a caller can
	 * page that listing with it.
	 */
	public static int getArchievedFileCount(Long category,String selectedTab) throws Exception
	{
		Criteria crit = null;
		if(category != 0){
			String[] tableNames = getTableNames(category);
			crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),(Object)tableNames,8);
		}else{
			ArrayList subcat = new ArrayList();
			Long categoryType = selectedTab.equalsIgnoreCase("audit")?1L:3L;
			Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType, 0);
			DataObject modcat = CommonUtil.getPersistence().get("AUDCategories",module);
			Iterator<Row> catgy = modcat.getRows("AUDCategories");
			while(catgy.hasNext())
			{
			    Row row = catgy.next();
			    subcat.add(row.get("SUB_CATEGORY_ID"));
			 }
			String[] tableNames = getTableNames(subcat);
			crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),(Object)tableNames,8);
		}
		int size = CommonUtil.getCount("AUDBackupedFileDetails", crit);
		return size;
	}
	/**
	 * Row total for a single TABLE_NAME. For "All" it counts only tables of the sub categories of
	 * selectedTab's type, whereas the String listing overload applies no filter for "All".
	 */
	public static int getArchievedFileCount(String category,String selectedTab) throws Exception
	{
		Criteria crit = null;
		if(!category.equalsIgnoreCase("All"))
		{
			crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),category,0);
		}else{
			ArrayList subcat = new ArrayList();
			Long categoryType = selectedTab.equalsIgnoreCase("audit")?1L:3L;
			Criteria module = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"),categoryType, 0);
			DataObject modcat = CommonUtil.getPersistence().get("AUDCategories",module);
			Iterator<Row> catgy = modcat.getRows("AUDCategories");
			while(catgy.hasNext())
			{
			    Row row = catgy.next();
			    subcat.add(row.get("SUB_CATEGORY_ID"));
			 }
			String[] tableNames = getTableNames(subcat);
			crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"),(Object)tableNames,8);
		}
		int size = CommonUtil.getCount("AUDBackupedFileDetails", crit);
		return size;
	}
	
	/**
	 * Writes message into STATUS of every row with this FILE_NAME. A null message is replaced by
	 * the localized loaded text, which is the same text the listing shows for a loaded file with
	 * no STATUS.
	 */
	public static void updateFileDetailsStatus(String message,String fileName) throws Exception
	{
		logger.log(Level.INFO,"Start: update Message for FileDetails : "+message);
		if(message == null){
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			message = rb.getString("erp.audit.archive.restore_loaded_text");
		}
		Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails","FILE_NAME"),fileName,0);				
		UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
		updateQuery.setUpdateColumn("STATUS", message);
		updateQuery.setCriteria(c);
		CommonUtil.getPersistence().update(updateQuery);
		logger.log(Level.INFO,"End: update Message for FileDetails");
	}
	
	/**
	 * Sets IS_LOADED and DUMP_TIME on every row with this FILE_NAME; STATUS is left unchanged.
	 */
	public static void updateFileDetailsStatus(Boolean isLoaded,String fileName,Long dumpTime) throws Exception
	{
		logger.log(Level.INFO,"Start: updating table Load Status");
		Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails","FILE_NAME"),fileName,0);				
		UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
		updateQuery.setUpdateColumn("IS_LOADED", isLoaded);
		updateQuery.setUpdateColumn("DUMP_TIME", dumpTime);
		updateQuery.setCriteria(c);
		CommonUtil.getPersistence().update(updateQuery);
		logger.log(Level.INFO,"End: updating table Load Status");
	}
	
	/**
	 * Returns ARCHIVE_FILE_ID, TABLE_NAME, IS_LOADED, FILE_NAME and FILE_DIRECTORY for the row
	 * with this file name. The map is empty when nothing matches; if several rows match, each
	 * overwrites the previous, so the last row read wins.
	 */
	public static HashMap getFileDetails(String fileName) throws Exception
	{
		HashMap<String,Object> fileDetailMap = new HashMap<String, Object>();
		try{
				String columnList[] = {"ARCHIVE_FILE_ID","TABLE_NAME","FILE_NAME","IS_LOADED","FILE_DIRECTORY"};
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
				selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedFileDetails", columnList));
				
				Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "FILE_NAME"),fileName,0);
				selectQuery.setCriteria(crit);
				DataObject backupDO = CommonUtil.getPersistence().get(selectQuery);
				Iterator<Row> backUpIterator = backupDO.getRows("AUDBackupedFileDetails");
				while(backUpIterator.hasNext())
				{
					Row row = backUpIterator.next();
					fileDetailMap.put("ARCHIVE_FILE_ID",row.get("ARCHIVE_FILE_ID"));
					fileDetailMap.put("TABLE_NAME",row.get("TABLE_NAME"));
					fileDetailMap.put("IS_LOADED",row.get("IS_LOADED"));
					fileDetailMap.put("FILE_NAME",row.get("FILE_NAME"));
					fileDetailMap.put("FILE_DIRECTORY",row.get("FILE_DIRECTORY"));
				}
			}catch(Exception e){e.printStackTrace();
				throw e;
			}
		return fileDetailMap;
	}
	
	/**
	 * Returns the ARCHIVED_TABLENAME of each AUDBackupedTableDetails row for this archive. Errors
	 * are only printed, so the caller gets an empty or partial list instead of an exception.
	 */
	public static ArrayList getFileNameList(Long archiveFileId)
	{
		ArrayList fileList = new ArrayList();
		try{
			String columnList[] = {"BACKUP_TABLE_ID","ARCHIVED_TABLENAME"};
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupedTableDetails"));
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupedTableDetails", columnList));
			Criteria crit = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVE_FILE_ID"),archiveFileId,0);
			selectQuery.setCriteria(crit);
			DataObject fileDO = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> backUpIterator = fileDO.getRows("AUDBackupedTableDetails");
			while(backUpIterator.hasNext())
			{
				Row row = backUpIterator.next();
				fileList.add(row.get("ARCHIVED_TABLENAME"));
			}
		}catch(Exception e){e.printStackTrace();}
		return fileList;
	}
	
	/**
	 * Restores one archive. First each archive table is created and its meta row is updated, then
	 * all CSVs are loaded. It returns loadData's result, or false if any step before it throws;
	 * tables already created stay in place.
	 */
	public static boolean createTableAndLoadData(HashMap fileDetailMap,ArrayList fileNameList)
	{
		boolean createStatus = true;
		try{
			String tableName =(String)fileDetailMap.get("TABLE_NAME");
			for(int i=0; i<fileNameList.size(); i++){
				String archiveTableName =(String)fileNameList.get(i);
				// Called with the archived file's TABLE_NAME and the name of the archive table to
				// create.
				AuditCategoryHandler.getInstance().createReportTable(tableName,archiveTableName);
				// Passes false so the ERP_MetaTable row for this archive table gets DELETED set to
				// false.
				changeERPMetaTable(archiveTableName,false);
			}
			String folderName= (String)fileDetailMap.get("FILE_NAME");
			String fileDirectory= (String)fileDetailMap.get("FILE_DIRECTORY");
			createStatus = loadData(folderName,fileDirectory,fileNameList);
		}
		catch(Exception e){
			e.printStackTrace();
			createStatus = false;
		}
		return createStatus;
	}
	
	/**
	 * Sets DELETED to status on the ERP_MetaTable row whose LOOKUP_TABLE_NAME equals
	 * archiveTableName. With no such row it does nothing, and errors are printed and swallowed.
	 */
	public static void changeERPMetaTable(String archiveTableName,boolean status)
	{
		try{
				Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"),archiveTableName, 0);
				DataObject dobj = CommonUtil.getPersistence().get("ERP_MetaTable",crit);
				Row r=dobj.getRow("ERP_MetaTable");
				if(r!=null)
				{
					r.set("DELETED",status);			
					dobj.updateRow(r);
					CommonUtil.getPersistence().update(dobj);
				}
			}catch(Exception e){e.printStackTrace();	}
	}
	
	/**
	 * Extracts the zip named folderName inside fileDirectory into that same directory, then loads
	 * fileDirectory/<table>.csv into each listed table and deletes the CSV. An exception ends the
	 * loop and returns false; tables loaded before the failure keep their data.
	 */
	private static boolean loadData(String folderName,String fileDirectory,ArrayList fileNameList) throws Exception
	{
		boolean loadData = true;
		try{ 
				// unZipFile catches its own exceptions, so a failed extraction does not stop the
				// load loop here.
				unZipFile(fileDirectory+File.separator+folderName,fileDirectory);
				for(int i=0;i<fileNameList.size();i++){
				String archiveTableName = (String)fileNameList.get(i);
				// Example: directory C:\arch and table t1 give C:\arch\t1.csv, which the next
				// replacement turns into C:\\arch\\t1.csv.
				String csvfileName = fileDirectory+File.separator+archiveTableName+".csv";
				// escape backslashes of the path for the load query
				csvfileName = csvfileName.replaceAll("\\\\","\\\\\\\\");
				logger.log(Level.INFO,"Loading Data for table : "+archiveTableName);
				QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// The load uses comma as the field separator, newline as the line terminator and a
				// double quote as the enclosing character.
				qr.loadDataQuery(archiveTableName, null ,csvfileName, ",","\\n", "\"");
				File file=new File(csvfileName);
				// The extracted CSV is removed once its table is loaded; the boolean result of
				// delete is not checked.
				file.delete();
			   }
		}
		catch(Exception ex){ ex.printStackTrace(); loadData = false;}
		return loadData;
	}
	
	/**
	 * Writes each zip entry to folderDirectory joined with the entry name, skipping entries whose
	 * canonical path falls outside folderDirectory. Exceptions are printed, not thrown, and the
	 * finally block closes whichever streams were opened.
	 */
	private static void unZipFile(String folderName,String folderDirectory){
		 BufferedOutputStream bufopStream=null;
		 FileInputStream fileipStream=null;
		 ZipInputStream zipipStream=null;
		 FileOutputStream fileopStream=null;
		 try {
			 fileipStream = new FileInputStream(folderName);
			 zipipStream = new ZipInputStream(new BufferedInputStream(fileipStream));
			 ZipEntry entry;
			 while ((entry = zipipStream.getNextEntry()) != null) {
				 // A fresh buffer is allocated for each entry, sized to BUFFER.
				 byte[] data = new byte[BUFFER];
			     
			     String destname = folderDirectory+File.separator+entry.getName();
			     // Example: an entry named ../x.csv resolves to the parent directory, fails the
			     // check and is not written.
			     if(!isInsideDirectory(new File(folderDirectory+File.separator), new File(destname))){
			    	 logger.log(Level.WARNING,"Skipping zip entry outside target directory : "+entry.getName());
			    	 continue;
			     }
			     fileopStream = new FileOutputStream(destname);
			     bufopStream = new BufferedOutputStream(fileopStream, BUFFER);
			    int count;
			    // read returns -1 at the end of the current entry, not of the whole archive, so
			    // this loop copies exactly one entry.
			    while ((count = zipipStream.read(data, 0, BUFFER)) != -1) {
			       bufopStream.write(data, 0, count);
			    }
			    bufopStream.flush();
			    // Closing here releases each entry's file before the next one is opened; the
			    // finally block closes the last stream a second time.
			    bufopStream.close();
			  }
			 zipipStream.close();}
		 catch(Exception e){e.printStackTrace();}
		 finally{
			 try {
				 if(bufopStream!=null)
					 bufopStream.close();
			     if(zipipStream!=null)
					 zipipStream.close();
			     if(fileopStream!=null)
					 fileopStream.close();
			     if(fileipStream!=null)
					 fileipStream.close();
		     }
		 	 catch (Exception e1) {e1.printStackTrace();}
		 }
	 }
	
	/**
	 * Canonical paths resolve "." and ".." segments before the prefix test. The separator is
	 * appended so that base /data/arch does not accept /data/archive2/x, whose path only shares
	 * the text prefix.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}
	
	
	
	/**
	 * Returns statusMessage "failed" when at least one AUDBackupedFileDetails row has STATUS
	 * exactly "Processing", and "success" otherwise.
	 */
	public static JSONObject checkLoadStatus() throws Exception
	{
		JSONObject json=new JSONObject();
		String statusMessage ="success";
		Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails","STATUS"),"Processing",0);				
		int size = CommonUtil.getCount("AUDBackupedFileDetails", c);
		if(size>0)
		   statusMessage="failed";
		json.put("statusMessage", statusMessage);
		return json;
	}
}
