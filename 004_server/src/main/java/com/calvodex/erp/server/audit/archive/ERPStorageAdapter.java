/*
 * Records the time span of each table the archiver has moved and then rebuilds the UNIQUE_ID key
 * column of the matching live table. moveArchiveTables drives both steps per table name, and each
 * step looks the archived name up in ArchiveTableDetails to find its ARCHIVE_TABLE_ID and
 * ACTUAL_TABLENAME. Key rebuilding issues one DDL statement at a time through RunUpdateQuery, with
 * a separate statement form for MSSQL.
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

/**
 * Custom StorageAdapter Implementation Class.
 */
public class ERPStorageAdapter implements StorageAdapter {
	private static boolean backupDBInProgress = false;

	/**
	 * Records the time range of each archived table and rebuilds the UNIQUE_ID
	 * primary key of the corresponding actual table.
	 * 
	 * @param tableNamesToBeMoved
	 *            List of archived table names
	 */
	public void moveArchiveTables(List tableNamesToBeMoved) {
		Connection connection = null;
		String startTime = null;
		String endTime = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			// One connection and statement serve the whole list; each executeQuery on the same
			// statement implicitly closes the previous ResultSet, and finally closes only the
			// last.
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			String tableName = null;
			String query = null;
			for(int i=0;i<tableNamesToBeMoved.size();i++)
			{
				tableName = (String) tableNamesToBeMoved.get(i);
				query = "select min(TIME_GENERATED),max(TIME_GENERATED) from "+tableName;
				rs = statement.executeQuery(query);
				// An aggregate without GROUP BY yields one row even for an empty table, with both
				// values null, so the times are reassigned on every pass.
				if(rs.next())
				{
					startTime = rs.getString(1);
					endTime = rs.getString(2);
				}
				// The audit tables keep TIME_GENERATED as epoch milliseconds: those are written in the
				// "yyyy-MM-dd HH:mm:ss" form the details below parse.
				if(startTime != null && startTime.matches("\\d+"))
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Formatting keeps whole seconds only, so a value 1500 ms past a second is
					// stored as that second.
					startTime = sdf.format(new java.util.Date(Long.parseLong(startTime)));
					endTime = sdf.format(new java.util.Date(Long.parseLong(endTime)));
				}
				// The time range is recorded before the primary key is rebuilt; an empty table has none.
				if(startTime != null && endTime != null)
				{
					updateArchiveTableDetails(tableName,startTime,endTime);
				}
				
				
				updateTable(tableName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			DBUtil.safeClose(rs, statement, connection);
		}
	}

	/**
	 * No cleanup is performed.
	 */
	public void cleanUpTables(List tableNamesToBeMoved) {
	}

	/**
	 * Archived data retrieval is not supported; always returns null.
	 */
	public DataSet getArchiveData(String archiveTable, Criteria cri)
			throws Exception {
		return null ;
	}

	/**
	 * Archived data retrieval is not supported; always returns null.
	 */
	public DataSet getArchiveData(SelectQuery query) throws Exception {
		return null ;
	}
	
	/**
	 * Method to update table
	 * @param tableName
	 *            the tableName for which you want to update
	 */
	
