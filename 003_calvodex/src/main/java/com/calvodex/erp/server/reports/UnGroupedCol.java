/*
 * Collects report rows without grouping them. For each metadata table of the report, it pages
 * through a templated base query. It keeps a row when the row's criteria value joins to the
 * inner-join lookup, or keeps every row when no inner-join table is configured. Each kept row goes
 * to InMemorySortUtil for the table list and, when graphs are used, for each graph's list. The
 * templateValues map is shared: baseTable, range, offset and limit are overwritten before every
 * query. Any exception is printed, and the map is returned holding only the keys put before it.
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

public class UnGroupedCol implements InMemoryGroupByHandler {

	@Override
	public HashMap getResultValues(final InMemoryParams inMemoryObj, final ReportParams reportObj) {	
		final HashMap<String, String> criteriaColumnIdMap = new HashMap<String, String>();
    	final List<List<Object>> tableResultRowList = new ArrayList<List<Object>>();
    	// One list per graph ID, created up front so that each kept row can be added to every
    	// graph's list.
    	final Hashtable<Long, ArrayList<List<Object>>> graphResultRowList = new Hashtable<Long, ArrayList<List<Object>>>();
    	for(final Long graphID : inMemoryObj.getGraphIDs()) {
    		graphResultRowList.put(graphID, new ArrayList<List<Object>>());
    	}
    	Connection conn = null;
		HashMap resultValues = new HashMap();
		try {
			conn = RelationalAPI.getInstance().getConnection();
			long totalResultRowCount = 0;
			final HashMap templateValues = InMemoryGroupByUtil.constructTemplateValues(inMemoryObj, reportObj);
			// criteriaColumnIdMap is passed both here and to getUniqueInteger below, so base-table
			// values and inner-join values are keyed through the same map.
			final HashMap<String, String> innerJoinValues = InMemoryGroupByUtil.getInnerJoinValues(inMemoryObj, templateValues, criteriaColumnIdMap, conn);
			final String baseTableQueryKey = inMemoryObj.getInMemoryRow().get("BASE_QUERY_KEY").toString();
			for (final String baseTable : inMemoryObj.getMetaTables(reportObj)) {
	    		int startIndex = 0, limit = 1000000;
	    		// whilebreak counts the rows read from this base table across all pages, and it
	    		// restarts at zero for each table.
	    		int whilebreak =0;
				templateValues.put("baseTable", baseTable);
				do {
					templateValues.put("range", new Range(startIndex, limit));
					templateValues.put("offset", startIndex);
					templateValues.put("limit", limit);
					DataSet dataset = InMemoryGroupByUtil.executeQueryTemplate(conn, baseTableQueryKey, templateValues);
					try {
					while (dataset != null && dataset.next()) {
						whilebreak++;
						final String baseTableColumnCriteria = InMemoryGroupByUtil.getUniqueInteger((String)dataset.getValue(inMemoryObj.getBaseTableCriteriaColumn().toLowerCase()), criteriaColumnIdMap);
						// A row passes when its mapped criteria value has an inner-join entry, or
						// always when the report has no INNER_JOIN_TABLE; only passing rows add to
						// reportsCount.
						if(innerJoinValues.get(baseTableColumnCriteria) != null || inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") == null) {
							totalResultRowCount++;
							InMemorySortUtil.sortImediately(inMemoryObj, dataset, "1", false, "0", tableResultRowList, false, reportObj, null);
							if((boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {
								Iterator<Long> iterator = graphResultRowList.keySet().iterator();
								while(iterator.hasNext()) {
									Long graphID = iterator.next();
									// The same row is passed once per graph, with the graph flag
									// true and that graph's ID.
									InMemorySortUtil.sortImediately(inMemoryObj, dataset, "1", false, "0", graphResultRowList.get(graphID), true, reportObj, graphID);
								}
							}
						}
					}
					} finally {
					try {
						if (dataset != null) {
							dataset.close();
						}
					} catch (Exception e) {
						dataset = null;
						e.printStackTrace();
					}
					}
					// Paging continues only while every page so far came back full. With limit
					// 1,000,000, a 2,500,000-row table reads offsets 0, 1,000,000 and 2,000,000,
					// then 2,500,000 < 3,000,000 ends the loop. Exactly 1,000,000 rows costs one
					// extra empty query.
					startIndex+=limit;
				} while(whilebreak>=startIndex);
			}
			resultValues.put("reportsList", InMemoryGroupByUtil.constructFinalReportsList(inMemoryObj, tableResultRowList, reportObj));
			resultValues.put("reportsCount", totalResultRowCount);
			resultValues.put("graphList", graphResultRowList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
					if (conn != null) {
						conn.close();
					}
			} catch (Exception e) {
				conn = null;
				e.printStackTrace();
			}
		}
		return resultValues;
	}
}
