/*
 * Loads gathered failed OWA logon records from a delimited file into the Failed_OWA_Data table,
 * and rolls that table over once its row count reaches a configured limit. One shared instance
 * counts the existing rows and caches the create-table statement while the class loads. dumpToDB
 * is synchronized, so one load runs at a time: it bulk-loads a file, recounts the rows, reports a
 * gathering status for the server, and at the limit renames the table with a timestamp suffix,
 * recreates it and records the renamed table in the meta table. The static recordCount is the
 * state these steps share.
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
import com.calvodex.erp.server.util.MetaTableHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util for writing the OWAFailedData to DB
 */
public class FailedOWAWriterUtil {

    private static Logger logger = Logger.getLogger(FailedOWAWriterUtil.class.getName());

    private static String tableName = new String("Failed_OWA_Data");

    private static String tableCreateQuery = null;

    /**
     * Parsed once, during class initialization; a non-numeric parameter value makes Long.parseLong
     * throw and the class fails to load.
     */
    private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));

    /**
     * Rows in the live table as last counted; refreshed after each load and reset to 0 after a
     * split.
     */
    private static int recordCount = 0;

    /**
     * Declared after the other static fields, so the constructor sees tableName already set and
     * the recordCount = 0 initializer runs before the count is filled in, not after it.
     */
    private static FailedOWAWriterUtil fowaWriterUtil = new FailedOWAWriterUtil();

    private FailedOWAWriterUtil() {
        // Counting first lets a restarted server keep moving toward the split limit instead of
        // starting again from zero.
        recordCount();
        populateCreateTableQuery();
    }

    public static FailedOWAWriterUtil getInstance() {
        return fowaWriterUtil;
    }

    /**
     * Get timestamp in the format passed (as string)
     */
    public static String getDateFormatString(Timestamp tt, String format){
        // A new formatter per call, because SimpleDateFormat is not thread-safe; the pattern
        // "yyyyMMddHHmmss" yields 14 digits.
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(tt);
    }

    /**
     * count the records already inserted in a table
     * Used to split up the table after the row count was reached.
     */
    private static void recordCount() {
        Connection con = null;
        DataSet ds = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            // A single count(*) value; if the query fails, the exception is logged and recordCount
            // keeps its previous value.
            sq.addSelectColumn(Column.getColumn(null, "*").count());
            ds = rapi.executeQuery(sq, con);
            if (ds.next()) {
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
     * populate the create table query
     */
    private static void populateCreateTableQuery() {
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // Cached because, after the rename, the same statement is needed to recreate an empty
        // table under the original name.
        tableCreateQuery = queryGenerator.getCreateTableQuery(tableName);
    }

    /**
     * returns the create table query
     */
    private static String getCreateTableQuery() {
        return tableCreateQuery;
    }

    public synchronized void dumpToDB(String fileName, Long serverID, Long orgID) throws Exception {
        File tmpFile = null;
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        DataSet ds = null;
        try {
            // The order must match the field order of each line in the file: tab separated, values
            // quoted with double quotes, lines ended by the platform separator.
            String[] columns = {"ACTIVITY_ID", "COLTIME", "DOMAIN_ID", "USER_NAME", "CLIENT_IP",
                                "BROWSER_NAME", "BROWSER_VERSION", "DEPARTMENT_ID", "SERVER_ID", "CLIENT_PORT",
                                "REQUEST_URL", "SITE_ID", "APP_POOL_ID", "TRIGGER_STATUS_CODE"};
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            tmpFile = new File(fileName);
            String filePath = tmpFile.getCanonicalPath();
            // Backslashes become forward slashes, so a Windows path is passed in the same form as
            // any other.
            filePath = filePath.replace('\\', '/');
            String lineSeparator = System.getProperty("line.separator");
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // ACTIVITY_ID is passed as the key column, and the returned number of loaded rows goes
            // to updateGatheredRows, where 0 triggers the log configuration checks.
            int updated_rows = FileDumpUtil.advancedFileDump(filePath, tableName, new String[]{"ACTIVITY_ID"}, columns, "\t", lineSeparator, "\"");
            // The count is read back from the table rather than adding updated_rows, so it
            // reflects the real table size.
            recordCount();
            updateGatheredRows(updated_rows, serverID, orgID);
            logger.log(Level.INFO, "FailedOWAWriterUtil : record Count dumpDB:" + recordCount);
            // For example, with a limit of 1000000 and a recount of 1000250 rows, the table is
            // split now and the next load goes into a fresh table.
            if (recordCount >= TABLE_MAX_ROWS_LIMIT) {
                logger.log(Level.INFO, "FailedOWAWriterUtil : record Count splitting :" + recordCount);
                long time = System.currentTimeMillis();
                String format = new String("yyyyMMddHHmmss");
                // The split name is the base name plus the current time as 14 digits, so each
                // split gets its own table.
                String splitTableName = new String("Failed_OWA_Data_" + getDateFormatString(new Timestamp(time), format));

                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").minimum());
                sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").maximum());
                // The earliest and latest COLTIME of the rows about to move are stored in the meta
                // table as the time range of the split table.
                ds = rapi.executeQuery(sq, con);
                String minTime = null;
                String maxTime = null;
                String maxID = null;

                if(ds.next()){
                    minTime = ds.getValue(1).toString();
                    maxTime = ds.getValue(2).toString();
                }

                // rename the current table to the split table name
                queryGenerator.alterTable(tableName, splitTableName);

                // create a new table with the name same as that of the previous one
                stmt.executeUpdate(getCreateTableQuery());

                // Update in metaTable
                Object[] values = {"Failed_OWA_Data", minTime, maxTime, splitTableName, 0, 0};
                // The values are the base table name, the time range, the split table name and two
                // zeros, handed to MetaTableHandler in that order.
                MetaTableHandler.updateMetaTable(values);
                // Registers the recreated live table with itself as its lookup name.
                stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('Failed_OWA_Data','Failed_OWA_Data')");
                // The new table is empty, so counting toward the limit restarts.
                recordCount = 0;
            }
        } catch (ModuleException me) {
            me.printStackTrace();
            throw me;
        } catch (Exception ex) {
            logger.log(Level.INFO, "FailedOWAWriterUtil :Exception while loading to raw table  :: " + " \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
            // Keep the input file so the gathered data is not lost.
            tmpFile = null;
            throw ex;
        } finally {
            try {
                if (ds != null) {
                    ds.close();
                }
                DBUtil.safeClose(stmt, con);
                // The input file is deleted unless an unexpected error stopped the load.
                if (tmpFile != null) {
                    boolean del = tmpFile.delete();
                    logger.log(Level.INFO,"FailedOWAWriterUtil : Deletion of flow log file :" + tmpFile + "::" + del);
                    tmpFile = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Works out a status for the server from its stored rows and from the dependency checks, then
     * passes it to the OWA_FAILED_LOGON handler as string inputs.
     */
    public void updateGatheredRows(int updatedRows, Long serverID, Long orgID) throws Exception {
        try {
            String moduleName = null;
            String status = "1";
            Integer errorCode = 0;
            Persistence pers = CommonUtil.getPersistence();
            // Counts every row for this server in the live table, including rows from earlier
            // loads; zero means not configured, with error code 1.
            int dataCount = CommonUtil.getCount("Failed_OWA_Data", new Criteria(Column.getColumn("Failed_OWA_Data", "SERVER_ID"), serverID, 0));
            if (dataCount == 0) {
                moduleName = "IIS_FRT_NOT_CONFIGURED";
                status = "1";
                errorCode = 1;
            } else {
                SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                // Reads all IISServer rows, then picks this server's row in memory.
                DataObject iisDO = pers.get(sq);
                Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, 0);
                Row iisRow = iisDO.getRow("IISServer", crit);
                // Only when the server is known and this load added no rows are the log type and
                // then the log fields checked; the first check that returns true sets error code 2
                // or 3.
                if (iisRow != null && updatedRows == 0) {
                    HashMap<String, Object> inputs = new HashMap<String, Object>();
                    inputs.put("iisRow", iisRow);
                    if (DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").checkActions("checkLogType", inputs)) {
                        moduleName = "LogType";
                        errorCode = 2;
                    } else if (DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").checkActions("checkLogFields", inputs)) {
                        moduleName = "LogFields";
                        errorCode = 3;
                    }
                }
            }
            HashMap<String, String> inputs = new HashMap<String, String>();
            inputs.put("orgId", orgID.toString());
            inputs.put("serverId", serverID.toString());
            // A detected problem is reported with status 1, its module and API names and its error
            // code; otherwise status 0 and error code 0 are sent with null names.
            if (moduleName != null) {
                inputs.put("moduleName", moduleName);
                inputs.put("apiName", moduleName + "_API");
                inputs.put("errorCode", errorCode.toString());
                inputs.put("status", status);
            } else {
                inputs.put("moduleName", null);
                inputs.put("apiName", null);
                inputs.put("errorCode", "0");
                inputs.put("status", "0");
            }
            DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON").updateStatus(inputs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
