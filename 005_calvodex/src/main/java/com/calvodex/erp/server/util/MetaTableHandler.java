/*
 * Reads and updates rows of ERP_MetaTable, which pair a TABLE_NAME with a LOOKUP_TABLE_NAME and
 * carry START_TIME and END_TIME values. getTableNames queries the rows for one name that are not
 * flagged DELETED, optionally narrowed to a time window, and returns their lookup table names.
 * updateMetaTable writes one row's columns through DBUtil.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

public class MetaTableHandler {

    /**
     * Returns null when inputValues is null or empty or when any step throws, and an empty array
     * when no row matches; names come back in the order the query returns the rows.
     */
    public static String[] getTableNames(String tableName, Map<String, String> inputValues) {
        String[] tableNameList = null;
        try {
            if (inputValues != null && !inputValues.isEmpty()) {
                Timestamp from = null;
                Timestamp to = null;
                // FROM and TO together win over inputDate and must be in the yyyy-mm-dd hh:mm:ss
                // form that Timestamp.valueOf accepts. inputDate alone covers that whole day, from
                // 00:00:00 to 23:59:59. With neither key, no time filter is added.
                if (inputValues.containsKey("FROM") && inputValues.containsKey("TO")) //No I18N
                {
                    from = Timestamp.valueOf(inputValues.get("FROM")); //No I18N
                    to = Timestamp.valueOf(inputValues.get("TO")); //No I18N
                }
                else if(inputValues.containsKey("inputDate") && inputValues.get("inputDate") != null && !inputValues.get("inputDate").isEmpty()){
                    from = Timestamp.valueOf(inputValues.get("inputDate")+" 00:00:00");
                    to = Timestamp.valueOf(inputValues.get("inputDate")+" 23:59:59");
                }
                SelectQuery stquery = new SelectQueryImpl(Table.getTable("ERP_MetaTable")); //No I18N
                Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), tableName, 0, false); //No I18N
                crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, 0));
                // A row passes when any of five alternatives holds: START_TIME checked against
                // both from and to, END_TIME checked against both, START_TIME equal to the epoch
                // start, START_TIME and END_TIME each checked against from, or both checked
                // against to.
                if (from != null && !from.equals("") && to != null && !to.equals("")) {
                    Criteria criteria1 = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), from, 4);
                    criteria1 = criteria1.and(new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), to, 6));
                    Criteria criteria2 = new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), from, 4);
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), to, 6));
                    Criteria criteria3 = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), "1970-01-01 00:00:00", 0); //No I18N
                    Criteria criteria4 = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), from, 6);
                    criteria4 = criteria4.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), from, 4));
                    Criteria criteria5 = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), to, 6);
                    criteria5 = criteria5.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), to, 4));
                    Criteria criteria6 = criteria1.or(criteria2).or(criteria3).or(criteria4).or(criteria5);
                    crit = crit.and(criteria6);
                }

                stquery.setCriteria(crit);
                stquery.addSelectColumn(Column.getColumn("ERP_MetaTable", "*")); //No I18N
                DataObject dataObject = CommonUtil.getPersistence().get(stquery);
                Iterator<Row> Itr = dataObject.getRows("ERP_MetaTable"); //No I18N
                int count = 0; //No I18N
                // Sized from the row count, so each row fills exactly one slot.
                tableNameList = new String[dataObject.size("ERP_MetaTable")]; //No I18N
                while (Itr.hasNext()) {
                    Row row = Itr.next();
                    String newTableName = (String) row.get("LOOKUP_TABLE_NAME"); //No I18N
                    tableNameList[count] = newTableName;
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableNameList;
    }

    /**
     * values must follow the order of the columns array below, since DBUtil pairs them by
     * position; the rows to change are chosen by LOOKUP_TABLE_NAME equal to values[0].
     */
    public static void updateMetaTable(Object[] values) {
        String[] columns = new String[]{"TABLE_NAME","START_TIME","END_TIME","LOOKUP_TABLE_NAME","MAX_ID","ARCHIVE_ID"}; //No I18N
        Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), (String) values[0], 0); //No I18N
        DBUtil.updateTable("ERP_MetaTable", columns, values, crit);
    }
}
