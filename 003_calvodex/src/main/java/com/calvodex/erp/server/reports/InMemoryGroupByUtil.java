/*
 * Helpers shared by the in-memory group-by handlers: building the placeholder map for keyed query
 * templates, running those templates through RelationalAPI, loading the inner join table's
 * criteria values as a lookup set, turning strings into integer ids, and cutting the sorted rows
 * to the requested start. constructTemplateValues is called first, and its map is then passed to
 * getInnerJoinValues and executeQueryTemplate. Because getUniqueInteger writes into a map owned by
 * the caller, base-table and join-table values can be compared by id.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.ObjectUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InMemoryGroupByUtil {
	
	/**
	 * Used here only to log failed template queries, together with the query key and the template
	 * values.
	 */
	public static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Loads the inner join table's criteria column values, mapped to their unique integer ids, for quick lookup while processing the base table
	 * @return the inner join records in a hashmap, to make the records immediately accessible
	 */
	public static HashMap<String, String> getInnerJoinValues(InMemoryParams inMemoryObj, HashMap templateValues, HashMap<String, String> reportsListArray, Connection conn) {
		
	
		HashMap<String, String> innerJoinValues = null;
		DataSet joinTableDataset = null;
		
		try {
		
			// Runs the join query with the same template values as the base query. Each criteria
			// value becomes a key mapped to "1", so only the presence of a key matters and
			// duplicates collapse.
			joinTableDataset = InMemoryGroupByUtil.executeQueryTemplate(conn, inMemoryObj.getInnerJoinQueryKey(), templateValues);
			innerJoinValues = new HashMap<String, String>();
			
			// A failed query leaves a null dataset, so next() throws here; the empty map created
			// above is then what gets returned when no inner join table is set.
			while(joinTableDataset.next()) {
				
					innerJoinValues.put(InMemoryGroupByUtil.getUniqueInteger(joinTableDataset.getValue(inMemoryObj.getJoinTableCriteriaColumn()).toString(), reportsListArray),"1");
			}
		}catch(Exception e) {
			e.printStackTrace();
			// Without an inner join table there is no join query, and the empty map is meant.
			if(inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") != null) throw new RuntimeException(e);
		}
		finally {
			
			try {
        		if(joinTableDataset != null) {
        			joinTableDataset.close();
        		}
        	}
        	catch(Exception e) {
        		joinTableDataset = null;
        		e.printStackTrace();
        	}
		}
		
		return innerJoinValues; 
	}
	
	
	/**
	 * Copies rows from the start index to the end of the list. For screen views a 1-based
	 * fromIndex of 26 starts at list index 25, while export and schedule runs copy every row.
	 * Nothing after the start is trimmed, and on an exception the rows copied so far are returned.
	 */
	public static List<List<Object>> constructFinalReportsList(InMemoryParams inMemoryObj, List<List<Object>> reportsList, ReportParams reportObj) {
		
		List<List<Object>> finalReportsList = new ArrayList<List<Object>>();
		
		try {
			
			Integer fromIndex = 0;
			
			if(!reportObj.isForExport() && !reportObj.isForSchedule()) {
				fromIndex = reportObj.getFromIndex()-1;
			}
			else {
				fromIndex = 0;
			}
			
			for(int index = fromIndex; index < reportsList.size(); index++) {
				
				finalReportsList.add(reportsList.get(index));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return finalReportsList;
	}
		
	/**
	 * Builds the map that fills the query templates' placeholders: base and join search criteria,
	 * the join filter, the output column list with its placeholders filled in, every input value,
	 * parsed from and to timestamps, and object ids. Any failure is rethrown as a
	 * RuntimeException.
	 */
	public static HashMap constructTemplateValues(InMemoryParams inMemoryObj, ReportParams reportObj){
		
		HashMap templateValues = new HashMap();
		
		String baseTableSearchCriteria = null;
		String joinTableSearchCriteria = null;
		String key = null;
		String value = null;
		
		try {
			
			if(reportObj.getSearchCriteriaInMemory() != null) {
				baseTableSearchCriteria = (String)reportObj.getSearchCriteriaInMemory().get(inMemoryObj.getBaseTableName());
				joinTableSearchCriteria = (String)reportObj.getSearchCriteriaInMemory().get(inMemoryObj.getJoinTableName());
			}
			
			if(baseTableSearchCriteria == null) {
				// A missing criteria becomes the always-true 1=1, so the templates always receive
				// a valid predicate.
				baseTableSearchCriteria = "1=1";
			}
			
			if(joinTableSearchCriteria == null) {
				joinTableSearchCriteria = "1=1";
			}
			
			Map<String, String> inputValues = reportObj.getInputValues();
			
			// The time zone is converted inside the input map before the copy loop below, so
			// templateValues receives the converted form.
			if(inputValues.get("QUERY_TIME_ZONE") != null) {
	            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	        	inputValues.put("QUERY_TIME_ZONE", queryGenerator.getQueryTimeZone(inputValues.get("QUERY_TIME_ZONE")));
			}
			

			String outputColumns = inMemoryObj.getOutputColumnsForSql();

			// Substitute each ${key} placeholder with the matching input value
			while (outputColumns.indexOf("${") != -1) {
				int startIndex = outputColumns.indexOf("${");
				int endIndex = outputColumns.indexOf("}");
				key = outputColumns.substring(startIndex + 2, endIndex);
				value = (String) inputValues.get(key);
				outputColumns = outputColumns.replace("${" + key + "}", value);
			}

			templateValues.put("baseTableColumns", outputColumns);
			

			if(reportObj.getFilterCriteria() != null){
				templateValues.put("joinTableFilter", reportObj.getFilterCriteria());
			}
			else{
				templateValues.put("joinTableFilter", "1=1");
			}
			
			templateValues.put("joinTableCriteria", joinTableSearchCriteria);
			templateValues.put("baseTableCriteria", baseTableSearchCriteria);
			
			Iterator it = inputValues.keySet().iterator();
			
			while(it.hasNext()){
				key = it.next().toString();
				
				value = inputValues.get(key);
				
				// Doubles single quotes only for these two keys, e.g. O'Neil becomes O''Neil.
				if((key.equalsIgnoreCase("senderObjectName") || key.equalsIgnoreCase("receiverObjectName")) && value.contains("'")){
					value = value.replace("'", "''");
				}
				
				templateValues.put(key, value);
			}
			
			if(inputValues.get("FROM") != null) {
				// Timestamp.valueOf expects "yyyy-mm-dd hh:mm:ss[.f]" and throws
				// IllegalArgumentException for any other form, which ends up rethrown below.
				templateValues.put("from", Timestamp.valueOf((String) inputValues.get("FROM")));
			}
			
			if(inputValues.get("TO") != null) {
				templateValues.put("to", Timestamp.valueOf((String) inputValues.get("TO")));
			}
			
			// Missing or empty ids become the literal text "null"; these puts run after the copy
			// loop, so they override the raw input values.
			String senderObjectId 		= "null";
			String receiverObjectId 	= "null";
			String externalDomainName 	= "null";
			String objectId 			= "null";
			
			if(inputValues.get("senderObjectId") != null && inputValues.get("senderObjectId").toString().length() != 0){
				senderObjectId = (String) inputValues.get("senderObjectId");
			}
			
			if(inputValues.get("receiverObjectId") != null && inputValues.get("receiverObjectId").toString().length() != 0){
				receiverObjectId = (String) inputValues.get("receiverObjectId");
			}
			
			if(inputValues.get("externalDomainName") != null && inputValues.get("externalDomainName").toString().length() != 0){
				externalDomainName = ((String) inputValues.get("externalDomainName")).replace("'", "''");
			}
			
			if(inputValues.get("objectId") != null && inputValues.get("objectId").toString().length() != 0){
				objectId = (String) inputValues.get("objectId");
			}
			
			// A mailboxId starting with "All" is replaced by the ObjectUtil.getMailboxIds result
			// for orgId, which must parse as a long.
			if(inputValues.get("mailboxId") != null && inputValues.get("mailboxId").toString().startsWith("All")) {
				templateValues.put("mailboxId", ObjectUtil.getMailboxIds(Long.parseLong((String)inputValues.get("orgId")), (String)inputValues.get("mailboxId")));
			}	
			
			templateValues.put("senderObjectId", senderObjectId);
			templateValues.put("receiverObjectId", receiverObjectId);
			
			templateValues.put("externalDomainName", externalDomainName);
			templateValues.put("objectId", objectId);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return templateValues;
	}
	
	/**
	 * Runs the keyed template with the given values; on failure it logs the key and values at
	 * SEVERE and returns null, so callers must check for null.
	 */
	public static DataSet executeQueryTemplate(Connection conn, String queryKey, HashMap templateValues){
		
    	try {
			DataSet dataset = RelationalAPI.getInstance().executeQueryWithKey(queryKey, templateValues, conn);
			return dataset;
		} 
    	catch (Exception e) {
	        logger.log(Level.SEVERE,  Thread.currentThread() + "Error in executing the query.");
	        logger.log(Level.SEVERE,  Thread.currentThread() + "QueryKey: " + queryKey);
	        logger.log(Level.SEVERE,  Thread.currentThread() + "TemplateValues: " + templateValues);
	        e.printStackTrace();
		}
    	return null;
    }
	
    /**
     * Returns a stable id for the key, ignoring case: new keys get the map's current size, so the
     * first is "0" and the next "1". For example "abc" and later "ABC" both return "0".
     */
    public static String getUniqueInteger(String key, HashMap<String,String> criteriaColumnIdMap) {
    	
    	key=key.toUpperCase();
    	int index = 0;
    	
		if(criteriaColumnIdMap.containsKey(key)) {
			return criteriaColumnIdMap.get(key);
		}
		
		index=criteriaColumnIdMap.size();
		criteriaColumnIdMap.put(key,Integer.toString(index));
		
		return Integer.toString(index);
    }
}
