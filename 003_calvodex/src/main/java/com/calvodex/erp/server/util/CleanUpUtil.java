/*
 * Deletes TABLEDETAILS rows whose TABLE_NAME no longer matches any table the database adapter
 * reports, comparing names case-insensitively. It reads the live table list and the TABLEDETAILS
 * names over one JDBC connection and collects the names with no match. It then removes them with a
 * single DELETE that uses an IN list, and releases the result set, statement and connection
 * through DBUtil.safeClose.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpUtil {
    /**
     * Shared "ERPLogger" logger, used here for the start, finish and removal messages.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Removes the TABLEDETAILS entries of tables that are no longer present in the DB.
     */
    public static void cleanTempTables() {
        Statement stmt = null; ResultSet rs = null; Connection connection = null;
        logger.log(Level.INFO,"CleanUpUtil.cleanTempTables started");
        try {
            //get tables from DB
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
            stmt = connection.createStatement();
            List tables = new ArrayList();
            List tobeRemoved = new ArrayList();
            RelationalAPI relAPI = RelationalAPI.getInstance();
            tables = relAPI.getDBAdapter().getTables(connection);

            // Lower-cases the adapter's names in place, so a live table "Foo" and a TABLEDETAILS
            // entry "FOO" both compare as "foo" and the entry is kept.
            for(int i=0;i<tables.size();i++){
                String tableName = (String)tables.get(i);
                tables.set(i,tableName.toLowerCase());
            }

            //get the table details from TableDetails
            String sqlString = "SELECT TABLE_NAME FROM TABLEDETAILS";
            rs = stmt.executeQuery(sqlString);
            while (rs.next()) {
                String tableName = rs.getString(1);
                if (!tables.contains(tableName.toLowerCase())) {
                    tobeRemoved.add(tableName);
                }
            }
            // With two stale names A and B the statement becomes DELETE FROM TABLEDETAILS WHERE
            // TABLE_NAME IN ( 'A','B'), and the names keep the case they have in TABLEDETAILS.
            String delString = "DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN ";
            StringBuilder tabs = new StringBuilder("( ");
            for (int i = 0; i < tobeRemoved.size(); i++) {
                if (i > 0) {
                    tabs.append(",");
                }
                tabs.append("'" + tobeRemoved.get(i) + "'");
            }
            tabs.append(")");
            // The IN list is built even when it is empty, but the DELETE runs only when at least
            // one stale name was found, so an empty "( )" never reaches the database.
            if (tobeRemoved.size() > 0) {
                logger.log(Level.INFO, "CleanUpUtil.cleanTempTables - removing the table details entry for :"
                                       + tobeRemoved + " as these tables are not present in DB");
                stmt.executeUpdate(delString + tabs.toString());
            }

        } catch (Exception e) {
            // Any failure is printed and not rethrown, so the caller still gets the finished log
            // line, and the finally block still closes what was opened.
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(rs, stmt, connection);
        }
        logger.log(Level.INFO, "CleanUpUtil.cleanTempTables finished");
    }


}
