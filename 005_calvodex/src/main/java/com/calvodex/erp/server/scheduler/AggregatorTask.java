/*
 * Aggregates rows into destination tables, driven by the AggregationTables configuration. For each
 * configured table pair, it selects the ERP_MetaTable entries of the source that have rows not yet
 * archived, plus the entries that look up the source. For each entry it fills in and runs the
 * configured UPDATE and INSERT templates, then moves ARCHIVE_ID up to MAX_ID. When a destination
 * reaches the split limit, the table is renamed to a timestamped split table, recreated empty and
 * registered in ERP_MetaTable. At the end of each pair, the destination's highest primary key is
 * stored as its MAX_ID.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AggregatorTask implements Task{

	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static Logger svrOutlogger = Logger.getLogger("SYSOUT");

	/*
	 * Row count at which a destination table is split up, read from the sym parameter table.
	 */
	private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter(
			"TABLE_SPLIT_UP_LIMIT"));

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - Stopped");
	}

	public String tostring() {
		return new String("Aggregator Task");
	}

	/**
	 * Logs the ids of the run and delegates all work to aggregate(), which reports any failure as
	 * a TaskExecutionException.
	 */
	public void executeTask(TaskContext taskCtx) throws TaskExecutionException {
		Long scheduleId = taskCtx.getScheduleID();
		Long taskId = taskCtx.getTaskID();
		Long instanceId = taskCtx.getID();
		logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Schedule ID : "+scheduleId);
		logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Task ID     : "+taskId);
		logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Instance ID : "+instanceId);
		aggregate();
	}

	/**
	 * Uses three statements on one connection. stmt walks the configuration rows, stmt1 walks the
	 * meta entries, and stmt2 runs every other query. Under JDBC, a new query on a statement
	 * closes its open result set, so the two loops need their own statements.
	 */
	public void aggregate() throws TaskExecutionException {

		logger.log(Level.INFO, "Starting Aggregator Task...");
		Connection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		ResultSet resultSet = null;
		ResultSet rs1 = null;
		ResultSet rs = null;
		try {
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			DatabaseMetaData meta = conn.getMetaData();
			// Declared outside the loop, so these keep their values across configuration rows. If
			// a destination reports no primary key, the previous key name (or "" for the first
			// row) stays in use.
			String primaryKey = "";
			Long maxPrimaryKey = 0L;
			rs = stmt.executeQuery("select "+
					"SOURCE_TABLE_NAME,"+
					"DESTINATION_TABLE_NAME,"+
					"UPDATE_QUERY,"+
					"INSERT_QUERY,"+
					"DESTINATION_DATE_COLUMN"+
					" from AggregationTables");
			while(rs.next())
			{
				String sourceTableName =  rs.getString("SOURCE_TABLE_NAME");
				String destinationTableName = rs.getString("DESTINATION_TABLE_NAME");
				String destinationDateColumn = rs.getString("DESTINATION_DATE_COLUMN");
				// Only the first key column returned is used, so a composite key contributes just
				// one column.
				resultSet = meta.getPrimaryKeys(null, null, destinationTableName.toLowerCase());
				if(resultSet.next())
				{
					primaryKey = resultSet.getString("COLUMN_NAME");
				}
				resultSet.close();
				// Matches entries of the source whose MAX_ID differs from ARCHIVE_ID, plus any
				// entry whose lookup table is the source.
				resultSet = stmt1.executeQuery("select LOOKUP_TABLE_NAME,ARCHIVE_ID,MAX_ID from ERP_MetaTable where ((TABLE_NAME='"+sourceTableName+"' and (MAX_ID != ARCHIVE_ID)) or lookup_table_name='"+sourceTableName+"')");
				while(resultSet.next())
				{
					String lookupTableName = resultSet.getString("LOOKUP_TABLE_NAME");
					Long archiveID = resultSet.getLong("ARCHIVE_ID");
					Long maxID = resultSet.getLong("MAX_ID");

					//update query
					String sqlQuery = rs.getString("UPDATE_QUERY");
					sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}", lookupTableName);
					sqlQuery = sqlQuery.replace("${ARCHIVE_ID}",archiveID.toString());
					sqlQuery = sqlQuery.replace("${MAX_ID}", maxID.toString());
					sqlQuery = sqlQuery.replace("${lt}", "<");
					logger.log(Level.INFO, Thread.currentThread() + "::::::::::::::::::::" + sqlQuery);
					// On mssql, the session language is set to English before each update. This
					// fixes how SQL Server reads date and month names in the query.
					if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql"))
					{
						logger.log(Level.INFO, Thread.currentThread() + "Setting Mssql Database language to English");
						stmt2.executeUpdate("SET LANGUAGE English");
					}
					int numberOfRowsLoaded = stmt2.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() +":"+destinationTableName +" table loaded with rows : "+numberOfRowsLoaded);
					//insert query
					sqlQuery = rs.getString("INSERT_QUERY");
					sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}", lookupTableName);
					sqlQuery = sqlQuery.replace("${ARCHIVE_ID}",archiveID.toString());
					sqlQuery = sqlQuery.replace("${MAX_ID}", maxID.toString());
					sqlQuery = sqlQuery.replace("${lt}", "<");
					svrOutlogger.log(Level.INFO, "::::::::::::::::::::" + sqlQuery);
					int numberOfRowsLoaded1 = stmt2.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() +":"+destinationTableName +" table loaded with rows : "+numberOfRowsLoaded1);
					//update archiveID
					stmt2.executeUpdate("update ERP_MetaTable set ARCHIVE_ID="+maxID +" where lookup_table_name='"+lookupTableName+"'");
					// The size check runs after each entry, so a split can happen in the middle of
					// the loop. Later entries then load into the new, empty table.
					rs1 = stmt2.executeQuery("select count(*) as ROW_COUNT from "+destinationTableName);
					if(rs1.next()){
						Long rowCount = rs1.getLong("ROW_COUNT");
						// The comparison is >=, so with a limit of 1000000, a table holding
						// exactly 1000000 rows is split.
						if(rowCount >= TABLE_MAX_ROWS_LIMIT){
							long time = System.currentTimeMillis();
							//Model of resultTable = [parent_tableName]_yyyyMMddHHmmssSSS
							String format = new String( "yyyyMMddHHmmssSSS"); 
							SimpleDateFormat df = new SimpleDateFormat(format);   

							// The split name is the destination name, an underscore, and 17 digits
							// for year, month, day, hour, minute, second and millisecond.
							String splitTableName=destinationTableName+"_"+df.format(new Timestamp(time));

							// The date range is read as strings. If the query returns no row, both
							// values stay "".
							rs1 = stmt2.executeQuery("select min("+destinationDateColumn+") as START_TIME ,max("+destinationDateColumn+") as END_TIME from "+destinationTableName);
							String startTime = "";
							String endTime ="";
							if(rs1.next()){
								startTime = rs1.getString("START_TIME");
								endTime = rs1.getString("END_TIME");
							}
							String createTableQuery = "";
							// The DDL is generated from the destination name before the rename, so
							// the recreated table keeps the original name.
							createTableQuery = queryGenerator.getCreateTrafTable(destinationTableName);
							rs1=stmt2.executeQuery("select max("+primaryKey+") from "+destinationTableName);
							if(rs1.next()){
								maxPrimaryKey=rs1.getLong(1);
							}
							//Rename only after the max id has been read from the table
							queryGenerator.alterTable(destinationTableName, splitTableName);
							stmt2.executeUpdate(createTableQuery);
							// Passes the original name, date range, split table name, highest key
							// and 0 to MetaTableHandler for the split table.
							Object[] values = new Object[]{destinationTableName, startTime, endTime, splitTableName, maxPrimaryKey, 0};
							MetaTableHandler.updateMetaTable(values);
							// Adds a fresh entry for the recreated table, with the destination as
							// both lookup and table name.
							stmt2.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME"+") values('"+destinationTableName+"','"+destinationTableName+"')");
						}
					}
				}

				//update max primary id
				String query = "select max("+primaryKey+") from "+destinationTableName;
				// If the destination is empty, max() is SQL NULL and getLong returns 0, so max_id
				// becomes 0. A configuration row whose source is this destination then finds new
				// rows through the MAX_ID != ARCHIVE_ID filter.
				resultSet = stmt2.executeQuery(query);
				if(resultSet.next())
				{
					maxPrimaryKey = resultSet.getLong(1);
				}
				stmt2.executeUpdate("update ERP_MetaTable set max_id="+maxPrimaryKey +" where lookup_table_name='"+destinationTableName+"'");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TaskExecutionException(e.getMessage());
		}
		finally{
			// Each close has its own try, so one failing close does not skip the rest. Result sets
			// close first, then statements, then the connection.
			try{
				if(resultSet != null){
					resultSet.close();
				}
			}catch(Exception ex){
				resultSet = null;
				ex.printStackTrace();
			}
			try{
				if(rs1 != null){
					rs1.close();
				}
			}catch(Exception ex){
				rs1 = null;
				ex.printStackTrace();
			}
			try{
				if(rs != null){
					rs.close();
				}
			}catch(Exception ex){
				rs = null;
				ex.printStackTrace();
			}
			try{
				if(stmt2 != null){
					stmt2.close();
				}
			}catch(Exception ex){
				stmt2 = null;
				ex.printStackTrace();
			}
			try{
				if(stmt1 != null){
					stmt1.close();
				}
			}catch(Exception ex){
				stmt1 = null;
				ex.printStackTrace();
			}
			try{
				if(stmt != null){
					stmt.close();
				}
			}catch(Exception ex){
				stmt = null;
				ex.printStackTrace();
			}
			try{
				if(conn != null){
					conn.close();
				}
			}catch(Exception ex){
				conn = null;
				ex.printStackTrace();
			}
		}

		// Reached only on success, because the catch block rethrows.
		logger.log(Level.INFO, "Finished Aggregator Task...");
	}	
}
