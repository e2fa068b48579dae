/*
 * Groups base-table rows in memory by several columns. The first group-by value selects an outer
 * map, and the remaining values, joined together, select a "count=sum" buffer within it. For each
 * meta table, query results are read in pages of a fixed size. When INNER_JOIN_TABLE is
 * configured, rows are kept only if they match the inner-join values. Every kept row, whether it
 * starts a new group or repeats one, is passed to InMemorySortUtil.sortImediately with the updated
 * count and sum. That call goes to the table list and, when graphs are used, to each graph's list.
 * One connection serves all queries and is closed in the outer finally.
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

public class GroupByMultipleCol implements InMemoryGroupByHandler {

	@Override
	public HashMap getResultValues(InMemoryParams inMemoryObj,ReportParams reportObj) {

		HashMap resultValues = new HashMap();
		List<List<Object>> tableResultRowList = new ArrayList<List<Object>>();
		Hashtable<Long, ArrayList<List<Object>>> graphResultRowList = new Hashtable<Long, ArrayList<List<Object>>>();

		// An empty list is created up front for each graph ID, so that sortImediately always
		// receives an existing list.
		Iterator<Long> graphIDs = inMemoryObj.getGraphIDs().iterator();
		while(graphIDs.hasNext()){
			graphResultRowList.put(graphIDs.next(), new ArrayList<List<Object>>());
		}

		// The same map is passed to getInnerJoinValues and to every getUniqueInteger call, so
		// inner-join keys and row keys are resolved against shared state.
		HashMap<String,String> criteriaColumnIdMap = new HashMap<String,String>();
		HashMap<String,HashMap<String,StringBuffer>> groupByHashMap = new HashMap<String,HashMap<String,StringBuffer>>();

		Connection conn = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();

			long totalResultRowCount = 0;

			ArrayList<String> groupByMap = inMemoryObj.getBaseTableGroupByMap();

			HashMap templateValues = InMemoryGroupByUtil.constructTemplateValues(inMemoryObj, reportObj);


			HashMap innerJoinValues = InMemoryGroupByUtil.getInnerJoinValues(inMemoryObj, templateValues, criteriaColumnIdMap, conn);

			String baseTableQueryKey = inMemoryObj.getInMemoryRow().get("BASE_QUERY_KEY").toString();

			for (String baseTable : inMemoryObj.getMetaTables(reportObj)) {

				DataSet dataset = null;

				int startIndex = 0;
				int limit = 1000000;
				// whilebreak counts the rows read for the current base table across all of its
				// pages. It is reset for each table.
				int whilebreak = 0;
				templateValues.put("baseTable", baseTable);

				do{
					// The page is passed as a Range and as separate offset and limit values, so
					// the query template can use either form.
					templateValues.put("range", new Range(startIndex, limit));
					templateValues.put("offset", startIndex);
					templateValues.put("limit", limit);


					dataset = InMemoryGroupByUtil.executeQueryTemplate(conn, baseTableQueryKey, templateValues);

					try {
					while (dataset != null && dataset.next()) {
						whilebreak++;



						String firstGroupByColValue = InMemoryGroupByUtil.getUniqueInteger(dataset.getValue(groupByMap.get(0).toLowerCase()).toString(),criteriaColumnIdMap);                     
						String baseTableColumnCriteria = InMemoryGroupByUtil.getUniqueInteger((String) dataset.getValue(inMemoryObj.getBaseTableCriteriaColumn().toLowerCase()),criteriaColumnIdMap);


						// A row is kept if its criteria-column key has an inner-join value, or if
						// no inner-join table is configured.
						if (innerJoinValues.get(baseTableColumnCriteria) != null || inMemoryObj.getInMemoryRow().get("INNER_JOIN_TABLE") == null) {

							String groupByColPair = "";
							for( int i = 1; i < groupByMap.size(); i++){
								// The remaining group-by values are joined with "+G+" after each
								// one; for example, "7" and "12" give "7+G+12+G+". With a single
								// group-by column the key is the empty string.
								groupByColPair = groupByColPair + InMemoryGroupByUtil.getUniqueInteger(dataset.getValue(groupByMap.get(i).toLowerCase()).toString(),criteriaColumnIdMap) + "+G+";
							}

							String count = "1";
							String aggregateSumValue="0";

							HashMap<String, StringBuffer> groupByHashMapValue = groupByHashMap.get(firstGroupByColValue);
							boolean duplicateValue = false;
							StringBuffer countandsumstring;

							// A repeated group has its buffer updated in place, so the put calls
							// below store the same objects again.
							if ((groupByHashMapValue != null) && ((countandsumstring = groupByHashMapValue.get(groupByColPair)) != null)) {
								duplicateValue = true;
								count = getCountValue(countandsumstring);
								aggregateSumValue = getAggregateSumValue(inMemoryObj, countandsumstring, dataset);


								groupByHashMapValue.put(groupByColPair, countandsumstring);
								groupByHashMap.put(firstGroupByColValue, groupByHashMapValue);

								InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, tableResultRowList, false, reportObj, null);
								if((Boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {

									Iterator<Long> iterator = graphResultRowList.keySet().iterator();
									while(iterator.hasNext()){
										Long graphID = iterator.next();
										InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, graphResultRowList.get(graphID), true, reportObj, graphID);
									}
								}
							} else {

								if (groupByHashMapValue == null) {
									groupByHashMapValue = new HashMap<String, StringBuffer>();
								}
								// Each group entry is kept as "count=sum"
								StringBuffer countandsumstring1 = new StringBuffer(count + "=");

								// The sum is started only for a SUM aggregate. Otherwise the
								// buffer stays "1=", with nothing after the "=".
								if (inMemoryObj.getAggregateIndex() != -1 && inMemoryObj.getAggregateFunction() != null && inMemoryObj.getAggregateFunction().equalsIgnoreCase("SUM")) {

									aggregateSumValue = dataset.getValue(inMemoryObj.getAggregateColumnName().toLowerCase()).toString();
									countandsumstring1.append(aggregateSumValue);
								}

								groupByHashMapValue.put(groupByColPair, countandsumstring1);
								groupByHashMap.put(firstGroupByColValue, groupByHashMapValue);
								// Only new groups are counted, so reportsCount is the number of
								// distinct groups, not the number of rows.
								totalResultRowCount++;

								InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, tableResultRowList, false, reportObj, null);
								if((Boolean)inMemoryObj.getInMemoryRow().get("GRAPH_USED")) {

									Iterator<Long> iterator = graphResultRowList.keySet().iterator();
									while(iterator.hasNext()){
										Long graphID = iterator.next();
										InMemorySortUtil.sortImediately(inMemoryObj, dataset, count, duplicateValue, aggregateSumValue, graphResultRowList.get(graphID), true, reportObj, graphID);
									}
								}
							}   
						}
					}

					} finally {
					try{
						if(dataset != null){
							// The page's dataset is closed before the next page is requested,
							// including when reading a row throws.
							dataset.close();
							dataset = null;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					}
					startIndex += limit;
				}while(whilebreak >= startIndex);

			}


			resultValues.put("reportsList",InMemoryGroupByUtil.constructFinalReportsList(inMemoryObj, tableResultRowList, reportObj));
			resultValues.put("reportsCount",totalResultRowCount);
			resultValues.put("graphList", graphResultRowList);

		} catch (Exception e ) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {               
				e.printStackTrace();
			}
		}
		return resultValues;
	}

	/**
	 * Adds one to the count before "=" and writes it back into the buffer; for example, "3=90"
	 * becomes "4=90" and "4" is returned. A fromIndex of -1 is treated as 0. Every buffer is built
	 * with an "=", so the index is found.
	 */
	private String getCountValue(StringBuffer reciever){
		int stringEndIndex = -1;
		String count = "1";
		stringEndIndex = reciever.indexOf("=", stringEndIndex);
		count = reciever.substring(0, stringEndIndex);
		count = Integer.toString(Integer.parseInt(count) + 1);
		reciever.replace(0, stringEndIndex, count);
		return count;
	}

	/**
	 * With a SUM aggregate, adds this row's whole-number value (null counts as 0) to the sum after "=",
	 * e.g. "4=150" plus 25 gives "4=175". Otherwise the buffer is left alone and "0" is returned.
	 */
	private String getAggregateSumValue(InMemoryParams inMemoryObj,StringBuffer reciever,DataSet dataset){
		String aggregateSumValue = "0";
		int stringStartIndex = -1;
		try{
			if(inMemoryObj.getAggregateIndex()!=-1 && inMemoryObj.getAggregateFunction().equalsIgnoreCase("SUM"))
			{
				int length = reciever.length();
				stringStartIndex = reciever.indexOf("=") + 1;

					aggregateSumValue = reciever.substring(stringStartIndex, length);                               
					Object rowValue = dataset.getValue(inMemoryObj.getAggregateColumnName().toLowerCase());
					// A value that is not a whole number makes parseLong throw. The catch then
					// leaves the buffer unchanged and returns the previous sum.
					aggregateSumValue = Long.toString(Long.parseLong(aggregateSumValue) + (rowValue == null ? 0L : Long.parseLong(rowValue.toString())));                               
					reciever.replace(stringStartIndex, length, aggregateSumValue);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return aggregateSumValue;
	}
}
