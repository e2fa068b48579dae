/*
 * Static database helpers used across the server: dialect-specific literals from the
 * QueryGenerator chosen by QueryGeneratorFactory, row and column building for the persistence API,
 * and lookups of servers and archive schedules. It also provides a raw SQL runner and a family of
 * safeClose overloads. Each safeClose closes the result or data set first, then any statements,
 * then the connection, and puts every close in its own try so that one failure does not stop the
 * rest. Callers that open JDBC resources, executeQuery here among them, pass those resources to
 * the matching overload in a finally block.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Util class to handle DB specific commands
 *
 */
public class DBUtil {

    /**
     * Returns the field delimiter of the dialect that the factory's current QueryGenerator
     * targets; the next two helpers do the same for the null literal and for booleans.
     */
    public static String getFieldDelimiter() {
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String delimiter = queryGenerator.getFieldDelimiter();
        return delimiter;
    }

    public static String getDBNullChar() {
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String dbNullValue = queryGenerator.getDBNullValue();
        return dbNullValue;
    }

    /**
     * Converts bool into the literal that the current dialect's QueryGenerator uses for a boolean.
     */
    public static String getDBBooleanValue(String bool){
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String boolValue = queryGenerator.getDBBooleanValue(bool);
        return boolValue;

    }

    /**
     * fill generated values for a new row to be inserted.
     *
     * @param rowToFill - row for which columns to be filled with the generator value.
     * @throws DataAccessException
     */
    public static void fillGeneratedValues(Row rowToFill) throws DataAccessException {
        // Lets the persistence layer fill the generated columns of rowToFill; the loop below then
        // works on the values that were placed there.
        DataAccess.generateValues(rowToFill);
        // replace each unique value holder object with its generated value
        int size = rowToFill.getColumns().size();
        // Row columns are addressed from 1, so a row with 3 columns is visited at indexes 1, 2 and
        // 3.
        for (int i = 1; i <= size; i++) {
            Object value = rowToFill.get(i);
            if (value instanceof UniqueValueHolder) {
                rowToFill.set(i, ((UniqueValueHolder) value).getValue());
            }
        }
    }

