/*
 * Builds a load statement for a delimited file of ActiveSync records and splits ActiveSync_Data
 * once its row count reaches TABLE_SPLIT_UP_LIMIT. A single instance, created when the class
 * loads, counts existing rows and caches the table's create statement. Each dumpToDB call recounts
 * the rows and reports status through the OWA dependency handler. When the limit is reached, it
 * passes the table and a timestamped name to alterTable, recreates the table from the cached
 * statement and records the split in ERP_MetaTable. The input file is deleted after every call,
 * whether it succeeds or fails.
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
import com.calvodex.erp.server.util.MetaTableHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASyncWriterUtil 
{
	private static Logger logger = Logger.getLogger(OWAWriterUtil.class.getName());
	private static String tableName = new String ("ActiveSync_Data");
	private static String tableCreateQuery = null; 
	/**
	 * Parsed when the class loads; a missing or non-numeric parameter throws NumberFormatException
	 * there and class initialisation fails.
	 */
	private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));
	/**
	 * Shared row count of ActiveSync_Data, refreshed by recordCount(); after startup only the
	 * synchronized dumpToDB changes it.
	 */
	private static int recordCount = 0;
	/**
	 * Declared after the fields it relies on: static initialisers run in textual order, so the
	 * count and create query set by the constructor are not overwritten by the 0 and null
	 * initialisers above; moving this line up would reset both.
	 */
	private static ASyncWriterUtil asyncWriterUtil = new ASyncWriterUtil();
	
	private ASyncWriterUtil()
	{
		recordCount();
		populateCreateTableQuery();
	}
	
	public static ASyncWriterUtil getInstance()
	{
		return asyncWriterUtil;
	}
	
	/**
	 * <p>
	 * Formats the given timestamp with the given date pattern.</p>
	 * @param timestamp java.sql.Timestamp
	 * @param format String
	 * @return String
	 */
	public static String getDateFormatString( Timestamp timestamp, String format )
	{
		// A per-call formatter avoids sharing a SimpleDateFormat, which is not thread-safe; it
		// uses the JVM default zone, and with yyyyMMddHHmmss it yields 14 digits.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format( timestamp );
	}
	
	private static void recordCount()
	{
		Connection con = null;
	    DataSet ds = null;
		try
		{
			RelationalAPI	rapi		= RelationalAPI.getInstance();
			con	= rapi.getConnection();
		  	
			SelectQuery	sq	= new SelectQueryImpl(Table.getTable("ActiveSync_Data"));
		    sq.addSelectColumn(Column.getColumn(null, "*").count());
		    ds	= rapi.executeQuery(sq, con);
		    if(ds.next()){
		    	// The count is read as text and parsed as an int; on any failure the exception is
		    	// only logged and recordCount keeps its previous value, 0 at startup.
		    	recordCount = Integer.parseInt(ds.getValue(1).toString());
		    	logger.log(Level.INFO,"OWAWriter : record Count beginning" + recordCount);
		    }	
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"OWAWriter :Exception while checking tablename  :: \n" + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			DBUtil.safeClose(ds,con);
		}
	}	
	
	private static void populateCreateTableQuery()
	{
	    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	    // Generated once at class load, and reused by every split to create the table again.
	    tableCreateQuery = queryGenerator.getCreateTableQuery("ActiveSync_Data");		
	}
	  
	private static String getCreateTableQuery()
	{
		return tableCreateQuery;
	}
	
	/**
	 * Synchronized so that recounting, splitting and resetting the shared count run for one caller
	 * at a time.
	 */
	public synchronized void dumpToDB( String fileName, Long serverID, Long orgID ) throws Exception
	{
		File	tmpFile		= null;
		String	sql		= null;
		Connection con	= null;
		Statement stmt	= null;
		DataSet ds = null;
		
		try 
		{
			RelationalAPI	rapi		= RelationalAPI.getInstance();
			con	= rapi.getConnection();

			stmt	= con.createStatement();
			tmpFile		= new File( fileName );
			
		    String filePath = tmpFile.getCanonicalPath();
		    // For example, C:\logs\a.txt becomes C:/logs/a.txt inside the SQL text.
		    filePath = filePath.replace( '\\', '/' );
		    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

		    sql = queryGenerator.loadDataQuery(tableName, new String[]{"COLTIME","USER_NAME","DEVICE_TYPE","DEVICE_ID",
		    		"ASYNC_CMD","SYNC_FOLDER","FILTER_TYPE","SYNC_TYPE","IS_MAIL","MAILBOX_ID","DOMAIN_ID","SERVER_ID","CLIENT_IP"}, filePath, queryGenerator.getFieldDelimiter(), null, null);
		    logger.log(Level.INFO, "rawtbl query=" + sql);
		    int updated_rows = 0;		  		   
		    
		    // Recounted before the limit check because rows may have been added since the last
		    // count.
		    recordCount();
		    updateGatheredRows(updated_rows,serverID, orgID);

		    logger.log(Level.INFO,"OWAWriter : record Coount dumpDB:" + recordCount);
		    if(recordCount>=TABLE_MAX_ROWS_LIMIT)
		    {
		    	logger.log(Level.INFO,"OWAWriter : record Count splitting :" + recordCount);
		    	long time = System.currentTimeMillis();
				//get the format
				String format = new String("yyyyMMddHHmmss");
				// The suffix is the local time of the split, from year down to second, as 14
				// digits.
				String splitTableName = new String("ActiveSync_Data"+"_"+getDateFormatString(new Timestamp(time),format));
			    	                                                                                                        
				// Captures the COLTIME range and the highest ActiveSync_ID of the rows being split
				// off, all stored in the metadata row.
				SelectQuery	sq	= new SelectQueryImpl(Table.getTable(tableName));
			    sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
				sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").maximum());
				sq.addSelectColumn(Column.getColumn(tableName, "ActiveSync_ID").maximum());

			    ds	= rapi.executeQuery(sq, con);
			    String minTime = null;
			    String maxTime = null;
			    String maxID  = null;
			    if(ds.next())
			    {
			    	 minTime = ds.getValue(1).toString();
			    	 maxTime= ds.getValue(2).toString();
			    	 maxID = ds.getString(3).toString();
			    }
			    // alterTable is given the live and split names first, and then the live table is
			    // created again from the cached statement.
			    queryGenerator.alterTable(tableName, splitTableName);
			    stmt.executeUpdate(getCreateTableQuery());
		    	// In order: source table, earliest and latest COLTIME, split table, highest ID,
		    	// and 0.
		    	Object [] values = {"ActiveSync_Data",minTime,maxTime,splitTableName,maxID,0};
				//update to ERP_MetaTable
			    MetaTableHandler.updateMetaTable(values);
			    stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('ActiveSync_Data','ActiveSync_Data')");
			    // Reset so the static count matches the new table until the next recount.
			    recordCount = 0;    	
		    }
		}
		catch( ModuleException me ) 
		{
			me.printStackTrace();
			// A ModuleException is rethrown as is, without the SQL logging done below.
			throw me;
		}
		catch( Exception ex )
		{
			// Other exceptions are logged and passed on to the caller.
			logger.log(Level.INFO,"OWAWriter :Exception while loading to raw table  ::  \n" + sql + " - " + ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		finally 
		{
			try
			{
				// Cleanup runs on success and failure, and its own errors are only printed so they
				// do not replace an exception already thrown.
				DBUtil.safeClose(ds,stmt,con);
				if ( tmpFile != null ) 
				{
				    boolean del = tmpFile.delete();
					logger.log(Level.INFO,"OWAWriter : Deletion of flow log file :" + tmpFile + "::"+del);
					tmpFile = null;
			    } 
			}
			catch (Exception ex )
			{
				ex.printStackTrace();
			}  
		}	
	}
	
	/**
	 * Reports this server's gathering status to the OWA handler. Only when an IISServer row exists
	 * and updatedRows is 0 are checkLogType and then checkLogFields tried, and the first true one
	 * names the module. For example, checkLogType true gives moduleName LogType, apiName
	 * LogType_API, errorCode -1 and status 1; otherwise all three are null and status is 0.
	 */
	public void updateGatheredRows(int updatedRows,Long serverID,Long orgID) throws Exception
	{
		try
		{				
			String moduleName = null;
			Persistence pers = (Persistence)CommonUtil.getPersistence();
			// Loads every IISServer row, then picks this server's row in memory.
			SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));  			    
			sq.addSelectColumn(Column.getColumn(null, "*"));      		    
			DataObject iisDO = pers.get(sq);
			Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"),serverID,0 );
			Row iisRow = iisDO.getRow("IISServer",crit);
			
			if(iisRow != null && updatedRows == 0)
			{
				HashMap<String, Object> inputs = new HashMap<String, Object>();
				inputs.put("iisRow", iisRow);
				if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogType", inputs))
					moduleName = "LogType";
				else if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogFields", inputs))
					moduleName = "LogFields";
			}

			HashMap<String, String> inputs = new HashMap<String, String>();
			inputs.put("orgId",orgID.toString());
			inputs.put("serverId", serverID.toString());
			if(moduleName != null)
			{
				inputs.put("moduleName",moduleName);
				inputs.put("apiName", moduleName+"_API");
				inputs.put("errorCode", "-1");
				inputs.put("status", "1");
			}
			else
			{
				inputs.put("moduleName",null);
				inputs.put("apiName",null);
				inputs.put("errorCode",null);
				inputs.put("status", "0");
			}
			DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);

		}
		catch(Exception e)
		{
			// Every failure, including a null orgID or serverID, is only printed, so dumpToDB
			// carries on.
			e.printStackTrace();
		}
	}
}
