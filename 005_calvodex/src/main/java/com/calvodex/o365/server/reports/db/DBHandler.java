/*
 * Writes batches of incoming rows into persistence tables, updating rows that already exist and
 * adding the rest. addOrUpdate walks each table in tableRowMap and takes the key column from the
 * matching tableDetails entry, or from keyColumnName when there is none. It then builds an IN
 * criteria over that table's id list and passes it to add. add loads the stored rows that match,
 * drops incoming rows whose key is blank or repeated, merges changed columns through
 * updateRowValues or adds new rows, and writes everything in one call. Failures are logged and
 * swallowed, so callers get no error back.
 */
package com.calvodex.o365.server.reports.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportQueue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHandler {
    public static void addOrUpdate(String baseTableName, String keyColumnName, Hashtable<String, ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONArray tableDetails) {
        try {
            if (tableRowMap != null) {
                Enumeration e = tableRowMap.keys();
                while (e.hasMoreElements()) {
                    String tableName = (String) e.nextElement();
                    String tableKeyColumnName = null;
                    // The RESULT_TABLE_NAME match ignores case, and the first match ends the
                    // search. If that entry has no OBJECT_IDENTIFIER_COLUMN_NAME, or has it as
                    // JSON null, the key stays null and falls back to keyColumnName.
                    for (int i = 0; i < tableDetails.length(); i++) {
                        JSONObject tableDetail = tableDetails.getJSONObject(i);
                        if(!tableDetail.getString("RESULT_TABLE_NAME").equalsIgnoreCase(tableName)){
                            continue;
                        }
                        if (tableDetail.has("OBJECT_IDENTIFIER_COLUMN_NAME") && !tableDetail.isNull("OBJECT_IDENTIFIER_COLUMN_NAME")) {
                            tableKeyColumnName = tableDetail.getString("OBJECT_IDENTIFIER_COLUMN_NAME");
                        }
                        break;
                    }
                    if (tableKeyColumnName == null) {
                        tableKeyColumnName = keyColumnName;
                    }
                    ArrayList<String> guidList = tableIdListMap.get(tableName);
                    // A table with rows but no id list is skipped: nothing is written for it.
                    if (guidList != null) {
                        String[] guids = guidList.toArray(new String[guidList.size()]);
                        Column col = Column.getColumn(tableName, tableKeyColumnName);
                        // 8: IN comparator
                        Criteria crit = new Criteria(col, guids, QueryConstants.IN, false);
                        ReportQueue.reportLogger.log(Level.FINE, "Checking the old Values for the table " + tableName + " to the SIDs Count " + guidList.size());
                        // Passing false allows add one retry after a DataAccessException.
                        add(tableName, tableKeyColumnName, tableRowMap, crit, false);
                    }
                }
            }
        } catch (Exception e) {
            // An exception here ends the loop, so any tables not yet visited are not written.
            ReportQueue.reportLogger.log(Level.INFO, "Exception occurred in add or update");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ReportQueue.reportLogger.log(Level.FINE, sw.toString());
        }
    }

    public static void add(String tableName, String tableKeyColumnName, Hashtable h, Criteria crit, boolean isRetrying) {
        try {
            // obj starts with the stored rows selected by the criteria. New and updated rows are
            // collected into it and written together.
            DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
            ArrayList list = (ArrayList) h.get(tableName);
            if(list != null) {
                Set<String> pkValues = new HashSet<>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    Row r = (Row) list.get(i);
                    Object keyColumnValue = r.get(tableKeyColumnName);
                    // A row with a null key, or a String key that is empty or only whitespace, is
                    // skipped and never written.
                    if(keyColumnValue == null || (keyColumnValue instanceof String && ((String) keyColumnValue).trim().isEmpty())){
                        continue;
                    }
                    // Duplicates are found by the lower-cased key, so "ABC" and "abc" count as one
                    // key. The first row is kept, and the later one is only logged.
                    if(pkValues.add(keyColumnValue.toString().toLowerCase())) {
                        Row oldRow = obj.getRow(tableName, r);
                        if (oldRow == null) {
                            obj.addRow(r);
                            continue;
                        }
                        updateRowValues(oldRow, r, tableName);
                        obj.updateRow(oldRow);
                    } else {
                        ReportQueue.reportLogger.log(Level.FINE, "PROFILES:AUDIT:Duplicate row found :: {0}", r);
                    }
                }
                // A single write covers all additions and updates for this table.
                CommonUtil.getPersistenceLite().update(obj);
                ReportQueue.reportLogger.log(Level.FINE, "After adding the new Values to the table" + tableName);
            }
        } catch (DataAccessException dEx) {
            if(!isRetrying) {
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}", h.get(tableName));
                // The retry runs the whole method again with the same inputs, including a fresh
                // read at the get call. A second DataAccessException is only logged.
                add(tableName, tableKeyColumnName, h, crit, true);
            } else {
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE, "Table Obj {0}", h.get(tableName));
            }
        } catch (Exception e) {
            // Exceptions other than DataAccessException are printed and not retried.
            e.printStackTrace();
        }
    }

    public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try{
            // Only columns marked as changed on newRow are copied. Every other column of oldRow
            // keeps its stored value.
            int[] changedColumns = newRow.getChangedColumnIndex();
            for (int i = 0; i < changedColumns.length; i++) {
                Object obj = newRow.get(changedColumns[i]);
                oldRow.set(changedColumns[i], obj);
            }
        }
        catch(Exception e){
            ReportQueue.reportLogger.log(Level.INFO, "Exception occurred while updating data");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ReportQueue.reportLogger.log(Level.FINE, sw.toString());
        }
    }
}
