/*
 * Reads the report settings stored in one DataObject for a custom view id and turns them into what
 * an in-memory grouped report needs. The constructor fixes the order: it loads the InMemory row
 * first, because the group-by and graph steps read its flags, then builds the graph details, then
 * walks the visible ColumnConfiguration rows. That walk fills the SQL column list, the sort column
 * list and the sort, count, aggregate and per-graph sort indexes.
 * InMemoryGroupByUtil.constructTemplateValues takes the SQL column string, replaces its ${key}
 * placeholders and hands it to the query template as baseTableColumns.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class InMemoryParams {
	private Row inMemoryRow;
	private String outputColumnsForSql;
	private HashMap<String,ArrayList<String>> groupByMap = null;
	private ArrayList<String> outputColumnsForSorting;
	private int countIndex = -1;
	private String aggregateFunction = null;
	private int aggregateIndex = -1;
	private int sortIndex = -1;
	private Long cvId;
	private DataObject dataObject;
	private String aggregateColumnName = null;
	private Hashtable<Long,Hashtable<String,String>> graphDetails = null;

	/**
	 * Graph details must be built before constructOutputColumns runs, because that step iterates
	 * them and writes each graph's SORT_INDEX; with the map still null it would fail.
	 */
	public InMemoryParams(DataObject dataObject, Long cvId, ReportParams reportObj){
		this.cvId = cvId;
		this.dataObject = dataObject;
		setInMemoryRow();
		setGroupByMap();
		setGraphDetails();
		constructOutputColumns(reportObj);
	}

	/**
	 * Constructs two variables:
	 * outputColumnsForSql - contains the column names that needs to be included in the SELECT statement of the sql query.
	 * outputColumnsForSorting - contains the aliases (or names, if no alias is present) for the columns included in the select statement of sql_query_1. This is used later for sorting.
	 * Also records the sort, count, aggregate and graph sort indexes.
     */
	private void constructOutputColumns(ReportParams reportObj){
		try{
			Boolean checkColumn = false;
			
			outputColumnsForSorting = new ArrayList<String>();
			HashSet<String> sqlColumns = new HashSet<String>();
			outputColumnsForSql = "";

			// Meant to select this view's columns whose VISIBLE value is 1 or 2.
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), this.cvId, 0);
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),Integer.valueOf(1), 0);
	        Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),Integer.valueOf(2), 0);
	        criteria = criteria1.or(criteria2);

	        if(!dataObject.isEmpty()){
	        	// Index advances for every selected row, the count column included, so the
	        	// recorded indexes are positions among all visible rows; for rows A, count, B the
	        	// indexes are 0, 1, 2 while outputColumnsForSorting holds only A and B.
	        	int index = 0;
		
		        Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration",criteria);
		        while(iterator.hasNext())
		        {
					String sortColumn = reportObj.getSortColumn();
		            Row row = iterator.next();
		            String columnName = row.get("COLUMNNAME").toString();
					String columnAlias = (String) row.get("COLUMNALIAS");
					String tempColumnName = columnName;
					if (columnAlias != null) {
						 tempColumnName = columnAlias;
					}
					// The report's sort column is compared, ignoring case, with the alias when one
					// exists and with the column name otherwise.
					if (tempColumnName.equalsIgnoreCase(sortColumn)) {
						sortIndex = index;
						checkColumn = true;
					} 
		            
					Iterator<Long> graphIDs = graphDetails.keySet().iterator();
					while(graphIDs.hasNext()){
						Long graphID = graphIDs.next();
						Hashtable<String,String> graphDetail = graphDetails.get(graphID);
						// Graph sort columns are compared with the raw column name, never with the
						// alias.
						if(columnName.equalsIgnoreCase(graphDetail.get("SORT_COLUMN"))){
							graphDetail.put("SORT_INDEX", Integer.toString(index));
						}
					}
		
					// If several rows carry an aggregate function, the name, index and function of
					// the last such row are kept.
					if(row.get("AGGREGATEFUNCTION") != null && row.get("AGGREGATEFUNCTION").toString().length() != 0){
						aggregateColumnName = columnName;
						aggregateIndex = index;
						aggregateFunction = row.get("AGGREGATEFUNCTION").toString();
					}

					if (columnName.equalsIgnoreCase("count")) {
						countIndex = index;
						index++;
						continue;
					}
					else if(columnAlias != null){
						outputColumnsForSorting.add(columnAlias);
						sqlColumns.add(columnName+" AS "+columnAlias); //add the column with alias name if alias is present.
					} else {
						outputColumnsForSorting.add(columnName);
						sqlColumns.add(columnName); //sqlColumns is used to ensure that no duplicate columns are added to sql_query_1
					}
					index++;
		        }
				// The base table criteria column goes into every select list; the set drops it
				// when the identical string is already present.
				sqlColumns.add(getInMemoryRow().get("BASE_TABLE_CRITERIA_COLUMN").toString()); 
			}

			// No match, or an empty DataObject, clears the sort column on the caller's
			// ReportParams, which anyone else holding reportObj will see.
			if(!checkColumn) {
				reportObj.setSortColumn(null);
			}

			// HashSet iteration order is not insertion order, so the column order in the SQL need
			// not follow the configured order.
			Iterator<String> it = sqlColumns.iterator();
			while(it.hasNext()){
				String columnName = it.next();
				if(columnName.equalsIgnoreCase("count")){
					continue;
				}
		        if (outputColumnsForSql.length() != 0) {
		        	outputColumnsForSql += ", ";
		        }
		        outputColumnsForSql += columnName;
			}
		}catch(Exception e){
			e.printStackTrace();
			// Wrapping makes the constructor itself fail instead of leaving half-built column
			// lists behind.
			throw new IllegalStateException("Unable to construct output columns for cvId " + this.cvId, e);
		}
	}

	/**
	 * Constructs a hashtable with the details(sort column, sort order, graph_id) of the sorting order for the graphs that needs to be generated.
	 */
	private void setGraphDetails(){
		graphDetails = new Hashtable<Long, Hashtable<String,String>>();
		// Only views with GRAPH_USED get entries; otherwise the map stays empty, and
		// getGraphSortOrder or getGraphSortIndex would throw for any id.
		if((Boolean) inMemoryRow.get("GRAPH_USED")){
			try{
			Criteria criteria = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), this.cvId, 0);
			Iterator<Row> rows = dataObject.getRows("GraphOptions", criteria);
			while(rows.hasNext()){
				Hashtable<String,String> graphDetail = new Hashtable<String,String>();
				Row row = rows.next();
				if(row.get("SORT_COLUMN") != null){
					graphDetail.put("SORT_COLUMN", row.get("SORT_COLUMN").toString());
				}
				if(row.get("SORT_ORDER") != null){
					graphDetail.put("SORT_ORDER", row.get("SORT_ORDER").toString());
				}
				// The -1 placeholder is overwritten by constructOutputColumns only when the
				// graph's sort column appears among the visible columns.
				graphDetail.put("SORT_INDEX", "-1");

				graphDetails.put((Long)row.get("GRAPH_OPT_ID"),graphDetail);
			}
			} catch(Exception e){
				// Entries read before the failure stay in the map.
				e.printStackTrace();
			}
		}
	}

	public String[] getMetaTables(ReportParams reportObj) {
		String[] tableArray = null;
		String baseTableName = null;
		// The "MetaTableHandler" setting, compared ignoring case, lets MetaTableHandler derive the
		// table names from the base table and the input values; any other value yields just the
		// base table.
		if (inMemoryRow.get("META_TABLE_HANDLER").toString().equalsIgnoreCase("MetaTableHandler")) {
		baseTableName = inMemoryRow.get("BASE_TABLE").toString();
			tableArray = MetaTableHandler.getTableNames(baseTableName, reportObj.getInputValues());
		} else {
			tableArray = new String[1];
			tableArray[0] = (String) inMemoryRow.get("BASE_TABLE");
		}

		return tableArray;
	}

	/**
	 * If group-by needs to be performed, hasmap will be constructed with tablename and its corresponding column name.
     */
	private void setGroupByMap(){
		try{
			// Every InMemoryGroupBy row is read with no view filter, and each table's columns keep
			// row order; when GROUP_BY_USED is false the map stays null.
			if((Boolean) inMemoryRow.get("GROUP_BY_USED")){
				groupByMap = new HashMap<String,ArrayList<String>>();
				Iterator<Row> groupByColumnIt = dataObject.getRows("InMemoryGroupBy");
				while(groupByColumnIt.hasNext()){
					Row groupByRow = groupByColumnIt.next();
					String tableName = groupByRow.get("GROUP_BY_TABLE").toString();
					ArrayList<String> groupByCols;
					if(groupByMap.containsKey(tableName)){
						groupByCols = groupByMap.get(tableName);
					} else {
						groupByCols = new ArrayList<String>();
					}

					groupByCols.add(groupByRow.get("GROUP_BY_COL").toString());
					groupByMap.put(tableName, groupByCols);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * BASE_TABLE's group by columns will be returned by this method.
	 * @return
     */
	public ArrayList<String> getBaseTableGroupByMap(){
		try{
			// Returns null both when the base table has no group-by entry and when group-by is
			// off, since the exception from the null map is caught here.
			return groupByMap.get(inMemoryRow.get("BASE_TABLE"));
		} catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public String getBaseTableCriteriaColumn(){
		try {
			// Returns null when the row has no criteria column, because the toString failure is
			// caught.
			return inMemoryRow.get("BASE_TABLE_CRITERIA_COLUMN").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void setInMemoryRow(){
		try{
			// If this fails, inMemoryRow stays null and the later construction steps fail on it.
			inMemoryRow = dataObject.getRow("InMemory");
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public int getCountIndex(){
		return countIndex;
	}

	public String getGraphSortOrder(Long graphID){
		// Null when the graph row had no SORT_ORDER; an unknown graph id throws.
		return graphDetails.get(graphID).get("SORT_ORDER");
	}


	public Row getInMemoryRow() {
		return inMemoryRow;
	}

	public String getOutputColumnsForSql() {
		return outputColumnsForSql;
	}

	public HashMap<String,ArrayList<String>> getGroupByMap() {
		return groupByMap;
	}

	public String getAggregateFunction() {
		return aggregateFunction;
	}

	public int getAggregateIndex() {
		return aggregateIndex;
	}

	public int getGraphSortIndex(Long graphID) {
		// Gives -1 when the graph's sort column never matched a visible column.
		String sortIndex = graphDetails.get(graphID).get("SORT_INDEX");
		return Integer.parseInt(sortIndex);
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public ArrayList<String> getOutputColumnsForSorting() {
		return outputColumnsForSorting;
	}

	public String getBaseTableName(){
		return (String) inMemoryRow.get("BASE_TABLE");
	}
	
	public String getJoinTableName(){
		return (String) inMemoryRow.get("INNER_JOIN_TABLE");
	}
	
	public String getInnerJoinQueryKey(){
		return (String) inMemoryRow.get("INNER_JOIN_QUERY_KEY");
	}
	
	public String getJoinTableCriteriaColumn(){
		return (String) inMemoryRow.get("JOIN_TABLE_CRITERIA_COLUMN");
	}

	public String getAggregateColumnName() {
		return aggregateColumnName;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public Long getCvId() {
		return cvId;
	}

	/**
	 * The set is a live view of the graph map's keys.
	 */
	public Set<Long> getGraphIDs() {
		return graphDetails.keySet();
	}
}
