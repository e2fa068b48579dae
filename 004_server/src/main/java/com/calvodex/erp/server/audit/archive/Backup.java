/*
 * Exports single tables to CSV files under the configured archive directory, and zips chosen files
 * in a directory, deleting the zipped sources afterwards. It also records a zip and the archived
 * tables it holds in AUDBackupedFileDetails and AUDBackupedTableDetails, then drops those tables
 * from the database. backupArchiveTableDetails must run after the zip exists and its table list is
 * known, because it writes the child rows first and then derives the file's time range from them.
 * updateBackupedTableDetails adds one table-detail row for a file id the caller already holds, and
 * executeQuery runs an arbitrary SQL string on a pooled connection.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backup {
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Size in bytes of both the read buffer and each chunk copied into the zip stream.
	 */
	static final int BUFFER = 5240;
	
	/**
	 * Stops with an exception before any dump query is built when the backup volume's usable space
	 * is below the figure DBUtil reports for the table. Any exception is printed and then rethrown
	 * to the caller.
	 */
	public static void backupTable(String table, String csvName) throws Exception{
		try{
			logger.log(Level.INFO,"Backup table :"+table);
			String backupDir = getBackupDir();
			Path path = Paths.get(backupDir);
			FileStore fileStore = Files.getFileStore(path);
			Long tableSize = DBUtil.getTableSize(table);
			
			if(fileStore.getUsableSpace() < tableSize){
				throw new Exception("erp_admin_archive_settings_run_now_no_space");
			}
			
			// The CSV is named after the table unless csvName is given, so that several dumps of
			// one table can use distinct names.
			String fileName = backupDir+File.separator+table+".csv";
			
			if(csvName != null){
				fileName = backupDir+File.separator+csvName+".csv";
			}
			
			if(!fileName.startsWith("\\\\")){
				fileName = fileName.replace("\\", "\\\\");
			}
			
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
	
			String dumpDataQuery = qr.dumpDataQuery(table, null, fileName, ",", "\\n", "\"");
			logger.log(Level.INFO,"Backup table Query:"+dumpDataQuery);
			
			// The query generator reports failure through the returned string rather than by
			// throwing, so a result starting with CopyException becomes the exception message.
			if(dumpDataQuery.startsWith("CopyException")){
				throw new Exception(dumpDataQuery);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}	
	}

	/**
	 * Builds ARCHIVE_DIRECTORY plus "tableBackup" with a trailing separator and creates it when
	 * absent. On any error the exception is printed and the partly built string is returned, which
	 * may still be empty.
	 */
	private static String getBackupDir() {
		String baseDataBacUpDir = "";
		try {
			baseDataBacUpDir = CommonUtil.getSymParameter("ARCHIVE_DIRECTORY"); 
			baseDataBacUpDir = baseDataBacUpDir + File.separator + "tableBackup" + File.separator;
			logger.log(Level.INFO,"Backup Directory:"+baseDataBacUpDir);
			File baseDir = new File(baseDataBacUpDir);
			if(!baseDir.exists()){ //if the directory does not exists, create
				baseDir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseDataBacUpDir;
}
	public static void createZipFile(String directoryName,String zipfolderName,ArrayList fileNameList) throws Exception{
		
			createZipFile(directoryName,zipfolderName,fileNameList,false);
	}
	/**
	 * Writes directoryName/zipfolderName.zip containing each file whose name is in fileNameList,
	 * or every file in the directory when isZipentiredirectory is true. Only files named in
	 * fileNameList are deleted afterwards, even when the whole directory was zipped.
	 */
	public static void createZipFile(String directoryName,String zipfolderName,ArrayList fileNameList,Boolean isZipentiredirectory) throws Exception
	 {
		 
		FileOutputStream fileopStream = null;
		ZipOutputStream zipopStream = null;
		BufferedInputStream bufopStream = null;
		FileInputStream fiStream = null;
		File directory = new File(directoryName);
		// The listing is taken before the zip file is created, so the new archive is never among
		// the files zipped or deleted.
		File[] files = directory.listFiles();
		boolean zipped = false;
		try{
			String zipFileNamePath = directory.getAbsolutePath()+File.separator+zipfolderName+".zip";
			fileopStream = new FileOutputStream(zipFileNamePath);
			zipopStream = new ZipOutputStream(new BufferedOutputStream(fileopStream));
			
			for( int i=0; i<files.length; i++)
			{
				String fileToZip = files[i].getName();
				// Entries are flat file names; subdirectories are not descended into.
				if(fileNameList.contains(fileToZip) || isZipentiredirectory ){
					fiStream = new FileInputStream(files[i]);
				bufopStream = new BufferedInputStream(fiStream, BUFFER);
				ZipEntry entry = new ZipEntry(fileToZip);
				zipopStream.putNextEntry(entry);
				byte[] data = new byte[BUFFER];
				int count;
				while((count = bufopStream.read(data, 0, BUFFER)) != -1){
					zipopStream.write(data, 0, count);
			    }
				fiStream.close();
				bufopStream.close();
				}
				
			}
			zipped = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally{
			try {
				// The zip stream is closed before the raw file stream so that buffered data and
				// the zip trailer reach the file first.
				if (zipopStream != null)
				zipopStream.close();
				if (fileopStream != null)
				fileopStream.close();
				
				if (bufopStream != null)
					bufopStream.close();
				
				if (fiStream != null)
					fiStream.close();
				// Listed source files are deleted only when zipping finished without an exception.
				for( int i=0; zipped && i<files.length; i++){
					String deleteFileName = files[i].getName(); 
					if(fileNameList.contains(deleteFileName)){
							files[i].delete();
					}
				}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	 }

	/* 
	 * AUDBackupedFileDetails and AUDBackupedTableDetails 
	 */
	public static void backupArchiveTableDetails(String tableName, String directoryName,String zipfolderName,ArrayList archiveTableNameList) throws Exception {
		
		DataObject	archiveBackupDO = CommonUtil.getPersistence().constructDataObject();
		String dbServer = CommonUtil.getDBServerName();
		String encodeType = "UTF-8";
		if(dbServer.equals("mssql")){
			encodeType = "UTF-16";
		}
				Row backupFileRow = new Row("AUDBackupedFileDetails");
				backupFileRow.set("TABLE_NAME", tableName);
				backupFileRow.set("FILE_NAME", zipfolderName+".zip");
				backupFileRow.set("FILE_DIRECTORY", directoryName);
				backupFileRow.set("IS_LOADED", false);
				backupFileRow.set("ENCODING_TYPE", encodeType);
				// The generated ARCHIVE_FILE_ID is filled in before anything is persisted, so the
				// child rows built below can reference it in the same add call.
				com.calvodex.erp.server.util.DBUtil.fillGeneratedValues(backupFileRow);
				Long archiveFileId = (Long) backupFileRow.get("ARCHIVE_FILE_ID");
				
				for(int i=0;i<archiveTableNameList.size();i++){
					String archiveTableName = (String) archiveTableNameList.get(i);
					addDeleteBackupTableDetails(archiveTableName, archiveBackupDO, archiveFileId);
				}
				archiveBackupDO.addRow(backupFileRow);
				// The file row and all child rows are persisted together before any table is
				// dropped, so the details survive even if a later drop fails.
				CommonUtil.getPersistence().add(archiveBackupDO);
				
				for(int i=0;i<archiveTableNameList.size();i++){
					String archiveTableName = (String) archiveTableNameList.get(i);
					logger.log(Level.INFO,"Starts Drop table :"+archiveTableName);
					com.calvodex.erp.server.util.DBUtil.dropTable(archiveTableName);
					RestoreUtil.changeERPMetaTable(archiveTableName,true);
					
					Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails","ARCHIVED_TABLENAME"),archiveTableName,QueryConstants.EQUAL);
					CommonUtil.getPersistenceLite().delete(crit);
					logger.log(Level.INFO,"Ends Drop table :"+archiveTableName);
				}
				// Must run after the add above, since it aggregates the child rows just persisted.
				updateStartEndTime(archiveFileId);
	}
	
	/*
	 *	To update start and end time for Backedup File details
	 */
	private static void updateStartEndTime(Long archiveFileId) {
		Connection connection = null;
	    DataSet dataSet = null;
	    Object startTime = null;
	    Object endTime = null;
	    try{
	    	SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDBackupedTableDetails"));
		    Column minColumn = Column.getColumn("AUDBackupedTableDetails", "START_TIME");
		    Column maxColumn = Column.getColumn("AUDBackupedTableDetails", "END_TIME");
		    sq.addSelectColumn(minColumn.minimum());
		    sq.addSelectColumn(maxColumn.maximum());
		    
		    Criteria crit = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVE_FILE_ID"), archiveFileId, QueryConstants.EQUAL);
		    sq.setCriteria(crit);
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(sq, connection);
		    // The MIN/MAX query yields a single row, so the loop just reads that row.
		    while (dataSet.next()) {
		       startTime = dataSet.getValue(1);
		       endTime = dataSet.getValue(2);
		    }
		    Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "ARCHIVE_FILE_ID"), archiveFileId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
			updateQuery.setUpdateColumn("START_TIME", startTime);
			updateQuery.setUpdateColumn("END_TIME", endTime);
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery );
	
	    	
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    finally{
	    	com.calvodex.erp.server.util.DBUtil.safeClose(dataSet, connection);
	    }
	  
	}

	/*
	 *	To insert a row in AUDBackupedTableDetails table 
	 */
	private static void addDeleteBackupTableDetails(String archiveTableName,DataObject archiveDO, Long archiveFileId) throws Exception {
		Table baseTable = Table.getTable("ArchiveTableDetails");
		Table joinTable = Table.getTable("ArchiveTableDataDetails");
		SelectQuery selectQuery = new SelectQueryImpl(baseTable);
		String[] columnList={"ARCHIVE_TABLE_ID","ARCHIVE_POLICY_ID","ACTUAL_TABLENAME","ARCHIVED_DATE"};
		selectQuery.addSelectColumns(com.calvodex.erp.server.util.DBUtil.getSelectColumnList("ArchiveTableDetails", columnList));
		String[] joinTableColList={"TABLE_DATA_ID","START_TIME","END_TIME"};
		selectQuery.addSelectColumns(com.calvodex.erp.server.util.DBUtil.getSelectColumnList("ArchiveTableDataDetails", joinTableColList));
		Join join = new Join(baseTable, joinTable, new String[] {"ARCHIVE_TABLE_ID"}, new String[] {"ARCHIVE_TABLE_ID"}, Join.INNER_JOIN); 
  	    selectQuery.addJoin(join);
  	    Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails","ARCHIVED_TABLENAME"),archiveTableName,QueryConstants.EQUAL);
  	    selectQuery.setCriteria(crit);
  	    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
  	    if(!dataObject.isEmpty()){
  	    	// With several matching rows, getRow takes the first of each table.
  	    	Row archiveTableRow = dataObject.getRow("ArchiveTableDetails");
  	    	Row archiveDateRow =dataObject.getRow("ArchiveTableDataDetails");
  	    	Row backupTableRow = new Row("AUDBackupedTableDetails");
			backupTableRow.set("ARCHIVE_POLICY_ID", archiveTableRow.get("ARCHIVE_POLICY_ID"));
			backupTableRow.set("ACTUAL_TABLENAME", archiveTableRow.get("ACTUAL_TABLENAME"));
			backupTableRow.set("ARCHIVED_DATE", archiveTableRow.get("ARCHIVED_DATE"));
			backupTableRow.set("ARCHIVED_TABLENAME", archiveTableName);
			backupTableRow.set("ARCHIVE_FILE_ID", archiveFileId);
			backupTableRow.set("START_TIME", archiveDateRow.get("START_TIME"));
			backupTableRow.set("END_TIME", archiveDateRow.get("END_TIME"));
			archiveDO.addRow(backupTableRow);
  	    }
  	    else{
  	    	SelectQuery sq = new SelectQueryImpl(Table.getTable("ERP_MetaTable"));
  	    	String[] columnsList={"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME"};
  	    	sq.addSelectColumns(com.calvodex.erp.server.util.DBUtil.getSelectColumnList("ERP_MetaTable", columnsList));
  	    	Criteria c = new Criteria(Column.getColumn("ERP_MetaTable","LOOKUP_TABLE_NAME"),archiveTableName,QueryConstants.EQUAL);
  	    	sq.setCriteria(c);
  	    	DataObject dobj = CommonUtil.getPersistence().get(sq);
  	    	if(!dobj.isEmpty()){
  	    		Row r =dobj.getRow("ERP_MetaTable");
  	    		Row backupTableRow = new Row("AUDBackupedTableDetails");
  	    		backupTableRow.set("ARCHIVE_POLICY_ID", 0);
  	    		backupTableRow.set("ACTUAL_TABLENAME", r.get("TABLE_NAME"));
  	    		// ARCHIVED_DATE keeps the raw END_TIME value, while START_TIME and END_TIME below
  	    		// are converted to epoch milliseconds.
  	    		backupTableRow.set("ARCHIVED_DATE", r.get("END_TIME"));
  	    		backupTableRow.set("ARCHIVED_TABLENAME", archiveTableName);
  	    		backupTableRow.set("ARCHIVE_FILE_ID", archiveFileId);
  	    		String startTime = r.get("START_TIME").toString();
  	    		String endTime = r.get("END_TIME").toString();
  	    		// The stored times are read as text in "yyyy-MM-dd HH:mm:ss" form.
  	    		// DateFormat.parse reads only the matching leading text, so any trailing
  	    		// fractional seconds are ignored.
  	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  	    		backupTableRow.set("START_TIME", sdf.parse(startTime).getTime());
  	    		backupTableRow.set("END_TIME",sdf.parse(endTime).getTime());
  	    		archiveDO.addRow(backupTableRow);
  	    	}
  	    }
	}
		
  	/**
  	 * Persists one AUDBackupedTableDetails row built from ERP_MetaTable, using the same fallback
  	 * mapping as addDeleteBackupTableDetails. When csvName is given, it replaces the table name in
  	 * ARCHIVED_TABLENAME, matching the CSV naming in backupTable. If no meta row matches, an empty
  	 * DataObject is added.
  	 */
  	public static void updateBackupedTableDetails(Long archiveFileId, String archiveTableName,String csvName) throws Exception{
  		
  		DataObject	 archiveBackupDO = CommonUtil.getPersistence().constructDataObject();
  		SelectQuery sq = new SelectQueryImpl(Table.getTable("ERP_MetaTable"));
	    String[] columnsList={"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME"};
	    sq.addSelectColumns(com.calvodex.erp.server.util.DBUtil.getSelectColumnList("ERP_MetaTable", columnsList));
	    Criteria c = new Criteria(Column.getColumn("ERP_MetaTable","LOOKUP_TABLE_NAME"),archiveTableName,QueryConstants.EQUAL);
	    sq.setCriteria(c);
	    DataObject dobj = CommonUtil.getPersistence().get(sq);
	    if(!dobj.isEmpty()){
	    	Row r =dobj.getRow("ERP_MetaTable");
	    	Row backupTableRow = new Row("AUDBackupedTableDetails");
	    	backupTableRow.set("ARCHIVE_POLICY_ID", 0);
	    	backupTableRow.set("ACTUAL_TABLENAME", r.get("TABLE_NAME"));
	    	backupTableRow.set("ARCHIVED_DATE", r.get("END_TIME"));
	    	backupTableRow.set("ARCHIVED_TABLENAME", archiveTableName);
	    	if(csvName != null){
	    		backupTableRow.set("ARCHIVED_TABLENAME", csvName);
	    	}
	    	backupTableRow.set("ARCHIVE_FILE_ID", archiveFileId);
	    	
	    	String startTime = r.get("START_TIME").toString();
	    	String endTime = r.get("END_TIME").toString();
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	backupTableRow.set("START_TIME", sdf.parse(startTime).getTime());
	    	backupTableRow.set("END_TIME", sdf.parse(endTime).getTime());
	    	archiveBackupDO.addRow(backupTableRow);
	    }
	    CommonUtil.getPersistence().add(archiveBackupDO);
	 }

  	/*
  	 * Executes the given query, either as an update or as a select
  	 */
  	
		public static void executeQuery(String query,Boolean isUpdate) {
			Connection conn = null;
			ResultSet rs = null;
			PreparedStatement stmt = null;
			try{
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.prepareStatement(query);
				if(isUpdate)
					stmt.executeUpdate();
				else
					rs = stmt.executeQuery();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			finally{
				com.calvodex.erp.server.util.DBUtil.safeClose(rs, stmt, conn);
			}
		}

	

}
