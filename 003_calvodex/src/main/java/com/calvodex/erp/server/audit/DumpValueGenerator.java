/*
 * Builds a delimited dump line for one event by walking a table's columns in their defined order.
 * For each column it looks up which event key feeds it in a mapping read once from the
 * event-variable table. The mapping is keyed by the pair of event id and category id and is loaded
 * only by the private constructor. getInstance must therefore have run at least once before
 * getEventDumpValues is called. Otherwise the mapping is still null, the lookup throws, and the
 * method returns null.
 */
package com.calvodex.erp.server.audit;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DumpValueGenerator {
	/**
	 * Both fields are volatile, so the double-checked lock in getInstance never shares a
	 * half-built instance or mapping between threads.
	 */
	private static volatile DumpValueGenerator dvg = null;
	private static volatile HashMap eventVarMapping = null;
	
	public static DumpValueGenerator getInstance(){
		if(dvg == null){
			synchronized(DumpValueGenerator.class){
				if(dvg == null){
					dvg = new DumpValueGenerator();
				}
			}
		}
		return dvg;
	}
	
	private DumpValueGenerator(){
		getEventVarMapping();
	}
	
	private static void getEventVarMapping(){
		try{
			// Only rows with a non-null EVENT_ID are read.
			Criteria criteria = new Criteria(Column.getColumn(AuditUtil.AUD_EVT_VAR_MAP_TABLE, "EVENT_ID"),null, QueryConstants.NOT_EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(AuditUtil.AUD_EVT_VAR_MAP_TABLE, criteria);
			if(dataObject.size(AuditUtil.AUD_EVT_VAR_MAP_TABLE) > 0){
				HashMap mapping = new HashMap();
				Iterator iterator = dataObject.getRows(AuditUtil.AUD_EVT_VAR_MAP_TABLE);
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					// A two-element list is used as the key; ArrayList compares by content, so a
					// list built later from the same Long values finds this entry.
					ArrayList idCatList = new ArrayList();
					idCatList.add((Long)row.get("EVENT_ID"));
					idCatList.add((Long)row.get("CATEGORY_ID"));
					Hashtable columnValueMap = (Hashtable)mapping.get(idCatList);
					// Several rows with the same event and category add to one column-to-key
					// table, and a repeated COLUMN_NAME keeps the last HASH_COLUMN read.
					if(columnValueMap == null){
						columnValueMap = new Hashtable();
					}
					columnValueMap.put((String)row.get("COLUMN_NAME"), (String)row.get("HASH_COLUMN"));
					mapping.put(idCatList, columnValueMap);
				}
				// Published only when rows exist, so an empty table leaves the mapping null rather
				// than empty.
				eventVarMapping = mapping;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static ArrayList<Hashtable<String, String>> getEventDumpValues(Hashtable eventData, Long categoryId , String tableName){
		ArrayList<Hashtable<String, String>> dumpValues = new ArrayList<Hashtable<String, String>>();
		try{
			new Row(tableName);
			String dumpLine = "";
                        ArrayList idCatList = new ArrayList();
                        // EVENT_ID arrives as an Integer and is widened to Long; an Integer
                        // element would never equal the Long keys built from rows.
                        idCatList.add(Long.parseLong( ((Integer)eventData.get("EVENT_ID")).toString()));
                        idCatList.add(categoryId);
                        Hashtable columnValueMap = (Hashtable)eventVarMapping.get(idCatList);
			TableDefinition schemaTableDef =  MetaDataUtil.getTableDefinitionByName(tableName); 
			List columnList = schemaTableDef.getColumnList();
                        Object key = new Object();
                        String[] columns = new String[columnList.size() -1];
                        int j=0;
			// Each column adds the event value of its mapped key, the literal "null" when
			// unmapped, or nothing for a column mapped to UNIQUE_ID, with "|**|" between parts.
			// Example: columns A, U, B, C, with A mapped to X, U to UNIQUE_ID, B to Y and C
			// unmapped, give "vx|**|vy|**|null". The separator after "vx" is added while X is
			// still the last key, and none is added before "vy" because the last key was
			// UNIQUE_ID.
			for(int i=0; i<columnList.size(); i++){
				ColumnDefinition colDef = (ColumnDefinition)columnList.get(i);
                                String colName = colDef.getColumnName();
                                // no separator after the UNIQUE_ID column, which is skipped
                                if( !dumpLine.equals("") && (key == null || !key.toString().equals("UNIQUE_ID")) ){ 
					dumpLine = dumpLine + "|**|"; 
                                }
                                // No mapping for this event and category, or a mapped key absent
                                // from eventData, throws, and the whole result becomes null.
                                key = columnValueMap.get(colName);
                                if(key != null){
                                	if(!key.toString().equals("UNIQUE_ID")){
                                    	Object obj = eventData.get(key);
                                    	dumpLine = dumpLine + obj.toString();
                                    	columns[j] = key.toString();
                                    	j++;
                                	}
                                }else{
                                	dumpLine = dumpLine + null;
                                }
                        }
               // On success the list always holds exactly one entry, carrying TABLE_NAME and
               // DUMP_STRING.
               Hashtable tableDumpDetail = new Hashtable();
               tableDumpDetail.put("TABLE_NAME" , tableName);
               tableDumpDetail.put("DUMP_STRING", dumpLine);
               dumpValues.add(tableDumpDetail);
		}
		catch(Exception e){
			e.printStackTrace();
			// Callers must expect null here, not an empty list.
			dumpValues = null;
		}
		return dumpValues;
	}
	
}