	private void updateTable(String tableName)
	{
		try{
		// Every ArchiveTableDetails row is read and the archived name is matched in memory. Any
		// failure here is printed and swallowed, so moveArchiveTables continues with the next
		// table.
		DataObject dobj = CommonUtil.getPersistence().get("ArchiveTableDetails",
				(Criteria) null);
		Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails","ARCHIVED_TABLENAME"),tableName,QueryConstants.EQUAL); 
		Row reqRow = dobj.getRow("ArchiveTableDetails",crit);
		String reportTable = (String)reqRow.get("ACTUAL_TABLENAME");
		   
		QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();
		
		// SQL Server will not drop a column a constraint still uses, so the primary key
		// constraint, named <table>_pkey, goes first; for table T that is ALTER TABLE T DROP
		// CONSTRAINT T_pkey, and the column returns as an IDENTITY key under the same name.
		if(PersistenceInitializer.getConfigurationValue("DBName").equalsIgnoreCase("mssql"))
		{
			String query  = "ALTER TABLE "+reportTable+" DROP CONSTRAINT "+reportTable+"_pkey";
			RunUpdateQuery(query);
			
			query  = "ALTER TABLE "+reportTable+" DROP COLUMN UNIQUE_ID";
			RunUpdateQuery(query);
			
			query = "ALTER TABLE "+reportTable+" ADD UNIQUE_ID INT NOT NULL IDENTITY CONSTRAINT "+reportTable+"_pkey PRIMARY KEY";
			RunUpdateQuery(query);
		}
		else
		{
			// Other databases get no separate constraint drop; the column is re-added with the
			// generator's auto-increment clause and a primary key in one statement.
			String query = "alter table "+reportTable+" drop column UNIQUE_ID";
			RunUpdateQuery(query);
						
			query = "alter table "+reportTable+" add UNIQUE_ID "+qr.getAutoIncrementString()+",ADD PRIMARY KEY (UNIQUE_ID)";
			RunUpdateQuery(query);
		}
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call opens and closes its own connection. Errors are printed and swallowed, so a caller
	 * never learns whether a statement ran and the next statement in a sequence still executes.
	 */
	private static void RunUpdateQuery( String query)
	  {
	   RelationalAPI rapi = RelationalAPI.getInstance();
	   
	   Connection con = null;
	   Statement stmt = null;
	   
	   try {
	     con = rapi.getConnection();
	     stmt = con.createStatement();
	     stmt.executeUpdate(query);
	   }
	   catch(Exception exp) {
	     exp.printStackTrace();
	   }
	   finally {
	     try {
	       if (stmt != null) stmt.close();
	       if (con != null) con.close();
	     }
	     catch(Exception exp) {
	       stmt =  null;
	       con = null;
	     }
	   }
	  } 
	
	/**
	 * Writes an ArchiveTableDataDetails row holding the range as epoch milliseconds and an
	 * ERP_MetaTable row holding it as text, with LOOKUP_TABLE_NAME set to the archived name, in
	 * one add call.
	 */
	private void updateArchiveTableDetails(String tableName,String startTime,String endTime) throws Exception
	{
		Hashtable archiveTableDetail = getArchiveTableId(tableName);
		DataObject archiveDO = CommonUtil.getPersistence().constructDataObject();
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Row archiveDateRow = new Row("ArchiveTableDataDetails");
		archiveDateRow.set("ARCHIVE_TABLE_ID",archiveTableDetail.get("ARC_ID"));
		archiveDateRow.set("START_TIME",sdf.parse(startTime).getTime());
		archiveDateRow.set("END_TIME",sdf.parse(endTime).getTime());
		
		//inside erp_metatable
		Row metaRow = new Row("ERP_MetaTable");
		metaRow.set("TABLE_NAME",archiveTableDetail.get("TABLE_NAME"));
		metaRow.set("START_TIME",startTime);
		metaRow.set("END_TIME",endTime);
		metaRow.set("LOOKUP_TABLE_NAME",tableName);
		
		archiveDO.addRow(archiveDateRow);
		archiveDO.addRow(metaRow);
		
		CommonUtil.getPersistence().add(archiveDO);
	}
	
	/**
	 * Reads the first ArchiveTableDetails row for the archived name; a null ARCHIVE_TABLE_ID or
	 * ACTUAL_TABLENAME makes Hashtable.put throw NullPointerException.
	 */
	private Hashtable getArchiveTableId(String tableName) throws Exception
    {
		Hashtable retVal = new Hashtable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ArchiveTableDetails"));
		query.addSelectColumn(Column.getColumn("ArchiveTableDetails","ARCHIVE_TABLE_ID"));
		query.addSelectColumn(Column.getColumn("ArchiveTableDetails","ACTUAL_TABLENAME"));
		Criteria c = new Criteria(Column.getColumn("ArchiveTableDetails","ARCHIVED_TABLENAME"),tableName,QueryConstants.EQUAL);
		query.setCriteria(c);
		DataObject archiveDO = CommonUtil.getPersistence().get(query);
		Row archiveRow = archiveDO.getFirstRow("ArchiveTableDetails");
		retVal.put("ARC_ID",(Long)archiveRow.get("ARCHIVE_TABLE_ID"));
		retVal.put("TABLE_NAME",(String)archiveRow.get("ACTUAL_TABLENAME"));
		return (retVal);
    }

}
