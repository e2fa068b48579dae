/*
 * Writes batches of rows into database tables, adding rows whose key is not yet stored and
 * updating the ones that are. addOrUpdate builds one key filter per table from the id map and the
 * KEY_COLUMN named in tableDetails, then calls add for that table. add fetches the stored rows
 * that match the filter, merges the incoming rows into that fetched data object (using
 * updateRowValues for rows already stored), and writes everything back in one update. A data
 * access failure in add is retried once with the same input.
 */
package com.calvodex.o365.server.profiles.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportQueue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONObject;

public class DBHandler {

    /**
     * The three maps must agree on table names: every key of tableRowMap needs an id list in
     * tableIdListMap and a KEY_COLUMN entry in tableDetails. A missing one throws inside the loop,
     * so the catch below prints it and any remaining tables are not processed.
     */
    public static void addOrUpdate(Hashtable<String, ArrayList<String>> tableIdListMap, Hashtable tableRowMap, JSONObject tableDetails) {

        try {
            if(tableRowMap != null) {
                Enumeration e = tableRowMap.keys();
                Criteria crit;
                while (e.hasMoreElements()) {
                    String tableName = (String) e.nextElement();
                    String tableKeyColumnName = tableDetails.getJSONObject(tableName).getString("KEY_COLUMN");
                    ArrayList<String> guidList = tableIdListMap.get(tableName);
                    String[] guids = guidList.toArray(new String[guidList.size()]);
                    Column col = Column.getColumn(tableName, tableKeyColumnName);
                    // The filter selects stored rows whose key column is one of the ids, so the
                    // fetch in add returns only rows that may need updating rather than the whole
                    // table.
                    crit = new Criteria(col, guids, QueryConstants.IN, false);
                    ReportQueue.reportLogger.log(Level.FINE,"Checking the old Values for the table "+tableName+" to the SIDs Count "+guidList.size());

                    add(tableName,tableKeyColumnName,tableRowMap,crit,false);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * isRetrying is false on the first call. A DataAccessException makes the method call itself
     * once with true, which fetches the stored rows again before merging, so there are at most two
     * attempts. Other exceptions are only printed. Nothing is written when rowMap has no list for
     * the table.
     */
    public static void add(String tableName,String tableKeyColumnName,Hashtable rowMap,Criteria crit,boolean isRetrying){
        try{
            DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
            ArrayList list = (ArrayList)rowMap.get(tableName);
            ArrayList pkValues = new ArrayList();
            if(list != null ){
                for(int i=0;i<list.size();i++){
                    Row row = (Row)list.get(i);
                    Object keyColumnValue = row.get(tableKeyColumnName);
                    // A null key, or a String key that is blank after trimming, is skipped: it is
                    // neither written nor counted as a duplicate.
                    if (keyColumnValue == null || ((keyColumnValue instanceof String) && ((String) keyColumnValue).trim().isEmpty())) {
                        //Ignore if null/empty
                    } else if(!pkValues.contains(keyColumnValue.toString().toLowerCase())){
                        pkValues.add(keyColumnValue.toString().toLowerCase());
                        // A matching row among those fetched by crit is updated in place;
                        // otherwise the incoming row is added as new.
                        Row oldRow = obj.getRow(tableName,row);
                        if(oldRow == null) {
                            obj.addRow(row);
                        } else{
                            updateRowValues(oldRow,row,tableName);
                            obj.updateRow(oldRow);
                        }
                    } else{
                        ReportQueue.reportLogger.log(Level.FINE,"PROFILES:AUDIT:Duplicate row found"+row);
                    }
                }
                // A single update persists both the added and the modified rows of the data
                // object.
                CommonUtil.getPersistenceLite().update(obj);
                ReportQueue.reportLogger.log(Level.FINE,"After adding the new Values to the table"+tableName);
            }
        }catch(DataAccessException dEx) {
            if (isRetrying == false) {
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. Invoking retry again. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.fine(rowMap.get(tableName).toString());
                add(tableName,tableKeyColumnName,rowMap,crit,true);
            }
            else{
                ReportQueue.reportLogger.log(Level.INFO, "Exception occurred db update. tableName: {0} tableKeyColumnName: {1}", new String[]{tableName, tableKeyColumnName});
                ReportQueue.reportLogger.log(Level.FINE,rowMap.get(tableName).toString());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies only the columns that newRow reports as changed, by column index, so both rows must
     * come from the same table layout. Columns not set on newRow keep their stored values in
     * oldRow.
     */
    public static void updateRowValues(Row oldRow, Row newRow, String tableName) {
        try{
            int[] changedColumns =  newRow.getChangedColumnIndex();
            for(int i=0;i<changedColumns.length;i++){
                Object obj = newRow.get(changedColumns[i]);
                oldRow.set(changedColumns[i],obj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