    /**
     * This method is used to create the ArrayList&lt;Column&gt;
     * for the tablename and columnlist provided .
     *
     * @param tableName
     * @param columnLists
     * @return
     * @throws Exception
     */
    public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) throws Exception {
        // Returns one Column per name in columnLists, in the same order and all bound to
        // tableName; an empty array gives an empty list.
        ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
        for (int i = 0; i < columnLists.length; i++) {
            addSelectColumnList.add(Column.getColumn(tableName, columnLists[i]));
        }
        return addSelectColumnList;
    }

    /**
     * if the data value has a length of at least the specified length then it will keep the first (length - 10) characters and will add "...".
     *
     * @param data
     * @param length
     * @return
     */
    public static String trimLengthyCharacters(String data, int length) {
        // With length 50, a 60-character or an exactly 50-character string becomes its first 40
        // characters plus "...", 43 characters in all, while a 49-character string is returned
        // unchanged.
        if (data.length() >= length) { // if the return text is in length more than column width
            int size = length - 10;
            data = data.substring(0, size) + "...";
        }
        return data;
    }

    /**
     * Adds a new ArchivePolicy row with the given name, table and threshold to dataObject without
     * persisting it, and returns the object held in the row's ARCHIVE_POLICY_ID column.
     */
    public static Object addArchivePolicy(String policyName, String tableName, Long threshold, DataObject dataObject) throws Exception {

        Row archivePolicyRow = new Row("ArchivePolicy");
        archivePolicyRow.set("ARCHIVE_POLICY_NAME", policyName);
        archivePolicyRow.set("TABLENAME", tableName);
        archivePolicyRow.set("THRESHOLD", threshold);
        // Read before the row is persisted, so the caller receives the UniqueValueHolder itself;
        // the cast throws ClassCastException if the column holds any other non-null type.
        UniqueValueHolder archivePolicyId = (UniqueValueHolder) archivePolicyRow.get("ARCHIVE_POLICY_ID");
        dataObject.addRow(archivePolicyRow);

        return archivePolicyId;
    }

    /**
     * Finds the INSTANCE_ID of the Task_Input row joined by SCHEDULE_ID to the Schedule named
     * "TableArchiveSchedule1"; when several rows match, only the first Task_Input row is used.
     */
    private static Long getTaskInputId() throws Exception {
        Table baseTable = Table.getTable("Schedule");
        Table joinTable = Table.getTable("Task_Input");

        SelectQuery query = new SelectQueryImpl(baseTable);
        query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        Join join = new Join(baseTable, joinTable, new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 2);
        query.addJoin(join);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "TableArchiveSchedule1", 0);
        query.setCriteria(c);

        DataObject taskInputDO = CommonUtil.getPersistence().get(query);
        Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
        // The cast expects INSTANCE_ID to be stored as a Long.
        Long taskInputId = (Long) taskInputRow.get("INSTANCE_ID");
        return taskInputId;
    }

    /**
     * Returns the SERVER_NAME of the Servers row with this SERVER_ID, as text.
     */
    public static String getServerName(Long serverId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, 0);
        DataObject serverDO = CommonUtil.getPersistence().get("Servers", c);
        Row r = serverDO.getFirstRow("Servers");
        return r.get("SERVER_NAME").toString();
    }

    /**
     * Runs one SQL string on a fresh connection. With isUpdate true it returns the count reported
     * by executeUpdate; otherwise it executes the query, closes the result unread and returns 0.
     * Any exception is printed and also gives 0, so 0 cannot tell a failure apart from an update
     * that touched no rows.
     */
    public static int executeQuery(String query, Boolean isUpdate) {
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int processedRow=0;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement(query);
            // isUpdate is a Boolean, so a null argument throws NullPointerException when it is
            // unboxed here; the catch takes it and the method returns 0.
            if (isUpdate) {
                processedRow=stmt.executeUpdate();
            } else {
                rs = stmt.executeQuery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, and safeClose skips whichever of rs, stmt and
            // conn are still null.
            safeClose(rs, stmt, conn);
        }
        return processedRow;
    }

   /**
    * Closes rs, then stmt, then con, each only if non-null and each in its own try. A failing
    * close is printed, the later resources are still closed, and nothing is thrown to the caller.
    */
   public static void safeClose(ResultSet rs, Statement stmt, Connection con) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            rs = null;
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            stmt = null;
            e.printStackTrace();
        }
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception e) {
            con = null;
            e.printStackTrace();
        }
    }

   /**
    * Version for two statements on one connection: closes rs, stmt, stment and con in that order
    * under the same rules.
    */
   public static void safeClose(ResultSet rs, Statement stmt, Statement stment, Connection con) {
       try {
           if (rs != null) {
               rs.close();
           }
       } catch (Exception e) {
           e.printStackTrace();
           rs = null;
       }
       try {
           if (stmt != null) {
               stmt.close();
           }
       } catch (Exception e) {
           stmt = null;
           e.printStackTrace();
       }
       try {
           if (stment != null) {
               stment.close();
           }
       } catch (Exception e) {
           stment = null;
           e.printStackTrace();
       }
       try {
           if (con != null) {
               con.close();
           }
       } catch (Exception e) {
           con = null;
           e.printStackTrace();
       }
   }
   
   /**
    * Closes only rs and stmt and leaves the connection open.
    */
   public static void safeClose(ResultSet rs, Statement stmt) {
       try {
           if (rs != null) {
               rs.close();
           }
       } catch (Exception e) {
           e.printStackTrace();
           rs = null;
       }
       try {
           if (stmt != null) {
               stmt.close();
           }
       } catch (Exception e) {
           stmt = null;
           e.printStackTrace();
       }
   }

   /**
    * Same order and rules as the ResultSet version, for results read through the persistence API's
    * DataSet.
    */
   public static void safeClose(DataSet ds, Statement stmt, Connection con) {
       try {
           if (ds != null) {
               ds.close();
           }
       } catch (Exception e) {
           e.printStackTrace();
           ds = null;
       }
       try {
           if (stmt != null) {
               stmt.close();
           }
       } catch (Exception e) {
           stmt = null;
           e.printStackTrace();
       }
       try {
           if (con != null) {
               con.close();
           }
       } catch (Exception e) {
           con = null;
           e.printStackTrace();
       }
   }
   
   /**
    * Same as the Statement version; for a PreparedStatement argument Java picks this more specific
    * overload.
    */
   public static void safeClose(ResultSet rs, PreparedStatement stmt, Connection con) {
       try {
           if (rs != null) {
               rs.close();
           }
       } catch (Exception e) {
           e.printStackTrace();
           rs = null;
       }
       try {
           if (stmt != null) {
               stmt.close();
           }
       } catch (Exception e) {
           stmt = null;
           e.printStackTrace();
       }
       try {
           if (con != null) {
               con.close();
           }
       } catch (Exception e) {
           con = null;
           e.printStackTrace();
       }
   }
   
   /**
    * Closes stmt and then con, for callers that have no result open.
    */
   public static void safeClose(Statement stmt, Connection con) {
       try {
           if (stmt != null) {
               stmt.close();
           }
       } catch (Exception e) {
           stmt = null;
           e.printStackTrace();
       }
       try {
           if (con != null) {
               con.close();
           }
       } catch (Exception e) {
           con = null;
           e.printStackTrace();
       }   
   }
   
   /**
    * Closes the DataSet and then the connection, for callers without a separate statement.
    */
   public static void safeClose(DataSet ds, Connection con) {
       try {
           if (ds != null) {
               ds.close();
           }
       } catch (Exception e) {
           ds = null;
           e.printStackTrace();
       }
       try {
           if (con != null) {
               con.close();
           }
       } catch (Exception e) {
           con = null;
           e.printStackTrace();
       }
           
   }
}
