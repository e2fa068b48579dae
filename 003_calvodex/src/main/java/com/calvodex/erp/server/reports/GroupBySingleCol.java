/*
 * Groups base-table rows in memory by a single column. Each meta table is read in pages of up to a
 * million rows through a keyed query template. Group-by values and criteria values are first
 * turned into integer ids. When an inner join table is configured, rows whose criteria id has no
 * match in the join set are dropped. Each remaining row updates a "count=sum" buffer for its group
 * and is then passed to InMemorySortUtil.sortImediately, once for the table list and once for each
 * graph list when graphs are used. The lists and the distinct group count are returned in a map,
 * or null if anything throws.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class GroupBySingleCol implements InMemoryGroupByHandler {
	public HashMap getResultValues(InMemoryParams inMemoryObj, ReportParams reportObj){
		
		HashMap resultValues = null;
		
		List<List<Object>> tableResultRowList = new ArrayList<List<Object>>();
		// Maps each graph id to its own result list; every list is created up front so
		// sortImediately always gets a list for each graph.
		Hashtable<Long, ArrayList<List<Object>>> graphResultRowList = new Hashtable<Long, ArrayList<List<Object>>>();
		
		Iterator<Long> graphIDs = inMemoryObj.getGraphIDs().iterator();
		
		while(graphIDs.hasNext()) {
			graphResultRowList.put(graphIDs.next(), new ArrayList<List<Object>>());
		}
		
		// Group values, criteria values and join values all get their ids from this one map, so a
		// base row's criteria id equals a join id only when the upper-cased strings are equal.
		HashMap<String, String> criteriaColumnIdMap = new HashMap<String, String>();
		
		// Maps a group id to a buffer shaped "count=sum", e.g. "3=150"; the sum part stays empty
		// unless the aggregate is SUM.
		HashMap<String, StringBuffer> groupByHashMap = new HashMap<String, StringBuffer>();
		
		Connection conn = null;
		
		try {
			// The one connection serves the join query and every page of every base table, and it
			// is closed in the finally block below.
			conn = RelationalAPI.getInstance().getConnection(); 
			
			long totalResultRowCount = 0l;
			HashMap templateValues = InMemoryGroupByUtil.constructTemplateValues(inMemoryObj, reportObj);
			String firstGroupByCol = inMemoryObj.getBaseTableGroupByMap().get(0);
			
			HashMap<String, String> innerJoinValues = InMemoryGroupByUtil.getInnerJoinValues(inMemoryObj, templateValues, criteriaColumnIdMap, conn);
			String baseTableQueryKey = inMemoryObj.getInMemoryRow().get("BASE_QUERY_KEY").toString();
			
			for(String baseTable : inMemoryObj.getMetaTables(reportObj)) {
				
				int startIndex = 0;
				int limit = 1000000;
				// Counts every row read from this base table across all pages, including rows
				// skipped by the join check; the paging loop uses it to decide whether to fetch
				// another page.
				int whilebreak = 0;
				
				templateValues.put("baseTable", baseTable);
				
				do {
					
					templateValues.put("range", new Range(startIndex, limit));
					templateValues.put("offset", startIndex);
					templateValues.put("limit", limit);
            		
					DataSet dataset = InMemoryGroupByUtil.executeQueryTemplate(conn, baseTableQueryKey, templateValues);
					
					try {
					while (dataset != null && dataset.next()) {
						
						whilebreak++;
						boolean duplicateValue = false;
						
						String firstGroupByColValue = InMemoryGroupByUtil.getUniqueInteger(dataset.getValue(firstGroupByCol.toLowerCase()).toString(), criteriaColumnIdMap);
						String baseTableColumnCriteria = InMemoryGroupByUtil.getUniqueInteger((String)dataset.getValue(inMemoryObj.getBaseTableCriteriaColumn().toLowerCase()), criteriaColumnIdMap);
						
						// The check applies only when INNER_JOIN_TABLE is set; without it every
						// row passes.
						if(innerJoinValues.get(baseTableColumnCriteria) == null && inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") != null) {
		        			continue;
		        		}
						
						String count = "1";
						String aggregateSumValue = "0";
						StringBuffer value = null;
						
						if((value = groupByHashMap.get(firstGroupByColValue)) != null) {
							
							duplicateValue = true;
							
							count = getCount(value);
							
							aggregateSumValue = getAggregateSumValue(inMemoryObj, dataset, value);
							
							// getCount and getAggregateSumValue have already changed the buffer in
							// place, so this put stores the same object again.
							groupByHashMap.put(firstGroupByColValue, value);
							
							// Passes duplicateValue as true with the updated count and sum, so the
							// sort helper receives the row as a repeat of an existing group.
							InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, tableResultRowList, false, reportObj, null);
							
							if((Boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {
								
								Iterator<Long> iterator = graphResultRowList.keySet().iterator();
								
								while(iterator.hasNext()) {
									
									Long graphID = iterator.next();
									
									InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, graphResultRowList.get(graphID), true, reportObj, graphID);
								}
							}
							
							continue;
						}
						
						// Only the first sighting of a group adds to this counter, so reportsCount
						// is the number of distinct groups.
						totalResultRowCount++;
						value = new StringBuffer(count + "=");
						
						if(inMemoryObj.getAggregateIndex() != -1 && inMemoryObj.getAggregateFunction().equalsIgnoreCase("SUM")) {
							
							aggregateSumValue = dataset.getValue(inMemoryObj.getAggregateColumnName().toLowerCase()).toString();
							
							value.append(aggregateSumValue);
						}
						
						groupByHashMap.put(firstGroupByColValue, value);
						
						InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, tableResultRowList, false, reportObj, null);
						
						if((Boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {
							
							Iterator<Long> iterator = graphResultRowList.keySet().iterator();
							
							while(iterator.hasNext()) {
								
								Long graphID = iterator.next();
								
								InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, graphResultRowList.get(graphID), true, reportObj, graphID);
							}
						}
					}
					
					} finally {
					try {
		        		if(dataset != null) {
		        			dataset.close();
		        		}
		        	}
		        	catch(Exception ex) {
		        		dataset = null;
		        		ex.printStackTrace();
		        	}
					}
					
					// Another page is fetched only while every row requested so far came back:
					// with a limit of 1,000,000, reading exactly 1,000,000 rows moves startIndex
					// to 1,000,000 and loops again, while reading 250,000 rows ends the loop.
					startIndex = startIndex+limit;
					
				}while (whilebreak >= startIndex);
			}
			
			resultValues = new HashMap();
			
			// Only the table list is cut to the requested start index; the graph lists are
			// returned whole.
			resultValues.put("reportsList", InMemoryGroupByUtil.constructFinalReportsList(inMemoryObj, tableResultRowList, reportObj));
			resultValues.put("reportsCount", totalResultRowCount);
			resultValues.put("graphList", graphResultRowList);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try{
				if(conn != null){
					conn.close();
			    }
			}catch(Exception e){
				conn = null;
				e.printStackTrace();
			}
		}
		
		return resultValues;
	}
	
	/**
	 * Adds one to the count before "=" in place and returns the new count, e.g. "3=150" becomes
	 * "4=150" and "4" is returned; an indexOf start of -1 searches from the beginning.
	 */
	private String getCount(StringBuffer value) {
		
		int stringEndIndex = -1;
		String count = "1";
		
		stringEndIndex =  value.indexOf("=", stringEndIndex);
		count = value.substring(0, stringEndIndex);
		
		count = Integer.toString(Integer.parseInt(count) + 1);
		
		value.replace(0, stringEndIndex, count);
		
		return count;
	}
	
	/**
	 * For SUM, adds this row's aggregate column to the number after "=" in place and returns the
	 * new total, e.g. "4=150" with a row value of 25 becomes "4=175"; a null row value adds 0. For
	 * any other aggregate it returns "0". Parse failures are rethrown, so getResultValues ends up
	 * returning null.
	 */
	private String getAggregateSumValue(InMemoryParams inMemoryObj, DataSet dataset, StringBuffer value) {
		
		String aggregateSumValue = "0";
		int stringStartIndex = -1;
		
		try {
			
			if(inMemoryObj.getAggregateIndex() != -1 && inMemoryObj.getAggregateFunction().equalsIgnoreCase("SUM")) {
				int length = value.length();
				stringStartIndex = value.indexOf("=") + 1;
				aggregateSumValue = value.substring(stringStartIndex, length);
				Object rowValue = dataset.getValue(inMemoryObj.getAggregateColumnName().toLowerCase());
				aggregateSumValue = Long.toString(Long.parseLong(aggregateSumValue) + (rowValue == null ? 0L : Long.parseLong(rowValue.toString())));
				value.replace(stringStartIndex, length, aggregateSumValue);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
			
		}
		
		return aggregateSumValue;
	}
}
