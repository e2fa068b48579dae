/*
 * Reads custom-view (CV) configuration and turns each matching row into a plain map of column name
 * to value for report code. Most methods filter rows already loaded in the given DataObject by
 * CV_ID. Some put the rows in a TreeMap keyed by PRIORITY or COLUMNINDEX so that the output comes
 * out in ascending key order. updateColumnList instead loads ColumnConfiguration rows from
 * persistence, renumbers COLUMNINDEX and rewrites VISIBLE, then writes the changes back. Each
 * method catches exceptions, prints them, and returns whatever it had built so far: an empty or
 * partial list, an empty or partial map, or false.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.cvselector.CVSelector;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CustomViewAPI {

	/**
	 * Copies every column of the TableViewConfig row for cvId into a map. An empty DataObject
	 * gives an empty map.
	 */
	public static Map<String ,Object>  getTableViewConfig(DataObject dataObject,long cvId)
	{
		Map<String,Object> tableViewConfig = new HashMap<String,Object>(); 
		try {

			if(!dataObject.isEmpty())
			{
				Criteria criteria = new Criteria(Column.getColumn("TableViewConfig","CV_ID"), cvId, QueryConstants.EQUAL);
				Row row = dataObject.getRow("TableViewConfig", criteria);
				List<String> columnList = row.getColumns();
				for(Object object: columnList)
				{
					String column = (String) object;
					tableViewConfig.put(column, row.get(column));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableViewConfig;
	}

	//Returns the report's CV details ordered by priority, each as a map with the keys
	// "cvID", "Name", "Display_Name" and "Report_Type"
	public static List<Map<String, Object>> getReportCvIdArray(DataObject dataObject,Map<String ,String> inputValues)
	{

		List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
		Long cvId = 0l ;

		try {

			if(!dataObject.isEmpty())
			{


				Map<Integer, Long> sortedCVMap = new TreeMap <Integer, Long>();
				Row reportRow = dataObject.getFirstRow("Reports");
				String cvSelectorClass = (String)reportRow.get("CV_SELECTOR");
				// This changes the caller's map: the report ID is added before the selector runs,
				// so the selector and the caller can both read "reportId".
				inputValues.put("reportId", reportRow.get("REPORT_ID").toString());
				Criteria crit = null;
				// With no selector class configured, crit stays null and is passed as-is to
				// getRows for ReportCVMapping.
				if(cvSelectorClass !=null && !cvSelectorClass.equals("")){
					// The class is loaded by name and built with its no-argument constructor. It
					// must implement CVSelector, or the cast throws and the method returns an
					// empty list.
					Class classToInvoke = Class.forName(cvSelectorClass.trim()); 
					CVSelector cvSelector = (CVSelector) classToInvoke.newInstance();
					crit = cvSelector.getCVSelectionCriteria(inputValues, dataObject);				
				}
				Iterator<Row> iterator = dataObject.getRows("ReportCVMapping",crit);
					int priority;
				while(iterator.hasNext())
				{
					Row row = iterator.next();

					priority = (Integer) row.get("PRIORITY");
					// The TreeMap orders CVs by PRIORITY, so priorities 3, 1, 2 are returned in
					// the order 1, 2, 3. If two rows share a priority, the later row replaces the
					// earlier one.
					sortedCVMap.put(priority, (Long)row.get("CV_ID"));
				}

				Set<Integer> keys = sortedCVMap.keySet();
				Iterator<Integer> itr = keys.iterator();

				while ( itr.hasNext() )
				{
					int index = itr.next();
					cvId = sortedCVMap.get(index);

					Map<String,Object> cvMap = new HashMap<String, Object>(); 

					Criteria criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"), cvId, QueryConstants.EQUAL);
					Row cvRow = dataObject.getRow("CVConfig", criteria);

					// A mapped CV ID with no CVConfig row is left out of the result.
					if(cvRow != null)
					{
						cvMap.put("cvID", cvId);
						cvMap.put("Name", (String)cvRow.get("CV_NAME"));
						cvMap.put("Display_Name", (String)cvRow.get("CV_DISPLAY_NAME"));
						cvMap.put("Report_Type", (String)cvRow.get("REPORT_TYPE"));
						cvList.add(cvMap);
					}
				}


			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvList;
	}

	//Returns a list holding the details of the given CV, or an empty list if it is not found
	public static List<Map<String, Object>> getExportCvIdArray(DataObject dataObject,Long cvId)
	{

		List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
		try {

			if(!dataObject.isEmpty())
			{
				{
					Map<String,Object> cvMap = new HashMap<String, Object>(); 

					Criteria criteria = new Criteria(Column.getColumn("CVConfig","CV_ID"), cvId, QueryConstants.EQUAL);
					Row cvRow = dataObject.getRow("CVConfig", criteria);

					if(cvRow != null)
					{
						cvMap.put("cvID", cvId);
						cvMap.put("Name", (String)cvRow.get("CV_NAME"));
						cvMap.put("Display_Name", (String)cvRow.get("CV_DISPLAY_NAME"));
						cvMap.put("Report_Type", (String)cvRow.get("REPORT_TYPE"));
						cvList.add(cvMap);
					}
				}


			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cvList;
	}

	/**
	 * Returns every ColumnConfiguration row for the CV whose VISIBLE value is not 3, in the order
	 * getRows yields them, with no sorting.
	 */
	public static List<Map<String, Object>> getColumnListForSQL(DataObject dataObject,Long cvId,Map<String ,String> inputValues){

		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		try{
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"),cvId,QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 3, QueryConstants.NOT_EQUAL);
			if(!dataObject.isEmpty()){

				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration",criteria);

				while(iterator.hasNext()){
					Row row = iterator.next();
					Map<String,Object> columnDetailsMap = new HashMap<String,Object>();
					List<String> list = row.getColumns();

					Iterator<String> iterator2 = list.iterator();

					while(iterator2.hasNext()){
						String columnName = iterator2.next();
						columnDetailsMap.put(columnName,row.get(columnName));
					}
					columnList.add(columnDetailsMap);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return columnList;
	}

	public static List<Map<String, Object>> getColumnList(DataObject dataObject,Long cvId)
	{
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		Map <Integer, Row> sortedColumnMap = new TreeMap <Integer,Row> ();


		try{
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"),cvId,QueryConstants.EQUAL);
			Criteria criteria1 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 1, QueryConstants.EQUAL);
			Criteria criteria2 = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), 2, QueryConstants.EQUAL);
			// criteria1 and criteria2 each contain the CV_ID condition, so the result is (CV and
			// VISIBLE 1) or (CV and VISIBLE 2).
			criteria = criteria1.or(criteria2);

			if(!dataObject.isEmpty())
			{
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration",criteria);
				while(iterator.hasNext())
				{
					Row row = iterator.next();
					// Rows are keyed by COLUMNINDEX to sort them. A second row with the same index
					// replaces the first.
					sortedColumnMap.put((Integer)row.get("COLUMNINDEX"), row);
				}

				Set keys = sortedColumnMap.keySet();
				Iterator itr = keys.iterator();

				while ( itr.hasNext() )
				{
					int index = (Integer) itr.next();
					Row row = sortedColumnMap.get(index);
					Map<String,Object> columnDetailsMap = new HashMap<String, Object>();
					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();

					while(iterator2.hasNext()){
						String columnName = iterator2.next();
						columnDetailsMap.put(columnName,row.get(columnName));
					}
					// Each column is looked up in ColumnToReportNavigationMap by its
					// COLUMN_CONF_ID. The map gains LINK_REPORT_ID only when such a row exists,
					// and gains CV_INDEX only when that row also has a PRIORITY.
					criteria = new Criteria(Column.getColumn("ColumnToReportNavigationMap","COLUMN_CONF_ID"), columnDetailsMap.get("COLUMN_CONF_ID"), QueryConstants.EQUAL);
					Row r = dataObject.getRow("ColumnToReportNavigationMap", criteria);
					if(r != null){
						columnDetailsMap.put("LINK_REPORT_ID", r.get("REPORT_ID"));
						Integer priority =(Integer) r.get("PRIORITY");
						if(priority!=null)
						{
							columnDetailsMap.put("CV_INDEX",priority);
						}
					}

					columnList.add(columnDetailsMap);
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return columnList;

	}

	/**
	 * Same as getColumnList but for a single VISIBLE value, and without the navigation details.
	 */
	public static List<Map<String, Object>> getVisibleColumnList(DataObject dataObject,Long cvId,int visible)
	{
		List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
		Map <Integer, Row> sortedColumnMap = new TreeMap <Integer,Row> ();


		try{
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"),cvId,QueryConstants.EQUAL);

			criteria = criteria.and(Column.getColumn("ColumnConfiguration", "VISIBLE"), visible, QueryConstants.EQUAL);

			if(!dataObject.isEmpty())
			{
				Iterator<Row> iterator = dataObject.getRows("ColumnConfiguration",criteria);
				while(iterator.hasNext())
				{
					Row row = iterator.next();
					sortedColumnMap.put((Integer)row.get("COLUMNINDEX"), row);
				}

				Set keys = sortedColumnMap.keySet();
				Iterator itr = keys.iterator();

				while ( itr.hasNext() )
				{
					int index = (Integer) itr.next();
					Row row = sortedColumnMap.get(index);
					Map<String,Object> columnDetailsMap = new HashMap<String, Object>();
					List<String> list = row.getColumns();
					Iterator<String> iterator2 = list.iterator();

					while(iterator2.hasNext()){
						String columnName = iterator2.next();
						columnDetailsMap.put(columnName,row.get(columnName));
					}

					columnList.add(columnDetailsMap);
				}

			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return columnList;

	}

	/**
	 * Renumbers the CV's columns in three consecutive bands. For example, VISIBLE 1 rows at
	 * indexes 5 and 7 become 0 and 1. Then visibleColumns {9, 4} become 2 and 3 with VISIBLE 2.
	 * Remaining VISIBLE 2 or 3 rows not in the array become 4, 5 and so on, with VISIBLE 3.
	 * Returns true only if both updates complete.
	 */
	public static boolean updateColumnList(Long cvId, Long[] visibleColumns){
		boolean b = false;
		int size = 0;
		try{
			String columnList[] = { "COLUMN_CONF_ID", "CV_ID", "COLUMNINDEX" };
			SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			query.addSelectColumns(DBUtil.getSelectColumnList("ColumnConfiguration",columnList));
			Criteria criteria = new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"),cvId,QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnConfiguration","VISIBLE"), 1,QueryConstants.EQUAL));
			query.setCriteria(criteria);
			// Sorting by COLUMNINDEX ascending keeps the relative order of the VISIBLE 1 columns
			// while they are packed from 0.
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ColumnConfiguration","COLUMNINDEX"), true);
			query.addSortColumn(sortcolumn);
			DataObject dObj = CommonUtil.getPersistence().get(query);
			Iterator<Row> iterator = dObj.getRows("ColumnConfiguration");
			while(iterator.hasNext()){
				Row row = iterator.next();
				row.set("COLUMNINDEX",size++);
				dObj.updateRow(row);
			}
			criteria =  new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"),cvId,QueryConstants.EQUAL);
			Criteria criteria1 = new Criteria(Column.getColumn("ColumnConfiguration", "VISIBLE"),2,QueryConstants.EQUAL);
			criteria1 = criteria1.or(new Criteria(Column.getColumn("ColumnConfiguration","VISIBLE"), 3,QueryConstants.EQUAL));
			// This second set holds only VISIBLE 2 or 3 rows. Each ID in visibleColumns must be
			// among them, or getRow returns no row and the set call throws.
			DataObject dataObject = CommonUtil.getPersistence().get("ColumnConfiguration",criteria.and(criteria1));
			// The array order decides the new indexes, so the caller's order becomes the display
			// order.
			for(int i=0;i<visibleColumns.length;i++){
				Long columnConfId = new Long(visibleColumns[i]);
				Criteria columnCriteria = new Criteria(Column.getColumn("ColumnConfiguration","COLUMN_CONF_ID"), columnConfId,QueryConstants.EQUAL);
				Row row = dataObject.getRow("ColumnConfiguration",columnCriteria);
				row.set("COLUMNINDEX",size++);
				row.set("VISIBLE",2);
				dataObject.updateRow(row);
			}
			Iterator<Row> iterator1 = dataObject.getRows("ColumnConfiguration");
			while(iterator1.hasNext()){
				Row row = iterator1.next();
				Long columnConfId = (Long)row.get("COLUMN_CONF_ID");
				// Rows just set to VISIBLE 2 by the loop above are skipped here. Only the rest are
				// moved behind them with VISIBLE 3.
				if(!isIdPresent(columnConfId,visibleColumns)){
					row.set("COLUMNINDEX",size++);
					row.set("VISIBLE",3);
					dataObject.updateRow(row);
				}
			}
			// Nothing is written until every row has been renumbered, so an exception in the loops
			// leaves the stored rows unchanged and returns false.
			CommonUtil.getPersistence().update(dObj);
			CommonUtil.getPersistence().update(dataObject);
			b = true;
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * A linear scan using equals, so Long values match by number rather than by object identity.
	 */
	private static boolean isIdPresent(Long id,Long[] ids){
		boolean b = false;
		for(Long long1 : ids){
			if(id.equals(long1)){
				return true;
			}
		}
		return b;
	}


}
