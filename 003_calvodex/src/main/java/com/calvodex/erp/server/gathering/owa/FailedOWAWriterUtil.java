/*
 * Bulk-loads a tab-separated file of failed OWA logon records into Failed_OWA_Data, reports the
 * server's gathering status through the OWA_FAILED_LOGON dependency handler, and rolls the table
 * over once its row count reaches a configured limit. One instance is built when the class loads;
 * its constructor reads the current row count and caches the create-table statement. dumpToDB is
 * synchronized on that instance. It loads the file, recounts rows and calls updateGatheredRows. At
 * the limit it renames the table to a timestamped name, recreates it empty, closes the open
 * ERP_MetaTable entry with the archived COLTIME range and adds a new open entry. The input file is
 * deleted in every case.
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
import com.calvodex.erp.server.util.FileDumpUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedOWAWriterUtil {
    private static Logger logger = Logger.getLogger(FailedOWAWriterUtil.class.getName());
    private static String tableName = new String("Failed_OWA_Data");
    private static String tableCreateQuery = null;
    /**
     * Parsed once at class load; the parameter must be a valid long or class initialization fails.
     */
    private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));
    /**
     * Shared row count of the live table: set by recordCount(), reset to 0 after a rollover, and
     * compared with TABLE_MAX_ROWS_LIMIT.
     */
    private static int recordCount = 0;
    /**
     * Declared last so that tableName and the limit are already set when the constructor runs,
     * because static fields initialize in textual order.
     */
    private static FailedOWAWriterUtil fowaWriterUtil = new FailedOWAWriterUtil();

    /**
     * Private Constructor
     */
    private FailedOWAWriterUtil() {
        recordCount();
        populateCreateTableQuery();
    }
    
    /**
     * returns FailedOWAWriterUtil object
     * @return FailedOWAWriterUtil
     */
    public static FailedOWAWriterUtil getInstance() {
        return fowaWriterUtil;
    }
    
    /**
     * returns the formatted time
     * @param Timestamp tt, String format
     */
    public static String getDateFormatString(Timestamp tt, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(tt);
    }

    /**
     * This method stores the number of rows present in the current <code>Failed_OWA_Data</code> table in recordCount
     */
    private static void recordCount() {
        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			// A count(*) column, so the single result row holds the number of rows in the table.
			sq.addSelectColumn(Column.getColumn(null,"*").count());

            ds = rapi.executeQuery(sq, con);
            if (ds.next()) {
				// Parses through toString so the count works whatever numeric type the driver
				// returns; if the query fails, recordCount keeps its previous value.
				recordCount = Integer.parseInt(ds.getValue(1).toString());

                logger.log(Level.INFO, "FailedOWAWriterUtil : record Count beginning" + recordCount);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "FailedOWAWriterUtil :Exception while checking tablename  :: \n" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            DBUtil.safeClose(ds, con);
        }
    }

    /**
     * This method populates the tableCreateQuery for <code>Failed_OWA_Data</code> table
     */    
    private static void populateCreateTableQuery() {
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // Cached once so that after a rename the same statement can recreate an empty
        // Failed_OWA_Data table.
        tableCreateQuery = queryGenerator.getCreateTableQuery(tableName);
    }

    /**
    * This method return the createTableQuery for <code>Failed_OWA_Data</code> table
    */
    private static String getCreateTableQuery() {
        return tableCreateQuery;
    }
    
	/**
     * Load to database
     * @param fileName
     */
    public synchronized void dumpToDB(String fileName, Long serverID, Long orgID) throws Exception {

        File tmpFile = null;
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        DataSet ds = null;
        try {
            String[] columns = {"ACTIVITY_ID", "COLTIME", "DOMAIN_ID", "USER_NAME", "CLIENT_IP", "BROWSER_NAME","BROWSER_VERSION","DEPARTMENT_ID", "SERVER_ID",
                "CLIENT_PORT", "REQUEST_URL", "SITE_ID", "APP_POOL_ID","TRIGGER_STATUS_CODE"};
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            tmpFile = new File(fileName);
            String filePath = tmpFile.getCanonicalPath();
            // Replaces Windows backslashes with forward slashes before the path goes to the
            // loader.
            filePath = filePath.replace('\\', '/');
            String lineSeparator = System.getProperty("line.separator");
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The file is read with tab delimiters, the platform line separator and double-quote
            // enclosure; the returned number of loaded rows decides whether updateGatheredRows
            // checks the IIS logging setup.
            int updated_rows = FileDumpUtil.advancedFileDump(filePath, tableName, new String[]{"ACTIVITY_ID"}, columns, "\t", lineSeparator, "\"");
            // Recounts from the table instead of adding updated_rows, so the rollover test uses
            // the real table size.
            recordCount();
            updateGatheredRows(updated_rows,serverID,orgID);

            logger.log(Level.INFO, "FailedOWAWriterUtil : record Count dumpDB:" + recordCount);
            // For example, with a limit of 1000000 and 1000250 rows after this load, the table is
            // rolled over; at 999999 it is left alone.
            if (recordCount >= TABLE_MAX_ROWS_LIMIT) {
                logger.log(Level.INFO, "FailedOWAWriterUtil : record Count splitting :" + recordCount);
                long time = System.currentTimeMillis();
                String format = new String("yyyyMMddHHmmss");
                // The yyyyMMddHHmmss pattern gives the archive name Failed_OWA_Data_ followed by a
                // 14-digit local timestamp.
                String splitTableName = new String("Failed_OWA_Data" + "_" + getDateFormatString(new Timestamp (time), format));
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				// The COLTIME range is read before the rename so the metadata entry records the
				// time span of the rows being archived.
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").maximum());

                ds = rapi.executeQuery(sq, con);
                String minTime = null, maxTime = null, maxID = null;
                if (ds.next()) {
                    minTime = ds.getValue(1).toString();
                    maxTime = ds.getValue(2).toString();
                }
                
				// Order matters: the rename frees the name, the cached statement recreates the
				// table, the entry whose END_TIME is the epoch value is closed and pointed at the
				// archive, and a new entry is added for the fresh table.
				queryGenerator.alterTable(tableName,splitTableName);
                stmt.executeUpdate(getCreateTableQuery());
                stmt.executeUpdate("update ERP_MetaTable set END_Time= '"+maxTime+"', START_TIME = '"+minTime+"', LOOKUP_TABLE_NAME = '"+splitTableName+"' where END_TIME= '1970-01-01 00:00:00' and TABLE_NAME='Failed_OWA_Data'");
                stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('Failed_OWA_Data','Failed_OWA_Data')");
                // Resets the shared count to match the new empty table.
                recordCount = 0;
            }
        } catch(ModuleException me){
			me.printStackTrace();
			throw me;
        } catch (Exception ex) {
          logger.log(Level.INFO, "FailedOWAWriterUtil :Exception while loading to raw table  ::  \n" + sql + " - " + ex.getMessage());
          ex.printStackTrace();
          throw ex;
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                DBUtil.safeClose(stmt, con);
                if (tmpFile != null) {
                    boolean bool = tmpFile.delete();
                    logger.log(Level.INFO, "FailedOWAWriterUtil : Deletion of flow log file :" + tmpFile + "::" + bool);
                    tmpFile = null;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    	/**
    	 * Works out an error code for the server and passes it to the OWA_FAILED_LOGON handler's
    	 * updateStatus; exceptions are printed and not rethrown, so dumpToDB goes on after a
    	 * status failure.
    	 */
    	public void updateGatheredRows(int updatedRows,Long serverID, Long orgID)throws Exception{
    	try {
    		/*
			 * 1 - IIS FRT Not Configured (or)
			 * 2 - LogType Not Configured (or)
			 * 3 - Log Fields Not Configured
			 */ 
			String moduleName = null;
			// Stays "1" for every error case; only the no-error branch sends "0".
			String status = "1";
			Integer errorCode = 0;			
			Persistence pers = CommonUtil.getPersistence();
			int dataCount = CommonUtil.getCount("Failed_OWA_Data",new Criteria(Column.getColumn("Failed_OWA_Data","SERVER_ID"),serverID,0));
			// No stored rows for this server at all gives error code 1, whatever this load added.
			if(dataCount == 0){
				moduleName = "IIS_FRT_NOT_CONFIGURED";
				status = "1";
				errorCode = 1;
			}
			else{
				// Loads every IISServer row, then picks this server's row in memory.
				SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
				sq.addSelectColumn(Column.getColumn(null,"*"));
				DataObject iisDO = pers.get(sq);
				Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, 0);
				Row iisRow = iisDO.getRow("IISServer", crit);
				// Logging checks run only when the server has an IISServer row and this load added
				// no rows; the first check that returns true sets the code, so a log type problem
				// (2) wins over a log field problem (3).
				if((iisRow != null) && (updatedRows == 0)){
					HashMap<String,Object> inputs = new HashMap<String,Object>();
					inputs.put("iisRow",iisRow);
					if(DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").checkActions("checkLogType", inputs)){
						moduleName = "LogType";
						errorCode = 2;
					}
					else if(DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").checkActions("checkLogFields", inputs)){
						moduleName = "LogFields";
						errorCode = 3;
					}
				}
			}
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("orgId",orgID.toString());
			inputs.put("serverId",serverID.toString());
			
			// A null moduleName means no problem was found, so error code and status are sent as
			// "0" with null module and API names.
			if(moduleName != null){
				inputs.put("moduleName",moduleName);
				inputs.put("apiName",moduleName+"_API");
				inputs.put("errorCode",errorCode.toString());
				inputs.put("status",status);
			}
			else{	
				inputs.put("moduleName",null);
				inputs.put("apiName",null);
				inputs.put("errorCode","0");
				inputs.put("status","0");
			}				
				DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").updateStatus(inputs);	
    	}catch(Exception e) {
    		e.printStackTrace();
    	}    	
    }
    
}
