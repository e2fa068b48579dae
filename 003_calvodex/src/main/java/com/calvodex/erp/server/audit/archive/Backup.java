/*
 * Backs up audit archive tables and then removes them from the database. backupTable dumps one
 * table to a CSV file in the archive backup directory, and createZipFile packs chosen files from a
 * directory into one zip. backupArchiveTableDetails saves one AUDBackupedFileDetails row for the
 * zip and one AUDBackupedTableDetails row for each archived table, all in a single add. Only after
 * that does it drop each archived table and remove its ArchiveTableDetails rows, and then it
 * copies the combined time range onto the file row. The file row's generated id links it to its
 * table rows, so it must exist before those rows are built.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backup {
	
	 private static Logger logger = Logger.getLogger("ERPLogger");
	static final int BUFFER = 5240;
	
   /**
    * Any failure is printed and then rethrown. That includes a generator result that starts with
    * "CopyException".
    */
   public static void backupTable(String table) throws Exception{		
		
		try {
			logger.log(Level.INFO,"Backup table :"+table);
			String backupDir=getBackupDir();
			String fileName = backupDir+File.separator+table + ".csv";
            // Paths that start with two backslashes are left alone. In any other path each
            // backslash is doubled, so C:\a\T.csv is passed on as C:\\a\\T.csv.
            if(!fileName.startsWith("\\\\")) {
                fileName = fileName.replace("\\", "\\\\");
            }
            QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The arguments are the comma field separator, the two characters backslash-n as line
            // end, and a double quote as the enclosing character. The generator runs the dump
            // and returns its query, or a text starting with "CopyException" when it failed.
            String dumpDataQuery = qr.dumpDataQuery(table, null, fileName,
                                       ",", "\\n", "\"");
			logger.log(Level.INFO,"Backup table Query:"+dumpDataQuery);	
			if(dumpDataQuery.startsWith("CopyException")){
				throw new Exception(dumpDataQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e; 
		}
	
	
   }
   /**
    * Builds the backup directory as the ARCHIVE_DIRECTORY parameter followed directly by
    * tableBackup and a separator, and creates it if it is missing. The parameter gets no separator
    * of its own, so its value must already end with one. If the lookup throws, the error is
    * printed and an empty string is returned.
    */
   private static String getBackupDir(){
    	
    	String baseDataBacUpDir="";
    	
    	try {
    		baseDataBacUpDir = CommonUtil.getSymParameter("ARCHIVE_DIRECTORY");
    		baseDataBacUpDir = baseDataBacUpDir+"tableBackup"+File.separator;
    		logger.log(Level.INFO,"Backup Directory:"+baseDataBacUpDir);	
    		File baseDir=new File(baseDataBacUpDir);
    		
    		if(!baseDir.exists()){
    			baseDir.mkdirs();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    	}
    	return baseDataBacUpDir;
    	
    }
   /**
    * Writes directoryName/zipfolderName.zip. Only files directly in that directory whose plain
    * names are in fileNameList are added, each under its bare file name. Errors while zipping are
    * printed and not rethrown, so the caller is not told of the failure. In that case the source
    * files are kept.
    */
   public static void createZipFile(String directoryName,String zipfolderName, ArrayList fileNameList) throws Exception {
 		FileOutputStream fileopStream = null;
 		ZipOutputStream zipopStream = null;
 		BufferedInputStream bufopStream = null;
 		FileInputStream fiStream = null;
 		File directory = new File(directoryName);
 		File[] files = directory.listFiles();
 		boolean zipped = false;
 		try {
 			String zipFileNamePath = directory.getAbsolutePath()+ File.separator+zipfolderName+".zip";
 			fileopStream = new FileOutputStream(zipFileNamePath);
 			zipopStream = new ZipOutputStream(new BufferedOutputStream(fileopStream));
 			for (int i = 0; i < files.length; i++) {
 				String fileToZip = files[i].getName();
 				if (fileNameList.contains(fileToZip)) {
 					fiStream = new FileInputStream(files[i]);
 					// Each listed file is copied into its entry in chunks of up to BUFFER bytes.
 					// Only the count actually read is written, so the last, shorter chunk adds no
 					// padding.
 					bufopStream = new BufferedInputStream(fiStream, Backup.BUFFER);
 					ZipEntry entry = new ZipEntry(fileToZip);
 					zipopStream.putNextEntry(entry);
 					byte data[] = new byte[Backup.BUFFER];
 					int count;
 					while ((count = bufopStream.read(data, 0, Backup.BUFFER)) != -1) {
 						zipopStream.write(data, 0, count);
 					}
 					fiStream.close();
 					bufopStream.close();

 				}
 			}
 			// This is reached only if every listed file was added. It is what allows the deletion
 			// in the finally block.
 			zipped = true;
 		} catch (Exception e) {
 			e.printStackTrace();
 		} finally {
 			try {
 				// The zip stream is closed before any source file is deleted, which finishes the
 				// archive first.
 				if (zipopStream != null) {
 					zipopStream.close();
 				}
 				if (fileopStream != null) {
 					fileopStream.close();
 				}
 				if (bufopStream != null) {
 					bufopStream.close();
 				}
 				if (fiStream != null) {
 					fiStream.close();
 				}
 				// The listed source files are deleted only when zipping finished without an
 				// exception.
 				for (int i = 0; zipped && i < files.length; i++) {
 					String deleteFileName = files[i].getName();
 					if (fileNameList.contains(deleteFileName)) {
 						files[i].delete();
 					}
 				}
 			}

 			catch (Exception e) {
 				e.printStackTrace();
 			}
 		}

 	}
   /**
    * The steps run in this order: build the file row, build one table row per archived table, save
    * them all, drop the tables, then fill in the time range. A failure in the lookup or in the
    * save is thrown before any table is dropped.
    */
   public static void backupArchiveTableDetails(String tableName, String directoryName, String zipfolderName,ArrayList archiveTableNameList) throws Exception
   	{
		DataObject archiveBackupDO=CommonUtil.getPersistence().constructDataObject();
		Row backupFileRow=new Row("AUDBackupedFileDetails");
		backupFileRow.set("TABLE_NAME",tableName);
		backupFileRow.set("FILE_NAME",zipfolderName+".zip");
		backupFileRow.set("FILE_DIRECTORY",directoryName);
		backupFileRow.set("IS_LOADED",false);
		// The file row gets its ARCHIVE_FILE_ID here, before it is saved. The table rows built
		// below store that id as their link to this file.
		DBUtil.fillGeneratedValues(backupFileRow);
		
		Long archiveFileId = (Long)backupFileRow.get("ARCHIVE_FILE_ID");
		for(int i=0;i<archiveTableNameList.size();i++){
			String archiveTableName = (String)archiveTableNameList.get(i);
			addDeleteBackupTableDetails(archiveTableName,archiveBackupDO,archiveFileId);
		}
		// The file row and every table row go into the same DataObject and are saved with one add
		// call.
		archiveBackupDO.addRow(backupFileRow);
		CommonUtil.getPersistence().add(archiveBackupDO);
		
		for(int i=0;i<archiveTableNameList.size();i++){
			String archiveTableName = (String)archiveTableNameList.get(i);
			logger.log(Level.INFO,"Starts Drop table :"+archiveTableName);
			String dropQuery = "drop table "+archiveTableName;
			// executeQuery prints failures and does not throw them. A table that fails to drop
			// therefore does not stop the loop, and its meta and detail cleanup below still run.
			executeQuery(dropQuery,true);
			RestoreUtil.changeERPMetaTable(archiveTableName,true);
			Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"), archiveTableName, QueryConstants.EQUAL);
			CommonUtil.getPersistenceLite().delete(crit);
			logger.log(Level.INFO,"Ends Drop table :"+archiveTableName);
		}
		// This runs last because it reads the table rows saved above.
		updateStartEndTime(archiveFileId);
	}	

/**
 * Takes the lowest START_TIME and the highest END_TIME over all table rows of this file and writes
 * them to the file row. For example, tables covering 100–200 and 150–300 give the file 100–300.
 * The aggregate query returns a single row. Errors are printed and not thrown.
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
			Criteria crit = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVE_FILE_ID"), archiveFileId,QueryConstants.EQUAL);
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()){
				startTime = dataSet.getValue(1);
				endTime = dataSet.getValue(2);
			}
			Criteria c = new Criteria(Column.getColumn("AUDBackupedFileDetails", "ARCHIVE_FILE_ID"), archiveFileId,QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupedFileDetails");
			updateQuery.setUpdateColumn("START_TIME", startTime);
			updateQuery.setUpdateColumn("END_TIME", endTime);
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(dataSet, connection);
		}
	}
     
   /**
    * Joins ArchiveTableDetails to ArchiveTableDataDetails on ARCHIVE_TABLE_ID for the given
    * archived table name. The first row of each table is copied into a new AUDBackupedTableDetails
    * row tied to archiveFileId. The row is only added to the caller's DataObject; saving it is
    * left to the caller.
    */
   private static  void addDeleteBackupTableDetails(String archiveTableName, DataObject archiveDO, Long archiveFileId) throws Exception{
    	Table baseTable = Table.getTable("ArchiveTableDetails");
		Table joinTable = Table.getTable("ArchiveTableDataDetails");
		SelectQuery selectQuery = new SelectQueryImpl(baseTable);
		String columnList[] = {"ARCHIVE_TABLE_ID","ARCHIVE_POLICY_ID",
				"ACTUAL_TABLENAME","ARCHIVED_DATE"
		};

		selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ArchiveTableDetails",columnList));
		String joinTableColList[] = {"TABLE_DATA_ID","START_TIME","END_TIME"
		};
		selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ArchiveTableDataDetails",joinTableColList));
		Join join = new Join(baseTable, joinTable, new String[]{"ARCHIVE_TABLE_ID"},new String[] {
	                    "ARCHIVE_TABLE_ID" }, Join.INNER_JOIN);
		selectQuery.addJoin(join);
		
		Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"), archiveTableName, QueryConstants.EQUAL);
		selectQuery.setCriteria(crit);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		// getRow takes the first row of each table, so only one data row's START_TIME and END_TIME
		// are copied.
		Row archiveTableRow = dataObject.getRow("ArchiveTableDetails");
		Row archiveDateRow = dataObject.getRow("ArchiveTableDataDetails");
		
		Row backupTableRow = new Row("AUDBackupedTableDetails");
		 backupTableRow.set("ARCHIVE_POLICY_ID",archiveTableRow.get("ARCHIVE_POLICY_ID"));
		 backupTableRow.set("ACTUAL_TABLENAME",archiveTableRow.get("ACTUAL_TABLENAME"));
		 backupTableRow.set("ARCHIVED_DATE",archiveTableRow.get("ARCHIVED_DATE"));
		 backupTableRow.set("ARCHIVED_TABLENAME",archiveTableName);
		 backupTableRow.set("ARCHIVE_FILE_ID",archiveFileId);
		 backupTableRow.set("START_TIME",archiveDateRow.get("START_TIME"));
		 backupTableRow.set("END_TIME",archiveDateRow.get("END_TIME"));
		
		archiveDO.addRow(backupTableRow);
		
    }
   
   /**
    * Runs the given SQL on its own connection. When isUpdate is false the result set is opened and
    * then closed without being read. Failures are printed, not thrown.
    */
   public static void executeQuery(String query,Boolean isUpdate){
	  	
	    Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement(query);
			if(isUpdate){
				stmt.executeUpdate();
			}
			else{
				rs = stmt.executeQuery();
			}
		 	
		}

	    catch (Exception e) {
		 	e.printStackTrace();	
		}	
		finally{
			DBUtil.safeClose(rs, stmt, conn);
		}
		
	}
   

}
