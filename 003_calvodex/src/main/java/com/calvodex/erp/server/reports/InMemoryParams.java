/*
 * Loads a report's in-memory settings for one custom view from a DataObject: the InMemory row,
 * group-by columns per table, per-graph sort settings and the visible output columns. The
 * constructor's order matters. The InMemory row is read first because the group-by and graph steps
 * test its flags. Graph details must exist before the output columns are built, since that step
 * fills in each graph's sort index. The result is a column list for in-memory sorting, a
 * comma-joined column string for SQL, and the positions of the sort, count and aggregate columns,
 * which InMemorySortUtil reads to place rows.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
	/**
	 * Group-by column names keyed by table name; stays null when the InMemory row's GROUP_BY_USED
	 * flag is false.
	 */
	private HashMap<String,ArrayList<String>>  groupByMap = null;
	private ArrayList<String> outputColumnsForSorting;
	/**
	 * These indexes refer to the full visible-column order, the count column included; -1 means no
	 * such column was found.
	 */
	private int countIndex = -1;
	private String aggregateFunction = null;
	private int aggregateIndex = -1;
	private int sortIndex = -1;
	private Long cvId;
	private DataObject dataObject;
	private String aggregateColumnName = null;
	/**
	 * Per graph option id: SORT_COLUMN and SORT_ORDER when set, and SORT_INDEX as a string, which
	 * stays -1 until a visible column matches.
	 */
	private Hashtable<Long, Hashtable<String, String>> graphDetails = null;

	public InMemoryParams(DataObject dataObject,Long cvId,ReportParams reportObj){

		this.cvId = cvId;
		this.dataObject = dataObject;
		setInMemoryRow();
		setGroupByMap();
		setGraphDetails();
		constructOutputColumns(reportObj);
	}

	private void constructOutputColumns(ReportParams reportObj) {
		try{

			outputColumnsForSorting = new ArrayList<String>();
			Set<String> sqlColumns = new HashSet<String>();
			outputColumnsForSql = "";
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, QueryConstants.EQUAL);
			// Selects this view's rows whose VISIBLE is 1 or 2, built as (cvId and VISIBLE 1) or
			// (cvId and VISIBLE 2).
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),1,QueryConstants.EQUAL);
			Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"),2,QueryConstants.EQUAL);
		    criteria = criteria1.or(criteria2);
			if(!dataObject.isEmpty()){
				// index advances once per visible column, count included, so stored indexes line
				// up with the rows InMemorySortUtil rebuilds after putting the count value back.
				int index = 0;
				Row row;
				Iterator<Row> rowsIt = dataObject.getRows("ColumnConfiguration", criteria);
				while(rowsIt.hasNext()){
					row = rowsIt.next();
					String columnName = row.get("COLUMNNAME").toString();
					String columnAlias = (String)row.get("COLUMNALIAS");
					String tempColumnName;
					if(columnAlias==null){
						tempColumnName = columnName;
					}else{
						tempColumnName = columnAlias;
					}

					// The report's sort column is matched against the alias when one exists, while
					// graph sort columns below are matched against the raw column name.
					if(tempColumnName.equalsIgnoreCase(reportObj.getSortColumn())){
						sortIndex = index;
					}

					Iterator<Long> graphIDs = graphDetails.keySet().iterator();
					while(graphIDs.hasNext()){
						Long graphID = graphIDs.next();
						Hashtable<String, String> graphDetail = graphDetails.get(graphID);

						if(columnName.equalsIgnoreCase(graphDetail.get("SORT_COLUMN"))){
							graphDetail.put("SORT_INDEX", Integer.toString(index));
						}
					}

					// If several columns carry an aggregate function, the last one read wins.
					if(row.get("AGGREGATEFUNCTION")!=null && row.get("AGGREGATEFUNCTION").toString().length()!=0){
						aggregateColumnName = columnName;
						aggregateIndex = index;
						aggregateFunction = row.get("AGGREGATEFUNCTION").toString();
					}

					// The count column keeps its position but is left out of both lists; e.g.
					// NAME, count, AMOUNT gives sorting list [NAME, AMOUNT], countIndex 1 and
					// AMOUNT at index 2.
					if(columnName.equalsIgnoreCase("count")){
						countIndex = index;
						index++;
						continue;
					}

					if(columnAlias!= null){
						outputColumnsForSorting.add(columnAlias);
						sqlColumns.add(columnName+" AS "+columnAlias);
					}else{
						outputColumnsForSorting.add(columnName);
						sqlColumns.add(columnName);
					}
					index++;
				}
				// The base-table criteria column is always selected although it gets no index;
				// being a set, any repeat collapses into one entry.
				sqlColumns.add(getInMemoryRow().get("BASE_TABLE_CRITERIA_COLUMN").toString());
			}

			// HashSet order is unspecified, so the SQL column order need not match
			// outputColumnsForSorting; sorting reads values by column name, not position.
			Iterator<String> it = sqlColumns.iterator();
			while(it.hasNext()){
				String columnName = it.next();
				if(columnName.equalsIgnoreCase("count"))continue;
				if(outputColumnsForSql.length()!=0)outputColumnsForSql +=", ";
				outputColumnsForSql += columnName;
			}

		}catch(Exception e){
			e.printStackTrace();
			// Rethrowing makes the constructor fail instead of returning an object with partly
			// built columns.
			throw new IllegalStateException("Unable to construct output columns for cvId " + this.cvId, e);
		}
	}

	private void setGraphDetails() {
		graphDetails = new Hashtable<Long, Hashtable<String,String>>();
		if((Boolean)inMemoryRow.get("GRAPH_USED")){
			try {
				Criteria criteria = new Criteria(Column.getColumn("GraphOptions", "CV_ID"), cvId, QueryConstants.EQUAL);
				Iterator<Row> rows = dataObject.getRows("GraphOptions",criteria);
				while(rows.hasNext()){
					Hashtable<String, String> graphDetail = new Hashtable<String, String>();
					Row row = rows.next();
					if(row.get("SORT_COLUMN")!=null)
						graphDetail.put("SORT_COLUMN",row.get("SORT_COLUMN").toString());
					if(row.get("SORT_ORDER")!=null)
						graphDetail.put("SORT_ORDER", row.get("SORT_ORDER").toString());
					// Starts at -1 so a graph whose sort column is not visible reports no sort
					// index.
					graphDetail.put("SORT_INDEX", "-1");
					graphDetails.put((Long)row.get("GRAPH_OPT_ID"), graphDetail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the tables MetaTableHandler derives from the base table and the report's input
	 * values when the handler name is MetaTableHandler (any case), otherwise just the base table.
	 */
	public String[] getMetaTables(ReportParams reportObj) {
		String[] tableArray = null;
		String baseTableName=null;

		if(inMemoryRow.get("META_TABLE_HANDLER").toString().equalsIgnoreCase("MetaTableHandler")){
			baseTableName = inMemoryRow.get("BASE_TABLE").toString();
			tableArray = MetaTableHandler.getTableNames(baseTableName, reportObj.getInputValues());
		}else{
			baseTableName = (String) inMemoryRow.get("BASE_TABLE");
			tableArray = new String[1];
			tableArray[0] = baseTableName;
		}
		return tableArray;
	}

	private void setGroupByMap() {

		try{
			if((Boolean)inMemoryRow.get("GROUP_BY_USED")){

				groupByMap = new HashMap<String, ArrayList<String>>();
				Iterator<Row> groupByColumnIt = dataObject.getRows("InMemoryGroupBy");
				Row groupByRow;
				while(groupByColumnIt.hasNext()){
					groupByRow = groupByColumnIt.next();
					String tableName = groupByRow.get("GROUP_BY_TABLE").toString();
					ArrayList<String> groupByCols;
					// Rows for the same table append to one shared list, in row order.
					if(groupByMap.containsKey(tableName)){
						groupByCols = groupByMap.get(tableName);
					}else{
						groupByCols = new ArrayList<String>();
					}
					groupByCols.add(groupByRow.get("GROUP_BY_COL").toString());
					groupByMap.put(tableName, groupByCols);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing is stored for the base table; with group-by off the map is null,
	 * and the caught exception also yields null.
	 */
	public ArrayList<String> getBaseTableGroupByMap(){
		ArrayList<String> allGroupByColumns = null;
		try{
			allGroupByColumns = groupByMap.get(inMemoryRow.get("BASE_TABLE"));
		}catch(Exception e){
			e.printStackTrace();
		}
		return allGroupByColumns;
	}

	public String getBaseTableCriteriaColumn(){
		String criteriaColumn = null;
		try {
			criteriaColumn = inMemoryRow.get("BASE_TABLE_CRITERIA_COLUMN").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return criteriaColumn;
	}

	private void setInMemoryRow() {
		try {
			// On failure inMemoryRow stays null and the later steps that read it fail.
			inMemoryRow = dataObject.getRow("InMemory");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCountIndex() {
		return countIndex;
	}

	/**
	 * Null when the graph option row had no SORT_ORDER.
	 */
	public String getGraphSortOrder(Long graphID) {
		return graphDetails.get(graphID).get("SORT_ORDER");
	}

	public Row getInMemoryRow() {
		return inMemoryRow;
	}

	public String getOutputColumnsForSql() {
		return outputColumnsForSql;
	}

	public HashMap<String, ArrayList<String>> getGroupByMap() {
		return groupByMap;
	}

	public String getAggregateFunction() {
		return aggregateFunction;
	}

	public int getAggregateIndex() {
		return aggregateIndex;
	}

	/**
	 * Returns -1 when no visible column matched the graph's sort column; an unknown graph id
	 * throws.
	 */
	public int getGraphSortIndex(Long graphID) {

		String sortIndex = graphDetails.get(graphID).get("SORT_INDEX");
		return Integer.parseInt(sortIndex);
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public ArrayList<String> getOutputColumnsForSorting() {
		return outputColumnsForSorting;
	}

	public String getBaseTableName() {
		return (String) inMemoryRow.get("BASE_TABLE");
	}

	public String getJoinTableName() {
		return (String) inMemoryRow.get("INNER_JOIN_TABLE");
	}

	public String getInnerJoinQueryKey(){
		return (String) inMemoryRow.get("INNER_JOIN_QUERY_KEY");
	}

	public String getJoinTableCriteriaColumn() {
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

	public Set<Long> getGraphIDs(){
		return graphDetails.keySet();
	}

}
