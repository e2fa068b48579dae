/*
 * Loads rows into aggregation tables as configured in AggregationTables and splits a destination
 * that grows too large. For each config row it finds the destination's primary key, then for each
 * matching ERP_MetaTable entry fills the UPDATE_QUERY and INSERT_QUERY templates with that entry's
 * lookup table and ID range, runs them, and marks the range archived. A destination that reaches
 * TABLE_MAX_ROWS_LIMIT rows is moved to a timestamped split table and created again. Three
 * statements share one connection because JDBC closes a statement's open result set when it runs
 * again: stmt holds the config cursor, stmt1 the meta-table cursor, stmt2 all nested work.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;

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
	/**
	 * Read and parsed once at class load; a parameter that is not a decimal long makes class
	 * initialisation fail.
	 */
	private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));
	
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - Stopped");
	}
	
    public String tostring() {
        return new String("Aggregator Task");
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleID = taskContext.getScheduleID();
        Long taskID = taskContext.getTaskID();
        Long instanceID = taskContext.getID();
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Schedule ID : " + scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Task ID     : " + taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Instance ID : " + instanceID);
        aggregate();
    }

	public void aggregate() throws TaskExecutionException {
		logger.log(Level.INFO, "Starting Aggregator Task...");
		Connection conn = null;
		Statement stmt = null, stmt1 = null, stmt2 = null;
		ResultSet resultSet = null, rs1 = null,rs = null;
		try {
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();
			stmt2 = conn.createStatement();
			DatabaseMetaData meta = conn.getMetaData();
           
			String primaryKey = "";
			// Both keep their value across config rows and are replaced only when the matching
			// query returns a row.
			Long maxPrimaryKey = 0L;
			rs = stmt.executeQuery("select SOURCE_TABLE_NAME,DESTINATION_TABLE_NAME,UPDATE_QUERY,INSERT_QUERY,DESTINATION_DATE_COLUMN from AggregationTables");
			while(rs.next())
			{
				String sourceTableName = rs.getString("SOURCE_TABLE_NAME");
				String destinationTableName = rs.getString("DESTINATION_TABLE_NAME");
				String destinationDateColumn = rs.getString("DESTINATION_DATE_COLUMN");
				// The name is lower-cased for the metadata lookup, and only the first key column
				// returned is kept.
				resultSet = meta.getPrimaryKeys(null, null, destinationTableName.toLowerCase());				
				if (resultSet.next()) {
					primaryKey = resultSet.getString("COLUMN_NAME"); // No I18N
				}
				resultSet.close();
				// Picks meta rows for this source whose MAX_ID still differs from ARCHIVE_ID, plus
				// any row whose lookup name equals the source name.
				resultSet = stmt1.executeQuery("select LOOKUP_TABLE_NAME,ARCHIVE_ID,MAX_ID from ERP_MetaTable where ((TABLE_NAME='"+ sourceTableName + "' and (MAX_ID != ARCHIVE_ID)) or lookup_table_name='"+ sourceTableName +"')");
				while(resultSet.next())
				{
					String lookupTableName = resultSet.getString("LOOKUP_TABLE_NAME");
					// getLong returns 0 for SQL NULL, so a null ID is substituted as 0.
					Long archiveID=resultSet.getLong("ARCHIVE_ID");
					Long maxID=resultSet.getLong("MAX_ID");

					String sqlQuery = rs.getString("UPDATE_QUERY");
					// Example: with archive 100 and max 250, a template clause 'ID > ${ARCHIVE_ID}
					// and ID ${lt}= ${MAX_ID}' becomes 'ID > 100 and ID <= 250', since ${lt} is
					// replaced by the less-than sign.
					sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}",lookupTableName);
					sqlQuery = sqlQuery.replace("${ARCHIVE_ID}", archiveID.toString());
					sqlQuery = sqlQuery.replace("${MAX_ID}", maxID.toString());
					sqlQuery = sqlQuery.replace("${lt}", "<"); // No I18N
					System.out.println("::::::::::::::::::::"+sqlQuery);
					int numberOfRowsLoaded = stmt2.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + ":" + destinationTableName + " table loaded with rows : " + numberOfRowsLoaded);

					sqlQuery = rs.getString("INSERT_QUERY");
					sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}",lookupTableName);
					sqlQuery = sqlQuery.replace("${ARCHIVE_ID}", archiveID.toString());
					sqlQuery = sqlQuery.replace("${MAX_ID}", maxID.toString());
					sqlQuery = sqlQuery.replace("${lt}", "<"); // No I18N
					svrOutlogger.log(Level.INFO, "::::::::::::::::::::"+sqlQuery);
					numberOfRowsLoaded = stmt2.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + ":" + destinationTableName + " table loaded with rows : " + numberOfRowsLoaded);
					// Setting ARCHIVE_ID to MAX_ID removes this lookup table from the MAX_ID !=
					// ARCHIVE_ID branch of the selection on later runs, so that branch does not
					// load the same range again.
					stmt2.executeUpdate("update ERP_MetaTable set ARCHIVE_ID="+ maxID + " where lookup_table_name='"+ lookupTableName +"'");
					rs1 = stmt2.executeQuery("select count(*) as ROW_COUNT from "+destinationTableName);
					if(rs1.next())
					{
						Long rowCount = Long.valueOf(rs1.getLong("ROW_COUNT"));
						// The split happens at the limit, not only above it: with a limit of
						// 1000000, a count of 1000000 already splits.
						if(rowCount >= TABLE_MAX_ROWS_LIMIT)
						{
							long time = System.currentTimeMillis();
							String format = new String("yyyyMMddHHmmssSSS"); // No I18N
							SimpleDateFormat df = new SimpleDateFormat(format);
							String splitTableName = destinationTableName + "_"+ df.format(new Timestamp(time)); // No I18N
							rs1 = stmt2.executeQuery("select min("+destinationDateColumn+") as START_TIME ,max("+destinationDateColumn+") as END_TIME from "+destinationTableName);
							String startTime ="";
							String endTime="";
							if(rs1.next())
							{
								startTime = rs1.getString("START_TIME");
								endTime = rs1.getString("END_TIME");
							}
							String createTableQuery = "";
							// The create statement is fetched while the destination still exists;
							// alterTable then gets the old and split names, and running the create
							// statement afterwards restores a table under the destination name.
							createTableQuery = queryGenerator.getCreateTrafTable(destinationTableName);
							rs1 = stmt2.executeQuery("select max("+primaryKey+") from "+destinationTableName);
							if(rs1.next())
							{
								maxPrimaryKey = rs1.getLong(1);
							}
							queryGenerator.alterTable(destinationTableName,splitTableName);
							stmt2.executeUpdate(createTableQuery);
							// This must precede the insert below: the meta row that named the
							// destination now names the split table with its time range and max
							// key, and running it after the insert would rewrite the new row too.
							stmt2.executeUpdate("update ERP_MetaTable set start_time='"+startTime+ "',end_time='" + endTime+ "',lookup_table_name='"+ splitTableName +"',max_id="+ maxPrimaryKey + " where lookup_table_name='"+ destinationTableName +"'");
							stmt2.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('"+destinationTableName+"','" + destinationTableName + "')");
						}
					}
				}
				// Records the destination's current top key on the meta row named after it; if the
				// table has no rows, max returns NULL and getLong gives 0.
				String query = "select max(" + primaryKey+ ") from "+destinationTableName;
				resultSet = stmt2.executeQuery(query);
				if (resultSet.next()) 
				{
					maxPrimaryKey = resultSet.getLong(1);
				}
				stmt2.executeUpdate("update ERP_MetaTable set max_id="+ maxPrimaryKey + " where lookup_table_name='"+ destinationTableName +"'");					
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw new TaskExecutionException(e.getMessage());
		}
		finally
		{
			// Each close has its own try so one failing close does not skip the rest; result sets
			// go first, then statements, then the connection.
			try
			{
				if(resultSet!=null)
				{
					resultSet.close();
				}
			}
			catch(Exception e)
			{
				resultSet = null;
				e.printStackTrace();
			}
			try
			{
				if(rs1!=null)
				{
					rs1.close();
				}
			}
			catch(Exception e)
			{
				rs1 = null;
				e.printStackTrace();
			}
			try
			{
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				rs = null;
				e.printStackTrace();
			}
			try
			{
				if(stmt2!=null)
				{
					stmt2.close();
				}
			}
			catch(Exception e)
			{
				stmt2 = null;
				e.printStackTrace();
			}
			try
			{
				if(stmt1!=null)
				{
					stmt1.close();
				}
			}
			catch(Exception e)
			{
				stmt1 = null;
				e.printStackTrace();
			}
			try
			{
				if(stmt!=null)
				{
					stmt.close();
				}
			}
			catch(Exception e)
			{
				stmt = null;
				e.printStackTrace();
			}
			try
			{
				if(conn!=null)
				{
					conn.close();
				}
			}
			catch(Exception e)
			{
				conn = null;
				e.printStackTrace();
			}			
		}
		logger.log(Level.INFO, "Finished Aggregator Task...");
	}
}
