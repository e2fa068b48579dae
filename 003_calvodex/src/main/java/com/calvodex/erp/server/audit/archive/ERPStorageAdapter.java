/*
 * Storage adapter that, for each archived table, records its TIME_GENERATED range and then
 * rebuilds the UNIQUE_ID key column on the matching actual table. The range is written twice: as
 * epoch milliseconds in ArchiveTableDataDetails and as raw text in ERP_MetaTable. The
 * ArchiveTableDetails row that maps an archived table name to its actual name must already exist.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.StorageAdapter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;

public class ERPStorageAdapter implements StorageAdapter{
	private static boolean backupDBInProgress = false;


	public void moveArchiveTables(List tableNamesToBeMoved){
		Connection connection = null;
		String startTime = null;
		String endTime = null;
		Statement statement=null;
		ResultSet rs=null;
		try{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			// The range is recorded before the key column is rebuilt. Any exception ends the whole
			// loop as a RuntimeException, and tables handled before it keep their records.
			for(int i=0;i<tableNamesToBeMoved.size();i++){
				String tableName=(String)tableNamesToBeMoved.get(i);
				String query = "select min(TIME_GENERATED),max(TIME_GENERATED) from " + tableName; //NO I18N
				rs = statement.executeQuery(query);
				// An aggregate over an empty table still returns one row, with nulls. Parsing a
				// null time later throws, which ends the move.
				if(rs.next()){
					startTime = rs.getString(1);
					endTime = rs.getString(2);
				}
				updateArchiveTableDetails(tableName,startTime,endTime);
				updateTable(tableName);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			DBUtil.safeClose(rs, statement, connection);
		}		
	
	}

	public void cleanUpTables(List tableNamesToBeMoved){
		
	
	}

	public DataSet getArchiveData(String archiveTable, Criteria cri) throws Exception{
		return null;
	}
	
	private void updateTable(String tableName){
		try{
			DataObject dobj = CommonUtil.getPersistence().get("ArchiveTableDetails",(Criteria)null);  //No I18N
			Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"), tableName, QueryConstants.EQUAL);
			Row reqRow = dobj.getRow("ArchiveTableDetails", crit);
			String reportTable = (String)reqRow.get("ACTUAL_TABLENAME"); //No I18N
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The DBName setting is compared with "mssql" ignoring case. On that database the key
			// constraint must be dropped by its name, which is the table name plus _pkey, for
			// example T_pkey. Only then can the column be dropped.
			if (PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql")){
				String query = "ALTER TABLE "+reportTable+" DROP CONSTRAINT "+reportTable+"_pkey"; //NO I18N
				RunUpdateQuery(query);
				query = "ALTER TABLE "+reportTable+" DROP COLUMN UNIQUE_ID";	//No I18N
				RunUpdateQuery(query);	
				query = "ALTER TABLE "+reportTable+" ADD UNIQUE_ID INT NOT NULL IDENTITY CONSTRAINT "+reportTable+"_pkey PRIMARY KEY"; //NO I18N
				RunUpdateQuery(query);
			}else{
			String query = "alter table "+reportTable+" drop column UNIQUE_ID";	//No I18N
			RunUpdateQuery(query);	
			// For other databases the query generator supplies the auto-increment column type. The
			// primary key is added in the same statement.
			query = "alter table "+reportTable+" add UNIQUE_ID "+qr.getAutoIncrementString()+",ADD PRIMARY KEY (UNIQUE_ID)"; //NO I18N
			RunUpdateQuery(query);
			}

		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Errors while running or closing are printed or ignored and never reach the caller.
	 */
	private static void RunUpdateQuery(String query) {
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			stmt.executeUpdate(query);
	   
		}  catch (Exception exp) {
			exp.printStackTrace();
		}
		finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception exp) {
				stmt = null;
				con = null;
			}
		}   
	}

	/**
	 * Both times must begin in yyyy-MM-dd HH:mm:ss form. They are parsed in the default time zone
	 * to epoch milliseconds for ArchiveTableDataDetails. The two new rows are saved with one add.
	 */
	private void updateArchiveTableDetails(String tableName,String startTime,String endTime) throws Exception{
		
		Hashtable archiveTableDetail = getArchiveTableId(tableName);
		DataObject archiveDO=CommonUtil.getPersistence().constructDataObject();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //No I18N
  
		Row archiveDateRow=new Row("ArchiveTableDataDetails"); //No I18N
		archiveDateRow.set("ARCHIVE_TABLE_ID",archiveTableDetail.get("ARC_ID"));
		archiveDateRow.set("START_TIME",sdf.parse(startTime).getTime());
		archiveDateRow.set("END_TIME",sdf.parse(endTime).getTime());
		  
		Row metaRow=new Row("ERP_MetaTable"); //No I18N
	  	metaRow.set("TABLE_NAME",archiveTableDetail.get("TABLE_NAME"));
	  	metaRow.set("START_TIME",startTime);
	  	metaRow.set("END_TIME",endTime);
	  	metaRow.set("LOOKUP_TABLE_NAME",tableName);
		archiveDO.addRow(archiveDateRow);
		archiveDO.addRow(metaRow);
	  	CommonUtil.getPersistence().add(archiveDO); 
	  
	}
	/**
	 * Returns ARC_ID and TABLE_NAME from the first ArchiveTableDetails row whose
	 * ARCHIVED_TABLENAME matches.
	 */
	private Hashtable getArchiveTableId(String tableName) throws Exception
	{
		Hashtable retVal = new Hashtable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ArchiveTableDetails"));
		query.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ARCHIVE_TABLE_ID"));
		query.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ACTUAL_TABLENAME"));
		Criteria c = new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"), tableName, QueryConstants.EQUAL);
		query.setCriteria(c);
		DataObject archiveDO = CommonUtil.getPersistence().get(query);
		Row archiveRow = archiveDO.getFirstRow("ArchiveTableDetails");
		retVal.put("ARC_ID", (Long)archiveRow.get("ARCHIVE_TABLE_ID"));
		retVal.put("TABLE_NAME", (String)archiveRow.get("ACTUAL_TABLENAME"));
		return retVal;
	}


}
