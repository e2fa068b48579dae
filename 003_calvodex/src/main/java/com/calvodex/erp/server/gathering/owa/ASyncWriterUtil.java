/*
 * Singleton that loads ActiveSync log files into the ActiveSync_Data table and rotates that table
 * once it grows large. Loading the class creates the instance, which counts the table's rows and
 * caches the create-table SQL. dumpToDB, which is synchronized so calls run one at a time, builds
 * and logs a load-data query, refreshes the row count and reports gathering status through
 * updateGatheredRows. When the count reaches TABLE_SPLIT_UP_LIMIT, it renames the table to a
 * timestamped name, recreates it empty and records the archived range in ERP_MetaTable.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASyncWriterUtil{

	private static Logger logger = Logger.getLogger(OWAWriterUtil.class.getName());
	private static  String tableName				= new String("ActiveSync_Data");
	private static String tableCreateQuery  = null;
	/**
	 * Read at class initialization; a parameter value that does not parse as a long makes class
	 * initialization fail.
	 */
	private static final long TABLE_MAX_ROWS_LIMIT 	= Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));

	/**
	 * Shared row count, refreshed before each threshold check and reset to 0 after a split.
	 */
	private static int recordCount = 0;
	/**
	 * Static initializers run in textual order, so recordCount = 0 and tableCreateQuery = null are
	 * assigned before this constructor fills them, and are not later overwritten.
	 */
	private static ASyncWriterUtil asyncWriterUtil = new ASyncWriterUtil();

	private ASyncWriterUtil()
	{
		ASyncWriterUtil.recordCount();
		populateCreateTableQuery();
	}

	public static ASyncWriterUtil getInstance()
	{
		return asyncWriterUtil;
	}

	/**
	 * Uses the JVM's default time zone, unlike the GMT strings elsewhere. The pattern
	 * "yyyyMMddHHmmss" yields 14 digits.
	 */
	public static String getDateFormatString(Timestamp tt, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(tt);
	}
	/**
	 * Counts rows with COUNT(*). If the query fails, the error is logged and the previous count is
	 * kept.
	 */
	private static void recordCount()
	{
		Connection con = null;
		DataSet ds = null;

		try {
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ActiveSync_Data"));
			sq.addSelectColumn(Column.getColumn(null,"*").count());
			ds = rapi.executeQuery(sq, con);

			if(ds.next()) {
				recordCount = Integer.parseInt(ds.getValue(1).toString());
				logger.log(Level.INFO,"OWAWriter : record Count beginning"+recordCount);
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO,"OWAWriter :Exception while checking tablename  :: \n" + ex.getMessage());
			ex.printStackTrace();
		}finally {
			DBUtil.safeClose(ds, con);
		}
	}
	/**
	 * The dialect-specific DDL is cached so that the table can be recreated under its original
	 * name after a split.
	 */
	private static void populateCreateTableQuery()
	{
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		tableCreateQuery = queryGenerator.getCreateTableQuery(tableName);
	}

	private static String getCreateTableQuery()
	{
		return tableCreateQuery;
	}
	/**
	 * dumps the collected data into db
	 * @param fileName
	 * @throws Exception
	 */
	public synchronized void dumpToDB(String fileName,Long serverID,Long orgID ) throws Exception{
		File tmpFile			= null;
		String sql  		    = null;
		Connection con 			= null;
		Statement stmt			= null;
		DataSet ds = null;


		try {
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();

			stmt = con.createStatement();
			tmpFile = new File(fileName);
			// The canonical path is converted to forward slashes before it is placed in the load
			// statement.
			String filePath = tmpFile.getCanonicalPath();
			filePath = filePath.replace('\\','/');
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			sql = queryGenerator.loadDataQuery(tableName, new String[] {"COLTIME","USER_NAME","DEVICE_TYPE","DEVICE_ID","ASYNC_CMD","SYNC_FOLDER","FILTER_TYPE","SYNC_TYPE","IS_MAIL","MAILBOX_ID","DOMAIN_ID", "SERVER_ID","CLIENT_IP"}, filePath, queryGenerator.getFieldDelimiter(), null, null);

			logger.log(Level.INFO,"rawtbl query="+sql);

			int updated_rows= 0;

			// The count is refreshed from the database so that the threshold check reflects the
			// table's current size.
			ASyncWriterUtil.recordCount();
			// updated_rows is 0 here, so updateGatheredRows runs its log type and log field checks
			// whenever the server has an IISServer row.
			updateGatheredRows(updated_rows,serverID,orgID);
			logger.log(Level.INFO,"OWAWriter : record Coount dumpDB:"+recordCount);

			// Once the table is full, rename it and start a fresh one
			if(recordCount >= TABLE_MAX_ROWS_LIMIT)
			{
				logger.log(Level.INFO,"OWAWriter : record Count splitting :"+recordCount);
				long time = ( System.currentTimeMillis());
				String format = new String("yyyyMMddHHmmss");
				// Produces "ActiveSync_Data_" followed by the 14-digit time of the split.
				String splitTableName = new String("ActiveSync_Data_"+getDateFormatString(new Timestamp(time),format));

				// The COLTIME range and the highest ActiveSync_ID are read before the rename, so
				// they describe the rows being archived.
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").maximum());
				sq.addSelectColumn(Column.getColumn(tableName,"ActiveSync_ID").maximum());
				ds = rapi.executeQuery(sq, con);

				String minTime = null;
				String maxTime = null;
				String maxID   = null;
				if(ds.next()) {
					minTime = ds.getValue(1).toString();
					maxTime = ds.getValue(2).toString();
					maxID = ds.getString(3).toString();
				}


				// The full table is renamed, and an empty table is then created under the original
				// name to take new loads.
				queryGenerator.alterTable(tableName, splitTableName);
				stmt.executeUpdate(ASyncWriterUtil.getCreateTableQuery());

				// The ERP_MetaTable row matching the fixed END_TIME in the WHERE clause gets the
				// archived range and the split table name. A new row pointing at ActiveSync_Data
				// is then inserted for the fresh table.
				stmt.executeUpdate("update ERP_MetaTable set END_Time= '"+maxTime+
						"', START_TIME = '"+minTime+"', MAX_ID = "+maxID+", LOOKUP_TABLE_NAME = '"+splitTableName+"' "+
						"where END_TIME= '1970-01-01 00:00:00' and TABLE_NAME='ActiveSync_Data'");
				stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) "+
						"values ('ActiveSync_Data','ActiveSync_Data')");
				recordCount = 0;
			}
		}
		catch(ModuleException me) {
			me.printStackTrace();
			throw me;
		}
		catch (Exception ex) {
			logger.log(Level.INFO,"OWAWriter :Exception while loading to raw table  ::  \n" + sql + " - "+ ex.getMessage());
			ex.printStackTrace();
			throw ex;
		} finally {
			// Resources are closed and the source file is deleted whether or not the load
			// succeeded. Errors during cleanup are printed and not thrown, so they do not replace
			// an exception already in flight.
			try {
				DBUtil.safeClose(ds,stmt,con);
				if(tmpFile!=null) {
					boolean del = tmpFile.delete();
					logger.log(Level.INFO,"OWAWriter : Deletion of flow log file :" + tmpFile+"::"+del);
					tmpFile = null;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Looks up the server's IISServer row and, when updatedRows is 0, asks the OWA handler to run
	 * checkLogType and then checkLogFields; the first that returns true names the module. The
	 * status map carries errorCode -1 and status 1 when a module was named, and null fields with
	 * status 0 otherwise. Every exception is printed and swallowed, so dumpToDB continues.
	 */
	public void updateGatheredRows(int updatedRows,Long serverID,Long orgID) throws Exception 
	{
	   try{
	       String moduleName = null;
	       Persistence pers = CommonUtil.getPersistence();
	       SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
	       sq.addSelectColumn(Column.getColumn(null,"*"));
	       // All IISServer rows are loaded, and the row for this server is then picked out of the
	       // DataObject in memory.
	       DataObject iisDO = pers.get(sq);
	       Criteria crit = new Criteria(Column.getColumn("IISServer","SERVER_ID"),serverID, 0);
	       Row iisRow = iisDO.getRow("IISServer",crit); 
	       
	       if(iisRow != null) {
	        if(updatedRows == 0){
	         HashMap<String, Object> inputs = new HashMap<String, Object>();
	         inputs.put("iisRow",iisRow);
	   
	         // checkLogType takes precedence, so checkLogFields is consulted only when it returns
	         // false.
	         if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogType",inputs)){
	          moduleName = "LogType";
	         }
	         else if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogFields",inputs)) {
	          moduleName = "LogFields";
	         }
	        }
	       }
	       HashMap<String, String> inputs = new HashMap<String, String>();
	   inputs.put("orgId", orgID.toString());
	   inputs.put("serverId", serverID.toString());
	   
	   if(moduleName != null){
	    inputs.put("moduleName", moduleName);
	    inputs.put("apiName", moduleName+"_API");
	    inputs.put("errorCode", "-1");
	    inputs.put("status", "1");
	   }
	   else{
	    inputs.put("moduleName", null);
	    inputs.put("apiName", null);
	    inputs.put("errorCode", null);
	    inputs.put("status", "0");
	   }
	   DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);
	  }
	  catch(Exception e){
	   e.printStackTrace();
	  }
	 }
}
