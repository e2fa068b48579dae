/*
 * Finds the lookup table names recorded in ERP_MetaTable for a logical table name, optionally
 * narrowed to rows whose START_TIME and END_TIME relate to a requested time window. Returns null
 * when input is null or empty, or when any step fails.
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
    	 * The window comes from FROM and TO, both in Timestamp.valueOf format, or else from one
    	 * inputDate that covers a whole day. With neither, all undeleted rows for the name are
    	 * returned.
    	 */
    	public static String[] getTableNames(String tableName,Map<String, String> input){
        String[] tableNameList = null;
        try{
        if(input !=null && !input.isEmpty()){
            Timestamp from,to;
            from = null;to = null;
            if(input.containsKey("FROM") && input.containsKey("TO")){

                from = Timestamp.valueOf(input.get("FROM"));
                to = Timestamp.valueOf(input.get("TO"));
            }
            else if(input.containsKey("inputDate") &&  input.get("inputDate") != null && !input.get("inputDate").isEmpty()){

                // The date string gets 00:00:00 and 23:59:59 appended, which covers that day to
                // the second; a bad format throws and the method returns null.
                from = Timestamp.valueOf(input.get("inputDate")+" 00:00:00");
                to = Timestamp.valueOf(input.get("inputDate")+" 23:59:59");
                                
            }
       
            SelectQuery stquery = new SelectQueryImpl(Table.getTable("ERP_MetaTable"));
            Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"),tableName,0,false);
            crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable","DELETED"),false,0));
                  // A window filter is added only when both ends were set above.
                  if(from!=null && !from.equals("") && to!=null && !to.equals("")){
                      Criteria criteria1 = new Criteria(Column.getColumn("ERP_MetaTable","START_TIME"),from,4);
                      criteria1 = criteria1.and(new Criteria(Column.getColumn("ERP_MetaTable","START_TIME"),to,6));

                      Criteria criteria2 = new Criteria(Column.getColumn("ERP_MetaTable","END_TIME"),from,4);
                      criteria2 = criteria2.and(new Criteria(Column.getColumn("ERP_MetaTable","END_TIME"),to,6));

                      Criteria criteria3 = new Criteria(Column.getColumn("ERP_MetaTable","START_TIME"),"1970-01-01 00:00:00",0);

                      Criteria criteria4 = new Criteria(Column.getColumn("ERP_MetaTable","START_TIME"),from,6);
                      criteria4 = criteria4.and(new Criteria(Column.getColumn("ERP_MetaTable","END_TIME"),from,4));

                      Criteria criteria5 = new Criteria(Column.getColumn("ERP_MetaTable","START_TIME"),to,6);
                      criteria5 = criteria5.and(new Criteria(Column.getColumn("ERP_MetaTable","END_TIME"),to,4));
                      // A row passes if any one of five groups matches: START_TIME against both
                      // ends, END_TIME against both ends, START_TIME against the fixed 1970-01-01
                      // 00:00:00 value, START_TIME and END_TIME against from alone, or both
                      // against to alone.
                      Criteria criteria6 = criteria1.or(criteria2).or(criteria3).or(criteria4).or(criteria5);
                      crit= crit.and(criteria6);
                  }
            
            stquery.setCriteria(crit);
            stquery.addSelectColumn(Column.getColumn("ERP_MetaTable", "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(stquery);
            Row row;
            Iterator<Row> Itr = dataObject.getRows("ERP_MetaTable");
            int count = 0;
            // The array is sized to the row count and filled in iteration order; an empty result
            // gives a zero-length array, not null.
            tableNameList = new String[dataObject.size("ERP_MetaTable")];
            while (Itr.hasNext()) {
                    row = Itr.next();
                    String newTableName = (String)row.get("LOOKUP_TABLE_NAME");
                    tableNameList[count] = newTableName;
                    count++;
                    
            }
        }
        }
        catch(Exception e){

            e.printStackTrace();
        }
        return tableNameList;
    }
  
   
}
