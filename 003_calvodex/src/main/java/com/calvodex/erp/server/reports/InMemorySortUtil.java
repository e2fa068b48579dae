/*
 * Inserts one result row at a time into reportsList, keeping it ordered by a chosen column and,
 * outside export, capped at one page. sortImediately takes the sort column, order and range from
 * either a graph's settings or the report. sortResultSet rebuilds the row in visible-column order,
 * then either replaces a stored row with the same key columns (duplicateValue) or finds a new slot
 * for it. Count and aggregate columns compare as long numbers, every other column as
 * case-insensitive text, and exceptions are printed rather than thrown.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.DataSet;

import java.util.ArrayList;
import java.util.List;

public class InMemorySortUtil {

	public static void sortImediately(InMemoryParams inMemoryObj,DataSet dataset,String count,boolean duplicateValue, String aggregateSumValue,
									  List<List<Object>> reportsList, boolean isGraphSort, ReportParams reportObj, Long graphID) {

		// Graph sorts use a fixed range of 25 rows.
		if(isGraphSort){
			sortResultSet(inMemoryObj,reportObj,dataset,count,duplicateValue,
						  inMemoryObj.getGraphSortIndex(graphID),aggregateSumValue,reportsList,
						  inMemoryObj.getGraphSortOrder(graphID),25);
		}else{
			sortResultSet(inMemoryObj,reportObj,dataset,count,duplicateValue,
						  inMemoryObj.getSortIndex(),aggregateSumValue,reportsList,
						  reportObj.getSortOrder(),reportObj.getRange());
		}
	}

	private static void sortResultSet(InMemoryParams inMemoryObj,ReportParams reportObj,DataSet dataset,String count,boolean duplicateValue, int sortIndex,
									  String aggregateSumValue, List<List<Object>> reportsList,String sortOrder,int range) {
		List<Object> newColValues = new ArrayList<Object>();
		try {
			int outputColumnsSize = inMemoryObj.getOutputColumnsForSorting().size();
			for (int index = 0; index < outputColumnsSize; index++) {
				// Values are read by lowercased column name and kept as strings.
				newColValues.add(dataset.getValue(inMemoryObj.getOutputColumnsForSorting().get(index).toLowerCase()).toString());
			}

			// Putting the count back at its index restores the full column order that the stored
			// indexes refer to.
			if(inMemoryObj.getCountIndex()!=-1) newColValues.add(inMemoryObj.getCountIndex(),count);
			// For SUM the running total replaces the row's own value at the aggregate position.
			if(inMemoryObj.getAggregateIndex()!=-1 && inMemoryObj.getAggregateFunction().equalsIgnoreCase("SUM"))
				newColValues.set(inMemoryObj.getAggregateIndex(),aggregateSumValue);


			if(duplicateValue){
				boolean isValueReplaced = false;
				isValueReplaced = replaceOldValues(inMemoryObj,newColValues, reportsList, aggregateSumValue,sortOrder, sortIndex);
				if (!isValueReplaced) {
					// A group not in the list (dropped earlier) is placed like a new row.
					checkForRowSort(inMemoryObj,sortOrder, sortIndex, reportsList, newColValues,
							reportsList.size()>=reportObj.getFromIndex()+range-1 && !reportObj.isForExport());
				}
			}else{
				// The list counts as full at fromIndex + range - 1 rows, e.g. 25 at fromIndex 1
				// and range 25; once it is full a new row must displace the last one, while export
				// keeps every row.
				if(reportsList.size()>=reportObj.getFromIndex()+range-1 && !reportObj.isForExport()){
					checkForRowSort(inMemoryObj,sortOrder, sortIndex, reportsList, newColValues,true);
				}else{
					checkForRowSort(inMemoryObj,sortOrder, sortIndex, reportsList, newColValues,false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A stored row matches when every column is equal ignoring case, skipping the count and
	 * aggregate columns; only the first match is removed, and its replacement is placed starting
	 * from that spot.
	 */
	private static boolean replaceOldValues(InMemoryParams inMemoryObj,List<Object> newColValues, List<List<Object>> reportsList,String aggregateSumValue,String sortOrder,int sortIndex) {
		boolean isAggregateValueReplaced = false;
		int noOfEqualColumns;
		List<Object> oldValues;
		int i;
		try {
			for (int index = 0; index < reportsList.size(); index++) {
				oldValues = reportsList.get(index);
				noOfEqualColumns = 0;
				for (i = 0; i < oldValues.size(); i++) {
					if (oldValues.get(i).toString().equalsIgnoreCase(newColValues.get(i).toString())
							|| i == inMemoryObj.getCountIndex() || i==inMemoryObj.getAggregateIndex()) {
						noOfEqualColumns++;
					}else break;
				}
				if (noOfEqualColumns == oldValues.size()) {
					reportsList.remove(index);
					sortDuplicateValue(index, newColValues, reportsList,sortOrder,sortIndex,inMemoryObj);
					isAggregateValueReplaced = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAggregateValueReplaced;
	}

	/**
	 * Moves the new row only toward the front for desc or toward the end for asc. Example, desc by
	 * count [9,5,3] with the 3 row now 7: after removal [9,5], 5<7 moves the slot to 1, 9 stops
	 * the walk, giving [9,7,5].
	 */
	private static void sortDuplicateValue(int index,List<Object> newColValues,List<List<Object>> reportsList,String sortOrder,int sortIndex,InMemoryParams inMemoryObj){
		int sortRowIndex = index;

		if(sortOrder.equalsIgnoreCase("desc")){
			if(sortIndex==inMemoryObj.getCountIndex() || sortIndex==inMemoryObj.getAggregateIndex()){
				for(int i=index-1;i>=0;i--){
					if(Long.parseLong((String)reportsList.get(i).get(sortIndex)) < Long.parseLong((String)newColValues.get(sortIndex))){
						sortRowIndex = i;
					}else{
						break;
					}
				}
				sortRowValues(newColValues, sortRowIndex, reportsList, false);
			}else{
				for(int i=index-1;i>=0;i--){
					if((reportsList.get(i).get(sortIndex).toString()).compareToIgnoreCase(newColValues.get(sortIndex).toString())<0){
						sortRowIndex = i;
					}else{
						break;
					}
				}
				sortRowValues(newColValues, sortRowIndex, reportsList, false);
			}
		}else{
			if(sortIndex==inMemoryObj.getCountIndex() || sortIndex==inMemoryObj.getAggregateIndex()){
				// After removal the row that followed now sits at index, so the walk starts there
				// and each smaller value pushes the slot past it.
				for(int i=index;i<reportsList.size();i++){
					if(Long.parseLong(reportsList.get(i).get(sortIndex).toString()) < Long.parseLong(newColValues.get(sortIndex).toString())){
						sortRowIndex = i+1;
					}else{
						break;
					}
				}
				sortRowValues(newColValues, sortRowIndex, reportsList, false);
			}else{
				for(int i=index;i<reportsList.size();i++){
					if((reportsList.get(i).get(sortIndex).toString()).compareToIgnoreCase(newColValues.get(sortIndex).toString())<0){
						sortRowIndex = i+1;
					}else{
						break;
					}
				}
				sortRowValues(newColValues, sortRowIndex, reportsList, false);
			}
		}

	}

	/**
	 * Walks from the end while existing rows sort after the new one, so on ties the new row goes
	 * after rows already present.
	 */
	private static void checkForRowSort(InMemoryParams inMemoryObj,String sortOrder,int sortIndex,List<List<Object>> reportsList, List<Object> newColValues,boolean isForReplace) {

		int sortRowIndex = -1;
		// When full, -1 means the row is dropped unless it sorts ahead of the last row; otherwise
		// the default is to append.
		if(!isForReplace)sortRowIndex = reportsList.size();

		try {
			if(sortOrder.equalsIgnoreCase("desc")){
				if(sortIndex==inMemoryObj.getCountIndex() || sortIndex==inMemoryObj.getAggregateIndex()){
					for(int index=reportsList.size()-1;index>=0;index--){
						if(Long.parseLong((String)reportsList.get(index).get(sortIndex)) < Long.parseLong((String)newColValues.get(sortIndex))){
							sortRowIndex = index;
						}else{
							break;
						}
					}
					sortRowValues(newColValues, sortRowIndex, reportsList, isForReplace);
				}else{
					for(int index=reportsList.size()-1;index>=0;index--){
						if((reportsList.get(index).get(sortIndex).toString()).compareToIgnoreCase(newColValues.get(sortIndex).toString())<0){
							sortRowIndex = index;
						}else{
							break;
						}
					}
					sortRowValues(newColValues, sortRowIndex, reportsList, isForReplace);
				}
			}else{
				if(sortIndex==inMemoryObj.getCountIndex() || sortIndex==inMemoryObj.getAggregateIndex()){
					for(int index=reportsList.size()-1; index>=0 ;index--){
						if(Long.parseLong(reportsList.get(index).get(sortIndex).toString()) > Long.parseLong(newColValues.get(sortIndex).toString())){
							sortRowIndex = index;
						}else{
							break;
						}
					}
					sortRowValues(newColValues, sortRowIndex, reportsList, isForReplace);
				}else{
					// Ascending text example: [a,c,e] with d; e is greater so the slot becomes 2,
					// c stops the walk, giving [a,c,d,e], or [a,c,d] when full.
					for(int index=reportsList.size()-1; index>=0 ;index--){
						if((reportsList.get(index).get(sortIndex).toString()).compareToIgnoreCase(newColValues.get(sortIndex).toString())>0){
							sortRowIndex = index;
						}else{
							break;
						}
					}
					sortRowValues(newColValues, sortRowIndex, reportsList, isForReplace);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void sortRowValues(List<Object> newColValues,int sortRowIndex,List<List<Object>> reportsList,boolean isForReplace) {
		try {
			// -1 means no slot was found; replace mode inserts and then drops the last row so the
			// page size stays constant.
			if(sortRowIndex != -1){
				if(isForReplace){
					reportsList.add(sortRowIndex, newColValues);
					reportsList.remove(reportsList.size()-1);
				}else{
					reportsList.add(sortRowIndex,newColValues);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


}
