/*
 * Bulk-loads comma-separated files into the OWA_Data table with LOAD DATA and keeps a running row
 * count in a static field. When a load pushes the count to 500000 or more, the table is renamed
 * with a timestamp suffix, recreated from its captured CREATE TABLE text, and ERP_MetaTable is
 * updated to point at the split table. The single instance is built eagerly at class load, and its
 * constructor seeds the count and the DDL before any dumpToDB call.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 *  1. This class will deal with loading the file to database table by executing the load query
 *  2. Create a new split table if record count reaches 5 lakhs
 *
 */
public class OWAWriterUtil {
    /**
     * Every query uses this name, and split tables are named by appending "_" and a 14-digit
     * timestamp to it.
     */
    private static String tableName = new String("OWA_Data");
    private static String tableCreateQuery = null;
    /**
     * Checked only after a whole file is loaded, so the table can exceed this by up to one file's
     * rows before it is split.
     */
    private static final long TABLE_MAX_ROWS_LIMIT = 500000;
    /**
     * Seeded by getCount, increased by each load and reset to 0 after a split; if the startup
     * count fails it stays 0.
     */
    private static int recordCount = 0;
    /**
     * Declared after the other statics so their initializers run first; declared above them, the
     * constructor would query a null table name and the recordCount initializer would then
     * overwrite the count it read.
     */
    private static OWAWriterUtil owaWriterUtil = new OWAWriterUtil();

    private OWAWriterUtil() {
        getCount();
        populateCreateTableQuery();
    }

    public static OWAWriterUtil getInstance() {
        return owaWriterUtil;
    }

    /**
     * A new SimpleDateFormat is built per call because instances of that class are not
     * thread-safe.
     */
    public static String getDateFormatString(Timestamp tt, String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(tt);
    }

    private static void getCount() {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            String query = new String("select count(*) from " + tableName);
            System.out.println("OWAWriter : record count query.." + query);
            rs = stmt.executeQuery(query);
            // count(*) returns exactly one row, so this branch runs whenever the query succeeds.
            if (rs.next()) {
                recordCount = rs.getInt(1);
                System.out.println("OWAWriter : record Count beginning" + recordCount);
            }
        } catch (Exception ex) {
            System.out.println("OWAWriter :Exception while checking tablename  :: \n" + ex.getMessage());
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
                if (con != null) con.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void populateCreateTableQuery() {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            // Column 2 of the SHOW CREATE TABLE result holds the DDL, which is replayed verbatim
            // to recreate the table after a split; if the query fails the field stays null.
            resultSet = statement.executeQuery("show create table " + tableName);
            if (resultSet.next()) {
                tableCreateQuery = resultSet.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) resultSet.close();
                if (statement != null) statement.close();
                if (connection != null) connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getCreateTableQuery() {
        return tableCreateQuery;
    }

    /**
     * Synchronized so that the count update and a split cannot interleave between concurrent
     * callers.
     */
    public synchronized void dumpToDB(String fileName) throws Exception {
        File tmpFile = null;
        boolean loaded = false;
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            tmpFile = new File(fileName);
            String filePath = tmpFile.getCanonicalPath();
            // Backslashes are turned into forward slashes because a backslash inside the SQL
            // string literal would be read as an escape.
            filePath = filePath.replace('\\', '/');
            // The file's comma-separated columns must appear in exactly this order.
            sql = new String("load data concurrent local infile '" + filePath + "' into table " + tableName + " fields terminated by ',' (COLTIME,DOMAIN_ID,USER_NAME,CLIENT_IP,BROWSER_NAME,BROWSER_VERSION,SERVER_ID)");
            System.out.println("rawtbl query=" + sql);
            int updated_rows = stmt.executeUpdate(sql);
            // Set before the split logic runs, so if the split then fails the file is still
            // deleted even though the exception is rethrown.
            loaded = true;
            recordCount = recordCount + updated_rows;
            System.out.println("OWAWriter : record Coount dumpDB:" + recordCount);

            // Example: a count of 499000 plus a 2000-row file gives 501000, which triggers a split
            // and resets the count to 0.
            if (recordCount >= TABLE_MAX_ROWS_LIMIT) {
                System.out.println("OWAWriter : record Count splitting :" + recordCount);
                long time = System.currentTimeMillis();
                String format = new String("yyyyMMddHHmmss");
                String splitTableName = new String(tableName + "_" + getDateFormatString(new Timestamp(time), format));
                // Read before the rename so that the metadata row describes the rows that move
                // into the split table.
                String q = new String("select min(COLTIME),MAX(COLTIME),MAX(OWA_ID) from " + tableName);
                ResultSet rs = stmt.executeQuery(q);
                String minTime = null;
                String maxTime = null;
                String maxID = null;
                if (rs.next()) {
                    minTime = rs.getString(1);
                    maxTime = rs.getString(2);
                    maxID = rs.getString(3);
                }
                stmt.executeUpdate("alter table " + tableName + " rename " + splitTableName);
                stmt.executeUpdate(getCreateTableQuery());
                // Closes the open metadata row, found by its placeholder END_TIME, by pointing it
                // at the split table; the next insert opens a fresh row for the new empty table.
                stmt.executeUpdate("update ERP_MetaTable set END_Time= '" + maxTime + "', START_TIME = '" + minTime + "', MAX_ID = " + maxID + ", LOOKUP_TABLE_NAME = '" + splitTableName + "' where END_TIME= '1970-01-01 00:00:00' and TABLE_NAME='OWA_Data'");
                stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('OWA_Data','OWA_Data')");
                recordCount = 0;
            }
        } catch (Exception ex) {
            System.out.println("OWAWriter :Exception while loading to raw table  ::  \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (con != null) con.close();
                if (tmpFile != null && loaded) {
                    // The file is deleted in the finally block once its rows are loaded; a
                    // failed load keeps the file.
                    boolean del = tmpFile.delete();
                    System.out.println("OWAWriter : Deletion of flow log file :" + tmpFile + "::" + del);
                    tmpFile = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
