/*
 * Builds ungrouped in-memory report results, in which each qualifying base-table row becomes its
 * own table row and, when GRAPH_USED is set, also a row in every graph's list. For on-screen
 * reports it runs the BASE_QUERY_KEY query template over each meta table in pages of 1,000,000
 * rows and hands each row to InMemorySortUtil.sortImediately, which appends to the result lists.
 * For export it unions the meta tables, except RawSentTraf and RawRcvdTraf, into one subquery,
 * runs the template once, and stores each output column as text. Both paths share one connection
 * and return reportsList, reportsCount and graphList.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class UnGroupedCol implements InMemoryGroupByHandler{

	@Override
	public HashMap getResultValues(InMemoryParams inMemoryObj, ReportParams reportObj){
		// The same map goes to getInnerJoinValues and getUniqueInteger, so the keys both produce
		// come from one shared table.
		HashMap<String, String> criteriaColumnIdMap = new HashMap<>();
		List<List<Object>> tableResultRowList = new ArrayList<List<Object>>();
		// An empty list is pre-created for each graph id so sortImediately can append to it.
		Hashtable<Long, ArrayList<List<Object>>> graphResultRowList = new Hashtable<Long, ArrayList<List<Object>>>();	
		Iterator<Long> graphIDs = inMemoryObj.getGraphIDs().iterator();
		while(graphIDs.hasNext()){
			graphResultRowList.put(graphIDs.next(), new ArrayList<List<Object>>());
		}		
		Connection conn = null;
		HashMap resultValues = new HashMap(); 
		try{
			conn = RelationalAPI.getInstance().getConnection();
			long totalResultRowCount = 0;

			HashMap templateValues = InMemoryGroupByUtil.constructTemplateValues(inMemoryObj,reportObj);
			HashMap<String, String> innerJoinValues = InMemoryGroupByUtil.getInnerJoinValues(inMemoryObj, templateValues, criteriaColumnIdMap, conn);
			String baseTableQueryKey = inMemoryObj.getInMemoryRow().get("BASE_QUERY_KEY").toString();
			if(!reportObj.isForExport()){
				for(String baseTable : inMemoryObj.getMetaTables(reportObj)){
					int startIndex =0;
					int limit = 1000000;
					int whilebreak = 0;
					templateValues.put("baseTable", baseTable);
					
					do{
						final String sortColumn = reportObj.getSortColumn();
						final String sortOrder = reportObj.getSortOrder();
						// Both a Range and plain offset and limit values are supplied, so the
						// template can use either form.
						templateValues.put("range",new Range(startIndex,limit));
						templateValues.put("offset", startIndex);
						templateValues.put("limit", limit);
						templateValues.put("sortColumn", " order by "+sortColumn);
						templateValues.put("sortOrder", sortOrder);
						DataSet dataset = InMemoryGroupByUtil.executeQueryTemplate(conn, baseTableQueryKey, templateValues);
						try {
						while(dataset != null && dataset.next()){
							// Counts every fetched row, including ones the inner-join check skips,
							// because the paging condition below relies on it.
							whilebreak++;
							String baseTableColumnCriteria = InMemoryGroupByUtil.getUniqueInteger((String)dataset.getValue(inMemoryObj.getBaseTableCriteriaColumn().toLowerCase()),criteriaColumnIdMap);
							
							/**
							 * If Inner join is configured for current report with another table and 
							 * current event source id doesn't have its inner join table entry then we can omit current events row. 
							 */
							if(innerJoinValues.get(baseTableColumnCriteria) == null && inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") != null){
								// Skipped rows are not added to totalResultRowCount.
								continue;
							}
							totalResultRowCount++;
							String groupByNumber = "1";
							InMemorySortUtil.sortImediately(inMemoryObj, dataset, "1", false, "0",tableResultRowList, false,reportObj,null);
							if ((boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {
								Iterator<Long> iterator = graphResultRowList.keySet().iterator();
								while (iterator.hasNext()) {
									Long graphID = iterator.next();
									InMemorySortUtil.sortImediately(inMemoryObj, dataset, groupByNumber, false, "0", graphResultRowList.get(graphID),true,reportObj,graphID);
								}
							}						
						}
						} finally {
						// The data set is closed after each page even when a row throws; a close
						// failure is only printed.
						try{
							if(dataset != null){
								dataset.close();
							}
						}catch(Exception e){
							dataset = null;
							e.printStackTrace();
						}
						}
						// Paging continues while the rows fetched for this table reach the next
						// offset: after a full first page of 1,000,000 rows, startIndex is
						// 1,000,000 and another page is read, while any shorter page ends the
						// loop.
						startIndex = startIndex + limit;
					}while(whilebreak >= startIndex);
				}			
			}else{
				String query = "";
				String subQuery	=	"(";
				String baseTableName = inMemoryObj.getInMemoryRow().get("BASE_TABLE").toString();
				TableDefinition schemaTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
				List columnList = schemaTableDef.getColumnList();
				StringBuilder columnListQuery = new StringBuilder();
				Iterator itr = columnList.iterator();
				while(itr.hasNext()){
					ColumnDefinition columnDef = (ColumnDefinition)itr.next();
					columnListQuery.append(columnDef.getColumnName());
					if(itr.hasNext()){
						columnListQuery.append(",");
					}
				}
				for(String baseTable : inMemoryObj.getMetaTables(reportObj)){
					// These two tables are kept out of the export union.
					if(!baseTable.equalsIgnoreCase("RawSentTraf") && !baseTable.equalsIgnoreCase("RawRcvdTraf")){
						// The first kept table opens the select and later ones add "union all"; if
						// every table is excluded, the subquery stays "()".
						if(subQuery.equalsIgnoreCase("(")){
							// The column list comes from the BASE_TABLE schema, so each unioned
							// table must expose those column names.
							subQuery	+=	"select "+columnListQuery+" from "+baseTable;
						} else {
							subQuery +=" union all select "+columnListQuery+" from "+baseTable;
						}
					}
				}
				final String sortColumn = reportObj.getSortColumn();
				final String sortOrder = reportObj.getSortOrder();
				subQuery+=")";
				int startIndex = 0;
				int limit = 1000000;
				templateValues.put("baseTable", subQuery);
				// Export reads a single page starting at offset 0.
				templateValues.put("range", new Range(startIndex,limit));
				templateValues.put("offset", startIndex);
				templateValues.put("limit", limit);
				templateValues.put("sortColumn", " order by "+sortColumn);
				templateValues.put("sortOrder", sortOrder);
				DataSet dataset = InMemoryGroupByUtil.executeQueryTemplate(conn, baseTableQueryKey, templateValues);
				long pos = 0;
				while(dataset != null && dataset.next()){
					List<Object> newColValues = new ArrayList<Object>();
					try{
						int outputColumnsSize = inMemoryObj.getOutputColumnsForSorting().size();
						for(int index=0;index<outputColumnsSize;index++){
							// Output column names are lowercased to match data-set keys, and a
							// null value is stored as "-".
							if(dataset.getValue(((String)inMemoryObj.getOutputColumnsForSorting().get(index)).toLowerCase())!=null){
								newColValues.add(dataset.getValue(((String)inMemoryObj.getOutputColumnsForSorting().get(index)).toLowerCase()).toString());
							} else {
								newColValues.add("-");
							}
						}
						tableResultRowList.add(newColValues);
						totalResultRowCount = totalResultRowCount + 1;
						pos++;
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				try{
					if(dataset != null){
						dataset.close();
					}
				}catch(Exception e){
					dataset = null;
					e.printStackTrace();
				}				
			}
			// In export mode the graph lists stay empty.
			resultValues.put("reportsList",InMemoryGroupByUtil.constructFinalReportsList(inMemoryObj,tableResultRowList, reportObj));
			resultValues.put("reportsCount",totalResultRowCount);
			resultValues.put("graphList",graphResultRowList);
		}catch(Exception e){
			// On failure the result map may be empty or partly filled; the connection is still
			// closed below.
			e.printStackTrace();
		}finally{
			try{
				if (conn != null){
					conn.close();
				}
			}catch (Exception e){
				conn = null;
				e.printStackTrace();
			}
		}
		return resultValues;		
	}
}
