/*
 * Scheduled aggregation job that copies rows from source lookup tables into destination tables,
 * using SQL templates held in the AggregationTables table. For each template row it finds the
 * ERP_MetaTable entries whose id range has not been archived yet. It runs the update and insert
 * templates for the range between ARCHIVE_ID and MAX_ID, then moves ARCHIVE_ID forward to MAX_ID.
 * If a destination table reaches the configured row limit, it hands the table to QueryGenerator
 * and MetaTableHandler for a split. It then records the destination's new highest key as its
 * MAX_ID. All the work runs on one connection, and any exception ends the run.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AggregatorTask implements Task
{
    private static Logger logger = Logger.getLogger("GatheringLogger");
    private static Logger svrOutlogger = Logger.getLogger("SYSOUT");
    /**
     * Read once when the class is initialised; Long.parseLong throws if the TABLE_SPLIT_UP_LIMIT
     * parameter is missing or not a whole number, and the class then cannot be loaded.
     */
    private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));

    public AggregatorTask()
    {
    }

    public void stopTask() throws TaskExecutionException
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - Stopped");
    }

    public String tostring()
    {
        return new String("Aggregator Task");
    }

    public void executeTask(TaskContext taskContext) throws TaskExecutionException
    {
        Long scheduleID = taskContext.getScheduleID();
        Long taskID = taskContext.getTaskID();
        Long taskInstanceID = taskContext.getID();
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Schedule ID : " + scheduleID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Task ID     : " + taskID);
        logger.log(Level.CONFIG, Thread.currentThread() + " Aggregator Task - The Instance ID : " + taskInstanceID);
        aggregate();
    }

    /**
     * Walks every AggregationTables row in turn; each destination is processed fully (copy,
     * archive marker, optional split, MAX_ID) before the next row is read from the same open
     * result set.
     */
    public void aggregate() throws TaskExecutionException
    {
        logger.log(Level.INFO,"Starting Aggregator Task...");
        Connection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        Statement stmt2 = null;
        ResultSet resultSet = null;
        ResultSet rs1 = null;
        ResultSet rs = null;
        PreparedStatement preparedStatement = null;
        PreparedStatement preparedStatement1 = null;
        PreparedStatement preparedStatement2 = null;
        try {
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();
            stmt2 = conn.createStatement();
            DatabaseMetaData meta = conn.getMetaData();
            // Declared outside the loop, so a destination whose metadata reports no primary key
            // reuses the key name found for the previous destination.
            String primaryKey = "";
            Long maxPrimaryKey = 0L;
            // Each row supplies the source table, the destination table, the two SQL templates and
            // the destination's date column used for the split time span.
            rs = stmt.executeQuery("select SOURCE_TABLE_NAME,DESTINATION_TABLE_NAME,UPDATE_QUERY,INSERT_QUERY,DESTINATION_DATE_COLUMN from AggregationTables");
            while(rs.next()) {
                String sourceTableName = rs.getString("SOURCE_TABLE_NAME");
                String destinationTableName = rs.getString("DESTINATION_TABLE_NAME");
                String destinationDateColumn = rs.getString("DESTINATION_DATE_COLUMN");
                // Table names are passed in lowercase to the metadata lookup, and only the first
                // primary-key column returned is kept.
                resultSet = meta.getPrimaryKeys(null, null, destinationTableName.toLowerCase());
                if(resultSet.next()) {
                    primaryKey = resultSet.getString("COLUMN_NAME");
                }
                resultSet.close();
                // The deleted flag is compared with 1 on MSSQL and with true elsewhere, so the SQL
                // matches that database's boolean type.
                String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
                boolean isMSSQL = dbServerName.equalsIgnoreCase("mssql");
                
                if(isMSSQL) {
                	// Selects rows of this source table that still have an unarchived range
                	// (MAX_ID differs from ARCHIVE_ID), plus any row whose lookup name equals the
                	// source table, in both cases skipping deleted rows.
                	preparedStatement = conn.prepareStatement("select LOOKUP_TABLE_NAME,ARCHIVE_ID,MAX_ID from ERP_MetaTable where ((TABLE_NAME=? and (MAX_ID != ARCHIVE_ID)) or lookup_table_name=?) and deleted !=1");
                }else {
                	preparedStatement = conn.prepareStatement("select LOOKUP_TABLE_NAME,ARCHIVE_ID,MAX_ID from ERP_MetaTable where ((TABLE_NAME=? and (MAX_ID != ARCHIVE_ID)) or lookup_table_name=?) and deleted !=true");
                }
                
                preparedStatement.setString(1,sourceTableName);
                preparedStatement.setString(2,sourceTableName);
                resultSet = preparedStatement.executeQuery();
                while(resultSet.next()) {
                    String lookupTableName = resultSet.getString("LOOKUP_TABLE_NAME");
                    // getLong returns 0 for a SQL NULL, so a missing ARCHIVE_ID or MAX_ID is
                    // treated as 0.
                    Long archiveID = resultSet.getLong("ARCHIVE_ID");
                    Long maxID = resultSet.getLong("MAX_ID");
                    
                    // The table placeholder is replaced with the lookup table name as text, while
                    // ${ARCHIVE_ID} and ${MAX_ID} become bind markers set as parameters 1 and 2.
                    // The template must therefore name ARCHIVE_ID before MAX_ID, once each. For
                    // example, "ID > ${ARCHIVE_ID} and ID ${lt}= ${MAX_ID}" becomes "ID > ? and ID
                    // <= ?", bound to archiveID and maxID.
                    String sqlQuery = rs.getString("UPDATE_QUERY");
                    sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}", lookupTableName);
                    sqlQuery = sqlQuery.replace("${ARCHIVE_ID}", "?");
                    sqlQuery = sqlQuery.replace("${MAX_ID}", "?");
                    sqlQuery = sqlQuery.replace("${lt}", "<");
                    preparedStatement1 = conn.prepareStatement(sqlQuery);
                    preparedStatement1.setLong(1, archiveID);
                    preparedStatement1.setLong(2, maxID);
                    logger.log(Level.INFO,Thread.currentThread()+"::::::::::::::::::::"+sqlQuery);
                    if(isMSSQL) {
                    	logger.log(Level.INFO,Thread.currentThread()+"Setting Mssql Database language to English");
                    	// Sets the MSSQL session language before the update, so date and
                    	// language-dependent text in the query is read with English settings.
                    	stmt2.executeUpdate("SET LANGUAGE English");
                    }
                    int numberOfRowsLoaded = preparedStatement1.executeUpdate();
                    preparedStatement1.close();
                    
                    logger.log(Level.INFO,Thread.currentThread()+":"+destinationTableName+" table loaded with rows : "+numberOfRowsLoaded);
                    // The insert template is expanded in the same way and runs after the update,
                    // over the same archiveID and maxID range.
                    sqlQuery = rs.getString("INSERT_QUERY");
                    sqlQuery = sqlQuery.replace("${SOURCE_TABLE_NAME}", lookupTableName);
                    sqlQuery = sqlQuery.replace("${ARCHIVE_ID}", "?");
                    sqlQuery = sqlQuery.replace("${MAX_ID}", "?");
                    sqlQuery = sqlQuery.replace("${lt}", "<");
                    preparedStatement1 = conn.prepareStatement(sqlQuery);
                    preparedStatement1.setLong(1, archiveID);
                    preparedStatement1.setLong(2, maxID);
                    svrOutlogger.log(Level.INFO,"::::::::::::::::::::"+sqlQuery);
                    numberOfRowsLoaded = preparedStatement1.executeUpdate();
                    preparedStatement1.close();
                    logger.log(Level.INFO,Thread.currentThread()+":"+destinationTableName+" table loaded with rows : "+numberOfRowsLoaded);
                   
                    // ARCHIVE_ID is moved to maxID only after both statements succeed. If either
                    // one throws, the marker stays unchanged and the same range is processed again
                    // on the next run.
                    preparedStatement1 = conn.prepareStatement("update ERP_MetaTable set ARCHIVE_ID=? where lookup_table_name=?");
                    preparedStatement1.setLong(1, maxID);
                    preparedStatement1.setString(2, lookupTableName);
                    preparedStatement1.executeUpdate();
                    preparedStatement1.close();
                    // The destination's row count is checked after every lookup row, so a split
                    // can happen partway through the loop.
                    preparedStatement1 = conn.prepareStatement("select count(*) as ROW_COUNT from "+destinationTableName);
                    rs1 = preparedStatement1.executeQuery();
                    if(rs1.next()) {
                        long rowCount = Long.valueOf(rs1.getLong("ROW_COUNT"));
                        // Example: with a limit of 1000000, a destination holding exactly 1000000
                        // rows is split; one holding 999999 rows is not.
                        if(rowCount >= TABLE_MAX_ROWS_LIMIT) {
                            long time = System.currentTimeMillis();
                            String format = new String("yyyyMMddHHmmssSSS");
                            SimpleDateFormat df = new SimpleDateFormat(format);
                            // The split name is the destination name, an underscore and a 17-digit
                            // yyyyMMddHHmmssSSS stamp of the current time.
                            String splitTableName = destinationTableName+"_"+df.format(new Timestamp(time));
                            // The earliest and latest values of the destination date column are
                            // kept as the time span recorded for the split.
                            preparedStatement2 = conn.prepareStatement("select min("+destinationDateColumn+") as START_TIME ,max("+destinationDateColumn+") as END_TIME from "+destinationTableName);
                            rs1 = preparedStatement2.executeQuery();
                            String startTime = "";
                            String endTime = "";
                            if(rs1.next()) {
                                startTime = rs1.getString("START_TIME");
                                endTime = rs1.getString("END_TIME");
                            }
                            String createTableQuery = "";
                            // The create statement and the highest key are both read from the
                            // destination before alterTable is called with the destination and
                            // split names.
                            createTableQuery =  queryGenerator.getCreateTrafTable(destinationTableName);
                            preparedStatement2.close();
                            preparedStatement2 = conn.prepareStatement("select max("+primaryKey+") from "+destinationTableName);
                            rs1 = preparedStatement2.executeQuery();
                            if(rs1.next()) {
                                maxPrimaryKey = rs1.getLong(1);
                            }
                            preparedStatement2.close();
                            queryGenerator.alterTable(destinationTableName,splitTableName);
                            // Runs the create statement obtained before alterTable.
                            stmt2.executeUpdate(createTableQuery);
                            // Passes the destination name, the time span, the split name, the
                            // highest key and 0 to MetaTableHandler, in that order.
                            Object[] values = {destinationTableName,startTime,endTime,splitTableName,maxPrimaryKey,0};
                            MetaTableHandler.updateMetaTable(values);
                            // Adds a new ERP_MetaTable row whose lookup and table names are both
                            // the destination name.
                            preparedStatement2 = conn.prepareStatement("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values(?,?)");
                            preparedStatement2.setString(1, destinationTableName);
                            preparedStatement2.setString(2, destinationTableName);
                            preparedStatement2.executeUpdate();
                            preparedStatement2.close();
                        }
                    }
                    // Closing the count statement also closes the result set it produced, which
                    // JDBC does when a statement is closed.
                    preparedStatement1.close();
                }
                preparedStatement.close();
                // After all lookup rows for this source, the destination's highest key becomes its
                // MAX_ID. An empty table gives SQL NULL, which getLong reads as 0.
                String query = "select max("+primaryKey+") from "+destinationTableName;
                preparedStatement = conn.prepareStatement(query);
                resultSet = preparedStatement.executeQuery();
                if(resultSet.next()) {
                    maxPrimaryKey = resultSet.getLong(1);
                }
                preparedStatement.close();
                preparedStatement = conn.prepareStatement("update ERP_MetaTable set max_id=? where lookup_table_name=?");
                preparedStatement.setLong(1,maxPrimaryKey);
                preparedStatement.setString(2,destinationTableName);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            }

        }
        catch(Exception e){
            e.printStackTrace();
            throw new TaskExecutionException(e.getMessage());
        }finally {
            // Each resource is closed in its own try, so a failing close does not prevent the
            // later closes, ending with the connection.
            try {
                if(resultSet != null){
                    resultSet.close();
                }
            } catch (Exception e) {
                resultSet = null;
                e.printStackTrace();
            }
            try {
                if(rs1 != null){
                	rs1.close();
                }
            } catch (Exception e) {
            	rs1 = null;
                e.printStackTrace();
            }
            try {
                if(rs != null){
                	rs.close();
                }
            } catch (Exception e) {
            	rs = null;
                e.printStackTrace();
            }
            try {
                if(stmt2 != null){
                	stmt2.close();
                }
            } catch (Exception e) {
            	stmt2 = null;
                e.printStackTrace();
            }
            
            try {
                if(preparedStatement2 != null){
                	preparedStatement2.close();
                }
            } catch (Exception e) {
            	preparedStatement2 = null;
                e.printStackTrace();
            }
            try {
                if(preparedStatement1 != null){
                	preparedStatement1.close();
                }
            } catch (Exception e) {
            	preparedStatement1 = null;
                e.printStackTrace();
            }
            try {
                if(preparedStatement != null){
                	preparedStatement.close();
                }
            } catch (Exception e) {
            	preparedStatement = null;
                e.printStackTrace();
            }
            try {
                if(stmt1 != null){
                    stmt1.close();
                }
            } catch (Exception e) {
                stmt1 = null;
                e.printStackTrace();
            }
            try {
                if(stmt != null){
                    stmt.close();
                }
            } catch (Exception e) {
                stmt = null;
                e.printStackTrace();
            }
            try {
                if(conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                conn = null;
                e.printStackTrace();
            }
        }
        // Reached only when no exception was thrown, since the catch block always rethrows.
        logger.log(Level.INFO,"Finished Aggregator Task...");
    }
}
